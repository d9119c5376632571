/*
 * Draws one row of an expandable transfer list as up to four square picture cells, each showing a
 * thumbnail, a shrinking progress overlay and an error mark. getView inflates the row once, caches
 * a group holder and four cell holders in view tags, and fills each cell from the four-slot array
 * the adapter returns for the row. bindItem attaches the cell's Handler to the matching
 * ReceiveTask, starts the thumbnail load and sets the overlay from the item's status. Messages
 * with what 12 then reach that Handler and are matched against the cell's task, subtask and target
 * ids. A match is forwarded to the activity and redraws the cell through updateProgress.
 */
package com.fc.share.ui.activity.transfermoment;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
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
import com.fc.share.data.model.ModeFileInfor;
import com.fc.share.data.model.ModelCategoryItem;
import com.fc.share.data.model.ModelTask;
import com.fc.share.download.ReceiveFileClient;
import com.fc.share.download.ReceiveTask;
import com.fc.share.ui.model.ShareHistory;
import com.fc.share.ui.model.ShareResult;
import com.fc.share.util.ShareUtil;
import com.feiniaokc.fc.R;

import java.io.File;

public class FourPicRenderer {

	/**
	 * Cell width in pixels. It is also the cell height, so cells are square, and it is the
	 * overlay's full height when no progress has been made.
	 */
	public int itemWidth;
	private TransferDoorActivity activity;
	private TransferMomentAdapter adapter;

	public FourPicRenderer(TransferMomentAdapter adapter,
			TransferDoorActivity activity) {
		this.activity = activity;
		this.adapter = adapter;
		// Cell width: AppState.screenWidth minus 49dp, split four ways. If dpToPx gives 147, then
		// (1080 - 147) / 4 = 233.
		itemWidth = (AppState.screenWidth - ShareUtil.dpToPx(activity, 49.0F)) / 4;
	}

