/*
 * Stores and queries rows of the books table through an EReaderBooksDatabaseHelper, converting
 * between table rows and Book objects. Writes go through execSQL with bound arguments. Each read
 * goes through rawQuery or query, builds Book objects from columns 0 to 21 by position, then
 * closes the cursor and calls the helper's close(). A state of -1 is excluded by getData,
 * getDataByTablet and getUnDeleteCount, but getCount, getBooksBySort, getExternalBooks and the
 * single-row lookups still return such rows. Removing rows and removing files are separate: delete
 * touches only the row, deleteFile only the files, and deleteExternalBook does both.
 */
package com.lanvero.ereader.db.service;

import android.content.Context;
import android.database.Cursor;

import com.lanvero.ereader.db.EReaderBooksDatabaseHelper;
import com.lanvero.ereader.model.Book;
import com.lanvero.ereader.utils.Contants;
import com.lanvero.ereader.utils.FileUtils;

import java.util.ArrayList;
import java.util.List;

public class BookService implements BaseService<Book> {

	/**
	 * Shared by every method; the read methods call its close() after reading, while the write
	 * methods only call execSQL.
	 */
	private EReaderBooksDatabaseHelper mHelper;

	public BookService(Context context) {

		mHelper = new EReaderBooksDatabaseHelper(context);

	}

	@Override
	public void update(Book book) {

		// Rows are matched by sid, not by id, so the argument array must keep the placeholder
		// order with sid last. Columns not listed here, such as state, tabletId, progress and
		// paths, keep their stored values.
		String sql = "update books set name=?,type=?,author=?,publish=?,publishdate=?,sysnopsis=?,list=?,sort=?,size=? where sid=?";

		Object[] obj = { book.getName(), book.getType(), book.getAuthor(),
				book.getPublish(), book.getPublishDate(), book.getSysnopsis(),
				book.getList(), book.getSort(), book.getSize(), book.getSid() };

		mHelper.execSQL(sql, obj);
	}

	public void saveBookInfo(Book aBook) {

		// Whatever the caller set for these fields is overwritten with fixed defaults before the
		// insert: tablet -1, EBOOK_STATE_DOWN, both progress values 0 and docType xhe.
		aBook.setTabletId(-1);
		aBook.setState(Contants.EBOOK_STATE_DOWN);
		aBook.setDownloadProgress(0);
		aBook.setReadProgress(0);
		aBook.setDocType("xhe");

		this.save(aBook);

	}

	public void saveExternalBookInfo(Book aBook) {

		// An imported book gets the literal "yes" as both paths, download progress 100 and
		// EBOOK_STATE_NORMAL. docType is left as the caller set it, and deleteExternalBook later
		// uses it to build the file name.
		aBook.setLocalPath("yes");
		aBook.setBookImgPath("yes");

		aBook.setTabletId(-1);
		aBook.setState(Contants.EBOOK_STATE_NORMAL);
		aBook.setDownloadProgress(100);
		aBook.setReadProgress(0);

		this.save(aBook);

	}

	@Override
	public void save(Book obj) {

		// Inserts 19 columns. id, serial and readtime are not supplied, so serial and readtime get
		// values only later, through modifySerial and modifyReadtime.
		String sql = "insert into books(sid,name,type,author,publish,publishdate,sysnopsis,list,sort,tabletId,docType,pages,state,size,localpath,bookimgpath,downloadprogress,readprogress,updatetime)"
				+ " values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";

		Object[] args = { obj.getSid(), obj.getName(), obj.getType(),
				obj.getAuthor(), obj.getPublish(), obj.getPublishDate(),
				obj.getSysnopsis(), obj.getList(), obj.getSort(),
				obj.getTabletId(), obj.getDocType(), obj.getPages(),
				obj.getState(), obj.getSize(), obj.getLocalPath(),
				obj.getBookImgPath(), obj.getDownloadProgress(), obj.getReadProgress(), obj.getUpdateTime() };

		mHelper.execSQL(sql, args);
	}

