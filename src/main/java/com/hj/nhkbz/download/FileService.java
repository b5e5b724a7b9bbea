/*
 * Stores per-thread download progress in the filedown table so that a multi-thread download can
 * resume where it stopped. Each row links a download path, a thread id from 1 to threadNum and the
 * byte position reached, and its row id is the item id times ten plus the thread id. Every method
 * opens the database, does its work and closes it, so no connection outlives a call.
 */
package com.hj.nhkbz.download;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * 文件下载业务bean
 */
public class FileService {
	private DBOpenHelper openHelper;
	/**
	 * getData looks up thread ids from 1 up to this count.
	 */
	private int threadNum;

	public FileService(Context context,int threadnum) {
		this.threadNum=threadnum;
		openHelper = new DBOpenHelper(context);
	}
	public LinkedList<String> getPath() {
		SQLiteDatabase db = openHelper.getWritableDatabase();
		LinkedList<String> path=new LinkedList<String>();
		try {
			// Each thread has its own row, so a path downloaded by several threads appears several
			// times in the list.
			Cursor cursor = db.query("filedown", new String[] { "downpath" },null, null, null, null ,null);
			while (cursor.moveToNext()) {
				path.add(cursor.getString(cursor.getColumnIndex("downpath")));
			}
			cursor.close();
		} catch (Exception e) {									
			e.printStackTrace();
		}
		db.close();
		return path;
	}
	public Map<Integer, Integer> getData(String path,int id) {
		SQLiteDatabase db = openHelper.getWritableDatabase();
		Map<Integer, Integer> data = new HashMap<Integer, Integer>();
		for(int i=1;i<=threadNum;i++){
			// Example: id 7 and thread 2 give row id 72; a thread with no row is left out of the
			// map.
			Cursor cursor = db.rawQuery("select threadid, position from filedown where downpath=? and id=?",new String[] { path,String.valueOf(id*10+i)});
			if (cursor.moveToFirst()) {
				data.put(cursor.getInt(cursor.getColumnIndex("threadid")),cursor.getInt(cursor.getColumnIndex("position")));
			}
			cursor.close();
		}
		db.close();
		return data;
	}
	/**
	 * 保存下载的具体信息
	 */
	public void save(String path, Map<Integer, Integer> map,int id) {
		SQLiteDatabase db = openHelper.getWritableDatabase();
		db.beginTransaction();
		try {
			for (Map.Entry<Integer, Integer> entry : map.entrySet()) {
				db.execSQL("insert into filedown(id,downpath, threadid, position) values(?,?,?,?)",	new Object[] {entry.getKey()+id*10, path, entry.getKey(), entry.getValue() });
			}
			db.setTransactionSuccessful();
		} catch (SQLiteConstraintException ex) {
			// A constraint error means a row id already exists, so every entry is rewritten by its
			// computed id instead, and the transaction is still marked successful.
			int toid=-1;
			for (Map.Entry<Integer, Integer> entry : map.entrySet()) {
				toid=id*10+entry.getKey();
				db.execSQL("update filedown set position=? , threadid=? where id = ?",new Object[]{entry.getValue(),entry.getKey(),toid});
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		db.close();
	}

	/**
	 * 实时更新每条线程已经下载的文件长度
	 */
	public void update(String path, Map<Integer, Integer> map,int id) {
		SQLiteDatabase db = openHelper.getWritableDatabase();
		db.beginTransaction();
		try {
			for (Map.Entry<Integer, Integer> entry : map.entrySet()) {
				// Rows are matched by path and thread id, not by row id.
				db.execSQL("update filedown set position=? where downpath=? and threadid=?", new Object[] { entry.getValue(), path, entry.getKey() });
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		db.close();
	}

	/**
	 * 删除对应的下载记录
	 */
	public void delete(String path) {
		SQLiteDatabase db = openHelper.getWritableDatabase();
		db.execSQL("delete from filedown where downpath=?", new Object[] { path });
		db.close();
	}
}
