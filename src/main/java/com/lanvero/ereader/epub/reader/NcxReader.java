/*
 * Extracts navigation labels and their target paths from an NCX table of contents. getContent
 * reads the stream as UTF-8 and removes line breaks and the whitespace between tags. getPoint must
 * then be given that flattened string and fills two lists. getTxtList and getSrcList return those
 * lists themselves, not copies.
 */
package com.lanvero.ereader.epub.reader;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NcxReader {
	/**
	 * These lists belong to the instance, and each getPoint call appends to earlier results.
	 */
	private List<String> txtList = new ArrayList<String>();
	private List<String> srcList = new ArrayList<String>();
	public NcxReader() {

	}

	public String getContent(InputStream inputStream) throws Exception {
		BufferedReader br = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
		String content = null;
		StringBuffer sb = new StringBuffer();
		while ((content =br.readLine()) != null) {
			sb.append(content);
		}

		return regexContent(sb.toString());
	}

	private String regexContent(String content) throws Exception {
		content = content.replaceAll("\\n+|\\r+", "");
		return content.replaceAll(">\\s+<", "><");
	}

	private List<String> getRegexDataList(String regex, String content) {
		List<String> list = new ArrayList<String>();
		Pattern p_regex = Pattern.compile(regex);
		Matcher m_p_regex = p_regex.matcher(content);
		String temp;
		while (m_p_regex.find()) {
			// Unlike HtmlReader, &nbsp; is removed here rather than turned into a space.
			temp = m_p_regex.group(1).replaceAll("&nbsp;", "").replaceAll("&middot;", "·").replaceAll("&lsquo;", "‘").replaceAll("&rsquo;", "’").replaceAll("&ldquo;", "“").replaceAll("&rdquo;", "”").replaceAll("&times;", "x").replaceAll("&amp;", "&").replaceAll("&#39;", "‘").replaceAll("&quot;", "“").replaceAll("&#8364;", "€").replaceAll("&#163;", "£").replaceAll("&#8212;", "——");
			list.add(temp);
		}
		return list;

	}
	public void getPoint(String content){
		// The lazy match stops at the first </navPoint>, so an inner point's end also ends the
		// outer match. For example, <navPoint>A<navPoint>B</navPoint></navPoint> gives one match
		// that holds both A's and B's label and src.
		String regex_1 = "<navPoint(.*?)>(.*?)</navPoint>";
		Pattern p_regex_1 = Pattern.compile(regex_1);
		Matcher m_p_regex_1 = p_regex_1.matcher(content);
		while (m_p_regex_1.find()) {
			String temp = m_p_regex_1.group(2);
			String regex_text = "<navLabel><text>(.*?)</text></navLabel>";
			// The closing quote may be followed by spaces before "/>".
			String regex_src = "<content\\s+src=.(.*?).\\s*/>";
			// A point without a label or without a src adds nothing to that one list, so the two
			// lists can differ in length and fall out of step.
			List<String> mtxtList = getRegexDataList(regex_text,temp);
			List<String> msrcList =getRegexDataList(regex_src, temp);
			txtList.addAll(mtxtList);
			srcList.addAll(msrcList);
			
		}

	}
	/**
	 * Callers holding this list see entries added by later getPoint calls.
	 */
	public List<String> getTxtList()
	{
		return txtList;
	}
	
	public List<String> getSrcList()
	{
		return srcList;
	}
}
