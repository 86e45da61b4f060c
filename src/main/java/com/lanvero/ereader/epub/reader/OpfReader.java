/*
 * Reads an EPUB package document from an archive and pulls out the reading order, the file for
 * each spine item and the Dublin Core metadata. getContent flattens one zip entry into a single
 * line, and every regex method expects that flattened string. getRegexItemref gives the idrefs in
 * spine order, and getRegexContentTitle maps one idref to its href through the manifest. The list
 * and the map are instance fields that every call reuses.
 */
package com.lanvero.ereader.epub.reader;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class OpfReader 
{

	/**
	 * Filled only by getRegexItemref and never cleared, so a second call appends its ids after
	 * those of the first call.
	 */
	private List<String> titleList;
	private Map<String,String> map;

	public OpfReader()
	{
		titleList = new ArrayList<String>();
		map = new HashMap<String, String>();
	}

	/**
	 * path is the archive file and filePath the entry name inside it; the content comes back as
	 * one line with tag-gap whitespace removed.
	 */
	public String getContent(String path,String filePath) throws Exception 
	{
		// The archive, and with it its streams, is closed also when the entry is missing or
		// reading throws.
		try (ZipFile zf = new ZipFile(path)) {
			//获取zip文件中的一个文件或文件夹   
			ZipEntry ze = zf.getEntry(filePath);   
			//获取文件输入流   
			InputStream is = zf.getInputStream(ze);
		  
		
			BufferedReader br = new BufferedReader(new InputStreamReader(is));
		
		    StringBuffer sb = new StringBuffer();
		    String content = null;
			while((content=br.readLine())!=null){
				sb.append(content);
			}
		    String contentTemp = regexContent(sb.toString());
		    br.close();
		    is.close();
		    zf.close();
			return contentTemp;
		}
	}


	private String regexContent(String content) throws Exception 
	{
		content=content.replaceAll("\\n+|\\r+", "");
		return content.replaceAll(">\\s+<", "><");
	}


	public List<String> getRegexItemref(String content)
	{
		String spine_content = "";
		// Only the first spine carrying a toc attribute is used. Without one, spine_content stays
		// empty and no ids are added.
		String regex_1 = "<spine toc=.(.*?).>(.*?)</spine>";
		Pattern p_regex_1 = Pattern.compile(regex_1);
		Matcher m_p_regex_1 = p_regex_1.matcher(content);
		if(m_p_regex_1.find())
		{
			spine_content = m_p_regex_1.group();
		}
		
		// Allows an optional linear="yes" and an optional space before "/>"; each match adds its
		// idref in document order.
		String regex_2 = "<itemref\\s+idref=.(.*?).(\\s+linear=.yes.)?(\\s)?/>";
		Pattern p_regex_2 = Pattern.compile(regex_2);
		Matcher m_p_regex_2 = p_regex_2.matcher(spine_content);
		while(m_p_regex_2.find())
		{
			titleList.add(m_p_regex_2.group(1));
		}
		return titleList;
	}

	
	public String getRegexContentTitle(String title,String content)
	{
		String contentTemp_2 = "";
		// First tries items written with id before href. The id text is placed into the pattern as
		// is, so it is read as regex syntax.
		String regex = "<item\\s+id=."+title+".\\s+href=.(.*?)."+"\\s+media-type=(.*?)/>";
		String regex_2 = "<manifest>(.*?)</manifest>";
		String regex_3 = "<item\\s+href=.(.*?)."+"\\s+id=.(.*?)."+"\\s+media-type=(.*?)/>";
		Pattern p_regex;
		Matcher m_p_regex;
		Pattern p_regex_2;
		Matcher m_p_regex_2;
		Pattern p_regex_3;
		Matcher m_p_regex_3;
		p_regex = Pattern.compile(regex);
		m_p_regex = p_regex.matcher(content);
		if(m_p_regex.find())
		{
			contentTemp_2 = m_p_regex.group(1);
		}
		else 
		{
			// Fallback for items written with href before id. It scans every such item in the
			// first manifest and keeps the last one whose id equals title exactly; with no match
			// the result is "".
			p_regex_2 = Pattern.compile(regex_2);
			m_p_regex_2 = p_regex_2.matcher(content);
			if (m_p_regex_2.find()) 
			{
				String contentTemp = m_p_regex_2.group(1);
				p_regex_3 = Pattern.compile(regex_3);
				m_p_regex_3 = p_regex_3.matcher(contentTemp);
				while (m_p_regex_3.find()) 
				{					
					if (m_p_regex_3.group(2).equals(title)) 
					{
						contentTemp_2 = m_p_regex_3.group(1);
					}
				}
			}
		}
		return contentTemp_2;
	}
	
	/**
	 * Get the metadata of opf.
	 */
	public Map<String,String> getMetaData(String content)
	{
		// Here "." stands for the namespace colon. The subject pattern needs a literal colon. An
		// element may carry attributes, such as an id or a role. A missing element gives "".
		String regex_title = "<dc.title(?:\\s[^>]*)?>(.*?)</dc.title>";
		String regex_creator = "<dc.creator(?:\\s[^>]*)?>(.*?)</dc.creator>";
		String regex_subject = "<dc:subject(?:\\s[^>]*)?>(.*?)</dc:subject>";
		String regex_publisher = "<dc.publisher(?:\\s[^>]*)?>(.*?)</dc.publisher>";
		String regex_decription = "<dc.description(?:\\s[^>]*)?>(.*?)</dc.description>";
		// Each value is the first match's text as written, with inner tags and entities left
		// untouched.
		String title = getRegexData(regex_title,content);
		String creator = getRegexData(regex_creator,content);
		String subject = getRegexData(regex_subject,content);
		String publisher = getRegexData(regex_publisher,content);
		String decription = getRegexData(regex_decription,content);
		// The map is reused, so each call overwrites the same five keys instead of making a new
		// map.
		map.put("title", title);
		map.put("creator", creator);
		map.put("subject", subject);
		map.put("publisher", publisher);
		// The description is stored under the key "decription", and readers of the map must use
		// that exact spelling.
		map.put("decription", decription);
		return map;
	}

	/**
	 * Returns the first group of the first match, or an empty string.
	 */
	
	private String getRegexData(String regex, String content) 
	{
		Pattern p_regex = Pattern.compile(regex);
		Matcher m_p_regex = p_regex.matcher(content);
		String temp = "";
		if (m_p_regex.find()) 
		{
			temp = m_p_regex.group(1);
		}
		return temp;
	}
}
