/*
 * Shows a group's ShareMedia items as a grid of three cells per child row, on top of the group
 * rows supplied by ChoiceGroupAdapter. getChildrenCount turns the item count into a row count, and
 * getChildView maps row r, column i to item r*3+i. A cached thumbnail is shown at once; otherwise
 * a placeholder is shown while the shared loader fetches one. Tapping a cell toggles that item's
 * enabled flag, reports the change to the activity and recomputes the group's expanded flag as
 * whether every item is enabled. A long press passes the group and the item index to the activity.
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
import com.fc.share.util.ShareUtil;
import com.feiniaokc.fc.R;

import java.util.List;

public class PictureGridAdapter extends ChoiceGroupAdapter
{
    /**
     * State of one cell. position is the item index within the group, not the row index; it and
     * groupIndex are rewritten on every bind so the click handlers find the item the cell shows
     * now.
     */
    class ItemHolder
    {
        public ImageView picView, checkView;
        public int position;
        public int groupIndex;
    }

    /**
     * Tag of a row layout, holding the holders of its three cells in column order.
     */
    class RowHolder
    {
        public ItemHolder[] items;
        public int groupIndex;
    }

    /**
     * getChildrenCount, the index math in getChildView and the row height all depend on this
     * count.
     */
    private final int columns = 3;
    /**
     * Must match the cell height and the request size, since the cache key includes width and
     * height. Example: screenWidth 730 gives 240.
     */
    private int thumbSize = (AppState.screenWidth - 10) / 3;
    private BaseActivity activity;
    private List<ShareGroup> groups2;
    /**
     * Background shown behind the placeholder icon until a thumbnail arrives.
     */
    private int placeholderColor;

    public PictureGridAdapter(final BaseActivity listener, int mode, final List<ShareGroup> groups) {
        super(listener, mode, groups);
        viewMode = mode;
        activity = listener;
        groups2 = groups;
        placeholderColor = listener.getResources().getColor(R.color.file_picture);
    }

    private int viewMode;

    @Override
    public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView,
            ViewGroup parent) {
        int position;
        RowHolder holder;

        // A new row is a horizontal LinearLayout of three inflated cells, each of zero width and
        // weight 1 so they split the width equally, and each as tall as the thumbSize formula.
        if (convertView == null) {
            holder = new RowHolder();
            holder.items = new ItemHolder[columns];

            LinearLayout layout = new LinearLayout(activity.getApplicationContext());
            layout.setOrientation(LinearLayout.HORIZONTAL);
            android.widget.LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0,(AppState.screenWidth - 10) / columns,1);
            for (int i = 0; i < columns; i++)
            {
                // Add item
                holder.items[i] = new ItemHolder();
                View itemView = View.inflate(activity.getApplicationContext(), R.layout.view_page_picture_item, null);
                layout.addView(itemView, params);

                // Find views
                holder.items[i].picView = (ImageView) itemView.findViewById(R.id.icon);
                holder.items[i].checkView = (ImageView) itemView.findViewById(R.id.check);
                // The cell's holder is its tag so onItemClick and onItemLongClick can recover the
                // group and the position.
                itemView.setTag(holder.items[i]);

                // Event handlers
                itemView.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						PictureGridAdapter.this.onItemClick(v);
					}
				});
                itemView.setOnLongClickListener(new View.OnLongClickListener() {
					
					@Override
					public boolean onLongClick(View v) {
						PictureGridAdapter.this.onItemLongClick(v);
						// Returning true consumes the long press.
						return true;
					}
				});
            }

            layout.setTag(holder);
            convertView = layout;
        }
        else
        {
            holder = (RowHolder) convertView.getTag();
        }

        // Every row gets 2.5 dp of padding at the sides. Only the group's first row gets top
        // padding and only its last row gets bottom padding, so inner rows touch while the grid
        // keeps an outer margin; a single row gets all four sides.
        int p = ShareUtil.dpToPx(activity.getApplicationContext(), 2.5f);

        if (getChildrenCount(groupPosition) == 1)
        {
            convertView.setPadding(p, p, p, p);
        }
        else if (childPosition == 0)
        {
            convertView.setPadding(p, p, p, 0);
        }
        else if (isLastChild)
        {
            convertView.setPadding(p, 0, p, p);
        }
        else
        {
            convertView.setPadding(p, 0, p, 0);
        }

        holder.groupIndex = groupPosition;
        for (int i = 0; i < columns; i++)
        {
            ViewGroup vg = (ViewGroup) convertView;
            View itemView = vg.getChildAt(i);

            // Example: row 2, column 1 maps to item 7. Cells past the end of the group are made
            // INVISIBLE, not GONE, so the remaining cells keep their one-third width.
            position = childPosition * columns + i;
            holder.items[i].position = position;
            holder.items[i].groupIndex = groupPosition;
            holder.items[i].picView.setTag(null); 

            if (position < groups2.get(groupPosition).items.size())
            {
            	holder.items[i] = (ItemHolder) itemView.getTag();
            	
            	ShareMedia item = (ShareMedia) groups2.get(groupPosition).items.get(position);
                if (item.enabled) holder.items[i].checkView.setVisibility(View.VISIBLE);
                else holder.items[i].checkView.setVisibility(View.INVISIBLE);

                itemView.setVisibility(View.VISIBLE);

                String path = item.path + "";
                BitmapCache cache = BitmapCache.getInstance();
                // On a cache hit the bitmap is shown directly, without going through the loader.
                Bitmap bitmap = cache.get(BitmapCache.generateKey(path,thumbSize,thumbSize));
                if(bitmap != null) {
                	holder.items[i].picView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                	holder.items[i].picView.setImageBitmap(bitmap);
                	holder.items[i].picView.setBackgroundResource(0);
                }else {
                	// On a miss, the placeholder icon is centred on placeholderColor and a load is
                	// started for this cell's view.
                	holder.items[i].picView.setScaleType(ImageView.ScaleType.CENTER);
        			holder.items[i].picView.setImageResource(R.drawable.choice_picture);
        			holder.items[i].picView.setBackgroundColor(placeholderColor);
                	this.loadGridThumbnail(holder.items[i].picView, path, thumbSize);
                }
            }
            else
            {
                itemView.setVisibility(View.INVISIBLE);
            }
        }

        return convertView;
    }
    
    /**
     * Requests a thumbSize-square media thumbnail (type 3) for path from the shared loader, bound
     * to imageView. A non-null result replaces the placeholder, cropped to fill; a failure or a
     * cancel keeps the placeholder.
     */
    private void loadGridThumbnail(final ImageView imageView,String path,int thumbSize) {
		ImageRequest request = new ImageRequest();
        request.sourceType = 1;
        request.type = 3;
        request.path = path;
        request.cachePath = path;
        request.width = thumbSize;
        request.height = thumbSize;
        
        ImageLoader.getInstance().load(request, imageView, new ImageLoadListener() {
			
			@Override
			public void onLoadStart(ImageRequest request, View container) {
			}
			
			@Override
			public void onLoadComplete(ImageRequest request, View container,
					Bitmap bmp) {
				if(bmp != null) {
					imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
					imageView.setImageBitmap(bmp);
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
    
    /**
     * An enabled item is disabled and reported along with the group title, and any other item is
     * enabled and reported; these are the same callbacks the group check uses in the media modes.
     */
    public void onItemClick(View v) {
    	 ItemHolder holder = (ItemHolder) v.getTag();
         ShareGroup group = groups2.get(holder.groupIndex);
         
         ShareMedia item = (ShareMedia) group.items.get(holder.position);
         boolean state = item.enabled;
         
         if(state) {
        	 item.enabled = false;
        	 activity.onProgressShownWithMessage(item,group.title);
         }else {
        	 item.enabled = true;
        	 activity.onProgressShown(item);
         }
         
         group = groups2.get(holder.groupIndex);
         int count = group.items.size();
         // The group counts as checked only if every item is enabled. Example: with four items of
         // which three are enabled, enabling the fourth sets expanded to true.
         state = true;
         for(int i=0;i<count;i++) {
        	 ShareMedia item2 = (ShareMedia) group.items.get(i);
        	 if(item2.enabled==false) {
        		 state = false;
        		 break;
        	 }
         }
         boolean state2 = group.expanded;
         group.expanded = state;
         PictureGridAdapter.this.notifyDataSetChanged();
         // The pinned header icon is touched only when the group's checked state actually changes.
         if(state2!=state) {
        	 this.updateHeaderChecked(holder.groupIndex,state);
         }
         // Reports status 22 here whichever media mode the adapter was built with.
         activity.onStatusChanged(22);
    }
    
    public void onItemLongClick(View v) {
    	ItemHolder holder = (ItemHolder) v.getTag();
        ShareGroup group = groups2.get(holder.groupIndex);
        // Passes the item index within the group, not the row index.
        activity.onItemClicked(group, holder.position);
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        List<?> items = groups2.get(groupPosition).items;

        // Rounds up: 7 items give 2 full rows plus 1 partial row, so 3 rows; an empty group gives
        // 0 rows.
        int mod = items.size() % columns;
        int div = items.size() / columns;
        return mod != 0 ? div + 1 : div;
    }
}
