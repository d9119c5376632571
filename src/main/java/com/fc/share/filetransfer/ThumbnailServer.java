/*
 * Runs a lazily created singleton TCP server on port 2828 that accepts clients in a loop on its
 * own thread and hands each connection to a ThumbnailSendTask on a cached thread pool. getInstance
 * binds the port, and start launches the accept loop only if binding succeeded and the loop is not
 * already running. stop clears the flag, closes the socket and drops the singleton, so the next
 * getInstance binds the port anew.
 */
package com.fc.share.filetransfer;

import com.fc.share.util.Logger;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThumbnailServer implements Runnable {
    private ExecutorService threadPool = Executors.newCachedThreadPool();
    private ServerSocket serverSocket;
    private boolean running;

    private static ThumbnailServer instance;

    private ThumbnailServer() {
        try {
            serverSocket = new ServerSocket(2828);
            Logger.logDebug("ThumbnailFileServer", "创建缩略图服务器成功");

        } catch (IOException e) {
            Logger.logError("ThumbnailFileServer", "创建缩略图服务器失败");
            e.printStackTrace();
        }
    }

    public static ThumbnailServer getInstance() {
        if (null == instance) {
            instance = new ThumbnailServer();
        }
        return instance;
    }

    public void start() {
        if (!running && null != serverSocket) {
            Thread thread = new Thread(this);
            thread.setName("ThumbnailFileServer thread");
            running = true;
            thread.start();
        }
    }

    public void stop() {
        running = false;
        if (null != serverSocket) {
            try {
                serverSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        instance = null;
    }

    @Override
    public void run() {
        while (running) {
            try {
                Logger.logDebug("ThumbnailFileServer", "开始监听缩略图客户端的请求");
                // After stop closes the socket, accept throws, the exception is printed and the
                // loop exits because running is already false.
                Socket client = serverSocket.accept();
                Logger.logDebug("ThumbnailFileServer", "one file client is connected");
                ThumbnailSendTask task = new ThumbnailSendTask(client);
                threadPool.execute(task);

            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }

}
