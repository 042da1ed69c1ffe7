/*
 * Wraps Android SQLite behind a search-database interface: an abstract base whose subclasses
 * supply the file path and the table creation, plus two cursor adapters. Reads and writes go
 * through an SQLiteOpenHelper built in the constructor. That helper calls createTables when it
 * first creates the file and again on upgrade. rawQuery and query wrap each Android Cursor through
 * allocCursorObjectForQuery, while MHMemCursor serves rows held in memory. version, setVersion and
 * openDb open the file directly, bypassing the helper, and open/close mostly toggle a flag.
 */
package net.pritenia.adaptation.ccal;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.io.IOException;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

import net.pritenia.adaptation.R;
import net.pritenia.adaptation.elements.MHUrlBuilder;
import net.pritenia.adaptation.elements.MHUtils;
import net.pritenia.adaptation.sal.MHSystem;

public abstract class MHSqlDb implements MHSearchDbIntf
{
	/**
	 * Adapts an Android Cursor to the project's cursor interface; the constructors cast, so any
	 * other object throws ClassCastException.
	 */
	public static class MHCursor extends MHNullCursor 
	{
		Cursor iC = null;
		
		public MHCursor(Object c)
		{
			iC = Cursor.class.cast(c);
		}
		/**
		 * Same as the one-argument constructor, and also records a name through setName.
		 */
		public MHCursor(Object c, String name)
		{
			iC = Cursor.class.cast(c);
			setName(name);
		}
		
		@Override public int count()
		{ 
			return iC.getCount();
		}

		@Override public boolean open() 
		{ 
			return (iC != null) && !iC.isClosed();
		}
		
		/**
		 * Returns 0 unless the cursor already sits on the requested position; otherwise it sums
		 * the lengths of all non-null column strings, e.g. "abc", null, "de" gives 5, and passes
		 * that with 4 to the height estimate.
		 */
		@Override public int suggestedDisplayRowHeightForSize(MHUtils.MHSize aSize, int position)
		{
			int h = 0;
			int l = 0;
			if( count() <= position || 
				iC.getPosition() != position )
			{
				h = 0;
			} else
			{
				String o;
				int i,c = iC.getColumnCount();
				for( i = 0; i < c; i++)
				{
					o = iC.getString(i);
					if( o != null )
						l += o.length();
				}
				h = MHUtils.MHString.approxHeightOfTextOfLength(l, 4, aSize);
			} 
			return h;
		}
		

		/**
		 * Exceptions from the underlying cursor are shown as a UI text message and reported as
		 * false rather than propagated.
		 */
		@Override public boolean moveToFirst() 
		{ 
			boolean b = false;
			try{
				b = iC.moveToFirst();
			}catch(Exception ex) {MHSystem.UIThreadMessageHandler.showText(ex.getLocalizedMessage());}
			return b; 
		}

		/**
		 * The abort token is ignored; moving to the first row of a database cursor is treated as
		 * one step.
		 */
		@Override public boolean moveToFirstUntil(Object aborted) 
		{ 
			return moveToFirst();
		}

		@Override public boolean moveToPosition(int aPos) 
		{ 
			boolean b = false;
			try{
				b = iC.moveToPosition(aPos);
			}catch(Exception ex) {MHSystem.UIThreadMessageHandler.showText(ex.getLocalizedMessage());}
			return b; 
		}

		/**
		 * A null name, or a column the result lacks (index -1), yields null instead of an
		 * exception.
		 */
		@Override public String getString(String aColumnName) 
		{
			String s = null;
			if( aColumnName != null )
			{
				int i = iC.getColumnIndex(aColumnName);
				if( i > -1 )
					s = iC.getString(i);
			}
			return s; 
		}

		/**
		 * A missing column yields 0, so callers cannot tell it from a stored zero.
		 */
		@Override public long getLong(String aColumnName)  
		{
			long l = 0;
			int i = iC.getColumnIndex(aColumnName);
			if( i > -1 )
				l = iC.getLong(i);
			return l;
		}
		@Override public void close()
		{
			iC.close();
		}
	}
	
