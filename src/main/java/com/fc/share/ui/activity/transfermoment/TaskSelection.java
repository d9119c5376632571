/*
 * Plain holder pairing a list of paths with one ModelTaskData.
 */
package com.fc.share.ui.activity.transfermoment;

import com.fc.share.data.model.ModelTaskData;

import java.util.List;

public class TaskSelection {
	public List<String> paths;
	public ModelTaskData taskData;
}
