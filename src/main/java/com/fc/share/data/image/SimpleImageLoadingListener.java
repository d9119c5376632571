/*
 * ImageLoadListener whose four callbacks all do nothing, so a subclass can override only the
 * events it needs.
 */
package com.fc.share.data.image;

import android.graphics.Bitmap;
import android.view.View;

public class SimpleImageLoadingListener implements ImageLoadListener {
    @Override
    public void onLoadStart(ImageRequest request, View view) {

    }

    @Override
    public void onLoadFailed(ImageRequest request, View view, ImageLoadError reason) {

    }

    @Override
    public void onLoadComplete(ImageRequest request, View view, Bitmap bitmap) {

    }

    @Override
    public void onLoadCancelled(ImageRequest request, View view) {

    }
}
