/*
 * Entry point for runtime permission checks: requestPermissions() filters out permissions already
 * held and hands only the missing ones to a PermissionFragment, while hasPermission() treats every
 * permission as granted below Android M.
 */
package com.fc.share.permission;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.ArrayList;

/**
 * 权限帮助类
 */
public class PermissionHelper {

    /**
     * 请求一个或多个动态权限
     *
     * @param activity     activity
     * @param permissions  请求的权限表
     * @param grantListener 授权结果的回调
     */
    public static void requestPermissions(Activity activity, String[] permissions, PermissionCallback grantListener) {
        // A null or empty array returns without calling the listener at all.
        if (permissions == null || permissions.length == 0) {
            return;
        }
        // Before Android M permissions are granted at install time, so success is reported
        // immediately.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            if (grantListener != null) {
                grantListener.onGranted();
            }
            return;
        }
        // 已经授权的权限
        ArrayList<String> successPermissionList = new ArrayList<>();
        // 没有授权的权限
        ArrayList<String> failPermissionList = new ArrayList<>();
        for (String permission : permissions) {
            if (hasPermission(activity.getApplicationContext(), permission)) {
                successPermissionList.add(permission);
            } else {
                failPermissionList.add(permission);
            }
        }
        // E.g. for [READ, WRITE] with only READ held, the fragment is asked for [WRITE] alone, and
        // its result decides the callback.
        if (failPermissionList.size() == 0) {
            // 用户已经给全部权限
            if (grantListener != null) {
                grantListener.onGranted();
            }
        } else {
            // 去请求权限
            PermissionFragment permissionFragment = PermissionFragment.newInstance(failPermissionList);
            permissionFragment.request(activity, grantListener);
        }
    }

    /**
     * 打开设置授权界面
     *
     * @param context context
     */
    public static void openAppSettings(Context context) {
        SettingsPage.open(context, true);
    }

    /**
     * 判断权限
     *
     * @param context    context
     * @param permission 权限
     * @return 是否授予该权限
     */
    public static boolean hasPermission(Context context, String permission) {
        // Reduces to true below M and to a checkSelfPermission comparison from M on.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context.checkSelfPermission(permission) == PackageManager
                .PERMISSION_GRANTED;
    }

}
