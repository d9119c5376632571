/*
 * Supplies the group rows of an expandable list of ShareGroup objects and turns each group's check
 * box into a select-all or clear-all over that group's items. Each group row uses one of two
 * layouts, chosen by the inherited displayMode: a formatted title row when displayMode is nonzero,
 * or a row with the first item's thumbnail, the title and a count when it is zero. Both layouts
 * send the check tap to toggleGroupChecked. It flips the group's expanded flag, walks the items
 * and reports each changed item to the activity through callbacks chosen by mode, then has the
 * pinned list view redraw its header icon. Child rows are left to subclasses.
 */
package com.fc.share.ui.activity.choicefile.pinnedlistview;

import android.graphics.Bitmap;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fc.share.base.BaseActivity;
import com.fc.share.data.AppState;
import com.fc.share.data.image.ImageLoadError;
import com.fc.share.data.image.ImageLoadListener;
import com.fc.share.data.image.ImageLoader;
import com.fc.share.data.image.ImageRequest;
import com.fc.share.ui.model.ShareCollection;
import com.fc.share.ui.model.ShareFile;
import com.fc.share.ui.model.ShareGroup;
import com.fc.share.ui.model.ShareItem;
import com.fc.share.ui.model.ShareMedia;
import com.feiniaokc.fc.R;

import java.util.List;

public abstract class ChoiceGroupAdapter extends PinnedBaseAdapter{
	
    private BaseActivity activity;
    /**
     * The list is kept as passed in, and toggleGroupChecked changes its ShareGroup and item
     * objects in place.
     */
    private List<ShareGroup> groups;
    /**
     * Selects the item class in each group and the callbacks used: 1 ShareItem, 21 or 22
     * ShareMedia, 3 ShareCollection, 4 ShareFile. Any other value leaves the thumbnail request
     * without a type or size and skips the per-item callbacks.
     */
    private int mode;
    
    /**
     * Views of the title-layout group row, stored as the row's tag so a recycled row skips the
     * findViewById lookups.
     */
    class GroupHolder{
		public RelativeLayout checkContainer;
		public TextView nameView;
		public ImageView checkView,dividerView;
	}
    
    /**
     * Views of the thumbnail-layout group row; groupPosition records the group that was last bound
     * into it.
     */
    class CollapseHolder{
    	public RelativeLayout checkContainer;
    	public TextView nameView,countView;
    	public ImageView picView,checkView;
    	public int groupPosition;
    }
    
