package com.lanvero.ereader.paper.model;

/**
 * A corner of an article's area, in page coordinates.
 */
public class Point {
	private int x;
	private int y;

	public int getX() {
		return x;
	}

	public void setX(int x) {
		this.x = x;
	}

	public int getY() {
		return y;
	}

	public void setY(int y) {
		this.y = y;
	}
}
