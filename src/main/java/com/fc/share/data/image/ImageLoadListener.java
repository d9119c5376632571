package com.fc.share.data.image;

import android.graphics.Bitmap;
import android.view.View;

/**
 * Callbacks of one load. onLoadStart runs on the calling thread; the others run on the main
 * thread, except for loadBitmap, which calls them on its own thread.
 */
public interface ImageLoadListener {

    void onLoadStart(ImageRequest request, View view);

    /**
     * The error is null when the decoder gives no reason.
     */
    void onLoadFailed(ImageRequest request, View view, ImageLoadError error);

    void onLoadComplete(ImageRequest request, View view, Bitmap bitmap);

    /**
     * The view was collected or bound to another request before the result arrived.
     */
    void onLoadCancelled(ImageRequest request, View view);
}
