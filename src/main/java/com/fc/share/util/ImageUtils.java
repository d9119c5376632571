package com.fc.share.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

/**
 * Decodes and scales bitmaps to an exact size. CROP fills the size and cuts the overflow from
 * both sides, keeping the centre.
 */
public class ImageUtils {

    public enum ScaleMode {
        CROP
    }

    /**
     * Decodes with the largest sample size that still leaves the picture at least the requested
     * size on the side that is cropped. The result is not yet the exact size; scaleBitmap makes
     * it so. Null when the file cannot be decoded.
     */
    public static Bitmap decodeScaledBitmap(String path, int width, int height, ScaleMode mode) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inJustDecodeBounds = false;
        if ((float) options.outWidth / options.outHeight > (float) width / height) {
            options.inSampleSize = Math.max(1, options.outHeight / height);
        } else {
            options.inSampleSize = Math.max(1, options.outWidth / width);
        }
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * Returns a new bitmap of exactly width by height; the source is left as it is.
     */
    public static Bitmap scaleBitmap(Bitmap source, int width, int height, ScaleMode mode) {
        int srcWidth = source.getWidth();
        int srcHeight = source.getHeight();
        Rect src;
        if ((float) srcWidth / srcHeight > (float) width / height) {
            int cropWidth = srcHeight * width / height;
            src = new Rect((srcWidth - cropWidth) / 2, 0, (srcWidth + cropWidth) / 2, srcHeight);
        } else {
            int cropHeight = srcWidth * height / width;
            src = new Rect(0, (srcHeight - cropHeight) / 2, srcWidth, (srcHeight + cropHeight) / 2);
        }
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        new Canvas(result).drawBitmap(source, src, new Rect(0, 0, width, height), new Paint(Paint.FILTER_BITMAP_FLAG));
        return result;
    }
}
