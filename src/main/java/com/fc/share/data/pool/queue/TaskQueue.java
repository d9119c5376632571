package com.fc.share.data.pool.queue;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * First-in first-out queue of the tasks waiting for a connection's sending thread.
 */
public class TaskQueue extends LinkedBlockingQueue<Runnable> {
}
