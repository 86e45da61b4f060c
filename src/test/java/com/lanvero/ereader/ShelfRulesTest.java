/*
 * Robolectric tests of the data rules under the shelf and the list. They call the application's
 * scan and compare methods and the database services directly rather than going through screens.
 * put() writes a file or makes a folder under the books folder and records it, so the @After
 * method can delete it. store() saves a store book by sid and reads it back, so the returned book
 * carries its row id.
 */
package com.lanvero.ereader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanvero.ereader.db.service.BookService;
import com.lanvero.ereader.db.service.BookmarkService;
import com.lanvero.ereader.db.service.BooktabletService;
import com.lanvero.ereader.db.service.SortService;
import com.lanvero.ereader.model.Book;
import com.lanvero.ereader.model.Bookmark;
import com.lanvero.ereader.model.Booktablet;
import com.lanvero.ereader.utils.Contants;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The rules under the shelf and the list: what the scan takes and drops, what a search shows. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MountedSdcard.class)
public class ShelfRulesTest {

	static final String BOOKS = "/sdcard/Readerbox/books/";
	/**
	 * Folders made by put() stay empty, so File.delete removes them as well as plain files.
	 */
	List<File> made = new ArrayList<File>();

	private void put(String name, boolean folder) throws Exception {
		File file = new File(BOOKS + name);
		if (folder) {
			file.mkdirs();
		} else {
			FileOutputStream out = new FileOutputStream(file);
			out.write("book".getBytes());
			out.close();
		}
		made.add(file);
	}

	@After
	public void clean() {
		// A failed delete returns false and is ignored here.
		for (File file : made) {
			file.delete();
		}
	}

	private EreaderApp app() {
		return (EreaderApp) RuntimeEnvironment.getApplication();
	}

	private Book store(String sid, String name, String author) {
		Book book = new Book();
		book.setSid(sid);
		book.setName(name);
		book.setAuthor(author);
		app().bookService.saveBookInfo(book);
		// Reading the book back by sid gives a Book carrying the id the table assigned it.
		return app().bookService.getBook(sid);
	}

	@Test
	public void scanTakesTheFourTypesInAnyCaseOnceAndNoStoreFileOrFolder() throws Exception {
		// These five entries are an upper-case extension, a store file named by its sid, a folder
		// with a book extension, and an unknown extension. Only the first two are expected to be
		// taken.
		put("rule-upper.TXT", false);
		put("rule-plain.epub", false);
		put("2012000000009.xhe", false);
		put("rule-folder.pdf", true);
		put("rule-notes.rtf", false);
		EreaderApp app = app();
		List<String> taken = new ArrayList<String>();
		for (Book book : app.scanBook()) {
			// Each entry reads name.type followed by the first four digits of the sid. The type
			// comes out lower-cased, so rule-upper.TXT gives rule-upper.txt:1000.
			taken.add(book.getName() + "." + book.getDocType() + ":" + book.getSid().substring(0, 4));
		}
		assertTrue(taken.toString(), taken.contains("rule-upper.txt:1000"));
		assertTrue(taken.contains("rule-plain.epub:1000"));
		for (String name : taken) {
			assertFalse(name, name.startsWith("2012000000009") || name.startsWith("rule-folder")
					|| name.startsWith("rule-notes"));
		}
		// sids are "1000" and a number drawn at random: each of 150 new books is in the table
		// after the scan, under a sid of its own
		for (int i = 0; i < 150; i++) {
			// With 150 new files, a repeated random sid would make a name lead back to another
			// row, and the loop below would catch that.
			put("rule-many-" + i + ".txt", false);
		}
		app.compareBook();
		for (int i = 0; i < 150; i++) {
			Book book = app.bookService.isExistBook("rule-many-" + i, "txt");
			assertNotNull("rule-many-" + i, book);
			assertEquals(book.getId(), app.bookService.getBook(book.getSid()).getId());
		}
		// a second scan finds the same rows instead of adding new ones
		int rows = app.bookService.getCount();
		// If a second compare adds no rows, the scanned books have been matched to their existing
		// rows.
		app.compareBook();
		assertEquals(rows, app.bookService.getCount());
	}

	@Test
	public void compareDropsAnImportedBookWhoseFileIsGoneButNoStoreBook() throws Exception {
		put("rule-kept.pdf", false);
		put("rule-gone.txt", false);
		EreaderApp app = app();
		// The first compare adds rows for both files; the store book is saved afterwards and never
		// has a file.
		app.compareBook();
		store("2012000000002", "rule-bought", "A");
		assertNotNull(app.bookService.isExistBook("rule-gone", "txt"));
		new File(BOOKS + "rule-gone.txt").delete();
		app.compareBook();
		// Once its file is gone, the imported row is dropped, while the store book, which never
		// had a file, is kept.
		assertNull(app.bookService.isExistBook("rule-gone", "txt"));
		assertNotNull(app.bookService.isExistBook("rule-kept", "pdf"));
		assertNotNull(app.bookService.getBook("2012000000002"));
		// and when the last book file is gone too
		new File(BOOKS + "rule-kept.pdf").delete();
		// The folder is now empty; compare still drops the imported row and keeps the store book.
		assertEquals(0, new File(BOOKS).list().length);
		app.compareBook();
		assertNull(app.bookService.isExistBook("rule-kept", "pdf"));
		assertNotNull(app.bookService.getBook("2012000000002"));
	}

