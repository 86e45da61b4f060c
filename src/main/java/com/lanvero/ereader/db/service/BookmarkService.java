/*
 * Stores and queries rows of the bookmark table through its own EReaderBooksDatabaseHelper,
 * mapping columns 0 to 5 by position onto the Bookmark constructor. Reads close the cursor and
 * call the helper's close(), while writes only call execSQL. Except for getCount and the paged
 * getData, lookups are keyed by book id rather than bookmark id. add combines the list, count,
 * delete and save methods to toggle a bookmark on a page while capping each book's count.
 */
package com.lanvero.ereader.db.service;

import android.content.Context;
import android.database.Cursor;

import com.lanvero.ereader.db.EReaderBooksDatabaseHelper;
import com.lanvero.ereader.model.Bookmark;

import java.util.ArrayList;
import java.util.List;

public class BookmarkService implements BaseService<Bookmark> {

	private EReaderBooksDatabaseHelper mHelper;

	public BookmarkService(Context context) {

		mHelper = new EReaderBooksDatabaseHelper(context);

	}

	@Override
	public void delete(Integer id) {

		// Deletes one bookmark by its own id, which is how add removes the oldest entry.
		String sql = "delete from bookmark where id=?";
		Object[] args = { id };
		mHelper.execSQL(sql, args);
	}

	public void delete(Integer bookId,Integer page) {

		// Removes every bookmark of that book on that page, not just one.
		String sql = "delete from bookmark where bookid=? and page=?";
		Object[] args = { bookId ,page};
		mHelper.execSQL(sql, args);
	}
	@Override
	public Bookmark find(Integer bookId) {

		Bookmark bookmark = null;
		// Although the interface calls the parameter an id, this filters by book id. It returns
		// only the first bookmark of that book, or null.
		String sql = "select * from bookmark where bookid=?";
		String[] args = { bookId + "" };
		Cursor cur = mHelper.rawQuery(sql, args);

		if (cur.moveToFirst()) {

			// 存在记录
			bookmark = new Bookmark(cur.getInt(0), cur.getInt(1),
					cur.getString(2), cur.getString(3), cur.getInt(4),
					cur.getString(5));

		}

		cur.close();
		mHelper.close();

		return bookmark;
	}

	@Override
	public int getCount() {

		String sql = "select count(*) from bookmark";
		Cursor cur = mHelper.rawQuery(sql, null);

		cur.moveToFirst();

		int count = cur.getInt(0);

		cur.close();
		mHelper.close();

		return count;
	}

	public int getCountByBookId(Integer bookId) {

		// add uses this count to decide whether the cap of 10 has been reached.
		String sql = "select count(*) from bookmark where bookid=?";
		String[] args = { bookId + "" };
		Cursor cur = mHelper.rawQuery(sql, args);

		cur.moveToFirst();

		int count = cur.getInt(0);

		cur.close();
		mHelper.close();

		return count;
	}

	public List<Bookmark> getData(Integer bookId, String order) {

		// order is pasted into the SQL text, so it must be a valid ORDER BY expression such as
		// "time asc"; only bookId is bound.
		String sql = "select * from bookmark where bookid=? order by " + order;
		String[] args = { bookId + "" };
		Cursor cur = mHelper.rawQuery(sql, args);

		List<Bookmark> bookmarkList = new ArrayList<Bookmark>();
		Bookmark aBookmark;
		while (cur.moveToNext()) {

			// 存在记录
			aBookmark = new Bookmark(cur.getInt(0), cur.getInt(1),
					cur.getString(2), cur.getString(3), cur.getInt(4),
					cur.getString(5));

			bookmarkList.add(aBookmark);
		}

		cur.close();
		mHelper.close();

		return bookmarkList;
	}

