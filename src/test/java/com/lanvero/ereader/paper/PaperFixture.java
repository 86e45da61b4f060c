/*
 * Writes a two-page newspaper archive for the paper tests. info.cfg lists the pages in order, each
 * naming a page XML and a page image. Each page XML gives the page size and its articles, and each
 * article carries a four-point rectangle in page pixels and an optional photo list. The images are
 * blank PNGs whose sizes let tests tell the pages apart.
 */
package com.lanvero.ereader.paper;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

/**
 * Test helper: a two-page paper as a .zip — info.cfg, a page XML and an image per page. Page 1
 * (800x1000) has two articles, the first with a photo; page 2 (600x900) has one.
 */
public class PaperFixture {

	/**
	 * The spaces around p1.png are part of the text, yet the jobs test still expects the 800-pixel
	 * page 1 image to load.
	 */
	static final String CFG = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Paper>\n"
			+ " <Page><Xml>p1.xml</Xml><Image> p1.png </Image></Page>\n"
			+ " <Page><Xml>p2.xml</Xml><Image>p2.png</Image></Page>\n</Paper>\n";

	/**
	 * Numbered paragraphs, each ending with a newline; the article test compares the shown body to
	 * body(80) exactly.
	 */
	static String body(int lines) {
		StringBuilder sb = new StringBuilder();
		for (int i = 1; i <= lines; i++) {
			sb.append("正文第" + i + "段。\n");
		}
		return sb.toString();
	}

	/**
	 * box holds {x1, y1, x2, y2}, and the points go round the rectangle in order (x1,y1), (x2,y1),
	 * (x2,y2), (x1,y2). For a1 these are (100,100), (700,100), (700,400), (100,400).
	 */
	static String article(String id, String title, int[] box, String images, String content) {
		return "<Article ID=\"" + id + "\" Deleted=\"0\"><IntroTitle>引题</IntroTitle><Title>" + title
				+ "</Title><Author>记者</Author><Content>" + content + "</Content><PointList>"
				+ "<Point X=\"" + box[0] + "\" Y=\"" + box[1] + "\"/><Point X=\"" + box[2] + "\" Y=\"" + box[1] + "\"/>"
				+ "<Point X=\"" + box[2] + "\" Y=\"" + box[3] + "\"/><Point X=\"" + box[0] + "\" Y=\"" + box[3] + "\"/>"
				+ "</PointList>" + images + "</Article>";
	}

	/**
	 * The title carries &amp;, which the article screen is expected to show as "&".
	 */
	static final String P1 = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
			+ "<PageInfo PageNo=\"1\" PageName=\"要闻\" Height=\"1000\" Width=\"800\"><ArticleList>"
			+ article("a1", "头条 &amp; 新闻", new int[] { 100, 100, 700, 400 },
					"<ImageList><Image Name=\"a1.png\" Author=\"摄影\">照片说明</Image></ImageList>", body(80))
			+ article("a2", "第二条", new int[] { 100, 500, 700, 900 }, "", "短文。")
			+ "</ArticleList></PageInfo>\n";

	static final String P2 = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
			+ "<PageInfo PageNo=\"2\" PageName=\"地方\" Height=\"900\" Width=\"600\"><ArticleList>"
			+ article("b1", "二版文章", new int[] { 0, 0, 600, 900 }, "", "二版正文。")
			+ "</ArticleList></PageInfo>\n";

	public static void write(File zip) throws Exception {
		// Creates the sdcard books folder when it is missing.
		zip.getParentFile().mkdirs();
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
		put(out, "info.cfg", CFG.getBytes("UTF-8"));
		put(out, "p1.xml", P1.getBytes("UTF-8"));
		put(out, "p2.xml", P2.getBytes("UTF-8"));
		put(out, "p1.png", png(800, 1000));
		put(out, "p2.png", png(600, 900));
		put(out, "a1.png", png(100, 60));
		out.close();
	}

	static void put(ZipOutputStream out, String name, byte[] data) throws Exception {
		out.putNextEntry(new ZipEntry(name));
		out.write(data);
		// Each entry is closed after its bytes are written.
		out.closeEntry();
	}

	/**
	 * Encodes a blank RGB image of w by h pixels as PNG bytes in memory.
	 */
	static byte[] png(int w, int h) throws Exception {
		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ImageIO.write(image, "png", bytes);
		return bytes.toByteArray();
	}
}
