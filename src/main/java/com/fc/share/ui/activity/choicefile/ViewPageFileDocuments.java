/*
 * Builds three category lists (documents, archives, ebooks) by querying the external MediaStore
 * files table for paths that end in each category's extensions. Each category runs on its own
 * background thread, which fills its list and then posts a message (1 documents, 2 archives, 3
 * ebooks) to a Handler bound to the thread that built the view. handleMessage then shows the
 * count, sorts the list and passes it to the ViewPageFile. setData must run first, since the
 * clicks, the scans and handleMessage all use the activity and pageFile it stores. Tapping a
 * category row asks the ViewPageFile to show that category, and getListByType later returns the
 * same list with each item's enabled flag refreshed from the activity's current selection.
 */
package com.fc.share.ui.activity.choicefile;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fc.share.ui.model.ShareOption;
import com.feiniaokc.fc.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 文档，电子书，压缩
 */
public class ViewPageFileDocuments extends RelativeLayout implements Handler.Callback {
	private Handler handler;
	private ChoiceFileActivity activity;
	private RelativeLayout docLayout, zipLayout, ebookLayout;
	private TextView docCountView, zipCountView, txtCountView;
	private ViewPageFile pageFile;
	private List<ShareOption> docList, zipList, ebookList;
	/**
	 * The two columns read from each row: the file path and its size in bytes.
	 */
	public String[] projection = new String[] { MediaStore.Files.FileColumns.DATA, MediaStore.Files.FileColumns.SIZE };
	private Resources resources;

	public ViewPageFileDocuments(Context context, AttributeSet attrs) {
		super(context, attrs);
		inflate(context, R.layout.view_page_document, this);
		initViews();
		resources = getResources();
	}

