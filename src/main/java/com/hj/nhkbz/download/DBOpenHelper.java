/*
 * Creates the SQLite database that holds saved download positions, in one filedown table keyed by
 * an integer id.
 */
package com.hj.nhkbz.download;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 下载记录数据库：每个下载部分一行，id = 书id*10+线程号
 */
public class DBOpenHelper extends SQLiteOpenHelper {
	private static final String DBNAME = "download.db";
	private static final int VERSION = 1;

	public DBOpenHelper(Context context) {
		super(context, DBNAME, null, VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE IF NOT EXISTS filedown (id integer primary key, downpath varchar(100), threadid INTEGER, position INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// An upgrade drops every saved position, so each unfinished download restarts from zero
		// once VERSION is raised.
		db.execSQL("DROP TABLE IF EXISTS filedown");
		onCreate(db);
	}
}
