/*
 * Checks how MHUrlBuilder converts between short and long book ids, tells the app's own books from
 * others, and reads ids out of paths.
 */
package net.pritenia.adaptation.elements;

import static net.pritenia.adaptation.elements.MHUrlBuilder.*;
import static org.junit.Assert.*;

import org.junit.Test;

public class MHUrlBuilderTest {
	/**
	 * U is a user book id, which both conversions leave as it is.
	 */
	private static final String S = "anaes_revision_2_7", L = "com.pritenia.books." + S, U = "com.user.books.notes";

	@Test
	public void bookIds() {
		assertEquals(L, getLongBookId(S));
		assertEquals(L, getLongBookId(L));
		assertEquals(U, getLongBookId(U));
		assertEquals(S, shortBookIDFor(L));
		assertEquals(U, shortBookIDFor(U));
		assertTrue(isPriteniaBookID(S));
		assertTrue(isPriteniaBookID(L));
		assertFalse(isPriteniaBookID(U));
		// Only the last revision number goes: _2_7 gives _2.
		assertEquals("anaes_revision_2", bookIDWithoutMinorRevisionNumber(S));
	}

	@Test
	public void idsInPaths() {
		assertEquals(L, bookIDFromUrl("file:///d/files/books/" + L + "/html/p1.html"));
		assertEquals(U, bookIDFromUrl("/d/files/books/" + U + "/search.db"));
		// A path with no books segment gives null.
		assertNull(bookIDFromUrl("/d/files/store/credentials"));
		assertTrue(isHomePage("file:///d/books/" + L + "/index.html"));
		assertFalse(isHomePage("file:///d/books/" + L + "/html/index.html"));
	}
}
