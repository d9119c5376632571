/*
 * Describes one shared file or directory, and copyFrom fills part of it from a ModeFileInfor
 * record.
 */
package com.fc.share.fileinfo;

import com.fc.share.data.model.ModeFileInfor;

public class FileInfo {
    public String name;
    public String displayName;
    public String localPath;
    public String url;

    public long size;

    public long modifiedTime;
    public String extra;
    public int isDir;
    public String thumbPath;

    public long sentBytes = -1;

    /**
     * A null argument leaves everything unchanged; displayName, localPath, modifiedTime, thumbPath
     * and sentBytes are never copied.
     */
    public void copyFrom(ModeFileInfor f) {
        if (f != null) {
            name = f.name;
            url = f.url;
            size = f.size;
            extra = f.extra;
            isDir = f.isDir;
        }
    }
}
