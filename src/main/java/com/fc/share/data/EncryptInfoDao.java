/*
 * Keeps a SQLite table under the app's external files directory that maps a box file's dataId to
 * its restore path, type and an extra string. A lazily created singleton opens or creates the
 * database file and the table; insert, deleteById and queryById then work on rows keyed by dataId.
 * When one of those calls fails, it clears the singleton so the next getInstance builds a fresh
 * instance and reopens the file.
 */
package com.fc.share.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.fc.share.FcShareApp;
import com.fc.share.ui.activity.box.BoxFileItem;
import com.fc.share.util.FileUtil;
import com.fc.share.util.Logger;

import java.io.File;
import java.io.IOException;

public class EncryptInfoDao {
    private static EncryptInfoDao instance;

    public String columnRestorePath = "restorePath";
    public String columnDataId = "dataId";
    public String columnType = "type";
    public String columnExtra = "extra";

    private SQLiteDatabase database;

    /**
     * Creates the single instance on first call. Later calls return it until a failed query,
     * insert or delete sets it back to null.
     */
    public static EncryptInfoDao getInstance() {
        if (instance == null) {
            instance = new EncryptInfoDao();
        }
        return instance;
    }

    /**
     * When external storage is not mounted, database stays null. Every later call then throws, the
     * catch clears the singleton, and the next getInstance runs this constructor again.
     */
    private EncryptInfoDao() {
        if (FileUtil.isSdCardMounted()) {
            String path =
                    FcShareApp.getInstance().getExternalFilesDir(null).getAbsolutePath() + "/.LockBox";
            File lockDir = new File(path);
            if (!lockDir.exists()) {
                lockDir.mkdirs();
            }
            Logger.logError("tag","getExternalFilesDir  path=="+lockDir);

            path= path + "/detail.db";
            File fileDb = new File(path);
            if (!fileDb.exists()) {
                try {
                    // If createNewFile returns false or throws, no database is opened and database
                    // stays null.
                    if (fileDb.createNewFile()) {
                        database = SQLiteDatabase.openOrCreateDatabase(fileDb, null);
                        createTable();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }else {
                database = SQLiteDatabase.openOrCreateDatabase(fileDb, null);
                createTable();
            }
        }
    }


    /**
     * IF NOT EXISTS lets this run on every open without losing rows. _id is the row key; dataId
     * has no unique constraint, so the same dataId can appear in several rows.
     */
    private void createTable() {
        String sql = "CREATE TABLE IF NOT EXISTS tb_encrypt_info (_id INTEGER PRIMARY KEY,"
                + columnDataId + " VARCHAR,"
                + columnRestorePath + " VARCHAR,"
                + columnType + " INTEGER,"
                + columnExtra + " VARCHAR)";
        database.execSQL(sql);
    }

    public void insert(BoxFileItem item) {
        try {
            ContentValues values = new ContentValues();
            values.put(columnDataId, item.dataId);
            values.put(columnRestorePath, item.path);
            values.put(columnType,item.type);
            // The item's duration string is stored in the extra column, and queryById reads it
            // back into duration.
            values.put(columnExtra,item.duration);
            database.insert("tb_encrypt_info", "_id", values);
        } catch (Exception e) {
            instance = null;
        }
    }

    /**
     * Deletes every row whose dataId matches, not just the first one.
     */
    public void deleteById(String dataId) {
        try {
            database.delete("tb_encrypt_info", instance.columnDataId+"=?", new String[]{dataId});
        } catch (Exception e) {
            instance = null;
        }
    }

    /**
     * Builds an item from the first matching row only. It returns null when nothing matches, when
     * the cursor is null, or when an exception is caught.
     */
    public BoxFileItem queryById(String dataId) {
        BoxFileItem item = null;
        try {
            Cursor cursor = database.query("tb_encrypt_info",null,instance.columnDataId+"=?",new String[]{dataId},null,null,null);
            if(cursor != null){
                if(cursor.getCount()>0){
                    cursor.moveToNext();
                    item = new BoxFileItem();
                    item.dataId = dataId;
                    item.path = cursor.getString(cursor.getColumnIndex(columnRestorePath));
                    item.type = cursor.getInt(cursor.getColumnIndex(columnType));
                    item.duration = cursor.getString(cursor.getColumnIndex(columnExtra));

                }
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            instance = null;
        }
        return item;
    }
}
