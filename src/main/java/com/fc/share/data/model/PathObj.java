/*
 * Holds a save path and a flag for whether a thumbnail is needed. Both fields are transient, so
 * Gson and Java serialization leave them out and they stay local to this object.
 */
package com.fc.share.data.model;

public class PathObj {
    private transient String savePath;
    private transient boolean thumbNotReq;

    public String getSavePath() {
        return savePath;
    }

    public void setSavePath(String savePath) {
        this.savePath = savePath;
    }

    public boolean isThumbNotReq() {
        return thumbNotReq;
    }

    public void setThumbNotReq(boolean thumbNotReq) {
        this.thumbNotReq = thumbNotReq;
    }
}
