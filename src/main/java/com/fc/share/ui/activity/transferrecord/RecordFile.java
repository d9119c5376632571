/*
 * Plain data holder describing one file in a transfer record: its selection state, location, size,
 * type, progress and modification time.
 */
package com.fc.share.ui.activity.transferrecord;

/**
 * @ClassName: RecordFile
 * @Description: 传输记录中的文件信息
 */

public class RecordFile {
    public boolean checked;
    public long modifiedTime;
    public String name;
    public String path;
    public int progress;
    public long size;
    public String extension;
    public int fileType;
}
