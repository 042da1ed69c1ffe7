/*
 * Keeps one process-wide map from long book ID to update worker, and every read or write of that
 * map synchronizes on the map itself. startWorkersFor fills it off the UI thread, abortWorkerFor
 * takes an entry out before aborting its thread, and retainUpdatedBookEntryFor hands out the entry
 * a worker holds. Workers report through signalViaCallback to whichever handler setCallback stored
 * last; with none set, their notices are dropped.
 */
package net.pritenia.drcompanion.persistence;

import java.util.HashMap;
import java.util.Vector;

import net.pritenia.adaptation.elements.MHMetadata;
import net.pritenia.adaptation.sal.MHSystem;

/**
 * Keeps one BookUpdateWorkerThread per installed book and hands their notices to the callback.
 */
public class BooksUpdate {
	private static final BooksUpdate iBooksUpdate = new BooksUpdate();

	private final HashMap<String, BookUpdateWorkerThread> iWorkers = new HashMap<String, BookUpdateWorkerThread>();
	private volatile MHSystem.MHHandler iCallback;

	public static BooksUpdate booksUpdate() {
		return iBooksUpdate;
	}

	public static void setCallback(MHSystem.MHHandler aCallback) {
		iBooksUpdate.iCallback = aCallback;
	}

	/**
	 * A book that already has a worker keeps it, even a stopped one: its entry holds the
	 * new-revision state.
	 */
	public static void startWorkersFor(final Vector<Object> aEntries) {
		// On the UI thread the same call is re-run on a new thread, so the map lock and worker
		// creation never run there; on that thread this check is false, so it recurses only once.
		if(MHSystem.UIThreadMessageHandler.isUIThread()) {
			new MHSystem.MHThread(new Runnable() {
				@Override
				public void run() {
					startWorkersFor(aEntries);
				}
			}).start();
			return;
		}
		synchronized(iBooksUpdate.iWorkers) {
			for(Object o : aEntries) {
				MHMetadata.BookListEntry be = (MHMetadata.BookListEntry)o;
				// Books not on disk get no worker, and an ID already in the map is left alone, so
				// repeating the call with the same list starts no duplicates.
				if(be.existsLocally() && !iBooksUpdate.iWorkers.containsKey(be.bookID())) {
					iBooksUpdate.iWorkers.put(be.bookID(), BookUpdateWorkerThread.startUpdateWorkerThreadFor(be));
				}
			}
		}
	}

	public static void abortWorkerFor(String aLongBookId, boolean aRemoveFiles) {
		BookUpdateWorkerThread worker;
		synchronized(iBooksUpdate.iWorkers) {
			// Removed before aborting, so a later startWorkersFor for this book starts a fresh
			// worker.
			worker = iBooksUpdate.iWorkers.remove(aLongBookId);
		}
		if(worker != null) {
			// abort() locks on iMHThread, which run() sets as its first step.
			while(worker.iMHThread == null && worker.isRunning()) {
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					break;
				}
			}
			// If the wait was interrupted, or the worker stopped before setting iMHThread, abort
			// is skipped.
			if(worker.iMHThread != null && worker.isRunning()) {
				worker.abort();
			}
		}
		// Files are removed even when no worker was registered for the book.
		if(aRemoveFiles) {
			BookUpdateWorkerThread.removeAllFilesFor(aLongBookId);
		}
	}

	public static MHMetadata.BookListEntry retainUpdatedBookEntryFor(String aLongBookId) {
		synchronized(iBooksUpdate.iWorkers) {
			BookUpdateWorkerThread worker = iBooksUpdate.iWorkers.get(aLongBookId);
			return worker != null ? worker.iBookListEntry : null;
		}
	}

	public static void sendMHmessage(int aWhat, MHMetadata.BookListEntry aBookEntry) {
		iBooksUpdate.signalViaCallback(aWhat, aBookEntry, 0);
	}

	public void signalViaCallback(int aWhat, Object aData, int aArg) {
		// Read once into a local, so a concurrent setCallback cannot make it null between the
		// check and the send.
		MHSystem.MHHandler callback = iCallback;
		if(callback != null) {
			callback.sendMHMessage(callback.obtainMHMessage(aWhat, aData, aArg));
		}
	}
}
