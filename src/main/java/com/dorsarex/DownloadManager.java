package com.dorsarex;

import android.app.Activity;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DownloadManager {

	public static String TAG = "ApkDownloaderManager";
	
	public static DownloadManager instance;
	private Activity activity = null;
	public DownloadDao downloadHelper = null;
	public HashMap<String, DownloaderFile> tasks = null;
	private boolean initialized = false;
	private ArrayList<String> pausedQueue = null;
	private static List<DownloadApkInfo> apkInfoList = null;
	// 线程池
	public ExecutorService executor = null;
	//正常等待暂停的app
	public ArrayList<String> waitPauseIds = null;
	
	private DownloadManager() {

	}

	public static DownloadManager getInstance() {
		if(instance == null) {
			instance = new DownloadManager();
		}
		return instance;
	}
	
	public synchronized DownloaderFile addTask(String appIdString, String apkPageUrl,String url,int actionFlag) {
		DownloaderFile df = tasks.get(appIdString);
		if(df == null) {
			df = new DownloaderFile(appIdString,apkPageUrl,url, activity, actionFlag);
			tasks.put(appIdString, df);
		} else {
			String pre_url = df.getUrl();
			if(pre_url.equals(url)) {
				df.setPriority(actionFlag);
			} else {
				df.clearSegments();
				df = new DownloaderFile(appIdString,apkPageUrl,url, activity, actionFlag);
				tasks.put(appIdString, df);
			}
		}
		setApkSavePath(apkPageUrl, df.getFilePath());
		return df;
	}

	public void init(Activity act) {
		activity = act;
		if (initialized) {
			return;
		}
		initialized = true;
		downloadHelper = new DownloadDao(act);

		tasks = new HashMap<String, DownloaderFile>();

		executor = Executors.newFixedThreadPool(5);

		pausedQueue = new ArrayList<String>();

		apkInfoList = new ArrayList<DownloadApkInfo>();
		
		waitPauseIds = new ArrayList<>();
		
		String idStr = PreferenceHelper.getInstance().getString("waitPauseStr", "");
		if(!TextUtils.isEmpty(idStr)) {
			String[] ids = idStr.split(",");
			for(String id:ids) {
				waitPauseIds.add(id);
			}
		}
	}
	
	public void setApkSavePath(String apkId,String path) {
		for (DownloadApkInfo info : apkInfoList) {
			if(apkId != null && apkId.equals(info.apkPage)) {
				info.savePath = path;
				break;
			}
		}
	}


	/*
	 * 根据给定的下载任务id开始下载软件
	 */
	public synchronized void startTask(String taskId, boolean top) {
		DownloaderFile dloader = tasks.get(taskId);

		if (null == dloader) {
			return;
		}

		if (dloader.isFinished()) {
			return;
		}
		
		int activeTaskCount = 0;
		for (Map.Entry<String, DownloaderFile> d : tasks.entrySet()) {
			if ((d.getValue()).isFinished()) {
				activeTaskCount++;
			}
		}
		if (activeTaskCount >= 1) {
			for (int i = 0; i < pausedQueue.size(); i++) {
				String id = pausedQueue.get(i);
				if (id.equals(taskId)) {
					return;
				}
			}
			pausedQueue.add(taskId);
			dloader.updateState(true);
			addWaitPause(taskId);
			return;
		}
		addWaitPause(taskId);
		if (dloader != null) {
			dloader.start(top);
		}
	}
	
	public boolean isWaitPause(String taskId) {
		if(waitPauseIds.contains(taskId)) {
			return true;
		} else {
			return false;
		}
	}

	/*
	 * 暂停所有下载任务
	 */
	public synchronized void pauseAll() {

		for (Map.Entry<String, DownloaderFile> e : tasks.entrySet()) {
			DownloaderFile corefile = e.getValue();
			//已下完的任务设置为终止状态
			if(corefile.isFinished()) {
				corefile.pause(true);
			}
			//状态为4的任务：正常等待暂停的则暂停，否则更新为暂停状态
			if (corefile.getState() == 4){
				if(isWaitPause(corefile.getAppId())) {
					corefile.pause(true);
				} else {
					corefile.updateState(false);
				}
			}
		}
		// 清空等待暂停队列
		pausedQueue.clear();
	}
	
	public synchronized void addWaitPause(String taskId) {
		if(waitPauseIds.contains(taskId)) {
			return;
		} else {
			waitPauseIds.add(0, taskId);
			int size = waitPauseIds.size();
			String ids = "";
			for(int i = 0; i < size; i++) {
				ids += waitPauseIds.get(i) + ",";
			}
			PreferenceHelper.getInstance().putString("waitPauseStr", ids);
		}
	}

	
	public synchronized long getAvailableSpace(String appId) {
		long fileSize = 0;
		long totalDownloadedSize = 0;
		long otherSize = 0;
		long availableSpace = 0;
		
		for (Map.Entry<String, DownloaderFile> e : tasks.entrySet()) {
			DownloaderFile corefile = e.getValue();
			if(availableSpace == 0) {
				availableSpace = corefile.getAvailableSpace();
			}
			if(TextUtils.equals(appId, corefile.getAppId())) {
				otherSize = corefile.getFileSize()*2 - corefile.getDownloadedBytes();
			} else {
				if(corefile.isFinished()) {
					totalDownloadedSize += corefile.getFileSize()*2 - corefile.getDownloadedBytes();
				}
			}
		}
		
		fileSize = (availableSpace-totalDownloadedSize-otherSize - 1024*1024);
		return fileSize>0?fileSize:0;
	}

	/*
	 * 取出下载等待队列
	 */
	public synchronized void resumeNextTask() {
		int activeTaskCount = 0;
		for (Map.Entry<String, DownloaderFile> d : tasks.entrySet()) {
			if ((d.getValue()).isFinished()) {
				activeTaskCount++;
			}
		}

		/*
		 * 下载任务完成数小于允许下载的线程数同时等待队列中存在任务，从等待队列中取任务，并开始下载
		 */
		if (activeTaskCount < 1 && pausedQueue.size() > 0) {
			for (int i = 0; i < pausedQueue.size(); i++) {
				String id1 = pausedQueue.get(i);
				pausedQueue.remove(i);
				DownloaderFile sf = tasks.get(id1);
				if (sf != null && !sf.isFinished()) {
					sf.start(false);
					break;
				}
			}

		}
	}

}
