/*
 * Adds public fields to ShareBase. copy returns a shallow field-by-field Object.clone, and clone
 * delegates to copy; super.clone reaches Object.clone, so neither method recurses.
 */
package com.fc.share.ui.model;

public class ShareCollection extends ShareBase implements Cloneable {
    public String name2;
    public long total;
    public long count2;
    public long createdAt;
    public long updatedAt;

    public ShareCollection copy() throws CloneNotSupportedException {
        return (ShareCollection) super.clone();
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return copy();
    }
}
