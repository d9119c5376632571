package com.fc.share.ui.activity.transfermoment;

import com.fc.share.AppReset;
import android.app.Application;
import android.content.Intent;

import com.fc.share.AppStart;
import com.fc.share.data.AppState;
import com.fc.share.data.UiItemGroups;
import com.fc.share.filetransfer.FileSocketServer;
import com.fc.share.filetransfer.ThumbnailServer;
import com.fc.share.msg.client.ClientMessageHandler;
import com.fc.share.msg.server.ServerManager;
import com.fc.share.net.protocol.ConnectManager;
import com.fc.share.net.protocol.Result;
import com.fc.share.net.protocol.ResultCallback;
import com.fc.share.ui.activity.MainActivity;
import com.fc.share.ui.activity.connect.CreateApActivity;
import com.fc.share.ui.model.ShareMedia;
import com.fc.share.util.ActivityUtil;
import com.fc.share.util.ShareUtil;
import com.feiniaokc.fc.R;
import com.google.gson.Gson;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The transfer room's resume in one process: the host's room serves the chosen file on 2727 and
 * the member's side, joined over 127.0.0.1 with this phone's own identity, receives it
 * (TransferRoomTest plays the rest of the room with two phones).
 */
@RunWith(RobolectricTestRunner.class)
public class TransferDoorTest {

	private Application app;
	private ResultCallback member;

	@Before
	public void setUp() throws Exception {
		AppReset.reset();
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions("android.permission.ACCESS_FINE_LOCATION",
				"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE");
	}

	@After
	public void tearDown() throws Exception {
		ConnectManager.getInstance().unregister(member);
		ClientMessageHandler.getInstance().closeConnection();
		ServerManager.getInstance().closeServer2();
		ThumbnailServer.getInstance().stop();
		FileSocketServer.getInstance().stop();
		AppStart.run(200);
	}

	/**
	 * A transfer cut off halfway left its first half in the cache: the next offer of the same
	 * file asks only for the rest and keeps the cached bytes (marked here so a new download of
	 * the whole file would show).
	 */
	@Test
	public void resumesFromCachedHalf() throws Exception {
		MainActivity main = AppStart.home();
		byte[] bytes = randomBytes(200 * 1024);
		File photo = writeFile("photo.jpg", bytes);
		byte[] cached = new byte[bytes.length / 2];
		Arrays.fill(cached, (byte) 7);
		String key = AppState.clientInfo.clientId + "_" + photo.getPath() + "_" + bytes.length;
		try (FileOutputStream out = new FileOutputStream(new File(ShareUtil.getCacheDir(), ShareUtil.md5(key)))) {
			out.write(cached);
		}
		enterRoom(main, photo);
		File received = received(photo);
		byte[] expected = bytes.clone();
		System.arraycopy(cached, 0, expected, 0, cached.length);
		assertArrayEquals(expected, Files.readAllBytes(received.toPath()));
	}

	private byte[] randomBytes(int size) {
		byte[] bytes = new byte[size];
		new Random(7).nextBytes(bytes);
		return bytes;
	}

	private File writeFile(String name, byte[] bytes) throws Exception {
		File file = new File(app.getExternalFilesDir(null), name);
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(bytes);
		}
		return file;
	}

	/**
	 * The picture chosen, the sender hosts, the member joins over loopback as this same
	 * phone and both enter the room, which offers what was chosen.
	 */
	private TransferDoorActivity enterRoom(MainActivity main, File picture) throws Exception {
		AppState.shareDataSet = choose(picture);
		ActivityUtil.startActivity(main, CreateApActivity.class, null);
		AppStart.next(3000);
		app.sendBroadcast(new Intent("local_hotspot_action").setPackage(app.getPackageName())
				.putExtra("ssid", "Kabc-x").putExtra("pwd", "12345678"));
		AppStart.run(500);
		member = new ResultCallback() {
			@Override
			public void onResult(int handle, Result result) {
				if (handle == 1 && result.type == 998 && result.count == 1) {
					try {
						// As ConnectActivity joins: this phone's own identity.
						ClientMessageHandler.getInstance().sendJoin(new JSONObject(new Gson().toJson(AppState.clientInfo)));
					} catch (Exception e) {
						throw new IllegalStateException(e);
					}
				}
			}
		};
		ConnectManager.getInstance().register(member);
		ClientMessageHandler.getInstance().sendText("127.0.0.1");
		Intent door = null;
		for (int i = 0; i < 50 && door == null; i++) {
			AppStart.run(100);
			door = shadowOf(app).getNextStartedActivity();
		}
		assertNotNull(door);
		return Robolectric.buildActivity(TransferDoorActivity.class, door).setup().get();
	}

	private UiItemGroups choose(File picture) {
		ShareMedia media = new ShareMedia();
		media.name = picture.getName();
		media.path = picture.getPath();
		media.size = picture.length();
		UiItemGroups chosen = new UiItemGroups();
		chosen.groups = new ArrayList<>();
		chosen.groups.add(media);
		return chosen;
	}

	/** The member's copy of the picture once it is complete; the wait is bounded. */
	private File received(File picture) throws Exception {
		File received = new File(ShareUtil.getSaveDir(3), picture.getName());
		for (int i = 0; i < 100 && !(received.exists() && received.length() == picture.length()); i++) {
			AppStart.run(100);
		}
		assertTrue(received.getPath(), received.exists());
		return received;
	}
}
