/*
 * Represents one transfer task as a list of categories, each holding sub-task items, and answers
 * whole-task questions by walking every category and item: file count, byte total, storage need,
 * status lookup, finish check and the number of UI rows. It also changes item statuses in place
 * and sends per-sub-task cancel requests through the FileSocketServer singleton. The byte total is
 * computed once and cached in allFileSize, with -1 meaning not yet computed. Lookups that find no
 * matching sub-task return status 5.
 */
package com.fc.share.data.model;

import com.fc.share.filetransfer.FileSocketServer;
import com.fc.share.util.Logger;

import java.util.ArrayList;
import java.util.List;

public class ModelTaskData {
	public List<ModelCategoryList> data;
	/**
	 * -1 means the byte total has not been computed yet; getAllFileSize fills it in, and Gson and
	 * Java serialization skip it because it is transient.
	 */
	public transient long allFileSize = -1;
	public transient int allFileNumber = -1;

	@Override
	public ModelTaskData clone(){
		ModelTaskData obj = new ModelTaskData();
		obj.data = new ArrayList<>();
		obj.allFileSize = -1;
		if(this.data != null && this.data.size() > 0){
			for(ModelCategoryList tmp : this.data){
				obj.data.add(tmp.clone());
			}
		}
		return obj;
	}

	public int getAllFileCount() {
		int num = 0;
		if (data != null) {
			for (ModelCategoryList tmp : data) {
				// Assumes every category has a non-null dataList; sums each item's own file count,
				// so folder items can count for more than one file.
				for (ModelCategoryItem item : tmp.dataList) {
					num += item.getFilesNumber();
				}
			}
		}
		return num;
	}

	public long getAllFileSize() {
		// Once a total has been stored, it is returned without walking data again, so later
		// changes to the items do not change it.
		if(allFileSize != -1){
			return allFileSize;
		}

		long totalsize = 0;
		if (data != null) {
			for (ModelCategoryList tmp : data) {
				for (ModelCategoryItem item : tmp.dataList) {
					totalsize += item.getTotalSize();
				}
			}
		}

		allFileSize = totalsize;
		return totalsize;
	}

	/**
	 * Each category computes its own storage need; an empty or null list gives 0.
	 */
	public long getNeedStorageSize(){
		long needStorageSize = 0;
		if(data != null && data.size() > 0){
			for(ModelCategoryList tmp : data){
				needStorageSize += tmp.getNeedStorageSize();
			}
		}

		return needStorageSize;
	}

	/**
	 * Looks only in categories whose type matches, and the first item with an equal subTaskId
	 * wins. An item with a null subTaskId would throw here.
	 */
	public int getSubTaskStatus(int type, String subTaskId){
		if(data != null && data.size() > 0){
			for(ModelCategoryList tmp : data) {
				if(tmp.type == type){
					for(ModelCategoryItem item : tmp.dataList){
						if(item.subTaskId.equals(subTaskId)){
							return item.getStatus();
						}
					}
				}
			}
		}

		return 5;
	}

	/**
	 * Same lookup as above, but across every category regardless of type.
	 */
	public int getSubTaskStatus(String subTaskId) {
		if(data != null && data.size() > 0){
			for(ModelCategoryList tmp : data){
				for(ModelCategoryItem item : tmp.dataList){
					if(item.subTaskId.equals(subTaskId)){
						return item.getStatus();
					}
				}
			}
		}

		return 5;
	}

	public int getUIChildrenCount() {
		int childrenCount = 0;

		if (data != null) {
			for (ModelCategoryList tmp : data) {
				if(tmp.dataList != null){
					int num = 0;
					// Type 3 rows hold four items, so the row count rounds up; for example, 10
					// items give 10 / 4 = 2 full rows plus a remainder of 2, which makes 3 rows.
					if(tmp.type == 3){
						// type 3 is shown as a grid with 4 items per row
						int rowCount = tmp.dataList.size();
						int rowLastCount = rowCount % 4;
						num = rowCount / 4;

						if(rowLastCount != 0){
							num++;
						}
					}
					else if(tmp.type == 6){
						// A type 6 category takes a single row however many items it has.
						num ++;
					}
					else{
						num = tmp.dataList.size();
					}

					childrenCount += num;
				}
			}

			// With more than one category, each one adds a header row; two categories of 3 plain
			// items each give 3 + 3 + 2 = 8.
			if(data.size() > 1){
				childrenCount += data.size();
			}
		}
		return childrenCount;
	}

	public boolean hasRecvSuccessFile() {
		if (data == null || data.size() <= 0) {
			return false;
		}

		for(ModelCategoryList list : data){
			if(list.hasRecvSuccessFile()){
				return true;
			}
		}

		return false;
	}

	public boolean isFinish(){
		if(data != null && data.size() > 0){
			for(ModelCategoryList tmp : data){
				for(ModelCategoryItem item : tmp.dataList){
					// Status 0 or 1 marks an item as still in progress, and one such item is
					// enough to make the task unfinished; null or empty data counts as finished.
					if(item.getStatus() == 0 ||
					   item.getStatus() == 1){
						return false;
					}
				}
			}
		}

		return true;
	}

	// 发送子任务取消
	public void sendCancelTask(String taskId, String targetClientId) {
		// Logs the time in whole seconds before and after the loop, to measure how long the cancel
		// calls take.
		Logger.logError("tag","sendCancelTask time1=="+System.currentTimeMillis()/1000);
		// Requires data to be non-null; sends one cancel for each sub-task in every category.
		for(ModelCategoryList tmpList : data){
			for(ModelCategoryItem item : tmpList.dataList){
				FileSocketServer.getInstance().cancelTask(taskId,item.subTaskId,targetClientId);
			}
		}
		Logger.logError("tag","sendCancelTask time2=="+System.currentTimeMillis()/1000);
	}

	public void sendCancelTask(String taskId, String targetClientId, int type) {
		Logger.logError("tag","sendCancelTask time1=="+System.currentTimeMillis()/1000);
		// When the task has only one category and it is of the cancelled type, a whole-task
		// notifyCancel is sent before the per-sub-task cancels.
		if(data.size() == 1 && data.get(0).type == type){
			FileSocketServer.getInstance().notifyCancel(taskId,targetClientId);
		}
		for(ModelCategoryList tmpList : data){
			if(tmpList.type == type){
				for(ModelCategoryItem item : tmpList.dataList){
					FileSocketServer.getInstance().cancelTask(taskId,item.subTaskId,targetClientId);
				}
			}
		}
		Logger.logError("tag","sendCancelTask time2=="+System.currentTimeMillis()/1000);
	}

	public void setAllFinish(){
		if(data != null){
			for(ModelCategoryList tmp : data){
				for(ModelCategoryItem item : tmp.dataList){
					// Marks every item with status 2, the value isFinish does not treat as still
					// in progress.
					item.setStatus(2);
				}
			}
		}
	}

	public void setSubTaskSize(){
		if(data != null && data.size() > 0){
			for(ModelCategoryList tmp : data){
				tmp.setSubTaskSize();
			}
		}
	}

	/**
	 * Updates only the first item whose subTaskId matches, then returns; an unknown id changes
	 * nothing.
	 */
	public void setSubTaskStatus(String subTaskId, int toStatus) {
		if(data != null && data.size() > 0){
			for(ModelCategoryList tmp : data){
				for(ModelCategoryItem item : tmp.dataList){
					if(item.subTaskId.equals(subTaskId))
					{
						item.setStatus(toStatus);
						return;
					}
				}
			}
		}
	}
}
