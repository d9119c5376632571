/*
 * Shows a screen whose single button restarts the Wi-Fi hotspot through WifiApManager, naming it
 * from the client's head name and encoded nick and using the stored hotspot password. The activity
 * passes itself as the ShareListener; onStarted finishes the page on code 0 and shows a toast
 * otherwise, and onConfirm unregisters the listener before finishing.
 */
package com.fc.share.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.Toast;

import com.fc.share.accesspoint.ShareListener;
import com.fc.share.accesspoint.WifiApManager;
import com.fc.share.base.BaseActivity;
import com.fc.share.data.AppState;
import com.fc.share.ui.view.OnConfirmListener;
import com.fc.share.ui.view.ViewTitle;
import com.fc.share.util.ActivityUtil;
import com.fc.share.util.SettingsStore;
import com.fc.share.util.ShareUtil;
import com.fc.share.util.ToastUtil;
import com.feiniaokc.fc.R;

/**
 * Receive permission
 *
 */
public class GetPermissionsActivity extends BaseActivity implements ShareListener, OnConfirmListener {
	
	private ViewTitle viewTitle;
	private Button setButton;//设置
	private String apPassword;
	private String accountKey;
	
	private void initViews3() {
		
		viewTitle = (ViewTitle) findViewById(R.id.viewTitle);
		viewTitle.setTitleText(this, "");
		setButton = (Button) findViewById(R.id.toSet);
	}
	
	private void initListeners() {

		setButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				
				//重启热点，创建热点名称和密码
				apPassword = SettingsStore.getInstance().getString("apPwd", "");
				// The hotspot name is "K", the head name, a dash, then the encoded nick: head name
				// "A" and encoded nick "xyz" give "KA-xyz".
				accountKey = "K" + AppState.clientInfo.headName + "-" + ShareUtil.encodeName(AppState.clientInfo.nick);
				// The password read from key "apPwd" is an empty string if it was never saved; the
				// outcome arrives later through onStarted.
				WifiApManager.getInstance().startHotspot(accountKey, apPassword, GetPermissionsActivity.this);
			}
		});

	}
	  
	@Override
	public void onConfirm() {

		WifiApManager.getInstance().removeListener(this);
		ActivityUtil.finishActivity(this);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onStateChanged(int state) {
		
	}

	@Override
	public void onStarted(int code, String ssid, String password) {

		// Only code 0 counts as success; any other code keeps the page open so the button can be
		// pressed again.
		if (code == 0) {
			onConfirm();
		}else {
			ToastUtil.getInstance().show("重启热点失败，请稍后重试", Toast.LENGTH_SHORT);
		}
	}

	@Override
	public void onStopped() {
		
	}

	@Override
	protected void initViews() {
		
		setContentView(R.layout.aty_getpermission);
		initViews3();
		initListeners();
	}
	
	@Override
	public void onBackPressed() {
		
		super.onBackPressed();
		onConfirm();
	}
	
}
