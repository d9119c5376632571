/*
 * Binds ShareOption entries to rows of a file list for the page that owns the adapter, drawing an
 * icon, name, size and check mark for each. getView reuses row views through ViewHolder, picks an
 * icon from the item's active flag and level, and for some levels starts an async thumbnail load
 * through ImageLoader. Row and check-mark taps flip the item's enabled flag in place, redraw the
 * check mark at once, and report back to the page through enterDirectory, openFile or
 * onItemSelected. The item list is replaced as a whole through setItems or emptied through clear.
 */
package com.fc.share.ui.activity.choicefile;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fc.share.data.image.ImageLoadError;
import com.fc.share.data.image.ImageLoadListener;
import com.fc.share.data.image.ImageLoader;
import com.fc.share.data.image.ImageRequest;
import com.fc.share.ui.model.ShareOption;
import com.fc.share.util.ShareUtil;
import com.feiniaokc.fc.R;

import java.util.ArrayList;
import java.util.List;

public class FileListAdapter extends BaseAdapter
{
    /**
     * Owned by the adapter; setItems fills it from the caller's list, so later edits to that list
     * are not seen until setItems is called again.
     */
    private List<ShareOption> items;
    private ViewPageFile page;

    public FileListAdapter(ViewPageFile page)
    {
        this.page = page;
        items = new ArrayList<ShareOption>();
    }

    public void clear()
    {
        if (items != null)
        {
            items.clear();
            this.notifyDataSetChanged();
        }
    }

    /**
     * Sets the placeholder look of an icon: scale type, drawable and background. A thumbnail that
     * arrives later replaces the drawable and clears the background.
     */
    public void setIconStyle(ImageView image, ImageView.ScaleType type, int bg, int srcsid)
    {
        image.setScaleType(type);
        image.setImageResource(srcsid);
        image.setBackgroundResource(bg);
    }

    /**
     * Requests a thumbnail for path, with path as the cache key. The fourth argument is passed as
     * both width and height, so 100 asks for 100 by 100 and level 3 passes 0 unchanged. Tagging
     * the view with path is what lets onLoadComplete accept the result.
     */
    public void loadThumbnail(final ImageView image, String path, int type, int defaultImageId)
    {
        final ImageRequest req = new ImageRequest();
        req.sourceType = 1;
        req.path = path;
        req.type = type;
        req.cacheKey = path;
        req.width = defaultImageId;
        req.height = defaultImageId;
        image.setTag(path);
        ImageLoader.getInstance().load(req, image, new ImageLoadListener()
        {

            @Override
            public void onLoadComplete(ImageRequest request, View view, Bitmap bm)
            {
                // The bitmap is applied only while the view's tag is non-null. getView clears the
                // tag on every bind, so a reused row that now shows a folder or static icon
                // ignores a late result.
                if (bm != null && image.getTag() != null)
                {
                    image.setScaleType(ScaleType.CENTER_CROP);
                    image.setImageBitmap(bm);
                    image.setBackgroundResource(0);
                }
            }

            @Override
            public void onLoadCancelled(ImageRequest request, View view)
            {

            }

            @Override
            public void onLoadStart(ImageRequest request, View view)
            {

            }

            @Override
            public void onLoadFailed(ImageRequest request, View view, ImageLoadError error)
            {
            }

        });
    }

