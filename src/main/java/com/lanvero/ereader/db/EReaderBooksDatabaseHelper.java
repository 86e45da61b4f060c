/*
 * Concrete database for the reader, fixing its name, version 1 and a schema of BOOKS with three
 * indexes plus BOOKTABLET, BOOKMARK and USER. execSQL, rawQuery and query each call open first.
 * execSQL closes the database again, while the two query methods return a Cursor with the database
 * still open.
 */
package com.lanvero.ereader.db;

import android.content.Context;
import android.database.Cursor;

public class EReaderBooksDatabaseHelper extends AbstractDatabaseHelper{
	
	private String databaseName="E_Reader";
	private String tag="E_Reader_database";
	/**
	 * Raising this number makes SQLiteOpenHelper call onUpgrade, which drops all four tables
	 * before recreating them.
	 */
	private int databaseVersion=1;
	
	private Context context;
	
	public EReaderBooksDatabaseHelper(Context context){
		this.context=context;
	}
	
	/** 数据库初始化执行SQL语句返回数组 **/
	@Override
	protected String[] createDBTables() {
		// The tables use IF NOT EXISTS but the indexes do not. This batch runs only on a new file
		// or after dropDBTables, and dropping BOOKS removes its indexes, so the index names never
		// collide.
		String[] sqls = new String[] {
				"CREATE TABLE IF NOT EXISTS BOOKS(ID INTEGER PRIMARY KEY AUTOINCREMENT,SID VARCHAR(32),"
						+ "NAME VARCHAR(100),"
						+ "TYPE VARHCHAR(100),"
						+ "AUTHOR VARHCHAR(50),"
						+ "PUBLISH VARHCHAR(100),"
						+ "PUBLISHDATE VARHCHAR(25),"
						+ "SYSNOPSIS TEXT,"
						+ "LIST TEXT,"
						+ "SORT VARHCHAR(100),"
						+ "TABLETID INTEGER DEFAULT 0,"
						+ "DOCTYPE VARHCHAR(10),"
						+ "PAGES INTEGER(10) DEFAULT 0,"
						+ "STATE INTEGER(10) DEFAULT 0,"
						+ "SIZE INTEGER(10) DEFAULT 0,"
						+ "BOOKIMGPATH VARHCHAR(32),"
						+ "LOCALPATH VARHCHAR(32),"
						+ "READPROGRESS INTEGER DEFAULT 0,"
						+ "DOWNLOADPROGRESS INTEGER DEFAULT 0,"
						+ "UPDATETIME VARHCHAR(15),"
						+ "READTIME VARHCHAR(15),"
						+ "SERIAL INTEGER DEFAULT 0"
						+ ")",
						"CREATE INDEX INDEX_SID ON BOOKS(SID)",
						"CREATE INDEX INDEX_NAME ON BOOKS(NAME)",
						"CREATE INDEX INDEX_AUTHOR ON BOOKS(AUTHOR)",
						/** BOOKTABLET TABLE **/
						"CREATE TABLE IF NOT EXISTS BOOKTABLET(ID INTEGER PRIMARY KEY AUTOINCREMENT,"
								+ "NAME VARHCHAR(32),"
								+ "DESCRIPTION VARHCHAR(32),"
								+ "TIME VARHCHAR(32),"
								+ "SERIAL INTEGER DEFAULT 0"
								+ ")",
						"CREATE TABLE IF NOT EXISTS BOOKMARK(ID INTEGER PRIMARY KEY AUTOINCREMENT,"
								+ "BOOKID VARHCHAR(32),"
								+ "INTRO VARHCHAR(32),"
								+ "DESCRIPTION VARHCHAR(32),"
								+ "PAGE INTEGER,"
								+ "TIME VARHCHAR(32)"
								+ ")",
								"CREATE TABLE IF NOT EXISTS USER(ID INTEGER PRIMARY KEY AUTOINCREMENT,"
									+ "SID VARHCHAR(32),"
									+ "ACCOUNT VARHCHAR(32),"
									+ "EMAIL VARHCHAR(32),"
									+ "LOGINTIME VARHCHAR(32),"
									+ "STATE INTEGER,"
									+ "BALANCE VARHCHAR(32)"
									+ ")"};
		return sqls;
	}

	/** 销毁数据表 **/
	@Override
	protected String[] dropDBTables() {
		// Must name every table that createDBTables makes, so that an upgrade starts from an empty
		// schema.
		String[] sqls = new String[] { "DROP TABLE IF EXISTS BOOKS",
				"DROP TABLE IF EXISTS BOOKTABLET",
				"DROP TABLE IF EXISTS BOOKMARK",
				"DROP TABLE IF EXISTS USER"};
		return sqls;
	}

	@Override
	protected String getDatabaseName() {
		return databaseName;
	}

	@Override
	protected int getDatabaseVersion() {
		return databaseVersion;
	}

	@Override
	protected String getTag() {
		return tag;
	}
	
	/**
	 * execSQL
	 * 
	 * @param sql
	 * @param bindArgs
	 */
	public void execSQL(String sql, Object[] bindArgs) {
		// The finally block closes the handle even when the statement throws.
		open(context);
		try {
			mDb.execSQL(sql, bindArgs);
		} finally {
			close();
		}
	}

	/**
	 * rawQuery
	 * 
	 * @param sql
	 * @param values
	 * @return
	 */
	public Cursor rawQuery(String sql, String[] values) {
		open(context);
		// The database is left open here so the returned Cursor can still read from it.
		return mDb.rawQuery(sql, values);
	}

	/**
	 * query
	 * 
	 * @param table
	 * @param columns
	 * @param selection
	 * @param selectionArgs
	 * @param groupBy
	 * @param having
	 * @param orderBy
	 * @return
	 */
	public Cursor query(String table, String[] columns, String selection,
			String[] selectionArgs, String groupBy, String having,
			String orderBy) {
		open(context);
		return mDb.query(table, columns, selection, selectionArgs, groupBy,
				having, orderBy);
	}

}
