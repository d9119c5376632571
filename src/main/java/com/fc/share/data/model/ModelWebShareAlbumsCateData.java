/*
 * Holds an album listing response: a status code plus album entries, with a nested type for single
 * pictures.
 */
package com.fc.share.data.model;

import java.util.List;

public class ModelWebShareAlbumsCateData {
    /**
     * One album, with its thumbnail and the number of pictures it holds.
     */
    public static class AlbumsCateItem{
        public String id;
        public String name;
        public String path;
        public String thumb;
        public int count;
    }

    /**
     * One picture entry; ModelWebShareCateListData reuses it for the pictures of a category
     * listing.
     */
    public static class AlbumsPicItem{
        public String id;
        public String name;
        public String filepath;
        public String type;
        public long filesize;
        public long datemodified;
        public int has_thumbnail;
        public int orientation;
        public int group;
    }

    public int status;
    public List<AlbumsCateItem> albums;
}
