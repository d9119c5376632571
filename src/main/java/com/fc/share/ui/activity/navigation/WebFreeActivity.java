/*
 * Opens a Wi-Fi hotspot, starts WebService once it is up, and shows the device model as a QR code
 * along with the hotspot name and password. initViews sets resumePending, so the first onResume
 * calls retryStart. That checks permissions for the Android version, then prepareAndStart turns
 * Wi-Fi off and asks WifiApManager to start the hotspot with the ApCallback. The callback reports
 * back through handler messages 1 (ready) and 2 (failed) or directly through onStarted. Ready
 * starts the service and failure shows the restart button. onConfirm, also run by the back key,
 * stops the service and the hotspot before finishing.
 */
package com.fc.share.ui.activity.navigation;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fc.share.accesspoint.ShareListener;
import com.fc.share.accesspoint.WifiApManager;
import com.fc.share.base.BaseActivity;
import com.fc.share.data.AppState;
import com.fc.share.ui.dialog.DialogCallback;
import com.fc.share.ui.dialog.DialogController;
import com.fc.share.ui.activity.GetPermissionsActivity;
import com.fc.share.ui.freeinvite.WebService;
import com.fc.share.ui.view.OnConfirmListener;
import com.fc.share.ui.view.ViewTitle;
import com.fc.share.util.ActivityUtil;
import com.fc.share.util.Logger;
import com.fc.share.util.PermissionHelper;
import com.fc.share.util.QrCodeGenerator;
import com.fc.share.util.SettingsStore;
import com.fc.share.util.DeviceInfo;
import com.fc.share.util.ShareUtil;
import com.feiniaokc.fc.R;
import com.google.zxing.WriterException;

public class WebFreeActivity extends BaseActivity implements Handler.Callback, OnConfirmListener, PermissionHelper.PermissionCallback {

    private ViewTitle titleView;
    private TextView ssidView, nickView, apNameView, apPwdView;
    private ImageView qrCodeView;

    private LinearLayout restartButton;
    private RelativeLayout apLayout;
    private LinearLayout ap2Layout;
    private String ssid, password;
    private Handler handler;
    private DialogController hotspotDialog;

    /**
     * The same instance is passed to both startHotspot and stopHotspot.
     */
    private ApCallback hotspotCallback;
    /**
     * When true, the next onResume retries the start. It is set at creation and whenever a
     * settings prompt is declined, so coming back from system settings triggers a new check.
     */
    private boolean resumePending;