	@Override
	public void delete(Integer id) {

		// Removes only the row; the book's files stay on disk unless deleteFile is also called.
		String sql = "delete from books where id=?";
		Object[] args = { id };
		mHelper.execSQL(sql, args);
	}

	@Override
	public Book find(Integer id) {

		Book book = null;
		String sql = "select * from books where id=?";
		// id + "" turns a null id into the text "null" instead of throwing.
		String[] args = { id + "" };
		Cursor cur = mHelper.rawQuery(sql, args);

		// Returns null when no row matches. Columns are read by position, so the books table's
		// column order must match the Book constructor's 22 parameters; every read method in this
		// class repeats the same mapping.
		if (cur.moveToFirst()) {

			// 存在记录
			book = new Book(cur.getInt(0), cur.getString(1), cur.getString(2),
					cur.getString(3), cur.getString(4), cur.getString(5),
					cur.getString(6), cur.getString(7), cur.getString(8),
					cur.getString(9), cur.getInt(10), cur.getString(11),
					cur.getInt(12), cur.getInt(13), cur.getInt(14),
					cur.getString(15), cur.getString(16), cur.getInt(17),
					cur.getInt(18), cur.getString(19),cur.getString(20),cur.getInt(21));

		}

		cur.close();
		mHelper.close();

		return book;
	}

	@Override
	public int getCount() {

		// Counts every row, including those with state -1; getUnDeleteCount leaves those out.
		String sql = "select count(*) from books";
		Cursor cur = mHelper.rawQuery(sql, null);

		// count(*) with no GROUP BY always yields exactly one row, so moveToFirst needs no check.
		cur.moveToFirst();

		int count = cur.getInt(0);

		cur.close();
		mHelper.close();

		return count;
	}

	public int getUnDeleteCount() {

		String sql = "select count(*) from books where state != -1";
		Cursor cur = mHelper.rawQuery(sql, null);

		cur.moveToFirst();

		int count = cur.getInt(0);

		cur.close();
		mHelper.close();

		return count;
	}

	@Override
	public List<Book> getData(long startIndex, long maxCount, String order) {

		// The -1 is bound as text, and order is passed unchanged as the ORDER BY clause, for
		// example "name asc".
		Cursor cur = mHelper.query("books", null, "state!=?",
				new String[] { "-1" }, null, null, order);

		List<Book> bookList = new ArrayList<Book>();
		Book aBook;
		while (cur.moveToNext()) {

			aBook = new Book(cur.getInt(0), cur.getString(1), cur.getString(2),
					cur.getString(3), cur.getString(4), cur.getString(5),
					cur.getString(6), cur.getString(7), cur.getString(8),
					cur.getString(9), cur.getInt(10), cur.getString(11),
					cur.getInt(12), cur.getInt(13), cur.getInt(14),
					cur.getString(15), cur.getString(16), cur.getInt(17),
					cur.getInt(18), cur.getString(19),cur.getString(20),cur.getInt(21));

			bookList.add(aBook);
		}

		cur.close();
		mHelper.close();

		return bookList;
	}

	/**
	 * 
	 * @param @param keywords : sql % inject 注入
	 * @param @param order
	 * @return
	 */
	public List<Book> getData(String keywords, String order) {

		// A row matches if any one of name, author or publish contains the keyword; rows with
		// state -1 are still left out.
		String where = "state!=? and (name like ? or author like ? or publish like ?)";

		// Wrapping in % lets the keyword match anywhere in the field: "love" becomes "%love%" and
		// finds a name like "Endless love". A null keywords becomes "%null%".
		Cursor cur = mHelper.query(
				"books",
				null,
				where,
				new String[] { "-1", "%" + keywords + "%",
						"%" + keywords + "%", "%" + keywords + "%" }, null,
				null, order);

		List<Book> bookList = new ArrayList<Book>();
		Book aBook;
		while (cur.moveToNext()) {

			aBook = new Book(cur.getInt(0), cur.getString(1), cur.getString(2),
					cur.getString(3), cur.getString(4), cur.getString(5),
					cur.getString(6), cur.getString(7), cur.getString(8),
					cur.getString(9), cur.getInt(10), cur.getString(11),
					cur.getInt(12), cur.getInt(13), cur.getInt(14),
					cur.getString(15), cur.getString(16), cur.getInt(17),
					cur.getInt(18), cur.getString(19),cur.getString(20),cur.getInt(21));

			bookList.add(aBook);
		}

		cur.close();
		mHelper.close();

		return bookList;
	}

