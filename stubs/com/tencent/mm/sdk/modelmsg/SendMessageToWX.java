// Stand-in for the WeChat open SDK (com.tencent.mm.sdk): the SDK is not served by any registry
// here and the WeChat app is absent.
package com.tencent.mm.sdk.modelmsg;

/**
 * Stand-in: only the members the app uses.
 */
public final class SendMessageToWX {

    private SendMessageToWX() {
    }

    public static class Req {
        /** Share to a chat. */
        public static final int WXSceneSession = 0;
        /** Share to Moments. */
        public static final int WXSceneTimeline = 1;

        public String transaction;
        public WXMediaMessage message;
        public int scene;
    }
}