	/**
	 * Keeps rows as vectors whose first columnCount elements are the values, located through
	 * iColumns, which maps a column name to its index in the row.
	 */
	public static class MHMemCursor extends MHNullCursor 
	{
		/**
		 * Created lazily by the first appendRow; iCurrentRow -1 means no current row.
		 */
		Vector<Vector<Object>> iRows;
		Map<String, Integer> iColumns;
		int iCurrentRow;
		
		@Override public int count()
		{ 
			return iRows != null ? iRows.size() : 0;
		}
		public int columnCount()
		{
			return iColumns != null ? iColumns.size() : 0;
		}
		public MHMemCursor(Map<String, Integer> aColumns)
		{
			iColumns = aColumns;
			iCurrentRow = -1;
		}
		/**
		 * Appending makes the new row current, so getString reads the last appended row until the
		 * cursor is moved.
		 */
		public void appendRow(Vector<Object> aRow)
		{
			if( iRows == null )
				iRows = new Vector<Vector<Object>>(2);
			iRows.add(aRow);
			iCurrentRow = iRows.size()-1;
		}
		@Override
		public Object getAuxiliaryDataForPosition(int position)
		{
			Vector<Object> row;

			Object info = null;
			// A negative position means the current row.
			if( position < 0 )
				position=iCurrentRow;
			
			if( position >=0 && count() > position )
			{
				row = iRows.get(position);
				// an element past the named columns carries the auxiliary data
				if( row.size() > iColumns.size())
				{
					info = row.get(iColumns.size());
				}
			}
			return info;
		}
		
		/**
		 * Only String values in the named columns count; numbers and the trailing auxiliary
		 * element are ignored, e.g. "ab", 42, "xyz" sums to 5.
		 */
		@Override public int suggestedDisplayRowHeightForSize(MHUtils.MHSize aSize, int position)
		{
			Vector<Object> row;
			int h = 0;
			if( count() <= position )
				return h;

			row = iRows.get(position);
			int l = 0, i;
			Object o;
			for( i = 0; i < iColumns.size(); i++)
			{
				o = row.get(i);
				if( String.class.isInstance(o) )
					l += ((String) o).length();
			}
			h = MHUtils.MHString.approxHeightOfTextOfLength(l, 4, aSize);
			return h;
		}

		@Override public boolean moveToFirst() 
		{
			return moveToFirstUntil(null);
		}
		/**
		 * The abort token is not used; with no rows the position resets to -1 and false is
		 * returned.
		 */
		@Override public boolean moveToFirstUntil(Object aborted) 
		{ 
			boolean moved = false;
			
			if( iRows != null && iRows.size() > 0 )
			{
				iCurrentRow = 0;
				moved = true;
			} else
				iCurrentRow = -1;
			return moved;
		}

		/**
		 * An out-of-range position leaves the current row unchanged and returns false.
		 */
		@Override public boolean moveToPosition(int aPos) 
		{ 
			boolean moved = false;

			if( iRows != null && aPos >= 0 && aPos < iRows.size() )
			{
				iCurrentRow = aPos;
				moved = true;
			}
			return moved; 
		}

		/**
		 * Non-string values are converted with toString, e.g. Integer 42 gives "42"; null values,
		 * unknown columns and having no current row give null.
		 */
		@Override public String getString(String aColumnName) 
		{
			String str = null;
			
			if( iCurrentRow > -1 && aColumnName != null )
			{
				Number nr = iColumns.get(aColumnName);
				if( nr != null )
				{
					int i = nr.intValue();
					Object o;
					o = iRows.get(iCurrentRow).get(i);
					if( String.class.isInstance(o) )
						str = (String) o;
					else if( o != null )
						str = o.toString();
				}
			} 
			
			return str; 
		}

		/**
		 * Parses the text form, so a stored "42" or 42 gives 42; text that is not a whole number
		 * throws NumberFormatException, and a missing value gives 0.
		 */
		@Override public long getLong(String aColumnName)  
		{
			long l = 0;
			String s = getString(aColumnName);
			if( s != null )
				l = Long.valueOf(s);
			return l;
		}
		
