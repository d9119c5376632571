/*
 * Fields of a cancel request: type, task, sub-task and the two client ids involved.
 */
package com.fc.share.data.model;

public class tagCancelFileModel {
	public String type ;
	public String taskId;
	public String subTaskId;
	public String targetClientId;
	public String requestClientId;
}
