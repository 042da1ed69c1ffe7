/*
 * Every call reports no data: count, row height and long values are 0, open and the moves return
 * false, and strings and auxiliary data are null. Callers can therefore treat an empty result like
 * a real cursor. Only setName keeps state, in iName, which subclasses can read.
 */
package net.pritenia.adaptation.ccal;

import net.pritenia.adaptation.elements.MHUtils;

/**
 * A cursor with no rows; the database cursors extend it and override what they provide.
 */
public class MHNullCursor implements MHCursorIntf
{
	protected String iName;

	@Override public int count() { return 0; }
	@Override public boolean open() { return false; }
	@Override public int suggestedDisplayRowHeightForSize(MHUtils.MHSize aSize, int aPosition) { return 0; }
	@Override public boolean moveToFirst() { return false; }
	@Override public boolean moveToFirstUntil(Object aAborted) { return false; }
	@Override public boolean moveToPosition(int aPos) { return false; }
	@Override public String getString(String aColumnName) { return null; }
	@Override public long getLong(String aColumnName) { return 0; }
	@Override public void close() { }
	@Override public Object getAuxiliaryDataForPosition(int aPosition) { return null; }
	@Override public void setName(String aName) { iName = aName; }
}
