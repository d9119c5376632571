/*
 * Lets the user pick a security question from the questions string array and type an answer, then
 * stores the question and the MD5 of the answer in SettingsStore under boxPwdQuestion and
 * boxPwdAnswer. The int extra "from", read at launch, decides how the finish button ends the
 * screen. The activity registers with EventBus when its views are set up and unregisters before
 * each call to ActivityUtil.finishActivity. Event 108, posted from onStop when the app leaves the
 * foreground, is also handled here by closing the screen.
 */
package com.fc.share.ui.activity.box;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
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
import com.fc.share.util.ShareUtil;
import com.fc.share.util.ToastUtil;
import com.feiniaokc.fc.R;

public class BoxProtectActivity extends BaseActivity implements OnConfirmListener, EventListener {

	private ViewTitle titleView;
	private TextView questionText;
	private EditText answerEdit;
	private Button finishButton;

	/**
	 * Loaded once from resources; the same array fills the picker list, so a picked position
	 * indexes straight into it.
	 */
	private String[] questions;
	/**
	 * Starts at 0, so finishing without opening the picker still saves a valid question.
	 */
	private int selectedQuestionIndex;

	// 启动来源，决定完成后的处理方式
	private int fromType;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void initViews() {
		setContentView(R.layout.aty_box_secret_protect);
		Intent intent = getIntent();
		// A missing extra counts as 1, the mode that returns a result to the caller.
		fromType = intent.getIntExtra("from", 1);
		setupViews();
	}

	private void setupViews() {

		EventBus.getInstance().register(this);
		titleView = (ViewTitle) findViewById(R.id.viewTitle);
		titleView.setTitleRes(this, R.string.box_secret_protect_qustion_set);
		questions = getResources().getStringArray(R.array.questions);
		questionText = (TextView) findViewById(R.id.question);
		answerEdit = (EditText) findViewById(R.id.answer);
		selectedQuestionIndex = 0;
		questionText.setText(questions[0]);
		questionText.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				final DialogController dialog = new DialogController(BoxProtectActivity.this);
				// The position passed back is the row index of the list built from questions
				// below, so it is a valid index into that array.
				dialog.show(11, new DialogCallback() {
					@Override
					public void onItemSelected(int position) {
						super.onItemSelected(position);
						dialog.cancelDialog();
						selectedQuestionIndex = position;
						questionText.setText(questions[selectedQuestionIndex]);
					}

					@Override
					public void onCancel() {
						super.onCancel();
						dialog.cancelDialog();
					}
				});
				dialog.showStringList(questions);
				dialog.setCanceledOnTouchOutside(true);
				dialog.setCancelable(true);
				dialog.showDialog();
			}
		});
		finishButton = (Button) findViewById(R.id.finish);
		finishButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// 收起键盘
				ShareUtil.hideKeyboard(BoxProtectActivity.this, answerEdit);
				// Only the MD5 of the answer is kept; BoxPwdAuthActivity hashes the user's
				// forgot-password reply and compares it with boxPwdAnswer.
				SettingsStore.getInstance().putString("boxPwdQuestion", questions[selectedQuestionIndex]);
				SettingsStore.getInstance().putString("boxPwdAnswer", ShareUtil.md5(answerEdit.getText().toString()));

				// From 1 just reports RESULT_OK; from 2 also saves the protection together with
				// the current box password and shows a toast.
				if (fromType == 1) {
					setResult(RESULT_OK);
				} else if (fromType == 2) {
					ShareUtil.saveBoxPwdProtect(ShareUtil.getBoxPassword(),
							questions[selectedQuestionIndex], ShareUtil.md5(answerEdit.getText().toString()));
					ToastUtil.getInstance().show("密保问题设置成功", Toast.LENGTH_SHORT);
				} else {
					// Any other from value leaves the screen open and still registered; only the
					// two settings writes above take effect.
					return;
				}
				
				EventBus.getInstance().unregister(BoxProtectActivity.this);
				ActivityUtil.finishActivity(BoxProtectActivity.this);
			}
		});
		// The button starts unclickable and is enabled by the text watcher below once an answer
		// exists.
		finishButton.setBackgroundResource(R.drawable.shape_box_bg_finish_enable);
		finishButton.setClickable(false);
		answerEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

				String answer = answerEdit.getText().toString();
				// Any non-empty text, even a single space, enables the button; clearing the field
				// disables it again.
				if (!TextUtils.isEmpty(answer) && answer.length() > 0) {
					finishButton.setBackgroundResource(R.drawable.selector_box_bg_finish);
					finishButton.setClickable(true);
				} else {
					finishButton.setBackgroundResource(R.drawable.shape_box_bg_finish_enable);
					finishButton.setClickable(false);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
	}

	@Override
	public void onConfirm() {

		// Only a from 1 caller gets RESULT_CANCELED; other modes close with no result set.
		if (fromType == 1) {
			setResult(RESULT_CANCELED);
		}
		EventBus.getInstance().unregister(BoxProtectActivity.this);
		ActivityUtil.finishActivity(BoxProtectActivity.this);
	}

	@Override
	public void onBackPressed() {
		// Back goes through onConfirm so the EventBus registration is dropped before finishing.
		onConfirm();
	}

	@Override
	public void onEvent(int requestId, int responseId, int what, Object obj) {

		switch (requestId) {
		case 108:

			EventBus.getInstance().unregister(BoxProtectActivity.this);
			ActivityUtil.finishActivity(BoxProtectActivity.this);
			break;
		}

	}

	@Override
	protected void onStop() {
		super.onStop();

		// The activity unregisters before posting 108, so it does not receive its own event while
		// other listeners, such as BoxPwdAuthActivity, close themselves.
		if (!ForegroundChecker.isAppForeground(getApplicationContext(), this.getPackageName())) {
			EventBus.getInstance().unregister(BoxProtectActivity.this);
			ActivityUtil.finishActivity(BoxProtectActivity.this);
			EventBus.getInstance().post(108, 0, 0, null);
		}
	}

}
