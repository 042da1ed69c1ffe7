package net.pritenia.adaptation.elements;

import android.os.Build;

public class MHConstants {
	public static final String BOOK_SERVER_URL = "https://books.vendor.example";
	/**
	 * The line end CR LF, as the bytes 13 and 10.
	 */
	public static final byte[] CR_LF = { '\r', '\n' };

	/** A build signed with the platform's test keys. */
	public static boolean isTestPlatform() {
		// Build.TAGS can be null, which counts as not a test build.
		return Build.TAGS != null && Build.TAGS.contains("test-keys");
	}
}
