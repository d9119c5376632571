package com.fc.share.data.image;

/**
 * What to load. Plain fields, filled by the caller for each load.
 */
public class ImageRequest {
    /**
     * Memory cache key. When empty, the key is BitmapCache.generateKey(path, width, height).
     */
    public String cacheKey;
    /**
     * The file itself.
     */
    public String path;
    /**
     * The thumbnail file. It is tried before path, and remote fetches are written to it.
     */
    public String cachePath;
    /**
     * The file on the peer (sourceType 3) or the address to download (sourceType 2).
     */
    public String url;
    /**
     * The peer's address for sourceType 3.
     */
    public String serverIp;
    /**
     * 2 app, 3 picture, 4 music, 5 video, 7 head; any other value is decoded as a picture.
     */
    public int type;
    /**
     * 1 local files only, 2 download url over HTTP, 3 ask the peer at serverIp.
     */
    public int sourceType;
    /**
     * Requested size. With both sides positive the picture is cropped to it; with width alone,
     * the width limits the sample size.
     */
    public int width;
    public int height;
    /**
     * Set once the peer gave no thumbnail for this file, so it is not asked again.
     */
    public boolean thumbNotReq;
    /**
     * Reads local pictures only and never fetches.
     */
    public boolean localFirst;
    /**
     * A lock box file: the thumbnail at cachePath when it exists, else path, is decoded by
     * BitmapLoadTask, which toggles the encryption around the decode.
     */
    public boolean encrypted;
    /**
     * Looks in the memory cache before any load is started.
     */
    public boolean cacheInMemory;
}
