/*
 * Drives the account screen, reached from the drawer's user row of a freshly started home screen,
 * through the nickname field and through album or camera pictures that pass the crop screen.
 * Robolectric does not carry results between screens, so helpers hand each screen's result code
 * and intent to the screen that started it with receiveResult. The crop screen's intent is read
 * only after the picker or camera result is delivered, so those steps must stay in that order. A
 * picture is checked by the head name kept in AppState, the saved head file and the drawer's
 * images.
 */
package com.fc.share;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.fc.share.data.AppState;
import com.fc.share.ui.activity.MainActivity;
import com.fc.share.ui.activity.navigation.AccountActivity;
import com.fc.share.ui.crop.ImgCutActivity;
import com.fc.share.util.ShareUtil;
import com.feiniaokc.fc.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** AccountActivity from the drawer's user row: nickname and avatar. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

	@Before
	public void fresh() throws Exception {
		// Must run before AppStart.home(), or singletons from the previous test's Application
		// would still be held.
		AppReset.reset();
	}

	/** Opens the account screen from the drawer, as MainActivity does (request 2). */
	private static AccountActivity openAccount(MainActivity main) throws Exception {
		// next(1000) polls up to a second for a started screen, so it returns null if the click
		// starts none, and the cast fails if another screen opens.
		main.findViewById(R.id.userLL).performClick();
		return (AccountActivity) AppStart.next(1000);
	}

	/** Hands the screen's result back to the home screen, as the system does when it closes. */
	private static void returnTo(MainActivity main, Activity screen) {
		// receiveResult looks up the request code among the intents main started for a result, so
		// an intent naming the same screen class is enough to match.
		Intent request = new Intent(main, screen.getClass());
		shadowOf(main).receiveResult(request, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
	}

	@Test
	public void newNickShowsOnDrawerAndTooLongOneIsCut() throws Exception {
		MainActivity main = AppStart.home();
		AccountActivity account = openAccount(main);
		EditText nick = account.findViewById(R.id.nick);
		// The field keeps at most 18 characters: the 26 letters come back as their first 18, "a"
		// through "r".
		nick.setText("abcdefghijklmnopqrstuvwxyz");
		assertEquals("abcdefghijklmnopqr", nick.getText().toString());
		nick.setText("Alice");
		account.findViewById(R.id.save).performClick();
		// Saving finishes the screen with its result, which only reaches the drawer once returnTo
		// hands it over.
		assertTrue(account.isFinishing());
		returnTo(main, account);
		assertEquals("Alice", ((TextView) main.findViewById(R.id.name)).getText().toString());
		// A second account screen reads the saved nickname back into its field.
		assertEquals("Alice", openAccount(main).<EditText>findViewById(R.id.nick).getText().toString());
	}

	private static void writePhoto(OutputStream out) throws Exception {
		try {
			// The finally closes the stream even when compress throws, so the file or camera
			// output is complete before a result points at it.
			Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		} finally {
			out.close();
		}
	}

	/** Picks a 600x400 picture from the album and confirms or cancels the crop screen. */
	private static void cropFromAlbum(AccountActivity account, boolean confirm) throws Exception {
		// The picture goes in the app's cache dir, and its file Uri is returned the way a gallery
		// app would return one.
		File picture = new File(ShareUtil.getCacheDir(), "album.png");
		writePhoto(new FileOutputStream(picture));
		account.findViewById(R.id.photoAlbum).performClick();
		// Null, and so a NullPointerException below, when the album button starts no screen for a
		// result.
		IntentForResult pick = shadowOf(account).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		shadowOf(account).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
		crop(account, confirm);
	}

	/** Confirms or cancels the crop screen the account screen opened. */
	private static void crop(AccountActivity account, boolean confirm) throws Exception {
		// The crop screen is started by the account screen only after it gets the picture result,
		// so this must follow that delivery.
		IntentForResult cut = shadowOf(account).getNextStartedActivityForResult();
		ImgCutActivity crop = Robolectric.buildActivity(ImgCutActivity.class, cut.intent).setup().get();
		// Gives the crop screen's posted work 200 ms of real and looper time.
		AppStart.run(200);
		// The crop box is laid out when the screen is first drawn.
		crop.getWindow().getDecorView().draw(new Canvas(Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888)));
		// "comfirm" is the layout's id for the confirm button.
		crop.findViewById(confirm ? R.id.comfirm : R.id.cancel).performClick();
		// The crop screen must report OK on confirm and CANCELED on cancel before its result is
		// passed back.
		assertEquals(confirm ? Activity.RESULT_OK : Activity.RESULT_CANCELED, shadowOf(crop).getResultCode());
		shadowOf(account).receiveResult(cut.intent, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
	}

	@Test
	public void cancelledCropLeavesTheHead() throws Exception {
		MainActivity main = AppStart.home();
		// Kept so it can be compared with the head name after the cancelled crop.
		String head = AppState.clientInfo.headName;
		AccountActivity account = openAccount(main);
		cropFromAlbum(account, false);
		account.findViewById(R.id.save).performClick();
		// With no confirmed crop, saving reports CANCELED rather than a new head.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(account).getResultCode());
		assertEquals(head, AppState.clientInfo.headName);
	}

	@Test
	public void albumPictureCroppedBecomesTheHead() throws Exception {
		MainActivity main = AppStart.home();
		AccountActivity account = openAccount(main);
		cropFromAlbum(account, true);
		account.findViewById(R.id.save).performClick();
		returnTo(main, account);
		String head = AppState.clientInfo.headName;
		assertTrue(ShareUtil.isCustomHead(head));
		// The 0, 0 arguments are passed as the app passes them, and the file name comes from the
		// head name.
		Bitmap saved = ShareUtil.decodeSampledBitmap(ShareUtil.getSdcardPath() + "/" + ShareUtil.getHeadFileName(head), 0, 0);
		// The 600x400 picture, cropped and saved, has a longer side of 200 pixels.
		assertEquals(200, Math.max(saved.getWidth(), saved.getHeight()));
		// Both the drawer and the content page have a head ImageView, and each must show a bitmap
		// the size of the saved file.
		for (int place : new int[] {R.id.navigation, R.id.content}) {
			Bitmap shown = ((BitmapDrawable) ((ImageView) main.findViewById(place).findViewById(R.id.head))
					.getDrawable()).getBitmap();
			assertEquals(saved.getWidth() + "x" + saved.getHeight(), shown.getWidth() + "x" + shown.getHeight());
		}
	}

	@Test
	public void cameraShotCroppedBecomesTheHead() throws Exception {
		MainActivity main = AppStart.home();
		AccountActivity account = openAccount(main);
		account.findViewById(R.id.camera).performClick();
		// The grant goes in first, then the result is delivered by hand because Robolectric does
		// not call it back; 110 has to be the request code the screen checks.
		shadowOf(account.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		account.onRequestPermissionsResult(110, new String[] {Manifest.permission.CAMERA},
				new int[] {PackageManager.PERMISSION_GRANTED});
		IntentForResult shot = shadowOf(account).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.intent.getAction());
		// The capture intent carries the Uri the screen expects the photo at, so the test writes
		// the picture there as a camera app would.
		Uri output = shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		writePhoto(account.getContentResolver().openOutputStream(output));
		// Null data, since the photo sits at the output Uri and not in the result.
		shadowOf(account).receiveResult(shot.intent, Activity.RESULT_OK, null);
		crop(account, true);
		account.findViewById(R.id.save).performClick();
		returnTo(main, account);
		assertTrue(ShareUtil.isCustomHead(AppState.clientInfo.headName));
		Bitmap shown = ((BitmapDrawable) ((ImageView) main.findViewById(R.id.navigation).findViewById(R.id.head))
				.getDrawable()).getBitmap();
		// A camera shot ends at the same 200-pixel longer side as an album picture.
		assertEquals(200, Math.max(shown.getWidth(), shown.getHeight()));
	}
}
