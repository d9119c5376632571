/*
 * Routes dialog clicks to a DialogCallback by view id: taps on rows of the dialog_listView list
 * pass the row position to onItemSelected, and the four dialog buttons map to onConfirm, onLeft,
 * onRight and onRightTop.
 */
package com.fc.share.ui.dialog;

import android.view.View;
import android.widget.AdapterView;

import com.feiniaokc.fc.R;

public class DialogClickHandler implements View.OnClickListener, AdapterView.OnItemClickListener{

	private DialogCallback dialog;

	public DialogClickHandler(DialogCallback dialog) {
		this.dialog = dialog;
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, final int position,
			long id) {
		// Item clicks from any other list are ignored.
		if (parent.getId() == R.id.dialog_listView) {//处理列表点击
			dialog.onItemSelected(position);
		}
	}

	@Override
	public void onClick(View v) {
		// Clicks on views with any other id fall through and do nothing.
		switch (v.getId()) {
		case R.id.dialog_btn:
			dialog.onConfirm();
			break;
		case R.id.dialog_btn_left:
			dialog.onLeft();
			break;
		case R.id.dialog_btn_right:
			dialog.onRight();
			break;
		case R.id.dialog_btn_righttop:
			dialog.onRightTop();
			break;
		}
	}
}
