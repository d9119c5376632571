/*
 * Builds one gallery page that shows a single image in a zoomable PhotoView filled by the shared
 * ImageLoader. The constructor inflates the page layout and finds its root. loadImage creates the
 * PhotoView and its zoomer on first use, replacing the root's children, then requests the image at
 * screen width. A tap on the image calls back into the owning activity to show or hide its bars.
 * For "box" pages the path is a name inside the lock-box pictures directory, and the file is read
 * as encrypted.
 */
package com.fc.share.ui.activity.gallery;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;

import com.fc.share.data.AppState;
import com.fc.share.data.image.ImageLoadError;
import com.fc.share.data.image.ImageLoadListener;
import com.fc.share.data.image.ImageLoader;
import com.fc.share.data.image.ImageRequest;
import com.fc.share.ui.activity.box.LockBoxStorage;
import com.fc.share.ui.photoviewer.ImageZoomer;
import com.fc.share.ui.photoviewer.PhotoView;
import com.fc.share.util.Logger;
import com.feiniaokc.fc.R;

public class GalleryPageItem extends RelativeLayout {

    private RelativeLayout rootLayout;
    private PhotoView photoView;
    private ImageZoomer photoAttacher;
    private String imagePath;
    private GalleryActivity activity;

    private String from;

    /**
     * The activity is kept so that taps can call its toggleBars.
     */
    public GalleryPageItem(GalleryActivity activity, String imagePath, String from) {
        super(activity);
        this.imagePath = imagePath;
        this.from = from;
        this.activity = activity;

        inflate(activity, R.layout.view_gallery_pic_item, this);
        findViews();
    }

    private void findViews() {
        rootLayout = (RelativeLayout) findViewById(R.id.root);
    }

    /**
     * Can be called more than once: the view and zoomer are built only the first time, but the tap
     * listener is set again and a new request is issued on every call.
     */
    public void loadImage() {
        Logger.logError("tag", "time1==" + System.currentTimeMillis());
        if (photoView == null) {
            // Clears whatever the inflated layout put in the root before adding the PhotoView,
            // which fills it.
            rootLayout.removeAllViews();
            photoView = new PhotoView(getContext());
            rootLayout.addView(photoView, RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT);
            photoAttacher = new ImageZoomer(photoView);
        }
        photoAttacher.setOnViewTapListener(new ImageZoomer.OnViewTapListener() {
            @Override
            public void onViewTap(View view, float x, float y) {
                Logger.logError("tag", "attacher onViewTap");
                activity.toggleBars();
            }
        });
        ImageRequest request = new ImageRequest();
        request.sourceType = 1;
        request.type = 3;
        if (!TextUtils.isEmpty(from) && from.equals("box")) {
            // For imagePath "a1" this gives "<picturesDir>/a1.fnkc", used as both source and cache
            // path.
            String cachePath = LockBoxStorage.getPicturesDir() + "/" + imagePath + ".fnkc";
            request.path = cachePath;
            request.cachePath = cachePath;
            request.encrypted = true;
        } else {
            request.path = imagePath;
            request.cachePath = imagePath;
        }
        request.width = AppState.screenWidth;
        Logger.logError("tag", "time2==" + System.currentTimeMillis());
        ImageLoader.getInstance().load(request, photoView, new ImageLoadListener() {
            @Override
            public void onLoadStart(ImageRequest request, View view) {

            }

            @Override
            public void onLoadComplete(ImageRequest request, View view, Bitmap bitmap) {
                Logger.logError("tag", "time3==" + System.currentTimeMillis());
                // Nothing is shown if the bitmap is missing or the view has not been built.
                if (bitmap == null || photoView == null || photoAttacher == null) {
                    return;
                }
                photoView.setImageBitmap(bitmap);
                // Lets the zoomer pick up the new image's size for zoom and pan.
                photoAttacher.update();
            }

            // A failed or cancelled load leaves the page empty, with no retry.
            @Override
            public void onLoadFailed(ImageRequest request, View view, ImageLoadError error) {

            }

            @Override
            public void onLoadCancelled(ImageRequest request, View view) {

            }
        });
    }

}
