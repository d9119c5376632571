/*
 * Robolectric tests of the lock box reached from the home drawer. newBox walks a new user through
 * a PIN, a security question and an answer to the empty box, and keeps home in the static main for
 * later taps. Other tests cover unlocking with the PIN, a wrong PIN and the answer, a fingerprint,
 * and the settings screen, checking the saved md5 values. The media tests serve files through the
 * Pictures provider registered under MediaStore's authority, hide them, check that the box copies
 * differ from the originals, then delete and restore them. Robolectric does not hand an activity's
 * result back by itself, so results are passed on with receiveResult.
 */
package com.fc.share.ui.activity.box;

import com.fc.share.AppReset;
import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.hardware.fingerprint.FingerprintManager;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

import com.fc.share.AppStart;
import com.fc.share.data.EncryptInfoDao;
import com.fc.share.util.SettingsStore;
import com.fc.share.util.ShareUtil;
import com.feiniaokc.fc.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BoxTest {

	/**
	 * KEYS[d] is the on-screen key for digit d, which lets type index it with c - '0'.
	 */
	private static final int[] KEYS = {R.id.num_0, R.id.num_1, R.id.num_2, R.id.num_3, R.id.num_4, R.id.num_5,
			R.id.num_6, R.id.num_7, R.id.num_8, R.id.num_9};

	/**
	 * Set by newBox. It is static so tests can tap drawer entries again after newBox returns.
	 */
	static Activity main;

	/**
	 * SettingsStore keeps the first test's Application (and its preferences) in a static: each test starts afresh
	 * and leaves none behind for the next class.
	 */
	@Before
	@After
	public void freshStart() throws Exception {
		AppReset.reset();
	}

	public static void type(Activity a, String digits) {
		// Presses one key per digit, so "1234" presses num_1 to num_4. A non-digit character would
		// index outside KEYS.
		for (char c : digits.toCharArray()) {
			a.findViewById(KEYS[c - '0']).performClick();
		}
	}

	/** Taps the view as a user does: only a clickable one answers. */
	static void tap(Activity a, int id) {
		// Fails the test when the view is not clickable, instead of silently clicking a disabled
		// button.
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
		// The PIN is typed twice, as entry then confirmation, before finish is tapped.
		type(set, pin);
		type(set, pin);
		tap(set, R.id.finish);
		Activity protect = AppStart.next(3000);
		protect.findViewById(R.id.question).performClick();
		ListView list = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_listView);
		shadowOf(list).populateItems();
		// Picks the third question; wrongPinRefusedAndAnswerResetsPin shows its text as "What is
		// your favourite film?".
		list.getChildAt(2).findViewById(R.id.rl).performClick();
		((EditText) protect.findViewById(R.id.answer)).setText(answer);
		tap(protect, R.id.finish);
		// Passes the protect screen's result to the PIN screen, which then opens the box.
		shadowOf(set).receiveResult(protect.getIntent(), shadowOf(protect).getResultCode(), null);
		Activity box = AppStart.next(3000);
		assertEquals(BoxContentActivity.class, box.getClass());
		AppStart.run(300);
		return box;
	}

	@Test
	public void setPinThenUnlock() throws Exception {
		Activity box = newBox("1234", "Paris");
		// A new box has nothing in it, so the empty view shows.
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
		// A wrong PIN shows the error text and opens no screen within one second.
		assertNull(AppStart.next(1000));

		auth.findViewById(R.id.forgetPwd).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("What is your favourite film?",
				((TextView) dialog.findViewById(R.id.dialog_content)).getText().toString());
		((EditText) dialog.findViewById(R.id.dialog_edit)).setText("London");
		dialog.findViewById(R.id.dialog_btn_right).performClick();
		// A wrong answer opens nothing either; only the answer given in newBox leads to the reset
		// screen.
		assertNull(AppStart.next(500));
		((EditText) dialog.findViewById(R.id.dialog_edit)).setText("Paris");
		dialog.findViewById(R.id.dialog_btn_right).performClick();
		Activity reset = AppStart.next(3000);
		assertEquals(BoxPwdSetActivity.class, reset.getClass());
		type(reset, "5678");
		type(reset, "5678");
		tap(reset, R.id.finish);
		// The new PIN is stored as ShareUtil.md5 of its digits.
		assertEquals(ShareUtil.md5("5678"), ShareUtil.getBoxPassword());
		shadowOf(auth).receiveResult(reset.getIntent(), shadowOf(reset).getResultCode(), null);
		assertEquals(BoxContentActivity.class, AppStart.next(3000).getClass());
	}

	/** The phone's picture library: the rows of the files given, as MediaStore would list them. */
	public static class Pictures extends ContentProvider {
		/**
		 * Each media test sets this before registering the provider. It starts empty.
		 */
		static File[] files = {};

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Adds one row per file that still exists, so originals that were moved into the box
			// drop out of later queries.
			MatrixCursor cursor = new MatrixCursor(projection);
			for (int i = 0; i < files.length; i++) {
				if (!files[i].exists()) {
					continue;
				}
				Object[] row = new Object[projection.length];
				for (int c = 0; c < projection.length; c++) {
					String column = projection[c];
					// Columns are filled by name: path, file name, the "Camera" bucket, a fixed
					// DATE_TAKEN, the real length, a 5000 ms duration and image/jpeg. Any other
					// column gets i + 1, so the first file gets 1 and the second gets 2.
					row[c] = column.equals(MediaStore.MediaColumns.DATA) ? files[i].getPath()
							: column.equals(MediaStore.MediaColumns.DISPLAY_NAME) ? files[i].getName()
							: column.equals(MediaStore.MediaColumns.BUCKET_DISPLAY_NAME) ? "Camera"
							: column.equals(MediaStore.MediaColumns.DATE_TAKEN) ? (Object) 1700000000000L
							: column.equals(MediaStore.MediaColumns.SIZE) ? (Object) files[i].length()
							: column.equals(MediaStore.MediaColumns.DURATION) ? (Object) 5000L
							: column.equals(MediaStore.MediaColumns.MIME_TYPE) ? "image/jpeg" : (Object) (i + 1);
				}
				cursor.addRow(row);
			}
			return cursor;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	static byte[] write(File file, int size) throws Exception {
		// The generator is seeded with the size, so write(a, 3000) always yields the same 3000
		// bytes. Parent folders are created as needed.
		byte[] data = new byte[size];
		new Random(size).nextBytes(data);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), data);
		return data;
	}

	@Test
	public void hideAndRestorePictures() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File camera = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
		// b's name is over 30 characters with no dot: it is shortened without an extension.
		File a = new File(camera, "a.jpg"), b = new File(camera, "IMG_20231114_123456789_burst_cover");
		byte[] aData = write(a, 3000), bData = write(b, 1500);
		// Registered before newBox, so the picker queries these two files.
		Pictures.files = new File[] {a, b};
		Robolectric.setupContentProvider(Pictures.class, MediaStore.AUTHORITY);

		Activity box = newBox("1234", "Paris");
		box.findViewById(R.id.picAdd).performClick();
		Activity choose = AppStart.next(3000);
		AppStart.run(500);
		// The camera list is the first child of view_camera. After populateItems, child 1 is the
		// row that holds both pictures, one child each.
		ExpandableListView list = (ExpandableListView) ((ViewGroup) choose.findViewById(R.id.view_camera)).getChildAt(0);
		shadowOf(list).populateItems();
		ViewGroup row = (ViewGroup) list.getChildAt(1);
		row.getChildAt(0).performClick();
		row.getChildAt(1).performClick();
		assertEquals("2", ((TextView) choose.findViewById(R.id.addRL).findViewById(R.id.fileNumber)).getText().toString());
		choose.findViewById(R.id.addRL).performClick();
		// Two seconds of looper time pass before the dialog about the originals is answered.
		AppStart.run(2000);
		// "Help me delete" the originals: they leave the camera folder; the box holds them unreadable.
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_right).performClick();
		AppStart.run(2000);
		assertFalse(a.exists() || b.exists());
		File[] hidden = new File(LockBoxStorage.getPicturesDir()).listFiles();
		// There is one box file per picture. Each differs from both originals and has a thumbnail
		// file of the same name.
		assertEquals(2, hidden.length);
		for (File f : hidden) {
			byte[] stored = Files.readAllBytes(f.toPath());
			assertFalse(Arrays.equals(stored, aData) || Arrays.equals(stored, bData));
			assertTrue(new File(LockBoxStorage.getThumbnailsDir(), f.getName()).isFile());
		}
		// Passes the picker's result to the box so that it reloads its grid.
		shadowOf(box).receiveResult(choose.getIntent(), shadowOf(choose).getResultCode(), null);
		AppStart.run(1000);
		ListView grid = (ListView) box.findViewById(R.id.gridView);
		shadowOf(grid).populateItems();
		AppStart.run(1000);
		// The grid's first row holds both cells, and each cell shows a thumbnail drawable.
		ViewGroup cells = (ViewGroup) grid.getChildAt(0);
		assertNotNull(((ImageView) cells.getChildAt(0).findViewById(R.id.icon)).getDrawable());
		assertNotNull(((ImageView) cells.getChildAt(1).findViewById(R.id.icon)).getDrawable());
		// The gallery shows a hidden picture, decrypted only while it is decoded.
		cells.getChildAt(0).performClick();
		Activity gallery = AppStart.next(3000);
		AppStart.run(1500);
		ViewGroup page = (ViewGroup) ((ViewGroup) gallery.findViewById(R.id.viewPager)).getChildAt(0);
		assertNotNull(((ImageView) ((ViewGroup) page.getChildAt(0)).getChildAt(0)).getDrawable());
		gallery.onBackPressed();
		// After the gallery closes, both box files still exist and still differ from the
		// originals.
		for (File f : hidden) {
			assertTrue(f.isFile());
			assertFalse(Arrays.equals(Files.readAllBytes(f.toPath()), aData) || Arrays.equals(Files.readAllBytes(f.toPath()), bData));
		}

		// Edit: delete the first one for good, restore the other.
		box.findViewById(R.id.boxEdit).performClick();
		Activity manage = AppStart.next(3000);
		ListView rows = (ListView) manage.findViewById(R.id.gridView);
		shadowOf(rows).populateItems();
		((ViewGroup) rows.getChildAt(0)).getChildAt(0).performClick();
		manage.findViewById(R.id.delete).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_right).performClick();
		AppStart.run(2000);
		assertEquals(1, new File(LockBoxStorage.getPicturesDir()).listFiles().length);
		// Box files end in ".fnkc"; the name without that ending is the id looked up in
		// EncryptInfoDao.
		String kept = new File(LockBoxStorage.getPicturesDir()).listFiles()[0].getName().replace(".fnkc", "");
		for (File f : hidden) {
			String id = f.getName().replace(".fnkc", "");
			// Only the kept file still has a record; the deleted file's record is gone.
			assertEquals(id.equals(kept), EncryptInfoDao.getInstance().queryById(id) != null);
		}
		manage.findViewById(R.id.seleteAll).performClick();
		manage.findViewById(R.id.restore).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_right).performClick();
		AppStart.run(2000);
		// Restoring returns the remaining file to the camera folder and empties the box.
		assertEquals(1, camera.listFiles().length);
		assertEquals(0, new File(LockBoxStorage.getPicturesDir()).listFiles().length);
		// Which picture was deleted depends on the grid order, so the check uses whichever
		// original has come back.
		File back = a.exists() ? a : b;
		assertArrayEquals(a.exists() ? aData : bData, Files.readAllBytes(back.toPath()));
	}

	/**
	 * A hidden video plays from its decrypted ".play" form, is locked again when the player closes, and is restored
	 * beside a newer file of the same name.
	 */
	@Test
	public void hiddenVideoPlaysAndRestores() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Every media source reports a 5000 ms duration and no preparation delay.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
		File v = new File(Environment.getExternalStorageDirectory(), "Movies/v.mp4");
		byte[] vData = write(v, 4000);
		// Its first frame becomes the box's thumbnail, which the list then shows in place of the video itself.
		ShadowMediaMetadataRetriever.addFrame(v.getPath(), 1, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
		Pictures.files = new File[] {v};
		Robolectric.setupContentProvider(Pictures.class, MediaStore.AUTHORITY);

		Activity box = newBox("1234", "Paris");
		((ViewPager) box.findViewById(R.id.viewPager)).setCurrentItem(1);
		AppStart.run(300);
		box.findViewById(R.id.videoAdd).performClick();
		Activity choose = AppStart.next(3000);
		AppStart.run(500);
		ExpandableListView list = (ExpandableListView) ((ViewGroup) choose.findViewById(R.id.listView)).getChildAt(0);
		shadowOf(list).populateItems();
		// After populateItems, child 1 of the list is the video row.
		list.getChildAt(1).performClick();
		choose.findViewById(R.id.addRL).performClick();
		AppStart.run(2000);
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_right).performClick();
		AppStart.run(2000);
		assertFalse(v.exists());
		File hidden = new File(LockBoxStorage.getVideosDir()).listFiles()[0];
		// The locked bytes are kept so the test can check that locking again yields exactly the
		// same bytes.
		byte[] locked = Files.readAllBytes(hidden.toPath());
		assertFalse(Arrays.equals(vData, locked));

		shadowOf(box).receiveResult(choose.getIntent(), shadowOf(choose).getResultCode(), null);
		AppStart.run(1000);
		ListView rows = (ListView) box.findViewById(R.id.list);
		shadowOf(rows).populateItems();
		rows.getChildAt(0).findViewById(R.id.rl).performClick();
		Activity player = AppStart.next(3000);
		AppStart.run(500);
		// While the video plays, the ".fnkc" file is replaced by a ".play" file of the same name
		// that holds the original bytes.
		File playing = new File(hidden.getPath().replace(".fnkc", ".play"));
		assertFalse(hidden.exists());
		assertArrayEquals(vData, Files.readAllBytes(playing.toPath()));
		player.onBackPressed();
		AppStart.run(500);
		assertFalse(playing.exists());
		// Closing the player removes the ".play" file and puts back the same locked bytes.
		assertArrayEquals(locked, Files.readAllBytes(hidden.toPath()));

		// Restored to its folder, where a new v.mp4 now stands: it comes back under another name.
		byte[] newer = write(v, 100);
		box.findViewById(R.id.boxEdit).performClick();
		Activity manage = AppStart.next(3000);
		manage.findViewById(R.id.seleteAll).performClick();
		manage.findViewById(R.id.restore).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_right).performClick();
		AppStart.run(2000);
		assertFalse(hidden.exists());
		// The newer file keeps the name v.mp4. The restored video sits beside it in Movies under a
		// second name, with the original bytes.
		assertArrayEquals(newer, Files.readAllBytes(v.toPath()));
		File[] movies = v.getParentFile().listFiles();
		assertEquals(2, movies.length);
		assertArrayEquals(vData, Files.readAllBytes((movies[0].equals(v) ? movies[1] : movies[0]).toPath()));
	}

	/** With a finger enrolled, the finger turns fingerprint unlock on after the PIN; then the finger alone opens the box. */
	@Test
	public void fingerprintUnlock() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// A secure keyguard, the fingerprint feature, detected hardware and one enrolled finger
		// are all set before newBox.
		shadowOf(app.getSystemService(KeyguardManager.class)).setIsKeyguardSecure(true);
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
		ShadowFingerprintManager finger = Shadow.extract(app.getSystemService(FingerprintManager.class));
		finger.setIsHardwareDetected(true);
		finger.setDefaultFingerprints(1);
		newBox("1234", "Paris");

		main.findViewById(R.id.main_box).performClick();
		Activity auth = AppStart.next(3000);
		auth.findViewById(R.id.fingerSetLL).performClick();
		// A failed scan opens nothing within 1.5 s.
		finger.authenticationFails();
		AppStart.run(300);
		assertNull(AppStart.next(1500));
		finger.authenticationSucceeds();
		// A successful scan first asks for the PIN. Passing that result back to auth turns
		// fingerprint unlock on and opens the box.
		Activity confirm = AppStart.next(3000);
		assertEquals(BoxPwdAuthActivity.class, confirm.getClass());
		type(confirm, "1234");
		shadowOf(auth).receiveResult(confirm.getIntent(), shadowOf(confirm).getResultCode(), null);
		assertEquals(BoxContentActivity.class, AppStart.next(3000).getClass());

		main.findViewById(R.id.main_box).performClick();
		// The PIN screen opens again; this time a successful scan alone opens the box.
		AppStart.next(3000);
		AppStart.run(300);
		finger.authenticationSucceeds();
		assertEquals(BoxContentActivity.class, AppStart.next(3000).getClass());
	}

	/** Box settings: after the PIN, a new security answer and then a new PIN are saved. */
	@Test
	public void settingsChangeQuestionAndPin() throws Exception {
		Activity box = newBox("1234", "Paris");
		box.findViewById(R.id.boxSet).performClick();
		Activity set = AppStart.next(3000);
		set.findViewById(R.id.set_question).performClick();
		// Each setting first asks for the current PIN on a new screen.
		type(AppStart.next(3000), "1234");
		Activity protect = AppStart.next(3000);
		((EditText) protect.findViewById(R.id.answer)).setText("Rome");
		tap(protect, R.id.finish);
		// The answer is stored as its md5 under the boxPwdAnswer key.
		assertEquals(ShareUtil.md5("Rome"), SettingsStore.getInstance().getString("boxPwdAnswer", ""));

		set.findViewById(R.id.set_pwd).performClick();
		type(AppStart.next(3000), "1234");
		Activity pin = AppStart.next(3000);
		type(pin, "4444");
		type(pin, "4444");
		tap(pin, R.id.finish);
		assertEquals(ShareUtil.md5("4444"), ShareUtil.getBoxPassword());
	}

	/** When the app leaves the foreground, the screen that stops closes and tells every other box screen to close. */
	@Test
	public void boxClosesInBackground() throws Exception {
		Activity box = newBox("1234", "Paris");
		box.findViewById(R.id.boxSet).performClick();
		Activity set = AppStart.next(3000);
		// The process list reports the app's own process as cached, that is, not in the
		// foreground.
		ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
				set.getPackageName(), 1, null);
		process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
		shadowOf(set.getSystemService(ActivityManager.class)).setProcesses(Arrays.asList(process));
		((BoxSetActivity) set).onStop();
		AppStart.run(300);
		assertTrue(set.isFinishing());
		// The box finishing too shows that the stop told the other box screens to close.
		assertTrue(box.isFinishing());
	}
}
