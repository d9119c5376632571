package com.fc.share.ui.view;

/**
 * Reports the end of an action and a string result.
 */
public interface ActionCallback {

	public void onComplete();

	public void onResult(String result);
}
