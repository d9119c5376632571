/*
 * Stores and reads the transfer history through TaskDbHelper. saveTask inserts a task row and
 * then, in one transaction, one sub-task row per item, each tagged with key = taskId + targetId.
 * updateSubTaskStatus finds rows by that same key plus subTaskId. loadTasks reads tasks whose
 * deleteFlag is 0, newest first, and for each one calls loadSubTasks to group its sub-tasks into
 * sections by file type. deleteTask and clearAllTasks remove task rows and the sub-tasks that
 * share their key. Exceptions are printed and swallowed, so callers see empty results or unchanged
 * rows rather than errors.
 */
package com.fc.share.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import com.fc.share.FcShareApp;
import com.fc.share.data.model.ModelCategoryItem;
import com.fc.share.data.model.ModelCategoryList;
import com.fc.share.data.model.ModelTask;
import com.fc.share.data.model.ModelTaskData;
import com.fc.share.ui.activity.transferrecord.FileItem;
import com.fc.share.ui.activity.transferrecord.TransferSection;
import com.fc.share.ui.activity.transferrecord.TransferGroup;
import com.fc.share.util.Logger;
import com.fc.share.util.SettingsStore;
import com.fc.share.util.ShareUtil;

import java.util.ArrayList;
import java.util.List;

public class TaskRecordDao {

    private static TaskRecordDao instance;
    private TaskDbHelper dbHelper;

    /**
     * Creates the single instance on first call and returns it afterwards.
     */
    public static TaskRecordDao getInstance() {
        if (instance == null) {
            instance = new TaskRecordDao();
        }
        return instance;
    }

    private TaskRecordDao() {
        // Database file and version 1 for the helper, which creates both tables the first time the
        // file is opened.
        dbHelper = new TaskDbHelper(FcShareApp.getInstance().getApplicationContext(), "FCKC.db", null, 1);

    }

