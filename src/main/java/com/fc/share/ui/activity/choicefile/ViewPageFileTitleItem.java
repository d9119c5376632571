/*
 * Renders one breadcrumb, which shows a name and forwards its click either to category display or
 * to path navigation, whichever setter ran last, since each setter replaces the click listener.
 * restorePending is one-shot: markRestorable sets it, and the next click clears it and passes the
 * stored preIndex, while any other click passes 0.
 */
package com.fc.share.ui.activity.choicefile;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.feiniaokc.fc.R;

import java.util.HashMap;

public class ViewPageFileTitleItem extends LinearLayout {

	private ViewPageFileTitle titleBar;
	private TextView nameView;
	private LayoutInflater inflater;
	/**
	 * Set by markRestorable and cleared by the next path click.
	 */
	private boolean restorePending;
	private int preIndex;

	public ViewPageFileTitleItem(ViewPageFileTitle titleBar) {
		super(titleBar.getContext());
		this.titleBar = titleBar;
		inflater = (LayoutInflater) titleBar.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.view_page_file_tilte_item, this);
		nameView = (TextView) findViewById(R.id.titleItem);
	}

	public void markRestorable() {
		restorePending = true;
	}

	public void setClickData(final HashMap<String, String> data) {
		setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Cleared before navigating, so a later plain click on this crumb passes 0 again.
				if (restorePending) {
					restorePending = false;
					titleBar.navigateTo(data, preIndex);
				} else {
					titleBar.navigateTo(data, 0);
				}

			}
		});
	}

	public void setDirName(String dirName) {
		nameView.setText(dirName);
	}

	public void setDocClickType(final int docType) {
		setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				titleBar.showDocType(docType);
			}
		});
	}

	public void setPreIndex(int preIndex) {
		this.preIndex = preIndex;
	}

}
