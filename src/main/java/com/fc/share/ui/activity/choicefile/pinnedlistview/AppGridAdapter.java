/*
 * Shows the apps of each group as a grid inside an expandable list. Each child row is a horizontal
 * LinearLayout of columnCount cells, and each cell maps to one ShareItem by the index cell + row *
 * columnCount. Tapping a cell flips that item's enabled flag, reports the change to
 * ChoiceFileActivity, works out again whether the whole group is selected and refreshes the list.
 * Each icon starts as a placeholder and is replaced when ImageLoader delivers a bitmap.
 */
package com.fc.share.ui.activity.choicefile.pinnedlistview;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fc.share.data.image.ImageLoadError;
import com.fc.share.data.image.ImageLoadListener;
import com.fc.share.data.image.ImageLoader;
import com.fc.share.data.image.ImageRequest;
import com.fc.share.ui.activity.choicefile.ChoiceFileActivity;
import com.fc.share.ui.model.ShareGroup;
import com.fc.share.ui.model.ShareItem;
import com.fc.share.util.ShareUtil;
import com.feiniaokc.fc.R;

import java.util.List;

public class AppGridAdapter extends ChoiceGroupAdapter {
	private ChoiceFileActivity activity;
	private List<ShareGroup> groups3;
	private int fileType;
	
	/**
	 * Number of cells per row. getChildrenCount, the holder array and the cell-to-item index all
	 * read it, so the grid width changes in one place.
	 */
	private int columnCount = 4;
	
	public AppGridAdapter(ChoiceFileActivity activity,int fileType,List<ShareGroup> group1) {
		super(activity,fileType,group1);
		this.fileType = fileType;
		this.activity = activity;
		this.groups3 = group1;
	}
	
	/**
	 * Called from a cell's click listener. The view's tag is that cell's AppViewHolder, whose
	 * groupPos and childPos were written on the last bind, so they name the item the cell is
	 * showing now.
	 */
	public void toggleSelect(View view) {
		AppViewHolder viewHolder = (AppViewHolder)view.getTag();
		ShareGroup group = groups3.get(viewHolder.groupPos);
		ShareItem selected = ((ShareItem)(group.items.get(viewHolder.childPos)));
		
		if(selected.enabled) {
			selected.enabled = false;
			activity.onDialogDismissed(selected);
		} else {
			selected.enabled = true;
			activity.onDialogShown(selected);
		}
		
		// Checks every item in the group and stops at the first unselected one. The group cannot
		// be empty here, because the tapped item belongs to it.
		boolean allEnabled = true;
		group = groups3.get(viewHolder.groupPos);
		int total = group.items.size();
		
		for(int i=0;i<total;i++) {
			if(!((ShareItem)group.items.get(i)).enabled) {
				allEnabled = false;
				break;
			}
		}
		
		// group.expanded holds the result "every item selected", and the header is updated only
		// when that result flips. For example, selecting the last unselected app of five turns it
		// from false to true.
		boolean oldAllEnabled = group.expanded;
		group.expanded = allEnabled;
		// Rebinds the visible rows so each check mark matches the new enabled flags.
		notifyDataSetChanged();
		
		if(oldAllEnabled != allEnabled) {
			updateHeaderChecked(viewHolder.groupPos,allEnabled);
		}
	}
	
