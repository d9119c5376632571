/*
 * Checks a four-digit box password typed on a NumKeyboard by comparing its MD5 with the stored
 * hash, with optional fingerprint unlock through FingerprintHelper and a security-question route
 * to reset the password. The int extra "from" drives the screen: it hides fingerprint for 2 and 3,
 * shows the forgot link only for 1, and picks what happens after success (return RESULT_OK, open
 * BoxPwdSetActivity or BoxProtectActivity with from 2, or open BoxContentActivity). A fingerprint
 * lockout decrements countdown once a second on a Timer, whose ticks are moved to the main thread
 * and passed as what == 1 messages to handleMessage, which updates or dismisses pwdErrorDialog.
 * Every exit path in this class goes through releaseResources.
 */
package com.fc.share.ui.activity.box;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Handler.Callback;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.common.event.EventBus;
import com.common.event.EventListener;
import com.fc.share.base.BaseActivity;
import com.fc.share.ui.activity.transfermoment.ForegroundChecker;
import com.fc.share.ui.dialog.DialogCallback;
import com.fc.share.ui.dialog.DialogController;
import com.fc.share.ui.view.ActionCallback;
import com.fc.share.ui.view.NumKeyboard;
import com.fc.share.ui.view.OnConfirmListener;
import com.fc.share.ui.view.ViewTitle;
import com.fc.share.util.ActivityUtil;
import com.fc.share.util.Logger;
import com.fc.share.util.SettingsStore;
import com.fc.share.util.ShareUtil;
import com.feiniaokc.fc.R;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 验证加密文件夹密码Activity
 */
@SuppressWarnings("deprecation")
public class BoxPwdAuthActivity extends BaseActivity implements Callback, EventListener, OnConfirmListener {

	private ViewTitle titleView;
	private LinearLayout pwdLayout;
	private TextView inputTipText, forgetPwdText;
	private NumKeyboard numberKeyboard;
	/**
	 * Four digit indicators; index i shows whether digit i+1 has been typed.
	 */
	private ImageView boxViews[];
	/**
	 * Digits typed so far, at most four; cleared after a wrong attempt's shake ends.
	 */
	private String inputPwd = "";
	/**
	 * Stored MD5 hash that the typed password's MD5 is compared against.
	 */
	private String savedPassword;
	private Animation shakeAnimation;
	private DialogController pwdErrorDialog, fingerDialog;
	/**
	 * True between onPause or onStop and the next onResume; the countdown and error dialogs are
	 * not shown while it is set.
	 */
	private boolean paused;

	// 指纹
	private LinearLayout fingerLayout, fingerSetLayout;
	private TextView fingerSetText;
	/**
	 * Holds the inverse of the stored boxFingerHasSet flag: true means fingerprint unlock is not
	 * bound yet, so a match opens a nested BoxPwdAuthActivity (from 2, request 1) and only its
	 * RESULT_OK sets the flag.
	 */
	private boolean hasSetFinger;
	private FingerprintHelper fingerprintHelper;
	private Timer timer;
	private Handler handler;
	/**
	 * Seconds left in the fingerprint lockout; onError sets it to 60 and 0 means no lockout.
	 */
	private int countdown;

	// 启动来源，决定验证通过后的跳转
	private int from;

	@Override
	protected void initViews() {

		setContentView(R.layout.aty_auth_pwd);
		Intent intent = getIntent();
		// A missing extra counts as 1, the mode that opens BoxContentActivity on success.
		from = intent.getIntExtra("from", 1);
		initView();
		initListeners();
	}

