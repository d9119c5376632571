/*
 * Wrapper holding the list of online client records.
 */
package com.fc.share.data.model;

import java.util.List;

public class ModelOnlineClientList {
	public List<ModelClientInfo> onlineList;
}
