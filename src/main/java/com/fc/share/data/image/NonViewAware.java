package com.fc.share.data.image;

import android.text.TextUtils;
import android.view.View;

/**
 * Non-view implementation of {@link ImageAware}.
 */
public class NonViewAware implements ImageAware {

    /**
     * With no view, this wrapper is never collected and has no wrapped view.
     */
    protected final String uri;
    protected final ImageSize imageSize;
    protected final ScaleType scaleType;

    /**
     * @param imageSize      {@link ImageSize Image size} for image aware. Can't be null
     * @param scaleType      {@link ScaleType Scale type} for image aware. Can't be null
     */
    public NonViewAware(String uri, ImageSize imageSize, ScaleType scaleType) {
        if (imageSize == null) throw new IllegalArgumentException("imageSize must not be null");
        if (scaleType == null) throw new IllegalArgumentException("scaleType must not be null");

        this.uri = uri;
        this.imageSize = imageSize;
        this.scaleType = scaleType;
    }

    @Override
    public boolean isCollected() {
        return false;
    }

    @Override
    public View getWrappedView() {
        return null;
    }

    @Override
    public int getViewHash() {
        // Wrappers of the same uri share a hash. A null or empty uri falls back to this instance's
        // identity hash.
        return TextUtils.isEmpty(uri) ? super.hashCode() : uri.hashCode();
    }

}
