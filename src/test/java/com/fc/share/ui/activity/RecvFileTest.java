/*
 * Robolectric tests of the received-files screens opened from the home tiles. Files are written
 * straight into ShareUtil's save directories and a tile is tapped. texts then reads the list's
 * visible text to check names, sizes and buttons. Manage mode, selection and the delete dialog are
 * driven by clicks, and the files on disk are checked afterwards. Each test first runs
 * TransferRecordTest's per-test setup.
 */
package com.fc.share.ui.activity;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.fc.share.AppStart;
import com.fc.share.ui.activity.gallery.GalleryActivity;
import com.fc.share.ui.activity.transferrecord.TransferRecordTest;
import com.fc.share.util.ShareUtil;
import com.feiniaokc.fc.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RecvFileTest {

	@Before
	public void newProcess() throws Exception {
		// Runs TransferRecordTest's setup before each test in this class too.
		new TransferRecordTest().newProcess();
	}

	static File file(int type, String name, int size) throws Exception {
		// Writes size zero bytes into the save directory for type. The name may include a
		// subfolder, such as "trip/day1.txt", and that folder must already exist.
		File file = new File(ShareUtil.getSaveDir(type), name);
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(new byte[size]);
		}
		return file;
	}

	/** Every visible text under the view, in order. */
	static String texts(View view) {
		StringBuilder out = new StringBuilder();
		// Hidden views and their children add nothing, and views that are neither text nor groups
		// add nothing either. A TextView adds its text and a '|' even when the text is empty, so a
		// row reads like "one.txt|100B|".
		if (view.getVisibility() == View.VISIBLE) {
			if (view instanceof TextView) {
				out.append(((TextView) view).getText()).append('|');
			} else if (view instanceof ViewGroup) {
				ViewGroup group = (ViewGroup) view;
				for (int i = 0; i < group.getChildCount(); i++) {
					out.append(texts(group.getChildAt(i)));
				}
			}
		}
		return out.toString();
	}

	@Test
	public void receivedFilesListedAndTwoDeleted() throws Exception {
		Activity main = AppStart.home();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE,
				android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
		File one = file(1, "one.txt", 100);
		File two = file(1, "two.pdf", 2048);

		main.findViewById(R.id.ll_file).performClick();
		Activity recv = AppStart.next(3000);
		// One second of looper time lets the list load before it is read.
		AppStart.run(1000);
		ExpandableListView list = recv.findViewById(R.id.listViewFile);
		String shown = texts(list);
		// 100 bytes is shown as "100B", and 2048 bytes as "2.0KB".
		assertTrue(shown, shown.contains("one.txt|100B|"));
		assertTrue(shown, shown.contains("two.pdf|2.0KB|"));
		// Tapped outside manage mode, a file opens with another app.
		tap(list, "one.txt|");
		// The open request is the next started intent: a VIEW of type text/plain for one.txt.
		android.content.Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(android.content.Intent.ACTION_VIEW, open.getAction());
		assertEquals("text/plain", open.getType());

		recv.findViewById(R.id.manager).performClick();
		AppStart.run(300);
		// In manage mode, clicks the root of each visible row once, which selects every file row.
		// Rows without R.id.root are skipped.
		for (int i = 0; i < list.getChildCount(); i++) {
			View root = list.getChildAt(i).findViewById(R.id.root);
			if (root != null) {
				root.performClick();
				AppStart.run(100);
			}
		}
		// fileNumber counts the selection, which is both files.
		assertEquals("2", ((TextView) recv.findViewById(R.id.fileNumber)).getText().toString());
		recv.findViewById(R.id.delete).performClick();
		AppStart.run(300);
		// The right dialog button confirms the deletion. 1.5 s of looper time lets it finish
		// before the files are checked.
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_right).performClick();
		AppStart.run(1500);
		assertFalse(one.exists());
		assertFalse(two.exists());
		assertEquals("No files received yet|", texts(recv.findViewById(R.id.noData)));
	}

	/** An APK of an installed app (the app's own resources, at its installed version) offers Run. */
	@Test
	public void receivedAppOfInstalledVersionOffersRun() throws Exception {
		Activity main = AppStart.home();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE,
				android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// The APK goes into the save directory for type 2, the one the apps tile lists.
		java.nio.file.Files.copy(new File("target/resources.ap_").toPath(), new File(ShareUtil.getSaveDir(2), "fc.apk").toPath());
		main.findViewById(R.id.ll_app).performClick();
		Activity apps = AppStart.next(3000);
		AppStart.run(1000);
		String shown = texts(apps.findViewById(R.id.listViewFile));
		// Run is expected as the last visible text, after the file's name.
		assertTrue(shown, shown.contains("fc.apk|") && shown.endsWith("|Run|"));
	}

	/** Taps the visible row whose texts start with the given ones. */
	static void tap(ViewGroup list, String start) {
		// Uses the first visible row that matches, so a prefix like "one.txt|" also keeps
		// "one.txt.bak" from matching.
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			if (texts(row).startsWith(start)) {
				// Clicks the row's root when it has one, and its rl otherwise.
				row.findViewById(row.findViewById(R.id.root) != null ? R.id.root : R.id.rl).performClick();
				return;
			}
		}
		// The failure message lists every visible text, so a missing row can be seen.
		throw new AssertionError(start + " not in " + texts(list));
	}

	/**
	 * A tile lists only its type; a tile with nothing received says so and keeps manage off; a
	 * received folder opens in place and a file chosen there is deleted alone.
	 */
	@Test
	public void tilesByTypeEmptyTileAndFolder() throws Exception {
		Activity main = AppStart.home();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE,
				android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// readme.txt sits in the same directory as song.mp3 but must not be shown under music.
		file(4, "song.mp3", 10);
		file(4, "readme.txt", 10);
		file(3, "photo.jpg", 10);
		File trip = new File(ShareUtil.getSaveDir(1), "trip");
		trip.mkdirs();
		File day1 = file(1, "trip/day1.txt", 10);
		File day2 = file(1, "trip/day2.txt", 10);

		main.findViewById(R.id.ll_music).performClick();
		Activity music = AppStart.next(3000);
		AppStart.run(1000);
		// The title counts one file, the mp3 alone.
		assertEquals("收到音乐 (1)", ((TextView) music.findViewById(R.id.title_text)).getText().toString());
		String shown = texts(music.findViewById(R.id.listViewFile));
		assertTrue(shown, shown.contains("song.mp3|") && !shown.contains("readme.txt"));
		music.finish();

		main.findViewById(R.id.ll_video).performClick();
		Activity video = AppStart.next(3000);
		AppStart.run(1000);
		assertEquals("No files received yet|", texts(video.findViewById(R.id.noData)));
		// With nothing received, the manage button cannot be clicked.
		assertFalse(video.findViewById(R.id.manager).isClickable());
		video.finish();

		main.findViewById(R.id.ll_pic).performClick();
		Activity pictures = AppStart.next(3000);
		AppStart.run(1000);
		ViewGroup rows = pictures.findViewById(R.id.listViewFile);
		// Clicks the parent of each picture view. The first click starts the gallery, which is
		// checked below by class name.
		for (int i = 0; i < rows.getChildCount(); i++) {
			View picture = rows.getChildAt(i).findViewById(R.id.pic);
			if (picture != null) {
				((View) picture.getParent()).performClick();
			}
		}
		assertEquals(GalleryActivity.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
		pictures.finish();

		main.findViewById(R.id.ll_file).performClick();
		Activity files = AppStart.next(3000);
		AppStart.run(1000);
		// The folder row reads "trip|(2)|", its name followed by the count of its two files.
		tap(files.findViewById(R.id.listViewFile), "trip|(2)|");
		AppStart.run(1000);
		// The folder's files are listed inside viewFileDelete on the same screen, not in a new
		// one.
		ViewGroup folder = files.findViewById(R.id.viewFileDelete).findViewById(R.id.list);
		files.findViewById(R.id.manager).performClick();
		AppStart.run(300);
		tap(folder, "day1.txt|");
		AppStart.run(300);
		files.findViewById(R.id.delete).performClick();
		AppStart.run(300);
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_right).performClick();
		AppStart.run(1000);
		assertFalse(day1.exists());
		// Only the selected day1.txt is deleted. day2.txt stays on disk and stays in the list.
		assertTrue(day2.exists());
		shown = texts(folder);
		assertTrue(shown, shown.contains("day2.txt|") && !shown.contains("day1.txt"));
	}
}
