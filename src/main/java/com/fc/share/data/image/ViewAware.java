/*
 * Base ImageAware that holds its View through a WeakReference, so a pending load does not keep the
 * view alive. The view counts as collected once that reference clears.
 */
package com.fc.share.data.image;

import android.view.View;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

/**
 * Wrapper for Android {@link View View}. Keeps weak reference of View to prevent memory leaks.
 *
 */
public abstract class ViewAware implements ImageAware {

    protected Reference<View> viewRef;

    protected boolean reuse;

    public ViewAware(View view) {
        this(view, true);
    }

    public ViewAware(View view, boolean reuse) {
        if (view == null) throw new IllegalArgumentException("view must not be null");

        this.viewRef = new WeakReference<View>(view);
        this.reuse = reuse;
    }

    @Override
    public View getWrappedView() {
        return viewRef.get();
    }

    @Override
    public boolean isCollected() {
        return viewRef.get() == null;
    }

    @Override
    public int getViewHash() {
        View view = viewRef.get();
        // After the view is collected, the wrapper's own Object hash is used instead.
        return view == null ? super.hashCode() : view.hashCode();
    }

}
