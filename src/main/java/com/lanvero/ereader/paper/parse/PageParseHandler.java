/*
 * Builds a PageInfo from one page's XML as a SAX handler: startElement creates each PageInfo,
 * Article, Point and Image object from its attributes, characters fills the article's text fields,
 * and endElement attaches each finished object to the list or parent that encloses it. The handler
 * keeps one current object of each kind, so elements of the same kind are assumed not to nest.
 * startDocument must run before any PageInfo element, since it creates the object that getPageInfo
 * returns.
 */
package com.lanvero.ereader.paper.parse;

import com.lanvero.ereader.paper.model.Article;
import com.lanvero.ereader.paper.model.Image;
import com.lanvero.ereader.paper.model.PageInfo;
import com.lanvero.ereader.paper.model.Point;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class PageParseHandler extends DefaultHandler {
	private PageInfo pageInfo;
	private List<Article> articleList;
	private Article article;
	private List<Point> pointList;
	private Point point;
	private List<Image> imageList;
	private Image image;
	/**
	 * Collects an article's Content text chunk by chunk; a new buffer is made at each Article
	 * start and handed to the article at its end.
	 */
	private StringBuffer content;
	/**
	 * Collects the text directly inside an Image element; a new buffer is made for each Image.
	 */
	private StringBuffer description;
	/** All of the current element's text: the parser may hand it in in several chunks. */
	private StringBuffer text = new StringBuffer();
	/**
	 * Name of the most recently opened element, cleared at every end tag, so text that follows a
	 * closed child element, such as whitespace between elements, is not assigned to any field.
	 */
	private String preTAG;

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		// Text outside an Article, including any text inside PageInfo itself, is dropped.
		if (article != null) {
			String temp = new String(ch, start, length);
			text.append(temp);
			// These setters get the whole text gathered so far, so the last chunk leaves the full
			// value; for example, chunks "Ne" and "ws" set the title to "Ne" and then to "News".
			if ("IntroTitle".equals(preTAG)) {
				article.setIntroTitle(text.toString());
			} else if ("Title".equals(preTAG)) {
				article.setTitle(text.toString());
			} else if ("SubTitle".equals(preTAG)) {
				article.setSubTitle(text.toString());
			} else if ("Author".equals(preTAG)) {
				article.setAuthor(text.toString());
			} else if ("Source".equals(preTAG)) {
				article.setSource(text.toString());
			} else if ("Content".equals(preTAG)) {
				// Content and Image text append only the new chunk, because their buffers already
				// hold the earlier chunks.
				content.append(temp);
			} else if ("Image".equals(preTAG)) {
				description.append(temp);
			}
		}
	}

	@Override
	public void endDocument() throws SAXException {
		super.endDocument();
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		if ("ArticleList".equals(localName)) {
			pageInfo.setArticleList(articleList);
			// Set to null so that a later ArticleList start creates a fresh list.
			articleList = null;
		} else if ("Article".equals(localName)) {
			if (article != null) {
				// The article keeps this buffer itself, so the field is cleared rather than
				// reused.
				article.setContent(content);
				articleList.add(article);
				article = null;
				content = null;
				}
		} else if ("PointList".equals(localName)) {
			article.setPointList(pointList);
			pointList = null;
		} else if ("Point".equals(localName)) {
			pointList.add(point);
			point = null;
		} else if ("ImageList".equals(localName)) {
			article.setImageList(imageList);
			imageList = null;
		} else if ("Image".equals(localName)) {
			image.setDescription(description);
			imageList.add(image);
			image = null;
		}
		preTAG = null;
	}

	@Override
	public void startDocument() throws SAXException {
		pageInfo = new PageInfo();
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		if ("PageInfo".equals(localName)) {
			pageInfo.setPageNo(attributes.getValue("PageNo"));
			pageInfo.setPageName(attributes.getValue("PageName"));
			pageInfo.setPageName2(attributes.getValue("PageName2"));
			// Height and Width are parsed as ints; a missing or non-numeric value throws
			// NumberFormatException and aborts the parse.
			pageInfo.setHeight(Integer.parseInt(attributes.getValue("Height")));
			pageInfo.setWidth(Integer.parseInt(attributes.getValue("Width")));
			pageInfo.setWide(attributes.getValue("Wide"));
		} else if ("PointList".equals(localName)) {
			pointList = new ArrayList<Point>();
		} else if ("ArticleList".equals(localName)) {
			articleList = new ArrayList<Article>();
		} else if ("Article".equals(localName)) {
			article = new Article();
			article.setDeleted(attributes.getValue("Deleted"));
			article.setTransfer(attributes.getValue("Transfer"));
			article.setUnited(attributes.getValue("United"));
			article.setId(attributes.getValue("ID"));
			content = new StringBuffer();
		}else if ("PointList".equals(localName)) {
			pointList = new ArrayList<Point>();
		} else if ("Point".equals(localName)) {
			point = new Point();
			point.setX(Integer.parseInt(attributes.getValue("X")));
			point.setY(Integer.parseInt(attributes.getValue("Y")));
		} else if ("ImageList".equals(localName)) {
			imageList = new ArrayList<Image>();
		} else if ("Image".equals(localName)) {
			image = new Image();
			image.setAuthor(attributes.getValue("Author"));
			image.setName(attributes.getValue("Name"));
			image.setSource(attributes.getValue("Source"));
			description = new StringBuffer();
		}
		// Recording the tag and emptying text here starts the text accumulation for this element.
		preTAG = localName;
		text.setLength(0);
	}

	/**
	 * Null until a document has started.
	 */
	public PageInfo getPageInfo() {
		return pageInfo;
	} 
}
