/*
 * Base class with per-item transfer state: status, progress, total size, start time, save folder
 * and cache file. All fields are transient, so subclasses that Gson serializes send none of this
 * state, and every value lives only in memory.
 */
package com.fc.share.data.model;

public class StatusObj {
	private transient String saveDirPath;
	private transient long totalsize = -1;  //!!! 注意：因为使用此字段来表示是否已经获得了文件大小，所以默认值不能设置为0
	private transient long progress;
	/**
	 * 0 means not started; setStartTime only writes while it is still 0.
	 */
	private transient long startTime = 0;
	private transient int status;
	private transient boolean saveFlag;
	private transient String cacheFilePath;

	public void deleteCacheFilePath(){
		// Clears the path to an empty string, not null, so callers testing for null still see a
		// value.
		this.setCacheFilePath("");
	}

	public String getCacheFilePath() {
		return cacheFilePath;
	}

	public long getProgress() {
		return progress;
	}

	public String getSaveDirPath() {
		return saveDirPath;
	}

	public long getStartTime() {
		return startTime;
	}

	public int getStatus(){
		return status;
	}

	public long getSubTaskTotalsize() {
		return totalsize;
	}

	public boolean isSaveFlag() {
		return saveFlag;
	}

	public void setCacheFilePath(String cacheFilePath) {
		this.cacheFilePath = cacheFilePath;
	}

	public void setProgress(long progress) {
		this.progress = progress;
	}

	public void setSaveDirPath(String saveDirPath) {
		this.saveDirPath = saveDirPath;
	}

	public void setSaveFlag(boolean saveFlag) {
		this.saveFlag = saveFlag;
	}

	public void setStartTime(long startTime) {
		// The first non-zero time wins and later calls are ignored; passing 0 leaves it open for
		// the next call.
		if(this.startTime == 0){
			this.startTime = startTime;
		}
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public void setTotalsize(long totalsize) {
		this.totalsize = totalsize;
	}
}
