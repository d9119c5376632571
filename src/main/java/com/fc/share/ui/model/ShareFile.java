/*
 * Adds file fields to ShareBase. copy returns a shallow Object.clone through super.clone, and
 * clone delegates to copy, so neither method recurses.
 */
package com.fc.share.ui.model;

public class ShareFile extends ShareBase implements Cloneable {
    public String fileName;
    public String filePath;
    public String mimeType;
    public long length;

    public ShareFile copy() throws CloneNotSupportedException {
        return (ShareFile) super.clone();
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return copy();
    }
}
