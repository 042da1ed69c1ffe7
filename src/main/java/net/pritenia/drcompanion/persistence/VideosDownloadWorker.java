package net.pritenia.drcompanion.persistence;

import net.pritenia.adaptation.elements.MHMetadata;

/**
 * Nothing is downloaded in this build (no store), so there is nothing to stop or to fetch.
 */
public class VideosDownloadWorker {

	public static void stopDownloading(String aLongBookId) {
	}

	/**
	 * Always 0: with no downloads, nothing is left to fetch for any book.
	 */
	public static long size2DownloadForBook(MHMetadata.BookListEntry aBookEntry) {
		return 0;
	}
}
