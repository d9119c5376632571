package com.fc.share.ui.activity.box;

import android.Manifest;
import android.app.Activity;

import com.fc.share.AppStart;
import com.feiniaokc.fc.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BoxTest {

	private static void type(Activity a, String digits) {
		int[] ids = {R.id.num_0, R.id.num_1, R.id.num_2, R.id.num_3, R.id.num_4, R.id.num_5, R.id.num_6, R.id.num_7,
				R.id.num_8, R.id.num_9};
		for (char c : digits.toCharArray()) {
			a.findViewById(ids[c - '0']).performClick();
		}
	}

	@Test
	public void setAndUnlock() throws Exception {
		Activity main = AppStart.home();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		main.findViewById(R.id.main_box).performClick();
		Activity set = AppStart.next(3000);
		System.out.println("SET " + set);
		type(set, "1234");
		type(set, "1234");
		set.findViewById(R.id.finish).performClick();
		Activity protect = AppStart.next(3000);
		System.out.println("PROTECT " + protect);
		protect.findViewById(R.id.question).performClick();
		AppStart.run(300);
		android.widget.ListView list = (android.widget.ListView) org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.dialog_listView);
		System.out.println("LIST " + list.getAdapter().getCount());
		shadowOf(list).populateItems();
		list.getChildAt(2).findViewById(R.id.rl).performClick();
		AppStart.run(300);
		System.out.println("Q " + ((android.widget.TextView) protect.findViewById(R.id.question)).getText());
		((android.widget.EditText) protect.findViewById(R.id.answer)).setText("Paris");
		System.out.println("CLICKABLE " + protect.findViewById(R.id.finish).isClickable());
		protect.findViewById(R.id.finish).performClick();
		System.out.println("RESULT " + shadowOf(protect).getResultCode() + " " + protect.isFinishing());
		shadowOf(set).receiveResult(protect.getIntent(), shadowOf(protect).getResultCode(), null);
		Activity box = AppStart.next(5000);
		System.out.println("BOX " + box);
		AppStart.run(2000);
		com.fc.share.AppStart.print(box);
	}
}
