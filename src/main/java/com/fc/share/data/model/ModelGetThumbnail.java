/*
 * Data holder for a thumbnail request: type, url and file type.
 */
package com.fc.share.data.model;

public class ModelGetThumbnail {
    public int type;
    public String url;
    public int fileType;
}
