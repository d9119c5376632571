/*
 * Send-file message carrying the sender's identity, the task id and the task data.
 */
package com.fc.share.data.model;

public class ModelServerSendFile {
    public String senderId;
    public String taskId;

    public String senderIp;

    public ModelTaskData data;

}
