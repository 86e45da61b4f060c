package com.lanvero.ereader;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;

import com.lanvero.ereader.user.SettingActivity;
import com.lanvero.stub.Catalogue;
import com.lanvero.stub.StoreServer;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;

/**
 * The app's start on this host (README: mvn test -Dtest=Launcher): the store server's stand-in,
 * sample books on the card, EreaderApp and ShelfActivity; each screen it opens is saved as a PNG
 * under target/screens/. Robolectric draws real pixels only with its native graphics, which it has
 * for x86_64 Linux alone; elsewhere the PNGs come out blank.
 */
@RunWith(Launcher.Host.class)
@Config(shadows = { MountedSdcard.class, ImplicitServiceIntents.class }, qualifiers = "w768dp-h1024dp-mdpi")
@ConscryptMode(ConscryptMode.Mode.OFF)
public class Launcher {
	static final String BOOKS = "/sdcard/Readerbox/books/";
	static final String[] SAMPLES = { "Sample.pdf", "Sample.epub", "Sample.txt", "Sample.zip" };

	public static class Host extends RobolectricTestRunner {
		static {
			if ("amd64".equals(System.getProperty("os.arch"))) {
				System.setProperty("robolectric.graphicsMode", "NATIVE");
			}
		}

		public Host(Class<?> testClass) throws InitializationError {
			super(beforeStart(testClass));
		}

		/** Puts the sample books on the card before the app starts and scans them. */
		static Class<?> beforeStart(Class<?> testClass) {
			try {
				new File(BOOKS).mkdirs();
				com.lanvero.ereader.pdf.PdfFixture.writePdf(new File(BOOKS + SAMPLES[0]), 3);
				com.lanvero.ereader.epub.EpubReaderTest.makeBook(new File(BOOKS + SAMPLES[1]));
				com.lanvero.ereader.txt.TxtReading.write("Sample", 200);
				com.lanvero.ereader.paper.PaperFixture.write(new File(BOOKS + SAMPLES[3]));
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			return testClass;
		}
	}

	int shots = 0;

	@Test
	public void start() throws Exception {
		File catalogue = Files.createTempDirectory("catalogue").toFile();
		Files.copy(new File(BOOKS + SAMPLES[2]).toPath(), new File(catalogue, "5170000000001.txt").toPath());
		StoreServer server = new StoreServer();
		new Catalogue(server, catalogue);
		server.start();
		try {
			ShelfActivity shelf = Robolectric.buildActivity(ShelfActivity.class).setup().get();
			save(shelf, "shelf");
			shelf.findViewById(R.id.btn_booklist).performClick();
			save(open(shelf), "booklist");
			shelf.findViewById(R.id.btn_store).performClick();
			save(open(shelf), "store");
			shelf.findViewById(R.id.btn_options).performClick();
			save(open(shelf), "settings");
			GridView grid = (GridView) shelf.findViewById(R.id.bookshelvegrid);
			for (int i = 0; i < grid.getAdapter().getCount(); i++) {
				grid.performItemClick(null, i, grid.getAdapter().getItemId(i));
				Activity bookView = open(shelf);
				Activity reader = open(bookView);
				save(reader, reader.getClass().getSimpleName());
			}
		} finally {
			server.stop();
			for (String name : SAMPLES) {
				new File(BOOKS + name).delete();
			}
			new File(catalogue, "5170000000001.txt").delete();
			catalogue.delete();
			// Robolectric's native BitmapFactory leaves an empty file where it looked for a cover
			for (File cover : new File("/sdcard/Readerbox/images").listFiles()) {
				if (cover.length() == 0) {
					cover.delete();
				}
			}
		}
	}

	/** Starts the activity that from asked for, and lets it settle. */
	static Activity open(Activity from) throws InterruptedException {
		Intent intent = shadowOf(from).getNextStartedActivity();
		@SuppressWarnings("unchecked")
		Class<? extends Activity> type = (Class<? extends Activity>) classOf(intent);
		Activity next = Robolectric.buildActivity(type, intent).setup().get();
		settle();
		return next;
	}

	static Class<?> classOf(Intent intent) {
		try {
			return Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Lets the app's threads and the main looper run for a while. */
	static void settle() throws InterruptedException {
		for (int k = 0; k < 100; k++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			Thread.sleep(10);
		}
	}

	void save(Activity a, String name) throws Exception {
		View root = a.getWindow().getDecorView();
		if (root.getWidth() == 0) {
			root.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
			root.layout(0, 0, 800, 1280);
		}
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File file = new File("target/screens/" + (++shots) + "-" + name + ".png");
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("screen: " + file);
	}
}
