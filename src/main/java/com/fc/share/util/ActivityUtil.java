package com.fc.share.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.fc.share.base.BaseActivity;

/**
 * Opens and closes screens. The extras bundle may be null.
 */
public class ActivityUtil {

    public static void startActivity(Context context, Class<?> cls, Bundle extras) {
        Intent intent = new Intent(context, cls);
        if (extras != null) {
            intent.putExtras(extras);
        }
        context.startActivity(intent);
    }

    public static void startActivityForResult(Activity activity, Class<?> cls, int requestCode, Bundle extras) {
        Intent intent = new Intent(activity, cls);
        if (extras != null) {
            intent.putExtras(extras);
        }
        activity.startActivityForResult(intent, requestCode);
    }

    public static void startIntent(Context context, Intent intent) {
        context.startActivity(intent);
    }

    public static void finishActivity(Activity activity) {
        activity.finish();
    }

    /**
     * Closes the open stack and the caller; MainActivity, which is not on the stack, stays.
     */
    public static void finishAll(Activity activity) {
        for (BaseActivity screen : BaseActivity.activityStack) {
            screen.finish();
        }
        activity.finish();
    }

    /**
     * Closes every screen BaseActivity keeps: the open stack, MainActivity and the caller.
     */
    public static void finishAllActivities(Activity activity) {
        for (BaseActivity screen : BaseActivity.activityStack) {
            screen.finish();
        }
        if (BaseActivity.mainInstance != null) {
            BaseActivity.mainInstance.finish();
        }
        activity.finish();
    }
}
