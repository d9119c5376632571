/*
 * Lists the music files of each group one per row in an expandable list, and each child position
 * maps directly to one ShareFile. Binding fills in the name, size, filePath text and check state,
 * then asks ImageLoader for a thumbnail drawn over a default icon. Tapping a row flips the file's
 * enabled flag, reports it to ChoiceFileActivity, works out again whether the whole group is
 * selected and refreshes the list.
 */
package com.fc.share.ui.activity.choicefile.pinnedlistview;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fc.share.data.image.ImageLoadError;
import com.fc.share.data.image.ImageLoadListener;
import com.fc.share.data.image.ImageLoader;
import com.fc.share.data.image.ImageRequest;
import com.fc.share.ui.activity.choicefile.ChoiceFileActivity;
import com.fc.share.ui.model.ShareFile;
import com.fc.share.ui.model.ShareGroup;
import com.fc.share.util.ShareUtil;
import com.feiniaokc.fc.R;

import java.util.List;

public class MusicListAdapter extends ChoiceGroupAdapter {
	private ChoiceFileActivity activity2;
	private List<ShareGroup> groups4;
	private int fileType;
	
	public MusicListAdapter(ChoiceFileActivity activity2,int fileType,List<ShareGroup> group2) {
		super(activity2,fileType,group2);
		
		this.activity2 = activity2;
		this.fileType = fileType;
		this.groups4 = group2;
	}
	
	/**
	 * The tapped row's tag is its MusicViewHolder, whose positions were set on the last bind, so
	 * they identify the file the row is showing now.
	 */
	public void toggleSelect(View view) {
		MusicViewHolder viewHolder = (MusicViewHolder)view.getTag();
		ShareGroup group = groups4.get(viewHolder.groupPos);
		ShareFile selected = ((ShareFile)(group.items.get(viewHolder.childPos)));
		
		// The flag is flipped first. The file is then reported with onPopupDismissed when turned
		// off or onPopupShown when turned on.
		if(selected.enabled) {
			selected.enabled = false;
			activity2.onPopupDismissed(selected);
		} else {
			selected.enabled = true;
			activity2.onPopupShown(selected);
		}
		
		boolean allEnabled = true;
		group = groups4.get(viewHolder.groupPos);
		int total = group.items.size();
		
		for(int i=0;i<total;i++) {
			if(!((ShareFile)group.items.get(i)).enabled) {
				allEnabled = false;
				break;
			}
		}
		
		// group.expanded stores whether every file is selected, and the header is updated only
		// when that changes. For example, deselecting one file of a fully selected group turns it
		// from true to false.
		boolean oldAllEnabled = group.expanded;
		group.expanded = allEnabled;
		notifyDataSetChanged();
		
		if(oldAllEnabled != allEnabled) {
			updateHeaderChecked(viewHolder.groupPos,allEnabled);
		}
	}
	
	/**
	 * Requests a 150 by 150 thumbnail keyed by the file path. A null bitmap leaves the placeholder
	 * in place.
	 */
	private void loadThumbnail(final ImageView imageView,String thumb) {
		ImageRequest request = new ImageRequest();
		request.sourceType = 1;
		request.type = 4;
		request.path = thumb;
		request.cachePath = thumb;
		request.height = 150;
		request.width = 150;
		
		ImageLoader.getInstance().load(request, imageView, new ImageLoadListener() {

			@Override
			public void onLoadStart(ImageRequest req, View view) {
				
			}

			@Override
			public void onLoadComplete(ImageRequest req, View view, Bitmap bitmap) {
				if(bitmap != null) {
					
					imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
					imageView.setImageBitmap(bitmap);
					imageView.setBackgroundResource(0);	
					
				}
			}

			@Override
			public void onLoadFailed(ImageRequest req, View view,ImageLoadError er) {
				
			}

			@Override
			public void onLoadCancelled(ImageRequest req, View view) {
				
			}
			
		});
		
	}
	
	@Override
	public int getChildrenCount(int groupPosition) {
		// One row per file, so unlike the grid adapters no column arithmetic is needed.
		return groups4.get(groupPosition).items.size();
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,boolean isLastChild, View convertView, ViewGroup parent) {
		MusicViewHolder holderT = null;
		
		// Views are looked up once per inflated row and kept in the row's tag for reuse.
		if(convertView == null) {
			holderT = new MusicViewHolder();
			
			convertView = View.inflate(activity2.getApplicationContext(),R.layout.view_page_music_item, null);
			
			holderT.itemLayout = (RelativeLayout)convertView.findViewById(R.id.rl);
			holderT.checkLayout = (RelativeLayout)convertView.findViewById(R.id.checkRL);
			holderT.iconView = (ImageView)convertView.findViewById(R.id.icon);
			holderT.checkView = (ImageView)convertView.findViewById(R.id.check);
			holderT.nameView = (TextView)convertView.findViewById(R.id.name);
			holderT.sizeView = (TextView)convertView.findViewById(R.id.size);
			holderT.artistView = (TextView)convertView.findViewById(R.id.artist);
			
			convertView.setTag(holderT);
		} else {
			holderT = (MusicViewHolder)convertView.getTag();
		}
		
		// The listener is set on every bind, for new and recycled rows alike. It reads the
		// positions from the tag at click time, so it acts on the file currently shown.
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				toggleSelect(view);
			}
		});
		holderT.groupPos = groupPosition;
		holderT.childPos = childPosition;
		
		ShareFile media = (ShareFile)groups4.get(groupPosition).items.get(childPosition);
		holderT.nameView.setText(media.name);
		holderT.sizeView.setText(ShareUtil.formatSize(media.size));
		
		// Check visibility is set in both branches because a recycled row still carries the
		// previous file's state.
		if(media.enabled) {
			holderT.checkLayout.setVisibility(View.VISIBLE);
			holderT.checkView.setImageResource(R.drawable.select_2);
		} else {
			holderT.checkLayout.setVisibility(View.INVISIBLE);
		}
		
		// The artist line shows the file's filePath value.
		holderT.artistView.setText(media.filePath);
		String fileName = media.path;
		// The default icon is set before loading so that a recycled row does not show the previous
		// file's thumbnail in the meantime.
		holderT.iconView.setScaleType(ImageView.ScaleType.CENTER);
		holderT.iconView.setImageResource(R.drawable.choice_music);
		holderT.iconView.setBackgroundResource(R.drawable.bg_shape_file_music);
		loadThumbnail(holderT.iconView,fileName);
		
		return convertView;
	}
	
	/**
	 * Holds a row's views plus the group and child position of the file bound to it.
	 */
	class MusicViewHolder {
		public RelativeLayout itemLayout;
		public RelativeLayout checkLayout;
		public ImageView iconView;
		public ImageView checkView;
		public TextView nameView;
		public TextView sizeView;
		public TextView artistView;
		public int groupPos;
		public int childPos;
	}
}
