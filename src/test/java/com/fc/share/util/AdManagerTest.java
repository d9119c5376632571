package com.fc.share.util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertTrue;

/** The gate's daily rules: it lets the user straight on once the day's views are used up or too soon after one. */
@RunWith(RobolectricTestRunner.class)
public class AdManagerTest {

	@Test
	public void gateStepsAsideAtTheDailyCountAndWithinTheInterval() {
		SettingsStore.getInstance().clear();
		AdManager gate = AdManager.getInstance();
		gate.boxAdEnabled = 1;
		gate.boxAdMaxCount = 2;
		gate.boxAdIntervalMinutes = 0;
		int now = (int) (System.currentTimeMillis() / 1000);
		SettingsStore.getInstance().putInt("boxADTime", now - 1);
		SettingsStore.getInstance().putInt("boxADShowCount", 2);
		final boolean[] passed = new boolean[1];
		gate.start(null, 2, () -> passed[0] = true);
		assertTrue("count used up", passed[0]);

		gate.boxAdIntervalMinutes = 5;
		SettingsStore.getInstance().putInt("boxADShowCount", 1);
		passed[0] = false;
		gate.start(null, 2, () -> passed[0] = true);
		assertTrue("within the interval", passed[0]);
	}
}
