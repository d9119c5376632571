/*
 * Lets the user pick videos from the shared AppState.downloadBoxItems list and either restore them
 * out of encrypted lock-box storage to their original folder or delete them. The selection is held
 * twice: in each item's checked flag and in selectedItems. The select-all button, addSelectedItem
 * and removeSelectedItem keep the two in step. A confirm dialog starts a RestoreTask thread, which
 * walks selectedItems by index. While the activity is in the foreground, the thread reports
 * progress and completion as Messages to handleMessage on the UI thread; once the app has gone to
 * the background, it reports to MainActivity.mainHandler or through EventBus instead. Handled
 * items' dataIds build up in restoredIds, which go back to the caller as the "list" extra. The
 * screen closes when every item opened with has been handled, when back is pressed, or when the
 * app leaves the foreground.
 */
package com.fc.share.ui.activity.box;

import android.content.Context;
import android.content.Intent;
import android.content.UriPermission;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.provider.DocumentFile;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.fc.share.base.BaseActivity;
import com.fc.share.data.AppState;
import com.fc.share.data.EncryptInfoDao;
import com.fc.share.ui.activity.MainActivity;
import com.fc.share.ui.activity.transfermoment.ForegroundChecker;
import com.fc.share.ui.dialog.DialogCallback;
import com.fc.share.ui.dialog.DialogController;
import com.fc.share.ui.model.TransferTask;
import com.fc.share.ui.view.ViewTitle;
import com.fc.share.util.ActivityUtil;
import com.fc.share.util.Logger;
import com.fc.share.util.ShareUtil;
import com.common.event.EventBus;
import com.common.event.EventListener;
import com.feiniaokc.fc.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class BoxVideoManageActivity extends BaseActivity implements Handler.Callback, EventListener {

	private ViewTitle titleView;
	private TextView finishButton, selectAllButton;
	private ListView listView;
	private BoxVideoAdapter adapter;
	/**
	 * Checked items in the order they were picked; RestoreTask reads it by index up to the count
	 * captured when the task starts.
	 */
	private ArrayList<BoxFileItem> selectedItems;
	/**
	 * dataIds of items restored or deleted during this visit; returned as the "list" extra and
	 * compared with totalCount to decide whether anything is left to show.
	 */
	private ArrayList<String> restoredIds;
	/**
	 * totalCount is the list size when the screen opened. selectedCount is captured at task start
	 * and lowered by showNotEnoughSpace to the number of items processed before a run stopped.
	 */
	private int totalCount, selectedCount;
	private DialogController restoreDialog, deleteDialog;
	private Handler handler;
	/**
	 * allSelected tracks the select-all label. inBackground is set once the app leaves the
	 * foreground; the worker reads it to send progress to MainActivity.mainHandler or EventBus
	 * instead of this activity's handler.
	 */
	private boolean allSelected, inBackground;
	private TextView restoreButton, deleteButton;
	private ColorStateList enabledColor;
	private int disabledColor;
	/**
	 * Root of internal storage; a restore path outside it, when there is no SD card info, is moved
	 * to the default save folder.
	 */
	private String internalReStoreDir;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void initViews() {
		setContentView(R.layout.aty_box_manage_video);
		initViews13();
	}

	private void initViews13() {
		internalReStoreDir = ShareUtil.getInternalSdcardPath();
		Logger.logError("tag", "internalSdcardPath==="+internalReStoreDir);
		
		// Registering lets onEvent receive key 108; every path that closes the screen unregisters
		// first.
		EventBus.getInstance().register(this);
		// Created on the UI thread, so messages sent by RestoreTask run handleMessage there.
		handler = new Handler(this);
		
		disabledColor = getResources().getColor(R.color.gray);
		enabledColor = getResources().getColorStateList(R.drawable.color_selector_purple);
		selectedItems = new ArrayList<BoxFileItem>();
		restoredIds = new ArrayList<String>();

		titleView = (ViewTitle) findViewById(R.id.viewTitle);
		titleView.setTitleText(null, "管理视频");
		titleView.setBackMiss();
		finishButton = (TextView) findViewById(R.id.finish);
		finishButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		selectAllButton = (TextView) findViewById(R.id.seleteAll);
		selectAllButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Toggles between clearing and checking every item, updating the flags,
				// selectedItems, the label and the action buttons together.
				if (allSelected) {
					allSelected = false;
					for (BoxFileItem item : AppState.downloadBoxItems) {
						item.checked = false;
					}
					selectedItems.clear();
					adapter.notifyDataSetChanged();
					setActionButtonsEnabled(false);
					selectAllButton.setText("全选");
				} else {
					allSelected = true;
					// Only items not already checked are appended, so hand-picked items are not
					// added twice: with 3 items and 1 checked, 2 are added and the list size
					// becomes 3.
					for (BoxFileItem item : AppState.downloadBoxItems) {
						if (!item.checked) {
							Logger.logError("tag", "dataId=="+item.dataId);
							selectedItems.add(item);
						}
						item.checked = true;
					}
					adapter.notifyDataSetChanged();
					setActionButtonsEnabled(true);
					selectAllButton.setText("取消全选");
				}
			}
		});

		listView = (ListView) findViewById(R.id.list);
		// Fixed at open; later, restoredIds.size() equal to this means every original item has
		// been handled.
		totalCount = AppState.downloadBoxItems.size();
		adapter = new BoxVideoAdapter(this, AppState.downloadBoxItems);
		listView.setAdapter(adapter);

		restoreButton = (TextView) findViewById(R.id.restore);
		deleteButton = (TextView) findViewById(R.id.delete);
		restoreButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showRestoreConfirm();
			}
		});
		deleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDeleteConfirm();
			}
		});
		// Nothing is checked yet, so restore and delete start disabled.
		setActionButtonsEnabled(false);
	}

	private void ensureDirectory(String dirPath) {
		File directory = new File(dirPath);
		if (!directory.exists()) {
			// The mkdirs result is not checked; a failure only shows up when the later write
			// fails.
			directory.mkdirs();
		}
	}

	private void showRestoreConfirm() {
		final DialogController dialog = new DialogController(BoxVideoManageActivity.this);
		// Only the right button starts the restore; the left button and cancel just close the
		// dialog.
		dialog.show(4, new DialogCallback() {
			@Override
			public void onLeft() {
				super.onLeft();
				dialog.cancelDialog();
			}

			@Override
			public void onRight() {
				super.onRight();
				dialog.cancelDialog();
				startRestore();
			}

			@Override
			public void onCancel() {
				super.onCancel();
				dialog.cancelDialog();
			}
		});
		dialog.setContent("确定将文件还原到系统存储？");
		dialog.setLeftButtonTextRes(R.string.dialog_btn_cancel);
		dialog.setLeftButtonTextColor(getResources().getColor(R.color.gray));
		dialog.setRightButtonTextRes(R.string.dialog_btn_yes);
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(false);
		dialog.showDialog();
	}

	private void startRestore() {
		// Captured before the thread starts and passed on as the task's itemCount.
		selectedCount = selectedItems.size();
		restoreDialog = new DialogController(BoxVideoManageActivity.this);
		restoreDialog.show(13, new DialogCallback() {});
		restoreDialog.resetProgress();
		restoreDialog.setTitle("正在还原文件");
		restoreDialog.setCancelable(false);
		restoreDialog.setCanceledOnTouchOutside(false);
		restoreDialog.updateProgress(0, 0 + "/" + selectedCount);
		restoreDialog.showDialog();
		// Mode 1 takes the restore branch of RestoreTask.run.
		new RestoreTask(1, selectedCount).start();
	}

	private void showDeleteConfirm() {
		final DialogController dialog = new DialogController(BoxVideoManageActivity.this);
		dialog.show(4, new DialogCallback() {
			@Override
			public void onLeft() {
				super.onLeft();
				dialog.cancelDialog();
			}

			@Override
			public void onRight() {
				super.onRight();
				dialog.cancelDialog();
				startDelete();
			}

			@Override
			public void onCancel() {
				super.onCancel();
				dialog.cancelDialog();
			}
		});
		dialog.setContent("确定删除已选文件？");
		dialog.setLeftButtonTextRes(R.string.dialog_btn_cancel);
		dialog.setLeftButtonTextColor(getResources().getColor(R.color.gray));
		dialog.setRightButtonTextRes(R.string.dialog_btn_yes);
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(false);
		dialog.showDialog();
	}

	private void startDelete() {
		selectedCount = selectedItems.size();
		deleteDialog = new DialogController(BoxVideoManageActivity.this);
		deleteDialog.show(13, new DialogCallback() {
		});
		deleteDialog.resetProgress();
		deleteDialog.setCancelable(false);
		deleteDialog.setCanceledOnTouchOutside(false);
		deleteDialog.updateProgress(0, 0 + "/" + selectedCount);
		deleteDialog.showDialog();
		// Any mode other than 1 takes the delete branch of RestoreTask.run.
		new RestoreTask(2, selectedCount).start();
	}

	/**
	 * Records the still-checked items among the first selectedCount as handled and unchecks the rest, so only handled
	 * items are removed from the list below. selectedCount is the number processed before the run
	 * ended: with 5 selected and space running out on the third, it is 2, so items 0 and 1 are
	 * recorded and items 2 to 4 stay listed, unchecked.
	 */
	private void finishSelection() {
		final int count = selectedItems.size();
		for (int i = 0; i < count; i++) {
			if (i < selectedCount && selectedItems.get(i).checked) {
				restoredIds.add(selectedItems.get(i).dataId);
			} else {
				selectedItems.get(i).checked = false;
			}
		}
		// When every item opened with has been handled, the ids are returned with RESULT_OK and
		// the screen closes; otherwise the still-checked (handled) entries are removed from the
		// shared list.
		if (restoredIds.size() == totalCount) {
			Intent intent = new Intent();
			intent.putStringArrayListExtra("list", restoredIds);
			setResult(RESULT_OK, intent);
			EventBus.getInstance().unregister(this);
			ActivityUtil.finishActivity(this);
		} else {
			// Removing from the end keeps the indexes of entries not yet visited valid.
			for (int i = AppState.downloadBoxItems.size()-1; i > -1; i--) {
				if (AppState.downloadBoxItems.get(i).checked) {
					AppState.downloadBoxItems.remove(i);
				}
			}
			adapter.notifyDataSetChanged();
			selectedItems.clear();
			selectedCount = 0;
			setActionButtonsEnabled(false);
		}
	}

	@Override
	public void onBackPressed() {
		// The list lives in AppState and outlives this screen, so its checks are cleared before
		// leaving.
		for (BoxFileItem item : AppState.downloadBoxItems) {
			item.checked = false;
		}
		// RESULT_OK with ids is returned even on back whenever anything was handled, so the caller
		// sees every item that was already restored or deleted.
		if (restoredIds.size() > 0) {
			Intent intent = new Intent();
			intent.putStringArrayListExtra("list", restoredIds);
			setResult(RESULT_OK, intent);
		} else {
			setResult(RESULT_CANCELED);
		}
		EventBus.getInstance().unregister(this);
		ActivityUtil.finishActivity(this);
	}

	/**
	 * Called when an item becomes checked. The label depends on how many are now selected against
	 * the current list size: with 4 listed, adding the fourth switches to cancel-all.
	 */
	public void addSelectedItem(BoxFileItem item) {
		selectedItems.add(item);
		if (selectedItems.size() < AppState.downloadBoxItems.size()) {
			allSelected = false;
			selectAllButton.setText("全选");
		} else {
			allSelected = true;
			selectAllButton.setText("取消全选");
		}
		setActionButtonsEnabled(true);
	}

	/**
	 * Toggles clickability, background and text colour of both action buttons together.
	 */
	public void setActionButtonsEnabled(boolean e) {
		if (e) {
			restoreButton.setClickable(true);
			restoreButton.setBackgroundResource(R.drawable.selector_shape_file_num);
			restoreButton.setTextColor(enabledColor);

			deleteButton.setClickable(true);
			deleteButton.setBackgroundResource(R.drawable.selector_shape_file_num);
			deleteButton.setTextColor(enabledColor);
		} else {
			restoreButton.setClickable(false);
			restoreButton.setBackgroundResource(R.drawable.bg_shape_0_file_num);
			restoreButton.setTextColor(disabledColor);

			deleteButton.setClickable(false);
			deleteButton.setBackgroundResource(R.drawable.bg_shape_0_file_num);
			deleteButton.setTextColor(disabledColor);
		}
	}

	/**
	 * Unchecking any item clears allSelected; the buttons are disabled only when no item is left
	 * selected.
	 */
	public void removeSelectedItem(BoxFileItem item) {
		selectedItems.remove(item);
		allSelected = false;
		selectAllButton.setText("全选");
		if (selectedItems.size() == 0) {
			setActionButtonsEnabled(false);
		}
	}

	// 应用退到后台时关闭页面，并通知其他监听者
	@Override
	protected void onStop() {
		super.onStop();
		// A running RestoreTask is not stopped; it sees inBackground and sends its remaining
		// progress elsewhere.
		if (!ForegroundChecker.isAppForeground(getApplicationContext(), this.getPackageName())) {
			inBackground = true;
			EventBus.getInstance().unregister(this);
			if (restoreDialog != null && restoreDialog.isShowing()) {
				restoreDialog.cancelDialog();
			}
			if (deleteDialog != null && deleteDialog.isShowing()) {
				deleteDialog.cancelDialog();
			}
			ActivityUtil.finishActivity(this);
			// This activity is already unregistered, so only other listeners receive this post.
			EventBus.getInstance().post(108, 0, 0, null);
		}
	}

	@Override
	public void onEvent(int key, int arg1, int arg2, Object data) {
		// Same teardown as onStop, triggered when another listener posts 108.
		if (108 == key) {
			inBackground = true;
			EventBus.getInstance().unregister(this);
			if (restoreDialog != null && restoreDialog.isShowing()) {
				restoreDialog.cancelDialog();
			}
			if (deleteDialog != null && deleteDialog.isShowing()) {
				deleteDialog.cancelDialog();
			}
			ActivityUtil.finishActivity(this);
		}
	}

	/**
	 * Worker thread: mode 1 restores, any other mode deletes. processedCount, totalBytes and
	 * doneBytes build up over one run.
	 */
	class RestoreTask extends Thread {

		private int itemCount, mode, processedCount;
		private long totalBytes, doneBytes;
		private TransferTask storage;
		private Uri permissionUri;

		public RestoreTask(int mode, int itemCount) {
			this.itemCount = itemCount;
			this.mode = mode;
			// storage stays null when getSdCardInfo returns nothing; its target is the root that
			// SD destinations are matched against.
			storage = ShareUtil.getSdCardInfo(getApplicationContext());
		}

		/**
		 * Probes storage.target by creating and then deleting an empty file named after the
		 * current time; false when storage is null or creation fails.
		 */
		private boolean canWriteInternal(){
			//校验目标存储目录是否可直接写入
			if(storage!=null){
				File testFile = new File(storage.target + "/" + System.currentTimeMillis() + ".tmp");
				try {
					if (testFile.createNewFile()) {
						testFile.delete();
						return true;
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			return false;
		}
		
		/**
		 * Tries the same direct write probe first. If that fails, it scans the persisted tree
		 * grants for one whose DocumentFile name equals the last segment of storage.target, and
		 * caches that grant's Uri in permissionUri.
		 */
		private boolean canWriteExtraSdcard() {
			//校验外置SD卡是否可直接写入或已获得目录授权
			if (storage!=null) {
				File testFile = new File(storage.target + "/" + System.currentTimeMillis() + ".tmp");
				try {
					if (testFile.createNewFile()) {
						testFile.delete();
						return true;
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
				// Once a grant is cached, later calls return true without rescanning; below API 21
				// there is no scan and the result is false.
				if (permissionUri == null) {
					if (Build.VERSION.SDK_INT > 20) {
						List<UriPermission> permissions = getContentResolver().getPersistedUriPermissions();
						if (permissions == null || permissions.size() < 1) {
							return false;
						}
						Logger.logError("tag", "UriPermission size is " + permissions.size());
						for (UriPermission permission : permissions) {
							DocumentFile file = DocumentFile.fromTreeUri(getApplicationContext(), permission.getUri());
							if (file != null) {
								Logger.logError("tag", "judgeExtraSdcardPermission() DocumentFile name is " +file.getName());
								if (file.getName() != null && file.getName().equals(ShareUtil.getFileName(storage.target))) {
									permissionUri = permission.getUri();
									return true;
								}
							}
						}
					} else {
						return false;
					}
				} else {
					return true;
				}
			}
			return false;
		}

		
		
		@Override
		public void run() {
			super.run();
			if (mode == 1) {
				String videosDir = LockBoxStorage.getVideosDir();
				String thumbnailsDir = LockBoxStorage.getThumbnailsDir();
				String targetFilePath;
				// The byte total of the items to process is the denominator of the percent
				// progress.
				for (int i = 0; i < itemCount; i++) {
					totalBytes += selectedItems.get(i).fileSize;
				}
				boolean isMoveToInternal = false;
				Context context = getApplicationContext();
				// Both probes run once before the loop, so every item uses the same results.
				boolean canWriteInternal = canWriteInternal();
				boolean canWriteSdcard = canWriteExtraSdcard();
				for (int i = 0; i < itemCount; i++) {
					BoxFileItem readyRestoreItem = selectedItems.get(i);
					String filePath = readyRestoreItem.path;
					String filePathStr= ShareUtil.getParentPath(filePath);
					String oldFileName = ShareUtil.getFileName(filePath);
					//原目录不在内置存储且没有外置存储时，改为还原到默认目录
						if (!TextUtils.isEmpty(internalReStoreDir) && !filePathStr.startsWith(internalReStoreDir) && storage==null) {
							String  realExistFile=ShareUtil.getSaveDir(5);
							filePath=realExistFile + "/" + oldFileName;
							filePathStr=realExistFile;
							readyRestoreItem.path=filePath;
						}
					// True when the item's folder lies under storage.target; those items get the
					// SD write and space checks below.
					boolean needSaveToInternal = storage!=null && filePathStr.startsWith(storage.target);
					// With no direct write and no grant, the item is restored to the default save
					// folder instead, and isMoveToInternal makes the run end with message 5's
					// notice.
					if (needSaveToInternal && !canWriteSdcard) {
						String  realExistFile=ShareUtil.getSaveDir(5);
						needSaveToInternal = false;
						isMoveToInternal = true;
						filePath=realExistFile + "/" + oldFileName;
						readyRestoreItem.path=filePath;
						filePathStr=realExistFile;
					}
					
					if (needSaveToInternal) {
						// The run stops at the first item that lacks space, with processedCount
						// items done. In the foreground, showNotEnoughSpace receives that count;
						// in the background, 114 is posted only if at least one item is done.
						if (!LockBoxStorage.hasEnoughSpaceIn(readyRestoreItem.fileSize, storage.target)) {
							if (inBackground) {
								if (processedCount >0) {
									//空间不足，发送通知
									EventBus.getInstance().post(114, 2, 0, null);
								}
							} else {
								handler.post(new Runnable() {
									@Override
									public void run() {
										showNotEnoughSpace(BoxVideoManageActivity.this, processedCount);
									}
								});
							}
							// Returning skips the completion messages below; showNotEnoughSpace
							// queues message 2 itself.
							return;
						}
					}else{
						if (!LockBoxStorage.hasEnoughSpace(readyRestoreItem.fileSize)) {
							if (inBackground) {
								if (processedCount >0) {
									//空间不足，发送通知
									EventBus.getInstance().post(114, 2, 0, null);
								}
							} else {
								handler.post(new Runnable() {
									@Override
									public void run() {
										showNotEnoughSpace(BoxVideoManageActivity.this, processedCount);
									}
								});
							}
							return;
						}
					}
					// A temp file named from the md5 of the final path is written in the
					// destination folder, then renamed to the real name.
					String plainFileName = ShareUtil.md5(filePath) + ".temp";
					targetFilePath = filePathStr + "/" + plainFileName;
					// Chosen per item, so if the app leaves the foreground mid-run, later items
					// report to MainActivity.mainHandler with type 2.
					Handler dstHandler = inBackground ? MainActivity.mainHandler : handler;
					int messageType = inBackground ? 2 : 1;
					String encryptFilePath = videosDir + "/" + selectedItems.get(i).dataId + ".fnkc";
					//一，直接写入文件；二，通过授权的DocumentFile写入外置SD卡
					boolean param = !needSaveToInternal || canWriteInternal;
					boolean restored = false;
					if (param) {//直接写入文件
						File temp = new File(targetFilePath);
						// A temp file left by an earlier run is removed so the new output starts
						// empty.
						if (temp.exists()) {
							temp.delete();
						}
						ensureDirectory(filePathStr);
						// The lock-box file is the source and the temp path the target, then
						// toggleEncryption runs on the temp. The rename is attempted only when
						// both calls return true.
						if (ShareUtil.encryptFile(messageType, encryptFilePath, targetFilePath, dstHandler, totalBytes, doneBytes, (processedCount + "/" + itemCount)) && ShareUtil.toggleEncryption(targetFilePath)) {
							final File source = new File(targetFilePath);
							File newTarget = new File(filePath);
							// On a name clash, getUniqueFileName picks another name in the same
							// folder so the existing file is kept.
							if (newTarget.exists()) {
								oldFileName=ShareUtil.getUniqueFileName(filePathStr,oldFileName);
								newTarget = new File(filePathStr + "/" + oldFileName);
							}
							if (source.renameTo(newTarget)) {
								restored = true;
								// The database record and the encrypted copy are removed only
								// after a successful rename, so a failed item keeps its lock-box
								// data.
								EncryptInfoDao.getInstance().deleteById(readyRestoreItem.dataId);
								File encryptFile = new File(encryptFilePath);
								encryptFile.delete();
								// Asks the media scanner to index the restored file.
								sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,Uri.parse("file://" + newTarget.getAbsolutePath())));
							}
						}
					}else {//通过DocumentFile写入外置SD卡
						
						String  realExistFile=targetFilePath;
						// Strips the storage.target prefix to get a path relative to the granted
						// tree for the DocumentFile helpers.
						realExistFile=realExistFile.replace(storage.target+"/", "");
						ShareUtil.createDocumentDirs(getApplicationContext(),realExistFile,permissionUri);
						DocumentFile df = ShareUtil.createDocumentFile(getApplicationContext(),realExistFile,"video",permissionUri);
						if (ShareUtil.decryptToDocumentFile(context, messageType, encryptFilePath, df, dstHandler, totalBytes, doneBytes, (processedCount + "/" + itemCount))) {
							File newTarget = new File(filePath);
							String name = newTarget.getName();
							if (newTarget.exists()) {
								oldFileName=ShareUtil.getUniqueFileName(filePathStr,oldFileName);
								Logger.logError("tag", "new fileName=="+oldFileName);
								name=oldFileName;
							}
							// The DocumentFile is renamed in place; newTarget is rebuilt when the
							// name changed, so the scan uses the real name.
							if (df.renameTo(name)) {
								restored = true;
								EncryptInfoDao.getInstance().deleteById(readyRestoreItem.dataId);
								File encryptFile = new File(encryptFilePath);
								encryptFile.delete();
								if (!newTarget.getName().equals(name)) {
									newTarget = new File(filePathStr + "/" + name);
								}
								sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,Uri.parse("file://" + newTarget.getAbsolutePath())));
								Logger.logError("tag", "restore sd file ok restorePath="+newTarget.getPath());
							}
						}
					}
					String thumbnailFilePath = thumbnailsDir + "/" + selectedItems.get(i).dataId + ".fnkc";
					// A failed item is unchecked, so finishSelection keeps it listed and leaves it
					// out of restoredIds.
					if (restored) {
						ShareUtil.deleteFile(thumbnailFilePath);
					} else {
						readyRestoreItem.checked = false;
					}
					processedCount++;
					Message message = new Message();
					message.what = messageType;
					// Failed items also count toward doneBytes, so the bar still ends at 100: with
					// items of 30 and 70 bytes, the first message carries 30*100/100 = 30.
					doneBytes+=selectedItems.get(i).fileSize;
					message.arg1 = (int)(doneBytes * 100 / totalBytes);
					message.obj = processedCount + "/" + itemCount;
					dstHandler.sendMessage(message);

				}
				// Foreground completion is delayed 500 ms: message 5 shows the SD notice before
				// finishSelection, and message 2 runs finishSelection directly. In the background,
				// 111 is posted with arg1 1 or 0.
				if (isMoveToInternal) {
					if (inBackground) {
						EventBus.getInstance().post(111, 1, 5, "restore");
					} else {
						handler.sendEmptyMessageDelayed(5, 500);
					}
				} else {
					if (inBackground) {
						EventBus.getInstance().post(111, 0, 0, "restore");
					} else {
						handler.sendEmptyMessageDelayed(2, 500);
					}
				}
			} else {
				String videosDir = LockBoxStorage.getVideosDir();
				String thumbnailsDir = LockBoxStorage.getThumbnailsDir();
				String videoFilePath;
				for (int i = 0; i < itemCount; i++) {
					// The delete branch removes the encrypted video, the thumbnail and the
					// database record without checking results, so every item counts as processed.
					videoFilePath = videosDir + "/" + selectedItems.get(i).dataId + ".fnkc";
					File videoFile = new File(videoFilePath);
					if (videoFile.exists()) {
						videoFile.delete();
					}
					String thumbnailFilePath = thumbnailsDir + "/" + selectedItems.get(i).dataId + ".fnkc";
					ShareUtil.deleteFile(thumbnailFilePath);
					EncryptInfoDao.getInstance().deleteById(selectedItems.get(i).dataId);
					processedCount++;
					if (inBackground) {
						EventBus.getInstance().post(112, processedCount, itemCount, null);
					} else {
						Message message = new Message();
						message.what = 3;
						// Percent by count: after 2 of 5 items, arg1 is 2*100/5 = 40.
						message.arg1 = (int) (processedCount * 100 / itemCount);
						message.obj = processedCount + "/" + itemCount;
						handler.sendMessage(message);
					}
				}
				if (inBackground) {
					EventBus.getInstance().post(113, processedCount, itemCount, null);
				} else {
					handler.sendEmptyMessageDelayed(4, 500);
				}
			}
		}
	}

	@Override
	public boolean handleMessage(Message msg) {
		// Messages 1 and 3 update restore and delete progress, 2 ends a restore, 4 ends a delete,
		// and 5 shows the SD notice; false is always returned.
		if (msg.what == 1) {
			restoreDialog.updateProgress(msg.arg1, msg.obj.toString());
		} else if (msg.what == 2) {
			if (restoreDialog != null && restoreDialog.isShowing()) {
				restoreDialog.cancelDialog();
			}
			finishSelection();
		} else if (msg.what == 3) {
			deleteDialog.updateProgress(msg.arg1, msg.obj.toString());
		} else if (msg.what == 4) {
			deleteDialog.cancelDialog();
			// The delete branch has no failure path, so every selected item's id is recorded.
			for (BoxFileItem item : selectedItems) {
				restoredIds.add(item.dataId);
			}
			if (restoredIds.size() == totalCount) {
				Intent intent = new Intent();
				intent.putStringArrayListExtra("list", restoredIds);
				setResult(RESULT_OK, intent);
				EventBus.getInstance().unregister(this);
				ActivityUtil.finishActivity(this);
			} else {
				for (int i = AppState.downloadBoxItems.size()-1; i >-1; i--) {
					BoxFileItem item = AppState.downloadBoxItems.get(i);
					if (item.checked) {
						AppState.downloadBoxItems.remove(i);
					}
				}
				adapter.notifyDataSetChanged();
				selectedItems.clear();
				selectedCount = 0;
				setActionButtonsEnabled(false);
			}
		} else if (msg.what == 5) {
			if (restoreDialog != null && restoreDialog.isShowing()) {
				restoreDialog.cancelDialog();
			}
			// finishSelection runs only when this notice is confirmed, so the list update waits
			// for the user.
			final DialogController dialog = new DialogController(BoxVideoManageActivity.this);
			dialog.show(2, new DialogCallback() {
				@Override
				public void onConfirm() {
					dialog.cancelDialog();
					finishSelection();
				}
			});
			dialog.setTitleRes(R.string.dialog_title_warm);
			dialog.setContent("由于系统限制，部分SD中的文件无法为你还原，已存入飞鸟快传视频文件夹，请在手机相册中查看。");
			dialog.setButtonTextRes(R.string.dialog_btn_yes);
			dialog.setCancelable(false);
			dialog.setCanceledOnTouchOutside(false);
			dialog.showDialog();
		}
		return false;
	}

	/**
	 * Posted to the UI thread by the worker after it stops. Setting selectedCount to the processed
	 * count means finishSelection records only the items done; message 2 is queued at once, so the
	 * list updates while this dialog is showing.
	 */
	public void showNotEnoughSpace(final BaseActivity activity, int count) {
		if (restoreDialog != null && restoreDialog.isShowing()) {
			restoreDialog.cancelDialog();
		}
		selectedCount = count;
		final DialogController dialog = new DialogController(activity);
		dialog.show(2, new DialogCallback() {
			@Override
			public void onCancel() {
				dialog.cancelDialog();
			}

			@Override
			public void onConfirm() {
				dialog.cancelDialog();

			}
		});
		dialog.setTitleRes(R.string.dialog_title_warm);
		dialog.setContentTextRes(R.string.dialog_content_restore_storage_not_enough);
		dialog.setButtonTextRes(R.string.dialog_btn_i_konw);
		dialog.setCanceledOnTouchOutside(false);
		dialog.showDialog();
		handler.sendEmptyMessage(2);
	}

}
