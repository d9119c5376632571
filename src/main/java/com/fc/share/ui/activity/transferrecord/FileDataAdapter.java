/*
 * Binds a list of ShareOption entries to file rows for a ListView, each row showing a name, an
 * icon and, for non-directories, a formatted size. setItems replaces the backing list and
 * refreshes the view. getView reuses inflated rows through ItemHolder and picks an icon style from
 * the entry's active flag and level. For the picture, package, video and music levels it also
 * starts an async thumbnail load. It attaches a click handler that either calls enterDir on the
 * owning FileDataActivity or opens the file according to its level; the check overlay is hidden on
 * every bind.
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
import com.fc.share.ui.activity.choicefile.FileCategory;
import com.fc.share.ui.model.ShareOption;
import com.fc.share.util.ShareUtil;
import com.feiniaokc.fc.R;

import java.util.List;

/**
 * 本地文件列表,展示功能的adapter
 * 
 */
public class FileDataAdapter extends BaseAdapter
{
    /**
     * Backing list; it is null until setItems is called, and getCount treats that as an empty
     * list.
     */
    private List<ShareOption> items;
    /**
     * Supplies the Context for inflation and the ShareUtil calls, and receives enterDir when a
     * directory row is clicked.
     */
    private FileDataActivity activity;

    public FileDataAdapter(FileDataActivity activity)
    {
        this.activity = activity;
    }

    /**
     * Applies a placeholder look; getView calls it before loadThumbnail, so this placeholder is
     * what remains when no bitmap arrives.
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
        // The path serves as both source and cache key, and width and height both take size, so a
        // size of 100 asks for a 100 by 100 thumbnail.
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
                // A null bitmap leaves the placeholder from setIconStyle untouched; a real one
                // switches to CENTER_CROP and drops the background so the thumbnail fills the
                // view.
                if (loadedImage != null)
                {
                    imageView.setScaleType(ScaleType.CENTER_CROP);
                    imageView.setImageBitmap(loadedImage);
                    imageView.setBackgroundResource(0);
                }
            }

            // Failure and cancellation need no handling because the placeholder is already
            // showing.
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
     * The list is stored by reference, so later changes the caller makes to it show on the next
     * refresh.
     */
    public void setItems(List<ShareOption> items)
    {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public int getCount()
    {
        // Returning 0 for a null list lets the ListView query the adapter before any data is set.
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
        // The position doubles as the id, so an id points to a different entry after setItems
        // changes the order.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        ItemHolder holder = null;
        View rowView = null;
        // Only a fresh row is inflated and searched with findViewById; a recycled row carries its
        // ItemHolder in the tag, which avoids repeating the lookups on every bind.
        if (convertView == null)
        {
            holder = new ItemHolder();
            convertView = View.inflate(activity, R.layout.view_page_file_list_item, null);
            holder.rowLayout = (RelativeLayout) convertView.findViewById(R.id.rl);
            holder.checkLayout = (RelativeLayout) convertView.findViewById(R.id.checkRL);
            holder.iconView = (ImageView) convertView.findViewById(R.id.icon);
            holder.nameView = (TextView) convertView.findViewById(R.id.name);
            holder.sizeView = (TextView) convertView.findViewById(R.id.size);
            convertView.setTag(holder);
        }
        else
        {
            holder = (ItemHolder) convertView.getTag();
        }
        rowView = convertView;

        // Every bind resets all row state, because a recycled row may still show the previous
        // entry's icon, size visibility or listener.
        holder.checkLayout.setVisibility(View.INVISIBLE);
        final ShareOption cf = items.get(position);
        holder.nameView.setText(cf.name);
        holder.position = position;
        // Clears any tag an earlier bind left on the icon of this recycled row.
        holder.iconView.setTag(null);
        // active marks a directory entry here, so the size is hidden and a fixed folder icon is
        // used.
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
                // The third argument goes into ImageRequest.type; the package branch below passes
                // a size of 0 where the other thumbnail branches pass 100.
                loadThumbnail(holder.iconView, cf.path, 3, 100);
            }
            // 安装包
            else if (cf.level == 3)
            {
                setIconStyle(holder.iconView, ScaleType.CENTER,
                        R.drawable.bg_shape_file_app, R.drawable.choice_app);
                loadThumbnail(holder.iconView, cf.path, 2, 0);
            }
            // 视频
            else if (cf.level == 6)
            {
                setIconStyle(holder.iconView, ScaleType.CENTER,
                        R.drawable.bg_shape_file_video, R.drawable.choice_video);
                loadThumbnail(holder.iconView, cf.path, 5, 100);
            }
            // 音乐
            else if (cf.level == 4)
            {
                setIconStyle(holder.iconView, ScaleType.CENTER,
                        R.drawable.bg_shape_file_music, R.drawable.choice_music);
                loadThumbnail(holder.iconView, cf.path, 4, 100);
            }
            else
            {
                // Any other level gets a static icon from FileCategory, chosen by level and name,
                // with no thumbnail load.
                holder.iconView.setScaleType(ScaleType.FIT_XY);
                holder.iconView.setBackgroundResource(0);
                holder.iconView.setImageResource(FileCategory.getIconRes(cf.level,
                        cf.name));
            }
            // The size is made visible again for every non-directory, since a recycled directory
            // row left it GONE.
            holder.sizeView.setVisibility(View.VISIBLE);
            holder.sizeView.setText(ShareUtil.formatSize(cf.size));
        }

        // The holder is stored on the row so a listener can read it from the clicked view; the
        // listener here uses the captured cf instead.
        holder.rowLayout.setTag(holder);
        // A new listener is created on each bind, so it captures the entry now at this position
        // rather than the one the recycled row showed before.
        holder.rowLayout.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (cf.active)
                {
                    activity.enterDir(cf);
                }
                else if (cf.level == 3)
                {
                    // For a package, the code launches the app if a package name can be read and
                    // the file's version code is not above the installed one, and installs the
                    // file otherwise. For example, a file at version 5 with version 7 installed
                    // launches, and a file at 8 with 7 installed installs.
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
                    // Reached when no package name could be read or the file's version is newer
                    // than the installed one.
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

        return rowView;
    }

    /**
     * Caches a row's child views; position records the entry index of the row's last bind.
     */
    class ItemHolder
    {
        public RelativeLayout rowLayout;
        public RelativeLayout checkLayout;
        public TextView nameView;
        public TextView sizeView;
        public ImageView iconView;
        public int position;
    }

}
