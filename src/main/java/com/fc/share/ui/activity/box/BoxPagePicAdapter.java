/*
 * Shows the items as a grid of square picture thumbnails, packing several items into each list
 * row, and opens the gallery on a tapped picture. setItems stores the list and refreshes the view.
 * getCount turns the item count into a row count. getView builds or reuses one horizontal row of
 * cells, maps each cell to a flat item index, and starts a thumbnail load for each index that
 * exists. Each cell carries a PicViewHolder tag whose position field tells openGallery which item
 * was tapped.
 */
package com.fc.share.ui.activity.box;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.fc.share.data.AppState;
import com.fc.share.data.image.ImageLoadError;
import com.fc.share.data.image.ImageLoadListener;
import com.fc.share.data.image.ImageLoader;
import com.fc.share.data.image.ImageRequest;
import com.fc.share.ui.activity.gallery.GalleryActivity;
import com.fc.share.util.ActivityUtil;
import com.fc.share.util.Logger;
import com.fc.share.util.ShareUtil;
import com.feiniaokc.fc.R;

import java.util.ArrayList;
import java.util.List;

public class BoxPagePicAdapter extends BaseAdapter{
	
	private BoxPagePic page;
	private int picSize=0;
	/**
	 * Number of cells per row; getCount, getView and the picSize split all depend on it.
	 */
	private int columns=3;
	private int tintColor;
	
	/**
	 * Stays null until setItems is called, and getCount returns 0 while it is null.
	 */
	private List<BoxFileItem> items;
	
	public BoxPagePicAdapter(BoxPagePic page){
		this.page=page;
		tintColor=page.getResources().getColor(R.color.file_picture);
		// Cell side in pixels is AppState.screenWidth less 5dp, split over the columns. With 1080
		// and 5dp = 15px, (1080 - 15) / 3 = 355.
		picSize=(AppState.screenWidth-ShareUtil.dpToPx(page.getContext(),5.0F))/columns;
	}
	
	/**
	 * The tapped cell's tag holds the flat item index that getView last bound to it. The gallery
	 * receives that index together with every item's dataId and name, in list order, so the index
	 * selects the same item there.
	 */
	private void openGallery(View v){
		PicViewHolder holder = (PicViewHolder) v.getTag();
		
		ArrayList<String> array = new ArrayList<String>();
		ArrayList<String> nameArray = new ArrayList<String>();
		for(BoxFileItem item:items){
			array.add(item.dataId);
			nameArray.add(item.name);
		}
		
		Bundle data = new Bundle();
		data.putString("from", "box");
		data.putInt("image_index", holder.position);
		data.putStringArrayList("image_urls", array);
		data.putStringArrayList("nameArray", nameArray);
		ActivityUtil.startActivity(page.getAty(), GalleryActivity.class, data);
	}

	/**
	 * Asks the loader for an encrypted image from url, cached at localPath and kept in memory,
	 * sized to the cell's picSize square.
	 */
	private void loadThumbnail(final ImageView imageView, String url, String localPath) {
		ImageRequest r = new ImageRequest();
		r.encrypted = true;
		r.type = 3;
		r.path = url;
		r.cachePath = localPath;
		r.cacheKey = url;
		r.width = picSize;
		r.height = picSize;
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
				// A null bitmap leaves the placeholder icon and tint that getView set.
				if (bitmap == null) return;
				imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
				imageView.setImageBitmap(bitmap);
				// Clears the tint colour set as a placeholder behind the icon.
				imageView.setBackgroundResource(0);
			}

		});
	}
	
	public void setItems(List<BoxFileItem> items) {
		this.items = items;
		notifyDataSetChanged();
	}
	
	/**
	 * One row per group of columns items, rounded up: for example, 7 items gives 7 / 3 = 2 with
	 * remainder 1, so 3 rows.
	 */
	@Override
	public int getCount() {
		if(items!=null){
			int size=items.size();
			int remainder=size%columns;
			int dividend=size/columns;
			if(remainder==0){
				return dividend;
			}else{
				return dividend+1;
			}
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
	    PicRowHolder mHolder = null;
	    View rowView = null;
	    Logger.logError("tag", "picAdapter position=="+position);
	    // A new row creates its cells and their holders once; a recycled row reuses them through
	    // the PicRowHolder tag.
	    if (convertView == null) {
	    	mHolder = new PicRowHolder();
	        mHolder.holders = new PicViewHolder[columns];
	        LinearLayout rowLayout = new LinearLayout(page.getContext());
	        rowLayout.setOrientation(LinearLayout.HORIZONTAL);
	        // Width 0 with weight 1 splits the row width evenly among the cells, and the height
	        // picSize makes each cell roughly square.
	        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, picSize,1.0F);
	        for(int i=0; i<columns; i++) {
	            mHolder.holders[i] = new PicViewHolder();
	            View cell = View.inflate(page.getContext(), R.layout.view_box_pagepic_item, null);
	            rowLayout.addView(cell,params);
	            
	            mHolder.holders[i].icon = (ImageView) cell.findViewById(R.id.icon);
	            cell.setTag(mHolder.holders[i]);
	            // The listener is attached once per cell, and openGallery reads the index from the
	            // tag, so a recycled cell opens the item it currently shows.
	            cell.setOnClickListener(new View.OnClickListener() {
				    	
						@Override
						public void onClick(View v) {
							openGallery(v);
						}
					});
	        }
	        rowView = (View) rowLayout;
	        // hang onto this holder for future recyclage
	        rowView.setTag(mHolder);
	    }
	    else {
	        rowView = convertView;
	        mHolder = (PicRowHolder) rowView.getTag();
	    }
	    mHolder.rowPosition=position;
	    for(int i=0; i<columns; i++) {
	        final View cell = ((ViewGroup)rowView).getChildAt(i);
	        // Flat item index of this cell. For example, row 2, column 1 gives 2 * 3 + 1 = 7.
	        int index=position*columns+i;
	        mHolder.holders[i].position  = index;
	        mHolder.holders[i].rowIndex = position;
	        mHolder.holders[i].icon.setTag(null);
	        
	        // Cells past the end of the list, in the last row only, are hidden but still take
	        // their share of the width.
	        if(index<items.size()){
	        	mHolder.holders[i] = (PicViewHolder) cell.getTag();
	        	cell.setVisibility(View.VISIBLE);
	        	
	        	// Resets the placeholder icon and tint before each load, so a recycled cell does
	        	// not keep showing the previous item's bitmap.
	        	mHolder.holders[i].icon.setScaleType(ImageView.ScaleType.CENTER);
				mHolder.holders[i].icon.setImageResource(R.drawable.choice_picture);
				mHolder.holders[i].icon.setBackgroundColor(tintColor);
				
				// The full picture lives in the pictures directory and its thumbnail cache in the
				// thumbnails directory, both named after the item's dataId.
				final String url = LockBoxStorage.getPicturesDir()+"/"+items.get(index).dataId+".fnkc";
				final String picPath = LockBoxStorage.getThumbnailsDir()+"/"+items.get(index).dataId+".fnkc";
				loadThumbnail(mHolder.holders[i].icon, url, picPath);
	        }else{
	        	cell.setVisibility(View.INVISIBLE);
	        }
	    }

	    return rowView;
	}
	
	class PicViewHolder {
		public ImageView icon;
		public int position;
		public int rowIndex;
	}
	
	class PicRowHolder {
	    public PicViewHolder[] holders;
		public int rowPosition;

	}
}
