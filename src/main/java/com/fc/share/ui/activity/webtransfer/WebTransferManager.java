/*
 * Receives files uploaded from a browser as multipart HTTP bodies read straight off a socket, each
 * upload running on the cached thread pool. startUpload parses the part headers for size, name and
 * optional relative path, registers a WebTransferTask in the shared tasks list, streams the data
 * into a cache file and then moves it into a save directory chosen by path or category, answering
 * the browser with a JSON status. Progress and results go to the Handler through notifyHandler.
 * Each completed upload is added by recordTask to one aggregated ModelTask that is rewritten to
 * settings after every file, until stop saves it and disables recording until enable is called.
 */
package com.fc.share.ui.activity.webtransfer;

import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.fc.share.FcShareApp;
import com.fc.share.data.AppState;
import com.fc.share.data.TaskRecordDao;
import com.fc.share.data.model.ModeFileInfor;
import com.fc.share.data.model.ModelCategoryItem;
import com.fc.share.data.model.ModelCategoryList;
import com.fc.share.data.model.ModelTask;
import com.fc.share.data.model.ModelTaskData;
import com.fc.share.net.protocol.BufferedRandomAccessFile;
import com.fc.share.http.HttpRequestContext;
import com.fc.share.http.RequestRouter;
import com.fc.share.ui.activity.choicefile.FileCategory;
import com.fc.share.util.Logger;
import com.fc.share.util.SettingsStore;
import com.fc.share.util.ShareUtil;
import com.google.gson.Gson;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class WebTransferManager {
    private static WebTransferManager instance;
    /**
     * Receives progress and result messages; while it is null, notifyHandler sends nothing.
     */
    private Handler handler;
    /**
     * 线程池
     */
    private ExecutorService executor = Executors.newCachedThreadPool();
    /**
     * Uploads currently known to the manager; every method here that touches it locks on the list
     * itself, and notifyHandler drops cancelled or failed tasks from it.
     */
    public ArrayList<WebTransferTask> tasks = new ArrayList<>();

    /**
     * Lazily creates the one instance on first call; the private constructor makes this the only
     * way to get one.
     */
    public static WebTransferManager getInstance() {
        if (instance == null) {
            instance = new WebTransferManager();
        }
        return instance;
    }

    /**
     * Aggregated record built by recordTask; null until the first completed upload after creation
     * or after stop.
     */
    private ModelTask currentTask;
    /**
     * When false, recordTask ignores uploads; stop clears it and enable sets it again.
     */
    private boolean enabled = true;

    private WebTransferManager() {
    }

    /**
     * Moves the finished cache file at path into a save directory and returns the new path, or
     * null on failure. A non-empty relative filePath places the file under the general save
     * directory, created if missing and rejected if it resolves outside it; otherwise the category
     * picks the directory. Being synchronized, the free-name search and the rename of one call
     * cannot interleave with another call of this method.
     */
    private synchronized String moveToStorage(int type, String fileName, String path, String filePath) {
        String destDirPath;
        if (!TextUtils.isEmpty(filePath)) {
            destDirPath = ShareUtil.getSaveDir(1) + filePath;
            File destFile = new File(destDirPath);
            if (!isWithin(ShareUtil.getSaveDir(1), destFile)) {
                return null;
            }
            if (!destFile.exists()) {
                destFile.mkdirs();
            }
        } else {
            // type is a FileCategory value: 3 (app) goes to save dir 2, 4 (music) to 4, 5 (photo)
            // to 3, 6 (video) to 5, 10 to 6, and anything else to 1.
            switch (type) {
                case 3:
                    destDirPath = ShareUtil.getSaveDir(2);
                    break;
                case 4:
                    destDirPath = ShareUtil.getSaveDir(4);
                    break;
                case 5:
                    destDirPath = ShareUtil.getSaveDir(3);
                    break;
                case 6:
                    destDirPath = ShareUtil.getSaveDir(5);
                    break;
                case 10:
                    destDirPath = ShareUtil.getSaveDir(6);
                    break;
                default:
                    destDirPath = ShareUtil.getSaveDir(1);
                    break;
            }
        }
        File destFile = uniqueFile(destDirPath, fileName);
        // The file name comes from the upload, so the final target is checked again in case the
        // name itself leads out of the directory.
        if (!isWithin(destDirPath, destFile)) {
            return null;
        }
        File file = new File(path);
        // A failed rename returns null, which the caller turns into status 4.
        boolean result = file.renameTo(destFile);
        if (result) {
            // 4 音乐 5 照片 6 视频
            if (type == 6 || type == 5 || type == 4) {
                Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + destFile.getAbsolutePath()));
                FcShareApp.getInstance().sendBroadcast(intent);
            }
            if (type == 5) {
                WebTransferMediaCache.photoCount++;
            } else if (type == 6) {
                WebTransferMediaCache.videoCount++;
            } else if (type == 4) {
                WebTransferMediaCache.musicCount++;
            }
            return destFile.getPath();
        } else {
            return null;
        }
    }


    /**
     * Compares canonical paths, so ".." segments and symbolic links are resolved first. The target
     * counts as inside when it equals the base or starts with the base plus a separator; the
     * separator stops "/save/dir2" from matching base "/save/dir". If either path cannot be
     * canonicalized, the result is false, which rejects the target.
     */
    private static boolean isWithin(String baseDir, File target) {
        try {
            String base = new File(baseDir).getCanonicalPath();
            String path = target.getCanonicalPath();
            if (path.equals(base)) {
                return true;
            }
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return path.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Splits the name at its last dot and, while the candidate exists, tries prefix(n).postfix for
     * n = 1, 2, ... For example, with "a.txt" and "a(1).txt" present it returns "a(2).txt"; "a"
     * becomes "a(1)"; and for "a." the postfix is empty, so the result is "a(1)". It only checks
     * existence and creates nothing.
     */
    private File uniqueFile(String path, String fileName) {
        int index = fileName.lastIndexOf(".");
        String postfix = "";
        String prefix = fileName;
        if (index >= 0) {
            prefix = fileName.substring(0, index);
            postfix = fileName.substring(index + 1);
        }
        String newFileName = path + "/" + fileName;
        File destFile = new File(newFileName);
        int index2 = 0;
        while (destFile.exists()) {
            index2++;
            if (TextUtils.isEmpty(postfix)) {
                newFileName = path + "/" + String.format(prefix + "(%s)", index2);
                destFile = new File(newFileName);
            } else {
                newFileName = path + "/" + String.format(prefix + "(%s)." + postfix, index2);
                destFile = new File(newFileName);
            }
        }
        return destFile;
    }


    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    /**
     * Turns a task status into a message: 0 (waiting) sends what 1 with the task; 3 (cancelled) or
     * 4 (failed) removes the task from tasks, then sends what 2 with the task; 1 (transferring) or
     * 2 (done) sends what 3 with only the taskId. Any other status sends a message with what 0 and
     * no object.
     */
    private void notifyHandler(int status, WebTransferTask task) {
        if (handler != null) {
            Message msg = new Message();
            if (status == 0) {
                msg.what = 1;
                msg.obj = task;
            } else if (status == 3 || status == 4) {
                msg.what = 2;
                removeTask(task.taskId);
                msg.obj = task;
            } else if (status == 2 || status == 1) {
                msg.what = 3;
                msg.obj = task.taskId;
            }
            handler.sendMessage(msg);
        }
    }

    /**
     * Maps the file's FileCategory value to the record's category numbering: 3 becomes 2 (app), 4
     * stays 4 (music), 5 becomes 3 (photo), 6 becomes 5 (video), and 10 becomes 6. Unknown
     * categories, and every upload that has a folder path, become 1 (file).
     */
    private int categoryOf(WebTransferTask task) {
        int category2 = FileCategory.getCategory(task.fileName);
        if (TextUtils.isEmpty(task.filePath)) {
            // 1 文件, 2 应用, 3 照片, 4 音乐, 5 视频
            if (category2 == 3) {
                return 2;
            } else if (category2 == 4) {
                return 4;
            } else if (category2 == 5) {
                return 3;
            } else if (category2 == 6) {
                return 5;
            } else if (category2 == 10) {
                return 6;
            }
        }
        return 1;
    }

    /**
     * 取文件分组路径
     */
    private String folderKey(String filePath) {
        String key = "";
        if (!TextUtils.isEmpty(filePath)) {
            String[] paths = filePath.split("/");
            if (paths != null) {
                if (!TextUtils.isEmpty(paths[0])) {
                    key = paths[0];
                } else if (!TextUtils.isEmpty(paths[1])) {
                    key = paths[1];
                }
                if (!TextUtils.isEmpty(key)) {
                    key = "web/" + key;
                }
            }
        }
        return key;
    }

    /**
     * Appends one completed upload to the aggregated record. The record is created on first use
     * with a millisecond-timestamp id, type 9 and status 2. The upload then goes into the category
     * list matching categoryOf, either as its own item or inside a folder item keyed by folderKey.
     * Afterwards the whole record is serialized to settings under "WebTransferRecord", so the
     * stored copy matches memory after every file. It shares the manager lock with stop, so a
     * record is never saved and cleared while it is being changed.
     */
    public synchronized void recordTask(WebTransferTask task) {
        if (!enabled) {
            return;
        }
        if (currentTask == null) {
            currentTask = new ModelTask();
            currentTask.taskId = System.currentTimeMillis() + "";
            currentTask.type = 9;
            currentTask.targetId = AppState.clientInfo.clientId;
            currentTask.headName = "webTransfer";
            currentTask.nick = "网页传输";
            currentTask.setStatus(2);
            ModelTaskData data = new ModelTaskData();
            data.data = new ArrayList<>();
            currentTask.data = data;
        }
        int size = currentTask.data.data.size();

        ModelCategoryList matchedData = null;
        boolean matched = false;
        int category = categoryOf(task);
        // There is at most one list per category, because a new one is only added when this search
        // finds none.
        for (int i = 0; i < size; i++) {
            ModelCategoryList data = currentTask.data.data.get(i);
            if (data.type == category) {
                matchedData = data;
                matched = true;
                break;
            }
        }

        if (!matched) {
            matchedData = new ModelCategoryList();
            matchedData.type = category;
            matchedData.dataList = new ArrayList<>();
            // Category 3 (photos) is inserted at the front, so it comes before lists created
            // earlier; the others are appended in arrival order.
            if (category == 3) {
                currentTask.data.data.add(0, matchedData);
            } else {
                currentTask.data.data.add(matchedData);
            }
        }
        // Files without a folder path each get their own item, tagged with the upload's taskId.
        if (TextUtils.isEmpty(task.filePath)) {
            ModelCategoryItem item = new ModelCategoryItem();
            item.setStatus(2);
            item.subTaskId = task.taskId;
            item.folderPath = "";
            item.fileList = new ArrayList<>();

            ModeFileInfor fileInfor = new ModeFileInfor();
            fileInfor.name = task.fileName;
            fileInfor.setSavePath(task.savePath);
            fileInfor.size = task.fileSize;
            fileInfor.url = task.savePath;
            fileInfor.isDir = 0;
            fileInfor.extra = "";
            fileInfor.hasIcon = 0; // 没有图标
            item.fileList.add(fileInfor);

            matchedData.dataList.add(item);
        } else {
            int sz = matchedData.dataList.size();
            ModelCategoryItem matchedItem = null;
            boolean mc = false;
            String key = folderKey(task.filePath);
            // The loop does not break, but a folder item is only created when none matches, so at
            // most one item has a given key.
            for (int i = 0; i < sz; i++) {
                ModelCategoryItem it = matchedData.dataList.get(i);
                if (!TextUtils.isEmpty(it.folderPath)) {
                    if (it.folderPath.equals(key)) {
                        mc = true;
                        matchedItem = it;
                    }
                }
            }
            if (!mc) {
                matchedItem = new ModelCategoryItem();
                matchedItem.setStatus(2);
                // The folder item keeps the taskId of the upload that created it; later files in
                // the same folder only add to its fileList.
                matchedItem.subTaskId = task.taskId;
                matchedItem.folderPath = key;
                matchedItem.setSaveDirPath(ShareUtil.getSaveDir(1) + "/" + ShareUtil.getFileName(key));
                matchedItem.fileList = new ArrayList<>();
                matchedData.dataList.add(matchedItem);
            }

            ModeFileInfor fileInfor = new ModeFileInfor();
            fileInfor.name = task.fileName;
            fileInfor.setSavePath(task.savePath);
            fileInfor.size = task.fileSize;
            fileInfor.url = task.savePath;
            fileInfor.isDir = 0;
            fileInfor.extra = "";
            fileInfor.hasIcon = 0; // 没有图标
            matchedItem.fileList.add(fileInfor);
        }

        String json = new Gson().toJson(currentTask);
        SettingsStore.getInstance().putString("WebTransferRecord", json);
    }

    /**
     * Lets recordTask collect uploads again after stop; the next recorded upload starts a fresh
     * aggregated record.
     */
    public void enable() {
        enabled = true;
    }

    /**
     * Handles one multipart upload whose request headers are already in context, reading the body
     * from the context's socket on the pool. When the socket is present it always writes a 200
     * response with a JSON body whose status is 0 on success and 1 otherwise, then closes the
     * streams.
     */
    public void startUpload(final HttpRequestContext context) {
        executor.execute(new Runnable() {
            // Reads single bytes until CR LF or end of stream, doubling the buffer when it fills,
            // and decodes them as UTF-8. The bytes "ab\r\n" give "ab", a bare "\r\n" is returned
            // unchanged so a blank separator line stays distinguishable, and end of stream with
            // nothing read gives null, which ends the caller's loop.
            private String readLine(InputStream inputStream) throws IOException {
                byte[] buffer = new byte[1024];
                int i = 0, count = 0, prev = 0;
                // 读到 \r\n 或流结束为止
                while (i != -1 && !(prev == '\r' && i == '\n')) {
                    prev = i;
                    i = inputStream.read();
                    if (i != -1) {
                        if (count == buffer.length) {
                            buffer = Arrays.copyOf(buffer, count * 2);
                        }
                        buffer[count] = (byte) i;
                        count++;
                    }
                }
                String s = null;
                if (count > 0) {
                    byte[] lineBytes = new byte[count];
                    System.arraycopy(buffer, 0, lineBytes, 0, count);
                    s = new String(lineBytes, "UTF-8");
                }
                if (!TextUtils.isEmpty(s) && !s.equals("\r\n")) {
                    s = s.replace("\r\n", "");
                }
                return s;
            }

            @Override
            public void run() {
                if (context.getSocket() != null) {
                    // 成功
                    boolean success = false;
                    InputStream inputStream = null;
                    BufferedRandomAccessFile random = null;
                    BufferedInputStream bInputStream = null;
                    WebTransferTask task = null;
                    try {
                        // The boundary is the second "; "-separated part of Content-Type with
                        // "boundary=" removed; it serves as the task id and seeds the cache file
                        // name.
                        String boundary = context.headers.get("Content-Type").split("; ")[1].replace("boundary=", "");
                        task = new WebTransferTask();
                        task.taskId = boundary;
                        inputStream = context.getSocket().getInputStream();
                        String line = readLine(inputStream);
                        String lastLine = line;
                        boolean cont = true;
                        // Walks the part headers. When a blank line follows a Content-Disposition
                        // ending in name="size", "name" or "path", the next line is that field's
                        // value. A blank line after a Content-Type header marks the start of the
                        // file bytes, so parsing stops with cont false and the stream positioned
                        // at the data.
                        while (!TextUtils.isEmpty(line) && cont) {
                            if (line.equals("\r\n")) {
                                if (lastLine.endsWith("name=\"size\"")) {
                                    // Clearing lastLine keeps the same header from matching again
                                    // on the next blank line.
                                    lastLine = "";
                                    task.fileSize = Long.valueOf(readLine(inputStream));
                                    line = readLine(inputStream);
                                    continue;
                                } else if (lastLine.endsWith("name=\"name\"")) {
                                    lastLine = "";
                                    task.fileName = readLine(inputStream);
                                    line = readLine(inputStream);
                                    continue;
                                } else if (lastLine.endsWith("name=\"path\"")) {
                                    lastLine = "";
                                    task.filePath = readLine(inputStream);
                                    line = readLine(inputStream);
                                    continue;
                                } else if (lastLine.contains("Content-Type")) {
                                    cont = false;
                                    continue;
                                }
                            }
                            String nextLine = readLine(inputStream);
                            lastLine = line;
                            line = nextLine;
                        }
                        task.log();
                        // Only a body that reached a file part registers a task; otherwise the
                        // response reports status 1.
                        if (!cont) {
                            task.category = FileCategory.getCategory(task.fileName);
                            task.log();
                            synchronized (tasks) {
                                tasks.add(task);
                            }

                            task.status = 0;

                            notifyHandler(task.status, task);
                            File file = null;
                            String tempFileName = null;
                            if (task.fileSize > 0) {
                                // The cache file is named after the md5 of the boundary. An old
                                // file is deleted first because opening with "rw" does not
                                // truncate, so stale trailing bytes would otherwise remain.
                                tempFileName = ShareUtil.getCacheDir() + "/" + ShareUtil.md5(boundary);
                                file = new File(tempFileName);
                                if (file.exists()) {
                                    file.delete();
                                }
                                random = new BufferedRandomAccessFile(tempFileName, "rw");
                                // 开始
                                random.seek(0);
                            } else {
                                // A size of zero or less has no data to copy: up to 500 bytes are
                                // read to consume the closing boundary, and an empty file is
                                // created directly in the save directory, or under the relative
                                // path, with status 2. Status 4 is set instead if the file would
                                // land outside the save directory.
                                byte[] buffer = new byte[500];
                                bInputStream = new BufferedInputStream(inputStream);
                                int bytesRead = bInputStream.read(buffer);
                                Logger.logDebug("WebTransferManager", "read len==" + bytesRead);
                                String filePath;
                                if (!TextUtils.isEmpty(task.filePath)) {
                                    filePath = ShareUtil.getSaveDir(1) + task.filePath;
                                } else {
                                    filePath = ShareUtil.getSaveDir(1);
                                }
                                File destDir = new File(filePath);
                                File destFile = uniqueFile(filePath, task.fileName);
                                if (isWithin(ShareUtil.getSaveDir(1), destDir) && isWithin(filePath, destFile)) {
                                    if (!TextUtils.isEmpty(task.filePath) && !destDir.exists()) {
                                        destDir.mkdirs();
                                    }
                                    destFile.createNewFile();
                                    task.savePath = destFile.getPath();
                                    task.status = 2;
                                } else {
                                    task.status = 4;
                                }
                            }
                            long l;
                            // Progress is throttled by tenths of a second: a notification is sent
                            // only when currentTimeMillis / 100 changes.
                            l = System.currentTimeMillis() / 100;
                            if (task.fileSize > 0) {
                                task.status = 1;
                                boolean finished = false;
                                byte[] buffer = new byte[4096];
                                bInputStream = new BufferedInputStream(inputStream, 65536);
                                while (!finished) {
                                    int bytesRead = bInputStream.read(buffer);
                                    // The loop stops at end of stream, or when cancelAll has set
                                    // status 3 from another thread.
                                    if (bytesRead == -1 || task.status == 3) {
                                        break;
                                    }
                                    RequestRouter.lastActivityTime = System.currentTimeMillis();
                                    // Once this chunk reaches fileSize, the remaining bytes belong
                                    // to the closing boundary, so only fileSize - received bytes
                                    // are written. For example, with fileSize 10000 and received
                                    // 8192, a 4096-byte chunk writes 1808 bytes and drops the
                                    // rest.
                                    if (task.received + bytesRead >= task.fileSize) {
                                        byte[] endBytes = new byte[500];
                                        finished = true;
                                        // 数据末尾不是完整的 "--\r\n" 时读掉剩余的结束分隔
                                        if (bytesRead >= 4 && buffer[bytesRead - 4] == '-' && buffer[bytesRead - 3] == '-' && buffer[bytesRead - 2] == '\r') {
                                            if (buffer[bytesRead - 1] != '\n') {
                                                bInputStream.read(endBytes);
                                            }
                                        } else {
                                            bInputStream.read(endBytes);
                                        }
                                        bytesRead = (int) (task.fileSize - task.received);
                                    }
                                    task.received += bytesRead;
                                    random.write(buffer, 0, bytesRead);
                                    long l2 = System.currentTimeMillis() / 100;
                                    if (l2 != l) {
                                        l = l2;
                                        notifyHandler(task.status, task);
                                    }
                                }
                                // Buffered bytes must reach the cache file before it is renamed.
                                random.flush();
                                // Only an exact byte count is moved. A stream that ended early or
                                // was cancelled deletes the cache file and ends as status 4.
                                if (task.received == task.fileSize) {
                                    String path = moveToStorage(task.category, task.fileName, tempFileName, task.filePath);
                                    if (!TextUtils.isEmpty(path)) {
                                        Logger.logError("tag", task.fileName + "  move file success ");
                                        task.savePath = path;
                                        task.status = 2;
                                    } else {
                                        Logger.logError("tag", task.fileName + "  move file fail ");
                                        task.status = 4;
                                    }
                                } else {
                                    if (file.exists()) {
                                        file.delete();
                                    }
                                    task.status = 4;
                                }
                            }
                            // Only completed uploads enter the aggregated record.
                            if (task.status == 2) {
                                success = true;
                                recordTask(task);
                            } else {
                                success = false;
                            }
                            // The final status 2 sends what 3 with the id, while status 4 sends
                            // what 2 and drops the task from tasks.
                            notifyHandler(task.status, task);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        success = false;
                    }
                    // A response is written even after a parse or I/O failure, so the browser
                    // always gets an answer.
                    try {
                        PrintStream printStream = new PrintStream(context.getSocket().getOutputStream());
                        printStream.println("HTTP/1.1 200 OK");
                        printStream.println("Content-Type:text/plain");
                        printStream.println("Cache-Control:no-cache");
                        printStream.println("Pragma:no-cache");
                        printStream.println("Expires:0");
                        printStream.println();
                        JSONObject result = new JSONObject();
                        if (success) {
                            try {
                                result.put("status", 0);
                                JSONObject item = new JSONObject();
                                // The size and modification time are read from the saved file, and
                                // savePath serves as both the path and the id.
                                File file = new File(task.savePath);
                                item.put("filesize", file.length());
                                item.put("filepath", task.savePath); // 实际路径
                                item.put("datemodified", file.lastModified());
                                item.put("ver", "");
                                item.put("id", task.savePath); // 实际路径
                                item.put("name", file.getName());
                                item.put("has_thumbnail", 0); // 不需要图标
                                String ty = "file";
                                // Uploads with a folder path are always "file"; otherwise the
                                // category gives app, music, photo or video, defaulting to file.
                                if (!TextUtils.isEmpty(task.filePath)) {
                                    result.put("type", ty);
                                } else {
                                    switch (task.category) {
                                        case 3:
                                            ty = "app";
                                            result.put("type", ty);
                                            break;
                                        case 4:
                                            ty = "music";
                                            result.put("type", ty);
                                            break;
                                        case 5:
                                            ty = "photo";
                                            result.put("type", ty);
                                            break;
                                        case 6:
                                            ty = "video";
                                            result.put("type", ty);
                                            break;
                                        default:
                                            ty = "file";
                                            result.put("type", ty);
                                            break;
                                    }
                                }
                                item.put("type", ty);
                                result.put("item", item);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else {
                            try {
                                result.put("status", 1);
                                result.put("type", "");
                                result.put("item", null);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        String content = result.toString();
                        Logger.logDebug("WebTransferManager", content);
                        printStream.write(content.getBytes("UTF-8"));
                        printStream.flush();
                        // Closing the PrintStream closes the socket's output stream, which closes
                        // the socket as well.
                        printStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        // Input streams and the cache file are closed whether or not the upload
                        // succeeded; errors while closing are only printed.
                        if (inputStream != null) {
                            try {
                                inputStream.close();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        if (bInputStream != null) {
                            try {
                                bInputStream.close();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        if (random != null) {
                            try {
                                random.close();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Linear search under the list lock; returns null when no task has this id.
     */
    public WebTransferTask findTask(String taskId) {
        synchronized (tasks) {
            WebTransferTask task = null;
            int size = tasks.size();
            for (int i = 0; i < size; i++) {
                WebTransferTask t = tasks.get(i);
                if (t.taskId.equals(taskId)) {
                    task = tasks.get(i);
                    break;
                }
            }
            return task;
        }
    }

    /**
     * Breaking right after list.remove keeps the iterator from being advanced over a modified
     * list, which would throw ConcurrentModificationException.
     */
    public void removeTask(String taskId) {
        synchronized (tasks) {
            Iterator<WebTransferTask> iterator = tasks.iterator();
            WebTransferTask task = null;
            while (iterator.hasNext()) {
                task = iterator.next();
                if (task.taskId.equals(taskId)) {
                    tasks.remove(task);
                    break;
                }
            }
        }

    }

    public void clear() {
        if (tasks != null) {
            synchronized (tasks) {
                tasks.clear();
            }
        }
    }

    /**
     * Marks every known task as cancelled; each upload loop sees status 3 at its next read, stops,
     * and ends as failed.
     */
    public void cancelAll() {
        synchronized (tasks) {
            Iterator<WebTransferTask> iterator = tasks.iterator();
            WebTransferTask task = null;
            while (iterator.hasNext()) {
                task = iterator.next();
                task.status = 3;
            }
        }
    }

    /**
     * Saves the aggregated record through TaskRecordDao, clears the settings copy and turns
     * recording off; currentTask is reset, so after enable a new record starts.
     */
    public synchronized void stop() {
        enabled = false;
        if (currentTask != null) {
            TaskRecordDao.getInstance().saveTask(currentTask);
            SettingsStore.getInstance().putString("WebTransferRecord", "");
        }
        currentTask = null;
    }

    /**
     * Returns a snapshot, so callers can iterate without holding the lock while uploads add or
     * remove tasks.
     */
    public List<WebTransferTask> getTasks() {
        ArrayList<WebTransferTask> list = new ArrayList<>();
        synchronized (tasks) {
            list.addAll(tasks);
            return list;
        }
    }

    private boolean busy;

    /**
     * Grants the busy flag to only one caller until release is called; it uses the same manager
     * lock as recordTask, stop and moveToStorage.
     */
    public synchronized boolean tryAcquire() {
        if (!busy) {
            busy = true;
            return true;
        }
        return false;
    }

    public synchronized void release() {
        busy = false;
    }
}
