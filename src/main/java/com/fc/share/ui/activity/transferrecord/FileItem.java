package com.fc.share.ui.activity.transferrecord;

/**
 * @ClassName: FileItem
 * @Description: 传输记录中的一个文件，读自 tb_record_sub_task
 */

public class FileItem {
    public String name;
    public long size;
    /**
     * Where the file was saved on the receiving side.
     */
    public String localPath;
    /**
     * The file's path on the sending side.
     */
    public String srcPath;
    /**
     * 2 when the transfer finished.
     */
    public int state;
    /**
     * The folder's path when the item is a whole folder; empty for a single file.
     */
    public String dirFlag;
    /**
     * For apps, the package name; empty otherwise.
     */
    public String operateData;
    public int fileCount;
    public String key;
    public String subTaskId;
}