	public List<Book> getDataByTablet(Integer tabletId) {

		// Unlike getData, the -1 is written into the SQL and only the tablet id is bound. Passing
		// -1, the value that saveBookInfo and saveExternalBookInfo store, selects books saved with
		// that default.
		String where = "state!=-1 and tabletid=? ";

		// Lower downloadprogress comes first: a book at 0 sorts before one at 100. Ties are broken
		// by serial, then name, then larger readtime values first.
		Cursor cur = mHelper.query("books", null, where,
				new String[] { tabletId + "" }, null, null,
				"downloadprogress asc,serial asc,name asc,readtime desc");

		List<Book> bookList = new ArrayList<Book>();
		Book aBook;
		while (cur.moveToNext()) {

			aBook = new Book(cur.getInt(0), cur.getString(1), cur.getString(2),
					cur.getString(3), cur.getString(4), cur.getString(5),
					cur.getString(6), cur.getString(7), cur.getString(8),
					cur.getString(9), cur.getInt(10), cur.getString(11),
					cur.getInt(12), cur.getInt(13), cur.getInt(14),
					cur.getString(15), cur.getString(16), cur.getInt(17),
					cur.getInt(18), cur.getString(19),cur.getString(20),cur.getInt(21));

			bookList.add(aBook);
		}

		cur.close();
		mHelper.close();

		return bookList;
	}

	/**
	 * The two modifyState overloads differ only in the key: sid here, row id in the next one.
	 * Setting -1 hides the book from getData, getDataByTablet and getUnDeleteCount.
	 */
	public void modifyState(String sid, Integer state) {

		String sql = "update books set state=? where sid=?";
		Object[] args = { state, sid };
		mHelper.execSQL(sql, args);
	}

	public void modifyState(Integer id, Integer state) {

		String sql = "update books set state=? where id=?";
		Object[] args = { state, id };
		mHelper.execSQL(sql, args);
	}

	/**
	 * serial is the second sort key in getDataByTablet.
	 */
	public void modifySerial(String sid, Integer serial) {

		String sql = "update books set serial=? where sid=?";
		Object[] args = { serial, sid };
		mHelper.execSQL(sql, args);
	}

	public void modifySerial(Integer id, Integer serial) {

		String sql = "update books set serial=? where id=?";
		Object[] args = { serial, id };
		mHelper.execSQL(sql, args);
	}

	public void modifyTablet(Integer id, Integer tabletid) {

		String sql = "update books set tabletid=? where id=?";
		Object[] args = { tabletid, id };
		mHelper.execSQL(sql, args);
	}

	public void modifyReadProgress(Integer id, Integer readPro) {

		String sql = "update books set readprogress=? where id=?";
		Object[] args = { readPro, id };
		mHelper.execSQL(sql, args);
	}

	/**
	 * Keyed by sid. The new value changes the order in getDataByTablet and getDownBooks.
	 */
	public void modifyDownloadProgress(String sid, Integer downPro) {

		String sql = "update books set downloadprogress=? where sid=?";
		Object[] args = { downPro, sid };
		mHelper.execSQL(sql, args);
	}

	/**
	 * Synchronized on this BookService instance, and only this method is. Threads sharing one
	 * instance therefore take turns on updatetime writes, but not on any other write.
	 */
	public synchronized void modifyUpdatetime(String updatetime, String sid) {

		String sql = "update books set updatetime=? where sid=?";
		String[] args = { updatetime, sid };
		mHelper.execSQL(sql, args);
	}

	/**
	 * readtime is the last sort key in getDataByTablet, where larger values come first.
	 */
	public void modifyReadtime(String readtime, Integer bookID) {

		String sql = "update books set readtime=? where id=?";
		Object[] args = { readtime, bookID };
		mHelper.execSQL(sql, args);
	}
	
