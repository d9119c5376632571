// Stand-in for the WeChat open SDK (com.tencent.mm.sdk): the SDK is not served by any registry
// here and the WeChat app is absent.
package com.tencent.mm.sdk.openapi;

import android.content.Context;

import com.tencent.mm.sdk.modelmsg.SendMessageToWX;

/**
 * Stand-in: the API it makes talks to no WeChat app, so sendReq hands nothing over and returns
 * false.
 */
public class WXAPIFactory {

    public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
        return new IWXAPI() {
            @Override
            public boolean sendReq(SendMessageToWX.Req req) {
                return false;
            }
        };
    }
}
