/*
 * Turns XHTML chapter markup into a list of display strings. getContent reads a stream into one
 * string and removes line breaks and the whitespace between tags, which the later patterns rely on
 * because "." does not match newlines. getHtmlAllContent then takes the body and cuts it into
 * pieces. Each piece becomes an image path, a line with an underline span turned into <u> markup,
 * or plain text with tags stripped and entities replaced. No state is kept between calls.
 */
package com.lanvero.ereader.epub.reader;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HtmlReader 
{
	public HtmlReader()
	{
	}

	public String getContent(InputStream inputStream) throws Exception
	{
		// Uses the platform default charset, whereas NcxReader reads its input as UTF-8.
		BufferedReader br = new BufferedReader(new InputStreamReader(inputStream));
		
		int offset = 0;
	    char[] bt = new char[1024];
	    StringBuffer sb = new StringBuffer();
	    
	    while( (offset = br.read(bt)) != -1)
	    {
	    	
	    	sb.append(bt, 0, offset);
	    	
	    }
	    
	    return regexContent(sb.toString());
	}
	
	private String regexContent(String content) throws Exception 
	{
		// Line breaks are removed rather than replaced by spaces, so "a\nb" becomes "ab".
		content=content.replaceAll("\\n+|\\r+", "");
		// Only whitespace lying between a ">" and the next "<" is dropped; spaces inside text
		// stay.
		return content.replaceAll(">\\s+<", "><");
	}
	
	
	public List<String> getHtmlAllContent(String content){
		
		List<String> Temp = new ArrayList<String>();
		String contentTemp=null;
		// Only the first body is used. If there is none, the empty list is returned.
		String regex = "<body(.*?)>(.*?)</body>";
		// Each lazy match is the text before a tag, the tag, its content and the next closing tag,
		// so "x<p>a</p><p>b</p>" gives "x<p>a</p>" and then "<p>b</p>". Text after the last
		// closing tag is not matched.
		String regex_2 = "(.*?)<(.*?)>(.*?)</(.*?)>";
		Pattern pattern = Pattern.compile(regex);
		Matcher matcher = pattern.matcher(content);
		if(matcher.find()){
			contentTemp = matcher.group(2);
			Pattern pattern_2 = Pattern.compile(regex_2);
			Matcher matcher_2 = pattern_2.matcher(contentTemp);
			
			while(matcher_2.find()){
				if (getHtmlAllImg(matcher_2.group())!=null) {
					Temp.add(getHtmlAllImg(matcher_2.group()));
				}else if (getHtmlAllSpan(matcher_2.group())!=null) {
					Temp.add(getHtmlAllSpan(matcher_2.group()));
				}else {
					Temp.add(getReplaceAllText(matcher_2.group()));
				}
			}
			return Temp;
		}
		return Temp;
	}

	/**
	 * Replace the <span>
	 */
	public String getHtmlAllSpan(String content){
		
		String contentTemp = null;
		// Keeps the text before the first uline span and drops what follows it, so "a<span
		// class=\"uline\">b</span>c" gives "a<u>b</u>".
		String regex = "(.*?)<span class=.uline.>(.*?)</span>";
		Pattern pattern = Pattern.compile(regex);
		Matcher matcher = pattern.matcher(content);
		if(matcher.find()){
			contentTemp=matcher.group(1)+"<u>"+matcher.group(2)+"</u>";
			return contentTemp;
		}
		return contentTemp;
	}
	
	public String getHtmlAllImg(String content){
		String contentTemp = null;
		String contentTemp_2 = null;
		String regex = "<img(.*?)\\s+src=.(.*?)./>";
		Pattern pattern_3 = Pattern.compile(regex);
		Matcher matcher_3 = pattern_3.matcher(content);
		int i;
		if(matcher_3.find()){
			// A path ending in jpg is kept whole. Otherwise it is cut just after the first "jpg"
			// or, failing that, the first "png". So "../img/a.jpg?v=1" becomes "../img/a.jpg" and
			// then "img/a.jpg" once one leading "../" is removed. Any other path gives null, and
			// the caller then tries span or text handling.
			if (matcher_3.group(2).endsWith("jpg")) {
				contentTemp = matcher_3.group(2);
				if (contentTemp.substring(0,3).equals("../")) {
					contentTemp_2 = contentTemp.substring(3);
				}else {
					contentTemp_2 = contentTemp;
				}
			}else if (matcher_3.group(2).indexOf("jpg") != -1) {
				i = matcher_3.group(2).indexOf("jpg");
				System.out.println(i+"");
				contentTemp = matcher_3.group(2).substring(0, i+3);
				if (contentTemp.substring(0,3).equals("../")) {
					contentTemp_2 = contentTemp.substring(3);
				}else {
					contentTemp_2 = contentTemp;
				}
			}else if (matcher_3.group(2).indexOf("png") != -1) {
				i = matcher_3.group(2).indexOf("png");
				System.out.println(i+"");
				contentTemp = matcher_3.group(2).substring(0, i+3);
				if (contentTemp.substring(0,3).equals("../")) {
					contentTemp_2 = contentTemp.substring(3);
				}else {
					contentTemp_2 = contentTemp;
				}
			}
			return contentTemp_2;
		}	
		return contentTemp_2;	
	}
	
	/**
	 * The lazy tag pattern removes each tag on its own and keeps the text between tags, so
	 * "<b>Hi</b><br/>" gives "Hi\n".
	 */
	private String getReplaceAllText(String content) {
		String tempStr = "";
		// The heading ends and br tags must become newlines before the generic tag strip, or they
		// would be lost. &amp; is decoded after the other entities, so "&amp;nbsp;" ends up as the
		// literal text "&nbsp;".
		tempStr = content
				.replaceAll("</h1>", "\n")
				.replaceAll("</h2>", "\n")
				.replaceAll("</h3>", "\n")
				.replaceAll("<br />", "\n")
				.replaceAll("<br/>", "\n")
				.replaceAll("<(.*?)>", "")
				.replaceAll("&nbsp;", " ")
				.replaceAll("&middot;","·")
				.replaceAll("&lsquo;", "‘")
				.replaceAll("&rsquo;", "’")
				.replaceAll("&ldquo;", "“")
				.replaceAll("&rdquo;", "”")
				.replaceAll("&times;", "x")
				.replaceAll("&quot;", "“")
				.replaceAll("&amp;", "&")	
				.replaceAll("&#39;", "‘")
				.replaceAll("#39;", "‘")
				.replaceAll("&#8364;", "€")
				.replaceAll("&#163;", "£")
				.replaceAll("&#8212;", "——")
				.replaceAll("&#8226;", "•")
				;
				
		
		return tempStr;
	}
	
}
