package com.fc.share.net.protocol;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands every result of the message client (1) and the message server (2) to the registered
 * screens. A listener may remove itself while a result is being handed out.
 */
public class ConnectManager {

    private static final ConnectManager instance = new ConnectManager();

    private final CopyOnWriteArrayList<ResultCallback> listeners = new CopyOnWriteArrayList<>();

    public static ConnectManager getInstance() {
        return instance;
    }

    public void register(ResultCallback listener) {
        listeners.addIfAbsent(listener);
    }

    public void unregister(ResultCallback listener) {
        listeners.remove(listener);
    }

    public void dispatch(int requestCode, Result result) {
        for (ResultCallback listener : listeners) {
            listener.onResult(requestCode, result);
        }
    }
}
