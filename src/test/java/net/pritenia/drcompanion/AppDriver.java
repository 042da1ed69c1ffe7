/*
 * Gives the app tests their shared steps: a StubServer on a temp copy of members.json for each
 * class, a reset of static app state after each test, main-looper idling until a condition holds,
 * start and sign-in, choosing a book, answering scripts, loading pages through the app's
 * WebViewClient, building zips, and a text dump of the screen. The steps build on each other:
 * startSignedIn uses startToLogin and signIn, chooseBook uses item and url, and makeBook uses
 * infoPlist and put.
 */
package net.pritenia.drcompanion;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.attribute.FileTime;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.pritenia.adaptation.elements.MHEventLog;
import net.pritenia.adaptation.elements.MHUrlBuilder;
import net.pritenia.adaptation.sal.MHJSDispatcher;
import net.pritenia.adaptation.sal.MHSystem;
import net.pritenia.adaptation.uial.MHLoginView;
import net.pritenia.adaptation.elements.MHMetadata;
import net.pritenia.drcompanion.persistence.BooksSql;
import net.pritenia.drcompanion.persistence.BooksUpdate;
import net.pritenia.drcompanion.persistence.LocalBooks;
import net.pritenia.stubs.StubServer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Runs the app under Robolectric as a member does: the stand-in servers, the sign-in, the books.
 * The app tests extend it: the stand-in servers run for each class, the app is reset after each test.
 */
public class AppDriver {
	/**
	 * iData is the server's folder, and tests look into it, for example for its uploads.
	 */
	public static StubServer iServer;
	public static File iData;

	@BeforeClass
	public static void startServer() throws Exception {
		// Each class gets a new temp folder holding a copy of members.json, and the server starts
		// on that folder.
		iData = Files.createTempDirectory("stubdata").toFile();
		Files.copy(new File("stubs/data/members.json").toPath(), new File(iData, "members.json").toPath());
		iServer = StubServer.start(iData);
	}

	@AfterClass
	public static void stopServer() {
		iServer.stop();
	}

	/** Ends what a run leaves in the process: the event log, the update workers, the library. */
	@Before
	public void context() {
		MHSystem.setContext(RuntimeEnvironment.getApplication());
	}

	@After
	public void cleanUp() {
		reset();
	}

	/**
	 * The books are listed from LocalBooks.iLocalBooks, so each book's update worker and SQL data
	 * are dropped before LocalBooks.destroy; with no library yet, the loop is skipped. BooksTest
	 * also calls this in mid-test, before a second start.
	 */
	public static void reset() {
		MHEventLog.stop();
		if (LocalBooks.iLocalBooks != null)
			for (Object be : LocalBooks.iLocalBooks.getBooksList()) {
				BooksUpdate.abortWorkerFor(((MHMetadata.BookListEntry) be).bookID(), false);
				BooksSql.destroyFor(((MHMetadata.BookListEntry) be).shortBookId());
			}
		LocalBooks.destroy();
	}

	public static void idleUntil(BooleanSupplier aDone, long aMillis) throws Exception {
		// Runs the main looper's queue and then tests aDone, failing with "timed out" once aMillis
		// have passed; since the condition is tested before the deadline, a last pass that
		// succeeds still returns, and the 20 ms sleep gives background threads time to work.
		long end = System.currentTimeMillis() + aMillis;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (aDone.getAsBoolean())
				return;
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	public static File booksDir() {
		File d = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "books");
		// mkdirs lets makeBook write before the app has made the folder.
		d.mkdirs();
		return d;
	}

	/** Starts the app, waits for its sign-in screen and returns it. */
	public static MHLoginView startToLogin(ActivityController<MainActivity> aMain) throws Exception {
		aMain.setup();
		// Robolectric only records the sign-in activity that was started, so its intent is taken
		// and the activity is built by hand.
		idleUntil(() -> shadowOf(aMain.get()).peekNextStartedActivity() != null, 10000);
		Intent login = shadowOf(aMain.get()).getNextStartedActivity();
		return Robolectric.buildActivity(MHLoginView.class, login).setup().get();
	}

	/** Types the credentials, taps the button and waits for the answer; true when signed in. */
	public static boolean signIn(MHLoginView aLogin, String aUser, String aPassword) throws Exception {
		((EditText) aLogin.findViewById(R.id.edt_email)).setText(aUser);
		((EditText) aLogin.findViewById(R.id.edt_key)).setText(aPassword);
		// Clearing toasts first means any toast seen afterwards comes from this attempt.
		ShadowToast.reset();
		aLogin.findViewById(R.id.btnAuthenticate).performClick();
		// A finishing login counts as success, and any toast counts as failure.
		idleUntil(() -> aLogin.isFinishing() || ShadowToast.getLatestToast() != null, 10000);
		return aLogin.isFinishing();
	}

