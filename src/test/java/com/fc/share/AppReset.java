package com.fc.share;

import com.fc.share.base.BaseActivity;
import com.fc.share.data.AppState;

import java.lang.reflect.Field;

/**
 * Robolectric gives each test a new Application but keeps the app's static fields: this drops the
 * ones that hold the previous test's Application or screens, so AppStart.home() starts afresh.
 */
public class AppReset {

	public static void reset() throws Exception {
		for (String name : new String[] {"com.fc.share.util.SettingsStore", "com.fc.share.util.ToastUtil",
				"com.fc.share.data.TaskRecordDao", "com.fc.share.accesspoint.WifiApManager",
				"com.fc.share.accesspoint.FindApManager", "com.fc.share.ui.activity.transfermoment.TransferNotifier",
				"com.fc.share.msg.server.ServerManager", "com.fc.share.msg.client.ClientMessageHandler",
				"com.fc.share.msg.client.ClientSocket"}) {
			Field f = Class.forName(name).getDeclaredField("instance");
			f.setAccessible(true);
			f.set(null, null);
		}
		AppState.loggedIn = false;
		BaseActivity.activityStack.clear();
		BaseActivity.mainInstance = null;
	}
}
