/*
 * Robolectric tests of the app's first start. Each test begins from AppReset's state. One test
 * follows the agreement and login to the home screen and checks that every drawer and tile view is
 * visible. The other pauses and resumes the login screen during the splash and checks that home
 * starts exactly once.
 */
package com.fc.share;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.fc.share.ui.activity.MainActivity;
import com.fc.share.ui.activity.login.LoginActivity;
import com.feiniaokc.fc.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Before
	public void newProcess() throws Exception {
		// Each test starts from this reset state, so the agreement dialog is expected again on the
		// first start.
		AppReset.reset();
	}

	/** A first start shows the agreement; agreeing leads through login to the home screen and its drawer. */
	@Test
	public void agreementLeadsToHome() throws Exception {
		Activity main = AppStart.home();
		assertEquals(MainActivity.class, main.getClass());
		// The ids cover the home tiles and the drawer entries alike; each one must be present and
		// visible.
		for (int id : new int[] {R.id.record, R.id.send, R.id.receive, R.id.connecteIos, R.id.ll_file, R.id.ll_app,
				R.id.ll_pic, R.id.ll_music, R.id.ll_video, R.id.aty, R.id.userLL, R.id.main_webshare, R.id.main_msg,
				R.id.main_invite, R.id.main_box, R.id.main_help, R.id.main_set, R.id.main_about}) {
			assertEquals(View.VISIBLE, main.findViewById(id).getVisibility());
		}
	}

	/** Leaving the app and coming back during the splash, after agreeing, opens home once. */
	@Test
	public void pauseDuringTheSplashOpensHomeOnce() throws Exception {
		ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();
		// Runs the looper for 200 ms so the agreement dialog is showing before agreeTV is clicked.
		AppStart.run(200);
		ShadowDialog.getLatestDialog().findViewById(R.id.agreeTV).performClick();
		AppStart.run(600);
		// The pause and resume fall inside the splash wait, which is what could otherwise lead to
		// home being started a second time.
		login.pause().resume();
		Intent home = AppStart.started(10000);
		assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
		// A second started intent within five more seconds would mean home opened twice.
		assertNull(AppStart.started(5000));
	}
}
