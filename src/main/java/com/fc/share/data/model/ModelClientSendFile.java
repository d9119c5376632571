/*
 * Send-file message that adds a list of receiver ids.
 */
package com.fc.share.data.model;

import java.util.List;

public class ModelClientSendFile extends ModelServerSendFile {
    public List<String> recIdList;
}
