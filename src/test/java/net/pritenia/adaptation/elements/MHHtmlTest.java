/*
 * Checks how MHHtml treats highlight and note spans: offering removal, merging note texts with
 * escaped quotes, numbering highlights, deleting the attachments of deleted notes, and carrying
 * marks onto new page text.
 */
package net.pritenia.adaptation.elements;

import static org.junit.Assert.*;

import java.io.File;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MHHtmlTest {
	private static final String HL = "<span class=\"mhHighlight\"", NOTE = "<span class=\"mhNote\" id=\"0x0000000a\" title=\"";

	@Rule
	public TemporaryFolder iDir = new TemporaryFolder();

	@Test
	public void markupRules() throws Exception {
		MHHtml h = new MHHtml();
		// A null argument is judged against the HTML given to setCurrentHtml: false before any is
		// set, true once it holds highlights.
		assertFalse(h.enableRemoveAllHighlights("<p>plain</p>"));
		assertFalse(h.enableRemoveAllHighlights(null));
		h.setCurrentHtml("<p>" + HL + ">a</span> " + NOTE + "old\">b</span> " + HL + " id=\"mhHl4\">c</span></p>");
		assertTrue(h.enableRemoveAllHighlights(null));
		assertTrue(h.insertAnnotationsFrom(Map.of("0x0000000a", "new \"x\"")).contains(NOTE + "new &quot;x&quot;\">b</span>"));
		// The bare highlight gets mhHl5, one past the mhHl4 already on the page, and existing ids
		// stay.
		h.anchorHighlightsNAnnotations();
		assertEquals("<p>" + HL + " id=\"mhHl5\">a</span> " + NOTE + "new &quot;x&quot;\">b</span> " + HL + " id=\"mhHl4\">c</span></p>", h.currentHtml());

		// Attachments sit in a folder named after the page file plus .files and are named by note
		// id; only 0x0000000a still has a note on the page.
		File page = iDir.newFile("p1.html"), dir = iDir.newFolder("p1.html.files");
		File kept = new File(dir, "0x0000000a.png"), gone = new File(dir, "0x0000000b.jpg");
		kept.createNewFile();
		gone.createNewFile();
		h.removeAttachements4deletedNotes("file://" + page.getPath());
		assertTrue(kept.exists());
		assertFalse(gone.exists());
		h.setCurrentHtml(null);
		h.removeAttachements4deletedNotes("file://" + page.getPath());
		assertFalse(kept.exists());
	}

	@Test
	public void reanchorOntoNewPage() {
		// Marks are found again by their text: "the dose" inside the title attribute stays bare,
		// and the one in the paragraph is wrapped.
		String old = "<p>see " + HL + " id=\"mhHl0\">the dose</span> and " + NOTE + "n\">max</span></p>";
		String neu = "<h1 title=\"the dose\">x</h1><p>New: the dose, max 3</p>";
		assertEquals("<h1 title=\"the dose\">x</h1><p>New: " + HL + " id=\"mhHl0\">the dose</span>, " + NOTE + "n\">max</span> 3</p>",
				MHHtml.reanchor(old, neu));
	}
}
