/*
 * Holds one receive task's transfers, one ReceiveFileSocket per item in each category of the task
 * data, and runs them one at a time. startNext moves the head of the waiting list to running and
 * starts it; onSubTaskFinished removes it and calls startNext again, chaining until both lists are
 * empty. The task is then marked status 2, its handler gets a completion message, event 109 is
 * posted, and ReceiveFileClient is asked to begin the next task.
 */
package com.fc.share.download;

import android.os.Handler;
import android.os.Message;

import com.common.event.EventBus;
import com.fc.share.cache.TaskManager;
import com.fc.share.data.model.ModelCategoryItem;
import com.fc.share.data.model.ModelCategoryList;
import com.fc.share.data.model.ModelTaskData;
import com.fc.share.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ReceiveTask {
  private Handler handler;

  /**
   * Per-sub-task handlers keyed by taskId + carId + subTaskId joined without separator. getHandler
   * returns null for a key never put.
   */
  private HashMap<String, Handler> handlers;
  public String taskId;
  public String serverIp;
  public String clientId;
  public String targetId;

  private List<ReceiveFileSocket> waitingSubTasks; // 等待中的子任务列表
  private List<ReceiveFileSocket> runningSubTasks; // 进行中的子任务列表
  public ModelTaskData taskData;


  public ReceiveTask(String taskId, String serverIp, String targetId, String clientId,
      ModelTaskData data, int platform) {
    this.taskId = taskId;
    this.serverIp = serverIp;
    this.clientId = clientId;
    this.targetId = targetId;
    this.taskData = data;
    waitingSubTasks = new ArrayList<ReceiveFileSocket>();
    runningSubTasks = new ArrayList<ReceiveFileSocket>();
    handlers = new HashMap<String, Handler>();
    if (data != null && data.data != null) {
      for (ModelCategoryList categoryList : data.data) {
        for (ModelCategoryItem item : categoryList.dataList) {
          waitingSubTasks.add(new ReceiveFileSocket(categoryList.type, this, item, platform));
        }
      }
    }
  }

  public Handler getHandler(String taskId, String carId, String subTaskId) {
    return handlers.get(taskId + carId + subTaskId);
  }

  /**
   * Only one sub-task runs at a time because of the running-size-below-1 check. Status 2 is set
   * before startNextTask, so this task no longer counts as running when the client picks the next
   * one.
   */
  public synchronized void startNext() {
    Logger.logInfo("tag", "startDown waitSize==" + waitingSubTasks.size());
    if (waitingSubTasks.size() > 0) {
      if (runningSubTasks.size() < 1) {
        ReceiveFileSocket subTask = waitingSubTasks.remove(0);
        runningSubTasks.add(subTask);
        subTask.start();
      }
    } else {
      Logger.logInfo("tag", "doingSubTaskList.size==" + runningSubTasks.size());
      if (runningSubTasks.size() < 1) { // 任务派发完毕，且所有任务完成
        TaskManager.getInstance().setStatus(taskId, targetId, 2);
        Message msg = new Message();
        msg.what = 11;
        msg.arg1 = 2;
        msg.obj = taskId + targetId;
        sendMessage(msg);
        EventBus.getInstance().post(109, 0, 0, null);
        ReceiveFileClient.getInstance().startNextTask();
      }
    }
  }


  /**
   * A single category is cancelled with status 3 only when its type matches; otherwise nothing
   * happens. With several categories, both lists are walked backwards so removals do not shift
   * unvisited indices. If other sub-tasks remain the chain continues; if none are left, including
   * when both lists were already empty, the task ends with status 3.
   */
  public synchronized void cancelByType(int type) {
    if (taskData == null || taskData.data == null) {
      return;
    }
    if (taskData.data.size() == 1) {
      if (taskData.data.get(0).type == type) {
        TaskManager.getInstance().setStatus(taskId, targetId, 3);
        stop();
      }
    } else {
      boolean hasOther = false;
      for (int i = runningSubTasks.size() - 1; i > -1; i--) {
        ReceiveFileSocket receiveFileSocket = runningSubTasks.get(i);
        if (receiveFileSocket.getType() == type) { // 等于类型的退出
          receiveFileSocket.cancel();
          runningSubTasks.remove(receiveFileSocket);
        } else {
          hasOther = true;
        }
      }
      for (int i = waitingSubTasks.size() - 1; i > -1; i--) {
        ReceiveFileSocket receiveFileSocket1 = waitingSubTasks.get(i);
        if (receiveFileSocket1.getType() == type) { // 等于类型的退出
          receiveFileSocket1.cancel();
          waitingSubTasks.remove(receiveFileSocket1);
        } else {
          hasOther = true;
        }
      }
      if (hasOther) { // 还有其它的任务
        onSubTaskFinished(null);
      } else {
        TaskManager.getInstance().setStatus(taskId, targetId, 3);
        stop();
      }
    }



  }

  public void setHandler(Handler handler) {
    this.handler = handler;
  }

  /**
   * Messages are dropped when no handler has been set.
   */
  public void sendMessage(Message msg) {
    if (handler != null) {
      handler.sendMessage(msg);
    }
  }


  /**
   * 子任务完成
   */
  public synchronized void onSubTaskFinished(ReceiveFileSocket subTask) {
    if (subTask != null) {
      runningSubTasks.remove(subTask);
    }
    startNext();
  }

  /**
   * 取消后续的任务，如果该任务正在下载则停止
   */
  public synchronized void cancelSubTask(String subTaskId) {
    // Running sub-tasks are searched before waiting ones. Returning right after the removal keeps
    // the for-each loop from continuing over a changed list; an unknown id does nothing.
    for (ReceiveFileSocket subTask : runningSubTasks) {
      if (subTask.getSubTaskId().equals(subTaskId)) {
        subTask.cancel();
        runningSubTasks.remove(subTask);
        onSubTaskFinished(null);
        return;
      }
    }
    for (ReceiveFileSocket subTask2 : waitingSubTasks) {
      if (subTask2.getSubTaskId().equals(subTaskId)) {
        subTask2.cancel();
        waitingSubTasks.remove(subTask2);
        onSubTaskFinished(null);
        return;
      }
    }
  }

  public void putHandler(String taskId, String carId, String subTaskId, Handler handler) {
    handlers.put(taskId + carId + subTaskId, handler);
  }

  /**
   * Sends arg1 3 to the handler, cancels every sub-task, then lets the client start another task.
   * It does not change the TaskManager status itself; cancelByType sets 3 before calling it.
   */
  public synchronized void stop() {
    Message msg = new Message();
    msg.what = 11;
    msg.arg1 = 3;
    msg.obj = taskId + targetId;
    sendMessage(msg);
    while (waitingSubTasks.size() > 0) {
      ReceiveFileSocket subTask = waitingSubTasks.get(0);
      subTask.cancel();
      waitingSubTasks.remove(subTask);
    }
    while (runningSubTasks.size() > 0) {
      ReceiveFileSocket subTask2 = runningSubTasks.get(0);
      subTask2.cancel();
      runningSubTasks.remove(subTask2);
    }
    ReceiveFileClient.getInstance().startNextTask();
  }

}
