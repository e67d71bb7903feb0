/*
 * Opens the SQLite database under the given name, always at schema version 1, and creates the
 * download_info table, which holds a total size, a completed size and a URL for each auto-numbered
 * row.
 */
package com.lantetix.download;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabase.CursorFactory;
import android.database.sqlite.SQLiteOpenHelper;

public final class DatabaseHelper extends SQLiteOpenHelper {

	public DatabaseHelper(Context context, String name, CursorFactory factory, 
			int version) {
		super(context, name, null, 1);
	}

	public final void onCreate(SQLiteDatabase db) {
		db.execSQL("create table download_info("
		+ "_id integer PRIMARY KEY AUTOINCREMENT,"
		+ " total_size integer,"
		+ " complete_size integer,"
		+ "url char)");
	}

	public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
