/*
 * Starts the app, asks the member to sign in and shows the current book in the touch web view. On
 * the process's first activity, onCreate creates LocalBooks and registers its background workers.
 * Results come back as onMHMessage codes or through iBooksHandler. A start-done code leads to
 * askSignIn or signedIn, which loads the current book's index.html or falls back to the books
 * dialog. The activity is also the page host: it writes annotated pages to disk and reloads them,
 * and it logs page views and searches to the event log.
 */
package net.pritenia.drcompanion;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

import net.pritenia.adaptation.ccal.MHCursorIntf;
import net.pritenia.adaptation.elements.MHEventLog;
import net.pritenia.adaptation.elements.MHMetadata;
import net.pritenia.adaptation.elements.MHUrlBuilder;
import net.pritenia.adaptation.elements.MHUserAuthentication;
import net.pritenia.adaptation.elements.MHUtils;
import net.pritenia.adaptation.elements.MHUtils.MHUrl;
import net.pritenia.adaptation.sal.MHBackgroundService;
import net.pritenia.adaptation.sal.MHJSDispatcher;
import net.pritenia.adaptation.sal.MHServiceBinder;
import net.pritenia.adaptation.sal.MHSystem;
import net.pritenia.adaptation.uial.MHLoginView;
import net.pritenia.adaptation.uial.MHWebView;
import net.pritenia.adaptation.uial.MHWebViewHtmlActivity;
import net.pritenia.adaptation.uial.MHWebViewObserver;
import net.pritenia.adaptation.uial.MHWebViewTouch;
import net.pritenia.adaptation.uial.binders.MHWebViewUIbinder;
import net.pritenia.adaptation.uial.tools.MHToolViewController;
import net.pritenia.drcompanion.drm.AAGBIUserAuthenticationHandle;
import net.pritenia.drcompanion.persistence.BooksSql;
import net.pritenia.drcompanion.persistence.LocalBooks;
import net.pritenia.drcompanion.persistence.WebViewMetadata;

/**
 * The app's start and its book reader: signs the member in, shows the current book or the books
 * list, and runs the menu, the search and the page saving of the annotations.
 */
