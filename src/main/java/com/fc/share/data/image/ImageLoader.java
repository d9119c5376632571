package com.fc.share.data.image;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;

import java.io.File;

/**
 * Loads thumbnails and pictures off the main thread into the shared BitmapCache. Plain requests
 * run as ThumbnailTask, lock box requests (encrypted) as BitmapLoadTask. A view bound to a newer
 * request never gets the older result.
 */
public class ImageLoader {
    private static ImageLoader instance;
    private final ThumbnailExecutor executor = new ThumbnailExecutor();
    private final Handler handler = new Handler(Looper.getMainLooper());

    public static synchronized ImageLoader getInstance() {
        if (instance == null) {
            instance = new ImageLoader();
        }
        return instance;
    }

    /**
     * The listener hears onLoadStart at once and every other result on the main thread. With a
     * null view, the target is a NonViewAware of the cache key.
     */
    public void load(final ImageRequest request, final View view, final ImageLoadListener listener) {
        String key = keyOf(request);
        ImageAware guard = view != null ? new ViewAware(view) {
        } : new NonViewAware(key, new ImageSize(request.width, request.height), ScaleType.CROP);
        executor.bind(guard, key);
        listener.onLoadStart(request, view);
        Bitmap bitmap = request.cacheInMemory ? BitmapCache.getInstance().get(key) : null;
        if (bitmap != null && !bitmap.isRecycled()) {
            listener.onLoadComplete(request, view, bitmap);
            return;
        }
        final ThumbnailRequest task = new ThumbnailRequest(key, guard, listener, request, executor.lockFor(key));
        if (!request.encrypted) {
            executor.submit(new ThumbnailTask(executor, task, handler));
            return;
        }
        if (!TextUtils.isEmpty(request.cachePath) && new File(request.cachePath).exists()) {
            request.path = request.cachePath;
        }
        executor.submit(new BitmapLoadTask(request, new SimpleImageLoadingListener() {
            @Override
            public void onLoadComplete(ImageRequest r, View v, Bitmap loaded) {
                handler.post(new LoadSuccess(loaded, task, executor));
            }

            @Override
            public void onLoadFailed(final ImageRequest r, View v, final ImageLoadError error) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onLoadFailed(r, view, error);
                    }
                });
            }
        }, key));
    }

    /**
     * Decodes path on the calling thread with BitmapLoadTask, by type 3 picture, 4 music or
     * 5 video. Returns null when nothing could be decoded.
     */
    public Bitmap loadBitmap(ImageRequest request) {
        String key = keyOf(request);
        Bitmap bitmap = request.cacheInMemory ? BitmapCache.getInstance().get(key) : null;
        if (bitmap != null && !bitmap.isRecycled()) {
            return bitmap;
        }
        final Bitmap[] result = new Bitmap[1];
        new BitmapLoadTask(request, new SimpleImageLoadingListener() {
            @Override
            public void onLoadComplete(ImageRequest r, View v, Bitmap loaded) {
                result[0] = loaded;
            }
        }, key).run();
        return result[0];
    }

    /**
     * Tasks that have not started wait until resume; running ones finish.
     */
    public void pause() {
        executor.pausedFlag().set(true);
    }

    public void resume() {
        synchronized (executor.pauseLock()) {
            executor.pausedFlag().set(false);
            executor.pauseLock().notifyAll();
        }
    }

    private static String keyOf(ImageRequest request) {
        if (TextUtils.isEmpty(request.cacheKey)) {
            return BitmapCache.generateKey(request.path, request.width, request.height);
        }
        return request.cacheKey;
    }
}
