/*
 * Keeps a process-wide registry of transfer tasks keyed by the concatenation of task id and target
 * device id, and answers status, size and timing queries about tasks and their sub-tasks. Each
 * lookup rebuilds that key, so callers must pass the same pair used when the task was added.
 * Cancel and stop calls branch on the task type: type 9 goes to ReceiveFileClient, type 10 to
 * FileSocketServer or the task's data. checkTaskFinished sends its finish notice to
 * FileSocketServer for any type other than 9. Missing tasks yield fallback values: status 5, type
 * -1, size or start time 0, and false for file membership.
 */
package com.fc.share.cache;

import com.fc.share.download.ReceiveFileClient;
import com.fc.share.download.ReceiveFileSocket;
import com.fc.share.data.model.ModelCategoryItem;
import com.fc.share.data.model.ModelCategoryList;
import com.fc.share.data.model.ModelTask;
import com.fc.share.filetransfer.FileSocketServer;
import com.fc.share.util.Logger;

import java.util.HashMap;
import java.util.Map;

public class TaskManager {
	
	/**
	 * Created on the first getInstance call and then kept for the life of the process.
	 */
	private static TaskManager instance=null;
	
	// keyed by taskId + targetId
	private HashMap<String,ModelTask> tasks = new HashMap<String,ModelTask>();
	
	private TaskManager(){
		
	}
	
	public static TaskManager getInstance(){
		if (instance == null){
			instance = new TaskManager();
		}
		return instance;
	}
	
	public int getStatus(String taskId, String dstDeviceId){
		// For taskId "t1" and device "d2" the lookup key is "t1d2".
		ModelTask task = tasks.get(taskId + dstDeviceId);
		if (task != null)
			return task.getStatus();
		else
			return 5;
	}
	
	public int getSubTaskStatus(String taskId,String dstDeviceId,String subTaskId){
		ModelTask task = tasks.get(taskId + dstDeviceId);
		// The sub-task lookup is delegated to the task's data.
		if (task != null)
			return task.data.getSubTaskStatus(subTaskId);
		else
			return 5;
	}
	
	public void addTask(ModelTask task){
		// Adding a task with an existing taskId and targetId pair replaces the earlier entry.
		tasks.put(task.taskId+task.targetId, task);
	}
	/**
	 * Only tasks with status 0 or 1 and a matching target are stopped; stopTask changes status but
	 * not the map, so iterating the entries stays valid.
	 */
	public void cancelTasksForTarget(String deviceId){
		for (Map.Entry<String,ModelTask> task : tasks.entrySet()){
			ModelTask model = task.getValue();
			if ((model.getStatus() == 0 || model.getStatus() == 1)
					&& model.targetId.equals(deviceId)){
				stopTask(model.taskId, model.targetId);
			}
		}
	}
	public void setStatus(String taskId, String dstDeviceId, int status){
		ModelTask task = tasks.get(taskId + dstDeviceId);
		if (task != null)
			task.setStatus(status);
	}
	
	public void setSubTaskStatus(String taskId,String dstDeviceId,String subTaskId,int status){
		ModelTask task = tasks.get(taskId + dstDeviceId);
		if (task != null){
			task.data.setSubTaskStatus(subTaskId, status);
		}
	}
	
	/**
	 * Lists are searched in order and only the first item with a matching subTaskId is updated;
	 * the found flag also breaks the outer loop, and no match leaves everything unchanged.
	 */
	public void setSubTaskStartTime(String taskId,String dstDeviceId,String subTaskId,long time){
		ModelTask task = tasks.get(taskId + dstDeviceId);
		if (task != null){
			for (ModelCategoryList list:task.data.data){
				boolean found = false;
				for (ModelCategoryItem item:list.dataList){
					if (item.subTaskId.equals(subTaskId)){
						found = true;
						item.setStartTime(time);
						break;
					}	
				}
				if (found){
					break;
				}
			}
		}
	}
	
	public int getType(String taskId,String dstDeviceId){
		ModelTask task = tasks.get(taskId + dstDeviceId);
		if (task != null)
			return task.type;
		else
			return -1;
	}
	
	public void clearTasks(){
		tasks.clear();
	}
	
	public void cancelTaskType(String taskId,String dstDeviceId, int type){
		ModelTask task = tasks.get(taskId + dstDeviceId);
		if (task != null){
			// Other task types are ignored by this method.
			if (task.type == 9){
				ReceiveFileClient.getInstance().cancelSubTasks(taskId, dstDeviceId, type);
			}
			else if (task.type == 10){
				task.data.sendCancelTask(taskId, dstDeviceId, type);
			}
		}
		else {
			Logger.logInfo("tag", "cancelTaskType task not find taskId=="+taskId);
		}
	}
	