    private void findViews() {
        hotspotCallback = new ApCallback();
        handler = new Handler(this);
        titleView = findViewById(R.id.viewTitle);
        titleView.setTitleRes(this, R.string.free_invite_web);
        apLayout = findViewById(R.id.ap);
        ssidView = findViewById(R.id.ssid);
        ap2Layout = (LinearLayout) findViewById(R.id.ap2);
        apNameView = (TextView) findViewById(R.id.apName);
        apPwdView = (TextView) findViewById(R.id.apPwd);

        nickView = findViewById(R.id.nick);
        qrCodeView = findViewById(R.id.qrCode);
        restartButton = findViewById(R.id.reStartAp);
        restartButton.setVisibility(View.INVISIBLE);

        ssidView.setText("");
        nickView.setText(DeviceInfo.getModel());
        showQrCode();

        restartButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                retryStart();
            }
        });

        // From API 26 the name/password layout replaces the single-SSID layout, matching
        // onStarted, which fills apName and apPwd.
        if (Build.VERSION.SDK_INT >= 26) {
            apLayout.setVisibility(View.GONE);
            ap2Layout.setVisibility(View.VISIBLE);
        } else {
            apLayout.setVisibility(View.VISIBLE);
            ap2Layout.setVisibility(View.GONE);
        }
    }

    /**
     * The QR code encodes the device model at 80 dp wide; an encoding error leaves the image
     * empty.
     */
    private void showQrCode() {
        try {
            int width = ShareUtil.dpToPx(getApplicationContext(), 80f);
            Bitmap qrCode = QrCodeGenerator.createQrCode(DeviceInfo.getModel(), width);
            if (qrCode != null) {
                qrCodeView.setImageBitmap(qrCode);
            }
        } catch (WriterException e) {
            e.printStackTrace();
        }
    }

    private void prepareAndStart() {
        if (WifiApManager.getInstance().isWifiEnabled()) {
            WifiApManager.getInstance().setWifiEnabled(false);
        }
        startAp();
    }

    private void checkPermissionsAndStart() {
        // Android 8.0以下需要修改系统设置权限
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O && !PermissionHelper.hasPermission(this, 4)) {
            PermissionHelper.showGoToSettingsDialog(this, "android.permission.WRITE_SETTINGS", 4, true, this);
            return;
        }

        // Android 8.0以上，先检查位置权限和位置服务
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (!PermissionHelper.hasPermission(this, 2)) {
                PermissionHelper.requestPermission(this, 2);
                return;
            }

            if (!PermissionHelper.isLocationEnabled(getApplicationContext())) {
                String text = getResources().getString(R.string.permissions_open_location_service_create);
                PermissionHelper.showLocationSettingsDialog(this, text);
                return;
            }
        }

        //都有了权限的情况
        prepareAndStart();
    }

    private void startAp() {
        // The hotspot name is the user's nick and the password comes from settings, defaulting to
        // empty. onStarted replaces both with the values the callback reports.
        password = SettingsStore.getInstance().getString("apPwd", "");
        ssid = AppState.clientInfo.nick;
        Logger.logError("tag", "ssid==" + ssid);
        WifiApManager.getInstance().startHotspot(ssid, password, hotspotCallback);
    }

    /**
     * Shown when the hotspot stops, and not dismissable by back or an outside tap. Left leaves the
     * screen. Right opens Wi-Fi settings and keeps the dialog up; onHotspotReady closes it once
     * the hotspot comes up.
     */
    private void showOpenHotspotDialog() {
        hotspotDialog = new DialogController(this);
        hotspotDialog.show(4, new DialogCallback() {

            @Override
            public void onLeft() {
                hotspotDialog.cancelDialog();
                WebFreeActivity.this.onConfirm();
            }

            @Override
            public void onRight() {
                ShareUtil.openWifiSettings(getApplicationContext());
            }
        });

        hotspotDialog.setContent("安卓7.1或以上系统不支持自动启动热点，请您手动开启");
        hotspotDialog.setLeftButtonText("取消");
        hotspotDialog.setRightButtonText("去开启");
        hotspotDialog.setCancelable(false);
        hotspotDialog.showDialog();
    }

    private void onHotspotReady() {
        restartButton.setVisibility(View.INVISIBLE);
        startWebService();
        if (hotspotDialog != null && hotspotDialog.isShowing()) {
            hotspotDialog.cancelDialog();
        }
    }

    /**
     * Shows the restart button. On API 26+ it resets the name and password labels to their bare
     * prefixes; below that the SSID text ends up empty.
     */
    private void showStartFailed() {
        restartButton.setVisibility(View.VISIBLE);
        ssidView.setText(R.string.connect_ios_init);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            apNameView.setText("WI-FI：");
            apPwdView.setText("密码：");
        } else {
            ssidView.setText("");
        }
    }

    @Override
    public void onConfirm() {
        // The service is stopped before the hotspot, then the screen finishes.
        stopService(new Intent(this, WebService.class));
        WifiApManager.getInstance().stopHotspot(hotspotCallback);
        ActivityUtil.finishActivity(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void initViews() {
        setContentView(R.layout.aty_web_free);
        findViews();
        resumePending = true;
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Message 1 is sent for callback state 2 (hotspot up) and message 2 for state 4 (failed).
        if (msg.what == 1) {
            ssidView.setText(AppState.clientInfo.nick);
            onHotspotReady();
            return false;
        }

        if (msg.what == 2) {
            showStartFailed();
            return false;
        }
        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onConfirm();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public void retryStart() {
        checkPermissionsAndStart();
    }

    public void startWebService() {
        startService(new Intent(this, WebService.class));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the answer to request code 110 is handled. Granted (0) starts at once; otherwise a
        // rationale prompt asks for fine location again.
        if (requestCode == 110) {
            if (grantResults.length > 0 && grantResults[0] == 0) {
                //位置权限允许，开启热点
                prepareAndStart();
            } else {
                PermissionHelper.requestPermissionWithRationale(this, "android.permission.ACCESS_FINE_LOCATION",
                        2, true, this);
            }
        }
    }

    @Override
    public void onRejected() {
        // Called when a settings prompt is declined, so the next onResume tries again.
        resumePending = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (resumePending) {
            // Cleared before the retry, so one resume triggers at most one attempt.
            resumePending = false;
            retryStart();
        }
    }

    /**
     * Turns WifiApManager events into screen updates. State changes go through the handler, while
     * onStarted updates the views directly.
     */
    private class ApCallback implements ShareListener {

        @Override
        public void onStateChanged(int state) {
            // Any other state is ignored.
            switch (state) {
                case 4:
                    handler.sendEmptyMessage(2);
                    break;
                case 2:
                    handler.sendEmptyMessage(1);
                    break;
            }
        }

        @Override
        public void onStarted(int code, String ssid, String pwd) {
            if (code == 0) {
                WebFreeActivity.this.ssid = ssid;
                WebFreeActivity.this.password = pwd;
                apNameView.setText("WI-FI：" + WebFreeActivity.this.ssid);
                apPwdView.setText("密码：" + WebFreeActivity.this.password);
                onHotspotReady();
            } else {
                // Code 3 also opens GetPermissionsActivity before the failure is shown.
                if (code == 3) {
                    //获取系统权限
                    ActivityUtil.startActivity(WebFreeActivity.this, GetPermissionsActivity.class, null);
                }

                showStartFailed();
            }
        }

        @Override
        public void onStopped() {
            // Posted to the handler, so the dialog is built on the handler's thread.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    showOpenHotspotDialog();
                }
            });

        }
    }
}
