/*
 * Adds a title and summary to ShareBase. copy makes a shallow Object.clone, and clone delegates to
 * copy without recursion.
 */
package com.fc.share.ui.model;

public class ShareItem extends ShareBase implements Cloneable {
    public String title;
    public String summary;

    public ShareItem copy() throws CloneNotSupportedException {
        return (ShareItem) super.clone();
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return copy();
    }
}