    public void setItems(List<ShareOption> list)
    {
        // Clear first so the adapter's list holds exactly the new entries, then notify so the list
        // view rebinds.
        items.clear();
        items.addAll(list);
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount()
    {
        return items != null ? items.size() : 0;
    }

    @Override
    public Object getItem(int position)
    {
        return items.get(position);
    }

    /**
     * Ids are positions, so they do not stay with an item across clear or setItems.
     */
    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        ViewHolder viewHolder = null;
        View view = convertView;
        // convertView is null only for a fresh row. A fresh row is inflated and its child views
        // are cached in a ViewHolder kept as the row's tag; a reused row gets its holder back from
        // that tag.
        if (view == null)
        {
            viewHolder = new ViewHolder();
            view = View.inflate(page.getContext(), R.layout.view_page_file_list_item, null);
            viewHolder.rootLayout = (RelativeLayout) view.findViewById(R.id.rl);
            viewHolder.checkLayout = (RelativeLayout) view.findViewById(R.id.checkRL);
            viewHolder.iconView = (ImageView) view.findViewById(R.id.icon);
            viewHolder.iconCoverView = (ImageView) view.findViewById(R.id.iconCover);
            viewHolder.checkView = (ImageView) view.findViewById(R.id.check);
            viewHolder.nameView = (TextView) view.findViewById(R.id.name);
            viewHolder.sizeView = (TextView) view.findViewById(R.id.size);
            view.setTag(viewHolder);
        }
        else
        {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        final ShareOption item = items.get(position);
        viewHolder.nameView.setText(item.name);
        viewHolder.position = position;
        // Resets state left by the previous item of a reused row. Clearing the tag makes a pending
        // thumbnail callback a no-op, and the cover stays hidden unless a branch below shows it.
        viewHolder.iconView.setTag(null);
        viewHolder.iconCoverView.setVisibility(View.GONE);
        // Active items draw as a folder with no size, and their check mark is always visible,
        // switching between select_2 and select_1 with enabled.
        if (item.active)
        {
            viewHolder.sizeView.setVisibility(View.GONE);
            viewHolder.checkLayout.setVisibility(View.VISIBLE);
            if (item.enabled)
            {
                viewHolder.checkView.setImageResource(R.drawable.select_2);
            }
            else
            {
                viewHolder.checkView.setImageResource(R.drawable.select_1);
            }
            viewHolder.iconView.setScaleType(ScaleType.FIT_XY);
            viewHolder.iconView.setImageResource(R.drawable.file_icon_dir);
            viewHolder.iconView.setBackgroundResource(0);
        }
        else
        {
            // Levels 5, 3, 6 and 4 get a placeholder icon and background, then a thumbnail load
            // with image type 3, 2, 5 and 4; levels 6 and 4 also show the cover view. Any other
            // level gets a static icon from FileCategory.getIconRes by level and name.
            if (item.level == 5)
            {
                setIconStyle(viewHolder.iconView, ScaleType.CENTER, R.drawable.bg_shape_file_picture, R.drawable.choice_picture);
                loadThumbnail(viewHolder.iconView, item.path, 3, 100);
            }
            else if (item.level == 3)
            {
                setIconStyle(viewHolder.iconView, ScaleType.CENTER, R.drawable.bg_shape_file_app, R.drawable.choice_app);
                loadThumbnail(viewHolder.iconView, item.path, 2, 0);
            }
            else if (item.level == 6)
            {
                viewHolder.iconCoverView.setVisibility(View.VISIBLE);
                setIconStyle(viewHolder.iconView, ScaleType.CENTER, R.drawable.bg_shape_file_video, R.drawable.choice_video);
                loadThumbnail(viewHolder.iconView, item.path, 5, 100);
            }
            else if (item.level == 4)
            {
                viewHolder.iconCoverView.setVisibility(View.VISIBLE);
                setIconStyle(viewHolder.iconView, ScaleType.CENTER, R.drawable.bg_shape_file_music, R.drawable.choice_music);
                loadThumbnail(viewHolder.iconView, item.path, 4, 100);
            }
            else
            {
                viewHolder.iconView.setScaleType(ScaleType.FIT_XY);
                viewHolder.iconView.setBackgroundResource(0);
                viewHolder.iconView.setImageResource(FileCategory.getIconRes(item.level, item.name));
            }

            viewHolder.sizeView.setVisibility(View.VISIBLE);
            viewHolder.sizeView.setText(ShareUtil.formatSize(item.size));
            // For non-active items the check mark shows only while enabled. INVISIBLE keeps its
            // space, so the row layout does not shift.
            if (item.enabled)
            {
                viewHolder.checkLayout.setVisibility(View.VISIBLE);
                viewHolder.checkView.setImageResource(R.drawable.select_2);
            }
            else
            {
                viewHolder.checkLayout.setVisibility(View.INVISIBLE);
            }
        }
        // The holder is tagged on rootLayout and checkLayout so each click handler reaches the
        // row's views through v.getTag(). item is captured per bind, so a reused row gets new
        // listeners for its new item.
        viewHolder.rootLayout.setTag(viewHolder);
        viewHolder.rootLayout.setOnClickListener(new View.OnClickListener()
        {

            // A row tap on an active item that is off enters the directory; in every other case it
            // flips enabled. Turning a non-active item on shows the check and calls openFile, and
            // each turn-off ends in onItemSelected. For example, an enabled non-active item
            // becomes disabled, its check hides, and onItemSelected fires.
            @Override
            public void onClick(View v)
            {
                if (item.active)
                {
                    if (!item.enabled)
                    {
                        page.enterDirectory(item);
                        return;
                    }
                    item.enabled = false;
                    ((ViewHolder) v.getTag()).checkView.setImageResource(R.drawable.select_1);
                }
                else
                {
                    if (!item.enabled)
                    {
                        item.enabled = true;
                        ((ViewHolder) v.getTag()).checkLayout.setVisibility(View.VISIBLE);
                        ((ViewHolder) v.getTag()).checkView.setImageResource(R.drawable.select_2);
                        page.openFile(item);
                        return;
                    }
                    item.enabled = false;
                    ((ViewHolder) v.getTag()).checkLayout.setVisibility(View.INVISIBLE);
                }
                page.onItemSelected(item);
            }

        });
        viewHolder.checkLayout.setTag(viewHolder);
        viewHolder.checkLayout.setOnClickListener(new View.OnClickListener()
        {

            // A tap on the check mark always flips enabled, for active and non-active items alike.
            // Turning off calls onItemSelected and turning on calls openFile, so unlike a row tap
            // it never enters a directory.
            @Override
            public void onClick(View v)
            {
                if (item.active)
                {
                    if (item.enabled)
                    {
                        item.enabled = false;
                        ((ViewHolder) v.getTag()).checkView.setImageResource(R.drawable.select_1);
                        page.onItemSelected(item);
                        return;
                    }
                    else
                    {
                        item.enabled = true;
                        ((ViewHolder) v.getTag()).checkView.setImageResource(R.drawable.select_2);
                    }
                }
                else
                {
                    if (item.enabled)
                    {
                        item.enabled = false;
                        ((ViewHolder) v.getTag()).checkLayout.setVisibility(View.INVISIBLE);
                        page.onItemSelected(item);
                        return;
                    }
                    else
                    {
                        item.enabled = true;
                        ((ViewHolder) v.getTag()).checkLayout.setVisibility(View.VISIBLE);
                    }
                }
                page.openFile(item);
            }

        });

        return view;
    }

    /**
     * Cached child views of one row, kept as the row view's tag.
     */
    class ViewHolder
    {
        public ImageView iconView;
        public ImageView iconCoverView;
        public ImageView checkView;
        public TextView nameView;
        public TextView sizeView;
        public RelativeLayout rootLayout;
        public RelativeLayout checkLayout;
        public int position;
    }

}
