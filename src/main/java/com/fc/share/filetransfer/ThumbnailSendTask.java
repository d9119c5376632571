/*
 * Serves one thumbnail connection. It reads a JSON ModelGetThumbnail with a single read. When
 * fileType is not 1, it writes the encoded thumbnail that createThumbnail builds for the requested
 * type. When fileType is 1, it streams the whole file, but only if the path equals
 * AppState.clientInfo.appPath. Neither path writes a length or header, so the peer learns where
 * the data ends when the socket closes. An unmatched request gets no data, only the close.
 */
package com.fc.share.filetransfer;

import android.graphics.Bitmap;

import com.fc.share.FcShareApp;
import com.fc.share.data.AppState;
import com.fc.share.data.image.ThumbnailTask;
import com.fc.share.data.model.ModelGetThumbnail;
import com.fc.share.net.protocol.BufferedRandomAccessFile;
import com.fc.share.ui.activity.choicefile.FileCategory;
import com.fc.share.util.ImageUtils;
import com.fc.share.util.Logger;
import com.fc.share.util.ShareUtil;
import com.google.gson.Gson;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.Socket;

/**
 * 根据客户端请求，通过socket发送缩略图，或本应用安装包（clientInfo.appPath）的完整内容
 */

public class ThumbnailSendTask implements Runnable {

    private ModelGetThumbnail request;

    private Socket socket;
    private byte[] buffer = new byte[4096];

    public ThumbnailSendTask(Socket socket) {
        this.socket = socket;
    }

    /**
     * Maps file category 3 to thumbnail type 2, 4 to 4, 5 to 3 and 6 to 5. Any other category
     * gives null. It is reached through createThumbnail type 1.
     */
    private Bitmap decodeBitmap(String filePath) {
        Bitmap bitmap = null;
        switch (FileCategory.getCategory(filePath)) {
            case 3:
                bitmap = createThumbnail(2, filePath);
                break;
            case 4:
                bitmap = createThumbnail(4, filePath);
                break;
            case 5:
                bitmap = createThumbnail(3, filePath);
                break;
            case 6:
                bitmap = createThumbnail(5, filePath);
                break;
        }
        return bitmap;
    }


    /**
     * Returns null when no bitmap could be made. The run loop then writes nothing.
     */
    private byte[] thumbnailBytes(int type, String filePath) {
        byte[] bytes = null;
        Bitmap bitmap = createThumbnail(type, filePath);
        if (bitmap != null) {
            bytes = ShareUtil.bitmapToBytes(bitmap, true);
        }
        return bytes;
    }

    /**
     * The width defaults to the screen width and is read only by type 3. Types 4 and 5 crop to
     * 150x150. Type 3 asks for square cells of (screenWidth - 49dp) / 3. For example, 1080 px at
     * 3x density gives (1080 - 147) / 3 = 311. Unlisted types return null.
     */
    private Bitmap createThumbnail(int type, String filePath) {
        Bitmap thumbnail = null;
        int width = AppState.screenWidth;
        int height;
        switch (type) {
            case 1:
                thumbnail = decodeBitmap(filePath);
                break;
            case 2:
                thumbnail = ThumbnailTask.loadApkIcon(FcShareApp.getInstance().getApplicationContext(), filePath);
                break;
            case 5:
                width = 150;
                height = 150;
                Bitmap bitmap = ThumbnailTask.loadVideoFrame(filePath);
                if (bitmap != null) {
                    thumbnail = ImageUtils.scaleBitmap(bitmap, width, height, ImageUtils.ScaleMode.CROP);
                    // The source frame is recycled after scaling, since only the scaled result is
                    // returned.
                    bitmap.recycle();
                }
                break;
            case 4:
                width = 150;
                height = 150;
                bitmap = ThumbnailTask.loadEmbeddedPicture(filePath);
                if (bitmap != null) {
                    thumbnail = ImageUtils.scaleBitmap(bitmap, width, height, ImageUtils.ScaleMode.CROP);
                    bitmap.recycle();
                }
                break;
            case 3:
                height = (width - ShareUtil.dpToPx(FcShareApp.getInstance().getApplicationContext(), 49f)) / 3;
                thumbnail = ShareUtil.decodeSampledBitmap(filePath, height, height);
                break;
            case 7:
                // Decodes a file under the sdcard path, named by getHeadFileName from the request
                // path, passing 0 for both requested sizes.
                thumbnail = ShareUtil.decodeSampledBitmap(ShareUtil.getSdcardPath() + "/" + ShareUtil.getHeadFileName(filePath), 0, 0);
                break;
            default:
                break;
        }

        return thumbnail;
    }

    @Override
    public void run() {

        byte[] bytes;
        BufferedInputStream inputStream = null;
        BufferedOutputStream outputStream = null;
        DataOutputStream dataOutputStream = null;
        BufferedRandomAccessFile randomAccessFile = null;

        try {
            inputStream = new BufferedInputStream(socket.getInputStream());
            int len = inputStream.read(buffer);
            // A read of 0 or -1 (the peer closed) skips everything, so only the cleanup runs.
            if (len > 0) {

                String data = new String(buffer, 0, len, "utf-8");
                Logger.logDebug("FileSendRunnable", "客户端请求缩略图 thumbData :" + data);
                request = new Gson().fromJson(data, ModelGetThumbnail.class);
                if (request != null) {
                    // Any fileType other than 1 is served as a thumbnail chosen by request.type.
                    // Null or empty bytes mean nothing is written.
                    if (request.fileType != 1) {
                        dataOutputStream = new DataOutputStream(socket.getOutputStream());
                        bytes = thumbnailBytes(request.type, request.url);
                        if (bytes != null && bytes.length > 0) {
                            dataOutputStream.write(bytes, 0, bytes.length);
                            dataOutputStream.flush();
                        }
                    } else if (request.url.equals(AppState.clientInfo.appPath)) {
                        outputStream = new BufferedOutputStream(socket.getOutputStream());
                        File file = new File(request.url);
                        randomAccessFile = new BufferedRandomAccessFile(file, "r");

                        // Always starts at byte 0, so the whole file is sent with no resume
                        // support.
                        randomAccessFile.seek(0);
                        while ((len = randomAccessFile.read(buffer)) != -1) {
                            outputStream.write(buffer, 0, len);
                        }
                        outputStream.flush();
                    }
                }
            }
        } catch (IOException e) {
            // The URL is logged only if the request had been parsed when the I/O failed.
            if (request != null) {
                Logger.logError("FileSendRunnable", request.url + " 传输失败");
            }
            e.printStackTrace();
        } finally {
            // Closes every opened stream, then the socket, and nulls it.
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
            if (dataOutputStream != null) try {
                dataOutputStream.close();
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
        }

    }
}
