package com.fc.share.ui.activity.transfermoment;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.view.View;
import android.view.ViewGroup;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fc.share.AppStart;
import com.fc.share.data.AppState;
import com.fc.share.data.TaskRecordDao;
import com.fc.share.data.UiItemGroups;
import com.fc.share.ui.activity.MainActivity;
import com.fc.share.ui.activity.choicefile.ChoiceFileActivityTest;
import com.fc.share.ui.activity.choicefile.MediaRows;
import com.fc.share.ui.activity.connect.ConnectActivity;
import com.fc.share.ui.activity.connect.ConnectTest;
import com.fc.share.ui.activity.connect.CreateApActivity;
import com.fc.share.ui.activity.transferrecord.TransferGroup;
import com.fc.share.ui.model.ShareFile;
import com.fc.share.ui.model.ShareMedia;
import com.fc.share.ui.model.ShareOption;
import com.fc.share.util.ActivityUtil;
import com.fc.share.util.ShareUtil;
import com.feiniaokc.fc.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Random;

import static com.fc.share.ui.activity.choicefile.ChoiceFileActivityTest.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * One phone's part in TransferRoomTest, run in its own JVM and network namespace: the sender
 * (10.77.0.1) hosts, the receiver joins it. They take turns through marks in a shared folder
 * (fc.meet); each checks only what its own screen and storage show.
 */
@RunWith(RobolectricTestRunner.class)
public class TwoPhones {

	/** The sender's address, which its hotspot's DHCP hands the receiver as the server. */
	private static final int SENDER = 0x01004d0a; // 10.77.0.1
	/** The file cancelled: at 8 Mbit/s it takes about 24 seconds, time for the steps before the cancel. */
	private static final int BIG = 24 * 1024 * 1024;
	private static final File MEET = new File(System.getProperty("fc.meet", "target/meet"));

