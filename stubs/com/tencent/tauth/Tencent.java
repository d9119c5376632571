// Stand-in for the QQ open SDK (com.tencent.tauth): the SDK is not served by any registry here
// and the QQ app is absent.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Stand-in: there is no QQ app to share through, so each share call reports that to the given
 * listener's onError at once; nothing is ever shared.
 */
public class Tencent {

    private static final UiError APP_ABSENT = new UiError(-1, "QQ is not installed", null);

    private Tencent() {
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent();
    }

    public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
        listener.onError(APP_ABSENT);
    }

    public void shareToQzone(Activity activity, Bundle params, IUiListener listener) {
        listener.onError(APP_ABSENT);
    }

    /** No QQ activity was started, so no result is ever for the SDK; returns false. */
    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data,
            IUiListener listener) {
        return false;
    }
}
