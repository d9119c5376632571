// Stand-in for the WeChat open SDK (com.tencent.mm.sdk): the SDK is not served by any registry
// here and the WeChat app is absent.
package com.tencent.mm.sdk.modelmsg;

/**
 * Stand-in: a web page to share.
 */
public class WXWebpageObject {

    public String webpageUrl;
}
