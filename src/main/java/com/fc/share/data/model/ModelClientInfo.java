/*
 * Plain data holder for one client's identity, address and version numbers.
 */
package com.fc.share.data.model;

public class ModelClientInfo {
    public int platform;

    public String clientId;

    public String ip;

    public String headName;

    public String nick;

    public String appPath;

    public int protocol;

    public int installVersion;

    public int versionCode;
    public int isHost;
}
