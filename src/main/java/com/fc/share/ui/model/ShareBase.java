/*
 * Public-field holder with no methods; ShareCollection, ShareFile, ShareItem, ShareMedia and
 * ShareOption extend it.
 */
package com.fc.share.ui.model;

public class ShareBase {
    public long timestamp;
    public int count;
    public String name;
    public String path;
    public long size;
    public boolean enabled;
}
