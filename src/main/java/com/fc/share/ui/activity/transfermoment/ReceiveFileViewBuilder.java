/*
 * Builds and refreshes the list row for one received file or folder in a transfer group, and keeps
 * that row in step with live progress. getView inflates a row or reuses a recycled one, keeps a
 * ReceiveFileViewHolder in the view's tag, binds it to the adapter's child item and the task's
 * ids, and registers the holder's Handler with FileSocketServer. It then picks an icon and calls
 * updateStatus to draw the status stored in the item. After that, progress messages reach the
 * holder's Handler, which passes the matching ones to the activity and to the holder's
 * updateProgress.
 */
package com.fc.share.ui.activity.transfermoment;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fc.share.cache.TaskManager;
import com.fc.share.data.TaskRecordDao;
import com.fc.share.data.image.ImageLoadError;
import com.fc.share.data.image.ImageLoadListener;
import com.fc.share.data.image.ImageLoader;
import com.fc.share.data.image.ImageRequest;
import com.fc.share.data.model.ModelCategoryItem;
import com.fc.share.data.model.ModelTask;
import com.fc.share.filetransfer.FileSocketServer;
import com.fc.share.ui.activity.choicefile.FileCategory;
import com.fc.share.ui.model.ShareHistory;
import com.fc.share.util.ShareUtil;
import com.feiniaokc.fc.R;

public class ReceiveFileViewBuilder {
	
	/**
	 * Caches a row's child views and the ids and item the row is bound to. Each inflated row has
	 * one holder, which is rebound rather than replaced when the row is recycled.
	 */
	class ReceiveFileViewHolder {
        public LinearLayout root;
		public ImageView icon;
        public ImageView topDivider;
		public TextView name;
		public TextView sizeView;
		public TextView errorView;
		public ProgressBar progressBar;
		public ModelCategoryItem item;
		public long totalSize;
		public Button cancelButton;
		public Button operateButton;
		public String taskId;
		public String subTaskId;
		public String targetId;
		public int position;
		public int childPosition;

