package net.pritenia.drcompanion.persistence;

/**
 * Nothing is downloaded in this build (no store), so there is nothing to stop or to fetch.
 */
public class FtsDbDownloadWorker {

	/**
	 * Callers may call this for any book; here it has no effect.
	 */
	public static void stopDownloading(String aLongBookId) {
	}
}
