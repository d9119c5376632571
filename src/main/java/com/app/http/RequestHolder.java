/*
 * Tracks the requests started for one activity. startRequest queues each through TaskScheduler and
 * records it, and each request removes itself when it finishes. The activity argument is not kept.
 */
package com.app.http;

import com.fc.share.base.BaseActivity;

import java.util.ArrayList;
import java.util.List;

public class RequestHolder {
    public RequestHolder(BaseActivity activity) {
    }

    public synchronized void removeRequest(HttpRequest2 httpRequest) {
        if (requests != null && requests.contains(httpRequest)) {
            requests.remove(httpRequest);
        }
    }

    public synchronized void startRequest(String url, String data, RequestCallback callback) {
        HttpRequest2 goalRunnable = TaskScheduler.getInstance().enqueue(this, url, data, callback);
        // enqueue returns null for a duplicate, and a duplicate is not recorded.
        if (goalRunnable != null) {
            requests.add(goalRunnable);
        }
    }

    private List<HttpRequest2> requests = new ArrayList<>();
}
