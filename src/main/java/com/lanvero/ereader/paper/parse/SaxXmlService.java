package com.lanvero.ereader.paper.parse;

import com.lanvero.ereader.paper.model.Page;
import com.lanvero.ereader.paper.model.PageInfo;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Parses the two XML formats. Each call uses a fresh SAX parser.
 */
public class SaxXmlService {

	/**
	 * Parses one page's XML into a PageInfo. The stream is closed after the parse, even a failed
	 * one, so callers must not read it again.
	 */
	public static PageInfo read_page_xml(InputStream inStream) throws Exception {
		SAXParserFactory spf = SAXParserFactory.newInstance();
		// the handlers match on localName, which only a namespace-aware parser reports
		spf.setNamespaceAware(true);
		// do not resolve external entities
		spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		SAXParser saxParser = spf.newSAXParser();
		PageParseHandler handler = new PageParseHandler();
		try {
			saxParser.parse(inStream, handler);
		} finally {
			inStream.close();
		}
		return handler.getPageInfo();
	}

	/**
	 * Parses the paper config into its list of pages. The stream is closed the same way.
	 */
	public static List<Page> read_Info_cfg(InputStream inStream) throws Exception {
		SAXParserFactory spf = SAXParserFactory.newInstance();
		// the handlers match on localName, which only a namespace-aware parser reports
		spf.setNamespaceAware(true);
		// do not resolve external entities
		spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		SAXParser saxParser = spf.newSAXParser();
		PaperParseHandler handler = new PaperParseHandler();
		try {
			saxParser.parse(inStream, handler);
		} finally {
			inStream.close();
		}
		return handler.getPageList();
	}

	/**
	 * Returns the raw response body stream. The caller reads it and closes it.
	 */
	public static InputStream getXml() throws  ClientProtocolException,IOException {
		DefaultHttpClient client = new DefaultHttpClient();
		HttpGet method = new HttpGet("");
		HttpResponse response = client.execute(method);
		HttpEntity entry = response.getEntity();
		return entry.getContent();
	}

}
