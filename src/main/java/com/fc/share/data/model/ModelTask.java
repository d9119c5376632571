/*
 * Holds a transfer task with its categorised file data, plus progress fields that are transient,
 * so Java serialization skips them. Most counters delegate to ModelTaskData. The child lookups
 * flatten the categories into UI rows and add one header row per category only when there is more
 * than one category.
 */
package com.fc.share.data.model;

public class ModelTask {
    public String targetId;
    public ModelTaskData data;
    public String taskId;
    public String nick;
    public String headName;
    public int platform;
    public String serverIp;
    public int type;

    public transient long transferSize = 0; //本次传多少Byte需要传输

    public transient long startTime; //任务开始的时间


    public transient long progressSize = 0; //当前传输了多少, 以ModelCategoryItem为准进行计算
    private transient int status; //任务的状态


    public int getAllFileCount() {
        return data != null ? data.getAllFileCount() : 0;
    }

    public long getAllFileSize() {
        return data != null ? data.getAllFileSize() : 0;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * Requires data to be non-null, since both it and its category list are read directly.
     */
    public int fileTypeCount() {
        return data.data.size();
    }

    public int getUIChildrenCount() {
        return data != null ? data.getUIChildrenCount() : 0;
    }

    /**
     * An empty category list also counts as one type, while a missing data object does not.
     */
    public boolean onlyOneType() {
        if (data != null) {
            return data.data.size() <= 1;
        } else {
            return false;
        }
    }

    /**
     * True when data is null or when every item in every category has status 2, which includes the
     * case where every list is empty.
     */
    public boolean taskIsTransOk() {
        if (data != null) {
            for (ModelCategoryList list : data.data) {
                for (ModelCategoryItem item : list.dataList) {
                    if (item.getStatus() != 2) {
                        return false;
                    }
                }
            }
        }

        return true;
    }

    public int getChildPositionInPicType(int pos) {//当type>1的情况下，ui的pos是唯一的，根据唯一的获得的pos
        // With a single category, pos is returned unchanged. Otherwise each category before the
        // type 3 one takes its item count plus one header row, or two rows for type 6. For
        // example, a type 1 list with 2 items followed by a type 3 list maps pos 5 to 5 - (3 + 1)
        // = 1. If there is no type 3 category, the result is -1.
        if (fileTypeCount() > 1) {
            int curPos = 0;
            for (ModelCategoryList list : data.data) {
                if (list.type == 3) {
                    return pos - (curPos + 1);
                }
                if (list.type == 6) {
                    curPos += 2;
                } else {
                    curPos += list.dataList.size() + 1;
                }

            }
            pos = -1;
        }
        return pos;
    }

    private Object getTaskDataMoreType(int pos) {

        int curPos = 0;
        for (ModelCategoryList list : data.data) {
            // Each category starts with a header row at curPos, which returns the boxed type code.
            if (pos == curPos) {
                return list.type;
            }

            int size = list.dataList.size();
            // Type 3 items are packed four to a row, so 5 items take 5 / 4 = 1 full row plus one
            // partial row. Type 6 always takes a single row, whatever its item count.
            if (list.type == 3) {
                int pictureRow = size % 4;
                size = size / 4;
                if (pictureRow != 0) {
                    size += 1;
                }
            }

            if (list.type == 6) {
                size = 1;
            }

            int childPos = size + curPos + 1;
            if (pos < childPos) {

                if (list.type == 3) {
                    int inPos = pos - curPos - 1;
                    ModelCategoryItem[] tmp = new ModelCategoryItem[4];
                    int count = list.dataList.size();

                    // For example, row 1 of 5 items covers indexes 4 to 7, which gives item 4
                    // followed by three nulls.
                    for (int j = 0; j < 4; j++) {
                        int dataIndex = inPos * 4 + j;
                        if (dataIndex < count) {
                            tmp[j] = list.dataList.get(inPos * 4 + j);
                        } else {
                            tmp[j] = null;
                        }
                    }

                    return tmp;

                } else if (list.type == 6) {
                    return list;
                } else {
                    return list.dataList.get(pos - curPos - 1);
                }
            }

            curPos = childPos;
        }
        // A pos past the last row gives null.
        return null;
    }


    private Object getTaskDataOneType(int pos) {
        // With one category there is no header row, so pos indexes rows directly, and type 3 rows
        // again hold four items padded with null.
        if (data.data.get(0).type == 3) {
            int count = data.data.get(0).dataList.size();
            ModelCategoryItem tmp[] = new ModelCategoryItem[4];
            for (int i = 0; i < 4; i++) {
                int index = pos * 4 + i;
                if (index < count) {
                    tmp[i] = data.data.get(0).dataList.get(pos * 4 + i);
                } else {
                    tmp[i] = null;
                }
            }
            return tmp;
        } else if (data.data.get(0).type == 6) {
            return data.data.get(0);
        } else {
            return data.data.get(0).dataList.get(pos);
        }
    }

    public Object getChildrenData(int pos) {          //获得子数据（category or modelCategoryItem or ModelCategoryItem[]）
        if (fileTypeCount() == 1) {
            return getTaskDataOneType(pos);
        } else {
            return getTaskDataMoreType(pos);
        }
    }
}
