/*
 * Checks, in a Robolectric run of the signed-in app, that book updates are fetched, merged and
 * installed, and that problems are announced. bundle writes update zips whose entries sit under
 * "com.pritenia.books.<id>/" and carry an optional deleted.txt. server gives a book's folder under
 * iData in the books/<id> layout (updates/<t>.zip, newrevision) that StubServer reads. read
 * returns the installed text of a book file, or null when it cannot be read. Each test prepares
 * books and server files first, then calls startSignedIn and polls with idleUntil until the app
 * has finished its background work.
 */
package net.pritenia.drcompanion;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Map;
import java.util.zip.ZipOutputStream;

import net.pritenia.adaptation.elements.MHUrlBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest extends AppDriver {
	/**
	 * Base time in epoch seconds. Books are made at T, and update bundles are named or stamped
	 * later so that they count as newer.
	 */
	static final long T = 1600000000L;

	/** An update bundle of the given time: files at their book-zip paths and a deleted path. */
	static void bundle(File aZip, long aTime, String aBookId, String aDeleted, String... aFiles) throws Exception {
		aZip.getParentFile().mkdirs();
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(aZip))) {
			// aFiles alternates path and content, so i steps by two. An odd count makes aFiles[i +
			// 1] throw.
			for (int i = 0; i < aFiles.length; i += 2)
				put(out, "com.pritenia.books." + aBookId + "/" + aFiles[i], aTime, aFiles[i + 1].getBytes());
			// deleted.txt holds one full in-zip path to remove. StubServer's mergeBundles reads an
			// entry of the same name.
			if (aDeleted != null)
				put(out, "deleted.txt", aTime, ("com.pritenia.books." + aBookId + "/" + aDeleted).getBytes());
		}
	}

	static File server(String aBookId) {
		return new File(iData, "books/com.pritenia.books." + aBookId);
	}

	/**
	 * Any failure, including a file that is not there yet or was deleted, gives null. That lets
	 * idleUntil poll while the install is running and lets assertNull check a deletion.
	 */
	static String read(String aBookId, String aFile) {
		try {
			return Files.readString(new File(MHUrlBuilder.getFolderPathFor(aBookId) + aFile).toPath());
		} catch (Exception e) {
			return null;
		}
	}

	@Test
	public void updatesAreDownloadedMergedInstalledAndResumedFromTheBookmark() throws Exception {
		makeBook("bnf_revision_1_0", T, Map.of("index.html", "v1", "css/old.css", "old"));
		// The server update is named T+1000 but its entries are stamped T. It replaces index.html
		// with v2, deletes css/old.css and brings info.plist.
		bundle(new File(server("bnf_revision_1_0"), "updates/" + (T + 1000) + ".zip"), T, "bnf_revision_1_0", "css/old.css", "index.html", "v2",
				"info.plist", infoPlist("bnf_revision_1_0"));
		// a bundle downloaded before the app stopped, with its bookmark
		makeBook("cbc_revision_1_0", T, Map.of("index.html", "v1"));
		// A bundle already in the update folder, with no server copy. Its bookmark, stage 1 with
		// iCurrentUpdateSec T+2000, is what lets the app install it as v3.
		bundle(new File(MHUrlBuilder.updateBooksPath() + "com.pritenia.books.cbc_revision_1_0.u01"), T + 2000, "cbc_revision_1_0", null, "index.html", "v3");
		Files.writeString(new File(MHUrlBuilder.getPersistentStoreDirPath() + "com.pritenia.books.cbc_revision_1_0.ubm").toPath(),
				"{\"iStage\":1,\"iCurrentUpdateSec\":" + (T + 2000) + "}");

		startSignedIn();
		idleUntil(() -> "v2".equals(read("bnf_revision_1_0", "index.html")) && "v3".equals(read("cbc_revision_1_0", "index.html")), 30000);
		assertNull(read("bnf_revision_1_0", "css/old.css"));
		// info.plist gets T+1000, the time in the bundle's file name, not its entry time T.
		// StubServer's mergeBundles stamps each file with the key of the bundle it came from.
		assertEquals(T + 1000, new File(MHUrlBuilder.getFolderPathFor("bnf_revision_1_0") + "info.plist").lastModified() / 1000);
		assertFalse(new File(MHUrlBuilder.updateBooksPath() + "com.pritenia.books.cbc_revision_1_0.u01").exists());
	}

	@Test
	public void aNewRevisionAndAFatalUpdateErrorAreAnnounced() throws Exception {
		makeBook("bnf_revision_1_0", T, Map.of());
		server("bnf_revision_1_0").mkdirs();
		// A newrevision file makes StubServer answer with the new revision id instead of any
		// update.
		Files.writeString(new File(server("bnf_revision_1_0"), "newrevision").toPath(), "com.pritenia.books.bnf_revision_2_0");
		// an update that cannot be installed: a file where the book has its css folder
		makeBook("cbc_revision_1_0", T, Map.of());
		bundle(new File(server("cbc_revision_1_0"), "updates/" + (T + 1000) + ".zip"), T, "cbc_revision_1_0", null, "css", "x");

		MainActivity main = startSignedIn().get();
		String css = MHUrlBuilder.getFolderPathFor("cbc_revision_1_0") + "css";
		// The failure toast carries the IOException message for the css path, e.g. "<folder>css
		// (Is a directory)".
		idleUntil(() -> ShadowToast.showedToast("A new revision of bnf is available")
				&& ShadowToast.showedToast("The update failed (" + css + " (Is a directory)). Please install cbc_revision_1_0 again."), 30000);
		idleUntil(() -> item("bnf - Update") >= 0 && item("cbc - Update") >= 0, 20000);
	}
}
