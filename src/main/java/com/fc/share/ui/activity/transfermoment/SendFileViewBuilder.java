/*
 * Builds and refreshes the list row for one file or folder of a transfer task, and attaches the
 * row to ReceiveFileClient for live updates. getView inflates a row or reuses a recycled one,
 * binds a SendFileViewHolder to the adapter's child item, and hands the holder's Handler to the
 * ReceiveTask found for the task and target. It then chooses an icon and thumbnail and finally
 * calls updateStatus for the stored status. Progress messages reach the Handler, which forwards
 * the matching ones to the activity and to updateProgress. On finish, both paths show an operate
 * button. For folders it opens FileDataActivity; for single files the adapter binds the action.
 */
package com.fc.share.ui.activity.transfermoment;

import android.graphics.Bitmap;
import android.os.Bundle;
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
import com.fc.share.data.image.ImageLoadError;
import com.fc.share.data.image.ImageLoadListener;
import com.fc.share.data.image.ImageLoader;
import com.fc.share.data.image.ImageRequest;
import com.fc.share.data.model.ModeFileInfor;
import com.fc.share.data.model.ModelCategoryItem;
import com.fc.share.data.model.ModelTask;
import com.fc.share.download.ReceiveFileClient;
import com.fc.share.download.ReceiveTask;
import com.fc.share.ui.activity.choicefile.FileCategory;
import com.fc.share.ui.activity.transferrecord.FileDataActivity;
import com.fc.share.ui.model.ShareHistory;
import com.fc.share.util.ActivityUtil;
import com.fc.share.util.Logger;
import com.fc.share.util.ShareUtil;
import com.feiniaokc.fc.R;

public class SendFileViewBuilder {
	
	/**
	 * Besides the views and bound ids, keeps fileType, which the operate button needs once the
	 * file finishes.
	 */
	class SendFileViewHolder {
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
        public int fileType;

