/*
 * Public-field holder with no methods; nothing is computed or checked here.
 */
package com.fc.share.ui.model;

public class TransferTask {
    public String target;
    public String fileName;
    public long bytesDone;
    public long bytesTotal;
    public boolean finished;
    public long startedAt;
}
