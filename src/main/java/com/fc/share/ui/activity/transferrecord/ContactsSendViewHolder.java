/*
 * Builds and refreshes one row of the transfer record list that stands for a whole section of
 * contacts. The row shows the contact count, their combined size, a contact icon and one status
 * marker. getView inflates or reuses the row and stores the section from the adapter in the
 * ViewHolder, then calls setDefaultIcon and updateStatus in that order. A sent section shows
 * success only when every item's state is 2. A received section with files on disk offers an open
 * action that copies those files into the shared AppState.transferItems list before starting the
 * import screen.
 */
package com.fc.share.ui.activity.transferrecord;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fc.share.data.AppState;
import com.fc.share.data.image.ImageLoadError;
import com.fc.share.data.image.ImageLoadListener;
import com.fc.share.data.image.ImageLoader;
import com.fc.share.data.image.ImageRequest;
import com.fc.share.ui.activity.transfermoment.ContactsImportActivity;
import com.fc.share.util.ActivityUtil;
import com.fc.share.util.ShareUtil;
import com.feiniaokc.fc.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 联系人发送ViewHolder
 *
 */

public class ContactsSendViewHolder {
    /**
     * Supplies section counts and child data by position, so it must be the adapter whose
     * positions getView receives.
     */
    private TransferRecordAdapter adapter;
    private TransferRecordActivity activity;

    public ContactsSendViewHolder(TransferRecordAdapter adapter, TransferRecordActivity activity) {
        this.activity = activity;
        this.adapter = adapter;
    }

    /**
     * Sets scale type, image and background together so a recycled view keeps nothing of the
     * previous row's icon; a drawableId of 0 removes the background.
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
        // Starts true, so a section with no items would count as done and show success.
        boolean done = true;

        if (isSend) {
            // The loop does not stop at the first miss, but the result is the same: any one item
            // whose state is not 2 turns the row to fail.
            for (FileItem item : holder.group.items) {
                if (item.state != 2) {
                    done = false;
                }
            }

            // Exactly one of success, fail and operate is left visible; INVISIBLE rather than GONE
            // keeps their space so the row layout does not shift.
            if (done) {
                holder.success.setVisibility(View.VISIBLE);
                holder.operate.setVisibility(View.INVISIBLE);
                holder.fail.setVisibility(View.INVISIBLE);
            } else {
                holder.fail.setVisibility(View.VISIBLE);
                holder.success.setVisibility(View.INVISIBLE);
                holder.operate.setVisibility(View.INVISIBLE);
            }
        } else {
            // Computed once per bind and captured by the listener, so a click opens the files that
            // existed when the row was bound, not when it is clicked.
            final List<FileItem> files = holder.getExistingFiles();
            if (files.size() > 0) {
                holder.operate.setVisibility(View.VISIBLE);
                holder.success.setVisibility(View.INVISIBLE);
                holder.fail.setVisibility(View.INVISIBLE);
                holder.operate.setText(R.string.operate_open);
                // A new listener is set on every bind, so a recycled view never opens the previous
                // section's files.
                holder.operate.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Clearing first makes the shared list hold only this section's files; the
                        // files go through this static list, and the bundle carries only the
                        // "from" value.
                        AppState.transferItems.clear();
                        AppState.transferItems.addAll(files);

                        Bundle bundle = new Bundle();
                        bundle.putInt("from", 1);
                        ActivityUtil.startActivity(activity,
                                ContactsImportActivity.class, bundle);
                    }
                });
            } else {
                // When no item has state 2 with its local file still on disk, the row shows fail
                // instead of the open action.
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
        // Builds a request from the direction and type and hands it to the shared ImageLoader; the
        // icon already holds the default image set by setDefaultIcon.
        ImageRequest request = new ImageRequest();
        request.sourceType = 1;

        // Sent contact rows return here with no request, so they keep the default contact icon;
        // other sent types load the sender's own file with an empty cachePath.
        if (isSend) {
            if (fileType == 6) {
                return;
            } else {
                request.path = iconPath;
                request.cachePath = "";
            }
        } else {
            // Received items look for a thumbnail file in the thumb directory, named by
            // ShareUtil.md5 of the sender's path; cachePath points there.
            request.cachePath = ShareUtil.getCacheDir()
                    + "/" + ShareUtil.md5(iconPath);
            // The received local file goes in path, next to the thumbnail location in cachePath.
            request.path = sourcePath;
        }

        request.type = fileType;
        // Width and height are both defaultRes; setDefaultIcon passes 0 here.
        request.width = defaultRes;
        request.height = defaultRes;
        // Only a completed load with a non-null bitmap changes the icon; start, cancel and failure
        // leave the default icon as it is.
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
                    // CENTER_CROP and a cleared background let the thumbnail fill the square
                    // instead of sitting on the coloured shape.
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
        // Only type 6 is handled; any other value leaves the icon as the last bind left it.
        if (fileType == 6) {
            setIconStyle(icon, ImageView.ScaleType.CENTER, R.drawable.choice_contact,
                    R.drawable.bg_shape_file_contact);
            loadThumbnail(isSend, icon, fileType, iconPath, 0, sourcePath);
        }
    }

    public View getView(TransferGroup group, int parentPosition, int childPosition, boolean isLastChild,
                        View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A fresh view is inflated once and its child lookups are cached in the tag; a recycled
        // view reuses that holder.
        if (convertView == null) {
            holder = new ViewHolder();

            // Inflated with the application context and no parent.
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

        // Contact rows always hide the top divider.
        holder.topDivider.setVisibility(View.INVISIBLE);

        // A section that is alone in its group gets the full item background; otherwise the last
        // child gets the bottom background, the rest the center one, and padding is cleared only
        // in that branch.
        if (adapter.getSectionCount(parentPosition) == 1) {
            holder.root.setBackgroundResource(R.drawable.item_bg);
        } else {
            holder.root.setBackgroundResource(isLastChild
                    ? R.drawable.item_bg_bottom : R.drawable.item_bg_center);
            holder.root.setPadding(0, 0, 0, 0);
        }

        // The cast assumes the adapter returns a TransferSection for contact positions.
        holder.group = (TransferSection) adapter.getChild(parentPosition, childPosition);
        holder.totalSize = holder.group.getTotalSize();

        holder.size.setTextColor(activity.getResources().getColor(R.color.gray));
        holder.size.setText(ShareUtil.formatSize(holder.totalSize));

        // The item count followed by a fixed suffix; for example 3 items gives "3个联系人".
        holder.name.setText(holder.group.items.size() + "个联系人");

        // Direction 10 is treated as sending; every other value as receiving.
        final boolean isSend = group.direction == 10;

        // The icon paths come from the first item, so the section must hold at least one item.
        setDefaultIcon(isSend, holder.icon, 6,
                holder.group.items.get(0).srcPath,
                holder.group.items.get(0).localPath);

        updateStatus(isSend, 6, holder);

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

        public TransferSection group;
        public long totalSize;

        /**
         * 从groups中获取存在的file向量
         *
         */
        private List<FileItem> getExistingFiles() {
            // Keeps, in list order, the items whose state is 2 and whose localPath exists on disk;
            // returns an empty list, not null, when none qualify.
            List<FileItem> files = new ArrayList<FileItem>();

            for (FileItem item : group.items) {
                if (item.state == 2) {
                    File file = new File(item.localPath);
                    if (file.exists()) {
                        files.add(item);
                    }
                }
            }

            return files;
        }
    }
}
