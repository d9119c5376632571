package com.common.event;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The app's one event bus: post(event, arg1, arg2, data) from any thread reaches every
 * registered {@link EventListener} on the main thread.
 */
public class EventBus {
    private static EventBus instance;
    private final CopyOnWriteArrayList<EventListener> listeners = new CopyOnWriteArrayList<EventListener>();
    private final Handler handler = new Handler(Looper.getMainLooper());

    private EventBus() {
    }

    public static synchronized EventBus getInstance() {
        if (instance == null)
            instance = new EventBus();
        return instance;
    }

    public void register(EventListener listener) {
        listeners.addIfAbsent(listener);
    }

    public void unregister(EventListener listener) {
        listeners.remove(listener);
    }

    public void post(final int event, final int arg1, final int arg2, final Object data) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // iterates a snapshot, so a listener may unregister (itself or another) while it is called;
                // one that was unregistered earlier in this delivery is skipped
                for (EventListener listener : listeners) {
                    if (listeners.contains(listener))
                        listener.onEvent(event, arg1, arg2, data);
                }
            }
        });
    }
}
