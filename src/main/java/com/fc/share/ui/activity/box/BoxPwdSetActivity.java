/*
 * Collects a four-digit numeric password twice through a NumKeyboard, shows each new digit for 500
 * ms and then masks it with asterisks, and enables the finish button only when both entries match
 * at four digits. The keyboard callbacks edit the field chosen by inputStep. Touching a field
 * switches inputStep, and completing the first entry moves to the second on its own. The "from"
 * extra decides what finishing does: open BoxProtectActivity and save on its OK result, save and
 * show a toast, or save and return RESULT_OK. Each exit unregisters from the EventBus, and event
 * 108 or the app leaving the foreground closes the page.
 */
package com.fc.share.ui.activity.box;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.common.event.EventBus;
import com.common.event.EventListener;
import com.fc.share.base.BaseActivity;
import com.fc.share.ui.activity.transfermoment.ForegroundChecker;
import com.fc.share.ui.view.ActionCallback;
import com.fc.share.ui.view.NumKeyboard;
import com.fc.share.ui.view.OnConfirmListener;
import com.fc.share.ui.view.ViewTitle;
import com.fc.share.util.ActivityUtil;
import com.fc.share.util.SettingsStore;
import com.fc.share.util.ShareUtil;
import com.fc.share.util.ToastUtil;
import com.feiniaokc.fc.R;

public class BoxPwdSetActivity extends BaseActivity implements EventListener, OnConfirmListener {

    private ViewTitle titleView;
    private EditText pwdEdit;
    private EditText pwdAgainEdit;
    private NumKeyboard keyboard;
    private Button finishButton;

    /**
     * Real digits typed so far; the EditTexts show only masked text, so these strings are the
     * values that are compared and saved.
     */
    private String pwd;
    private String pwdAgain;

    /**
     * Posted 500 ms after each key press to replace the visible plain digit with asterisks; 0
     * targets pwdEdit and 1 targets pwdAgainEdit.
     */
    private MaskRefresher pwdClearTask;
    private MaskRefresher pwdAgainClearTask;

    private int inputStep; // 0 表示在输入pwd，1 表示在输入pwdAgain
    /**
     * Value of the "from" extra, defaulting to 0; with 0 or any value other than 1–3, the finish
     * button does nothing.
     */
    private int fromType;

    /**
     * Builds one asterisk per character, so "123" becomes "***"; null or empty input gives an
     * empty string.
     */
    private String maskPassword(String pwd) {
        String maskPwd = "";
        if (!TextUtils.isEmpty(pwd)) {
            for (int i = 0; i < pwd.length(); i++) {
                maskPwd = maskPwd + "*";
            }
        }
        return maskPwd;
    }

    @Override
    protected void initViews() {
        setContentView(R.layout.aty_box_secret_set);
        fromType = getIntent().getIntExtra("from", 0);
        setupViews();

        // Created after setupViews, but they are only posted from keyboard callbacks, which run on
        // later key presses.
        pwdClearTask = new MaskRefresher(0);
        pwdAgainClearTask = new MaskRefresher(1);
    }

