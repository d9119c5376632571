package com.fc.share.data.image;

import android.view.View;

/**
 * The target of a load. The loader binds each target's current cache key under its hash, so a
 * late result for an older request is dropped.
 */
public interface ImageAware {

    /**
     * True once the target is gone and a result has nowhere to go.
     */
    boolean isCollected();

    /**
     * The view, or null when there is none.
     */
    View getWrappedView();

    int getViewHash();
}
