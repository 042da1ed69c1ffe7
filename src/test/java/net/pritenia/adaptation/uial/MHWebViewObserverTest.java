/*
 * Calls MHWebViewObserver as the WebView would, with an MHHtmlIntf that logs each callback to
 * iCalls, and checks which source serves each book page, what finished pages report, and which
 * URLs it takes over.
 */
package net.pritenia.adaptation.uial;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import android.webkit.WebResourceResponse;

import net.pritenia.adaptation.ccal.MHArchive;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MHWebViewObserverTest {
	List<String> iCalls = new ArrayList<String>();
	MHWebViewObserver iObserver = new MHWebViewObserver(new MHWebViewObserver.MHHtmlIntf() {
		public void retainHtmlSource() { iCalls.add("retain"); }
		public void setCurrentHtml(String aHtml) { iCalls.add(aHtml); }
		public void onSelectionChanged() { iCalls.add("selection"); }
	});

	/**
	 * Gives the served body as UTF-8 text, or null when the request is declined.
	 */
	String served(String aUrl) throws Exception {
		WebResourceResponse r = iObserver.shouldInterceptRequest(null, aUrl);
		return r == null ? null : new String(r.getData().readAllBytes(), "UTF-8");
	}

	// Saved copy, else the update's .upd (renamed), else the zip; onPageFinished hands on the served html.
	@Test
	public void servesPagesAndReportsThem() throws Exception {
		// p1 to p3 go into the zip; p1 also has a saved copy and p2 an .upd file, while p4 exists
		// nowhere.
		File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "books/com.pritenia.books.o_revision_1_0/html");
		dir.mkdirs();
		File zip = new File(dir.getParentFile(), "o.zip");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			for (String p : new String[] { "p1", "p2", "p3" }) {
				out.putNextEntry(new ZipEntry("com.pritenia.books.o_revision_1_0/html/" + p + ".html"));
				out.write(("zip " + p).getBytes());
			}
		}
		// The zip is installed as the shared MHArchive before any page is served.
		MHArchive.iArchive = MHArchive.createZip(zip.getPath());
		Files.write(new File(dir, "p1.html").toPath(), "saved".getBytes());
		Files.write(new File(dir, "p2.html.upd").toPath(), "merged".getBytes());
		String url = "file://" + dir + "/";
		assertEquals("saved", served(url + "p1.html"));
		assertEquals("merged", served(url + "p2.html"));
		assertFalse(new File(dir, "p2.html.upd").exists());
		// The renamed file keeps giving the merged text.
		assertEquals("merged", served(url + "p2.html"));
		assertEquals("zip p3", served(url + "p3.html"));
		assertNull(served(url + "p4.html"));
		MHArchive.destroy();
		// The archive is already destroyed here, yet p3's finish still reports its zip text; p1,
		// served from the saved copy, reports null.
		iObserver.onPageFinished(null, url + "p3.html");
		iObserver.onPageFinished(null, url + "p1.html");
		// The mh-selection URL is consumed and becomes onSelectionChanged; a page URL is left to
		// the WebView.
		assertTrue(iObserver.shouldOverrideUrlLoading(null, "mh-selection:changed"));
		assertFalse(iObserver.shouldOverrideUrlLoading(null, url + "p1.html"));
		assertEquals("[retain, zip p3, retain, null, selection]", iCalls.toString());
	}
}
