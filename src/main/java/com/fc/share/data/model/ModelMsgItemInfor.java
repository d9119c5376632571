/*
 * Data holder for one message: title, content and time value.
 */
package com.fc.share.data.model;

public class ModelMsgItemInfor {
    public String title;
    public String content;
    public int time;
}
