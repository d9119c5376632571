package com.fc.share.data.image;

import java.util.concurrent.locks.ReentrantLock;

/**
 * One queued load: the request, its cache key, the target it was bound to, the listener, and the
 * lock shared by all loads of that key.
 */
final class ThumbnailRequest {
    final String cacheKey;
    final ImageAware guard;
    final ImageLoadListener callback;
    final ImageRequest options;
    final ReentrantLock lock;

    ThumbnailRequest(String cacheKey, ImageAware guard, ImageLoadListener callback, ImageRequest options,
            ReentrantLock lock) {
        this.cacheKey = cacheKey;
        this.guard = guard;
        this.callback = callback;
        this.options = options;
        this.lock = lock;
    }
}
