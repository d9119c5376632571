/*
 * Downloads one APK over HTTP in DOWNLOAD_THREAD_COUNT ranged segments on background threads,
 * merges the parts into a single file and hands it to the installer, reporting progress to an
 * optional UI handler. SizeProbeTask reads the content length, splits the file into segment
 * records saved through DownloadManager's helper, and starts one ChunkTask per segment; each
 * ChunkTask resumes from its part file's length and posts byte counts to taskHandler. taskHandler
 * runs on the looper of the thread that built the object. It owns downloadedSize and errorCount,
 * schedules RetryTask after network errors, and starts MergeTask when a segment reports
 * completion. MergeTask concatenates the parts only when every segment is full, then install
 * validates the archive and restarts the download if it is bad. The volatile state field is polled
 * by the worker threads, so pause stops them at their next read.
 */
package com.dorsarex;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.text.TextUtils;
import android.widget.Toast;

import com.fc.share.FcShareApp;
import com.fc.share.base.BaseActivity;
import com.fc.share.ui.dialog.DialogCallback;
import com.fc.share.ui.dialog.DialogController;
import com.fc.share.util.Logger;
import com.fc.share.util.ShareUtil;
import com.fc.share.util.ToastUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Apk下载的工具类
 * 
 */
public class DownloaderFile {
	/**
	 * 未下载
	 */
	private static final int DOWNLOAD_STATUS_IDLE = 1;

	/**
	 * 正在下载
	 */
	private static final int DOWNLOAD_STATUS_DOWNLOADING = 2;

	/**
	 * 下载完成
	 */
	private static final int DOWNLOAD_STATUS_DOWNLOADED = 3;

	/**
	 * 安装APK
	 */
	private final static int DOWNLOAD_STATUS_INSTALL = 4;

	/**
	 * 运行中
	 */
	private final static int DOWNLOAD_STATUS_RUNNING = 5;

	/**
	 * 暂停下载
	 */
	private final static int DOWNLOAD_STATUS_PAUSED = 6;

	/**
	 * 等待下载
	 */
	private final static int DOWNLOAD_STATUS_WAITING = 7;

	/**
	 * 最大重试次数
	 */
	private static final int ERROR_COUNT_MAX = 5;

	/** 下载完成后报告 */
	private static final int REPORT_TYPE_FINISH = 2;

	/** 网络错误 */
	private final static int DOWNLOAD_STATUS_ERROR_NETWORK = 9;

	/** 存储空间不足 */
	private final static int DOWNLOAD_STATUS_CLEAR = 10;

	/**
	 * taskHandler handles this status by clearing installing, so install() can run again.
	 */
	private final static int DOWNLOAD_STATUS_CLEAR_NORMAL = 11;

	/**
	 * Sent to the UI instead of installing when the task is disabled.
	 */
	private final static int DOWNLOAD_STATUS_DELETED = 12;

	/**
	 * Posted by install when the archive check fails; taskHandler then discards all progress and
	 * downloads again from byte zero.
	 */
	private final static int DOWNLOAD_STATUS_ERROR_CORRUPT = 13;

	/** 任务内部状态 */
	private static final int STATE_IDLE = 1;

	private static final int STATE_DOWNLOADING = 2;

	private static final int STATE_PAUSED = 3;

	private static final int STATE_WAITING = 4;

	private static final int STATE_FINISHED = 5;

	/**
	 * Written under the object's lock through setState, pause and updateState, and read without
	 * the lock by worker threads, hence volatile.
	 */
	private volatile int state;

	/**
	 * 文件线程数
	 */
	private static final int DOWN_THREAD_COUNT = 2;

	/**
	 * 文件唯一标识号
	 */
	private String appId;

	/**
	 * 下载过程中发送的消息
	 */
	private Handler uiHandler;

