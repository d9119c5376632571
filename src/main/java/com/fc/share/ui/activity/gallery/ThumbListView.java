/*
 * Wraps the horizontal thumbnail list. setData builds a ThumbAdapter over the items and stores an
 * initial position, which is applied on the next window focus, when the list can scroll. A tap on
 * a thumbnail asks the activity to jump to that page. selectItem runs the other way, moving the
 * highlight and scrolling when the page changes elsewhere. selectedPosition carries the
 * highlighted item between calls.
 */
package com.fc.share.ui.activity.gallery;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import com.fc.share.data.AppState;
import com.fc.share.util.ShareUtil;
import com.feiniaokc.fc.R;

import java.util.ArrayList;

public class ThumbListView extends LinearLayout implements AdapterView.OnItemClickListener {

	private GalleryActivity activity;
	private HorizontalListView1 listView;
	private int initialPosition;
	private ThumbAdapter adapter;
	private int selectedPosition;
	private boolean initialPositionApplied;

	private void initViews() {

		listView = (HorizontalListView1) findViewById(R.id.listView);
		listView.setOnItemClickListener(this);
	}

	/**
	 * Three cases, shown with visible items 3..8. A strictly inner item such as 5 has its
	 * highlight repainted in place. The last visible item, 8, is scrolled fully into view. Any
	 * other item, such as 2, 3 or 9, is scrolled to with setSelection, which rebinds the rows so
	 * getView paints the highlight.
	 */
	public void selectItem(int postion) {
		final int firstPosition = listView.getFirstVisiblePosition();
		final int lastPosition = listView.getLastVisiblePosition();
		if (firstPosition < postion && postion < lastPosition) {
			// The old item is unhighlighted only while it is still a child, because highlightItem
			// takes a child offset.
			if (firstPosition <= selectedPosition && selectedPosition <= lastPosition) {
				adapter.highlightItem(selectedPosition - firstPosition, false);
			}
			adapter.highlightItem(postion - firstPosition, true);
		} else if (postion != lastPosition) {
			listView.setSelection(postion);
		} else {
			// Scrolls by how far the last item's right edge lies past AppState.screenWidth. For
			// example, a right edge of 1150 and a screenWidth of 1080 scroll by 70.
			int offsetPosition = lastPosition - firstPosition;
			View view = listView.getChildAt(offsetPosition);
			if (view != null) {
				int scrollOffset = view.getRight() - AppState.screenWidth;
				listView.scrollBy(scrollOffset);
				adapter.highlightItem(selectedPosition - firstPosition, false);
				adapter.highlightItem(offsetPosition, true);
			}
		}
		selectedPosition = postion;
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
		int currentIndex = activity.currentIndex;
		if (currentIndex != position) {
			activity.jumpToPage(position);
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Applies once per setData: the flag is reset there and set here, so later focus changes
		// leave the user's scroll alone.
		if (hasFocus && !initialPositionApplied) {
			int itemWidth = ShareUtil.dpToPx(getContext(), 70.0F);
			// Counts how many item widths fit in AppState.screenWidth, for example 1080 / 210 = 5.
			// An initial position up to that count starts the list at 0.
			int visibleScreenItemCount = AppState.screenWidth / itemWidth;
			if (initialPosition > visibleScreenItemCount)
				listView.setSelection(initialPosition);
			else
				listView.setSelection(0);
			selectedPosition = initialPosition;
			initialPositionApplied = true;
		}
	}

	public ThumbListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		View.inflate(context, R.layout.view_thumblistview, this);
		initViews();
	}

	public void setData(GalleryActivity activity, ArrayList<String> items, int initialPosition, String originRefer) {
		this.activity = activity;
		adapter = new ThumbAdapter(activity, listView, this, originRefer);
		adapter.setItems(items);
		listView.setAdapter(adapter);
		this.initialPosition = initialPosition;
		initialPositionApplied = false;
	}

}
