/*
 * Shows the pictures of each group as a grid of square cells in an expandable list, with
 * columnCount cells per row. Each cell maps to one ShareMedia by the index cell + row *
 * columnCount. Binding shows a bitmap at once when BitmapCache already holds one for the path and
 * cell size; otherwise it shows a placeholder and starts an ImageLoader request of that size. A
 * tap toggles the picture's selection and updates the group's all-selected state. A long press
 * hands the group and item index to the activity for preview.
 */
package com.fc.share.ui.activity.choicefile.pinnedlistview;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.fc.share.base.BaseActivity;
import com.fc.share.data.AppState;
import com.fc.share.data.image.BitmapCache;
import com.fc.share.data.image.ImageLoadError;
import com.fc.share.data.image.ImageLoadListener;
import com.fc.share.data.image.ImageLoader;
import com.fc.share.data.image.ImageRequest;
import com.fc.share.ui.model.ShareGroup;
import com.fc.share.ui.model.ShareMedia;
import com.fc.share.util.Logger;
import com.fc.share.util.ShareUtil;
import com.feiniaokc.fc.R;

import java.util.List;

public class PictureGridAdapter2 extends ChoiceGroupAdapter {
	private BaseActivity activity;
	
	private List<ShareGroup> groups5;
	private int fileType;
	
	private int columnCount = 3;
	
	public PictureGridAdapter2(BaseActivity activity,int fileType,List<ShareGroup> group5) {
		super(activity,fileType,group5);
		
		// Cell size comes from AppState.screenWidth; for example, 1090 gives (1090-10)/3 = 360. This
		// line divides by a literal 3 while the row height in getChildView divides by columnCount.
		// Keep the two equal, because this field is the size used for both the cache key and the
		// load request.
		itemSize = (AppState.screenWidth - 10)/3;
		this.fileType = fileType;
		this.activity = activity;
		this.groups5 = group5;
		// The placeholder background color is read from resources once and reused for every cell
		// that is still waiting for its bitmap.
		placeholderColor = activity.getResources().getColor(R.color.file_picture);
	}
	
	private int itemSize;
	private int placeholderColor;
	
	/**
	 * Requests a size-by-size bitmap keyed by the picture path. A loaded bitmap is center-cropped
	 * to fill the square cell, while null leaves the placeholder.
	 */
	private void loadThumbnail(final ImageView imageView,String thumb,int size) {
		ImageRequest request = new ImageRequest();
		request.sourceType = 1;
		request.type = 3;
		request.path = thumb;
		request.cachePath = thumb;
		request.width = size;
		request.height = size;
		
		ImageLoader.getInstance().load(request,imageView,new ImageLoadListener() {
			@Override	
			public void onLoadStart(ImageRequest req, View view) {
				
			}

			@Override
			public void onLoadComplete(ImageRequest req, View view,Bitmap bitmap) {
				if(bitmap != null) {
					imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
					imageView.setImageBitmap(bitmap);
					imageView.setBackgroundResource(0);
				}
			}

			@Override
			public void onLoadFailed(ImageRequest req, View view,ImageLoadError error) {
				
			}

			@Override	
			public void onLoadCancelled(ImageRequest req, View view) {
				
			}
		});
	}
	
	/**
	 * The cell's tag holds its row and column-derived index. Deselecting reports the picture
	 * together with the group title through onProgressShownWithMessage; selecting reports it
	 * through onProgressShown.
	 */
	public void toggleSelect(View view) {
		PictureViewHolder viewHolder = (PictureViewHolder)view.getTag();
		ShareGroup group = groups5.get(viewHolder.groupPos);
		ShareMedia selected = ((ShareMedia)(group.items.get(viewHolder.childPos)));
		
		if(selected.enabled) {
			selected.enabled = false;
			activity.onProgressShownWithMessage(selected, group.title);
		} else {
			selected.enabled = true;
			activity.onProgressShown(selected);
		}
		
		boolean allEnabled = true;
		group = groups5.get(viewHolder.groupPos);
		int total = group.items.size();
		
		for(int i=0;i<total;i++) {
			if(!((ShareMedia)group.items.get(i)).enabled) {
				allEnabled = false;
				break;
			}
		}
		
		// group.expanded holds whether every picture in the group is selected, and
		// updateHeaderChecked runs only when that value changes.
		boolean oldAllEnabled = group.expanded;
		group.expanded = allEnabled;
		boolean expanded = group.expanded;
		
		notifyDataSetChanged();
		
		if(oldAllEnabled != allEnabled) {
			updateHeaderChecked(viewHolder.groupPos,allEnabled);
		}
		
		// Reports status 21 after every toggle, whether or not the header changed.
		activity.onStatusChanged(21);
	}
	
	/**
	 * The long-press handler. It passes the whole group and the flat item index stored in the
	 * cell's holder, not the row number, to the activity.
	 */
	public void previewPicture(View view) {
		PictureViewHolder vh = (PictureViewHolder)view.getTag();
		ShareGroup group = groups5.get(vh.groupPos);
		
		activity.onItemClicked(group,vh.childPos);
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// each row holds columnCount pictures
		int total = groups5.get(groupPosition).items.size();
		// The row count is the ceiling of items / columnCount. Seven pictures with 3 columns give
		// 2 full rows plus a remainder of 1, so 3 rows. An empty group gives 0.
		int value = total % columnCount;
		int page = total / columnCount;
		if(value == 0) {
			return page;
		}
		
		return page + 1;
	}
	
