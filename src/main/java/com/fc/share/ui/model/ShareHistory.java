/*
 * Public-field holder with no methods; nothing is computed or checked here.
 */
package com.fc.share.ui.model;

public class ShareHistory {
    public long time;
    public String name;
    public String path;
    public String note;
    public int width;
    public int height;
    public int conType;
}
