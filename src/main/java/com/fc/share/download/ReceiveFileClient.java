/*
 * Keeps this device's receive tasks, keyed by task id joined with sender id, and decides which
 * waiting task runs next. A task is begun when TaskManager reports it waiting (status 0) and fewer
 * than three tasks are running (status 1). Its sender must also have no running task, and free
 * storage must cover its size, a 100 MB reserve and the needs of the running tasks. ReceiveTask
 * calls startNextTask again when a task completes or stops, so the queue advances one task per
 * call.
 */
package com.fc.share.download;

import android.os.Message;

import com.common.event.EventBus;
import com.fc.share.cache.TaskManager;
import com.fc.share.data.AppState;
import com.fc.share.data.model.ModelTask;
import com.fc.share.util.Logger;
import com.fc.share.util.ShareUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 接收文件客户端
 */
public class ReceiveFileClient {

  public static ReceiveFileClient instance;

  public static ReceiveFileClient getInstance() {
    if (instance == null) {
      instance = new ReceiveFileClient();
    }
    return instance;
  }

  /**
   * Insertion order makes startNextTask pick waiting tasks oldest first. Keys are taskId +
   * targetId concatenated with no separator, and every lookup builds them the same way.
   */
  private HashMap<String, ReceiveTask> tasks;

  private ReceiveFileClient() {
    tasks = new LinkedHashMap<String, ReceiveTask>(); // 保持着插入顺序
  }

  /**
   * 添加任务
   */
  public synchronized ReceiveTask addTask(ModelTask modelTask) {
    // An existing task under the same key is returned instead of replaced, so a repeated request
    // keeps that task's sub-task lists and handler.
    ReceiveTask receiveFileTask = tasks.get(modelTask.taskId + modelTask.targetId);
    if (receiveFileTask == null) {
      Logger.logDebug("ReceivFileClient", "add task " + modelTask.taskId);
      receiveFileTask =
          new ReceiveTask(modelTask.taskId, modelTask.serverIp, modelTask.targetId,
              AppState.clientInfo.clientId, modelTask.data, modelTask.platform);
      tasks.put(modelTask.taskId + modelTask.targetId, receiveFileTask);
    } else {
      Logger.logDebug("ReceivFileClient", "ReceiveFileTask " + modelTask.taskId + " exist");
    }
    return receiveFileTask;
  }

  public ReceiveTask getTask(String taskId, String senderId) {
    return tasks.get(taskId + senderId);
  }

  public synchronized void cancelSubTasks(String taskId, String senderId, int type) {
    ReceiveTask task = tasks.get(taskId + senderId);
    if (task != null) {
      task.cancelByType(type);
    } else {
      Logger.logWarn("ReceivFileClient", "ReceiveFileTask " + taskId + " not exist");
    }
  }

  public synchronized void cancelSubTask(String taskId, String subTaskId, String senderId) {
    ReceiveTask task = tasks.get(taskId + senderId);
    if (task != null) {
      task.cancelSubTask(subTaskId);
    } else {
      Logger.logWarn("ReceivFileClient", "ReceiveFileTask " + taskId + " not exist");
    }
  }

  /**
   * Only drops the map entries; the tasks are neither stopped nor given a new status.
   */
  public synchronized void clearTasks() {
    if (tasks != null) {
      tasks.clear();
    }
  }

  public boolean hasTask(String taskId, String senderId) {
    ReceiveTask task = tasks.get(taskId + senderId);
    return task != null;
  }

  /**
   * Starts at most one task per call. Example: running tasks from senders A and B, waiting tasks
   * from A then C; A is skipped because its sender is busy, and C is begun. With three running
   * tasks nothing starts; the count is per task, not per distinct sender.
   */
  public synchronized void startNextTask() {
    List<ReceiveTask> allTasks = new ArrayList<ReceiveTask>();
    List<String> doingTargetList = new ArrayList<String>();
    for (Map.Entry<String, ReceiveTask> entry : tasks.entrySet()) {
      ReceiveTask receiveFileTask = entry.getValue();
      int status =
          TaskManager.getInstance().getStatus(receiveFileTask.taskId, receiveFileTask.targetId);
      if (status == 0) { // 等待中
        allTasks.add(receiveFileTask);
      }
      if (status == 1) { // 进行中
        doingTargetList.add(receiveFileTask.targetId);
      }
    }
    if (doingTargetList.size() < 3) {
      for (ReceiveTask receiveFileTask : allTasks) {
        if (!doingTargetList.contains(receiveFileTask.targetId)) {
          beginTask(receiveFileTask);
          break;
        }
      }
    }
  }

