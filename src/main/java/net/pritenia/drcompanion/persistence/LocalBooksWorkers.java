/*
 * Runs three background tasks for the local book list. BooksList scans for book zips, installs
 * those not yet installed, refills the shared list under its lock, then passes its callback and
 * the new list to BooksUpdate so update workers start. BundleUnpack unpacks bundled material and
 * makes sure the start-done message reaches the UI once. EntitlementsExpieryCheck sends one
 * message per listed book whose subscription check returns non-null. Each task reports through
 * send.
 */
package net.pritenia.drcompanion.persistence;

import java.util.Map;
import java.util.Vector;

import net.pritenia.adaptation.elements.MHMetadata;
import net.pritenia.adaptation.elements.MHUrlBuilder;
import net.pritenia.adaptation.sal.MHServiceBinder;
import net.pritenia.adaptation.sal.MHSystem;

public class LocalBooksWorkers {

	/**
	 * A null callback turns every send into a no-op, so a task can run with no listener.
	 */
	static void send(MHSystem.MHHandler aCallback, int aWhat, Object aData) {
		if(aCallback != null) {
			aCallback.sendMHMessage(aCallback.obtainMHMessage(aWhat, aData, 0));
		}
	}

	/**
	 * Builds the list of installed books (unpacking zips a user copied in) and then starts the
	 * update workers; it runs on the background task thread.
	 */
	public static class BooksList implements MHServiceBinder.MHRunIntf {
		MHSystem.MHHandler iCallback;

		public BooksList(MHSystem.MHHandler aCallback) {
			iCallback = aCallback;
		}

		@Override
		public void run() {
			send(iCallback, LocalBooks.STARTED, null);
			LocalBooks lb = LocalBooks.iLocalBooks;
			Vector<Object> list = new Vector<Object>();
			String[] zips = LocalBooks.scanBooks();

			if(zips != null) {
				for(String zip : zips) {
					String shortId = MHUrlBuilder.getBookIdFromFileName(zip);
					LocalBooks.BookListEntry be = new LocalBooks.BookListEntry(MHUrlBuilder.getLongBookId(shortId));
					if(!be.isInstalled()) {
						try {
							lb.install(shortId);
						} catch (Exception e) {
							// A zip that fails to install is skipped and its book is not listed.
							continue;
						}
					}
					Map<Object,Object> info = be.getInfoDictionary();
					// A book without an info dictionary is left out of the list.
					if(info == null) {
						continue;
					}
					be.setFrom(info);
					be.setFileLengthNProgress();
					be.setLocalisedPrice(null);
					list.add(be);
				}
			}

			Vector<Object> books = lb.getBooksList();
			// Cleared and refilled inside one block on the list, so readers that lock it, as
			// EntitlementsExpieryCheck does, never see it empty or half-built.
			synchronized(books) {
				books.clear();
				books.addAll(list);
			}
			send(iCallback, LocalBooks.SET_LIST, list);
			// The callback is set before the workers start, so notices they send at once are not
			// dropped.
			BooksUpdate.setCallback(iCallback);
			BooksUpdate.startWorkersFor(list);
			send(iCallback, LocalBooks.FINISHED, null);
		}

		@Override
		public void onSignal(int aSignal, Object aData) {
			if(aSignal == LocalBooks.REFRESH_BOOK_ENTRY) {
				// The update worker sends its own entry; the listed entry of that book is redrawn.
				MHMetadata.BookListEntry be = (MHMetadata.BookListEntry)aData;
				// If the book is no longer listed, the worker's own entry is redrawn instead.
				MHMetadata.BookListEntry listed = LocalBooks.iLocalBooks.getBooklistEntryFor(be.bookID());
				if(listed != null) {
					be = listed;
				}
				be.setLocalisedPrice(null);
				send(iCallback, LocalBooks.REDRAW_BOOK_LIST, be);
			}
		}
	}

	public static class BundleUnpack implements MHServiceBinder.MHRunIntf {
		// LocalBooks registers it without a callback: its result is the start-done message
		public BundleUnpack(MHSystem.MHHandler aCallback, int aSignal) {
		}

		@Override
		public void run() {
			LocalBooks lb = LocalBooks.iLocalBooks;
			try {
				lb.unpackBundledBookMaterialIfExists();
			} catch (Exception e) {
				MHSystem.UIThreadMessageHandler.showText("Unpack Error :"+e.getLocalizedMessage());
			}
			// Nothing selected or opened sends no start-done, so the UI is told here.
			if(!lb.iFlag.checkBits(LocalBooks.SPLASH_START_DONE_SENT)) {
				MHSystem.UIThreadMessageHandler.sendEmptyMessage(lb.startDoneBits());
				lb.iFlag.setBits(LocalBooks.SPLASH_START_DONE_SENT);
			}
		}

		@Override
		public void onSignal(int aSignal, Object aData) {
		}
	}

	public static class EntitlementsExpieryCheck implements MHServiceBinder.MHRunIntf {
		MHSystem.MHHandler iCallback;
		int iSignal;

		public EntitlementsExpieryCheck(MHSystem.MHHandler aCallback, int aSignal) {
			iCallback = aCallback;
			iSignal = aSignal;
		}

		@Override
		public void run() {
			Vector<Object> books = LocalBooks.iLocalBooks.getBooksList();
			Object[] entries;
			synchronized(books) {
				// Copied under the list's lock, so the checks and sends run without holding it
				// while BooksList may be refilling.
				entries = books.toArray();
			}
			for(Object o : entries) {
				MHMetadata.BookListEntry be = (MHMetadata.BookListEntry)o;
				// Any non-null result counts as expired; only the entry is sent, not that result.
				if(be.hasSubscriptionExpired() != null) {
					send(iCallback, iSignal, be);
				}
			}
		}

		@Override
		public void onSignal(int aSignal, Object aData) {
		}
	}
}
