/*
 * Stores the per-thread progress of segmented downloads in the SQLite table download_file_info.
 * Each row holds one thread of one URL: its start and end offsets, completed byte count and save
 * path. insertAll writes the rows, updateProgress rewrites one row's completed size, queryByUrl
 * reads a URL's rows back, and deleteByUrl drops them. All methods are synchronized on the
 * instance and share the database field, which each one reopens from the helper. Exceptions are
 * printed and swallowed, so a failure looks like an empty list or a no-op.
 */
package com.dorsarex;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("ALL")
public class DownloadDao {
    private DownloadDbHelper helper;

    public DownloadDao(Context context) {
        // Opens the database file ZhuanKeApp.db at schema version 1.
        helper = new DownloadDbHelper(context, "ZhuanKeApp.db", null, 1);
    }

    public synchronized List<DownloadInfo> queryByUrl(String url) {
        List<DownloadInfo> mlist = new ArrayList<DownloadInfo>();
        Cursor cursor = null;
        try {
            database = helper.getReadableDatabase();
            // The URL is bound to the ? placeholder, so its characters are not read as SQL.
            cursor = database.query("download_file_info", null, helper.downUrlColumn
                    + "=?", new String[]{url}, null, null, null);
            int threadId;
            long startPos, endPos, compeleteSize;
            String urlstr, localFile;
            while (cursor.moveToNext()) {
                // Columns are looked up by name, so their order in the table does not matter. If a
                // lookup fails, the rows read so far are returned.
                threadId = cursor.getInt(cursor.getColumnIndex(helper.threadIdColumn));
                startPos = cursor.getLong(cursor.getColumnIndex(helper.startPosColumn));
                endPos = cursor.getLong(cursor.getColumnIndex(helper.endPosColumn));
                compeleteSize = cursor.getLong(cursor.getColumnIndex(helper.completedSizeColumn));
                urlstr = cursor.getString(cursor.getColumnIndex(helper.downUrlColumn));
                localFile = cursor.getString(cursor.getColumnIndex(helper.filePathColumn));
                mlist.add(new DownloadInfo(threadId, startPos, endPos, compeleteSize, urlstr, localFile));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (database != null) {
                database.close();
            }
        }
        return mlist;
    }

    public synchronized void updateProgress(long threadId, long compeleteSize, String downloadUrl) {
        try {
            database = helper.getReadableDatabase();
            ContentValues values = new ContentValues();
            values.put(helper.completedSizeColumn, compeleteSize);
            // The row is matched by both thread id and URL, because thread ids repeat across
            // downloads.
            database.update("download_file_info", values, helper.threadIdColumn + "= ? and " + helper.downUrlColumn
                    + "=?", new String[]{threadId + "", downloadUrl});
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public synchronized void insertAll(List<DownloadInfo> downloadInfoList) {
        try {
            if (downloadInfoList != null) {
                int downInfoCount = downloadInfoList.size();
                // Each row is inserted on its own, with no transaction. A failure partway leaves
                // the earlier rows stored.
                for (int i = 0; i < downInfoCount; i++) {
                    DownloadInfo downloadInfo = downloadInfoList.get(i);
                    database = helper.getWritableDatabase();
                    ContentValues values = new ContentValues();
                    values.put(helper.threadIdColumn, downloadInfo.getThreadId());
                    values.put(helper.startPosColumn, downloadInfo.getStartPos());
                    values.put(helper.endPosColumn, downloadInfo.getEndPos());
                    values.put(helper.completedSizeColumn, downloadInfo.getCompletedSize());
                    values.put(helper.downUrlColumn, downloadInfo.getDownUrl());
                    values.put(helper.filePathColumn, downloadInfo.getFileSavePath());
                    // The row id that insert returns is ignored.
                    database.insert("download_file_info", "_id", values);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (database != null) {
                database.close();
            }
        }
    }

    public synchronized void deleteByUrl(String downloadUrl) {
        try {
            database = helper.getReadableDatabase();
            // Removes every thread's row for that URL.
            database.delete("download_file_info", helper.downUrlColumn + "=?", new String[]{downloadUrl});
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (database != null) {
                database.close();
            }
        }
    }

    /**
     * Shared by all the methods. Their synchronized modifiers keep it from being swapped during
     * another call on the same instance.
     */
    private SQLiteDatabase database;
}
