/*
 * Holds a video listing response: a status code plus video entries with size, modified date and
 * duration.
 */
package com.fc.share.data.model;

import java.util.List;

public class ModelWebShareVideoData {
    public static class WebShareVideoItem{
        public String type;
        public String id;
        public String filepath;
        public String name;
        public long filesize;
        public long datemodified;
        public int duration;
        public int has_thumbnail;
        /**
         * Defaults to an empty string, as in the music and folder items.
         */
        public String ver = "";
    }

    public int status;
    public List<WebShareVideoItem> list;
}
