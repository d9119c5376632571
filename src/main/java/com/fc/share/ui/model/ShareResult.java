package com.fc.share.ui.model;

/**
 * Pairs an int code with an untyped data object; it has no methods.
 */
public class ShareResult {
    public int code;
    public Object data;
}
