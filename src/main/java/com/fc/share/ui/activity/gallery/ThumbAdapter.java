/*
 * Feeds the horizontal thumbnail strip, with one row per entry in items drawn as a square
 * thumbnail. getView reuses rows through a ThumbHolder stored as the view tag and resets each row
 * to a placeholder. It then asks the shared ImageLoader for a scaled thumbnail, which replaces the
 * placeholder on success. In "box" mode an entry is a bare name resolved against the
 * LockBoxStorage directories and loaded as encrypted. highlightItem lets ThumbListView repaint one
 * visible row without rebinding it.
 */
package com.fc.share.ui.activity.gallery;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.fc.share.data.image.ImageLoadError;
import com.fc.share.data.image.ImageLoadListener;
import com.fc.share.data.image.ImageLoader;
import com.fc.share.data.image.ImageRequest;
import com.fc.share.ui.activity.box.LockBoxStorage;
import com.fc.share.util.Logger;
import com.fc.share.util.ShareUtil;
import com.feiniaokc.fc.R;

import java.util.ArrayList;

public class ThumbAdapter extends BaseAdapter {

	private GalleryActivity activity;
	private HorizontalListView1 listView;
	private ArrayList<String> items;
	private ThumbListView thumbList;
	/**
	 * Target width and height for every thumbnail request, in pixels: 70 dp converted once in the
	 * constructor.
	 */
	private int thumbSize;
	private String mode;

	public ThumbAdapter(GalleryActivity activity, HorizontalListView1 listView, ThumbListView thumbList, String mode) {
		this.activity = activity;
		this.listView = listView;
		this.thumbList = thumbList;
		this.mode = mode;
		thumbSize = ShareUtil.dpToPx(
				activity.getApplicationContext(), 70.0F);
	}

	class ThumbHolder extends ThumbHolderBase {

		public RelativeLayout background;
		public ImageView thumb;
		public int position;
	}

	/**
	 * Loads asynchronously into thumbnail. Only a non-null bitmap replaces the placeholder; it
	 * switches to center-crop and clears the placeholder background. A failed or cancelled load
	 * leaves the placeholder showing.
	 */
	private void loadThumb(final ImageRequest req, final ImageView thumbnail, final int position, final int mode) {

		ImageLoadListener listener = new ImageLoadListener() {

			@Override
			public void onLoadStart(ImageRequest imageRequest, View view) {
			}

			@Override
			public void onLoadComplete(ImageRequest imageRequest, View view, Bitmap bitmap) {
				if (bitmap != null) {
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
		};

		ImageLoader.getInstance().load(req, thumbnail, listener);
	}

	/**
	 * position is an offset among the list's current children, not an index into items, so callers
	 * subtract the first visible position. A row that is not currently a child is skipped.
	 */
	public void highlightItem(int position, boolean isSelected) {
		View view = listView.getChildAt(position);
		if (view == null)
			return;
		View background = view.findViewById(R.id.rl);
		background.setBackgroundColor(isSelected ? activity.getResources().getColor(R.color.file_picture) : activity
				.getResources().getColor(R.color.translucent));
	}

	public void setItems(ArrayList<String> items) {
		this.items = items;
	}

	@Override
	public int getCount() {
		// Reports 0 until setItems supplies a list.
		return items != null ? items.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ThumbHolder holder;
		if (convertView == null) {
			Logger.logError("tag", "holder position " + position + " is null");
			holder = new ThumbHolder();
			convertView = View.inflate(activity.getApplicationContext(), R.layout.view_gallery_thumbnail_item, null);
			holder.background = (RelativeLayout) convertView.findViewById(R.id.rl);
			holder.thumb = (ImageView) convertView.findViewById(R.id.icon);
			convertView.setTag(holder);
		} else {
			Logger.logError("tag", "holder position " + position + " not null");
			holder = (ThumbHolder) convertView.getTag();
		}
		holder.position = position;
		String src = items.get(position);
		// Every bind resets the highlight and the placeholder, because a reused row may still show
		// the previous item's state. The highlight follows activity.currentIndex.
		holder.background.setBackgroundColor(position == activity.currentIndex ? activity.getResources().getColor(
				R.color.file_picture) : activity.getResources().getColor(R.color.translucent));
		holder.thumb.setScaleType(ImageView.ScaleType.CENTER);
		holder.thumb.setImageResource(R.drawable.choice_picture);
		holder.thumb.setBackgroundColor(activity.getResources().getColor(R.color.file_picture));

		ImageRequest imageRequest = new ImageRequest();
		imageRequest.sourceType = 1;
		imageRequest.type = 3;
		// For example, in box mode the name "a" loads the pictures-dir file "a" plus the fixed
		// suffix, decrypted, and caches the result under the thumbnails dir. In the other mode the
		// path is both the source and the cache path.
		if (!TextUtils.isEmpty(mode) && mode.equals("box")) {
			String thumbSrc = LockBoxStorage.getThumbnailsDir() + "/" + src + ".fnkc";
			src = LockBoxStorage.getPicturesDir() + "/" + src + ".fnkc";
			imageRequest.path = src;
			imageRequest.encrypted = true;
			imageRequest.cachePath = thumbSrc;
		} else {
			imageRequest.path = src;
			imageRequest.cachePath = src;
		}
		imageRequest.width = thumbSize;
		imageRequest.height = thumbSize;
		loadThumb(imageRequest, holder.thumb, position, 1);
		return convertView;
	}

}
