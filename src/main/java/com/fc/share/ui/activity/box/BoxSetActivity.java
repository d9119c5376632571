/*
 * Settings page for the box, with rows for fingerprint unlock, the password and the security
 * question; the last two open BoxPwdAuthActivity with from 4 or 5. The fingerprint row is shown
 * only when FingerprintHelper reports support, and its labels follow the "boxFingerHasSet" flag.
 * Tapping the row opens a verify dialog and starts listening. A success turns fingerprint unlock
 * off directly, or, when it is off, asks for the password and turns it on if that returns OK. A
 * failure flashes a red message, and an error starts a 60-second lockout counted down on a Timer
 * thread and relayed to the UI through the Handler.
 */
package com.fc.share.ui.activity.box;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.common.event.EventBus;
import com.common.event.EventListener;
import com.fc.share.base.BaseActivity;
import com.fc.share.ui.activity.transfermoment.ForegroundChecker;
import com.fc.share.ui.dialog.DialogCallback;
import com.fc.share.ui.dialog.DialogController;
import com.fc.share.ui.view.OnConfirmListener;
import com.fc.share.ui.view.ViewTitle;
import com.fc.share.util.ActivityUtil;
import com.fc.share.util.SettingsStore;
import com.fc.share.util.ToastUtil;
import com.feiniaokc.fc.R;

import java.util.Timer;
import java.util.TimerTask;

public class BoxSetActivity extends BaseActivity implements Handler.Callback, EventListener, OnConfirmListener {

    private ViewTitle titleView;
    private FrameLayout fingerLayout;
    private TextView fingerTitle;
    private TextView fingerDetail;
    private FrameLayout pwdLayout;
    private FrameLayout questionLayout;

    private FingerprintHelper fingerHelper;

    /**
     * In-memory copy of "boxFingerHasSet"; it decides whether a fingerprint success turns the
     * feature off or goes on to enable it.
     */
    private boolean fingerEnabled;

    private DialogController fingerErrorDialog;
    private DialogController fingerLockDialog;
    /**
     * Seconds left in the lockout; while above zero, tapping the row shows the lock dialog instead
     * of listening.
     */
    private int lockCountdown;
    /**
     * Non-null only while a countdown is running, which stops a second Timer from being started.
     */
    private Timer countdownTimer;

    /**
     * Created with this activity as callback, so Timer ticks posted from the background thread
     * reach handleMessage on the thread that created it.
     */
    private Handler handler;

    @Override
    protected void initViews() {
        setContentView(R.layout.aty_box_set);
        setupViews();
    }

