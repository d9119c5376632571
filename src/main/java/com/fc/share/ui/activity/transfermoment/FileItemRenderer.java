/*
 * Renders one child row for a group of file items in the transfer list and updates it as the
 * transfer goes on. getView binds a new or reused FileItemHolder to the child's ModelCategoryList,
 * registers the holder's handler with FileSocketServer for every sub-task, and draws the first
 * state through bindStatus. Messages with what 12 then reach the handler, which passes matching
 * sub-tasks to the activity and to updateItemStatus; each update also refreshes the activity's
 * transfer notification. bindFileIcon sets a placeholder by type and, for apps, pictures, music
 * and video, swaps in a thumbnail once ImageLoader returns one.
 */
package com.fc.share.ui.activity.transfermoment;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fc.share.data.image.ImageLoadError;
import com.fc.share.data.image.ImageLoadListener;
import com.fc.share.data.image.ImageLoader;
import com.fc.share.data.image.ImageRequest;
import com.fc.share.data.model.ModelCategoryItem;
import com.fc.share.data.model.ModelCategoryList;
import com.fc.share.data.model.ModelTask;
import com.fc.share.cache.TaskManager;
import com.fc.share.filetransfer.FileSocketServer;
import com.fc.share.ui.activity.choicefile.FileCategory;
import com.fc.share.ui.model.ShareHistory;
import com.fc.share.util.Logger;
import com.fc.share.util.ShareUtil;
import com.feiniaokc.fc.R;

public class FileItemRenderer {
	private TransferDoorActivity activity;
	private TransferMomentAdapter adapter;

	public FileItemRenderer(TransferMomentAdapter adapter, TransferDoorActivity activity) {
		this.activity = activity;
		this.adapter = adapter;
	}

