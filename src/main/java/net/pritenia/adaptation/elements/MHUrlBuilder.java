package net.pritenia.adaptation.elements;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import android.content.Context;

import net.pritenia.adaptation.sal.MHSystem;

/**
 * The current book of a reader, and the ids and paths of books.
 * Ids: long "com.pritenia.books.<name>_revision_<major>_<minor>", short "<name>_revision_<major>_<minor>";
 * user books "com.user.books.<name>" are long and short at once; a remote book's id is a URL.
 */
public class MHUrlBuilder {
	private static final String BOOKS_PREFIX = "com.pritenia.books.";
	/**
	 * Optional long prefix, a name of letters, digits and underscores, then
	 * "_revision_<major>_<minor>". matches() needs the whole id, so "x_revision_1_2.zip" does not
	 * match.
	 */
	private static final Pattern PRITENIA_ID = Pattern.compile("(com\\.pritenia\\.books\\.)?[0-9a-zA-Z_]+_revision_\\d+_\\d+");
	/**
	 * The greedy ".*" runs to the last "_revision_", so group 1 keeps the major revision and drops
	 * only the final "_<minor>".
	 */
	private static final Pattern MINOR_REVISION = Pattern.compile("(.*_revision_\\d+)_\\d+");

	/** Short id of the single book bundled in the assets, if any. */
	public String isBookInResourcesID;
	private String iCurrentBookID;
	private boolean ibEncrypted;
	private boolean ibRemote;

	public String currentBookID() {
		return iCurrentBookID;
	}

	public boolean anyBookSelected() {
		return iCurrentBookID != null;
	}

	public boolean isCurrentBookID(String aBookID) {
		// Compares short ids, so the long and short forms of one book count as the same book. A
		// null on either side gives false.
		return aBookID != null && iCurrentBookID != null && shortBookIDFor(aBookID).equals(shortBookIDFor(iCurrentBookID));
	}

	/** Selects a book (null: none); it counts as unencrypted until setCurrentBookEncrypted. */
	public void setCurrentBookID(String aBookID) {
		iCurrentBookID = aBookID;
		// Reset so an encrypted flag from the previous book does not carry over to this one.
		ibEncrypted = false;
		ibRemote = isRemoteBookID(aBookID);
	}

	public void setCurrentBookEncrypted(boolean aEncrypted) {
		ibEncrypted = aEncrypted;
	}

	public boolean isCurrentBookEncrypted() {
		return ibEncrypted;
	}

	public boolean isCurrentBookRemoteBook() {
		return ibRemote;
	}

	private static Context context() {
		return MHSystem.getContext();
	}

	private static String mkdirs(String aPath) {
		// The result of mkdirs is ignored (it is false when the folder already exists), and the
		// path is returned either way.
		new File(aPath).mkdirs();
		return aPath;
	}

	public static String applicationDocumentsDirectory() {
		return context().getFilesDir().getAbsolutePath() + "/";
	}

	/** Where book zips are kept (a user copies "<shortId>.zip" there). */
	public static String downloadedBooksPath() {
		File ext = context().getExternalFilesDir(null);
		// getExternalFilesDir is null when shared storage is unavailable. Zips then go to an
		// internal "downloads/" folder, which is a different place from the external one.
		return ext != null ? ext.getAbsolutePath() + "/books/" : applicationDocumentsDirectory() + "downloads/";
	}

	public static String getPersistentStoreDirPath() {
		return mkdirs(applicationDocumentsDirectory() + "store/");
	}

	public static String booksCachePath() {
		return context().getCacheDir().getAbsolutePath() + "/books/";
	}

	public static String updateBooksPath() {
		return mkdirs(applicationDocumentsDirectory() + "updates/");
	}

	public static String getLongBookId(String aBookID) {
		// Any "com." id is treated as long, including "com.user.books.<name>". Null stays null.
		if (aBookID == null || aBookID.startsWith("com."))
			return aBookID;
		return BOOKS_PREFIX + aBookID;
	}

