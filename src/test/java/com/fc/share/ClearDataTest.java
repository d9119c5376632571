/*
 * Drives the ClearData screen and TestActivity directly, without the home screen opening them.
 * clearBoxWith builds a new ClearData on each call, ticks the lock box, taps clear, expects the
 * PIN pad to show and taps one digit button per PIN character. The first test puts one file in the
 * lock box directory and runs a wrong PIN, then the saved one.
 */
package com.fc.share;

import android.app.Activity;
import android.os.Environment;
import android.view.View;

import com.fc.share.ui.activity.ClearData;
import com.fc.share.ui.activity.TestActivity;
import com.fc.share.ui.activity.box.BoxPwdAuthActivity;
import com.fc.share.ui.activity.box.LockBoxStorage;
import com.fc.share.util.ShareUtil;
import com.feiniaokc.fc.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** ClearData, the screen the system's "manage space" opens: clearing the lock box takes the box PIN. */
@RunWith(RobolectricTestRunner.class)
public class ClearDataTest {

	@Before
	public void fresh() throws Exception {
		// Drops static singletons and screens held from an earlier test's Application.
		AppReset.reset();
	}

	/** Opens the screen, ticks the lock box, taps clear and types the PIN. */
	private static ClearData clearBoxWith(String pin) throws InterruptedException {
		ClearData screen = Robolectric.buildActivity(ClearData.class).setup().get();
		screen.findViewById(R.id.clear_box_data).performClick();
		screen.findViewById(R.id.clear).performClick();
		assertEquals(View.VISIBLE, screen.findViewById(R.id.verifyPwd).getVisibility());
		// digit - '0' picks the button: '5' gives index 5 and num_5; a character that is not a
		// digit falls outside the array and throws.
		for (char digit : pin.toCharArray()) {
			screen.findViewById(new int[] {R.id.num_0, R.id.num_1, R.id.num_2, R.id.num_3, R.id.num_4, R.id.num_5,
					R.id.num_6, R.id.num_7, R.id.num_8, R.id.num_9}[digit - '0']).performClick();
		}
		// Lets the PIN check and any deletion run on the looper before the caller looks.
		AppStart.run(500);
		return screen;
	}

	@Test
	public void rightPinEmptiesTheBoxWrongOneDoesNot() throws Exception {
		// With storage mounted, getLockBoxDir gives a non-empty path, as asserted below.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		AppStart.home();
		// The PIN is kept as its md5, the way the app saves it.
		ShareUtil.saveBoxPwd(ShareUtil.md5("2580"));
		String box = LockBoxStorage.getLockBoxDir();
		assertFalse(box.isEmpty());
		File hidden = new File(box, "hidden.jpg");
		assertTrue(hidden.createNewFile());

		// A wrong PIN leaves the file and keeps the screen open.
		ClearData screen = clearBoxWith("1234");
		assertTrue(hidden.exists());
		assertFalse(screen.isFinishing());

		screen = clearBoxWith("2580");
		assertFalse(hidden.exists());
		assertTrue(screen.isFinishing());
	}

	/** TestActivity opens the box PIN screen on its own, without the home screen before it. */
	@Test
	public void testScreenOpensTheBoxPinScreen() throws Exception {
		// Built alone, with no home screen or login before it.
		TestActivity screen = Robolectric.buildActivity(TestActivity.class).setup().get();
		screen.findViewById(R.id.clear).performClick();
		Activity pin = AppStart.next(1000);
		assertEquals(BoxPwdAuthActivity.class, pin.getClass());
		assertFalse(pin.isFinishing());
	}
}
