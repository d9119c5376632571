package com.fc.share.util;

import android.widget.ImageView;

import com.feiniaokc.fc.R;

/**
 * SplashUtil 启动页: the logo shown on the start screen and how long it stays.
 */
public class SplashUtil {

    /**
     * Milliseconds the start screen stays before MainActivity opens.
     */
    private static final long WELCOME_DELAY = 1000;

    public static void showLogo(ImageView logo) {
        logo.setImageResource(R.drawable.ic_launcher);
    }

    public static long getWelcomeDelay() {
        return WELCOME_DELAY;
    }
}