	public void modifyPage(Integer pages, Integer id){
		
		// Arguments are pages first, then id, matching the placeholders.
		String sql = "update books set pages=? where id=?";
		Object[] args = { pages, id };
		mHelper.execSQL(sql, args);
	}

	public Book getBook(String sid) {

		Book book = null;
		// If several rows share a sid, only the first one returned is used; returns null when
		// there is none.
		String sql = "select * from books where sid=?";
		String[] args = { sid };
		Cursor cur = mHelper.rawQuery(sql, args);

		if (cur.moveToFirst()) {

			// 存在记录
			book = new Book(cur.getInt(0), cur.getString(1), cur.getString(2),
					cur.getString(3), cur.getString(4), cur.getString(5),
					cur.getString(6), cur.getString(7), cur.getString(8),
					cur.getString(9), cur.getInt(10), cur.getString(11),
					cur.getInt(12), cur.getInt(13), cur.getInt(14),
					cur.getString(15), cur.getString(16), cur.getInt(17),
					cur.getInt(18), cur.getString(19),cur.getString(20),cur.getInt(21));

		}

		cur.close();
		mHelper.close();

		return book;
	}

	public Book isExistBook(String name, String docType) {

		Book book = null;
		// Exact match on name and doctype. The result is the first matching Book or null, not a
		// boolean.
		String sql = "select * from books where name=? and doctype=?";
		String[] args = { name, docType };
		Cursor cur = mHelper.rawQuery(sql, args);

		if (cur.moveToFirst()) {

			// 存在记录
			book = new Book(cur.getInt(0), cur.getString(1), cur.getString(2),
					cur.getString(3), cur.getString(4), cur.getString(5),
					cur.getString(6), cur.getString(7), cur.getString(8),
					cur.getString(9), cur.getInt(10), cur.getString(11),
					cur.getInt(12), cur.getInt(13), cur.getInt(14),
					cur.getString(15), cur.getString(16), cur.getInt(17),
					cur.getInt(18), cur.getString(19),cur.getString(20),cur.getInt(21));

		}

		cur.close();
		mHelper.close();

		return book;
	}

	public boolean needSync(String sid, String synTime) {

		boolean needSync = false;

		Book aBook = getBook(sid);
		// A sid with no row never needs sync.
		if (aBook != null) {
			// True when the stored state is positive, or when the stored updatetime sorts before
			// synTime under String.compareTo. That comparison is character by character, so both
			// times need one fixed-width format: "0930" < "1015" holds, but "930" < "1015" does
			// not. When state is positive the time is never read, so a null stored updatetime
			// throws only when state is 0 or less.
			if ((aBook.getState() > 0) || (aBook.getUpdateTime().compareTo(synTime) < 0)) {

				needSync = true;
			}
		}

		return needSync;
	}

	public List<Book> getDownBooks() {

		// Only rows with state 1, smallest size first, and among equal sizes the
		// furthest-downloaded first.
		String sql = "select * from books where state=1 order by size asc,downloadprogress desc";
		Cursor cur = mHelper.rawQuery(sql, null);

		List<Book> bookList = new ArrayList<Book>();
		Book aBook;
		while (cur.moveToNext()) {

			aBook = new Book(cur.getInt(0), cur.getString(1), cur.getString(2),
					cur.getString(3), cur.getString(4), cur.getString(5),
					cur.getString(6), cur.getString(7), cur.getString(8),
					cur.getString(9), cur.getInt(10), cur.getString(11),
					cur.getInt(12), cur.getInt(13), cur.getInt(14),
					cur.getString(15), cur.getString(16), cur.getInt(17),
					cur.getInt(18), cur.getString(19),cur.getString(20),cur.getInt(21));

			bookList.add(aBook);
		}

		cur.close();
		mHelper.close();

		return bookList;
	}