	/** Starts the app and signs the member in. */
	public static ActivityController<MainActivity> startSignedIn() throws Exception {
		return startSignedIn(null);
	}

	public static ActivityController<MainActivity> startSignedIn(Intent aLaunch) throws Exception {
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, aLaunch);
		MHLoginView login = startToLogin(main);
		assertTrue(signIn(login, "member", "secret"));
		// The main activity started the login for a result, and Robolectric does not deliver it,
		// so the result is fed back by hand before the queue runs.
		shadowOf(main.get()).receiveResult(shadowOf(main.get()).getNextStartedActivityForResult().intent,
				shadowOf(login).getResultCode(), null);
		shadowOf(Looper.getMainLooper()).idle();
		return main;
	}

	/** Chooses a book in the books list and the action (0 Open, 1 Repair, 2 Remove). */
	public static void chooseBook(MainActivity aMain, String aName, int aAction) throws Exception {
		shadowOf(aMain).clickMenuItem(R.id.showBooksOpt);
		idleUntil(() -> item(aName) >= 0, 20000);
		// The second dialog is the action dialog that the first tap opens, and aAction indexes it.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item(aName));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(aAction);
		// Only Open is awaited here, until the book's index.html loads; callers wait for Repair
		// and Remove themselves.
		if (aAction == 0)
			idleUntil(() -> url(aMain).contains(aName) && url(aMain).endsWith("index.html"), 20000);
	}

	/** Plays the page: answers the script the app ran last with the values, as its JavaScript would. */
	public static void answer(Activity aActivity, String... aValues) {
		WebView wv = (WebView) aActivity.findViewById(R.id.webView);
		// Takes the number from the first rtnVal or rtnValA call in the last script, so
		// "window.d0xP.rtnVal(3, sel(3));" gives 3; a script with neither call fails the
		// assertion.
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("rtnValA?\\((\\d+)").matcher(shadowOf(wv).getLastEvaluatedJavascript());
		assertTrue(m.find());
		for (String v : aValues)
			((MHJSDispatcher) shadowOf(wv).getJavascriptInterface("d0xP")).rtnVal(Integer.parseInt(m.group(1)), v);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Loads a page as the WebView would: asks the app's WebViewClient for it; returns what it served. */
	public static String load(Activity aActivity, String aUrl) throws Exception {
		WebView wv = (WebView) aActivity.findViewById(R.id.webView);
		// Robolectric's WebView fetches nothing, so the page comes from the client directly; the
		// response is used without a null check, so the URL must be one the client serves.
		wv.loadUrl(aUrl);
		android.webkit.WebViewClient client = shadowOf(wv).getWebViewClient();
		String html = new String(client.shouldInterceptRequest(wv, aUrl).getData().readAllBytes());
		client.onPageFinished(wv, aUrl);
		return html;
	}

	public static String url(Activity aActivity) {
		// A missing URL becomes "null", so contains and endsWith in idleUntil conditions don't
		// throw.
		return String.valueOf(shadowOf((WebView) aActivity.findViewById(R.id.webView)).getLastLoadedUrl());
	}

	/** The index of the books list's line that starts with the name, -1 when none. */
	public static int item(String aName) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// With no showing dialog or no list there are no items, so polling before the list appears
		// gives -1; matching is by prefix, so "bnf" matches "bnf - Reinstall", and the first match
		// wins.
		CharSequence[] items = (d != null && d.isShowing() && d.getListView() != null) ? shadowOf(d).getItems() : new CharSequence[0];
		for (int i = 0; i < items.length; i++)
			if (items[i].toString().startsWith(aName))
				return i;
		return -1;
	}

	/**
	 * Writes a book zip `<shortId>.zip` into the books folder: info.plist, index.html, css, the
	 * search database (pages: title, url, text) and the given files, all with the entry time.
	 */
	public static File makeBook(String aShortId, long aTimeSec, Map<String, String> aFiles, String... aSearchRows) throws Exception {
		String longId = MHUrlBuilder.getLongBookId(aShortId);
		// The temp file is deleted so that openOrCreateDatabase starts an empty database; its
		// bytes later go into the zip.
		File db = File.createTempFile("search", ".db");
		db.delete();
		SQLiteDatabase sql = SQLiteDatabase.openOrCreateDatabase(db, null);
		sql.execSQL("CREATE TABLE pages (title TEXT, url TEXT, text TEXT)");
		// Values come in threes (title, url, text): six values give two rows, and a remainder of
		// fewer than three is dropped.
		for (int i = 0; i + 2 < aSearchRows.length; i += 3)
			sql.execSQL("INSERT INTO pages VALUES (?, ?, ?)", new Object[] { aSearchRows[i], aSearchRows[i + 1], aSearchRows[i + 2] });
		sql.close();
		// Insertion order is kept, and putAll lets aFiles replace a default, as BooksTest does
		// with css/book.css.
		Map<String, Object> files = new java.util.LinkedHashMap<String, Object>();
		files.put("info.plist", infoPlist(aShortId));
		files.put("index.html", "<html><body><a href=\"html/p1.html\">Page 1</a></body></html>");
		files.put("css/book.css", "body { }\n");
		files.put("css/main-normal.css", "p { font-family:  Arial; }\n");
		files.put("search.db", Files.readAllBytes(db.toPath()));
		files.putAll(aFiles);
		File zip = new File(booksDir(), aShortId + ".zip");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			// Each entry goes under the long id folder; String values use the default charset, and
			// any other value must be a byte array.
			for (Map.Entry<String, Object> e : files.entrySet())
				put(out, longId + "/" + e.getKey(), aTimeSec, e.getValue() instanceof String ? ((String) e.getValue()).getBytes() : (byte[]) e.getValue());
		}
		return zip;
	}

	public static String infoPlist(String aShortId) {
		// nameShort drops the revision suffix, or everything up to the last dot: bnf_revision_1_0
		// gives bnf, and com.user.books.notes gives notes.
		return "<?xml version=\"1.0\"?><plist version=\"1.0\"><dict><key>bookID</key><string>" + MHUrlBuilder.getLongBookId(aShortId)
				+ "</string><key>nameShort</key><string>" + aShortId.replaceAll("_revision.*|.*\\.", "") + "</string><key>nameLong</key><string>"
				+ aShortId + "</string></dict></plist>";
	}

	static void put(ZipOutputStream aOut, String aName, long aTimeSec, byte[] aData) throws Exception {
		ZipEntry e = new ZipEntry(aName);
		// Seconds to milliseconds: 1600000000 becomes 1600000000000.
		e.setLastModifiedTime(FileTime.fromMillis(aTimeSec * 1000));
		aOut.putNextEntry(e);
		aOut.write(aData);
		aOut.closeEntry();
	}

	/** What the screen holds: the activity, its title, its texts, the web view's URL, a dialog. */
	public static String screen(Activity aActivity) {
		StringBuilder s = new StringBuilder("Activity: " + aActivity.getClass().getSimpleName() + "\nTitle: " + aActivity.getTitle() + "\n");
		// Views are listed in tree order, then a showing dialog's title, message and items, then
		// the latest toast.
		views(aActivity.getWindow().getDecorView(), s);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		if (d != null && d.isShowing()) {
			s.append("Dialog: ").append(shadowOf(d).getTitle()).append("\n");
			if (shadowOf(d).getMessage() != null && shadowOf(d).getMessage().length() > 0)
				s.append("  ").append(shadowOf(d).getMessage()).append("\n");
			for (CharSequence item : d.getListView() != null ? shadowOf(d).getItems() : new CharSequence[0])
				s.append("  - ").append(item).append("\n");
		}
		if (ShadowToast.getTextOfLatestToast() != null)
			s.append("Message: ").append(ShadowToast.getTextOfLatestToast()).append("\n");
		return s.toString();
	}

	static void views(View aView, StringBuilder aOut) {
		// A hidden view returns before the recursion, so its whole subtree is left out.
		if (aView.getVisibility() != View.VISIBLE)
			return;
		if (aView instanceof WebView)
			aOut.append("Web view: ").append(shadowOf((WebView) aView).getLastLoadedUrl()).append("\n");
		else if (aView instanceof TextView) {
			TextView t = (TextView) aView;
			// An empty text falls back to the hint.
			CharSequence text = t.getText().length() > 0 ? t.getText() : t.getHint();
			if (text != null && text.length() > 0)
				aOut.append(aView instanceof EditText ? "Field: " : "Text: ").append(text).append("\n");
		}
		if (aView instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) aView).getChildCount(); i++)
				views(((ViewGroup) aView).getChildAt(i), aOut);
	}
}
