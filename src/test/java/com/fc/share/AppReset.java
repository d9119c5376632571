package com.fc.share;

import com.fc.share.accesspoint.FindApManager;
import com.fc.share.accesspoint.WifiApManager;
import com.fc.share.base.BaseActivity;
import com.fc.share.data.AppState;
import com.fc.share.data.TaskRecordDao;
import com.fc.share.msg.client.ClientMessageHandler;
import com.fc.share.msg.client.ClientSocket;
import com.fc.share.msg.server.ServerManager;
import com.fc.share.ui.activity.transfermoment.TransferNotifier;
import com.fc.share.util.SettingsStore;
import com.fc.share.util.ToastUtil;

import java.lang.reflect.Field;

/**
 * Robolectric gives each test a new Application but keeps the app's static fields: this drops the
 * ones that hold the previous test's Application or screens, so AppStart.home() starts afresh.
 */
public class AppReset {

	public static void reset() throws Exception {
		for (Class<?> c : new Class<?>[] {SettingsStore.class, ToastUtil.class, TaskRecordDao.class, WifiApManager.class,
				FindApManager.class, TransferNotifier.class, ServerManager.class, ClientMessageHandler.class,
				ClientSocket.class}) {
			Field f = c.getDeclaredField("instance");
			f.setAccessible(true);
			f.set(null, null);
		}
		AppState.loggedIn = false;
		BaseActivity.activityStack.clear();
		BaseActivity.mainInstance = null;
	}
}
