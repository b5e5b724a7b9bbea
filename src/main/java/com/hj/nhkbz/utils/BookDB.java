/*
 * Keeps per-range download state for each NEJ value in one SQLite table. putData seeds six rows
 * per NEJ value from ConstantData.froms and tos with state 0 and a built download URL. read
 * rebuilds the same grouping as one list per NEJ value, and update rewrites a row's state.
 * onUpgrade empties the table and reseeds it through the overload that takes the already-open
 * database, because the helper's own database is still being opened at that point.
 */
package com.hj.nhkbz.utils;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.hj.nhkbz.structure.BookInfo;
import com.hj.nhkbz.structure.NEJ;

import java.util.LinkedList;

public class BookDB extends SQLiteOpenHelper {

	private static String DATABASE_NAME = ConstantData.DATABASE_NAME;
	public static int DATABASE_VERSION = ConstantData.DATABASE_VERSION;

	private static String TABLE_NAME = "books";
	private static String COLUMN_NCE = "ce";
	private static String COLUMN_URL = "url";
	private static String COLUMN_STATE = "stat";

	private static String COLUMN_FROM = "fro";
	private static String COLUMN_TO = "t";

	public BookDB(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {

		// The table has no key, so inserting the same range twice leaves duplicate rows; update
		// identifies a row by the ce and fro columns together.
		String sql = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ("
				+ COLUMN_NCE + " text not null , " + COLUMN_STATE
				+ " integer ," + COLUMN_FROM + " integer, " + COLUMN_TO
				+ " integer," + COLUMN_URL + " text not null );";

		LogUtil.println("BookDB-onCreate");
		// A failure to create the table is swallowed, and later queries on the missing table will
		// throw.
		try {
			db.execSQL(sql);
		} catch (SQLException e) {
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		LogUtil.println("onUpgrade");
		// Rows are deleted but the table is kept, so the schema from onCreate stays and every
		// stored state is reset to 0 by the reseed.
		String sql = "DELETE FROM " + TABLE_NAME + ";";
		try {
			db.execSQL(sql);
			putData(db);
		} catch (SQLException e) {
		}
	}

	public void insert(String nce, int state, int from, int to, String url) {
		String sql = "insert into " + TABLE_NAME + " ( " + COLUMN_NCE + " , "
				+ COLUMN_STATE + " , " + COLUMN_FROM + " , " + COLUMN_TO
				+ " , " + COLUMN_URL + " ) values(?,?,?,?,?) ";
		// Each call opens and closes the database on its own, and insert errors are silently
		// ignored.
		SQLiteDatabase db = this.getWritableDatabase();
		try {
			db.execSQL(sql, new String[] {

			nce, String.valueOf(state), String.valueOf(from),
					String.valueOf(to), url });
		} catch (Exception e) {
		}
		db.close();
	}
	public LinkedList<BookInfo>[] read(){
		@SuppressWarnings("unchecked")
		LinkedList<BookInfo> books[]= new LinkedList[ConstantData.pageCount];
		SQLiteDatabase db = getWritableDatabase();
		String[] columns = {COLUMN_STATE,  COLUMN_FROM,COLUMN_TO,COLUMN_URL};
		for(int nce =1;nce <=ConstantData.pageCount;nce++){
			books[nce-1] = new LinkedList<BookInfo>();
		    // Rows are matched on the value's toString and sorted by the end column, so each list
		    // comes back in range order, for example 1–8 before 9–16.
		    Cursor cursor = db.query(TABLE_NAME, columns, COLUMN_NCE+" = ?", new String[]{NEJ.values()[nce-1].toString()}, null, null,
		    		COLUMN_TO, null);
			// On an empty result moveToFirst fails and isAfterLast is true, so the loop is skipped
			// and that slot gets an empty list.
			cursor.moveToFirst();
			
			while(!cursor.isAfterLast()){
				int c_state = cursor.getColumnIndex(COLUMN_STATE);
				int c_from = cursor.getColumnIndex(COLUMN_FROM);
				int c_to = cursor.getColumnIndex(COLUMN_TO);
				int c_url = cursor.getColumnIndex(COLUMN_URL);
				BookInfo book = new BookInfo(NEJ.values()[nce-1],cursor.getInt(c_state), cursor.getInt(c_from),
						cursor.getInt(c_to), cursor.getString(c_url));
				books[nce-1].add(book);
				cursor.moveToNext();
			}
			cursor.close();
		}
		db.close();
		return books;
	}
	/**
	 * The row is matched with name() while seeding stores toString(), so the two must give the
	 * same text for the state change to land on a row.
	 */
	public void update(BookInfo book){
		SQLiteDatabase db = getWritableDatabase();

		String sql = "update "+TABLE_NAME+" set " + COLUMN_STATE
				+" = ? where "+COLUMN_NCE +" = ? and "+COLUMN_FROM+" =?";

		db.execSQL(sql, new String[] { String.valueOf(book.getState()),
				book.getNCE().name(), String.valueOf(book.getFrom()) });
		db.close();
	}
	/**
	 * For the first NEJ value and i = 2 this builds range 17–24 with URL DOWNLOAD_URL + "/" + that
	 * value + "_17_24.hj". The table is not cleared first, so a second call duplicates every row,
	 * and insert errors propagate to the caller.
	 */
	public LinkedList<BookInfo>[] putData() {
		@SuppressWarnings("unchecked")
		LinkedList<BookInfo> books[]= new LinkedList[ConstantData.pageCount];
		String sql = "insert into " + TABLE_NAME + " ( " + COLUMN_NCE + " , "
				+ COLUMN_STATE + " , " + COLUMN_FROM + " , " + COLUMN_TO
				+ " , " + COLUMN_URL + " ) values(?,?,?,?,?) ";

		SQLiteDatabase db = this.getWritableDatabase();
		for (int nce = 1; nce <= ConstantData.pageCount; nce++) {
			
			books[nce-1]=new LinkedList<BookInfo>();
			// Six is the inner length of both froms and tos.
			for (int i = 0; i < 6; i++) {
				BookInfo book = new BookInfo(NEJ.values()[nce - 1], 0,
						ConstantData.froms[nce - 1][i],
						ConstantData.tos[nce - 1][i], ConstantData.DOWNLOAD_URL
								+ "/" + NEJ.values()[nce - 1].toString() + "_"
								+ ConstantData.froms[nce - 1][i] + "_"
								+ ConstantData.tos[nce - 1][i] + ".hj");

				db.execSQL(sql, new String[] {

				book.getNCE().toString(), String.valueOf(0),
						String.valueOf(book.getFrom()),
						String.valueOf(book.getTo()), book.url });
				books[nce-1].add(book);
			}
		}
		db.close();
		return books;

	}
	/**
	 * This works like putData() but writes through the caller's database and leaves it open, since
	 * the helper owns it during onUpgrade.
	 */
	public LinkedList<BookInfo>[] putData(SQLiteDatabase db) {
		@SuppressWarnings("unchecked")
		LinkedList<BookInfo> books[]= new LinkedList[ConstantData.pageCount];
		String sql = "insert into " + TABLE_NAME + " ( " + COLUMN_NCE + " , "
				+ COLUMN_STATE + " , " + COLUMN_FROM + " , " + COLUMN_TO
				+ " , " + COLUMN_URL + " ) values(?,?,?,?,?) ";

		for (int nce = 1; nce <= ConstantData.pageCount; nce++) {
			books[nce-1]=new LinkedList<BookInfo>();
			for (int i = 0; i < 6; i++) {
				BookInfo book = new BookInfo(NEJ.values()[nce - 1], 0,
						ConstantData.froms[nce - 1][i],
						ConstantData.tos[nce - 1][i], ConstantData.DOWNLOAD_URL
								+ "/" + NEJ.values()[nce - 1].toString() + "_"
								+ ConstantData.froms[nce - 1][i] + "_"
								+ ConstantData.tos[nce - 1][i] + ".hj");

				db.execSQL(sql, new String[] {

				book.getNCE().toString(), String.valueOf(0),
						String.valueOf(book.getFrom()),
						String.valueOf(book.getTo()), book.url });
				books[nce-1].add(book);
			}
		}
		return books;

	}
}
