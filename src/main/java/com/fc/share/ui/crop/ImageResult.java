package com.fc.share.ui.crop;

import android.graphics.Bitmap;

/**
 * result image from take photo or pick photo
 */

public class ImageResult {

    /**
     * filePath and bitmap are set only when status is 1.
     */
    public int status; // 0:faild, 1:success
    public int requestCode; // request code of picking photo or taking photo
    public String filePath; // path of the saved, resized image
    public String sourcePath; // uri of the source image
    public Bitmap bitmap; // proper size bitmap
}
