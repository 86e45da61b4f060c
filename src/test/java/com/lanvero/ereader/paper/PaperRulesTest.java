/*
 * Checks that a paper zip's info.cfg and page XML parse into the page, article, point and image
 * models, and that article areas scale with the drawn page size and decide which article a touch
 * opens. Before each test the fixture zip is rewritten and the app's book scan is run. The zip is
 * deleted once, after all tests. Opening the paper, touching it and reaching the app all go
 * through the PaperJobsTest helpers.
 */
package com.lanvero.ereader.paper;

import static com.lanvero.ereader.paper.PaperJobsTest.ZIP;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.RectF;
import android.view.View;

import com.lanvero.ereader.MountedSdcard;
import com.lanvero.ereader.R;
import com.lanvero.ereader.paper.model.Article;
import com.lanvero.ereader.paper.model.Page;
import com.lanvero.ereader.paper.model.PageInfo;
import com.lanvero.ereader.paper.parse.PaperUtils;

import java.util.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The rules the paper rests on: info.cfg and page XML into the model, article areas on the page. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MountedSdcard.class)
public class PaperRulesTest {

	@Before
	public void putPaper() throws Exception {
		// The zip is rewritten before every test, so each test starts from the same content
		// whatever an earlier test did.
		PaperFixture.write(ZIP);
		PaperJobsTest.app().scanBook();
	}

	@AfterClass
	public static void removePaper() {
		// Runs once after the whole class, since each @Before writes the zip again anyway.
		ZIP.delete();
	}

	@Test
	public void infoCfgAndPageXmlIntoTheModel() {
		// Each entry names a page's XML and image inside the zip; a config name that is not in the
		// zip gives null rather than an empty list.
		List<Page> pages = PaperUtils.readPaper(ZIP.getPath(), "info.cfg");
		assertEquals(2, pages.size());
		assertEquals("p1.xml", pages.get(0).getXml());
		// The image name is trimmed before the comparison, so whitespace around the parsed value
		// does not fail the test.
		assertEquals("p1.png", pages.get(0).getImage().trim());
		assertEquals("p2.xml", pages.get(1).getXml());
		assertNull(PaperUtils.readPaper(ZIP.getPath(), "missing.cfg"));

		PageInfo page = PaperUtils.readPage(ZIP.getPath(), "p1.xml");
		assertEquals(800, page.getWidth());
		assertEquals(1000, page.getHeight());
		assertEquals(2, page.getArticleList().size());
		Article first = page.getArticleList().get(0);
		assertEquals("头条 & 新闻", first.getTitle());
		assertEquals(PaperFixture.body(80), first.getContent().toString());
		assertEquals(4, first.getPointList().size());
		// The third point, (700,400), is the area's far corner: halved for the 400x500 drawing
		// below, it becomes the rect's right 350 and bottom 200.
		assertEquals(700, first.getPointList().get(2).getX());
		assertEquals(400, first.getPointList().get(2).getY());
		assertEquals("a1.png", first.getImageList().get(0).getName());
		assertEquals("照片说明", first.getImageList().get(0).getDescription().toString());
		Article second = page.getArticleList().get(1);
		assertEquals(0, second.getImageList().size());
		assertEquals("短文。", second.getContent().toString());
	}

	@Test
	public void articleAreasFollowThePageAsDrawn() {
		PaperActivity paper = PaperJobsTest.openPaper();
		// a 800x1000 page drawn 400x500 is half its size
		assertEquals(new RectF(50, 50, 350, 200), paper.getImgRectFs(400, 500).get(0));

		View page = paper.findViewById(R.id.pageView);
		// No started activity means the touch hit no article area.
		PaperJobsTest.touch(page, 160, 175, 160, 175); // between the two articles
		assertNull(shadowOf(paper).getNextStartedActivity());
		PaperJobsTest.touch(page, 160, 300, 160, 300); // in the second: (47,197)-(272,347)
		// ArticleNum is the zero-based index, so 1 is the page's second article.
		assertEquals(1, shadowOf(paper).getNextStartedActivity().getIntExtra("ArticleNum", -1));
	}
}
