/*
 * SQLiteOpenHelper that defines the transfer-record schema. tb_record_task holds one row per task,
 * and tb_record_sub_task holds one row per file or folder entry. TaskRecordDao links the two by
 * storing taskId plus clientId in the sub-task key column; there is no foreign key. The
 * column-name fields are instance fields so TaskRecordDao builds its SQL from the same strings.
 */
package com.fc.share.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class TaskDbHelper extends SQLiteOpenHelper {
    /**
     * Renaming one of these values changes the SQL TaskRecordDao sends. The tables are created
     * only when the database file is new, so an existing file keeps its old column names.
     */
    public String colTaskTime = "taskTime";
    public String colDeleteFlag = "deleteFlag";
    public String colType = "type";
    public String colTaskId = "taskId";
    public String colClientId = "clientId";
    public String colHeadName = "headName";
    public String colNick = "nick";
    public String colKey = "key";
    public String colFileType = "fileType";
    public String colSubTaskId = "subTaskId";
    public String colFolderPath = "folderPath";
    public String colSavePath = "savePath";
    public String colAllSize = "allSize";
    public String colFileNumber = "fileNumber";
    public String colStatus = "status";
    public String colFileName = "fileName";
    public String colExtra = "extra";
    public String colUrl= "url";

    public TaskDbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        String taskCreate = "CREATE TABLE IF NOT EXISTS "
                + "tb_record_task" + " (_id INTEGER PRIMARY KEY,"
                + colType + " INTEGER,"
                + colTaskTime + " INTEGER,"
                + colDeleteFlag + " INTEGER,"
                + colTaskId + " VARCHAR,"
                + colClientId + " VARCHAR,"
                + colHeadName + " VARCHAR,"
                + colNick + " VARCHAR)";
        db.execSQL(taskCreate);

        // The key column holds taskId concatenated with clientId and ties each sub-task row to its
        // task row.
        String subtaskCreate = "CREATE TABLE IF NOT EXISTS tb_record_sub_task (_id INTEGER PRIMARY KEY,"
                + colKey + " VARCHAR,"
                + colFileType + " INTEGER,"
                + colSubTaskId + " VARCHAR,"
                + colFolderPath + " VARCHAR,"
                + colSavePath + " VARCHAR,"
                + colAllSize + " INTEGER,"
                + colFileNumber + " INTEGER,"
                + colStatus + " INTEGER,"
                + colFileName + " VARCHAR,"
                + colExtra + " VARCHAR,"
                + colUrl + " VARCHAR)";
        db.execSQL(subtaskCreate);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i1) {

    }
}
