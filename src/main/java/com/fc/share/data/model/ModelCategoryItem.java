/*
 * Groups file entries under one folder and sub-task, using status and size accessors from
 * StatusObj. clone copies the list entry by entry, and getTotalSize prefers a stored sub-task size
 * over summing the entries.
 */
package com.fc.share.data.model;

import java.util.ArrayList;
import java.util.List;

public class ModelCategoryItem extends StatusObj {

    public String folderPath;
    public String subTaskId;
    public List<ModeFileInfor> fileList;

    @Override
    public ModelCategoryItem clone() {
        ModelCategoryItem item = new ModelCategoryItem();
        item.subTaskId = this.subTaskId;
        item.folderPath = this.folderPath;
        item.fileList = new ArrayList<ModeFileInfor>();
        // An entry whose clone throws is left out, so the copy can be shorter than the source; a
        // null source list gives an empty list.
        if (fileList != null && fileList.size() > 0) {
            for (ModeFileInfor infor : fileList) {
                try {
                    item.fileList.add(infor.clone());
                } catch (CloneNotSupportedException e) {
                    e.printStackTrace();
                }
            }
        }

        return item;
    }

    public int getFilesNumber() {
        int count = 0;
        if (fileList != null) {
            for (ModeFileInfor infor : fileList) {
                // Counts only entries with isDir 0, so folders are excluded.
                if (infor.isDir == 0) {
                    ++count;
                }
            }
        }

        return count;
    }

    /**
     * 总数
     */
    public long getTotalSize() {
        // A stored sub-task size other than -1 is returned as it is. Otherwise the entry sizes are
        // summed, e.g. 100 + 250 = 350, and written back through setTotalsize.
        if (getSubTaskTotalsize() != -1) {
            return getSubTaskTotalsize();
        }

        long total = 0;
        if (fileList != null && fileList.size() > 0) {
            for (ModeFileInfor infor : fileList) {
                total += infor.size;
            }
        }

        setTotalsize(total);
        return total;
    }
}
