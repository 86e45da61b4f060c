package com.lanvero.ereader.paper.model;

/**
 * One page of a paper as info.cfg lists it: the zip entry of its page XML and of its image.
 */
public class Page {
	private String xml;
	private String image;

	public String getXml() {
		return xml;
	}

	public void setXml(String xml) {
		this.xml = xml;
	}

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}
}