	@Override
	public View getChildView(int groupPosition,int childPosition,boolean isLastChild,
							View convertView,ViewGroup parent) {
		PictureGroupHolder holderG = null;
		
		if(convertView == null) {
			holderG = new PictureGroupHolder();
			holderG.holders = new PictureViewHolder[columnCount];
			
			convertView = new LinearLayout(activity.getApplicationContext());
			((LinearLayout)convertView).setOrientation(LinearLayout.HORIZONTAL);
			// A fixed height taken from the screen width, together with the weights that share out
			// the width evenly, keeps the cells close to square.
			int itemSize = ((AppState.screenWidth - 10)/columnCount);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0,itemSize,1.0f);
			
			for(int i=0;i<columnCount;i++) {
				holderG.holders[i] = new PictureViewHolder();
				
				View itemView = View.inflate(activity.getApplicationContext(), R.layout.view_page_picture_item, null);
				((LinearLayout)convertView).addView(itemView,params);
				
				holderG.holders[i].iconView = (ImageView)itemView.findViewById(R.id.icon);
				holderG.holders[i].checkView = (ImageView)itemView.findViewById(R.id.check);
				
				itemView.setTag(holderG.holders[i]);
				
				itemView.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View view) {
						toggleSelect(view);
						
					}
				});
				
				itemView.setOnLongClickListener(new View.OnLongClickListener() {
					
					@Override
					public boolean onLongClick(View view) {
						previewPicture(view);
						// Returning true consumes the long press, so no click follows on release
						// and the picture's selection stays as it was.
						return true;
					}
				});
			}
			
			convertView.setTag(holderG);
		} else {
			holderG = (PictureGroupHolder)convertView.getTag();
		}
		
		// A 2.5 dp gap is converted to pixels on each bind. A group with a single row gets it on
		// all four sides. The last of several rows gets it on the sides and bottom, and the other
		// rows only on the sides, so there is no gap between rows and extra space appears only
		// below the final row.
		int space = ShareUtil.dpToPx(activity.getApplicationContext(),2.5F);
		if(getChildrenCount(groupPosition) == 1) {
			convertView.setPadding(space, space, space, space);
		} else {
			if(isLastChild) {
				convertView.setPadding(space, 0, space, space);
			} else {
				convertView.setPadding(space, 0, space, 0);
			}
		}
		
		holderG.groupPos = groupPosition;
		// Positions are written again on every bind because a recycled row can show another group
		// or row. For example, row 1, cell 2 maps to item 2 + 1*3 = 5.
		for(int i=0;i<columnCount;i++) {
			View child = ((ViewGroup)convertView).getChildAt(i);
			((PictureViewHolder)(holderG.holders[i])).childPos = (i + childPosition*columnCount);
			((PictureViewHolder)(holderG.holders[i])).groupPos = groupPosition;
			holderG.holders[i].iconView.setTag(null);
			
			boolean valid = false;
			if((i + childPosition*columnCount) < groups5.get(groupPosition).items.size()) {
				valid = true;
				holderG.holders[i] = (PictureViewHolder)(child.getTag());
				
				ShareMedia picture = (ShareMedia)groups5.get(groupPosition).items.get(i + childPosition*columnCount);
				if(picture.enabled) {
					((PictureViewHolder)(holderG.holders[i])).checkView.setVisibility(View.VISIBLE);
				} else {
					((PictureViewHolder)(holderG.holders[i])).checkView.setVisibility(View.INVISIBLE);
				}
			}
			if(valid) {
				child.setVisibility(View.VISIBLE);
				String iconPath = "" + ((ShareMedia)groups5.get(groupPosition).items.get(i + childPosition*columnCount)).path;
				
				// A hit in BitmapCache is drawn directly, skipping both the placeholder and the
				// load. The key uses itemSize for both sides, the same size loadThumbnail
				// requests, so a bitmap loaded earlier for this path is found.
				BitmapCache cache = BitmapCache.getInstance();
				Bitmap bmp = cache.get(BitmapCache.generateKey(iconPath,itemSize,itemSize));
				if(bmp != null) {
					Logger.logError("tag", "bmp from cache");
					holderG.holders[i].iconView.setScaleType(ImageView.ScaleType.CENTER_CROP);
					holderG.holders[i].iconView.setImageBitmap(bmp);
					holderG.holders[i].iconView.setBackgroundResource(0);
				} else {
					// On a miss, the placeholder icon and color cover the cell until the load
					// completes.
					holderG.holders[i].iconView.setScaleType(ImageView.ScaleType.CENTER);
					holderG.holders[i].iconView.setImageResource(R.drawable.choice_picture);
					holderG.holders[i].iconView.setBackgroundColor(placeholderColor);
					
					loadThumbnail(holderG.holders[i].iconView,iconPath,itemSize);
				}
			} else {
				// INVISIBLE keeps the empty cell's weight, so the cells of a short last row stay
				// as wide as those of full rows.
				child.setVisibility(View.INVISIBLE);
			}
		}
		
		return convertView;
	}

	/**
	 * Holds one cell's views plus the group and flat item index the cell shows.
	 */
	class PictureViewHolder {
			public ImageView iconView;
			public ImageView checkView;
			
			public int childPos;
			public int groupPos;
	}	
	
	class PictureGroupHolder {
			public PictureViewHolder[] holders;
			
			public int groupPos;
	}
}
