package com.lanvero.ereader.paper.parse;

import com.lanvero.ereader.paper.model.Page;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler for a paper's info.cfg, which lists its pages in order:
 * <pre>
 * &lt;Paper&gt;
 *   &lt;Page&gt;&lt;Xml&gt;p1.xml&lt;/Xml&gt;&lt;Image&gt;p1.jpg&lt;/Image&gt;&lt;/Page&gt; ...
 * &lt;/Paper&gt;
 * </pre>
 * Xml and Image are the zip entries of the page's XML and of its image. The page being filled is
 * held in a field from its start tag to its end tag, then added to the list.
 */
public class PaperParseHandler extends DefaultHandler {
	private List<Page> pageList;
	private Page page;
	private StringBuffer text;

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		if (page != null && text != null) {
			text.append(ch, start, length);
		}
	}

	@Override
	public void startDocument() throws SAXException {
		pageList = new ArrayList<Page>();
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		if ("Page".equals(localName)) {
			page = new Page();
		} else if ("Xml".equals(localName) || "Image".equals(localName)) {
			text = new StringBuffer();
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		if ("Page".equals(localName)) {
			if (page != null) {
				pageList.add(page);
				page = null;
			}
		} else if ("Xml".equals(localName) && page != null) {
			page.setXml(text.toString().trim());
		} else if ("Image".equals(localName) && page != null) {
			page.setImage(text.toString());
		}
		if (!"Page".equals(localName)) {
			text = null;
		}
	}

	public List<Page> getPageList() {
		return pageList;
	}
}
