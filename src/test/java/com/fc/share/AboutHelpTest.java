/*
 * Drives the app under Robolectric from the home screen. Each test resets app state, clicks a
 * drawer entry, takes the next started activity from AppStart and checks what it shows: the
 * version and both agreement texts on About, and the local page on Help.
 */
package com.fc.share;

import android.app.Activity;
import android.widget.TextView;

import com.fc.share.ui.activity.MainActivity;
import com.fc.share.ui.activity.navigation.AboutActivity;
import com.fc.share.ui.activity.navigation.HelpActivity;
import com.fc.share.ui.activity.navigation.UserProtocolActivity;
import com.fc.share.util.SettingsStore;
import com.feiniaokc.fc.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.util.Scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** About with its two agreement texts, and Help, from the drawer. */
@RunWith(RobolectricTestRunner.class)
public class AboutHelpTest {

	@Before
	public void fresh() throws Exception {
		// Runs before every test, so settings stored by one test, such as helpVer, cannot leak
		// into the next.
		AppReset.reset();
	}

	/**
	 * Calls AppStart.run(300) before reading textView, so text set after the screen starts is
	 * included.
	 */
	private static String text(Activity screen) throws InterruptedException {
		AppStart.run(300);
		return ((TextView) screen.findViewById(R.id.textView)).getText().toString();
	}

	@Test
	public void aboutShowsVersionAgreementAndPrivacy() throws Exception {
		MainActivity main = AppStart.home();
		main.findViewById(R.id.main_about).performClick();
		AboutActivity about = (AboutActivity) AppStart.next(1000);
		assertTrue(((TextView) about.findViewById(R.id.appVersion)).getText().toString().startsWith("V"));
		// The sina and qq buttons both open UserProtocolActivity, and only the text shown tells
		// the agreement and the privacy policy apart.
		about.findViewById(R.id.sina).performClick();
		assertTrue(text((UserProtocolActivity) AppStart.next(1000)).startsWith("User Agreement"));
		about.findViewById(R.id.qq).performClick();
		assertTrue(text((UserProtocolActivity) AppStart.next(1000)).startsWith("Privacy Policy"));
	}

	@Test
	public void helpLoadsTheLocalPage() throws Exception {
		SettingsStore.getInstance().putString("helpVer", "1.0"); // a version with no page of its own
		MainActivity main = AppStart.home();
		main.findViewById(R.id.main_help).performClick();
		HelpActivity help = (HelpActivity) AppStart.next(1000);
		// The shadow records the last URL given to the WebView, so the test sees which page was
		// chosen without rendering it.
		String url = shadowOf((android.webkit.WebView) help.findViewById(R.id.webView)).getLastLoadedUrl();
		assertEquals("file:///android_asset/help/help.html", url);
		// Stripping the asset prefix leaves help/help.html, the path inside the assets folder; the
		// \A delimiter makes next() read the whole file at once.
		try (InputStream in = help.getAssets().open(url.substring("file:///android_asset/".length()))) {
			assertTrue(new Scanner(in, "UTF-8").useDelimiter("\\A").next().contains("<h1>Help</h1>"));
		}
	}
}