	public static String shortBookIDFor(String aBookID) {
		// Only the Pritenia prefix is stripped. User ids come back unchanged.
		if (aBookID != null && aBookID.startsWith(BOOKS_PREFIX))
			return aBookID.substring(BOOKS_PREFIX.length());
		return aBookID;
	}

	/** Display name: the id's name without prefix and revision ("" for null). */
	public static String shortNameForBookID(String aBookID) {
		if (aBookID == null)
			return "";
		String s = shortBookIDFor(aBookID);
		// Drops everything up to the last dot, so "com.user.books.atlas" gives "atlas".
		s = s.substring(s.lastIndexOf('.') + 1);
		int i = s.indexOf("_revision_");
		// "com.pritenia.books.atlas_revision_2_5" gives "atlas". With i > 0, a name that starts
		// with "_revision_" is kept whole.
		return i > 0 ? s.substring(0, i) : s;
	}

	/** Long and short Pritenia book ids; never user books. */
	public static boolean isPriteniaBookID(String aBookID) {
		return aBookID != null && PRITENIA_ID.matcher(aBookID).matches();
	}

	public static boolean isRemoteBookID(String aBookID) {
		return aBookID != null && aBookID.contains("://");
	}

	/** "x_revision_1_2" -> "x_revision_1". */
	public static String bookIDWithoutMinorRevisionNumber(String aBookID) {
		// A null id throws here.
		Matcher m = MINOR_REVISION.matcher(aBookID);
		return m.matches() ? m.group(1) : aBookID;
	}

	/** The path segment that is a book id, e.g. ".../books/<longId>/search.db" -> longId; null when none. */
	public static String bookIDFromUrl(String aUrl) {
		// The first matching segment wins. A null URL throws.
		for (String seg : aUrl.split("/")) {
			if (isPriteniaBookID(seg) || seg.startsWith("com.user.books."))
				return seg;
		}
		return null;
	}

	/** A book's start page: ".../index.html" that is not one of its html/ pages. */
	public static boolean isHomePage(String aUrl) {
		return aUrl != null && aUrl.endsWith("/index.html") && !aUrl.contains("/html/");
	}

	/** The path without the extension of its last component. */
	public static String stripExtension(String aPath) {
		int dot = aPath.lastIndexOf('.');
		// The dot must come after the last slash: "a.b/c" stays whole, and
		// "books/x_revision_1_2.zip" gives "books/x_revision_1_2".
		return dot > aPath.lastIndexOf('/') ? aPath.substring(0, dot) : aPath;
	}

	public static String getBookFileName(String aBookID) {
		// Named by the short id, so the long and short forms share one zip.
		return aBookID == null ? null : shortBookIDFor(aBookID) + ".zip";
	}

	public static String getBookFullFileName(String aBookID) {
		return downloadedBooksPath() + getBookFileName(aBookID);
	}

	public static String getBookIdFromFileName(String aFileName) {
		return stripExtension(aFileName);
	}

	public static String getPartiallyDownloadedBookFullFileName(String aBookID) {
		return downloadedBooksPath() + shortBookIDFor(aBookID) + ".part";
	}

	/** The folder every book is unpacked into (each in its own "<longId>/"). */
	public static String getUnpackDirFor(String aBookID) {
		return applicationDocumentsDirectory() + "books/";
	}

	public static String getFolderPathFor(String aBookID) {
		// Named by the long id, so the long and short forms share one folder.
		return getUnpackDirFor(aBookID) + getLongBookId(aBookID) + "/";
	}

	public static String getFolderNameFor(String aBookID) {
		return getLongBookId(aBookID);
	}

	public static String getBookToolsPath(String aBookID) {
		return getFolderPathFor(aBookID) + "tools/";
	}

	public static String getBookCstmPath(String aBookID) {
		return getFolderPathFor(aBookID);
	}
}
