package com.fc.share.data.image;

import android.graphics.Bitmap;

/**
 * Hands a loaded bitmap to the listener on the thread it is posted to. When the target was
 * collected or bound to another key meanwhile, the listener hears of a cancel instead.
 */
final class LoadSuccess implements Runnable {
    private final Bitmap bitmap;
    private final ThumbnailRequest request;
    private final ThumbnailExecutor executor;

    LoadSuccess(Bitmap bitmap, ThumbnailRequest request, ThumbnailExecutor executor) {
        this.bitmap = bitmap;
        this.request = request;
        this.executor = executor;
    }

    @Override
    public void run() {
        ImageAware guard = request.guard;
        if (guard.isCollected() || !request.cacheKey.equals(executor.resolveKey(guard))) {
            request.callback.onLoadCancelled(request.options, guard.getWrappedView());
        } else {
            request.callback.onLoadComplete(request.options, guard.getWrappedView(), bitmap);
        }
    }
}
