/*
 * Builds rows of a picture grid for the transfer record list, COLUMN_COUNT cells per row, each
 * cell a square picture with an error marker. getView inflates a row once with its cells and a
 * PictureViewHolder tag per cell. On each bind it fills the cells from the FileItem array the
 * adapter returns and hides the cells whose entry is null. bindClickListener loads each picture,
 * straight from the source path for sent groups and from the md5-named cache file for received
 * ones, then sets the error marker and a click handler. openGallery rebuilds the list of picture
 * paths that exist on disk and works out which index GalleryActivity opens at.
 */
package com.fc.share.ui.activity.transferrecord;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.fc.share.data.AppState;
import com.fc.share.data.image.ImageLoadError;
import com.fc.share.data.image.ImageLoadListener;
import com.fc.share.data.image.ImageLoader;
import com.fc.share.data.image.ImageRequest;
import com.fc.share.ui.activity.gallery.GalleryActivity;
import com.fc.share.util.ActivityUtil;
import com.fc.share.util.ShareUtil;
import com.feiniaokc.fc.R;

import java.io.File;
import java.util.ArrayList;

/**
 * 图片GridViewHolder
 *
 */

public class PictureGridViewHolder {
    /**
     * The width math in the constructor and the position math in openGallery use a literal 4 that
     * matches this count.
     */
    public static int COLUMN_COUNT = 4;

    private TransferRecordAdapter adapter;
    private TransferRecordActivity activity;
    /**
     * Used as both the cell height and the width and height of every picture request.
     */
    public int itemWidth;

    public PictureGridViewHolder(TransferRecordAdapter adapter, TransferRecordActivity activity) {
        this.activity = activity;
        this.adapter = adapter;
        // Computed once per holder. Example: screenWidth 1080 with 49dp at 147px gives (1080 - 147)
        // / 4 = 233, the integer division dropping the .25.
        itemWidth = (AppState.screenWidth - ShareUtil.dpToPx(activity, 49.0F)) / 4;
    }

    /**
     * 加载图片.<br>
     *
     * @param image      图片控件
     * @param path       图片路径
     * @param path2      图片源路径
     */
    private void loadPicture(final ImageView image, String path, String path2) {
        // The placeholder is set before the request, so a recycled cell does not show its old
        // picture while the new one loads.
        image.setScaleType(ImageView.ScaleType.CENTER);
        image.setImageResource(R.drawable.choice_picture);
        image.setBackgroundColor(activity.getResources().getColor(R.color.file_picture));

        ImageRequest request = new ImageRequest();
        request.sourceType = 1;
        request.type = 3;

        // For a sent group both paths are the source path; for a received group path is the
        // md5-named cache file and path2 the local copy.
        request.cachePath =
                path;
        request.path =
                path2;
        request.width = itemWidth;
        request.height = itemWidth;
        ImageLoader.getInstance().load(request, image, new ImageLoadListener() {
            @Override
            public void onLoadStart(ImageRequest request, View view) {

            }

            @Override
            public void onLoadCancelled(ImageRequest request, View view) {

            }

            @Override
            public void onLoadComplete(ImageRequest request, View view, Bitmap bitmap) {
                // A null bitmap leaves the placeholder in place.
                if (bitmap != null) {
                    image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    image.setImageBitmap(bitmap);
                    image.setBackgroundResource(0);
                }
            }

            @Override
            public void onLoadFailed(ImageRequest request, View view, ImageLoadError error) {
            }
        });
    }

    /**
     * 打开图片浏览界面.<br>
     *
     * @param group
     * @param holder
     */
    private void openGallery(TransferGroup group, PictureViewHolder holder) {
        ArrayList<String> files = new ArrayList<String>();
        int current = 0;
        // Combines column and index into a flat position; for example column 2 and index 1 give 9.
        int position = holder.column * 4 + holder.index;

        // Only the first section with category 3 is scanned; the break after the inner loop skips
        // any later ones.
        for (TransferSection section : group.sections) {
            if (section.category != 3) {
                continue;
            }

            int size = section.items.size();
            for (int i = 0; i < size; i++) {
                String localPath;
                // Sent groups open the source files and received groups the local copies, the same
                // paths whose existence bindClickListener checks.
                if (group.direction == 10) {
                    localPath = section.items.get(i).srcPath;
                } else {
                    localPath = section.items.get(i).localPath;
                }

                // Missing files are skipped, so current counts within the filtered list; for
                // positions 0 to 9 with item 4 missing, position 9 becomes index 8.
                File file = new File(localPath);
                if (file.exists()) {
                    files.add(localPath);

                    // If the clicked picture's file is missing, current stays 0 and the gallery
                    // opens at the first picture.
                    if (i == position) {
                        current = files.size() - 1;
                    }
                }
            }

            break;
        }

        Bundle bundle = new Bundle();
        bundle.putInt("image_index", current);
        bundle.putStringArrayList("image_urls", files);
        ActivityUtil.startActivity(activity, GalleryActivity.class, bundle);
    }

