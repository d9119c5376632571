package com.fc.share.ui.activity.choicefile;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Test stand-in for the device's media store: rows go into an in-memory SQLite table per media
 * type (images, audio, video, file) and queries run the pages' own selections on them. Columns a
 * query asks for that a row never had come back null, as on a device with no such value.
 */
public class MediaRows extends ContentProvider {
	private SQLiteDatabase db;

	/** Registers the provider under the media store's authority. */
	public static void install() {
		Robolectric.setupContentProvider(MediaRows.class, MediaStore.AUTHORITY);
	}

	/** Writes a small file of the given length and returns its path. */
	public static String file(File dir, String name, int length) throws IOException {
		dir.mkdirs();
		File file = new File(dir, name);
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(new byte[length]);
		}
		return file.getPath();
	}

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		return true;
	}

	private static String table(Uri uri) {
		// content://media/external/images/media -> images; content://media/external/file -> file
		return uri.getPathSegments().get(1);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		StringBuilder columns = new StringBuilder("_id INTEGER PRIMARY KEY");
		for (String key : values.keySet()) {
			columns.append(", ").append(key);
		}
		db.execSQL("CREATE TABLE IF NOT EXISTS " + table(uri) + " (" + columns + ")");
		return Uri.withAppendedPath(uri, "" + db.insert(table(uri), null, values));
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
		MatrixCursor result = new MatrixCursor(projection);
		Cursor rows;
		try {
			rows = db.query(table(uri), null, selection, args, null, null, sort);
		} catch (SQLiteException e) {
			return result; // no row of this type was ever added
		}
		while (rows.moveToNext()) {
			Object[] row = new Object[projection.length];
			for (int i = 0; i < projection.length; i++) {
				int index = rows.getColumnIndex(projection[i]);
				row[i] = index < 0 ? null : rows.getString(index);
			}
			result.addRow(row);
		}
		rows.close();
		return result;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		return 0;
	}
}
