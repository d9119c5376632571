// Stand-in for the WeChat open SDK (com.tencent.mm.sdk): the SDK is not served by any registry
// here and the WeChat app is absent.
package com.tencent.mm.sdk.openapi;

import com.tencent.mm.sdk.modelmsg.SendMessageToWX;

/**
 * Stand-in: only the members the app calls.
 */
public interface IWXAPI {

    /** Returns whether the request was handed to WeChat. */
    boolean sendReq(SendMessageToWX.Req req);
}
