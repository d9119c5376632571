/*
 * Turns this device into a Wi-Fi hotspot another phone can join, shows its name and password, and
 * accepts or refuses each joining client. startHotspot, called from resetUi, either starts a
 * hotspot or, when the intent status is 1, shows an existing one. HotspotStateHandler then reports
 * readiness or failure, either directly or through the handler messages 1 and 2. A progress Timer
 * increments the bar on its own thread and hands updates to handleMessage as messages 1001 and
 * 1002. showHotspotReady starts the ServerManager server; logins then arrive in onResult, where
 * handleClientLogin either asks the user with a 30-second dialog or accepts at once and moves to
 * TransferDoorActivity. onConfirm tears down according to the from extra.
 */
package com.fc.share.ui.activity.connect;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fc.share.accesspoint.ShareListener;
import com.fc.share.accesspoint.WifiApManager;
import com.fc.share.base.BaseActivity;
import com.fc.share.data.AppState;
import com.fc.share.data.model.tagRecordList;
import com.fc.share.filetransfer.ThumbnailServer;
import com.fc.share.msg.server.ClientConnection;
import com.fc.share.msg.server.ServerManager;
import com.fc.share.net.protocol.ConnectManager;
import com.fc.share.net.protocol.Result;
import com.fc.share.net.protocol.ResultCallback;
import com.fc.share.ui.activity.GetPermissionsActivity;
import com.fc.share.ui.activity.transfermoment.TransferDoorActivity;
import com.fc.share.ui.dialog.DialogCallback;
import com.fc.share.ui.dialog.DialogController;
import com.fc.share.ui.view.CircularProgressBar;
import com.fc.share.ui.view.OnConfirmListener;
import com.fc.share.ui.view.ViewTitle;
import com.fc.share.util.ActivityUtil;
import com.fc.share.util.Logger;
import com.fc.share.util.SettingsStore;
import com.fc.share.util.ShareUtil;
import com.feiniaokc.fc.R;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * ios创建热点的
 */

public class ConnectIosFriend extends BaseActivity implements Handler.Callback, ResultCallback, OnConfirmListener {
    private ViewTitle titleBar;
    private CircularProgressBar progressBar;
    private ImageView okImage;
    private AnimationSet okAnimation;
    /**
     * One listener instance is shared: it is passed to startHotspot, addListener, removeListener
     * and stopHotspot.
     */
    private HotspotStateHandler apListener;
    private String from;
    private int status = 0; // -1: error 0: init 1:success
    private RelativeLayout apLayout;
    private TextView ssidText;
    // layout2
    private LinearLayout ap2Layout;
    private TextView apNameText;
    private TextView apPwdText;
    // layout3
    private TextView nickText;
    // others
    private Timer timer;
    private Timer timeoutTimer;
    private Handler handler;
    /**
     * Written by the Timer thread, which increments it, and read by handleMessage;
     * showHotspotFailed resets it to 0.
     */
    private int progress;
    /**
     * Until this is true, the progress timer holds the bar at 89.
     */
    private boolean apReady;
    /**
     * The client whose login is being handled; after a refusal it is replaced by the next pending
     * client from ServerManager, or by null.
     */
    private ClientConnection currentClient;
    private TextView restartButton;
    /**
     * Message 3 cancels this dialog, and that message is only scheduled from the dialog branch of
     * handleClientLogin, which sets the field first.
     */
    private DialogController confirmDialog;
    private TextView tipText;
    private DialogController permissionDialog;
    /**
     * Starts from the intent and is replaced when startHotspot or restartHotspot builds a name or
     * when onStarted reports the hotspot's own values.
     */
    private String ssid;
    private String pwd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void initViews() {
        setContentView(R.layout.aty_connectios);
        findViews();
        // resetUi needs the views bound and from, ssid and pwd read, and it starts the hotspot.
        resetUi();
    }

