package com.lanvero.ereader.paper.model;

/**
 * An article's image: the zip entry holding it and its description text.
 */
public class Image {
	private String name;
	private String author;
	private String source;
	private StringBuffer description;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public StringBuffer getDescription() {
		return description;
	}

	public void setDescription(StringBuffer description) {
		this.description = description;
	}
}
