/*
 * Serves one file download over the request's socket, taking the file path from the "path" query
 * parameter. It answers 404 when the query can't be parsed, the parameter is empty, the file
 * doesn't exist, or WebTransferMediaCache.isOnStorage rejects it. Otherwise it writes a 200 header
 * with the file length and an attachment disposition, then copies the file in 4 KB chunks. Copying
 * stops early once RequestRouter.initialized becomes false, and each chunk refreshes
 * RequestRouter.lastActivityTime.
 */
package com.fc.share.http;

import android.text.TextUtils;

import com.fc.share.util.Logger;
import com.fc.share.ui.activity.webtransfer.WebTransferMediaCache;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.HashMap;

public class FileDownloadHandler implements Runnable {
    private HttpRequestContext request;

    public FileDownloadHandler(HttpRequestContext request) {
        this.request = request;
    }

    @Override
    public void run() {

        BufferedInputStream bis = null;
        PrintStream print = null;
        String uri = "";
        try {
            uri = request.getUri();
            Logger.logDebug("FileDownloadHandler", "FileDownloadUriHandler handler Request uri==" + uri);
            // With no socket, or one that isn't connected, nothing is written and the handler just
            // returns.
            if (request.getSocket() == null || !request.getSocket().isConnected()) {
                return;
            }
            print = new PrintStream(request.getSocket().getOutputStream());
            HashMap<String, String> map = WebTransferMediaCache.parseQuery(uri);
            File file = null;

            String path = null;
            // Short-circuit order matters: path is assigned before the File is built, and the File
            // before exists() and isOnStorage() use it, so each check only runs when the ones
            // before it passed.
            if (null == map || TextUtils.isEmpty(path = map.get("path")) || !(file = new File(path)).exists()
                    || !WebTransferMediaCache.isOnStorage(file)) {
                print.println("HTTP/1.1 404 NotFound");
                print.println();
                print.flush();
                print.close();
                return;
            }

            // The input stream is opened before the status line is written, so if opening fails
            // the exception lands in the catch and no partial response is sent.
            bis = new BufferedInputStream(new FileInputStream(file), 1024 * 64);
            print.println("HTTP/1.1 200 OK");

            // The length is read once here; the body loop below doesn't limit itself to it.
            print.println("Content-Length:" + file.length());
            print.println("Content-Type:" + "application/octet-stream");
            print.println("Cache-Control:" + "no-cache");
            print.println("Pragma:" + "no-cache");
            print.println("Content-Disposition:" + ("attachment;filename=" + file.getName()));
            print.println("Expires:" + 0);
            print.println();
            byte[] buffer = new byte[1024 * 4];
            int len = 0;
            // The flag is checked after each read, so if it turns false mid-transfer the chunk
            // just read is dropped and the body ends short of Content-Length.
            while ((len = bis.read(buffer)) != -1 && RequestRouter.initialized) {

                print.write(buffer, 0, len);
                RequestRouter.lastActivityTime = System.currentTimeMillis();
            }
            print.flush();
            print.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Both streams are closed again here so an exception part-way through still releases
            // the file and the socket stream.
            if (bis != null) {
                try {
                    bis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (print != null) {
                try {
                    print.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
