/*
 * Entry for one file or folder in a transfer list; clone calls super.clone and casts the result to
 * this type.
 */
package com.fc.share.data.model;

public class ModeFileInfor extends PathObj implements Cloneable {
    public String extra;
    public int hasIcon;
    public int isDir;//0 FILE 1 folder
    public String url;
    public String name;
    public long size;

    @Override
    public ModeFileInfor clone() throws CloneNotSupportedException {
        return (ModeFileInfor) super.clone();
    }
}
