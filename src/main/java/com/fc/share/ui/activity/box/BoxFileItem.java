/*
 * Mutable record for one vault entry, filled from a database row or parsed from an encrypted
 * file's name.
 */
package com.fc.share.ui.activity.box;

/**
 * 明文存储的，或保险箱(密文)存储的实体，都转换为Model
 */

public class BoxFileItem {
    public String dataId;
    public String name;
    public String path;
    public int type;
    public long fileSize;
    public String duration;
    public long createTime;
    // 是否被选中（用于Multi Select场景）
    public boolean checked;
}