	@Override
	public List<Bookmark> getData(long pageIndex, long pageSize, String order) {

		// SQLite reads LIMIT a,b as offset a and count b, so pageIndex is a row offset, not a page
		// number: pageIndex 20 with pageSize 10 returns the 21st to 30th rows.
		String sql = "select * from bookmark order by " + order + " limit ?,? ";
		String[] args = { String.valueOf(pageIndex),
				String.valueOf(pageSize) };
		Cursor cur = mHelper.rawQuery(sql, args);

		List<Bookmark> bookmarkList = new ArrayList<Bookmark>();
		Bookmark aBookmark;
		while (cur.moveToNext()) {

			aBookmark = new Bookmark(cur.getInt(0), cur.getInt(1),
					cur.getString(2), cur.getString(3), cur.getInt(4),
					cur.getString(5));

			bookmarkList.add(aBookmark);
		}

		cur.close();
		mHelper.close();

		return bookmarkList;
	}

	@Override
	public void save(Bookmark obj) {

		// The id column is left out of the insert, so obj.getId() is ignored here, though update
		// uses it as the key.
		String sql = "insert into bookmark(bookid,intro,description,page,time)"
				+ " values(?,?,?,?,?)";

		Object[] args = { obj.getBookId(), obj.getIntro(),
				obj.getDescription(), obj.getPage(), obj.getTime() };

		mHelper.execSQL(sql, args);
	}

	@Override
	public void update(Bookmark obj) {

		String sql = "update bookmark set bookid=?,intro=?,description=?,page=?,time=? where id=?";
		Object[] args = { obj.getBookId(), obj.getIntro(),
				obj.getDescription(), obj.getPage(), obj.getTime(),obj.getId() };

		mHelper.execSQL(sql, args);
	}

	public List<Bookmark> getDataByBookId(Integer bookId) {

		// Returns the same rows as getData(bookId, order) but with no ORDER BY.
		String sql = "select * from bookmark where bookid=?";
		String[] args = { bookId + "" };
		Cursor cur = mHelper.rawQuery(sql, args);

		List<Bookmark> bookmarkList = new ArrayList<Bookmark>();
		Bookmark aBookmark;
		while (cur.moveToNext()) {

			// 存在记录
			aBookmark = new Bookmark(cur.getInt(0), cur.getInt(1),
					cur.getString(2), cur.getString(3), cur.getInt(4),
					cur.getString(5));

			bookmarkList.add(aBookmark);
		}

		cur.close();
		mHelper.close();

		return bookmarkList;
	}
	
	
	/**
	 * Keeps at most 10 bookmarks per book. Below 10, obj is saved and true is returned. At 10 or
	 * more, the first row of getData(bookId, "time asc") is deleted first, then obj is saved and
	 * true is returned. When the book already has a bookmark on obj's page, the bookmarks of that
	 * page are deleted and false is returned.
	 */
	public boolean add(Bookmark obj){
		
		boolean isAdd=false;
		
		boolean isNew=true;
		for(Bookmark aMark:this.getDataByBookId(obj.getBookId())){
			// isNew stays true only if no existing bookmark of the book is on obj's page. The loop
			// never stops early, but the && keeps isNew false once a match is seen.
			isNew=isNew&&aMark.getPage()!=obj.getPage();
		}
		//新增
		if(isNew){
			
			//未超过
			if(this.getCountByBookId(obj.getBookId())<10){
				
				this.save(obj);
				
				isAdd=true;
				
			}else{
				
				//超过，删除最早一条
				List<Bookmark> bookmarkList=this.getData(obj.getBookId(), "time asc");
				
				// "time asc" puts the lowest time value first, so index 0 is the oldest bookmark
				// when time values sort chronologically. The list is non-empty because the count
				// was at least 10.
				Bookmark aBookmark=bookmarkList.get(0);
				
				// Deleting before saving keeps the total steady: with 10 stored, removing one and
				// adding one leaves 10.
				this.delete(aBookmark.getId());
				
				this.save(obj);
				
				isAdd=true;
			}

		}else{
			
			//删除
			this.delete(obj.getBookId(),obj.getPage());
		}
		
		
		return isAdd;
	}

}
