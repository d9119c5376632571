/*
 * Adapter for the batch management list owned by a ViewFileDelete, binding ShareOption rows like a
 * file browser, with an edit mode read from RecvFileActivity on each bind. In edit mode each row
 * shows a check icon, and a click flips the entry's enabled flag and reports +1 or -1 through
 * onStateChanged. Outside edit mode a click enters a directory through the owner or opens the file
 * according to its level. The item list is shared by reference with the caller of setItems, so
 * clear() also empties that caller's list.
 */
package com.fc.share.ui.activity.transferrecord;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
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
import com.fc.share.ui.activity.RecvFileActivity;
import com.fc.share.ui.activity.choicefile.FileCategory;
import com.fc.share.ui.model.ShareOption;
import com.fc.share.util.ShareUtil;
import com.feiniaokc.fc.R;

import java.util.ArrayList;
import java.util.List;

public class FileDeleteAdapter extends BaseAdapter
{
    /**
     * Provides the Context for inflation, the editMode flag read on every bind and the
     * onStateChanged callback that receives selection changes.
     */
    private RecvFileActivity activity;
    /**
     * Receives enterDirectory when a directory row is clicked outside edit mode.
     */
    private ViewFileDelete owner;
    /**
     * Starts as an empty list so clear and getCount work before setItems; after setItems it is the
     * same object that ViewFileDelete holds as fileList.
     */
    private List<ShareOption> items; // 显示的数据项

    public FileDeleteAdapter(RecvFileActivity activity, ViewFileDelete owner)
    {
        this.activity = activity;
        this.owner = owner;
        items = new ArrayList<ShareOption>();
    }

    /**
     * The view is the row layout, whose tag getView set to its holder, and holder.position maps it
     * back to the entry. The entry's enabled flag and the check icon flip together, and the
     * activity gets the change as a delta: -1 on deselect, +1 on select.
     */
    private void toggleCheck(View view)
    {
        ViewHolder holder = (ViewHolder) view.getTag();
        ShareOption cf = items.get(holder.position);
        if (cf.enabled)
        {
            cf.enabled = false;
            holder.checkIcon.setImageResource(R.drawable.select_1);
            activity.onStateChanged(-1);
        }
        else
        {
            cf.enabled = true;
            holder.checkIcon.setImageResource(R.drawable.select_3);
            activity.onStateChanged(1);
        }
    }

    /**
     * Empties the shared list in place rather than replacing it, so ViewFileDelete's fileList is
     * also empty until the next load delivers a new list.
     */
    public void clear()
    {
        if (items != null)
        {
            items.clear();
            notifyDataSetChanged();
        }
    }

    /**
     * Placeholder look, applied before loadThumbnail so it stays when no bitmap arrives.
     */
    public void setIconStyle(ImageView iconView, ScaleType scaleType,
            int bgResId, int resId)
    {
        iconView.setScaleType(scaleType);
        iconView.setImageResource(resId);
        iconView.setBackgroundResource(bgResId);
    }

    /**
     * @param size thumb size 缩略图大小
     */
    public void loadThumbnail(final ImageView imageView, String path,
            int category, int size)
    {
        // Width and height both take size, and the path serves as both source and cache key.
        ImageRequest request = new ImageRequest();
        request.sourceType = 1;
        request.type = category;
        request.cachePath = path;
        request.path = path;
        request.width = size;
        request.height = size;
        ImageLoader.getInstance().load(request, imageView, new ImageLoadListener()
        {
            @Override
            public void onLoadStart(ImageRequest request, View view)
            {
            }

            @Override
            public void onLoadComplete(ImageRequest request, View view, Bitmap loadedImage)
            {
                // Only a non-null bitmap replaces the placeholder; it switches to CENTER_CROP and
                // clears the background.
                if (loadedImage != null)
                {
                    imageView.setScaleType(ScaleType.CENTER_CROP);
                    imageView.setImageBitmap(loadedImage);
                    imageView.setBackgroundResource(0);
                }
            }

            // Failure and cancellation leave the placeholder in place, so they need no action.
            @Override
            public void onLoadFailed(ImageRequest request, View view,
                    ImageLoadError failReason)
            {
            }

            @Override
            public void onLoadCancelled(ImageRequest request, View view)
            {
            }
        });
    }

