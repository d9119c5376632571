// Stand-in for the WeChat open SDK (com.tencent.mm.sdk): the SDK is not served by any registry
// here and the WeChat app is absent.
package com.tencent.mm.sdk.modelmsg;

/**
 * Stand-in: the message a share request carries.
 */
public class WXMediaMessage {

    public String title;
    public String description;
    public byte[] thumbData;
    public WXWebpageObject mediaObject;

    public WXMediaMessage(WXWebpageObject mediaObject) {
        this.mediaObject = mediaObject;
    }
}
