/*
 * Static helpers for Android runtime permissions, addressed by a type number: 0 storage write, 1
 * phone state, 2 fine location, 3 camera, 4 write settings, and also 5 Wi-Fi state for
 * requestPermission. Requests go through ActivityCompat. After a refusal,
 * requestPermissionWithRationale picks either an explanation dialog that asks again or a dialog
 * that opens system settings. The static requestCode left by the last request decides which
 * location text getPermissionMessage shows.
 */
package com.fc.share.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.fc.share.base.BaseActivity;
import com.fc.share.ui.dialog.DialogCallback;
import com.fc.share.ui.dialog.DialogController;
import com.feiniaokc.fc.R;

public class PermissionHelper {

    /**
     * Last request code used. 120 selects the receiving-side location text, and any other value
     * selects the sending-side one.
     */
    private static int requestCode;

    /**
     * Told when the user heads to system settings from the go-to-settings dialog.
     */
    public interface PermissionCallback {
        void onRejected();
    }

    /**
     * Always uses request code 110. The result reaches the activity under that code, and later
     * location messages use the sending-side text.
     */
    public static void requestPermission(Activity activity, int type) {
        String permission = null;
        switch (type) {
            case 0:// 读写
                permission = "android.permission.WRITE_EXTERNAL_STORAGE";
                break;
            case 1:// phone state
                permission = "android.permission.READ_PHONE_STATE";
                break;
            case 2:// global position
                permission = "android.permission.ACCESS_FINE_LOCATION";
                break;
            case 3:// camera
                permission = "android.permission.CAMERA";
                break;
            case 4:// write settings
                permission = "android.permission.WRITE_SETTINGS";
                break;
            case 5:// WIFI
                permission = "android.permission.CHANGE_WIFI_STATE";
                break;
        }
        requestCode = 110;
        ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
    }

    /**
     * Like requestPermission, but with the caller's code, which the activity sees in its result
     * and getPermissionMessage reads later.
     */
    public static void requestPermissionWithCode(Activity activity, int type, int code) {
        String permission = null;
        switch (type) {
            case 0:// 读写
                permission = "android.permission.WRITE_EXTERNAL_STORAGE";
                break;
            case 1:// phone state
                permission = "android.permission.READ_PHONE_STATE";
                break;
            case 2:// global position
                permission = "android.permission.ACCESS_FINE_LOCATION";
                break;
            case 3:// camera
                permission = "android.permission.CAMERA";
                break;
            case 4:// write settings
                permission = "android.permission.WRITE_SETTINGS";
                break;
        }
        requestCode = code;
        ActivityCompat.requestPermissions(activity, new String[]{permission}, code);
    }

    /**
     * Two-button dialog: the right button opens the system location-source settings, and the left
     * one only closes. Back cannot dismiss it.
     */
    public static void showLocationSettingsDialog(BaseActivity activity, String message) {
        DialogController dialog = new DialogController(activity);
        dialog.show(1, new DialogCallback() {
            @Override
            public void onLeft() {
                dialog.cancelDialog();

            }

            @Override
            public void onRight() {
                dialog.cancelDialog();
                Intent locationIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                activity.startActivity(locationIntent);
            }
        });
        dialog.setTitleRes(R.string.dialog_title_warm);
        dialog.setContent(message);
        dialog.setLeftButtonTextRes(R.string.dialog_btn_cancel);
        dialog.setRightButtonTextRes(R.string.dialog_btn_set);
        dialog.setCancelable(false);
        dialog.showDialog();
    }