	/**
	 * Row view cache plus per-row state, kept as the view's tag; the data fields are rewritten on
	 * every getView, so a recycled row follows its new child.
	 */
	class FileItemHolder {
		public ModelCategoryList categoryList;
		public String targetId;
		public String taskId;
		public LinearLayout root;
		public ImageView icon;
		public TextView name;
		public TextView size;
		public TextView error;
		public Button cancel;
		public Button operate;
		public ProgressBar progress;
		public ImageView topDivider;
		public long totalSize;
		public int groupPosition;
		public int childPosition;
		/**
		 * Bound to the looper of the thread that creates the holder, the one running getView, so
		 * updates arrive where the views can be changed.
		 */
		public Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 12:
					// status update of one sub-task
					ShareHistory history = (ShareHistory) msg.obj;
					// The concatenated name, path and note must equal taskId, sub-task id and
					// targetId for an item to match; height then serves as the status and time as
					// the byte count.
					String id = history.name + history.path + history.note;
					for (ModelCategoryItem item : categoryList.dataList) {
						String id2 = taskId + item.subTaskId + targetId;
						if (id.equals(id2)) {
							activity.updateProgress(history.name + history.note, history.path, history.height,
									adapter.getCategoryForPosition(groupPosition, childPosition), history.time);
							updateItemStatus(item, history.path, history.height, history.time);
						}
					}
					break;
				default:
					break;
				}
			}
		};

		// transferred bytes of all items except the given sub-task
		public long getProgressExcluding(String subTaskId) {
			long progress = 0;
			// Items in status 1 contribute their current progress, status 0 adds nothing, and any
			// other status adds the item's full size.
			for (ModelCategoryItem item : categoryList.dataList) {
				if (!item.subTaskId.equals(subTaskId)) {
					if (item.getStatus() == 1) {
						progress += item.getProgress();
					} else if (item.getStatus() == 0) {
						continue;
					} else {
						progress += item.getTotalSize();
					}
				}
			}
			return progress;
		}

		/**
		 * Applies one sub-task update: status 1 redraws the combined progress, and other statuses
		 * redraw the row only after every item has left statuses 0 and 1.
		 */
		public void updateItemStatus(ModelCategoryItem item, String path, int max, long progress) {
			Logger.logError("tag", "change send subId==" + path + "status==" + max);
			if (max == 1) {
				this.progress.setVisibility(View.VISIBLE);
				long current = getProgressExcluding(item.subTaskId) + progress;
				// With 1200 bytes in all, 300 counted for the other items and 150 reported now,
				// current is 450 and the bar gets 450*1000/1200 = 375.
				int percent = totalSize > 0 ? (int) (current * 1000 / totalSize) : 0;
				if (percent > 1000) {
					percent = 1000;
					current = totalSize;
				}
				this.progress.setProgress(percent);
				// Saved after drawing so later sums for other sub-tasks use this count.
				item.setProgress(progress);
				size.setText(ShareUtil.formatSize(current) + "/" + ShareUtil.formatSize(totalSize));
			} else {
				if (isAllFinished()) {
					// The finished row drops its progress, cancel and operate controls; the
					// incoming status picks the text, with 2 hiding it, 3 showing the cancelled
					// message and 4 the interrupted one.
					size.setText(ShareUtil.formatSize(totalSize));
					cancel.setVisibility(View.INVISIBLE);
					this.progress.setVisibility(View.INVISIBLE);
					operate.setVisibility(View.INVISIBLE);
					if (max == 2) {
						error.setVisibility(View.INVISIBLE);
					} else if (max == 3) {
						error.setVisibility(View.VISIBLE);
						error.setText("已取消");
					} else if (max == 4) {
						error.setVisibility(View.VISIBLE);
						error.setText("传输中断");
					}
				}
			}
			// Runs for every update, running or final, even when the row itself was left
			// unchanged.
			activity.updateTransferNotification();

		}

		// status 0 and 1 mean an item is still waiting or running
		public boolean isAllFinished() {
			boolean allFinished = true;
			for (ModelCategoryItem item : categoryList.dataList) {
				int itemStatus = item.getStatus();
				if (itemStatus == 0 || itemStatus == 1) {
					allFinished = false;
					break;
				}
			}
			return allFinished;
		}
	}

	/**
	 * Draws the row from stored item states when it is bound, without a fresh update.
	 */
	private void bindStatus(final ModelTask task, final FileItemHolder holder) {
		if (holder.isAllFinished()) {
			holder.size.setText(ShareUtil.formatSize(holder.totalSize));
			holder.cancel.setVisibility(View.INVISIBLE);
			holder.progress.setVisibility(View.INVISIBLE);
			holder.operate.setVisibility(View.INVISIBLE);
			// Here the last item's status picks the message, so the list must not be empty.
			int max = holder.categoryList.dataList.get(holder.categoryList.dataList.size() - 1).getStatus();
			if (max == 2) {
				holder.error.setVisibility(View.INVISIBLE);
			} else if (max == 3) {
				holder.error.setVisibility(View.VISIBLE);
				holder.error.setText("已取消");
			} else if (max == 4) {
				holder.error.setVisibility(View.VISIBLE);
				holder.error.setText("传输中断");
			}
		} else {
			// "-1" excludes only an item with that id, so every item's progress is summed.
			long progress = holder.getProgressExcluding("-1");
			holder.progress.setVisibility(View.VISIBLE);
			int percent = holder.totalSize > 0 ? (int) (progress * 1000 / holder.totalSize) : 0;
			if (percent > 1000) {
				percent = 1000;
				progress = holder.totalSize;
			}
			holder.progress.setProgress(percent);
			holder.size.setText(ShareUtil.formatSize(progress) + "/" + ShareUtil.formatSize(holder.totalSize));
			holder.operate.setVisibility(View.INVISIBLE);
			holder.error.setVisibility(View.INVISIBLE);
			holder.cancel.setVisibility(View.VISIBLE);
			// The listener is reattached on every bind, so a recycled row cancels its current
			// task; rapid repeat taps are dropped before the cancel notice goes out and task type
			// 6 is cancelled.
			holder.cancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!ShareUtil.isFastDoubleClick()) {
						activity.sendCancelNotice(task.taskId, "6", "", task.targetId);
						TaskManager.getInstance().cancelTaskType(task.taskId, task.targetId, 6);
					}
				}
			});
		}

	}

	/**
	 * Returns the row for one child, inflating a view only when no recycled one is passed in.
	 */
	public View getView(final ModelTask task, final int groupPosition, final int childPosition, boolean isLastChild,
			View view, ViewGroup parent) {
		FileItemHolder holder = null;
		if (view == null) {

			holder = new FileItemHolder();
			view = View.inflate(activity.getApplicationContext(), R.layout.view_sendfile_item, null);
			holder.root = (LinearLayout) view.findViewById(R.id.root);
			holder.icon = (ImageView) view.findViewById(R.id.icon);
			holder.topDivider = (ImageView) view.findViewById(R.id.topDivider);
			holder.name = (TextView) view.findViewById(R.id.name);
			holder.size = (TextView) view.findViewById(R.id.size);
			holder.progress = (ProgressBar) view.findViewById(R.id.progress);
			holder.error = (TextView) view.findViewById(R.id.error);
			holder.cancel = (Button) view.findViewById(R.id.cancel);
			holder.operate = (Button) view.findViewById(R.id.operate);
			holder.progress.setMax(1000);
			holder.progress.setProgress(0);
			view.setTag(holder);
		} else {
			Logger.logError("tag", "view!=null");
			holder = (FileItemHolder) view.getTag();
		}
		holder.taskId = "";
		holder.targetId = "";
		holder.groupPosition = groupPosition;
		holder.childPosition = childPosition;
		// A group with a single child type gets the standalone background without a divider;
		// otherwise a divider plus a bottom or center background.
		if (adapter.getFileTypeCount(groupPosition) == 1) {
			holder.topDivider.setVisibility(View.INVISIBLE);
			holder.root.setBackgroundResource(R.drawable.item_bg);
		} else {
			holder.topDivider.setVisibility(View.VISIBLE);
			if (isLastChild) {
				holder.root.setBackgroundResource(R.drawable.item_bg_bottom);
			} else {
				holder.root.setBackgroundResource(R.drawable.item_bg_center);
			}
			// Padding is cleared after the background is set, because a background drawable can
			// bring its own padding.
			holder.root.setPadding(0, 0, 0, 0);
		}
		holder.categoryList = (ModelCategoryList) adapter.getChild(groupPosition, childPosition);
		holder.taskId = task.taskId;
		holder.targetId = task.targetId;
		holder.totalSize = holder.categoryList.getTypeTaskSize();
		holder.size.setText(ShareUtil.formatSize(holder.totalSize));
		// Every sub-task is registered with the same holder handler, so one row receives updates
		// for all its items.
		for (ModelCategoryItem item : holder.categoryList.dataList) {
			FileSocketServer.getInstance().registerTaskHandler(holder.taskId, item.subTaskId, holder.targetId,
					holder.handler);
		}
		holder.name.setText(holder.categoryList.dataList.size() + "个联系人");
		// The icon follows the first file of the first item; an empty item or file list would
		// throw here.
		String path2 = holder.categoryList.dataList.get(0).fileList.get(0).url;
		int fileType2 = adapter.getGroupType2(groupPosition, childPosition);
		bindFileIcon(holder.icon, fileType2, path2);
		bindStatus(task, holder);
		return view;
	}

	public void bindFileIcon(ImageView icon, int fileType, String path) {
		if (fileType == 1) {
			// map the file's category to the icon type used below
			int category = FileCategory.getCategory(path);
			// Each of these categories calls this method again with the matching icon type, for
			// example category 3 becomes type 2; other categories get a generic icon from
			// FileCategory.
			if (category == 3) {
				bindFileIcon(icon, 2, path);
			} else if (category == 5) {
				bindFileIcon(icon, 3, path);
			} else if (category == 6) {
				bindFileIcon(icon, 5, path);
			} else if (category == 4) {
				bindFileIcon(icon, 4, path);
			} else if (category == 10) {
				bindFileIcon(icon, 6, path);
			} else {
				// The generic icon fills the view and has its background removed.
				icon.setScaleType(ImageView.ScaleType.FIT_XY);
				icon.setBackgroundResource(0);
				icon.setImageResource(FileCategory.getIconRes(category, path));
			}

		} else if (fileType == 2) {
			// Each typed branch first shows a placeholder on a colored background and then asks
			// for a thumbnail that may replace it.
			applyIconStyle(icon, ImageView.ScaleType.CENTER, R.drawable.choice_app, R.drawable.bg_shape_file_app);
			loadThumbnail(icon, 2, path, 0);
		} else if (fileType == 3) {
			applyIconStyle(icon, ImageView.ScaleType.CENTER, R.drawable.choice_picture,
					R.drawable.bg_shape_file_picture);
			// Pictures request a 100 by 100 thumbnail, while the other types pass 0.
			loadThumbnail(icon, 3, path, 100);
		} else if (fileType == 4) {
			applyIconStyle(icon, ImageView.ScaleType.CENTER, R.drawable.choice_music, R.drawable.bg_shape_file_music);
			loadThumbnail(icon, 4, path, 0);
		} else if (fileType == 5) {
			applyIconStyle(icon, ImageView.ScaleType.CENTER, R.drawable.choice_video, R.drawable.bg_shape_file_video);
			loadThumbnail(icon, 5, path, 0);
		} else if (fileType == 6) {
			applyIconStyle(icon, ImageView.ScaleType.CENTER, R.drawable.choice_contact,
					R.drawable.bg_shape_file_contact);
		}
	}

	private void applyIconStyle(ImageView icon, ImageView.ScaleType scaleType, int iconRes, int bgRes) {
		icon.setScaleType(scaleType);
		icon.setImageResource(iconRes);
		icon.setBackgroundResource(bgRes);
	}

	/**
	 * Builds an ImageRequest with url and path both set to the given path and width and height
	 * equal to size, then loads it into the icon.
	 */
	private void loadThumbnail(final ImageView icon, int type, String url, int size) {
		ImageRequest req = new ImageRequest();
		ImageLoader imgLoader = ImageLoader.getInstance();
		req.sourceType = 1;
		req.type = type;
		req.url = url;
		req.path = url;
		req.height = size;
		req.width = size;
		imgLoader.load(req, icon, new ImageLoadListener() {
			@Override
			public void onLoadComplete(ImageRequest request, View view, Bitmap bitmap) {
				// Only a non-null bitmap replaces the placeholder; cancelled and failed loads
				// leave the placeholder in place.
				if (bitmap != null) {
					icon.setScaleType(ImageView.ScaleType.FIT_XY);
					icon.setImageBitmap(bitmap);
					icon.setBackgroundResource(0);
				}

			}

			@Override
			public void onLoadCancelled(ImageRequest request, View view) {
			}

			@Override
			public void onLoadStart(ImageRequest request, View view) {
			}

			@Override
			public void onLoadFailed(ImageRequest request, View view, ImageLoadError error) {
			}
		});
	}
}
