/*
 * Feeds a list view with one row per encrypted video, showing its name, formatted duration and
 * check mark, and a thumbnail loaded asynchronously. getView inflates a row once, keeps its views
 * in a VideoItemHolder tag, and rebinds on reuse with a placeholder before loading. Tapping a row
 * flips the item's checked flag and calls addSelectedItem or removeSelectedItem on the activity.
 */
package com.fc.share.ui.activity.box;

import android.graphics.Bitmap;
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
import com.fc.share.util.ShareUtil;
import com.feiniaokc.fc.R;

import java.util.List;

public class BoxVideoAdapter extends BaseAdapter
{
	private BoxVideoManageActivity activity;
	private List<BoxFileItem> items;
	
	public BoxVideoAdapter( BoxVideoManageActivity activity, List<BoxFileItem> items )
	{
		this.activity = activity;
		this.items = items;
	}

	@Override
	public int getCount()
	{
		// A null list gives an empty view rather than a crash.
		return items != null ? items.size() : 0;
	}

	@Override
	public Object getItem( int position )
	{
		return items.get( position );
	}

	@Override
	public long getItemId( int position )
	{
		return position;
	}

	private void toggleSelection( View selectedView )
	{
		// The holder's position is refreshed on every bind, so a reused row always maps to the
		// item it shows now.
		VideoItemHolder holder = ( VideoItemHolder ) selectedView.getTag();
		BoxFileItem item = items.get( holder.position );
		if ( ! item.checked )
		{
			holder.check.setImageResource( R.drawable.select_2 );
			item.checked = true;
			activity.addSelectedItem( item );
		}
		else
		{
			holder.check.setImageResource( R.drawable.select_1 );
			item.checked = false;
			activity.removeSelectedItem( item );
		}
	}

	@SuppressWarnings( "deprecation" )
	private void loadImage( final ImageView imageView, String path, String thumbPath )
	{

		// Thumbnails are requested at a fixed 150 x 150 px. The encrypted path is both source and
		// cache key, so each video caches separately.
		ImageRequest req = new ImageRequest();
		req.encrypted = true;
		req.type = 5;
		req.path = path;
		req.cacheKey = path;
		req.cachePath = thumbPath;
		req.width = 150;
		req.height = 150;
		req.cacheInMemory = true;
		ImageLoader.getInstance().load( req, imageView, new ImageLoadListener() {

			@Override
			public void onLoadStart( ImageRequest request, View view )
			{
				
			}

			@Override
			public void onLoadComplete( ImageRequest request, View view, Bitmap bitmap )
			{
				// A null bitmap leaves the placeholder icon and background in place.
				if ( bitmap != null )
				{
					imageView.setScaleType( ImageView.ScaleType.CENTER_CROP );
					imageView.setImageBitmap( bitmap );
					imageView.setBackgroundResource( 0 );
				}
			}

			@Override
			public void onLoadFailed( ImageRequest request, View view, ImageLoadError error )
			{
				
			}

			@Override
			public void onLoadCancelled( ImageRequest request, View view )
			{
				
			}
		} );
	}

	@Override
	public View getView( int position, View convertView, ViewGroup parent )
	{
		VideoItemHolder holder;
		if ( convertView == null )
		{
			holder = new VideoItemHolder();
			convertView = View.inflate( activity, R.layout.view_box_manage_video_item, null );
			holder.root = ( RelativeLayout ) convertView.findViewById( R.id.rl );
			holder.icon = ( ImageView ) convertView.findViewById( R.id.icon );
			holder.name = ( TextView ) convertView.findViewById( R.id.name );
			holder.duration = ( TextView ) convertView.findViewById( R.id.duration );
			holder.check = ( ImageView ) convertView.findViewById( R.id.check );
			convertView.setTag( holder );
		}
		else
		{
			holder = ( VideoItemHolder ) convertView.getTag();
		}

		// A new listener is attached on each bind; it reads the position from the tag at click
		// time, so it never uses a stale index.
		convertView.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick( View v )
			{
				toggleSelection( v );
			}
		} );

		BoxFileItem fileItem = items.get( position );
		holder.position = position;
		
		if( fileItem.checked )
		{
			holder.check.setImageResource( R.drawable.select_2 );
		}
		else
		{
			holder.check.setImageResource( R.drawable.select_1 );
		}
		holder.name.setText( fileItem.name );
		// duration must hold decimal digits here; Long.valueOf throws on an empty or non-numeric
		// string.
		holder.duration.setText( ShareUtil.formatDuration( Long.valueOf( fileItem.duration ) ) );
		// The placeholder and its background are reset before loading so a reused row does not
		// flash the previous video's frame.
		holder.icon.setScaleType( ImageView.ScaleType.CENTER );
		holder.icon.setBackgroundResource( R.drawable.bg_shape_file_video );
		holder.icon.setImageResource( R.drawable.choice_video );
		// The encrypted video and its thumbnail are both named dataId + ".fnkc", under the videos
		// and thumbnails directories.
		String path = LockBoxStorage.getVideosDir() + "/" + items.get( position ).dataId + ".fnkc"; 
		String thumbPath = LockBoxStorage.getThumbnailsDir() + "/" + items.get( position ).dataId + ".fnkc"; 
		loadImage( holder.icon, path, thumbPath );
		return convertView;
	}
	
	class VideoItemHolder
	{
		public RelativeLayout root;
		public ImageView icon;
		public TextView name;
		public TextView duration;
		public ImageView check;
		public int position;
	}
}
