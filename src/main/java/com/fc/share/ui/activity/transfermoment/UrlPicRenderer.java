/*
 * Draws a row of up to four picture cells from local file paths, using the same layouts as the
 * four-picture row. getView builds or reuses the row and fills each visible cell from the
 * adapter's four-slot array. bindItem registers the cell's Handler with FileSocketServer, loads
 * the thumbnail straight from the file path and sets the overlay from the stored status. Matching
 * messages with what 12 update the activity, redraw the cell and refresh the transfer
 * notification.
 */
package com.fc.share.ui.activity.transfermoment;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RelativeLayout;

import com.fc.share.data.AppState;
import com.fc.share.data.image.ImageLoadError;
import com.fc.share.data.image.ImageLoadListener;
import com.fc.share.data.image.ImageLoader;
import com.fc.share.data.image.ImageRequest;
import com.fc.share.data.model.ModelCategoryItem;
import com.fc.share.data.model.ModelTask;
import com.fc.share.filetransfer.FileSocketServer;
import com.fc.share.ui.model.ShareHistory;
import com.fc.share.util.ShareUtil;
import com.feiniaokc.fc.R;

import java.io.File;

public class UrlPicRenderer {

	/**
	 * Cell width and height in pixels, and the overlay's full height at zero progress.
	 */
	public int itemWidth;
	private TransferDoorActivity activity;
	private TransferMomentAdapter adapter;

	public UrlPicRenderer(TransferMomentAdapter adapter,
			TransferDoorActivity activity) {
		this.activity = activity;
		this.adapter = adapter;
		// Cell width: AppState.screenWidth minus 49dp, divided by 4. For example, (1080 - 147) / 4 =
		// 233.
		itemWidth = (AppState.screenWidth - ShareUtil.dpToPx(activity, 49.0F)) / 4;
	}

