/*
 * Drives the app's required-permission flow for a BaseActivity. checkPermission() tells a ui.view
 * PermissionCallback of success when every needed permission is held; otherwise it shows an
 * explanatory dialog for the first missing group. That dialog's open button either starts a
 * PermissionHelper request or, after a permanent denial, opens the app settings page. Which
 * permissions are needed depends on the API level: storage only from Android Q on, phone state
 * plus storage below it.
 */
package com.fc.share.permission;

import android.Manifest;
import android.app.Dialog;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.fc.share.base.BaseActivity;
import com.fc.share.util.Logger;
import com.feiniaokc.fc.R;

import java.util.List;

public class PermissionManager {
    private BaseActivity activity;
    /**
     * Distinct from this package's PermissionCallback; the shown code only ever calls
     * hasGetPermission(true) on it, never reporting a failure.
     */
    private com.fc.share.ui.view.PermissionCallback grantListener;
    private Handler handler;

    public PermissionManager(BaseActivity activity, com.fc.share.ui.view.PermissionCallback grantListener) {

        this.activity = activity;
        this.grantListener = grantListener;
        this.handler = new Handler(Looper.getMainLooper());
    }

    /**
     * Builds a non-cancelable dialog explaining one permission; isSetting picks what the open
     * button does, sending the user to settings instead of re-requesting once the system will no
     * longer show the prompt.
     */
    private void showPermissionDialog(String permission,boolean isSetting) {
        Dialog dialog = new Dialog(activity, R.style.dialogStyle);
        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        int screenWidth = dm.widthPixels;
        // 70% of screen width, e.g. 1080 px gives 756 px; applied through the window's
        // LayoutParams below.
        int dialogWidth = (int) (screenWidth * 0.7);
        //引入自定义的布局
        dialog.setContentView(R.layout.dialog_permission_fun);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        //将自定义布局的宽度,覆盖默认的宽度,当布局中的宽度是实际需要宽度时,不需要下面的三行代码设置宽度
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        lp.width = dialogWidth;
        dialog.getWindow().setAttributes(lp);
        ImageView permissionIcon = (ImageView) dialog.findViewById(R.id.permissionIcon);
        TextView name = (TextView) dialog.findViewById(R.id.name);
        TextView permissionNameTV = (TextView) dialog.findViewById(R.id.permission);
        TextView permissionTipTV = (TextView) dialog.findViewById(R.id.tip);
        // Only READ_PHONE_STATE gets the phone-ID icon and text; any other permission, including
        // both storage ones, gets the storage wording.
        if (permission.equals(Manifest.permission.READ_PHONE_STATE)) {
            permissionIcon.setBackgroundResource(R.drawable.icon_imei);
            name.setText("请先开启“手机识别码”权限");
            permissionNameTV.setText("手机识别码：使用本产品必要权限。用于标识设备。不开启，无法使用相关功能。");
        } else {
            permissionIcon.setBackgroundResource(R.drawable.icon_sdcard);
            name.setText("请先开启“手机存储”权限");
            permissionNameTV.setText("手机存储：使用本产品必要权限。用于读取传输文件。不开启，无法使用相关功能。");
        }
        permissionTipTV.setText("我们承诺不会滥用此权限");
        TextView openTv = (TextView) dialog.findViewById(R.id.open);
        openTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.cancel();
                // Opening settings gives no callback; a grant made there is only noticed by a
                // later checkPermission() call.
                if (isSetting){
                    PermissionHelper.openAppSettings(activity.getApplicationContext());
                }else{
                    requestPermissions();
                }
            }
        });
        TextView exitTv = (TextView) dialog.findViewById(R.id.exit);
        exitTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closing here reports nothing to grantListener, so the flow stops until
                // checkPermission() runs again.
                dialog.cancel();
            }
        });
        dialog.show();
    }

    /**
     * first controls whether the phone-state step is considered; below Android M
     * hasAllPermissions() is always true, so the listener is told at once.
     */
    public void checkPermission(boolean first) {
        if (hasAllPermissions()) {
            Logger.logError("tag", "MainActivity onResume() has permission");
            if (grantListener != null) {
                grantListener.hasGetPermission(true);
            }
        } else {
            showPermissionDialogFirst(first);
        }
    }

    private void showPermissionDialogFirst(boolean first) {
        Logger.logError("tag", "showDialogFirst");
        // The phone-state dialog is tried first, and only when first is true on API below 29; when
        // it is shown the storage check is skipped, so at most one dialog appears per call.
        if (first&& Build.VERSION.SDK_INT < 29){
            Logger.logError("tag", "showDialogFirst1");
            if (!PermissionHelper.hasPermission(activity.getApplicationContext(), android.Manifest.permission.READ_PHONE_STATE)) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // Rationale true means the user refused before without blocking further
                    // prompts, so a new request can still appear. False may also mean never asked,
                    // so the request is made too; a blocked permission leads to settings on denial.
                    if (activity.shouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE)) {
                        showPermissionDialog(Manifest.permission.READ_PHONE_STATE,false);
                    }else {
                        showPermissionDialog(Manifest.permission.READ_PHONE_STATE,false);
                    }
                }
                Logger.logError("tag", "showDialogFirst2");
                return;
            }
        }
        // Either storage permission missing shows the storage dialog; READ_EXTERNAL_STORAGE is
        // passed only to select its wording, and the open button then requests the full set. With
        // first false on API below 29 and only phone state missing, no dialog appears and the
        // listener is not called.
        if (!PermissionHelper.hasPermission(activity.getApplicationContext(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE) || !PermissionHelper.hasPermission(activity.getApplicationContext(), android.Manifest.permission.READ_EXTERNAL_STORAGE)) {
            Logger.logError("tag", "showDialogFirst3");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (activity.shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    showPermissionDialog(Manifest.permission.READ_EXTERNAL_STORAGE,false);
                }else {
                    showPermissionDialog(Manifest.permission.READ_EXTERNAL_STORAGE,false);
                }
            }
        }
        Logger.logError("tag", "showDialogFirst4");
    }

    private boolean hasAllPermissions() {
        // Q is API 29, matching the below-29 test in showPermissionDialogFirst() and the set built
        // in requestPermissions().
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (!PermissionHelper.hasPermission(activity.getApplicationContext(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE) ||
                    !PermissionHelper.hasPermission(activity.getApplicationContext(), android.Manifest.permission.READ_EXTERNAL_STORAGE)) {
                return false;
            }
        } else {
            if (!PermissionHelper.hasPermission(activity.getApplicationContext(), android.Manifest.permission.READ_PHONE_STATE) ||
                    !PermissionHelper.hasPermission(activity.getApplicationContext(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE) ||
                    !PermissionHelper.hasPermission(activity.getApplicationContext(), android.Manifest.permission.READ_EXTERNAL_STORAGE)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Requests the same set hasAllPermissions() checks for this API level. Denials are not passed
     * to the listener; a permanently denied permission shows the settings dialog.
     */
    private void requestPermissions() {
        String[] permissions;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            permissions = new String[]{
                    android.Manifest.permission.READ_EXTERNAL_STORAGE,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
            };
        } else {
            permissions = new String[]{
                    android.Manifest.permission.READ_PHONE_STATE,
                    android.Manifest.permission.READ_EXTERNAL_STORAGE,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
            };
        }
        // onDenied with alwaysDenied false shows nothing, leaving a re-prompt to the next
        // checkPermission() call; with true, the first denied permission picks the settings
        // dialog's wording.
        PermissionHelper.requestPermissions(activity, permissions, new PermissionCallback() {
            @Override
            public void onGranted() {
                if (grantListener != null) {
                    grantListener.hasGetPermission(true);
                }
            }

            @Override
            public void onDenied(List<String> deniedList, boolean alwaysDenied) {
                if (alwaysDenied && deniedList != null && !deniedList.isEmpty()) {
                    showPermissionDialog(deniedList.get(0), true);
                }
            }
        });
    }
}