	private void initView() {

		EventBus.getInstance().register(this);
		handler = new Handler(this);
		titleView = (ViewTitle) findViewById(R.id.viewTitle);
		titleView.setTitleRes(this, R.string.box_auth_password);
		forgetPwdText = (TextView) findViewById(R.id.forgetPwd);
		inputTipText = (TextView) findViewById(R.id.inputTip);
		pwdLayout = (LinearLayout) findViewById(R.id.pwdLL);
		fingerLayout = (LinearLayout) findViewById(R.id.fingerLL);
		fingerSetLayout = (LinearLayout) findViewById(R.id.fingerSetLL);
		fingerSetText = (TextView) findViewById(R.id.fingerSet);
		boxViews = new ImageView[4];
		boxViews[0] = (ImageView) findViewById(R.id.box1);
		boxViews[1] = (ImageView) findViewById(R.id.box2);
		boxViews[2] = (ImageView) findViewById(R.id.box3);
		boxViews[3] = (ImageView) findViewById(R.id.box4);

		// In these modes fingerprintHelper stays null, which is why releaseResources and the retry
		// callbacks check it before use.
		if (from == 2 || from == 3) {

			// 不需要指纹解锁功能
			fingerLayout.setVisibility(View.GONE);

		} else {

			// 初始化指纹验证后台
			fingerprintHelper = new FingerprintHelper(getApplicationContext());
			fingerprintHelper.setListener(new FingerprintCallback());

			if (fingerprintHelper.isSupported()) {

				fingerLayout.setVisibility(View.VISIBLE);
				fingerSetLayout.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {

						// While locked out, a tap only shows the countdown dialog again instead of
						// starting a scan.
						if (countdown > 0) { // 指纹锁定倒计时中

							onStateChanged(countdown);

						} else {

							// 避免快速点击时，dialog反复出现
							showFingerprintErrorDialog();
							fingerprintHelper.startListening();
						}
					}
				});

				boolean hasSet = SettingsStore.getInstance().getBoolean("boxFingerHasSet", false);
				Logger.logError("tag", "hasSetFinger==" + hasSet);
				// When binding is already stored, listening starts at once with no dialog and no
				// tap target; otherwise the user must tap to start the binding scan.
				if (hasSet) {

					hasSetFinger = false;
					fingerSetText.setVisibility(View.GONE);
					fingerSetLayout.setClickable(false);
					fingerprintHelper.startListening();

				} else {

					hasSetFinger = true;
					fingerSetText.setVisibility(View.VISIBLE);
					fingerSetLayout.setClickable(true);
				}
			} else {

				fingerLayout.setVisibility(View.GONE);
			}
		}

		if (from == 1) {
			forgetPwdText.setVisibility(View.VISIBLE);
		} else {
			forgetPwdText.setVisibility(View.INVISIBLE);
		}
	}

	private void showFingerprintErrorDialog() {

		// The dialog is built once and reused; a tap while it is already showing returns here
		// without starting a second scan.
		if (fingerDialog == null) {

			fingerDialog = new DialogController(this);
			fingerDialog.show(16, new DialogCallback() {
				@Override
				public void onCancel() {
					fingerDialog.cancelDialog();
					// Closing the dialog either way stops the scan started on tap.
					fingerprintHelper.stopListening();
				}

				@Override
				public void onConfirm() {
					fingerDialog.cancelDialog();
					fingerprintHelper.stopListening();
				}
			});
		} else {

			if (fingerDialog.isShowing()) {
				return;
			}
		}

		fingerDialog.showVerifyFingerprint();
		fingerDialog.showDialog();
	}

	/**
	 * 指纹错误次数过多时显示倒计时提示，并开始倒计时
	 */
	public void onStateChanged(int countdown) {

		// Returns without showing the dialog or starting the timer while paused or finishing; a
		// later tap during the lockout calls this again.
		if (paused) {
			return;
		}

		if (isFinishing()) {
			return;
		}

		// The first call builds and styles the dialog; later calls only refresh its text.
		if (pwdErrorDialog == null) {

			pwdErrorDialog = new DialogController(this);
			pwdErrorDialog.show(3, new DialogCallback() {

				@Override
				public void onCancel() {
					pwdErrorDialog.cancelDialog();
				}

				@Override
				public void onConfirm() {
					pwdErrorDialog.cancelDialog();
				}
			});
			pwdErrorDialog.setContent("指纹验证多次错误，请" + countdown + "秒后再尝试。");
			pwdErrorDialog.setButtonTextRes(R.string.dialog_btn_yes);
			pwdErrorDialog.setButtonBackground(R.drawable.view_dialog_btn_one_selector);
			pwdErrorDialog.setButtonTextColor(getResources().getColor(R.color.white));
			pwdErrorDialog.setCancelable(true);
			pwdErrorDialog.setCanceledOnTouchOutside(false);
		} else {

			pwdErrorDialog.setContent("指纹验证多次错误，请" + countdown + "秒后再尝试。");
		}

		pwdErrorDialog.showDialog();

		// Only one timer runs at a time; another call during a lockout just refreshes the dialog.
		if (timer != null) {
			return;
		}

		// The local copy lets each tick check that it still belongs to the current timer, so a
		// tick queued after releaseResources nulled the field does nothing.
		final Timer newTimer = new Timer();
		timer = newTimer;
		timer.schedule(new TimerTask() {

			@Override
			public void run() {

				// Ticks run on the Timer's thread, so the work is posted to the main-thread
				// handler and countdown and timer are only changed there.
				handler.post(new Runnable() {

					@Override
					public void run() {

						if (timer != newTimer) {
							return;
						}

						// With countdown 60 the first tick runs at once and gives 59; the 60th
						// tick reaches 0, cancels and clears the timer, and sends arg1 0 to close
						// the dialog.
						BoxPwdAuthActivity.this.countdown--;
						if (BoxPwdAuthActivity.this.countdown == 0) {

							timer.cancel();
							timer = null;
						}

						Message message = new Message();
						message.what = 1;
						message.arg1 = BoxPwdAuthActivity.this.countdown;
						handler.sendMessage(message);
					}
				});
			}
		}, 0, 1000);
	}

	private void initListeners() {

		// Read once; a password changed elsewhere while this screen is open is not seen.
		savedPassword = ShareUtil.getBoxPassword();
		shakeAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.shake);
		forgetPwdText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				final DialogController dialog = new DialogController(BoxPwdAuthActivity.this);
				dialog.show(15, new DialogCallback() {

					@Override
					public void onRight() {

						// 收起键盘
						hideKeyboard(dialog.getEditText());
						String input = dialog.getInputText();
						String answer = SettingsStore.getInstance().getString("boxPwdAnswer", "");
						// The reply is hashed and compared with the boxPwdAnswer hash written by
						// BoxProtectActivity; an empty stored answer never matches an MD5 string.
						if (TextUtils.equals(ShareUtil.md5(input), answer)) {
							// 跳转更换密码
							dialog.cancelDialog();
							Bundle bundle = new Bundle();
							// Request code 2 brings the result back to onActivityResult, which
							// finishes this screen once the new password is set.
							bundle.putInt("from", 3);
							ActivityUtil.startActivityForResult(BoxPwdAuthActivity.this, BoxPwdSetActivity.class, 2, bundle);

						} else {

							dialog.setContent("回答错误");
							dialog.setContentTextColor(getResources().getColor(R.color.red));
							dialog.getEditText().startAnimation(shakeAnimation);
							// shakeAnimation is shared with the keypad path, so each use replaces
							// its listener before the animation ends.
							shakeAnimation.setAnimationListener(new AnimationListener() {

								@Override
								public void onAnimationStart(Animation arg0) {
								}

								@Override
								public void onAnimationRepeat(Animation arg0) {
								}

								@Override
								public void onAnimationEnd(Animation arg0) {
									// After the shake, the reply is cleared and the question
									// restored, but only if the dialog is still open.
									if (dialog != null && dialog.isShowing()) {
										dialog.getEditText().setText("");
										dialog.setContent(SettingsStore.getInstance().getString("boxPwdQuestion", ""));
										dialog.setContentTextColor(getResources().getColor(R.color.black));
									}
								}
							});
						}
					}

					@Override
					public void onCancel() {
						dialog.cancelDialog();
					}

					@Override
					public void onLeft() {
						// 收起键盘
						hideKeyboard(dialog.getEditText());
						dialog.cancelDialog();
					}
				});
				dialog.showConfirm(SettingsStore.getInstance().getString("boxPwdQuestion", ""));
				dialog.showDialog();

				// The keyboard is requested 300 ms after showDialog so the dialog's EditText is
				// already on screen.
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						ShareUtil.showKeyboard(dialog.getEditText());
					}

				}, 300);
			}
		});

		// onAction deletes the last digit: with inputPwd "123", boxViews[2] goes back to empty and
		// inputPwd becomes "12".
		numberKeyboard = new NumKeyboard(this, new ActionCallback() {
			@Override
			public void onAction() {

				if (!TextUtils.isEmpty(inputPwd)) {
					boxViews[inputPwd.length() - 1].setBackgroundResource(R.drawable.box_1);
					inputPwd = inputPwd.substring(0, inputPwd.length() - 1);
				}
			}

			@Override
			public void onActionString(String content) {

				// Extra digits are ignored once four are typed, including during the
				// wrong-password shake before inputPwd is reset.
				if (!TextUtils.isEmpty(inputPwd) && inputPwd.length() >= 4) {
					return;
				}

				inputPwd += content;
				int length = inputPwd.length();
				boxViews[length - 1].setBackgroundResource(R.drawable.box_2);

				// The check runs only on the fourth digit; with fewer digits only the indicator is
				// filled.
				if (length == 4) {
					if (TextUtils.equals(ShareUtil.md5(inputPwd), savedPassword)) {
						// From 2, 3 and 6 return to the caller, 4 and 5 open the next setup screen
						// with from 2, and any other value opens the box contents.
						if (from == 2 || from == 3 || from == 6) {
							setResult(RESULT_OK);
						} else if (from == 4) {
							Bundle bundle = new Bundle();
							bundle.putInt("from", 2);
							ActivityUtil.startActivity(BoxPwdAuthActivity.this, BoxPwdSetActivity.class, bundle);
						} else if (from == 5) {
							Bundle bundle = new Bundle();
							bundle.putInt("from", 2);
							ActivityUtil.startActivity(BoxPwdAuthActivity.this, BoxProtectActivity.class, bundle);
						} else {
							ActivityUtil.startActivity(BoxPwdAuthActivity.this, BoxContentActivity.class, null);
						}

						// Called only after a match; a wrong password keeps the screen open for
						// another try.
						releaseResources();
					} else {
						// 密码验证出错
						inputTipText.setText(R.string.box_auth_password_error);
						inputTipText.setTextColor(getResources().getColor(R.color.red));
						pwdLayout.startAnimation(shakeAnimation);
						shakeAnimation.setAnimationListener(new AnimationListener() {

							@Override
							public void onAnimationStart(Animation arg0) {

							}

							@Override
							public void onAnimationRepeat(Animation arg0) {

							}

							@Override
							public void onAnimationEnd(Animation arg0) {

								inputTipText.setText(R.string.box_auth_password_tip);
								inputTipText.setTextColor(getResources().getColor(R.color.black));

								// All four indicators and the typed digits are cleared only after
								// the shake ends, so the last wrong digit stays visible while it
								// runs.
								boxViews[0].setBackgroundResource(R.drawable.box_1);
								boxViews[1].setBackgroundResource(R.drawable.box_1);
								boxViews[2].setBackgroundResource(R.drawable.box_1);
								boxViews[3].setBackgroundResource(R.drawable.box_1);
								inputPwd = "";
							}
						});
					}
				}
			}
		});
		numberKeyboard.show();
	}

	/**
	 * Stops scanning and the lockout timer, drops the EventBus registration and finishes; nulling
	 * fingerprintHelper makes the delayed retries skip.
	 */
	private void releaseResources() {

		if (fingerprintHelper != null) {
			// 结束扫描
			fingerprintHelper.release();
			fingerprintHelper = null;
		}

		// Nulling the field makes any already-queued tick fail its timer check and exit.
		if (timer != null) {

			timer.cancel();
			timer = null;
		}

		EventBus.getInstance().unregister(BoxPwdAuthActivity.this);
		ActivityUtil.finishActivity(BoxPwdAuthActivity.this);
	}

	@Override
	public void onBackPressed() {
		// Back goes through onConfirm so callers in result modes receive RESULT_CANCELED.
		onConfirm();
	}

	@Override
	public void onEvent(int requestId, int responseId, int what, Object obj) {
		switch (requestId) {

		// 当前app应用退出前台
		case 108:

			// Event 108 comes from onStop of this or another box screen when the app leaves the
			// foreground.
			releaseResources();
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		paused = false;
	}

	@Override
	protected void onPause() {
		super.onPause();
		paused = true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onStop() {
		super.onStop();

		paused = true;
		// When the app is no longer in the foreground the screen closes, then 108 is posted so
		// other registered screens close too; this one has already unregistered.
		if (!ForegroundChecker.isAppForeground(this.getApplicationContext(), this.getPackageName())) {
			Logger.logError("tag", "2222222222222");
			releaseResources();
			EventBus.getInstance().post(108, 0, 0, null);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Request 1 is the nested password check launched when a fingerprint matches in binding
		// mode; success stores the binding flag, posts 115, then continues as the from value
		// directs.
		if (requestCode == 1) {

			if (resultCode == RESULT_OK) {

				SettingsStore.getInstance().putBoolean("boxFingerHasSet", true);
				EventBus.getInstance().post(115, 0, 0, null);
				if (from == 1) {
					ActivityUtil.startActivity(BoxPwdAuthActivity.this, BoxContentActivity.class, null);
					releaseResources();
				} else if (from == 4) {
					Bundle bundle = new Bundle();
					bundle.putInt("from", 2);
					ActivityUtil.startActivity(BoxPwdAuthActivity.this, BoxPwdSetActivity.class, bundle);
					releaseResources();
				} else if (from == 5) {
					Bundle bundle = new Bundle();
					bundle.putInt("from", 2);
					ActivityUtil.startActivity(BoxPwdAuthActivity.this, BoxProtectActivity.class, bundle);
					releaseResources();
				} else if (from == 6) {
					setResult(RESULT_OK);
					releaseResources();
				}
			}

		} else if (requestCode == 2) {

			// Request 2 is the password reset from the forgot-password dialog; only from 1 goes on
			// to the box contents.
			if (resultCode == RESULT_OK) {
				if (from == 1) {
					ActivityUtil.startActivity(BoxPwdAuthActivity.this, BoxContentActivity.class, null);
				}
				releaseResources();
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	// 指纹解锁回调
	class FingerprintCallback implements FingerprintHelper.FingerprintListener {

		@Override
		public void onSuccess() {

			// In binding mode a match still needs the password, so a nested auth screen is opened
			// instead of unlocking.
			if (hasSetFinger) {
				fingerDialog.cancelDialog();
				Bundle bundle = new Bundle();
				bundle.putInt("from", 2);
				ActivityUtil.startActivityForResult(BoxPwdAuthActivity.this, BoxPwdAuthActivity.class, 1, bundle);
			} else {

				// Same routing as a correct typed password, except that from 2 and 3 never reach
				// here because fingerprint is off for them.
				if (from == 4) {
					Bundle bundle = new Bundle();
					bundle.putInt("from", 2);
					ActivityUtil.startActivity(BoxPwdAuthActivity.this, BoxPwdSetActivity.class, bundle);
				} else if (from == 5) {
					Bundle bundle = new Bundle();
					bundle.putInt("from", 2);
					ActivityUtil.startActivity(BoxPwdAuthActivity.this, BoxProtectActivity.class, bundle);
				} else if (from == 6) {
					setResult(RESULT_OK);
				} else {
					ActivityUtil.startActivity(BoxPwdAuthActivity.this, BoxContentActivity.class, null);
				}
				releaseResources();
			}
		}

		@Override
		public void onFailed(int errorCode) {

			// In binding mode the failure is shown in the dialog; otherwise listening restarts
			// after one second if the helper has not been released.
			if (hasSetFinger) {
				showFingerprintError();
			} else {

				handler.postDelayed(new Runnable() {

					@Override
					public void run() {
						if (fingerprintHelper != null) {
							fingerprintHelper.startListening();
						}
					}
				}, 1000);
			}
		}

		@Override
		public void onError(int errorCode) {

			// Any error starts a 60-second lockout, shown by onStateChanged.
			if (hasSetFinger) {
				fingerDialog.cancelDialog();
			}

			countdown = 60;
			onStateChanged(countdown);
		}
	};

	/**
	 * Shows "error" in red for one second, then restores the prompt and listens again, but only
	 * while the fingerprint dialog stays open.
	 */
	public void showFingerprintError() {

		if (isFinishing()) {
			// 正在关闭时不更新界面
			return;
		}

		if (paused) {
			// app进入后台不用显示
			return;
		}

		if (fingerDialog != null && fingerDialog.isShowing()) {

			fingerDialog.setContentTextColor(getResources().getColor(R.color.red));
			fingerDialog.setContent("指纹验证错误");
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (fingerDialog != null && fingerDialog.isShowing()) {

						fingerDialog.setContentTextRes(R.string.box_set_verify_already_finger);
						fingerDialog.setContentTextColor(getResources().getColor(R.color.black));
						fingerprintHelper.startListening();
					}
				}
			}, 1000);
		}
	}

	private void hideKeyboard(EditText mEditText) {
		InputMethodManager imm = (InputMethodManager) getApplicationContext()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// The hide request is sent only while the input method reports itself active.
		if (imm.isActive()) {
			imm.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
		}
	}

	@Override
	public void onConfirm() {

		// Only modes that were started for a result report RESULT_CANCELED; the rest just close.
		if (from == 2 || from == 3 || from == 6) {
			setResult(RESULT_CANCELED);
		}

		releaseResources();
	}

	/**
	 * 处理指纹锁定倒计时消息
	 */
	@Override
	public boolean handleMessage(Message msg) {

		// arg1 is the seconds left; at 0 listening restarts only outside binding mode, since
		// binding waits for a tap, and the dialog is closed. Returning false leaves the message
		// unconsumed.
		if (msg.what == 1) {

			// 倒计时结束后重新开始指纹监听
			if (msg.arg1 < 1 && !hasSetFinger) {
				if (fingerprintHelper != null) {
					fingerprintHelper.startListening();
				}
			}

			if (pwdErrorDialog != null && pwdErrorDialog.isShowing()) {

				if (msg.arg1 < 1) {
					// 清除倒计时dialog
					pwdErrorDialog.cancelDialog();
				} else {

					pwdErrorDialog.setContent("指纹验证多次错误，请" + msg.arg1 + "秒后再尝试。");
				}
			}
		}

		return false;
	}
}