	/**
	 * Built with the no-argument Handler constructor, so it is bound to the looper of the
	 * constructing thread; every counter update below runs on that one thread, which keeps
	 * downloadedSize and errorCount free of races between ChunkTasks.
	 */
	private Handler taskHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			// arg2 is the byte count a ChunkTask just wrote; it is added before the pause check,
			// so bytes written in the last read before a pause are still counted.
			case DOWNLOAD_STATUS_DOWNLOADING:
				downloadedSize = downloadedSize + msg.arg2;
				if (STATE_PAUSED == state) {
					return;
				}
				// More bytes than the file holds means the segment records no longer match the
				// data; nulling the thread slots makes each running ChunkTask return at its next
				// read, and a fresh SizeProbeTask rebuilds the segments from scratch.
				if (downloadedSize > fileSize) {
					Logger.logError("DownloaderFile", "下载进度错误：_downSize=="
							+ downloadedSize + "   _fileSize==" + fileSize);
					for (int i = 0; i < threads.length; i++) {
						threads[i] = null;
					}
					taskHandler.removeMessages(DOWNLOAD_STATUS_DOWNLOADING);
					clearSegments();
					ToastUtil.getInstance().show("下载错误，正在重新下载...",
							Toast.LENGTH_SHORT);
					downloadedSize = 0;
					notifyStatus(DOWNLOAD_STATUS_DOWNLOADING, downloadedSize,
							fileSize);
					mainThread = null;
					mainThread = new Thread(new SizeProbeTask());
					mainThread.start();
					break;
				}
				notifyStatus(DOWNLOAD_STATUS_DOWNLOADING, downloadedSize,
						fileSize);
				break;
			// arg1 is the failing ChunkTask's threadId, or 0 when SizeProbeTask failed; RetryTask
			// uses it to choose what to restart.
			case DOWNLOAD_STATUS_ERROR_NETWORK:
				int position = msg.arg1;
				errorCount++;
				if (STATE_PAUSED == state) {
					return;
				}
				// The sixth error since the last reset gives up: with a network this task pauses
				// and the manager moves to the next task, without one every task is paused.
				if (errorCount > ERROR_COUNT_MAX) {
					errorCount = 0;
					if (ApkUtils.isNetworkAvailable(FcShareApp.getInstance()
							.getApplicationContext())) {
						pause(true);
						DownloadManager.getInstance().resumeNextTask();
					} else {
						DownloadManager.getInstance().pauseAll();
					}
					break;
				}
				Logger.logDebug("DownloaderFile",
						"网络错误：延时   5 s 重新启动下载线程+thread" + position);
				// The retry is posted on this handler, so pause, which removes all callbacks,
				// cancels it.
				taskHandler.postDelayed(new RetryTask(position), 5000);
				break;
			// Sent when free space is zero or the merge fails; the task falls back to paused if it
			// has any bytes, else to idle.
			case DOWNLOAD_STATUS_CLEAR:
				if (downloadedSize > 0) {
					state = STATE_PAUSED;
					notifyStatus(DOWNLOAD_STATUS_PAUSED, downloadedSize,
							fileSize);
				} else {
					state = STATE_IDLE;
					notifyStatus(DOWNLOAD_STATUS_IDLE, downloadedSize, fileSize);
				}
				DownloadManager.getInstance().resumeNextTask();
				ToastUtil.getInstance().show("存储空间不足", Toast.LENGTH_SHORT);
				break;
			case DOWNLOAD_STATUS_CLEAR_NORMAL:
				installing = false;
				break;
			// Progress and segment records are wiped before the new probe, so the probe always
			// rebuilds the segments.
			case DOWNLOAD_STATUS_ERROR_CORRUPT:
				downloadedSize = 0;
				installing = false;
				setState(STATE_DOWNLOADING);
				ToastUtil.getInstance().show("安装包已损坏，正在重新下载...",
						Toast.LENGTH_SHORT);
				clearSegments();
				notifyStatus(DOWNLOAD_STATUS_DOWNLOADING, downloadedSize,
						fileSize);
				mainThread = null;
				mainThread = new Thread(new SizeProbeTask());
				mainThread.start();
				break;
			// installing is set here as well as in install() itself, which posts this message.
			case DOWNLOAD_STATUS_INSTALL:
				installing = true;
				notifyStatus(DOWNLOAD_STATUS_INSTALL, downloadedSize, fileSize);
				break;
			// Each finished ChunkTask posts this, so with two segments MergeTask may run twice; it
			// checks completeness and state before writing.
			case DOWNLOAD_STATUS_DOWNLOADED:
				DownloadManager.getInstance().executor
						.execute(new MergeTask());
				break;
			}
		};
	};

	/** 总的下载量 */
	private long downloadedSize = 0;

	/** 文件总大小 */
	private long fileSize = 0;

	/** 下载线程 */
	private Thread[] threads;

	/** 是否已确认开始下载 */
	private boolean cancelled = false;

	/** 是否已禁用下载 */
	private boolean disabled = false;

	/** 下载根目录 */
	private String rootPath = "";

	/** 临时下载文件目录 */
	private String cacheDirName = "cache/";

	/** 下载文件夹 */
	private String segmentDir;

	/** 记录下载文件数据 */
	private List<DownloadInfo> segments;

	/** 错误次数 */
	private int errorCount = 0;

	/** 包名 */
	private String packageName;

	/** 下载地址 */
	private String url;

	/** 文件保存路径 */
	private String filePath;

	/** 下载文件名前缀 */
	private String fileName;

	/** 下载任务主线程 */
	private Thread mainThread;

	private boolean networkReported = false;

	private boolean errorReported = false;

	private int priority; // 下载优先级

	private Context context;

	private boolean installing = false;

	public final char marker = 8;

	/**
	 * context is assigned before resolveFilePath and getSegmentDir because getRootPath falls back
	 * to context's cache directory; resolveFilePath also sets fileName, which the check below
	 * needs.
	 */
	public DownloaderFile(String appId, String pkg, String remoteUrl,
			Context ctx, int pri) {
		setState(STATE_IDLE);
		this.priority = pri;
		this.context = ctx;
		this.packageName = pkg;

		this.url = remoteUrl;
		this.filePath = resolveFilePath(remoteUrl);
		this.segmentDir = getSegmentDir(remoteUrl);

		this.appId = appId;
		segments = new ArrayList<DownloadInfo>();

		// Saved segments for this URL come from the helper, replacing the empty list above.
		segments = DownloadManager.getInstance().downloadHelper
				.queryByUrl(url);

		// If any saved part path does not contain the current file name, all saved segments for
		// the URL are discarded so old parts are never mixed in.
		for (int i = 0, size = segments.size(); i < size; i++) {
			if (segments.get(i).getFileSavePath().contains(fileName) == false) {
				clearSegments();
				break;
			}
		}

		threads = new Thread[DOWN_THREAD_COUNT];

		// Restores totals from the saved records: fileSize is the largest endPos, because the last
		// segment's endPos equals the file length, and downloadedSize is the sum of completed
		// sizes.
		for (DownloadInfo info : segments) {
			fileSize = info.getEndPos() > fileSize ? info.getEndPos()
					: fileSize;
			downloadedSize += info.getCompletedSize();
			info.toString();
		}
		DownloadManager.getInstance().setApkSavePath(pkg, filePath);
	}

	/**
	 * 发送消息到界面
	 * 
	 * @param what
	 *            消息类型
	 * @param pos
	 *            放入 arg1 的数值
	 * @param process
	 *            放入 arg2 的数值
	 */
	private void sendUiMessage(int what, long pos, long process) {
		if (uiHandler != null) {
			Message msg = Message.obtain();
			msg.what = what;
			msg.arg1 = (int) pos;
			msg.arg2 = (int) process;
			// obj true marks messages sent through this path; notifyStatus sends false.
			msg.obj = true;
			uiHandler.sendMessage(msg);
		}
	}

	/**
	 * 合并分段文件
	 */
	public class MergeTask implements Runnable {
		@Override
		public void run() {
			// each chunk's end starts a merge: one at a time, and none once the file is merged
			synchronized (DownloaderFile.this) {
				if (state != STATE_FINISHED) {
					merge();
				}
			}
		}

		/**
		 * A segment counts as full when its bytes equal endPos-startPos+1, except the last, whose
		 * endPos is the file length itself. For a 1001-byte file split at 500, the first needs 500
		 * bytes (0..499) and the last needs 1001-500=501.
		 */
		private void merge() {
			boolean complete = true;
			int index = 0;
			for (DownloadInfo info : segments) {
				index++;
				if (index == segments.size()) {
					if (info.getCompletedSize() != info.getEndPos()
							- info.getStartPos()) {
						complete = false;
						break;
					}
				} else {
					if (info.getCompletedSize() != (info.getEndPos()
							- info.getStartPos() + 1)) {
						complete = false;
						break;
					}
				}
			}

			if (!complete) {
				return;
			}
			// An incomplete set returns silently; a later completion message triggers another
			// attempt.
			errorReported = false;
			// 合并
			FileOutputStream localFile = null;
			FileInputStream fis = null;
			try {
				// Any earlier output file is removed so the parts are written into a new file.
				File f = new File(filePath);
				if (f.exists()) {
					f.delete();
				}
				localFile = new FileOutputStream(filePath);
				byte[] b = new byte[1024 * 1024];
				long start_time = System.currentTimeMillis() / 1000;
				Logger.logError("DownloaderFile", "start time==" + start_time);
				// Parts are appended in list order, which follows threadId and so byte order; the
				// 1 MB buffer is reused for every part.
				for (DownloadInfo info : segments) {
					fis = new FileInputStream(info.getFileSavePath());
					int len = -1;
					while ((len = fis.read(b)) != -1) {
						localFile.write(b, 0, len);
					}
					localFile.flush();
					fis.close();
				}
				Logger.logError("DownloaderFile", "end time==" + start_time);
				localFile.close();
				// Parts and their records are dropped only after the output is closed; state
				// FINISHED then makes any queued MergeTask skip.
				clearSegments();
				setState(STATE_FINISHED);
				DownloadManager.getInstance().resumeNextTask();
				install();

			} catch (Exception e) {
				if (!errorReported) {
					errorReported = true;
				}
				e.printStackTrace();
				// A merge failure is reported as a storage shortage, so the task returns to paused
				// or idle.
				sendTaskMessage(DOWNLOAD_STATUS_CLEAR, 0L, 0L);
			} finally {
				try {
					if (localFile != null) {
						localFile.close();
					}
					if (fis != null) {
						fis.close();
					}
				} catch (Exception e) {
					if (!errorReported) {
						errorReported = true;
					}
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * 更新文件段
	 * 
	 * @param threadId
	 * @param length
	 */
	private void updateSegmentSize(long threadId, long length) {
		// Only the first segment with this threadId is updated; the value is an absolute byte
		// count, not an increment.
		for (DownloadInfo download : segments) {
			if (download.getThreadId() == threadId) {
				download.setCompletedSize(length);
				break;
			}
		}
	}

	/**
	 * 下载根目录
	 * 
	 * @param context
	 * @return
	 */
	private String getRootPath(Context context) {
		// The result is cached in rootPath after the first call. For example, a preference of
		// "/sdcard/x" gives "/sdcard/x/app/".
		if (0 >= rootPath.length()) {
			String rootDirPath = "";
			rootDirPath = PreferenceHelper.getInstance().getString("rootPath",
					"");

			StringBuilder path = new StringBuilder(rootDirPath);
			path.append("/app/");
			rootDirPath = path.toString();

			File dir = new File(rootDirPath);
			if (!dir.exists()) {
				// make dir
				if (!dir.mkdirs()) {
					// If the directory cannot be made, the app's cache directory is used instead.
					rootDirPath = context.getCacheDir().getAbsolutePath();
				}
			}
			rootPath = rootDirPath;
		}
		return rootPath;
	}

	/**
	 * 文件名安全
	 * 
	 * @param fileName
	 * @return
	 */
	private String toSafeFileName(String fileName) {
		// Removes each of the nine characters that the loop covers, then makes sure the name ends
		// in ".apk"; for example "a:b?.zip" becomes "ab.zip.apk".
		String[] prefix = { "\\", "/", ":", "\"", "<", ">", "?", "|", "*" };
		if (!TextUtils.isEmpty(fileName)) {
			for (int i = 0; i < 9; i++) {
				if (fileName.contains(prefix[i])) {
					fileName = fileName.replace(prefix[i], "");
				}
			}
		}

		if(!fileName.endsWith(".apk")){
			fileName+=".apk";
		}
		return fileName;
	}

	/**
	 * 更新下载状态
	 * 
	 * @param status
	 * @param loadedSize
	 * @param totalSize
	 */
	private void notifyStatus(int status, long loadedSize, long totalSize) {
		if (uiHandler != null) {
			Message msg = Message.obtain();
			msg.what = status;
			msg.arg1 = (int) loadedSize;
			msg.arg2 = (int) totalSize;
			// obj false marks status updates; the second handler gets the same values without obj.
			msg.obj = false;
			uiHandler.sendMessage(msg);
		}

		if (mirrorHandler != null) {
			Message message = Message.obtain();
			message.what = status;
			message.arg1 = (int) loadedSize;
			message.arg2 = (int) totalSize;
			mirrorHandler.sendMessage(message);
		}
		String statusValue = "";
		// Only these statuses are logged; any other status returns after the messages are sent.
		switch (status) {
		case DOWNLOAD_STATUS_IDLE:
			statusValue = "下载";
			break;
		case DOWNLOAD_STATUS_DOWNLOADED:
			statusValue = "完成:" + loadedSize;
			break;
		case DOWNLOAD_STATUS_INSTALL:
			statusValue = "安装中";
			break;
		case DOWNLOAD_STATUS_RUNNING:
			statusValue = "运行";
			break;
		case DOWNLOAD_STATUS_PAUSED:
			statusValue = "暂停";
			break;
		case DOWNLOAD_STATUS_WAITING:
			statusValue = "等待";
			break;
		default:
			return;
		}
		Logger.logError("DownloaderFile_mHandler", statusValue);
	}

	/**
	 * 删除本任务的分段缓存文件
	 */
	private void deleteSegments() {
		if (segmentDir == null) {
			return;
		}
		File file = new File(segmentDir);
		if (!file.exists()) {
			return;
		}

		// Removes only files whose path contains this task's fileName after the first character,
		// so other tasks' parts in the shared cache directory stay.
		for (File f : file.listFiles()) {
			if (f.getPath().indexOf(fileName) > 0) {
				f.delete();
			}
		}
	}

	public String getUrl() {
		return url;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public void setContext(Context ctx) {
		this.context = ctx;
	}

	/**
	 * 缓存文件地址
	 * 
	 * @param url
	 * @return
	 */
	private String getSegmentDir(String url) {
		if (TextUtils.isEmpty(url)) {
			return "";
		}

		// All tasks share rootPath + "/cache/" for their part files; parts are told apart by the
		// file-name prefix.
		StringBuilder dirName = new StringBuilder(getRootPath(context));
		dirName.append("/");
		dirName.append(cacheDirName);
		String segmentDir = dirName.toString();

		File f = new File(segmentDir);
		if (!f.exists()) {
			f.mkdirs();
		}
		return segmentDir;
	}

	private String resolveFilePath(String url) {

		if (TextUtils.isEmpty(url)) {
			return "";
		}

		// The last path element of the URL becomes the file name; for a URL ending in
		// "/dl/game.apk" the result is rootPath + "game.apk".
		String _fileName = url.substring(url.lastIndexOf("/") + 1, url.length());
		_fileName = toSafeFileName(_fileName);

		StringBuilder path = new StringBuilder(getRootPath(context));
		path.append(_fileName);

		// Setting fileName here is a side effect that the constructor, part paths and
		// deleteSegments rely on.
		fileName = _fileName;
		return path.toString();
	}

	/**
	 * @param listener
	 */
	public void setUiHandler(Handler listener) {
		if (null != this.uiHandler) {
			this.uiHandler = null;
		}
		this.uiHandler = listener;
	}

	/**
	 * notifyStatus also posts to this handler when it is not null.
	 */
	private Handler mirrorHandler;

	/**
	 * 设置状态
	 */
	private synchronized void setState(int stat) {
		state = stat;
	}

	/**
	 * innerCaller picks the message path: internal pauses use sendUiMessage, external ones use
	 * notifyStatus, which also reaches mirrorHandler and logs.
	 */
	public synchronized void pause(boolean innerCaller) {
		state = STATE_PAUSED;

		if (innerCaller) {
			sendUiMessage(DOWNLOAD_STATUS_PAUSED, downloadedSize, fileSize);
		} else {
			notifyStatus(DOWNLOAD_STATUS_PAUSED, downloadedSize, fileSize);
		}
		if (taskHandler != null) {
			// Drops queued progress messages and pending RetryTasks, so nothing restarts a thread
			// after the pause.
			taskHandler.removeCallbacksAndMessages(null);
		}
		try {
			// Wakes any thread waiting on this object's monitor; the method already holds the
			// lock, as notifyAll requires.
			this.notifyAll();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 检查已下载的安装包，校验命中时删除文件
	 * 
	 * @param filePath
	 * @return 文件存在且未被删除时为 true
	 */
	public boolean removeCorruptFile(String filePath) {
		File corruptFile = new File(filePath);
		if (corruptFile.exists()) {
			// An existing file whose package name cannot be read is deleted and reported as
			// absent.
			if (TextUtils.isEmpty(ShareUtil.getApkPackageName(context, filePath))) {
				corruptFile.delete();
				return false;
			} else {
				return true;
			}
		}
		return false;
	}

	public void clearSegments() {
		// Deletes saved records, the in-memory list and part files together, so a later probe
		// finds no segments and rebuilds them.
		DownloadManager.getInstance().downloadHelper.deleteByUrl(url);
		if (segments != null) {
			segments.clear();
		}
		deleteSegments();
	}

	/**
	 * @param status
	 *            上报状态
	 */
	public void reportStatus(int status) {
		if (disabled) {
			return;
		}

		// Status 4 is not stored as a temporary value; if one already exists, status 4 becomes the
		// string "34".
		if (status != 4) {
			ApkUtils.addTmpValue(appId + "", status);
		}

		Map<String, String> args = new HashMap<String, String>();
		args.put("appId", appId + "");
		args.put("status", ((status == 4) && ApkUtils
				.hasTmpValue(appId)) ? "3" + status : status + "");
	}

	/**
	 * hasTask means another task occupies the downloader, so this one waits; otherwise it shows
	 * paused or idle depending on whether any bytes exist.
	 */
	public synchronized void updateState(boolean hasTask) {
		int downloadStatus;
		long downSize, totalSize;
		if (hasTask) {
			state = STATE_WAITING;
			downloadStatus = DOWNLOAD_STATUS_WAITING;
			downSize = downloadedSize;
			totalSize = fileSize;
		} else if (downloadedSize > 0) {
			state = STATE_PAUSED;
			downloadStatus = DOWNLOAD_STATUS_PAUSED;
			downSize = downloadedSize;
			totalSize = fileSize;
		} else {
			state = STATE_IDLE;
			downloadStatus = DOWNLOAD_STATUS_IDLE;
			downSize = downloadedSize;
			totalSize = fileSize;
		}
		notifyStatus(downloadStatus, downSize, totalSize);
	}

	/*****************************************************
	 * 下载过程中的行为
	 *****************************************************/
	public void start(boolean foreground) {
		// A background start on a mobile network, with the "nonWifiDown" preference set, asks the
		// user first; only the right button starts the download.
		if (!disabled && !foreground) {
			if (ApkUtils.isMobileConnected()
					&& PreferenceHelper.getInstance().getBoolean(
							"nonWifiDown", false)) {

				final DialogController dialog = new DialogController(
						BaseActivity.getTopActivity());
				dialog.show(1,
						new DialogCallback() {
							@Override
							public void onCancel() {
								dialog.cancelDialog();
								notifyStatus(DOWNLOAD_STATUS_IDLE,
										downloadedSize, fileSize);
							}

							@Override
							public void onRight() {
								// cancelled set to true records the user's consent; ChunkTask
								// checks it before reading data on a mobile network.
								cancelled = true;
								startDownload();
								dialog.cancelDialog();
							}

							@Override
							public void onLeft() {
								// 取消
								dialog.cancelDialog();
								notifyStatus(DOWNLOAD_STATUS_IDLE,
										downloadedSize, fileSize);
							}
						});
				dialog.showWifiWarning();
				dialog.showDialog();
				return;
			}
		}
		// Foreground or disabled starts, and starts without the prompt, count as consent.
		cancelled = true;
		startDownload();
	}

	/**
	 * 是否处于下载中状态
	 */
	public boolean isFinished() {
		// startDownload uses this to ignore a start while the state is already STATE_DOWNLOADING.
		return getState() == STATE_DOWNLOADING;
	}

	/*****************************************************
	 * 下载文件后操作
	 *****************************************************/

	public String getFilePath() {
		return filePath;
	}

	public void setDisabled(boolean disabled) {
		this.disabled = disabled;
	}

	public String getAppId() {
		return appId;
	}

	public long getFileSize() {
		return fileSize;
	}

	/**
	 * 已下载分段文件的总大小
	 * 
	 * @return
	 */
	public long getDownloadedBytes() {
		long size = 0;
		// Uses the actual part file lengths on disk rather than the recorded completed sizes;
		// missing parts count as zero.
		for (DownloadInfo info : segments) {
			File file = new File(info.getFileSavePath());
			if (file.exists()) {
				size += file.length();
			}
		}
		return size;
	}

	public int getState() {
		return state;
	}

	/** 检查下载线程状态 */
	public class RetryTask implements Runnable {
		int threadId = 0;

		public RetryTask(int threadId) {
			this.threadId = threadId;
		}

		@Override
		public void run() {
			// Runs on taskHandler after the five-second delay; a pause in the meantime cancels the
			// restart.
			if (STATE_PAUSED == state) {
				return;
			}
			// threadId 0 is a probe failure: the probe is restarted only if no probe thread is
			// alive.
			if (threadId == 0) {
				Logger.logError("DownloaderFile", "_state==" + state);
				if (mainThread != null && mainThread.isAlive()) {
					Logger.logError("DownloaderFile",
							"下载错误处理：下载主线程不再重新启动");
					return;
				} else {
					Logger.logError("DownloaderFile",
							"下载错误处理：重新启动下载主线程");
					mainThread = null;
					mainThread = new Thread(new SizeProbeTask());
					mainThread.start();
					return;
				}
			} else {
				// A live probe will start fresh ChunkTasks itself, so a single segment is
				// restarted only when no probe runs and its own thread is dead.
				if (mainThread != null && mainThread.isAlive()) {
					Logger.logError("DownloaderFile",
							"下载错误处理：下载主线程运行中,下载子线程不再重新启动");
					return;
				} else {
					for (DownloadInfo info : segments) {
						if (info.getThreadId() == threadId) {
							if (!(threads[threadId - 1] != null && threads[threadId - 1]
									.isAlive())) {
								Logger.logError("DownloaderFile", "下载错误处理：重新启动下载子线程 ："
										+ threadId);
								threads[threadId - 1] = null;
								threads[threadId - 1] = new Thread(
										new ChunkTask(info.getThreadId(), info
												.getStartPos(), info
												.getEndPos(), info
												.getCompletedSize(), info
												.getDownUrl(), info
												.getFileSavePath()));
								threads[threadId - 1].start();
							} else {
								Logger.logError("DownloaderFile",
										"下载错误处理：子线程  threadID=" + threadId
												+ "运行中 ，不再重新启动");
							}
						}
					}
				}
			}
		}
	}

	/** 开始下载 */
	public void startDownload() {
		// An existing APK that parses is installed directly and no bytes are downloaded.
		if (removeCorruptFile(filePath)) {

			if (this.disabled) {
				notifyStatus(DOWNLOAD_STATUS_DELETED, downloadedSize, fileSize);
				return;
			}
			install();

			return;
		}
		if (isFinished()) {
			return;
		}
		errorReported = false;
		errorCount = 0;
		setState(STATE_DOWNLOADING);

		notifyStatus(DOWNLOAD_STATUS_DOWNLOADING, downloadedSize, fileSize);
		Logger.logError("DownloaderFile", "doDownload");

		// Clears leftovers from an earlier run, such as delayed retries, before the new probe
		// starts.
		if (taskHandler != null)
			taskHandler.removeCallbacksAndMessages(null);

		if (mainThread != null && mainThread.isAlive()) {
			Logger.logError("DownloaderFile", "下载主线程运行中");
		} else {
			mainThread = null;
			mainThread = new Thread(new SizeProbeTask());
			mainThread.start();
		}
	}

	/*****************************************************
	 * APK安装
	 *****************************************************/

	/**
	 * 安装 APP
	 * 
	 */
	public void install() {
		// installing keeps the installer from running twice for one file until a CLEAR_NORMAL or
		// ERROR_CORRUPT message resets it.
		if (this.disabled) {
			notifyStatus(DOWNLOAD_STATUS_DELETED, downloadedSize, fileSize);
			return;
		}
		if (installing) {
			return;
		}
		installing = true;
		sendTaskMessage(DOWNLOAD_STATUS_INSTALL, 0L, 0L);
		String apkPath = getFilePath();

		boolean isRootGet = PreferenceHelper.getInstance().getBoolean(
				"hasGetRoot", false);

		Logger.logError("DownloaderFile", "isRootGet:" + isRootGet);

		Logger.logError("DownloaderFile", "安装:" + apkPath);

		// An archive that fails the check is deleted and ERROR_CORRUPT makes taskHandler download
		// everything again.
		boolean goodFile = ApkUtils.isArchiveValid(FcShareApp.getInstance()
				.getApplicationContext(), apkPath);
		if (!goodFile) {
			File file = new File(apkPath);
			if (file.exists()) {
				file.delete();
			}

			sendTaskMessage(DOWNLOAD_STATUS_ERROR_CORRUPT, 0L, 0L);
			return;
		}
		// The finish report and temporary value 3 are recorded before installApk, which gets
		// taskHandler as its handler.
		reportStatus(REPORT_TYPE_FINISH);
		ApkUtils.addTmpValue(appId + "", 3);
		ApkUtils.installApk(
				FcShareApp.getInstance().getApplicationContext(), packageName,
				apkPath, isRootGet, taskHandler);
	}

	/**
	 * 发送消息到任务处理器
	 * 
	 * @param what
	 *            消息类型
	 * @param pos
	 *            放入 arg1 的数值
	 * @param process
	 *            放入 arg2 的数值
	 */
	private void sendTaskMessage(int what, long pos, long process) {
		if (null != taskHandler) {
			Message msg = Message.obtain();
			msg.what = what;
			msg.arg1 = (int) pos;
			msg.arg2 = (int) process;
			taskHandler.sendMessage(msg);
		}
	}

	/**
	 * 用于探测文件长度
	 */
	public class SizeProbeTask implements Runnable {
		@Override
		public void run() {
			Logger.logError("DownloaderFile", "DownloaderFileTask:" + url);
			HttpURLConnection conn = null;
			long length;
			try {
				// getContentLength returns an int and -1 when the length is unknown.
				conn = (HttpURLConnection) new URL(url).openConnection();
				length = conn.getContentLength();
			} catch (Exception e) {
				e.printStackTrace();
				sendTaskMessage(DOWNLOAD_STATUS_ERROR_NETWORK, 0L, 0L);
				return;
			} finally {
				if (conn != null) {
					try {
						conn.disconnect();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			Logger.logError("DownloaderFile", "fileSize:" + length);
			// A length of zero or less is treated like a network error with arg1 0, so RetryTask
			// restarts this probe after five seconds.
			if (length <= 0) {
				// 探测失败 重试
				sendTaskMessage(DOWNLOAD_STATUS_ERROR_NETWORK, 0L, 0L);
				return;
			} else {
				// Segments are rebuilt when nothing is known yet or the server length has changed;
				// otherwise the saved split is reused and downloading resumes.
				if (fileSize == 0 || segments.size() == 0
						|| fileSize != length) {
					fileSize = length;
					clearSegments();
					// For length 1001 and two threads, block is 500: segment 1 covers 0..499 and
					// segment 2 covers 500..1001, because the last end is set to fileSize.
					long block = fileSize / DOWN_THREAD_COUNT;
					for (int i = 0; i < DOWN_THREAD_COUNT; i++) {
						long start = block * i;
						long end = start + block - 1;
						// 最后一块的结束位置修正为文件的最大长度
						if (i == (DOWN_THREAD_COUNT - 1)) {
							end = fileSize;
						}

						StringBuilder _path = new StringBuilder(segmentDir);
						_path.append(fileName);
						_path.append("_");
						_path.append(i + 1);

						// threadId is i+1, so it is also the index plus one into threads; part
						// paths are segmentDir + fileName + "_1", "_2".
						DownloadInfo download = new DownloadInfo(
								(long) (i + 1), start, end, 0, url,
								_path.toString());
						segments.add(download);
					}
					DownloadManager.getInstance().downloadHelper
							.insertAll(segments);
				}
				// Zero free space for this app stops the start and reports a storage shortage
				// through taskHandler.
				if (DownloadManager.getInstance().getAvailableSpace(appId) == 0) {
					sendTaskMessage(DOWNLOAD_STATUS_CLEAR, 0L, 0L);
					return;
				} else if (!networkReported
						&& ApkUtils.isNetworkAvailable(FcShareApp
								.getInstance().getApplicationContext())) {
					reportStatus(DOWNLOAD_STATUS_IDLE);
				}
				// downloadedSize is rebuilt from the real part file lengths, so progress matches
				// the disk after a restart.
				downloadedSize = 0;
				for (DownloadInfo info : segments) {
					String tmpFilePath = info.getFileSavePath();
					File file = new File(tmpFilePath);
					if (file.exists()) {
						info.setCompletedSize(file.length());
					} else {
						info.setCompletedSize(0);
					}
					Logger.logDebug("DownloaderFile", "info:"
							+ info.toString());
					downloadedSize += info.getCompletedSize();
					// Storing each new thread in its slot makes any older ChunkTask for that
					// segment return at its next read, since it no longer matches the slot.
					threads[(int) info.getThreadId() - 1] = null;
					threads[(int) info.getThreadId() - 1] = new Thread(
							new ChunkTask(info.getThreadId(),
									info.getStartPos(), info.getEndPos(),
									info.getCompletedSize(), info.getDownUrl(),
									info.getFileSavePath()));
					threads[(int) info.getThreadId() - 1].start();
				}
				Logger.logDebug("DownloaderFile", "_downSize:" + downloadedSize
						+ " _fileSize:" + fileSize);
				return;
			}
		}

	}

	/**
	 * 下载文件
	 */
	public class ChunkTask implements Runnable {
		private long threadId;
		private long startPos;
		protected long endPos;
		private long completedSize;
		private String filePath;
		private String downUrl;

		public ChunkTask(long threadId, long startPos, long endPos,
				long completedSize, String downUrl, String fileSavePath) {
			this.threadId = threadId;
			this.startPos = startPos;
			this.endPos = endPos;
			this.completedSize = completedSize;
			this.downUrl = downUrl;
			this.filePath = fileSavePath;
		}

		@Override
		public void run() {
			Logger.logDebug("DownloaderFile", "DownloaderFileRun:" + threadId);
			/** 远程连接 */
			InputStream inStream = null;
			HttpURLConnection conn = null;
			BufferedRandomAccessFile localFile = null;
			URL url;
			try {
				// 判断是否完成，不完整顺延下载
				File _partFile = new File(filePath);
				// The part file's length on disk overrides the passed completedSize, so a restart
				// resumes where the bytes actually end.
				if (_partFile.exists()) {
					completedSize = _partFile.length();
				} else {
					completedSize = 0;
				}
				// An already full part signals completion without a request; merge re-checks exact
				// sizes before writing anything.
				if (completedSize >= (endPos - startPos)) {
					sendTaskMessage(DOWNLOAD_STATUS_DOWNLOADED, threadId, 0);
					return;
				}

				url = new URL(downUrl);
				conn = (HttpURLConnection) url.openConnection();
				conn.setConnectTimeout(20000);
				conn.setRequestMethod("GET");
				// 发送请求的数据范围
				conn.setRequestProperty("RANGE", "bytes="
						+ (startPos + completedSize) + "-" + endPos);
				// For segment 0..499 with 200 bytes on disk the range asks for "bytes=200-499" and
				// the file is positioned at 200, so new bytes follow the old ones; "rwd" writes
				// content synchronously to storage.
				localFile = new BufferedRandomAccessFile(filePath, "rwd");
				localFile.seek(completedSize);
				inStream = conn.getInputStream();
				// 未确认下载且处于移动网络时停止下载
				if (!cancelled && ApkUtils.isMobileConnected()) {
					try {
						if (inStream != null) {
							inStream.close();
						}
						if (localFile != null) {
							localFile.close();
						}
						if (conn != null) {
							conn.disconnect();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					// Without consent on a mobile network every task is paused and this thread
					// stops before reading data.
					DownloadManager.getInstance().pauseAll();
					Logger.logDebug("DownloaderFile", "stopDownloadFile:");
					return;
				}
				byte[] temp = new byte[4098];
				int length = -1;
				long down_step_time = System.currentTimeMillis() / 1000;
				Logger.logDebug("DownloaderFile", "DownloaderFileRun:"
						+ threadId + "  start");
				// Each chunk read is written, counted and posted as progress; arg2 carries its
				// length, which taskHandler adds to the total.
				while ((length = inStream.read(temp)) != -1) {
					if (DownloaderFile.this.getState() == STATE_PAUSED) {
						break;
					}
					// A different thread in this slot means this task was replaced by a restart or
					// reset, so it stops without writing or saving progress.
					if (threads[(int) threadId - 1] != Thread.currentThread()) {
						return;
					}
					localFile.write(temp, 0, length);
					completedSize += length;
					sendTaskMessage(DOWNLOAD_STATUS_DOWNLOADING, threadId, length);
					// Progress is written to the helper at most once per wall-clock second; the
					// in-memory segment is updated only after the loop ends.
					if (System.currentTimeMillis() / 1000 != down_step_time) {
						down_step_time = System.currentTimeMillis() / 1000;
						DownloadManager
								.getInstance()
								.downloadHelper
								.updateProgress(threadId, completedSize,
										downUrl);
					}
				}
				// After the loop ends on a pause or end of stream, the final size is saved, so a
				// pause keeps its progress.
				localFile.flush();
				DownloadManager.getInstance().downloadHelper.updateProgress(
						threadId, completedSize, downUrl);
				updateSegmentSize(threadId, completedSize);
				if (completedSize >= (endPos - startPos)) {
					sendTaskMessage(DOWNLOAD_STATUS_DOWNLOADED, threadId, 0);
				}
			} catch (Exception e) {
				e.printStackTrace();

				if (e instanceof FileNotFoundException
						|| e instanceof MalformedURLException) {
					if (!errorReported) {
						errorReported = true;
					}
				}
				// Every failure, including bad URLs and missing files, goes through the
				// network-error path, which counts it and schedules a retry for this threadId.
				sendTaskMessage(DOWNLOAD_STATUS_ERROR_NETWORK, threadId, 0);
			} finally {
				// 关数据流
				try {
					if (inStream != null) {
						inStream.close();
					}
					if (localFile != null) {
						localFile.close();
					}
					if (conn != null) {
						conn.disconnect();
					}
				} catch (Exception e) {
					if (!errorReported) {
						errorReported = true;
					}
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * 获取可用存储空间
	 * 
	 * @return
	 */
	public synchronized long getAvailableSpace() {
		// Creates the root and cache directories first so StatFs has a real path to query.
		try {
			File file = new File(rootPath);
			if (!file.exists()) {
				file.mkdirs();
			}

			File cacheDirFile = new File(segmentDir);
			if (!cacheDirFile.exists()) {
				cacheDirFile.mkdirs();
			}
		} catch (Exception e) {
		}

		// Free bytes are blockSize times available blocks; for example 4096 * 1000 = 4,096,000.
		StatFs statFs = new StatFs(rootPath);
		long blockSize = statFs.getBlockSize();
		long blocks = statFs.getAvailableBlocks();
		return blockSize * blocks;
	}
}
