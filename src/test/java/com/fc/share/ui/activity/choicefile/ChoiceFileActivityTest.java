package com.fc.share.ui.activity.choicefile;

import com.fc.share.AppReset;
import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.fc.share.AppStart;
import com.fc.share.data.AppState;
import com.fc.share.ui.activity.MainActivity;
import com.fc.share.util.AdManager;
import com.fc.share.util.ShareUtil;
import com.fc.share.ui.activity.gallery.GalleryActivity;
import com.fc.share.ui.activity.transfermoment.TransferDoorActivity;
import com.feiniaokc.fc.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A new user with a picture, a song, a video, a document and an app on the device opens "send" on
 * the home screen and picks files on each page of ChoiceFileActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class ChoiceFileActivityTest {
	private File sd;
	private String picture, pdf;
	private ChoiceFileActivity choice;
	private MainActivity home;

	@Before
	public void setUp() throws Exception {
		// The settings singleton keeps the Application of the test before; each test is a new start.
		AppReset.reset();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
		MediaRows.install();
		sd = new File(ShareUtil.getStorageRoots()[0]); // the phone storage the files page lists
		picture = MediaRows.file(new File(sd, "DCIM/Camera"), "a.jpg", 10);
		insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Images.Media.DATA, picture,
				MediaStore.Images.Media.DISPLAY_NAME, "a.jpg", MediaStore.Images.Media.DATE_TAKEN, 1700000000000L,
				MediaStore.Images.Media.BUCKET_DISPLAY_NAME, "Camera");
		insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Images.Media.DATA,
				MediaRows.file(new File(sd, "DCIM/Camera"), "b.jpg", 10), MediaStore.Images.Media.DISPLAY_NAME, "b.jpg",
				MediaStore.Images.Media.DATE_TAKEN, 1700000001000L, MediaStore.Images.Media.BUCKET_DISPLAY_NAME, "Camera");
		insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.Audio.Media.DATA,
				MediaRows.file(new File(sd, "Music"), "s.mp3", 20), MediaStore.Audio.Media.DISPLAY_NAME, "s.mp3",
				MediaStore.Audio.Media.ARTIST, "me");
		insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, MediaStore.Video.Media.DATA,
				MediaRows.file(new File(sd, "Movies"), "m.mp4", 30), MediaStore.Video.Media.DISPLAY_NAME, "m.mp4",
				MediaStore.Video.Media.DURATION, 5000, MediaStore.Video.Media.BUCKET_DISPLAY_NAME, "Movies");
		pdf = MediaRows.file(new File(sd, "Documents"), "r.pdf", 40);
		insert(MediaStore.Files.getContentUri("external"), MediaStore.Files.FileColumns.DATA, pdf,
				MediaStore.Files.FileColumns.SIZE, 40);
		PackageInfo app = new PackageInfo();
		app.packageName = "org.example.notes";
		app.applicationInfo = new ApplicationInfo();
		app.applicationInfo.packageName = app.packageName;
		app.applicationInfo.name = "Notes";
		app.applicationInfo.sourceDir = MediaRows.file(new File(sd, "apps"), "notes.apk", 50);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(app);

		home = AppStart.home();
		home.findViewById(R.id.send).performClick();
		choice = (ChoiceFileActivity) AppStart.next(3000);
		AppStart.run(500);
	}

	public static void insert(Uri uri, Object... pairs) {
		ContentValues values = new ContentValues();
		for (int i = 0; i < pairs.length; i += 2) {
			values.put((String) pairs[i], pairs[i + 1].toString());
		}
		RuntimeEnvironment.getApplication().getContentResolver().insert(uri, values);
	}

	/** Taps a tab of the pager title (1 files, 2 apps, 3 pictures, 4 videos, 5 music) and returns its page. */
	private View tab(int id, Class<? extends View> page) throws InterruptedException {
		choice.findViewById(id).performClick();
		AppStart.run(800);
		ViewPager pager = choice.findViewById(R.id.viewPager);
		for (int i = 0; i < pager.getChildCount(); i++) {
			if (page.isInstance(pager.getChildAt(i))) {
				return pager.getChildAt(i);
			}
		}
		throw new AssertionError("no page " + page);
	}

	/** The shown TextView with this text under root, or null. */
	public static TextView text(View root, String text) {
		if (root.getVisibility() != View.VISIBLE) {
			return null;
		}
		if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
			return (TextView) root;
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				TextView found = text(((ViewGroup) root).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** The row (the ancestor with this id) that shows the text. */
	private static View row(View root, String text, int id) {
		View view = text(root, text);
		assertNotNull(text + " is listed", view);
		while (view.getId() != id) {
			view = (View) view.getParent();
		}
		return view;
	}

	private String count() {
		return ((TextView) choice.findViewById(R.id.fileCount)).getText().toString();
	}

	@Test
	public void filesPageListsDocumentsFromMediaStore() throws Exception {
		View page = tab(R.id.page_title_item_1, ViewPageFile.class);
		assertEquals("1", ((TextView) page.findViewById(R.id.category_doc)).getText().toString());
		page.findViewById(R.id.rl_doc).performClick();
		AppStart.run(300);
		row(page, "r.pdf", R.id.rl).performClick();
		assertEquals("Chosen (1)", count());
		assertEquals(pdf, AppState.shareDataSet.uploadItems.get(0).path);
	}

	/** A checked file in the sibling folder "Documents2" stays checked: it is not inside "Documents". */
	@Test
	public void checkingAFolderReplacesItsCheckedChildren() throws Exception {
		String sibling = MediaRows.file(new File(sd, "Documents2"), "s.txt", 5);
		View page = tab(R.id.page_title_item_1, ViewPageFile.class);
		((ViewGroup) page.findViewById(R.id.rootPath)).getChildAt(2).findViewById(R.id.rl).performClick();
		AppStart.run(500);
		for (String[] folder : new String[][] { { "Documents2", "s.txt" }, { "Documents", "r.pdf" } }) {
			row(page, folder[0], R.id.rl).performClick(); // enters the folder
			AppStart.run(500);
			row(page, folder[1], R.id.rl).performClick();
			choice.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			AppStart.run(500);
		}
		assertEquals("Chosen (2)", count());
		row(page, "Documents", R.id.rl).findViewById(R.id.checkRL).performClick();
		assertEquals("Chosen (2)", count());
		assertEquals(2, AppState.shareDataSet.boxItems.size());
		assertEquals(sibling, AppState.shareDataSet.boxItems.get(0).path);
		assertEquals(new File(sd, "Documents").getPath(), AppState.shareDataSet.boxItems.get(1).path);
	}

	@Test
	public void appsPageListsInstalledApps() throws Exception {
		View page = tab(R.id.page_title_item_2, ViewPageApp.class);
		((View) text(page, "Notes").getParent()).performClick();
		assertEquals("Chosen (1)", count());
		assertTrue(AppState.shareDataSet.categories.get(0).path.endsWith("notes.apk"));
	}

	@Test
	public void picturesPageChecksADayAndTheGalleryReturnsItsChecks() throws Exception {
		View page = tab(R.id.page_title_item_3, ViewPagePicture.class);
		View day = text(page, "2023年11月14日 (2)");
		assertNotNull(day);
		((View) day.getParent()).findViewById(R.id.checkClick).performClick();
		assertEquals("Chosen (2)", count());

		// Newest first: b.jpg, then a.jpg in the second cell of the day's row.
		ViewGroup cells = (ViewGroup) page.findViewById(R.id.check).getParent().getParent();
		cells.getChildAt(1).performLongClick();
		ShadowActivity.IntentForResult opened = shadowOf(choice).getNextStartedActivityForResult();
		assertEquals(GalleryActivity.class.getName(), opened.intent.getComponent().getClassName());
		Activity gallery = Robolectric.buildActivity(GalleryActivity.class, opened.intent).setup().get();
		assertEquals("a.jpg", ((TextView) gallery.findViewById(R.id.title_text)).getText().toString());
		AdapterView<?> thumbs = gallery.findViewById(R.id.listView);
		thumbs.performItemClick(thumbs.getChildAt(0), 0, 0); // the strip turns to b.jpg
		AppStart.run(300);
		assertEquals("b.jpg", ((TextView) gallery.findViewById(R.id.title_text)).getText().toString());
		gallery.findViewById(R.id.title_check).performClick(); // unchecks b.jpg
		gallery.onBackPressed();
		shadowOf(choice).receiveResult(opened.intent, shadowOf(gallery).getResultCode(),
				shadowOf(gallery).getResultIntent());
		assertEquals("Chosen (1)", count());
		assertEquals(1, AppState.shareDataSet.groups.size());
		assertEquals("a.jpg", AppState.shareDataSet.groups.get(0).name);
	}

	@Test
	public void musicPageListsSongsByFolder() throws Exception {
		View page = tab(R.id.page_title_item_5, ViewPageMusic.class);
		assertNotNull(text(page, "Music (1)"));
		row(page, "s.mp3", R.id.rl).performClick();
		assertEquals("Chosen (1)", count());
		assertEquals("s.mp3", AppState.shareDataSet.sets.get(0).name);
	}

	/** Two videos at the storage root have no folder name: they are listed too. */
	@Test
	public void videoPageListsVideosByFolder() throws Exception {
		for (String name : new String[] { "n1.mp4", "n2.mp4" }) {
			insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, MediaStore.Video.Media.DATA, MediaRows.file(sd, name, 30),
					MediaStore.Video.Media.DISPLAY_NAME, name, MediaStore.Video.Media.DURATION, 5000);
		}
		View page = tab(R.id.page_title_item_4, ViewPageVideo.class);
		assertNotNull(text(page, "Movies (1)"));
		assertNotNull(text(page, "n1.mp4"));
		assertNotNull(text(page, "n2.mp4"));
		row(page, "m.mp4", R.id.rl).performClick();
		assertEquals("Chosen (1)", count());
		assertEquals("m.mp4", AppState.shareDataSet.bundles.get(0).name);
	}

	@Test
	public void summaryListsTheChoiceAndRemovesAnEntry() throws Exception {
		View apps = tab(R.id.page_title_item_2, ViewPageApp.class);
		((View) text(apps, "Notes").getParent()).performClick();
		View files = tab(R.id.page_title_item_1, ViewPageFile.class);
		files.findViewById(R.id.rl_doc).performClick();
		AppStart.run(300);
		View pdfRow = row(files, "r.pdf", R.id.rl);
		pdfRow.performClick();
		View music = tab(R.id.page_title_item_5, ViewPageMusic.class);
		row(music, "s.mp3", R.id.rl).performClick();
		assertEquals("Chosen (3)", count());

		choice.findViewById(R.id.fileCount).performClick();
		AppStart.run(500);
		Dialog summary = ShadowDialog.getLatestDialog();
		ListView list = summary.findViewById(R.id.dialog_listView);
		ArrayList<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			names.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.name)).getText().toString());
		}
		assertEquals(Arrays.asList("Notes", "r.pdf", "s.mp3"), names);

		list.getAdapter().getView(1, null, list).findViewById(R.id.deleteRL).performClick();
		AppStart.run(100);
		assertEquals("Chosen (2)", count());
		assertEquals(2, list.getAdapter().getCount());
		assertTrue(AppState.shareDataSet.uploadItems.isEmpty());
		assertEquals(View.INVISIBLE, pdfRow.findViewById(R.id.checkRL).getVisibility());

		summary.findViewById(R.id.dialog_btn_righttop).performClick();
		assertEquals("Chosen (0)", count());
		assertFalse(summary.isShowing());
	}

	@Test
	public void sendWithNothingChosenIsRefusedInTheTransferRoom() throws Exception {
		Intent intent = new Intent(choice, ChoiceFileActivity.class).putExtra("from", "transferDoor");
		ChoiceFileActivity fromRoom = Robolectric.buildActivity(ChoiceFileActivity.class, intent).setup().get();
		AppStart.run(300);
		fromRoom.findViewById(R.id.send).performClick();
		AppStart.run(100);
		assertTrue(text(ShadowToast.getLatestToast().getView(), "请先选择文件") != null);
		Intent next;
		while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
			assertFalse(TransferDoorActivity.class.getName().equals(next.getComponent().getClassName()));
		}
		assertNull(shadowOf(fromRoom).getNextStartedActivity());
	}

	@Test
	public void backLeavesTheChoiceForTheHomeScreen() throws Exception {
		View files = tab(R.id.page_title_item_1, ViewPageFile.class);
		files.findViewById(R.id.rl_doc).performClick();
		AppStart.run(300);
		choice.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertFalse(choice.isFinishing()); // the first Back leaves the documents list
		choice.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(choice.isFinishing());
		assertFalse(home.isFinishing());
		assertNull(AppState.shareDataSet);
	}

	@Test
	public void theAdGateWithNoAdStillOpensTheChoice() throws Exception {
		AdManager ads = AdManager.getInstance();
		ads.fileAdEnabled = 1; // as the backend's config turns the gate on
		ads.fileAdMaxCount = 3;
		try {
			home.findViewById(R.id.send).performClick();
			ChoiceFileActivity gated = (ChoiceFileActivity) AppStart.next(3000);
			AppStart.run(500);
			Dialog prompt = ShadowDialog.getLatestDialog();
			assertTrue(prompt.isShowing());
			prompt.findViewById(R.id.dialog_btn).performClick();
			AppStart.run(300);
			assertFalse(prompt.isShowing());
			ViewPager pager = gated.findViewById(R.id.viewPager);
			assertEquals(1, pager.getCurrentItem());
			assertNotNull(text(pager, "Notes")); // the apps page loaded on the no-ad path
		} finally {
			ads.fileAdEnabled = 0;
		}
	}
}