    private void setupViews() {
        EventBus.getInstance().register(this);

        titleView = (ViewTitle) findViewById(R.id.viewTitle);
        titleView.setTitleRes(this, R.string.box_secret_set);
        pwdEdit = (EditText) findViewById(R.id.edit);
        pwdAgainEdit = (EditText) findViewById(R.id.editAgain);
        finishButton = (Button) findViewById(R.id.finish);

        keyboard = new NumKeyboard(this, new ActionCallback() {

            @Override
            public void onAction() {
                // Delete key. A length below 2 (including null) clears the value instead of
                // calling substring. For example, "12" becomes "1" and is shown as "*".
                if (inputStep == 0) {
                    if (TextUtils.isEmpty(pwd) || pwd.length() < 2) {
                        pwd = "";
                        pwdEdit.setText("");
                    } else {
                        pwd = pwd.substring(0, pwd.length() - 1);
                        pwdEdit.setText(maskPassword(pwd));
                        pwdEdit.setSelection(pwd.length());
                    }
                } else {
                    if (TextUtils.isEmpty(pwdAgain) || pwdAgain.length() < 2) {
                        pwdAgain = "";
                        pwdAgainEdit.setText("");
                    } else {
                        pwdAgain = pwdAgain.substring(0, pwdAgain.length() - 1);
                        pwdAgainEdit.setText(maskPassword(pwdAgain));
                        pwdAgainEdit.setSelection(pwdAgain.length());
                    }
                }

                updateFinishButton();
            }

            @Override
            public void onActionString(String value) {

                if (inputStep == 0) {
                    // The first digit is shown in plain text and masked 500 ms later;
                    // setSelection(1) assumes the key value is one character.
                    if (TextUtils.isEmpty(pwd)) {
                        pwd = value;
                        pwdEdit.setText(pwd);
                        pwdEdit.postDelayed(pwdClearTask, 500);
                        pwdEdit.setSelection(1);
                    } else {
                        // Caps the value at four digits, so further key presses are ignored.
                        if (pwd.length() < 4) {
                            // Cancels any pending mask so it cannot overwrite the new text. For
                            // example, with pwd "12" and key 3, the field shows "**3", pwd becomes
                            // "123", and after 500 ms the field shows "***".
                            pwdEdit.removeCallbacks(pwdClearTask);
                            pwdEdit.setText(maskPassword(pwd) + value);
                            pwd = pwd + value;
                            pwdEdit.postDelayed(pwdClearTask, 500);
                            pwdEdit.setSelection(pwd.length());
                            // Reaching four digits moves input to the confirmation field without a
                            // touch.
                            if (pwd.length() == 4) {
                                inputStep = 1;
                                pwdAgainEdit.requestFocus();
                            }
                        }
                    }
                } else {
                    if (TextUtils.isEmpty(pwdAgain)) {
                        pwdAgain = value;
                        pwdAgainEdit.setText(pwdAgain);
                        pwdAgainEdit.postDelayed(pwdAgainClearTask, 500);
                        pwdAgainEdit.setSelection(1);
                    } else {
                        if (pwdAgain.length() < 4) {
                            pwdAgainEdit.removeCallbacks(pwdAgainClearTask);
                            pwdAgainEdit.setText(maskPassword(pwdAgain) + value);
                            pwdAgain = pwdAgain + value;
                            pwdAgainEdit.postDelayed(pwdAgainClearTask, 500);
                            pwdAgainEdit.setSelection(pwdAgain.length());
                        }
                    }
                }

                updateFinishButton();
            }
        });
        
        // Returning true consumes the touch, so the EditText's own touch handling does not run and
        // input comes only from NumKeyboard.
        pwdEdit.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                inputStep = 0;
                pwdEdit.requestFocus();
                if (!keyboard.isShowing()) {
                    keyboard.show();
                }
                return true;
            }
        });

        pwdAgainEdit.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                inputStep = 1;
                pwdAgainEdit.requestFocus();
                if (!keyboard.isShowing()) {
                    keyboard.show();
                }
                return true;
            }
        });

        // Starts on the first field with the keyboard open.
        pwdEdit.requestFocus();
        keyboard.show();
        inputStep = 0;

        finishButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (fromType == 1) {
                    Bundle bundle = new Bundle();
                    bundle.putInt("from", 1);
                    // Request code 1 is handled in onActivityResult, which saves the password only
                    // if BoxProtectActivity returns RESULT_OK.
                    ActivityUtil.startActivityForResult(BoxPwdSetActivity.this, BoxProtectActivity.class, 1, bundle);
                } else if (fromType == 2) {
                    // 设置成功，保存pwd，finish
                    ToastUtil.getInstance().show("密码设置成功", Toast.LENGTH_SHORT);
                    savePassword();
                    EventBus.getInstance().unregister(BoxPwdSetActivity.this);
                    ActivityUtil.finishActivity(BoxPwdSetActivity.this);
                } else if (fromType == 3) {
                    savePassword();
                    setResult(RESULT_OK);
                    EventBus.getInstance().unregister(BoxPwdSetActivity.this);
                    ActivityUtil.finishActivity(BoxPwdSetActivity.this);
                }
            }
        });
        // The button starts unclickable until updateFinishButton sees two matching four-digit
        // entries.
        finishButton.setBackgroundResource(R.drawable.shape_box_bg_finish_enable);
        finishButton.setClickable(false);
    }

    /**
     * Enables the button only when both values are non-empty, equal and four characters long. For
     * example, "1234"/"1234" enables it, while "1234"/"123" or "1234"/"1235" disables it.
     */
    private void updateFinishButton() {
        // set button状态
        if (!TextUtils.isEmpty(pwd) && !TextUtils.isEmpty(pwdAgain) && TextUtils.equals(pwd, pwdAgain)
                && pwdAgain.length() == 4) {
            finishButton.setBackgroundResource(R.drawable.selector_box_bg_finish);
            finishButton.setClickable(true);
        } else {
            finishButton.setBackgroundResource(R.drawable.shape_box_bg_finish_enable);
            finishButton.setClickable(false);
        }
    }

    /**
     * Hashes pwdAgain, which the finish button rule guarantees equals pwd. It stores the hash,
     * then stores the question and answer already in SettingsStore together with that same hash.
     */
    private void savePassword() {
        String md5pwdAgain = ShareUtil.md5(pwdAgain);
        ShareUtil.saveBoxPwd(md5pwdAgain); // 保存密码

        // 保存问题和答案
        String q_question = SettingsStore.getInstance().getString("boxPwdQuestion", "");
        String q_answer = SettingsStore.getInstance().getString("boxPwdAnswer", "");
        ShareUtil.saveBoxPwdProtect(md5pwdAgain, q_question, q_answer);
    }

    @Override
    public void onEvent(int event, int arg1, int arg2, Object obj) {
        switch (event) {
            // Event 108 is the close signal that onStop posts when the app leaves the foreground.
            case 108:
                EventBus.getInstance().unregister(this);
                ActivityUtil.finishActivity(this);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a RESULT_OK from the fromType 1 route saves and opens BoxContentActivity; any other
        // result leaves this page open with its input intact.
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                savePassword();
                ActivityUtil.startActivity(this, BoxContentActivity.class, null);
                EventBus.getInstance().unregister(this);
                ActivityUtil.finishActivity(this);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Masks the whole current value of one field and moves the cursor to its end.
     */
    class MaskRefresher implements Runnable {
        private int index; // 0 表示修改pwd，1 表示修改pwdAgain

        public MaskRefresher(int index) {
            super();
            this.index = index;
        }

        @Override
        public void run() {
            if (index == 0) {
                pwdEdit.setText(maskPassword(pwd));
                pwdEdit.setSelection(pwd.length());
            } else {
                pwdAgainEdit.setText(maskPassword(pwdAgain));
                pwdAgainEdit.setSelection(pwdAgain.length());
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onBackPressed() {
        if (keyboard.isShowing()) {
            keyboard.hide();
        } else {
            onConfirm();
        }
    }

    @Override
    public void onConfirm() {
        // Only the fromType 3 caller expects a result, so it is told that no password was set.
        if (fromType == 3) {
            setResult(RESULT_CANCELED);
        }

        EventBus.getInstance().unregister(this);
        ActivityUtil.finishActivity(this);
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
