/*
 * Lists video items one per row, each with a name, a formatted duration and a thumbnail, and opens
 * the player on a tapped row. setItems stores the list and refreshes the view. getView inflates or
 * reuses a row, rebinds its text and placeholder, and starts a thumbnail load. The row container's
 * tag records the bound position, so the click listener always opens the item the row currently
 * shows.
 */
package com.fc.share.ui.activity.box;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fc.share.data.image.ImageLoadError;
import com.fc.share.data.image.ImageLoadListener;
import com.fc.share.data.image.ImageLoader;
import com.fc.share.data.image.ImageRequest;
import com.fc.share.util.ActivityUtil;
import com.fc.share.util.Logger;
import com.fc.share.util.ShareUtil;
import com.feiniaokc.fc.R;

import java.util.ArrayList;
import java.util.List;

public class BoxVideoAdapter2 extends BaseAdapter{
	
	private BoxPageVideo page;
	
	private List<BoxFileItem> items;
	
	public BoxVideoAdapter2(BoxPageVideo page){
		this.page=page;
	}
	
	/**
	 * Passes the tapped index and every item's dataId and name, in list order, so the player can
	 * start at that index.
	 */
	private void openPlayer(int index){
		Bundle data = new Bundle();
		data.putInt("index", index);
		ArrayList<String> array = new ArrayList<String>();
		ArrayList<String> nameArray = new ArrayList<String>();
		for(BoxFileItem item:items){
			array.add(item.dataId);
			nameArray.add(item.name);
		}
		data.putStringArrayList("pathArray", array);
		data.putStringArrayList("nameArray", nameArray);
		ActivityUtil.startActivity(page.getAty(), BoxPlayer.class, data);
	}
	
	/**
	 * Requests an encrypted 150 by 150 thumbnail of the video file at url, cached at localPath and
	 * kept in memory.
	 */
	private void loadThumbnail(final ImageView imageView, String url, String localPath) {
		ImageRequest r = new ImageRequest();
		r.encrypted = true;
		r.type = 5;
		r.path = url;
		r.cacheKey = url;
		r.width = 150;
		r.height = 150;
		r.cachePath = localPath;
		r.cacheInMemory = true;
		ImageLoader.getInstance().load(r, imageView, new ImageLoadListener() {

			@Override
			public void onLoadCancelled(ImageRequest r, View view) {
			}

			@Override
			public void onLoadStart(ImageRequest r, View view) {
			}

			@Override
			public void onLoadFailed(ImageRequest r, View view, ImageLoadError cause) {
			}

			@Override
			public void onLoadComplete(ImageRequest r, View view, Bitmap bitmap) {
				// On a null bitmap the placeholder icon and background stay in place.
				if (bitmap == null) return;
				imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
				imageView.setImageBitmap(bitmap);
				imageView.setBackgroundResource(0);
			}

		});
	}
	
	public void setItems(List<BoxFileItem> items) {
		this.items = items;
		notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		// One row per item; a null list gives 0, so getView is never called before setItems.
		if(items!=null){
			return items.size();
		}
		return 0;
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
		VideoViewHolder holder;
	    View rowView=null;
	    Logger.logError("tag", "videoAdapter position=="+position);
	    // Views are looked up once per inflated row and then reused through the VideoViewHolder
	    // tag.
	    if (convertView == null) {
	    	holder = new VideoViewHolder();
	    	rowView = View.inflate(page.getContext(), R.layout.view_box_pagevideo_item, null);
	    	holder.container = (RelativeLayout) rowView.findViewById(R.id.rl);
	    	holder.icon = (ImageView) rowView.findViewById(R.id.icon);
	    	holder.nameView = (TextView) rowView.findViewById(R.id.name);
	    	holder.durationView= (TextView) rowView.findViewById(R.id.duration);
	        // hang onto this holder for future recyclage
	        rowView.setTag(holder);
	    }
	    else {
	        rowView = convertView;
	        holder = (VideoViewHolder) rowView.getTag();
	    }
	    
	    // The position is stored as a string on every bind and parsed back on click, so a recycled
	    // row opens its current item.
	    holder.container.setTag(position+"");
	    holder.container.setOnClickListener(new View.OnClickListener() {
	    	
			@Override
			public void onClick(View v) {
				openPlayer(Integer.valueOf(v.getTag().toString()));
			}
		});
	    
	    BoxFileItem item=items.get(position);
	    holder.nameView.setText(item.name);
	    // The duration is converted to a Long and turned into display text by
	    // ShareUtil.formatDuration.
	    holder.durationView.setText(ShareUtil.formatDuration(Long.valueOf(item.duration)));
	    // Resets the placeholder on every bind, so a recycled row does not keep the previous
	    // video's thumbnail while the new one loads.
	    holder.icon.setScaleType(ImageView.ScaleType.CENTER);
	    holder.icon.setBackgroundResource(R.drawable.bg_shape_file_video);
		holder.icon.setImageResource(R.drawable.choice_video);
		
		// The video lives in the videos directory and its thumbnail cache in the thumbnails
		// directory, both named after the item's dataId.
		final String url = LockBoxStorage.getVideosDir()+"/"+items.get(position).dataId+".fnkc";
		final String picPath = LockBoxStorage.getThumbnailsDir()+"/"+items.get(position).dataId+".fnkc";
		loadThumbnail(holder.icon, url, picPath);

	    return rowView;
	}	
	
	class VideoViewHolder {
		public RelativeLayout container;
		public ImageView icon;
		public TextView nameView;
		public TextView durationView;
	}
}
