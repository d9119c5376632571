package com.fc.share.permission;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

/**
 * 应用设置页: opens this app's page in the system settings, where its permissions are granted.
 */
public class SettingsPage {

    /**
     * @param newTask starts it in a new task, which a context other than an activity needs
     */
    public static void open(Context context, boolean newTask) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", context.getPackageName(), null));
        if (newTask) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
