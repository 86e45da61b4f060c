/*
 * Holds a book's columns as plain fields, most with a getter and setter. An object made by the
 * empty constructor has null ids and progress values, while the full constructor always fills
 * them.
 */
package com.lanvero.ereader.model;

/**
 * One row of the BOOKS table. The 22-argument constructor takes the columns in table order, as
 * BookService reads them by position.
 */
public class Book {

	/**
	 * Null after the empty constructor; there is no setter, so only the full constructor gives a
	 * book its id.
	 */
	private Integer id;
	private String sid;
	private String name;
	private String type;
	private String author;
	private String publish;
	private String publishDate;
	private String sysnopsis;
	private String list;
	private String sort;
	private int tabletId;
	private String docType;
	private int pages;
	/**
	 * ShelfActivity opens a book only when this equals EBOOK_STATE_NORMAL and reports
	 * EBOOK_STATE_DOWN as an unfinished download.
	 */
	private int state;
	/**
	 * Boxed fields: the constructor takes ints for size, readProgress and downloadProgress, so a
	 * constructed book never has them null, unlike one from the empty constructor.
	 */
	private Integer size;
	/**
	 * ShelfActivity reads this as a flag, looking for a cover file only when it is "yes", not as a
	 * path.
	 */
	private String bookImgPath;
	private String localPath;
	private Integer readProgress;
	private Integer downloadProgress;
	private String updateTime;
	/**
	 * readTime and serial have no getter or setter in this class, so they are only ever set by the
	 * full constructor.
	 */
	private String readTime;
	private int serial;

	/**
	 * Leaves every object field null and every int field 0; callers then fill it through the
	 * setters.
	 */
	public Book() {
	}

	/**
	 * Arguments must come in the column order BookService reads by position; swapping two String
	 * or int arguments compiles but fills the wrong fields.
	 */
	public Book(int id, String sid, String name, String type, String author,
			String publish, String publishDate, String sysnopsis, String list,
			String sort, int tabletId, String docType, int pages, int state,
			int size, String bookImgPath, String localPath, int readProgress,
			int downloadProgress, String updateTime, String readTime, int serial) {
		this.id = id;
		this.sid = sid;
		this.name = name;
		this.type = type;
		this.author = author;
		this.publish = publish;
		this.publishDate = publishDate;
		this.sysnopsis = sysnopsis;
		this.list = list;
		this.sort = sort;
		this.tabletId = tabletId;
		this.docType = docType;
		this.pages = pages;
		this.state = state;
		this.size = size;
		this.bookImgPath = bookImgPath;
		this.localPath = localPath;
		this.readProgress = readProgress;
		this.downloadProgress = downloadProgress;
		this.updateTime = updateTime;
		this.readTime = readTime;
		this.serial = serial;
	}

	public Integer getId() {
		return id;
	}

	public String getSid() {
		return sid;
	}

	public void setSid(String sid) {
		this.sid = sid;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public String getPublish() {
		return publish;
	}

	public void setPublish(String publish) {
		this.publish = publish;
	}

	public String getPublishDate() {
		return publishDate;
	}

	public void setPublishDate(String publishDate) {
		this.publishDate = publishDate;
	}

	public String getSysnopsis() {
		return sysnopsis;
	}

	public void setSysnopsis(String sysnopsis) {
		this.sysnopsis = sysnopsis;
	}

	public String getList() {
		return list;
	}

	public void setList(String list) {
		this.list = list;
	}

	public String getSort() {
		return sort;
	}

	public void setSort(String sort) {
		this.sort = sort;
	}

	public int getTabletId() {
		return tabletId;
	}

	public void setTabletId(int tabletId) {
		this.tabletId = tabletId;
	}

	public String getDocType() {
		return docType;
	}

	public void setDocType(String docType) {
		this.docType = docType;
	}

	public int getPages() {
		return pages;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public Integer getSize() {
		return size;
	}

	public void setSize(Integer size) {
		this.size = size;
	}

	public String getBookImgPath() {
		return bookImgPath;
	}

	public void setBookImgPath(String bookImgPath) {
		this.bookImgPath = bookImgPath;
	}

	public String getLocalPath() {
		return localPath;
	}

	public void setLocalPath(String localPath) {
		this.localPath = localPath;
	}

	public Integer getReadProgress() {
		return readProgress;
	}

	public void setReadProgress(Integer readProgress) {
		this.readProgress = readProgress;
	}

	public Integer getDownloadProgress() {
		return downloadProgress;
	}

	public void setDownloadProgress(Integer downloadProgress) {
		this.downloadProgress = downloadProgress;
	}

	public String getUpdateTime() {
		return updateTime;
	}

	public void setUpdateTime(String updateTime) {
		this.updateTime = updateTime;
	}
}
