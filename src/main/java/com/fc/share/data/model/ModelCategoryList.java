/*
 * One category of files in a task, holding a type code and its items. The size helpers add up item
 * statuses and sizes, and clone copies each item through ModelCategoryItem.clone.
 */
package com.fc.share.data.model;

import java.util.ArrayList;
import java.util.List;

public class ModelCategoryList {
    public int type;
    public List<ModelCategoryItem> dataList;

    @Override
    public ModelCategoryList clone() {
        ModelCategoryList list = new ModelCategoryList();
        list.type = this.type;
        list.dataList = new ArrayList<ModelCategoryItem>();
        if (dataList != null && dataList.size() > 0) {
            for (ModelCategoryItem item : dataList) {
                list.dataList.add(item.clone());
            }
        }

        return list;
    }

    public long getNeedStorageSize() {
        long size = 0;
        if (dataList != null && dataList.size() > 0) {
            for (ModelCategoryItem item : dataList) {
                // Status 0 adds the whole sub-task size and status 1 adds only the part not yet
                // covered by progress, e.g. 1000 - 400 = 600. Any other status adds nothing.
                if (item.getStatus() == 0) {
                    size += item.getSubTaskTotalsize();
                } else if (item.getStatus() == 1) {
                    size += (item.getSubTaskTotalsize() - item.getProgress());
                }
            }
        }

        return size;
    }

    public long getTypeTaskSize() {
        long size = 0;
        if (dataList != null && dataList.size() > 0) {
            for (ModelCategoryItem item : dataList) {
                size += item.getTotalSize();
            }
        }
        return size;
    }

    public boolean hasRecvSuccessFile() {
        if (dataList != null && dataList.size() > 0) {
            for (ModelCategoryItem item : dataList) {
                // Returns true at the first item with status 2; a null or empty list gives false.
                if (item.getStatus() == 2) {
                    return true;
                }
            }
        }

        return false;
    }

    public void setSubTaskSize() {
        if (dataList != null && dataList.size() > 0) {
            for (ModelCategoryItem item : dataList) {
                // Stores each item's computed total back into it; an item that already holds a
                // size other than -1 keeps that value.
                item.setTotalsize(item.getTotalSize());
            }
        }
    }
}
