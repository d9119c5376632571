package com.fc.share.ui.activity.box;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Field;

import com.fc.share.AppStart;
import com.fc.share.base.BaseActivity;
import com.fc.share.util.SettingsStore;
import com.fc.share.util.ShareUtil;
import com.feiniaokc.fc.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BoxTest {

	private static final int[] KEYS = {R.id.num_0, R.id.num_1, R.id.num_2, R.id.num_3, R.id.num_4, R.id.num_5,
			R.id.num_6, R.id.num_7, R.id.num_8, R.id.num_9};

	static Activity main;

	/** SettingsStore keeps the first test's Application (and its preferences) in a static: start afresh. */
	@Before
	public void freshStart() throws Exception {
		Field instance = SettingsStore.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		BaseActivity.activityStack.clear();
	}

	static void type(Activity a, String digits) {
		for (char c : digits.toCharArray()) {
			a.findViewById(KEYS[c - '0']).performClick();
		}
	}

	/** Taps the view as a user does: only a clickable one answers. */
	static void tap(Activity a, int id) {
		assertTrue(a.findViewById(id).isClickable());
		a.findViewById(id).performClick();
	}

	/** Home, drawer "lock box": a new user sets PIN 1234 and a security question; the empty box opens. */
	static Activity newBox(String pin, String answer) throws Exception {
		main = AppStart.home();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		main.findViewById(R.id.main_box).performClick();
		Activity set = AppStart.next(3000);
		type(set, pin);
		type(set, pin);
		tap(set, R.id.finish);
		Activity protect = AppStart.next(3000);
		protect.findViewById(R.id.question).performClick();
		ListView list = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_listView);
		shadowOf(list).populateItems();
		list.getChildAt(2).findViewById(R.id.rl).performClick();
		((EditText) protect.findViewById(R.id.answer)).setText(answer);
		tap(protect, R.id.finish);
		shadowOf(set).receiveResult(protect.getIntent(), shadowOf(protect).getResultCode(), null);
		Activity box = AppStart.next(3000);
		assertEquals(BoxContentActivity.class, box.getClass());
		AppStart.run(300);
		return box;
	}

	@Test
	public void setPinThenUnlock() throws Exception {
		Activity box = newBox("1234", "Paris");
		assertEquals(android.view.View.VISIBLE, box.findViewById(R.id.noData).getVisibility());
		assertTrue(box.isFinishing() == false);

		// Later, from the drawer again: the PIN screen, and the right PIN opens the box.
		main.findViewById(R.id.main_box).performClick();
		Activity auth = AppStart.next(3000);
		assertEquals(BoxPwdAuthActivity.class, auth.getClass());
		type(auth, "1234");
		assertEquals(BoxContentActivity.class, AppStart.next(3000).getClass());
	}

	@Test
	public void wrongPinRefusedAndAnswerResetsPin() throws Exception {
		newBox("1234", "Paris");
		main.findViewById(R.id.main_box).performClick();
		Activity auth = AppStart.next(3000);
		type(auth, "4321");
		assertEquals(auth.getString(R.string.box_auth_password_error),
				((TextView) auth.findViewById(R.id.inputTip)).getText().toString());
		assertNull(AppStart.next(1000));

		auth.findViewById(R.id.forgetPwd).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("What is your favourite film?",
				((TextView) dialog.findViewById(R.id.dialog_content)).getText().toString());
		((EditText) dialog.findViewById(R.id.dialog_edit)).setText("London");
		dialog.findViewById(R.id.dialog_btn_right).performClick();
		assertNull(AppStart.next(500));
		((EditText) dialog.findViewById(R.id.dialog_edit)).setText("Paris");
		dialog.findViewById(R.id.dialog_btn_right).performClick();
		Activity reset = AppStart.next(3000);
		assertEquals(BoxPwdSetActivity.class, reset.getClass());
		type(reset, "5678");
		type(reset, "5678");
		tap(reset, R.id.finish);
		assertEquals(ShareUtil.md5("5678"), ShareUtil.getBoxPassword());
		shadowOf(auth).receiveResult(reset.getIntent(), shadowOf(reset).getResultCode(), null);
		assertEquals(BoxContentActivity.class, AppStart.next(3000).getClass());
	}
}
