package com.lanvero.ereader.model;

/**
 * A book sort (category name) and the number of books in it.
 */
public class Sort {

	private String sort;
	private int count;

	public Sort(String sort, int count) {
		this.sort = sort;
		this.count = count;
	}
}
