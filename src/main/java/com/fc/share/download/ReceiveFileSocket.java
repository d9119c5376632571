/*
 * Receives one sub-task of a file share over TCP and places the results in the app's save
 * directories. start() runs run() on its own thread. run() first sorts the sub-task's entries: it
 * creates directories and empty files, moves fully cached downloads into place and queues the rest
 * with their resume offsets. downloadFile() then fetches each queued file from port 2727 of the
 * sender into an MD5-named cache file and moves it to its final path. Progress leaves through
 * notifyProgress, and in mode 2 also goes back to the sender through reportProgress, while the
 * volatile state field is shared between the worker thread and cancel().
 */
package com.fc.share.download;

import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.os.Process;
import android.text.TextUtils;

import com.common.event.EventBus;
import com.fc.share.FcShareApp;
import com.fc.share.data.AppState;
import com.fc.share.data.TaskRecordDao;
import com.fc.share.data.model.ModeFileInfor;
import com.fc.share.data.model.ModelCategoryItem;
import com.fc.share.data.model.ModelResumeDownloadData;
import com.fc.share.fileinfo.FileInfo;
import com.fc.share.msg.client.ClientMessageHandler;
import com.fc.share.msg.server.ServerManager;
import com.fc.share.net.protocol.BufferedRandomAccessFile;
import com.fc.share.ui.model.ShareHistory;
import com.fc.share.util.Logger;
import com.fc.share.util.SettingsStore;
import com.fc.share.util.ShareUtil;
import com.google.gson.Gson;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class ReceiveFileSocket implements Runnable {
	private BufferedOutputStream outputStream;
	/**
	 * Written by cancel() on the caller's thread and read by the download loop on the worker
	 * thread, hence volatile. The code sets 1 in start(), 2 on completion, 3 in cancel() and 4 on
	 * any failure.
	 */
	private volatile int state = 0;
	/**
	 * Bytes of the whole sub-task held locally: cache bytes found by analyzeData plus bytes read
	 * in this run. It is compared with totalSize to decide completion.
	 */
	private long receivedBytes;
	private BufferedRandomAccessFile cacheWriter;
	private ReceiveTask session;
	private ModelCategoryItem task;
	private long totalSize;
	/**
	 * Value of receivedBytes right after analyzeData, so receivedBytes minus this is what this run
	 * actually fetched and what gets added to AppState's totals.
	 */
	private long startOffset;
	private Socket socket;
	/**
	 * Filled by analyzeData with the files that still need bytes from the sender, each carrying
	 * its cache path and its resume offset in sentBytes.
	 */
	private List<FileInfo> pendingFiles;
	private Thread thread;
	private int type;
	private long startTime;
	private int mode;
	/**
	 * Time of the last free-space check, which limits reportCacheProgress to once per 5 seconds.
	 */
	private long lastNotifyTime;
	/**
	 * Set when the task has no folderPath, so files go straight into the type's save directory
	 * through moveFile instead of into a per-task folder.
	 */
	private boolean singleFile;
	/**
	 * Last percentage sent in mode 2, in hundredths of a percent, kept so the final report is not
	 * sent twice with the same value.
	 */
	private long lastPercent;

	/**
	 * Renames a finished cache file into the save directory for type under a unique name, and
	 * returns the new path, or "" when the path would leave that directory or the rename fails.
	 * Being static synchronized, the name choice and the rename are never interleaved with another
	 * moveFile or createEmptyFile call.
	 */
	public static synchronized String moveFile(int type, String cachePath,
			String saveName, String extra) {
		long l = System.currentTimeMillis();
		Logger.logInfo("ReceiveFileSocket", "moveFile cachePath==" + cachePath
				+ ",saveName==" + saveName);
		String saveDirPath = "";
		// Only type 3 uses extra as a subdirectory of the save directory; for other types extra is
		// ignored. The check rejects an extra that climbs out, for example through "..".
		if (type == 3) {
			saveDirPath = ShareUtil.getSaveDir(type);
			if (!TextUtils.isEmpty(extra)) {
				saveDirPath += File.separator + extra;
				if (!isInsideDir(ShareUtil.getSaveDir(type), saveDirPath))
					return "";
				File localFile1 = new File(saveDirPath);
				if ((!localFile1.exists()) || (!localFile1.isDirectory()))
					localFile1.mkdirs();
			}
				
		}else
		saveDirPath = ShareUtil.getSaveDir(type);
		saveName = ShareUtil.getUniqueFileName(saveDirPath, saveName);
		String filePath = saveDirPath + File.separator + saveName;
		// The full path is checked too, since saveName could itself contain separators or "..".
		if (!isInsideDir(ShareUtil.getSaveDir(type), filePath))
			return "";
		File localFile2 = new File(filePath);
		Logger.logDebug("ReceiveFileSocket", "moveFile cachePath==" + cachePath
				+ ",filePath==" + filePath);
		// renameTo reports failure by returning false, which becomes the "" result the callers
		// test for.
		if ((new File(cachePath)).renameTo(localFile2)) {
			if (type == 3) {
				scanMediaFile(localFile2);
			} else if (type == 4 || type == 5) {
				FcShareApp.getInstance().sendBroadcast(
				new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE",
						Uri.parse("file://" + localFile2.getAbsolutePath()))); 
			}
			Logger.logInfo("tag", "move file take time:"+(System.currentTimeMillis()-l));
			return filePath;
		} else {
			return "";
		}
	}

	/**
	 * Sends the same broadcast as moveFile but swallows any exception, so a failed scan does not
	 * undo a completed move.
	 */
	private static void scanMediaFile(File paramFile) {
		try {
			FcShareApp.getInstance().sendBroadcast(
					new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE",
							Uri.parse("file://" + paramFile.getAbsolutePath())));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return;
	}

	/**
	 * Sends a progress record for this sub-task back to the sender. A host device routes it by the
	 * sender's id through ServerManager; otherwise it goes through the client message handler.
	 * Status 1 is used inside the read loop and status 2 for the final report, with progress in
	 * hundredths of a percent.
	 */
	private void reportProgress(int paramInt, long paramLong1, long paramLong2) {
		try {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("senderId", this.session.targetId);
			jsonObject.put("status", paramInt);
			jsonObject.put("progress", paramLong1);
			jsonObject.put("fileSize", paramLong2);
			jsonObject.put("receiverId", this.session.clientId);
			jsonObject.put("taskId", this.session.taskId);
			jsonObject.put("subTaskId", this.task.subTaskId);
			if (AppState.clientInfo.isHost == 1) {
				ServerManager.getInstance().sendFileListTo(
						this.session.targetId, jsonObject);
			} else {
				ClientMessageHandler.getInstance().sendFileList(jsonObject);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Fetches one pending file on a fresh connection, writing from fileInfo.sentBytes onward into
	 * its cache file, then moves it into place. It returns false on cancel, on a stream that
	 * yields no bytes, on a failed move or on an I/O error, and run() then skips the remaining
	 * files. Each failure path sets state and calls notifyProgress first.
	 */
	private boolean downloadFile(FileInfo fileInfo) {
		BufferedInputStream socketInput = null;
		try {
			Logger.logError(
					"ReceiveFileSocket",
					"connect server ip:" + this.session.serverIp + ",port:2727");
			this.socket = new Socket(this.session.serverIp, 2727);
			this.outputStream = new BufferedOutputStream(
					this.socket.getOutputStream());
			// ask the sender to resume this file from the cached position
			ModelResumeDownloadData resume = new ModelResumeDownloadData();
			resume.receiverId = this.session.clientId;
			resume.taskId = this.session.taskId;
			resume.subTaskId = this.task.subTaskId;
			resume.subTaskSize = this.totalSize;
			resume.fileSize = fileInfo.size;
			resume.url = fileInfo.url;
			resume.position = fileInfo.sentBytes;
			resume.receivedSize = this.receivedBytes;
			// The request is the resume model serialized by Gson inside a "body" object. position
			// tells the sender where to continue within this file, and receivedSize tells it how
			// much of the whole sub-task is already here.
			String resumeStr = "{\"body\":" + new Gson().toJson(resume) + "}";
			Logger.logError("ReceiveFileSocket", "receive file---> resumeData=="
					+ resumeStr);
			write(1010,resumeStr);
			// A fresh download has no cache file yet; creating it lets the random-access writer
			// open it. The task records the path, which the cancel branch later clears.
			File localFile = new File(fileInfo.localPath);
			if (!localFile.exists()) {
				try {
					localFile.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			this.task.setCacheFilePath(fileInfo.localPath);
			this.cacheWriter = new BufferedRandomAccessFile(localFile, "rw");
			// Seeking makes a resumed download continue after the cached bytes; for example, a 3
			// MB partial cache continues at offset 3,145,728.
			this.cacheWriter.seek(fileInfo.sentBytes);
			socketInput = new BufferedInputStream(
					this.socket.getInputStream(), 512 * 1024);
			byte[] buffer = new byte[4096];
			// Time is counted in 100 ms ticks. notifyProgress fires at most once per tick change,
			// and mode-2 reports go out every 5 ticks, about every half second.
			long lastNotifyTick = System.currentTimeMillis() / 100L;
			reportCacheProgress(fileInfo.localPath);
			long startBytes = receivedBytes;
			Logger.logInfo("tag", "start receiveSize==" + receivedBytes);
			long lastReportTick = lastNotifyTick;
			while (true) {
				int read;
				// The read happens before the state test, so a chunk read after cancel() is
				// dropped rather than written. The loop ends at end of stream or on cancel.
				if (((read = socketInput.read(buffer)) != -1)
						&& (state != 3)) {
					this.cacheWriter.write(buffer, 0, read);
					receivedBytes += read;
					long tick = System.currentTimeMillis() / 100L;
					if (tick != lastNotifyTick) {
						notifyProgress(receivedBytes);
						lastNotifyTick = tick;
					}
					if (this.mode == 2) {
						// totalSize is non-zero here because run() handles the zero case without
						// downloading. For example, 2,500,000 of 10,000,000 bytes gives 2500, and
						// the value is clamped so it never exceeds 10000.
						long percentage = receivedBytes * 10000 / totalSize;
						if (percentage > 10000)
							percentage = 10000;
						if (tick - lastReportTick >= 5) {
							lastPercent = percentage;
							reportProgress(1, percentage,
									fileInfo.size);
							lastReportTick = tick;
						}
					}
					// This runs on every chunk against the configured root path, but
					// reportCacheProgress itself limits the actual check to once per 5 seconds.
					reportCacheProgress(SettingsStore.getInstance().getString(
							"rootPath", ""));
				} else {
					this.cacheWriter.flush();
					Logger.logInfo("tag", "receiveSize==" + receivedBytes);
					break;
				}
			}
			// After a cancel, state stays 3, so the notification carries the cancel status.
			if (this.state == 3) {
				this.task.deleteCacheFilePath();
				notifyProgress(this.receivedBytes);
				return false;
			} else {
				// Reaching end of stream without one new byte for this file counts as a failure,
				// for example when the sender closes the connection at once.
				if (startBytes == this.receivedBytes) {
					this.state = 4;
					notifyProgress(this.receivedBytes);
					return false;
				}
				String filePath = "";
				// The final mode-2 report uses status 2. It is always sent at 10000, and at a
				// lower percentage only if that differs from the last value sent.
				if (this.mode == 2) {
					long percentage = this.receivedBytes * 10000 / this.totalSize;
					if (percentage >= 10000) {
						lastPercent = 10000;
						reportProgress(2, 10000,
								fileInfo.size);
					} else if (lastPercent != percentage) {
						lastPercent = percentage;
						reportProgress(2,
								percentage, fileInfo.size);
					}
				}
				// Single-file tasks go through moveFile with the display name. Folder tasks
				// rebuild the layout under the task's save directory: extra is appended without a
				// separator, so it must start with its own, and the file keeps fileInfo.name.
				if (this.singleFile) {
					filePath = moveFile(this.type,
							fileInfo.localPath, fileInfo.displayName,
							fileInfo.extra);
				} else {
					String saveDirPath = "";
					if (TextUtils.isEmpty(fileInfo.extra)) {
						saveDirPath = this.task.getSaveDirPath();
					} else {
						saveDirPath = this.task.getSaveDirPath()
								+ fileInfo.extra;
					}
					File localFile1 = new File(saveDirPath);
					filePath = saveDirPath + "/" + fileInfo.name;
					String baseDir = ShareUtil.getSaveDir(this.type);
					// Both the directory and the file are checked against the type's base
					// directory, so an extra or name containing ".." cannot place the file
					// elsewhere. A failed check is treated like a failed move.
					if (!isInsideDir(baseDir, saveDirPath)
							|| !isInsideDir(baseDir, filePath)) {
						filePath = "";
					} else {
						if (!localFile1.exists())
							localFile1.mkdirs();
						if (!moveCacheFile(fileInfo.localPath, filePath)) {
							filePath = "";
						}
					}
				}

				if (!TextUtils.isEmpty(filePath)) {
					Logger.logInfo("ReceiveFileSocket", "receive file--->下载成功");
					// For a single-file task, the first file-list entry records where the file
					// ended up; saveRecord later reads it from there.
					if (TextUtils.isEmpty(this.task.folderPath)) {
						task.fileList.get(0).setSavePath(filePath);
					}
					// The sub-task is marked done and stored only once all of its bytes have
					// arrived. With several files, earlier files leave state unchanged here.
					if (this.receivedBytes >= this.totalSize) {
						this.state = 2;
						saveRecord();
						// Elapsed seconds and size in MB are each rounded to one decimal through a
						// US-locale string. For example, 30,000 ms and 52,428,800 bytes give 30.0
						// and 50.0.
						float f1 = Float.valueOf(
								String.format(Locale.US, "%.1f",
										((System.currentTimeMillis() - this.startTime) / 1000.0F)))
								.floatValue();
						float f2 = Float.valueOf(
								String.format(Locale.US, "%.1f",
										(this.totalSize / (1024 * 1024.0F))))
								.floatValue();
						ShareUtil.recordSpeed(f1, f2);
					}
					notifyProgress(this.receivedBytes);
				} else {
					// A failed move deletes the cache file, so a later attempt downloads from the
					// start.
					Logger.logError("ReceiveFileSocket",
							"receive file---> 下载完成，移动文件失败");
					this.state = 4;
					task.deleteCacheFilePath();
					notifyProgress(this.receivedBytes);
					localFile.delete();
					return false;
				}
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			this.state = 4;
			notifyProgress(this.receivedBytes);
			return false;
		} catch (UnknownHostException e) {
			e.printStackTrace();
			this.state = 4;
			notifyProgress(this.receivedBytes);
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			this.state = 4;
			notifyProgress(this.receivedBytes);
			return false;
		} finally {
			if (socketInput != null) {
				try {
					socketInput.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (this.outputStream != null) {
				try {
					this.outputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (this.cacheWriter != null) {
				try {
					this.cacheWriter.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (this.socket != null) {
				try {
					this.socket.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				this.socket = null;
			}
		}
		// Reached only after the file was moved into place.
		return true;
	}

	/**
	 * A plain rename with no unique naming; the caller has already checked that the destination
	 * lies inside the save directory.
	 */
	private boolean moveCacheFile(String cachePath, String filePath) {
		Logger.logInfo("tag", "start moveFile cachePath==" + cachePath
				+ ",savePath==" + filePath);
		File lastFile = new File(filePath);
		return new File(cachePath).renameTo(lastFile);
	}

	/**
	 * Resolves both paths canonically, which folds "..", and accepts the base itself or anything
	 * under it. The trailing separator stops a sibling with the same prefix from passing: base
	 * /a/b contains /a/b/c but not /a/bc/x. An IOException counts as outside.
	 */
	public static boolean isInsideDir(String baseDir, String path) {
		try {
			String base = new File(baseDir).getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			String prefix = base.endsWith(File.separator) ? base : base
					+ File.separator;
			return target.equals(base) || target.startsWith(prefix);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Stores status 2 for the sub-task, with the task folder for folder tasks or the first file's
	 * save path otherwise. The second case reads fileList.get(0), so it needs at least one entry.
	 */
	private void saveRecord() {
		if (!TextUtils.isEmpty(this.task.folderPath)) {
			Logger.logInfo("tag", "save data to DB path-->"
					+ task.getSaveDirPath());
			TaskRecordDao.getInstance().updateSubTaskStatus(
					this.session.taskId, this.session.targetId,
					this.task.subTaskId, 2,
					task.getSaveDirPath());
		} else {
			Logger.logInfo(
					"tag",
					"save data to DB path-->"
							+ task.fileList.get(0).getSavePath());
			TaskRecordDao.getInstance().updateSubTaskStatus(
					this.session.taskId, this.session.targetId,
					this.task.subTaskId, 2,
					task.fileList.get(0).getSavePath());
		}
	}

	/**
	 * Used when every byte is already local. It sends a resume request with an empty url and
	 * position 0, reads nothing back and marks the sub-task done. An I/O error sets state 4
	 * instead.
	 */
	private void sendEmptyResume() {
		try {
			this.socket = new Socket(this.session.serverIp, 2727);
			this.outputStream = new BufferedOutputStream(
					this.socket.getOutputStream());
			ModelResumeDownloadData resume = new ModelResumeDownloadData();
			resume.receiverId = this.session.clientId;
			resume.taskId = this.session.taskId;
			resume.subTaskId = this.task.subTaskId;
			resume.subTaskSize = this.totalSize;
			resume.fileSize = this.totalSize;
			resume.url = "";
			resume.position =  0L;
			resume.receivedSize = this.receivedBytes;
			String resumeStr = "{\"body\":" + new Gson().toJson(resume) + "}";
			Logger.logDebug("ReceiveFileSocket", "receive file---> resumeData=="
					+ resumeStr);
			write(1010,resumeStr);
			this.state = 2;
			notifyProgress(this.receivedBytes);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			this.state = 4;
			notifyProgress(this.receivedBytes);
		} catch (UnknownHostException e) {
			e.printStackTrace();
			this.state = 4;
			notifyProgress(this.receivedBytes);
		} catch (IOException e) {
			e.printStackTrace();
			this.state = 4;
			notifyProgress(this.receivedBytes);
		} finally {
			if (this.outputStream != null) {
				try {
					this.outputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (this.socket != null) {
				try {
					this.socket.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				this.socket = null;
			}
		}
	}

	/**
	 * Sends the request as raw UTF-8 bytes with no length prefix or terminator, then flushes so
	 * the bytes leave the buffer before downloadFile starts reading the reply.
	 */
	private void write(int cmd,String reqData) throws IOException {
		byte[] bytes = reqData.getBytes("utf-8");
		this.outputStream.write(bytes, 0, bytes.length);
		this.outputStream.flush();
	}

	/**
	 * Folder tasks get a fresh directory named after the sender's folder and made unique within
	 * the type's save directory; tasks without folderPath are flagged singleFile instead. This
	 * must run before any path is built from getSaveDirPath.
	 */
	private void resolveSaveDirectory() {
		if (!TextUtils.isEmpty(this.task.folderPath)) {
			String dirName = ShareUtil.getFileName(this.task.folderPath);
			String dirPath = ShareUtil.getSaveDir(this.type);
			String saveName = ShareUtil.getUniqueFileName(dirPath,dirName);
			task.setSaveDirPath(dirPath + "/" + saveName);
		} else {
			this.singleFile = true;
		}
	}

	/**
	 * With nothing to transfer, entries are only created: single-file tasks get empty files in the
	 * save directory, and folder tasks get their directories and empty files through
	 * prepareLocalEntry.
	 */
	private void handleEmptyTotal(){
		Logger.logDebug("ReceiveFileSocket", "subtaskId:" + this.task.subTaskId
				+ " total size is 0");
		if (TextUtils.isEmpty(this.task.folderPath)) {
			if ((this.task.fileList != null)
					&& (this.task.fileList.size() > 0)) {
				for (ModeFileInfor localMode : this.task.fileList) {
					createEmptyFile(this.type, localMode);
				}
			}
		} else
			for (ModeFileInfor localMode : this.task.fileList) {
				prepareLocalEntry(localMode);
			}
	}

	/**
	 * Creates an empty file under a unique name in the type's save directory and records its path
	 * on the entry. A name that escapes the directory leaves the entry untouched. It shares one
	 * class lock with moveFile.
	 */
	public static synchronized void createEmptyFile(int type,ModeFileInfor localMode) {
		String dirPath = ShareUtil.getSaveDir(type);
		String fileName = ShareUtil.getUniqueFileName(dirPath, localMode.name);
		String filePath = dirPath + "/" + fileName;
		if (!isInsideDir(dirPath, filePath))
			return;
		File fileItem = new File(filePath);
		try {
			fileItem.createNewFile();
		} catch (IOException e) {
			e.printStackTrace();
		}
		localMode.setSavePath(filePath);
		Logger.logInfo("ReceiveFileSocket", "create empty file name:"
				+ localMode.name + ",path:" + filePath);
	}

	/**
	 * Builds the path of a directory entry, or of a file entry's parent directory, from the task
	 * folder, extra and name. After the containment checks it creates missing directories, and for
	 * a file an empty file. Nothing is created when either check fails.
	 */
	private void prepareLocalEntry(ModeFileInfor localMode) {
		String str = null;
		if (localMode.isDir == 1) {
			if (!TextUtils.isEmpty(localMode.extra)) {
				str = this.task.getSaveDirPath() + localMode.extra + "/"
						+ localMode.name;
			} else {
				str = this.task.getSaveDirPath() + "/" + localMode.name;
			}
		} else {
			if (TextUtils.isEmpty(localMode.extra)) {
				str = this.task.getSaveDirPath();
			} else {
				str = this.task.getSaveDirPath() + localMode.extra;
			}
		}
		String baseDir = ShareUtil.getSaveDir(this.type);
		if (!isInsideDir(baseDir, str))
			return;
		File dirFile = new File(str);
		if (localMode.isDir == 0
				&& !isInsideDir(baseDir, str + "/" + localMode.name))
			return;
		if (!dirFile.exists())
			dirFile.mkdirs();
		if (localMode.isDir == 0) {
			String filePath = str + "/" + localMode.name;
			str = filePath;
			File lastFile = new File(filePath);
			try {
				lastFile.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		String logStr = "";
		if (localMode.isDir == 0) {
			logStr = "create empty file name:";
		} else {
			logStr = "create empty file dir:";
		}
		Logger.logInfo("ReceiveFileSocket", logStr + localMode.name + ",path:"
				+ str);
	}

	/**
	 * Runs before any transfer and decides, entry by entry, what must be fetched. Each file's
	 * cache name hashes the sender id, source url and size, so the same file from the same sender
	 * maps to the same cache file across attempts.
	 */
	private void analyzeData() {
		Logger.logDebug("ReceiveFileSocket", "analyzeData()");
		resolveSaveDirectory();
		if (this.totalSize == 0) {
			handleEmptyTotal();
		} else {
			Logger.logDebug("ReceiveFileSocket",
					new StringBuilder().append("subtask total size is ")
							.append(this.totalSize).toString());
			for (ModeFileInfor localMode : this.task.fileList) {
				// Directories and zero-byte files need no transfer and are created directly.
				if (localMode.isDir == 1 || localMode.size == 0L) {
					prepareLocalEntry(localMode);
				} else {
					Logger.logDebug("ReceiveFileSocket", "judge cache file");
					String url = "";
					// For type 1 folder tasks the source url is rebuilt from the folder path,
					// extra and name; otherwise the entry's own url is used.
					if ((this.type == 1)
							&& (!TextUtils.isEmpty(this.task.folderPath))) {
						if (TextUtils.isEmpty(localMode.extra)) {
							url = this.task.folderPath + "/" + localMode.name;
						} else {
							url = this.task.folderPath + localMode.extra + "/"
									+ localMode.name;
						}
					} else {
						url = localMode.url;
					}
					String key = this.session.targetId + "_" + url + "_"
							+ localMode.size;
					String cacheKey = ShareUtil.md5(key);
					String cachePath = ShareUtil.getCacheDir() + "/"
							+ cacheKey;
					FileInfo fileInfo = new FileInfo();
					fileInfo.copyFrom(localMode);
					fileInfo.url = url;
					fileInfo.localPath = cachePath;
					// thumbPath carries the cache key.
					fileInfo.thumbPath = cacheKey;
					File cacheFile = new File(cachePath);
					String displayName = "";
					// Type 2 names gain ".apk", type 4 names come from the url through
					// getFileName, and other types use the entry name.
					if (this.type == 2) {
						displayName = fileInfo.name + ".apk";
					} else if (this.type == 4) {
						displayName = ShareUtil.getFileName(fileInfo.url);
					} else
						displayName = fileInfo.name;
					fileInfo.displayName = displayName;
					long fileSize = 0L;
					if (cacheFile.exists()) {
						Logger.logDebug("ReceiveFileSocket", "cacheFile path:"
								+ cachePath + " is exist");
						fileSize = ShareUtil.getFileSize(cacheFile);
						Logger.logDebug("ReceiveFileSocket", "cacheFile size:"
								+ fileSize + " file size:" + localMode.size);
						// A cache larger than expected cannot be a prefix of this file, so it is
						// deleted and marked -1, which run() turns into offset 0. For a 10 MB
						// file, a 12 MB cache is deleted, while a 4 MB cache resumes at 4 MB.
						if (fileSize != localMode.size) {
							if (fileSize > localMode.size) {
								Logger.logDebug("ReceiveFileSocket",
										"delete cachefile");
								cacheFile.delete();
								fileInfo.sentBytes = -1L;
								fileSize = 0L;
							} else {
								// partial cache: resume from its current length
								fileInfo.sentBytes = fileSize;
								receivedBytes += fileSize;
							}
						} else {
							// A cache of exactly the expected size counts as complete and is moved
							// into place without contacting the sender. On success its bytes are
							// counted and continue skips queuing it.
							String filePath = "";
							fileInfo.sentBytes = fileSize;
							if (this.singleFile) {
								filePath = moveFile(this.type, cachePath,
										displayName, fileInfo.extra);
							} else {
								String saveDirPath = "";
								if (TextUtils.isEmpty(fileInfo.extra)) {
									saveDirPath = this.task.getSaveDirPath();
								} else {
									saveDirPath = this.task.getSaveDirPath()
											+ fileInfo.extra;
								}
								File localFile1 = new File(saveDirPath);
								filePath = saveDirPath + "/" + displayName;
								String baseDir = ShareUtil.getSaveDir(this.type);
								if (!isInsideDir(baseDir, saveDirPath)
										|| !isInsideDir(baseDir, filePath)) {
									filePath = "";
								} else {
									localFile1.mkdirs();
									if (!moveCacheFile(cachePath, filePath)) {
										filePath = "";
									}
								}
							}
							if (!TextUtils.isEmpty(filePath)) {
								Logger.logDebug("ReceiveFileSocket",
										"move cacheFile path:" + cachePath
												+ " success");
								fileInfo.sentBytes = fileSize;
								receivedBytes += fileSize;
								localMode.setSavePath(filePath);
								continue;
							} else {
								// If the move fails, the cache is discarded and the file is queued
								// for a fresh download.
								Logger.logDebug("ReceiveFileSocket",
										"delete cachefile");
								cacheFile.delete();
								fileInfo.sentBytes = -1L;
								fileSize = 0L;
							}
						}
					} else {
						Logger.logDebug("ReceiveFileSocket", "cacheFile path:"
								+ cachePath + " not exist");
					}
					// Holds the cached length, which is 0 for a missing or discarded cache.
					fileInfo.modifiedTime = fileSize;
					pendingFiles.add(fileInfo);
					Logger.logDebug(
							"ReceiveFileSocket",
							"add file down task to downList size="
									+ this.pendingFiles.size());
				}
			}
		}
	}

	public int getType() {
		return this.type;
	}

	// checks free storage at most every 5 seconds and posts event 103 when it is 100 MB or less
	private void reportCacheProgress(String cachePath) {
		long l = System.currentTimeMillis();
		if (l - this.lastNotifyTime > 5000L) {
			this.lastNotifyTime = l;
			long availableSpace = ShareUtil.getAvailableSpace(cachePath);

			if (availableSpace <= 100 * 1024 * 1024) {
				// The argument is free space in whole megabytes, truncated, so 52,428,799 bytes
				// gives 49; exactly 100 MB still triggers the event. The object joins the task and
				// sender ids with "@%".
				EventBus.getInstance().post(103, (int) (availableSpace / (1024 * 1024)), 0,
						this.session.taskId + "@%" + this.session.targetId);
			}
		}
	}

	/**
	 * ShareHistory fields carry the data: height is the state, time the byte count, note the
	 * sender, name the task and path the subtask.
	 */
	public void notifyProgress(long paramLong) {
		// The handler is looked up each call by task, sub-task and sender. With none registered
		// the message is dropped with a warning, but the task's status and progress and event 109
		// are still updated.
		this.task.setStatus(this.state);
		Message localMessage = new Message();
		localMessage.what = 12;
		ShareHistory localChat = new ShareHistory();
		localChat.conType = 5;
		localChat.height = this.state;
		localChat.time = paramLong;
		localChat.note = this.session.targetId;
		localChat.name = this.session.taskId;
		localChat.path = this.task.subTaskId;
		localMessage.obj = localChat;
		Handler localHandler = this.session.getHandler(this.session.taskId,
				this.task.subTaskId, this.session.targetId);
		if (localHandler != null) {
			localHandler.sendMessage(localMessage);
		} else {
			Logger.logWarn("tag", "recvFileSocket not find msg handler");
		}
		this.task.setProgress(paramLong);
		EventBus.getInstance().post(109, 0, 0, null);
	}

	/**
	 * state is set before the thread starts, so run() sees 1 unless cancel() follows. Keeping
	 * thread means a repeated call resets startTime and state but never starts a second worker.
	 */
	public void start() {
		this.startTime = System.currentTimeMillis();
		this.state = 1;
		this.task.setStatus(1);
		if (this.thread == null) {
			this.thread = new Thread(this);
			this.thread.start();
		}
	}

	/**
	 * Only flags the worker: the download loop checks state after each read, and run() skips all
	 * work if the flag is set before it begins. The notification goes out on the caller's thread.
	 */
	public void cancel() {
		this.state = 3;
		notifyProgress(this.receivedBytes);
	}

	public String getSubTaskId() {
		return this.task.subTaskId;
	}

	/**
	 * totalSize is read from the task once, here; receivedBytes starts at 0 and grows in
	 * analyzeData and downloadFile.
	 */
	public ReceiveFileSocket(int type, ReceiveTask session,
			ModelCategoryItem task, int mode) {
		this.session = session;
		this.task = task;
		this.type = type;
		this.pendingFiles = new ArrayList<>();
		this.totalSize = task.getTotalSize();
		this.mode = mode;
	}

	@Override
	public void run() {
		// On Android's scale, lower values mean higher priority, so -1 is slightly above the
		// default of 0.
		Process.setThreadPriority(-1);
		if (this.state != 3) {
			analyzeData();
			this.startOffset = this.receivedBytes;
			// A zero total means analyzeData already created every entry, so the sub-task finishes
			// at once.
			if (this.totalSize == 0) {
				this.state = 2;
				Logger.logInfo("ReceiveFileSocket", "size =0,subId:"
						+ this.task.subTaskId + " is finish");
				notifyProgress(0L);
				saveRecord();
				Logger.logInfo("ReceiveFileSocket", "startNextSubTask()");
			} else {
				notifyProgress(this.startOffset);
				// If the cached bytes already cover the total, nothing is downloaded and the
				// sender is only told through sendEmptyResume.
				if (this.receivedBytes != this.totalSize) {
					for (FileInfo fileInfo : this.pendingFiles) {
						// -1 marks a discarded cache, so the download starts at offset 0. Files
						// run one after another, and the first failure stops the rest.
						if (fileInfo.sentBytes == -1)
							fileInfo.sentBytes = 0;
						if (!downloadFile(fileInfo))
							break;
					}
					long l2 = this.receivedBytes - this.startOffset;
					if (l2 > 0) {
						// Only bytes fetched in this run count: with 3 MB cached and a 10 MB total
						// completed, 7 MB is added. The lock on AppState.class keeps concurrent
						// updates of the shared counters from losing increments.
						synchronized (AppState.class) {
							AppState.recvSize += l2;
							AppState.recvTimes += System.currentTimeMillis()
									- this.startTime;
						}
					}
				} else {
					sendEmptyResume();
					saveRecord();
				}
			}
		}
		// Reached on every normal path, including a cancel before work began, so the session
		// always hears that this sub-task ended.
		this.session.onSubTaskFinished(this);
	}
}