		/**
		 * Joins name, path and note and requires them to equal taskId, subTaskId and targetId
		 * joined. For example, "t1", "s2" and "d3" give "t1s2d3". Updates for a sub task that this
		 * recycled row no longer shows are dropped.
		 */
		public Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
		        case 12: // progress update of a sub task
		        	ShareHistory record = (ShareHistory)msg.obj;
		        	String value = record.name + record.path + record.note;
		        	String key = taskId + subTaskId + targetId;
		        	if (value.equals(key)) {
        	        	activity.updateProgress(record.name + record.note,
        	        		record.path, record.height, adapter.getCategoryForPosition(position, childPosition), record.time);
        	        	updateProgress(record.path, record.height, record.time);
		        	}
		            break;
				}
			}
		};
		
		/**
		 * savePath carries a sub task id, and the method returns unless it equals the bound
		 * item's. Status 1 scales progress into 0–1000: 300 of 1200 bytes gives 250, and values
		 * above 1000 are clamped with progress capped at totalSize. An unknown status changes
		 * nothing, and no path here refreshes the transfer notification.
		 */
		public void updateProgress(String savePath, int status, long progress) {
			if (!savePath.equals(item.subTaskId)) {
				return;
			}
			switch (status) {
			case 1: // running
				progressBar.setVisibility(View.VISIBLE);
				// Stays at 1000, a full bar, when totalSize is 0, which avoids dividing by zero.
				int per = 1000;
				if (totalSize != 0L) 
					per= (int)((progress*1000)/totalSize);
				if (per > 1000) {
					per = 1000;
					progress = totalSize;
				}
				progressBar.setProgress(per);
				// Stored so that a later rebind through updateStatus redraws the same progress.
				item.setProgress(progress);
				
				sizeView.setText(ShareUtil.formatSize(progress) + "/" + ShareUtil.formatSize(totalSize));
				break;
			case 2: // finished
				Logger.logError("tag", "receive finish pro=="+progress+", total=="+totalSize);
				sizeView.setText(ShareUtil.formatSize(totalSize));
				errorView.setVisibility(View.INVISIBLE);
				cancelButton.setVisibility(View.INVISIBLE);
				progressBar.setVisibility(View.INVISIBLE);
				operateButton.setVisibility(View.VISIBLE);
				// The open action reads the name text and the item's save directory at tap time,
				// not at bind time.
				if (!TextUtils.isEmpty(item.folderPath)) {
					operateButton.setText(R.string.operate_open);
					operateButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
		        			Bundle b = new Bundle();
		        			b.putString("dirName", name.getText().toString());
		        			b.putString("dirPath", item.getSaveDirPath());
		        			ActivityUtil.startActivity(activity, FileDataActivity.class, b);
						}
					});
				} else {
					// A single file gets its action from the adapter, using the first file's saved
					// path and extra together with the holder's fileType.
					adapter.bindActionButton(fileType, operateButton, 
						item.fileList.get(0).getSavePath(), item.fileList.get(0).extra);
				}
				break;
			case 3: // cancelled
				sizeView.setText(ShareUtil.formatSize(totalSize));
				errorView.setVisibility(View.VISIBLE);
				errorView.setText("已取消");
				cancelButton.setVisibility(View.INVISIBLE);
				progressBar.setVisibility(View.INVISIBLE);
				operateButton.setVisibility(View.INVISIBLE);
				break;
			case 4: // interrupted
				sizeView.setText(ShareUtil.formatSize(totalSize));
				errorView.setVisibility(View.VISIBLE);
				errorView.setText("传输中断");
                cancelButton.setVisibility(View.INVISIBLE);
                progressBar.setVisibility(View.INVISIBLE);
                operateButton.setVisibility(View.INVISIBLE);
				break;
			}
		}
	};

	private TransferDoorActivity activity;
	private TransferMomentAdapter adapter;

	public SendFileViewBuilder(TransferMomentAdapter adapter, TransferDoorActivity activity) {
		this.activity = activity;
		this.adapter = adapter;
	}

	/**
	 * The thumbnail cache path is the cache directory plus the MD5 of savePath, so one savePath
	 * always maps to one cache file. Types 2 to 6 set a placeholder tile and then request a
	 * thumbnail. Any other type returns with the icon unchanged.
	 */
	private void setFileIcon(ImageView icon, int fileType, String savePath, String serverIp, ModeFileInfor item) {
		String localPath = ShareUtil.getCacheDir() + "/" + ShareUtil.md5(savePath);
		switch (fileType) {
		case 2:
			setIconStyle(icon, ImageView.ScaleType.CENTER, R.drawable.choice_app, R.drawable.bg_shape_file_app);
			break;
		case 3:
			setIconStyle(icon, ImageView.ScaleType.CENTER, R.drawable.choice_picture, R.drawable.bg_shape_file_picture);
			break;
		case 4:
			setIconStyle(icon, ImageView.ScaleType.CENTER, R.drawable.choice_music, R.drawable.bg_shape_file_music);
			break;
		case 5:
			setIconStyle(icon, ImageView.ScaleType.CENTER, R.drawable.choice_video, R.drawable.bg_shape_file_video);
			break;
		case 6:
			setIconStyle(icon, ImageView.ScaleType.CENTER, R.drawable.choice_contact, R.drawable.bg_shape_file_contact);
			break;
		default:
			return;
		}
		loadThumbnail(icon, fileType, savePath, localPath, serverIp, item);
	}

	/**
	 * thumbNotReq is copied from the file info into the request, and a failed load sets it on that
	 * same info, so every request made for the file after a failure carries the flag. A non-null
	 * bitmap replaces the placeholder, stretched, with the background cleared.
	 */
	private void loadThumbnail(final ImageView icon, int fileType, String savePath, String localPath,
			String serverIp, final ModeFileInfor item) {
		ImageRequest request = new ImageRequest();
		request.sourceType = 3;
		request.url = savePath;
		request.cachePath = localPath;
		request.path = item.getSavePath();
		request.type = fileType;
		request.serverIp = serverIp;
		request.thumbNotReq = item.isThumbNotReq();
		ImageLoader.getInstance().load(request, icon, new ImageLoadListener() {
			@Override
			public void onLoadStart(ImageRequest request, View view) {
			}

			@Override
			public void onLoadFailed(ImageRequest request, View view, ImageLoadError error) {
				item.setThumbNotReq(true);
			}

			@Override
			public void onLoadComplete(ImageRequest request, View view, Bitmap bitmap) {
				if (bitmap != null) {
					icon.setScaleType(ImageView.ScaleType.FIT_XY);
					icon.setImageBitmap(bitmap);
					icon.setBackgroundResource(0);
				}
			}

			@Override
			public void onLoadCancelled(ImageRequest request, View view) {
			}
		});
	}

	private void setIconStyle(ImageView icon, ImageView.ScaleType scaleType, int id1, int id2) {
		icon.setScaleType(scaleType);
		icon.setImageResource(id1);
		icon.setBackgroundResource(id2);
	}

	/**
	 * Folders get the folder icon. Otherwise the category of the first file's url picks the type:
	 * 3 to 2, 5 to 3, 6 to 5, 4 to 4 and 10 to 6. Any other category gets a static icon from
	 * getIconRes and no thumbnail request.
	 */
	private void bindIcon(ImageView icon, ModelCategoryItem item, String serverIp) {
		if (!TextUtils.isEmpty(item.folderPath)) {
			setIconStyle(icon, ImageView.ScaleType.FIT_XY, R.drawable.file_icon_dir, 0);
		} else {
			ModeFileInfor mfi = item.fileList.get(0);
			int cate = FileCategory.getCategory(mfi.url);
			int fileType = 0;
			// map the file category to the file type used for the icon
			if (cate == 3) {
				fileType = 2;
			} else if (cate == 5) {
				fileType = 3;
			} else if (cate == 6) {
				fileType = 5;
			} else if (cate == 4) {
				fileType = 4;
			} else if (cate == 10) {
				fileType = 6;
			} else {
				setIconStyle(icon, ImageView.ScaleType.FIT_XY, FileCategory.getIconRes(cate, mfi.url), 0);
				return;
			}
			setFileIcon(icon, fileType, mfi.url, serverIp, mfi);
		}
	}

	/**
	 * Draws the stored status. Statuses 0 and 1 show the bar and a cancel button, and 2 shows the
	 * operate button. Statuses 3 and 4 show a reason and hide every button. Any other status
	 * leaves the views as the recycled row had them.
	 */
	private void updateStatus(final ModelTask taskInfo, final SendFileViewHolder holder) {
		int status = holder.item.getStatus();
		Logger.logError("tag", "set data ");
		switch (status) {
		case 0:
		case 1:
			holder.progressBar.setVisibility(View.VISIBLE);
			// A zero size draws a full bar and keeps the plain size text that getView already set.
			if (holder.totalSize == 0L) {
				holder.progressBar.setProgress(1000);
			} else {
				long progress = holder.item.getProgress();
				int per = (int) ((progress * 1000) / holder.totalSize);
				holder.progressBar.setProgress(per);
				holder.sizeView.setText(ShareUtil.formatSize(holder.item.getProgress())
						+ "/" + ShareUtil.formatSize(holder.totalSize));
			}
			holder.operateButton.setVisibility(View.INVISIBLE);
            holder.errorView.setVisibility(View.INVISIBLE);
			holder.cancelButton.setVisibility(View.VISIBLE);
            // Set again on every bind so that a tap cancels the sub task now shown, not one from
            // before recycling. The activity is notified before TaskManager cancels, and a fast
            // double tap does nothing.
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
			holder.errorView.setVisibility(View.VISIBLE);
			holder.errorView.setText("传输中断");
			holder.cancelButton.setVisibility(View.INVISIBLE);
            holder.progressBar.setVisibility(View.INVISIBLE);
            holder.operateButton.setVisibility(View.INVISIBLE);
			break;
		case 2:
            holder.cancelButton.setVisibility(View.INVISIBLE);
            holder.progressBar.setVisibility(View.INVISIBLE);
            holder.errorView.setVisibility(View.INVISIBLE);
            holder.operateButton.setVisibility(View.VISIBLE);
			// Makes the same open or action choice as status 2 in updateProgress. holder.name and
			// holder.fileType are already filled, because getView calls this method last.
			if (!TextUtils.isEmpty(holder.item.folderPath)) {
				holder.operateButton.setText(R.string.operate_open);
				holder.operateButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
	        			Bundle b = new Bundle();
	        			b.putString("dirName", holder.name.getText().toString());
	        			b.putString("dirPath", holder.item.getSaveDirPath());
	        			ActivityUtil.startActivity(activity, FileDataActivity.class, b);
					}
				});
			} else {
                adapter.bindActionButton(holder.fileType, holder.operateButton,
                        holder.item.fileList.get(0).getSavePath(), holder.item.fileList.get(0).extra);
			}
			break;
		case 3:
			holder.errorView.setVisibility(View.VISIBLE);
			holder.errorView.setText("已取消");
			holder.cancelButton.setVisibility(View.INVISIBLE);
            holder.progressBar.setVisibility(View.INVISIBLE);
            holder.operateButton.setVisibility(View.INVISIBLE);
			break;
		}

	}

	/**
	 * A null convertView is inflated and gets a new holder in its tag; otherwise the holder in the
	 * tag is reused. The bar maximum of 1000 matches the per-mille progress values.
	 */
	public View getView(final ModelTask taskInfo, int groupPosition, int childPosition, 
			boolean isLastChild, View convertView, ViewGroup parent) {
		SendFileViewHolder holder;
		if (convertView == null) {
			holder = new SendFileViewHolder();
			convertView = View.inflate(activity.getApplicationContext(), R.layout.view_sendfile_item, null);
            holder.root = (LinearLayout) convertView.findViewById(R.id.root);
			holder.topDivider = (ImageView) convertView.findViewById(R.id.topDivider);
			holder.icon = (ImageView) convertView.findViewById(R.id.icon);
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
			holder = (SendFileViewHolder) convertView.getTag();
		}
		holder.subTaskId = "";
		holder.taskId = "";
		holder.targetId = "";
        holder.position = groupPosition;
        holder.childPosition = childPosition;
        // Hides the top divider only for the first child of a group whose getFileTypeCount is 1.
        if (adapter.getFileTypeCount(groupPosition) == 1 && childPosition == 0) {
            holder.topDivider.setVisibility(View.INVISIBLE);
        } else {
            holder.topDivider.setVisibility(View.VISIBLE);
        }
        adapter.setItemBackground(holder.root, groupPosition, childPosition, isLastChild);
		holder.item = (ModelCategoryItem)adapter.getChild(groupPosition, childPosition);
		holder.subTaskId = holder.item.subTaskId;
		holder.taskId = taskInfo.taskId;
		holder.targetId = taskInfo.targetId;
		holder.totalSize = holder.item.getTotalSize();
		holder.item.setTotalsize(holder.totalSize);
		long totalSize = holder.totalSize;
		// Attaches the handler only when ReceiveFileClient holds a task for this task and target.
		// Without one, the row gets no live updates and shows only the stored status.
		ReceiveTask task = ReceiveFileClient.getInstance().getTask(holder.taskId, holder.targetId);
		if (task != null) {
			task.putHandler(holder.taskId, holder.subTaskId, holder.targetId, holder.handler);
		}
		holder.sizeView.setText(ShareUtil.formatSize(holder.totalSize));
		// Type 1 lets bindIcon derive the icon from the category and handles folders. Other types
		// go straight to setFileIcon with the first file, so fileList must not be empty.
		holder.fileType = adapter.getGroupType2(groupPosition, childPosition);
        Logger.logError("tag", "fileType=="+holder.fileType);
        if (holder.fileType == 1) {
			bindIcon(holder.icon, holder.item, taskInfo.serverIp);
            if (!TextUtils.isEmpty(holder.item.folderPath)) {
				holder.name.setText(ShareUtil.getFileName(holder.item.folderPath));
			} else {
				holder.name.setText(holder.item.fileList.get(0).name);
			}
		} else {
            holder.name.setText(holder.item.fileList.get(0).name);
            setFileIcon(holder.icon, holder.fileType, holder.item.fileList.get(0).url, taskInfo.serverIp, holder.item.fileList.get(0));
		}
		// Called last, after the name and fileType are set, because status 2 reads both.
		updateStatus(taskInfo, holder);
		return convertView;
	}
}
