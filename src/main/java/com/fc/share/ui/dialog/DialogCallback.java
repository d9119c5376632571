package com.fc.share.ui.dialog;

/**
 * Receives the clicks of a DialogController dialog. Every method is empty, so a caller overrides
 * only the ones its dialog type has.
 */
public class DialogCallback {

	/**
	 * The single button dialog_btn (types 2, 3, 10, 12 and 16).
	 */
	public void onConfirm() {
	}

	/**
	 * The left button dialog_btn_left (types 1, 4, 15 and 17).
	 */
	public void onLeft() {
	}

	/**
	 * The right button dialog_btn_right (types 1, 4, 15 and 17).
	 */
	public void onRight() {
	}

	/**
	 * The top right button dialog_btn_righttop (type 12).
	 */
	public void onRightTop() {
	}

	/**
	 * The back key, handed on by BackKeyDialog.
	 */
	public void onCancel() {
	}

	/**
	 * A row of an OptionListAdapter, or of a list with id dialog_listView.
	 */
	public void onItemSelected(int position) {
	}

	/**
	 * A row of a RecordOperationAdapter, or the delete area of a ManageFileAdapter row.
	 */
	public void onItemClick(int position) {
	}
}
