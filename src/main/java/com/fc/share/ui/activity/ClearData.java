/*
 * Lets the user wipe the app's own data directory, the lock box directory, or both, deleting them
 * on a worker thread behind a loading dialog. Two layouts share the screen: the option list, with
 * its two check rows and clear button, and a four-digit password screen driven by a NumKeyboard.
 * Choosing the lock box sends the clear button through the password screen, and the MD5 digest of
 * the typed code must equal the stored box password before clearData runs. The worker thread
 * reports completion through handler; handleMessage then resets settings if app data was chosen,
 * shows a toast and finishes the activity.
 */
package com.fc.share.ui.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fc.share.base.BaseActivity;
import com.fc.share.data.AppState;
import com.fc.share.ui.activity.box.LockBoxStorage;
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
import com.fc.share.util.ToastUtil;
import com.feiniaokc.fc.R;

import java.io.File;

/**
 * Clears the app data and/or the encrypted box
 *
 */
public class ClearData extends BaseActivity implements Handler.Callback, OnConfirmListener{

	/**
	 * Created in initViews with this activity as its callback; it carries the completion message
	 * from the clearing thread back to handleMessage on the thread that created it.
	 */
	private Handler handler;

	private LinearLayout clearLayout;//清除界面
	private LinearLayout verifyLayout;//密码验证界面

	private FrameLayout clearDataLayout;
	private FrameLayout clearBoxLayout;
	private ViewTitle viewTitle;
	private ImageView check1View;
	private ImageView check2View;
	private boolean check1Selected;// whether clearing the app data is checked
	private boolean check2Selected;// whether clearing the box is checked
	private Button clearButton;
	/**
	 * The four password indicator images; box i shows the filled drawable once i+1 digits have
	 * been entered.
	 */
	private ImageView[] pwdBoxes;

	private TextView inputTip;//密码输入提示
	private LinearLayout pwdLayout;//密码输入区域
	private Animation shakeAnim;//晃动动画
	private DialogController loadingDialog2;//加载对话框
	private NumKeyboard keypad;
	/**
	 * Holds 0 to 4 digits; the keyboard callback appends one character per key and backspace
	 * removes the last one.
	 */
	private String inputPwd = "";//记录当前的输入密码
	/**
	 * Value from ShareUtil.getBoxPassword, compared against the MD5 of the typed code; when it is
	 * empty the box option is hidden.
	 */
	private String savedPassword;

