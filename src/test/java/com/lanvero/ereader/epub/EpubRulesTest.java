package com.lanvero.ereader.epub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.lanvero.ereader.epub.reader.ContainerXmlReader;
import com.lanvero.ereader.epub.reader.HtmlReader;
import com.lanvero.ereader.epub.reader.OpfReader;
import com.lanvero.ereader.epub.reader.ZFReader;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The parsing rules the reader and the catalogue rest on, on the same small book. */
public class EpubRulesTest {
	File file;

	@Before
	public void setUp() throws Exception {
		file = File.createTempFile("rules", ".epub");
		EpubReaderTest.makeBook(file);
	}

	@After
	public void tearDown() {
		file.delete();
	}

	@Test
	public void containerOpfAndSpineOrder() throws Exception {
		String opfPath = new ContainerXmlReader(file.getPath()).getContainerSection();
		assertEquals("OEBPS/content.opf", opfPath);
		OpfReader or = new OpfReader();
		String opf = or.getContent(file.getPath(), opfPath);
		// the spine's order, not the manifest's; linear="yes" is kept
		List<String> ids = or.getRegexItemref(opf);
		assertEquals(Arrays.asList("c1", "c2", "c3"), ids);
		List<String> hrefs = new ArrayList<String>();
		for (String id : ids)
			hrefs.add(or.getRegexContentTitle(id, opf));
		// c2's item has href before id: found by the second pattern
		assertEquals(Arrays.asList("Text/c1.xhtml", "Text/c2.xhtml", "Text/c3"), hrefs);
		assertEquals("", or.getRegexContentTitle("c9", opf));
		// elements with attributes
		assertEquals("Tale", or.getMetaData(opf).get("title"));
		assertEquals("Ann", or.getMetaData(opf).get("creator"));
		// a book without the container entry
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file));
		zip.putNextEntry(new ZipEntry("mimetype"));
		zip.close();
		assertNull(new ContainerXmlReader(file.getPath()).getContainerSection());
	}

	@Test
	public void chapterPiecesTextImageAndUnderline() throws Exception {
		ZipFile zip = new ZipFile(file);
		HtmlReader hr = new HtmlReader();
		List<String> pieces = hr.getHtmlAllContent(hr.getContent(zip.getInputStream(zip.getEntry("OEBPS/Text/c2.xhtml"))));
		zip.close();
		assertEquals("Chapter Two\n", pieces.get(0));
		assertEquals("Images/pic.png", pieces.get(1)); // "../" dropped
		assertEquals("Under the <u>picture</u>", pieces.get(2).replace("<p>", ""));
		assertEquals(" text.Line 1 of the second chapter.", pieces.get(3)); // a piece ends at the first closing tag
	}

	@Test
	public void ncxTitlesAndTheirChapters() {
		for (int k = 0; k < 2; k++) { // read again in the same process: this book's chapters only
			ZFReader zf = new ZFReader();
			zf.getFileList(file.getPath());
			assertEquals(Arrays.asList("Opening", "Picture & Word", "Ending"), zf.getNcxTitle());
			assertEquals(Arrays.asList("Text/c1.xhtml", "Text/c2.xhtml", "Text/c3"), zf.getNcxHelf());
		}
	}
}
