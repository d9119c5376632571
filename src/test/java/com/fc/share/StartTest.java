package com.fc.share;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import com.fc.share.ui.activity.MainActivity;
import com.fc.share.ui.activity.login.LoginActivity;
import com.feiniaokc.fc.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	/** A first start shows the agreement; agreeing leads through login to the home screen and its drawer. */
	@Test
	public void agreementLeadsToHome() throws Exception {
		Robolectric.buildActivity(LoginActivity.class).setup();
		AppStart.run(200);
		Dialog agreement = ShadowDialog.getLatestDialog();
		assertTrue(agreement.isShowing());
		agreement.findViewById(R.id.agreeTV).performClick();

		Intent next = null;
		for (int i = 0; i < 100 && next == null; i++) {
			AppStart.run(100);
			next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		}
		assertNotNull(next);
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

		Activity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		for (int id : new int[] {R.id.record, R.id.send, R.id.receive, R.id.connecteIos, R.id.ll_file, R.id.ll_app,
				R.id.ll_pic, R.id.ll_music, R.id.ll_video, R.id.aty, R.id.userLL, R.id.main_webshare, R.id.main_msg,
				R.id.main_invite, R.id.main_box, R.id.main_help, R.id.main_set, R.id.main_about}) {
			assertEquals(View.VISIBLE, main.findViewById(id).getVisibility());
		}
	}
}
