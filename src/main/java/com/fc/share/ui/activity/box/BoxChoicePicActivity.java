/*
 * Lists the device's images from MediaStore in two tabs, camera shots grouped by day and all
 * pictures grouped by folder, lets the user select some, copies them encrypted into LockBoxStorage
 * and then offers to delete the originals. Scanning, encrypting and deleting each run on their own
 * worker thread and report back through Handler messages handled on the main thread in
 * handleMessage. The threads and the UI share selectedPics, selectedCount, pendingCount,
 * failedPics and the stopped flag. The flow is scan, then MESSAGE_LOAD_END builds the adapters,
 * then the selection, the card permission check, encryption, MESSAGE_ENCRYPT_END, the delete
 * prompt, deletion, and finally finishOk. When the app leaves the foreground, stopped is set and
 * the threads send their progress through EventBus or MainActivity.mainHandler instead.
 */
package com.fc.share.ui.activity.box;

import android.content.ContentResolver;
import android.content.Intent;
import android.content.UriPermission;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.provider.DocumentFile;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.common.event.EventBus;
import com.common.event.EventListener;
import com.fc.share.base.BaseActivity;
import com.fc.share.data.AppState;
import com.fc.share.data.EncryptInfoDao;
import com.fc.share.data.image.ImageLoader;
import com.fc.share.data.image.ImageRequest;
import com.fc.share.ui.activity.MainActivity;
import com.fc.share.ui.activity.choicefile.pinnedlistview.PictureGridAdapter2;
import com.fc.share.ui.activity.choicefile.pinnedlistview.PictureGridAdapter;
import com.fc.share.ui.activity.choicefile.pinnedlistview.PinnedExpandaledListView;
import com.fc.share.ui.activity.gallery.GalleryActivity;
import com.fc.share.ui.activity.transfermoment.ForegroundChecker;
import com.fc.share.ui.dialog.DialogCallback;
import com.fc.share.ui.dialog.DialogController;
import com.fc.share.ui.model.ShareGroup;
import com.fc.share.ui.model.ShareMedia;
import com.fc.share.ui.model.TransferTask;
import com.fc.share.ui.view.OnConfirmListener;
import com.fc.share.ui.view.ViewTitle;
import com.fc.share.util.ActivityUtil;
import com.fc.share.util.Logger;
import com.fc.share.util.SettingsStore;
import com.fc.share.util.ShareUtil;
import com.fc.share.util.ToastUtil;
import com.qq.e.R;

import java.io.File;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Receives the listener callbacks (onProgressShown, onProgressShownWithMessage, onItemClicked,
 * onStatusChanged) that keep the selection in step. It also receives EventBus events and the
 * gallery and folder-picker results.
 */
public class BoxChoicePicActivity extends BaseActivity implements Handler.Callback, EventListener, OnConfirmListener {

	/**
	 * Set by onStop when the app goes to the background, or by event 108. Each worker thread reads
	 * it on every step to choose between this activity's handler and EventBus or
	 * MainActivity.mainHandler.
	 */
	private boolean stopped;
	private Handler handler;
	private TextView emptyView;
	private ViewTitle titleView;
	private TextView selectedCountText;
	private DialogController copyDialog, deleteDialog;
	private RelativeLayout addLayout;
	private TextView categoryText;
	
	private ImageView cameraTab;
	private ImageView albumsTab;

	private PictureGridAdapter2 cameraAdapter;
	private PictureGridAdapter albumAdapter;
	private PinnedExpandaledListView cameraList;  //相机用图列表
	private PinnedExpandaledListView albumList;  //相册用图列表

	private List<ShareMedia> selectedPics;  //选中(需要保护)的图片文件列表
	private List<ShareGroup> albumGroups;
	private List<ShareGroup> cameraGroups;

	private int albumCount;
	private int cameraCount;
	/**
	 * Kept equal to the size of selectedPics by onProgressShown, onProgressShownWithMessage and
	 * removeExtraSdcardItems. It labels the encrypt progress, and after a full encrypt run it
	 * becomes pendingCount.
	 */
	private int selectedCount = 0;
	private String appName;
	private boolean showingCamera;  //当前是否显示相机用图列表
	/**
	 * Number of leading selectedPics entries that deleteOriginalFiles walks. It is all selected
	 * files after a full run, or the processed count when storage space ran out.
	 */
	private int pendingCount;
	/**
	 * Holds the group opened in the gallery and its paths in order, so the request code 1 result
	 * can be mapped back to pictures by index.
	 */
	private ShareGroup currentGroup;
	private ArrayList<String> imagePaths;

	/**
	 * needSdcardPermission is recomputed by checkPermissionAndCopy before each copy.
	 * waitingPermission is true only while the system folder picker is open.
	 */
	private boolean needSdcardPermission = true, waitingPermission;
	/**
	 * Its target path prefix decides which selected files count as being on the card. When it is
	 * null, no card check is made.
	 */
	private TransferTask storage;
	/**
	 * Tree URI granted for the card, taken either from the persisted permissions or from the
	 * picker result. deleteOriginalFiles looks up non-writable card files under it.
	 */
	private Uri sdcardUri;
	/**
	 * Files the encrypt thread failed to store. deleteOriginalFiles skips them, so an original
	 * without a lock box copy stays on disk.
	 */
	private List<ShareMedia> failedPics = new ArrayList<>();

	/**
	 * Columns queried by scanPictures. The size it keeps comes from the file on disk via
	 * ShareUtil.getFileSize, not from the SIZE column.
	 */
	public static final String[] mediaProjection = {
			MediaStore.Images.Media._ID,
			MediaStore.Images.Media.DISPLAY_NAME,
			MediaStore.Images.Media.DATE_TAKEN,
			MediaStore.Images.Media.DATA,
			MediaStore.Images.Media.ORIENTATION,
			MediaStore.Images.Media.MIME_TYPE,
			MediaStore.Images.Media.BUCKET_ID,
			MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
			MediaStore.Images.Media.SIZE};