		/**
		 * Drops rows and column map, so count and columnCount then return 0.
		 */
		@Override public void close()
		{
			iRows = null;
			iColumns = null;
			
			setName(null);
			iCurrentRow = -1;
		}
	}
	
	protected String iDbFileName;
	protected boolean ibOpened;
	protected OpenHelper iOpenHelper;
	
	/**
	 * Shared by all instances; filled on the first call to currentSqlite3Version.
	 */
	static private String iCurrentSqliteVersion;
	
	/**
	 * A null lookup result returns "unknown" and is retried on the next call; any other result is
	 * cached for the life of the process.
	 */
	public static String currentSqlite3Version()
	{
		if( iCurrentSqliteVersion == null )
			iCurrentSqliteVersion = sqlite3Version();
		return iCurrentSqliteVersion != null ? iCurrentSqliteVersion : "unknown";
	}
	
	/**
	 * Opens a throwaway in-memory database, appends the text of every row returned by
	 * sqlite_version(), then closes the cursor and the database.
	 */
	public static String sqlite3Version()
	{
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(":memory:", null);
		Cursor cursor = db.rawQuery("select sqlite_version() AS sqlite_version", null);
		String sqliteVersion = "";
		while( cursor.moveToNext() )
			sqliteVersion += cursor.getString(0);
		cursor.close();
		db.close();
		return sqliteVersion;
	}
	
	private final static int DECEMT_SQL_VERSION_MAJOR = 3; 
	private final static int DECEMT_SQL_VERSION_MIDDLE = 7; 
	private final static int DECEMT_SQL_VERSION_MINOR = 15; 
	
	// true when the running SQLite is at least 3.7.15
	public boolean runningDecentSqlite3Version()
	{
		int i, maj,mid,min;
		boolean ok = true;
		
		// Fewer than three dot-separated parts, including "unknown", count as not decent; a fourth
		// (patch) part is not compared; a non-numeric part throws NumberFormatException.
		String[] ver = currentSqlite3Version().split("\\.");
		if( ver != null && ver.length >= 3 )
		{
			i = 0; 
			maj = Integer.valueOf(ver[i++]); mid = Integer.valueOf(ver[i++]); min = Integer.valueOf(ver[i++]);
			
			// Parts are compared major first, then middle, then minor: 3.8.0 passes at the middle
			// part, 3.7.14 fails at the minor part, 4.0.0 passes at once.
			if( maj > DECEMT_SQL_VERSION_MAJOR )
			{
				ok = true;
			} else if(maj == DECEMT_SQL_VERSION_MAJOR) 
			{
				if( mid > DECEMT_SQL_VERSION_MIDDLE )
				{
					ok = true;
				} else if(mid == DECEMT_SQL_VERSION_MIDDLE )
				{
					if( min >= DECEMT_SQL_VERSION_MINOR )
						ok = true;
					else
						ok = false;
				} else
					ok = false;
			} else
				ok = false;
		} else
			ok = false;

		return ok;
	}
	
	/**
	 * An inner, non-static class, so its callbacks can reach the outer object's createTables.
	 */
	public class OpenHelper extends SQLiteOpenHelper {

	    public OpenHelper(String aFullDbFileName, int sVersion)
	   { 
	        // The application context comes from MHSystem, and the name is the full path produced
	        // by fullDbFileName.
	        super(MHSystem.getContext(), aFullDbFileName, null, sVersion);
	    }

	    @Override public void onCreate(SQLiteDatabase db) 
	    {
	    	// A failure is thrown on, so the helper neither marks the database created nor sets its
	    	// version, and the next open tries again.
	    	try
	    	{
	    		createTables(db);
	    	}catch(Exception ex) { ex.printStackTrace(); throw new RuntimeException(ex); }
	    }

