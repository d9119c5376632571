/*
 * Callback given a request code together with its Result.
 */
package com.fc.share.net.protocol;

public interface ResultCallback {
    void onResult(int requestCode,Result result);
}
