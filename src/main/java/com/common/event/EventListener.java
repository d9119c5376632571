package com.common.event;

/**
 * Receives the events posted on {@link EventBus}, on the main thread.
 */
public interface EventListener {

    void onEvent(int event, int arg1, int arg2, Object data);
}
