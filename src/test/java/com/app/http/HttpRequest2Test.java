/*
 * Passes four raw replies straight to handleResponse on a single HttpRequest2, with no network
 * call, and checks the lines its callback collects in the same order: the body on flag 1, the
 * server's error on flag 2, then the fallbacks for an unknown flag and for text that is not JSON.
 */
package com.app.http;

import android.os.Handler;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The {flag, body} reply: body on success, the server's code and text on flag 2, 54 and 53 for others. */
@RunWith(RobolectricTestRunner.class)
public class HttpRequest2Test {

	@Test
	public void replyFlagsReachTheCallback() {
		final List<String> got = new ArrayList<>();
		HttpRequest2 request = new HttpRequest2(new Handler(Looper.getMainLooper()), null, "http://127.0.0.1/x", "d",
				new RequestCallback() {
					@Override
					public void onSuccess(Object entry) {
						got.add("ok " + entry);
					}

					@Override
					public void onError(int statusCode, String error, HttpRequest2 httpRequest) {
						got.add(statusCode + " " + error);
					}
				});
		request.handleResponse("{\"flag\":1,\"body\":{\"a\":1}}");
		request.handleResponse("{\"flag\":2,\"message\":{\"code\":\"E12\",\"content\":\"bad token\"}}");
		request.handleResponse("{\"flag\":0}");
		request.handleResponse("<html>");
		// Callbacks are posted through the main-looper Handler, so the list stays empty until the
		// looper's queued messages run here.
		shadowOf(Looper.getMainLooper()).idle();
		// The server code "E12" arrives at onError as the number 12.
		assertEquals("[ok {\"a\":1}, 12 bad token, 54 数据错误，稍后重试, 53 数据解析失败，稍后重试]", got.toString());
	}
}