	private void initViews2() {
		
		clearLayout = (LinearLayout) findViewById(R.id.clearLL);
		verifyLayout = (LinearLayout) findViewById(R.id.verifyPwd);
		// The password screen starts hidden and is revealed only by the clear button while the box
		// option is checked.
		verifyLayout.setVisibility(View.INVISIBLE);
		pwdBoxes = new ImageView[4];
		pwdBoxes[0] = (ImageView) findViewById(R.id.box1);
		pwdBoxes[1] = (ImageView) findViewById(R.id.box2);
		pwdBoxes[2] = (ImageView) findViewById(R.id.box3);
		pwdBoxes[3] = (ImageView) findViewById(R.id.box4);
		pwdLayout = (LinearLayout) findViewById(R.id.pwdLL);
		inputTip = (TextView) findViewById(R.id.inputTip);

		/**管理空间*/
		viewTitle = (ViewTitle) findViewById(R.id.viewTitle);
		viewTitle.setTitleText(this, "管理空间");
		check1View = (ImageView) findViewById(R.id.check1);		
		check2View = (ImageView) findViewById(R.id.check2);
		clearDataLayout = (FrameLayout) findViewById(R.id.clear_data);
		clearBoxLayout = (FrameLayout) findViewById(R.id.clear_box_data);
		clearButton = (Button) findViewById(R.id.clear);

		// Each check row toggles its own flag and keeps the clear button clickable exactly while
		// at least one flag is set; unchecking one row looks at the other flag before disabling
		// the button.
		clearDataLayout.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {

				if(!check1Selected) {
					check1Selected = true;
					check1View.setImageResource(R.drawable.select_2);
					clearButton.setClickable(true);
					clearButton.setBackgroundResource(R.drawable.selector_box_bg_finish);
				}else {
					check1Selected = false;
					check1View.setImageResource(R.drawable.select_1);
					if(!check2Selected) {
						clearButton.setClickable(false);
						clearButton.setBackgroundResource(R.drawable.shape_box_bg_finish_enable);
					}else {
						clearButton.setClickable(true);
						clearButton.setBackgroundResource(R.drawable.selector_box_bg_finish);
					}
				}
			}
		});

		clearBoxLayout.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {

				if(!check2Selected) {
					check2Selected = true;
					check2View.setImageResource(R.drawable.select_2);
					clearButton.setClickable(true);
					clearButton.setBackgroundResource(R.drawable.selector_box_bg_finish);

				}else {
					check2Selected = false;
					check2View.setImageResource(R.drawable.select_1);
					if(!check1Selected) {
						clearButton.setClickable(false);
						clearButton.setBackgroundResource(R.drawable.shape_box_bg_finish_enable);
					}else {
						clearButton.setClickable(true);
						clearButton.setBackgroundResource(R.drawable.selector_box_bg_finish);
					}
				}
			}
		});

		clearButton.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {

				Logger.logError("tag", "data clear");

				if (check2Selected) {//如果加密空间要清除，则先进行密码验证

					viewTitle.setTitleText(ClearData.this, "密码验证");
					clearLayout.setVisibility(View.INVISIBLE);
					verifyLayout.setVisibility(View.VISIBLE);
					// keypad is assigned further down in initViews2, but this listener only runs
					// on a click, after that method has finished.
					keypad.show();
				}else {//加密空间不要清除的话，则不需要密码验证
					clearData();
				}
			}
		});

		//初始化清除按钮状态，默认清除文件及记录不勾选，则按钮不可点击
		clearButton.setClickable(false);
		clearButton.setBackgroundResource(R.drawable.shape_box_bg_finish_enable);

		//创建键盘
		keypad = new NumKeyboard(this, new ActionCallback() {

			@Override
			public void onActionString(String nodeString) {
				//删除的时候不得到这里
				if (!TextUtils.isEmpty(inputPwd) && inputPwd.length() >= 4) {
					return;
				}

				// Digits are ignored once four are held, including during the shake after a wrong
				// code, because inputPwd is only emptied when that animation ends.
				inputPwd += nodeString;
				int pwdLength = inputPwd.length();
				// The new length picks the box to fill: typing the third digit gives length 3 and
				// fills pwdBoxes[2].
				pwdBoxes[pwdLength - 1].setBackgroundResource(R.drawable.box_2);

				if (pwdLength == 4) {//输入四位数字,验证是否为原加密密码

					// The MD5 of the four digits is compared with savedPassword; on a match the
					// option list returns and clearData runs with both flags as they are.
					if(ShareUtil.md5(inputPwd).equals(savedPassword)) {

						viewTitle.setTitleText(ClearData.this, "管理空间");
						verifyLayout.setVisibility(View.INVISIBLE);
						keypad.hide();
						clearLayout.setVisibility(View.VISIBLE);
						clearData();

					}else {//密码不正确

						inputTip.setText(R.string.box_auth_password_error); 
						inputTip.setTextColor(getResources().getColor(R.color.red));
						pwdLayout.startAnimation(shakeAnim);//抖动提示

						// The listener is attached to the shared shake animation each time a wrong
						// code is entered; when the shake ends, the tip and all four boxes are
						// reset and inputPwd is emptied so a fresh code can be typed.
						shakeAnim.setAnimationListener(new AnimationListener() {

							public void onAnimationStart(Animation animation) {
							}

							public void onAnimationRepeat(Animation animation) {
							}

							public void onAnimationEnd(Animation animation) {

								inputTip.setText(R.string.box_auth_password_tip);
								inputTip.setTextColor(getResources().getColor(R.color.black));
								pwdBoxes[0].setBackgroundResource(R.drawable.box_1);
								pwdBoxes[1].setBackgroundResource(R.drawable.box_1);
								pwdBoxes[2].setBackgroundResource(R.drawable.box_1);
								pwdBoxes[3].setBackgroundResource(R.drawable.box_1);
								inputPwd = "";
							}
						});
					}
				}
			}

			@Override
			public void onAction() {

				// Backspace with nothing typed does nothing, which also keeps pwdLength - 1 from
				// going below zero.
				if (TextUtils.isEmpty(inputPwd)) {
					return;
				}

				int pwdLength = inputPwd.length();
				// Clears the last filled box and drops the last digit: "123" clears pwdBoxes[2]
				// and leaves "12".
				pwdBoxes[pwdLength - 1].setBackgroundResource(R.drawable.box_1);
				inputPwd = inputPwd.substring(0, pwdLength - 1);	
			}

		});
	}

	private void initData() {

		savedPassword = ShareUtil.getBoxPassword();
		shakeAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.shake);//载入动画

		// Without a box password the box row is hidden, so check2Selected cannot be set and the
		// password screen never appears.
		if(TextUtils.isEmpty(savedPassword)) {//加密空间未开启
			clearBoxLayout.setVisibility(View.GONE);//加密空间不显示
		}
	}

	/* (non-Javadoc)
     * @see android.app.Activity#onBackPressed()
     */
    @Override
    public void onBackPressed() {
    	
    	// On the password screen, back only returns to the option list without clearing anything;
    	// otherwise it leaves the page.
    	if(verifyLayout.getVisibility() == View.VISIBLE) {
    		
    		viewTitle.setTitleText(ClearData.this, "管理空间");
    		verifyLayout.setVisibility(View.INVISIBLE);
			keypad.hide();
			clearLayout.setVisibility(View.VISIBLE);
    		
    	}else {
    		
    		exitPage();
    	}
    }
    
	private void showLoading2() {

		loadingDialog2 = new DialogController(this);
		loadingDialog2.show(14, new DialogCallback() {});
		loadingDialog2.startAnimation();
		// Back and outside touches cannot dismiss the dialog, so it stays up until handleMessage
		// closes it after the deletion thread finishes.
		loadingDialog2.setCancelable(false);
		loadingDialog2.setCanceledOnTouchOutside(false);
		loadingDialog2.showDialog();
	}
	
	private void exitPage() {
		
		ActivityUtil.finishActivity(this);
	}

	/**
	 * empty data
	 */
	private void clearData() {

		//加载框，等待处理
		showLoading2();
		
		// Deletion runs off the main thread and reads check1Selected and check2Selected as they
		// are when the thread runs.
		new Thread() {
			public void run() {
				
				if(check1Selected) {

					// The parent of getFilesDir() is the app's private data directory; every
					// top-level entry there is deleted except those whose names start with "lib".
					File filesDir = getFilesDir().getParentFile();

					File[] files = filesDir.listFiles();
					if(null != files && files.length > 0) {
						// Entries are visited from last to first; a null listing is treated like
						// an empty directory.
						int i = files.length - 1;
						for(; i > -1; i--) {
							if(!files[i].getName().startsWith("lib")) {
								Logger.logError("tag", "clear data :"+files[i].getPath());
								ShareUtil.deleteFile(files[i]);
							}else {
								Logger.logError("tag", "not clear data lib");
							}
						}
					}
				}
				
				if(check2Selected) {
					ShareUtil.deleteFile(LockBoxStorage.getLockBoxDir());
				}

				// Sent whether or not anything was deleted; message 1 is the only one
				// handleMessage acts on.
				handler.sendEmptyMessage(1);
			}
		}.start();
	}

	@Override
	public boolean handleMessage(Message msg) {

		if(msg.what == 1) {//清完了

			loadingDialog2.cancelDialog();

			if(check1Selected) {
				// Settings are cleared on the main thread, only when app data was chosen and after
				// the files are gone.
				SettingsStore.getInstance().clear();
			}
			
			ToastUtil.getInstance().show("清除完成", Toast.LENGTH_SHORT);
			
			exitPage();
		}

		return false;
	}
	
	/**
	 * Same as onBackPressed: from the password screen it returns to the option list, otherwise it
	 * finishes the activity.
	 */
	@Override
	public void onConfirm() {

		if(verifyLayout.getVisibility() == View.VISIBLE) {
    		
    		viewTitle.setTitleText(ClearData.this, "管理空间");
    		verifyLayout.setVisibility(View.INVISIBLE);
			keypad.hide();
			clearLayout.setVisibility(View.VISIBLE);
    		
    	}else {
    		
    		exitPage();
    	}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// Marks the app state as logged in before the base class setup runs.
		if(!AppState.loggedIn) {
			AppState.loggedIn = true;
		}

		super.onCreate(savedInstanceState);
	}

	@Override
	protected void initViews() {
		
		// The layout must be set before initViews2 looks up its views, and initData runs after
		// initViews2 because it hides clearBoxLayout.
		setContentView(R.layout.aty_cleardata);
		initViews2();
		initData();
		handler = new Handler(this);
	}
}
