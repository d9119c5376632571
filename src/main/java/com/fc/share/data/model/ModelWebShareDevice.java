/*
 * Describes a device by OS, model, app version, language and base path.
 */
package com.fc.share.data.model;

public class ModelWebShareDevice {
    public String os;
    public String model;
    public String id;
    public String type;
    public String channel;
    public String name;
    public String language;
    public String appver;
    public String rom;
    public String basepath;
}
