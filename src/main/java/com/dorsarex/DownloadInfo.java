package com.dorsarex;

public class DownloadInfo {
	private long threadId;
    private long startPos;
    private long endPos;
    private long compeleteSize;
    private String downUrl;
    private String fileSavePath;

    public DownloadInfo(long threadId, long startPos, long endPos, long compeleteSize, String downUrl, String fileSavePath){
        this.threadId = threadId;
        this.startPos = startPos;
        this.endPos = endPos;
        this.compeleteSize = compeleteSize;
        this.downUrl = downUrl;
        this.fileSavePath = fileSavePath;
    }

    public long getThreadId() {
    	return threadId;
    }

    public void setCompletedSize(long compeleteSize) {
    	this.compeleteSize = compeleteSize;
    }

    public long getStartPos() {
    	return startPos;
    }

    public long getEndPos() {
    	return endPos;
    }
    
    public String getFileSavePath() {
    	return fileSavePath;
    }

    public long getCompletedSize() {
    	return compeleteSize;
    }
    
    public String getDownUrl() {
    	return downUrl;
    }

    @Override
    public String toString() {
    	final StringBuilder sb = new StringBuilder(
    			"DownloadInfo [threadId=");
    	sb.append(threadId);
    	sb.append(", startPos=");
    	sb.append(startPos);
    	sb.append(", endPos=");
    	sb.append(endPos);
    	sb.append(", compeleteSize=");
    	sb.append(compeleteSize);
    	sb.append("]");
    	return sb.toString();
    }
}