	/**
	 * Registers on EventBus first, so event 108 can finish this screen at any later point. The
	 * camera list starts visible and the album list hidden.
	 */
	private void initView() {
		appName = getResources().getString(R.string.app_name);
		EventBus.getInstance().register(this);
		titleView = (ViewTitle) findViewById(com.feiniaokc.fc.R.id.viewTitle);
		titleView.setTitleRes(this, com.feiniaokc.fc.R.string.box_choice_pic);
		cameraTab = (ImageView) findViewById(com.feiniaokc.fc.R.id.camera);
		albumsTab = (ImageView) findViewById(com.feiniaokc.fc.R.id.albums);
		emptyView = (TextView) findViewById(com.feiniaokc.fc.R.id.noData);
		emptyView.setVisibility(View.GONE);
		cameraList = (PinnedExpandaledListView) findViewById(com.feiniaokc.fc.R.id.view_camera);
		cameraList.setExpandType(true);
		albumList = (PinnedExpandaledListView) findViewById(com.feiniaokc.fc.R.id.view_albums);
		albumList.setExpandType(true);
		albumList.setVisibility(View.GONE);
		categoryText = (TextView) findViewById(com.feiniaokc.fc.R.id.category);
		// Created on the UI thread, so messages sent from the worker threads run handleMessage on
		// the main thread.
		handler = new Handler(this);
		cameraTab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A click on the tab already shown does nothing. Otherwise the label shows
				// cameraCount, and the empty view follows whether any camera group exists.
				if (!showingCamera) {
					showingCamera = true;
					categoryText.setText("手机相册" + "   (" + cameraCount + ")");
					cameraTab.setBackgroundResource(com.feiniaokc.fc.R.drawable.tab_11);
					albumsTab.setBackgroundResource(com.feiniaokc.fc.R.drawable.tab_22);
					cameraList.setVisibility(View.VISIBLE);
					albumList.setVisibility(View.GONE);
					if (cameraGroups.size() == 0) {
						emptyView.setVisibility(View.VISIBLE);
					} else {
						emptyView.setVisibility(View.GONE);
					}
				}
			}
		});
		albumsTab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Mirror of the camera tab handler, using albumCount and albumGroups.
				if (showingCamera) {
					showingCamera = false;
					categoryText.setText("系统图片" + "   (" + albumCount + ")");
					cameraTab.setBackgroundResource(com.feiniaokc.fc.R.drawable.tab_12);
					albumsTab.setBackgroundResource(com.feiniaokc.fc.R.drawable.tab_21);
					albumList.setVisibility(View.VISIBLE);
					cameraList.setVisibility(View.GONE);
					if (albumGroups.size() == 0) {
						emptyView.setVisibility(View.VISIBLE);
					} else {
						emptyView.setVisibility(View.GONE);
					}
				}
			}
		});
		cameraTab.setBackgroundResource(com.feiniaokc.fc.R.drawable.tab_11);
		albumsTab.setBackgroundResource(com.feiniaokc.fc.R.drawable.tab_22);

		// Both lists stay empty until scanPictures fills them, so a tab switch before loading ends
		// shows the empty view.
		albumGroups = new ArrayList<>();
		cameraGroups = new ArrayList<>();

		selectedPics = new ArrayList<>();
		selectedCountText = (TextView) findViewById(com.feiniaokc.fc.R.id.fileNumber);
		addLayout = (RelativeLayout) findViewById(com.feiniaokc.fc.R.id.addRL);
		selectedCountText.setText("" + selectedCount);
		addLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Copying starts only with at least one selected picture; otherwise a toast asks
				// for a selection first.
				if (selectedCount > 0) {
					checkPermissionAndCopy();
				} else {
					ToastUtil.getInstance().show("请先选择文件", Toast.LENGTH_SHORT);
				}
			}
		});

		// First read of the card info. checkPermissionAndCopy reads it again before every copy so
		// it works with fresh values.
		storage = ShareUtil.getSdCardInfo(getApplicationContext());
	}

	private boolean hasSdcardPermission() {
		// Below API 19 this returns true, and on 19 and 20 it returns false. On 21 and up it scans
		// the persisted URI grants for a tree whose name equals the last path segment of
		// storage.target, and on a match it stores that URI in sdcardUri. Example: target
		// "/storage/card" matches a granted tree named "card".
		if (Build.VERSION.SDK_INT < 19) {
			return true;
		} else if (Build.VERSION.SDK_INT >= 21) {  //Android 5.0以上版本
			ContentResolver resolver = getContentResolver();
			List<UriPermission> uriPermissionList = resolver.getPersistedUriPermissions();
			if (uriPermissionList != null && uriPermissionList.size() > 0) {
				Logger.logError("tag", "UriPermission size is " + uriPermissionList.size());
				for (UriPermission uriPermission : uriPermissionList) {
					DocumentFile pickedDir = DocumentFile.fromTreeUri(this, uriPermission.getUri());
					if (pickedDir != null) {
						Logger.logError("tag", "judgeExtraSdcardPermission() DocumentFile name is " + pickedDir.getName());
						String nameStr = pickedDir.getName();
						if (nameStr != null && nameStr.equals(ShareUtil.getFileName(storage.target))) {
							sdcardUri = uriPermission.getUri();
							return true;
						}
					}
				}
				return false;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	//判断扩展sdcard中的文件是否有写权限（以第一个位于扩展sdcard上的选中文件为准）
	private boolean canWriteExtraSdcard() {
		// Only the first selected file under storage.target decides the result. With no such file,
		// or with a null storage, the answer is true.
		if (storage != null) {
			int count = selectedPics.size();
			for (int i = 0; i < count; i++) {
				ShareMedia pic = selectedPics.get(i);
				String localFilePath = pic.path;
				if (localFilePath.startsWith(storage.target)) {
					File localFile = new File(localFilePath);
					if (localFile.canWrite()) {
						Logger.logError("tag", "extraSdCard file can write path--->" + localFilePath);
						return true;
					} else {
						Logger.logError("tag", "extraSdCard file can not write path--->" + localFilePath);
						return false;
					}
				}
			}
		}
		return true;
	}

	private void checkPermissionAndCopy() {
		// Permission is needed only when a card exists and the first selected card file is not
		// writable.
		storage = ShareUtil.getSdCardInfo(getApplicationContext());
		//判断一下扩展sdcard目录是否可写
		if (storage != null) {
			if (!canWriteExtraSdcard()) {
				needSdcardPermission = true;
			} else {
				needSdcardPermission = false;
			}
		} else {
			needSdcardPermission = false;
		}
		// Dialog kind 17 appears when permission is needed but no matching grant exists. The left
		// button drops the card files and copies the rest. The right button opens the tree picker
		// with request code 2, and waitingPermission keeps onStop from ending the activity while
		// the picker covers it.
		if (needSdcardPermission && !hasSdcardPermission()) {
			final DialogController dialog = new DialogController(this);
			dialog.show(17, new DialogCallback() {
				@Override
				public void onLeft() {
					dialog.cancelDialog();
					removeExtraSdcardItems();
				}

				@Override
				public void onRight() {
					dialog.cancelDialog();
					waitingPermission = true;
					Intent goAuthIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
					startActivityForResult(goAuthIntent, 2);
				}
			});
			dialog.showSdAuth(storage.fileName);
			dialog.showDialog();
		} else {
			// No card files, writable card files or an existing grant all go straight to
			// encryption.
			startEncryptTask();
		}
	}

	private void removeExtraSdcardItems() {
		// Walks backwards so remove(i) does not shift entries not yet visited. Each removed
		// picture also gets enabled set to false, so the grids show it unchecked.
		for (int i = selectedPics.size() - 1; i > -1; i--) {
			if (selectedPics.get(i).path.startsWith(storage.target)) {
				selectedPics.get(i).enabled = false;
				selectedPics.remove(i);
				selectedCount--;
				selectedCountText.setText("" + selectedCount);
			}
		}
		// Group headers are recomputed after the removals. Encryption starts only if something is
		// left; otherwise the screen stays open with nothing selected.
		refreshSelectionState();
		if (selectedPics.size() > 0) {
			startEncryptTask();
		}
	}

	private void startEncryptTask() {
		// A fresh list that PicEncryptThread fills with one BoxFileItem per stored file. The
		// progress dialog cannot be dismissed and starts at "0/N", with N being selectedCount.
		AppState.selectedBoxItems = new ArrayList<>();
		copyDialog = new DialogController(this);
		copyDialog.show(13, new DialogCallback() {
		});
		copyDialog.clearProgress();
		copyDialog.setTitle("将文件移动到保险箱");
		copyDialog.setCancelable(false);
		copyDialog.setCanceledOnTouchOutside(false);
		copyDialog.showDialog();
		copyDialog.updateProgress(0, "0/" + selectedCount);
		
		// The thread iterates selectedPics itself; selectedCount only labels its progress.
		PicEncryptThread copyThread = new PicEncryptThread(selectedCount);
		copyThread.start();
	}

	/**加载本地图片*/
	private void loadPictures() {
		// The loading view is hidden again in handleMessage when MESSAGE_LOAD_END arrives.
		showLoading();
		Thread thread = new Thread() {
			@Override
			public void run() {
				super.run();
				scanPictures();
			}
		};
		thread.start();
	}

	private void scanPictures() {
		// Runs on a worker thread and fills albumGroups, cameraGroups and both counts without
		// locking. The UI reads them only after MESSAGE_LOAD_END. Rows come newest first by
		// DATE_TAKEN, so groups are created in that order.
		Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		Cursor cursor = getContentResolver().query(uri, mediaProjection, null,
				null, MediaStore.Images.Media.DATE_TAKEN + " DESC");
		if (cursor != null) {
			Logger.logInfo("tag", "refresh pic cursor.size==" + cursor.getCount());
			while (cursor.moveToNext()) {
				ShareMedia pic = new ShareMedia();
				// The ShareMedia fields hold these columns: startTime the row _ID, endTime
				// DATE_TAKEN in milliseconds, title the bucket name, and duration the orientation.
				pic.startTime = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media._ID));
				pic.path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
				pic.name = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME));
				pic.endTime = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media.DATE_TAKEN));
				pic.title = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME));
				pic.duration = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media.ORIENTATION));
				pic.count = 3;
				
				// A missing bucket name becomes an empty string, so sortAlbums can call equals on
				// every title.
				if (TextUtils.isEmpty(pic.title)) {
					pic.title = "";
				}
				File pFile = new File(pic.path);
				pic.size = ShareUtil.getFileSize(pFile);
				// Files whose size comes back below 1 are skipped. This keeps totalSize in
				// PicEncryptThread above zero for any non-empty selection.
				if (pic.size < 1) {
					continue;
				}
				// Unless the hidden-file setting is on, any path with a segment starting with a
				// dot is skipped, for example "/sdcard/.thumbs/a.jpg".
				if (!SettingsStore.getInstance().getBoolean("set_show_hidefile", false)) {
					if (pic.path.contains("/.")) {
						continue;
					}
				}
				
				// albumCount counts every kept picture, camera shots included, because each
				// picture also lands in an album group.
				albumCount++;
				boolean existed = false;
				String parentPath = pFile.getParent();
								
				//相机相册需排除应用自己的图片目录
				if ((parentPath.endsWith("/DCIM/Camera") || parentPath.endsWith("/DCIM")) && !parentPath.contains("/Shuttle/pictures")) {
					// Camera shots are retitled, so they also form a single album group of that
					// name, while cameraGroups splits them by day.
					pic.title = "相机";
					cameraCount++;
					// DATE_TAKEN is divided by 1000 because formatDate receives seconds here. Two
					// shots taken at different times on the same day get the same key and share a
					// group.
					String key = ShareUtil.formatDate(pic.endTime / 1000, "yyyy年MM月dd日");
					int count = cameraGroups.size();
					Logger.logInfo("tag", "pic.picPath==" + pic.path);
					// Linear search by title; the first group with that title takes the picture.
					for (int i = 0; i < count; i++) {
						if (!TextUtils.isEmpty(cameraGroups.get(i).title) 
								&& cameraGroups.get(i).title.equals(key)) {
							cameraGroups.get(i).items.add(pic);
							existed = true;
							break;
						}
					}
					if (!existed) {
						ShareGroup group = new ShareGroup();
						group.title = key;
						group.expanded = false;
						group.items = new ArrayList<>();
						group.items.add(pic);
						cameraGroups.add(group);
					}
				}
				// Screenshot folders and the app's own picture folder override the bucket name as
				// the album title.
				if (parentPath.endsWith("/Screenshots")) {
					pic.title = "截屏";
				}
				if (parentPath.endsWith("/Shuttle/pictures")) {
					pic.title = appName;
				}
				// Reset because the camera branch may have left it true.
				existed = false;
				int count = albumGroups.size();
				for (int i = 0; i < count; i++) {
					if (!TextUtils.isEmpty(albumGroups.get(i).title)
							&& albumGroups.get(i).title.equals(pic.title)) {
						albumGroups.get(i).items.add(pic);
						existed = true;
						break;
					}
				}
				if (!existed) {
					ShareGroup group = new ShareGroup();
					group.title = pic.title;
					group.expanded = false;
					group.items = new ArrayList<>();
					group.items.add(pic);
					// The app's own group goes to the front. sortAlbums later keeps it first as
					// well.
					if (!TextUtils.isEmpty(group.title) && group.title.equals(appName)) {
						albumGroups.add(0, group);
					} else {
						albumGroups.add(group);
					}
				}
			}
			cursor.close();
		}
		// Sent even when the query returned no cursor, so the loading view is always hidden.
		handler.sendEmptyMessage(MESSAGE_LOAD_END);
	}

	private void refreshAdapters() {
		// With no camera groups the album tab is shown instead. The empty view appears only when
		// both lists are empty.
		if (cameraGroups.size() == 0) {
			showingCamera = false;
			categoryText.setText("系统图片" + "   (" + albumCount + ")");
			albumList.setVisibility(View.VISIBLE);
			cameraList.setVisibility(View.GONE);
			if (albumGroups.size() == 0) {
				emptyView.setVisibility(View.VISIBLE);
			}
		} else {
			showingCamera = true;
			categoryText.setText("手机相册" + "   (" + cameraCount + ")");
		}
		cameraAdapter = new PictureGridAdapter2(this, 21, cameraGroups);
		cameraList.setAdapter(cameraAdapter, 1);
		// Sorted before the album adapter is built, so the adapter positions match the sorted
		// order that onStatusChanged and refreshSelectionState index into.
		sortAlbums();
		albumAdapter = new PictureGridAdapter(this, 22, albumGroups);
		albumList.setAdapter(albumAdapter, 0);
	}

	private void sortAlbums() {
		// Orders the app's own group first, then titles starting with a CJK character before
		// titles starting with a digit, and everything else by a Chinese Collator mapped to -1, 0
		// or 1. Example: a CJK-led title against "123abc" returns -1.
		Collections.sort(albumGroups, new Comparator() {
			public int compareGroups(ShareGroup group1, ShareGroup group2) {
				String title1, title2;
				title1 = group1.title;
				title2 = group2.title;
				Collator cmp = Collator.getInstance(java.util.Locale.CHINESE);
				if (title1.equals(appName)) {
					return -1;
				}
				if (title2.equals(appName)) {
					return 1;
				}
				if(title1.matches("^[\\u4e00-\\u9fff].*") && title2.matches("^[0-9].*")){
					return -1;
				}
				if(title2.matches("^[\\u4e00-\\u9fff].*") && title1.matches("^[0-9].*")){
					return 1;
				}
				return cmp.compare(title1, title2) >= 0 ? (cmp.compare(title1,
						title2) > 0 ? 1 : 0) : -1;
			}

			@Override
			public int compare(Object lhs, Object rhs) {
				return compareGroups((ShareGroup) lhs, (ShareGroup) rhs);
			}
		});
	}

	private void showDeleteWarning() {
		// Shown when at least one card file could not be deleted through DocumentFile. Its only
		// button finishes with RESULT_OK.
		final DialogController dialog = new DialogController(this);
		dialog.show(2, new DialogCallback() {
			@Override
			public void onConfirm() {
				dialog.cancelDialog();
				finishOk();
			}
		});
		dialog.setTitleRes(com.feiniaokc.fc.R.string.dialog_title_warm);
		dialog.setContent("由于系统限制，部分SD卡中的文件无法帮你删除，请手动删除。");
		dialog.setButtonTextRes(com.feiniaokc.fc.R.string.dialog_btn_yes);
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		dialog.showDialog();
	}

	private void finishOk() {
		// Unregisters before finishing, so no later EventBus event reaches the finished screen.
		setResult(RESULT_OK);
		EventBus.getInstance().unregister(this);
		ActivityUtil.finishActivity(this);
	}
	
	private void showDeleteOriginalDialog() {
		// Appears after copying. The left button keeps the originals and finishes; the right
		// button runs deleteOriginalFiles. It cannot be dismissed, so one of the two must be
		// chosen.
		final DialogController dialog = new DialogController(this);
		dialog.show(1, new DialogCallback() {
			@Override
			public void onLeft() {
				dialog.cancelDialog();
				finishOk();
			}

			@Override
			public void onRight() {
				dialog.cancelDialog();
				deleteOriginalFiles();
			}
		});
		dialog.setTitle("文件已添加到保险箱");
		dialog.setLeftButtonText("我自己处理");
		dialog.setRightButtonText("帮我删除");
		// pendingCount must already be set by the caller, since the message shows it.
		dialog.setContent("已将" + pendingCount + "个文件添加到保险箱，建议立刻删除原文件，保护隐私，节省内存。");
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		dialog.showDialog();
	}
	
	/**
	 * Deletes the first pendingCount entries of selectedPics, which match the files the encrypt
	 * thread handled in the same order, skipping those it failed to store. Writable files are deleted directly. Others on the card
	 * are deleted through DocumentFile, using a path relative to the granted tree.
	 */
	private void deleteOriginalFiles() {
		deleteDialog = new DialogController(this);
		deleteDialog.show(13, new DialogCallback() {
			
		});
		deleteDialog.resetProgress();
		deleteDialog.setCancelable(false);
		deleteDialog.setCanceledOnTouchOutside(false);
		deleteDialog.showDialog();
		
		// Deletion runs off the main thread. Progress goes through the handler while in the
		// foreground, and through events 112 and 113 once stopped is set.
		Thread thread = new Thread() {
			@Override
			public void run() {
				int handledCount = 0;
				boolean needAuthFileDeleted = false;
				for (int i = 0; i < pendingCount; i++) {
					ShareMedia pic = selectedPics.get(i);
					String localFilePath = pic.path;
					File localFile = new File(localFilePath);
					// Files that are already gone or that failed to encrypt are counted as handled
					// but left alone.
					if (localFile.exists() && !failedPics.contains(pic)) {
						if (localFile.canWrite()) {
							localFile.delete();
						} else {
							/**看看是否是sdcard中的文件，是的话用DocumentFile来删除*/
							if (needSdcardPermission && localFilePath.startsWith(storage.target)) {
								// The DocumentFile lookup needs a path relative to the card root.
								// Example: with target "/storage/card", "/storage/card/DCIM/a.jpg"
								// becomes "DCIM/a.jpg" under sdcardUri. This happens only when the
								// card needed a permission grant.
								String relativePath = localFilePath.replace(storage.target + "/", "");
								DocumentFile file = ShareUtil.findDocumentFile(getApplicationContext(), relativePath, sdcardUri);
								if (file != null && file.delete()) {
									Logger.logError("tag", "documentUri delete ok");
								} else {
									Logger.logError("tag", "documentUri delete fail");
									// Any DocumentFile failure switches the final message to
									// MESSAGE_DELETE_ERROR, which shows showDeleteWarning instead
									// of finishing directly.
									needAuthFileDeleted = true;
								}
							}
						}
						// Asks the media scanner to recheck the path, so MediaStore listings
						// follow the deletion.
						MediaScannerConnection.scanFile(getApplicationContext(), new String[]{localFilePath}, null, null);
					}
					handledCount++;
					if (!stopped) {
						Message message = new Message();
						message.what = MESSAGE_DELETE_PROGRESS;
						// Integer percent of files handled; for example, 3 of 4 gives 75 and the
						// label "3/4".
						message.arg1 = handledCount * 100 / pendingCount;
						message.obj = handledCount + "/" + pendingCount;
						handler.sendMessage(message);
					} else {
						EventBus.getInstance().post(112, handledCount, pendingCount, null);
					}
				}
				if (!stopped) {
					// The end message is delayed 500 ms, so it is queued after the last progress
					// message.
					int delay = 500;
					int message = MESSAGE_DELETE_END;
					if (needAuthFileDeleted) {
						message = MESSAGE_DELETE_ERROR;
					}
					handler.sendEmptyMessageDelayed(message, delay);
				} else {
					EventBus.getInstance().post(113, handledCount, pendingCount, null);
				}
			}
		};
		thread.start();
	}

	@Override
	public void onConfirm() {
		// Leaves with RESULT_CANCELED; the back button routes here too.
		setResult(RESULT_CANCELED);
		EventBus.getInstance().unregister(this);
		ActivityUtil.finishActivity(this);
	}

	@Override
	public void onEvent(int type, int param1, int param2, Object param3) {
		// Event 108 marks stopped, so running threads switch to events, then closes any progress
		// dialog and finishes. onStop posts this event after unregistering, so this instance never
		// receives its own post.
		if (108 == type) {
			stopped = true;
			EventBus.getInstance().unregister(this);
			if (copyDialog != null && copyDialog.isShowing()) {
				copyDialog.cancelDialog();
			}
			if (deleteDialog != null && deleteDialog.isShowing()) {
				deleteDialog.cancelDialog();
			}
			ActivityUtil.finishActivity(this);
		}
	}
	
	public void showStorageNotEnough(BaseActivity ctx, final int count) {
		// Called when space runs out mid-copy. count is the number of files processed before that
		// point. Either button leads to the delete prompt only when count is above zero; otherwise
		// the dialog just closes.
		if (copyDialog != null && copyDialog.isShowing()) {
			copyDialog.cancelDialog();
		}
		pendingCount = count;
		final DialogController dialog = new DialogController(ctx);
		dialog.show(2, new DialogCallback() {
			
			@Override
			public void onCancel() {
				dialog.cancelDialog();
				if (count > 0) {
					showDeleteOriginalDialog();
				}
			}
			
			@Override
			public void onConfirm() {
				dialog.cancelDialog();
				if (count > 0) {
					showDeleteOriginalDialog();
				}
			}
		});
		dialog.setTitleRes(com.feiniaokc.fc.R.string.dialog_title_warm);
		dialog.setContentTextRes(com.feiniaokc.fc.R.string.dialog_content_box_storage_not_enough);
		dialog.setButtonTextRes(com.feiniaokc.fc.R.string.dialog_btn_i_konw);
		dialog.setCanceledOnTouchOutside(false);
		dialog.showDialog();
	}

	@Override
	public void onProgressShown(ShareMedia pic) {
		// Adds a picture once. A duplicate call is ignored, so selectedCount keeps matching the
		// list size.
		if (!selectedPics.contains(pic)) {
			selectedPics.add(pic);

			selectedCount++;
			selectedCountText.setText("" + selectedCount);
		}
	}

	@Override
	public void onProgressShownWithMessage(ShareMedia pic, String shortMsg) {
		// Removes a picture only if it is present, so the count never drops for an unselected
		// picture.
		if (selectedPics.contains(pic)) {
			selectedPics.remove(pic);

			selectedCount--;
			selectedCountText.setText("" + selectedCount);
		}
	}

	@Override
	public void onItemClicked(ShareGroup group, int currentIndex) {
		// Builds parallel arrays of paths and enabled flags for the gallery. onActivityResult with
		// request code 1 reads the returned flags back by the same indexes.
		currentGroup = group;
		int length = group.items.size();
		boolean[] checkArray = new boolean[length];
		imagePaths = new ArrayList<>();
		for (int index = 0; index < length; index++) {
			imagePaths.add(group.items.get(index).path);
			checkArray[index] = group.items.get(index).enabled;
		}
		Bundle extras = new Bundle();
		extras.putString("from", "choicePic");
		extras.putBooleanArray("checkArray", checkArray);
		extras.putInt("image_index", currentIndex);
		extras.putStringArrayList("image_urls", imagePaths);
		ActivityUtil.startActivityForResult(this, GalleryActivity.class, 1, extras);
	}

	@Override
	public void onStatusChanged(int kind) {
		// Kind 21 recomputes the album headers and kind 22 the camera headers. Here expanded acts
		// as an all-selected flag: true only when every picture in the group is enabled. The
		// pinned header is refreshed only when the list reports a position other than -1.
		if (kind == 21) { //更新相册
			int groupSize = albumGroups.size();
			int headerViewPos = albumList.getHeaderViewPosition();
			for (int i = 0; i < groupSize; i++) {
				ShareGroup group = albumGroups.get(i);
				group.expanded = true;
				int childSize = group.items.size();
				for (int j = 0; j < childSize; j++) {
					ShareMedia pic = (ShareMedia) group.items.get(j);
					if (!pic.enabled) {
						group.expanded = false;
						break;
					}
				}
			}
			albumAdapter.notifyDataSetChanged();
			if (headerViewPos != -1) {
				albumAdapter.updateHeaderChecked(headerViewPos, albumGroups.get(headerViewPos).expanded);
			}
		} else if (kind == 22) { //更新相机
			int groupSize = cameraGroups.size();
			int headerViewPos = cameraList.getHeaderViewPosition();
			for (int i = 0; i < groupSize; i++) {
				ShareGroup group = cameraGroups.get(i);
				group.expanded = true;
				int childSize = group.items.size();
				for (int j = 0; j < childSize; j++) {
					ShareMedia pic = (ShareMedia) group.items.get(j);
					if (!pic.enabled) {
						group.expanded = false;
						break;
					}
				}
			}
			cameraAdapter.notifyDataSetChanged();
			if (headerViewPos != -1) {
				cameraAdapter.updateHeaderChecked(headerViewPos, cameraGroups.get(headerViewPos).expanded);
			}
		}
	}

	private static final int MESSAGE_LOAD_END = 0;
	private static final int MESSAGE_ENCRYPT_PROGRESS = 1;
	private static final int MESSAGE_ENCRYPT_END = 2;
	private static final int MESSAGE_DELETE_PROGRESS = 3;
	private static final int MESSAGE_DELETE_END = 4;
	private static final int MESSAGE_NOT_ENOUGH = 5;
	private static final int MESSAGE_DELETE_ERROR = 6;

	@Override
	public boolean handleMessage(Message message) {
		// Runs on the main thread. copyDialog and deleteDialog are created before their threads
		// start, so they are set when the progress messages arrive.
		if (message.what == MESSAGE_LOAD_END) {
			hideLoading();
			refreshAdapters();
		} else if (message.what == MESSAGE_ENCRYPT_PROGRESS) {
			copyDialog.updateProgress(message.arg1, message.obj.toString());
		} else if (message.what == MESSAGE_ENCRYPT_END) {
			copyDialog.cancelDialog();
			// A full run marks every selected file for deletion; failedPics filters out the ones
			// not stored.
			pendingCount = selectedCount; //准备删除加密了的所有文件
			showDeleteOriginalDialog();
		} else if (message.what == MESSAGE_NOT_ENOUGH) {
			showStorageNotEnough(this, message.arg1);
		} else if (message.what == MESSAGE_DELETE_END) {
			deleteDialog.cancelDialog();
			finishOk();
		} else if (message.what == MESSAGE_DELETE_PROGRESS) {
			deleteDialog.updateProgress(message.arg1, message.obj.toString());
		} else if (message.what == MESSAGE_DELETE_ERROR) {
			deleteDialog.cancelDialog();
			showDeleteWarning();
		}
		// Returns false, so the message is also open to the Handler's default handling.
		return false;
	}

	public void refreshSelectionState() {
		for (ShareGroup picGroup : albumGroups) {  //准备相册用图列表中各项选中状态&&父相册分组头的选中状态(选中子图数与总数相等，就表示父相册分组头也选中)
			int childCount = picGroup.items.size();
			picGroup.expanded = true;
			for (int i = 0; i < childCount; i++) {
				ShareMedia pic = (ShareMedia) picGroup.items.get(i);
				if (!pic.enabled) {
					picGroup.expanded = false;
					break;
				}
			}
			// When a whole group is selected, each of its pictures gets the group title in artist.
			if (picGroup.expanded) {
				for (int i = 0; i < childCount; i++) {
					ShareMedia pic = (ShareMedia) picGroup.items.get(i);
					pic.artist = picGroup.title;
				}
			}
		}
		for (ShareGroup picGroup : cameraGroups) {  //准备相机用图列表中各项选中状态&&父相机分组头的选中状态(选中子图数与总数相等，就表示父相机分组头也选中)
			int childCount = picGroup.items.size();
			picGroup.expanded = true;
			for (int i = 0; i < childCount; i++) {
				ShareMedia pic = (ShareMedia) picGroup.items.get(i);
				if (!pic.enabled) {
					picGroup.expanded = false;
					break;
				}
			}
			if (picGroup.expanded) {
				for (int i = 0; i < childCount; i++) {
					ShareMedia pic = (ShareMedia) picGroup.items.get(i);
					pic.artist = picGroup.title;
				}
			}
		}
		// Unlike onStatusChanged, this refreshes both adapters and both pinned headers in one
		// call.
		cameraAdapter.notifyDataSetChanged();
		int changedHeaderPos = cameraList.getHeaderViewPosition();
		if (changedHeaderPos != -1) {
			cameraAdapter.updateHeaderChecked(changedHeaderPos, cameraGroups.get(changedHeaderPos).expanded);
		}
		albumAdapter.notifyDataSetChanged();
		changedHeaderPos = albumList.getHeaderViewPosition();
		if (changedHeaderPos != -1) {
			albumAdapter.updateHeaderChecked(changedHeaderPos, albumGroups.get(changedHeaderPos).expanded);
		}
	}

	class PicEncryptThread extends Thread {
		/**
		 * processedCount counts every file attempted, failed ones included. Both sizes are in
		 * bytes.
		 */
		private int processedCount;
		private int totalCount;
		private long totalSize, doneSize;

		public PicEncryptThread(int totalCount) {
			this.totalCount = totalCount;
		}

		@Override
		public void run() {
			super.run();
			
			// First pass sums the bytes of all selected files. The scan dropped files below size
			// 1, so totalSize is above zero whenever the selection is not empty.
			int count = selectedPics.size();
			for (int i = 0; i < count; i++) {
				ShareMedia pic = selectedPics.get(i);
				totalSize += pic.size;
			}
			for (int i = 0; i < count; i++) {
				ShareMedia pic = selectedPics.get(i);
				// Free space is checked per file before it is written. On a shortage the loop ends
				// without MESSAGE_ENCRYPT_END: in the foreground it sends MESSAGE_NOT_ENOUGH with
				// the processed count; in the background it posts event 114 only if something was
				// processed.
				if (!LockBoxStorage.hasEnoughSpace(pic.size)) {
					if (stopped) {
						if (processedCount > 0) {
							EventBus.getInstance().post(114, 1, 0, null);
						}
					} else {
						Message message = new Message();
						message.what = MESSAGE_NOT_ENOUGH;
						message.arg1 = processedCount;
						handler.sendMessage(message);
					}
					return;
				}
				String origPath = pic.path;
				String fileName = ShareUtil.getFileName(origPath);
				String shortName = fileName;
				// Names longer than 30 characters are cut, keeping the extension. Example: a
				// 40-character name ending ".jpg" keeps its first 26 characters plus ".jpg", which
				// makes 30.
				if (fileName.length() > 30) {
					String suffix = fileName.lastIndexOf(".") >= 0 ? fileName.substring(fileName.lastIndexOf(".")) : "";
					String prefix = fileName.substring(0, 30 - suffix.length());
					shortName = prefix + suffix;
				}
				// The milliseconds value as text, followed by the text from
				// ShareUtil.randomNumber(2). The same digits become createTime and the suffix of
				// newFileName.
				String flagNumber = System.currentTimeMillis() + ShareUtil.randomNumber(2);
				long dataId = Long.valueOf(flagNumber);
				String newFileName = ShareUtil.encodeName(shortName) + "_" + ShareUtil.encodeName("picture") + "_" + flagNumber;
				Logger.logError("tag", "newName==" + newFileName);
				// Written as .temp and renamed to .fnkc only after toggleEncryption passes, so a partly
				// written file never carries the final extension.
				String encryptedPath = LockBoxStorage.getPicturesDir() + "/" + newFileName + ".temp";
				// Chosen per file, so a stop mid-run moves the remaining progress to
				// MainActivity.mainHandler.
				Handler msgHandler = handler;
				if (stopped) {
					msgHandler = MainActivity.mainHandler; 
				}
				// encryptFile receives the running byte totals and the count label for its own
				// progress reports.
				boolean success = ShareUtil.encryptFile(1, pic.path, encryptedPath, msgHandler, totalSize, doneSize, processedCount + "/" + totalCount);
				if (success) {
					// Success needs encryption, toggleEncryption and the rename to all pass. Any
					// false result adds the picture to failedPics.
					success = ShareUtil.toggleEncryption(encryptedPath);
					if (success) {
						File encryptedFile = new File(encryptedPath);
						File newFile = new File(LockBoxStorage.getPicturesDir() + "/" + newFileName + ".fnkc");
						success = encryptedFile.renameTo(newFile);
						if (success) {
							//生成缩略图
							ImageRequest request = new ImageRequest();
							request.path = origPath;
							request.width = 300;
							request.height = 300;
							request.cacheKey = origPath;
							request.cacheInMemory = false;
							request.type = MediaStore.Images.Thumbnails.MICRO_KIND;
							Bitmap bitmap = ImageLoader.getInstance().loadBitmap(request);
							if (bitmap != null) {
								String thumbPath = LockBoxStorage.getThumbnailsDir() + "/" + newFileName + ".fnkc";
								Bitmap.CompressFormat format = Bitmap.CompressFormat.JPEG;
								if (origPath.toLowerCase().endsWith("png")) {
									format = Bitmap.CompressFormat.PNG;
								}
								if (ShareUtil.saveBitmap(thumbPath, bitmap, format, 0)) {
									ShareUtil.toggleEncryption(thumbPath);
								}
							}
							// dataId is the stored file's base name. Items are inserted at index
							// 0, so the list ends up in reverse selection order.
							BoxFileItem item = new BoxFileItem();
							item.dataId = newFileName;
							item.path = origPath;
							item.type = 1;
							item.duration = "";
							item.createTime = dataId;
							item.name = fileName;
							item.fileSize = pic.size;
							AppState.selectedBoxItems.add(0, item);
							EncryptInfoDao.getInstance().insert(item);
						}
					}
				}
				if (!success) {
					failedPics.add(pic);
				}
				// Counted and reported even for a failed file. Example: sizes 200 and 600 give
				// totalSize 800, so after the first file arg1 is 25 and the label is "1/2".
				processedCount++;
				doneSize += pic.size;
				Message message = new Message();
				message.what = MESSAGE_ENCRYPT_PROGRESS;
				message.arg1 = (int) (doneSize * 100 / totalSize);
				message.obj = processedCount + "/" + totalCount;
				msgHandler.sendMessage(message);
			}
			// In the background the end is posted as event 111; otherwise MESSAGE_ENCRYPT_END is
			// sent 500 ms later.
			if (stopped) {
				EventBus.getInstance().post(111, processedCount, totalCount, "encrypt");
			} else {
				int delay = 500;
				int what = MESSAGE_ENCRYPT_END;
				handler.sendEmptyMessageDelayed(what, delay);
			}
		}
	}

	//requestCode 1: 图库返回的选中状态；requestCode 2: 扩展sdcard授权结果，授权目录正确时启动加密任务
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 1 maps the gallery's checkArray back onto currentGroup by path, through the
		// same add and remove callbacks that keep selectedCount right.
		if (requestCode == 1) {
			if (resultCode == RESULT_OK) {
				boolean[] checkArray = data.getBooleanArrayExtra("checkArray");
				int length = imagePaths.size();
				for (int index = 0; index < length; index++) {
					String path = imagePaths.get(index);
					int count = currentGroup.items.size();
					for (int j = 0; j < count; j++) {
						ShareMedia pic = (ShareMedia) currentGroup.items.get(j);
						if (path.equals(pic.path)) {
							pic.enabled = checkArray[index];
							if (pic.enabled) {
								onProgressShown(pic);
							} else {
								onProgressShownWithMessage(pic, currentGroup.title);
							}
							break;
						}								
					}
				}
				// Both lists are refreshed, because a camera shot also sits in an album group and
				// shares the same ShareMedia object.
				onStatusChanged(21);
				onStatusChanged(22);
			}
		} else if (requestCode == 2) {
			// Cleared first, so a later onStop works normally whatever the picker returned.
			waitingPermission = false;
			if (resultCode == RESULT_OK) {
				Uri sdCardUri = data.getData();
				Logger.logError("tag", "sdCardUri Str==" + sdCardUri.toString());
				DocumentFile pickedDir = DocumentFile.fromTreeUri(this, sdCardUri);
				// Accepted only when the picked tree's name equals the card's last path segment.
				// The grant is persisted so hasSdcardPermission finds it on the next copy.
				if (pickedDir.getName().equals(ShareUtil.getFileName(storage.target))) {
					this.sdcardUri = sdCardUri;
					final int takeFlags = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
					getContentResolver().takePersistableUriPermission(sdCardUri, takeFlags);
					startEncryptTask();
				} else {
					ToastUtil.getInstance().show("授权目录不正确", Toast.LENGTH_SHORT);
				}
			} else {
				ToastUtil.getInstance().show("未授权", Toast.LENGTH_SHORT);
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void initViews() {
		// The layout must be set before initView looks up views, and initView must create the
		// handler before loadPictures starts a scan that posts to it.
		setContentView(com.feiniaokc.fc.R.layout.aty_box_choice_pic);
		initView();
		loadPictures();
	}
	
	@Override
	public void onBackPressed(){
		onConfirm();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (waitingPermission) { //正在等待授权，由于自己跳出去的就不要走下面的流程
			return;
		}
		// Only a real move to the background ends the screen. It unregisters before posting 108,
		// so other listeners get the event but this instance does not.
		if (!ForegroundChecker.isAppForeground(getApplicationContext(), getPackageName())) {
			stopped = true;
			EventBus.getInstance().unregister(this);
			if (copyDialog != null && copyDialog.isShowing()) {
				copyDialog.cancelDialog();
			}
			if (deleteDialog != null && deleteDialog.isShowing()) {
				deleteDialog.cancelDialog();
			}
			ActivityUtil.finishActivity(this);
			EventBus.getInstance().post(108, 0, 0, null);
		}
	}
	
}
