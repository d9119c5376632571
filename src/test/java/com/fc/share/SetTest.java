/*
 * Opens SetActivity from the drawer and checks that each choice lands in SettingsStore and in what
 * reads it. The home screen is made on the first openSettings call and reused, so reopening
 * settings in one test goes through the same drawer. leave presses back, which must finish the
 * screen, and the tests read the store only after leaving.
 */
package com.fc.share;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.TextView;

import com.fc.share.download.ReceiveFileSocket;
import com.fc.share.ui.activity.MainActivity;
import com.fc.share.ui.activity.navigation.SetActivity;
import com.fc.share.util.SettingsStore;
import com.fc.share.util.ShareUtil;
import com.feiniaokc.fc.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** SetActivity from the drawer: storage path, switches, clear cache. */
@RunWith(RobolectricTestRunner.class)
public class SetTest {

	/**
	 * SWITCHES and KEYS are parallel: the switch at index i writes the key at index i.
	 */
	private static final int[] SWITCHES = {R.id.settings_connect_button, R.id.settings_sharenet_button,
			R.id.settings_showSysApp_button, R.id.settings_showHideFile_button, R.id.settings_autoUpdate_button};
	/** The keys their readers (connect confirm, mobile data prompt, app and file pages, peer update) read. */
	private static final String[] KEYS = {"set_connect_confirm", "set_share_mobilenet", "set_show_sysapp",
			"set_show_hidefile", "set_auto_update"};

	private MainActivity main;

	@Before
	public void fresh() throws Exception {
		AppReset.reset();
	}

	private SetActivity openSettings() throws Exception {
		// home() runs the whole start, so it is done once per test and main is kept.
		if (main == null) {
			main = AppStart.home();
		}
		main.findViewById(R.id.main_set).performClick();
		return (SetActivity) AppStart.next(1000);
	}

	private static void leave(SetActivity set) {
		set.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(set.isFinishing());
	}

	@Test
	public void chosenStoragePathTakesTheNextReceivedFile() throws Exception {
		// Taken before any choice, so the new root can be shown to differ from it.
		String before = SettingsStore.getInstance().getString("rootPath", "");
		SetActivity set = openSettings();
		set.findViewById(R.id.settings_storage).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		ListView list = dialog.findViewById(R.id.dialog_listView);
		// Robolectric lays out no list items on its own, and the first child can be clicked only
		// after this.
		shadowOf(list).populateItems();
		list.getChildAt(0).performClick();
		dialog.findViewById(R.id.dialog_btn).performClick();
		String shown = ((TextView) set.findViewById(R.id.settings_storage_path)).getText().toString();
		assertTrue(shown, shown.endsWith("/FeiNiao"));
		leave(set);

		String root = SettingsStore.getInstance().getString("rootPath", "");
		assertNotEquals(before, root);
		// The file is made in the cache dir as a part file, then moved as a received file would
		// be.
		File cache = new File(ShareUtil.getCacheDir(), "part");
		assertTrue(cache.createNewFile());
		// Type 1 puts the file under the chosen root's "files" folder, so "note.txt" ends at root
		// + "/files/note.txt".
		String saved = ReceiveFileSocket.moveFile(1, cache.getPath(), "note.txt", null);
		assertEquals(root + "/files/note.txt", saved);
		assertTrue(new File(saved).isFile());
	}

	@Test
	public void switchesKeepTheirStateWhenReopened() throws Exception {
		SetActivity set = openSettings();
		for (int id : SWITCHES) {
			set.findViewById(id).performClick();
		}
		leave(set);
		// One click on each switch turns the first four on and the last off.
		boolean[] expected = {true, true, true, true, false};
		for (int i = 0; i < KEYS.length; i++) {
			// Each default is the opposite of the expected value, so a key the screen never wrote
			// fails.
			assertEquals(KEYS[i], expected[i], SettingsStore.getInstance().getBoolean(KEYS[i], !expected[i]));
		}
		set = openSettings();
		for (int i = 0; i < SWITCHES.length; i++) {
			// The reopened screen must pick each switch's background from the stored value.
			assertEquals(expected[i] ? R.drawable.turn_on : R.drawable.turn_off,
					shadowOf(set.findViewById(SWITCHES[i]).getBackground()).getCreatedFromResId());
		}
	}

	@Test
	public void clearCacheKeepsOnlyTheHead() throws Exception {
		// A 20x20 head file is named from the head "cAB" stored below, so clearing the cache can
		// tell it apart.
		File head = new File(ShareUtil.getSdcardPath(), ShareUtil.getHeadFileName("cAB"));
		try (FileOutputStream out = new FileOutputStream(head)) {
			Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		SettingsStore.getInstance().putString("head", "cAB");
		File junk = new File(ShareUtil.getCacheDir(), "thumb.jpg");
		// A temporary picture in the sdcard path, which clearing the cache must also remove.
		File picture = new File(ShareUtil.getSdcardPath(), "temp_TMPIMG.jpg");
		assertTrue(junk.createNewFile() && picture.createNewFile());
		SetActivity set = openSettings();
		AppStart.run(300);
		set.findViewById(R.id.settings_cleancache).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_right).performClick();
		// The clearing runs after the confirm tap, and the checks wait 300 ms for it.
		AppStart.run(300);
		assertFalse(junk.exists());
		assertFalse(picture.exists());
		assertTrue(head.isFile());
	}
}
