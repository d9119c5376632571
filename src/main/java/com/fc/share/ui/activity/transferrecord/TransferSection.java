/*
 * Collects the file items of one category within a transfer; getTotalSize sums their sizes into a
 * long and returns 0 for a null or empty list.
 */
package com.fc.share.ui.activity.transferrecord;

import java.util.List;

/**
 * @ClassName: TransferSection
 * @Description: 传输记录中同一类型文件的片段
 */

public class TransferSection {
    public int category; // 文件类型
    public List<FileItem> items;

    public TransferSection() {
    }

    public long getTotalSize() {
        long totalSize = 0;
        if (this.items != null && this.items.size() > 0) {
            for (FileItem item : this.items) {
                totalSize += item.size;
            }
        }
        return totalSize;
    }

}