	public void cancelSubTask(String taskId,String dstDeviceId,String subTaskId){
		ModelTask task = tasks.get(taskId + dstDeviceId);
		if (task != null){
			if (task.type == 9){
				ReceiveFileClient.getInstance().cancelSubTask(taskId, subTaskId, dstDeviceId);
			}
			else if (task.type == 10){
				FileSocketServer.getInstance().cancelTask(taskId, subTaskId, dstDeviceId);
			}
		}
	}
	
	/**
	 * Returns the total size of the first matching item, or 0 when the task or sub-task is not
	 * found.
	 */
	public long getSubTaskTotalSize(String taskId,String dstDeviceId,String subTaskId){
		ModelTask task = tasks.get(taskId + dstDeviceId);
		if (task != null){
			for (ModelCategoryList list:task.data.data){
				for (ModelCategoryItem item:list.dataList){
					if (item.subTaskId.equals(subTaskId)){
						return item.getTotalSize();
					}	
				}
			}
		}
		return 0;
	}
	
	/**
	 * Whether url names a file of the sub-task: its own file, or one inside its folder.
	 */
	public boolean isSubTaskFile(String taskId,String dstDeviceId,String subTaskId,String url){
		ModelTask task = tasks.get(taskId + dstDeviceId);
		if (task != null){
			for (ModelCategoryList list:task.data.data){
				for (ModelCategoryItem item:list.dataList){
					if (item.subTaskId.equals(subTaskId)){
						// An item with a folderPath matches any url inside that directory;
						// otherwise the url is compared with the first file in fileList, so that
						// list must not be empty.
						return item.folderPath != null ? ReceiveFileSocket.isInsideDir(item.folderPath, url)
								: item.fileList.get(0).url.equals(url);
					}
				}
			}
		}
		return false;
	}
	
	/**
	 * Status 3 is set before notifying the transfer side, whatever the type; for type 10 both the
	 * server and the task's data send a cancel.
	 */
	public void stopTask(String taskId, String dstDeviceId) {
		ModelTask task = tasks.get(taskId+dstDeviceId);
		if (task != null){
			task.setStatus(3);
			if (task.type == 9){
				ReceiveFileClient.getInstance().stopTask(taskId, dstDeviceId);
			}
			else if (task.type == 10){
				FileSocketServer.getInstance().notifyCancel(taskId, dstDeviceId);
				task.data.sendCancelTask(taskId, dstDeviceId);
			}
		}
	}

	public boolean hasTasks(){
		// Stays true until clearTasks, because no method removes a single entry, so finished tasks
		// still count.
		return tasks.size() > 0;
	}

	public long getSubTaskStartTime(String taskId, String dstDeviceId, String subTaskId) {
		ModelTask task = tasks.get(taskId + dstDeviceId);
		if (task != null){
			for (ModelCategoryList list:task.data.data){
				for (ModelCategoryItem item:list.dataList){
					if (item.subTaskId.equals(subTaskId)){
						return item.getStartTime();
					}	
				}
			}
		}
		return 0;
	}
	
	/**
	 * Every task needs status 2 and a true taskIsTransOk; an empty registry returns true.
	 */
	public boolean allTasksTransOk(){
		for (Map.Entry<String,ModelTask> task : tasks.entrySet()){
			ModelTask model = task.getValue();
			if (model.getStatus() != 2){
				return false;
			}
			if (!model.taskIsTransOk()){
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Returns true for a missing task, missing data, or status 2, 3 or 4, and false only while the
	 * data is not finished. On finishing, status 2 is set first so a later call returns early
	 * without sending the notice again.
	 */
	public boolean checkTaskFinished(String taskId,String targetId){
		ModelTask task = tasks.get(taskId+targetId);
		if (task != null && task.data != null && (task.getStatus() != 3)&&
				(task.getStatus() != 4)&&
				(task.getStatus() != 2)){
			if (task.data.isFinish()){
				Logger.logInfo("tag", "send task finish");
				task.setStatus(2);
				if (task.type == 9){
					ReceiveFileClient.getInstance().notifyTaskStatus(taskId, targetId);
				}
				else {
					FileSocketServer.getInstance().notifyFinish(taskId, targetId);
				}
			}
			else {
				return false;
			}
		}
		return true;
	}
}
