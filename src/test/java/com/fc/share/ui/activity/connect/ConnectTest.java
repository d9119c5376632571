package com.fc.share.ui.activity.connect;

import com.fc.share.AppReset;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.fc.share.AppStart;
import com.fc.share.data.AppState;
import com.fc.share.data.model.ModelClientInfo;
import com.fc.share.data.model.ModelOnlineClientList;
import com.fc.share.filetransfer.ThumbnailServer;
import com.fc.share.msg.client.ClientMessageHandler;
import com.fc.share.msg.server.ClientConnection;
import com.fc.share.msg.server.ServerManager;
import com.fc.share.net.protocol.ConnectManager;
import com.fc.share.net.protocol.JsonUtils;
import com.fc.share.net.protocol.Result;
import com.fc.share.net.protocol.ResultCallback;
import com.fc.share.ui.activity.MainActivity;
import com.fc.share.ui.activity.choicefile.ChoiceFileActivityTest;
import com.fc.share.ui.activity.choicefile.MediaRows;
import com.fc.share.ui.dialog.DialogController;
import com.fc.share.ui.activity.transfermoment.TransferDoorActivity;
import com.fc.share.util.ActivityUtil;
import com.fc.share.util.SettingsStore;
import com.fc.share.util.ShareUtil;
import com.feiniaokc.fc.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Two phones connecting in one process: the sender's ServerManager on 2527 and the receiver's
 * ClientMessageHandler meet on 127.0.0.1, which the receiver reads from its Wi-Fi's DhcpInfo.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectTest {

	private Application app;
	/** The other phone's part, listening to the results of its side (1 client, 2 server). */
	private ResultCallback otherPhone;
	/** The sender's hotspot name. */
	private String ssid;

	@Before
	public void setUp() throws Exception {
		AppReset.reset();
		app = RuntimeEnvironment.getApplication();
		allowScan(app);
	}

	/** The phone as the scan and the hotspot need it: location and storage granted, location on. */
	public static void allowScan(Application app) {
		shadowOf(app).grantPermissions("android.permission.ACCESS_FINE_LOCATION",
				"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE");
		LocationManager location = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(location).setLocationEnabled(true);
		shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
	}

	@After
	public void tearDown() throws Exception {
		ConnectManager.getInstance().unregister(otherPhone);
		ClientMessageHandler.getInstance().closeConnection();
		ServerManager.getInstance().closeServer();
		ThumbnailServer.getInstance().stop();
		AppStart.run(200);
	}

	/**
	 * The sender as a user starts it: home, send, an app chosen on the file choice's apps page, send.
	 * The hotspot's answer then comes in; returns CreateApActivity.
	 */
	private Activity hostHotspot() throws Exception {
		PackageInfo notes = new PackageInfo();
		notes.packageName = "org.example.notes";
		notes.applicationInfo = new ApplicationInfo();
		notes.applicationInfo.packageName = notes.packageName;
		notes.applicationInfo.name = "Notes";
		notes.applicationInfo.sourceDir = MediaRows.file(app.getCacheDir(), "notes.apk", 50);
		shadowOf(app.getPackageManager()).installPackage(notes);
		MainActivity main = AppStart.home();
		main.findViewById(R.id.send).performClick();
		Activity choice = AppStart.next(3000);
		AppStart.run(500);
		choice.findViewById(R.id.page_title_item_2).performClick();
		AppStart.run(800);
		((View) ChoiceFileActivityTest.text(choice.findViewById(R.id.viewPager), "Notes").getParent()).performClick();
		choice.findViewById(R.id.send).performClick();
		Activity ap = AppStart.next(3000);
		assertTrue(ap instanceof CreateApActivity);
		ssid = "K" + AppState.clientInfo.headName + "-" + ShareUtil.encodeName(AppState.clientInfo.nick);
		hotspotUp(ssid);
		return ap;
	}

	/**
	 * The other phone's part in this process: it connects to the message server on loopback and,
	 * once connected, joins as the given identity. Each result its side gets (1) is added to seen.
	 * Returns its listener, to unregister.
	 */
	public static ResultCallback joinOverLoopback(final JSONObject identity, final List<Result> seen) {
		ResultCallback peer = new ResultCallback() {
			@Override
			public void onResult(int handle, Result result) {
				if (handle != 1) {
					return;
				}
				seen.add(result);
				if (result.type == 998 && result.count == 1) {
					ClientMessageHandler.getInstance().sendJoin(identity);
				}
			}
		};
		ConnectManager.getInstance().register(peer);
		ClientMessageHandler.getInstance().sendText("127.0.0.1");
		return peer;
	}

	/** The sender hosts: the hotspot's answer shows its name, a peer joins over loopback, both enter the room. */
	@Test
	public void senderHostsAndAcceptsPeer() throws Exception {
		Activity ap = hostHotspot();
		String tip = ((TextView) ap.findViewById(R.id.state)).getText().toString();
		assertTrue(tip, tip.contains(ssid) && tip.contains("12345678"));
		List<Result> peer = new CopyOnWriteArrayList<>();
		otherPhone = joinOverLoopback(new JSONObject().put("clientId", "peer1").put("nick", "Bob").put("headName", "hd2"), peer);
		Intent door = AppStart.started(5000);
		assertNotNull(door);
		assertEquals(TransferDoorActivity.class.getName(), door.getComponent().getClassName());
		assertEquals(ssid, door.getStringExtra("ssid"));
		assertTrue(ap.isFinishing());
		assertEquals("peer1", AppState.clientInfoList.get(AppState.clientInfoList.size() - 1).clientId);
		Result joined = null;
		for (Result r : peer) {
			if (r.type == 1000) {
				joined = r;
			}
		}
		assertEquals(1, joined.count);
		ModelOnlineClientList online = JsonUtils.fromJson((JSONObject) joined.value, ModelOnlineClientList.class);
		assertEquals(AppState.clientInfo.nick, online.onlineList.get(0).nick);
		assertEquals(1, online.onlineList.get(0).isHost);
	}

	/** Home's Connect iPhone on a first start: the hotspot's name and password show, a friend joining opens the room. */
	@Test
	public void connectIphoneFromHome() throws Exception {
		AppStart.home().findViewById(R.id.connecteIos).performClick();
		Activity ios = AppStart.next(3000);
		hotspotUp("AndroidShare_1234");
		assertEquals("WI-FI：AndroidShare_1234", ((TextView) ios.findViewById(R.id.apName)).getText().toString());
		assertEquals("密码：12345678", ((TextView) ios.findViewById(R.id.apPwd)).getText().toString());
		otherPhone = joinOverLoopback(new JSONObject().put("clientId", "peer1").put("nick", "Bob"), new CopyOnWriteArrayList<Result>());
		Intent door = AppStart.started(5000);
		assertEquals(TransferDoorActivity.class.getName(), door.getComponent().getClassName());
	}

	/** The system's answer to the app's local-only hotspot request (no Wi-Fi device here): up, password 12345678. */
	public static void hotspotUp(String ssid) throws InterruptedException {
		Application app = RuntimeEnvironment.getApplication();
		app.sendBroadcast(new Intent("local_hotspot_action").setPackage(app.getPackageName())
				.putExtra("ssid", ssid).putExtra("pwd", "12345678"));
		AppStart.run(500);
	}

	/** Home's receive, the scan finds the sender's hotspot (with these capabilities) beside a home network. */
	public static ReceiverItem scanFor(MainActivity main, String ssid, String capabilities) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		main.findViewById(R.id.receive).performClick();
		Activity scan = AppStart.next(3000);
		WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		ScanResult other = new ScanResult();
		other.SSID = "HomeWifi";
		other.capabilities = "[WPA2-PSK-CCMP][ESS]";
		ScanResult sender = new ScanResult();
		sender.SSID = ssid;
		sender.capabilities = capabilities;
		shadowOf(wifi).setScanResults(Arrays.asList(other, sender));
		// The shadow answers each scan at once, so the scans chain without pause until the user
		// taps a sender: the looper is stepped only until the sender shows on the radar.
		ViewGroup radar = scan.findViewById(R.id.apList);
		shadowOf(Looper.getMainLooper()).idle();
		app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		for (int i = 0; i < 20 && radar.getChildCount() == 0; i++) {
			shadowOf(Looper.getMainLooper()).runOneTask();
		}
		assertEquals(1, radar.getChildCount());
		return (ReceiverItem) radar.getChildAt(0);
	}

	/** The phone joins the sender's network; its DHCP server is the sender (here on loopback). */
	public static void joinWifi(String ssid, int serverAddress) {
		Application app = RuntimeEnvironment.getApplication();
		WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID("\"" + ssid + "\"");
		shadowOf(wifi).setConnectionInfo(info);
		DhcpInfo dhcp = new DhcpInfo();
		dhcp.serverAddress = serverAddress;
		shadowOf(wifi).setDhcpInfo(dhcp);
		app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO,
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
						NetworkInfo.State.CONNECTED)));
	}

	/** The receiver scans, sees the sender on the radar, joins its network and server, enters the room. */
	@Test
	public void receiverScansAndJoins() throws Exception {
		MainActivity main = AppStart.home();
		// The sender's side: its message server, accepting each join as CreateApActivity does.
		ModelClientInfo host = new ModelClientInfo();
		host.clientId = "host1";
		host.nick = "Alice";
		host.headName = "hd2";
		ServerManager.getInstance().startServer(host);
		otherPhone = new ResultCallback() {
			@Override
			public void onResult(int handle, Result result) {
				if (handle == 2 && result.type == 1000) {
					ServerManager.getInstance().removePending((ClientConnection) result.value);
					ServerManager.getInstance().addClient((ClientConnection) result.value);
				}
			}
		};
		ConnectManager.getInstance().register(otherPhone);
		ssid = "K" + host.headName + "-" + ShareUtil.encodeName(host.nick);

		ReceiverItem item = scanFor(main, ssid, "[ESS]");
		assertEquals("Alice", ((TextView) item.findViewById(R.id.nick)).getText().toString());
		item.performClick();
		Activity connect = AppStart.next(3000);
		joinWifi(ssid, 0x0100007f); // 127.0.0.1
		Intent door = AppStart.started(10000);
		assertNotNull(door);
		assertEquals(TransferDoorActivity.class.getName(), door.getComponent().getClassName());
		assertEquals("Alice", door.getStringExtra("nick"));
		assertEquals("127.0.0.1", AppState.hostIp);
		assertEquals("host1", AppState.clientInfoList.get(0).clientId);
		assertEquals(Activity.RESULT_OK, shadowOf(connect).getResultCode());
		assertTrue(connect.isFinishing());
	}

	/**
	 * The sender asks before it lets anyone in (its confirmation setting) and refuses the receiver
	 * that joins: the receiver shows the sender's refusal and leaves; the sender keeps waiting.
	 */
	@Test
	public void refusedJoinIsReportedToTheReceiver() throws Exception {
		Activity ap = hostHotspot();
		SettingsStore.getInstance().putBoolean("set_connect_confirm", true);
		// The receiver, opened as the scan's tap on this hotspot opens it (ScanApActivity.connectAp).
		Intent tap = new Intent(app, ConnectActivity.class).putExtra("headName", AppState.clientInfo.headName)
				.putExtra("nick", AppState.clientInfo.nick).putExtra("ssid", ssid).putExtra("pwd", "12345678");
		Activity connect = Robolectric.buildActivity(ConnectActivity.class, tap).setup().get();
		joinWifi(ssid, 0x0100007f); // 127.0.0.1
		TextView refuse = null;
		for (int i = 0; i < 100 && refuse == null; i++) {
			AppStart.run(100);
			Dialog confirm = ShadowDialog.getLatestDialog();
			if (confirm != null && confirm.isShowing() && confirm.findViewById(R.id.dialog_title) != null
					&& AppState.clientInfo.nick.equals(((TextView) confirm.findViewById(R.id.dialog_title)).getText().toString())) {
				refuse = confirm.findViewById(R.id.dialog_btn_left);
			}
		}
		assertNotNull("the sender asks about the join", refuse);
		refuse.performClick();
		for (int i = 0; i < 100 && !connect.isFinishing(); i++) {
			AppStart.run(100);
		}
		assertTrue(connect.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(connect).getResultCode());
		assertNotNull(ChoiceFileActivityTest.text(ShadowToast.getLatestToast().getView(), "对方拒绝了你的加入"));
		assertFalse(ap.isFinishing());
		int records = AppState.selectedRecord.clientList.size();
		assertEquals(2, AppState.selectedRecord.clientList.get(records - 1).loginResult); // refused
	}

	/**
	 * A sender's hotspot with a password: too short a password is refused in the dialog; a wrong
	 * one, which the phone's Wi-Fi fails to authenticate, is reported and the connect screen closes.
	 */
	@Test
	public void wrongHotspotPasswordIsReported() throws Exception {
		MainActivity main = AppStart.home();
		ssid = "Khd2-" + ShareUtil.encodeName("Alice");
		// The scans go on under the password dialog until it connects: the looper is not stepped here.
		scanFor(main, ssid, "[WPA2-PSK-CCMP][ESS]").performClick();
		Dialog ask = ShadowDialog.getLatestDialog();
		((EditText) ask.findViewById(R.id.dialog_edit)).setText("1234");
		ask.findViewById(R.id.dialog_btn_right).performClick();
		assertTrue(ask.isShowing());
		assertNotNull(ChoiceFileActivityTest.text(ShadowToast.getLatestToast().getView(), "请输入长度不少于8位的密码"));
		((EditText) ask.findViewById(R.id.dialog_edit)).setText("wrongpass");
		ask.findViewById(R.id.dialog_btn_right).performClick();
		Activity connect = AppStart.next(3000);
		assertEquals("wrongpass", connect.getIntent().getStringExtra("pwd"));
		app.sendBroadcast(new Intent(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)
				.putExtra(WifiManager.EXTRA_NEW_STATE, (Parcelable) SupplicantState.FOUR_WAY_HANDSHAKE)
				.putExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, WifiManager.ERROR_AUTHENTICATING));
		AppStart.run(300);
		assertNotNull(ChoiceFileActivityTest.text(ShadowToast.getLatestToast().getView(), "密码错误"));
		assertTrue(connect.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(connect).getResultCode());
	}
}
