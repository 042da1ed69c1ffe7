package net.pritenia.adaptation.elements;

import java.io.File;
import java.util.Arrays;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import android.text.TextUtils;

/**
 * Highlights and notes in a page's markup:
 * highlight <span class="mhHighlight">text</span> (anchored: with id="mhHl<n>"),
 * note <span class="mhNote" id="0x????????" title="note text">text</span>;
 * a note's attachments are "<page file>.files/<noteId>.<ext>".
 */
public class MHHtml {
	/**
	 * Group 2 is the annotated text. DOTALL lets it span lines. The lazy match ends at the first
	 * "</span>", so a nested span cuts the text short.
	 */
	private static final Pattern ANNOTATION = Pattern.compile("<span class=\"(mhHighlight|mhNote)\"[^>]*>(.*?)</span>", Pattern.DOTALL);
	/**
	 * Matches only a highlight whose tag has nothing after the class, so highlights that already
	 * have an id are left alone.
	 */
	private static final Pattern UNANCHORED_HIGHLIGHT = Pattern.compile("<span class=\"mhHighlight\">");
	private static final Pattern ANCHOR = Pattern.compile("<span class=\"mhHighlight\" id=\"mhHl(\\d+)\">");
	private String iCurrentHtml;

	public void setCurrentHtml(String aHtml) {
		iCurrentHtml = aHtml;
	}

	public String currentHtml() {
		return iCurrentHtml;
	}

	/** The html (null: the current one) holds a highlight or a note. */
	public boolean enableRemoveAllHighlights(String aHtml) {
		String html = aHtml != null ? aHtml : iCurrentHtml;
		return html != null && (html.contains("<span class=\"mhHighlight\"") || html.contains("<span class=\"mhNote\""));
	}

	/** Sets each note's title to its new text (note id -> text); returns and keeps the new html. */
	public String insertAnnotationsFrom(Map<String, String> aIdToText) {
		if (iCurrentHtml == null)
			return null;
		String html = iCurrentHtml;
		for (Map.Entry<String, String> e : aIdToText.entrySet()) {
			// The id is quoted so its characters match literally; group 1 keeps everything up to
			// the title's opening quote.
			Pattern p = Pattern.compile("(<span class=\"mhNote\" id=\"" + Pattern.quote(e.getKey()) + "\" title=\")[^\"]*\"");
			// "&" is escaped first so the entities added next are not escaped again; "a<b" becomes
			// "a&lt;b".
			String title = e.getValue().replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
			// quoteReplacement keeps "$" and "\" in the text literal.
			html = p.matcher(html).replaceAll("$1" + Matcher.quoteReplacement(title) + "\"");
		}
		iCurrentHtml = html;
		return html;
	}

	/** Gives each highlight without an id the next free id "mhHl<n>", so existing anchors stay. */
	public void anchorHighlightsNAnnotations() {
		if (iCurrentHtml == null)
			return;
		int next = 0;
		Matcher m = ANCHOR.matcher(iCurrentHtml);
		while (m.find())
			next = Math.max(next, Integer.parseInt(m.group(1)) + 1);
		m = UNANCHORED_HIGHLIGHT.matcher(iCurrentHtml);
		StringBuffer sb = new StringBuffer();
		while (m.find())
			m.appendReplacement(sb, "<span class=\"mhHighlight\" id=\"mhHl" + (next++) + "\">");
		m.appendTail(sb);
		iCurrentHtml = sb.toString();
	}

	/** Deletes the attachments of notes that the current html no longer holds (all when it is null). */
	public void removeAttachements4deletedNotes(String aPageUrl) {
		File[] files = new File(MHUtils.MHUrl.parse(aPageUrl).getPath() + ".files").listFiles();
		if (files == null)
			return;
		for (File f : files) {
			String name = f.getName();
			// The note id is the name up to the first dot: "0x1.jpg" gives "0x1". A name without a
			// dot, or starting with one, is used whole.
			String noteId = name.indexOf('.') > 0 ? name.substring(0, name.indexOf('.')) : name;
			if (iCurrentHtml == null || !iCurrentHtml.contains("<span class=\"mhNote\" id=\"" + noteId + "\""))
				f.delete();
		}
	}

	/** The file names in the folder, comma separated ("" when none). */
	public static String getAnnotationMediaFromDir(String aDir) {
		String[] names = new File(aDir).list();
		if (names == null)
			return "";
		// Sorted, so the result does not depend on the folder's listing order.
		Arrays.sort(names);
		return TextUtils.join(",", names);
	}

	/**
	 * Copies every highlight and note of the old (annotated) page onto the first free occurrence
	 * of the same text in the new page: outside tags and outside the spans already placed.
	 */
	public static String reanchor(String aAnnotatedOld, String aNewPage) {
		String html = aNewPage;
		Matcher m = ANNOTATION.matcher(aAnnotatedOld);
		while (m.find()) {
			String text = m.group(2);
			// Empty annotated text is never placed.
			int i = text.length() > 0 ? freeOccurrence(html, text) : -1;
			if (i >= 0) {
				// The opening tag: the whole match minus the text and "</span>".
				String span = m.group().substring(0, m.group().length() - text.length() - "</span>".length());
				// The next search sees this span, so the same text annotated twice goes to its
				// next free occurrence.
				html = html.substring(0, i) + span + text + "</span>" + html.substring(i + text.length());
			}
		}
		return html;
	}

	private static int freeOccurrence(String aHtml, String aText) {
		for (int i = aHtml.indexOf(aText); i >= 0; i = aHtml.indexOf(aText, i + 1)) {
			// Inside a tag when the last "<" before i comes after the last ">"; in "<a title=x>"
			// the x is inside.
			boolean inTag = aHtml.lastIndexOf('<', i - 1) > aHtml.lastIndexOf('>', i - 1);
			int span = Math.max(aHtml.lastIndexOf("<span class=\"mhHighlight\"", i), aHtml.lastIndexOf("<span class=\"mhNote\"", i));
			// Inside a span when the nearest annotation tag at or before i closes at or after i.
			boolean inSpan = span >= 0 && aHtml.indexOf("</span>", span) >= i;
			if (!inTag && !inSpan)
				return i;
		}
		return -1;
	}
}
