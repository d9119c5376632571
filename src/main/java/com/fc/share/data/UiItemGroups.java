/*
 * Holds six lists of share UI models that together form one selection. copy makes a new holder by
 * calling copy on each element of every non-empty list. clearAll empties the lists in place, and
 * isEmpty reports true only when all six lists are null or empty. clone simply returns copy.
 */
package com.fc.share.data;

import com.fc.share.ui.model.ShareCollection;
import com.fc.share.ui.model.ShareFile;
import com.fc.share.ui.model.ShareItem;
import com.fc.share.ui.model.ShareMedia;
import com.fc.share.ui.model.ShareOption;

import java.util.ArrayList;
import java.util.List;

public class UiItemGroups {
    public List<ShareOption> boxItems;
    public List<ShareOption> uploadItems;
    public List<ShareItem> categories;
    public List<ShareMedia> groups;
    public List<ShareFile> sets;
    public List<ShareCollection> bundles;

    /**
     * Null and empty lists both stay null in the result rather than becoming empty lists. If any
     * element's copy throws CloneNotSupportedException, the whole result is null.
     */
    public UiItemGroups copy() {
        UiItemGroups dst = new UiItemGroups();

        try {
            if (boxItems != null && boxItems.size() > 0) {
                dst.boxItems = new ArrayList<>();
                for (ShareOption item : boxItems) {
                    dst.boxItems.add(item.copy());
                }
            }

            if (uploadItems != null && uploadItems.size() > 0) {
                dst.uploadItems = new ArrayList<>();
                for (ShareOption item : uploadItems) {
                    dst.uploadItems.add(item.copy());
                }
            }

            if (categories != null && categories.size() > 0) {
                dst.categories = new ArrayList<>();
                for (ShareItem item : categories) {
                    dst.categories.add(item.copy());
                }
            }

            if (groups != null && groups.size() > 0) {
                dst.groups = new ArrayList<>();
                for (ShareMedia item : groups) {
                    dst.groups.add(item.copy());
                }
            }

            if (sets != null && sets.size() > 0) {
                dst.sets = new ArrayList<>();
                for (ShareFile item : sets) {
                    dst.sets.add(item.copy());
                }
            }

            if (bundles != null && bundles.size() > 0) {
                dst.bundles = new ArrayList<>();
                for (ShareCollection item : bundles) {
                    dst.bundles.add(item.copy());
                }
            }
        } catch (CloneNotSupportedException e) {
            dst = null;
        }

        return dst;
    }

    /**
     * Clears the existing list objects rather than replacing them, so any other holder of the same
     * list references sees them emptied. Null lists stay null.
     */
    public void clearAll() {
        if (this.boxItems != null) {
            this.boxItems.clear();
        }
        if (this.uploadItems != null) {
            this.uploadItems.clear();
        }
        if (this.categories != null) {
            this.categories.clear();
        }
        if (this.groups != null) {
            this.groups.clear();
        }
        if (this.sets != null) {
            this.sets.clear();
        }
        if (this.bundles != null) {
            this.bundles.clear();
        }
    }

    /**
     * Returns false as soon as one list has an element.
     */
    public boolean isEmpty() {
        if (boxItems != null && boxItems.size() > 0) {
            return false;
        }
        if (uploadItems != null && uploadItems.size() > 0) {
            return false;
        }
        if (categories != null && categories.size() > 0) {
            return false;
        }

        if (groups != null && groups.size() > 0) {
            return false;
        }

        if (sets != null && sets.size() > 0) {
            return false;
        }

        if (bundles != null && bundles.size() > 0) {
            return false;
        }

        return true;
    }

    @Override
    public Object clone() {
        return copy();
    }
}
