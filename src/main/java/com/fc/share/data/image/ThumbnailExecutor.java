package com.fc.share.data.image;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Runs the load tasks on three daemon threads, remembers which cache key each target waits for,
 * and holds the pause flag that tasks wait on.
 */
final class ThumbnailExecutor {
    private final ExecutorService pool = Executors.newFixedThreadPool(3, new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "image-loader");
            thread.setDaemon(true);
            return thread;
        }
    });
    private final Map<Integer, String> keys = Collections.synchronizedMap(new HashMap<Integer, String>());
    private final Map<String, ReentrantLock> locks = new WeakHashMap<String, ReentrantLock>();
    private final AtomicBoolean paused = new AtomicBoolean(false);
    private final Object pauseLock = new Object();

    void submit(Runnable task) {
        pool.execute(task);
    }

    /**
     * Runs a result on a pool thread, for tasks that have no handler.
     */
    void dispatch(Runnable runnable) {
        pool.execute(runnable);
    }

    /**
     * A later bind of the same target replaces the key, which makes older loads for it stale.
     */
    void bind(ImageAware aware, String key) {
        keys.put(aware.getViewHash(), key);
    }

    String resolveKey(ImageAware aware) {
        return keys.get(aware.getViewHash());
    }

    /**
     * Loads of one key share a lock, so the second finds the first one's bitmap in the cache.
     */
    ReentrantLock lockFor(String key) {
        synchronized (locks) {
            ReentrantLock lock = locks.get(key);
            if (lock == null) {
                lock = new ReentrantLock();
                locks.put(key, lock);
            }
            return lock;
        }
    }

    AtomicBoolean pausedFlag() {
        return paused;
    }

    Object pauseLock() {
        return pauseLock;
    }
}
