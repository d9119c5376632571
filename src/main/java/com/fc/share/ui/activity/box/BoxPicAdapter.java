/*
 * Feeds a list view whose rows each hold three square picture cells, so list position p covers
 * items 3p to 3p+2. getView builds a horizontal row of three inflated cells once and rebinds it on
 * reuse. Binding resets each cell to a placeholder and its check mark, then starts an asynchronous
 * load from the item's encrypted file. Tapping a cell flips the item's checked flag and calls
 * addSelected or removeSelected on the activity, so the flag and the activity's selection change
 * together.
 */
package com.fc.share.ui.activity.box;

import android.graphics.Bitmap;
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
import com.fc.share.util.Logger;
import com.fc.share.util.ShareUtil;
import com.feiniaokc.fc.R;

import java.util.List;

public class BoxPicAdapter extends BaseAdapter
{
	private BoxPicManageActivity activity;
	private List<BoxFileItem> items;
	private int backgroundColor;
	/**
	 * Side of each square cell in pixels; used both as the row height and as the decode size sent
	 * to the image loader.
	 */
	private int picSize = 0;
	private int columns = 3; // 固定3列
	
	public BoxPicAdapter( BoxPicManageActivity activity, List<BoxFileItem> items )
	{
		this.activity = activity;
		backgroundColor = activity.getResources().getColor( R.color.file_picture );
		// Example: if AppState.screenWidth is 1080 and 5dp is 15 px, each cell is (1080 − 15) / 3 =
		// 355 px square.
		picSize = ( AppState.screenWidth - ShareUtil.dpToPx( activity, ( 5.0F ) ) ) / 3;
		this.items = items;
	}

	@Override
	public int getCount()
	{
		int count = 0;
		if ( items != null )
		{
			// Row count is the ceiling of items / 3. Example: 7 items give 2 full rows plus
			// remainder 1, so 3 rows; a null list gives 0.
			int reminder = items.size() % columns;
			count = items.size() / columns;
			count = reminder == 0 ? count : count + 1;
		}
		return count;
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
	
	private void toggleSelection( View view )
	{
		// holder.position is rewritten on every bind with the flat item index, so a tap on a
		// reused cell resolves to the item it currently shows.
		PicItemHolder holder = ( PicItemHolder ) view.getTag();
		BoxFileItem fileItem = items.get( holder.position );
		if ( ! fileItem.checked )
		{
			holder.check.setImageResource( R.drawable.select_2 );
			fileItem.checked = true;
			activity.addSelected( fileItem );
		}
		else
		{
			holder.check.setImageResource( R.drawable.select_1 );
			fileItem.checked = false;
			activity.removeSelected( fileItem );
		}
	}

	@SuppressWarnings( "deprecation" )
	private void loadImage( final ImageView imageView, String path, String thumbnailsPath )
	{
		// Both the encrypted path and the cache key are the item's own file. Thumbnails go to
		// thumbnailsPath, and the decode size matches the cell size.
		ImageRequest req = new ImageRequest();
		req.encrypted = true;
		req.type = 3;
		req.path = path;
		req.cachePath = thumbnailsPath;
		req.cacheKey = path;
		req.width = picSize;
		req.height = picSize;
		req.cacheInMemory = true;
		
		ImageLoader.getInstance().load( req, imageView, new ImageLoadListener() {
			@Override
			public void onLoadStart( ImageRequest request, View view )
			{

			}

			@Override
			public void onLoadComplete( ImageRequest request, View view, Bitmap bitmap )
			{
				// Only a non-null bitmap replaces the placeholder; start, failure and cancel leave
				// the cell as getView set it.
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
		PicRowHolder rowHolder;
		Logger.logError( "tag", "managePicAdapter position==" + position );
		if ( convertView == null )
		{
			rowHolder = new PicRowHolder();
			rowHolder.items = new PicItemHolder[ columns ];
			// 创建视图
			convertView = new LinearLayout( activity );
			( ( LinearLayout ) convertView ).setOrientation( LinearLayout.HORIZONTAL );
			// Width 0 with weight 1 gives each of the three cells an equal share of the row width
			// at a fixed height of picSize.
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams( 0, picSize, 1.0F );
			for ( int i = 0; i < columns; i++ )
			{
				rowHolder.items[ i ] = new PicItemHolder();
				View root = View.inflate( activity, R.layout.view_box_manage_pic_item, null );
				( ( LinearLayout ) convertView ).addView( root, params );
				
				rowHolder.items[ i ].icon = ( ImageView ) root.findViewById( R.id.icon );
				rowHolder.items[ i ].check = ( ImageView ) root.findViewById( R.id.check );
				// Each cell root carries its own PicItemHolder, which is how toggleSelection finds
				// the index behind a tap.
				root.setTag( rowHolder.items[ i ] );
				root.setOnClickListener( new View.OnClickListener() {
					@Override
					public void onClick( View v )
					{
						toggleSelection( v );
					} 
				} );
			}
			convertView.setTag( rowHolder );
		}
		else
		{
			rowHolder = ( PicRowHolder ) convertView.getTag();
		}

		rowHolder.rowIndex = position;
		for ( int i = 0; i < columns; i++ )
		{
			View root = ( ( ViewGroup ) convertView ).getChildAt( i );
			// Flat index of this cell. Example: row 2, column 1 gives 2 * 3 + 1 = 7.
			int index = position * columns + i;
			rowHolder.items[ i ].position = index;
			rowHolder.items[ i ].rowIndex = position;
			rowHolder.items[ i ].icon.setTag( null ); 
			
			if ( index < items.size() )
			{
				rowHolder.items[ i ] = ( PicItemHolder ) root.getTag();
				root.setVisibility( View.VISIBLE );
				// The placeholder is reset before loading so a reused cell does not keep showing
				// the previous item's bitmap while the new one loads.
				rowHolder.items[ i ].icon.setScaleType( ImageView.ScaleType.CENTER );
				rowHolder.items[ i ].icon.setImageResource( R.drawable.choice_picture );
				rowHolder.items[ i ].icon.setBackgroundColor( backgroundColor );
				if( items.get( index ).checked )
				{
					rowHolder.items[ i ].check.setImageResource( R.drawable.select_2 );
				}
				else
				{
					rowHolder.items[ i ].check.setImageResource( R.drawable.select_1 );
				}
				// Encrypted pictures and their thumbnails share the name dataId + ".fnkc" in the
				// pictures and thumbnails directories.
				String path = LockBoxStorage.getPicturesDir() + "/" + items.get( index ).dataId + ".fnkc"; 
				String thumbPath = LockBoxStorage.getThumbnailsDir() + "/" + items.get( index ).dataId + ".fnkc"; 
				loadImage( rowHolder.items[ i ].icon, path, thumbPath );
			}
			else
			{
				// Cells past the last item are made INVISIBLE, not GONE, so they keep their weight
				// and the last row's cells stay the same width. Example: with 7 items, row 2 shows
				// only column 0.
				root.setVisibility( View.INVISIBLE );
			}
		}
		return convertView;
	}
	
	/**
	 * Per-cell view references plus the flat item index and row that the cell was last bound to.
	 */
	class PicItemHolder
	{
		public ImageView icon;
		public ImageView check;
		public int position;
		public int rowIndex;
	}
	
	/**
	 * Row tag that holds the three cell holders, in column order.
	 */
	class PicRowHolder
	{
		public PicItemHolder[] items;
		public int rowIndex;
	}
}
