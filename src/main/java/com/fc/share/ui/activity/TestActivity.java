/*
 * Sets the shared logged-in flag when created, shows the clear-data layout, and has its clear
 * button start BoxPwdAuthActivity for a result. The request code is 1 and the "from" extra is 6.
 * onDestroy only logs.
 */
package com.fc.share.ui.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.fc.share.data.AppState;
import com.fc.share.ui.activity.box.BoxPwdAuthActivity;
import com.fc.share.util.ActivityUtil;
import com.fc.share.util.Logger;
import com.feiniaokc.fc.R;

/**
 * Screen with one clear button. Opening it sets AppState.loggedIn, as ClearData does, so that
 * BaseActivity lets BoxPwdAuthActivity open without MainActivity.
 */
public class TestActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The flag stays true after this screen is closed, because nothing here resets it.
		if(!AppState.loggedIn) {
			AppState.loggedIn = true;
		}

		setContentView(R.layout.aty_cleardata);
		Button clearBtn = (Button)findViewById(R.id.clear);
		clearBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Bundle bundle = new Bundle();
				bundle.putInt("from", 6);
				ActivityUtil.startActivityForResult(TestActivity.this, BoxPwdAuthActivity.class, 1, bundle);
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Logger.logError("tag", "TestActivity onDestroy");
	}
}
