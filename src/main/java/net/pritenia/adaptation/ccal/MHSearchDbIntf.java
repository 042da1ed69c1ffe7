package net.pritenia.adaptation.ccal;

import java.util.Vector;

/**
 * A book's search database; rawQuery and query give MHCursorIntf results.
 */
public interface MHSearchDbIntf
{
	int numberOfCategories();
	int numberOfTables();
	String lastErrorMsg();
	// lock() blocks, tryLock() does not; free() releases the database handle so its file can be replaced
	void lock();
	boolean tryLock();
	void unlock();
	void free();
	Vector<String> prepareArgumentsFrom(Vector<String> aQueryArg);
	MHCursorIntf rawQuery(String aSql, Vector<String> aArgs, Object aExtras) throws Exception;
	MHCursorIntf query(String aTable, String[] aColumns, String aSelection, Vector<String> aArgs, String aOrderBy) throws Exception;
	boolean isOpen();
	boolean open();
	void close();
}
