package net.pritenia.drcompanion;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import net.pritenia.adaptation.elements.MHUrlBuilder;
import net.pritenia.drcompanion.persistence.LocalBooks;
import net.pritenia.drcompanion.persistence.WebViewMetadata;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BooksTest {
	static final long T = 1600000000L;

	@BeforeClass
	public static void up() throws Exception {
		AppDriver.startServer();
	}

	@AfterClass
	public static void down() {
		AppDriver.stopServer();
	}

	@After
	public void reset() {
		AppDriver.reset();
	}

	@Test
	public void booksAreListedOpenedAndTheLastOneRestoredAtStart() throws Exception {
		AppDriver.makeBook("bnf_revision_1_0", T, Map.of("css/book.css", "body { }\n/*****/\n"));
		AppDriver.makeBook("com.user.books.notes", T, Map.of());
		MainActivity main = AppDriver.startSignedIn().get();
		AppDriver.idleUntil(() -> AppDriver.item("notes - Reinstall") >= 0 && AppDriver.item("bnf - Reinstall") >= 0, 20000);

		AppDriver.chooseBook(main, "bnf", 0);
		String folder = MHUrlBuilder.getFolderPathFor("bnf_revision_1_0");
		assertEquals("file://" + folder + "index.html", AppDriver.url(main));
		assertEquals("bnf", main.getTitle());
		assertTrue(Files.readString(new File(folder + "css/book.css").toPath()).contains("@import url('Minimal.css');"));
		assertTrue(Files.readString(new File(folder + "css/main-normal.css").toPath()).contains("Minimal, Arial"));
		assertTrue(new File(folder + "css/Minimal.css").exists() && new File(folder + "css/main-medium.css").exists());

		// the next start opens the last book, the sign-in still being valid
		AppDriver.reset();
		MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
		AppDriver.idleUntil(() -> AppDriver.url(again).endsWith("bnf_revision_1_0/index.html"), 20000);
		assertEquals("bnf_revision_1_0", WebViewMetadata.loadBookId());
	}

	@Test
	public void aBookIsRepairedAndRemoved() throws Exception {
		File zip = AppDriver.makeBook("bnf_revision_1_0", T, Map.of());
		MainActivity main = AppDriver.startSignedIn().get();
		File index = new File(MHUrlBuilder.getFolderPathFor("bnf_revision_1_0") + "index.html");
		AppDriver.idleUntil(() -> index.exists(), 20000);
		index.delete();
		AppDriver.chooseBook(main, "bnf", 1);
		AppDriver.idleUntil(() -> "Repair of bnf finished successfully".equals(ShadowToast.getTextOfLatestToast()), 20000);
		assertTrue(index.exists());

		AppDriver.chooseBook(main, "bnf", 2);
		AppDriver.idleUntil(() -> "bnf removed".equals(ShadowToast.getTextOfLatestToast()), 20000);
		assertFalse(zip.exists() || index.getParentFile().exists());
		AppDriver.idleUntil(() -> LocalBooks.iLocalBooks.getBooksCount() == 0, 20000);
	}
}
