package com.fc.share.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import java.util.UUID;

/**
 * DeviceInfo 设备信息: id, maker, model and system version of this phone.
 */
public class DeviceInfo {

    /**
     * The ANDROID_ID; where the system gives none, a random id made once and kept in the settings.
     */
    public static String getDeviceId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (TextUtils.isEmpty(id)) {
            SharedPreferences pre = context.getSharedPreferences("setting", Context.MODE_PRIVATE);
            id = pre.getString("device_id", null);
            if (id == null) {
                id = UUID.randomUUID().toString().replace("-", "");
                pre.edit().putString("device_id", id).commit();
            }
        }
        return id;
    }

    public static String getManufacturer() {
        return Build.MANUFACTURER;
    }

    public static String getModel() {
        return Build.MODEL;
    }

    public static String getOsVersion(Context context) {
        return "Android " + Build.VERSION.RELEASE;
    }
}
