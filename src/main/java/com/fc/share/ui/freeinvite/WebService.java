/*
 * onCreate binds the listening socket and starts one accept thread. Each connection it accepts
 * gets a thread of its own, which reads past the request, writes the headers and the APK bytes,
 * and closes the socket. onDestroy stops the loop through the running flag and the socket, which
 * the service thread and the accept thread share.
 */
package com.fc.share.ui.freeinvite;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;

import com.fc.share.data.AppState;
import com.fc.share.http.HttpStreamUtils;
import com.fc.share.util.Logger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * HTTP server on port 2828 while the free invite screen is open: a friend who joined the hotspot
 * opens this phone's address in a browser and downloads the app's APK. Every request is answered
 * with the APK.
 */
public class WebService extends Service implements Runnable {

    private ServerSocket serverSocket;
    private boolean running;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            // If the port cannot be bound, the error is only logged: no accept thread starts and
            // serverSocket stays null, which onDestroy checks for.
            serverSocket = new ServerSocket(2828);
            running = true;
            new Thread(this, "WebService thread").start();
        } catch (IOException e) {
            Logger.logError("WebService", "创建下载服务失败");
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        // Cleared before the socket is closed, so that after accept() throws the loop sees false
        // and ends instead of calling accept() on a closed socket again.
        running = false;
        if (serverSocket != null) {
            try {
                // Closing makes the blocked accept() throw, and the loop ends.
                serverSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        super.onDestroy();
    }

    @Override
    public void run() {
        while (running) {
            try {
                final Socket client = serverSocket.accept();
                // Each client runs on its own thread, so one slow download does not hold up the
                // accept loop.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        sendApk(client);
                    }
                }).start();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private File getApkFile() {
        String path = AppState.clientInfo != null ? AppState.clientInfo.appPath : null;
        // Prefers the path in AppState.clientInfo when it names an existing file; otherwise the
        // installed package's own APK is served.
        if (TextUtils.isEmpty(path) || !new File(path).exists()) {
            path = getApplicationInfo().sourceDir;
        }
        return new File(path);
    }

    private void sendApk(Socket client) {
        InputStream fileStream = null;
        try {
            InputStream in = client.getInputStream();
            // Reads the request line and headers up to the blank line (or the end of the stream);
            // the path is not looked at.
            String line;
            while ((line = HttpStreamUtils.readLine(in)) != null && line.endsWith("\r\n")) {
            }
            File apk = getApkFile();
            OutputStream out = new BufferedOutputStream(client.getOutputStream());
            // Content-Length is the file's size in bytes, and the download is named after this
            // package, e.g. package a.b gives a.b.apk.
            String head = "HTTP/1.1 200 OK\r\n"
                    + "Content-Type: application/vnd.android.package-archive\r\n"
                    + "Content-Length: " + apk.length() + "\r\n"
                    + "Content-Disposition: attachment;filename=" + getPackageName() + ".apk\r\n"
                    + "Connection: close\r\n\r\n";
            out.write(head.getBytes("UTF-8"));
            fileStream = new BufferedInputStream(new FileInputStream(apk));
            byte[] buffer = new byte[8192];
            int len;
            while ((len = fileStream.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            // Needed because the buffered stream may still hold the last bytes, and closing the
            // socket alone would not write them.
            out.flush();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (fileStream != null) {
                    fileStream.close();
                }
                client.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
