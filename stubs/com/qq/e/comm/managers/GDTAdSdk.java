// Stand-in for the GDT ad SDK (com.qq.e): the SDK is not served by any registry here and the
// ad service is absent. Initialises nothing.
package com.qq.e.comm.managers;

import android.content.Context;

/**
 * Stand-in: only the members the app calls.
 */
public class GDTAdSdk {

    public static void init(Context context, String appId) {
    }
}
