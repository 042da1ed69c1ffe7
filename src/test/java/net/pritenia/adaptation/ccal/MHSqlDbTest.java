/*
 * Tests MHSqlDb through Db, a small subclass that keeps its file in the app's files dir and
 * creates one pages table. The tests cover the in-memory cursor, SQLite queries with bound
 * arguments, inserting and updating values of several types, table creation being retried after a
 * failed first open, and the SQLite version check read from a private static field.
 */
package net.pritenia.adaptation.ccal;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import net.pritenia.adaptation.sal.MHSystem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MHSqlDbTest {
	static class Db extends MHSqlDb {
		Db() { super("t.db", 1); }
		@Override protected String fullDbFileName(String aId) { return MHSystem.getContext().getFilesDir() + "/" + aId; }
		@Override protected void createTables(Object aDb) throws Exception { executeSql(aDb, "create table pages(title TEXT, url TEXT, n INT)"); }
		@Override public int numberOfTables() { return 1; }
		@Override public void lock() {}
		@Override public void free() { close(); }
	}

	@Before
	public void setUp() {
		MHSystem.setContext(RuntimeEnvironment.getApplication());
	}

	@Test
	public void memCursorRowsAndAuxiliaryData() {
		// The map gives column positions: title at 0, n at 1.
		MHSqlDb.MHMemCursor c = new MHSqlDb.MHMemCursor(Map.of("title", 0, "n", 1));
		c.appendRow(new Vector<Object>(List.of("A", 7)));
		// The third value lies past the mapped columns and is kept as auxiliary data; position -1
		// reads it for the current row, the last appended, while row 0 has none.
		c.appendRow(new Vector<Object>(List.of("B", "42", "aux")));
		assertEquals("B", c.getString("title"));
		// getLong parses the stored string "42" into 42.
		assertEquals(42, c.getLong("n"));
		assertEquals("aux", c.getAuxiliaryDataForPosition(-1));
		assertNull(c.getAuxiliaryDataForPosition(0));
		assertTrue(c.moveToFirst());
		assertEquals(7, c.getLong("n"));
		// A name missing from the column map gives null rather than an exception.
		assertNull(c.getString("url"));
		c.appendRow(new Vector<Object>(Arrays.asList("C", null)));
		// A null cell reads back as null from getString.
		assertNull(c.getString("n"));
	}

	@Test
	public void sqliteCursorWithArgs() throws Exception {
		Db db = new Db();
		db.executeSql("insert into pages values('One', 'html/1.html', 5), ('Two', 'html/2.html', 6)");
		assertEquals(2, db.rawQuery("select title from pages", new Vector<String>(), null).count());
		MHCursorIntf c = db.rawQuery("select title, n from pages where url like ?", new Vector<>(List.of("%2%")), null);
		assertEquals(1, c.count());
		assertTrue(c.moveToFirst());
		assertEquals("Two", c.getString("title"));
		assertEquals(6, c.getLong("n"));
		assertNull(c.getString("url"));
		c.close();
		// 5000000000 is beyond int range, so the long must be kept whole for the later "n >
		// 4000000000" test to match.
		db.insertInto("pages", Map.of("title", "Three", "n", 5000000000L));
		// updateTable returns the number of rows changed; Two's n becomes 2.5, so the query below
		// matches Two and Three, giving 2.
		assertEquals(1, db.updateTable("pages", Map.of("n", 2.5), "title = ?", new String[] { "Two" }));
		c = db.rawQuery("select title, n from pages where n > 2 and n < 3 or n > 4000000000", new Vector<String>(), null);
		assertEquals(2, c.count());
		db.close();
	}

	@Test
	public void tablesAreCreatedAgainAfterAFailedFirstOpen() throws Exception {
		int[] tries = { 0 };
		Db db = new Db() {
			@Override protected String fullDbFileName(String aId) { return MHSystem.getContext().getFilesDir() + "/retry.db"; }
			@Override protected void createTables(Object aDb) throws Exception {
				if (tries[0]++ == 0)
					throw new Exception("disk busy");
				super.createTables(aDb);
			}
		};
		try {
			// The first createTables throws, and rawQuery surfaces it as a RuntimeException.
			db.rawQuery("select title from pages", new Vector<String>(), null);
			fail();
		} catch (RuntimeException e) {
		}
		// The second query creates the table and finds it empty, so the failed open did not mark
		// the tables as created.
		assertEquals(0, db.rawQuery("select title from pages", new Vector<String>(), null).count());
		db.close();
	}

	@Test
	public void patchReleaseOfSqliteIsDecent() throws Exception {
		Field version = MHSqlDb.class.getDeclaredField("iCurrentSqliteVersion");
		version.setAccessible(true);
		// as Android 6 reports it
		version.set(null, "3.8.10.2");
		// A four-part version with a patch number passes the check, while 3.7.14 fails it.
		assertTrue(new Db().runningDecentSqlite3Version());
		version.set(null, "3.7.14");
		assertFalse(new Db().runningDecentSqlite3Version());
		// Reset to null so that other tests see the real version again.
		version.set(null, null);
	}
}
