package com.fc.share.ui.crop;

/**
 * Callback of image prepared
 */

public abstract class ImageCallback {

    /**
     * Not called when a result is ignored or returns with nothing to deliver.
     */
    public abstract void onImageReady(ImageResult result);
}
