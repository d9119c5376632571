/*
 * Holds a list of history records, each with its clients, messages and file transfers. File
 * entries break down by category into success, cancel and fail counts.
 */
package com.fc.share.data.model;

import java.util.List;

public class tagRecordList {
    public List<RecordItem> Data;

    public static class RecordItem{
        public String create_at;
		public int    status;
		public int    type;
        public List<ClientItem> clientList;
        public List<MsgItem> msgList;
        public List<FileItem> fileList;

        /**
         * Empties the three lists but keeps the references, so the record can be filled again;
         * null lists are skipped.
         */
        public void clear(){
            if(this.clientList != null){
                this.clientList.clear();
            }

            if(this.msgList != null){
                this.msgList.clear();
            }

            if(this.fileList != null){
                this.fileList.clear();
            }
        }
    }

    public static class FileItem{
		public int type;
        /**
         * Size is a String here, while time is a long.
         */
        public String size;
        public long time;
        /**
         * key and subIds are transient, so they stay local and are not serialized.
         */
        public transient String key;
        public List<CategoryItem> dataList;
        public transient List<String> subIds;
    }

    public static class CategoryItem{
        public int type;
        public int succesCount;
        public int cancelCount;
        public int failCount;
    }

    public static class ClientItem{
        public int loginResult;
        public int platform;
    }

    public static class MsgItem{
        public int type;
        public String msg;
        public long time;
    }
}
