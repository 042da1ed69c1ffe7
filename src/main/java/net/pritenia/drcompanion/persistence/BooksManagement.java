package net.pritenia.drcompanion.persistence;

import net.pritenia.adaptation.elements.MHMetadata;
import net.pritenia.adaptation.sal.MHBackgroundService;
import net.pritenia.adaptation.sal.MHSystem;

public class BooksManagement {

	/**
	 * True only for a subscription whose files are on this device; a subscription not yet fetched
	 * does not count as installed.
	 */
	public static boolean isSubscriptionInstalled(MHMetadata.BookListEntry aBookEntry) {
		return aBookEntry.isSubscription() && aBookEntry.existsLocally();
	}

	/**
	 * Rebuilds the list of installed books after one was added or removed.
	 */
	public void checkInstalledEntitlements() {
		MHBackgroundService.MHLauncher.startTask(MHSystem.MHResources.TASK_BOOKS_LIST);
	}
}
