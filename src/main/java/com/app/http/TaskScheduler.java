/*
 * Singleton queue that runs up to three HttpRequest2 tasks at a time on a fixed thread pool.
 * enqueue rejects a request whose url+data key matches a pending or running one by returning null.
 * Otherwise it adds the request to pending and starts one if a slot is free. onTaskFinished frees
 * a slot and starts the next. The constructor creates a Handler bound to the calling thread's
 * Looper, so the first getInstance call must come from a thread that has one. Every callback is
 * delivered on that thread.
 */
package com.app.http;

import android.os.Handler;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class TaskScheduler {

    private Handler handler;
    private ArrayList<HttpRequest2> running;
    private ArrayList<HttpRequest2> pending;
    private final int maxConcurrent = 3;
    private static ExecutorService executor;

    private TaskScheduler() {
        handler = new Handler();
        this.running = new ArrayList<HttpRequest2>();
        this.pending = new ArrayList<HttpRequest2>();
        // Three fixed threads with an unbounded queue. runNext hands work over only as slots free
        // up.
        executor = new ThreadPoolExecutor(maxConcurrent, maxConcurrent, 0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
    }

    public static synchronized TaskScheduler getInstance() {
        if (instance == null) {
            instance = new TaskScheduler();
        }
        return instance;
    }

    /**
     * Takes the oldest pending request first.
     */
    private void runNext() {
        synchronized (this) {
            if (this.pending.size() > 0) {
                HttpRequest2 run = this.pending.get(0);
                this.pending.remove(0);
                this.running.add(run);
                executor.execute(run);
            }
        }
    }

    public HttpRequest2 enqueue(RequestHolder holder, String url, String data, RequestCallback callback) {
        HttpRequest2 run;
        synchronized (this) {
            String key = url;
            if (data != null) {
                // Example: url "u" and data "a=1" give "ua=1", the same as HttpRequest2.toString
                // for that request.
                key = url + data.toString();
            }
            for (HttpRequest2 indexRun : this.pending) {
                if (key.equals(indexRun.toString())) {
                    return null;
                }
            }
            for (HttpRequest2 indexRun : this.running) {
                if (key.equals(indexRun.toString())) {
                    return null;
                }
            }
            run = new HttpRequest2(handler, holder, url, data, callback);
            this.pending.add(run);
        }
        // With three already running, the request waits in pending until onTaskFinished calls
        // runNext.
        if (this.running.size() < maxConcurrent) {
            this.runNext();
        }
        return run;
    }

    /**
     * The contains check makes a repeated call leave the list unchanged, but runNext still runs
     * each time.
     */
    public void onTaskFinished(Runnable run) {
        synchronized (this) {
            if (this.running.contains(run)) {
                this.running.remove(run);
            }
        }
        this.runNext();
    }


    private static TaskScheduler instance;


}
