/*
 * Process-wide cache of decoded bitmaps keyed by path and size, shared through getInstance. Each
 * value is a soft reference, so the garbage collector can clear a bitmap under memory pressure
 * while its key stays in the table.
 */
package com.fc.share.data.image;

import android.graphics.Bitmap;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;
import java.util.Hashtable;

public class BitmapCache {
    public static String DEFAULT_LOADING_IMAGE = "loading_def.png";
    private static BitmapCache instance;
    private Hashtable<String, BitmapRef> cache = new Hashtable<>();
    private ReferenceQueue<Bitmap> referenceQueue = new ReferenceQueue<>();

    private BitmapCache() {
    }

    public static BitmapCache getInstance() {
        if (instance == null) {
            instance = new BitmapCache();
        }

        return instance;
    }

    /**
     * Keeps different sizes of one image apart, e.g. "a.png", 100, 80 gives "a.png_100_80".
     */
    public static String generateKey(String path, int w, int h) {
        return path + "_" + w + "_" + h;
    }

    /**
     * Returns null both for an unknown key and for a key whose bitmap has already been cleared.
     */
    public Bitmap get(String key) {
        return cache.containsKey(key) ? cache.get(key).get() : null;
    }

    public void put(Bitmap bitmap, String key) {
        BitmapRef ref = new BitmapRef(bitmap, referenceQueue, key);
        cache.put(key, ref);
    }

    private class BitmapRef extends SoftReference<Bitmap> {
        private String key = "null";

        public BitmapRef(Bitmap bitmap, ReferenceQueue<Bitmap> queue, String key) {
            super(bitmap, queue);
            this.key = key;
        }
    }
}
