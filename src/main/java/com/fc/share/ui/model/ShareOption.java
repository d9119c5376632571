/*
 * Adds level, flag and expiry fields to ShareBase. copy returns a shallow Object.clone, and clone
 * delegates to copy without recursing.
 */
package com.fc.share.ui.model;

public class ShareOption extends ShareBase implements Cloneable {
    public int level;
    public boolean active;
    public long expiry;
    public boolean locked;

    public ShareOption copy() throws CloneNotSupportedException {
        return (ShareOption) super.clone();
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return copy();
    }
}
