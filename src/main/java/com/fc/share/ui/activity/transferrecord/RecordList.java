/*
 * Holds a labelled, timestamped list of record files and sorts that list in place. sortRecords
 * puts the newest modifiedTime first. When sortMode is 1 it first groups by fileType, with higher
 * values first, and breaks ties by time, newest first.
 */
package com.fc.share.ui.activity.transferrecord;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * @ClassName: RecordList
 * @Description: 传输记录列表，可按类型或时间排序
 */

public class RecordList {
    public long timestamp;
    public String label;
    public List<RecordFile> records;
    public int sortMode;

    public void sortRecords() {
        // A null list or one with fewer than two entries is left untouched.
        if (this.records != null && this.records.size() > 1) {
            Collections.sort(this.records, new Comparator<RecordFile>() {
                @Override
                public int compare(RecordFile object1, RecordFile object2) {
                    // Example for mode 1: types 5 and 2 put 5 first, and equal types with times
                    // 100 and 200 put 200 first. Every case that returns neither -1 nor 0 falls
                    // through to the final 1.
                    if (RecordList.this.sortMode == 1) {
                        if (object1.fileType > object2.fileType) {
                            return -1;
                        }
                        if (object1.fileType == object2.fileType) {
                            if (object1.modifiedTime > object2.modifiedTime) {
                                return -1;
                            }
                            if (object1.modifiedTime == object2.modifiedTime) {
                                return 0;
                            }
                        }
                    } else if (object1.modifiedTime > object2.modifiedTime) {
                        return -1;
                    } else {
                        if (object1.modifiedTime == object2.modifiedTime) {
                            return 0;
                        }
                    }
                    return 1;
                }
            });
        }
    }
}
