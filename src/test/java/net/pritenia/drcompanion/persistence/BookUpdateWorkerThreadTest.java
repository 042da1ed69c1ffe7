/*
 * Tests update work on installed books: BookUpdateWorkerThread replacing annotated pages,
 * AnnotationsThread indexing notes, and BooksUpdate starting and aborting workers. Each test gets
 * a fresh LocalBooks. setUp sets the MHSystem context before LocalBooks.create, and tearDown
 * destroys LocalBooks so that no state carries over. Books come from AppDriver.makeBook, stamped
 * at T, and savedPage leaves a book whose page on disk differs from the one in its zip.
 */
package net.pritenia.drcompanion.persistence;

import static org.junit.Assert.*;

import java.io.File;
import java.lang.reflect.Constructor;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import net.pritenia.adaptation.ccal.MHArchive;
import net.pritenia.adaptation.elements.MHJSON;
import net.pritenia.adaptation.elements.MHMetadata;
import net.pritenia.adaptation.elements.MHUrlBuilder;
import net.pritenia.adaptation.sal.MHSystem;
import net.pritenia.drcompanion.AppDriver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BookUpdateWorkerThreadTest {
	static final long T = 1400000000L;

	@Before
	public void setUp() {
		MHSystem.setContext(RuntimeEnvironment.getApplication());
		LocalBooks.create(null);
	}

	@After
	public void tearDown() {
		LocalBooks.destroy();
	}

	/** Installs a book whose new p1.html is aNewPage and saves aOldPage as its annotated copy. */
	static File savedPage(String aId, String aOldPage, String aNewPage) throws Exception {
		// The zip holds aNewPage and is registered with MHArchive for the book. Writing aOldPage
		// afterwards makes the file on disk differ from the archive version, as an annotated copy
		// would.
		File zip = AppDriver.makeBook(aId, T, Collections.singletonMap("html/p1.html", aNewPage));
		LocalBooks.iLocalBooks.install(aId);
		MHArchive.addZipForBookId(aId, zip.getPath());
		File page = new File(MHUrlBuilder.getFolderPathFor(aId) + "html/p1.html");
		page.getParentFile().mkdirs();
		Files.write(page.toPath(), aOldPage.getBytes());
		return page;
	}

	@Test
	public void changedAnnotatedPageIsMergedIntoUpdAndDeleted() throws Exception {
		String id = "overwrite_revision_1_0";
		File page = savedPage(id, "<p>One <span class=\"mhHighlight\">two</span> three</p>", "<p>New: three, two</p>");
		// The constructor is not public, so it is reached by reflection.
		Constructor<BookUpdateWorkerThread> c = BookUpdateWorkerThread.class.getDeclaredConstructor(MHMetadata.BookListEntry.class);
		c.setAccessible(true);
		BookUpdateWorkerThread w = c.newInstance(new LocalBooks.BookListEntry(MHUrlBuilder.getLongBookId(id)));
		File upd = new File(page.getPath() + ".upd");
		// Page time equals the update time T. OverWriteOperation returns false and leaves both the
		// page and .upd untouched.
		page.setLastModified(T * 1000);
		assertFalse(w.OverWriteOperation(page.getPath(), T));
		assertTrue(page.exists());
		assertFalse(upd.exists());
		// The page is now 60 s older than T. OverWriteOperation returns true, deletes the page and
		// writes the new page to .upd, with the highlight span moved onto "two" in its new
		// position.
		page.setLastModified((T - 60) * 1000);
		assertTrue(w.OverWriteOperation(page.getPath(), T));
		assertFalse(page.exists());
		assertEquals("<p>New: three, <span class=\"mhHighlight\">two</span></p>", new String(Files.readAllBytes(upd.toPath())));
		assertTrue(w.OverWriteOperation(MHUrlBuilder.getFolderPathFor(id) + "css/book.css", T));
	}

	@Test
	public void notesOfSavedAndMergedPagesAreIndexed() throws Exception {
		String id = "annidx_revision_1_0";
		String longId = MHUrlBuilder.getLongBookId(id);
		File page = savedPage(id, "<p><span class=\"mhNote\" id=\"0x0000000a\" title=\"my note\">x</span></p>", "<p>x</p>");
		File upd = new File(page.getPath() + ".upd");
		// Renaming to .upd leaves the noted page only as a merged copy, so the index must be built
		// from .upd files too.
		page.renameTo(upd);
		// run() is called directly, so indexing finishes on the test thread before the index is
		// read.
		new AnnotationsThread(null, 0).run();
		File idx = new File(MHUrlBuilder.getPersistentStoreDirPath() + longId + ".annidx");
		Map<Object, Object> index = MHJSON.loadMapFrom(idx.getPath(), false);
		// The index maps "<long id>/html/p1.html" to a map from note id to note title.
		assertEquals(Collections.singletonMap("0x0000000a", "my note"), index.get(longId + "/html/p1.html"));
		upd.delete();
		// With no noted page left, a second run removes the .annidx file rather than leaving it
		// empty.
		new AnnotationsThread(null, 0).run();
		assertFalse(idx.exists());
	}

	@Test
	public void abortRightAfterStartStopsTheWorkerAndRemovesItsFiles() throws Exception {
		String id = "abort_revision_1_0";
		String longId = MHUrlBuilder.getLongBookId(id);
		AppDriver.makeBook(id, T, new HashMap<String, String>());
		LocalBooks.iLocalBooks.install(id);
		// checked a moment ago: the worker waits a day before asking the server
		HashMap<Object, Object> bm = new HashMap<Object, Object>();
		// Stage 0 and a last check in epoch seconds of now: the worker has no reason to contact
		// the server yet.
		bm.put("iStage", 0);
		bm.put("iLastUpdateCheck", System.currentTimeMillis() / 1000);
		File ubm = new File(MHUrlBuilder.getPersistentStoreDirPath() + longId + ".ubm");
		MHJSON.saveMapTo(bm, ubm.getPath());
		// A partial download file that abortWorkerFor is expected to remove.
		File part = new File(MHUrlBuilder.updateBooksPath() + longId + ".upart");
		part.createNewFile();
		Vector<Object> books = new Vector<Object>();
		books.add(new LocalBooks.BookListEntry(longId));
		// startWorkersFor runs on its own thread and is joined, so it has returned before the
		// checks start.
		Thread t = new Thread(() -> BooksUpdate.startWorkersFor(books));
		t.start();
		t.join();
		assertNotNull(BooksUpdate.retainUpdatedBookEntryFor(longId));
		// another entry of the book takes only the revision bit from the worker's
		LocalBooks.BookListEntry listed = new LocalBooks.BookListEntry(longId);
		listed.iFlags = 0x10000;
		// The listed entry's own 0x10000 bit does not make newRevisionAvaiable true, and its
		// iFlags stay unchanged.
		assertFalse(listed.newRevisionAvaiable());
		assertEquals(0x10000, listed.iFlags);
		// Aborting with true drops the retained entry and deletes the book's .ubm and .upart
		// files.
		BooksUpdate.abortWorkerFor(longId, true);
		assertNull(BooksUpdate.retainUpdatedBookEntryFor(longId));
		assertFalse(ubm.exists());
		assertFalse(part.exists());
	}
}
