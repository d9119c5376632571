/*
 * Accepts TCP connections on port 8888, or on 6666 if that fails, and hands each socket to a
 * five-thread pool. The pool reads the request line and headers into an HttpRequestContext and
 * passes it to RequestRouter.handleRequest. A daemon listener thread owns the accept loop. stop()
 * clears the running flag and closes the server socket, which makes a blocked accept throw, so the
 * loop ends without trying the fallback port. Listening outcomes are posted on the event bus under
 * id 117.
 */
package com.fc.share.http;

import com.fc.share.util.Logger;
import com.common.event.EventBus;

import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class HttpServer {

    private ServerSocket serverSocket;
    /**
     * Fixed at five threads, so at most five connections are parsed and routed at once; further
     * sockets wait in the pool's queue.
     */
    private ExecutorService threadPool = Executors.newFixedThreadPool(5);
    /**
     * Written by stop() on the caller's thread and read by the listener thread, hence volatile.
     */
    private volatile boolean running = true;

    private static void closeQuietly(ServerSocket socket) {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    private void handleSocket(final Socket mSocket) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // Measures only the time spent reading the request head, not the routing that
                // follows.
                long dealTime = System.currentTimeMillis();
                HttpRequestContext context = parseRequest(mSocket);
                Logger.logDebug("HttpServer", "deal req header time==" + (System.currentTimeMillis() - dealTime));
                // A null context means parsing failed and the socket has already been closed.
                if (context != null) {
                    RequestRouter.handleRequest(context);
                }
            }
        };
        threadPool.submit(runnable);
    }

    private HttpRequestContext parseRequest(Socket mSocket) {
        HttpRequestContext httpRequest = new HttpRequestContext();
        httpRequest.setSocket(mSocket);
        try {
            // The client's host address is stored through setMethod; RequestRouter reads it back
            // with getMethod to tell devices apart.
            httpRequest.setMethod(mSocket.getInetAddress().getHostAddress());
            InputStream in = mSocket.getInputStream();
            String firstLine = HttpStreamUtils.readLine(in);
            String[] requestParts = firstLine == null ? new String[0] : firstLine.split(" ");
            // Needs at least a method and a target, e.g. "GET /ws_beat?sid=a HTTP/1.1" gives the
            // target "/ws_beat?sid=a".
            if (requestParts.length < 2) {
                throw new IOException("Malformed request line");
            }
            String uri = requestParts[1];
            // The whole target, query included, is percent-decoded before routing, so "%20"
            // becomes a space.
            uri = URLDecoder.decode(uri, "UTF-8");
            httpRequest.setUri(uri);
            String line = null;
            // Header lines are read until readLine returns null; a single line without a colon
            // aborts the whole request.
            while ((line = HttpStreamUtils.readLine(in)) != null) {
                String[] headerParts = line.split(":");
                if (headerParts.length < 2) {
                    throw new IOException("Malformed header line");
                }
                httpRequest.putHeader(headerParts[0], headerParts[1]);
            }
        } catch (IOException e) {
            e.printStackTrace();
            // Any read failure closes the socket here, so the caller only has to check for null.
            try {
                mSocket.close();
            } catch (IOException ignored) {
            }
            return null;
        }
        return httpRequest;
    }

    public void start() {
        ListenThread mListenThread = new ListenThread();
        // Daemon, so the listener thread does not keep the process alive.
        mListenThread.setDaemon(true);
        mListenThread.start();
    }

    public void stop() {
        if(running){
            running = false;
        }
        if (serverSocket != null) {
            try {
                // Closing unblocks accept in the listener thread with an exception; clearing the
                // field lets a second stop() skip this step.
                serverSocket.close();
                serverSocket = null;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (threadPool != null) {
            // shutdownNow interrupts handlers that are still running and drops sockets that are
            // still queued.
            threadPool.shutdownNow();
        }
    }

    class ListenThread extends Thread {
        @Override
        public void run() {
            boolean tryAnotherPort = false;
            try {
                serverSocket = new ServerSocket(8888);
                // 通知监听状态和端口
                EventBus.getInstance().post(117, 1, 8888, null);
                while (running) {
                    Socket mSocket = serverSocket.accept();
                    handleSocket(mSocket); // 开启线程处理
                }
            } catch (IOException e) {
                e.printStackTrace();
                closeQuietly(serverSocket);
                // Reached both when binding fails and when stop() closes the socket; the running
                // check that follows separates the two cases.
                tryAnotherPort = true;
            }
            // 8888 端口不可用时改用 6666
            if(tryAnotherPort && running){
                try {
                    // Same accept loop as above, on the fallback port.
                    serverSocket = new ServerSocket(6666);
                    EventBus.getInstance().post(117, 1, 6666, null);

                    while (running) {
                        Socket mSocket = serverSocket.accept();
                        handleSocket(mSocket); // 开启线程处理
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    // Posted with status 0 and port 0 whenever the fallback bind or loop ends in
                    // an exception, including when stop() closes the socket.
                    EventBus.getInstance().post(117, 0, 0, null);
                }
            }
        }
    }

}
