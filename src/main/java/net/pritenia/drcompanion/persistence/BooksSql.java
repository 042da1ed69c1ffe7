package net.pritenia.drcompanion.persistence;

import java.io.File;
import java.util.HashMap;
import java.util.concurrent.locks.ReentrantLock;

import net.pritenia.adaptation.ccal.MHCursorIntf;
import net.pritenia.adaptation.ccal.MHSqlDb;
import net.pritenia.adaptation.elements.MHUrlBuilder;

/**
 * The book's search database `search.db` in its folder: table pages(title, url, text), url
 * relative to the book folder (e.g. "html/p1.html").
 */
public class BooksSql extends MHSqlDb {
	static final String PAGES = "pages";
	static final String FTS_DB = "fts.db";

	/**
	 * One instance per short book id, shared by all callers. The map is guarded by synchronizing
	 * on the map itself.
	 */
	private static final HashMap<String, BooksSql> iSqls = new HashMap<String, BooksSql>();
	private final ReentrantLock iLock = new ReentrantLock();

	private BooksSql(String aShortBookId) {
		super(aShortBookId, 1);
	}

	public static String DATABASE_NAME() {
		return "search.db";
	}

	/**
	 * Ids go through shortBookIDFor, so callers may pass a long id. The open runs outside the map
	 * lock, so it does not hold up lookups for other books.
	 */
	public static BooksSql getOrCreateSqlFor(String aBookId, boolean aOpen) {
		String shortId = MHUrlBuilder.shortBookIDFor(aBookId);
		BooksSql sql;
		synchronized(iSqls) {
			sql = iSqls.get(shortId);
			if(sql == null) {
				sql = new BooksSql(shortId);
				iSqls.put(shortId, sql);
			}
		}
		if(aOpen) {
			sql.open();
		}
		return sql;
	}

	/**
	 * Removed from the map before closing, so a later getOrCreateSqlFor makes a fresh instance
	 * instead of handing out the closed one.
	 */
	public static void destroyFor(String aBookId) {
		BooksSql sql;
		synchronized(iSqls) {
			sql = iSqls.remove(MHUrlBuilder.shortBookIDFor(aBookId));
		}
		if(sql != null) {
			sql.close();
		}
	}

	public static boolean ftsDbExistsFor(String aBookId) {
		// FTS_DB is appended directly, so the folder path must end in a separator.
		return new File(MHUrlBuilder.getFolderPathFor(aBookId)+FTS_DB).exists();
	}

	public static void removeFtsDbFor(String aBookId) {
		new File(MHUrlBuilder.getFolderPathFor(aBookId)+FTS_DB).delete();
	}

	/**
	 * Pages whose text holds the word, as columns title and url. The rows are read under the lock
	 * (count runs the query), so an update cannot swap the file in between.
	 */
	public MHCursorIntf search(String aWord) throws Exception {
		lock();
		try {
			// The word is wrapped in % for a substring match; a % or _ inside aWord acts as a LIKE
			// wildcard too.
			MHCursorIntf c = rawQuery(String.format(SELECT_FROM_WHERE_, "title, url", PAGES, "text like ?"), new String[] { "%"+aWord+"%" }, null);
			c.count();
			return c;
		} finally {
			unlock();
		}
	}

	@Override
	protected String fullDbFileName(String aFileId) {
		return MHUrlBuilder.getFolderPathFor(aFileId)+DATABASE_NAME();
	}

	@Override
	protected void createTables(Object db) throws Exception {
		executeSql(db, String.format(CREATE_TABLE_WITH_PK_IFNOT_EXISTS_, PAGES, "title "+TEXT+", url "+TEXT+", text "+TEXT));
	}

	@Override
	public int numberOfTables() {
		return 1;
	}

	@Override
	public void lock() {
		iLock.lock();
	}

	@Override
	public boolean tryLock() {
		return iLock.tryLock();
	}

	/**
	 * Only the owning thread releases. A call from a thread without the lock is ignored rather
	 * than throwing IllegalMonitorStateException.
	 */
	@Override
	public void unlock() {
		if(iLock.isHeldByCurrentThread()) {
			iLock.unlock();
		}
	}

	/**
	 * Closes the database so that its file can be replaced; the next query opens it again.
	 */
	@Override
	public void free() {
		close();
	}
}
