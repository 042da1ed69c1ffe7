package net.pritenia.drcompanion.persistence;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;

import net.pritenia.adaptation.ccal.MHArchive;
import net.pritenia.adaptation.elements.MHHtml;
import net.pritenia.adaptation.elements.MHUrlBuilder;
import net.pritenia.adaptation.elements.MHUtils;

/**
 * Carries the highlights and notes of a saved page over to the page of an update.
 */
public class HtmlUpdate {

	/**
	 * aPath is the saved page on disk; the new page is its entry in the book's (updated) zip. The
	 * merge goes to aPath+".upd", which the reader serves in place of aPath.
	 */
	public void saveHighlightsNAnnotationsFor(String aShortBookId, String aPath) throws Exception {
		// aPath must start with the book's unpack dir; the rest, e.g. "html/p1.html", is the entry
		// name in the zip.
		String entry = aPath.substring(MHUrlBuilder.getUnpackDirFor(aShortBookId).length());
		String oldPage;
		String newPage;
		InputStream in = new FileInputStream(aPath);
		try {
			oldPage = MHUtils.MHStream.stringFrom(in);
		} finally {
			MHUtils.closeNignoreException(in);
		}
		in = MHArchive.getArchiveForBookId(aShortBookId).inputStreamFor(entry);
		try {
			newPage = MHUtils.MHStream.stringFrom(in);
		} finally {
			MHUtils.closeNignoreException(in);
		}
		// The saved page at aPath is left untouched. The merge goes to the sibling .upd file,
		// overwriting any earlier one.
		FileOutputStream out = new FileOutputStream(aPath+".upd");
		try {
			MHUtils.MHStream.appendStringTo(MHHtml.reanchor(oldPage, newPage), out);
		} finally {
			MHUtils.closeNignoreException(out);
		}
	}
}
