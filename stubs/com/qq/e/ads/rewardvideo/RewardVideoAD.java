// Stand-in for the GDT ad SDK (com.qq.e): the SDK is not served by any registry here and the
// ad service is absent, so no ad is ever available.
package com.qq.e.ads.rewardvideo;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.qq.e.comm.util.AdError;

/**
 * Stand-in: never has an ad. loadAD reports the SDK's no-ad error (5004) to the listener on the
 * main thread, as the SDK does after its request; no other callback is ever made.
 */
public class RewardVideoAD {

    /** The SDK's error code for "no ad to show". */
    public static final int ERROR_NO_AD = 5004;

    private final RewardVideoADListener listener;

    public RewardVideoAD(Context context, String posId, RewardVideoADListener listener) {
        this.listener = listener;
    }

    public void loadAD() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onError(new AdError(ERROR_NO_AD, "no ad available"));
            }
        });
    }

    /** No ad is ever loaded, so there is never a valid one. */
    public boolean isValid() {
        return false;
    }

    /** Nothing to show. */
    public void showAD(Activity activity) {
    }
}