		/**
		 * Built with the no-argument constructor, so it runs on the looper of the thread that
		 * creates the holder. For message 12, the name, path and note of the ShareHistory are
		 * joined and must equal this holder's taskId, subTaskId and targetId joined. For example,
		 * "t1", "s2" and "d3" both give "t1s2d3". A recycled row therefore ignores updates for the
		 * file it showed before.
		 */
		public Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 12: // progress update of a sub task
					ShareHistory record = (ShareHistory)msg.obj;
                    String value = record.name + record.path + record.note;
                    String key = taskId + subTaskId + targetId;
					if (value.equals(key)) {
						// The activity receives the task and target ids joined, with path as sub
						// task id, height as status and time as progress. The holder's own
						// updateProgress gets the same three values.
						activity.updateProgress(record.name + record.note, record.path,
                                record.height, adapter.getCategoryForPosition(position, childPosition), record.time);
						updateProgress(record.path, record.height, record.time);
					}
					break;
				}
			}
		};

        /**
         *
         * @param subTaskId 子任务id
         * @param status    子任务状态
         * @param progress  进度
         */
		public void updateProgress(String subTaskId, int status, long progress) {
			// Any id other than the bound item's sub task id is ignored. Status 1 scales progress
			// into the bar's 0–1000 range: 250 of 1000 bytes gives 250, and 1500 of 1000 gives
			// 1500, which is clamped to 1000 with progress capped at totalSize.
			if (!subTaskId.equals(this.item.subTaskId)) {
				return;
			}
			// Stays at 1000, a full bar, when totalSize is 0, which also avoids dividing by zero.
			int per = 1000;
			switch (status) {
			case 1: // running
				if (totalSize != 0L) 
					per= (int)((progress*1000)/totalSize);
				if (per > 1000) {
					per = 1000;
					progress = totalSize;
				}
				// Stored in the item so that updateStatus redraws the same fraction when the row
				// is rebound.
				item.setProgress(progress);
                progressBar.setVisibility(View.VISIBLE);
                progressBar.setProgress(per);
				sizeView.setText(ShareUtil.formatSize(progress)+"/"+ShareUtil.formatSize(totalSize));				
				activity.updateTransferNotification();
				// Returns early so the cancel button and the bar stay visible while the transfer
				// runs.
				return;
			case 2: // finished
				sizeView.setText(ShareUtil.formatSize(totalSize));
				errorView.setVisibility(View.INVISIBLE);
				break;
			case 3: // cancelled
				sizeView.setText(ShareUtil.formatSize(totalSize));
				errorView.setVisibility(View.VISIBLE);
				errorView.setText("已取消");
				break;
			case 4: // interrupted
				sizeView.setText(ShareUtil.formatSize(totalSize));
				errorView.setVisibility(View.VISIBLE);
                errorView.setText("传输中断");
				break;
			default:
				activity.updateTransferNotification();
				return;
			}
			// Reached only by statuses 2, 3 and 4. Each of them hides the bar and both buttons.
			cancelButton.setVisibility(View.INVISIBLE);
			progressBar.setVisibility(View.INVISIBLE);
			operateButton.setVisibility(View.INVISIBLE);
			activity.updateTransferNotification();
		}
	};

	private TransferDoorActivity activity;
	private TransferMomentAdapter adapter;

	public ReceiveFileViewBuilder(TransferMomentAdapter adapter, TransferDoorActivity activity) {
		this.activity = activity;
		this.adapter = adapter;
	}

	/**
	 * Clearing the background removes any coloured tile that setIconStyle left on a recycled row.
	 */
	private void setFolderIcon(ImageView icon) {
        icon.setScaleType(ImageView.ScaleType.FIT_XY);
        icon.setImageResource(R.drawable.file_icon_dir);
        icon.setBackgroundResource(0);
	}

	/**
	 * Loads asynchronously through the shared ImageLoader. The caller's placeholder stays unless a
	 * non-null bitmap arrives, which then replaces it, stretched, with the background cleared.
	 * defRes is used as both width and height: 100 for pictures and 0 for the other types.
	 */
	private void loadThumbnail(final ImageView icon, int fileType, String url, final int defRes) {
		ImageRequest request = new ImageRequest();
		request.sourceType = 1;
		request.type = fileType;
		request.url = url;
		request.path = url;
		request.width = defRes;
		request.height = defRes;
		ImageLoader.getInstance().load(request, icon, new ImageLoadListener() {
			@Override
			public void onLoadStart(ImageRequest request, View v) {
			}

			@Override
			public void onLoadFailed(ImageRequest request, View v, ImageLoadError error) {
			}

			@Override
			public void onLoadComplete(ImageRequest request, View v, Bitmap bmp) {
				if (bmp != null) {
				    icon.setScaleType(ImageView.ScaleType.FIT_XY);
				    icon.setImageBitmap(bmp);
                    icon.setBackgroundResource(0);
				}
			}

			@Override
			public void onLoadCancelled(ImageRequest request, View v) {
			}
		});
	}
	
	private void setIconStyle(ImageView icon, ImageView.ScaleType scaleType, int id1, int id2) {
		icon.setScaleType(scaleType);
		icon.setImageResource(id1);
		icon.setBackgroundResource(id2);
	}
	
	/**
	 * Draws the status stored in the item, while updateProgress reacts to live messages. Statuses
	 * 0 and 1 show the bar and a cancel button, and 2 to 4 hide them. An unknown status returns
	 * without touching any view.
	 */
	private void updateStatus(final ModelTask taskInfo, final ReceiveFileViewHolder holder) {
		int status = holder.item.getStatus();
		switch (status) {
		case 0:
		case 1:
			holder.progressBar.setVisibility(View.VISIBLE);
			// A zero size cannot reach this branch with status 0 or 1, because getView has already
			// marked empty files as finished.
			if (holder.totalSize > 0L) {
				long progress = holder.item.getProgress();
				int per = (int) ((progress * 1000) / holder.totalSize);
				holder.progressBar.setProgress(per);
				holder.sizeView.setText(ShareUtil.formatSize(holder.item.getProgress())
						+ "/" + ShareUtil.formatSize(holder.totalSize));
			} else {
				holder.progressBar.setProgress(0);
			}
            holder.errorView.setVisibility(View.INVISIBLE);
            holder.operateButton.setVisibility(View.INVISIBLE);
			holder.cancelButton.setVisibility(View.VISIBLE);
            // The listener is set again on every bind so that it captures the current holder and
            // taskInfo. A tap calls sendCancelNotice on the activity first and then cancelSubTask.
            // A fast double tap does nothing.
            holder.cancelButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (!ShareUtil.isFastDoubleClick()) {
						activity.sendCancelNotice(taskInfo.taskId, "", holder.item.subTaskId, taskInfo.targetId);
						TaskManager.getInstance().cancelSubTask(taskInfo.taskId, taskInfo.targetId, holder.item.subTaskId);
					}
				}
			});
			break;
		case 4:
            holder.cancelButton.setVisibility(View.INVISIBLE);
            holder.progressBar.setVisibility(View.INVISIBLE);
            holder.errorView.setVisibility(View.VISIBLE);
            holder.errorView.setText("传输中断");
			break;
		case 2:
            holder.cancelButton.setVisibility(View.INVISIBLE);
            holder.progressBar.setVisibility(View.INVISIBLE);
            holder.errorView.setVisibility(View.INVISIBLE);
			break;
		case 3:
			holder.errorView.setVisibility(View.VISIBLE);
			holder.errorView.setText("已取消");
			holder.cancelButton.setVisibility(View.INVISIBLE);
            holder.progressBar.setVisibility(View.INVISIBLE);
			break;
		default:
			return;
		}
		holder.operateButton.setVisibility(View.INVISIBLE);
	}

	/**
	 * A null convertView is inflated and gets a new holder in its tag; otherwise the holder in the
	 * tag is reused. The bar maximum of 1000 matches the per-mille values computed in both update
	 * paths.
	 */
	public View getView(final ModelTask taskInfo, int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		ReceiveFileViewHolder holder;
		if (convertView == null) {
			holder = new ReceiveFileViewHolder();
			convertView = View.inflate(activity.getApplicationContext(), R.layout.view_sendfile_item, null);
            holder.root = (LinearLayout) convertView.findViewById(R.id.root);
			holder.icon = (ImageView) convertView.findViewById(R.id.icon);
			holder.topDivider = (ImageView) convertView.findViewById(R.id.topDivider);
			holder.name = (TextView) convertView.findViewById(R.id.name);
			holder.sizeView = (TextView) convertView.findViewById(R.id.size);
			holder.progressBar = (ProgressBar) convertView.findViewById(R.id.progress);
			holder.errorView = (TextView) convertView.findViewById(R.id.error);
			holder.cancelButton = (Button) convertView.findViewById(R.id.cancel);
			holder.operateButton = (Button) convertView.findViewById(R.id.operate);
			holder.progressBar.setMax(1000);
			holder.progressBar.setProgress(0);
			convertView.setTag(holder);
		} else {
			holder = (ReceiveFileViewHolder) convertView.getTag();
		}
		holder.subTaskId = "";
		holder.taskId = "";
		holder.targetId = "";
        // Hides the top divider only for the first child of a group whose getFileTypeCount is 1.
        if (adapter.getFileTypeCount(groupPosition) == 1 && childPosition == 0) {
            holder.topDivider.setVisibility(View.INVISIBLE);
        } else {
            holder.topDivider.setVisibility(View.VISIBLE);
        }
        adapter.setItemBackground(holder.root, groupPosition, childPosition, isLastChild);
        holder.position = groupPosition;
        holder.childPosition = childPosition;
		holder.item = (ModelCategoryItem)adapter.getChild(groupPosition, childPosition);
		holder.subTaskId = holder.item.subTaskId;
		holder.taskId = taskInfo.taskId;
		holder.targetId = taskInfo.targetId;
		holder.totalSize = holder.item.getTotalSize();
		holder.item.setTotalsize(holder.totalSize);
		// an empty file counts as finished right away
		if (holder.totalSize == 0L) {
			holder.item.setStatus(2);
			// saveFlag makes the database write happen once per item, even though getView runs
			// again on every scroll or refresh.
			if (!holder.item.isSaveFlag()) {
				TaskRecordDao.getInstance().updateSubTaskStatus(taskInfo.taskId, taskInfo.targetId,
						holder.item.subTaskId, 2, "");
				holder.item.setSaveFlag(true);
			}
		}

		holder.sizeView.setText(ShareUtil.formatSize(holder.totalSize));
		// Registers this holder's handler under the ids just bound. The handler's own key check
		// drops messages for any other sub task.
		FileSocketServer.getInstance().registerTaskHandler(holder.taskId, holder.subTaskId, holder.targetId, holder.handler);
		// A non-empty folderPath makes the row a folder. Otherwise fileList must hold at least one
		// entry, whose first element supplies the name and the path used for the icon.
		if (!TextUtils.isEmpty(holder.item.folderPath)) {
			setFolderIcon(holder.icon);
			holder.name.setText(ShareUtil.getFileName(holder.item.folderPath));
		} else {
			String name = holder.item.fileList.get(0).name;
			holder.name.setText(name);
			String url = holder.item.fileList.get(0).url;
            bindIcon(holder.icon, adapter.getGroupType2(groupPosition, childPosition), url);
		}
        // Runs last so that it sees the status 2 that may have been set above for empty files.
        updateStatus(taskInfo, holder);
		return convertView;
	}

    /**
     * For fileType 1 the category is mapped to a concrete type and bindIcon recurses once: 3 to 2,
     * 5 to 3, 6 to 5 and 4 to 4. Category 10 gets the contact tile, and any other category gets a
     * static icon. Types 2 to 5 set a placeholder and then request a thumbnail. Any other type
     * leaves the icon as it was.
     */
    public void bindIcon(ImageView imageView, int fileType, String savePath) {
        if (fileType == 1) {
            // map the file category to the file type used for the icon
            int cate = FileCategory.getCategory(savePath);
            if (cate == 3) {
                bindIcon(imageView, 2, savePath);
            } else if (cate == 5) {
                bindIcon(imageView, 3, savePath);
            } else if (cate == 6) {
                bindIcon(imageView, 5, savePath);
            } else if (cate == 4) {
                bindIcon(imageView, 4, savePath);
            } else if (cate == 10) {
                setIconStyle(imageView, ImageView.ScaleType.CENTER, R.drawable.choice_contact, R.drawable.bg_shape_file_contact);
            } else {
                imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                imageView.setBackgroundResource(0);
                imageView.setImageResource(FileCategory.getIconRes(cate, savePath));
            }
        } else {
            switch (fileType) {
                case 2:
                    setIconStyle(imageView, ImageView.ScaleType.CENTER, R.drawable.choice_app, R.drawable.bg_shape_file_app);
                    loadThumbnail(imageView, 2, savePath, 0);
                    break;
                case 3:
                    setIconStyle(imageView, ImageView.ScaleType.CENTER, R.drawable.choice_picture, R.drawable.bg_shape_file_picture);
                    loadThumbnail(imageView, 3, savePath, 100);
                    break;
                case 5:
                    setIconStyle(imageView, ImageView.ScaleType.CENTER, R.drawable.choice_video, R.drawable.bg_shape_file_video);
                    loadThumbnail(imageView, 5, savePath, 0);
                    break;
                case 4:
                    setIconStyle(imageView, ImageView.ScaleType.CENTER, R.drawable.choice_music, R.drawable.bg_shape_file_music);
                    loadThumbnail(imageView, 4, savePath, 0);
                    break;
            }
        }
    }

}