	public List<Book> getExternalBooks() {

		// SQLite's substr counts from 1, so this compares the first four characters of sid with
		// EXTERNAL_BOOK_PREFIX; a prefix of any other length can never match. There is no state
		// filter, so rows with state -1 are included.
		String sql = "select * from books where substr(sid,1,4)=?";
		Cursor cur = mHelper.rawQuery(sql, new String[] { Contants.EXTERNAL_BOOK_PREFIX });

		List<Book> bookList = new ArrayList<Book>();
		Book aBook;
		while (cur.moveToNext()) {

			aBook = new Book(cur.getInt(0), cur.getString(1), cur.getString(2),
					cur.getString(3), cur.getString(4), cur.getString(5),
					cur.getString(6), cur.getString(7), cur.getString(8),
					cur.getString(9), cur.getInt(10), cur.getString(11),
					cur.getInt(12), cur.getInt(13), cur.getInt(14),
					cur.getString(15), cur.getString(16), cur.getInt(17),
					cur.getInt(18), cur.getString(19),cur.getString(20),cur.getInt(21));

			bookList.add(aBook);
		}

		cur.close();
		mHelper.close();

		return bookList;
	}

	public List<Book> getBooksBySort(String sort) {

		// Exact match on sort, ordered by name, without the state -1 filter.
		String sql = "select * from books where sort=? order by name";
		Cursor cur = mHelper.rawQuery(sql, new String[] { sort });

		List<Book> bookList = new ArrayList<Book>();
		Book aBook;
		while (cur.moveToNext()) {

			aBook = new Book(cur.getInt(0), cur.getString(1), cur.getString(2),
					cur.getString(3), cur.getString(4), cur.getString(5),
					cur.getString(6), cur.getString(7), cur.getString(8),
					cur.getString(9), cur.getInt(10), cur.getString(11),
					cur.getInt(12), cur.getInt(13), cur.getInt(14),
					cur.getString(15), cur.getString(16), cur.getInt(17),
					cur.getInt(18), cur.getString(19),cur.getString(20),cur.getInt(21));

			bookList.add(aBook);
		}

		cur.close();
		mHelper.close();

		return bookList;
	}

	/**
	 * @Title: deleteFile
	 * @Description: 删除文件
	 * @param @param id
	 * @return void
	 */
	public void deleteFile(int id) {

		// find returns null for an unknown id, and the getSid calls below then throw
		// NullPointerException. Only files are removed; the row stays.
		Book book = this.find(id);

		String filePath = "";

		// For sid "b1" the paths are PATH + PATH_EBOOK + "b1.xhe", PATH + PATH_EBOOK +
		// "b1.xhe.tmp" and PATH + PATH_EBOOK_IMG + "b1.jpg".
		filePath = Contants.PATH + Contants.PATH_EBOOK + book.getSid() + ".xhe";
		FileUtils.deleteFile(filePath);

		filePath = Contants.PATH + Contants.PATH_EBOOK + book.getSid() + ".xhe.tmp";
		FileUtils.deleteFile(filePath);

		filePath = Contants.PATH + Contants.PATH_EBOOK_IMG + book.getSid() + ".jpg";
		FileUtils.deleteFile(filePath);
	}

	/**
	 * @Title: deleteExternalBook
	 * @Description: 删除本地导入的图书文件
	 * @param @param id
	 * @return void
	 */
	public void deleteExternalBook(int id) {

		// This must run before delete: once the row is gone, find returns null and the file names
		// can no longer be built.
		Book book = this.find(id);

		// 删除DB
		this.delete(id);

		// 删除图书文件
		String filePath = "";
		// Imported files are named by book name and docType rather than sid: name "novel" with
		// docType "txt" gives PATH + PATH_EBOOK + "novel.txt".
		filePath = Contants.PATH + Contants.PATH_EBOOK + book.getName() + "."
				+ book.getDocType();
		FileUtils.deleteFile(filePath);

		// 删除图书图片目录
		filePath = Contants.PATH + Contants.PATH_EBOOK_IMG + book.getName() + ".jpg";
		// The cover is likewise keyed by name, under PATH_EBOOK_IMG with a .jpg suffix.
		FileUtils.deleteFile(filePath);

	}
}
