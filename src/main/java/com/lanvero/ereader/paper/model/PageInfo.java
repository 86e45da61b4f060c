package com.lanvero.ereader.paper.model;

import java.util.List;

/**
 * One page XML: its attributes and its articles. Width and Height are in page coordinates, the
 * space the articles' points are given in.
 */
public class PageInfo {
	private String pageNo;
	private String pageName;
	private String pageName2;
	private String wide;
	private int height;
	private int width;
	private List<Article> articleList;

	public void setPageNo(String pageNo) {
		this.pageNo = pageNo;
	}

	public void setPageName(String pageName) {
		this.pageName = pageName;
	}

	public void setPageName2(String pageName2) {
		this.pageName2 = pageName2;
	}

	public void setWide(String wide) {
		this.wide = wide;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public List<Article> getArticleList() {
		return articleList;
	}

	public void setArticleList(List<Article> articleList) {
		this.articleList = articleList;
	}
}
