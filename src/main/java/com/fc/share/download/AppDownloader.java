/*
 * Downloads a newer build of this same app from a peer and adopts it only after checking it.
 * enqueue accepts a request only if its version code beats the stored one and no pending request
 * has that code. It then starts a DownloadThread, which sends a JSON request over a socket,
 * streams the reply to the save path, and verifies the APK's version code and signing
 * certificates. A verified file raises the stored version through updateVersion; any other outcome
 * deletes the file. pendingDownloads is the shared list that blocks duplicate downloads, and each
 * thread removes its own request when it ends.
 */
package com.fc.share.download;

import com.fc.share.FcShareApp;
import com.fc.share.data.AppState;
import com.fc.share.data.model.ModelGetThumbnail;
import com.fc.share.data.model.ModelReqDownAppInfor;
import com.fc.share.util.ShareUtil;
import com.google.gson.Gson;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AppDownloader {
    private static AppDownloader instance;

    public static AppDownloader getInstance() {
        if (instance == null) {
            instance = new AppDownloader();
        }
        return instance;
    }

    private int currentVersion;
    /**
     * Requests with a download under way. Every access locks on the list itself, and each
     * DownloadThread removes its request whether it succeeds or fails.
     */
    private static List<ModelReqDownAppInfor> pendingDownloads;

    private AppDownloader() {
        currentVersion = AppState.clientInfo.versionCode;
        pendingDownloads = new ArrayList<ModelReqDownAppInfor>();
    }

    class DownloadThread extends Thread {
        private ModelReqDownAppInfor task;

        public DownloadThread(ModelReqDownAppInfor task) {
            this.task = task;
        }

        /**
         * Each request gets one connection on its own thread. The thread sends a single JSON
         * request, then reads the reply body until the peer closes the stream, since read returns
         * -1 only at end of stream.
         */
        public void run() {
            Socket socket = null;
            InputStream inputStream = null;
            OutputStream socketOutputStream = null;
            OutputStream outputStream = null;
            File file = null;
            try {
                file = new File(task.savePath);
                socket = new Socket(task.ip, 2828);
                socketOutputStream = new BufferedOutputStream(socket.getOutputStream());
                inputStream = socket.getInputStream();
                // Request body: fileType is 1, type carries the wanted version code and url names
                // the item, sent as UTF-8 JSON. The save file is opened only after this flush, so
                // a connect or write failure creates no new file.
                ModelGetThumbnail thumbnail = new ModelGetThumbnail();
                thumbnail.fileType = 1;
                thumbnail.type = task.versionCode;
                thumbnail.url = task.url;
                Gson gson = new Gson();
                byte[] data = gson.toJson(thumbnail).getBytes("utf-8");
                socketOutputStream.write(data, 0, data.length);
                socketOutputStream.flush();
                outputStream = new FileOutputStream(file);
                byte[] buffer = new byte[2048];
                int length = 0;
                while (length != -1) {
                    length = inputStream.read(buffer);
                    if (length != -1) {
                        outputStream.write(buffer, 0, length);
                    }
                }
                Context context = FcShareApp.getInstance().getApplicationContext();
                int versionCode = ShareUtil.getApkVersionCode(
                        context,
                        task.savePath);
                // The file is kept only if the APK declares exactly the requested version code and
                // carries the installed app's certificate set. For example, a request for 12 that
                // yields an APK of version 11 is deleted.
                if (task.versionCode == versionCode
                        && hasSameSignature(context, task.savePath)) {
                    updateVersion(task.versionCode, task.savePath);
                } else {
                    if (file.exists()) {
                        file.delete();
                    }
                }
                // Removing the request frees its version code, so a later enqueue of that code
                // starts a fresh download, even after a rejected file.
                synchronized (pendingDownloads) {
                    pendingDownloads.remove(task);
                }
            }
            catch (Exception e) {
                // Any failure, including an exception from hasSameSignature other than
                // NameNotFoundException, drops the partial file and the pending entry.
                e.printStackTrace();
                if (file != null && file.exists()) {
                    file.delete();
                }
                synchronized (pendingDownloads) {
                    pendingDownloads.remove(task);
                }
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (socketOutputStream != null) {
                    try {
                        socketOutputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (outputStream != null) {
                    try {
                        outputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (socket != null) {
                    try {
                        socket.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

        }
    }

    /**
     * Returns true only when the archive parses, has certificates, declares this app's own package
     * name, and its certificate set equals the installed one. Sets are compared, so order and
     * duplicates in the arrays do not matter.
     */
    private static boolean hasSameSignature(Context context, String apkPath) {
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo archive = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_SIGNATURES);
            if (archive == null || archive.signatures == null || archive.signatures.length == 0
                    || !context.getPackageName().equals(archive.packageName)) {
                return false;
            }
            PackageInfo installed = pm.getPackageInfo(context.getPackageName(),
                    PackageManager.GET_SIGNATURES);
            if (installed.signatures == null || installed.signatures.length == 0) {
                return false;
            }
            Set<Signature> archiveSignatures = new HashSet<Signature>(Arrays.asList(archive.signatures));
            Set<Signature> installedSignatures = new HashSet<Signature>(Arrays.asList(installed.signatures));
            return archiveSignatures.equals(installedSignatures);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Only ever raises the version. With 5 stored, a call with 7 stores 7 and the path in
     * AppState.clientInfo; a later call with 6 changes nothing.
     */
    public synchronized void updateVersion(int version, String path) {
        if (version > currentVersion) {
            currentVersion = version;
            AppState.clientInfo.versionCode = currentVersion;
            AppState.clientInfo.appPath = path;
        }
    }

    /**
     * Requests not newer than the stored version are ignored, and a request matching a pending
     * version code returns without starting anything. For example, with 7 pending, another 7 is
     * dropped while 8 starts a second, parallel download. The check and the add share the list
     * lock, so two callers cannot both start the same version.
     */
    public void enqueue(ModelReqDownAppInfor infor) {
        synchronized (pendingDownloads) {
            if (infor.versionCode > currentVersion) {
                DownloadThread thread = null;
                if (pendingDownloads.size() > 0) {
                    boolean isDownloading = false;
                    for (ModelReqDownAppInfor task : pendingDownloads) {
                        if (task.versionCode == infor.versionCode) {
                            isDownloading = true;
                        }
                    }
                    if (isDownloading) {
                        return;
                    }
                }
                pendingDownloads.add(infor);
                thread = new DownloadThread(infor);
                thread.start();
            }
        }
    }

}
