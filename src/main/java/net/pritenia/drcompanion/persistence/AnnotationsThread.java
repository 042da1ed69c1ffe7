/*
 * Builds a note index per installed book from its saved pages. run takes every zip from
 * LocalBooks.scanBooks and walks that book's html folder recursively. It pulls the id and title of
 * each mhNote span from .html and .html.upd files, then writes the map with MHJSON, or deletes the
 * index when no page holds notes.
 */
package net.pritenia.drcompanion.persistence;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.pritenia.adaptation.elements.MHJSON;
import net.pritenia.adaptation.elements.MHUrlBuilder;
import net.pritenia.adaptation.elements.MHUtils;
import net.pritenia.adaptation.sal.MHServiceBinder;
import net.pritenia.adaptation.sal.MHSystem;

/**
 * Writes, per installed book, the note texts of its saved (annotated) pages to
 * store/<longBookId>.annidx as JSON: {"<longId>/html/p.html": {"<noteId>": "<note text>"}}.
 */
public class AnnotationsThread implements MHServiceBinder.MHRunIntf {
	static final String INDEX_EXT = ".annidx";
	/**
	 * Attributes must come in the order class, id, title, with an id of 0x plus eight hex digits.
	 * Group 1 is the id and group 2 the raw title, with HTML entities left as they are. Example:
	 * id="0x0000002a" title="see p. 4" gives "0x0000002a" mapped to "see p. 4".
	 */
	static final Pattern iNoteRegex = Pattern.compile("<span\\s+class=\"mhNote\"\\s+id=\"(0x[0-9a-fA-F]{8})\"\\s+title=\"([^\"]*)\"");

	// LocalBooks registers it without a callback
	public AnnotationsThread(MHSystem.MHHandler aCallback, int aSignal) {
	}

	/**
	 * Path of the index, named by the long book id with the INDEX_EXT extension.
	 */
	static String indexPathFor(String aBookId) {
		return MHUrlBuilder.getPersistentStoreDirPath()+MHUrlBuilder.getLongBookId(aBookId)+INDEX_EXT;
	}

	public static void deleteIndexForBookId(String aLongBookId) {
		new File(indexPathFor(aLongBookId)).delete();
	}

	@Override
	public void run() {
		String[] zips = LocalBooks.scanBooks();
		if(zips != null) {
			for(String zip : zips) {
				String bookId = MHUrlBuilder.getBookIdFromFileName(zip);
				Map<Object,Object> index = new HashMap<Object,Object>();
				String unpackDir = MHUrlBuilder.getUnpackDirFor(bookId);
				// Keys drop the unpack folder's length from each file path, which holds only while
				// the book folder lies inside that unpack folder.
				addNotesIn(new File(MHUrlBuilder.getFolderPathFor(bookId)+"html"), unpackDir.length(), index);
				// A book without notes loses any older index, so deleted notes are not kept.
				if(index.isEmpty()) {
					deleteIndexForBookId(bookId);
				}
				else {
					MHJSON.saveMapTo(index, indexPathFor(bookId));
				}
			}
		}
	}

	private static void addNotesIn(File aDir, int aPrefixLength, Map<Object,Object> aIndex) {
		File[] files = aDir.listFiles();
		// listFiles gives null for a missing folder or an I/O error, so a book that is not
		// unpacked adds nothing.
		if(files == null) {
			return;
		}
		for(File f : files) {
			if(f.isDirectory()) {
				addNotesIn(f, aPrefixLength, aIndex);
			}
			// a merged page of an update (.upd) holds the notes until the reader takes it
			else if(f.getName().endsWith(".html") || f.getName().endsWith(".html.upd")) {
				Map<Object,Object> notes = new HashMap<Object,Object>();
				InputStream in = null;
				try {
					in = new FileInputStream(f);
					Matcher m = iNoteRegex.matcher(MHUtils.MHStream.stringFrom(in));
					// If one page repeats an id, the last title wins.
					while(m.find()) {
						notes.put(m.group(1), m.group(2));
					}
				} catch (Exception e) {
				} finally {
					MHUtils.closeNignoreException(in);
				}
				if(!notes.isEmpty()) {
					// ".upd" is stripped, so a page and its pending update share one key and
					// whichever is visited later wins. Example: ".../html/p.html.upd" becomes
					// ".../html/p.html".
					aIndex.put(f.getPath().substring(aPrefixLength).replaceFirst("\\.upd$", ""), notes);
				}
			}
		}
	}

	@Override
	public void onSignal(int aSignal, Object aData) {
	}
}
