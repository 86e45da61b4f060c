package com.lanvero.ereader.epub.reader;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ContainerXmlReader 
{
	private String path = null;
	public ContainerXmlReader(String path)
	{
		this.path = path;
	}

	/**
	 * Returns the OPF path found in META-INF/container.xml. Returns null if the archive has no
	 * such entry, reading throws an IOException or no rootfile tag matches.
	 */
	public String getContainerSection() 
	{
		String temp = null;
		// Closing the archive also closes the entry's stream.
		try (ZipFile zf = new ZipFile(this.path)) {
			ZipEntry ze = zf.getEntry("META-INF/container.xml");
			if (ze == null) {
				return null;
			}
			InputStream is = zf.getInputStream(ze);
			BufferedReader br = new BufferedReader(new InputStreamReader(is));
			StringBuffer sb = new StringBuffer();
			String content = null;
			while((content=br.readLine())!=null){
				sb.append(content);
			}
			temp = opfPath(sb.toString());
		} catch (IOException e) {
			e.printStackTrace();
		}
		return temp;
	}

	private String opfPath(String temp) 
	{
		// full-path must come before media-type. Each "." matches either quote character, and
		// group 1 is the path.
		String regex = "<rootfile full-path=.(.*?).\\s+media-type=.(.*?)./>";
		String content = null;
		Pattern pattern = Pattern.compile(regex);
		Matcher matcher = pattern.matcher(temp);
		if(matcher.find()){
			content = matcher.group(1);
		}
		return content;
	}
}
