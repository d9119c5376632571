/*
 * Loads one thumbnail bitmap for a queued request and delivers it through a Handler or, when none
 * is given, through the executor's dispatch. run waits out an executor pause, then, while holding
 * the request's lock, looks in BitmapCache by cacheKey. On a miss it decodes from cachePath, then
 * from path, and in the default mode may fetch the file into cachePath over HTTP or from a peer
 * socket. Between steps, ensureValid throws LoadException when the guard reports it is collected
 * or the executor now resolves a different key for it, and run turns that into onLoadCancelled.
 * Failures while loading are posted to the callback as ImageLoadError values.
 */
package com.fc.share.data.image;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.AdaptiveIconDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;

import com.fc.share.FcShareApp;
import com.fc.share.data.model.ModelGetThumbnail;
import com.fc.share.util.ImageUtils;
import com.fc.share.util.Logger;
import com.fc.share.util.ShareUtil;
import com.google.gson.Gson;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

public final class ThumbnailTask implements Runnable {

    /**
     * May be null, in which case postResult hands callbacks to executor.dispatch instead of
     * posting them.
     */
    private Handler handler;

    private ThumbnailExecutor executor;

    private ThumbnailRequest request;
    /**
     * Used as the BitmapCache key and compared with executor.resolveKey(guard) to detect that the
     * guard has since been given another request. It must be non-null because equals is called on
     * it.
     */
    private String cacheKey;

    private ImageLoadListener callback;
    private ImageAware guard;
    private ImageRequest options;

    /**
     * Copies the request's key, guard, callback and options into fields that the loaders read
     * directly. The request itself is kept for its lock and for LoadSuccess.
     */
    public ThumbnailTask(ThumbnailExecutor executor, ThumbnailRequest request, Handler handler) {
        this.executor = executor;
        this.request = request;
        this.handler = handler;

        cacheKey = request.cacheKey;
        guard = request.guard;
        callback = request.callback;
        options = request.options;
    }

