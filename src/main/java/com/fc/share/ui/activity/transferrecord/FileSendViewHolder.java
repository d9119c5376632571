/*
 * Builds and refreshes the row for one transferred file in the transfer record list. getView
 * reuses or inflates the row, reads the FileItem from the adapter, shows its name and formatted
 * size, picks an icon, then calls updateStatus to choose which of success, fail and operate is
 * shown. A type-1 row goes through setFileIcon, which maps the file name's FileCategory to a type
 * for setDefaultIcon or uses a plain category or directory icon; other types go straight to
 * setDefaultIcon. setDefaultIcon sets a placeholder and then asks loadThumbnail for a real
 * thumbnail. A received file still on disk gets an action: a directory opens FileDataActivity, and
 * any other file's operate view is handed to the adapter's setOperateText.
 */
package com.fc.share.ui.activity.transferrecord;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fc.share.data.image.ImageLoadError;
import com.fc.share.data.image.ImageLoadListener;
import com.fc.share.data.image.ImageLoader;
import com.fc.share.data.image.ImageRequest;
import com.fc.share.ui.activity.choicefile.FileCategory;
import com.fc.share.util.ActivityUtil;
import com.fc.share.util.ShareUtil;
import com.feiniaokc.fc.R;

import java.io.File;

/**
 * 文件发送ViewHolder
 *
 */

public class FileSendViewHolder {
    /**
     * Source of the row's FileItem, its type, its background and the operate text for plain files.
     */
    private TransferRecordAdapter adapter;
    private TransferRecordActivity activity;

    public FileSendViewHolder(TransferRecordAdapter adapter, TransferRecordActivity activity) {
        this.activity = activity;
        this.adapter = adapter;
    }

    /**
     * setFileIcon passes 0 as drawableId, which clears the background behind generic file icons.
     */
    private void setIconStyle(
            final ImageView icon, ImageView.ScaleType scaleType, int imageId, int drawableId) {
        icon.setScaleType(scaleType);
        icon.setImageResource(imageId);
        icon.setBackgroundResource(drawableId);
    }

