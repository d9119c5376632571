/*
 * Adds timing and text fields to ShareBase. copy returns a shallow Object.clone through
 * super.clone, and clone simply delegates to copy.
 */
package com.fc.share.ui.model;

public class ShareMedia extends ShareBase implements Cloneable {
    public int duration;
    public long startTime;
    public long endTime;
    public String title;
    public String artist;

    public ShareMedia copy() throws CloneNotSupportedException {
        return (ShareMedia) super.clone();
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return copy();
    }
}
