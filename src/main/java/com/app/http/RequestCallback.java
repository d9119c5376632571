/*
 * Receives an HttpRequest2's outcome on the scheduler's Handler thread.
 */
package com.app.http;

public interface RequestCallback {
    void onSuccess(Object entry);

    void onError(int statusCode, String error, HttpRequest2 httpRequest);

}
