package com.lanvero.ereader.epub.reader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZFReader 
{
	private ZipEntry ze;
	private String zname;
	private List<String> titleList = new ArrayList<String>();
	private List<String> srcList = new ArrayList<String>();
	public ZFReader()
	{
		
	}
	
	/**
	 * Parses every entry whose name ends in "ncx". The results of all such entries build up in
	 * this reader's lists, across entries and calls. Errors are only printed.
	 */
	public void getFileList(String path)
	{
		File file = new File(path);
		// The streams are closed when reading ends, also when it throws.
		try (FileInputStream fis = new FileInputStream(file);
				ZipInputStream zis = new ZipInputStream(fis)) {
			int readbytesize;

			while((ze = zis.getNextEntry())!=null)
			{
				if((zname = ze.getName()).endsWith("ncx"))
				{
					ByteArrayOutputStream os = new ByteArrayOutputStream();
					byte[] b = new byte[512];
					// read returns -1 at the end of the current entry, so only this entry is
					// buffered.
					while((readbytesize = zis.read(b))!=-1)
					{
						os.write(b, 0, readbytesize);
					}
					os.flush();
					os.close();
					InputStream is = new ByteArrayInputStream(os.toByteArray());

					NcxReader nr = new NcxReader();
					try 
					{
						String contentTemp = nr.getContent(is);
						nr.getPoint(contentTemp);
						titleList.addAll(nr.getTxtList());
						srcList.addAll(nr.getSrcList());
					} catch (Exception e) 
					{
						e.printStackTrace();
					}
				}
			}
			zis.close();
			fis.close();
		} 
		catch (IOException e1) 
		{
			e1.printStackTrace();
		}

		
	}
	
	/**
	 * The src values, index-aligned with getNcxTitle only under NcxReader's pairing rule.
	 */
	public List<String> getNcxHelf()
	{
		return srcList;
	}
	
	public List<String> getNcxTitle()
	{
		return titleList;
	}
	
	
}