	@Test
	public void searchAndShelfLeaveOutDeletedBooks() {
		BookService books = app().bookService;
		store("2012000000003", "rule-kept", "Ba Jin");
		Book deleted = store("2012000000004", "rule-deleted", "Ba Jin");
		// Setting the delete state is expected to hide the book from both the keyword search and
		// the shelf query.
		books.modifyState(deleted.getId(), Contants.EBOOK_STATE_DELETE);
		// Both books share the author, so only the state separates them in the search.
		List<Book> found = books.getData("Ba Jin", "name asc");
		assertEquals(1, found.size());
		assertEquals("rule-kept", found.get(0).getName());
		// The shelf's query must not return the deleted book either.
		for (Book book : books.getData(0, 0, null)) {
			assertFalse("rule-deleted".equals(book.getName()));
		}
	}

	@Test
	public void booktabletAndSortServicesThroughTheirPublicCalls() {
		BooktabletService tablets = new BooktabletService(app());
		// Poems is saved with the lower last argument and comes first in getData(); the update to
		// 3 below moves it behind Novels.
		tablets.save(new Booktablet(0, "Novels", "long", "20240101", 2));
		tablets.save(new Booktablet(0, "Poems", "short", "20240102", 1));
		List<Booktablet> bySerial = tablets.getData();
		assertEquals("Poems", bySerial.get(0).getName());
		assertEquals("Poems", tablets.getData(0, 2, "serial asc").get(0).getName());
		assertEquals(2, tablets.getCount());
		// The last id belongs to Poems, the row saved last.
		int last = tablets.getLastBooktabletId();
		assertEquals("Poems", tablets.find(last).getName());
		// isUniquely is true only for a name no tablet has yet.
		assertFalse(tablets.isUniquely("Novels"));
		assertTrue(tablets.isUniquely("Essays"));
		tablets.update(new Booktablet(last, "Essays", "short", "20240103", 3));
		assertEquals("Essays", tablets.find(last).getName());
		assertEquals("Essays", tablets.getData().get(1).getName());
		// After the delete, find returns null and one tablet is left.
		tablets.delete(last);
		assertNull(tablets.find(last));
		assertEquals(1, tablets.getCount());

		Book one = store("2012000000005", "rule-one", "A");
		Book two = store("2012000000006", "rule-two", "A");
		// setSort changes only the object; update() writes it to the table.
		one.setSort("Poetry");
		two.setSort("Poetry");
		app().bookService.update(one);
		app().bookService.update(two);
		store("2012000000007", "rule-three", "A");
		// one group per sort: "Poetry" and the books without a sort
		assertEquals(2, new SortService(app()).getData(0, 0, "sort asc").size());
	}

	@Test
	public void bookmarkAddKeepsTenPerBookInTheOrderAsked() {
		// The stored book's row id is what the marks are attached to.
		int bookId = store("2012000000008", "rule-marked", "A").getId();
		BookmarkService marks = new BookmarkService(app());
		// ten pages marked; the mark of page 3 is the oldest though saved third
		for (int page = 1; page <= 10; page++) {
			// The two digits after the fixed prefix are 10 for page 3 and 20 + page for the rest,
			// for example 21 for page 1 and 30 for page 10, so page 3 holds the oldest time.
			assertTrue(marks.add(new Bookmark(bookId, "", "", page, "202401" + (page == 3 ? 10 : 20 + page) + "120000")));
		}
		assertEquals(10, marks.getCountByBookId(bookId));
		assertEquals(3, marks.getData(0, 10, "time asc").get(0).getPage());
		// a full book drops its oldest mark for the new one; a marked page again loses its mark
		assertTrue(marks.add(new Bookmark(bookId, "", "", 11, "20240201120000")));
		// add returns false when it removes an existing mark instead of saving a new one.
		assertFalse(marks.add(new Bookmark(bookId, "", "", 5, "20240202120000")));
		List<Integer> pages = new ArrayList<Integer>();
		for (Bookmark mark : marks.getData(bookId, "page desc")) {
			pages.add(mark.getPage());
		}
		// Page 3 has been dropped as the oldest and page 5 unmarked, which leaves nine marks in
		// descending page order.
		assertEquals(Arrays.asList(11, 10, 9, 8, 7, 6, 4, 2, 1), pages);
	}
}