	    /**
	     * Upgrade re-runs the same table creation as onCreate on the existing database, so the
	     * subclass statements decide what happens to old tables.
	     */
	    @Override public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)  
	    {
	        MHUtils.MHLog.i(getClass().getSimpleName(),"Upgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");
	        onCreate(db);
	    }
	}
	
	/**
	 * fullDbFileName is abstract and called here, so a subclass implementation runs before that
	 * subclass's own fields are initialised.
	 */
	public MHSqlDb(String aFileId, int aVersion)
	{
		ibOpened = false;
		iDbFileName = null;
		
		iDbFileName = fullDbFileName(aFileId);
		
        iOpenHelper = new OpenHelper(iDbFileName, aVersion);
	}
	
	public String getDbFilename(){ return iDbFileName; }
	/**
	 * Derives a short name from the file path via MHUrlBuilder; empty when no path is set.
	 */
	public String getName() 
	{ 
		String n = ""; 
		if( iDbFileName != null )
			n = MHUrlBuilder.shortNameForBookID(MHUrlBuilder.bookIDFromUrl(iDbFileName));
		return n; 
	}

    /**
     * Opens a separate connection that creates the file if absent; the caller owns it and releases
     * it through closeDb.
     */
    protected Object openDb() throws Exception 
    {
    	SQLiteDatabase db = SQLiteDatabase.openDatabase(iDbFileName, null, SQLiteDatabase.CREATE_IF_NECESSARY);
    	if( db == null )
    		throw new Exception("Cannot open "+iDbFileName); 
    	return db;
    }
	protected void closeDb(Object db) { ((SQLiteDatabase )db).close(); }
    
    final static String USER_VERSION = "PRAGMA user_version";
    public int version() throws Exception
    {
    	Cursor c;

    	int version = 0;
    	SQLiteDatabase db = SQLiteDatabase.openDatabase(iDbFileName, null, SQLiteDatabase.OPEN_READONLY);
    	if( db != null )
    	{
    		c = db.rawQuery(USER_VERSION, null);
    		if( c != null && c.moveToFirst() )
    			version = c.getInt(0);
    		if( c != null )
    			c.close();
        	db.close();
    	}
    	return version;
    }
    
    final static String SET_USER_VERSION_ = "PRAGMA user_version=%d";
    /**
     * Locale.UK keeps the number in ASCII digits; the new value is what the helper compares with
     * its version on the next open, deciding whether onCreate or onUpgrade runs.
     */
    public void setVersion(int aVersion) throws Exception
    {
    	SQLiteDatabase db = SQLiteDatabase.openDatabase(iDbFileName, null, SQLiteDatabase.OPEN_READWRITE);
    	String sql = String.format(Locale.UK, SET_USER_VERSION_,aVersion);
    	executeSql( db, sql);

    	db.close();
    }
    
    /**
     * Subclasses override this to return their own cursor type for every rawQuery and query
     * result.
     */
    @SuppressWarnings("static-method")
	protected MHCursor allocCursorObjectForQuery(Object compiledStatement)
    {
    	return new MHCursor(compiledStatement);
    }
    
    @Override public int numberOfCategories() { return numberOfTables(); }
    @Override public abstract int numberOfTables();
    @Override public String lastErrorMsg() { return null; }
    @Override public boolean tryLock() { return true; }
    @Override public void unlock() { }
	public boolean	dbFileExists() 
	{
		File f = new File(iDbFileName);
		return f.exists();
	}
    
	final static public String VARCHAR = "VARCHAR";
	final static public String TEXT = "TEXT";
	final static public String INT = "INT";
	final static public String NOT_NULL = "NOT NULL";
	final static public String NOT_NULL_UNIQUE = NOT_NULL+" UNIQUE";
	final static public String UNIQUE_NOCASE_="UNIQUE(%s COLLATE NOCASE)";

	final public static String ROW_ID = "_id";
	protected abstract void createTables(Object db) throws Exception;

	final public static String SELECT_FROM_ = "select %s from %s"; // col,table
	final public static String SELECT_FROM_WHERE_ = "select %s from %s where %s"; // col,table,cond
	final public static String SELECT_FROM_WHERE_GROUPBY_ = "select %s from %s where %s group by %s"; // col,table,cond,group
	final public static String SELECT_FROM_WHERE_GROUPBY_HAVING_ = "select %s from %s where %s group by %s having %s"; // col,table,cond,group,having

	final public static String DELETE_FROM_=  "DELETE FROM %s ";
	
    /**
     * Every table created with this gets an integer primary key column named pk ahead of the given
     * column definitions.
     */
    final public static String CREATE_TABLE_WITH_PK_IFNOT_EXISTS_ = "CREATE TABLE IF NOT EXISTS %s  (pk INTEGER PRIMARY KEY, %s)";
    final public static String CREATE_INDEX_IFNOT_EXISTS_ = "CREATE INDEX IF NOT EXISTS %s ON %s (%s)";
    final public static String CREATE_UNIQUE_INDEX_IFNOT_EXISTS_ = "CREATE UNIQUE INDEX IF NOT EXISTS %s ON %s (%s)";
    
    /**
     * aExtras is not used; the returned cursor owns the Android Cursor and the caller must close
     * it.
     */
    public MHCursorIntf rawQuery(String aSql,String[] aArgs, Object aExtras) throws Exception
    {
		Cursor c;
		MHSystem.MHResources rsc;
		String s;
    	SQLiteDatabase sql = iOpenHelper.getReadableDatabase();
		if( sql == null ) 
		{
			rsc = MHSystem.MHResources.get();
			s = rsc.getString(R.string.searchDb_open_err);
			throw new IOException(s);
		}
		c = sql.rawQuery(aSql, aArgs);
		if( c == null )
		{
    		rsc = MHSystem.MHResources.get();
			s = rsc.getString(R.string.searchDb_query_err);
			throw new IOException(s);
		}
		return allocCursorObjectForQuery(c);
    }
    
    @Override public Vector<String> prepareArgumentsFrom(Vector<String> aQueryArg) { return aQueryArg; }
	
	@Override
	public MHCursorIntf rawQuery(String aSql, Vector<String> aArgs, Object aExtras) throws Exception 
	{
		// A null or empty vector is passed on as null arguments rather than a zero-length array.
		return rawQuery(aSql,aArgs != null && aArgs.size() > 0 ? aArgs.toArray(new String[aArgs.size()]) : null, aExtras);
	}
	
	public SQLiteDatabase getReadableDatabase()
	{
		return iOpenHelper.getReadableDatabase();
	}
	
	@Override
	public MHCursorIntf query(String aTable, String[] aColumns, String aSelection, Vector<String> aArgs, String aOrderBy) throws Exception 
	{
		Cursor c;
		MHSystem.MHResources rsc;
		String s;
		SQLiteDatabase sql = iOpenHelper.getReadableDatabase();
		if( sql == null ) 
		{
			rsc = MHSystem.MHResources.create();
			s = rsc.getString(R.string.searchDb_open_err);
			rsc.destroy();
			throw new IOException(s);
		}
		
		// aArgs must be non-null here, unlike the vector rawQuery; an empty vector becomes a
		// zero-length array.
		String[] arrArg = aArgs.toArray(new String[aArgs.size()]);
		c = sql.query(aTable,aColumns, aSelection,arrArg,null,null,aOrderBy); 
		if( c == null )
		{
			rsc = MHSystem.MHResources.get();
			s = rsc.getString(R.string.searchDb_query_err);
			throw new IOException(s);
		} 
		
		return allocCursorObjectForQuery(c);
	}

	/**
	 * how is one of the SQLiteDatabase conflict constants; returns the new row id, or -1 as
	 * insertWithOnConflict reports failure or an ignored conflict. A null value fails both number
	 * checks and is stored as NULL; e.g. {"n": 3, "x": 1.5f, "s": "a"} stores long 3, double 1.5
	 * and text "a".
	 */
	private long _insertInto(String aTable, Map<String, Object> aArgs, int how) throws Exception 
	{
		Object val;
		MHSystem.MHResources rsc;
		String s;
		SQLiteDatabase sql = iOpenHelper.getWritableDatabase();
		if( sql == null )
		{
			rsc = MHSystem.MHResources.get();
			s = rsc.getString(R.string.searchDb_open_err);
			throw new IOException(s);
		}
		ContentValues cv = new ContentValues(aArgs.size());
		for( Map.Entry<String,Object> e: aArgs.entrySet() )
		{
			val = e.getValue();
			// Floats and doubles are stored as doubles, other numbers as longs; any other non-null
			// value must be a String or the cast throws.
			if( val instanceof Float || val instanceof Double )
				cv.put(e.getKey(), ((Number) val).doubleValue());
			else if( Number.class.isInstance(val) )
				cv.put(e.getKey(), ((Number) val).longValue());
			else
				cv.put(e.getKey(), (String) val);
		}
		return sql.insertWithOnConflict(aTable, null, cv, how);
	}

	public long insertOrReplaceIn(String aTable, Map<String, Object> aArgs) throws Exception 
	{
		return _insertInto(aTable, aArgs, SQLiteDatabase.CONFLICT_REPLACE);
	}
	public long insertOrIgnoreIn(String aTable, Map<String, Object> aArgs) throws Exception 
	{	
		return _insertInto(aTable, aArgs, SQLiteDatabase.CONFLICT_IGNORE);
	}
	public long insertInto(String aTable, Map<String, Object> aArgs) throws Exception 
	{
		return _insertInto(aTable, aArgs, SQLiteDatabase.CONFLICT_NONE);
	}

	/**
	 * Values are converted exactly as in _insertInto; returns the number of rows changed.
	 */
	public int updateTable(String aTable, Map<String, Object> aArgs, String aWhere, String[] aWhereArgs) throws Exception 
	{
		Object val;
		MHSystem.MHResources rsc;
		String s;
		SQLiteDatabase sql = iOpenHelper.getWritableDatabase();
		if( sql == null )
		{
			rsc = MHSystem.MHResources.get();
			s = rsc.getString(R.string.searchDb_open_err);
			throw new IOException(s);
		}
		ContentValues cv = new ContentValues(aArgs.size());
		for( Map.Entry<String,Object> e: aArgs.entrySet() )
		{
			val = e.getValue();
			if( val instanceof Float || val instanceof Double )
				cv.put(e.getKey(), ((Number) val).doubleValue());
			else if( Number.class.isInstance(val) )
				cv.put(e.getKey(), ((Number) val).longValue() );
			else
				cv.put(e.getKey(), (String) val);
		}
		return sql.update(aTable, cv, aWhere, aWhereArgs);

	}

	/**
	 * Returns the number of deleted rows widened to long; a null where clause deletes every row.
	 */
	public long deleteFrom(String aTable, String aWhere, String[] aWhereArgs) throws Exception 
	{
		MHSystem.MHResources rsc;
		String s;
		SQLiteDatabase sql = iOpenHelper.getWritableDatabase();
		if( sql == null )
		{
			rsc = MHSystem.MHResources.get();
			s = rsc.getString(R.string.searchDb_open_err);
			throw new IOException(s);
		}
		return sql.delete(aTable, aWhere, aWhereArgs);
	}
	
    /**
     * Does nothing when the helper yields no database, so the statement is silently skipped.
     */
    protected void executeSql(String aSql) throws Exception
    {
    	SQLiteDatabase sql = iOpenHelper.getWritableDatabase();
    	if( sql != null )
    		sql.execSQL(aSql);
    }
   
	/**
	 * Runs on a connection the caller passes in, such as the database handed to createTables
	 * during onCreate, instead of asking the helper for one while it is still creating it.
	 */
	protected void executeSql(Object aToken,String aSql) throws Exception
	{
		SQLiteDatabase sql = SQLiteDatabase.class.cast(aToken);
		sql.execSQL(aSql);
	}

	abstract protected String fullDbFileName(String aFileId);

	@Override public final boolean isOpen() { return ibOpened; }

	/**
	 * Only sets the flag; the helper opens its connection lazily on the first query or write.
	 */
	@Override 
	public boolean open()
	{   
		ibOpened = true;
		return true;
	}
	
	@Override
	public void close()
	{
		// Closes the helper's shared connection, which the next query reopens; connections from
		// openDb, version and setVersion are separate.
		if( iOpenHelper != null )
			iOpenHelper.close();
		ibOpened = false;
	}

}
