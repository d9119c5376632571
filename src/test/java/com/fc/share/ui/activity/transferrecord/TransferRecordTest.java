package com.fc.share.ui.activity.transferrecord;

import com.fc.share.AppReset;
import android.Manifest;
import android.app.Activity;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.fc.share.AppStart;
import com.fc.share.data.TaskRecordDao;
import com.fc.share.data.model.ModeFileInfor;
import com.fc.share.data.model.ModelCategoryItem;
import com.fc.share.data.model.ModelCategoryList;
import com.fc.share.data.model.ModelTask;
import com.fc.share.data.model.ModelTaskData;
import com.fc.share.ui.activity.gallery.GalleryActivity;
import com.fc.share.util.ShareUtil;
import com.feiniaokc.fc.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp") // a tall screen, so every record row is laid out at once
public class TransferRecordTest {

	/**
	 * The app's singletons outlive a test in this JVM while Robolectric gives each test a new
	 * Application: drop the ones that keep the old one's settings and database, as a new process
	 * would.
	 */
	@Before
	public void newProcess() throws Exception {
		AppReset.reset();
	}

	/** A received file on disk and its record, saved the way the transfer room saves them. */
	static File receive(String taskId, String peer, String nick, int type, String name, int size, int direction) throws Exception {
		File file = new File(ShareUtil.getSaveDir(type), name);
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(new byte[size]);
		}
		ModeFileInfor info = new ModeFileInfor();
		info.name = name;
		info.size = size;
		info.url = "/sdcard/" + name;
		info.extra = "";
		ModelCategoryItem item = new ModelCategoryItem();
		item.subTaskId = "s" + taskId;
		item.fileList = new ArrayList<>();
		item.fileList.add(info);
		// A received file is saved with its path; a sent one with none.
		save(taskId, peer, nick, "1", type, item, direction, direction == 9 ? file.getPath() : "");
		return file;
	}

	/** A finished record of one sub-task, saved the way the transfer room saves it. */
	static void save(String taskId, String peer, String nick, String head, int type, ModelCategoryItem item,
			int direction, String savePath) {
		ModelCategoryList list = new ModelCategoryList();
		list.type = type;
		list.dataList = new ArrayList<>();
		list.dataList.add(item);
		ModelTask task = new ModelTask();
		task.taskId = taskId;
		task.targetId = peer;
		task.nick = nick;
		task.headName = head;
		task.type = direction;
		task.data = new ModelTaskData();
		task.data.data = new ArrayList<>();
		task.data.data.add(list);
		TaskRecordDao.getInstance().saveTask(task);
		TaskRecordDao.getInstance().updateSubTaskStatus(taskId, peer, item.subTaskId, 2, savePath);
	}

	static void grantStorage() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	/** Every visible text under the view, in order. */
	static String texts(View view) {
		StringBuilder out = new StringBuilder();
		if (view.getVisibility() == View.VISIBLE) {
			if (view instanceof TextView) {
				out.append(((TextView) view).getText()).append('|');
			} else if (view instanceof android.view.ViewGroup) {
				android.view.ViewGroup group = (android.view.ViewGroup) view;
				for (int i = 0; i < group.getChildCount(); i++) {
					out.append(texts(group.getChildAt(i)));
				}
			}
		}
		return out.toString();
	}

	/** Opens the group's menu and taps one of its two rows. */
	static void deleteGroup(ExpandableListView list, String sender, int row) throws Exception {
		for (int i = 0; i < list.getChildCount(); i++) {
			View child = list.getChildAt(i);
			View operation = child.findViewById(R.id.operation);
			if (operation != null && texts(child).contains(sender)) {
				operation.performClick();
				break;
			}
		}
		AppStart.run(200);
		ListView menu = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_listView);
		menu.getAdapter().getView(row, null, menu).findViewById(R.id.rl).performClick();
		AppStart.run(1000);
	}

	@Test
	public void recordsListDeleteAloneOrWithFiles() throws Exception {
		Activity main = AppStart.home();
		grantStorage();
		File doc = receive("100", "peerA", "Alice", 1, "notes.txt", 1500, 9);
		File song = receive("200", "peerB", "Bob", 4, "song.mp3", 3000, 9);

		main.findViewById(R.id.record).performClick();
		Activity records = AppStart.next(3000);
		AppStart.run(1000);
		ExpandableListView list = records.findViewById(R.id.listViewRecord);
		String shown = texts(list);
		assertTrue(shown, shown.contains("来自：Alice|1个文件，共1.5KB|notes.txt|1.5KB|"));
		assertTrue(shown, shown.contains("来自：Bob|1个文件，共2.9KB|song.mp3|2.9KB|"));
		// A received file's action opens it with another app.
		for (int i = 0; i < list.getChildCount(); i++) {
			if (texts(list.getChildAt(i)).startsWith("notes.txt|")) {
				list.getChildAt(i).findViewById(R.id.operate).performClick();
			}
		}
		android.content.Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(android.content.Intent.ACTION_VIEW, open.getAction());
		assertEquals("text/plain", open.getType());

		// The record alone: its file stays.
		deleteGroup(list, "Alice", 1);
		assertTrue(doc.exists());
		assertFalse(texts(list).contains("Alice"));
		// The record with its files: the file goes too.
		deleteGroup(list, "Bob", 0);
		assertFalse(song.exists());
		assertEquals(0, TaskRecordDao.getInstance().loadTasks().size());
		assertEquals("No transfer records yet|", texts(records.findViewById(R.id.noData)));
	}

	/**
	 * A received folder opens in FileDataActivity with its files; a received file gone from disk
	 * is marked deleted; a sent record's menu keeps "delete records and files" disabled.
	 */
	@Test
	public void folderOpensMissingFileMarkedSentRecordKeepsFiles() throws Exception {
		Activity main = AppStart.home();
		grantStorage();
		File folder = new File(ShareUtil.getSaveDir(1), "trip");
		folder.mkdirs();
		new FileOutputStream(new File(folder, "day1.txt")).close();
		ModelCategoryItem item = new ModelCategoryItem();
		item.subTaskId = "s300";
		item.folderPath = "/sdcard/trip";
		item.setSaveDirPath(folder.getPath());
		item.fileList = new ArrayList<>();
		item.fileList.add(new ModeFileInfor());
		save("300", "peerC", "Carol", "2", 1, item, 9, folder.getPath());
		receive("400", "peerD", "Dave", 1, "gone.txt", 10, 9).delete();
		receive("500", "peerE", "Erin", 1, "mine.txt", 10, 10);
		receive("600", "peerF", "Finn", 3, "photo.jpg", 10, 9);

		main.findViewById(R.id.record).performClick();
		Activity records = AppStart.next(3000);
		AppStart.run(1000);
		ExpandableListView view = records.findViewById(R.id.listViewRecord);
		String shown = texts(view);
		assertTrue(shown, shown.contains("gone.txt|该文件已删除|"));
		assertTrue(shown, shown.contains("发至：Erin|"));

		for (int i = 0; i < view.getChildCount(); i++) {
			if (texts(view.getChildAt(i)).startsWith("发至：Erin|")) {
				view.getChildAt(i).findViewById(R.id.operation).performClick();
			}
		}
		AppStart.run(200);
		ListView menu = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_listView);
		assertFalse(menu.getAdapter().getView(0, null, menu).findViewById(R.id.rl).isClickable());
		assertTrue(menu.getAdapter().getView(1, null, menu).findViewById(R.id.rl).isClickable());
		ShadowDialog.getLatestDialog().dismiss();

		for (int i = 0; i < view.getChildCount(); i++) {
			if (texts(view.getChildAt(i)).startsWith("trip|")) {
				view.getChildAt(i).findViewById(R.id.operate).performClick();
			}
		}
		Activity files = AppStart.next(3000);
		AppStart.run(1000);
		assertTrue(texts(files.findViewById(R.id.list)).contains("day1.txt|"));

		// A received picture opens in the gallery.
		for (int i = 0; i < view.getChildCount(); i++) {
			if (view.getChildAt(i).findViewById(R.id.pic) != null) {
				view.getChildAt(i).findViewById(R.id.pic).performClick();
			}
		}
		assertEquals(GalleryActivity.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
	}

	/** A sent file of 3 GB is listed with its whole size, read back from the database. */
	@Test
	public void aSentFileOver2GBKeepsItsSize() throws Exception {
		Activity main = AppStart.home();
		grantStorage();
		ModeFileInfor info = new ModeFileInfor();
		info.name = "movie.mp4";
		info.size = 3L << 30;
		info.url = "/sdcard/movie.mp4";
		info.extra = "";
		ModelCategoryItem item = new ModelCategoryItem();
		item.subTaskId = "s900";
		item.fileList = new ArrayList<>();
		item.fileList.add(info);
		save("900", "peerI", "Ida", "1", 2, item, 10, "");

		main.findViewById(R.id.record).performClick();
		Activity records = AppStart.next(3000);
		AppStart.run(1000);
		String shown = texts(records.findViewById(R.id.listViewRecord));
		assertTrue(shown, shown.contains("movie.mp4|3.00GB|"));
	}

	/**
	 * Settings clears every record with TaskRecordDao.clearAllTasks when it clears the cache; the
	 * records screen then shows none, and received files stay.
	 */
	@Test
	public void clearingAllEmptiesRecords() throws Exception {
		Activity main = AppStart.home();
		grantStorage();
		File kept = receive("700", "peerG", "Gus", 1, "kept.txt", 10, 9);
		receive("800", "peerH", "Hal", 4, "tune.mp3", 10, 10);
		TaskRecordDao.getInstance().clearAllTasks();

		main.findViewById(R.id.record).performClick();
		Activity records = AppStart.next(3000);
		AppStart.run(1000);
		assertEquals("", texts(records.findViewById(R.id.listViewRecord)));
		assertEquals("No transfer records yet|", texts(records.findViewById(R.id.noData)));
		assertTrue(kept.exists());
	}
}
