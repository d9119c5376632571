/*
 * Builds and caches the phone's photo, video and music lists from the MediaStore and serves them
 * to the web share, along with folder listings under a configured root. refreshPhotos,
 * refreshVideos and refreshMusic each rebuild one set of static collections. findFilePath and
 * getAlbumPics then read those collections by id or directory, so a refresh must run before those
 * lookups. getStatusJson counts the same media lazily, using a photoCount of -1 as a
 * not-yet-counted marker that resetCache restores. The cache methods synchronize on the class,
 * while parseQuery, listFolder and the root checks keep no state.
 */
package com.fc.share.ui.activity.webtransfer;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.fc.share.FcShareApp;
import com.fc.share.data.model.ModelWebShareAlbumsCateData;
import com.fc.share.data.model.ModelWebShareFileData;
import com.fc.share.data.model.ModelWebShareMusicData;
import com.fc.share.data.model.ModelWebShareVideoData;
import com.fc.share.ui.activity.choicefile.FileCategory;
import com.fc.share.util.Logger;
import com.fc.share.util.SettingsStore;
import com.fc.share.util.ShareUtil;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class WebTransferMediaCache {

    /**
     * Columns read by refreshPhotos; DATE_TAKEN also drives the sort order, and
     * BUCKET_DISPLAY_NAME becomes the album label.
     */
    public static final String[] PHOTO_PROJECTION = new String[]{
            MediaStore.Images.Media._ID,
            MediaStore.Images.Media.DISPLAY_NAME,
            MediaStore.Images.Media.DATE_TAKEN,
            MediaStore.Images.Media.DATA,
            MediaStore.Images.Media.ORIENTATION,
            MediaStore.Images.Media.MIME_TYPE,
            MediaStore.Images.ImageColumns.BUCKET_ID,
            MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME,
            MediaStore.Images.Media.SIZE,
    };

    /**
     * Columns read by refreshVideos; DURATION feeds the one-second minimum that drops short clips.
     */
    public static final String[] VIDEO_PROJECTION = new String[]{
            MediaStore.Video.Media._ID,
            MediaStore.Video.Media.DISPLAY_NAME,
            MediaStore.Video.Media.DATE_ADDED,
            MediaStore.Video.Media.DATA,
            MediaStore.Video.Media.SIZE,
            MediaStore.Video.Media.MINI_THUMB_MAGIC,
            MediaStore.Video.Media.DURATION,
            MediaStore.Video.Media.BUCKET_DISPLAY_NAME,
    };
    /**
     * Columns read by refreshMusic; ARTIST values of "<unknown>" are replaced with a fixed label.
     */
    public static final String[] MUSIC_PROJECTION = new String[]{
            MediaStore.Audio.Media._ID,
            MediaStore.Audio.Media.DISPLAY_NAME,
            MediaStore.Audio.Media.TITLE,
            MediaStore.Audio.Media.DATA,
            MediaStore.Audio.Media.SIZE,
            MediaStore.Audio.Media.ARTIST,
            MediaStore.Audio.Media.DATE_ADDED,
            MediaStore.Audio.Media.DURATION,
    };

    /**
     * Below zero means not counted yet: getStatusJson runs the three count methods only while this
     * is negative, and resetCache sets it back to -1 to force a recount.
     */
    public static int photoCount = -1;
    /**
     * Meaningful only after getStatusJson has counted; it is zeroed before each recount so new
     * totals never add onto old ones.
     */
    public static int videoCount = 0;
    public static int musicCount = 0;

    /**
     * Maps each album's random id to its directory path; refreshPhotos fills it together with
     * picsByAlbum, so both always hold the same directories.
     */
    public static HashMap<String, String> albumPathById;
    /**
     * Album list for the web share; when a camera folder exists it sits at index 0.
     */
    public static ModelWebShareAlbumsCateData albumsCate;
    /**
     * Photos per album, keyed by directory path (the same value as each album's path field); each
     * list keeps the newest-taken-first order of the query.
     */
    public static HashMap<String, ArrayList<ModelWebShareAlbumsCateData.AlbumsPicItem>> picsByAlbum;
    /**
     * Result of the last refreshVideos; null until the first refresh.
     */
    public static ModelWebShareVideoData videoData;
    /**
     * Result of the last refreshMusic; null until the first refresh.
     */
    public static ModelWebShareMusicData musicData;

    /**
     * Ids are MediaStore _ID values as decimal strings, so findFilePath("video", "42") returns the
     * path of the video whose _ID was 42. Returns "" when the type is not photo, video or music,
     * or when no item has the id. The matching refresh must have run first.
     */
    public static synchronized String findFilePath(String type, String id) {
        String result = "";

        if (type.equals("photo")) {
            // Photos are not indexed by id, so every album list is scanned; the cost grows with
            // the total number of photos.
            Iterator albumIterator = picsByAlbum.entrySet().iterator();
            while (albumIterator.hasNext()) {
                Map.Entry albumEntry = (Map.Entry) albumIterator.next();
                ArrayList<ModelWebShareAlbumsCateData.AlbumsPicItem> albums = (ArrayList<ModelWebShareAlbumsCateData.AlbumsPicItem>) albumEntry.getValue();
                for (ModelWebShareAlbumsCateData.AlbumsPicItem item : albums) {
                    if (item.id.equals(id)) {
                        // Each photo is placed in exactly one album, so the first match is the
                        // only one.
                        return item.filepath;
                    }
                }
            }
        } else if (type.equals("video")) {
            for (ModelWebShareVideoData.WebShareVideoItem item : videoData.list) {
                if (item.id.equals(id)) {
                    result = item.filepath;
                    break;
                }
            }
        } else if (type.equals("music")) {
            for (ModelWebShareMusicData.WebShareMusicItem item : musicData.list) {
                if (item.id.equals(id)) {
                    result = item.filepath;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * The key is the directory path, not the album's random id, so an id has to be translated
     * through albumPathById first. Returns null for an unknown directory.
     */
    public synchronized static ArrayList<ModelWebShareAlbumsCateData.AlbumsPicItem> getAlbumPics(String dirPath) {
        return picsByAlbum.get(dirPath);
    }

    /**
     * Clears the photo collections in place rather than replacing them, so code holding those map
     * or list references sees them emptied. The video and music lists are left untouched.
     */
    public static synchronized void resetCache() {
        photoCount = -1;
        videoCount = 0;
        musicCount = 0;
        if (albumsCate != null && albumsCate.albums != null) {
            albumsCate.albums.clear();
        }
        if (picsByAlbum != null) {
            picsByAlbum.clear();
        }
        if (albumPathById != null) {
            albumPathById.clear();
        }
    }

    /**
     * Builds {"status":0,"info":{"app":0,"doc":0,"video":v,"music":m,"photo":p}}; app and doc are
     * always 0.
     */
    public static synchronized String getStatusJson() {
        // Counting queries the MediaStore three times, so it happens once and the totals are
        // reused until resetCache.
        if (photoCount < 0) {
            // photoCount must be zeroed here because countPhotos increments from its current
            // value; leaving it at -1 would make the photo total one too low.
            photoCount = 0;
            videoCount = 0;
            musicCount = 0;
            countPhotos();
            countVideos();
            countMusic();
        }

        JSONObject result = new JSONObject();
        JSONObject infoObj = new JSONObject();
        try {

            result.put("status", 0);

            infoObj.put("app", 0);
            infoObj.put("doc", 0);
            infoObj.put("video", videoCount);
            infoObj.put("music", musicCount);
            infoObj.put("photo", photoCount);
            result.put("info", infoObj);

        } catch (JSONException e) {
            // On a JSONException the partly filled object is still returned as a string.
            e.printStackTrace();
        }
        return result.toString();
    }


    /**
     * Splits the text after the first "?" on "&", then each piece on "=", with no URL decoding. A
     * pair is kept only when it splits into exactly two parts, so "/a?x=1&y&z=2=3" gives {x=1}.
     * "k=" splits into one part and is dropped. A repeated key keeps its last value.
     */
    public static HashMap<String, String> parseQuery(String urlPath) {
        HashMap<String, String> result = new HashMap<>();
        if (TextUtils.isEmpty(urlPath)) return result;
        // A path without "?" yields an empty map.
        int pos = urlPath.indexOf("?");
        if (pos > -1) {
            String queryStr = urlPath.substring(pos + 1);
            if (!TextUtils.isEmpty(queryStr)) {
                String[] querys = queryStr.split("&");
                if (querys != null) {
                    for (String queryStrX : querys) {
                        if (!TextUtils.isEmpty(queryStrX) && queryStrX.contains("=")) {
                            String[] queryValues = queryStrX.split("=");
                            if (queryValues != null && queryValues.length == 2) {
                                result.put(queryValues[0], queryValues[1]);
                            }
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * status 0 means listed; status 1 means the path is outside the root or does not exist.
     * Subfolders go to containers and files go to items.
     */
    public static ModelWebShareFileData listFolder(String currentPath) {
        ModelWebShareFileData result = new ModelWebShareFileData();
        result.status = 0;
        result.path = "";
        result.folder = new ModelWebShareFileData.FileData();
        boolean foundRoot = false;

        // An empty path stands for the configured root itself. That case skips the containment
        // check and leaves the folder's id, name and path blank.
        if (TextUtils.isEmpty(currentPath)) {
            currentPath = SettingsStore.getInstance().getString("rootPath", "");
            foundRoot = true;
        }

        result.path = currentPath;

        File currFile = new File(result.path);

        // Any explicit path must resolve to the root or below it after canonicalising. A path that
        // uses ".." to climb out of the root is refused with status 1 before anything is listed.
        if (!foundRoot) {
            String rootPath = SettingsStore.getInstance().getString("rootPath", "");
            if (!isInsideRoot(new File(rootPath), currFile)) {
                result.status = 1;
                return result;
            }
        }

        if (currFile.exists()) {
            // Two passes split the entries into directories and files, each skipping hidden
            // entries. listFiles returns null for a plain file or on an I/O error, so listing a
            // file gives status 0 with empty lists.
            FileFilter filter = new FileFilter() {
                @Override
                public boolean accept(File file) {
                    return !file.isHidden() && !file.isFile();
                }
            };
            File[] fileArray1 = currFile.listFiles(filter);
            filter = new FileFilter() {
                @Override
                public boolean accept(File file) {
                    return !file.isHidden() && !file.isDirectory();
                }
            };
            File[] fileArray2 = currFile.listFiles(filter);


            result.folder.has_thumbnail = 0;
            if (foundRoot) {
                result.folder.filepath = "";
                result.folder.id = "";
                result.folder.name = "";
            } else {
                result.folder.filepath = currentPath;
                result.folder.id = result.path;
                result.folder.name = currFile.getName();
            }
            result.folder.containers = new ArrayList<>();
            result.folder.items = new ArrayList<>();

            if (fileArray1 != null && fileArray1.length > 0) {
                for (File fX1 : fileArray1) {
                    ModelWebShareFileData.FolderItem folderX = new ModelWebShareFileData.FolderItem();
                    folderX.filepath = fX1.getPath();
                    folderX.has_thumbnail = 0;
                    // A folder's id is its full path, which listFolder accepts directly for the
                    // next level down.
                    folderX.id = folderX.filepath;
                    folderX.name = fX1.getName();
                    result.folder.containers.add(folderX);
                }
            }
            if (fileArray2 != null && fileArray2.length > 0) {
                for (File fX2 : fileArray2) {
                    ModelWebShareFileData.SingleFileItem fileX = new ModelWebShareFileData.SingleFileItem();
                    fileX.filepath = fX2.getPath();
                    // Non-hidden files only; the id below is also the full path.
                    fileX.filesize = ShareUtil.getFileSize(fX2);
                    fileX.datemodified = fX2.lastModified();
                    int cate = FileCategory.getCategory(fX2.getName());
                    // categories 3, 5 and 6 have thumbnails
                    if (3 == cate || 5 == cate || 6 == cate) {
                        fileX.has_thumbnail = 1;
                    } else {
                        fileX.has_thumbnail = 0;
                    }
                    fileX.id = fX2.getPath();
                    fileX.name = fX2.getName();
                    result.folder.items.add(fileX);
                }
            }

        } else {
            // A missing path inside the root gets status 1, with path set but the folder fields
            // left unset.
            result.status = 1;
        }
        return result;
    }

    /**
     * Whether the file lies on one of the phone's storages, which hold every picture, video, song
     * and folder that the web share lists.
     */
    public static boolean isOnStorage(File file) {
        // Returns true as soon as any storage root contains the file; isInsideRoot resolves
        // symlinks and ".." first.
        for (String root : ShareUtil.getStorageRoots()) {
            if (isInsideRoot(new File(root), file)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Compares canonical paths, so ".." segments and symbolic links are resolved before the check.
     * A separator is added to the root so that "/storage/emulated0/x" is not taken to be inside
     * "/storage/emulated". The root itself counts as inside. An IOException while canonicalising
     * counts as outside.
     */
    private static boolean isInsideRoot(File root, File file) {
        try {
            String rootPath = root.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            if (filePath.equals(rootPath)) return true;
            // A root such as "/" already ends with the separator, so none is added and no double
            // slash results.
            String prefix = rootPath.endsWith(File.separator) ? rootPath : rootPath + File.separator;
            return filePath.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Photo
     */
    public synchronized static void refreshPhotos() {
        // The old collections are cleared before being replaced, so holders of the previous
        // references see them empty rather than stale.
        if (albumsCate != null && albumsCate.albums != null) albumsCate.albums.clear();
        if (picsByAlbum != null) picsByAlbum.clear();
        if (albumPathById != null) albumPathById.clear();

        albumPathById = new HashMap<>();
        picsByAlbum = new HashMap<>();
        albumsCate = new ModelWebShareAlbumsCateData();
        albumsCate.albums = new ArrayList<>();

        Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        ContentResolver cr = FcShareApp.getInstance().getContentResolver();
        // Sorting newest first makes the first photo seen in each directory its newest one, and
        // that photo's id becomes the album thumbnail.
        String sortOrder = MediaStore.Images.Media.DATE_TAKEN + " DESC";
        Cursor cursor = cr.query(uri, PHOTO_PROJECTION, null, null, sortOrder);
        if (cursor != null) {
            Logger.logInfo("tag", "refresh pic cursor.size==" + cursor.getCount());
            while (cursor.moveToNext()) {
                ModelWebShareAlbumsCateData.AlbumsPicItem photoX = new ModelWebShareAlbumsCateData.AlbumsPicItem();
                photoX.id = "" + cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media._ID));
                photoX.filepath = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
                photoX.name = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME));
                photoX.datemodified = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media.DATE_TAKEN));
                photoX.has_thumbnail = 1;
                photoX.orientation = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media.ORIENTATION));
                photoX.type = "photo";

                String album = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME));

                File photoFile = new File(photoX.filepath);
                photoX.filesize = ShareUtil.getFileSize(photoFile);
                // Files whose size is below 1 are skipped; countPhotos uses the same rule so the
                // count matches this list.
                if (photoX.filesize < 1) {
                    continue;
                }
                // Skips any path containing "/.", i.e. hidden files and anything under a hidden
                // directory such as "/sdcard/.cache/a.jpg".
                if (photoX.filepath.contains("/.")) continue;
                // Albums are grouped by parent directory, not by MediaStore bucket; the bucket
                // display name serves only as the label.
                String photoDir = photoFile.getParent();

                boolean isExistsAlbum = false;
                int albumCount = albumsCate.albums.size();
                // Linear search over the albums for every photo, so the cost grows with photos
                // times albums. picsByAlbum always holds this directory because both are added
                // together below.
                for (int z = 0; z < albumCount; z++) {
                    ModelWebShareAlbumsCateData.AlbumsCateItem cateX = albumsCate.albums.get(z);
                    if (cateX.path.equals(photoDir)) {
                        cateX.count++;
                        ArrayList<ModelWebShareAlbumsCateData.AlbumsPicItem> picsX = picsByAlbum.get(photoDir);
                        picsX.add(photoX);
                        isExistsAlbum = true;
                        break;
                    }
                }

                if (!isExistsAlbum) {
                    ModelWebShareAlbumsCateData.AlbumsCateItem cateX0 = new ModelWebShareAlbumsCateData.AlbumsCateItem();
                    // Album ids are random 20-character strings and change on every refresh;
                    // albumPathById is the way back from an id to its directory.
                    cateX0.id = ShareUtil.generateRandomString(20);
                    cateX0.name = album;
                    cateX0.path = photoDir;
                    cateX0.thumb = photoX.id;
                    cateX0.count++;
                    ArrayList<ModelWebShareAlbumsCateData.AlbumsPicItem> pics = new ArrayList<>();
                    pics.add(photoX);

                    albumPathById.put(cateX0.id, photoDir);
                    picsByAlbum.put(photoDir, pics);

                    // A directory ending in "/DCIM/Camera" gets a fixed label and moves to the
                    // front. If several storages have one, the last one found ends up first.
                    if (photoDir.endsWith("/DCIM/Camera")) {
                        cateX0.name = "相册";
                        albumsCate.albums.add(0, cateX0);
                    } else {
                        albumsCate.albums.add(cateX0);
                    }

                }
            }
            cursor.close();
        }
    }

    /**
     * Video
     */
    public synchronized static void refreshVideos() {
        // Cleared before replacement, as in refreshPhotos.
        if (videoData != null) videoData.list.clear();

        videoData = new ModelWebShareVideoData();
        videoData.list = new ArrayList<>();

        Uri uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        ContentResolver cr = FcShareApp.getInstance().getContentResolver();
        String sortOrder = MediaStore.Video.Media.DATE_ADDED + " DESC";
        Cursor cursor = cr.query(uri, VIDEO_PROJECTION, null, null, sortOrder);
        if (cursor != null) {
            Logger.logInfo("tag", "refresh video cursor.size==" + cursor.getCount());
            while (cursor.moveToNext()) {
                ModelWebShareVideoData.WebShareVideoItem videoX = new ModelWebShareVideoData.WebShareVideoItem();
                videoX.id = "" + cursor.getLong(cursor.getColumnIndex(MediaStore.Video.Media._ID));
                videoX.filepath = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DATA));
                videoX.name = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DISPLAY_NAME));
                videoX.datemodified = cursor.getLong(cursor.getColumnIndex(MediaStore.Video.Media.DATE_ADDED));
                // MediaStore durations are in milliseconds. With the check below, clips under 1000
                // ms or with a size below 1 are left out, and a null duration reads as 0, so those
                // are dropped too.
                videoX.duration = cursor.getInt(cursor.getColumnIndex(MediaStore.Video.Media.DURATION));
                videoX.type = "video";
                videoX.filesize = ShareUtil.getFileSize(videoX.filepath);
                videoX.has_thumbnail = 1;
                // Falls back to a name taken from the path when DISPLAY_NAME is null or empty.
                if (TextUtils.isEmpty(videoX.name)) videoX.name = ShareUtil.getFileName(videoX.filepath);
                videoX.ver = "";

                if (videoX.filesize < 1 || videoX.duration < 1000) {
                    continue;
                }
                videoData.list.add(videoX);
            }
            cursor.close();
        }
    }

    /**
     * Music
     */
    public synchronized static void refreshMusic() {
        // Cleared before replacement, as in the other refresh methods.
        if (musicData != null) musicData.list.clear();

        musicData = new ModelWebShareMusicData();
        musicData.list = new ArrayList<>();

        Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        ContentResolver cr = FcShareApp.getInstance().getContentResolver();
        String sortOrder = MediaStore.Audio.Media.DATE_ADDED + " DESC";
        Cursor cursor = cr.query(uri, MUSIC_PROJECTION, null, null, sortOrder);
        if (cursor != null) {
            // The finally block closes the cursor even if reading a row throws.
            try {
            Logger.logInfo("tag", "refresh music cursor.size==" + cursor.getCount());
            while (cursor.moveToNext()) {
                ModelWebShareMusicData.WebShareMusicItem musicX = new ModelWebShareMusicData.WebShareMusicItem();
                musicX.id = "" + cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media._ID));
                musicX.filepath = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA));
                musicX.name = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DISPLAY_NAME));
                musicX.artist = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST));
                musicX.datemodified = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.DATE_ADDED));
                musicX.filesize = ShareUtil.getFileSize(musicX.filepath);
                musicX.type = "music";
                musicX.ver = "";

                // Only a size of exactly 0 is skipped; countMusic applies the same test.
                if (musicX.filesize == 0) {
                    continue;
                }
                // Replaces MediaStore's "<unknown>" artist placeholder with a fixed label.
                if ("<unknown>".equals(musicX.artist)) musicX.artist = "其他";
                musicX.has_thumbnail = 0;
                // DURATION is read as an int. A null value reads as 0.
                musicX.duration = cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Media.DURATION));
                musicData.list.add(musicX);
            }
            } finally {
                cursor.close();
            }
        }
    }

    /**
     * Photo
     */
    private static void countPhotos() {
        Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        ContentResolver cr = FcShareApp.getInstance().getContentResolver();
        // Only DATA is needed for the filters, and no sort order is given because rows are only
        // counted.
        Cursor cursor = cr.query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
        if (cursor != null) {
            Logger.logInfo("tag", "refresh pic cursor.size==" + cursor.getCount());
            while (cursor.moveToNext()) {
                String photoPath = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));

                File photoFile = new File(photoPath);
                long fileSize = ShareUtil.getFileSize(photoFile);
                if (fileSize < 1) {
                    continue;
                }
                if (photoPath.contains("/.")) continue;

                photoCount++;
            }

            cursor.close();
        }
    }

    /**
     * Video
     */
    private static void countVideos() {
        Uri uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        ContentResolver cr = FcShareApp.getInstance().getContentResolver();
        // DURATION is fetched alongside DATA because the duration test needs it.
        Cursor cursor = cr.query(uri, new String[]{MediaStore.Video.Media.DATA, MediaStore.Video.Media.DURATION}, null, null, null);
        if (cursor != null) {
            Logger.logInfo("tag", "refresh video cursor.size==" + cursor.getCount());
            while (cursor.moveToNext()) {
                String pathX = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DATA));
                int duration = cursor.getInt(cursor.getColumnIndex(MediaStore.Video.Media.DURATION));

                long fileSize = ShareUtil.getFileSize(pathX);
                if (fileSize < 1 || duration < 1000) {
                    continue;
                }

                videoCount++;
            }
            cursor.close();
        }
    }

    /**
     * Music
     */
    private static void countMusic() {
        Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        ContentResolver cr = FcShareApp.getInstance().getContentResolver();

        Cursor cursor = cr.query(uri, new String[]{MediaStore.Audio.Media.DATA}, null, null, null);

        if (cursor != null) {
            Logger.logInfo("tag", "refresh music cursor.size==" + cursor.getCount());
            while (cursor.moveToNext()) {
                String pathX = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA));

                long fileSize = ShareUtil.getFileSize(pathX);

                if (fileSize == 0) {
                    continue;
                }

                musicCount++;
            }
            cursor.close();
        }
    }
}
