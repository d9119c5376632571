/*
 * One-method callback that receives a single boolean, named hasPermit.
 */
package com.fc.share.ui.view;

public interface PermissionCallback {
    public void hasGetPermission(boolean hasPermit);
}
