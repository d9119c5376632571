/*
 * Public-field holder with no methods; nothing is computed or checked here.
 */
package com.fc.share.ui.model;

public class ShareRecord {
    public String label;
    public String address;
    public String extra;
    public boolean selected;
    public boolean visible;
}