  /**
   * Status 1 is set before startNext, so a task without sub-tasks, which startNext completes at
   * once, ends at status 2 rather than being overwritten. When space is short, event 103 carries
   * the available megabytes (524288000 bytes gives 500) and the id pair joined by "@%".
   */
  private void beginTask(ReceiveTask receiveFileTask) {
    long startStorageSize = ShareUtil.getAvailableSpace(ShareUtil.getStoragePath());
    if (hasEnoughSpace(receiveFileTask.taskData.getAllFileSize(), startStorageSize)) {
      TaskManager.getInstance().setStatus(receiveFileTask.taskId, receiveFileTask.targetId, 1);
      receiveFileTask.startNext();
    } else {
      EventBus.getInstance().post(103, (int) (startStorageSize / 1024 / 1024), 0,
          receiveFileTask.taskId + "@%" + receiveFileTask.targetId);
    }
  }

  /**
   * Example: 2048 MB free, running tasks needing 1024 MB, and a new task of 500 MB. Since 2048 >=
   * 500 + 100 + 1024, it may start; with 1500 MB free it may not.
   */
  private boolean hasEnoughSpace(long needStorageSize, long startStorageSize) {
    long usedStorageSize = 0;
    for (Map.Entry<String, ReceiveTask> entry : tasks.entrySet()) {
      ReceiveTask receiveFileTask = entry.getValue();
      if (TaskManager.getInstance().getStatus(receiveFileTask.taskId, receiveFileTask.targetId) == 1) {
        usedStorageSize += receiveFileTask.taskData.getNeedStorageSize();
      }
    }
    // 预留 100MB
    if (startStorageSize >= needStorageSize + (1024 * 1024 * 100) + usedStorageSize) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Unlike hasEnoughSpace, this ignores running tasks and tests only the task size plus the 100 MB
   * reserve.
   */
  private boolean hasFreeSpace(long taskStorage) {
    long startStorageSize = ShareUtil.getAvailableSpace(ShareUtil.getStoragePath());
    if (startStorageSize >= (1024 * 1024 * 100) + taskStorage) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Acts only on a known task at status 0; with three or more tasks running it returns and leaves
   * the task for startNextTask. If the task's sender already has a running task, it is not
   * started, and event 103 with 0 megabytes is posted only when storage cannot hold it.
   */
  public synchronized void startTask(String taskId, String targetId) {
    ReceiveTask receiveFileTask = tasks.get(taskId + targetId);
    if (receiveFileTask == null) {
      Logger.logWarn("ReceivFileClient", "ReceiveFileTask " + taskId + " not exist");
      return;
    }
    int status = TaskManager.getInstance().getStatus(taskId, targetId);
    if (status != 0) {
      Logger.logInfo("tag", "startTask status==" + status);
      return;
    }
    List<String> doingTargetList = new ArrayList<String>();
    for (Map.Entry<String, ReceiveTask> entry : tasks.entrySet()) {
      ReceiveTask receiveFileTask1 = entry.getValue();
      int status1 =
          TaskManager.getInstance().getStatus(receiveFileTask1.taskId, receiveFileTask1.targetId);
      if (status1 == 1) {
        doingTargetList.add(receiveFileTask1.targetId);
      }
    }
    if (doingTargetList.size() < 3) {
      if (!doingTargetList.contains(targetId)) {
        beginTask(receiveFileTask);
      } else {
        if (!hasFreeSpace(receiveFileTask.taskData.getAllFileSize())) {
          EventBus.getInstance().post(103, 0, 0,
              receiveFileTask.taskId + "@%" + receiveFileTask.targetId);
        }
      }
    }
  }

  public synchronized void stopTask(String taskId, String senderId) {
    ReceiveTask task = tasks.get(taskId + senderId);
    if (task != null) {
      task.stop();
    } else {
      Logger.logWarn("ReceivFileClient", "ReceiveFileTask " + taskId + " not exist");
    }
  }

  /**
   * 通知任务状态
   */
  public void notifyTaskStatus(String taskId, String carId) {
    // Sends the same what 11, arg1 2 message that ReceiveTask sends on completion. Nothing happens
    // if the task is unknown or has no handler.
    ReceiveTask task = tasks.get(taskId + carId);
    if (task != null) {
      Message msg = new Message();
      msg.what = 11;
      msg.arg1 = 2;
      msg.obj = taskId + carId;
      task.sendMessage(msg);
    }
  }

}
