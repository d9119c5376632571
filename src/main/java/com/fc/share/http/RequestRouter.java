/*
 * Routes parsed HTTP requests for the web transfer page through static state set by init, which
 * must run before handleRequest because it creates the executors, the pending map and the activity
 * reference. Static pages and assets are read from the activity's assets and written back
 * directly. /ws_auth requests are parked by URI and answered later, when the activity calls
 * respondToPending. Every other path needs a sid query parameter equal to the activity's session
 * id; it is then sent to one of four executors, answered inline, or passed to the upload manager.
 * Each response is written by hand over the socket, and the connection is closed afterwards. reset
 * clears this state and stops the executors.
 */
package com.fc.share.http;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.fc.share.util.Logger;
import com.fc.share.data.model.ModelWebShareAuth;
import com.fc.share.ui.activity.webtransfer.WebShareActivity;
import com.fc.share.ui.activity.webtransfer.WebTransferManager;
import com.fc.share.ui.activity.webtransfer.WebTransferMediaCache;
import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.Socket;
import java.util.HashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class RequestRouter {

    /**
     * Source of the assets and the session id; null before init and after reset.
     */
    private static WebShareActivity activity;
    /**
     * Receives message what 1 for a new auth request and what 6 for a quit request.
     */
    private static Handler handler;

    private static Executor downloadExecutor;
    private static Executor apiExecutor;
    private static Executor imageThumbExecutor;
    private static Executor videoThumbExecutor;

    /**
     * Holds parked /ws_auth requests keyed by their full URI. It is guarded by the RequestRouter
     * class lock, which respondToPending also holds because it is a static synchronized method.
     */
    private static HashMap<String, HttpRequestContext> pendingRequests;

    /**
     * Host address of the client whose auth request was answered with success; while it is set,
     * auth requests from other hosts are refused.
     */
    private static String authorizedDevice;
    private static boolean authPageServed = false; // 授权页是否已经返回过

    /**
     * True between init and reset.
     */
    public static boolean initialized = false;

    /**
     * Updated on every request that passes the session check.
     */
    public static long lastActivityTime;

    public static void reset() {
        authPageServed  = false;
        authorizedDevice = null;
        initialized = false;
        activity = null;
        handler = null;
        if(pendingRequests != null){
            pendingRequests.clear();
        }
        // The casts hold because init creates all four executors through Executors factory
        // methods, which return ExecutorService instances.
        if(downloadExecutor != null){
            ((ExecutorService) downloadExecutor).shutdownNow();
        }
        if(apiExecutor != null){
            ((ExecutorService) apiExecutor).shutdownNow();
        }
        if(imageThumbExecutor != null){
            ((ExecutorService) imageThumbExecutor).shutdownNow();
        }
        if(videoThumbExecutor != null){
            ((ExecutorService) videoThumbExecutor).shutdownNow();
        }
    }

    public static void handleRequest(HttpRequestContext requestContext) {
        String uri = requestContext.getUri();
        Logger.logDebug("RequestRouter", "handlerReq==" + uri);
        // An empty URI or "/" serves index.html and "/auth.html" serves the auth page; these pages
        // and the asset prefixes below need no session.
        if (TextUtils.isEmpty(uri) || uri.equals("/") || uri.equals("/auth.html")) {
            // index.html / auth.html page
            serveIndexPage(requestContext ,uri);
        } else  if (uri.startsWith("/dist") || uri.startsWith("/images") || uri.startsWith("/favicon.ico")) {
            // entry.js/styles.css/img
            serveAsset(requestContext, uri);
        } else {
            // 权限认证
            if (uri.startsWith("/ws_auth")) {
                // getMethod holds the client host address set by HttpServer, so this compares the
                // requesting host with the one already granted.
                if(!TextUtils.isEmpty(authorizedDevice) && !requestContext.getMethod().equals(authorizedDevice) ){
                    // 已经被授权但是不是当前设备请求
                    ModelWebShareAuth shareAuth = new ModelWebShareAuth();
                    // Status 1 with an empty sid refuses the other device; it is answered at once
                    // without involving the activity.
                    shareAuth.status = 1;
                    shareAuth.sid = "";
                    shareAuth.os = "android";
                    apiExecutor.execute(new WebShareHandler(requestContext, new Gson().toJson(shareAuth)));
                }else{
                    synchronized (RequestRouter.class) {
                        // While a request with the same URI is still waiting, a second one is
                        // closed, so only the first gets the eventual answer; the handler is still
                        // notified in both cases.
                        if (!pendingRequests.containsKey(uri)) {
                            pendingRequests.put(uri, requestContext);
                        } else {
                            requestContext.close();
                        }
                    }
                    Message message = new Message();
                    message.what = 1;
                    // The URI is the key the activity must pass back to respondToPending.
                    message.obj = uri;
                    if (handler != null) {
                        handler.sendMessage(message);
                    }
                }
            } else {
                HashMap<String, String> uriParams = WebTransferMediaCache.parseQuery(uri);
                String sid = uriParams.get("sid");
                // Example: with session "abc", "/ws_media_list?sid=abc" passes, while a missing
                // sid, an empty session or "sid=xyz" each get a 404.
                if (TextUtils.isEmpty(activity.getSessionId()) || TextUtils.isEmpty(sid) || !activity.getSessionId().equals(sid)) {
                    sendNotFound(requestContext);
                } else {
                    lastActivityTime = System.currentTimeMillis();
                    // These are prefix checks, so a URI such as "/ws_folder?sid=abc&path=x" also
                    // goes to the API executor.
                    if (uri.startsWith("/ws_device")
                            || uri.startsWith("/ws_media_count")
                            || uri.startsWith("/ws_media_albums")
                            || uri.startsWith("/ws_media_list")
                            || uri.startsWith("/ws_folder")) {
                        // media & folder
                        apiExecutor.execute(new WebShareHandler(requestContext));
                    } else if (uri.startsWith("/ws_beat")) {
                        JSONObject beat = new JSONObject();
                        try {
                            beat.put("status", 0);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // The heartbeat is answered inline on the calling pool thread with
                        // {"status":0}.
                        writeText(requestContext, beat.toString(), false);
                    } else if (uri.startsWith("/ws_download")) {
                        // download
                        downloadExecutor.execute(new FileDownloadHandler(requestContext));
                    } else if (uri.startsWith("/ws_upload")) {
                        // upload
                        WebTransferManager.getInstance().startUpload(requestContext);
                        // The upload is started first; the receive screen opens only when
                        // tryAcquire returns true.
                        if(WebTransferManager.getInstance().tryAcquire()){
                            activity.openRecvActivity();
                        }
                    } else if (uri.startsWith("/ws_thumbnail")) {
                        // 缩略图
                        String type = uriParams.get("type");
                        // Only type=video selects the three-thread video pool; any other type, or
                        // none, uses the five-thread image pool.
                        if ("video".equals(type)) {
                            videoThumbExecutor.execute(new WebShareHandler(requestContext));

                        } else {
                            imageThumbExecutor.execute(new WebShareHandler(requestContext));
                        }
                    } else if (uri.startsWith("/ws_quit")) {
                        // The reply is written before the handler gets what 6, so the browser
                        // receives its answer first.
                        writeText(requestContext, "{\"status\":0}", false);
                        Message message = new Message();
                        message.what = 6;
                        if (handler != null) {
                            handler.sendMessage(message);
                        }
                    } else {
                        sendNotFound(requestContext);
                    }
                }
            }
        }
    }

    /**
     * Sends a 200 response with the given content type and streams the body in 4096-byte chunks.
     * No Content-Length is sent, so the body ends when the connection closes. If the socket is not
     * connected or the stream is null, nothing is written; in every case the request context is
     * closed at the end.
     */
    private static void writeStream(HttpRequestContext requestContext, InputStream inputStream, String contentType, boolean canCache) {
        Socket socket = requestContext.getSocket();
        if (socket != null && socket.isConnected() && inputStream != null) {
            OutputStream outputStream = null;
            PrintStream printStream = null;
            try {
                outputStream = socket.getOutputStream();
                printStream = new PrintStream(outputStream);
                printStream.println("HTTP/1.1 200 OK");
                printStream.println("Content-Type:" + contentType);
                // Cacheable responses may be reused for 900 seconds; others carry no-cache
                // headers.
                if (canCache) {
                    printStream.println("Cache-Control:max-age=900");
                    printStream.println("Pragma:public");
                } else {
                    printStream.println("Cache-Control:no-cache");
                    printStream.println("Pragma:no-cache");
                    printStream.println("Expires:0");
                }
                // 拼接一个空行
                printStream.println();
                byte[] bs = new byte[4096];
                int temp = -1;
                // read returns -1 at end of stream, and each write sends only the temp bytes
                // actually read.
                while ((temp = inputStream.read(bs)) != -1) {
                    printStream.write(bs, 0, temp);
                }
                printStream.flush();
                printStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if(inputStream != null){
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if(outputStream != null){
                    try {
                        outputStream.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if(printStream != null){
                    try {
                        printStream.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        requestContext.close();
    }

    private static void serveAsset(HttpRequestContext requestContext, String uri) {
        InputStream entry = null;
        // Drops the leading slash to get an asset-relative path, e.g. "/dist/entry.js" becomes
        // "dist/entry.js".
        String assetPath = uri.substring(1);
        // A path with a ".." segment is never opened. entry stays null, so writeStream sends
        // nothing and only closes the connection.
        if (isAssetPath(assetPath)) {
            try {
                // A missing asset also leaves entry null.
                entry = activity.getAssets().open(assetPath);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        String contentType = null;
        // The content type comes from the URI. Anything other than entry.js, styles.css, /images
        // or .ico gets a 404 even if the asset exists, so the opened stream is closed first.
        if (uri.endsWith("entry.js")) {
            contentType = "application/x-javascript";
        } else if (uri.endsWith("styles.css")) {
            contentType = "text/css";
        } else if (uri.startsWith("/images") || uri.endsWith(".ico")) {
            contentType = "application/octet-stream";
        } else {
            if (entry != null) {
                try {
                    entry.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            sendNotFound(requestContext);
            return;
        }
        writeStream(requestContext, entry, contentType, true);
    }

    private static boolean isAssetPath(String path) {
        // Splits on both slash and backslash, e.g. "dist\..\index.html" gives "dist", "..",
        // "index.html" and is refused.
        for (String segment : path.split("[/\\\\]")) {
            if (segment.equals("..")) {
                return false;
            }
        }
        return true;
    }

    /**
     * Works like writeStream but always labels the body text/html and encodes it as UTF-8; it is
     * used for pages and JSON replies alike.
     */
    private static void writeText(HttpRequestContext requestContext, String data, boolean canCache) {
        Socket socket = requestContext.getSocket();
        if (socket != null && socket.isConnected()) {
            OutputStream outputStream = null;
            PrintStream printStream = null;
            try {
                outputStream = socket.getOutputStream();
                printStream = new PrintStream(outputStream);
                printStream.println("HTTP/1.1 200 OK");
                printStream.println("Content-Type:text/html");
                if (canCache) {
                    printStream.println("Cache-Control:max-age=900");
                    printStream.println("Pragma:public");
                } else {
                    printStream.println("Cache-Control:no-cache");
                    printStream.println("Pragma:no-cache");
                    printStream.println("Expires:0");
                }
                // 拼接一个空行
                printStream.println();
                printStream.write(data.getBytes("UTF-8"));
                printStream.flush();
                printStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if(outputStream != null){
                    try {
                        outputStream.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if(printStream != null){
                    try {
                        printStream.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        requestContext.close();
    }

    /**
     * Each call creates fresh executors and an empty pending map. Download and API work use
     * unbounded cached pools; thumbnails use fixed pools of five and three threads.
     */
    public static void init(WebShareActivity webShareActivity, Handler webMainActivityHandler) {
        activity = webShareActivity;
        handler = webMainActivityHandler;
        downloadExecutor = Executors.newCachedThreadPool();
        apiExecutor = Executors.newCachedThreadPool();
        imageThumbExecutor = Executors.newFixedThreadPool(5);
        videoThumbExecutor = Executors.newFixedThreadPool(3);
        pendingRequests = new HashMap<String, HttpRequestContext>();
        initialized = true;
    }

    /**
     * Removes the parked request as it looks it up, so each one is answered at most once; an
     * unknown key does nothing. On success, the parked client's host becomes the authorized device
     * before the reply is queued.
     */
    public static synchronized void respondToPending(boolean isSuccess, String key, String data) {
        if (pendingRequests.containsKey(key)) {
            HttpRequestContext requestContext = pendingRequests.remove(key);
            if (isSuccess) {
                authorizedDevice = requestContext.getMethod();
            }
            // data becomes the response body for the waiting auth request.
            apiExecutor.execute(new WebShareHandler(requestContext, data));
        }
    }

    /**
     * Writes only a bare 404 status line and a blank line, then closes the connection like the
     * other writers.
     */
    private static void sendNotFound(HttpRequestContext requestContext) {
        Socket socket = requestContext.getSocket();
        if (socket != null && socket.isConnected()) {
            PrintStream printStream = null;
            OutputStream outputStream = null;
            try {
                outputStream = socket.getOutputStream();
                printStream = new PrintStream(outputStream);
                printStream.println("HTTP/1.1 404 NotFound");
                printStream.println();
                printStream.flush();
                printStream.close();
            }catch (IOException e){
                e.printStackTrace();
            }finally {
                if(outputStream != null){
                    try {
                        outputStream.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if(printStream != null){
                    try {
                        printStream.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        requestContext.close();
    }

    /**
     * index.html is served cacheable; auth.html is served no-cache and then sets authPageServed.
     * It is only called with an empty URI, "/" or "/auth.html", so one of the two assets is
     * opened.
     */
    private static void serveIndexPage(HttpRequestContext requestContext, String uri) {
        InputStream inputStream = null;
        try {
            if (TextUtils.isEmpty(uri) || uri.equals("/")) {
                inputStream = activity.getAssets().open("index.html");
            }else if(uri.equals("/auth.html")){
                inputStream = activity.getAssets().open("auth.html");
            }
            String data = HttpStreamUtils.readAll(inputStream);

            if(uri.equals("/auth.html")){
                // auth page
                writeText(requestContext, data, false);
                authPageServed = true;
            }else{
                writeText(requestContext, data, true);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }finally {
            if (inputStream != null){
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