    /**
     * 绑定瀑布流点击事件.<br>
     *
     * @param group
     * @param holder
     */
    private void bindClickListener(final TransferGroup group, final PictureViewHolder holder) {
        // The picture is loaded whatever the item's state, so failed items still show their
        // picture under the error marker.
        if (group.direction == 10) {
            loadPicture(holder.picture, holder.item.srcPath, holder.item.srcPath);
        } else {
            String iconPath = ShareUtil.getCacheDir() + "/" +
                    ShareUtil.md5(holder.item.srcPath);
            loadPicture(holder.picture, iconPath, holder.item.localPath);
        }

        if (group.direction == 10) {
            // A sent item with state 2 hides the error marker even when its source file is gone;
            // it only loses the click.
            if (holder.item.state == 2) {
                holder.error.setVisibility(View.INVISIBLE);

                if (new File(holder.item.srcPath).exists()) {
                    holder.picture.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            openGallery(group, holder);
                        }
                    });
                } else {
                    // Listeners are cleared explicitly so a recycled cell does not open the
                    // gallery for the item it showed before.
                    holder.picture.setOnClickListener(null);
                }
            } else {
                holder.picture.setOnClickListener(null);
                holder.error.setVisibility(View.VISIBLE);
            }
        } else {
            // A received picture is clickable only when its state is 2 and its local copy still
            // exists; every other case shows the error marker.
            if (holder.item.state == 2) {
                if (new File(holder.item.localPath).exists()) {
                    holder.error.setVisibility(View.INVISIBLE);

                    holder.picture.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            openGallery(group, holder);
                        }
                    });
                } else {
                    holder.picture.setOnClickListener(null);
                    holder.error.setVisibility(View.VISIBLE);
                }
            } else {
                holder.picture.setOnClickListener(null);
                holder.error.setVisibility(View.VISIBLE);
            }
        }
    }

    public View getView(TransferGroup group, int parentPosition, int childPosition, boolean isLastChild,
                        View convertView, ViewGroup parent) {
        GridViewHolder holder = null;

        // A new row gets COLUMN_COUNT cells, each with zero width, weight 1 and height itemWidth,
        // so the cells share the row width evenly.
        if (convertView == null) {
            holder = new GridViewHolder();

            convertView = View.inflate(activity
                    .getApplicationContext(), R.layout.view_fourpic, null);

            holder.root = (RelativeLayout) convertView.findViewById(R.id.root);
            holder.container = (LinearLayout) convertView
                    .findViewById(R.id.LL);
            holder.pictures = new PictureViewHolder[COLUMN_COUNT];

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    0, itemWidth, 1);
            for (int i = 0; i < COLUMN_COUNT; i++) {
                holder.pictures[i] = new PictureViewHolder();

                View view = View.inflate(activity
                        .getApplicationContext(), R.layout.view_record_pic_item, null);
                holder.container.addView(view, params);
                holder.pictures[i].picture = (ImageView) view.findViewById(R.id.pic);
                holder.pictures[i].error = (ImageView) view.findViewById(R.id.error);

                // Each cell view's tag holds its PictureViewHolder, which the bind loop reads
                // back.
                view.setTag(holder.pictures[i]);
            }

            convertView.setTag(holder);
        } else {
            holder = (GridViewHolder) convertView.getTag();
        }

        // Rebinding overwrites the row, so a recycled row always records its latest position.
        holder.row = childPosition;
        adapter.setItemPadding(group, holder.container, holder.root, parentPosition, childPosition, isLastChild);

        // The array must hold at least COLUMN_COUNT entries; a null entry marks an empty cell at
        // the end of a row.
        FileItem[] items = (FileItem[]) adapter.getChild(parentPosition, childPosition);
        for (int i = 0; i < COLUMN_COUNT; i++) {
            View view = holder.container.getChildAt(i);
            // Set before the null check, so even a hidden cell keeps its slot number.
            holder.pictures[i].index = i;

            if (items[i] != null) {
                view.setVisibility(View.VISIBLE);
                holder.pictures[i] = (PictureViewHolder) view.getTag();

                holder.pictures[i].item = items[i];
                holder.pictures[i].fileSize = items[i].size;
                // The cell's row is the group position, and its column is the adapter's real
                // position for this child; openGallery multiplies column by 4 and adds index.
                holder.pictures[i].row = parentPosition;
                holder.pictures[i].column = adapter.getRealPosition(parentPosition, childPosition);

                bindClickListener(group, holder.pictures[i]);
            } else {
                // INVISIBLE keeps the empty cell's weight, so a short last row keeps cells the
                // same width as full rows.
                view.setVisibility(View.INVISIBLE);
            }
        }

        return convertView;
    }

    /**
     * 一组图片组成的一行缓存.
     */
    class GridViewHolder {
        public RelativeLayout root;
        public LinearLayout container;
        public int row;

        /**
         * Holds COLUMN_COUNT holders in the same order as the container's child views.
         */
        public PictureViewHolder[] pictures;
    }

    /**
     * 一张图片缓存
     */
    class PictureViewHolder {
        private ImageView picture;
        private ImageView error;

        private FileItem item;
        public long fileSize;
        public int row;
        /**
         * Holds the adapter's real position for the row, not a grid column; openGallery combines
         * it with index.
         */
        public int column;

        /**
         * 在行中的位置
         */
        public int index;
    }
}
