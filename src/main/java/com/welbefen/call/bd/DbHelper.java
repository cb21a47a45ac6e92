/*
 * Creates six tables on first open. On any version change it drops all six and recreates them, so
 * stored rows do not survive an upgrade. Callers pass raw SQL to queryRaw and executeSQL, or use
 * the insert and update wrappers, which fetch the database from the helper on each call.
 */
package com.welbefen.call.bd;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's SQLite database: houses, config, auto-test runs and their history, the domain ip and
 * the call-in flag.
 */
public class DbHelper extends SQLiteOpenHelper {
	private static final String DB_NAME = "ajbdoorbell.db";
	/**
	 * Raising this number makes onUpgrade wipe every table.
	 */
	private static final int DB_VERSION = 1;

	public DbHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("create table tb_house(House_Id integer primary key autoincrement, House_No text, House_Seq integer)");
		db.execSQL("create table tb_config(Config_Id integer primary key autoincrement, Enable_DebugMode integer,"
				+ " Config_DebugMode_Url text, Enable_DoorBell integer)");
		db.execSQL("create table tb_debug_info(Debug_Id integer primary key autoincrement, Debug_Mode integer, Debug_Count integer)");
		db.execSQL("create table tb_auto_test_history(Auto_Test_History_Id integer primary key autoincrement, Debug_Id integer,"
				+ " Auto_Test_History_Datetime datetime default (datetime('now','localtime')))");
		db.execSQL("create table tb_config_domain(Domain_Id integer primary key autoincrement, Domain_Ip text)");
		db.execSQL("create table tb_call(Call_Id integer primary key autoincrement, Is_Call_In integer)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		for (String table : new String[] { "tb_house", "tb_config", "tb_debug_info", "tb_auto_test_history",
				"tb_config_domain", "tb_call" }) {
			// if exists keeps the drop from failing when a table was never created.
			db.execSQL("drop table if exists " + table);
		}
		onCreate(db);
	}

	public Cursor queryRaw(String sql) {
		// The caller owns the returned cursor and must close it.
		return getReadableDatabase().rawQuery(sql, null);
	}

	public void executeSQL(String sql) {
		getWritableDatabase().execSQL(sql);
	}

	/** @return the new row id, or -1 on failure */
	public long insert(String table, ContentValues values) {
		return getWritableDatabase().insert(table, null, values);
	}

	/** @return how many of the rows were inserted */
	public int insert(String table, ContentValues[] values) {
		SQLiteDatabase db = getWritableDatabase();
		int count = 0;
		// One transaction covers all rows, so they are written together; a row that fails gives -1
		// and is skipped without undoing the others.
		db.beginTransaction();
		try {
			for (ContentValues value : values) {
				if (db.insert(table, null, value) != -1) {
					count++;
				}
			}
			// Marked successful even when some rows failed; a thrown exception skips this line
			// instead, and endTransaction then rolls back every row.
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		// Example: three rows with one rejected returns 2.
		return count;
	}

	public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
		// Returns the number of rows changed; a null whereClause updates every row.
		return getWritableDatabase().update(table, values, whereClause, whereArgs);
	}
}
