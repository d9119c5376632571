package com.fc.share.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.content.FileProvider;
import android.support.v4.provider.DocumentFile;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;

import com.fc.share.FcShareApp;
import com.fc.share.data.AppState;
import com.fc.share.data.ProtocolConfig;
import com.fc.share.data.model.tagLoginInfor;
import com.fc.share.ui.activity.box.LockBoxStorage;
import com.fc.share.ui.model.ShareBase;
import com.fc.share.ui.model.TransferTask;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.Callable;

/**
 * Shared helpers: sizes and formatting, storage directories, heads, bitmaps, APK info, intents,
 * and the lock box file transform.
 */
public class ShareUtil {

    private static final String FILE_PROVIDER = "com.feiniaokc.fc.fileprovider";

    /** Sub folders of the storage root for file types 1 (files) to 6 (contacts). */
    private static final String[] SAVE_DIRS = {"files", "app", "photo", "music", "video", "contact"};

    /** Lock box files have their first bytes XOR-ed with this key; the transform is its own inverse. */
    private static final int BOX_HEAD_SIZE = 1024;
    private static final int BOX_KEY = 0x5A;

    private static final String ALPHANUMERIC = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
    private static final Random random = new Random();
    private static long lastClickTime;

    private static Context app() {
        return FcShareApp.getInstance().getApplicationContext();
    }

    // ---- screen and units ----

    public static int dpToPx(Context context, float dp) {
        return (int) (dp * getDensity(context) + 0.5f);
    }

    public static float getDensity(Context context) {
        return context.getResources().getDisplayMetrics().density;
    }

    /**
     * Reads the screen width and height into AppState.screenWidth and AppState.screenHeight.
     */
    public static void initStorage(Activity activity) {
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        AppState.screenWidth = metrics.widthPixels;
        AppState.screenHeight = metrics.heightPixels;
    }

    // ---- formatting ----

    /**
     * Uses binary units at 1024, 1048576 (1024²) and 1073741824 (1024³). For example, 1536 gives
     * "1.5KB" and 5242880 gives "5.00MB". String.format follows the default locale, so the decimal
     * separator may be a comma.
     */
    public static String formatSize(long size) {
        String sizeString;
        if (size < 1024) {
            sizeString = size + "B";
        } else if (size < 1048576) {
            sizeString = String.format("%.1f", (float) size / 1024F) + "KB";
        } else if (size < 1073741824) {
            sizeString = String.format("%.2f", (float) size / (1024F * 1024F)) + "MB";
        } else {
            sizeString = String.format("%.2f", (float) size / (1024F * 1024F * 1024F)) + "GB";
        }
        return sizeString;
    }

