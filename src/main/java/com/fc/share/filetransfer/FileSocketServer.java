/*
 * A lazily created singleton that listens on a fixed TCP port. On its own thread it accepts
 * connections and hands each one to a new FileSendTask on a cached thread pool. It keeps two
 * Handler maps. One is keyed by task+receiver for task-level messages (11). The other is keyed by
 * task+subTask+receiver for per-sub-task updates (12), which FileSendTask looks up when reporting.
 * Cancels go through the list of live send tasks. stop() closes the listener, flags connected
 * tasks and clears the singleton so that the next getInstance builds a new server.
 */
package com.fc.share.filetransfer;

import android.os.Handler;
import android.os.Message;

import com.fc.share.cache.TaskManager;
import com.fc.share.ui.model.ShareHistory;
import com.fc.share.util.Logger;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FileSocketServer implements Runnable {

    private ServerSocket serverSocket;
    /**
     * Keys are plain string concatenations, and registering the same key again replaces the
     * Handler.
     */
    private HashMap<String, Handler> fileHandlers = new HashMap<>();
    /**
     * Keyed the same way as FileSendTask.getTaskKey, so a sender finds its Handler from its parsed
     * request.
     */
    private HashMap<String, Handler> taskHandlers = new HashMap<>();
    /**
     * Guarded by locking on the list itself. Tasks are added for each accepted connection and
     * removed only by stop().
     */
    private List<FileSendTask> clients = new ArrayList<>();
    private boolean running;
    /**
     * Runs each send task on its own thread, reusing idle ones.
     */
    private ExecutorService executor = Executors.newCachedThreadPool();
    private static FileSocketServer instance;

    private FileSocketServer() {
        try {
            // If binding fails, serverSocket stays null and start() never launches the accept
            // thread.
            serverSocket = new ServerSocket(2727);
            Logger.logDebug("SocketFileServer", "创建文件服务器成功");
        } catch (IOException e) {
            Logger.logError("SocketFileServer", "创建文件服务器失败");
            e.printStackTrace();
        }
    }

    public static FileSocketServer getInstance() {
        // Also rebuilds the server after stop() has reset instance.
        if (instance == null) {
            instance = new FileSocketServer();
        }
        return instance;
    }

    public void notifyCancel(String taskId, String receiverId) {
        Handler handler = getFileHandler(taskId, receiverId);
        if (handler != null) {
            Message msg = new Message();
            msg.what = 11;
            // arg1 3 marks a cancel for the task+receiver key in obj. Nothing is sent when no
            // Handler is registered.
            msg.arg1 = 3;
            msg.obj = taskId + receiverId;
            handler.sendMessage(msg);
        }
    }

    public void registerFileHandler(String taskId, String receiverId, Handler handler) {
        fileHandlers.put(taskId + receiverId, handler);
    }

    /**
     * Every live send task with a matching key is cancelled. If none matches, for example after
     * stop() cleared the list, the sub-task is set to 3 directly and the same message 12 a sender
     * would post is sent, with time 0.
     */
    public synchronized void cancelTask(String taskId, String subTaskId, String receiverId) {
        // 取消下载
        boolean fromFileSendTask = false;
        synchronized (clients) {
            for (FileSendTask task : clients) {
                if (task.getTaskKey().equals(taskId + subTaskId + receiverId)) {
                    task.cancel();
                    fromFileSendTask = true;
                }
            }
        }

        // 没能成功从任务列表取消，就手动设置状态为取消
        if (!fromFileSendTask) {
            TaskManager.getInstance().setSubTaskStatus(taskId, receiverId, subTaskId, 3);
            TaskManager.getInstance().checkTaskFinished(taskId, receiverId);
            Handler handler = getTaskHandler(taskId, subTaskId, receiverId);
            if (handler != null) {
                Message msg = new Message();
                msg.what = 12;
                ShareHistory history = new ShareHistory();
                history.width = TaskManager.getInstance().getStatus(taskId, receiverId);
                history.height = 3;
                history.time = 0L;
                history.note = receiverId;
                history.name = taskId;
                history.path = subTaskId;
                msg.obj = history;
                handler.sendMessage(msg);
            }
        }
    }

    public void registerTaskHandler(String taskId, String subTaskId, String receiverId, Handler handler) {
        taskHandlers.put(taskId + subTaskId + receiverId, handler);
    }

    public Handler getTaskHandler(String taskId, String subTaskId, String receiverId) {
        return taskHandlers.get(taskId + subTaskId + receiverId);
    }

    public void start() {
        if (!running && null != serverSocket) {
            Thread serverThread = new Thread(this);
            // running is set before the thread starts so the loop sees it, and the check stops a
            // second call from starting another accept thread.
            running = true;
            serverThread.start();
        }
    }

    public void notifyFinish(String taskId, String receiverId) {
        Handler handler = getFileHandler(taskId, receiverId);
        if (handler != null) {
            Message msg = new Message();
            msg.what = 11;
            // Same message as notifyCancel, with arg1 2.
            msg.arg1 = 2;
            msg.obj = taskId + receiverId;
            handler.sendMessage(msg);
        }
    }

    public Handler getFileHandler(String taskId, String receiverId) {
        return fileHandlers.get(taskId + receiverId);
    }

    public void stop() {
        // running is cleared first. Closing the socket then makes the blocked accept() throw, and
        // the loop exits instead of accepting again.
        running = false;
        if (serverSocket != null) {
            try {
                serverSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        synchronized (clients) {
            // Only connected tasks are flagged. Their cancel state is then reported through
            // TaskManager or the stored record, not through cancel().
            for (FileSendTask socket : clients) {
                socket.cancelIfConnected();
            }
            clients.clear();
        }
        instance = null;
    }

    @Override
    public void run() {

        while (running) {
            try {
                Logger.logDebug("SocketFileServer", "开始监听文件客户端的请求");
                // Blocks until a peer connects. IOException is logged and the loop goes on while
                // running is true.
                Socket server = serverSocket.accept();
                Logger.logDebug("SocketFileServer", "one file client is connected");
                FileSendTask sendTask = new FileSendTask(server);
                synchronized (clients) {
                    clients.add(sendTask);
                }
                executor.execute(sendTask);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
