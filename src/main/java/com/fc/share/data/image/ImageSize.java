package com.fc.share.data.image;

/**
 * Requested size in pixels; 0 leaves that side free.
 */
public class ImageSize {
    private final int width;
    private final int height;

    public ImageSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
