package net.pritenia.drcompanion.persistence;

import android.content.Context;
import android.content.SharedPreferences;

import net.pritenia.adaptation.sal.MHSystem;

/**
 * Remembers the book that was open last, so the next start opens it again.
 */
public class WebViewMetadata {
	private static final String BOOK_ID_KEY = "bookID";

	private static SharedPreferences store() {
		return MHSystem.getContext().getSharedPreferences("WebViewMetadata", Context.MODE_PRIVATE);
	}

	public static void saveBookId(String aBookId) {
		// commit() writes synchronously and returns only once the value is stored.
		store().edit().putString(BOOK_ID_KEY, aBookId).commit();
	}

	public static String loadBookId() {
		// Null when nothing was saved or the id was cleared.
		return store().getString(BOOK_ID_KEY, null);
	}

	public static void clearBookId() {
		store().edit().remove(BOOK_ID_KEY).commit();
	}
}