    /**
     * Call after a refusal. When the platform says a rationale should be shown, an explanation
     * precedes a new request. Otherwise only the settings route is offered. permission is used
     * only for this check; the dialogs work from type.
     */
    public static void requestPermissionWithRationale(BaseActivity activity, String permission, int type, boolean
            finish, PermissionCallback callback) {
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
            showRationaleDialog(activity, permission, type, finish, callback);
        } else {
            showGoToSettingsDialog(activity, permission, type, finish, callback);
        }
    }

    /**
     * Location counts as on when either the GPS or the network provider is enabled.
     */
    public static boolean isLocationEnabled(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return lm.isProviderEnabled(LocationManager.GPS_PROVIDER) || lm.isProviderEnabled(LocationManager
                .NETWORK_PROVIDER);
    }

    /**
     * Dialog that sends the user to system settings to grant a permission. Left cancels and, when
     * finish is set, closes the activity. Right opens the write-settings screen for type 4 or the
     * app's details page otherwise, then reports onRejected.
     */
    public static void showGoToSettingsDialog(BaseActivity activity, String permission, int type, boolean finish,
                                              PermissionCallback callback) {
        DialogController dialog = new DialogController(activity);
        dialog.show(1, new DialogCallback() {
            @Override
            public void onLeft() {
                dialog.cancelDialog();
                if (finish) {
                    activity.finish();
                }
            }

            @Override
            public void onRight() {
                dialog.cancelDialog();
                if (type == 4) {
                    openWriteSettings(activity);
                } else {
                    openAppSettings(activity);
                }
                if (callback != null) {
                    callback.onRejected();
                }
            }
        });
        dialog.setTitleRes(R.string.dialog_title_warm);
        // Write settings has its own screen, so only the other types get the hint about permission
        // management.
        if (type == 4) {
            dialog.setContent(getPermissionMessage(activity, type));
        } else {
            dialog.setContent(getPermissionMessage(activity, type) + "，请进入“权限管理”设置。");
        }
        dialog.setLeftButtonTextRes(R.string.dialog_btn_cancel);
        dialog.setRightButtonTextRes(R.string.dialog_btn_set);
        dialog.setCancelable(false);
        dialog.showDialog();
    }

    /**
     * Below API 23 every type reports true, since runtime grants do not exist there. From API 23
     * on, types 0 to 3 check the runtime grant, type 4 asks Settings.System.canWrite, and any
     * other type counts as granted.
     */
    public static boolean hasPermission(Activity activity, int type) {
        if (Build.VERSION.SDK_INT >= 23) {
            switch (type) {
                case 0:// 读写
                    if (ContextCompat.checkSelfPermission(activity, "android.permission.WRITE_EXTERNAL_STORAGE") ==
                            PackageManager.PERMISSION_GRANTED) {
                        return true;
                    }
                    break;
                case 1:// phone state
                    if (ContextCompat.checkSelfPermission(activity, "android.permission.READ_PHONE_STATE") ==
                            PackageManager.PERMISSION_GRANTED) {
                        return true;
                    }
                    break;
                case 2:// location
                    if (ContextCompat.checkSelfPermission(activity, "android.permission.ACCESS_FINE_LOCATION") ==
                            PackageManager.PERMISSION_GRANTED) {
                        return true;
                    }
                    break;
                case 3:// camera
                    if (ContextCompat.checkSelfPermission(activity, "android.permission.CAMERA") ==
                            PackageManager.PERMISSION_GRANTED) {
                        return true;
                    }
                    break;
                case 4:// 获取写设置权限
                    return Settings.System.canWrite(activity.getApplicationContext());
                default:
                    return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Returns an empty string for types outside 0 to 4.
     */
    private static String getPermissionMessage(Activity activity, int type) {
        String message = "";
        switch (type) {
            case 0:// 读写
                message = activity.getResources().getString(R.string.permissions_storage);
                break;
            case 1:// phone state
                message = activity.getResources().getString(R.string.permissions_read_phone_state);
                break;
            case 2:// location
                if (requestCode == 120) {// 接收端
                    message = activity.getResources().getString(R.string.permissions_access_fine_location_receive);
                } else {// 发送端
                    message = activity.getResources().getString(R.string.permissions_access_fine_location_send);
                }
                break;
            case 3:// camera
                message = activity.getResources().getString(R.string.permissions_camera);
                break;
            case 4:// 获取写设置权限
                message = activity.getResources().getString(R.string.permissions_write_settings);
                break;
        }
        return message;
    }

    /**
     * Opens the per-app write-settings screen. When no activity resolves the intent, it opens the
     * app details page instead.
     */
    private static void openWriteSettings(Activity activity) {
        final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
        intent.setData(Uri.parse("package:" + activity.getPackageName()));
        if (intent.resolveActivity(activity.getPackageManager()) != null) {
            activity.startActivity(intent);
        } else {
            openAppSettings(activity);
        }
    }

    /**
     * Explains why the permission is needed. The right button requests it again through
     * requestPermission, which resets requestCode to 110.
     */
    private static void showRationaleDialog(BaseActivity activity, String permission, int type, boolean finish,
                                            PermissionCallback callback) {
        DialogController dialog = new DialogController(activity);
        dialog.show(1, new DialogCallback() {
            @Override
            public void onLeft() {
                dialog.cancelDialog();
                if (finish) {
                    activity.finish();
                }
            }

            @Override
            public void onRight() {
                dialog.cancelDialog();
                PermissionHelper.requestPermission(activity, type);
            }
        });
        dialog.setTitleRes(R.string.dialog_title_warm);
        dialog.setContent(getPermissionMessage(activity, type));
        dialog.setLeftButtonTextRes(R.string.dialog_btn_cancel);
        dialog.setRightButtonTextRes(R.string.dialog_btn_auth);
        dialog.setCancelable(false);
        dialog.showDialog();
    }

    /**
     * Opens the app's details page in system settings as a new task. If starting it throws, it
     * falls back to the general settings screen.
     */
    private static void openAppSettings(Activity activity) {
        try {
            Intent intent = new Intent();
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            Uri uri = Uri.parse("package:" + activity.getPackageName());
            intent.setData(uri);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
        } catch (Exception ex) {
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_SETTINGS);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
        }
    }

}
