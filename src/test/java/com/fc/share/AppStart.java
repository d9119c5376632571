package com.fc.share;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fc.share.ui.activity.MainActivity;
import com.fc.share.ui.activity.login.LoginActivity;
import com.feiniaokc.fc.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of a start (README): launches the manifest's launcher activity in the manifest's
 * Application, lets the main looper run and prints the screen that shows. With -Dagree=true it then
 * taps "agree" on the user agreement and prints each screen the app opens next, and the home
 * screen once more with its drawer open.
 * Run: mvn -q test -Dtest=AppStart [-Dagree=true]
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() throws Exception {
		Activity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
		run(1000);
		print(activity);
		if (Boolean.getBoolean("agree")) {
			ShadowDialog.getLatestDialog().findViewById(R.id.agreeTV).performClick();
			for (int i = 0; i < 100 && activity != null; i++) {
				run(100);
				Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
				if (next != null) {
					activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
							.asSubclass(Activity.class), next).setup().get();
					run(500);
					print(activity);
					if (activity instanceof MainActivity) {
						// Opened without the slide, which only runs while the screen is drawn.
						((DrawerLayout) activity.findViewById(R.id.drawer)).openDrawer(GravityCompat.START, false);
						run(500);
						System.out.println("== drawer opened");
						print(activity);
						break;
					}
				}
			}
		}
	}

	/**
	 * Starts the app as a first-time user does: the launcher screen, "agree" on the user agreement,
	 * then the home screen that login opens.
	 */
	public static MainActivity home() throws InterruptedException {
		Robolectric.buildActivity(LoginActivity.class).setup();
		run(200);
		ShadowDialog.getLatestDialog().findViewById(R.id.agreeTV).performClick();
		return (MainActivity) next(10000);
	}


	/** Waits up to the given time for the app to start a screen, and shows it. Null when none starts. */
	public static Activity next(long millis) throws InterruptedException {
		Intent intent = started(millis);
		if (intent == null) {
			return null;
		}
		try {
			return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
					.asSubclass(Activity.class), intent).setup().get();
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Waits up to the given time for the app to start a screen; its intent, or null when none starts. */
	public static Intent started(long millis) throws InterruptedException {
		for (long t = 0; t < millis; t += 100) {
			Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			if (intent != null) {
				return intent;
			}
			run(100);
		}
		return null;
	}

	/** Lets real time and the main looper's clock go on together, so timers and posts both run. */
	public static void run(long millis) throws InterruptedException {
		for (long t = 0; t < millis; t += 50) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
	}

	public static void print(Activity activity) {
		System.out.println("== " + activity.getClass().getName() + (activity.isFinishing() ? " (finishing)" : ""));
		print(activity.getWindow().getDecorView(), "  ");
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("  == dialog");
			print(dialog.getWindow().getDecorView(), "    ");
		}
	}

	static void print(View view, String indent) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		StringBuilder line = new StringBuilder(indent).append(view.getClass().getSimpleName());
		if (view.getId() > 0) {
			try {
				line.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
			} catch (RuntimeException e) {
				line.append(" #").append(view.getId());
			}
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			line.append(" \"").append(((TextView) view).getText()).append('"');
		}
		System.out.println(line);
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				print(group.getChildAt(i), indent + "  ");
			}
		}
	}
}
