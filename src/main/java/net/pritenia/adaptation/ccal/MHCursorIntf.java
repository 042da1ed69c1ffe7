/*
 * Row cursor over a query result: callers position it with the move methods, read columns of the
 * current row by name, and call close to release it.
 */
package net.pritenia.adaptation.ccal;

import net.pritenia.adaptation.elements.MHUtils;

public interface MHCursorIntf
{
	int count();
	boolean open();
	int suggestedDisplayRowHeightForSize(MHUtils.MHSize aSize, int aPosition);
	boolean moveToFirst();
	boolean moveToFirstUntil(Object aAborted);
	boolean moveToPosition(int aPos);
	String getString(String aColumnName);
	long getLong(String aColumnName);
	void close();
	Object getAuxiliaryDataForPosition(int aPosition);
	void setName(String aName);
}