	private Application app;
	private ActivityController<TransferDoorActivity> roomController;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		ConnectTest.allowScan(app);
	}

	@Test
	public void senderRoom() throws Exception {
		ShadowBuild.setModel("PhoneA");
		Locale.setDefault(Locale.GERMANY); // a phone that writes a tenth as 0,1
		MainActivity main = AppStart.home();
		AppState.shareDataSet = chosen(file("photo.jpg", 1, 150 * 1024), file("song.mp3", 2, 120 * 1024),
				file("notes.pdf", 3, 90 * 1024));
		TransferDoorActivity room = host(main);
		await("received");
		room.findViewById(R.id.sendMsgRL).performClick();
		((EditText) room.findViewById(R.id.editMsg)).setText("hello from A");
		room.findViewById(R.id.sendMsgRL).performClick();
		say("chat");
		await("chat seen");
		room.findViewById(R.id.friendsGroup).performClick();
		AppStart.run(300);
		View member = text(room.findViewById(R.id.groupView), "PhoneB");
		while (!member.isLongClickable()) {
			member = (View) member.getParent();
		}
		member.performClick();
		say("shake");
		await("shake felt");
		member.performLongClick();
		AppStart.run(300);
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_right).performClick();
		await("left");
		assertEquals("1", ((TextView) room.findViewById(R.id.friendsNumber)).getText().toString());
		// The receiver joins again; the sender leaves, which dissolves the group, and sees the totals:
		// everything sent, and the send speed.
		await("back");
		for (int i = 0; i < 100 && !"2".equals(((TextView) room.findViewById(R.id.friendsNumber)).getText().toString()); i++) {
			AppStart.run(100);
		}
		assertEquals("2", ((TextView) room.findViewById(R.id.friendsNumber)).getText().toString());
		room.findViewById(R.id.doorClose).performClick();
		AppStart.run(300);
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_right).performClick();
		Activity totals = AppStart.next(3000);
		assertEquals(TransferTJActivity.class, totals.getClass());
		String amount = ((TextView) totals.findViewById(R.id.amount)).getText().toString();
		assertTrue(amount, amount.contains(ShareUtil.formatSize((150 + 120 + 90) * 1024)));
		assertEquals(View.VISIBLE, totals.findViewById(R.id.sendSpeed).getVisibility());
		assertEquals(View.GONE, totals.findViewById(R.id.reconnect).getVisibility()); // all sent
		assertEquals(10, TaskRecordDao.getInstance().loadTasks().get(0).direction);
	}

	@Test
	public void receiverRoom() throws Exception {
		ShadowBuild.setModel("PhoneB");
		MainActivity main = AppStart.home();
		TransferDoorActivity room = join(main);
		assertArrayEquals(bytes(1, 150 * 1024), Files.readAllBytes(received(3, "photo.jpg", 150 * 1024).toPath()));
		assertArrayEquals(bytes(2, 120 * 1024), Files.readAllBytes(received(4, "song.mp3", 120 * 1024).toPath()));
		assertArrayEquals(bytes(3, 90 * 1024), Files.readAllBytes(received(1, "notes.pdf", 90 * 1024).toPath()));
		AppStart.run(500);
		TransferGroup record = TaskRecordDao.getInstance().loadTasks().get(0);
		assertEquals(9, record.direction);
		say("received");
		await("chat");
		for (int i = 0; i < 100 && text(room.findViewById(R.id.listView), "hello from A") == null; i++) {
			AppStart.run(100);
		}
		assertNotNull(text(room.findViewById(R.id.listView), "hello from A"));
		say("chat seen");
		await("shake");
		for (int i = 0; i < 100 && !shook(); i++) {
			AppStart.run(100);
		}
		assertTrue(shook());
		say("shake felt");
		// Kicked by the host: the room closes.
		for (int i = 0; i < 100 && !room.isFinishing(); i++) {
			AppStart.run(100);
		}
		assertTrue(room.isFinishing());
		say("left");
		// Back in the group (the sender's hotspot tapped again), until the host dissolves it.
		String ssid = await("ssid");
		Robolectric.buildActivity(ConnectActivity.class, new Intent(app, ConnectActivity.class)
				.putExtra("headName", AppState.clientInfo.headName).putExtra("nick", "PhoneA").putExtra("ssid", ssid)).setup();
		ConnectTest.joinWifi(ssid, SENDER);
		TransferDoorActivity again = room();
		say("back");
		for (int i = 0; i < 100 && !again.isFinishing(); i++) {
			AppStart.run(100);
		}
		assertTrue(again.isFinishing());
		assertNotNull(text(ShadowToast.getLatestToast().getView(), "PhoneA已解散了传友圈"));
		// The home screen counts what arrived: three files of about 0.1 MB each, as the receive rounds them.
		MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals("0.3MB", ((TextView) home.findViewById(R.id.total)).getText().toString());
	}

	@Test
	public void senderCancel() throws Exception {
		ShadowBuild.setModel("PhoneA");
		// A picture in the phone's media store, for the second offer.
		MediaRows.install();
		File snap = new File(ShareUtil.getStorageRoots()[0], "DCIM/Camera/snap.jpg");
		snap.getParentFile().mkdirs();
		Files.write(snap.toPath(), bytes(5, 200 * 1024));
		ChoiceFileActivityTest.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Images.Media.DATA,
				snap.getPath(), MediaStore.Images.Media.DISPLAY_NAME, "snap.jpg", MediaStore.Images.Media.DATE_TAKEN,
				1700000000000L, MediaStore.Images.Media.BUCKET_DISPLAY_NAME, "Camera");
		MainActivity main = AppStart.home();
		AppState.shareDataSet = chosen(null, null, file("big.pdf", 4, BIG));
		TransferDoorActivity room = host(main);
		await("arriving");
		// While it goes, the room's send offers a picture chosen in the file choice.
		room.findViewById(R.id.sendFile).performClick();
		Activity choice = AppStart.next(3000);
		AppStart.run(500);
		choice.findViewById(R.id.page_title_item_3).performClick();
		AppStart.run(800);
		((View) text(choice.findViewById(R.id.viewPager), "2023年11月14日 (1)").getParent())
				.findViewById(R.id.checkClick).performClick();
		choice.findViewById(R.id.send).performClick();
		AppStart.run(300);
		say("offered");
		await("cancelled");
		// The sender stops: its row no longer offers a cancel, and not all of the file went out.
		View row = row(room, "big.pdf");
		for (int i = 0; i < 100 && row.findViewById(R.id.cancel).getVisibility() == View.VISIBLE; i++) {
			AppStart.run(100);
			row = row(room, "big.pdf");
		}
		assertEquals(View.VISIBLE, row.findViewById(R.id.error).getVisibility());
		await("done");
		assertTrue(AppState.sendSize < BIG);
		// The receiver goes out of range without a word: after six silent seconds it leaves the room.
		await("gone");
		for (int i = 0; i < 150 && !"1".equals(((TextView) room.findViewById(R.id.friendsNumber)).getText().toString()); i++) {
			AppStart.run(100);
		}
		assertEquals("1", ((TextView) room.findViewById(R.id.friendsNumber)).getText().toString());
		assertNotNull(text(room.findViewById(R.id.listView), "PhoneB 下线了"));
	}

	@Test
	public void receiverCancel() throws Exception {
		ShadowBuild.setModel("PhoneB");
		TransferDoorActivity room = join(AppStart.home());
		View row = null;
		for (int i = 0; i < 300 && !arriving(row); i++) {
			AppStart.run(100);
			row = row(room, "big.pdf");
		}
		assertTrue("the file is arriving", arriving(row));
		// The screen goes off: the room, in the background, shows the progress as a notification
		// until it is back in front.
		PowerManager power = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		shadowOf(power).setIsInteractive(false);
		roomController.pause().stop();
		for (int i = 0; i < 50 && shadowOf(notifications).size() == 0; i++) {
			AppStart.run(100);
		}
		assertEquals("正在传输文件", shadowOf(notifications).getAllNotifications().get(0).extras
				.getCharSequence(Notification.EXTRA_TITLE).toString());
		shadowOf(power).setIsInteractive(true);
		roomController.start().resume();
		assertEquals(0, shadowOf(notifications).size());
		assertFalse(thumbnail(room.findViewById(R.id.listView)));
		say("arriving");
		// The second offer waits behind the first; its picture shows the thumbnail the sender serves on 2828.
		await("offered");
		// Pictures are kept in a folder of the day they were taken, as the sender's picker groups them.
		File snap = new File(ShareUtil.getSaveDir(3), "2023年11月14日/snap.jpg");
		for (int i = 0; i < 100 && !thumbnail(room.findViewById(R.id.listView)); i++) {
			AppStart.run(100);
		}
		assertTrue(thumbnail(room.findViewById(R.id.listView)));
		assertFalse(snap.exists());
		row(room, "big.pdf").findViewById(R.id.cancel).performClick();
		say("cancelled");
		// The picture comes once the first offer is over, and the cancelled file is not written.
		assertArrayEquals(bytes(5, 200 * 1024), Files.readAllBytes(received(3, "2023年11月14日/snap.jpg", 200 * 1024).toPath()));
		assertFalse(new File(ShareUtil.getSaveDir(1), "big.pdf").exists());
		assertNotNull(text(room.findViewById(R.id.listView), "已取消"));
		say("done");
		// Out of the sender's range: this phone's end of the link (TransferRoomTest) goes down.
		assertEquals(0, new ProcessBuilder("ip", "link", "set", "fcvB", "down").inheritIO().start().waitFor());
		say("gone");
	}

	/** A picture cell under root that shows a thumbnail (FourPicRenderer crops it; the placeholder is centred). */
	private static boolean thumbnail(View root) {
		if (root instanceof ImageView && ((ImageView) root).getScaleType() == ImageView.ScaleType.CENTER_CROP
				&& root.getVisibility() == View.VISIBLE) {
			return true;
		}
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			if (thumbnail(((ViewGroup) root).getChildAt(i))) {
				return true;
			}
		}
		return false;
	}

	/** The room's row of the named file, null while it isn't shown. */
	private static View row(TransferDoorActivity room, String name) {
		View row = text(room.findViewById(R.id.listView), name);
		while (row != null && row.findViewById(R.id.cancel) == null) {
			row = (View) row.getParent();
		}
		return row;
	}

	/** A file row whose progress has begun. */
	private static boolean arriving(View row) {
		return row != null && row.findViewById(R.id.cancel).getVisibility() == View.VISIBLE
				&& ((ProgressBar) row.findViewById(R.id.progress)).getProgress() > 0;
	}

	private boolean shook() {
		return ShadowToast.getLatestToast() != null
				&& text(ShadowToast.getLatestToast().getView(), "PhoneA shook you") != null;
	}

	/** Home, the hotspot the chosen files open, its name told to the receiver; the room once it joins. */
	private TransferDoorActivity host(MainActivity main) throws Exception {
		ActivityUtil.startActivity(main, CreateApActivity.class, null);
		AppStart.next(3000);
		String ssid = "K" + AppState.clientInfo.headName + "-" + ShareUtil.encodeName(AppState.clientInfo.nick);
		ConnectTest.hotspotUp(ssid);
		say("ssid", ssid);
		return room();
	}

	/** Home's receive, the sender's hotspot on the radar, joined; the room. */
	private TransferDoorActivity join(MainActivity main) throws Exception {
		String ssid = await("ssid");
		ConnectTest.scanFor(main, ssid, "[ESS]").performClick();
		AppStart.next(3000);
		ConnectTest.joinWifi(ssid, SENDER);
		return room();
	}

	/** The room, when the app opens it; the screens it opens before are started as they come. */
	private TransferDoorActivity room() throws Exception {
		for (int i = 0; i < 1200; i++) {
			Intent next = shadowOf(app).getNextStartedActivity();
			if (next == null) {
				AppStart.run(100);
			} else if (next.getComponent().getClassName().equals(TransferDoorActivity.class.getName())) {
				roomController = Robolectric.buildActivity(TransferDoorActivity.class, next).setup();
				return roomController.get();
			} else {
				Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
						.setup();
			}
		}
		throw new AssertionError("no room opened");
	}

	/** The files as the picker leaves them: a picture, a song and a document, each optional. */
	static UiItemGroups chosen(File picture, File song, File document) {
		UiItemGroups chosen = new UiItemGroups();
		if (picture != null) {
			ShareMedia media = new ShareMedia();
			chosen.groups = new ArrayList<>(Collections.singletonList(describe(media, picture)));
		}
		if (song != null) {
			ShareFile music = new ShareFile();
			chosen.sets = new ArrayList<>(Collections.singletonList(describe(music, song)));
		}
		if (document != null) {
			ShareOption option = new ShareOption();
			chosen.uploadItems = new ArrayList<>(Collections.singletonList(describe(option, document)));
		}
		return chosen;
	}

	private static <T extends com.fc.share.ui.model.ShareBase> T describe(T item, File file) {
		item.name = file.getName();
		item.path = file.getPath();
		item.size = file.length();
		return item;
	}

	static byte[] bytes(int seed, int size) {
		byte[] bytes = new byte[size];
		new Random(seed).nextBytes(bytes);
		return bytes;
	}

	static File file(String name, int seed, int size) throws Exception {
		File file = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), name);
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(bytes(seed, size));
		}
		return file;
	}

	/** The receiver's copy of a file in the save folder of its type, once complete. */
	static File received(int type, String name, long size) throws InterruptedException {
		File received = new File(ShareUtil.getSaveDir(type), name);
		for (int i = 0; i < 300 && received.length() != size; i++) {
			AppStart.run(100);
		}
		assertEquals(received.getPath(), size, received.length());
		return received;
	}

	private static void say(String mark) throws Exception {
		say(mark, "");
	}

	private static void say(String mark, String text) throws Exception {
		File tmp = new File(MEET, mark + ".tmp");
		Files.write(tmp.toPath(), text.getBytes(StandardCharsets.UTF_8));
		assertTrue(tmp.renameTo(new File(MEET, mark)));
	}

	/** Waits, the app running, for the other phone's mark and returns what it says. */
	private static String await(String mark) throws Exception {
		File file = new File(MEET, mark);
		for (int i = 0; i < 1800 && !file.exists(); i++) {
			AppStart.run(100);
		}
		assertTrue("the other phone did not say " + mark, file.exists());
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}
}
