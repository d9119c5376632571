/*
 * Lists audio files from MediaStore, grouped by the name of their parent folder, in a
 * PinnedExpandaledListView. setData shows loading and runs loadMusic(false) on a worker thread;
 * message 0 then hides loading, builds the adapter and sets loaded. A ContentObserver registered
 * at construction watches the audio table, and after the first load each change schedules
 * RefreshTask, or marks pendingRefresh for scheduleRefresh when the activity is not resumed.
 * RefreshTask runs loadMusic(true) on the handler's thread, stamping every file it sees with one
 * timestamp; message 1 then drops unstamped files and empty groups. A group's expanded flag holds
 * its all-selected state for the header checkbox.
 */
package com.fc.share.ui.activity.choicefile;

import android.content.ContentResolver;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio.AudioColumns;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fc.share.ui.activity.choicefile.pinnedlistview.MusicListAdapter;
import com.fc.share.ui.activity.choicefile.pinnedlistview.PinnedExpandaledListView;
import com.fc.share.ui.model.ShareBase;
import com.fc.share.ui.model.ShareFile;
import com.fc.share.ui.model.ShareGroup;
import com.fc.share.util.Logger;
import com.fc.share.util.ShareUtil;
import com.feiniaokc.fc.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ViewPageMusic extends RelativeLayout implements Handler.Callback {

	private PinnedExpandaledListView listView;
	private MusicListAdapter listAdapter;
	private Handler handler;
	private List<ShareGroup> groups;
	private ChoiceFileActivity activity;
	private TextView noDataView;
	/**
	 * loadMusic reads columns by index into this array, so reordering it changes which column
	 * feeds which field; for example, PROJECTION[5] (ARTIST) goes into filePath.
	 */
	public static final String[] PROJECTION = new String[] { AudioColumns._ID, AudioColumns.DISPLAY_NAME,
			AudioColumns.TITLE, AudioColumns.DATA, AudioColumns.SIZE, AudioColumns.ARTIST };
	private MediaObserver observer;
	/**
	 * loaded turns true once the first load is shown; pendingRefresh records a change seen while
	 * the activity was not resumed.
	 */
	private boolean loaded, observerRegistered, pendingRefresh;
	private RefreshTask refreshTask;

	public ViewPageMusic(ChoiceFileActivity activity) {
		super(activity);
		this.activity = activity;
		inflate(activity, R.layout.view_page_music, this);
		initViews();
	}

	private void loadMusic(boolean needRefresh) {
		Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		ContentResolver resolver = activity.getContentResolver();
		Cursor cursor = resolver.query(uri, PROJECTION, null, null, null);
		// One timestamp for the whole pass; in a refresh, every file still present gets it, so
		// afterwards any item with a different stamp is gone from the table.
		long timestamp = System.currentTimeMillis();
		Logger.logInfo("tag", "refresh music cursor");
		if (null != cursor) {
			Logger.logInfo("tag", "refresh music cursor.size=="+cursor.getCount());
			while (cursor.moveToNext()) {
				ShareFile shareFile = new ShareFile();
				// Following the PROJECTION indices, length receives _ID, mimeType receives TITLE
				// and filePath receives ARTIST.
				shareFile.length = cursor.getLong(cursor.getColumnIndex(PROJECTION[0]));
				shareFile.path = cursor.getString(cursor.getColumnIndex(PROJECTION[3]));

				shareFile.name = cursor.getString(cursor.getColumnIndex(PROJECTION[1]));
				shareFile.filePath = cursor.getString(cursor.getColumnIndex(PROJECTION[5]));
				shareFile.mimeType = cursor.getString(cursor.getColumnIndex(PROJECTION[2]));
				// Size comes from ShareUtil.getFileSize on the path, not from the SIZE column;
				// rows for which it returns 0 are skipped before grouping.
				shareFile.size = ShareUtil.getFileSize(shareFile.path);
				shareFile.count = 4;
				if (shareFile.size == 0) {
					continue;
				}
				// The group key is only the immediate parent folder name, so /a/Music/x.mp3 and
				// /b/Music/y.mp3 land in the same "Music" group.
				shareFile.fileName = new File(shareFile.path).getParentFile().getName();
				// An empty or "<unknown>" artist is replaced with a fixed label.
				if (TextUtils.isEmpty(shareFile.filePath) || shareFile.filePath.equals("<unknown>" )) {
					shareFile.filePath = "其他";
				}
				Logger.logInfo("tag", "path==" + shareFile.path);
				int size = groups.size();
				boolean hasAdded = false;
				for (int i = 0; i < size; i++) {
					if (groups.get(i).title.equals(shareFile.fileName)) {
						List<ShareBase> list = groups.get(i).items;
						// In a refresh, an existing item with the same path gets the new stamp and
						// the freshly built object is dropped, so the old object keeps its
						// selection state. A new path is stamped and appended.
						if (needRefresh) {
							boolean isFileRefreshed = false;
							for (ShareBase base : list) {
								if (base.path.equals(shareFile.path)) {
									base.timestamp = timestamp;
									isFileRefreshed = true;
									break;
								}
							}
							if (!isFileRefreshed) {
								shareFile.timestamp = timestamp;
								list.add(shareFile);
							}
						} else {
							list.add(shareFile);
						}
						hasAdded = true;
						break;
					}
				}

				if (!hasAdded) {

					ShareGroup group = new ShareGroup();
					group.title = shareFile.fileName;
					group.expanded = false;
					group.items = new ArrayList<ShareBase>();
					// New groups found during a refresh need the stamp too, or message 1 would
					// remove them straight away.
					if (needRefresh) {
						shareFile.timestamp = timestamp;
					}
					group.items.add(shareFile);
					groups.add(group);
				}
			}
			cursor.close();
		}
		if (needRefresh) {
			Message message = new Message();
			message.what = 1;
			// The timestamp travels as a boxed Long; handleMessage reads it back with toString.
			message.obj = timestamp;
			handler.sendMessage(message);
		} else {
			handler.sendEmptyMessage(0);
		}
	}

	@SuppressWarnings("deprecation")
	private void initViews() {
		handler = new Handler(this);
		noDataView = (TextView) findViewById(R.id.noData);
		noDataView.setVisibility(View.GONE);
		listView = (PinnedExpandaledListView) findViewById(R.id.listView);
		listView.setExpandType(true);
		groups = new ArrayList<ShareGroup>();
		// Built with the handler, so onChange runs on the handler's thread, the same thread that
		// reads loaded and posts refreshTask.
		observer = new MediaObserver(handler);
		activity.getContentResolver().registerContentObserver(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, true,
				observer);
		observerRegistered = true;
		refreshTask = new RefreshTask();
	}

	/**
	 * Builds a new adapter over groups each time, expands all groups, and shows the no-data view
	 * only when there are no groups.
	 */
	private void refreshAdapter() {
		listAdapter = new MusicListAdapter(activity, 4, groups);
		listView.setAdapter(listAdapter, 1);
		listView.expandAllGroups(-1);
		noDataView.setVisibility(groups.size() == 0 ? View.VISIBLE : View.GONE);
	}

	/**
	 * Sets every group unchecked and clears the pinned header's checkbox. listAdapter exists only
	 * after refreshAdapter, so this needs the first load to have finished.
	 */
	public void clearSelection() {
		final Iterator<ShareGroup> iterator = groups.iterator();
		while (iterator.hasNext()) {
			iterator.next().expanded = false;
		}
		listAdapter.notifyDataSetChanged();
		int packPosition = listView.getHeaderViewPosition();
		if (packPosition != -1) {
			listAdapter.updateHeaderChecked(packPosition, false);
		}
	}

	public void updateSelection() {
		Iterator<ShareGroup> iterator = groups.iterator();
		while (iterator.hasNext()) {
			ShareGroup group = iterator.next();
			int itemcount = group.items.size();
			// A group counts as checked only if every item is enabled; for example, 3 items with
			// one disabled give false, while a group with no items stays true.
			group.expanded = true;
			for (int i = 0; i < itemcount; i++) {
				if (!group.items.get(i).enabled) {
					group.expanded = false;
					break;
				}
			}
		}
		listAdapter.notifyDataSetChanged();
		int packPosition = listView.getHeaderViewPosition();
		if (packPosition != -1) {
			listAdapter.updateHeaderChecked(packPosition, groups.get(packPosition).expanded);
		}
	}

	/**
	 * Cancels any refresh that is still waiting before unregistering the observer.
	 */
	public void unregisterObserver() {
		handler.removeCallbacks(refreshTask);
		if (observerRegistered) {
			activity.getContentResolver().unregisterContentObserver(observer);
		}
	}

	/**
	 * Runs a deferred refresh 500 ms later, but only after the first load and only when a change
	 * arrived while the activity was not resumed.
	 */
	public void scheduleRefresh() {
		if (loaded && pendingRefresh) {
			pendingRefresh = false;
			handler.removeCallbacks(refreshTask);
			handler.postDelayed(refreshTask, 500);
		}
	}

	@Override
	public boolean handleMessage(Message msg) {

		if (msg.what == 0) {

			activity.hideLoading();
			refreshAdapter();
			loaded = true;

		} else if (msg.what == 1) {
			long timestamp = Long.valueOf(msg.obj.toString());
			// Walks backwards so that groups.remove(i) does not shift groups still to be visited.
			for (int i = groups.size() - 1; i > -1; i--) {
				List<ShareBase> items = groups.get(i).items;
				List<ShareBase> deletes = new ArrayList<ShareBase>();
				for (ShareBase shareBase : items) {
					// An item whose stamp differs from this pass was not seen in the table; the
					// activity is told about each one before it is removed.
					if (shareBase.timestamp != timestamp) {
						activity.onPopupDismissed((ShareFile) shareBase);
						deletes.add(shareBase);
					}
				}
				items.removeAll(deletes);
				if (items.size() < 1) {
					groups.remove(i);
				}
			}

			// If the no-data view was showing and groups now exist, the adapter is rebuilt.
			// Otherwise updateSelection notifies the existing adapter, after showing the no-data
			// view if every group was removed.
			if (noDataView.getVisibility() == View.VISIBLE) {
				if (groups.size() > 0) {
					refreshAdapter();
				} else {
					updateSelection();
				}
			} else {
				if (groups.size() == 0) {
					noDataView.setVisibility(View.VISIBLE);
				}
				updateSelection();
			}
			activity.refreshSelectionInfo();
		}

		return false;
	}

	public void setData() {
		activity.showLoading();
		new Thread() {

			public void run() {
				loadMusic(false);
			};
		}.start();
	}

	class MediaObserver extends ContentObserver {

		public MediaObserver(Handler handler) {
			super(handler);
		}

		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			Logger.logInfo("tag", "Music-------onChange--------");
			// Changes before the first load is shown are ignored.
			if (loaded) {
				if (activity.resumed) {
					pendingRefresh = false;
					handler.removeCallbacks(refreshTask);
					// Removing and then re-posting debounces the changes: a burst within 3 s leads
					// to a single reload 3 s after the last change.
					handler.postDelayed(refreshTask, 3000);
				} else {
					pendingRefresh = true;
				}
			}
		}

	}

	class RefreshTask implements Runnable {

		@Override
		public void run() {
			loadMusic(true);
		}

	}
}
