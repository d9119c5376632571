/*
 * Turns a list of RecordList groups into an expandable list: each group shows a header with its
 * label and record count, and its records become children. Groups with sortMode 3 are shown as
 * rows of up to three picture cells, so getChildrenCount, getChild and getChildView all work in
 * rows of three records and map a cell back to a record as row*3+column. Other groups show one
 * record per row, with an icon, a size line and either a checkbox or an action. The activity's
 * editMode flag decides what a tap does: in edit mode it flips the record's checked flag and
 * reports +1 or -1 to activity.onStateChanged, and otherwise it opens, plays, installs or launches
 * the file.
 */
package com.fc.share.ui.activity.transferrecord;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import com.fc.share.data.AppState;
import com.fc.share.data.image.ImageLoadError;
import com.fc.share.data.image.ImageLoadListener;
import com.fc.share.data.image.ImageLoader;
import com.fc.share.data.image.ImageRequest;
import com.fc.share.ui.activity.RecvFileActivity;
import com.fc.share.ui.activity.choicefile.FileCategory;
import com.fc.share.ui.activity.gallery.GalleryActivity;
import com.fc.share.util.ActivityUtil;
import com.fc.share.util.Logger;
import com.fc.share.util.ShareUtil;
import com.feiniaokc.fc.R;

import java.util.ArrayList;
import java.util.List;

public class RecvFileAdapter extends BaseExpandableListAdapter {

	/**
	 * Supplies the editMode flag, onStateChanged and showFolderView, and is the Context used for
	 * inflation and for every ShareUtil action.
	 */
	private RecvFileActivity activity;
	/**
	 * Null until setGroups is called; getGroupCount reports zero groups while it is null.
	 */
	private List<RecordList> groups;
	/**
	 * Set once in the constructor and used as the fixed height of every picture cell.
	 */
	public int itemWidth;
	
	public RecvFileAdapter(RecvFileActivity activity) {
		this.activity = activity;
		// This is the height of each picture cell: a third of AppState.screenWidth after 20dp is
		// taken off. For example, 1080 with 20dp at density 3 (60px) gives (1080 - 60) / 3 = 340.
		this.itemWidth = (AppState.screenWidth - ShareUtil.dpToPx(activity, 20)) / 3;
	}
	
	/**
	 * Keeps the caller's list as is. Taps later set the checked flags directly on its RecordFile
	 * objects, so the caller sees the selection on the list it passed.
	 */
	public void setGroups(List<RecordList> groups) {
		this.groups = groups;
		notifyDataSetChanged();
	}
	
	@Override
	public Object getChild(int group, int position) {

		// picture groups are shown three per row
		if (groups.get(group).sortMode == 3) {
			// Builds a new three-slot array for the row and pads it with null past the end. For
			// example, with 7 records row 2 reads index 6 and leaves slots 1 and 2 null, and
			// getChildView hides those cells.
			RecordFile[] data = new RecordFile[3];
			int len = groups.get(group).records.size();
			for (int i = 0; i < 3; ++i) {
				int index = position * 3 + i;
				if (index < len) {
					data[i] = groups.get(group).records.get(index);
				} else {
					data[i] = null;
				}
			}
			return data;
		} else {
			return groups.get(group).records.get(position);
		}		
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public int getChildType(int groupPosition, int childPosition) {
		// Type 0 is the three-picture row and type 1 is the file row; getChildView branches on
		// this, and getChildTypeCount must stay 2 to match.
		if (groups.get(groupPosition).sortMode == 3) {
			return 0;
		} 
		return 1;
	}

	@Override
	public int getChildTypeCount() {
		return 2;
	}
	
	/**
	 * Cached views of a file row, plus the group and child index it currently shows, which
	 * onFileCheck reads back through the root's tag.
	 */
	class FileItemHolder {
		private LinearLayout root;
		private ImageView icon;
		private ImageView checkBox;
		private ImageView divider;
		private TextView nameText;
		private TextView sizeText;
		private TextView operateText;
		private int groupIndex;
		private int childIndex;
	}

	/**
	 * One picture cell, stored as the cell view's tag; item, group, row and column are rewritten
	 * on every bind so onPicClick can tell which record and gallery index a tap means.
	 */
	class PicItemHolder {
		private ImageView pic;
		private ImageView check;

		public RecordFile item;
		public int group;
		public int row;
		public int column;
	}

	/**
	 * Stored as the row view's tag; cells[i] holds the holder of picRow.getChildAt(i).
	 */
	class ThreePicHolder {
		public LinearLayout picRow;
		public PicItemHolder[] cells;
		public int rowIndex;
	}

	class GroupHolder {
		public TextView dateText;
		public TextView countText;
	}

	@Override
	public View getChildView(int group, int position, boolean arg2, View view, ViewGroup arg4) {
		// With two child types the list hands back a recycled view only for the same type, so the
		// tag cast in each branch matches.
		if (getChildType(group, position) == 0) {
			ThreePicHolder holder = null;
			if (view == null) {
				holder = new ThreePicHolder();
				view = View.inflate(activity.getApplicationContext(), R.layout.view_recvfile_threepic, null);
				holder.picRow = (LinearLayout) view.findViewById(R.id.LL);
				holder.cells = new PicItemHolder[3];

				// One shared LayoutParams with width 0 and weight 1 splits the row into three
				// equal cells of height itemWidth.
				LayoutParams MPparams = new LayoutParams(0, itemWidth, 1);
				for (int i = 0; i < 3; ++i) {
					holder.cells[i] = new PicItemHolder();
					View temp = View.inflate(activity.getApplicationContext(), R.layout.view_recvfile_pic_item, null);
					holder.picRow.addView(temp, MPparams);
					holder.cells[i].pic = (ImageView) temp.findViewById(R.id.pic);
					holder.cells[i].check = (ImageView) temp.findViewById(R.id.check);
					temp.setTag(holder.cells[i]);

					temp.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							onPicClick(v);
						}
					});
				}

				view.setTag(holder);
			} else {
				holder = (ThreePicHolder) view.getTag();
			}