    /**
     * Stores the given list without copying it, then redraws.
     */
    public void setItems(List<ShareOption> items)
    {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public int getCount()
    {
        // Returns 0 for a null list, which setItems(null) would leave behind.
        return (items != null) ? items.size() : 0;
    }

    @Override
    public Object getItem(int position)
    {
        return items.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        // The position doubles as the id.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        ViewHolder holder = null;
        View rowView = null;
        // A row is inflated only when none is recycled; a reused row gets its holder back from its
        // tag.
        if (convertView == null)
        {
            holder = new ViewHolder();
            convertView = View.inflate(activity, R.layout.view_page_file_list_item, null);
            holder.rowLayout = (RelativeLayout) convertView.findViewById(R.id.rl);
            holder.checkLayout = (RelativeLayout) convertView.findViewById(R.id.checkRL);
            holder.iconView = (ImageView) convertView.findViewById(R.id.icon);
            // Besides the views FileDataAdapter binds, this row also binds the cover overlay and
            // the check icon.
            holder.coverView = (ImageView) convertView.findViewById(R.id.iconCover);
            holder.checkIcon = (ImageView) convertView.findViewById(R.id.check);
            holder.nameView = (TextView) convertView.findViewById(R.id.name);
            holder.sizeView = (TextView) convertView.findViewById(R.id.size);
            convertView.setTag(holder);
        }
        else
        {
            holder = (ViewHolder) convertView.getTag();
        }
        rowView = convertView;

        final ShareOption cf = items.get(position);
        holder.nameView.setText(cf.name);
        // Updated on every bind because toggleCheck reads it to find the entry behind a clicked
        // row.
        holder.position = position;
        // Hidden on every bind, because a recycled row may have shown it; only the video and music
        // branches turn it back on.
        holder.coverView.setVisibility(View.GONE);

        // active marks a directory, so the size is hidden and a folder icon is used.
        if (cf.active)
        {
            holder.sizeView.setVisibility(View.GONE);
            setIconStyle(holder.iconView, ScaleType.FIT_XY, 0,
                    R.drawable.file_icon_dir);
        }
        else
        {
            // 图片
            if (cf.level == 5)
            {
                setIconStyle(holder.iconView, ScaleType.CENTER,
                        R.drawable.bg_shape_file_picture,
                        R.drawable.choice_picture);
                loadThumbnail(holder.iconView, cf.path, 3, 100);
            }
            // 安装包
            else if (cf.level == 3)
            {
                setIconStyle(holder.iconView, ScaleType.CENTER,
                        R.drawable.bg_shape_file_app, R.drawable.choice_app);
                // The package branch passes a size of 0, while the other thumbnail branches pass
                // 100.
                loadThumbnail(holder.iconView, cf.path, 2, 0);
            }
            // 视频
            else if (cf.level == 6)
            {
                holder.coverView.setVisibility(View.VISIBLE);
                setIconStyle(holder.iconView, ScaleType.CENTER,
                        R.drawable.bg_shape_file_video, R.drawable.choice_video);
                loadThumbnail(holder.iconView, cf.path, 5, 100);
            }
            // 音乐
            else if (cf.level == 4)
            {
                holder.coverView.setVisibility(View.VISIBLE);
                setIconStyle(holder.iconView, ScaleType.CENTER,
                        R.drawable.bg_shape_file_music, R.drawable.choice_music);
                loadThumbnail(holder.iconView, cf.path, 4, 100);
            }
            else
            {
                // Levels without a thumbnail get a static icon from FileCategory, chosen by level
                // and name.
                holder.iconView.setScaleType(ScaleType.FIT_XY);
                holder.iconView.setBackgroundResource(0);
                holder.iconView.setImageResource(FileCategory.getIconRes(cf.level,
                        cf.name));
            }
            holder.sizeView.setVisibility(View.VISIBLE);
            holder.sizeView.setText(ShareUtil.formatSize(cf.size));
        }

        // Edit mode is read at bind time, so rows change their check display and click behaviour
        // only after a refresh such as notifyDataSetChanged.
        if (activity.editMode)
        {
            holder.checkLayout.setVisibility(View.VISIBLE);
            // The check icon mirrors the entry's enabled flag, so the selection helpers in
            // ViewFileDelete show their effect after the refresh they trigger.
            holder.checkIcon.setImageResource(cf.enabled ? R.drawable.select_3
                    : R.drawable.select_1);
            // toggleCheck depends on this tag to find the holder of the clicked row.
            holder.rowLayout.setTag(holder);
            holder.rowLayout.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    toggleCheck(v);
                }
            });
        }
        else
        {
            // INVISIBLE rather than GONE keeps the check area's space in the layout.
            holder.checkLayout.setVisibility(View.INVISIBLE);
            // Recreated on each bind, so it captures the entry now at this position.
            holder.rowLayout.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if (cf.active)
                    {
                        owner.enterDirectory(cf);
                    }
                    else if (cf.level == 3)
                    {
                        // Launches the app if a package name can be read and the file's version
                        // code is at most the installed one, and installs the file otherwise. For
                        // example, a file at 3 with 3 installed launches, and a file at 4 with 3
                        // installed installs.
                        String packageName = ShareUtil.getApkPackageName(activity, cf.path);
                        if (!TextUtils.isEmpty(packageName))
                        {
                            int versionCode = ShareUtil.getInstalledVersionCode((Context) activity,
                                    packageName);
                            int aversionCode = ShareUtil.getApkVersionCode(activity, cf.path);
                            if (aversionCode <= versionCode)
                            {
                                ShareUtil.launchApp(activity, packageName);
                                return;
                            }
                        }
                        // Reached when no package name is read or the file's version is newer than
                        // the installed one.
                        ShareUtil.installApk(activity, cf.path);
                    }
                    else if (cf.level == 4)
                    {
                        ShareUtil.playMusic(activity, cf.path);
                    }
                    else if (cf.level == 6)
                    {
                        ShareUtil.playVideo(activity, cf.path);
                    }
                    else if (cf.level == 5)
                    {
                        ShareUtil.viewImage(activity, cf.path);
                    }
                    else
                    {
                        ShareUtil.openFile(activity, cf.name, cf.path);
                    }
                }
            });
        }
        return rowView;
    }

    /**
     * Caches a row's views; toggleCheck reads position back from it.
     */
    class ViewHolder
    {
        public RelativeLayout rowLayout;
        public ImageView iconView;
        public ImageView coverView;
        public TextView nameView;
        public TextView sizeView;
        public RelativeLayout checkLayout;
        public ImageView checkIcon;
        public int position;
    }

}
