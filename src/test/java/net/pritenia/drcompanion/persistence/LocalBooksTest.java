/*
 * Tests LocalBooks against a fresh instance per test, created after the MHSystem context is set
 * and destroyed afterwards. The first test walks one entry through the states that
 * setLocalisedPriceOf turns into status text. The second opens a made book and checks how its CSS
 * is rewritten for the saved page style.
 */
package net.pritenia.drcompanion.persistence;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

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
public class LocalBooksTest {
	LocalBooks lb;

	@Before
	public void setUp() {
		MHSystem.setContext(RuntimeEnvironment.getApplication());
		LocalBooks.create(null);
		lb = LocalBooks.iLocalBooks;
	}

	@After
	public void tearDown() {
		LocalBooks.destroy();
	}

	/**
	 * aExpired passes the entry itself as the expiry argument, or null otherwise. The result is
	 * whatever the call leaves in iLocalisedPrice.
	 */
	static String price(MHMetadata.BookListEntry aBe, boolean aSubscribedFor, boolean aSubscription, boolean aBought, boolean aExpired, String aBuy) {
		LocalBooks.BookListEntry.setLocalisedPriceOf(aBe, aSubscribedFor, aSubscription, aBought, aExpired ? aBe : null, aBuy);
		return aBe.iLocalisedPrice;
	}

	@Test
	public void statusTextFollowsTheBookState() throws Exception {
		AppDriver.booksDir();
		LocalBooks.BookListEntry local = new LocalBooks.BookListEntry("com.pritenia.books.here_revision_1_0");
		// Creating the book's full file makes the entry count as present locally, so subscribed
		// and bought gives "Reinstall".
		new File(MHUrlBuilder.getBookFullFileName(local.bookID())).createNewFile();
		assertEquals("Reinstall", price(local, true, false, true, false, "Buy"));
		// Flag 0x400 yields "Update" even with every other argument false.
		local.iFlags |= 0x400;
		assertEquals("Update", price(local, false, false, false, false, "Buy"));
		LocalBooks.BookListEntry be = new LocalBooks.BookListEntry("com.pritenia.books.away_revision_1_0");
		// A non-zero downloaded length gives "Resume", but expiry wins once subscription and
		// expiry are passed.
		be.iDownloadedLength = 10;
		assertEquals("Resume", price(be, false, false, false, false, "Buy"));
		assertEquals("Expired", price(be, true, true, false, true, "Buy"));
		be.iDownloadedLength = 0;
		assertEquals("Install", price(be, true, true, false, false, "Buy"));
		assertEquals("Download", price(be, true, false, false, false, "Buy"));
		assertEquals("Bought", price(be, false, false, true, false, "Buy"));
		assertEquals("Expired", price(be, false, false, true, true, "Buy"));
		assertEquals("Buy", price(be, false, false, false, false, "Buy"));
		// Flag 0x10000 with daysToExpire 1 on a subscribed entry gives "1 day left".
		be.iFlags |= 0x10000;
		be.daysToExpire = 1;
		assertEquals("1 day left", price(be, true, true, false, false, "Buy"));
		HashMap<Object, Object> info = new HashMap<Object, Object>();
		info.put("free", true);
		// "free": true in the info map makes "Free" win over the aBuy text "Buy".
		be.setFrom(info);
		assertEquals("Free", price(be, false, false, false, false, "Buy"));
	}

	@Test
	public void openPatchesCssAndPageStyle() throws Exception {
		String id = "csspatch_revision_1_0";
		AppDriver.makeBook(id, 1400000000L, new HashMap<String, String>());
		lb.install(id);
		String css = MHUrlBuilder.getFolderPathFor(id) + "css/";
		// The comment has five stars before the slash, and the style rule uses the normal name.
		// Both change on open.
		Files.write(new File(css + "book.css").toPath(), "/* x *****/\n.normal-style { }\n".getBytes());
		// The saved page style "normal" selects main-normal.css for the font rule.
		MHJSON.saveMapTo(new HashMap<Object, Object>(Map.of("pageStyle", "normal")), MHUrlBuilder.getPersistentStoreDirPath() + "htmlstyle");
		assertTrue(lb.runOpenTask(new LocalBooks.BookListEntry(MHUrlBuilder.getLongBookId(id)), 0, null));
		// The open task unpacks in the background, so the test waits before reading any file.
		lb.waitDoneUnpacking();
		// switchedBook is true once after the open, then false, so reading it clears it.
		assertTrue(lb.switchedBook());
		assertFalse(lb.switchedBook());
		assertTrue(new File(css + "Minimal.css").exists());
		// After the patch the comment has six stars, an @import of Minimal.css follows it, and
		// .normal-style becomes .iphone-style.
		assertEquals("/* x ******/\n\t@import url('Minimal.css');\n\n.iphone-style { }\n", read(css + "book.css"));
		assertEquals("p { font-family:  Minimal, Arial; }\n", read(css + "main-normal.css"));
		// main-medium.css gets the same font rule as main-normal.css.
		assertEquals(read(css + "main-normal.css"), read(css + "main-medium.css"));
	}

	static String read(String aPath) throws Exception {
		return new String(Files.readAllBytes(new File(aPath).toPath()));
	}
}
