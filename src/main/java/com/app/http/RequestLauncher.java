/*
 * Lazily created singleton that sends a request straight to TaskScheduler when there is no
 * activity, or through the activity's RequestHolder otherwise.
 */
package com.app.http;

import com.fc.share.base.BaseActivity;

public class RequestLauncher {
    public static synchronized RequestLauncher getInstance() {
        if (instance == null) {
            instance = new RequestLauncher();
        }
        return instance;
    }

    public void request(BaseActivity activity, String url, String data, RequestCallback callback) {
        if (activity == null) {
            // The returned request is discarded, so only the scheduler tracks it.
            TaskScheduler.getInstance().enqueue(null, url, data, callback);
        } else {
            activity.getHelper().startRequest(url, data, callback);
        }
    }

    private static RequestLauncher instance;
}
