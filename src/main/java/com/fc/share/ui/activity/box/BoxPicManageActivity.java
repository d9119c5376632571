/*
 * Lets the user pick pictures from the shared AppState.uploadBoxItems list and then either restore
 * them out of the box to their recorded paths or delete them. The affected dataIds go back to the
 * caller as the "list" extra. The select-all button, addSelected and removeSelected keep
 * selectedItems, the check flags and the button states in step. Confirming a dialog starts a
 * RestoreThread, which walks the first selectedCount entries of selectedItems and reports progress
 * and completion to this activity's Handler as what codes 1 to 5. Once the app leaves the
 * foreground, stopped is set and the thread reports through EventBus and MainActivity.mainHandler
 * instead.
 */
package com.fc.share.ui.activity.box;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.UriPermission;
import android.content.res.ColorStateList;
import android.media.MediaScannerConnection;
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

import com.common.event.EventBus;
import com.common.event.EventListener;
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
import com.feiniaokc.fc.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * 类描述：保险箱里图片管理界面
 */
public class BoxPicManageActivity extends BaseActivity implements Handler.Callback,
		EventListener {

	private ViewTitle titleBar;
	private TextView finishButton, selectAllButton;
	private ListView gridView;
	/**
	 * True while every item is checked; decides whether the select-all button clears or fills the
	 * selection and which label it shows.
	 */
	private boolean allSelected;// 全选
	private BoxPicAdapter adapter;
	private Handler handler;
	private TextView restoreButton, deleteButton;
	/**
	 * Collects the dataIds of items restored or deleted during this visit; sent back as the "list"
	 * extra, and once its size reaches totalCount the activity finishes with RESULT_OK.
	 */
	private ArrayList<String> restoredIds;
	/**
	 * Kept in selection order; RestoreThread reads its first count entries by index, and
	 * finishRestore matches positions against selectedCount.
	 */
	private ArrayList<BoxFileItem> selectedItems; // 被选中的项
	private DialogController restoreDialog, deleteDialog;
	/**
	 * Set to the selection size when a job starts; showNotEnoughStorage lowers it to the number of
	 * items processed so finishRestore counts only those.
	 */
	private int selectedCount;// 已选的总量
	/**
	 * Size of the shared list when the screen was built; removals do not update it, so restoredIds
	 * is compared with the starting total.
	 */
	private int totalCount; // 总量
	private int grayColor;
	private ColorStateList purpleColorStateList;
	/**
	 * Set once the app leaves the foreground or event 108 arrives; RestoreThread reads it to pick
	 * where progress and results go.
	 */
	private boolean stopped;
	/**
	 * Internal storage path; during restore, items outside it go to the ShareUtil.getSaveDir(3)
	 * folder when no SD card info is available.
	 */
	private String savePath;

	@Override
	protected void initViews() {
		setContentView(R.layout.aty_box_manage_pic);
		setupViews();
	}

	private void setupViews() {
		savePath = ShareUtil.getInternalSdcardPath();
		// Unregistered on every way out: back, completed job, onStop and event 108.
		EventBus.getInstance().register(this);
		// Callback-style Handler bound to the thread running setupViews; RestoreThread sends its
		// messages here so dialog updates run on that thread.
		handler = new Handler(this);
		grayColor = getResources().getColor(R.color.gray);
		purpleColorStateList = getResources().getColorStateList(
				R.drawable.color_selector_purple);
		selectedItems = new ArrayList<BoxFileItem>();
		restoredIds = new ArrayList<String>();
		// 标题栏
		titleBar = (ViewTitle) findViewById(R.id.viewTitle);
		titleBar.setTitleText(null, "管理图片");
		titleBar.setBackMiss();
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
				// Clearing unchecks every item in the shared list and empties selectedItems; the
				// buttons are disabled because nothing is selected.
				if (allSelected) {
					allSelected = false;
					for (BoxFileItem item : AppState.uploadBoxItems) {
						item.checked = false;
					}
					selectedItems.clear();
					adapter.notifyDataSetChanged();
					setRestoreButtonsEnabled(false);
					selectAllButton.setText("全选");
				} else {
					allSelected = true;
					for (BoxFileItem item : AppState.uploadBoxItems) {
						// Only items not yet checked are added, so entries already in
						// selectedItems are not added twice.
						if (!item.checked) {
							Logger.logError("tag", "dataId==" + item.dataId);
							selectedItems.add(item);
						}
						item.checked = true;
					}
					adapter.notifyDataSetChanged();
					setRestoreButtonsEnabled(true);
					selectAllButton.setText("取消全选");
				}
			}
		});
		gridView = (ListView) findViewById(R.id.gridView);
		totalCount = AppState.uploadBoxItems.size();
		// The adapter shows the shared list itself, so removing entries from
		// AppState.uploadBoxItems and calling notifyDataSetChanged updates the grid.
		adapter = new BoxPicAdapter(this, AppState.uploadBoxItems);
		gridView.setAdapter(adapter);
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
		// Buttons start disabled because nothing is selected yet.
		setRestoreButtonsEnabled(false);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public boolean handleMessage(Message msg) {
		// Code 1 is restore progress: arg1 is the percent and obj the "done/total" text.
		if (msg.what == 1) {
			restoreDialog.updateProgress(msg.arg1, msg.obj.toString());
		} else if (msg.what == 2) {
			if (null != restoreDialog && restoreDialog.isShowing()) {
				restoreDialog.cancelDialog();
			}
			finishRestore();
		} else if (msg.what == 3) {
			// Code 3 is delete progress, laid out like code 1.
			deleteDialog.updateProgress(msg.arg1, msg.obj.toString());
		} else if (msg.what == 4) {
			deleteDialog.cancelDialog();
			for (BoxFileItem item : selectedItems) {
				restoredIds.add(item.dataId);
			}
			if (restoredIds.size() == totalCount) {
				Intent intent = new Intent();
				intent.putStringArrayListExtra("list", restoredIds);
				setResult(Activity.RESULT_OK, intent);
				EventBus.getInstance().unregister(this);
				ActivityUtil.finishActivity(this);
			} else {
				// Walks backwards so removing index i does not shift entries not yet visited; the
				// checked items are the ones just deleted.
				for (int i = AppState.uploadBoxItems.size() - 1; i > -1; i--) {
					if (AppState.uploadBoxItems.get(i).checked) {
						AppState.uploadBoxItems.remove(i);
					}
				}
				adapter.notifyDataSetChanged();
				selectedItems.clear();
				selectedCount = 0;
				setRestoreButtonsEnabled(false);
			}
		} else if (msg.what == 5) {
			if (null != restoreDialog && restoreDialog.isShowing()) {
				restoreDialog.cancelDialog();
			}
			final DialogController dialog = new DialogController(this);
			dialog.show(2,
					new DialogCallback() {
						@Override
						public void onConfirm() {
							dialog.cancelDialog();
							finishRestore();
						}
					});
			dialog.setTitleRes(R.string.dialog_title_warm);
			dialog.setContent("由于系统限制，部分SD中的文件无法为你还原，已存入示例应用图片文件夹，请在手机相册中查看。");
			dialog.setButtonTextRes(R.string.dialog_btn_yes);
			dialog.setCancelable(false);
			dialog.setCanceledOnTouchOutside(false);
			dialog.showDialog();
		}
		// Returning false lets the Handler's own handleMessage run as well, which for a plain
		// Handler does nothing.
		return false;
	}

	@Override
	public void onBackPressed() {
		// Unchecks the whole shared list so it leaves this screen with nothing checked.
		for (BoxFileItem item : AppState.uploadBoxItems) {
			item.checked = false;
		}
		// RESULT_OK with the ids only if something was restored or deleted, otherwise
		// RESULT_CANCELED.
		if (restoredIds.size() > 0) {
			Intent intent = new Intent();
			intent.putStringArrayListExtra("list", restoredIds);
			setResult(Activity.RESULT_OK, intent);
		} else {
			setResult(Activity.RESULT_CANCELED);
		}
		EventBus.getInstance().unregister(this);
		ActivityUtil.finishActivity(this);
	}

	// 提示还原
	private void showRestoreConfirm() {
		// Only the right button starts the restore; the left button and a cancel just close the
		// dialog.
		final DialogController dialog = new DialogController(this);
		dialog.show(4,
				new DialogCallback() {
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

	// 还原文件
	private void startRestore() {
		// The job size is fixed here; RestoreThread receives it as count and touches only the
		// first count entries.
		selectedCount = selectedItems.size();
		restoreDialog = new DialogController(this);
		restoreDialog.show(13, new DialogCallback() {});
		restoreDialog.resetProgress();
		restoreDialog.setTitle("正在还原文件");
		restoreDialog.setCancelable(false);
		restoreDialog.setCanceledOnTouchOutside(false);
		restoreDialog.updateProgress(0, "0/" + selectedCount);
		restoreDialog.showDialog();
		// 开启还原线程
		new RestoreThread(1, selectedCount).start();
	}

	// 提示删除
	private void showDeleteConfirm() {
		final DialogController dialog = new DialogController(this);
		dialog.show(4,
				new DialogCallback() {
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

	// 删除文件
	private void startDelete() {
		selectedCount = selectedItems.size();
		deleteDialog = new DialogController(this);
		deleteDialog.show(13, new DialogCallback() {});
		deleteDialog.resetProgress();
		deleteDialog.setCancelable(false);
		deleteDialog.setCanceledOnTouchOutside(false);
		deleteDialog.updateProgress(0, "0/" + selectedCount);
		deleteDialog.showDialog();
		// Mode 2 selects the delete branch; any mode other than 1 deletes.
		new RestoreThread(2, selectedCount).start();
	}

	/**
	 * Runs one restore or delete job off the UI thread over the first count entries of
	 * selectedItems, tracking bytes for restore progress and items for delete progress.
	 */
	class RestoreThread extends Thread {
		/**
		 * 1还原，其他为删除
		 */
		private int mode, count, processedCount;
		/**
		 * totalBytes is the sum of the job's file sizes and doneBytes the sizes handled so far,
		 * failed items included; together they give the restore percentage.
		 */
		private long totalBytes, doneBytes;
		/**
		 * Its target is used as the SD card root path; null means no SD card info, which turns off
		 * every SD branch.
		 */
		private TransferTask storageInfo;// sd卡信息
		private Uri sdUri;

		/**
		 * SD card info is read once per job, on the thread that builds the RestoreThread.
		 */
		public RestoreThread(int mode, int count) {
			this.count = count;
			this.mode = mode;
			storageInfo = ShareUtil.getSdCardInfo(getApplicationContext());// 获取存储路径
		}

		/** 内部验证是否有读写权限 */
		private boolean canWriteInternal() {
			// Probes storageInfo.target by creating and then deleting a .tmp file named by the
			// current time; false when storageInfo is null, the file already exists, or creation
			// throws.
			boolean sdAvailable = false;
			if (storageInfo != null) {
				File file = new File(storageInfo.target + "/"
						+ System.currentTimeMillis() + ".tmp");
				try {
					if (file.createNewFile()) {
						file.delete();
						sdAvailable = true;
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			return sdAvailable;
		}

		/** 验证sd卡是否有读写权限 */
		private boolean canWriteSdCard() {
			// Direct file creation is tried first. If it fails, the code looks for a persisted
			// tree permission whose name equals ShareUtil.getFileName of target and keeps its Uri
			// in sdUri. Once sdUri is set, later calls return true without probing.
			if (storageInfo != null) {
				File file = new File(storageInfo.target + "/"
						+ System.currentTimeMillis() + ".tmp");
				try {
					if (file.createNewFile()) {
						file.delete();
						return true;
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
				if (null == sdUri) {
					// The persisted-permission lookup runs only from API 21 up.
					if (Build.VERSION.SDK_INT > 20) {
						List<UriPermission> uriList = getContentResolver()
								.getPersistedUriPermissions();
						if (uriList != null && uriList.size() > 0) {
							Logger.logError("tag", "UriPermission size is "
									+ uriList.size());
							for (UriPermission uriPermission : uriList) {
								// documentFile就是你要访问的目录
								DocumentFile documentFile = DocumentFile
										.fromTreeUri(getApplicationContext(),
												uriPermission.getUri());
								if (documentFile != null) {
									Logger.logError("tag",
											"judgeExtraSdcardPermission() DocumentFile name is "
													+ documentFile.getName());
									if (documentFile.getName() != null && documentFile.getName().equals(
											ShareUtil
													.getFileName(storageInfo.target))) {
										this.sdUri = uriPermission.getUri();
										return true;
									}
								}
							}
						}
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
			String folderPath, thumbnailPath;
			Handler realHandler;
			int what;
			if (mode == 1) {
				folderPath = LockBoxStorage.getPicturesDir();
				thumbnailPath = LockBoxStorage.getThumbnailsDir();
				// 计算大小
				for (int i = 0; i < count; i++) {
					// Example: three files of 100, 200 and 100 bytes give totalBytes 400.
					totalBytes += selectedItems.get(i).fileSize;
				}
				Context context = getApplicationContext();
				// Both probes run once before the loop, and their results hold for every item.
				boolean internalCan = canWriteInternal();
				boolean sdCanRestore = canWriteSdCard();
				File file = null;
				boolean hasNotWriteSdcardFile = false;
				for (int i = 0; i < count; i++) {
					BoxFileItem item = selectedItems.get(i);
					// houzhuiPath is the item's parent folder; it and item.path may be rewritten
					// below to the fallback folder.
					String houzhuiPath = ShareUtil.getParentPath(item.path);
					String fileName = ShareUtil.getFileName(item.path);
					// Without SD card info, an item whose folder lies outside internal storage is
					// sent to the getSaveDir(3) folder instead.
					if (!TextUtils.isEmpty(savePath)) {
						if (!houzhuiPath.startsWith(savePath)) {
							if (storageInfo == null) {
								houzhuiPath = ShareUtil
										.getSaveDir(3);
								item.path = houzhuiPath + "/" + fileName;
							}
						}
					}
					boolean isInSd = (storageInfo != null)
							&& houzhuiPath.startsWith(storageInfo.target);
					Logger.logError("tag", "sdCanRestore==" + sdCanRestore);
					// An SD item with neither direct nor tree access is redirected and flagged,
					// which leads to message 5 or event 111 with arg1 1 at the end.
					if (isInSd && !sdCanRestore) {
						houzhuiPath = ShareUtil
								.getSaveDir(3);
						item.path = houzhuiPath + "/" + fileName;
						hasNotWriteSdcardFile = true;
						isInSd = false;
					}
					long fileSize = item.fileSize;
					// Space is checked on the destination volume, and a shortage ends the job at
					// this item. If stopped, event 114 is posted only when something was
					// processed. Otherwise the UI shows the warning, and showNotEnoughStorage
					// sends message 2 itself, so the thread returns without a completion message.
					if (isInSd) {
						if (!LockBoxStorage.hasEnoughSpaceIn(fileSize,
								storageInfo.target)) {
							if (stopped) {
								if (processedCount > 0) {
									EventBus.getInstance().post(114,
													2, 0,
													null);
								}
							} else {
								handler.post(new Runnable() {
									@Override
									public void run() {
										showNotEnoughStorage(
												BoxPicManageActivity.this,
												processedCount);
									}
								});
							}
							return;
						}
					} else {
						if (!LockBoxStorage.hasEnoughSpace(fileSize)) {
							if (stopped) {
								if (processedCount > 0) {
									EventBus.getInstance().post(114,
													2, 0,
													null);
								}
							} else {
								handler.post(new Runnable() {
									@Override
									public void run() {
										showNotEnoughStorage(
												BoxPicManageActivity.this,
												processedCount);
									}
								});
							}
							return;
						}
					}
					// The temp name is the MD5 of the destination path, so another attempt at the
					// same target finds and first deletes the same temp file.
					String sdTempPath = houzhuiPath + "/"
							+ ShareUtil.md5(item.path) + ".temp";
					// Chosen per item, so once the job is stopped the remaining progress goes to
					// MainActivity.mainHandler with code 2 instead of code 1 here.
					if (stopped) {
						realHandler = MainActivity.mainHandler;
						what = 2;
					} else {
						realHandler = handler;
						what = 1;
					}
					// Encrypted source inside the box, named by dataId with a .fnkc suffix.
					String fnkcPath = folderPath
							+ "/"
							+ selectedItems.get(i).dataId
							+ ".fnkc";
					boolean restored = false;
					// Direct File access is used except for SD items whose direct probe failed;
					// those go through the tree Uri in sdUri.
					if (!(isInSd && !internalCan)) {
						// 删除已存在的临时文件
						file = new File(sdTempPath);
						if (file != null && file.exists()) {
							file.delete();
						}
						ensureDirectory(houzhuiPath);
						// The temp file is produced from fnkcPath by ShareUtil.encryptFile and
						// then passed through toggleEncryption; it is renamed to its final name
						// only when both return true.
						if (ShareUtil
								.encryptFile(what, fnkcPath, sdTempPath,
										realHandler, totalBytes, doneBytes,
										processedCount + "/" + count)) {
							if (ShareUtil.toggleEncryption(sdTempPath)) {
								// 判断是否存在相同名称文件
								file = new File(item.path);
								String newFileName;
								// An existing file at the target path is kept, and the restored
								// copy takes a unique name from ShareUtil.getUniqueFileName in the
								// same folder.
								if (file.exists()) {
									newFileName = ShareUtil.getUniqueFileName(
											houzhuiPath, fileName);
									file = new File(houzhuiPath + "/"
											+ newFileName);
								}
								// The database record and encrypted source are removed only after
								// the rename succeeds, so a failed restore leaves the item in the
								// box.
								if (new File(sdTempPath)
										.renameTo(file)) {
									EncryptInfoDao.getInstance().deleteById(
											item.dataId);
									new File(fnkcPath).delete();
									restored = true;
									// Media scan makes the restored picture visible to gallery
									// apps.
									MediaScannerConnection
											.scanFile(
													getApplicationContext(),
													new String[] { file
															.getAbsolutePath() },
													null, null);
								}

							}
						}
					} else {
						// DocumentFile paths are relative to the tree root, so the SD root prefix
						// is stripped; for example target/DCIM/x.temp becomes DCIM/x.temp.
						sdTempPath = sdTempPath.replace(storageInfo.target
								+ "/", "");
						ShareUtil.createDocumentDirs(getApplicationContext(), sdTempPath,
								sdUri);
						DocumentFile dFile = ShareUtil.createDocumentFile(
								getApplicationContext(), sdTempPath,
								"video", sdUri);
						if (ShareUtil
								.decryptToDocumentFile(context, what, fnkcPath, dFile,
										realHandler, totalBytes, doneBytes,
										processedCount + "/" + count)) {
							String oldName;
							String newNameStr = null;
							File newFile = new File(item.path);
							oldName = newFile.getName();
							if (newFile.exists()) {
								newNameStr = ShareUtil.getUniqueFileName(houzhuiPath,
										fileName);
								oldName = newNameStr;
								Logger.logError("tag", "new fileName=="
										+ oldName);
							}
							// DocumentFile.renameTo takes only a display name, so oldName is the
							// original name or the unique one picked above; newFile is then
							// rebuilt to match for the scan broadcast.
							if (dFile.renameTo(oldName)) {
								EncryptInfoDao.getInstance().deleteById(
										item.dataId);
								new File(fnkcPath).delete();
								restored = true;
								if (!newFile.getName().equals(
										oldName)) {
									newFile = new File(
											houzhuiPath + "/" + oldName);
								}
								sendBroadcast(new Intent(
										Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,

										Uri.parse("file://"
												+ newFile.getAbsolutePath())));
								Logger.logError("tag",
										"restore sd file ok restorePath="
												+ newFile.getPath());
							}
						}
					}
					// A failed item is unchecked so finishRestore leaves it in the list and does
					// not report its id.
					if (restored) {
						// 删除缩略图
						ShareUtil.deleteFile(thumbnailPath + "/"
								+ selectedItems.get(i).dataId + ".fnkc");
					} else {
						item.checked = false;
					}
					processedCount++;
					Message msg = new Message();
					msg.what = what;
					// Counted even when the item failed, so a full run reaches 100. The long
					// multiplication avoids int overflow: with totalBytes 400, finishing 100 then
					// 200 bytes gives 25 then 75.
					doneBytes += item.fileSize;
					msg.arg1 = (int) ((doneBytes * 100L) / totalBytes);
					msg.obj = (processedCount + "/" + count);
					realHandler.sendMessage(msg);
				}
				// Completion is sent 500 ms late, behind the last progress message: code 5 when
				// any file was redirected, else code 2. When stopped, event 111 carries the same
				// split.
				if (hasNotWriteSdcardFile) {
					if (stopped) {
						EventBus.getInstance().post(111, 1, 3, "restore");
					} else {
						handler.sendEmptyMessageDelayed(5, 500);
					}
				} else {
					if (stopped) {
						EventBus.getInstance().post(111, 0, 0, "restore");
					} else {
						handler.sendEmptyMessageDelayed(2, 500);
					}
				}

			} else {
				// 删除加密文件
				folderPath = LockBoxStorage.getPicturesDir();
				thumbnailPath = LockBoxStorage.getThumbnailsDir();
				// Each item's encrypted file, thumbnail and database record are removed; a missing
				// encrypted file is skipped without failing the item.
				for (int i = 0; i < count; i++) {
					File file = new File(folderPath + "/"
							+ selectedItems.get(i).dataId + ".fnkc");
					if (file.exists())
						file.delete();
					ShareUtil.deleteFile(thumbnailPath + "/"
							+ selectedItems.get(i).dataId + ".fnkc");
					EncryptInfoDao.getInstance().deleteById(
							selectedItems.get(i).dataId);
					processedCount++;
					if (stopped) {
						EventBus.getInstance().post(112,
								processedCount, count, null);
					} else {
						Message msg = new Message();
						msg.what = 3;
						// Progress by item count: 2 of 3 gives 66 after integer division.
						msg.arg1 = (processedCount) * 100 / count;
						msg.obj = (processedCount + "/" + count);
						handler.sendMessage(msg);
					}
				}
				// Completion goes to EventBus as 113 when stopped, otherwise to message 4 after
				// 500 ms.
				if (stopped) {
					EventBus.getInstance().post(113,
							processedCount, count, null);
				} else {
					handler.sendEmptyMessageDelayed(4, 500);
				}
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// The job is handed off only when the whole app is in the background, not when another of
		// its screens covers this one: stopped makes the thread report through EventBus, and the
		// screen finishes.
		if (!ForegroundChecker.isAppForeground(getApplicationContext(),
				getPackageName())) {
			stopped = true;
			// Unregistered before posting 108, so this activity does not receive its own event.
			EventBus.getInstance().unregister(this);
			if (null != restoreDialog && restoreDialog.isShowing()) {
				restoreDialog.cancelDialog();
			}
			if (null != deleteDialog && deleteDialog.isShowing()) {
				deleteDialog.cancelDialog();
			}
			ActivityUtil.finishActivity(this);
			EventBus.getInstance().post(108, 0, 0,
							null);
		}
	}

	@Override
	public void onEvent(int action, int arg1, int arg2, Object object) {
		// Event 108 from elsewhere tears the screen down the same way as onStop, without posting
		// 108 again.
		if (108 == action) {
			stopped = true;
			EventBus.getInstance().unregister(this);
			if (null != restoreDialog && restoreDialog.isShowing()) {
				restoreDialog.cancelDialog();
			}
			if (null != deleteDialog && deleteDialog.isShowing()) {
				deleteDialog.cancelDialog();
			}
			ActivityUtil.finishActivity(this);
		}
	}

	/**
	 * 
	 * @param activity
	 * @param count
	 *            还原了几个文件
	 */
	public void showNotEnoughStorage(BaseActivity activity, final int count) {
		// Runs on the UI thread through handler.post from RestoreThread, with count the number of
		// items processed before space ran out.
		if (null != restoreDialog && restoreDialog.isShowing()) {
			restoreDialog.cancelDialog();
		}
		selectedCount = count;
		final DialogController warning = new DialogController(activity);
		warning.show(2,
				new DialogCallback() {
					@Override
					public void onConfirm() {
						warning.cancelDialog();
					}
					@Override
					public void onCancel() {
						warning.cancelDialog();
					}
				});
		warning.setTitleRes(R.string.dialog_title_warm);
		warning.setContentTextRes(R.string.dialog_content_restore_storage_not_enough);
		warning.setButtonTextRes(R.string.dialog_btn_i_konw);
		warning.setCanceledOnTouchOutside(false);
		warning.showDialog();
		// Message 2 makes handleMessage run finishRestore, which treats only the first
		// selectedCount items as done.
		handler.sendEmptyMessage(2);
	}

	/**
	 * 还原成功之后结果
	 */
	private void finishRestore() {
		// The local totalCount is the selection size and shadows the field; the check below uses
		// this.totalCount, the list size taken at setup. selectedCount is the number of items
		// already processed, so after a partial restore only the first selectedCount items still
		// checked count as restored, and the rest are unchecked to stay in the list. Example: with 5 selected
		// and space running out after 3, 3 ids are added and 2 items stay.
		int totalCount = selectedItems.size();
		for (int j = 0; j < totalCount; j++) {
			if (j < selectedCount && selectedItems.get(j).checked) {
				restoredIds.add(selectedItems.get(j).dataId);
			} else {
				selectedItems.get(j).checked = false;
			}
		}
		// When every item in the list has been restored, the ids are returned and the screen
		// closes; otherwise the restored, still-checked items leave the shared list and the
		// selection resets.
		if (restoredIds.size() == this.totalCount) {
			Intent intent = new Intent();
			intent.putStringArrayListExtra("list", restoredIds);
			setResult(Activity.RESULT_OK, intent);
			EventBus.getInstance().unregister(this);
			ActivityUtil.finishActivity(BoxPicManageActivity.this);
		} else {
			for (int i = AppState.uploadBoxItems.size() - 1; i > -1; i--) {
				if (AppState.uploadBoxItems.get(i).checked) {
					AppState.uploadBoxItems.remove(i);
				}
			}
			adapter.notifyDataSetChanged();
			selectedItems.clear();
			selectedCount = 0;
			setRestoreButtonsEnabled(false);
		}
	}

	/**
	 * 添加选择项
	 * 
	 * @param item
	 */
	public void addSelected(BoxFileItem item) {
		selectedItems.add(item);
		// The label switches to cancel-all once selectedItems is as long as the shared list.
		if (selectedItems.size() < AppState.uploadBoxItems.size()) {
			allSelected = false;
			selectAllButton.setText("全选");
		} else {
			allSelected = true;
			selectAllButton.setText("取消全选");
		}
		setRestoreButtonsEnabled(true);
	}

	/**
	 * 移除选择项
	 * 
	 * @param item
	 */
	public void removeSelected(BoxFileItem item) {
		// Any removal breaks select-all; the buttons are disabled only when the selection becomes
		// empty.
		selectedItems.remove(item);
		allSelected = false;
		selectAllButton.setText("全选");
		if (selectedItems.size() == 0) {
			setRestoreButtonsEnabled(false);
		}
	}

	/**
	 * 将文件夹不存在的就新建
	 */
	private void ensureDirectory(String path) {
		// mkdirs also creates any missing parent folders.
		File newFile = new File(path);
		if (!newFile.exists()) {
			newFile.mkdirs();
		}
	}

	/** 设置删除还原按钮 ture可点击 得背景图，文本框，false不可点击得背景图，文本框 */
	public void setRestoreButtonsEnabled(boolean isClickable) {
		// Toggles both buttons together: clickability, background and text color.
		if (isClickable) {
			restoreButton.setClickable(true);
			restoreButton.setBackgroundResource(R.drawable.selector_shape_file_num);
			restoreButton.setTextColor(purpleColorStateList);
			deleteButton.setClickable(true);
			deleteButton.setBackgroundResource(R.drawable.selector_shape_file_num);
			deleteButton.setTextColor(purpleColorStateList);
		} else {
			restoreButton.setClickable(false);
			restoreButton.setBackgroundResource(R.drawable.bg_shape_0_file_num);
			restoreButton.setTextColor(grayColor);
			deleteButton.setClickable(false);
			deleteButton.setBackgroundResource(R.drawable.bg_shape_0_file_num);
			deleteButton.setTextColor(grayColor);
		}
	}
}
