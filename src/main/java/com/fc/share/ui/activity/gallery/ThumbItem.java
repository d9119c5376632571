/*
 * A standalone thumbnail cell that inflates the same layout as ThumbAdapter's rows. setData binds
 * a position and an image path and paints the selection background. It also wires a click that
 * asks the activity to jump to that page unless the cell is already selected. Finally it starts a
 * 70 dp thumbnail load that swaps in the bitmap on success. setItemSelected later changes only the
 * flag and the background colour.
 */
package com.fc.share.ui.activity.gallery;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.fc.share.data.image.ImageLoadError;
import com.fc.share.data.image.ImageLoadListener;
import com.fc.share.data.image.ImageLoader;
import com.fc.share.data.image.ImageRequest;
import com.fc.share.util.Logger;
import com.fc.share.util.ShareUtil;
import com.feiniaokc.fc.R;

public class ThumbItem extends RelativeLayout {

	private RelativeLayout background;
	private ImageView thumbnail;

	private int position;
	private boolean selected;
	private String path;
	private GalleryActivity activity;

	protected ThumbItem(GalleryActivity activity) {
		super(activity);
		this.activity = activity;
		inflate(activity, R.layout.view_gallery_thumbnail_item, this);
		background = (RelativeLayout) findViewById(R.id.rl);
		thumbnail = (ImageView) findViewById(R.id.icon);
	}

	/**
	 * The click listener reads position and selected when the click happens, so a later setData or
	 * setItemSelected changes where it jumps and whether it jumps at all.
	 */
	public void setData(int position, final String src, boolean isSelected) {
		this.path = src;
		this.position = position;
		selected = isSelected;
		background.setBackgroundColor(selected ? activity.getResources().getColor(R.color.file_picture)
												: activity.getResources().getColor(R.color.translucent));
		background.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (!selected) {
					activity.jumpToPage(ThumbItem.this.position);
				}
			}
		});

		// Placeholder shown until the loader delivers a bitmap; a null bitmap or a failed load
		// leaves it in place.
		thumbnail.setScaleType(ImageView.ScaleType.CENTER);
		thumbnail.setImageResource(R.drawable.choice_picture);
		thumbnail.setBackgroundColor(activity.getResources().getColor(R.color.file_picture));
		final int thumbSize = ShareUtil.dpToPx(
				activity.getApplicationContext(), 70.0F);
		ImageRequest imageRequest = new ImageRequest();
		imageRequest.sourceType = 1;
		imageRequest.type = 3;
		imageRequest.path = path;
		// The path is used directly as both the source and the cache key, with no encryption,
		// unlike ThumbAdapter's box mode.
		imageRequest.cachePath = path;
		imageRequest.width = thumbSize;
		imageRequest.height = thumbSize;
		ImageLoader.getInstance().load(imageRequest, thumbnail, new ImageLoadListener() {

			@Override
			public void onLoadStart(ImageRequest imageRequest, View view) {
			}

			@Override
			public void onLoadComplete(ImageRequest imageRequest, View view, Bitmap bitmap) {
				if (bitmap != null) {
					String TAG = "tag";
					Logger.logError(TAG, "get thumb success");
					ImageView thumbnail = (ImageView) view;
					thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
					thumbnail.setImageBitmap(bitmap);
					thumbnail.setBackgroundResource(0);
				}
			}

			@Override
			public void onLoadFailed(ImageRequest imageRequest, View view, ImageLoadError imageLoadError) {
			}

			@Override
			public void onLoadCancelled(ImageRequest imageRequest, View view) {
			}
		});

	}

	/**
	 * Neither reloads the image nor rebinds the click; the existing listener sees the new flag
	 * through the field.
	 */
	public void setItemSelected(boolean isSelected) {
		selected = isSelected;
		background.setBackgroundColor(selected ? activity.getResources().getColor(R.color.file_picture)
												: activity.getResources().getColor(R.color.translucent));
	}
}
