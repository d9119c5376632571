/*
 * One page of messages, with page counters and the message list.
 */
package com.fc.share.data.model;

import java.util.List;

public class ModelMsgListData {
    public int PageNum;
    public int Page;
    public List<ModelMsgItemInfor> List;

}
