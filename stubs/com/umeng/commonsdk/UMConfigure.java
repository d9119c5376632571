// Stand-in for the Umeng common SDK (com.umeng.commonsdk): the SDK is not served by any
// registry here. Initialises nothing and sends nothing.
package com.umeng.commonsdk;

import android.content.Context;

/**
 * Stand-in: only the members the app calls.
 */
public class UMConfigure {

    public static final int DEVICE_TYPE_PHONE = 1;

    public static void init(Context context, int deviceType, String pushSecret) {
    }
}
