/*
 * Data holder for an app download request: url, ip, version and save path.
 */
package com.fc.share.data.model;

public class ModelReqDownAppInfor {
    public String url;
    public String ip;
    public int versionCode;
    public String savePath;
}
