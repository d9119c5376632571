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
import com.fc.share.ui.activity.connect.ConnectTest;
import com.fc.share.ui.activity.connect.CreateApActivity;
import com.fc.share.ui.model.ShareOption;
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
import java.util.Collections;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotNull;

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
		ConnectTest.allowScan(app);
	}

	@After
	public void tearDown() throws Exception {
		ConnectManager.getInstance().unregister(member);
		ClientMessageHandler.getInstance().closeConnection();
		ServerManager.getInstance().closeServer();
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
		byte[] bytes = TwoPhones.bytes(7, 200 * 1024);
		File photo = TwoPhones.file("photo.jpg", 7, bytes.length);
		byte[] cached = new byte[bytes.length / 2];
		Arrays.fill(cached, (byte) 7);
		String key = AppState.clientInfo.clientId + "_" + photo.getPath() + "_" + bytes.length;
		try (FileOutputStream out = new FileOutputStream(new File(ShareUtil.getCacheDir(), ShareUtil.md5(key)))) {
			out.write(cached);
		}
		enterRoom(main, TwoPhones.chosen(photo, null, null));
		File received = TwoPhones.received(3, photo.getName(), bytes.length);
		byte[] expected = bytes.clone();
		System.arraycopy(cached, 0, expected, 0, cached.length);
		assertArrayEquals(expected, Files.readAllBytes(received.toPath()));
	}

	/**
	 * A folder whose two files are both complete in the cache from an earlier transfer: each is
	 * moved into place, the second as well as the first.
	 */
	@Test
	public void folderFromCompleteCacheArrivesWhole() throws Exception {
		MainActivity main = AppStart.home();
		File docs = new File(app.getExternalFilesDir(null), "docs");
		docs.mkdirs();
		for (String name : new String[] { "a.txt", "b.txt" }) {
			byte[] bytes = TwoPhones.bytes(name.charAt(0), 1000);
			Files.write(new File(docs, name).toPath(), bytes);
			String key = AppState.clientInfo.clientId + "_" + docs.getPath() + "/" + name + "_" + bytes.length;
			Files.write(new File(ShareUtil.getCacheDir(), ShareUtil.md5(key)).toPath(), bytes);
		}
		ShareOption folder = new ShareOption();
		folder.active = true;
		folder.name = docs.getName();
		folder.path = docs.getPath();
		UiItemGroups chosen = new UiItemGroups();
		chosen.boxItems = new ArrayList<>(Collections.singletonList(folder));
		enterRoom(main, chosen);
		for (String name : new String[] { "a.txt", "b.txt" }) {
			File received = TwoPhones.received(1, "docs/" + name, 1000);
			assertArrayEquals(TwoPhones.bytes(name.charAt(0), 1000), Files.readAllBytes(received.toPath()));
		}
	}

	/**
	 * What was chosen, the sender hosts, the member joins over loopback as this same
	 * phone and both enter the room, which offers what was chosen.
	 */
	private TransferDoorActivity enterRoom(MainActivity main, UiItemGroups chosen) throws Exception {
		AppState.shareDataSet = chosen;
		ActivityUtil.startActivity(main, CreateApActivity.class, null);
		AppStart.next(3000);
		ConnectTest.hotspotUp("Kabc-x");
		// As ConnectActivity joins: this phone's own identity.
		member = ConnectTest.joinOverLoopback(new JSONObject(new Gson().toJson(AppState.clientInfo)),
				new ArrayList<Result>());
		Intent door = AppStart.started(5000);
		assertNotNull(door);
		return Robolectric.buildActivity(TransferDoorActivity.class, door).setup().get();
	}
}
