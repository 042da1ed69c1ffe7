/*
 * Runs the books list end to end on zips from makeBook: listing and opening, restoring the last
 * book on a new start, opening the book a launch names and switching on a later launch, and
 * repairing and then removing a book.
 */
package net.pritenia.drcompanion;

import static org.junit.Assert.*;

import android.content.Intent;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import net.pritenia.adaptation.elements.MHUrlBuilder;
import net.pritenia.drcompanion.persistence.LocalBooks;
import net.pritenia.drcompanion.persistence.WebViewMetadata;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BooksTest extends AppDriver {
	/**
	 * Entry time, in seconds, for every zip entry.
	 */
	static final long T = 1600000000L;

	@Test
	public void booksAreListedOpenedAndTheLastOneRestoredAtStart() throws Exception {
		makeBook("bnf_revision_1_0", T, Map.of("css/book.css", "body { }\n/*****/\n"));
		makeBook("com.user.books.notes", T, Map.of());
		ActivityController<MainActivity> started = startSignedIn();
		MainActivity main = started.get();
		// Before anything is opened, both books are listed with Reinstall, and the user book shows
		// as notes, its nameShort.
		idleUntil(() -> item("notes - Reinstall") >= 0 && item("bnf - Reinstall") >= 0, 20000);

		chooseBook(main, "bnf", 0);
		String folder = MHUrlBuilder.getFolderPathFor("bnf_revision_1_0");
		assertEquals("file://" + folder + "index.html", url(main));
		assertEquals("bnf", main.getTitle());
		// Opening rewrites the css: book.css gains the Minimal.css import, main-normal.css puts
		// Minimal before Arial, and Minimal.css and main-medium.css are added.
		assertTrue(Files.readString(new File(folder + "css/book.css").toPath()).contains("@import url('Minimal.css');"));
		assertTrue(Files.readString(new File(folder + "css/main-normal.css").toPath()).contains("Minimal, Arial"));
		assertTrue(new File(folder + "css/Minimal.css").exists() && new File(folder + "css/main-medium.css").exists());

		// backed out and launched again in the same process, the book shows again
		main.finish();
		started.destroy();
		// There is no idle wait, because the URL is already set when setup returns.
		MainActivity back = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals("file://" + folder + "index.html", url(back));

		// the next start opens the last book, the sign-in still being valid
		reset();
		// After reset the statics are empty; the book still opens, and loadBookId gives its short
		// id.
		MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
		idleUntil(() -> url(again).endsWith("bnf_revision_1_0/index.html"), 20000);
		assertEquals("bnf_revision_1_0", WebViewMetadata.loadBookId());
	}

	@Test
	public void theBookOfTheLaunchOpensAndALaterLaunchSwitches() throws Exception {
		makeBook("bnf_revision_1_0", T, Map.of());
		makeBook("cbc_revision_1_0", T, Map.of());
		Intent launch = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
		// lbookID carries the long id; newIntent on the running activity switches to the other
		// book, and currentBookID reports the short id.
		ActivityController<MainActivity> main = startSignedIn(launch.putExtra("lbookID", "com.pritenia.books.cbc_revision_1_0"));
		idleUntil(() -> url(main.get()).endsWith("cbc_revision_1_0/index.html"), 20000);
		main.newIntent(new Intent(launch).putExtra("lbookID", "com.pritenia.books.bnf_revision_1_0"));
		idleUntil(() -> url(main.get()).endsWith("bnf_revision_1_0/index.html"), 20000);
		assertEquals("bnf_revision_1_0", LocalBooks.iLocalBooks.currentBookID());
	}

	@Test
	public void aBookIsRepairedAndRemoved() throws Exception {
		File zip = makeBook("bnf_revision_1_0", T, Map.of());
		MainActivity main = startSignedIn().get();
		File index = new File(MHUrlBuilder.getFolderPathFor("bnf_revision_1_0") + "index.html");
		// The index appears once the book is unpacked after sign-in; deleting it gives Repair
		// something to restore.
		idleUntil(() -> index.exists(), 20000);
		index.delete();
		chooseBook(main, "bnf", 1);
		idleUntil(() -> "Repair of bnf finished successfully".equals(ShadowToast.getTextOfLatestToast()), 20000);
		assertTrue(index.exists());

		chooseBook(main, "bnf", 2);
		idleUntil(() -> "bnf removed".equals(ShadowToast.getTextOfLatestToast()), 20000);
		// Removal deletes both the zip and the unpacked folder, after which the book count drops
		// to 0.
		assertFalse(zip.exists() || index.getParentFile().exists());
		idleUntil(() -> LocalBooks.iLocalBooks.getBooksCount() == 0, 20000);
	}
}
