// Stand-in for the Umeng analytics SDK (com.umeng.analytics): the SDK is not served by any
// registry here. Collects and sends nothing.
package com.umeng.analytics;

/**
 * Stand-in: only the members the app calls.
 */
public class MobclickAgent {

    public enum PageMode {
        AUTO
    }

    public static void setPageCollectionMode(PageMode mode) {
    }
}