	private void initViews() {
		// Created with this class as callback, so messages posted by the query threads run
		// handleMessage on the thread that built the view, where the TextViews may be touched.
		handler = new Handler(this);
		docLayout = (RelativeLayout) findViewById(R.id.rl_doc);
		zipLayout = (RelativeLayout) findViewById(R.id.rl_zip);
		ebookLayout = (RelativeLayout) findViewById(R.id.rl_ebook);
		docCountView = (TextView) findViewById(R.id.category_doc);
		zipCountView = (TextView) findViewById(R.id.category_zip);
		txtCountView = (TextView) findViewById(R.id.category_txt);
		docList = new ArrayList<ShareOption>();
		zipList = new ArrayList<ShareOption>();
		ebookList = new ArrayList<ShareOption>();
		docLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The flags 1, 2 and 3 passed here match the cases in getListByType and
				// handleMessage: 1 documents, 2 archives, 3 ebooks.
				pageFile.showPath(1, resources.getString(R.string.choicefile_category_doc));
			}
		});
		zipLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				pageFile.showPath(2, resources.getString(R.string.choicefile_category_zip));
			}
		});
		ebookLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				pageFile.showPath(3, resources.getString(R.string.choicefile_category_txt));
			}
		});

	}

	/**
	 * Returns the live list for the flag, not a copy, after setting each item's enabled flag to
	 * whether the activity currently has it chosen. Any other flag falls through the switch and
	 * returns the fresh empty list.
	 */
	public List<ShareOption> getListByType(int path_flag) {
		ShareOption file;
		List<ShareOption> resultList = new ArrayList<ShareOption>();
		switch (path_flag) {
		case 1:
			for (int i = 0; i < docList.size(); i++) {
				file = docList.get(i);
				ShareOption opt = file;
				if (activity.isChosen(opt)) {
					opt.enabled = true;
				} else {
					opt.enabled = false;
				}
			}
			resultList = docList;
			break;
		case 2:
			for (int i = 0; i < zipList.size(); i++) {
				file = zipList.get(i);
				ShareOption opt = file;
				if (activity.isChosen(opt)) {
					opt.enabled = true;
				} else {
					opt.enabled = false;
				}
			}
			resultList = zipList;
			break;
		case 3:
			for (int i = 0; i < ebookList.size(); i++) {
				file = ebookList.get(i);
				ShareOption opt = file;
				if (activity.isChosen(opt)) {
					opt.enabled = true;
				} else {
					opt.enabled = false;
				}
			}
			resultList = ebookList;
			break;
		}

		return resultList;
	}

	// 查找所有文档
	public void getDoc() {
		// Cleared on the calling thread before the worker starts, so the list stays empty until
		// message 1 arrives; the worker then adds to it from its own thread.
		docList.clear();
		new Thread() {
			public void run() {
				Uri uri = MediaStore.Files.getContentUri("external");
				ContentResolver cr = activity.getContentResolver();
				// Joins one LIKE clause per extension with " or ". For two extensions x and y this
				// gives "_data like '%x' or _data like '%y'", a suffix match on the full path.
				String condition = "";
				int size = FileCategory.docExtensions.length;
				for (int i = 0; i < size; i++) {
					if (i != 0) {
						condition += " or ";
					}
					condition += MediaStore.Files.FileColumns.DATA + " like '%" + FileCategory.docExtensions[i] + "'";
				}
				Cursor cs = cr.query(uri, projection, condition, null, null);
				if (cs != null) {
					while (cs.moveToNext()) {
						String filePath = cs.getString(cs.getColumnIndex(MediaStore.Files.FileColumns.DATA));
						long fileSize = cs.getLong(cs.getColumnIndex(MediaStore.Files.FileColumns.SIZE));
						File tempFile = new File(filePath);
						// Skips hidden files and anything under a dot-directory; for example,
						// /sdcard/.cache/a.pdf matches "/." and is dropped.
						if (tempFile.isHidden() || filePath.contains("/." )) {
							continue;
						}
						ShareOption tempOption = new ShareOption();
						tempOption.name = tempFile.getName();
						// Each category uses its own level value: 7 here, 9 for ebooks and 8 for
						// archives.
						tempOption.level = 7;
						tempOption.locked = true;
						tempOption.path = filePath;
						tempOption.count = 1;
						// Only rows that are not directories and have a nonzero size are kept; the
						// others are built but then discarded.
						if ((!tempFile.isDirectory()) && (fileSize != 0l)) {
							tempOption.active = false;
							tempOption.size = (int) fileSize;
							docList.add(tempOption);
							if (activity.isChosen(tempOption)) {
								tempOption.enabled = true;
							} else {
								tempOption.enabled = false;
							}
						}
					}
					cs.close();
				}
				// Sent even when the cursor is null, so the count view is still updated from
				// whatever the list holds.
				handler.sendEmptyMessage(1);
			}
		}.start();
	}

	// 查找所有电子书
	public void getEbook() {
		ebookList.clear();
		new Thread() {
			public void run() {
				Uri uri = MediaStore.Files.getContentUri("external");
				ContentResolver cr = activity.getContentResolver();
				String condition = "";
				int size = FileCategory.ebookExtensions.length;
				for (int i = 0; i < size; i++) {
					if (i != 0) {
						condition += " or ";
					}
					condition += MediaStore.Files.FileColumns.DATA + " like '%" + FileCategory.ebookExtensions[i] + "'";
				}
				Cursor cs = cr.query(uri, projection, condition, null, null);
				if (cs != null) {
					while (cs.moveToNext()) {
						String filePath = cs.getString(cs.getColumnIndex(MediaStore.Files.FileColumns.DATA));
						long fileSize = cs.getLong(cs.getColumnIndex(MediaStore.Files.FileColumns.SIZE));
						File tempFile = new File(filePath);
						if (tempFile.isHidden() || filePath.contains("/." )) {
							continue;
						}
						ShareOption tempOption = new ShareOption();
						tempOption.name = tempFile.getName();
						tempOption.level = 9;
						tempOption.locked = true;
						tempOption.path = filePath;
						tempOption.count = 1;
						if ((!tempFile.isDirectory()) && (fileSize != 0l)) {
							tempOption.active = false;
							tempOption.size = (int) fileSize;
							ebookList.add(tempOption);
							if (activity.isChosen(tempOption)) {
								tempOption.enabled = true;
							} else {
								tempOption.enabled = false;
							}
						}
					}
					cs.close();
				}
				// Message 3 routes to the ebook case in handleMessage.
				handler.sendEmptyMessage(3);
			}
		}.start();
	}

	// 查找所有压缩
	public void getZip() {
		zipList.clear();
		new Thread() {
			public void run() {
				Uri uri = MediaStore.Files.getContentUri("external");
				ContentResolver cr = activity.getContentResolver();
				String condition = "";
				int size = FileCategory.zipExtensions.length;
				for (int i = 0; i < size; i++) {
					if (i != 0) {
						condition += " or ";
					}
					condition += MediaStore.Files.FileColumns.DATA + " like '%" + FileCategory.zipExtensions[i] + "'";
				}
				Cursor cs = cr.query(uri, projection, condition, null, null);
				if (cs != null) {
					while (cs.moveToNext()) {
						String filePath = cs.getString(cs.getColumnIndex(MediaStore.Files.FileColumns.DATA));
						long fileSize = cs.getLong(cs.getColumnIndex(MediaStore.Files.FileColumns.SIZE));
						File tempFile = new File(filePath);
						if (tempFile.isHidden() || filePath.contains("/." )) {
							continue;
						}
						ShareOption tempOption = new ShareOption();
						tempOption.level = 8;
						tempOption.locked = true;
						tempOption.name = tempFile.getName();
						tempOption.path = filePath;
						tempOption.count = 1;
						if ((!tempFile.isDirectory()) && (fileSize != 0l)) {
							tempOption.active = false;
							tempOption.size = (int) fileSize;
							zipList.add(tempOption);
							if (activity.isChosen(tempOption)) {
								tempOption.enabled = true;
							} else {
								tempOption.enabled = false;
							}
						}
					}
					cs.close();
				}
				// Message 2 routes to the archive case in handleMessage.
				handler.sendEmptyMessage(2);
			}
		}.start();
	}

	@Override
	public boolean handleMessage(Message msg) {
		// Only the document case passes this variable; the other cases pass their flag directly.
		int flag = 1;
		switch (msg.what) {
		case 1:
			docCountView.setText(docList.size() + "");
			pageFile.sortItems(docList);
			pageFile.updateList(flag, docList);
			break;
		case 2:
			zipCountView.setText(zipList.size() + "");
			pageFile.sortItems(zipList);
			pageFile.updateList(2, zipList);
			break;
		case 3:
			txtCountView.setText(ebookList.size() + "");
			pageFile.sortItems(ebookList);
			pageFile.updateList(3, ebookList);
			break;
		}

		// Returning false lets the Handler go on to its own handleMessage, which does nothing for
		// a plain Handler.
		return false;
	}

	/**
	 * Stores the collaborators that every click and scan uses, then starts all three scans at
	 * once. Their threads run concurrently, so messages 1, 2 and 3 may arrive in any order.
	 */
	public void setData(ChoiceFileActivity activity, ViewPageFile pageFile) {
		this.activity = activity;
		this.pageFile = pageFile;
		getDoc();
		getZip();
		getEbook();
	}
}
