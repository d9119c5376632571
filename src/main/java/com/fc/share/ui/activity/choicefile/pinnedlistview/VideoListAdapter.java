/*
 * Lists the videos of each group one per row in an expandable list, showing the name, size,
 * duration and a thumbnail for each ShareCollection. A tap toggles the video's selection, reports
 * it to the activity and keeps the group's all-selected state and header in step. A long press
 * opens the video, either through a system view intent or through BoxPlayer with the whole group
 * as a playlist, depending on the fileType given to the constructor.
 */
package com.fc.share.ui.activity.choicefile.pinnedlistview;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fc.share.base.BaseActivity;
import com.fc.share.data.image.ImageLoadError;
import com.fc.share.data.image.ImageLoadListener;
import com.fc.share.data.image.ImageLoader;
import com.fc.share.data.image.ImageRequest;
import com.fc.share.ui.activity.box.BoxPlayer;
import com.fc.share.ui.model.ShareBase;
import com.fc.share.ui.model.ShareCollection;
import com.fc.share.ui.model.ShareGroup;
import com.fc.share.util.ActivityUtil;
import com.fc.share.util.ShareUtil;
import com.fc.share.util.ToastUtil;
import com.feiniaokc.fc.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class VideoListAdapter extends ChoiceGroupAdapter {
	private BaseActivity activity3;
	private List<ShareGroup> groups6;
	private int viewType;
	private int fileType;
	
	/**
	 * The base class receives viewType. fileType is kept here and chooses only how openVideo
	 * behaves.
	 */
	public VideoListAdapter(int fileType,BaseActivity activity,
			int viewType,List<ShareGroup> group) {
		super(activity,viewType,group);
		
		this.fileType = fileType;
		this.activity3 = activity;
		this.viewType = viewType;
		this.groups6 = group;
	}
	
	/**
	 * Requests a 150 by 150 thumbnail keyed by the video path. A null bitmap leaves the default
	 * icon.
	 */
	private void loadThumbnail(final ImageView imageView,String thumb) {
		ImageRequest request = new ImageRequest();
		request.sourceType = 1;
		request.type = 5;
		request.path = thumb;
		request.cachePath = thumb;
		request.height = 150;
		request.width = 150;
		
		ImageLoader.getInstance().load(request, imageView, new ImageLoadListener() {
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
	 * fileType 1 opens only the pressed video; fileType 2 opens BoxPlayer with every video in the
	 * group; any other value does nothing.
	 */
	private void openVideo(View view) {
		VideoViewHolder viewHolder = (VideoViewHolder)view.getTag();
		
		if(fileType == 1) {
				ShareCollection selected = ((ShareCollection)(groups6.get(viewHolder.groupPos).items.get(viewHolder.childPos)));
				
				try {
					Intent intent = new Intent();
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.setAction(Intent.ACTION_VIEW);
					ShareUtil.setDataAndType(intent, activity3, new File(selected.path),"video/*");
					activity3.startActivity(intent);
				} catch(Exception r) {
					ToastUtil.getInstance().show("\u7cfb\u7edf\u4e0d\u652f\u6301\u6253\u5f00\u8be5\u7c7b\u578b\u6587\u4ef6", 0);
				}
				
			
		} else if(fileType == 2) {	
			Bundle bundle = new Bundle();
			// index is childPos, which points into the pathArray and nameArray built below because
			// both follow the group's item order. Long-pressing the third video passes index 2.
			bundle.putInt("index",viewHolder.childPos);
				
			ArrayList<String> pathArray = new ArrayList<String>();
			ArrayList<String> nameArray = new ArrayList<String>();
				
			for(ShareBase i:groups6.get(viewHolder.groupPos).items) {
				pathArray.add(i.path);
				nameArray.add(i.name);
			}
				
			bundle.putStringArrayList("pathArray", pathArray);
			bundle.putStringArrayList("nameArray",nameArray);
			bundle.putInt("from",1); 

			ActivityUtil.startActivity(activity3, BoxPlayer.class,bundle);
		}
	}
	
	/**
	 * The row's tag is its VideoViewHolder, with positions set by the last bind. Deselecting
	 * reports through onResultDismissed and selecting through onResultReceived, after the flag is
	 * flipped.
	 */
	public void toggleSelect(View view) {
		VideoViewHolder viewHolder = (VideoViewHolder)view.getTag();
		ShareCollection selected = ((ShareCollection)(groups6.get(viewHolder.groupPos).items.get(viewHolder.childPos)));
				
		if(selected.enabled) {
			selected.enabled = false;
			activity3.onResultDismissed(selected);
		} else {
			selected.enabled = true;
			activity3.onResultReceived(selected);
		}
		
		boolean allEnabled = true;
		ShareGroup group = groups6.get(viewHolder.groupPos);
		int total = group.items.size();
				
		for(int i=0;i<total;i++) {
			if(!((ShareCollection)group.items.get(i)).enabled) {
				allEnabled = false;
				break;
			}
		}
				
		// group.expanded stores whether every video in the group is selected, and the header is
		// updated only when that value changes.
		boolean oldAllEnabled = group.expanded;
		group.expanded = allEnabled;
		notifyDataSetChanged();
		if(oldAllEnabled != allEnabled) {
			updateHeaderChecked(viewHolder.groupPos,allEnabled);
		}
	}
	
	@Override
	public int getChildrenCount(int groupPosition) {
		// One row per video, so the child position is the item index.
		return groups6.get(groupPosition).items.size();
	}

	@Override 
	public View getChildView(int groupPosition, int childPosition,boolean isLastChild, View convertView, ViewGroup parent) {
		VideoViewHolder holderV = null;
		
		if(convertView == null) {
			holderV = new VideoViewHolder();
			
			convertView = View.inflate(activity3.getApplicationContext(),R.layout.view_page_video_item, null);
			holderV.itemLayout = (RelativeLayout)convertView.findViewById(R.id.rl);
			holderV.checkLayout = (RelativeLayout)convertView.findViewById(R.id.checkRL);
			holderV.iconView = (ImageView)convertView.findViewById(R.id.icon);
			holderV.checkView = (ImageView)convertView.findViewById(R.id.check);
			holderV.nameView = (TextView)convertView.findViewById(R.id.name);
			holderV.sizeView = (TextView)convertView.findViewById(R.id.size);
			holderV.durationView = (TextView)convertView.findViewById(R.id.duration);
			
			convertView.setTag(holderV);
		} else {
			holderV = (VideoViewHolder)convertView.getTag();
		}
		
		// Both listeners are set on every bind. They read the positions from the tag at press
		// time, so they act on the video the row currently shows.
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				toggleSelect(view);
				
			}
		});
		
		convertView.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				openVideo(view);
				// Returning true consumes the long press, so no click follows on release.
				return true;
			}
		});
		
		holderV.groupPos = groupPosition;
		holderV.childPos = childPosition;
		
		ShareCollection video = (ShareCollection)groups6.get(groupPosition).items.get(childPosition);
		holderV.nameView.setText(video.name);
		holderV.sizeView.setText(ShareUtil.formatSize(video.size));
		
		// Check visibility is set in both branches because a recycled row still carries the
		// previous video's state.
		if(video.enabled) {
			holderV.checkLayout.setVisibility(View.VISIBLE);
			holderV.checkView.setImageResource(R.drawable.select_2);
		} else {
			holderV.checkLayout.setVisibility(View.INVISIBLE);
		}
		
		// The duration text is built from the item's total field.
		holderV.durationView.setText(ShareUtil.formatDuration(video.total));
		
		// Concatenating with an empty string turns a null path into the text "null" rather than
		// passing null to the loader.
		String videoPath = "" + video.path;
		// The default icon is set first so that a recycled row does not show the previous
		// thumbnail while the new one loads.
		holderV.iconView.setScaleType(ImageView.ScaleType.CENTER);
		holderV.iconView.setBackgroundResource(R.drawable.bg_shape_file_video);
		holderV.iconView.setImageResource(R.drawable.choice_video);
		
		loadThumbnail(holderV.iconView,videoPath);
		
		return convertView;
	}
	
	/**
	 * Holds a row's views plus the group and child position of the video bound to it.
	 */
	class VideoViewHolder { 
		public RelativeLayout itemLayout;
		public RelativeLayout checkLayout;
		public ImageView iconView;
		public ImageView checkView;
		public TextView nameView;
		public TextView sizeView;
		public TextView durationView;
		public int groupPos;
		public int childPos;
	}
		
}
