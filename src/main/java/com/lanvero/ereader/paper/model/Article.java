/*
 * Holds one article filled through its setters. Only the title, content, point list and image list
 * can be read back, each through a getter.
 */
package com.lanvero.ereader.paper.model;

import java.util.ArrayList;
import java.util.List;

/**
 * One article of a page: its texts, the polygon of its area on the page and its images. An
 * article without a title or an image list has an empty one.
 */
public class Article {
	private String id;
	private String deleted;
	private String transfer;
	private String united;
	private String introTitle;
	private String title = "";
	private String subTitle;
	private String author;
	private String source;
	/**
	 * getContent returns this buffer itself, so text appended through it goes straight into the
	 * article.
	 */
	private StringBuffer content = new StringBuffer();
	/**
	 * Null until setPointList is called, unlike the title, content and image list, which start
	 * empty.
	 */
	private List<Point> pointList;
	private List<Image> imageList = new ArrayList<Image>();

	public void setId(String id) {
		this.id = id;
	}

	public void setDeleted(String deleted) {
		this.deleted = deleted;
	}

	public void setTransfer(String transfer) {
		this.transfer = transfer;
	}

	public void setUnited(String united) {
		this.united = united;
	}

	public void setIntroTitle(String introTitle) {
		this.introTitle = introTitle;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setSubTitle(String subTitle) {
		this.subTitle = subTitle;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public StringBuffer getContent() {
		return content;
	}

	public void setContent(StringBuffer content) {
		this.content = content;
	}

	public List<Point> getPointList() {
		return pointList;
	}

	public void setPointList(List<Point> pointList) {
		this.pointList = pointList;
	}

	public List<Image> getImageList() {
		return imageList;
	}

	/**
	 * Replaces the list outright; passing null makes getImageList return null.
	 */
	public void setImageList(List<Image> imageList) {
		this.imageList = imageList;
	}
}
