/*
 * Models one transfer shown as an expandable-list group and turns flat child positions into data.
 * Sections are laid out one after another. With more than one section, each section gets a title
 * row before its rows. Picture sections (category 3) take ceil(n/4) rows, a contact section
 * (category 6) takes one row, and any other section takes one row per item. getChildCount,
 * getItemAt and toSectionPosition all rely on this layout, and the adapter repeats the same
 * arithmetic, so they must change together. getFileCount and getTotalSize total the items for the
 * group header.
 */
package com.fc.share.ui.activity.transferrecord;

import java.util.List;

/**
 * @ClassName: TransferGroup
 * @Description: 一次传输的记录分组
 */

public class TransferGroup {
    public int direction; // 数据的发送或是接收
    public String name;
    /**
     * Section order fixes every flat child position; getChildAt, getItemAt and toSectionPosition
     * read this list without a null check.
     */
    public List<TransferSection> sections;
    public String senderName;
    public String folder;
    public String headIcon;
    public int groupId;
    public int flags;
    public int count;

    /**
     * 分组下只有一种文件类型，那么直接转到位置0，也就是第一个分组
     */
    public Object getChildAt(int childPosition) {
        // Only the first section is read here, because a single-section group has no title rows.
        // Picture row r covers items r*4 to r*4+3, and slots past the end are null. For example,
        // with 6 pictures row 1 returns items 4 and 5 followed by two nulls.
        if (this.sections.get(0).category == 3) {
            int totalPicCount = this.sections.get(0).items.size();
            FileItem[] fileItems = new FileItem[4];
            for (int i = 0; i < 4; i++) {
                int index = (childPosition * 4) + i;
                if (index < totalPicCount) {
                    fileItems[i] = this.sections.get(0).items.get(index);
                } else {
                    fileItems[i] = null;
                }
            }
            return fileItems;
        } else if (this.sections.get(0).category == 6) {
            return this.sections.get(0);
        } else {
            return this.sections.get(0).items.get(childPosition);
        }
    }

    /**
     * An empty list also counts as single, while a null list does not.
     */
    public boolean isSingleSection() {
        if (this.sections != null) {
            return this.sections.size() <= 1;
        }
        return false;
    }

    public int getChildCount() {
        int count = 0;
        if (this.sections != null) {
            // Sections whose items are null add no data rows, but they still count toward the
            // title rows added below.
            for (TransferSection section : this.sections) {
                if (section.items != null) {
                    if (section.category == 3) {
                        int pictureCount = section.items.size();
                        int row = pictureCount % 4;
                        int pictureRow = pictureCount / 4;
                        if (row != 0) {
                            pictureRow += 1;
                        }
                        count += pictureRow;
                    } else if (section.category == 6) {
                        count++;
                    } else {
                        count += section.items.size();
                    }
                }
            }
            // Title rows exist only when there are several sections. Example: 6 pictures and 3
            // other items give 2 + 3 rows plus 2 titles, so 7 children.
            if (this.sections.size() > 1) {
                count += this.sections.size();
            }
        }
        return count;
    }

    public Object getItemAt(int childPosition) {
        int pos = 0;
        // pos marks the current section's title row, and that section's data rows sit at pos+1 to
        // pos+rc. Example: a first section of 6 pictures (rc 2) covers positions 0 to 2, so
        // position 2 is picture row 1 and the next title sits at 3.
        for (TransferSection section : this.sections) {
            if (childPosition == pos) {
                // Title rows return the section category boxed as an Integer, which the caller can
                // tell apart from a FileItem[] or a section.
                return Integer.valueOf(section.category);
            }
            int rc = section.items != null ? section.items.size() : 0;
            if (section.category == 3) {
                int row = rc % 4;
                rc /= 4;
                if (row != 0) {
                    rc++;
                }
            } else if (section.category == 6 && section.items != null) {
                rc = 1;
            }
            if (childPosition < (rc + pos) + 1) {
                if (section.category == 3) {
                    // Shift to a row index inside the section before packing four items per row,
                    // in the same way as getChildAt.
                    childPosition = childPosition - pos - 1;
                    int totalPicCount = section.items.size();
                    FileItem[] fileItems = new FileItem[4];
                    for (int i = 0; i < 4; i++) {
                        int index = (childPosition * 4) + i;
                        if (index < totalPicCount) {
                            fileItems[i] = section.items.get(index);
                        } else {
                            fileItems[i] = null;
                        }
                    }
                    return fileItems;
                } else if (section.category == 6) {
                    return section;
                } else {
                    return section.items.get((childPosition - pos) - 1);
                }
            }
            // Move past this section's title and its rc rows; positions beyond the last section
            // end with null.
            pos = (rc + pos) + 1;
        }
        return null;
    }

    /**
     * Sums each item's fileCount rather than the number of items, so one item can stand for
     * several files; null or empty lists add zero.
     */
    public int getFileCount() {
        int totalCount = 0;
        if (this.sections != null && this.sections.size() > 0) {
            for (TransferSection ts : this.sections) {
                if (ts.items != null && ts.items.size() > 0) {
                    for (FileItem fi : ts.items) {
                        totalCount += fi.fileCount;
                    }
                }
            }
        }
        return totalCount;
    }

    /**
     * Identity mapping, used by the adapter for single-section groups, which have no title rows.
     */
    public int getChildIndex(int childPosition) {
        return childPosition;
    }

    /**
     * Returns the position relative to the first row of the first picture section, skipping
     * earlier sections. A contact section takes 2 rows and any other section takes its title plus
     * its items. Example: a 3-item section ahead puts the picture title at 4, so position 5 maps
     * to 0. Without a picture section the result is -1.
     */
    public int toSectionPosition(int position) {
        int pos = 0;
        for (TransferSection section : this.sections) {
            if (section.category == 3) {
                return position - (pos + 1);
            }
            if (section.category == 6) {
                pos += 2;
            } else {
                pos = (pos + 1) + section.items.size();
            }
        }
        return -1;
    }

    /**
     * Adds item sizes across all sections into a long; null or empty lists contribute zero.
     */
    public long getTotalSize() {
        long totalSize = 0;
        if (this.sections != null && this.sections.size() > 0) {
            for (TransferSection ts : this.sections) {
                if (ts.items != null && ts.items.size() > 0) {
                    for (FileItem fi : ts.items) {
                        totalSize += fi.size;
                    }
                }
            }
        }
        return totalSize;
    }
}
