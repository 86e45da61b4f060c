/*
 * Summarizes the books table by its sort column: getData runs a grouped query that returns one
 * Sort per distinct sort value together with its row count, ordered by the caller's order text.
 * The remaining methods return null or 0 or do nothing.
 */
package com.lanvero.ereader.db.service;

import android.content.Context;
import android.database.Cursor;

import com.lanvero.ereader.db.EReaderBooksDatabaseHelper;
import com.lanvero.ereader.model.Sort;

import java.util.ArrayList;
import java.util.List;

public class SortService implements BaseService<Sort> {
	
	private EReaderBooksDatabaseHelper mHelper;

	public SortService(Context context) {
		super();
		mHelper = new EReaderBooksDatabaseHelper(context);
	}

	@Override
	public void delete(Integer id) {

	}

	@Override
	public Sort find(Integer id) {
		return null;
	}

	@Override
	public int getCount() {
		return 0;
	}

	@Override
	public List<Sort> getData(long startIndex, long maxCount, String order) {
		String[] colums = {"sort", "count(sort)"};
		String groupby = "sort";
		
		// Columns map by position: index 0 is the sort value and index 1 is its count(sort).
		Cursor cursor = mHelper.query("books", colums, null, null, groupby, null, order);
		
		List<Sort> result = new ArrayList<Sort>();
		Sort sort = null;
		while(cursor.moveToNext()){
			sort = new Sort(cursor.getString(0), cursor.getInt(1));
			result.add(sort);
		}
		cursor.close();
		mHelper.close();
		return result;
	}

	@Override
	public void save(Sort obj) {

	}

	@Override
	public void update(Sort obj) {

	}
}
