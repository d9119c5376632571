/*
 * Holds a title, an expanded flag and a list of ShareBase entries; it has no methods.
 */
package com.fc.share.ui.model;

import java.util.List;

public class ShareGroup {
    public String title;
    public List<ShareBase> items;
    public boolean expanded;
}
