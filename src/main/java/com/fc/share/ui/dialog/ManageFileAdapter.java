/*
 * Binds a list of ShareBase records to the rows of a file management dialog, each showing the
 * name, the formatted size and an icon, with a delete area that reports the row position to the
 * DialogCallback's onItemClick. The icon is chosen from the record's count, and for count 1 from
 * the ShareOption's active flag and level; thumbnails are requested asynchronously from
 * ImageLoader. The list is held by reference, so changes made by the caller appear once the
 * adapter is notified.
 */
package com.fc.share.ui.dialog;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.feiniaokc.fc.R;
import com.fc.share.data.image.ImageLoadError;
import com.fc.share.data.image.ImageLoadListener;
import com.fc.share.data.image.ImageLoader;
import com.fc.share.data.image.ImageRequest;
import com.fc.share.ui.activity.choicefile.FileCategory;
import com.fc.share.ui.model.ShareBase;
import com.fc.share.ui.model.ShareOption;
import com.fc.share.util.ShareUtil;

import java.util.List;

public class ManageFileAdapter extends BaseAdapter {

	/**
	 * Shared with the caller, not copied; it may be null, which getCount reports as zero rows.
	 */
	private List<ShareBase> items;
	private Context context;
	private DialogCallback listener;
	
	public ManageFileAdapter(Context context, List<ShareBase> lists, DialogCallback listener) {
		
		this.items = lists;
		this.context = context;
		this.listener = listener;
	}
	
	/**
	 * Applies src as the background drawable and resId as the foreground image, which serve as a
	 * placeholder until a thumbnail arrives.
	 */
	public void setIconStyle(ImageView iconView, ScaleType sType, int src, int resId) {
		
		iconView.setScaleType(sType);
		iconView.setImageResource(resId);
		iconView.setBackgroundResource(src);
	}
	
	/**
	 * 异步加载缩略图
	 * @param imageView
	 * @param filePath
	 */
	public void loadThumbnail(final ImageView imageView, final String filePath, int contentType, int roundedCore) {
		
		// The path is both the source and the cache key; width and height both take roundedCore,
		// which is 100 for most types and 0 for contentType 2.
		ImageRequest request = new ImageRequest();
		request.sourceType = 1;
		request.path = filePath;
		request.type = contentType;
		request.cacheKey = filePath;
		request.width = roundedCore;
		request.height = roundedCore;
		// The tag is set to the path here and reset to null in getView before each bind;
		// onLoadComplete applies a bitmap only while the tag is non-null, so a late result is
		// dropped for a row rebound to a record that loads no thumbnail.
		imageView.setTag(filePath);
		ImageLoader.getInstance().load(request, imageView, new ImageLoadListener() {

			@Override
			public void onLoadStart(ImageRequest imageRequest, View targetView) {
			}
			
			@Override
			public void onLoadCancelled(ImageRequest imageRequest, View targetView) {
			}
			
			@Override
			public void onLoadFailed(ImageRequest imageRequest, View targetView, ImageLoadError error) {
			}

			@Override
			public void onLoadComplete(ImageRequest imageRequest, View targetView, Bitmap bitmap) {
				
				if (bitmap != null && imageView.getTag() != null) {
					imageView.setScaleType(ScaleType.CENTER_CROP);
					imageView.setImageBitmap(bitmap);
					// Removing the background clears the placeholder shape once the bitmap fills
					// the view with CENTER_CROP.
					imageView.setBackgroundResource(0);
				}
			}
		});
	}
	
	/* (non-Javadoc)
	 * @see android.widget.ListAdapter#getCount()
	 */
	@Override
	public int getCount() {
		
		return items == null ? 0 : items.size();
	}

	/* (non-Javadoc)
	 * @see android.widget.ListAdapter#getItem(int)
	 */
	@Override
	public Object getItem(int position) {
		
		return items.get(position);
	}

	/* (non-Javadoc)
	 * @see android.widget.ListAdapter#getItemId(int)
	 */
	@Override
	public long getItemId(int position) {
		
		return position;
	}

	/* (non-Javadoc)
	 * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
	 */
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		
		ViewHolder holder = null;
		
		if(convertView == null) {
			holder = new ViewHolder();
			convertView = View.inflate(context, R.layout.dialog_managefile_item, null);
			holder.rowLayout = (RelativeLayout) convertView.findViewById(R.id.rl);
			holder.deleteLayout = (RelativeLayout) convertView.findViewById(R.id.deleteRL);
			holder.iconView = (ImageView) convertView.findViewById(R.id.icon);
			holder.iconCoverView = (ImageView) convertView.findViewById(R.id.iconCover);
			holder.nameView = (TextView) convertView.findViewById(R.id.name);
			holder.sizeView = (TextView) convertView.findViewById(R.id.size);
			convertView.setTag(holder);
		}else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		ShareBase record = items.get(position);
		int count = record.count; 
		holder.position = position;
		holder.nameView.setText(record.name);
		holder.sizeView.setText(ShareUtil.formatSize(record.size));
		
