/*
 * Stores the download queue in one SQLite table and hands each new row to DownloadService. query
 * and update pass their selection straight to the table and ignore the URI, so a null selection
 * reaches every row. insert returns the row's content URI with its id appended, which is what
 * DownloadService parses back into the id.
 */
package com.obmedor.anbrowser.Download;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * The queue of downloads: one row a download, with its address, cookie, user agent, file name
 * hint, notification target and byte counts. Inserting a row starts DownloadService for it.
 * Deletes are accepted but ignored, as in SearchProvider.
 */
public class Downloads extends ContentProvider {
	public static final String AUTHORITY = "com.obmedor.anbrowser.downloads";
	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/download");
	private static final String TABLE = "download";

	/**
	 * Set in onCreate. SQLiteOpenHelper opens the database file lazily, on the first query, insert
	 * or update.
	 */
	private SQLiteOpenHelper mHelper;

	private static class OpenHelper extends SQLiteOpenHelper {
		OpenHelper(Context context) {
			// Database version 1; onCreate builds the table the first time the file is opened.
			// total_bytes and current_bytes default to 0, so a fresh row reads as zero of zero.
			super(context, "downloads.db", null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, uri TEXT,"
					+ " cookiedata TEXT, useragent TEXT, notificationpackage TEXT, notificationclass TEXT,"
					+ " visibility INTEGER, mimetype TEXT, hint TEXT, description TEXT,"
					+ " total_bytes INTEGER NOT NULL DEFAULT 0, current_bytes INTEGER NOT NULL DEFAULT 0)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	@Override
	public boolean onCreate() {
		mHelper = new OpenHelper(getContext());
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return mHelper.getReadableDatabase().query(TABLE, projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// SQLite's insert returns -1 on failure. In that case no service is started and the caller
		// gets null.
		long id = mHelper.getWritableDatabase().insert(TABLE, null, values);
		if (id == -1) {
			return null;
		}
		Uri row = ContentUris.withAppendedId(CONTENT_URI, id);
		// The row's URI travels as the intent's data, so the service learns only the id and reads
		// everything else from the table.
		Intent service = new Intent(getContext(), DownloadService.class);
		service.setData(row);
		getContext().startService(service);
		return row;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return mHelper.getWritableDatabase().update(TABLE, values, selection, selectionArgs);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