	public ChoiceGroupAdapter(final BaseActivity listener,int mode,final List<ShareGroup> groups) {
		this.activity = listener;
		this.mode = mode;
        this.groups = groups;
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		// Returns the raw item; its concrete class depends on mode, so callers must cast it.
		return groups.get(groupPosition).items.get(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public Object getGroup(int groupPosition) {
		return groups.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		// A null group list counts as zero groups.
		if(groups != null) {
			return groups.size();
		}
		return 0;
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}
	
	@Override
	public int getGroupType(int groupPosition) {
		// The type depends only on the list-wide displayMode, not on the position, so all group
		// rows share one layout at a time: 0 gives the thumbnail row and any other value gives the
		// title row.
		if(this.displayMode == 0)return 0;
		else return 1;
	}
	
	@Override
	public int getGroupTypeCount() {
		// Two types keep recycled rows of each layout apart, so the holder cast in getGroupView
		// matches the view it is given.
		return 2;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}
	
	@Override
	public View getGroupView(final int groupPosition, boolean isExpanded, View view,
			ViewGroup parent) {
		
		final ShareGroup group = groups.get(groupPosition);
		
		// Type 1: only the formatted title and the check icon.
		if(this.getGroupType(groupPosition) == 1) {
			GroupHolder holder;
			if(null == view){
				view = View.inflate(activity, R.layout.group_expand_list_item, null);
				holder = new GroupHolder();
				holder.checkContainer = (RelativeLayout) view.findViewById(R.id.checkClick);
				holder.nameView = (TextView) view.findViewById(R.id.dirName);
				holder.checkView = (ImageView) view.findViewById(R.id.checked);
				holder.dividerView = (ImageView) view.findViewById(R.id.dividerTop);
				view.setTag(holder);
			}else{
				holder = (GroupHolder) view.getTag();
			}
			// Modes 3 and 4 hide the top divider in this layout.
			if(mode == 4 || mode == 3) {
				holder.dividerView.setVisibility(View.INVISIBLE);
			}
			// The string resource is filled with the group title and the item count and then
			// parsed as HTML, so the resource can style the two parts differently.
			holder.nameView.setText(Html.fromHtml(String.format(activity.getResources().getString(R.string.choicefile_collapse_title),group.title,group.items.size())));
			// The expanded flag acts as the group's checked state: select_2 is shown when it is
			// set and select_1 when it is clear.
			if(group.expanded==true) {
				holder.checkView.setImageResource(R.drawable.select_2);
			}else {
				holder.checkView.setImageResource(R.drawable.select_1);
			}
			// The listener is replaced on every bind so it captures this call's groupPosition
			// rather than the position the recycled view had before.
			holder.checkContainer.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					ChoiceGroupAdapter.this.toggleGroupChecked(v,groupPosition);
				}
				
			});
		}else {
			// Type 0: thumbnail, plain title and the count in parentheses.
			CollapseHolder holder;
			if(view == null) {
				view = View.inflate(activity, R.layout.group_collapse_list_item, null);
				holder = new CollapseHolder();
				holder.checkContainer = (RelativeLayout) view.findViewById(R.id.checkClick);
				holder.picView = (ImageView) view.findViewById(R.id.pic);
				holder.nameView = (TextView) view.findViewById(R.id.dirName);
				holder.countView = (TextView) view.findViewById(R.id.fileNumber);
				holder.checkView = (ImageView) view.findViewById(R.id.checked);
				view.setTag(holder);
			}else {
				holder = (CollapseHolder) view.getTag();
			}
			
			holder.checkContainer.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ChoiceGroupAdapter.this.toggleGroupChecked(v,groupPosition);
				}
			});
			
			holder.groupPosition = groupPosition;
			holder.nameView.setText(group.title);
			holder.countView.setText("("+group.items.size()+")");
			
			if(group.expanded) {
				holder.checkView.setImageResource(R.drawable.select_2);
			}else {
				holder.checkView.setImageResource(R.drawable.select_1);
			}
			
			// The collapsed row's thumbnail comes from the group's first item, so an empty group
			// throws here. Modes 21/22 request (screenWidth - 10) / 3 square pixels, e.g. screenWidth
			// 730 gives 240. Other modes send width 0.
			ImageRequest request = new ImageRequest();
			String key = "";
			String path="";
			
			// Each mode casts the first item to its own class and picks the loader's type code;
			// the item path is used as both the request path and the cache key.
			if(mode == 1) {
				ShareItem item = (ShareItem) groups.get(groupPosition).items.get(0);
				path = item.path;
				request.type = 2;
				request.width = 0;
			}else if(mode == 22 || mode==21) {
				ShareMedia item = (ShareMedia) groups.get(groupPosition).items.get(0);
				path = item.path + "";
				request.type = 3;
				request.width = (AppState.screenWidth - 10)/3;
				request.height = (AppState.screenWidth - 10)/3;
			}else if(mode == 3) {
				ShareCollection item = (ShareCollection) groups.get(groupPosition).items.get(0);
				path = item.path + "";
				request.type = 5;
				request.width = 0;
			}else if(mode == 4) {
				ShareFile item = (ShareFile) groups.get(groupPosition).items.get(0);
				path = item.path + "";
				request.type = 4;
				request.width = 0;
			}
			
			key = path;
			request.cacheKey = key;
			request.path = path;
			request.sourceType = 1;
			
			// The mode's icon on the mode's colour is shown centred as a placeholder until
			// loadThumbnail delivers a bitmap.
			holder.picView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			
			if(mode == 1) {
				holder.picView.setBackgroundColor(activity.getResources().getColor(R.color.file_app));
				holder.picView.setImageResource(R.drawable.choice_app);
			}else if(mode == 21 || mode == 22){
				holder.picView.setBackgroundColor(activity.getResources().getColor(R.color.file_picture));
				holder.picView.setImageResource(R.drawable.choice_picture);
			}else if(mode == 3){
				holder.picView.setBackgroundColor(activity.getResources().getColor(R.color.file_video));
				holder.picView.setImageResource(R.drawable.choice_video);
			}else if(mode == 4){
				holder.picView.setBackgroundColor(activity.getResources().getColor(R.color.file_music));
				holder.picView.setImageResource(R.drawable.choice_music);
			}
			this.loadThumbnail(holder.picView, request);
		}
		
		return view;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
    
    /**
     * Hands the request to the shared ImageLoader, bound to imageView. A non-null bitmap replaces
     * the placeholder, cropped to fill, and the placeholder colour is removed; a null bitmap, a
     * failure or a cancel leaves the placeholder in place.
     */
    private void loadThumbnail(final ImageView imageView,final ImageRequest request) {
    	ImageLoader.getInstance().load(request, imageView, new ImageLoadListener() {
			
			@Override
			public void onLoadStart(ImageRequest request, View container) {
			}
			
			@Override
			public void onLoadComplete(ImageRequest request, View container,
					Bitmap bmp) {
				if(bmp != null) {
					imageView.setImageBitmap(bmp);
					imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
					imageView.setBackgroundResource(0);
				}
			}
			
			@Override
			public void onLoadFailed(ImageRequest request, View container,
					ImageLoadError error) {
				
			}
			
			@Override
			public void onLoadCancelled(ImageRequest request, View container) {
				
			}
		});
    }
    
    @Override  
    public View getPinnedHeaderView(int groupPosition, View convertView, ViewGroup parent) {
        // Always passes a null convertView, so each call inflates a new row in the current
        // displayMode's layout, with its check listener; the pinned header is therefore a live
        // copy of that group row.
        return getGroupView(groupPosition, true, null, parent);  
    }
    
	/**
	 * Flips the group's expanded flag, which serves as its all-selected state, and brings every
	 * item's enabled flag in line with it. Only items whose state actually changes trigger the
	 * mode's add or remove callback. Example: a clear group of three items with one enabled
	 * reports two additions on the first toggle and three removals on the second.
	 */
	public void toggleGroupChecked(View v,final int groupPosition) {
		boolean b = false;
		if(groups.get(groupPosition).expanded) {
			groups.get(groupPosition).expanded = false;
		}else {
			groups.get(groupPosition).expanded = true;
			b = true;
		}
		// v is the tapped check container, so the icon inside it changes at once without waiting
		// for a redraw.
		ImageView check = (ImageView) v.findViewById(R.id.checked);
		check.setImageResource(b?R.drawable.select_2:R.drawable.select_1);
		// Updates the pinned header's icon when the header currently shows this group;
		// attachListView must have run before this call.
		this.updateHeaderChecked(groupPosition,b);
		
		ShareGroup group = groups.get(groupPosition);
		int count = group.items.size();
		for(int i=0;i<count;i++) {
			
			if(mode == 1) {
				ShareItem item = (ShareItem) group.items.get(i);
				boolean state = item.enabled;
				//添加到列表中
				if(b==true) {
					if(state==false) {
						//添加
						item.enabled = true;
						activity.onDialogShown(item);
					}
				}else {
					//去除
					if(state==true) {
						item.enabled = false;
						activity.onDialogDismissed(item);
					}
				}
			}else if(mode == 22 || mode==21) {
				ShareMedia item = (ShareMedia) group.items.get(i);
				boolean state = item.enabled;
				//添加到列表中
				if(b==true) {
					if(state==false) {
						//添加
						item.enabled = true;
						// Media items get the group title in artist whether they are newly enabled
						// or were already enabled.
						item.artist = group.title;
						activity.onProgressShown(item);
					}else {
						item.artist = group.title;
					}
				}else {
					//去除
					if(state==true) {
						item.enabled = false;
						activity.onProgressShownWithMessage(item,group.title);
					}
				}
			}else if(mode == 3) {
				ShareCollection item = (ShareCollection) group.items.get(i);
				boolean state = item.enabled;
				//添加到列表中
				if(b==true) {
					if(state==false) {
						//添加
						item.enabled = true;
						activity.onResultReceived(item);
					}
				}else {
					//去除
					if(state==true) {
						item.enabled = false;
						activity.onResultDismissed(item);
					}
				}
			}else if(mode == 4) {
				ShareFile item = (ShareFile) group.items.get(i);
				boolean state = item.enabled;
				
				//添加到列表中
				if(b==true) {
					if(state==false) {
						//添加
						item.enabled = true;
						activity.onPopupShown(item);
					}
				}else {
					//去除
					if(state==true) {
						item.enabled = false;
						activity.onPopupDismissed(item);
					}
				}
			}
		}
		// Redraws all rows so the item check marks and group icons show the new flags.
		this.notifyDataSetChanged();
		// Only the media modes report the change afterwards, passing their mode.
		if(mode == 22 || mode == 21) {
			activity.onStatusChanged(mode);
		}
	}
}