    /**
     * Writes one sub-task row per ModelCategoryItem across all categories inside a single
     * transaction. If any row throws, setTransactionSuccessful is skipped and endTransaction rolls
     * back every sub-task row, while the task row written by saveTask stays.
     */
    private void saveSubTasks(ModelTaskData data, String key) {
        SQLiteDatabase db = null;
        SQLiteStatement stmt = null;
        try {
            db = dbHelper.getWritableDatabase();
            // The bind indices below follow this column order: 1 allSize, 2 extra, 3 fileNumber, 4
            // folderPath, 5 fileName, 6 url, 7 fileType, 8 key, 9 savePath, 10 status, 11
            // subTaskId.
            String sql = "insert into tb_record_sub_task("
                    + dbHelper.colAllSize + ","
                    + dbHelper.colExtra + ","
                    + dbHelper.colFileNumber + ","
                    + dbHelper.colFolderPath + ","

                    + dbHelper.colFileName + ","
                    + dbHelper.colUrl + ","
                    + dbHelper.colFileType + ","
                    + dbHelper.colKey + ","

                    + dbHelper.colSavePath + ","
                    + dbHelper.colStatus + ","
                    + dbHelper.colSubTaskId + ")" +

                    " values(?,?,?,?,?,?,?,?,?,?,?)";
            stmt = db.compileStatement(sql);
            db.beginTransaction();
            for (ModelCategoryList modelCategoryList : data.data) {
                int fileType = modelCategoryList.type;
                for (ModelCategoryItem item : modelCategoryList.dataList) {
                    stmt.bindLong(1, item.getTotalSize());
                    // Only category type 2 stores the first file's extra value; all other types
                    // store an empty string.
                    if (fileType == 2) {
                        stmt.bindString(2, item.fileList.get(0).extra);
                    } else {
                        stmt.bindString(2, "");
                    }
                    stmt.bindLong(3, item.getFilesNumber());

                    // An empty folder path means a single-file entry, which takes its name, url
                    // and save path from the first file. A folder entry instead uses the last name
                    // segment of the folder, an empty url and the item's save directory. Empty
                    // strings stand in for missing save paths because SQLiteStatement.bindString
                    // rejects null.
                    if (TextUtils.isEmpty(item.folderPath)) {
                        stmt.bindString(4, "");
                        stmt.bindString(5, item.fileList.get(0).name);
                        stmt.bindString(6, item.fileList.get(0).url);

                        if (TextUtils.isEmpty(item.fileList.get(0).getSavePath())) {
                            stmt.bindString(9, "");
                        } else {
                            stmt.bindString(9, item.fileList.get(0).getSavePath());
                        }
                    } else {
                        stmt.bindString(4, item.folderPath);
                        stmt.bindString(5, ShareUtil.getFileName(item.folderPath));
                        stmt.bindString(6, "");

                        if (TextUtils.isEmpty(item.getSaveDirPath())) {
                            stmt.bindString(9, "");
                        } else {
                            stmt.bindString(9, item.getSaveDirPath());
                        }
                    }
                    stmt.bindLong(7, fileType);
                    stmt.bindString(8, key);
                    stmt.bindLong(10, item.getStatus());
                    stmt.bindString(11, item.subTaskId);

                    long id = stmt.executeInsert();
                    Logger.logError("tag", "executeInsert id==" + id);
                }
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (stmt != null) {
                stmt.close();
            }
            // endTransaction commits or rolls back depending on whether setTransactionSuccessful
            // was reached; only after that is the database closed.
            if (db != null) {
                try {
                    db.endTransaction();
                    db.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Appends into the sections list passed in, creating one TransferSection per distinct file
     * type. An existing section with that type is found by linear search, so sections appear in
     * the order their types first occur in the rows.
     */
    private void loadSubTasks(List<TransferSection> sections, String key) {

        // Prefix built from the rootPath setting; saved paths that start with it are rewritten
        // below.
        String prefix = SettingsStore.getInstance().getString("rootPath", "") + "/contact";

        Cursor cursor = null;
        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            cursor = db.query("tb_record_sub_task",
                    null,
                    dbHelper.colKey + "=?",
                    new String[]{key},
                    null, null, null);

            if (cursor != null) {
                Logger.logError("tag", "cursor.size==" + cursor.getCount());

                while (cursor.moveToNext()) {
                    int type = cursor.getInt(cursor.getColumnIndex(dbHelper.colFileType));

                    boolean newType = true;
                    TransferSection section = null;
                    if (sections.size() > 0) {
                        for (TransferSection transferSection : sections) {
                            if (transferSection.category == type) {
                                section = transferSection;
                                newType = false;
                                break;
                            }
                        }
                    }

                    if (newType) {
                        section = new TransferSection();
                        section.category = type;
                        section.items = new ArrayList<>();
                        sections.add(section);
                    }

                    FileItem subTask = new FileItem();
                    subTask.size = cursor.getLong(cursor.getColumnIndex(dbHelper.colAllSize));
                    subTask.operateData = cursor.getString(cursor.getColumnIndex(dbHelper.colExtra));
                    subTask.name = cursor.getString(cursor.getColumnIndex(dbHelper.colFileName));
                    subTask.fileCount = cursor.getInt(cursor.getColumnIndex(dbHelper.colFileNumber));
                    subTask.dirFlag = cursor.getString(cursor.getColumnIndex(dbHelper.colFolderPath));
                    subTask.key = cursor.getString(cursor.getColumnIndex(dbHelper.colKey));
                    subTask.localPath = cursor.getString(cursor.getColumnIndex(dbHelper.colSavePath));
                    // For paths under the prefix, every occurrence of the old contact segment is
                    // replaced by one under a files directory, so older records point at the new
                    // location.
                    if (subTask.localPath.startsWith(prefix)) {
                        subTask.localPath = subTask.localPath.replace("FeiNiao/contact", "FeiNiao/files/contact");
                    }

                    subTask.state = cursor.getInt(cursor.getColumnIndex(dbHelper.colStatus));
                    subTask.subTaskId = cursor.getString(cursor.getColumnIndex(dbHelper.colSubTaskId));
                    subTask.srcPath = cursor.getString(cursor.getColumnIndex(dbHelper.colUrl));

                    // section is never null here: it was either found in the loop or created just
                    // above.
                    section.items.add(subTask);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

    }

    /**
     * Removes the task by its _id and its sub-tasks by key. The caller must pass the key that
     * matches that task, taskId plus clientId. The two deletes are not in one transaction.
     */
    public void deleteTask(int taskId, String key) {
        SQLiteDatabase db = null;
        try {
            db = dbHelper.getWritableDatabase();
            db.delete("tb_record_task", "_id=" + taskId, null);
            db.delete("tb_record_sub_task", dbHelper.colKey + "=?", new String[]{key});

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void saveTask(ModelTask data) {
        SQLiteDatabase db = null;
        try {
            db = dbHelper.getWritableDatabase();

            ContentValues values = new ContentValues();
            // Stored in seconds since the epoch, not milliseconds.
            long nowSec = System.currentTimeMillis() / 1000;
            values.put(dbHelper.colTaskTime, nowSec);
            values.put(dbHelper.colDeleteFlag, 0);
            values.put(dbHelper.colHeadName, data.headName);
            values.put(dbHelper.colNick, data.nick);
            values.put(dbHelper.colClientId, data.targetId);
            values.put(dbHelper.colTaskId, data.taskId);
            values.put(dbHelper.colType, data.type);

            // insert returns -1 on failure, so sub-tasks are saved only when the task row was
            // written.
            long taskId = db.insert("tb_record_task", "_id", values);

            if (taskId > 0) {
                // The key is plain string concatenation; for example, taskId "12" and targetId
                // "ab" give "12ab". updateSubTaskStatus and loadTasks rebuild the key the same
                // way.
                saveSubTasks(data.data, data.taskId + data.targetId);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets status and save path on the sub-task matching key and subTaskId. When no row matches,
     * nothing changes.
     */
    public void updateSubTaskStatus(String taskId, String clientId, String subTaskId, int status, String savePath) {
        SQLiteDatabase db = null;
        try {
            Logger.logError("tag", "alterSubTaskStatus==" + status);
            String key = taskId + clientId;
            db = dbHelper.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put(dbHelper.colStatus, status);
            values.put(dbHelper.colSavePath, savePath);

            db.update("tb_record_sub_task", values,
                    dbHelper.colKey + "=? and " + dbHelper.colSubTaskId + "=?", new String[]{key, subTaskId});

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Returns tasks with deleteFlag 0 in descending _id order, each with its sections filled. It
     * returns an empty list on error.
     */
    public List<TransferGroup> loadTasks() {
        List<TransferGroup> tasks = new ArrayList<>();

        Cursor cursor = null;
        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            cursor = db.query("tb_record_task",
                    null,
                    dbHelper.colDeleteFlag + "=?",
                    new String[]{"0"},
                    null, null, "_id DESC");

            if (cursor != null) {

                while (cursor.moveToNext()) {
                    TransferGroup task = new TransferGroup();
                    task.groupId = cursor.getInt(cursor.getColumnIndex("_id"));
                    // The fields map as they stand: folder holds taskId, name holds clientId,
                    // count holds deleteFlag, direction holds type, and flags holds the task time
                    // in seconds.
                    task.folder = cursor.getString(cursor.getColumnIndex(dbHelper.colTaskId));
                    task.name = cursor.getString(cursor.getColumnIndex(dbHelper.colClientId));
                    task.senderName = cursor.getString(cursor.getColumnIndex(dbHelper.colNick));
                    task.headIcon = cursor.getString(cursor.getColumnIndex(dbHelper.colHeadName));
                    task.count = cursor.getInt(cursor.getColumnIndex(dbHelper.colDeleteFlag));
                    task.direction = cursor.getInt(cursor.getColumnIndex(dbHelper.colType));
                    task.flags = cursor.getInt(cursor.getColumnIndex(dbHelper.colTaskTime));
                    task.sections = new ArrayList<>();
                    // folder + name rebuilds the same taskId + clientId key that saveTask used for
                    // the sub-tasks.
                    loadSubTasks(task.sections, task.folder + task.name);

                    tasks.add(task);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return tasks;
    }

    /**
     * Deletes the sub-tasks of every task row by key, then all task rows, whatever their
     * deleteFlag. Sub-task rows whose key matches no task row remain. No transaction wraps these
     * deletes.
     */
    public void clearAllTasks() {
        SQLiteDatabase db = null;
        Cursor cursor = null;

        try {
            db = dbHelper.getWritableDatabase();
            cursor = db.query("tb_record_task",
                    new String[]{dbHelper.colTaskId, dbHelper.colClientId},
                    null, null, null, null, null);
            if (cursor != null) {
                Logger.logError("tag", "query all sendTask count==" + cursor.getCount());
                while (cursor.moveToNext()) {
                    String taskId = cursor.getString(cursor.getColumnIndex(dbHelper.colTaskId));
                    String clientId = cursor.getString(cursor.getColumnIndex(dbHelper.colClientId));
                    int count = db.delete("tb_record_sub_task",
                            dbHelper.colKey + "=?",
                            new String[]{taskId + clientId});
                    Logger.logError("tag", "del subTask count==" + count);

                }
                // This runs inside the cursor null check, so with a null cursor no task rows are
                // deleted.
                int count = db.delete("tb_record_task", null, null);
                Logger.logError("tag", "delete all sendTask count==" + count);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
