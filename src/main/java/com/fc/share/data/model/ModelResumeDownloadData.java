/*
 * Data holder that locates a resumed download by task ids, url and byte position.
 */
package com.fc.share.data.model;

public class ModelResumeDownloadData {
    public String taskId;

    public String subTaskId;
    public String receiverId;

    public String url;

    public long position;

    public long fileSize;//当前文件谁断点续的总size

    public long subTaskSize; //子任务的大小

    public long receivedSize;//当前子任务已经接收大小
}