public class MainActivity extends MHWebViewHtmlActivity implements MHWebViewHtmlActivity.MHHtmlIntf,
		MHMetadata.BooksEntryIntf {
	/**
	 * Request code that onActivityResult matches to the login screen's result.
	 */
	static final int LOGIN_REQUEST = 1;
	/**
	 * START_DONE and SIGN_IN_ASKED are separate bits so they can be ORed; onMHMessage accepts
	 * START_DONE alone or with SIGN_IN_ASKED.
	 */
	static final int START_DONE = 0x800000;
	static final int SIGN_IN_ASKED = 0x400000;
	static final int BOOK_OPENED = 104;
	static final int BOOK_SWITCHED = 105;
	/**
	 * Key of the intent extra and of the LocalBooks launch data that hold the book id the app was
	 * launched with.
	 */
	static final String LAUNCH_BOOK_ID = "lbookID";
	/**
	 * Given to the subscription check worker; iBooksHandler shows the expiry text when this code
	 * arrives with a BookListEntry.
	 */
	static final int SUBSCRIPTION_EXPIRED = 590;

	MHWebViewTouch iWebView;
	/**
	 * iBooksDialog holds whichever dialog was shown last (books list, book actions or search
	 * results) so it can be dismissed. iBooksList holds only the books list, so the handler can
	 * tell whether that list is on screen.
	 */
	AlertDialog iBooksDialog;
	AlertDialog iBooksList;
	/**
	 * Set by signedIn and cleared by askSignIn, so the signedIn that follows a new login counts as
	 * a first sign-in again.
	 */
	boolean ibSignedIn;

	/**
	 * After LocalBooks.FINISHED it opens any launched-with book and starts the subscription check.
	 * Any other message redraws the books list, but only while that list is showing.
	 */
	final MHSystem.MHHandler iBooksHandler = new MHSystem.MHHandler() {
		@Override
		public void handleMHMessage(MHSystem.MHMessage aMsg) {
			if (aMsg.what == LocalBooks.FINISHED) {
				// the books are installed: a book the app was launched with can open now
				LocalBooks.iLocalBooks.maybeSwitchToLaunchedWithBook();
				MHBackgroundService.MHLauncher.startTask(MHSystem.MHResources.TASK_SUBSCRIPTION_EXPIERY_CHECK);
			} else if (aMsg.what == SUBSCRIPTION_EXPIRED) {
				MHSystem.UIThreadMessageHandler.showText(((MHMetadata.BookListEntry) aMsg.obj).nameShortSafe() + ": subscription expired");
			} else if (iBooksList != null && iBooksList.isShowing()) {
				showBooks();
			}
		}
	};

	/**
	 * The context, web view settings, page observer and HTML host are all set up before
	 * super.onCreate runs.
	 */
	@Override
	protected void onCreate(Bundle aSavedInstanceState) {
		MHSystem.setContext(this);
		setContentView(R.layout.main_view_ab);
		iWebView = (MHWebViewTouch) findViewById(R.id.webView);
		iWebView.getSettings().setJavaScriptEnabled(true);
		iWebView.getSettings().setAllowFileAccess(true);
		iWebView.setWebViewClient(new PageObserver());
		initMHWebViewHtmlActivity(new MHWebView(iWebView), new MHJSDispatcher(iWebView), this);
		iMHUIBinder = new MHWebViewUIbinder(this);
		super.onCreate(aSavedInstanceState);
		enableContextMenu(true);

		LocalBooks lb = LocalBooks.iLocalBooks;
		MHServiceBinder binder = MHBackgroundService.binder();
		// Read before LocalBooks may be created below, so it is true only when an earlier activity
		// of this process already completed the start.
		boolean started = lb != null && lb.startDone();
		// First activity of the process: it sets the authentication helper, creates LocalBooks,
		// registers the background workers once and starts unpacking.
		if (lb == null) {
			MHUserAuthentication.setHelper(new AAGBIUserAuthenticationHandle());
			LocalBooks.create(null);
			lb = LocalBooks.iLocalBooks;
			lb.registerUnpackWorkerWith(binder);
			lb.registerAnnotationsWorkerWith(binder);
			lb.registerSubscriptionExpieryCheckWorkerWith(binder, iBooksHandler, SUBSCRIPTION_EXPIRED);
			lb.registerAppUnlockWorker(binder);
			MHBackgroundService.MHLauncher.startTask(MHSystem.MHResources.TASK_UNPACK);
		}
		// the books list is drawn on this activity's screen
		lb.registerBookListWorkerWith(binder, iBooksHandler);
		// Makes this activity the receiver of removed-book callbacks (mhBookEntry_removedBookId).
		lb.iBooksEntryIntf = this;
		// The launched book id is stored in LocalBooks; iBooksHandler opens it once the books are
		// installed.
		String launched = getIntent().getStringExtra(LAUNCH_BOOK_ID);
		if (launched != null) {
			HashMap<String, String> launchData = new HashMap<String, String>();
			launchData.put(LAUNCH_BOOK_ID, launched);
			lb.setLaunchData(launchData);
		}
		// Replays the stored start bits, so the sign-in decision runs without waiting for a new
		// message.
		if (started) {
			// the start was done for an earlier activity of this process
			onMHMessage(lb.startDoneBits(), null);
		}
	}

	/**
	 * Launched again with a book: the current book is closed and that one opened.
	 */
	@Override
	protected void onNewIntent(Intent aIntent) {
		super.onNewIntent(aIntent);
		String id = aIntent.getStringExtra(LAUNCH_BOOK_ID);
		// Before sign-in, a relaunch with a book id is ignored.
		if (id != null && ibSignedIn) {
			LocalBooks.iLocalBooks.closeCurrentNOpen(id);
			showCurrentBook();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// the sign-in is asked again once its period has passed
		if (ibSignedIn) {
			MHBackgroundService.MHLauncher.startTask(MHSystem.MHResources.TASK_APP_UNLOCK_NEEDED);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Only the books-list worker is deregistered; the event log stops only when the activity
		// is finishing, not when it is recreated.
		if (LocalBooks.iLocalBooks != null) {
			LocalBooks.iLocalBooks.deregisterBookListWorker(MHBackgroundService.binder());
		}
		if (isFinishing()) {
			MHEventLog.stop();
		}
	}

	@Override
	protected void onMHMessage(int aWhat, Object aData) {
		// The bits are compared as whole values, so START_DONE with any other bit falls through.
		// Sign-in is asked only when SIGN_IN_ASKED is set and authentication is still needed;
		// START_DONE|SIGN_IN_ASKED with valid credentials goes straight to signedIn.
		if (aWhat == START_DONE || aWhat == (START_DONE | SIGN_IN_ASKED)) {
			if ((aWhat & SIGN_IN_ASKED) != 0 && MHUserAuthentication.needsAuthentication()) {
				askSignIn();
			} else {
				signedIn();
			}
		} else if (aWhat == MHSystem.MHResources.TASK_APP_UNLOCK_NEEDED) {
			askSignIn();
		} else if (aWhat == BOOK_OPENED) {
			showCurrentBook();
		} else if (aWhat == BOOK_SWITCHED && iBooksDialog != null) {
			iBooksDialog.dismiss();
		} else if (aWhat >= 137 && aWhat <= 139) {
			int format = aWhat == 137 ? R.string.book_newrevision_available_format
					: aWhat == 138 ? R.string.book_newminorrevision_available_format : R.string.book_newcontent_available_format;
			MHSystem.UIThreadMessageHandler.showText(String.format(Locale.UK, getString(format),
					((MHMetadata.BookListEntry) aData).nameShortSafe()));
		} else if (aWhat == 140) {
			// Code 140 carries ready-made text in aData.
			MHSystem.UIThreadMessageHandler.showText((String) aData);
		} else if (aWhat == LocalBooks.UPDATE_BOOK_STARTED) {
			MHSystem.UIThreadMessageHandler.showText(R.string.book_update_of_currentbook_start);
		} else if (aWhat == LocalBooks.UPDATE_BOOK_FINISHED) {
			// aData is a Map holding the updated book's entry; the page is reloaded only when that
			// book is the current one.
			MHMetadata.BookListEntry be = (MHMetadata.BookListEntry) ((Map<?, ?>) aData).get(LocalBooks.UPDATE_BOOK_REMOVED_FILES_BOOKID_KEY);
			if (be.isCurrentBook()) {
				MHSystem.UIThreadMessageHandler.showText(R.string.book_update_of_currentbook_finish);
				iWebView.reload();
			}
		}
	}

	void askSignIn() {
		// Cleared before the login starts, so a successful login runs signedIn as a first sign-in.
		ibSignedIn = false;
		startActivityForResult(new Intent(this, MHLoginView.class), LOGIN_REQUEST);
	}

	@Override
	protected void onActivityResult(int aRequestCode, int aResultCode, Intent aData) {
		super.onActivityResult(aRequestCode, aResultCode, aData);
		if (aRequestCode == LOGIN_REQUEST) {
			// Any result other than RESULT_OK, such as backing out of the login, closes the app
			// screen.
			if (aResultCode == RESULT_OK) {
				signedIn();
			} else {
				finish(); // members only
			}
		}
	}

	/**
	 * Behind the sign-in: the event log starts, the installed books are scanned, and the current
	 * book or the books list is shown.
	 */
	void signedIn() {
		// The event log is created once per process, guarded by MHEventLog.exists. The books-list
		// task and showing the current book happen only on a first sign-in.
		boolean first = !ibSignedIn;
		ibSignedIn = true;
		if (!MHEventLog.exists()) {
			new UploadingEventLog(MHUrlBuilder.applicationDocumentsDirectory() + "logs/",
					MHUserAuthentication.helper().eventLogInfo());
			MHEventLog.log(new MHEventLog.MHLaunchEvent());
		}
		if (first) {
			MHBackgroundService.MHLauncher.startTask(MHSystem.MHResources.TASK_BOOKS_LIST);
			showCurrentBook();
		}
	}

	/**
	 * Returns the current book's folder path, or null when no book is current; callers append file
	 * names straight onto it, as in folder + "index.html".
	 */
	String currentFolder() {
		String id = LocalBooks.iLocalBooks.currentBookID();
		return id != null ? MHUrlBuilder.getFolderPathFor(id) : null;
	}

	void showCurrentBook() {
		String folder = currentFolder();
		// With no current book, or no unpacked index.html, the books list is shown instead.
		if (folder == null || !new File(folder + "index.html").exists()) {
			showBooks();
			return;
		}
		LocalBooks lb = LocalBooks.iLocalBooks;
		WebViewMetadata.saveBookId(lb.currentBookID());
		// The annotation and copy flags are set before the page loads; copy follows
		// LocalBooks.allowCopy.
		iWebView.setAllowAnnotations(true);
		iWebView.setAllowCopy(LocalBooks.allowCopy());
		MHMetadata.BookListEntry be = getCurrentBook();
		setTitle(be != null ? be.nameShortSafe() : MHUrlBuilder.shortNameForBookID(lb.currentBookID()));
		iWebView.loadUrl("file://" + folder + "index.html");
	}

	/**
	 * The installed books with their status text; a book offers Open, Repair and Remove.
	 */
	void showBooks() {
		if (iBooksDialog != null) {
			iBooksDialog.dismiss();
		}
		// The click listener indexes this copy, so a tap maps to the same entry its label was
		// built from even if the list changes later.
		final Vector<Object> books = new Vector<Object>(LocalBooks.iLocalBooks.getBooksList());
		String[] items = new String[books.size()];
		for (int i = 0; i < items.length; i++) {
			MHMetadata.BookListEntry be = (MHMetadata.BookListEntry) books.get(i);
			// Example: an entry with localised price "5.00" is labelled "Name - 5.00"; without a
			// price it shows the short name only.
			items[i] = be.iLocalisedPrice != null ? be.nameShortSafe() + " - " + be.iLocalisedPrice : be.nameShortSafe();
		}
		AlertDialog.Builder b = new AlertDialog.Builder(this).setTitle(R.string.book_list_title);
		if (items.length == 0) {
			b.setMessage(R.string.book_list_empty_msg);
		} else {
			b.setItems(items, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface aDialog, int aWhich) {
					showBookActions((MHMetadata.BookListEntry) books.get(aWhich));
				}
			});
		}
		// Both fields point at the list dialog, so iBooksHandler can redraw it while it is
		// showing.
		iBooksDialog = iBooksList = b.show();
	}

	/**
	 * Choice 0 opens the book: for the current book it just shows it again, otherwise it runs the
	 * open task, which reports BOOK_OPENED to onMHMessage. Choice 1 repairs the book. Choice 2
	 * removes it on a new thread, away from the UI thread.
	 */
	void showBookActions(final MHMetadata.BookListEntry aEntry) {
		String[] actions = new String[] { getString(R.string.books_openbookOpt), getString(R.string.books_repairbookOpt),
				getString(R.string.books_removebookOpt) };
		iBooksDialog = new AlertDialog.Builder(this).setTitle(aEntry.nameShortSafe())
				.setItems(actions, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface aDialog, int aWhich) {
						LocalBooks lb = LocalBooks.iLocalBooks;
						if (aWhich == 0) {
							if (lb.isCurrentBook(aEntry)) {
								showCurrentBook();
							} else {
								lb.runOpenTask(aEntry, BOOK_OPENED, null);
							}
						} else if (aWhich == 1) {
							lb.runRepairTask(aEntry, iBooksHandler);
						} else {
							new Thread(new Runnable() {
								public void run() {
									aEntry.remove();
								}
							}).start();
						}
					}
				}).show();
	}

	/**
	 * If the removed book was the current one, it is closed, the web view is blanked and the books
	 * list is shown. The removal text is shown in every case.
	 */
	public void mhBookEntry_removedBookId(String aBookId) {
		LocalBooks lb = LocalBooks.iLocalBooks;
		if (lb.urlBuilder().isCurrentBookID(aBookId)) {
			lb.closeCurrentBookNclearBookId(true);
			iWebView.loadUrl("about:blank");
			showBooks();
		}
		MHSystem.UIThreadMessageHandler.showText(MHUrlBuilder.shortNameForBookID(aBookId) + " removed");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu aMenu) {
		getMenuInflater().inflate(R.menu.webview_menu_mb, aMenu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem aItem) {
		int id = aItem.getItemId();
		// The books-list task is started as well, so iBooksHandler can refresh the list just
		// shown.
		if (id == R.id.showBooksOpt) {
			MHBackgroundService.MHLauncher.startTask(MHSystem.MHResources.TASK_BOOKS_LIST);
			showBooks();
		} else if (id == R.id.toolsOpt) {
			MHToolViewController.Launcher.show(this, LocalBooks.iLocalBooks.urlBuilder(), null);
		} else if (id == R.id.goHomeOpt) {
			showCurrentBook();
		} else {
			return super.onOptionsItemSelected(aItem);
		}
		return true;
	}

	/**
	 * Looks the selected word up in the current book's search database; a hit opens its page.
	 */
	@Override
	protected void onContextSearch(String aSearchText) {
		// Without a current book the search does nothing.
		final String folder = currentFolder();
		if (folder == null) {
			return;
		}
		String bookId = LocalBooks.iLocalBooks.currentBookID();
		final Vector<String> urls = new Vector<String>();
		Vector<String> titles = new Vector<String>();
		try {
			MHCursorIntf c = BooksSql.getOrCreateSqlFor(bookId, true).search(aSearchText);
			// Rows are read by position until moveToPosition fails. Titles and urls stay
			// index-aligned, so a tapped title loads its own url relative to the book folder. On
			// an error the message is shown and the dialog still opens with the rows read so far.
			for (int i = 0; c.moveToPosition(i); i++) {
				titles.add(c.getString("title"));
				urls.add(c.getString("url"));
			}
			c.close();
		} catch (Exception e) {
			MHSystem.UIThreadMessageHandler.showText(e.getLocalizedMessage());
		}
		// The search is logged even when it failed.
		MHEventLog.log(new MHEventLog.MHSearchAccessEvent(MHUrlBuilder.getLongBookId(bookId), resourceOf(iWebView.getUrl()), aSearchText));
		iBooksDialog = new AlertDialog.Builder(this).setTitle(getString(R.string.books_search_title) + ": " + aSearchText)
				.setItems(titles.toArray(new String[titles.size()]), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface aDialog, int aWhich) {
						iWebView.loadUrl("file://" + folder + urls.get(aWhich));
					}
				}).show();
	}

	String resourceOf(String aUrl) {
		String folder = currentFolder();
		int i = (aUrl != null && folder != null) ? aUrl.indexOf(folder) : -1;
		return i >= 0 ? aUrl.substring(i + folder.length()) : String.valueOf(aUrl);
	}

	public MHMetadata.BookListEntry getCurrentBook() {
		LocalBooks lb = LocalBooks.iLocalBooks;
		return lb.currentBookID() != null ? lb.getBooklistEntryFor(lb.currentBookID()) : null;
	}

	public void reloadFrom(MHUrl aFileUrl, boolean aMsieMode) {
		// aMsieMode has no effect here.
		iWebView.loadUrl(aFileUrl.toString());
	}

	/**
	 * The page with its highlights and notes is kept on disk beside the book; the reader prefers it
	 * to the page in the book's zip.
	 */
	public void saveHtml(String aHtml, MHUrl aFileUrl, boolean aAnnotationChanged) {
		// Parent folders are made first. A write failure is shown as text and the stream is always
		// closed. The annotations task starts even after a failure, to rebuild the note index.
		// aAnnotationChanged is not used.
		File f = new File(aFileUrl.getPath());
		f.getParentFile().mkdirs();
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(f);
			MHUtils.MHStream.appendStringTo(aHtml, out);
		} catch (Exception e) {
			MHSystem.UIThreadMessageHandler.showText(e.getLocalizedMessage());
		} finally {
			MHUtils.closeNignoreException(out);
		}
		MHBackgroundService.MHLauncher.startTask(MHSystem.MHResources.TASK_ANNOTATIONS_THREAD);
	}

	public void saveHtmlandReloadFrom(String aHtml, MHUrl aFileUrl, boolean aPageRestored) {
		// With null HTML the page is only reloaded; a restored page is saved as not
		// annotation-changed.
		if (aHtml != null) {
			saveHtml(aHtml, aFileUrl, !aPageRestored);
		}
		reloadFrom(aFileUrl, false);
	}

	/**
	 * Logs each page of the current book as it is shown.
	 */
	class PageObserver extends MHWebViewObserver {
		PageObserver() {
			super(MainActivity.this);
		}

		@Override
		public void onPageFinished(WebView aView, String aUrl) {
			// Only pages inside the current book's folder are logged, with their path relative to
			// that folder.
			super.onPageFinished(aView, aUrl);
			String folder = currentFolder();
			if (folder != null && aUrl != null && aUrl.contains(folder)) {
				MHEventLog.log(new MHEventLog.MHPageAccessEvent(MHUrlBuilder.getLongBookId(LocalBooks.iLocalBooks.currentBookID()),
						resourceOf(aUrl), 0));
			}
		}
	}
}
