/*
 * Decodes one image request from a local file into a Bitmap, caches it under the caller's key and
 * reports the outcome to the listener on whichever thread runs the task. run calls loadImage,
 * which checks the file, optionally wraps decoding between two ShareUtil.toggleEncryption calls,
 * and passes the path to decodeByMode. That method picks a video-frame, embedded-picture, cropped
 * or sampled decode from request.type. Any exception or null result ends in onLoadFailed with a
 * null view and a null reason.
 */
package com.fc.share.data.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.text.TextUtils;
import android.view.View;

import com.fc.share.util.ImageUtils;
import com.fc.share.util.Logger;
import com.fc.share.util.ShareUtil;

import java.io.File;

public class BitmapLoadTask implements Runnable {

    private ImageRequest request;
    private ImageLoadListener listener;
    private String cacheKey;

    public BitmapLoadTask(ImageRequest request, ImageLoadListener listener, String cacheKey) {
        this.request = request;
        this.listener = listener;
        this.cacheKey = cacheKey;
    }

    private Bitmap loadImage() {

        Bitmap bitmap = null;

        try {

            String path = request.path;

            if (!TextUtils.isEmpty(path)) {

                File file = new File(path);
                // Missing or empty files skip decoding and are reported as failures.
                if (file.exists() && file.length() > 0) {
                    if (request.encrypted) {
                        // Decoding runs only when the first toggle returns true, and the finally
                        // block makes the second toggle run even if decoding throws.
                        if (ShareUtil.toggleEncryption(path)) {
                            try {
                                bitmap = decodeByMode(path);
                            } finally {
                                ShareUtil.toggleEncryption(path);
                            }
                        }
                    } else {
                        bitmap = decodeByMode(path);
                    }

                    if (bitmap != null) {
                        Logger.logVerbose("tag", "SyncLoadImage path=" + path + " success");
                    }
                }

            }


        } catch (Exception e) {
            e.printStackTrace();
        }

        // Only a non-null bitmap is cached, and both callbacks pass a null view.
        if (bitmap != null) {
            BitmapCache.getInstance().put(bitmap, cacheKey);
            listener.onLoadComplete(request, null, bitmap);
        } else {
            listener.onLoadFailed(request, (View) null, (ImageLoadError) null);
        }

        return bitmap;
    }

    private Bitmap decodeByMode(String path) {
        Bitmap bitmap = null;
        // A type other than 5, 4 or 3 leaves the bitmap null, which loadImage reports as a
        // failure.
        if (request.type == 5) {
            bitmap = decodeVideoFrame(path);
        } else if (request.type == 4) {
            bitmap = decodeEmbeddedPicture(path);
        } else if (request.type == 3) {
            // Cropping needs both dimensions; otherwise only width drives sampling, and it may
            // then be zero or negative.
            if (request.width > 0 && request.height > 0) {
                bitmap = decodeCropped(path, request.width, request.height);
            } else {
                bitmap = decodeSampled(path, request.width);
            }
        }

        return bitmap;
    }

    private Bitmap decodeSampled(String path, int width) {
        Bitmap bitmap = null;
        try {

            final BitmapFactory.Options options = new BitmapFactory.Options();
            // The first pass reads only the image dimensions, without allocating pixels.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);

            int imageW = options.outWidth;
            // The sample size is the integer ratio of widths, e.g. 1000 / 300 = 3. An image no
            // wider than the target, or a non-positive width, decodes at full size.
            if (imageW > width && width > 0) {
                options.inSampleSize = imageW / width;
            }
            options.inJustDecodeBounds = false;
            // ARGB_4444 uses two bytes per pixel instead of four.
            options.inPreferredConfig = Bitmap.Config.ARGB_4444;
            bitmap = BitmapFactory.decodeFile(path, options);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    private Bitmap decodeCropped(String file, int width, int height) {
        Bitmap bp = null;
        Bitmap out = null;
        bp = ImageUtils.decodeScaledBitmap(file, width, height, ImageUtils.ScaleMode.CROP);
        if (bp != null) {
            out = ImageUtils.scaleBitmap(bp, width, height, ImageUtils.ScaleMode.CROP);
            // The first decode is recycled once scaling has run; if that decode returns null, the
            // method returns null.
            bp.recycle();
        }
        return out;
    }

    private Bitmap decodeEmbeddedPicture(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        Bitmap bm = null;
        try {
            retriever.setDataSource(path);
            byte[] art = retriever.getEmbeddedPicture();
            // A file without embedded artwork returns null.
            if (art != null && art.length > 0) {
                bm = BitmapFactory.decodeByteArray(art, 0, art.length);
                if (bm != null && request.width > 0 && request.height > 0) {
                    Bitmap output = ImageUtils.scaleBitmap(bm, request.width, request.height, ImageUtils.ScaleMode.CROP);
                    bm.recycle();
                    bm = output;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            bm = null;
        } finally {
            try {
                // Release runs in finally, so the retriever is freed even when reading fails.
                retriever.release();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return bm;
    }

    private Bitmap decodeVideoFrame(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        Bitmap bm = null;
        try {
            retriever.setDataSource(path);
            bm = retriever.getFrameAtTime();
            // The frame is scaled with CROP only when both requested dimensions are positive.
            if (bm != null && request.width > 0 && request.height > 0) {
                Bitmap output = ImageUtils.scaleBitmap(bm, request.width, request.height, ImageUtils.ScaleMode.CROP);
                bm.recycle();
                bm = output;
            }

        } catch (Exception e) {
            bm = null;
            e.printStackTrace();
        } finally {
            try {
                retriever.release();
            } catch (Exception ex) {
            }
        }

        return bm;
    }

    @Override
    public void run() {
        loadImage();
    }
}
