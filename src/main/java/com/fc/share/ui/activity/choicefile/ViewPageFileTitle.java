/*
 * Drives a breadcrumb bar made of a fixed root crumb plus a horizontally scrollable row of
 * ViewPageFileTitleItem crumbs. A crumb either carries a category type (addItem, attachDocType) or
 * a map of its index, name and path (attachPath, attachPaths, addPathItem). Clicking a path crumb
 * removes every crumb after it and asks ViewPageFile to reload that directory. The attach methods
 * store the ViewPageFile that clicks call into, so one must run before the first click. goBack
 * moves up one level by clicking the second-to-last crumb, or the root crumb when a single crumb
 * remains.
 */
package com.fc.share.ui.activity.choicefile;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.fc.share.data.AppState;
import com.feiniaokc.fc.R;

import java.util.HashMap;

public class ViewPageFileTitle extends LinearLayout {

	private LinearLayout rootLayout, contentLayout;
	private ViewPageFile pageFile;
	private HorizontalScrollView scrollView;

	public ViewPageFileTitle(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.view_page_file_tilte_layout, this);
		initViews();
	}

	@SuppressWarnings("deprecation")
	private void initViews() {
		scrollView = (HorizontalScrollView) findViewById(R.id.scrollView);
		contentLayout = (LinearLayout) findViewById(R.id.linearlayout);
		rootLayout = (LinearLayout) findViewById(R.id.titleRoot);
		rootLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Removes every crumb before showing the root, so the bar and the shown page stay
				// in step.
				contentLayout.removeAllViews();
				pageFile.showRoot();
			}
		});
	}

	/**
	 * Scrolls by content width minus the page width plus the root crumb's width. For example, with
	 * content 900, AppState.screenWidth 720 and root 120, it scrolls to x = 300. It does nothing
	 * when everything fits.
	 */
	private void scrollToEnd() {
		int pageWidth = AppState.screenWidth;
		int childWidth = contentLayout.getWidth();
		int rootWidth = rootLayout.getWidth();
		int distanceX = childWidth - pageWidth + rootWidth;
		if (distanceX > 0) {
			scrollView.smoothScrollTo(distanceX, 0);
		}
	}

	/**
	 * With crumbs A, B and C (count 3), it marks B (index 1) restorable and clicks it; B's click
	 * then passes its stored preIndex, so the list can return to its earlier position.
	 */
	public void goBack() {
		int childCount = contentLayout.getChildCount();
		if (childCount == 1) {
			rootLayout.performClick();
		} else {
			ViewPageFileTitleItem lastPathItem = (ViewPageFileTitleItem) contentLayout.getChildAt(childCount - 2);
			lastPathItem.markRestorable();
			lastPathItem.performClick();
		}
	}

	public void showDocType(int docType) {
		pageFile.showCategory(docType);
	}

	public void addItem(final int docType, String name) {
		ViewPageFileTitleItem item = new ViewPageFileTitleItem(this);
		item.setDirName(name);
		contentLayout.addView(item);
		// Category crumbs get only this listener and no click data, so clicking them never reaches
		// navigateTo.
		item.setDocClickType(docType);
	}

	public void attachDocType(ViewPageFile pageFile, int docType, String name) {
		this.pageFile = pageFile;
		addItem(docType, name);
	}

	public void attachPath(ViewPageFile pageFile, String filePath, String path) {
		this.pageFile = pageFile;
		addPathItem(filePath, path);
	}

	public void attachPaths(ViewPageFile pageFile, String[] pathList, String[] titleList) {
		this.pageFile = pageFile;
		int size = titleList.length;
		for (int i = 0; i < size; i++) {
			ViewPageFileTitleItem item = new ViewPageFileTitleItem(this);
			item.setDirName(titleList[i]);
			contentLayout.addView(item);
			if (i == size - 1) {
				// Posted 100 ms after the last crumb is added, so layout can give the new crumbs
				// their widths before scrollToEnd reads getWidth.
				contentLayout.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						scrollToEnd();
					}
				}, 100);
			}
			HashMap<String, String> data = new HashMap<String, String>();
			// The index is the crumb's own position in contentLayout, read after addView;
			// navigateTo relies on it matching that position. For example, two crumbs already
			// present give "2".
			data.put("index", (contentLayout.getChildCount() - 1) + "");
			data.put("name", titleList[i]);
			data.put("path", pathList[i]);
			item.setClickData(data);
		}

	}

	public void addPathItem(String filePath, String path) {

		ViewPageFileTitleItem item = new ViewPageFileTitleItem(this);
		item.setDirName(path);
		contentLayout.addView(item);
		contentLayout.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				scrollToEnd();
			}
		}, 100);
		HashMap<String, String> data = new HashMap<String, String>();
		data.put("index", (contentLayout.getChildCount() - 1) + "");
		data.put("name", path);
		data.put("path", filePath);
		item.setClickData(data);

	}

	/**
	 * Removes every crumb after the clicked one. With 4 crumbs and index 1, it removes 2 views
	 * (positions 2 and 3); clicking the last crumb removes nothing.
	 */
	public void navigateTo(HashMap<String, String> data, int preIndex) {
		int index = Integer.valueOf(data.get("index"));
		int childCount = contentLayout.getChildCount();
		if (index != childCount - 1) {
			contentLayout.removeViews(index + 1, childCount - index - 1);
		}
		pageFile.refreshDirectory(data.get("path"), preIndex);
	}

	/**
	 * Stores the position on the current last crumb; it is passed on only if that crumb is later
	 * clicked after markRestorable.
	 */
	public void setListIndex(int preIndex) {
		int childCount = contentLayout.getChildCount();
		ViewPageFileTitleItem item = (ViewPageFileTitleItem) contentLayout.getChildAt(childCount - 1);
		item.setPreIndex(preIndex);

	}

}
