/*
 * Serves one incoming connection that asks for a file. It reads a JSON resume request from the
 * peer, checks it against TaskManager, and streams the file from the requested position to the
 * socket. Each state change or progress point goes through sendState. That method updates the
 * TaskManager status, checks whether the whole task has finished on terminal states, and posts a
 * message to the Handler that FileSocketServer holds for the sub-task. The cancelled flag is
 * shared between the thread running run() and callers of cancel() or cancelIfConnected(). After
 * the socket closes, the bytes sent and the elapsed time are added to the AppState totals.
 */
package com.fc.share.filetransfer;

import android.os.Handler;
import android.os.Message;

import com.fc.share.cache.TaskManager;
import com.fc.share.data.AppState;
import com.fc.share.data.TaskRecordDao;
import com.fc.share.data.model.ModelResumeDownloadData;
import com.fc.share.net.protocol.BufferedRandomAccessFile;
import com.fc.share.net.protocol.JsonUtils;
import com.fc.share.ui.model.ShareHistory;
import com.fc.share.util.Logger;
import com.fc.share.util.ShareUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.util.Locale;

import org.json.JSONObject;

/**
 * 文件来源是一个保存地址，通过socket通讯协议传输指定位置的字节流
 */

public class FileSendTask implements Runnable {

    /**
     * Stays null until run() parses the request. While it is null, sendState does nothing and
     * getTaskKey returns an empty key.
     */
    private ModelResumeDownloadData resumeData;

    private Socket socket;
    /**
     * Total bytes the receiver holds: it starts at resumeData.receivedSize and grows with each
     * write. It is passed as sendState's time argument, so ShareHistory.time carries a byte count.
     */
    private long offset;
    /**
     * Used both for the single read of the request (so at most 4096 bytes of it are parsed) and as
     * the file copy block.
     */
    private byte[] buffer = new byte[4096];
    /**
     * Counts only bytes written in this run. For example, with receivedSize 1000 and a 5000-byte
     * file, this ends at 4000 while offset ends at 5000.
     */
    private long totalBytes;
    private long startTime;
    /**
     * The last state pushed to TaskManager, starting at 0. cancel() reads it to decide whether to
     * report state 3.
     */
    private int state;
    /**
     * Volatile because other threads set it while the copy loop reads it.
     */
    private volatile boolean cancelled;

    public FileSendTask(Socket socket) {
        this.socket = socket;
    }

    /**
     * If TaskManager already reports the sub-task as 3, the task becomes cancelled, and after that
     * this method returns before doing anything. So no update, including a final one, is reported
     * once cancelled is set.
     */
    private void sendState(int state, long time) {
        if (resumeData != null) {
            if (TaskManager.getInstance().getSubTaskStatus(resumeData.taskId, resumeData.receiverId,
                    resumeData.subTaskId) == 3) {
                cancelled = true;
            }
            if (cancelled) {
                Logger.logInfo("tag", "sendMsg hasCancel");
                return;
            }

            // The status is written only when the state changes, so repeated progress calls with 1
            // skip it. The Handler message below is still posted on every call.
            if (state != this.state) {
                this.state = state;
                TaskManager.getInstance().setSubTaskStatus(resumeData.taskId, resumeData.receiverId,
                        resumeData.subTaskId, state);
            }

            // States 2, 4 and 3 (done, failed, cancelled) are terminal, so the whole task may now
            // be complete.
            if (state == 2 || state == 4 || state == 3) {
                TaskManager.getInstance().checkTaskFinished(resumeData.taskId, resumeData.receiverId);
            }

            Handler handler = FileSocketServer.getInstance().getTaskHandler(resumeData.taskId, resumeData.subTaskId, resumeData.receiverId);
            if (handler != null) {
                Message msg = new Message();
                msg.what = 12;
                ShareHistory history = new ShareHistory();
                // The ShareHistory fields carry other data here: width holds the overall task
                // status, height the sub-task state, time the byte offset, and note/name/path the
                // receiver, task and sub-task ids.
                history.width = TaskManager.getInstance().getStatus(resumeData.taskId, resumeData.receiverId);
                history.height = state;
                history.time = time;
                history.note = resumeData.receiverId;
                history.name = resumeData.taskId;
                history.path = resumeData.subTaskId;
                msg.obj = history;
                handler.sendMessage(msg);
            }
        }

    }

    public String getTaskKey() {
        // Matches the key FileSocketServer.cancelTask builds from taskId+subTaskId+receiverId. It
        // is empty before the request is parsed, so no cancel can match that early.
        return resumeData != null ? resumeData.taskId + resumeData.subTaskId + resumeData.receiverId : "";
    }

    public void cancel() {
        // State 3 is reported only while the state is 0 or 1, so a finished or failed task is not
        // turned into cancelled. The flag is set either way, which stops the copy loop.
        if (state == 0 || state == 1) {
            Logger.logInfo("tag", "cancel send doing task");
            sendState(3, offset);
        }
        cancelled = true;
    }

    public void cancelIfConnected() {
        // Once run() has ended, socket is null, so this has no effect on a finished task.
        if (socket != null && !socket.isClosed() && socket.isConnected()) {
            cancelled = true;
        }
    }