	/**
	 * Asks the shared ImageLoader for the icon at thumb and uses the same path as the cache key.
	 * Only a non-null bitmap replaces the placeholder, so after a failure or cancel the default
	 * icon set in getChildView stays.
	 */
	private void loadThumbnail(final ImageView imageView,String thumb) {
		ImageRequest request = new ImageRequest();
		request.sourceType = 1;
		request.type = 2;
		request.path = thumb;
		request.cachePath = thumb;
		
		ImageLoader.getInstance().load(request,imageView,new ImageLoadListener() {
			@Override
			public void onLoadStart(ImageRequest req, View view) {
				
			}

			@Override 
			public void onLoadComplete(ImageRequest req, View view, Bitmap bitmap) {
				if(bitmap != null) {
					imageView.setScaleType(ImageView.ScaleType.FIT_XY);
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
	
	@Override
	public int getChildrenCount(int groupPosition) {
		// each row holds columnCount apps
		int total = groups3.get(groupPosition).items.size();
		// The row count is the ceiling of items / columnCount. Ten apps with 4 columns give 2 full
		// rows plus a remainder of 2, so 3 rows. Eight apps give exactly 2 rows, and an empty
		// group gives 0.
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
		AppGroupHolder holderG = null;
		
		// A new row is built once with columnCount inflated cells and one holder per cell. A
		// recycled row gets them back through its AppGroupHolder tag.
		if(convertView == null) {
			holderG = new AppGroupHolder();
			holderG.holders = new AppViewHolder[columnCount];
			
			convertView = new LinearLayout(activity.getApplicationContext());
			((LinearLayout)convertView).setOrientation(LinearLayout.HORIZONTAL);
			// A width of 0 with weight 1 gives every cell an equal share of the row width.
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, 
					LinearLayout.LayoutParams.MATCH_PARENT,1.0f);
			
			for(int i=0;i<columnCount;i++) {
				holderG.holders[i] = new AppViewHolder();
				
				View itemView = View.inflate(activity.getApplicationContext(), R.layout.view_page_app_item, null);
				((LinearLayout)convertView).addView(itemView,params);
				
				holderG.holders[i].iconView = (ImageView)itemView.findViewById(R.id.icon);
				holderG.holders[i].nameView = (TextView)itemView.findViewById(R.id.nick);
				holderG.holders[i].sizeView = (TextView)itemView.findViewById(R.id.size);
				holderG.holders[i].checkView = (ImageView)itemView.findViewById(R.id.check);
				
				// Each cell's tag is its own holder, and toggleSelect reads it on click.
				itemView.setTag(holderG.holders[i]);
				itemView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						toggleSelect(view);
					}
				});
			}
			
			convertView.setTag(holderG);
		} else {
			holderG = (AppGroupHolder)convertView.getTag();
		}
		
		holderG.groupPos = groupPosition;
		// Positions are written again on every bind because a recycled row can now show another
		// group or row. For example, row 2, cell 1 with 4 columns maps to item 1 + 2*4 = 9.
		for(int i=0;i<columnCount;i++) {
			View child = ((ViewGroup)convertView).getChildAt(i);
			((AppViewHolder)(holderG.holders[i])).childPos = (i + childPosition*columnCount);
			((AppViewHolder)(holderG.holders[i])).groupPos = groupPosition;
			holderG.holders[i].iconView.setTag(null);
			
			boolean valid = false;
			// Cells beyond the group's last item, which can only occur in the final row, get no
			// data and are hidden below.
			if((i + childPosition*columnCount) < groups3.get(groupPosition).items.size()) {
				valid = true;
				holderG.holders[i] = (AppViewHolder)(child.getTag());
				
				ShareItem app = (ShareItem)groups3.get(groupPosition).items.get(i + childPosition*columnCount);
				holderG.holders[i].nameView.setText(app.name);
				holderG.holders[i].sizeView.setText(ShareUtil.formatSize(app.size));
				
				if(app.enabled) {
					((AppViewHolder)(holderG.holders[i])).checkView.setVisibility(View.VISIBLE);
				} else {
					((AppViewHolder)(holderG.holders[i])).checkView.setVisibility(View.INVISIBLE);
				}
				
			}
				
			if(valid) {
				child.setVisibility(View.VISIBLE);
				String iconPath = ((ShareItem)groups3.get(groupPosition).items.get(i + childPosition*columnCount)).path;
				holderG.holders[i].path = ((ShareItem)groups3.get(groupPosition).items.get(i + childPosition*columnCount)).name;
				
				// The placeholder is set before loading so that a recycled cell does not keep
				// showing the previous app's icon while the new one loads.
				holderG.holders[i].iconView.setScaleType(ImageView.ScaleType.CENTER);
				holderG.holders[i].iconView.setBackgroundResource(R.drawable.bg_shape_file_app);
				holderG.holders[i].iconView.setImageResource(R.drawable.choice_app);
				
				loadThumbnail(((AppViewHolder)(holderG.holders[i])).iconView,iconPath);

			} else {
				// INVISIBLE rather than GONE keeps the empty cell's weight, so the cells of a
				// short last row keep the same width as in full rows.
				child.setVisibility(View.INVISIBLE);
			}
		}
		
		return convertView;
	}

	/**
	 * Holds one cell's views plus the group and item index it currently shows. path is filled with
	 * the item's name.
	 */
	class AppViewHolder {
		public ImageView iconView;
		public TextView nameView;
		public TextView sizeView;
		public ImageView checkView;
		
		public int groupPos;
		public int childPos;
		public String path;
	}
	
	/**
	 * Holds one row: an AppViewHolder for each column.
	 */
	class AppGroupHolder {
		public AppViewHolder[] holders;
		
		public int groupPos;
	}
}
