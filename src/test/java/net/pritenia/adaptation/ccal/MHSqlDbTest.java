package net.pritenia.adaptation.ccal;

import static org.junit.Assert.*;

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
		MHSqlDb.MHMemCursor c = new MHSqlDb.MHMemCursor(Map.of("title", 0, "n", 1));
		c.appendRow(new Vector<Object>(List.of("A", 7)));
		c.appendRow(new Vector<Object>(List.of("B", "42", "aux")));
		assertEquals("B", c.getString("title"));
		assertEquals(42, c.getLong("n"));
		assertEquals("aux", c.getAuxiliaryDataForPosition(-1));
		assertNull(c.getAuxiliaryDataForPosition(0));
		assertTrue(c.moveToFirst());
		assertEquals(7, c.getLong("n"));
		assertNull(c.getString("url"));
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
		db.close();
	}
}