		// Reset before the icon branches, so a recycled row drops its earlier cover and will not
		// take a pending thumbnail unless this bind starts a new load.
		holder.iconView.setTag(null);
		holder.iconCoverView.setVisibility(View.GONE);
		
		// A count of 1 marks a single record, which must be a ShareOption or the cast below fails;
		// its level picks the placeholder and thumbnail type: level 5 loads type 3, 6 loads 5, 4
		// loads 4, 3 loads 2 with size 0, and other levels use FileCategory's static icon.
		if(count == 1) {
			
			ShareOption option = (ShareOption) items.get(position);
			
			// An active option shows the directory icon and loads no thumbnail.
			if(option.active) {
				
				holder.iconView.setScaleType(ScaleType.FIT_XY);
	    		holder.iconView.setImageResource(R.drawable.file_icon_dir);
	    		holder.iconView.setBackgroundResource(0);
				
			}else if(option.level == 5) {//图片

				setIconStyle(holder.iconView, ScaleType.CENTER, R.drawable.bg_shape_file_picture, R.drawable.choice_picture);
				loadThumbnail(holder.iconView, record.path, 3, 100);
				
			}else if(option.level == 6) {
				
				// The cover image is shown only for levels 6 and 4 here and for counts 5 and 4
				// below.
				holder.iconCoverView.setVisibility(View.VISIBLE);
				setIconStyle(holder.iconView, ScaleType.CENTER, R.drawable.bg_shape_file_video, R.drawable.choice_video);
				loadThumbnail(holder.iconView, record.path, 5, 100);	
				
			}else if(option.level == 4) {
				
				holder.iconCoverView.setVisibility(View.VISIBLE);
				setIconStyle(holder.iconView, ScaleType.CENTER, R.drawable.bg_shape_file_music, R.drawable.choice_music);
				loadThumbnail(holder.iconView, record.path, 4, 100);		
				
			}else if(option.level == 3) {
				
				setIconStyle(holder.iconView, ScaleType.CENTER, R.drawable.bg_shape_file_app, R.drawable.choice_app);
				loadThumbnail(holder.iconView, record.path, 2, 0);
			}else {
				
				holder.iconView.setScaleType(ScaleType.FIT_XY);
				holder.iconView.setBackgroundResource(0);
				holder.iconView.setImageResource(FileCategory.getIconRes(option.level, record.name));
			}

		}else {
			
			// For grouped records the count itself is the type passed to loadThumbnail, so count 5
			// loads type 5 at size 100; counts other than 2 to 5 set no icon here.
			if(record.count == 3) {//图片

				setIconStyle(holder.iconView, ScaleType.CENTER, R.drawable.bg_shape_file_picture, R.drawable.choice_picture);
				loadThumbnail(holder.iconView, record.path, 3, 100);
				
			}else if(record.count == 5) {
				
				holder.iconCoverView.setVisibility(View.VISIBLE);
				setIconStyle(holder.iconView, ScaleType.CENTER, R.drawable.bg_shape_file_video, R.drawable.choice_video);
				loadThumbnail(holder.iconView, record.path, 5, 100);	
				
			}else if(record.count == 4) {
				
				holder.iconCoverView.setVisibility(View.VISIBLE);
				setIconStyle(holder.iconView, ScaleType.CENTER, R.drawable.bg_shape_file_music, R.drawable.choice_music);
				loadThumbnail(holder.iconView, record.path, 4, 100);		
				
			}else if(record.count == 2) {
				
				setIconStyle(holder.iconView, ScaleType.CENTER, R.drawable.bg_shape_file_app, R.drawable.choice_app);
				loadThumbnail(holder.iconView, record.path, 2, 0);
			}
		}
		
		// The listener is replaced on every bind so a recycled row reports its current position,
		// not the one it was first built for.
		holder.deleteLayout.setTag(holder);
		holder.deleteLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				
				listener.onItemClick(position);
			}
		});
		
		return convertView;
	}
	
	/**
	 * Holds the row's child views in the row's tag so recycled rows skip findViewById.
	 */
	class ViewHolder
	{
        public int position;
        public ImageView iconView;
        public ImageView iconCoverView;
        public TextView nameView;
        public TextView sizeView;
        public RelativeLayout rowLayout;
        public RelativeLayout deleteLayout;
    }
}
