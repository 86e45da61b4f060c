/*
 * Reads and writes rows of the booktablet table through EReaderBooksDatabaseHelper, mapping each
 * row to a Booktablet by column position: an int id at 0, three strings at 1 to 3 and an int at 4.
 * Each query method closes its cursor and then the helper before it returns, while save, update
 * and delete only run execSQL. getLastBooktabletId and isUniquely are built on getCount and
 * getData, so they depend on the same row layout.
 */
package com.lanvero.ereader.db.service;

import android.content.Context;
import android.database.Cursor;

import com.lanvero.ereader.db.EReaderBooksDatabaseHelper;
import com.lanvero.ereader.model.Booktablet;

import java.util.ArrayList;
import java.util.List;

/**
 * 书架分类DAO
 *
 */
public class BooktabletService implements BaseService<Booktablet> {
	
	private EReaderBooksDatabaseHelper mHelper;

	public BooktabletService(Context context) {
		super();
		mHelper = new EReaderBooksDatabaseHelper(context);
	}

	@Override
	public void delete(Integer id) {
		String sql = "delete from booktablet where id=?";
		Object[] arg = {id};
		mHelper.execSQL(sql, arg);

	}

	@Override
	public Booktablet find(Integer id) {
		String sql = "select * from booktablet where id=?";
		String arg[] = {id+""};
		Cursor cursor = mHelper.rawQuery(sql, arg);
		
		Booktablet booktablet = null;
		// Returns null when no row has the id; otherwise the first matching row is mapped.
		if (cursor.moveToFirst()) {
			booktablet = new Booktablet(cursor.getInt(0), cursor.getString(1), cursor.getString(2),cursor.getString(3), cursor.getInt(4));
		} 
		cursor.close();
		mHelper.close();
		return booktablet;
	}

	@Override
	public int getCount() {
		String sql = "select count(*) from booktablet";
		Cursor cursor = mHelper.rawQuery(sql, null);
		// count(*) always yields exactly one row, so moveToFirst needs no check here.
		cursor.moveToFirst();
		int count = cursor.getInt(0);
		cursor.close();
		mHelper.close();
		return count;
	}

	@Override
	public List<Booktablet> getData(long startIndex, long maxCount, String order) {
		// The order text is joined into the SQL as given, while the offset and row limit are bound
		// as the two parameters of limit ?,?.
		String sql = "select * from booktablet order by " + order + " limit ?,? ";
		String arg[] = {String.valueOf(startIndex), String.valueOf(maxCount)};
		
		Cursor cursor = mHelper.rawQuery(sql, arg);
		
		List<Booktablet> result = new ArrayList<Booktablet>();
		Booktablet booktablet = null;
		while(cursor.moveToNext()){
			
			booktablet = new Booktablet(cursor.getInt(0), cursor.getString(1), cursor.getString(2),cursor.getString(3), cursor.getInt(4));
			result.add(booktablet);
		}
		cursor.close();
		mHelper.close();
		
		return result;
	}
	
	public List<Booktablet> getData(){
		String sql = "select * from booktablet order by serial asc";
		
		Cursor cursor = mHelper.rawQuery(sql, null);
		
		List<Booktablet> result = new ArrayList<Booktablet>();
		Booktablet booktablet = null;
		while(cursor.moveToNext()){
			
			booktablet = new Booktablet(cursor.getInt(0), cursor.getString(1), cursor.getString(2),cursor.getString(3), cursor.getInt(4));
			result.add(booktablet);
		}
		cursor.close();
		mHelper.close();
		
		return result;
	}

	@Override
	public void save(Booktablet obj) {
		String sql = "insert into booktablet(name,description,time,serial) values(?,?,?,?)";
		Object[] arg = {obj.getName(),obj.getDescription(),obj.getTime(),obj.getSerial()};
		mHelper.execSQL(sql, arg);
	}

	@Override
	public void update(Booktablet obj) {
		String sql = "update booktablet set name=?,description=?,time=?,serial=? where id=?";
		Object[] arg = {obj.getName(),obj.getDescription(),obj.getTime(),obj.getSerial(),obj.getId()};
		mHelper.execSQL(sql, arg);

	}
	
	public int getLastBooktabletId() {
		// Takes the row at offset count-1 in id order, which is the highest id: with 5 rows the
		// offset is 4 and the fifth row comes back. On an empty table the list is empty and get(0)
		// throws IndexOutOfBoundsException.
		List<Booktablet> list = getData(getCount()-1, 1, "id asc");
		return list.get(0).getId();
	}
	
	public boolean isUniquely(String name){
		String sqlString = "select count(*) from booktablet where name = ?";
		String[] arg = {name};
		Cursor cursor = mHelper.rawQuery(sqlString, arg);
		cursor.moveToFirst();
		// The column is read by its generated name count(*); the result is true only when no row
		// already has exactly this name.
		int counts = cursor.getInt(cursor.getColumnIndex("count(*)"));
		boolean res = (counts == 0)?true:false;
		cursor.close();
		mHelper.close();
		return res;
	}
}
