/*
 * Answers one web-share request, chosen by URI prefix in run(), and then closes the connection.
 * Device info, auth, media counts, albums, folder listings and media lists go out as text bodies
 * through sendTextResponse, built from WebTransferMediaCache's shared static data. /ws_thumbnail
 * makes a 300x300 JPEG, caches it under the cache directory keyed by the md5 of the source path,
 * and streams it back. sendTextResponse, streamFile and sendNotFound each write to the request's
 * socket and then call request.close(). An unmatched URI or unknown type returns without writing
 * anything.
 */
package com.fc.share.http;

import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;

import com.fc.share.FcShareApp;
import com.fc.share.data.AppState;
import com.fc.share.data.image.ThumbnailTask;
import com.fc.share.data.model.ModelWebShareAlbumsCateData;
import com.fc.share.data.model.ModelWebShareCateListData;
import com.fc.share.data.model.ModelWebShareFileData;
import com.fc.share.ui.activity.webtransfer.WebTransferMediaCache;
import com.fc.share.util.DeviceInfo;
import com.fc.share.util.ImageUtils;
import com.fc.share.util.SettingsStore;
import com.fc.share.util.ShareUtil;
import com.google.gson.Gson;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebShareHandler implements Runnable {

    private HttpRequestContext request;
    /**
     * Body sent back as-is for /ws_auth; only the two-argument constructor sets it.
     */
    private String response;

    public WebShareHandler(HttpRequestContext request) {
        this.request = request;
    }

    public WebShareHandler(HttpRequestContext request, String response) {
        this.request = request;
        this.response = response;
    }

    @Override
    public void run() {
        String uri = request.getUri();
        if (uri.startsWith("/ws_device")) {//获取设备信息
            HashMap<String, String> map = WebTransferMediaCache.parseQuery(uri);
            String req = map.get("req");
            sendDeviceResponse(request, req);
        } else if (uri.startsWith("/ws_auth")) {
            sendTextResponse(request, response);
        } else if (uri.startsWith("/ws_media_count")) {//获取文件每种类型的数量
            String responseStr = WebTransferMediaCache.getStatusJson();
            sendTextResponse(request, responseStr);
        } else if (uri.startsWith("/ws_media_albums")) {
            // Photos are refreshed first because albumsCate is shared static state that the
            // refresh rebuilds.
            WebTransferMediaCache.refreshPhotos();
            String albumsCateReponseStr = new Gson().toJson(WebTransferMediaCache.albumsCate);
            sendTextResponse(request, albumsCateReponseStr);
        } else if (uri.startsWith("/ws_folder")) {//获取文件列表
            HashMap<String, String> map = WebTransferMediaCache.parseQuery(uri);
            if (map == null) {
                return;
            }
            // The listing is turned into JSON before its folder list is cleared; clearing first
            // would send an empty list.
            ModelWebShareFileData fileData = WebTransferMediaCache.listFolder(map.get("path"));
            String responseStr = new Gson().toJson(fileData);
            if (fileData.folder != null) {
                fileData.folder.clear();
            }
            sendTextResponse(request, responseStr);
        } else if (uri.startsWith("/ws_media_list")) {
            HashMap<String, String> map = WebTransferMediaCache.parseQuery(uri);
            if (map == null) {
                return;
            }
            String type = map.get("type");
            String str;
            if ("photo".equals(type)) {
                String albumId = map.get("album_id");
                // The album id is mapped to a path through albumPathById; a null list gives size 0
                // and serializes as null.
                ArrayList<ModelWebShareAlbumsCateData.AlbumsPicItem> list = WebTransferMediaCache.getAlbumPics(WebTransferMediaCache.albumPathById.get(albumId));
                int size = list != null ? list.size() : 0;
                for (int i = 0; i < size; i++) {
                    // Groups pages of 50 starting at 1: index 0 to 49 gets group 1, index 50 gets
                    // 2, and index 120 gets 3.
                    list.get(i).group = i / 50 + 1;
                }
                ModelWebShareCateListData modelWebShareCateListData = new ModelWebShareCateListData();
                modelWebShareCateListData.status = 0;
                modelWebShareCateListData.list = list;
                str = new Gson().toJson(modelWebShareCateListData);
            } else if ("video".equals(type)) {
                WebTransferMediaCache.refreshVideos();
                // status is set on the shared static object after its refresh, so every later
                // serialization of it also carries 0.
                WebTransferMediaCache.videoData.status = 0;
                str = new Gson().toJson(WebTransferMediaCache.videoData);
            } else if ("music".equals(type)) {
                WebTransferMediaCache.refreshMusic();
                WebTransferMediaCache.musicData.status = 0;
                str = new Gson().toJson(WebTransferMediaCache.musicData);
            } else {
                return;
            }
            sendTextResponse(request, str);
        } else if (uri.startsWith("/ws_thumbnail")) {
            HashMap<String, String> params = WebTransferMediaCache.parseQuery(uri);

            if (params != null) {
                int type;
                int w;
                int h;
                String filepath;
                String mType = params.get("type");

                if ("photo".equals(mType)) {
                    // Type codes 3 photo, 5 video and 4 music are the ones serveThumbnail switches
                    // on.
                    type = 3;
                    // Width and height are parsed only for photos, and a missing or non-numeric
                    // value throws NumberFormatException here even though the values are replaced
                    // below.
                    w = Integer.valueOf(params.get("width"));
                    h = Integer.valueOf(params.get("height"));
                    filepath = WebTransferMediaCache.findFilePath(mType, params.get("id"));
                } else if ("video".equals(mType)) {
                    type = 5;
                    filepath = WebTransferMediaCache.findFilePath(mType, params.get("id"));
                } else if ("music".equals(mType)) {
                    type = 4;
                    filepath = WebTransferMediaCache.findFilePath(mType, params.get("id"));
                } else {
                    return;
                }
                // 缩略图尺寸固定为 300x300，请求中的宽高不使用
                w = 300;
                h = 300;
                serveThumbnail(type, filepath, w, h);
            }
        }
    }

    private void serveThumbnail(int type, String filepath, int w, int h) {

        // The cache key depends only on the source path, so a thumbnail once saved is reused for
        // every later request for that path.
        String imgPath = ShareUtil.getCacheDir() + "/" + ShareUtil.md5(filepath);
        File imgFile = new File(imgPath);

        // A thumbnail is built and saved only when no cached file exists; otherwise the cached
        // JPEG is streamed directly.
        if (!imgFile.exists()) {
            Bitmap bitmap = null;
            if (3 == type) {
                bitmap = createPhotoThumbnail(filepath, w, h);
            } else if (5 == type) {
                bitmap = createVideoThumbnail(filepath, w, h);
            } else if (4 == type) {
                bitmap = createMusicThumbnail(filepath, w, h);
            }
            if (bitmap == null) {
                sendNotFound();
                return;
            } else {
                // If saving fails, a photo falls back to streaming the original file and other
                // types get 404. The failed save has already deleted its file, so the next request
                // tries again.
                if (!saveBitmapAsJpeg(imgPath, bitmap, 0)) {

                    if (3 == type) {
                        streamFile(filepath);
                        return;
                    }
                    sendNotFound();
                    return;
                }
            }
        }
        streamFile(imgPath);
    }

    private void streamFile(String path) {
        BufferedInputStream bis = null;
        PrintStream print = null;
        try {
            // Assumes the socket is still set; it is taken from the request without a null check.
            print = new PrintStream(request.getSocket().getOutputStream());
            File file = new File(path);
            // A missing file sends nothing, but the request is still closed after the finally
            // block.
            if (file.exists()) {
                bis = new BufferedInputStream(new FileInputStream(file), 1024 * 64);
                print.println("HTTP/1.1 200 OK");
                print.println("Content-Length:" + file.length());
                print.println("Content-Type:image/jpeg");
                // Thumbnails may be cached by clients for 900 seconds, unlike the no-cache text
                // responses.
                print.println("Cache-Control:max-age=900");
                print.println("Pragma:public");
                print.println("Expires:0");
                print.println();
                byte[] buffer = new byte[1024 * 4];
                int len = 0;
                // Unlike the download handler, this copy doesn't check RequestRouter.initialized
                // and always runs to end of file.
                while ((len = bis.read(buffer)) != -1) {
                    print.write(buffer, 0, len);
                    RequestRouter.lastActivityTime = System.currentTimeMillis();
                }
                print.flush();
                print.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (bis != null) {
                try {
                    bis.close();
                } catch (Exception e) {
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
        request.close();
    }

    private Bitmap createPhotoThumbnail(String filePath, int w, int h) {
        if (new File(filePath).exists()) {
            // Decodes scaled in CROP mode, then extractThumbnail trims to exactly w by h and
            // recycles the intermediate bitmap.
            Bitmap source = ImageUtils.decodeScaledBitmap(filePath, w, h, ImageUtils.ScaleMode.CROP);
            if (source != null) {
                return ThumbnailUtils.extractThumbnail(source, w, h, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
            }
        }
        return null;
    }

    private Bitmap createVideoThumbnail(String filePath, int w, int h) {
        if (new File(filePath).exists()) {
            // Takes a MINI_KIND frame from the video, then crops it to w by h; a null frame is
            // returned as is and leads to 404.
            Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(filePath, MediaStore.Video.Thumbnails.MINI_KIND);
            if (bitmap != null) {
                bitmap = ThumbnailUtils.extractThumbnail(bitmap, w, h, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
            }
            return bitmap;
        }
        return null;
    }

    private Bitmap createMusicThumbnail(String filePath, int w, int h) {
        if (new File(filePath).exists()) {
            // Uses the picture embedded in the audio file; a file with none returns null, so the
            // caller sends 404.
            Bitmap source = ThumbnailTask.loadEmbeddedPicture(filePath);
            if (source != null) {
                source = ThumbnailUtils.extractThumbnail(source, w, h, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
            }
            return source;
        }
        return null;
    }

    private void sendTextResponse(HttpRequestContext request, String response) {
        OutputStream outs = null;
        PrintStream print = null;
        try {
            // With no socket nothing is written, but the request is still closed below.
            Socket so = request.getSocket();
            if (so != null) {
                outs = so.getOutputStream();
                print = new PrintStream(outs);

                print.println("HTTP/1.1 200 OK");
                print.println("Content-Type:text/html");
                print.println("Cache-Control:no-cache");
                print.println("Pragma:no-cache");
                print.println("Expires:0");
                print.println();
                // No Content-Length is sent, so the client sees the end of the body when the
                // connection closes; the close calls below are what end the response.
                print.write(response.getBytes("UTF-8"));

                print.flush();
                print.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (outs != null) {
                try {
                    // Closing a socket's output stream also closes the socket.
                    outs.close();
                } catch (Exception e) {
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
        request.close();
    }

    private void sendDeviceResponse(HttpRequestContext request, String req) {
        JSONObject json = null;
        if ("info".equals(req)) {//获取设备信息
            long[] space = ShareUtil.getStorageSpace(ShareUtil.getStoragePath());
            HashMap<String, Object> map = new HashMap<String, Object>();
            map.put("appver", ShareUtil.getVersionName(FcShareApp.getInstance().getApplicationContext()));
            map.put("basepath", "");
            map.put("channel", ShareUtil.getMetaData(FcShareApp.getInstance().getApplicationContext(), "UMENG_CHANNEL"));

            map.put("id", AppState.clientInfo.clientId);
            map.put("language", "zh");
            map.put("model", DeviceInfo.getModel());
            map.put("name", AppState.clientInfo.nick);
            map.put("os", DeviceInfo.getModel() + " " + DeviceInfo.getOsVersion(FcShareApp.getInstance().getApplicationContext()));
            // Written as space[1] minus space[0], a semicolon, then space[1]; for space {30, 100}
            // this gives "70;100".
            map.put("rom", (space[1] - space[0]) + ";" + space[1]);
            map.put("type", "phone");

            json = new JSONObject();
            try {
                json.put("status", 0);
                json.put("info", new JSONObject(map));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if ("storage".equals(req)) {//获取存储路径
            // The storage root comes from settings and falls back to an empty string when unset.
            String rootPath = SettingsStore.getInstance().getString("rootPath", "");
            HashMap<String, Object> map = new HashMap<String, Object>();
            map.put("path", rootPath);
            map.put("name", "FeiNiao");
            map.put("type", "0");

            json = new JSONObject();
            try {
                json.put("status", 0);
                JSONObject jsonObj = new JSONObject(map);
                JSONArray arr = new JSONArray();
                arr.put(jsonObj);
                json.put("data", arr);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            // Any other req value sends nothing and leaves the request open.
            return;
        }
        // Both branches above assign json before reaching here, so it is non-null at this point.
        sendTextResponse(request, json.toString());
    }


    /**
     * 返回404.
     */
    public void sendNotFound() {
        OutputStream output = null;
        PrintStream print = null;
        try {
            output = request.getSocket().getOutputStream();
            print = new PrintStream(output);
            // Sends only the status line and the blank line that ends the headers, with no body,
            // then closes the request.
            print.println("HTTP/1.1 404 NotFound");
            print.println();
            print.flush();
            print.close();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (output != null) {
                try {
                    output.close();
                } catch (Exception e) {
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
        request.close();
    }

    /**
     * Compresses the bitmap to JPEG at quality 80 in memory, then writes the bytes to path and
     * reports whether all of that succeeded.
     */
    private boolean saveBitmapAsJpeg(String path, Bitmap bitmap, int options) {
        boolean ret = false;
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(path);
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            if (bitmap.compress(Bitmap.CompressFormat.JPEG, 80, os)) {
                fos.write(os.toByteArray());
                ret = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.flush();
                    fos.close();
                } catch (IOException e) {
                    // A failed flush or close counts as failure even if the write itself
                    // succeeded.
                    ret = false;
                    e.printStackTrace();
                }
            }
        }
        if (!ret) {
            // The file is removed on any failure, so a truncated JPEG is never taken as a cache
            // hit by the exists() check in serveThumbnail.
            new File(path).delete();
        }
        return ret;
    }
}