	private void bindItem(final int picPosition, final ModelTask task,
			final UrlPicItemHolder holder) {
		// Registers on every bind, including rebinds of a reused cell with new ids.
		FileSocketServer.getInstance().registerTaskHandler(holder.taskId,
				holder.subTaskId, holder.targetId, holder.handler);
		loadThumbnail(holder.picView, holder.item.fileList.get(0).url);
		// The url is a local file path; a tap opens the gallery only while that file exists.
		File file = new File(holder.item.fileList.get(0).url);
		if (file.exists()) {
			holder.picView.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					adapter.openGallery(task, picPosition, holder.position);
				}
			});
		} else {
			holder.picView.setOnClickListener(null);
		}

		// 0/1: waiting or loading, 2: finished, 3/4: failed
		switch (holder.item.getStatus()) {
		case 0:
		case 1:
			if (holder.progressView.getVisibility() != View.VISIBLE) {
				holder.progressView.setVisibility(View.VISIBLE);
			}
			holder.updateProgressHeight(0);
			holder.errorView.setVisibility(View.INVISIBLE);
			break;
		case 2:
			holder.progressView.setVisibility(View.INVISIBLE);
			holder.errorView.setVisibility(View.INVISIBLE);
			break;
		case 3:
		case 4:
			holder.progressView.setVisibility(View.INVISIBLE);
			holder.errorView.setVisibility(View.VISIBLE);
			break;
		}

	}

	private void loadThumbnail(ImageView view, final String url) {
		final ImageView fImageView = view;
		// A third of the usable width, e.g. (1080 - 147) / 3 = 311, larger than the cell.
		int thumeSize = (AppState.screenWidth - ShareUtil.dpToPx(activity, 49.0F)) / 3;
		// The placeholder shows until a non-null bitmap arrives, and it hides the previous item's
		// picture on a reused view.
		fImageView.setScaleType(ScaleType.CENTER);
		fImageView.setImageResource(R.drawable.choice_picture);
		fImageView.setBackgroundColor(activity.getResources().getColor(
				R.color.file_picture));
		ImageRequest request = new ImageRequest();
		// Loads from cachePath alone. No server address or save path is set.
		request.sourceType = 1;
		request.type = 3;
		request.cacheKey = url;
		request.cachePath = url;
		request.width = thumeSize;
		request.height = thumeSize;
		ImageLoader.getInstance()
				.load(request, fImageView,
						new ImageLoadListener() {

							@Override
							public void onLoadStart(ImageRequest request,
									View view) {
							}

							@Override
							public void onLoadFailed(ImageRequest request,
									View view, ImageLoadError error) {
							}

							@Override
							public void onLoadComplete(ImageRequest request,
									View view, Bitmap bmp) {
								if (bmp != null) {
									fImageView
											.setScaleType(ScaleType.CENTER_CROP);
									fImageView.setImageBitmap(bmp);
									fImageView.setBackgroundResource(0);
								}
							}

							@Override
							public void onLoadCancelled(ImageRequest request,
									View view) {
							}
						});
	}

	public View getView(ModelTask task, int groupPosition, int childPosition,
			boolean isLastChild, View view, ViewGroup parent) {

		UrlPicGroupHolder holder = null;

		if (view == null) {

			holder = new UrlPicGroupHolder();
			view = View.inflate(activity.getApplicationContext(),
					R.layout.view_fourpic, null);
			holder.root = (RelativeLayout) view.findViewById(R.id.root);
			holder.container = (LinearLayout) view.findViewById(R.id.LL);
			holder.holders = new UrlPicItemHolder[4];
			// Width 0 with weight 1 splits the row into four equal cells, each itemWidth tall.
			LayoutParams layoutParams = new LayoutParams(0, itemWidth, 1);

			for (int i = 0; i < 4; i++) {
				holder.holders[i] = new UrlPicItemHolder();
				View childView = View.inflate(activity.getApplicationContext(),
						R.layout.view_sendfile_item_pic, null);
				holder.container.addView(childView, layoutParams);
				holder.holders[i].picView = (ImageView) childView
						.findViewById(R.id.pic);
				holder.holders[i].progressView = (ImageView) childView
						.findViewById(R.id.pro);
				holder.holders[i].errorView = (ImageView) childView
						.findViewById(R.id.error);
				childView.setTag(holder.holders[i]);
				// The empty listener makes the cell take taps that miss picView, so they do not
				// reach the row.
				childView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
					}
				});
			}
			view.setTag(holder);
		} else {
			holder = (UrlPicGroupHolder) view.getTag();
		}
		holder.groupPosition = childPosition;
		// Clearing the ids stops empty cells from matching messages for the items they showed
		// before.
		for (int i = 0; i < 4; i++) {
			if (holder.holders[i] != null) {
				holder.holders[i].taskId = "";
				holder.holders[i].subTaskId = "";
				holder.holders[i].targetId = "";
			}
		}
		adapter.setItemPadding(task, holder.container, holder.root,
				groupPosition, childPosition, isLastChild);
		ModelCategoryItem[] items = (ModelCategoryItem[]) adapter.getChild(
				groupPosition, childPosition);
		int pic_position = task.getChildPositionInPicType(childPosition);
		for (int i = 0; i < 4; i++) {
			View childView = holder.container.getChildAt(i);
			holder.holders[i].position = i;
			if (items[i] != null) {
				childView.setVisibility(View.VISIBLE);
				// The tag holds the same holder that was stored for this cell when it was
				// inflated.
				holder.holders[i] = (UrlPicItemHolder) childView.getTag();
				holder.holders[i].item = items[i];
				holder.holders[i].totalSize = items[i].getTotalSize();
				holder.holders[i].taskId = task.taskId;
				holder.holders[i].subTaskId = items[i].subTaskId;
				holder.holders[i].targetId = task.targetId;
				bindItem(pic_position, task, holder.holders[i]);
			} else {
				// INVISIBLE keeps the slot's width, so the filled cells do not stretch.
				childView.setVisibility(View.INVISIBLE);
			}
		}
		return view;
	}

	class UrlPicGroupHolder {
		public int groupPosition;
		public RelativeLayout root;
		public LinearLayout container;
		public UrlPicItemHolder[] holders;
	}

	class UrlPicItemHolder {
		public int position;
		private ImageView picView;
		private ImageView progressView;
		private ImageView errorView;
		public long totalSize;
		public String taskId;
		public String subTaskId;
		public String targetId;
		private ModelCategoryItem item;
		/**
		 * Bound to the thread that creates the holder, so its updates run where the views were
		 * built.
		 */
		public Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 12:
					ShareHistory history = (ShareHistory) msg.obj;
					// Joins the three message fields and the three ids and compares them, e.g.
					// "t1s1x1" against "t1s1x1".
					if ((history.name + history.path + history.note).equals(taskId
							+ subTaskId + targetId)) {

						activity.updateProgress(history.name + history.note, history.path,
								history.height, 3,
								history.time);

						updateProgress(history.path, history.height, history.time);

					}
					break;

				default:
					break;
				}
			};
		};

		/**
		 * Overlay height falls as progress rises on a 0 to 1000 scale: itemWidth 233 at progress
		 * 500 gives 233 - 116 = 117.
		 */
		private void updateProgressHeight(int progress) {
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) this.progressView
					.getLayoutParams();
			params.height = itemWidth
					- (int) (itemWidth * progress * 1.0 / 1000);
			this.progressView.setLayoutParams(params);
		}

		/**
		 * Only a time equal to subTaskId is handled. height chooses progress (1), end (2) or
		 * failure (3, 4); status is the count checked against totalSize.
		 */
		public void updateProgress(String time, int height, long status) {
			
			if (time.equals(subTaskId)) {
				switch (height) {
				case 1:
					// Example: 512 of 2048 gives 250. A totalSize of 0 gives 0.
					int processWidth = this.totalSize > 0 ? (int) (status * 1000 / this.totalSize) : 0;
					updateProgressHeight(processWidth);
					this.progressView.setVisibility(View.VISIBLE);
					this.errorView.setVisibility(View.INVISIBLE);
					break;
				case 2:
					// Success needs status equal to totalSize; a short count shows the error mark.
					if (status == totalSize) {
						this.progressView.setVisibility(View.INVISIBLE);
						this.errorView.setVisibility(View.INVISIBLE);
					} else {
						this.progressView.setVisibility(View.INVISIBLE);
						this.errorView.setVisibility(View.VISIBLE);
					}
					break;
				case 3:
				case 4:
					this.progressView.setVisibility(View.INVISIBLE);
					this.errorView.setVisibility(View.VISIBLE);
					break;
				}
				
				// Runs after every matching message, whatever its height, so the notification
				// keeps up with each change.
				activity.updateTransferNotification();
			}
		}
	}
}
