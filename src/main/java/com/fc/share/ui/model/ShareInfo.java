/*
 * Public-field holder with no methods; nothing is computed or checked here.
 */
package com.fc.share.ui.model;

public class ShareInfo {
    public int status;
    public String message;
    public String token;
    public String account;
    public String url;
}
