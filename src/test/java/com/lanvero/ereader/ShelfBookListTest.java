/*
 * Robolectric tests of the book list screen. Before each test, two imported book files are written
 * to the card and one store book with no file is saved. The shelf is then opened, its book-list
 * button is clicked, and the list activity is built from the intent the shelf started. Helpers
 * read the list back through its adapter: names() keeps only this test's books with the prefix
 * stripped, and row() finds a row view by its shown name. The files are deleted after each test.
 */
package com.lanvero.ereader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.lanvero.ereader.model.Book;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The book list, reached from the shelf's top bar: search, sort, edit/delete, open. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MountedSdcard.class)
public class ShelfBookListTest {

	static final String BOOKS = "/sdcard/Readerbox/books/";
	static final String IMAGES = "/sdcard/Readerbox/images/";
	/**
	 * The listjob- prefix lets names() pick this test's books out from any other rows in the
	 * table.
	 */
	static final String[] FILES = { "listjob-beta.pdf", "listjob-alpha.txt" };
	EreaderApp app;
	BooksListActivity list;

	@Before
	public void openListFromShelf() throws Exception {
		for (String name : FILES) {
			FileOutputStream out = new FileOutputStream(BOOKS + name);
			out.write("book".getBytes());
			out.close();
		}
		// bookService is the table the list reads, so a row saved here shows once the list is
		// built below.
		app = (EreaderApp) RuntimeEnvironment.getApplication();
		// a store book, bought and downloading
		Book bought = new Book();
		// The store book gets a sid but no file under BOOKS; the open test expects tapping it to
		// give the not-complete toast.
		bought.setSid("2012000000001");
		bought.setName("listjob-wild grass");
		bought.setAuthor("Lu Xun");
		bought.setPublish("Example Press");
		bought.setSize(1000);
		app.bookService.saveBookInfo(bought);

		ShelfActivity shelf = Robolectric.buildActivity(ShelfActivity.class).setup().get();
		shelf.findViewById(R.id.btn_booklist).performClick();
		Intent intent = shadowOf(shelf).getNextStartedActivity();
		// Building the list from the recorded intent passes on whatever extras the shelf put in
		// it.
		list = Robolectric.buildActivity(BooksListActivity.class, intent).setup().get();
	}

	@After
	public void removeFiles() {
		for (String name : FILES) {
			new File(BOOKS + name).delete();
		}
	}

	private ListView listView() {
		// Idling the main looper first runs posted work, such as a refill of the adapter after a
		// search or a sort, before the view is read.
		shadowOf(Looper.getMainLooper()).idle();
		return (ListView) list.findViewById(R.id.book_list);
	}

