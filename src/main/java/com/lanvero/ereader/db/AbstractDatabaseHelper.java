/*
 * Base for a SQLite database whose name, version and schema come from subclasses. open wraps those
 * values in a SQLiteOpenHelper and puts a writable database into mDb, which creates or upgrades
 * the schema on first use; close releases it. Each batch of schema statements runs in one
 * transaction.
 */
package com.lanvero.ereader.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * 数据库管理助手
 * 
 */
public abstract class AbstractDatabaseHelper {

	// 数据库对象
	public SQLiteDatabase mDb = null;
	// 辅助管理器对象
	protected CreateDBHelper mDbHelper = null;

	/**
	 * 数据库架构日志标识
	 * 
	 * @return
	 */
	protected abstract String getTag();

	/**
	 * 获得当前数据库名称
	 * 
	 * @return
	 */
	protected abstract String getDatabaseName();

	/**
	 * 获得当前数据库版本
	 * 
	 * @return
	 */
	protected abstract int getDatabaseVersion();

	/**
	 * 创建数据表
	 * 
	 * @return
	 */
	protected abstract String[] createDBTables();

	/**
	 * 销毁数据表
	 * 
	 * @return
	 */
	protected abstract String[] dropDBTables();

	/** 辅助管理器 **/
	private class CreateDBHelper extends SQLiteOpenHelper {
		/**
		 * 构造函数 创建默认数据库
		 * 
		 * @param ctx
		 */
		public CreateDBHelper(Context ctx) {
			super(ctx, AbstractDatabaseHelper.this.getDatabaseName(), null, getDatabaseVersion());
		}

		/**
		 * 数据库第一次创建时被调用
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {
			executeBatch(createDBTables(), db);
		}

		/**
		 * 在数据库版本升级时被调用
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// An upgrade discards every table and its rows, then rebuilds the schema through
			// onCreate.
			Log.w(getTag(), "Upgrading database '" + getDatabaseName()
					+ "' from version " + oldVersion + " to " + newVersion);
			executeBatch(dropDBTables(), db);
			onCreate(db);
		}

		// 批量执行SQL语句
		private void executeBatch(String[] sqls, SQLiteDatabase db) {
			if (sqls != null) {
				db.beginTransaction();
				try {
					int len = sqls.length;
					for (int i = 0; i < len; i++) {
						db.execSQL(sqls[i]);
					}
					db.setTransactionSuccessful();
				} catch (Exception e) {
					Log.e(getTag(), e.getMessage(), e);
				} finally {
					db.endTransaction();
				}
			}
		}
	}

	/**
	 * 打开数据库
	 * 
	 * @throws SQLException
	 *             if the database could be neither opened or created
	 */
	public void open(Context ctx) {
		// Each call builds a fresh helper, so close releases only the one from the latest open.
		mDbHelper = new CreateDBHelper(ctx);
		mDb = mDbHelper.getWritableDatabase();
	}

	/**
	 * 关闭数据库
	 */
	public void close() {
		if (mDbHelper != null) {
			mDbHelper.close();
		}
	}
}
