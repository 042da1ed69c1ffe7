/*
 * Tests MHZipArchive unpacking and MHIndexedZipArchiveUpdate bundle merging on zip files built in
 * the app's files dir. The helpers zip, read and write create archives with fixed entry times and
 * move UTF-8 text; read and write are also used by other tests in this package. The update tests
 * call updateFromZips with a bookmark whose callback records each call it gets.
 */
package net.pritenia.adaptation.ccal;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import net.pritenia.adaptation.ccal.MHIndexedZipArchiveUpdate.ZipUpdateBookmark;
import net.pritenia.adaptation.elements.MHUrlBuilder;
import net.pritenia.adaptation.elements.MHUtils;
import net.pritenia.adaptation.sal.MHSystem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MHZipArchiveTest {
	String iDir;

	@Before
	public void setUp() {
		MHSystem.setContext(RuntimeEnvironment.getApplication());
		iDir = MHSystem.getContext().getFilesDir() + "/";
	}

	/**
	 * aNameText alternates entry name and text, and every entry gets aSec seconds as its time, so
	 * 1600000000 becomes 1600000000000 ms.
	 */
	static String zip(String aPath, long aSec, String... aNameText) throws Exception {
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(aPath))) {
			for (int i = 0; i < aNameText.length; i += 2) {
				ZipEntry e = new ZipEntry(aNameText[i]);
				e.setLastModifiedTime(FileTime.fromMillis(aSec * 1000));
				out.putNextEntry(e);
				out.write(aNameText[i + 1].getBytes(UTF_8));
			}
		}
		return aPath;
	}

	static String read(String aPath) throws Exception {
		return new String(Files.readAllBytes(new File(aPath).toPath()), UTF_8);
	}

	static void write(String aPath, String aText) throws Exception {
		// Parent folders are created first, so tests can write into fresh paths.
		new File(aPath).getParentFile().mkdirs();
		Files.write(new File(aPath).toPath(), aText.getBytes(UTF_8));
	}

	@Test
	public void unzipSkipsPrefixKeepsTimesAsksDelegateAndStopsOnObserver() throws Exception {
		MHZipArchive z = new MHZipArchive(zip(iDir + "b.zip", 1600000000, "B/", "", "B/info.plist", "i1", "B/html/p.html", "p1", "B/css/a.css", "c1"));
		String d = iDir + "u/";
		// Entries under the "B/html" prefix are skipped, and files written keep their zip time as
		// lastModified.
		z.unzipZipFileTo(d, "B/html");
		assertEquals("i1", read(d + "B/info.plist"));
		assertEquals(1600000000000L, new File(d + "B/info.plist").lastModified());
		assertFalse(new File(d + "B/html/p.html").exists());

		write(d + "B/html/p.html", "saved");
		write(d + "B/css/a.css", "mine");
		write(d + "B/info.plist", "old");
		List<String> asked = new ArrayList<>();
		// The delegate gets each existing file with its entry time in seconds; info.plist is
		// overwritten because it returned true, a.css is kept because it returned false, and
		// p.html keeps "saved" because the prefix still skips it.
		z.delegate = (f, t) -> asked.add(f.substring(d.length()) + "@" + t) && !f.endsWith(".css");
		z.unzipZipFileTo(d, "B/html");
		assertEquals(List.of("B/info.plist@1600000000", "B/html/p.html@1600000000", "B/css/a.css@1600000000"), asked);
		assertEquals("i1", read(d + "B/info.plist"));
		assertEquals("saved", read(d + "B/html/p.html"));
		assertEquals("mine", read(d + "B/css/a.css"));

		// With info.plist gone it must be unpacked again; the observer returns false on its first
		// start, which aborts with IOException after one start and no file written.
		new File(d + "B/info.plist").delete();
		List<String> started = new ArrayList<>();
		z.observer = new MHZipArchive.ZipArchiveObserver() {
			public boolean unpackFileStart(String f) { started.add(f); return false; }
			public void unpackFileFinish(String f) {}
			public void processedZipEntry(MHZipArchive a, String f) {}
		};
		try {
			z.unzipZipFileTo(d, null);
			fail();
		} catch (IOException e) {
			assertEquals(1, started.size());
			assertFalse(new File(d + "B/info.plist").exists());
		}
		z.close();
	}

	static class Cb implements MHIndexedZipArchiveUpdate.MHZipUpdateCallbackIntf {
		List<String> iCalls = new ArrayList<>();
		public void updateLock() {}
		public void updateUnlock() {}
		public String longBookId() { return "com.user.books.x"; }
		/**
		 * The first overload records only the path; the second records path, time in ms and the
		 * deleted name.
		 */
		public MHUtils.MHError update(ZipUpdateBookmark b, String f, boolean d) { iCalls.add(f); return null; }
		public MHUtils.MHError update(ZipUpdateBookmark b, String f, Date t, String del) { iCalls.add(f + "|" + t.getTime() + "|" + del); return null; }
	}

	static ZipUpdateBookmark update(String aBook, String aDir, Cb aCb, boolean aCancel, String... aNames) {
		ZipUpdateBookmark bm = new ZipUpdateBookmark();
		bm.iMHZipUpdateCallback = aCb;
		bm.iThreadCtrlFlag = new MHUtils.MHThreadCtrlFlag();
		// A flag cancelled before the run lets the test check that nothing is applied.
		if (aCancel)
			bm.iThreadCtrlFlag.cancel();
		// Given in seconds: the callback receives it as the Date 5000000 ms.
		bm.iCurrentTimestamp = 5000;
		MHIndexedZipArchiveUpdate.updateFromZips(new MHZipArchive(aBook), new Vector<>(List.of(aNames)), aDir, bm);
		return bm;
	}

	@Test
	public void updateAppliesBundlesOldestFirstDeletesAndReports() throws Exception {
		String book = zip(iDir + "x.zip", 1000, "B/a", "a0", "B/b", "b0", "B/c", "c0");
		String u = iDir + "upd/";
		new File(u).mkdirs();
		// x.u01 replaces a and b and lists B/c in deleted.txt; x.u02 replaces a again with time
		// 3000.
		zip(u + "x.u01", 2000, "B/a", "a1", "B/b", "b1", "deleted.txt", "B/c\n");
		zip(u + "x.u02", 3000, "B/a", "a2");
		Cb cb = new Cb();
		// Names are passed newest first, yet the result holds a2 with u02's time and b1, so
		// bundles apply oldest first; the callback gets the unpacked path of B/c, then the .new
		// archive with the time and the deleted name.
		assertNull(update(book, u, cb, false, "x.u02", "x.u01").iErr);
		assertEquals(List.of(MHUrlBuilder.getUnpackDirFor("com.user.books.x") + "B/c", book + ".new|5000000|B/c"), cb.iCalls);
		try (ZipFile z = new ZipFile(book + ".new")) {
			assertEquals("a2", new String(z.getInputStream(z.getEntry("B/a")).readAllBytes(), UTF_8));
			assertEquals(3000000, z.getEntry("B/a").getLastModifiedTime().toMillis());
			assertEquals("b1", new String(z.getInputStream(z.getEntry("B/b")).readAllBytes(), UTF_8));
			assertNull(z.getEntry("B/c"));
		}

		cb.iCalls.clear();
		write(u + "x.u03", "not a zip");
		MHUtils.MHError err = update(book, u, cb, false, "x.u03", "x.u02").iErr;
		// A bundle that is not a zip yields an error code from 1 to 255.
		assertTrue(err.iCode > 0 && err.iCode < 256);
		// A cancelled run reports no error and makes no callback.
		assertNull(update(book, u, cb, true, "x.u02", "x.u01").iErr);
		assertEquals(List.of(), cb.iCalls);
	}
}