    private void findViews() {
        // from is compared with equals in startHotspot and onConfirm, so the intent has to carry
        // it.
        from = getIntent().getStringExtra("from");
        ssid = getIntent().getStringExtra("ssid");
        pwd = getIntent().getStringExtra("pwd");
        ConnectManager.getInstance().register(this);
        titleBar = findViewById(R.id.viewTitle);
        titleBar.setTitleRes(this, R.string.main_connectios);
        progressBar = findViewById(R.id.progressBar);
        okImage = findViewById(R.id.connectOk);
        okImage.setVisibility(View.INVISIBLE);
        okAnimation = (AnimationSet) AnimationUtils.loadAnimation(this, R.anim.create_ap_ok);
        // layout1
        tipText = findViewById(R.id.createApTip);
        apLayout = findViewById(R.id.ap);
        ssidText = findViewById(R.id.ssid);
        // layout2
        ap2Layout = findViewById(R.id.ap2);
        apNameText = findViewById(R.id.apName);
        apPwdText = findViewById(R.id.apPwd);
        // layout3
        nickText = findViewById(R.id.nick);
        // others
        apListener = new HotspotStateHandler();
        restartButton = findViewById(R.id.restart);
        restartButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                restartHotspot();
            }
        });
        // The restart button stays inert until showHotspotFailed makes it clickable.
        restartButton.setClickable(false);
        // This activity is the Handler.Callback, so every message and timer hand-off ends in
        // handleMessage.
        handler = new Handler(this);

        // API 26 and above use the ap2 layout with separate name and password fields; older levels
        // use the single ssid text. showHotspotReady, showHotspotFailed and startHotspot follow
        // the same split.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            apLayout.setVisibility(View.GONE);
            ap2Layout.setVisibility(View.VISIBLE);
        } else {
            apLayout.setVisibility(View.VISIBLE);
            ap2Layout.setVisibility(View.GONE);
        }
    }

    /**
     * 重新设置UI及状态
     */
    private void resetUi() {
        progressBar.setProgress(0);
        ssidText.setText(R.string.connect_ios_init);
        startHotspot();
    }

    private void showPermissionDialog() {
        permissionDialog = new DialogController(this);
        // Here onLeft leaves the page and onRight opens Wi-Fi settings.
        permissionDialog.show(4, new DialogCallback() {
            @Override
            public void onLeft() {
                // 不开启热点，退出该页面
                permissionDialog.cancelDialog();
                ConnectIosFriend.this.onConfirm();
            }

            @Override
            public void onRight() {
                // 打开wifi设置的界面
                ShareUtil.openWifiSettings(getApplicationContext());
            }
        });
        permissionDialog.setContent("安卓7.1或以上系统不支持自动启动热点，请您手动开启");
        permissionDialog.setLeftButtonText("取消");
        permissionDialog.setRightButtonText("去开启");
        // Only the buttons close this dialog; showHotspotReady also cancels it if it is still
        // open.
        permissionDialog.setCancelable(false);
        permissionDialog.showDialog();
    }

    /**
     * 重启无线热点
     */
    private void restartHotspot() {
        ssidText.setText(R.string.connect_ios_init);
        tipText.setText(R.string.connect_ios_tip);
        okImage.setVisibility(View.INVISIBLE);
        okImage.setImageResource(R.drawable.hotspot_ok);
        // Uses the same naming rule as startHotspot: "K", then headName, "-", and the encoded
        // nick. For headName "3" and an encoded nick "abc" this gives "K3-abc"; the password comes
        // from the "apPwd" setting, or "" when none is stored.
        pwd = SettingsStore.getInstance().getString("apPwd", "");
        ssid = "K" + AppState.clientInfo.headName + "-" + ShareUtil.encodeName(AppState.clientInfo.nick);
        // The button is only clickable after showHotspotFailed, which has already reset progress
        // to 0, so the bar restarts from zero.
        startProgressTimer();
        WifiApManager.getInstance().startHotspot(ssid, pwd, apListener);
    }

    /**
     * 更新进度条
     */
    private void startProgressTimer() {
        // The previous timer is cancelled so only one task increments progress.
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Runs every 30 ms. Values up to 89 send 1001; at 90 without apReady it steps back
                // to 89 and sends nothing. Once ready, 90 to 100 send 1001 and 101 sends 1002, so
                // a full run takes about 3 s.
                progress++;
                if (progress <= 90) {
                    if (progress >= 90 && !apReady) {
                        progress--;
                    } else {
                        handler.sendEmptyMessage(1001);
                    }
                } else {
                    if (progress >= 101) {
                        handler.sendEmptyMessage(1002);
                    } else {
                        handler.sendEmptyMessage(1001);
                    }
                }
            }
        }, 0, 30);
    }

    /**
     * 显示热点可用
     */
    private void playOkAnimation() {
        okImage.startAnimation(okAnimation);
        // The listener is attached after starting; okImage becomes visible only when the animation
        // ends.
        okAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                okImage.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * 显示热点可用
     */
    private void showHotspotReady() {
        if (permissionDialog != null && permissionDialog.isShowing()) {
            permissionDialog.cancelDialog();
        }
        status = 1;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            apNameText.setText("WI-FI：" + ssid);
            apPwdText.setText("密码：" + pwd);
            // A name with the "AndroidShare_" prefix has the prefix replaced by a fixed label;
            // other names are shown as they are.
            nickText.setText(ssid.replace("AndroidShare_", "传友"));
        } else {
            ssidText.setText(ssid);
            nickText.setText(AppState.clientInfo.nick);
        }
        restartButton.setClickable(false);
        restartButton.setText(R.string.connect_ios_tip3);
        // Set here only if the bar has already reached 100; otherwise message 1002 plays the
        // animation later.
        if (progressBar.getProgress() == 100) {
            okImage.setImageResource(R.drawable.hotspot_ok);
        }
        // The server starts only here, and the record is reset: type 2, create_at in seconds,
        // status 1, and an empty clientList, which the login handling and message 3 append to.
        ServerManager.getInstance().startServer(AppState.clientInfo);
        AppState.selectedRecord.type = 2;
        AppState.selectedRecord.create_at = System.currentTimeMillis() / 1000 + "";
        AppState.selectedRecord.status = 1;
        AppState.selectedRecord.clientList = new ArrayList<tagRecordList.ClientItem>();

    }

    /**
     * 显示热点创建失败
     */
    private void showHotspotFailed() {
        restartButton.setClickable(true);
        restartButton.setText("重启无线热点");
        // Resetting progress, cancelling the timer and clearing all queued messages and runnables
        // keeps a pending 1001 or 1002 from overwriting the failure view.
        progress = 0;
        if (timer != null) {
            timer.cancel();
        }
        handler.removeCallbacksAndMessages(null);

        okImage.setVisibility(View.VISIBLE);
        okImage.setImageResource(R.drawable.hotspot_fail);
        progressBar.setProgress(100);
        tipText.setText("热点已关闭，请【重启无线热点】");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            apNameText.setText("WI-FI：");
            apPwdText.setText("密码：");
        } else {
            ssidText.setText("");
        }
        nickText.setText("");
    }

    /**
     * 跳转到手机传传话界面
     */
    private void gotoTransfer() {
        // This page finishes directly rather than through onConfirm, so the server and hotspot are
        // not stopped here; only the listener and registration are removed.
        WifiApManager.getInstance().removeListener(apListener);
        ThumbnailServer.getInstance().start();
        ConnectManager.getInstance().unregister(this);
        Bundle bundle = new Bundle();
        bundle.putString("ssid", ssid);
        bundle.putString("pwd", pwd);
        ActivityUtil.startActivity(this, TransferDoorActivity.class, bundle);
        setResult(RESULT_OK);
        ActivityUtil.finishActivity(this);
    }

    /**
     * 倒计时
     */
    private void startTimeoutTimer() {
        // Gives 30 s to answer the join dialog before message 3 refuses the client. It has its
        // own timer field, which cancelTimer stops.
        timeoutTimer = new Timer();
        timeoutTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                handler.sendEmptyMessage(3);
            }
        }, 30000);
    }

    /**
     * 停止计时器
     */
    private void cancelTimer() {
        // The null check lets both dialog buttons call this after the timeout has fired or been
        // cleared.
        if (timeoutTimer != null) {
            timeoutTimer.cancel();
            timeoutTimer = null;
        }
    }

    @Override
    public void onConfirm() {
        WifiApManager.getInstance().removeListener(apListener);
        ConnectManager.getInstance().unregister(this);
        // For main and scanAp, the server and hotspot are stopped; for createAp they keep running
        // and the status (-1, 0 or 1) goes back to the caller. Any other value returns early, so
        // the timers stay running and the page stays open.
        if (from.equals("main")) {
            ServerManager.getInstance().closeServer();
            WifiApManager.getInstance().stopHotspot(apListener);
        } else if (from.equals("createAp")) {
            Intent intent = new Intent();
            intent.putExtra("status", status);
            setResult(RESULT_CANCELED, intent);
        } else if (from.equals("scanAp")) {
            ServerManager.getInstance().closeServer();
            WifiApManager.getInstance().stopHotspot(apListener);
            setResult(RESULT_CANCELED);
        } else {
            return;
        }
        if (timer != null) {
            timer.cancel();
        }
        cancelTimer();
        handler.removeCallbacksAndMessages(null);
        ActivityUtil.finishActivity(this);
    }

    @Override
    public void onResult(int handle, Result result) {
        // Only handle 2 results are processed.
        if (handle != 2)
            return;

        switch (result.type) {
            case 1000:
                // Type 1000 carries the joining ClientConnection, which handleClientLogin reads
                // from the field.
                currentClient = (ClientConnection) result.value;
                handleClientLogin();
                break;

            case 1100:
                // Type 1100 only sets isHost to 1 on the shared clientInfo.
                AppState.clientInfo.isHost = 1;

                break;
            default:
                break;
        }
    }

    @Override
    public boolean handleMessage(Message msg) {

        if (msg.what == 1) {
            showHotspotReady();
        } else if (msg.what == 2) {
            // Clearing apReady means a restarted progress timer holds at 89 again until the
            // hotspot reports ready.
            status = -1;
            apReady = false;
            showHotspotFailed();
        } else if (msg.what == 1001) { // update progress
            progressBar.setProgress(progress);
        } else if (msg.what == 1002) { // progress complete, play ok animation
            playOkAnimation();
            // timer is the progress timer; the join timeout has its own field.
            timer.cancel();
        } else if (msg.what == 3) { // timeout
            // On timeout the client is recorded with loginResult 3 and refused with failure code
            // 2. A manual refusal uses 2 and code 1 and then moves on to the next pending client,
            // which this path does not do.
            confirmDialog.cancelDialog();

            tagRecordList.ClientItem item = new tagRecordList.ClientItem();
            item.loginResult = 3;
            item.platform = currentClient.clientInfo.platform;
            AppState.selectedRecord.clientList.add(item);
            ServerManager.getInstance().sendJoinFailure(2, currentClient);
            ServerManager.getInstance().removePending(currentClient);
        }
        // Returning false lets the Handler's own handleMessage run too; the plain Handler built in
        // findViews does not override it.
        return false;
    }

    /**
     * 开启热点
     */
    public void startHotspot() {
        // Wi-Fi is switched off before the hotspot is started or shown.
        if (WifiApManager.getInstance().isWifiEnabled()) {
            WifiApManager.getInstance().setWifiEnabled(false);
        }
        // Overwrites the status field with the caller's value, 0 when absent.
        status = getIntent().getIntExtra("status", 0);

        // A new hotspot is started for main or scanAp, or after an earlier failure; this branch
        // returns before addListener because startHotspot already receives the listener.
        if (from.equals("main") || from.equals("scanAp") || status == -1) {
            // A name and password are generated only when the intent gave no ssid.
            if (TextUtils.isEmpty(this.ssid)) {
                pwd = SettingsStore.getInstance().getString("apPwd", "");
                ssid = "K" + AppState.clientInfo.headName + "-" + ShareUtil.encodeName(AppState.clientInfo.nick);
            }
            startProgressTimer();
            WifiApManager.getInstance().startHotspot(ssid, pwd, apListener);
            return;
        } else if (status == 1) {
            progressBar.setProgress(100);
            okImage.setVisibility(View.VISIBLE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                apNameText.setText("WI-FI：" + ssid);
                apPwdText.setText("密码：" + pwd);
                nickText.setText(ssid.replace("AndroidShare_", "传友"));

            } else {
                ssidText.setText(ssid);
                nickText.setText(AppState.clientInfo.nick);
            }

            apReady = true;
        } else {
            startProgressTimer();
        }
        // Attaching here lets a hotspot started elsewhere report its state changes to this page.
        WifiApManager.getInstance().addListener(apListener);

    }

    /**
     * 客户端登录处理
     */
    public void handleClientLogin() {
        // With "set_connect_confirm" unset or false, every client is accepted without asking.
        if (SettingsStore.getInstance().getBoolean("set_connect_confirm", false)) {
            confirmDialog = new DialogController(this);
            // In this dialog, onLeft refuses the client and onRight accepts it.
            confirmDialog.show(4, new DialogCallback() {
                @Override
                public void onLeft() {
                    confirmDialog.cancelDialog();
                    cancelTimer();

                    tagRecordList.ClientItem item = new tagRecordList.ClientItem();
                    item.loginResult = 2;
                    item.platform = currentClient.clientInfo.platform;
                    AppState.selectedRecord.clientList.add(item);
                    ServerManager.getInstance().sendJoinFailure(1, currentClient);
                    ServerManager.getInstance().removePending(currentClient);

                    // After a refusal, the next pending client, if any, goes through the same
                    // handling again, opening a new dialog and a new 30 s timer.
                    currentClient = ServerManager.getInstance().takePending();
                    if (currentClient != null) {
                        handleClientLogin();
                    }
                }

                @Override
                public void onRight() {
                    confirmDialog.cancelDialog();
                    cancelTimer();

                    tagRecordList.ClientItem item = new tagRecordList.ClientItem();
                    item.loginResult = 1;
                    item.platform = currentClient.clientInfo.platform;
                    AppState.selectedRecord.clientList.add(item);
                    ServerManager.getInstance().addClient(currentClient);
                    ServerManager.getInstance().removePending(currentClient);

                    // The accepted client is added to the shared list before the 500 ms delayed
                    // move to the transfer page.
                    AppState.clientInfoList.add(currentClient.clientInfo);
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            gotoTransfer();
                        }
                    }, 500);
                }
            });

            confirmDialog.showJoinGroup(currentClient.clientInfo.nick);
            confirmDialog.setCancelable(false);
            confirmDialog.setCanceledOnTouchOutside(false);
            confirmDialog.showDialog();
            // This uses its own timer field, so the progress timer stays cancellable through
            // timer.
            startTimeoutTimer();

        } else {
            // Auto-accept records loginResult 1, moves the client from pending to added, and
            // follows the same delayed hand-off as onRight.
            tagRecordList.ClientItem item = new tagRecordList.ClientItem();
            item.loginResult = 1;
            item.platform = currentClient.clientInfo.platform;
            AppState.selectedRecord.clientList.add(item);
            ServerManager.getInstance().addClient(currentClient);
            ServerManager.getInstance().removePending(currentClient);
            AppState.clientInfoList.add(currentClient.clientInfo);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    gotoTransfer();
                }
            }, 500);

        }
    }


    /**
     * Translates WifiApManager callbacks: onStateChanged reaches the UI through handler messages,
     * onStopped posts a runnable, and onStarted updates the views directly.
     */
    class HotspotStateHandler implements ShareListener {

        @Override
        public void onStateChanged(int state) {
            // State 2 marks the hotspot ready and sends message 1; state 4 stamps the record with
            // status 0 and sends message 2; other states are ignored.
            if (state == 2) {
                apReady = true;
                handler.sendEmptyMessage(1);
            } else if (state == 4) {
                Logger.logError("tag", "reciv ap disabled");
                AppState.selectedRecord.create_at = System.currentTimeMillis() / 1000 + "";
                AppState.selectedRecord.status = 0;
                handler.sendEmptyMessage(2);
            }
        }

        @Override
        public void onStarted(int state, String ssid, String pwd) {
            // State 0 keeps the ssid and password the hotspot actually uses. Any other state is a
            // failure, and state 3 additionally opens GetPermissionsActivity.
            if (state == 0) {
                ConnectIosFriend.this.ssid = ssid;
                ConnectIosFriend.this.pwd = pwd;
                apReady = true;
                showHotspotReady();
            } else {
                if (state == 3) {
                    ActivityUtil.startActivity(ConnectIosFriend.this, GetPermissionsActivity.class, null);
                }
                status = -1;
                apReady = false;
                AppState.selectedRecord.create_at = System.currentTimeMillis() / 1000 + "";
                AppState.selectedRecord.status = 0;
                showHotspotFailed();
            }
        }

        @Override
        public void onStopped() {
            // The dialog it shows lets the user leave or open Wi-Fi settings, and it closes itself
            // once showHotspotReady runs.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    showPermissionDialog();
                }
            });

        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back runs the same teardown as onConfirm, so with an unrecognized from value the
            // page stays open.
            onConfirm();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

}