			holder.rowIndex = position;

			// Frames the whole block of rows with 2.5dp. The first row gets top padding and the
			// last row gets bottom padding (arg2 is the isLastChild flag). A single row gets both,
			// and middle rows get only side padding.
			int margin = ShareUtil.dpToPx(activity, 2.5f);
			if (getChildrenCount(group) == 1) {
				holder.picRow.setPadding(margin, margin, margin, margin);
			} else {
				if (position == 0) {
					holder.picRow.setPadding(margin, margin, margin, 0);
				} else if (arg2) {
					holder.picRow.setPadding(margin, 0, margin, margin);
				} else {
					holder.picRow.setPadding(margin, 0, margin, 0);
				}
			}

			RecordFile[] data = (RecordFile[]) getChild(group, position);
			for (int i = 0; i < 3; ++i) {
				View visualPart = holder.picRow.getChildAt(i);
				holder.cells[i].column = i;
				holder.cells[i].group = group;
				holder.cells[i].row = position;
				// Empty slots are made INVISIBLE rather than GONE, so the remaining cells keep a
				// third of the row's width each.
				if (data[i] != null) {
					visualPart.setVisibility(View.VISIBLE);
					holder.cells[i] = (PicItemHolder) visualPart.getTag();
					holder.cells[i].item = data[i];
					if (activity.editMode) {
						holder.cells[i].check.setVisibility(View.VISIBLE);
						if (holder.cells[i].item.checked) {
							holder.cells[i].check.setImageResource(R.drawable.select_3);
						} else {
							holder.cells[i].check.setImageResource(R.drawable.select_1);
						}
					} else {
						holder.cells[i].check.setVisibility(View.INVISIBLE);
					}
					// Called on every bind; loadPicture puts the placeholder back before loading,
					// so a recycled cell does not keep an older bitmap.
					loadPicture(holder.cells[i].pic, data[i].path, position, i);
				} else {
					visualPart.setVisibility(View.INVISIBLE);					
				}
			}
		} else {
			FileItemHolder holder;
			if (view == null) {
				holder = new FileItemHolder();
				view = View.inflate(activity, R.layout.view_recvfile_child_other, null);
				holder.root = (LinearLayout) view.findViewById(R.id.root);
				holder.icon = (ImageView) view.findViewById(R.id.icon);
				holder.checkBox = (ImageView) view.findViewById(R.id.check);
				holder.divider = (ImageView) view.findViewById(R.id.topDivider);
				holder.nameText = (TextView) view.findViewById(R.id.name);
				holder.sizeText = (TextView) view.findViewById(R.id.size);
				holder.operateText = (TextView) view.findViewById(R.id.operate);

				view.setTag(holder);
			} else {
				holder = (FileItemHolder) view.getTag();
			}

			// Hidden on the first child, so separators appear only between rows of a group.
			ImageView line = holder.divider;
			if (position == 0) {
				line.setVisibility(View.INVISIBLE);
			} else {
				line.setVisibility(View.VISIBLE);
			}

			holder.childIndex = position;
			holder.groupIndex = group;

			final RecordFile item = (RecordFile) getChild(group, position);			
			
			holder.nameText.setText(item.name);
			// A fileType 1 record gets a fixed drawable with no background; other records get
			// their icon through setIcon, using the group's sortMode as the category.
			if (item.fileType == 1) {
				holder.icon.setScaleType(ScaleType.FIT_XY);
				holder.icon.setImageResource(R.drawable.file_icon_dir);
				holder.icon.setBackgroundResource(0);
			} else {
				setIcon(holder.icon, groups.get(group).sortMode, item.path);
			}

			if (item.fileType == 1) {
				// In this case the size line shows item.progress in parentheses instead of a
				// formatted byte size.
				holder.sizeText.setText("(" + item.progress + ")");
			} else if (groups.get(group).sortMode == 4 && !TextUtils.isEmpty(item.extension)) {
				holder.sizeText.setText(item.extension + " " + ShareUtil.formatSize(item.size));
			} else {
				holder.sizeText.setText(ShareUtil.formatSize(item.size));
			}

			// The root's tag is reassigned on every bind: the holder here and a string in the
			// branch below. This keeps each click listener reading the tag type its own branch
			// set.
			if (activity.editMode) {
				holder.operateText.setVisibility(View.GONE);
				holder.checkBox.setVisibility(View.VISIBLE);
				if (item.checked) {
					holder.checkBox.setImageResource(R.drawable.select_3);
				} else {
					holder.checkBox.setImageResource(R.drawable.select_1);
				}
				holder.root.setTag(holder);
				holder.root.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						onFileCheck(v);
					}
				});
			} else {
				holder.checkBox.setVisibility(View.GONE);
				// Here item.extension is used as a package name. The button shows Run if that
				// package's installed versionCode is at least the APK's, Update if the installed
				// one is older, and Install if the package is not installed.
				if (groups.get(group).sortMode == 2) {
					holder.operateText.setVisibility(View.VISIBLE);
					if (ShareUtil.isAppInstalled(activity, item.extension)) {
						int version = ShareUtil.getInstalledVersionCode(activity, item.extension);
						if (ShareUtil.getApkVersionCode(activity, item.path) <= version) {
							holder.operateText.setText(R.string.operate_run);
							bindOpenClick(holder.root, holder.operateText, item.extension);
						} else {
							holder.operateText.setText(R.string.operate_update);
							bindInstallClick(holder.root, holder.operateText, item.path);
						}
					} else {
						holder.operateText.setText(R.string.operate_install);
						bindInstallClick(holder.root, holder.operateText, item.path);
					}
				} else {
					holder.operateText.setVisibility(View.GONE);
					// the tag carries sort mode, file type, path and name separated by "@%"
					holder.root.setTag(groups.get(group).sortMode + "@%" + item.fileType + "@%" + item.path + "@%" + item.name);
					holder.root.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							// Decodes the tag written at bind time: field 0 is the group's
							// sortMode, field 1 the fileType and field 2 the path.
							String str = v.getTag().toString();
							int sort_mode = Integer.valueOf(str.split("@%")[0]);
							int filetype = Integer.valueOf(str.split("@%")[1]);
							String path = str.split("@%")[2];
							switch (sort_mode) {
							case 4:
								ShareUtil.playMusic(activity, path);
								break;
							case 5:
								ShareUtil.playVideo(activity, path);
								break;
							case 1:
								// Mixed groups decide by the record: fileType 1 opens in the
								// activity's folder view, and otherwise the path's FileCategory
								// picks the action.
								if (filetype == 1) {
									activity.showFolderView(path);
								} else {
									int fileType = FileCategory.getCategory(path);
									// For category 3 the APK's own package name is read. If that
									// package is installed at an equal or higher versionCode it is
									// launched and the break leaves the switch; otherwise control
									// reaches installApk.
									if (fileType == 3) {
										String packageName = ShareUtil.getApkPackageName(activity, path);
										if (!TextUtils.isEmpty(packageName)) {
											int version = ShareUtil.getInstalledVersionCode(activity, packageName);
											if (ShareUtil.getApkVersionCode(activity, path) <= version) {
												ShareUtil.launchApp(activity, packageName);
												break;
											}
										}
										ShareUtil.installApk(activity, path);
									} else if (fileType == 4) {
										ShareUtil.playMusic(activity, path);
									} else if (fileType == 6) {
										ShareUtil.playVideo(activity, path);
									} else {
										// Any other category is handed to ShareUtil.openFile with
										// the file name taken from the path.
										ShareUtil.openFile(activity, ShareUtil.getFileName(path), path);
									}
								}
								break;
							default:
								break;
							}
						}
					});
				}
			}
		}

		return view;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// Picture groups count rows and round up: 7 records give 7/3 = 2, plus 1, so 3 rows, while
		// 6 records give exactly 2.
		int size = 0;
		if (groups.get(groupPosition).sortMode == 3) {
			if (groups.get(groupPosition).records.size() % 3 == 0) {
				size = groups.get(groupPosition).records.size() / 3;
			} else {
				size = (groups.get(groupPosition).records.size() / 3 + 1);
			}
		} else {
			size = groups.get(groupPosition).records.size();
		}

		return size;
	}

	@Override
	public Object getGroup(int groupPosition) {
		return groups.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return groups != null ? groups.size() : 0;
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean arg1, View view, ViewGroup arg3) {
		GroupHolder holder;
		if (view == null) {
			holder = new GroupHolder();
			view = View.inflate(activity, R.layout.view_recvfile_group, null);
			holder.dateText = (TextView) view.findViewById(R.id.recvTime);
			holder.countText = (TextView) view.findViewById(R.id.number);
			view.setTag(holder);
		} else {
			holder = (GroupHolder) view.getTag();
		}

		RecordList recvFileList = groups.get(groupPosition);
		holder.dateText.setText(recvFileList.label);
		// Shows the number of records, not rows, so a picture group of 7 shows (7) above 3 rows.
		holder.countText.setText("(" + recvFileList.records.size() + ")");

		return view;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public boolean isChildSelectable(int arg0, int arg1) {
		return true;
	}
	
	/**
	 * Category 1 maps the path's FileCategory onto another category and calls itself once; for
	 * example FileCategory 5 is drawn as category 3, with a 100px thumbnail request. Unmatched
	 * FileCategory values get a fixed icon from getIconRes. Categories 2 to 6 first set a
	 * placeholder drawable and background and then request a thumbnail. Any other category value
	 * leaves the view as it was.
	 */
	public void setIcon(ImageView view, int category, String path) {
		if (category == 1) {
			int fileType = FileCategory.getCategory(path);
			if (fileType == 3) {
				setIcon(view, 2, path);
			} else if (fileType == 5) {
				setIcon(view, 3, path);
			} else if (fileType == 6) {
				setIcon(view, 5, path);
			} else if (fileType == 4) {
				setIcon(view, 4, path);
			} else if (fileType == 10) {
				setIcon(view, 6, path);
			} else {
				view.setScaleType(ScaleType.FIT_XY);
				view.setBackgroundResource(0);
				view.setImageResource(FileCategory.getIconRes(fileType, path));
			}
		} else if (category == 2) {
			setIconStyle(view, ScaleType.CENTER, R.drawable.choice_app, R.drawable.bg_shape_file_app);
			loadThumb(view, category, path, 0);
		} else if (category == 3) {
			setIconStyle(view, ScaleType.CENTER, R.drawable.choice_picture, R.drawable.bg_shape_file_picture);
			loadThumb(view, category, path, 100);
		} else if (category == 4) {
			setIconStyle(view, ScaleType.CENTER, R.drawable.choice_music, R.drawable.bg_shape_file_music);
			loadThumb(view, category, path, 0);
		} else if (category == 5) {
			setIconStyle(view, ScaleType.CENTER, R.drawable.choice_video, R.drawable.bg_shape_file_video);
			loadThumb(view, category, path, 0);
		} else if (category == 6) {
			setIconStyle(view, ScaleType.CENTER, R.drawable.choice_contact, R.drawable.bg_shape_file_contact);
			loadThumb(view, category, path, 0);
		}
	}
	
	/**
	 * Flips the checked flag of the record behind the tapped row and updates its checkbox image at
	 * once, then passes -1 or +1 to activity.onStateChanged.
	 */
	private void onFileCheck(View view) {
		FileItemHolder holder = (FileItemHolder) view.getTag();
		RecordFile fileItem = (RecordFile) groups.get(holder.groupIndex).records.get(holder.childIndex);
		if (fileItem.checked) {
			fileItem.checked = false;
			holder.checkBox.setImageResource(R.drawable.select_1);
			activity.onStateChanged(-1);
		} else {
			fileItem.checked = true;
			holder.checkBox.setImageResource(R.drawable.select_3);
			activity.onStateChanged(1);
		}
	}
	
	/**
	 * An empty path returns before any request, so the placeholder stays. Only a non-null bitmap
	 * replaces it, center-cropped and with the background cleared; on failure or cancellation the
	 * placeholder remains.
	 */
	private void loadThumb(final ImageView imageView, final int category, final String path, int width) {
		if (TextUtils.isEmpty(path)) {
			return;
		}
		
		ImageRequest request = new ImageRequest();
		request.type = category;
		request.sourceType = 1;
		request.path = path;
		request.cacheKey = path;
		request.width = width;
		request.height = width;
		ImageLoader.getInstance().load(request, imageView, new ImageLoadListener() {

			@Override
			public void onLoadStart(ImageRequest req, View v) {
			}

			@Override
			public void onLoadComplete(ImageRequest req, View v, Bitmap bitmap) {
				if (bitmap != null) {
					imageView.setScaleType(ScaleType.CENTER_CROP);
					imageView.setImageBitmap(bitmap);
					imageView.setBackgroundResource(0);
				}
			}

			@Override
			public void onLoadFailed(ImageRequest req, View v, ImageLoadError error) {
			}

			@Override
			public void onLoadCancelled(ImageRequest req, View v) {
			}
			
		});
	}
	
	/**
	 * The row and the action text both launch the package named by path. setOnClickListener
	 * replaces any listener set when this recycled row was bound before.
	 */
	private void bindOpenClick(LinearLayout layout, TextView textView, final String path) {
		layout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				ShareUtil.launchApp(activity, path);
			}
		});
		textView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				ShareUtil.launchApp(activity, path);
			}
		});
	}
	
	private void setIconStyle(ImageView view, ScaleType scaleType, int resId, int bg) {
		view.setScaleType(scaleType);
		view.setImageResource(resId);
		view.setBackgroundResource(bg);
	}
	
	/**
	 * Same wiring as bindOpenClick, but both taps pass path to installApk.
	 */
	private void bindInstallClick(LinearLayout layout, TextView textView, final String path) {
		layout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				ShareUtil.installApk(activity, path);
			}
		});
		textView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				ShareUtil.installApk(activity, path);
			}
		});
	}
	
	/**
	 * Shows the picture placeholder on a colored background first, so a recycled cell shows it
	 * until the new bitmap arrives. The request asks for a square a third of screenWidth minus 40
	 * on each side.
	 */
	private void loadPicture(ImageView imageView, String path, int sortMode, int index) {
		imageView.setScaleType(ScaleType.CENTER);
		imageView.setImageResource(R.drawable.choice_picture);
		imageView.setBackgroundColor(activity.getResources().getColor(R.color.file_picture));
		
		int width = (AppState.screenWidth - 40) / 3;
		Logger.logError("tag", "path==" + path);
		ImageRequest request = new ImageRequest();
		request.sourceType = 1;
		request.type = 3;
		request.path = path;
		request.cacheKey = path;
		request.width = width;
		request.height = width;
		ImageLoader.getInstance().load(request, imageView, new ImageLoadListener() {

			@Override
			public void onLoadStart(ImageRequest req, View v) {
			}

			@Override
			public void onLoadComplete(ImageRequest req, View v, Bitmap bitmap) {
				if (bitmap != null) {
					imageView.setScaleType(ScaleType.CENTER_CROP);
					imageView.setImageBitmap(bitmap);
					imageView.setBackgroundResource(0);
				}
			}

			@Override
			public void onLoadFailed(ImageRequest req, View v, ImageLoadError error) {
			}

			@Override
			public void onLoadCancelled(ImageRequest req, View v) {
			}
			
		});
	}
	
	/**
	 * In edit mode it flips the cell's record the same way onFileCheck does. Otherwise it opens
	 * the gallery over every record path of the cell's group, starting at row*3+column. For
	 * example, row 2, column 1 opens image 7, the same flat index getChild reads.
	 */
	private void onPicClick(View v) {
		final PicItemHolder tag = (PicItemHolder) v.getTag();
		if (activity.editMode) {
			RecordFile item = tag.item;
			if (item.checked) {
				item.checked = false;
				tag.check.setImageResource(R.drawable.select_1);
				activity.onStateChanged(-1);
			} else {
				item.checked = true;
				tag.check.setImageResource(R.drawable.select_3);
				activity.onStateChanged(1);
			}
		} else {
			final ArrayList<String> urls = new ArrayList<String>();
			for (RecordFile item : groups.get(tag.group).records) {
				urls.add(item.path);
			}

			Bundle bundle = new Bundle();
			bundle.putInt("image_index", tag.row * 3 + tag.column);
			bundle.putStringArrayList("image_urls", urls);
			ActivityUtil.startActivity(activity, GalleryActivity.class, bundle);
		}
	}
	
}
