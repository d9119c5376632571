/*
 * Callback with two hooks: a bare action, and one that carries a string result.
 */
package com.fc.share.ui.view;

public interface ActionCallback {

	public void onAction();

	public void onActionString(String result);
}