	/**
	 * Registers the Handler first so progress messages reach this cell, then loads the thumbnail,
	 * sets the tap action and sets the overlay from the stored status.
	 */
	private void bindItem(final int picPosition, final ModelTask task,
			final FourPicItemHolder holder) {
		// When no task matches these ids, no Handler is attached and the cell shows only the state
		// stored on the item.
		ReceiveTask temp = ReceiveFileClient.getInstance().getTask(
				holder.taskId, holder.targetId);
		if (temp != null) {
			temp.putHandler(holder.taskId, holder.subTaskId, holder.targetId,
					holder.handler);
		}
		// Each item needs at least one entry in fileList; get(0) throws on an empty list.
		loadThumbnail(holder.picView, holder.item.fileList.get(0),
				task.serverIp);
		String savePath = holder.item.fileList.get(0).getSavePath();
		// A tap opens the gallery only once the saved file is on disk; otherwise the listener is
		// cleared, so a reused cell does not keep the previous item's action.
		if (!TextUtils.isEmpty(savePath) && new File(savePath).exists()) {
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
			// A progress of 0 gives an overlay as tall as itemWidth, covering the whole cell.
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

	private void loadThumbnail(ImageView view, final ModeFileInfor url,
			String serverIp) {
		// The cache file is named by the md5 of the source url, so every request for the same url
		// maps to the same file under the cache directory.
		String thumbNailUrl = ShareUtil.getCacheDir() + "/"
				+ ShareUtil.md5(url.url);
		final ImageView fImageView = view;
		final ModeFileInfor furl = url;
		// The requested size is a third of the usable width, larger than the quarter-width cell:
		// (1080 - 147) / 3 = 311.
		int thumeSize = (AppState.screenWidth - ShareUtil.dpToPx(activity, 49.0F)) / 3;
		// The placeholder is set before loading, so a reused view never shows the previous item's
		// picture while the new load runs.
		fImageView.setScaleType(ScaleType.CENTER);
		fImageView.setImageResource(R.drawable.choice_picture);
		fImageView.setBackgroundColor(activity.getResources().getColor(
				R.color.file_picture));
		ImageRequest request = new ImageRequest();
		request.sourceType = 3;
		request.type = 3;
		request.url = furl.url;
		request.cacheKey = furl.url;
		request.cachePath = thumbNailUrl;
		request.serverIp = serverIp;
		request.width = thumeSize;
		request.height = thumeSize;
		request.path = furl.getSavePath();
		request.thumbNotReq = furl.isThumbNotReq();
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
								// Marks the file after a failure, so later requests for it carry
								// thumbNotReq set to true.
								furl.setThumbNotReq(true);
							}

							@Override
							public void onLoadComplete(ImageRequest request,
									View view, Bitmap bmp) {
								// A null bitmap leaves the placeholder in place.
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

		FourPicGroupHolder holder = null;

		// The four cells are built only on first inflation; reused rows keep them and their tags.
		if (view == null) {

			holder = new FourPicGroupHolder();
			view = View.inflate(activity.getApplicationContext(),
					R.layout.view_fourpic, null);
			holder.root = (RelativeLayout) view.findViewById(R.id.root);
			holder.container = (LinearLayout) view.findViewById(R.id.LL);
			holder.holders = new FourPicItemHolder[4];
			// Width 0 with weight 1 gives the four cells equal shares of the row; the height is
			// itemWidth.
			LayoutParams layoutParams = new LayoutParams(0, itemWidth, 1);

			for (int i = 0; i < 4; i++) {
				holder.holders[i] = new FourPicItemHolder();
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
				// The empty listener makes the cell clickable, so taps on it outside picView go to
				// the cell and not to the list row.
				childView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
					}
				});
			}

			view.setTag(holder);
		} else {
			holder = (FourPicGroupHolder) view.getTag();
		}
		// Ids are cleared first, so a cell left empty in this row stops matching messages meant
		// for the item it showed before.
		for (int i = 0; i < 4; i++) {
			if (holder.holders[i] != null) {
				holder.holders[i].taskId = "";
				holder.holders[i].subTaskId = "";
				holder.holders[i].targetId = "";
			}
		}
		holder.groupPosition = childPosition;
		adapter.setItemPadding(task, holder.container, holder.root,
				groupPosition, childPosition, isLastChild);
		// Holds four slots; a null slot is drawn as an invisible cell.
		ModelCategoryItem[] items = (ModelCategoryItem[]) adapter.getChild(
				groupPosition, childPosition);
		// Row index within the picture rows; openGallery gets it together with the cell index.
		int pic_position = task.getChildPositionInPicType(childPosition);
		for (int i = 0; i < 4; i++) {
			View childView = holder.container.getChildAt(i);
			holder.holders[i].position = i;
			holder.holders[i].groupPosition = groupPosition;
			holder.holders[i].childPosition = pic_position;
			if (items[i] != null) {
				childView.setVisibility(View.VISIBLE);
				// The tag holds the same holder that was stored for this cell when it was
				// inflated.
				holder.holders[i] = (FourPicItemHolder) childView.getTag();
				holder.holders[i].item = items[i];
				holder.holders[i].totalSize = items[i].getTotalSize();
				holder.holders[i].taskId = task.taskId;
				holder.holders[i].subTaskId = items[i].subTaskId;
				holder.holders[i].targetId = task.targetId;
				holder.holders[i].item.setTotalsize(holder.holders[i].totalSize);
				bindItem(pic_position, task, holder.holders[i]);
			} else {
				// INVISIBLE keeps the cell's space, so the filled cells keep their quarter width.
				childView.setVisibility(View.INVISIBLE);
			}
		}
		return view;
	}

	class FourPicGroupHolder {
		public int groupPosition;
		public RelativeLayout root;
		public LinearLayout container;
		public FourPicItemHolder[] holders;
	}

	class FourPicItemHolder {
		public int position;
		public int groupPosition;
		public int childPosition;
		private ImageView picView;
		private ImageView progressView;
		private ImageView errorView;
		public long totalSize;
		public String taskId;
		public String subTaskId;
		public String targetId;
		private ModelCategoryItem item;
		/**
		 * Created with no Looper argument, so it runs on the thread that builds the holder, here
		 * the one running getView.
		 */
		public Handler handler = new Handler() {

			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 12:
					ShareHistory history = (ShareHistory) msg.obj;
					// Matches when the three fields joined equal the three ids joined, e.g. "t1" +
					// "s1" + "x1" against "t1s1x1".
					if ((history.name + history.path + history.note).equals(taskId
							+ subTaskId + targetId)) {

						// The activity gets name and note joined as one key, then path, height,
						// the constant 3 and time.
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
		 * The overlay shrinks as progress grows, on a 0 to 1000 scale. With itemWidth 233 and
		 * progress 250, the height is 233 - 58 = 175; at 1000 it is 0.
		 */
		private void updateProgressHeight(int progress) {
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) this.progressView
					.getLayoutParams();
			params.height = itemWidth
					- (int) (itemWidth * progress * 1.0 / 1000);
			this.progressView.setLayoutParams(params);
		}

		/**
		 * Acts only when time equals subTaskId. A height of 1 reports progress, 2 reports the end
		 * and 3 or 4 report failure. status is the byte count set against totalSize.
		 */
		public void updateProgress(String time, int height, long status) {
			if (time.equals(subTaskId)) {
				if (height == 1) {
					// Example: 512 of 2048 gives 250. A totalSize of 0 gives 0.
					int processWidth = this.totalSize > 0 ? (int) (status * 1000 / this.totalSize) : 0;
					// Stores the byte count on the item itself, so it is kept with the data and
					// not only on this reused holder.
					this.item.setProgress(status);
					updateProgressHeight(processWidth);
					this.progressView.setVisibility(View.VISIBLE);
					this.errorView.setVisibility(View.INVISIBLE);
				} else if (height == 2) {
					// An end counts as success only when status equals totalSize exactly; any
					// other count shows the error mark.
					if (status == totalSize) {
						this.progressView.setVisibility(View.INVISIBLE);
						this.errorView.setVisibility(View.INVISIBLE);
						this.picView
								.setOnClickListener(new OnClickListener() {

									@Override
									public void onClick(View v) {
										// The task is looked up from the adapter at tap time,
										// using the groupPosition stored on this cell.
										ShareResult result = (ShareResult) adapter.getGroup(groupPosition);
										ModelTask task = (ModelTask) result.data;
										adapter.openGallery(task,childPosition, position);
									}
								});
					} else {
						this.progressView.setVisibility(View.INVISIBLE);
						this.errorView.setVisibility(View.VISIBLE);
					}
				} else if (height == 3
						|| height == 4) {
					this.progressView.setVisibility(View.INVISIBLE);
					this.errorView.setVisibility(View.VISIBLE);
				}
			}

		}
	}
}
