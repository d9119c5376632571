/*
 * Mutable state of one upload, filled by the multipart parser and updated while its bytes are
 * written.
 */
package com.fc.share.ui.activity.webtransfer;

public class WebTransferTask {
    public String taskId;
    public String fileName;
    public String filePath;
    public String savePath;
    public long fileSize;
    public int category;
    // 0 等待, 1 传输中, 2 完成, 3 取消, 4 失败
    public int status;
    /**
     * Bytes written so far; equal to fileSize marks completion.
     */
    public long received;

    public void log() {
        com.fc.share.util.Logger.logDebug("WebTransferTask", String.format("id=%s, name=%s, path==%s, size==%s", taskId + "", fileName + "", filePath + "", fileSize + ""));
    }
}
