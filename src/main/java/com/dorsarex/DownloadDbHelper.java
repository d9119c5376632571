package com.dorsarex;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DownloadDbHelper extends SQLiteOpenHelper{
	
	public String threadIdColumn = "downThreadId";
	public String completedSizeColumn = "completedSize";
	public String startPosColumn = "positionStart";
	public String endPosColumn = "positionEnd";
	public String downUrlColumn = "downUrl";
	public String filePathColumn = "fileSavePath";
	public String appNameColumn = "monitor_appName";
	public String taskTypeColumn = "monitor_taskType";
	public String taskAwardColumn = "monitor_taskAward";
	public String packageNameColumn = "monitor_packageName";
	public String finishTimeColumn = "monitor_finishTime";
	public String endTimeColumn = "monitor_endTime";
	public String recordTimeColumn = "monitor_recordTime";
	public String postStatusColumn = "monitor_postStatus";
	public String appIdColumn = "monitor_appId";

	public DownloadDbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
			int version) {
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE IF NOT EXISTS download_file_info (_id INTEGER PRIMARY KEY," + threadIdColumn + " INTEGER," + startPosColumn + " INTEGER," + endPosColumn + " INTEGER," + completedSizeColumn + " INTEGER," + downUrlColumn + " VARCHAR," + filePathColumn + " VARCHAR)");
		db.execSQL("CREATE TABLE IF NOT EXISTS app_monitor_info (_id INTEGER PRIMARY KEY," + appNameColumn + " VARCHAR," + taskTypeColumn + " INTEGER," + taskAwardColumn + " VARCHAR," + packageNameColumn + " VARCHAR," + finishTimeColumn + " INTEGER," + endTimeColumn + " INTEGER," + recordTimeColumn + " INTEGER," + postStatusColumn + " INTEGER," + appIdColumn + " VARCHAR)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	
	}
 }