    /**
     * Formats a time given in seconds with the pattern, e.g. "yyyy-MM-dd".
     */
    public static String formatDate(long seconds, String pattern) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(seconds * 1000));
    }

    /**
     * Formats milliseconds as "mm:ss", or "h:mm:ss" from one hour on.
     */
    public static String formatDuration(long millis) {
        long seconds = millis / 1000;
        if (seconds >= 3600) {
            return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }

    /**
     * Lower-case hex MD5 of the UTF-8 text. Also used to name cache and temp files after a key.
     */
    public static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }

    public static String generateRandomString(int length) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) {
            sb.append(ALPHANUMERIC.charAt(random.nextInt(ALPHANUMERIC.length())));
        }
        return sb.toString();
    }

    /**
     * A string of the given number of random decimal digits.
     */
    public static String randomNumber(int digits) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < digits; i++) {
            sb.append(random.nextInt(10));
        }
        return sb.toString();
    }

    /**
     * Reversible, file-name and SSID safe form of a name (Base64 without padding, '/' as '-'; no
     * '_' or '.'). An 18-byte nick gives 24 characters.
     */
    public static String encodeName(String name) {
        return Base64.encodeToString(name.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP | Base64.NO_PADDING)
                .replace('/', '-');
    }

    /**
     * Reverse of encodeName; "" when the text cannot be decoded.
     */
    public static String decodeName(String text) {
        try {
            return new String(Base64.decode(text.replace('-', '/'), Base64.NO_WRAP | Base64.NO_PADDING),
                    StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * True while there is no backend session (user id and token), so a login must come first.
     */
    public static boolean isLoginRequired() {
        return TextUtils.isEmpty(AppState.userId) || TextUtils.isEmpty(AppState.token);
    }

    public static boolean isFastDoubleClick() {
        long now = System.currentTimeMillis();
        if (now - lastClickTime < 500) {
            return true;
        }
        lastClickTime = now;
        return false;
    }

    /**
     * Adds a finished receive (seconds taken, megabytes) to the home screen's totals
     * (ViewMainContent.updateTransferInfo). The room's own totals are counted by the transfers.
     */
    public static synchronized void recordSpeed(float seconds, float megabytes) {
        SettingsStore store = SettingsStore.getInstance();
        store.putFloat("transferAllSize", store.getFloat("transferAllSize", 0F) + megabytes);
        store.putFloat("transferAllTime", store.getFloat("transferAllTime", 0F) + seconds);
    }

    /**
     * Adds a finished send to the home screen's totals, as recordSpeed does for a receive.
     */
    public static void reportTransferSpeed(float seconds, float megabytes) {
        recordSpeed(seconds, megabytes);
    }

    // ---- paths and files ----

    /**
     * Last segment of a path or url; a trailing '/' is ignored.
     */
    public static String getFileName(String path) {
        return path == null ? "" : new File(path).getName();
    }

    public static String getParentPath(String path) {
        return new File(path).getParent();
    }

    /**
     * The name itself if free in dir, else "name(1).ext", "name(2).ext", ...
     */
    public static String getUniqueFileName(String dir, String name) {
        if (!new File(dir, name).exists()) {
            return name;
        }
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String ext = dot > 0 ? name.substring(dot) : "";
        for (int i = 1; ; i++) {
            String newName = base + "(" + i + ")" + ext;
            if (!new File(dir, newName).exists()) {
                return newName;
            }
        }
    }

    /**
     * Size of a file, or of everything under a directory; 0 for a missing path.
     */
    public static long getFileSize(File file) {
        if (file.isDirectory()) {
            long size = 0;
            File[] files = file.listFiles();
            if (files != null) {
                for (File f : files) {
                    size += getFileSize(f);
                }
            }
            return size;
        }
        return file.length();
    }

    public static long getFileSize(String path) {
        return TextUtils.isEmpty(path) ? 0 : getFileSize(new File(path));
    }

    /**
     * Deletes a file, or a directory with everything under it.
     */
    public static void deleteFile(File file) {
        File[] files = file.listFiles();
        if (files != null) {
            for (File f : files) {
                deleteFile(f);
            }
        }
        file.delete();
    }

    public static void deleteFile(String path) {
        if (!TextUtils.isEmpty(path)) {
            deleteFile(new File(path));
        }
    }

    /**
     * Sorts by name, ignoring case.
     */
    public static void sortFiles(List<? extends ShareBase> list) {
        Collections.sort(list, new Comparator<ShareBase>() {
            @Override
            public int compare(ShareBase a, ShareBase b) {
                return String.valueOf(a.name).compareToIgnoreCase(String.valueOf(b.name));
            }
        });
    }

    /**
     * Duration of an audio or video file in milliseconds; 0 when it cannot be read.
     */
    public static long getMediaDuration(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            return duration == null ? 0 : Long.parseLong(duration);
        } catch (Exception e) {
            return 0;
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // ---- storage directories ----

    private static String appDir(String name) {
        File dir = app().getExternalFilesDir(name);
        if (dir == null) {
            dir = new File(app().getFilesDir(), name);
            dir.mkdirs();
        }
        return dir.getPath();
    }

    /**
     * The root for received files: the "rootPath" setting, or the app's own SkyDrop folder while
     * none is set.
     */
    public static String getStoragePath() {
        String root = SettingsStore.getInstance().getString("rootPath", "");
        return TextUtils.isEmpty(root) ? appDir("SkyDrop") : root;
    }

    /**
     * Save folder for a file type (1 files, 2 apps, 3 pictures, 4 music, 5 videos, 6 contacts)
     * under the storage root, created when missing.
     */
    public static String getSaveDir(int type) {
        File dir = new File(getStoragePath(), SAVE_DIRS[type > 0 && type <= SAVE_DIRS.length ? type - 1 : 0]);
        dir.mkdirs();
        return dir.getPath();
    }

    /**
     * The app's data folder on external storage: head images and other pictures. Clearing the
     * cache empties it except for the current head.
     */
    public static String getSdcardPath() {
        return appDir("data");
    }

    /**
     * Thumbnails, partly received files and temp files.
     */
    public static String getCacheDir() {
        File dir = app().getExternalCacheDir();
        if (dir == null) {
            dir = app().getCacheDir();
        }
        dir.mkdirs();
        return dir.getPath();
    }

    public static String getInternalSdcardPath() {
        return Environment.getExternalStorageDirectory().getPath();
    }

    /**
     * Root folders of the mounted storage volumes, the primary one first.
     */
    public static String[] getStorageRoots() {
        List<String> roots = new ArrayList<String>();
        for (File dir : app().getExternalFilesDirs(null)) {
            if (dir != null) {
                String path = dir.getPath();
                int index = path.indexOf("/Android/");
                roots.add(index > 0 ? path.substring(0, index) : path);
            }
        }
        return roots.toArray(new String[0]);
    }

    /**
     * One entry per root: target is the path, fileName the label, finished marks the primary
     * (internal) storage.
     */
    public static List<TransferTask> getStorageList(Context context, String[] roots) {
        List<TransferTask> list = new ArrayList<TransferTask>();
        for (int i = 0; i < roots.length; i++) {
            TransferTask storage = new TransferTask();
            storage.target = roots[i];
            storage.finished = i == 0;
            storage.fileName = i == 0 ? "手机存储" : "SD卡";
            list.add(storage);
        }
        return list;
    }

    /**
     * The removable SD card, or null when there is none.
     */
    public static TransferTask getSdCardInfo(Context context) {
        for (TransferTask storage : getStorageList(context, getStorageRoots())) {
            if (!storage.finished) {
                return storage;
            }
        }
        return null;
    }

    /**
     * Free bytes on the volume holding path; a missing path is measured at its nearest existing
     * parent.
     */
    public static long getAvailableSpace(String path) {
        File file = new File(path);
        while (file != null && !file.exists()) {
            file = file.getParentFile();
        }
        return file == null ? 0 : file.getUsableSpace();
    }

    /**
     * {free bytes, total bytes} of the volume holding path.
     */
    public static long[] getStorageSpace(String path) {
        File file = new File(path);
        while (file != null && !file.exists()) {
            file = file.getParentFile();
        }
        return new long[]{getAvailableSpace(path), file == null ? 0 : file.getTotalSpace()};
    }

    // ---- heads ----

    /**
     * Built-in head i is named "hd" + i; custom heads are "c" plus two random characters. Head
     * names are 3 characters long, as the hotspot SSID "K<head>-<nick>" needs.
     */
    public static String getHeadName(int index) {
        return "hd" + index;
    }

    public static String createHeadName() {
        return "c" + generateRandomString(2);
    }

    public static boolean isCustomHead(String headName) {
        return headName != null && headName.startsWith("c");
    }

    /**
     * Index into ProtocolConfig.headIconIds; 0 for custom or unknown names.
     */
    public static int getHeadIndex(String headName) {
        if (headName != null && headName.startsWith("hd")) {
            try {
                int index = Integer.parseInt(headName.substring(2));
                if (index >= 0 && index < ProtocolConfig.headIconIds.length) {
                    return index;
                }
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        return 0;
    }

    /**
     * File name of a custom head in getSdcardPath().
     */
    public static String getHeadFileName(String headName) {
        return headName + ".png";
    }

    /**
     * Shows a custom head from its file, else the built-in icon for the name.
     */
    public static void loadHead(String headName, ImageView view) {
        Bitmap bitmap = null;
        if (isCustomHead(headName)) {
            bitmap = decodeSampledBitmap(getSdcardPath() + "/" + getHeadFileName(headName), 0, 0);
        }
        if (bitmap != null) {
            view.setImageBitmap(bitmap);
        } else {
            view.setImageResource(ProtocolConfig.headIconIds[getHeadIndex(headName)]);
        }
    }

    // ---- bitmaps ----

    private static int sampleSize(int width, int height, int reqWidth, int reqHeight) {
        int sample = 1;
        if (reqWidth > 0 && reqHeight > 0) {
            while (width / (sample * 2) >= reqWidth && height / (sample * 2) >= reqHeight) {
                sample *= 2;
            }
        }
        return sample;
    }

    /**
     * Decodes a picture file, sampled down to about reqWidth x reqHeight (0, 0: full size). Null
     * when the file is missing or not a picture.
     */
    public static Bitmap decodeSampledBitmap(String path, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        options.inSampleSize = sampleSize(options.outWidth, options.outHeight, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * {width, height} of the picture at uri; {0, 0} when it cannot be read.
     */
    public static int[] getImageSize(Uri uri) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        InputStream in = null;
        try {
            in = app().getContentResolver().openInputStream(uri);
            BitmapFactory.decodeStream(in, null, options);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeQuietly(in);
        }
        return new int[]{Math.max(options.outWidth, 0), Math.max(options.outHeight, 0)};
    }

    /**
     * Decodes the picture at uri, sampled so that its longer side is about maxSize (0: full size).
     */
    public static Bitmap decodeBitmap(Uri uri, int maxSize) {
        int[] size = getImageSize(uri);
        if (size[0] == 0) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize(size[0], size[1], maxSize, maxSize);
        InputStream in = null;
        try {
            in = app().getContentResolver().openInputStream(uri);
            return BitmapFactory.decodeStream(in, null, options);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            closeQuietly(in);
        }
    }

    /**
     * Scales the bitmap down so that its longer side is at most maxSize; a smaller one is returned
     * as it is.
     */
    public static Bitmap compressBitmap(Bitmap bitmap, long maxSize) {
        int longer = Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (longer <= maxSize) {
            return bitmap;
        }
        float scale = (float) maxSize / longer;
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
    }

    /**
     * JPEG bytes of the bitmap, which is recycled afterwards when asked.
     */
    public static byte[] bitmapToBytes(Bitmap bitmap, boolean recycle) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        if (recycle) {
            bitmap.recycle();
        }
        return out.toByteArray();
    }

    /**
     * Writes the bitmap to path; a quality of 0 or less means 100.
     */
    public static boolean saveBitmap(String path, Bitmap bitmap, Bitmap.CompressFormat format, int quality) {
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(path);
            return bitmap.compress(format, quality > 0 ? quality : 100, out);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            closeQuietly(out);
        }
    }

    // ---- lock box ----

    /**
     * Copies src to dst, sending the handler message "what" with arg1 = percent of total and obj
     * = label as bytes go by. The lock box transform itself is toggleEncryption, applied to the
     * copy afterwards.
     */
    public static boolean encryptFile(int what, String src, String dst, Handler handler, long total, long done,
            String label) {
        return copy(src, () -> new FileOutputStream(dst), false, what, handler, total, done, label);
    }

    /**
     * Like encryptFile, into a document of a granted tree, undoing the lock box transform on the
     * way (a document cannot be toggled in place).
     */
    public static boolean decryptToDocumentFile(Context context, int what, String src, DocumentFile target,
            Handler handler, long total, long done, String label) {
        if (target == null) {
            return false;
        }
        return copy(src, () -> context.getContentResolver().openOutputStream(target.getUri()), true, what, handler,
                total, done, label);
    }

    /**
     * Copies src into the stream that target opens, with the progress messages of encryptFile;
     * false when either side fails.
     */
    private static boolean copy(String src, Callable<OutputStream> target, boolean transform, int what,
            Handler handler, long total, long done, String label) {
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(src);
            out = target.call();
            write(in, out, transform, what, handler, total, done, label);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            closeQuietly(in);
            closeQuietly(out);
        }
    }

    private static void write(InputStream in, OutputStream out, boolean transform, int what, Handler handler,
            long total, long done, String label) throws Exception {
        byte[] buffer = new byte[64 * 1024];
        long copied = 0;
        int lastPercent = -1;
        int len;
        while ((len = in.read(buffer)) != -1) {
            if (transform) {
                for (int i = 0; i < len && copied + i < BOX_HEAD_SIZE; i++) {
                    buffer[i] ^= BOX_KEY;
                }
            }
            out.write(buffer, 0, len);
            copied += len;
            int percent = total > 0 ? (int) ((done + copied) * 100 / total) : 0;
            if (handler != null && percent != lastPercent) {
                lastPercent = percent;
                Message message = handler.obtainMessage(what, percent, 0, label);
                handler.sendMessage(message);
            }
        }
        out.flush();
    }

    /**
     * Applies the lock box transform to a file in place: the first bytes are XOR-ed, so a second
     * call restores the file. False when the file is missing, empty or cannot be written.
     */
    public static boolean toggleEncryption(String path) {
        File file = new File(path);
        if (!file.isFile() || file.length() == 0) {
            return false;
        }
        RandomAccessFile raf = null;
        try {
            raf = new RandomAccessFile(file, "rw");
            byte[] head = new byte[(int) Math.min(BOX_HEAD_SIZE, file.length())];
            raf.readFully(head);
            for (int i = 0; i < head.length; i++) {
                head[i] ^= BOX_KEY;
            }
            raf.seek(0);
            raf.write(head);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            closeQuietly(raf);
        }
    }

    /**
     * The document at a path relative to the granted tree, or null.
     */
    public static DocumentFile findDocumentFile(Context context, String relativePath, Uri treeUri) {
        DocumentFile file = DocumentFile.fromTreeUri(context, treeUri);
        if (!TextUtils.isEmpty(relativePath)) {
            for (String part : relativePath.split("/")) {
                if (file == null) {
                    break;
                }
                file = file.findFile(part);
            }
        }
        return file;
    }

    /**
     * Creates the missing folders of a relative file path in the granted tree.
     */
    public static void createDocumentDirs(Context context, String relativePath, Uri treeUri) {
        String parent = getParentPath(relativePath);
        DocumentFile dir = DocumentFile.fromTreeUri(context, treeUri);
        if (parent == null) {
            return;
        }
        for (String part : parent.split("/")) {
            if (dir == null) {
                return;
            }
            DocumentFile next = dir.findFile(part);
            dir = next != null ? next : dir.createDirectory(part);
        }
    }

    /**
     * Creates the file at a relative path in the granted tree; its folders must exist.
     */
    public static DocumentFile createDocumentFile(Context context, String relativePath, String mimeType,
            Uri treeUri) {
        DocumentFile dir = findDocumentFile(context, getParentPath(relativePath), treeUri);
        return dir == null ? null : dir.createFile(mimeType, getFileName(relativePath));
    }

    /**
     * The box PIN (its md5) from the "setting" preferences; "" while none is set.
     */
    public static String getBoxPassword() {
        return SettingsStore.getInstance().getString("boxPwd", "");
    }

    public static void saveBoxPwd(String md5Password) {
        SettingsStore.getInstance().putString("boxPwd", md5Password);
    }

    /**
     * Keeps PIN, question and answer as a hidden marker file in the lock box folder.
     */
    public static void saveBoxPwdProtect(String md5Password, String question, String answer) {
        String dir = LockBoxStorage.getLockBoxDir();
        if (!TextUtils.isEmpty(dir)) {
            FileUtil.writeFile(md5Password + "\n" + question + "\n" + answer, ".marker", dir);
        }
    }

    // ---- packages ----

    private static PackageInfo getArchiveInfo(Context context, String apkPath) {
        return context.getPackageManager().getPackageArchiveInfo(apkPath, 0);
    }

    /**
     * Package name inside an APK file; "" when it cannot be read.
     */
    public static String getApkPackageName(Context context, String apkPath) {
        PackageInfo info = getArchiveInfo(context, apkPath);
        return info == null ? "" : info.packageName;
    }

    /**
     * Version code inside an APK file; 0 when it cannot be read.
     */
    public static int getApkVersionCode(Context context, String apkPath) {
        PackageInfo info = getArchiveInfo(context, apkPath);
        return info == null ? 0 : info.versionCode;
    }

    public static String getApkLabel(Context context, String apkPath) {
        PackageInfo info = getArchiveInfo(context, apkPath);
        if (info == null || info.applicationInfo == null) {
            return "";
        }
        info.applicationInfo.sourceDir = apkPath;
        info.applicationInfo.publicSourceDir = apkPath;
        return info.applicationInfo.loadLabel(context.getPackageManager()).toString();
    }

    /**
     * Version code of an installed package; -1 when it is not installed.
     */
    public static int getInstalledVersionCode(Context context, String packageName) {
        try {
            return context.getPackageManager().getPackageInfo(packageName, 0).versionCode;
        } catch (Exception e) {
            return -1;
        }
    }

    public static boolean isAppInstalled(Context context, String packageName) {
        return !TextUtils.isEmpty(packageName) && getInstalledVersionCode(context, packageName) != -1;
    }

    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * A manifest meta-data value of the application; "" when absent.
     */
    public static String getMetaData(Context context, String key) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            Object value = metaData == null ? null : metaData.get(key);
            return value == null ? "" : value.toString();
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    private static tagLoginInfor.tagUpdate getUpdateInfo() {
        return AppState.loginInfo == null ? null : AppState.loginInfo.updateInfo;
    }

    /**
     * "8" when the backend offers no other version than the installed one, else the offered
     * version name.
     */
    public static String getVersionFlag(Context context) {
        tagLoginInfor.tagUpdate update = getUpdateInfo();
        if (update == null || TextUtils.isEmpty(update.apkUrl)
                || TextUtils.equals(update.versionName, getVersionName(context))) {
            return "8";
        }
        return update.versionName;
    }

    /**
     * Download address of the version the backend offers.
     */
    public static String getUpdateUrl(Context context) {
        tagLoginInfor.tagUpdate update = getUpdateInfo();
        return update == null ? "" : update.apkUrl;
    }

    // ---- intents ----

    /**
     * content:// uri of the file through the app's FileProvider; the intent gets read and write
     * grants for it.
     */
    public static Uri getFileUri(Intent intent, Context context, File file) {
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        return FileProvider.getUriForFile(context, FILE_PROVIDER, file);
    }

    public static void setDataAndType(Intent intent, Context context, File file, String mimeType) {
        intent.setDataAndType(getFileUri(intent, context, file), mimeType);
    }

    private static void view(Context context, String path, String mimeType) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        setDataAndType(intent, context, new File(path), mimeType);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            ToastUtil.getInstance().show("系统不支持打开该类型文件", 0);
        }
    }

    public static void installApk(Context context, String path) {
        view(context, path, "application/vnd.android.package-archive");
    }

    public static void playMusic(Context context, String path) {
        view(context, path, "audio/*");
    }

    public static void playVideo(Context context, String path) {
        view(context, path, "video/*");
    }

    public static void viewImage(Context context, String path) {
        view(context, path, "image/*");
    }

    /**
     * Opens a file with the app that handles the type its name's extension gives.
     */
    public static void openFile(Context context, String name, String path) {
        String mimeType = MimeTypeMap.getSingleton()
                .getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name).toLowerCase(Locale.US));
        view(context, path, mimeType == null ? "*/*" : mimeType);
    }

    public static void launchApp(Context context, String packageName) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    private static void openSettings(Context context, String action) {
        Intent intent = new Intent(action);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Wireless settings, where Wi-Fi and the hotspot are switched by hand.
     */
    public static void openWifiSettings(Context context) {
        openSettings(context, Settings.ACTION_WIRELESS_SETTINGS);
    }

    /**
     * Mobile network settings, where mobile data is switched off by hand.
     */
    public static void openMobileNetSettings(Context context) {
        openSettings(context, Settings.ACTION_DATA_ROAMING_SETTINGS);
    }

    public static void hideKeyboard(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static void showKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * First IPv4 address of this device that is not loopback, else "127.0.0.1".
     */
    public static String getLocalIp() {
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                    if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "127.0.0.1";
    }

    private static void closeQuietly(java.io.Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