    private void setupViews() {
        EventBus.getInstance().register(this);
        handler = new Handler(this);

        titleView = (ViewTitle) findViewById(R.id.viewTitle);
        titleView.setTitleRes(this, R.string.box_box_set);
        fingerLayout = (FrameLayout) findViewById(R.id.set_finger);
        fingerTitle = (TextView) findViewById(R.id.fingerTitle);
        fingerDetail = (TextView) findViewById(R.id.fingerDetail);
        pwdLayout = (FrameLayout) findViewById(R.id.set_pwd);
        questionLayout = (FrameLayout) findViewById(R.id.set_question);
        fingerLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // If a countdown is already running, onStateChanged only reopens the dialog,
                // because countdownTimer is non-null.
                if (lockCountdown > 0) {
                    onStateChanged(lockCountdown);
                } else {
                    showFingerErrorDialog();
                    // The dialog is created before listening starts, so FingerCallback can always
                    // use fingerErrorDialog.
                    fingerHelper.startListening();
                }
            }
        });

        pwdLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putInt("from", 4);
                ActivityUtil.startActivity(BoxSetActivity.this, BoxPwdAuthActivity.class, bundle);
            }
        });

        questionLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putInt("from", 5);
                ActivityUtil.startActivity(BoxSetActivity.this, BoxPwdAuthActivity.class, bundle);
            }
        });

        // 指纹解锁行
        fingerHelper = new FingerprintHelper(getApplicationContext());
        // The listener is set before the support check, but listening only starts from row taps,
        // and the row is hidden when unsupported.
        fingerHelper.setListener(new FingerCallback());
        if (fingerHelper.isSupported()) {
            fingerLayout.setVisibility(View.VISIBLE);

            fingerEnabled = SettingsStore.getInstance().getBoolean("boxFingerHasSet", false);
            if (fingerEnabled) {
                fingerTitle.setText(R.string.box_close_finger);
                fingerDetail.setText(R.string.box_set_finger_2);
            } else {
                fingerTitle.setText(R.string.box_set_finger);
                fingerDetail.setText(R.string.box_set_finger_1);
            }

        } else {
            fingerLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Creates the dialog of type 16 once, and both of its buttons close it and stop listening. If
     * it is already showing, it returns without resetting it; otherwise it resets the content to
     * the verify prompt and shows it.
     */
    private void showFingerErrorDialog() {
        if (fingerErrorDialog == null) {
            fingerErrorDialog = new DialogController(this);
            fingerErrorDialog.show(16, new DialogCallback() {

                @Override
                public void onCancel() {
                    fingerErrorDialog.cancelDialog();
                    fingerHelper.stopListening();
                }

                @Override
                public void onConfirm() {
                    fingerErrorDialog.cancelDialog();
                    fingerHelper.stopListening();
                }
            });
        } else {
            if (fingerErrorDialog.isShowing()) {
                return;
            }
        }

        fingerErrorDialog.showVerifyFingerprint();
        fingerErrorDialog.showDialog();
    }

    class FingerCallback implements FingerprintHelper.FingerprintListener {

        @Override
        public void onSuccess() {
            fingerErrorDialog.cancelDialog();

            if (fingerEnabled) {
                // 关闭指纹解锁
                ToastUtil.getInstance().show("指纹密码关闭成功", Toast.LENGTH_SHORT);
                fingerEnabled = false;
                SettingsStore.getInstance().putBoolean("boxFingerHasSet", false);
                fingerTitle.setText(R.string.box_set_finger);
                fingerDetail.setText(R.string.box_set_finger_1);
            } else {
                // Enabling fingerprint unlock first requires password authentication; request code
                // 1 comes back in onActivityResult.
                Bundle bundle = new Bundle();
                bundle.putInt("from", 3);
                ActivityUtil.startActivityForResult(BoxSetActivity.this, BoxPwdAuthActivity.class, 1, bundle);
            }
        }

        @Override
        public void onFailed(int errorCode) {
            onFingerVerifyError();
        }

        @Override
        public void onError(int errorCode) {
            // Any error, as opposed to a mismatch, closes the verify dialog and starts a 60-second
            // lockout.
            fingerErrorDialog.cancelDialog();
            lockCountdown = 60;
            onStateChanged(lockCountdown);
        }
    }

    /**
     * Shows a red error for 1000 ms, then restores the black prompt and listens again. If the
     * dialog was closed in the meantime, it neither restores nor restarts listening.
     */
    public void onFingerVerifyError() {
        if (fingerErrorDialog != null && fingerErrorDialog.isShowing()) {
            fingerErrorDialog.setContentTextColor(getResources().getColor(R.color.red));
            fingerErrorDialog.setContent("指纹验证错误");
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    if (fingerErrorDialog != null && fingerErrorDialog.isShowing()) {
                        fingerErrorDialog.setContentTextRes(R.string.box_set_verify_already_finger);
                        fingerErrorDialog.setContentTextColor(getResources().getColor(R.color.black));
                        fingerHelper.startListening();
                    }
                }
            }, 1000);
        }
    }

    /**
     * Configures dialog type 3 the first time and afterwards only updates its text. The Timer
     * fires at once and then every second. For example, 60 is shown, then the first tick sets 59
     * and posts it, and at 0 the timer cancels itself, clears countdownTimer and posts 0 to close
     * the dialog.
     */
    public void onStateChanged(int countdown) {
        if (fingerLockDialog == null) {
            fingerLockDialog = new DialogController(this);
            fingerLockDialog.show(3, new DialogCallback() {

                @Override
                public void onCancel() {
                    fingerLockDialog.cancelDialog();
                }

                @Override
                public void onConfirm() {
                    fingerLockDialog.cancelDialog();
                }
            });
            fingerLockDialog.setContent("指纹验证多次错误，请" + countdown + "秒后再尝试。");
            fingerLockDialog.setButtonTextRes(R.string.dialog_btn_yes);
            fingerLockDialog.setButtonBackground(R.drawable.view_dialog_btn_one_selector);
            fingerLockDialog.setButtonTextColor(getResources().getColor(R.color.white));
            fingerLockDialog.setCancelable(true);
            fingerLockDialog.setCanceledOnTouchOutside(false);
        } else {
            fingerLockDialog.setContent("指纹验证多次错误，请" + countdown + "秒后再尝试。");
        }
        fingerLockDialog.showDialog();

        if (countdownTimer == null) {
            final Timer timer = new Timer();
            countdownTimer = timer;
            timer.schedule(new TimerTask() {

                @Override
                public void run() {
                    lockCountdown--;
                    if (lockCountdown == 0) {
                        timer.cancel();
                        countdownTimer = null;
                    }

                    Message msg = new Message();
                    msg.what = 1;
                    msg.arg1 = lockCountdown;
                    handler.sendMessage(msg);
                }
            }, 0, 1000);
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case 1:
                // If the user closed the lock dialog, ticks still decrement lockCountdown but are
                // not shown, and a row tap reopens the dialog with the current count.
                if (fingerLockDialog != null && fingerLockDialog.isShowing()) {
                    if (msg.arg1 < 1) {
                        fingerLockDialog.cancelDialog();
                    } else {
                        fingerLockDialog.setContent("指纹验证多次错误，请" + msg.arg1 + "秒后再尝试。");
                    }
                }
                break;
        }
        // Returning false lets the Handler also run its own handleMessage.
        return false;
    }

    @Override
    public void onEvent(int event, int arg1, int arg2, Object obj) {
        switch (event) {
            case 108:
                EventBus.getInstance().unregister(this);
                ActivityUtil.finishActivity(this);
                break;
            // Updates only the in-memory state and labels; the stored flag is not written here.
            case 115:
                // 设置指纹解锁成功
                fingerEnabled = true;
                fingerTitle.setText(R.string.box_close_finger);
                fingerDetail.setText(R.string.box_set_finger_2);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result of the from 3 password check started on a fingerprint success. Only RESULT_OK
        // stores the flag and switches the labels.
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                ToastUtil.getInstance().show("指纹密码设置成功", Toast.LENGTH_SHORT);
                SettingsStore.getInstance().putBoolean("boxFingerHasSet", true);
                fingerEnabled = true;
                fingerTitle.setText(R.string.box_close_finger);
                fingerDetail.setText(R.string.box_set_finger_2);
            }
        } else if (requestCode == 2) {
            // Request code 2 only shows a toast on OK.
            if (resultCode == RESULT_OK) {
                ToastUtil.getInstance().show("密码设置成功", Toast.LENGTH_SHORT);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onBackPressed() {
        // Back and the title's confirm action both unregister and finish the page.
        onConfirm();
    }

    @Override
    public void onConfirm() {
        EventBus.getInstance().unregister(this);
        ActivityUtil.finishActivity(this);
    }

    @Override
    protected void onDestroy() {
        // Cancelling stops ticks from posting messages after the activity is gone.
        Timer timer = countdownTimer;
        if (timer != null) {
            timer.cancel();
        }
        // The row is visible only when fingerprint is supported, so stopListening is called only
        // in that case.
        if (fingerLayout != null && fingerLayout.getVisibility() == View.VISIBLE) {
            fingerHelper.stopListening();
        }
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // app 不在前台时，关闭当前页面并通知其他页面关闭
        if (!ForegroundChecker.isAppForeground(getApplicationContext(), getPackageName())) {
            EventBus.getInstance().unregister(this);
            ActivityUtil.finishActivity(this);
            EventBus.getInstance().post(108, 0, 0, null);
        }
    }

}
