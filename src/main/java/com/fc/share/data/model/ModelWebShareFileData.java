/*
 * Holds a folder listing response: the listed path and a FileData that splits its contents into
 * subfolders and files. Defaults are set so that entries built in code serialize with a thumbnail
 * flag of 0, an empty ver and a type.
 */
package com.fc.share.data.model;

import java.util.List;

public class ModelWebShareFileData {
    public static class FolderItem{
        public int has_thumbnail = 0;
        /**
         * Folders default to type "5", while files default to "file".
         */
        public String type = "5";
        public String id;
        public String filepath;
        public String name;
        public String ver = "";
    }

    public static class SingleFileItem{
        public int has_thumbnail = 0;
        public String type = "file";
        public String id;
        public String filepath;
        public String name;
        public String ver = "";
        public long filesize;
        public long datemodified;
    }

    public static class FileData {
        public int has_thumbnail = 0;
        public String ver = "";
        public String type = "file";
        public String id;
        public String filepath;
        public String name;
        public List<FolderItem> containers;
        public List<SingleFileItem> items;

        /**
         * Empties each list before dropping the reference, so any other holder of the same list
         * also sees it empty; calling it twice is harmless.
         */
        public void clear(){
            if(this.containers != null){
                this.containers.clear();
                this.containers = null;
            }

            if(this.items != null){
                this.items.clear();
                this.items = null;
            }
        }
    }

    public int status;
    public String path;
    public FileData folder;
}
