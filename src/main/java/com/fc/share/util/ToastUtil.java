package com.fc.share.util;

import android.content.Context;
import android.os.Vibrator;

import com.fc.share.FcShareApp;
import com.feiniaokc.fc.R;

/**
 * Shows the app's toasts through CustomToast, with the application context, so it can be used
 * from any screen or helper.
 */
public class ToastUtil {

    private static ToastUtil instance;

    public static ToastUtil getInstance() {
        if (instance == null) {
            instance = new ToastUtil();
        }
        return instance;
    }

    public void show(String message, int duration) {
        showLayout(message, R.layout.fc_view_toast_normal, duration);
    }

    public void show(int resId, int duration) {
        show(FcShareApp.getInstance().getString(resId), duration);
    }

    /**
     * Shows the shake toast. With vibrate set the phone also vibrates, as for a shake received
     * from a friend.
     */
    public void showWithVibrate(String message, int duration, boolean vibrate) {
        showLayout(message, R.layout.fc_view_toast_shake, duration);
        if (vibrate) {
            Vibrator vibrator = (Vibrator) FcShareApp.getInstance().getSystemService(Context.VIBRATOR_SERVICE);
            vibrator.vibrate(500);
        }
    }

    private void showLayout(String message, int layoutId, int duration) {
        CustomToast toast = new CustomToast(FcShareApp.getInstance());
        toast.showCustomView(message, layoutId, duration);
        toast.setDuration(duration);
        toast.show();
    }
}