    public static Bitmap loadApkIcon(Context context, String path) {
        PackageManager pm = context.getPackageManager();
        // Parses the archive at path without installing it. A file that is not a readable package
        // gives null, and the method then returns null.
        PackageInfo pi = pm.getPackageArchiveInfo(path,
                PackageManager.GET_ACTIVITIES);
        if (pi != null) {
            ApplicationInfo appInfo = pi.applicationInfo;
            // Pointing both source paths at the archive lets loadIcon read the icon from that
            // file's resources.
            appInfo.sourceDir = path;
            appInfo.publicSourceDir = path;
            try {
                Drawable drawable = appInfo.loadIcon(pm);
                if (drawable != null) {
                    // Adaptive icons are not bitmap drawables, so they are drawn onto a new
                    // ARGB_8888 bitmap at their intrinsic size. Other drawables are cast, and any
                    // exception from either branch, including a failed cast, is caught and yields
                    // null.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && drawable instanceof AdaptiveIconDrawable) {
                        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(),
                                drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
                        Canvas canvas = new Canvas(bitmap);
                        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                        drawable.draw(canvas);
                        return bitmap;
                    }else{
                        return ((BitmapDrawable)drawable).getBitmap();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    // 5 = video, 4 = music, 2 = apk, anything else is decoded as a picture
    private Bitmap loadByType(String path) {
        Bitmap bitmap = null;

        // When both dimensions are positive, video and audio results are cropped to exactly width
        // by height, and the unscaled source is recycled because only the cropped copy is
        // returned. If either dimension is zero or less, the source is returned as decoded.
        if(options.type == 5) {

            bitmap = loadVideoFrame(path);
            if(bitmap == null) return null;
            if (options.width > 0 && options.height > 0){
                Bitmap resultBitmap = ImageUtils.scaleBitmap(bitmap, options.width, options.height, ImageUtils.ScaleMode.CROP);
                bitmap.recycle();
                return resultBitmap;
            }

        }else if (options.type == 4) {

            bitmap = loadEmbeddedPicture(path);

            if(bitmap == null) return null;

            if (options.width > 0 && options.height > 0){
                Bitmap resultBitmap = ImageUtils.scaleBitmap(bitmap, options.width, options.height, ImageUtils.ScaleMode.CROP);
                bitmap.recycle();
                return resultBitmap;
            }
        }else if(options.type == 2) {
            // Icons ignore the requested size and come back at whatever size loadApkIcon produced.
            bitmap = loadApkIcon(FcShareApp.getInstance().getApplicationContext(), path);
        } else {
            // Both dimensions positive selects a cropped thumbnail. Otherwise only the width is
            // used, for a sampled decode that keeps the aspect ratio.
            if (options.width > 0 && options.height > 0)
       bitmap = loadPicThumbnail(path, options.width, options.height);
            else {
    bitmap = loadPicScaled(path, options.width);
}
        }
        return bitmap;
    }

    // 加载图片
    private Bitmap loadPicScaled(String filePath, int reqWidth) {
        Bitmap result = null;
        try {
            BitmapFactory.Options optionsSize = new BitmapFactory.Options();
            // This first pass reads only the bounds and allocates no pixels, and outWidth then
            // drives the sample size.
            optionsSize.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(filePath, optionsSize);
            // 得到图片大小
            int width = optionsSize.outWidth;
            // Integer division picks the sample size: a 1000 px wide image with reqWidth 300 gives
            // 1000 / 300 = 3. A reqWidth of zero or less, or an image no wider than it, decodes at
            // full size.
            if (width > reqWidth && reqWidth > 0) {
                int wrr = width / reqWidth;
                optionsSize.inSampleSize = wrr;
            }
            optionsSize.inJustDecodeBounds = false;
            optionsSize.inPreferredConfig = Bitmap.Config.ARGB_8888;
            // Returns null when the file cannot be decoded, and a caught exception also leaves
            // null.
            result = BitmapFactory.decodeFile(filePath, optionsSize);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    private Bitmap loadPicThumbnail(String filePath, int width, int height) {
        Logger.logDebug("tag", "getPicThumbnail() filePath==" + filePath);
        Bitmap bitmap = null;
        // scaleBitmap crops the decoded bitmap to exactly width by height, then the decoded bitmap
        // is recycled so only the cropped copy leaves the method. A null decode returns null.
        Bitmap b = ImageUtils.decodeScaledBitmap(filePath, width, height, ImageUtils.ScaleMode.CROP);
        if (b != null) {
            bitmap = ImageUtils.scaleBitmap(b, width, height, ImageUtils.ScaleMode.CROP);
            b.recycle();
        }
        return bitmap;
    }

    private void notifyError(final ImageLoadError.ErrorType errorType, final Throwable error) {
        // Nothing is reported when the thread was interrupted or the guard was collected or
        // rebound. isInterrupted clears the thread's interrupt flag as a side effect.
        if (isInterrupted() || isStopped()) {
            return;
        }
        postResult(new Runnable() {
            @Override
            public void run() {
                // Runs on the handler's thread, or through executor.dispatch when the handler is
                // null.
                callback.onLoadFailed(options, guard.getWrappedView(), new ImageLoadError(errorType, error));
            }
        }, handler, executor);
    }

    static void postResult(Runnable runnable, Handler handler, ThumbnailExecutor executor) {
        if (handler == null) {
            executor.dispatch(runnable);
        } else {
            handler.post(runnable);
        }
    }

    /**
     * This path never fetches remotely. It reads lock box files: each decode sits between two
     * ShareUtil.toggleEncryption calls, which decrypt the file in place and encrypt it again.
     */
    private Bitmap loadLocalThumb() throws LoadException {
        File file = null;
        String filePath = null;
        Bitmap bitmap = null;
        try {
            // The thumbnail at cachePath is tried first, and a missing or zero-length file skips
            // straight to the original at path.
            if (!TextUtils.isEmpty(options.cachePath)) {
                file = new File(options.cachePath);
                if (file.exists()) {
                    if (file.length() > 0) {
                        filePath = options.cachePath;
                        // Checked before each decode, so a task whose guard is collected or
                        // rebound throws LoadException instead of decoding.
                        ensureValid();
                        if (options.width > 0 && options.height > 0) {
                            // The decode runs only when the first toggle returns true. The finally
                            // block makes the second toggle run even if decoding throws, and its
                            // result is not checked.
                            if (ShareUtil.toggleEncryption(filePath)) {
                                try {
                                    bitmap = loadPicThumbnail(filePath, options.width, options.height);
                                } finally {
                                    if (ShareUtil.toggleEncryption(filePath)) {
                                    }
                                }
                            }
                        } else {
                            if (ShareUtil.toggleEncryption(filePath)) {
                                try {
                                    bitmap = loadPicScaled(filePath, options.width);
                                } finally {
                                    if (ShareUtil.toggleEncryption(filePath)) {
                                    }
                                }
                            }
                        }
                        if (bitmap != null) {
                            Logger.logDebug("tag","get pic from thumbFolderPath");
                        }
                    }
                }
            }

            //then get from local file
            if (bitmap == null) {
                if (!TextUtils.isEmpty(options.path)) {
                    file = new File(options.path);
                    if (file.exists()) {
                        if (file.length() > 0) {
                            filePath = options.path;
                            ensureValid();
                            // The whole typed load (video, audio, APK or picture) runs between the
                            // two toggles.
                            if (ShareUtil.toggleEncryption(filePath)) {
                                try {
                                    bitmap = loadByType(filePath);
                                } finally {
                                    if (ShareUtil.toggleEncryption(filePath)) {
                                    }
                                }
                            }
                            if (bitmap != null) {
                                Logger.logDebug("tag","get pic from fileFolderPath");
                            }
                        }
                    }
                }
            }
            return bitmap;
        } catch (IllegalStateException e) {
            // An IllegalStateException is reported as NETWORK_DENIED with no cause attached.
            notifyError(ImageLoadError.ErrorType.NETWORK_DENIED, null);
        } catch (LoadException e) {
            // LoadException is rethrown so run() stops without caching or posting success, and
            // run() reports the cancellation.
            throw e;
        } catch (OutOfMemoryError e) {
            notifyError(ImageLoadError.ErrorType.OUT_OF_MEMORY, e);
        } catch (Throwable e) {
            // nothing in this block declares IOException, so it is told apart here
            if (e instanceof IOException) {
                notifyError(ImageLoadError.ErrorType.IO_ERROR, e);
            } else {
                notifyError(ImageLoadError.ErrorType.UNKNOWN, e);
            }
        }
        // After an error has been posted, the method returns whatever bitmap holds, and run
        // returns early without caching when that is null.
        return bitmap;
    }

    // 多媒体内嵌图片
    public static Bitmap loadEmbeddedPicture(String filePath) {
        // The retriever is released in the finally block whether or not the file opened. A file
        // with no embedded picture, or one that cannot be read, gives null.
        MediaMetadataRetriever media = new MediaMetadataRetriever();
        byte[] data = null;
        Bitmap bitmap = null;
        try {
            media.setDataSource(filePath);
            data = media.getEmbeddedPicture();
            if (data != null && data.length > 0) {
                bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            try {
                media.release();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return bitmap;
    }

    // 加载视频
    public static Bitmap loadVideoFrame(String pathName) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();

        try {
            // With no argument, getFrameAtTime lets the retriever pick the frame. The finally
            // block still releases the retriever after the return value is computed.
            retriever.setDataSource(pathName);
            Bitmap bc = retriever.getFrameAtTime(); //获取当前帧图片
            return bc;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                retriever.release(); //释放
            } catch (Exception ex) {
            }
        }
        return null;
    }

    private void ensureValid() throws LoadException {
        // Cancellation is checked before the key comparison, and both throw the same
        // LoadException, so callers cannot tell them apart.
        checkCancelled();
        checkSourceChanged();
    }

    private void checkCancelled() throws LoadException {
        if (isGuardBlocked()) {
            throw new LoadException();
        }
    }

    private boolean isGuardBlocked() {
        if (guard.isCollected()) {

            return true;
        }
        return false;
    }

    private void checkSourceChanged() throws LoadException {
        if (isSourceChanged()) {
            throw new LoadException();
        }
    }

    private boolean isSourceChanged() {
        // resolveKey gives the key the executor currently holds for this guard. A null or
        // different key means the guard now belongs to another load and this result must not be
        // shown.
        String actualKey = executor.resolveKey(guard);
        if (!cacheKey.equals(actualKey)) {
            return true;
        }
        return false;
    }

    // blocks while the executor is paused; true means the task should stop
    private boolean waitIfPaused() {
        // The flag is read again under pauseLock so the task does not wait when the pause was
        // lifted after the first read.
        AtomicBoolean paused = executor.pausedFlag();
        if (paused.get()) {
            synchronized (executor.pauseLock()) {
                if (paused.get()) {
                    try {
                        // Returns once pauseLock is notified or the thread is interrupted. An
                        // interrupt ends the task, and throwing InterruptedException has already
                        // cleared the interrupt flag.
                        executor.pauseLock().wait();
                    } catch (InterruptedException e) {
                        return true;
                    }
                }
            }
        }

        // Also returns true when the guard was collected or rebound, whether or not the task
        // waited, so run exits before taking the lock.
        return isStopped();
    }

    private boolean isAborted() {
        return false;
    }

    /**
     * Sources are tried in order: the thumbnail file, then the original file, then a remote fetch
     * chosen by sourceType. Type 1 never fetches, 2 downloads over HTTP, and 3 asks the peer over
     * a socket unless thumbNotReq is set.
     */
    private Bitmap loadDefault() throws LoadException {
        File file = null;
        String filePath = null;
        Bitmap bitmap = null;
        try {
            //local first
            if (!TextUtils.isEmpty(options.cachePath)) {
                file = new File(options.cachePath);
                if (file.exists()) {
                    if (file.length() > 0) {
                        filePath = options.cachePath;
                        ensureValid();
                        if (options.width > 0 && options.height > 0) {
                            bitmap = loadPicThumbnail(filePath, options.width, options.height);
                        } else {
                            bitmap = loadPicScaled(filePath, options.width);
                        }
                    }
                }
            }

            //then get from local file
            if (bitmap == null) {
                if (!TextUtils.isEmpty(options.path)) {
                    file = new File(options.path);
                    if (file.exists()) {
                        if (file.length() > 0) {
                            filePath = options.path;
                            ensureValid();
                            bitmap = loadByType(filePath);
                        }
                    }
                }
            }
            // sourceType only matters when neither local file yields a bitmap. Type 1 ends here
            // with null and no error posted. A type other than 1, 2 or 3 skips the fetch but still
            // tries to read cachePath below.
            if (bitmap == null) {
                //local not exist
                if (options.sourceType == 1) {

                } else {
                    //request from friends
                    if (options.sourceType == 2)
                        downloadToFile();
                    else if (options.sourceType == 3) {
                        // With thumbNotReq set, the method returns null without posting an error,
                        // so run ends with no callback.
                        if(options.thumbNotReq){
                            Logger.logError("tag","opt.notReq==true");
                            return null;
                        }
                        //创建客户端Socket，确定连接到机器和端口
                        Logger.logDebug("tag","req pic from friends uri==" + options.url);
                        fetchFromSocket();
                    }

                    // Both fetches write to cachePath, so the result is read back from that
                    // file. An empty or missing file leaves the bitmap null.
                    file = new File(options.cachePath);
                    boolean exists = file.exists();
                    if (exists && file.length() > 0) {
                        filePath = options.cachePath;
                        // Checked again because a fetch can take seconds, during which the guard
                        // may have been rebound.
                        ensureValid();
                        if (options.width > 0 && options.height > 0) {
                            bitmap = loadPicThumbnail(filePath, options.width, options.height);
                        } else {
                            bitmap = loadPicScaled(filePath, options.width);
                        }
                    }

                    // DECODING_ERROR is posted whenever a remote path ends without a usable
                    // bitmap: no file after the fetch, a failed decode or a zero-sized result.
                    if (bitmap != null && bitmap.getWidth() > 0 && bitmap.getHeight() > 0) {
                    } else {
                        notifyError(ImageLoadError.ErrorType.DECODING_ERROR, null);
                    }
                }
            }

            return bitmap;
        } catch (IllegalStateException e) {
            notifyError(ImageLoadError.ErrorType.NETWORK_DENIED, null);
        } catch (LoadException e) {
            throw e;
        } catch (IOException e) {
            // An IOException from either fetch, including a socket read timeout, is reported as
            // IO_ERROR with its cause.
            notifyError(ImageLoadError.ErrorType.IO_ERROR, e);
        } catch (OutOfMemoryError e) {
            notifyError(ImageLoadError.ErrorType.OUT_OF_MEMORY, e);
        } catch (Throwable e) {
            notifyError(ImageLoadError.ErrorType.UNKNOWN, e);
        }
        return bitmap;
    }

    /**
     * The response is written to cachePath. FileOutputStream truncates any existing content,
     * and createNewFile does nothing when the file exists.
     */
    private void downloadToFile() throws IOException {
        // A null cachePath throws NullPointerException here, before any connection, and
        // loadDefault reports it as UNKNOWN.
        File file = new File(options.cachePath);
        HttpURLConnection urlConnection = null;
        InputStream inputStream = null;
        OutputStream out = null;
        boolean completed = false;
        try {
            URL url = new URL(options.url);
            urlConnection = (HttpURLConnection) url.openConnection();
            // An HTTP status of 400 or above makes getInputStream throw, so no file is created for
            // it.
            inputStream = urlConnection.getInputStream();
            file.createNewFile();
            out = new FileOutputStream(file);
            byte[] buffer = new byte[2048];
            int length = 0;
            // Copies in 2048-byte chunks until read returns -1 at the end of the stream.
            while (length != -1) {
                length = inputStream.read(buffer);
                if (length != -1) {
                    out.write(buffer, 0, length);
                }

            }
            out.flush();
            out.close();
            completed = true;
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
            // A partial file is removed only when the output file had been opened and the transfer
            // then failed, so the decode in loadDefault never reads a truncated download left by
            // this call.
            if (!completed && out != null) {
                file.delete();
            }
        }
    }

    private void fetchFromSocket() throws IOException {
        Socket socket = null;
        BufferedOutputStream bufferedOutputStream = null;
        InputStream inputStream = null;
        FileOutputStream fileOutputStream = null;
        boolean completed = false;

        try {
            // 文件用来接收输出
            File file = new File(options.cachePath);
            // 创建Socket

            socket = new Socket(options.serverIp, 2828);
            bufferedOutputStream = new BufferedOutputStream(socket.getOutputStream());

            inputStream = socket.getInputStream();

            int len;
            // 8 * 1000 ms means a peer that stays silent for 8 seconds makes read throw
            // SocketTimeoutException, which is an IOException.
            socket.setSoTimeout(8 * 1000);

            ModelGetThumbnail modelGetThumbnail = new ModelGetThumbnail();
            modelGetThumbnail.type = options.type;
            modelGetThumbnail.url = options.url;

            Gson gson = new Gson();
            // The request is the JSON of type and url, sent as UTF-8 with no length prefix or
            // terminator. The output side stays open while reading, so the peer must find the end
            // of the request itself.
            String content = gson.toJson(modelGetThumbnail);
            byte[] bodyBytes = content.getBytes("utf-8");
            bufferedOutputStream.write(bodyBytes, 0, bodyBytes.length);
            bufferedOutputStream.flush();

            fileOutputStream = new FileOutputStream(file);
            byte[] buffer = new byte[2048];
            // The reply is read until the peer closes its side, and everything received becomes
            // the file at cachePath.
            while ((len = inputStream.read(buffer)) != -1) {
                fileOutputStream.write(buffer, 0, len);
            }
            // An empty reply deletes the file, so loadDefault finds no file and posts
            // DECODING_ERROR.
            if (ShareUtil.getFileSize(file) == 0) {
                if(file.exists()){
                    file.delete();
                }
            }
            completed = true;
        } finally {
            if(inputStream != null){
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if(bufferedOutputStream != null){
                try {
                    bufferedOutputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if(fileOutputStream != null){
                try {
                    fileOutputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // A failure after the output file was opened deletes what was written. A failure
                // before that leaves cachePath untouched by this method.
                if (!completed) {
                    new File(options.cachePath).delete();
                }
            }
            if(socket != null){
                try {
                    socket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

    }

    private void notifyFailure() {
        // Posts nothing once the thread is interrupted, and the check clears the interrupt flag.
        // Unlike notifyError, it does not skip when the guard was collected or rebound.
        if (isInterrupted()) {
            return;
        }
        postResult(new Runnable() {
            @Override
            public void run() {
                callback.onLoadCancelled(options, guard.getWrappedView());
            }
        }, handler, executor);
    }

    /**
     * A checked exception with no data, thrown only to unwind a load whose result should no longer
     * be delivered. run catches it.
     */
    class LoadException extends Exception {
    }

    private boolean isStopped() {
        // True in exactly the cases where ensureValid would throw, returned as a value for callers
        // that stop without an exception.
        return isGuardBlocked() || isSourceChanged();
    }

    private void throwIfInterrupted() throws LoadException {
        if (isInterrupted()) {
            throw new LoadException();
        }
    }

    private boolean isInterrupted() {
        // Thread.interrupted both reads and clears the flag, so only the first check after an
        // interrupt sees it.
        if (Thread.interrupted()) {
            return true;
        }
        return false;
    }

    public String getFilePath() {
        // Returns cachePath when it is set, otherwise the empty string, never null.
        if (!TextUtils.isEmpty(options.cachePath)) {
            return options.cachePath;
        }
        return "";
    }

    @Override
    public void run() {
        // A pause that ends in an interrupt, or a guard that went stale while queued, ends the
        // task before any lock is taken and without a callback.
        if (waitIfPaused()) {
            return;
        }
        if (isAborted()) {
            return;
        }

        // The lock is held across cache lookup, load and cache put. Another task using the same
        // lock object waits, then finds the bitmap in the cache instead of loading it again.
        ReentrantLock lock = request.lock;
        lock.lock();
        Bitmap bmp;
        try {
            ensureValid();

            bmp = BitmapCache.getInstance().get(cacheKey);

            // A recycled cached bitmap is treated as a miss, loaded again and put under the same
            // key.
            if (bmp == null  || bmp.isRecycled()) {
                if (options.localFirst) {
                    bmp = loadLocalThumb();
                } else {
                    bmp = loadDefault();
                }
                // A null result returns with no callback from here, since the loader has already
                // posted any error. The finally block still releases the lock.
                if (bmp == null) {
                    return;
                }

                // Re-checked after the load so that a bitmap for a guard that went stale while
                // decoding is neither cached nor delivered.
                ensureValid();
                throwIfInterrupted();

                if (bmp != null) {
                    // cache in memory
                        BitmapCache.getInstance().put(bmp, cacheKey);
                }
            }

            // Runs for cache hits too, so a hit for a rebound guard ends in onLoadCancelled rather
            // than success.
            ensureValid();
            throwIfInterrupted();
        } catch (LoadException e) {
            // Every LoadException, whether from staleness or interruption, is reported as
            // onLoadCancelled.
            notifyFailure();
            return;
        } finally {
            lock.unlock();
        }

        // Success is posted after the lock is released, through the same handler-or-executor route
        // as errors.
        LoadSuccess ls = new LoadSuccess(bmp, request, executor);
        postResult(ls, handler, executor);
    }
}