    @Override
    public void run() {

        startTime = System.currentTimeMillis();

        // Lower Android thread priority values are more favourable, which gives the copy loop more
        // CPU time.
        android.os.Process.setThreadPriority(-19);

        BufferedInputStream inputStream = null;
        BufferedOutputStream outputStream = null;
        BufferedRandomAccessFile randomAccessFile = null;

        try {
            outputStream = new BufferedOutputStream(socket.getOutputStream());
            inputStream = new BufferedInputStream(socket.getInputStream());
            // 读取接收端发来的续传信息
            int len = inputStream.read(buffer);
            // If the peer closes before sending, len is -1 and this constructor throws. The catch
            // is then reached with resumeData still null.
            String data = new String(buffer, 0, len, "utf-8");
            Logger.logError("FileSendRunnable", "send file resumeData :" + data);
            JSONObject xobj = new JSONObject(data);
            // The resume fields sit under a "body" object. If it is missing, JSONException goes to
            // the catch.
            xobj = xobj.getJSONObject("body");
            resumeData = JsonUtils.fromJson(xobj, ModelResumeDownloadData.class);

            // With resumeData null, only the log records this failure.
            if (resumeData == null) {
                Logger.logError("FileSendRunnable", "发送文件，接收文件信息失败");
                sendState(4, offset);
                return;
            }
            offset = resumeData.receivedSize;

            // Stores this connection's start time in TaskManager. The speed report after the loop
            // measures from it.
            TaskManager.getInstance().setSubTaskStartTime(resumeData.taskId, resumeData.receiverId, resumeData.subTaskId, System.currentTimeMillis());

            long totalSize = TaskManager.getInstance().getSubTaskTotalSize(resumeData.taskId, resumeData.receiverId, resumeData.subTaskId);

            // The receiver already has every byte. An equal size is recorded as done (2) and
            // persisted. A larger size is treated as an error (4), and the file is never opened.
            if (offset >= totalSize) {
                //长度相同代表已经发送完成 就不发送了
                if (offset == totalSize) {
                    sendState(2, offset);
                    TaskRecordDao.getInstance().updateSubTaskStatus(resumeData.taskId, resumeData.receiverId, resumeData.subTaskId, 2, "");
                } else {
                    //异常
                    sendState(4, offset);
                }

                return;
            }

            // The peer-supplied path is opened only if TaskManager lists it for this sub-task.
            // Otherwise the IOException leads to state 4 in the catch.
            if (!TaskManager.getInstance().isSubTaskFile(resumeData.taskId, resumeData.receiverId, resumeData.subTaskId, resumeData.url)) {
                throw new IOException(resumeData.url + " is not a file of this task");
            }
            File file = new File(resumeData.url);
            randomAccessFile = new BufferedRandomAccessFile(file, "r");
            // The read position comes from resumeData.position, independent of offset, which
            // starts from receivedSize.
            randomAccessFile.seek(resumeData.position);
            sendState(1, offset);

            // 每100毫秒最多通知一次进度
            long lastPeriodTime = System.currentTimeMillis() / 100;
            // The flag is checked after each read, so a cancel stops sending within one 4096-byte
            // block. Progress is reported when the 100 ms bucket changes: for example, 12399 ms
            // gives 123 and 12400 ms gives 124, which triggers one report.
            while ((len = randomAccessFile.read(buffer)) != -1 && !cancelled) {
                outputStream.write(buffer, 0, len);
                totalBytes += len;
                offset += len;
                long currentPeriodTime = System.currentTimeMillis() / 100;
                if (currentPeriodTime != lastPeriodTime) {
                    lastPeriodTime = currentPeriodTime;
                    sendState(1, offset);
                }
            }


            // Flushed before the outcome is chosen so that buffered bytes are on the socket either
            // way.
            outputStream.flush();
            // Here sendState returns at once because the flag is set, so the visible cancel state
            // comes from cancel() or TaskManager. Only the stored record is written at this point.
            if (cancelled) {
                sendState(3, offset);
                TaskRecordDao.getInstance().updateSubTaskStatus(resumeData.taskId, resumeData.receiverId, resumeData.subTaskId, 3, "");
            } else if (offset < totalSize) {
                sendState(1, offset);
            } else if (offset >= totalSize) {
                long totalTime = TaskManager.getInstance().getSubTaskStartTime(resumeData.taskId, resumeData.receiverId, resumeData.subTaskId);
                float speed = (System.currentTimeMillis() - totalTime) / 1000f;
                float totalSize_M = offset / 1024f / 1024f;
                // Passes seconds since the stored start time and offset in MiB, each rounded to
                // one decimal. Locale.US forces a dot separator that Float.valueOf can parse. For
                // example, 2500 ms and 3,145,728 bytes give 2.5 and 3.0.
                ShareUtil.reportTransferSpeed(Float.valueOf(String.format(Locale.US, "%.1f", speed)), Float.valueOf(String.format(Locale.US, "%.1f", totalSize_M)));

                sendState(2, offset);
                TaskRecordDao.getInstance().updateSubTaskStatus(resumeData.taskId, resumeData.receiverId, resumeData.subTaskId, 2, "");
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure after parsing, whether I/O or JSON, is reported as state 4.
            sendState(4, offset);
            if (resumeData != null) {
                Logger.logError("FileSendRunnable", resumeData.url + " 传输失败");
            } else {
                Logger.logError("FileSendRunnable", "发送文件，接收文件信息失败");
            }

        } finally {
            // Closes streams, file and socket. It then nulls socket and buffer, so this instance
            // cannot be run again.
            if (inputStream != null) try {
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (randomAccessFile != null) try {
                randomAccessFile.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (outputStream != null) try {
                outputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if(socket != null) {
                try {
                    socket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                socket = null;
            }
            buffer = null;
        }

        if(totalBytes > 0) {
            // Several send tasks can finish at once, so the shared totals are updated under the
            // AppState.class lock. The time counts from entry to run(), including the request
            // read.
            synchronized (AppState.class) {
                AppState.sendSize += totalBytes;
                AppState.sendTimes += (System.currentTimeMillis() - startTime);
            }
        }
    }
}
