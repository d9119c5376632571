/*
 * Runs the host side of a share session. It starts a Wi-Fi hotspot whose SSID is built from the
 * local head name and encoded nick, shows its progress, and hands off to the transfer screen once
 * a client is accepted. ApCallback receives hotspot events, and state changes reach handleMessage
 * as Handler messages. When the hotspot is up, a message server starts and ConnectManager delivers
 * each connecting client to onResult, where it is either accepted at once or held in a confirm
 * dialog with a 20 second limit. A 5 minute hotspot timer and the back key stop the hotspot and
 * server, and AppState.selectedRecord logs the session throughout.
 */
package com.fc.share.ui.activity.connect;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fc.share.accesspoint.ShareListener;
import com.fc.share.accesspoint.WifiApManager;
import com.fc.share.base.BaseActivity;
import com.fc.share.net.protocol.ConnectManager;
import com.fc.share.net.protocol.Result;
import com.fc.share.net.protocol.ResultCallback;
import com.fc.share.msg.server.ClientConnection;
import com.fc.share.msg.server.ServerManager;
import com.fc.share.filetransfer.ThumbnailServer;
import com.fc.share.data.AppState;
import com.fc.share.data.model.tagRecordList;
import com.fc.share.ui.activity.GetPermissionsActivity;
import com.fc.share.ui.activity.navigation.HelpActivity;
import com.fc.share.ui.activity.transfermoment.TransferDoorActivity;
import com.fc.share.ui.dialog.DialogCallback;
import com.fc.share.ui.dialog.DialogController;
import com.fc.share.ui.view.CircularImageView;
import com.fc.share.ui.view.OnConfirmListener;
import com.fc.share.ui.view.ViewLauncher;
import com.fc.share.ui.view.ViewTitle;
import com.fc.share.util.ActivityUtil;
import com.fc.share.util.Logger;
import com.fc.share.util.SettingsStore;
import com.fc.share.util.ShareUtil;
import com.feiniaokc.fc.R;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class CreateApActivity extends BaseActivity implements Handler.Callback, ResultCallback, OnConfirmListener {

    /**
     * Message codes for handleMessage: the first two are sent by ApCallback.onStateChanged for
     * states 2 and 4, the last two by the two Timer tasks.
     */
    private static final int HANDLER_AP_STATE_ENABLED = 1;

    private static final int HANDLER_AP_STATE_DISABLED = 2;

    private static final int HANDLER_WAIT_TIMEOUT = 3;

    private static final int HANDLER_AP_TIMEOUT = 4;

    /**
     * 20000 ms = 20 s that a client may sit in the confirm dialog before it is refused with
     * sendJoinFailure code 2.
     */
    private static final long HANDLER_WAIT_TIME = 20000L;

    /**
     * 300000 ms = 5 minutes, counted from when the hotspot comes up; if no client has been taken
     * by then, HANDLER_AP_TIMEOUT closes the server and stops the hotspot.
     */
    private static final long HANDLER_AP_TIME = 300000L;

    private RelativeLayout rootLayout;

    private ViewLauncher launcher;

    private CircularImageView avatarImage;

    private TextView nickText;

    private TextView recreateButton;

    private TextView stateText;

    private TextView friendWaitText;

    private RelativeLayout connectIosLayout;

    private ImageView helpImage;

    private RelativeLayout helpLayout;

    private ViewTitle titleBar;

    /**
     * The one listener instance given to startHotspot and later to stopHotspot and removeListener.
     */
    private ApCallback apListener;

    private DialogController autoStartDialog;

    /**
     * Created on the main thread with this activity as its callback, so Timer threads and
     * ApCallback reach the UI through it.
     */
    private Handler handler;

    private DialogController confirmDialog;

    /**
     * Client shown in the confirm dialog; read when the 20 s wait expires so it can be recorded
     * and refused.
     */
    private ClientConnection pendingClient;

    /**
     * Null when no hotspot timeout is scheduled; startApTimeout checks this so at most one is
     * pending.
     */
    private Timer apTimeoutTimer;

    private Timer friendWaitTimer;

    private Animation fadeInAnimation;

    private Animation fadeOutAnimation;

    /**
     * Set by startHelpAnimation and cleared by resetHelpAnimation; both animation end listeners
     * check it to decide whether the fade loop goes on.
     */
    private boolean helpAnimating;

    /**
     * Built in startAp, then replaced by the values ApCallback.onStarted reports; passed on to the
     * iOS and transfer screens.
     */
    private String ssid;

    private String password;

    /**
     * Passed as "status" to ConnectIosFriend and checked on return, so the hotspot timeout is
     * restarted only if the hotspot had come up.
     */
    private int apState = 0; // 0-初始状态 1-启动成功 -1-启动失败


    //还未连接显示界面
    private void showCreatedAp(String nick) {

        // The recreate button is made visible only by showApFailed, so this block undoes the
        // failure view when the hotspot comes up afterwards.
        if (recreateButton.getVisibility() == View.VISIBLE) {
            resetHelpAnimation();
            avatarImage.setClickable(false);
            if (Build.VERSION.SDK_INT >= 26) {
                avatarImage.setImageResource(R.drawable.icon_head_fn);
            } else {
                ShareUtil.loadHead(AppState.clientInfo.headName, avatarImage);
            }


            recreateButton.setVisibility(View.INVISIBLE);
            nickText.setVisibility(View.VISIBLE);
            stateText.setVisibility(View.VISIBLE);
            stateText.setText(R.string.connect_create_ap);
            launcher.setVisibility(View.VISIBLE);
            launcher.start();
        }


        // With the hotspot up, the manual-start prompt opened from onStopped is no longer needed.
        if ((autoStartDialog != null) && autoStartDialog.isShowing()) {
            autoStartDialog.cancelDialog();
        }

        // This method can be reached both from onStarted and from the state-2 message; the null
        // check in startApTimeout keeps a single timer even then.
        apState = 1;
        startApTimeout();
        showConnectTip(nick);                   //更改界面文字状态显示和文字设密码与不设密码
        nickText.setText(nick);

        //记录添加创建AP添加日志
        AppState.selectedRecord.create_at = System.currentTimeMillis() / 1000 + "";
        AppState.selectedRecord.status = 1;
        AppState.selectedRecord.clientList = new ArrayList<>();
    }

    @Override
    protected void initViews() {
        // Views and the handler must exist before startAp, because hotspot callbacks use handler
        // and apListener made in setupViews.
        setContentView(R.layout.aty_createap);
        setupViews();
        startAp();

    }

    private void setupViews() {
        // A fresh session record of type 2 replaces any earlier one; later steps fill in its time,
        // status and client list.
        AppState.selectedRecord = new tagRecordList.RecordItem();
        AppState.selectedRecord.type = 2;
        // Registering lets onResult receive connections; it is undone before leaving for another
        // screen and redone when the iOS screen returns without success.
        ConnectManager.getInstance().register(this);
        titleBar = findViewById(R.id.viewTitle);
        titleBar.setTitleText(this, "");

        friendWaitText = findViewById(R.id.waitFriend);
        friendWaitText.setVisibility(View.INVISIBLE);
        rootLayout = findViewById(R.id.rl);

        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) rootLayout.getLayoutParams();
        // Height is the screen width minus 20 dp converted to pixels, so the area stays close to
        // square.
        layoutParams.height = AppState.screenWidth - ShareUtil.dpToPx(getApplicationContext(), 20.0F);
        rootLayout.setLayoutParams(layoutParams);

        launcher = findViewById(R.id.launcher);

        avatarImage = findViewById(R.id.avater);
        // API 26 and above show a fixed drawable; older versions load the user's own head by
        // headName.
        if (Build.VERSION.SDK_INT >= 26) {
            avatarImage.setImageResource(R.drawable.icon_head_fn);
        } else {
            ShareUtil.loadHead(AppState.clientInfo.headName, avatarImage);
        }

        avatarImage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                retryCreateAp();
            }
        });
        // The avatar acts as a retry button only after a failure; showApFailed enables the click
        // and retryCreateAp and showCreatedAp disable it again.
        avatarImage.setClickable(false);

        nickText = findViewById(R.id.nick);
        nickText.setText("");
        recreateButton = findViewById(R.id.reCreateap);
        recreateButton.setText(R.string.connect_recreate_ap);
        recreateButton.setVisibility(View.INVISIBLE);
        stateText = findViewById(R.id.state);
        stateText.setText(R.string.connect_create_ap);
        launcher.start();

        connectIosLayout = findViewById(R.id.connecteIos);
        connectIosLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Leaving for the iOS screen pauses the hotspot timeout and stops result delivery;
                // onActivityResult either finishes this screen or restores both.
                cancelApTimeout();
                ConnectManager.getInstance().unregister(CreateApActivity.this);
                Bundle bundle = new Bundle();
                bundle.putString("from", "createAp");
                // The iOS screen receives whether the hotspot is starting (0), up (1) or failed
                // (-1), along with the current ssid and password.
                bundle.putInt("status", apState);
                bundle.putString("ssid", ssid);
                bundle.putString("pwd", password);
                ActivityUtil.startActivityForResult(CreateApActivity.this, ConnectIosFriend.class, 1, bundle);

            }
        });

        helpImage = findViewById(R.id.help);
        // The help icon stays dim until a failure raises it to full opacity.
        helpImage.setAlpha(0.2f);
        helpLayout = findViewById(R.id.helpRL);
        helpLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ActivityUtil.startActivity(CreateApActivity.this, HelpActivity.class, null);
            }
        });
        initAnimations();       //初始化淡入淡出动画效果

        handler = new Handler(this);
        apListener = new ApCallback();
    }

    //开启或取消热点提示框
    private void showAutoStartDialog() {
        // The left button gives up: it closes the dialog and runs onConfirm, which tears
        // everything down and finishes. The right button opens Wi-Fi settings and leaves the
        // non-cancelable dialog up until showCreatedAp closes it.
        autoStartDialog = new DialogController(this);
        autoStartDialog.show(4, new DialogCallback() {

            @Override
            public void onLeft() {
                autoStartDialog.cancelDialog();
                CreateApActivity.this.onConfirm();
            }

            @Override
            public void onRight() {
                ShareUtil.openWifiSettings(getApplicationContext());
            }
        });

        autoStartDialog.setContent("安卓7.1或以上系统不支持自动启动热点，请您手动开启");
        autoStartDialog.setLeftButtonText("取消");
        autoStartDialog.setRightButtonText("去开启");

        autoStartDialog.setCancelable(false);
        autoStartDialog.showDialog();
    }

    //进行下一步操作
    private void goToTransferDoor() {
        // Only the listener and the timeout are dropped; the hotspot and server are not stopped on
        // this path.
        WifiApManager.getInstance().removeListener(apListener);     //移除热点的监听
        cancelApTimeout();                                         //首先关闭热点超时时间

        ThumbnailServer.getInstance().start();                      //开启缩略图服务

        ConnectManager.getInstance().unregister(CreateApActivity.this);//解除连接控制注册的返回事件
        Bundle bundle = new Bundle();
        bundle.putString("ssid", ssid);
        bundle.putString("pwd", password);

        ActivityUtil.startActivity(CreateApActivity.this, TransferDoorActivity.class, bundle);          //开启传输门活动，带SSID和密码信息

        launcher.stop();
        ActivityUtil.finishActivity(CreateApActivity.this);
    }

    private void startFriendWaitTimer() {
        // A new Timer is made for each client shown; the task runs on the Timer's own thread, so
        // it only posts HANDLER_WAIT_TIMEOUT to the handler.
        friendWaitTimer = new Timer();
        friendWaitTimer.schedule(new TimerTask() {

            @Override
            public void run() {
                handler.sendEmptyMessage(HANDLER_WAIT_TIMEOUT);
            }
        }, HANDLER_WAIT_TIME);
    }


    private void cancelFriendWaitTimer() {
        // Nulling the field makes repeat calls do nothing.
        if (friendWaitTimer != null) {
            friendWaitTimer.cancel();
            friendWaitTimer = null;
        }
    }

    @Override
    public void onConfirm() {
        // Full teardown, used by the back key and the manual-start dialog. Timers and queued
        // messages, including a pending 500 ms hand-off, are dropped first so none fire after the
        // hotspot stops and the activity finishes.
        cancelApTimeout();
        cancelFriendWaitTimer();
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }

        launcher.stop();
        ConnectManager.getInstance().unregister(this);
        ServerManager.getInstance().closeServer();
        WifiApManager.getInstance().stopHotspot(apListener);
        ActivityUtil.finishActivity(CreateApActivity.this);
    }

    @Override
    public void onResult(int what, Result result) {
        // Only what == 2 is handled: type 1000 carries the ClientConnection and type 1100 marks
        // this device as host. Other values are ignored.
        switch (what) {
            case 2:
                switch (result.type) {
                    case 1000: //监听到连接
                        onClientConnected((ClientConnection) result.value);
                        break;

                    case 1100:
                        AppState.clientInfo.isHost = 1;
                        break;
                }
        }
    }

    public void onClientConnected(final ClientConnection client) {
        // A rejection or timeout calls this again with ServerManager.takePending(), and this null
        // check ends that chain when nothing is returned.
        if (client == null) {
            return;
        }

        //判断是否开启确认连接
        if (SettingsStore.getInstance().getBoolean("set_connect_confirm", false)) {
            confirmDialog = new DialogController(this);

            // In this dialog onLeft turns the client away (loginResult 2, sendJoinFailure code
            // 1) and onRight accepts it (loginResult 1).
            confirmDialog.show(4, new DialogCallback() {

                @Override
                public void onLeft() {
                    confirmDialog.cancelDialog();
                    cancelFriendWaitTimer();        //取消控制器对应手机的时间

                    // Each decision appends one ClientItem to the session record: loginResult 1
                    // for accepted, 2 for refused here, 3 for timed out in handleMessage.
                    tagRecordList.ClientItem item = new tagRecordList.ClientItem();
                    item.loginResult = 2;
                    item.platform = client.clientInfo.platform;
                    AppState.selectedRecord.clientList.add(item);

                    ServerManager.getInstance().removePending(client);
                    ServerManager.getInstance().sendJoinFailure(1, client);

                    // The next waiting client, if any, gets the same dialog.
                    onClientConnected(ServerManager.getInstance().takePending());
                }

                @Override
                public void onRight() {
                    confirmDialog.cancelDialog();
                    cancelFriendWaitTimer();

                    tagRecordList.ClientItem item = new tagRecordList.ClientItem();
                    item.loginResult = 1;
                    item.platform = client.clientInfo.platform;
                    AppState.selectedRecord.clientList.add(item);

                    ServerManager.getInstance().removePending(client);
                    // The accepted client joins the server and the shared clientInfoList before
                    // the hand-off.
                    ServerManager.getInstance().addClient(client);
                    AppState.clientInfoList.add(client.clientInfo);

                    // The 500 ms delay goes through handler, so onConfirm's
                    // removeCallbacksAndMessages still cancels it if the user backs out first.
                    handler.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            goToTransferDoor();
                        }
                    }, 500);

                }
            });
            confirmDialog.setTitle(client.clientInfo.nick);

            confirmDialog.setCancelable(false);
            confirmDialog.setCanceledOnTouchOutside(false);
            confirmDialog.showDialog();

            // Stored for HANDLER_WAIT_TIMEOUT; the 20 s wait starts now, and either button cancels
            // it.
            pendingClient = client;
            startFriendWaitTimer();

        } else {
            // Same accept steps as onRight, but with no dialog and no wait timer.
            tagRecordList.ClientItem item = new tagRecordList.ClientItem();
            item.loginResult = 1;
            item.platform = client.clientInfo.platform;
            AppState.selectedRecord.clientList.add(item);

            ServerManager.getInstance().removePending(client);
            ServerManager.getInstance().addClient(client);
            AppState.clientInfoList.add(client.clientInfo);

            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    goToTransferDoor();
                }
            }, 500);
        }
    }

    public void showConnectTip(String friendName) {
        if (TextUtils.isEmpty(password)) { //没有密码情况下的显示----尚未有人连接
            // The format string receives the nick, and the with-password variant also receives the
            // password; Html.fromHtml renders any markup the string resources hold.
            stateText.setText(Html.fromHtml(String.format(getResources().getString(R.string.connect_tip_friend), friendName)));
        } else {    //有密码无连接情况下的界面显示
            stateText.setText(Html.fromHtml(String.format(getResources().getString(R.string.connect_tip_friend_with_pwd), friendName, password)));
        }
        friendWaitText.setVisibility(View.VISIBLE);//设置等待人界面可见状态
        // The server starts once the hotspot is up; onConfirm and the hotspot timeout close it
        // again.
        ServerManager.getInstance().startServer(AppState.clientInfo); //开启服务
    }

    @Override
    public boolean handleMessage(Message msg) {
        if (msg.what == HANDLER_AP_STATE_ENABLED) {
            showCreatedAp(AppState.clientInfo.nick);        //显示界面

        } else if (msg.what == HANDLER_AP_STATE_DISABLED) {
            // The hotspot went down. This path marks failure, drops the timeout, shows the retry
            // view and stamps the record with status 0, but it does not stop the hotspot or the
            // server itself.
            Logger.logError("tag", "msg.what==HANDLER_AP_STATE_DISABLED");
            apState = -1;
            cancelApTimeout();
            showApFailed();

            AppState.selectedRecord.create_at = System.currentTimeMillis() / 1000 + "";
            AppState.selectedRecord.status = 0;

        } else if (msg.what == HANDLER_WAIT_TIMEOUT) {
            // The 20 s passed with the dialog still open: the client is recorded as loginResult 3,
            // refused with code 2, and the next pending client is offered.
            confirmDialog.cancelDialog();
            cancelFriendWaitTimer();

            tagRecordList.ClientItem item = new tagRecordList.ClientItem();
            item.loginResult = 3;
            item.platform = pendingClient.clientInfo.platform;
            AppState.selectedRecord.clientList.add(item);

            ServerManager.getInstance().removePending(pendingClient);
            ServerManager.getInstance().sendJoinFailure(2, pendingClient);

            onClientConnected(ServerManager.getInstance().takePending());

        } else if (msg.what == HANDLER_AP_TIMEOUT) {
            // No client was taken within 5 minutes. Unlike the disabled case, this path closes the
            // server and stops the hotspot before showing the retry view.
            Logger.logError("tag", "wait time out");
            apState = -1;
            cancelApTimeout();

            ServerManager.getInstance().closeServer();
            WifiApManager.getInstance().stopHotspot(apListener);
            showApFailed();
        }
        // Returning false passes the message on to Handler.handleMessage, which a plain Handler
        // leaves empty.
        return false;
    }

    public void startAp() {
        // The password is the apPwd setting, empty when unset. The SSID is "K" + headName + "-" +
        // encoded nick, e.g. "Kh01-abc"; ReceiverItem.setData reads this back as head key "h01"
        // and nick decodeName("abc").
        password = SettingsStore.getInstance().getString("apPwd", "");
        ssid = "K" + AppState.clientInfo.headName + "-" + ShareUtil.encodeName(AppState.clientInfo.nick);
        Logger.logError("tag", "ssid----->" + ssid);
        // The outcome arrives later through apListener.
        WifiApManager.getInstance().startHotspot(ssid, password, apListener); //开启控制类（相当于开启热点）
    }

    public void startApTimeout() {
        if (apTimeoutTimer == null) {
            apTimeoutTimer = new Timer();
            apTimeoutTimer.schedule(new TimerTask() {

                @Override
                public void run() {
                    handler.sendEmptyMessage(HANDLER_AP_TIMEOUT);
                }
            }, HANDLER_AP_TIME);
        }
    }

    public void cancelApTimeout() {
        if (apTimeoutTimer != null) {
            apTimeoutTimer.cancel();
            apTimeoutTimer = null;
        }
    }

    /**
     * Reached by tapping the avatar after a failure. It restores the starting look and calls
     * startAp again with the same listener; apState stays -1 until the hotspot reports back.
     */
    public void retryCreateAp() {
        resetHelpAnimation();
        avatarImage.setClickable(false);
        if (Build.VERSION.SDK_INT >= 26) {
            avatarImage.setImageResource(R.drawable.icon_head_fn);
        } else {
            ShareUtil.loadHead(AppState.clientInfo.headName, avatarImage);
        }
        recreateButton.setVisibility(View.INVISIBLE);
        nickText.setVisibility(View.VISIBLE);
        stateText.setVisibility(View.VISIBLE);
        stateText.setText(R.string.connect_create_ap);
        launcher.setVisibility(View.VISIBLE);
        launcher.start();

        startAp();
    }

    public void showApFailed() {
        // Switches to the retry view: the avatar becomes a clickable retry icon, the status texts
        // hide, and the help icon goes to full opacity and starts pulsing.
        launcher.setVisibility(View.INVISIBLE);
        launcher.stop();
        avatarImage.setClickable(true);
        avatarImage.setImageResource(R.drawable.icon_rep);

        recreateButton.setVisibility(View.VISIBLE);

        friendWaitText.setVisibility(View.INVISIBLE);
        nickText.setVisibility(View.INVISIBLE);
        stateText.setVisibility(View.INVISIBLE);

        helpImage.setAlpha(1.0f);
        startHelpAnimation();
    }

    public void resetHelpAnimation() {
        // helpAnimating is cleared before clearAnimation so the end listeners do not start the
        // next fade.
        helpImage.setAlpha(0.2f);
        helpAnimating = false;
        helpImage.clearAnimation();
    }

    public void initAnimations() {
        // The two animations chain through their end listeners, fade-in then fade-out then
        // fade-in, for as long as helpAnimating stays true.
        fadeInAnimation = AnimationUtils.loadAnimation(this, R.anim.help_alpha_in);

        fadeOutAnimation = AnimationUtils.loadAnimation(this, R.anim.help_alpha_out);
        fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (helpAnimating) {
                    helpImage.startAnimation(fadeInAnimation);
                }
            }
        });

        fadeInAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (helpAnimating) {
                    helpImage.startAnimation(fadeOutAnimation);
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 is the ConnectIosFriend launch. RESULT_OK finishes this screen without
        // stopping the hotspot; any other result resumes listening and, if the hotspot is up,
        // restarts the 5 minute timer from zero.
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                WifiApManager.getInstance().removeListener(apListener);
                ConnectManager.getInstance().unregister(this);

                launcher.stop();
                ActivityUtil.finishActivity(CreateApActivity.this);

            } else {
                ConnectManager.getInstance().register(this);
                if (apState == 1) {
                    startApTimeout();
                }
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back always means full teardown, and the key event is consumed.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onConfirm();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }


    public void startHelpAnimation() {
        helpAnimating = true;
        helpImage.startAnimation(fadeInAnimation);
    }

    /**
     * Receives hotspot events from WifiApManager; onStarted updates the screen directly, while the
     * other two callbacks go through handler.
     */
    class ApCallback implements ShareListener {

        @Override
        public void onStarted(int errorCode, String ssid, String password) {
            // On success the reported ssid and password replace those built in startAp; an
            // "AndroidShare_" prefix is shown as "传友", e.g. "AndroidShare_ab12" becomes "传友ab12",
            // and other SSIDs are shown as they are.
            if (errorCode == 0) {
                CreateApActivity.this.ssid = ssid;
                CreateApActivity.this.password = password;
                String friendName = CreateApActivity.this.ssid.replace("AndroidShare_", "传友");
                showCreatedAp(friendName);
            } else {
                // Error code 3 also opens the permissions screen; every nonzero code ends in the
                // failure view and record status 0.
                if (errorCode == 3) {
                    ActivityUtil.startActivity(CreateApActivity.this, GetPermissionsActivity.class, null);
                }

                apState = -1;
                cancelApTimeout();
                showApFailed();

                AppState.selectedRecord.create_at = System.currentTimeMillis() / 1000 + "";
                AppState.selectedRecord.status = 0;
            }
        }

        @Override
        public void onStateChanged(int state) {
            // Only states 2 and 4 are acted on; other states are ignored.
            switch (state) {
                case 2:
                    handler.sendEmptyMessage(HANDLER_AP_STATE_ENABLED);
                    break;

                case 4:
                    handler.sendEmptyMessage(HANDLER_AP_STATE_DISABLED);
                    break;
            }
        }

        // 热点无法自动开启时提示用户手动开启
        @Override
        public void onStopped() {
            // Posted so that the dialog is built on the main thread.
            handler.post(new Runnable() {

                @Override
                public void run() {
                    showAutoStartDialog();
                }
            });
        }
    }
}