	@SuppressWarnings("unchecked")
	private List<String> names() {
		ListAdapter adapter = listView().getAdapter();
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Each adapter item is a map whose bookName key holds the shown name; substring(8)
			// drops the 8-character prefix, so listjob-alpha gives alpha.
			String name = (String) ((HashMap<String, Object>) adapter.getItem(i)).get("bookName");
			if (name.startsWith("listjob-")) {
				names.add(name.substring(8));
			}
		}
		return names;
	}

	private View row(String name) {
		ListView listView = listView();
		for (int i = 0; i < listView.getAdapter().getCount(); i++) {
			// Rows are inflated fresh with no view to recycle, and the first row whose bookName
			// text equals name is returned; if none matches, the result is null.
			View row = listView.getAdapter().getView(i, null, listView);
			if (name.equals(((android.widget.TextView) row.findViewById(R.id.bookName)).getText().toString())) {
				return row;
			}
		}
		return null;
	}

	private void search(String keywords) {
		EditText et = (EditText) list.findViewById(R.id.et_search);
		et.setText(keywords);
		// Setting the text and then sending the search editor action is what a user does by
		// pressing search on the keyboard.
		et.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
	}

	@Test
	public void searchByNameAuthorOrPublisherAndTheFiveSortOrders() {
		// alpha matches an imported book's name, and the next two keywords match the store book's
		// author and publisher. The empty search then brings all books back before the sort
		// buttons are tried.
		search("alpha");
		assertEquals("[alpha]", names().toString());
		search("Xun");
		assertEquals("[wild grass]", names().toString());
		search("Example Pr");
		assertEquals("[wild grass]", names().toString());
		search("");

		list.findViewById(R.id.btn_bookname).performClick();
		assertEquals("[alpha, beta, wild grass]", names().toString());
		// imported books have the default author, which sorts after "Lu Xun"
		list.findViewById(R.id.btn_author).performClick();
		// Index 2 is the last of the three books.
		assertEquals("wild grass", names().get(2));
		Book beta = app.bookService.isExistBook("listjob-beta", "pdf");
		// A read time on beta makes it the latest book read, so the last-read sort is expected to
		// put it first.
		app.bookService.modifyReadtime("20240101120000", beta.getId());
		list.findViewById(R.id.btn_lastread).performClick();
		assertEquals("beta", names().get(0));
		Book alpha = app.bookService.isExistBook("listjob-alpha", "txt");
		// A sort value of zz is expected to put alpha last, at index 2, in the tablet order.
		alpha.setSort("zz");
		app.bookService.update(alpha);
		list.findViewById(R.id.btn_tablet).performClick();
		assertEquals("alpha", names().get(2));
		// A serial of -1 is expected to bring beta to the front of the shelf order.
		app.bookService.modifySerial(beta.getId(), -1);
		list.findViewById(R.id.btn_bookshelf).performClick();
		assertEquals("beta", names().get(0));
	}

	private void deleteConfirmed(View row) {
		row.findViewById(R.id.btn_delete).performClick();
		// Idling shows the confirmation dialog before the latest one is fetched; its positive
		// button confirms the delete.
		shadowOf(Looper.getMainLooper()).idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void editModeThenDeleteAnImportedBookAndADownloadingOne() throws Exception {
		// each book's cover, and the store book's partial download
		String[] files = { IMAGES + "listjob-alpha.jpg", IMAGES + "2012000000001.jpg", BOOKS + "2012000000001.xhe.tmp" };
		// Empty files are enough, because the test only checks that each delete removes them.
		for (String f : files) {
			new FileOutputStream(f).close();
		}
		// In edit mode, each row shows its option button, and the delete button stays hidden until
		// that option button is clicked.
		list.findViewById(R.id.btn_edit).performClick();
		View row = row("listjob-alpha");
		View delete = row.findViewById(R.id.btn_delete);
		assertEquals(View.VISIBLE, row.findViewById(R.id.btn_opt).getVisibility());
		assertEquals(View.GONE, delete.getVisibility());
		row.findViewById(R.id.btn_opt).performClick();
		assertEquals(View.VISIBLE, delete.getVisibility());

		deleteConfirmed(row);
		List<String> left = names();
		// Sorting here keeps the check independent of the list's current order.
		java.util.Collections.sort(left);
		assertEquals("[beta, wild grass]", left.toString());
		// The delete removes the table row and the book file, not only the list entry.
		assertNull(app.bookService.isExistBook("listjob-alpha", "txt"));
		assertFalse(new File(BOOKS + "listjob-alpha.txt").exists());

		row = row("listjob-wild grass");
		row.findViewById(R.id.btn_opt).performClick();
		// Deleting the store book is expected to remove its cover and its .tmp partial download as
		// well; the loop below checks all three files.
		deleteConfirmed(row);
		assertEquals("[beta]", names().toString());
		for (String f : files) {
			assertFalse(f, new File(f).exists());
		}
	}

	@Test
	public void openADownloadedBookButNotOneDownloading() {
		// bookCont is the row's clickable body. For the store book with no complete file, the list
		// stays open and shows a toast.
		row("listjob-wild grass").findViewById(R.id.bookCont).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(list.getString(R.string.open_book_notcomplete), ShadowToast.getTextOfLatestToast());
		assertFalse(list.isFinishing());

		row("listjob-beta").findViewById(R.id.bookCont).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent open = shadowOf(list).getNextStartedActivity();
		assertEquals(BookViewActivity.class.getName(), open.getComponent().getClassName());
		// openFlag 2 marks an open from the list, where the shelf's grid sends 1. The chosen book
		// travels in app.session rather than in the intent, and the list finishes itself.
		assertEquals(2, open.getIntExtra("openFlag", 0));
		assertEquals("listjob-beta", ((Book) app.session.get("book")).getName());
		assertTrue(list.isFinishing());
	}
}
