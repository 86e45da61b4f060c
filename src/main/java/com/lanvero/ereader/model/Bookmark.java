/*
 * Holds a bookmark that cannot change once built. The five-argument constructor sets every field
 * but id, leaving it 0, and the six-argument one delegates to it and then adds the row id.
 */
package com.lanvero.ereader.model;

/**
 * One row of the BOOKMARK table, columns in table order.
 */
public class Bookmark {

	private int id;
	private int bookId;
	private String intro;
	private String description;
	private int page;
	private String time;

	public Bookmark(int id, int bookId, String intro, String description,
			int page, String time) {
		// Chaining first keeps a single place that assigns the shared fields.
		this(bookId, intro, description, page, time);
		this.id = id;
	}

	public Bookmark(int bookId, String intro, String description, int page,
			String time) {
		this.bookId = bookId;
		this.intro = intro;
		this.description = description;
		this.page = page;
		this.time = time;
	}

	public int getId() {
		return id;
	}

	public int getBookId() {
		return bookId;
	}

	public String getIntro() {
		return intro;
	}

	public String getDescription() {
		return description;
	}

	public int getPage() {
		return page;
	}

	public String getTime() {
		return time;
	}
}
