package com.fc.share;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.LocationManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.common.event.EventBus;
import com.dorsarex.DownloadManager;
import com.dorsarex.DownloaderFile;
import com.fc.share.base.BaseActivity;
import com.fc.share.data.AppState;
import com.fc.share.data.model.tagLoginInfor;
import com.fc.share.ui.activity.box.BoxContentActivity;
import com.fc.share.ui.activity.box.BoxTest;
import com.fc.share.ui.activity.connect.ConnectTest;
import com.fc.share.util.DeviceInfo;
import com.fc.share.util.SettingsStore;
import com.fc.share.util.ShareUtil;
import com.fc.share.util.UpdateManager;
import com.feiniaokc.fc.R;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.Random;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import server.ApiServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Messages, invite, the free web install, the ad gate and the update, tried as a new user does, against the
 * backend stand-in (stubs/server) on loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class BackendJobsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private ApiServer server;
	private String base;
	private File data;

	@Before
	public void startServer() throws Exception {
		SettingsStore.getInstance().clear(); // a new user: the store outlives an earlier test's app
		data = tmp.newFolder("data");
		StringBuilder messages = new StringBuilder();
		for (int i = 1; i <= 25; i++) {
			messages.append(1700000000 + i).append("\tTitle ").append(i).append("\tBody ").append(i).append('\n');
		}
		write("messages.txt", messages.toString());
		write("config.properties", "pageSize=10\nbox.on=1\nbox.count=2\n");
		server = new ApiServer(0, data);
		server.start();
		base = System.setProperty("fc.api.base", "http://127.0.0.1:" + server.port());
	}

	@After
	public void stopServer() {
		server.stop();
		if (base != null) {
			System.setProperty("fc.api.base", base);
		}
	}

	private void write(String name, String text) throws Exception {
		Files.write(new File(data, name).toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	/** The drawer's messages list the server's first page, and reaching the bottom loads the next. */
	@Test
	public void messagesLoadPageByPage() throws Exception {
		Activity main = AppStart.home();
		main.findViewById(R.id.main_msg).performClick();
		Activity msg = AppStart.next(2000);
		AppStart.run(1000);
		ListView list = msg.findViewById(R.id.list);
		assertEquals(10, list.getAdapter().getCount() - 1);
		assertEquals("Title 1", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.title)).getText().toString());
		for (int i = 0; i < 10 && list.getLastVisiblePosition() < 10; i++) {
			list.scrollListBy(list.getHeight());
		}
		AppStart.run(1000);
		assertEquals(20, list.getAdapter().getCount() - 1);
	}

	/**
	 * A share reported from the invite screen (the WeChat callback's event 101) is recorded by the server; the
	 * APK goes to the Bluetooth sender, and leaving keeps on the Bluetooth that the user had on.
	 */
	@Test
	public void inviteShareIsRecorded() throws Exception {
		BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
		shadowOf(bluetooth).setEnabled(true);
		ResolveInfo sender = new ResolveInfo();
		sender.activityInfo = new ActivityInfo();
		sender.activityInfo.packageName = sender.activityInfo.name = "com.android.bluetooth";
		sender.activityInfo.applicationInfo = new ApplicationInfo();
		sender.activityInfo.applicationInfo.processName = "com.android.bluetooth";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("*/*"), sender);
		Activity main = AppStart.home();
		main.findViewById(R.id.main_invite).performClick();
		Activity invite = AppStart.next(2000);
		AppState.userId = "user7";
		AppState.token = "token7";
		EventBus.getInstance().post(101, 0, 0, null);
		AppStart.run(1000);
		String log = new String(Files.readAllBytes(new File(data, "shares.log").toPath()), StandardCharsets.UTF_8);
		assertTrue(log, log.contains("\"IDUser\":\"user7\"") && log.contains("\"token\":\"token7\""));

		invite.findViewById(R.id.blooth).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_right).performClick();
		assertEquals("com.android.bluetooth", AppStart.started(1000).getComponent().getPackageName());
		invite.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(bluetooth.isEnabled());
	}

	/**
	 * The free download screen starts the hotspot and WebService; its QR code reads back the phone's name,
	 * and a browser on this machine gets the app's APK from port 2828 with the same bytes.
	 */
	@Test
	public void webFreeServesTheApk() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Activity main = AppStart.home();
		main.findViewById(R.id.main_invite).performClick();
		AppStart.next(2000).findViewById(R.id.web).performClick();
		Activity free = AppStart.next(2000);
		Bitmap qr = ((BitmapDrawable) ((ImageView) free.findViewById(R.id.qrCode)).getDrawable()).getBitmap();
		int[] pixels = new int[qr.getWidth() * qr.getHeight()];
		qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
		for (int i = 0; i < pixels.length; i++) {
			pixels[i] = pixels[i] == 0 ? 0xffffffff : pixels[i]; // transparent shows the white screen
		}
		String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
				new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels)))).getText();
		assertEquals(DeviceInfo.getModel(), text);
		startServices(app);
		ConnectTest.hotspotUp("FC-Share-1");
		assertEquals("WI-FI：FC-Share-1", ((TextView) free.findViewById(R.id.apName)).getText().toString());
		startServices(app);
		byte[] apk = Files.readAllBytes(new File(AppState.clientInfo.appPath).toPath());
		byte[] got;
		try (InputStream in = new URL("http://127.0.0.1:2828/").openStream()) {
			got = in.readAllBytes();
		}
		assertArrayEquals(apk, got);
		free.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, null);
	}

	/** Runs the services the app asked for, as the system does. */
	private static void startServices(Application app) {
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
			try {
				Robolectric.buildService(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class), intent)
						.create().startCommand(0, 1);
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/**
	 * With the server's config (fetched on agreeing) turning the gate on, unlocking the lock box from the drawer
	 * meets the gate (type 2) in BoxContentActivity: it prompts, finds no ad and its no-ad path opens the box.
	 */
	@Test
	public void adGatePassesWithoutAnAd() throws Exception {
		BaseActivity main = AppStart.home();
		AppStart.run(1000);
		ShareUtil.saveBoxPwd(ShareUtil.md5("1234")); // a PIN set earlier, saved as the app saves it
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		main.findViewById(R.id.main_box).performClick();
		BoxTest.type(AppStart.next(3000), "1234");
		Activity box = AppStart.next(3000);
		assertEquals(BoxContentActivity.class, box.getClass());
		AppStart.run(500);
		Dialog prompt = ShadowDialog.getLatestDialog();
		assertEquals("看一段小视频，解锁保险箱功能", ((TextView) prompt.findViewById(R.id.dialog_content)).getText().toString());
		TextView ok = prompt.findViewById(R.id.dialog_btn); // the prompt's one visible button, labelled
		assertTrue(ok.isShown() && ok.getWidth() > 0 && ok.getText().length() > 0);
		ok.performClick();
		AppStart.run(500);
		assertFalse(prompt.isShowing());
		assertEquals(View.VISIBLE, box.findViewById(R.id.noData).getVisibility()); // the empty box shows
		assertEquals(0, SettingsStore.getInstance().getInt("boxADShowCount", -1));
	}

	/** An update download stopped halfway resumes from where it stopped, ends with the same bytes and the installer. */
	@Test
	public void updateDownloadResumes() throws Exception {
		byte[] apk = new byte[256 * 1024];
		new Random(7).nextBytes(apk);
		new File(data, "files").mkdir();
		Files.write(new File(data, "files/fc-update.apk").toPath(), apk);
		System.setProperty("api.fileDelay", "50");
		BaseActivity main = AppStart.home();
		tagLoginInfor.tagUpdate info = new tagLoginInfor.tagUpdate();
		info.updateType = 1;
		info.versionName = "9.9";
		info.apkSize = "0.25";
		info.updateContent = "New version";
		info.apkUrl = "http://127.0.0.1:" + server.port() + "/files/fc-update.apk";
		// free space on the device where the download goes
		ShadowStatFs.registerStats("/", 100000, 100000, 100000);
		new UpdateManager(main).checkUpdate(info, 3);
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_right).performClick();
		DownloaderFile task = DownloadManager.getInstance().tasks.get("99999");
		for (int i = 0; i < 200 && task.getDownloadedBytes() < apk.length / 4; i++) {
			AppStart.run(50);
		}
		DownloadManager.getInstance().pauseAll();
		AppStart.run(500);
		long stopped = task.getDownloadedBytes();
		assertTrue("stopped at " + stopped, stopped > 0 && stopped < apk.length);
		System.clearProperty("api.fileDelay");
		DownloadManager.getInstance().startTask("99999", true);
		Intent install = AppStart.started(10000);
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertArrayEquals(apk, Files.readAllBytes(new File(task.getFilePath()).toPath()));
		assertTrue(server.fileRequests.toString(), server.fileRequests.stream().anyMatch(r -> !r.endsWith(" bytes=0-" + (apk.length / 2 - 1))
				&& !r.endsWith(" bytes=" + (apk.length / 2) + "-" + apk.length) && !r.endsWith(" null")));
	}
}