    /**
     * 各个文件组更新样式.<br>
     *
     * @param isSend   是否是发送
     * @param fileType 文件类型
     */
    private void updateStatus(boolean isSend, int fileType, final ViewHolder holder) {
        // A sent row depends only on state: 2 shows success, anything else fail, and the source
        // file's existence is not checked.
        if (isSend) {
            if (holder.item.state == 2) {
                holder.success.setVisibility(View.VISIBLE);
                holder.operate.setVisibility(View.INVISIBLE);
                holder.fail.setVisibility(View.INVISIBLE);
            } else {
                holder.fail.setVisibility(View.VISIBLE);
                holder.success.setVisibility(View.INVISIBLE);
                holder.operate.setVisibility(View.INVISIBLE);
            }
        } else {
            // A received row with state 2 is checked against disk, so deleting the file later
            // changes what the row shows.
            if (holder.item.state == 2) {
                File file = new File(holder.item.localPath);

                if (file.exists()) {
                    holder.operate.setVisibility(View.VISIBLE);
                    holder.success.setVisibility(View.INVISIBLE);
                    holder.fail.setVisibility(View.INVISIBLE);

                    // A directory gets an open action; a plain file's operate view is configured
                    // by the adapter instead.
                    if (file.isDirectory()) {
                        holder.operate.setText(R.string.operate_open);

                        // The listener reads holder.item when clicked, so if the view is rebound
                        // before a click it opens the newer item's directory.
                        holder.operate.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Bundle bundle = new Bundle();
                                bundle.putString("dirName", holder.item.name);
                                bundle.putString("dirPath", holder.item.localPath);
                                ActivityUtil.startActivity(activity,
                                        FileDataActivity.class, bundle);
                            }
                        });
                    } else {
                        // Passes the type, local path and operateData to the adapter, which sets
                        // up the operate view for non-directory files.
                        adapter.setOperateText(
                                fileType, holder.operate, holder.item.localPath, holder.item.operateData);
                    }
                } else {
                    // A missing file turns the size text into a fixed notice in the error colour
                    // and hides all three markers; getView resets the colour and text on the next
                    // bind.
                    holder.size.setTextColor(activity.getResources().getColor(R.color.error));
                    holder.size.setText("该文件已删除");
                    holder.operate.setVisibility(View.INVISIBLE);
                    holder.success.setVisibility(View.INVISIBLE);
                    holder.fail.setVisibility(View.INVISIBLE);
                }
            } else {
                // A received item whose state is not 2 shows fail.
                holder.operate.setVisibility(View.INVISIBLE);
                holder.fail.setVisibility(View.VISIBLE);
                holder.success.setVisibility(View.INVISIBLE);
            }
        }


    }

    /**
     * 加载缩略图.<br>
     *
     * @param isSend     是否是发送
     * @param icon       图标控件
     * @param fileType   文件格式类型
     * @param iconPath   文件路径
     * @param defaultRes 缩略图尺寸
     * @param sourcePath 文件源路径
     */
    private void loadThumbnail(
            final boolean isSend, final ImageView icon, int fileType,
            final String iconPath, int defaultRes, final String sourcePath) {
        // Builds a thumbnail request from direction and type, then loads it through the shared
        // ImageLoader onto the icon.
        ImageRequest request = new ImageRequest();
        request.sourceType = 1;

        if (isSend) {
            // Sent contact files keep their default icon; other sent types load from the sender's
            // path with an empty cachePath.
            if (fileType == 6) {
                return;
            } else {
                request.path = iconPath;
                request.cachePath = "";
            }
        } else {
            // A received item's thumbnail is looked for under the cache directory by the md5 of
            // the sender's path, while path holds the received local copy.
            request.cachePath = ShareUtil.getCacheDir()
                    + "/" + ShareUtil.md5(iconPath);
            request.path = sourcePath;
        }

        request.type = fileType;
        request.width = defaultRes;
        request.height = defaultRes;
        // Only a completed load with a non-null bitmap replaces the placeholder, switching to
        // CENTER_CROP and clearing the background.
        ImageLoader.getInstance().load(request, icon, new ImageLoadListener() {
            @Override
            public void onLoadStart(ImageRequest request, View view) {
            }

            @Override
            public void onLoadCancelled(ImageRequest request, View view) {
            }

            @Override
            public void onLoadComplete(ImageRequest request, View view, Bitmap bitmap) {
                if (bitmap != null) {
                    icon.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    icon.setImageBitmap(bitmap);
                    icon.setBackgroundResource(0);
                }
            }

            @Override
            public void onLoadFailed(ImageRequest request, View view, ImageLoadError error) {
            }
        });
    }

    /**
     * 设置默认图标.<br>
     *
     * @param isSend   是否是发送
     * @param icon     图标控件
     * @param fileType 文件格式类型
     * @param iconPath 文件路径
     */
    private void setDefaultIcon(
            boolean isSend, final ImageView icon, int fileType, String iconPath, String sourcePath) {
        // Stays 0 unless the type is 3, which sets 100; this value becomes the request's width and
        // height.
        int defaultRes = 0;
        switch (fileType) {
            case 3:
                setIconStyle(icon, ImageView.ScaleType.CENTER, R.drawable.choice_picture,
                        R.drawable.bg_shape_file_picture);
                defaultRes = 100;

                break;
            case 2:
                setIconStyle(icon, ImageView.ScaleType.CENTER, R.drawable.choice_app,
                        R.drawable.bg_shape_file_app);

                break;
            case 4:
                setIconStyle(icon, ImageView.ScaleType.CENTER, R.drawable.choice_music,
                        R.drawable.bg_shape_file_music);

                break;
            case 5:
                setIconStyle(icon, ImageView.ScaleType.CENTER, R.drawable.choice_video,
                        R.drawable.bg_shape_file_video);

                break;
            case 6:
                setIconStyle(icon, ImageView.ScaleType.CENTER, R.drawable.choice_contact,
                        R.drawable.bg_shape_file_contact);

                break;
            default:
                // Unknown types return before any request is made, so the icon stays as the last
                // bind left it.
                return;
        }

        loadThumbnail(isSend, icon, fileType, iconPath, defaultRes, sourcePath);
    }

    /**
     * 设置文件图标.<br>
     *
     * @param isSend 是否是发送
     * @param icon   图标控件
     * @param item   FileItem
     */
    private void setFileIcon(boolean isSend, ImageView icon, FileItem item) {
        // Each non-directory name is classed by FileCategory: category 3 goes to type 2, 5 to 3, 6
        // to 5, 4 to 4 and 10 to 6; for example a category-5 name gets the picture placeholder and
        // a 100-pixel thumbnail request. Other categories get a static icon.
        int res;
        ImageView.ScaleType scaleType = ImageView.ScaleType.FIT_XY;

        // An empty or null dirFlag means a plain file; any other value shows the directory icon
        // with no thumbnail.
        if (TextUtils.isEmpty(item.dirFlag)) {
            int category = FileCategory.getCategory(item.name);

            if (category == 3) {
                setDefaultIcon(isSend, icon, 2, item.srcPath, item.localPath);
                return;
            } else if (category == 5) {
                setDefaultIcon(isSend, icon, 3,
                        item.srcPath, item.localPath);
                return;
            } else if (category == 6) {
                setDefaultIcon(isSend, icon, 5, item.srcPath, item.localPath);
                return;
            } else if (category == 4) {
                setDefaultIcon(isSend, icon, 4, item.srcPath, item.localPath);
                return;
            } else if (category == 10) {
                setDefaultIcon(isSend, icon, 6,
                        item.srcPath, item.localPath);
                return;
            } else {
                // The static icon is shown FIT_XY with no background and no thumbnail load.
                res = FileCategory.getIconRes(category, item.name);
            }
        } else {
            res = R.drawable.file_icon_dir;
        }

        setIconStyle(icon, scaleType, res, 0);
    }

    public View getView(TransferGroup group, int parentPosition, int childPosition, boolean isLastChild,
                        View convertView, ViewGroup parent) {
        ViewHolder holder;

        if (convertView == null) {
            holder = new ViewHolder();

            convertView = View.inflate(activity
                    .getApplicationContext(), R.layout.view_record_send_item, null);

            holder.root = (LinearLayout) convertView
                    .findViewById(R.id.root);
            holder.icon = (ImageView) convertView.findViewById(R.id.icon);
            holder.topDivider = (ImageView) convertView.findViewById(R.id.topDivider);
            holder.success = (ImageView) convertView.findViewById(R.id.success);
            holder.name = (TextView) convertView.findViewById(R.id.name);
            holder.size = (TextView) convertView.findViewById(R.id.size);
            holder.fail = (TextView) convertView.findViewById(R.id.fail);
            holder.operate = (TextView) convertView
                    .findViewById(R.id.operate);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // The top divider is hidden only for the first child of a group with a single section.
        if (adapter.getSectionCount(parentPosition) == 1
                && childPosition == 0) {
            holder.topDivider.setVisibility(View.INVISIBLE);
        } else {
            holder.topDivider.setVisibility(View.VISIBLE);
        }

        adapter.setGroupBackground(holder.root, parentPosition, childPosition, isLastChild);

        // The cast assumes the adapter returns a FileItem at file positions.
        holder.item = (FileItem) adapter.getChild(parentPosition, childPosition);
        holder.fileSize = holder.item.size;

        // Colour and size text are reset on every bind because updateStatus changes both for a
        // deleted received file.
        holder.size.setTextColor(activity.getResources().getColor(R.color.gray));
        holder.size.setText(ShareUtil.formatSize(holder.fileSize));
        holder.name.setText(holder.item.name);

        final boolean isSend = group.direction == 10;
        // The adapter supplies the type; a value of 1 means the icon is chosen from the file name
        // by setFileIcon.
        int fileType = adapter.getGroupItemType(parentPosition, childPosition);
        if (fileType == 1) {
            setFileIcon(isSend, holder.icon, holder.item);
        } else {
            setDefaultIcon(isSend, holder.icon, fileType, holder.item.srcPath, holder.item.localPath);
        }

        // Runs after the icon is set, so a missing received file still keeps its icon while the
        // size line shows the notice.
        updateStatus(isSend, fileType, holder);

        return convertView;
    }

    /**
     * 数据缓存类.<br>
     *
     */
    class ViewHolder {
        public LinearLayout root;
        public ImageView icon;
        public ImageView topDivider;
        public ImageView success;
        public TextView name;
        public TextView size;
        public TextView operate;
        public TextView fail;

        /**
         * Read again by the directory click listener, so it always holds the item of the latest
         * bind.
         */
        public FileItem item;
        public long fileSize;
    }
}
