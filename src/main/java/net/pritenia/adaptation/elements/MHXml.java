package net.pritenia.adaptation.elements;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.Vector;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import android.util.Base64;
import android.util.Xml;

/**
 * An XML document to send (type 1 = SOAP envelope), and the reader of Apple XML property lists:
 * dict -> Map, array -> Vector, string, integer -> Integer or Long, real -> Double,
 * true/false -> Boolean, date -> Date, data -> byte[].
 */
public class MHXml {
	private final int iType;
	private final String iContent;

	public MHXml(int aType, String aContent) {
		iType = aType;
		iContent = aContent;
	}

	public int getType() {
		return iType;
	}

	public String getContent() {
		return iContent;
	}

	/** The root dict of the plist text; null when the root is not a dict. Malformed XML throws. */
	public static Map<Object, Object> plist2Map(String aXml) throws Exception {
		return parse(new StringReader(aXml), null);
	}

	public static Map<Object, Object> plist2Map(InputStream aIn) throws Exception {
		return parse(null, aIn);
	}

	/** As plist2Map; null when the file does not exist. */
	public static Map<Object, Object> plist2MapFromFile(String aPath) throws Exception {
		File f = new File(aPath);
		if (!f.exists())
			return null;
		FileInputStream in = new FileInputStream(f);
		try {
			return plist2Map(in);
		} finally {
			MHUtils.closeNignoreException(in);
		}
	}

	@SuppressWarnings("unchecked")
	private static Map<Object, Object> parse(Reader aReader, InputStream aIn) throws Exception {
		XmlPullParser p = Xml.newPullParser();
		if (aReader != null)
			p.setInput(aReader);
		else
			p.setInput(aIn, null);
		Object root = null;
		int ev;
		// the first element below <plist> (or the document element itself) is the root value
		while ((ev = p.next()) != XmlPullParser.END_DOCUMENT) {
			// Skips <plist>. An empty document, or a root that is not a dict, ends up as null.
			if (ev == XmlPullParser.START_TAG && !p.getName().equals("plist")) {
				root = readValue(p);
				break;
			}
		}
		return root instanceof Map ? (Map<Object, Object>) root : null;
	}

	/** Reads the value whose start tag the parser is on, up to its end tag. */
	private static Object readValue(XmlPullParser aP) throws Exception {
		String tag = aP.getName();
		if (tag.equals("dict")) {
			Map<Object, Object> map = new HashMap<Object, Object>();
			String key = null;
			// nextTag skips whitespace and throws on other text. The loop ends at </dict>.
			while (aP.nextTag() == XmlPullParser.START_TAG) {
				if (aP.getName().equals("key"))
					key = aP.nextText();
				else {
					if (key == null)
						throw new XmlPullParserException("dict value without key", aP, null);
					map.put(key, readValue(aP));
					key = null;
				}
			}
			return map;
		}
		if (tag.equals("array")) {
			Vector<Object> v = new Vector<Object>();
			while (aP.nextTag() == XmlPullParser.START_TAG)
				v.add(readValue(aP));
			return v;
		}
		if (tag.equals("true") || tag.equals("false")) {
			// Moves to the end tag of <true/>, where the caller's loop expects the parser to be.
			aP.nextTag();
			return Boolean.valueOf(tag.equals("true"));
		}
		String text = aP.nextText();
		if (tag.equals("string"))
			return text;
		if (tag.equals("integer")) {
			long l = Long.parseLong(text.trim());
			// Integer when the value fits in 32 bits, otherwise Long, so readers should use
			// Number. A value beyond the long range throws.
			return (l == (int) l) ? (Object) Integer.valueOf((int) l) : (Object) Long.valueOf(l);
		}
		if (tag.equals("real"))
			return Double.valueOf(text.trim());
		if (tag.equals("date")) {
			// Fixed locale so parsing does not depend on the device locale. Only UTC with a
			// literal "Z" and no fractions is accepted.
			SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.UK);
			f.setTimeZone(TimeZone.getTimeZone("UTC"));
			return f.parse(text.trim());
		}
		if (tag.equals("data"))
			return Base64.decode(text.trim(), Base64.DEFAULT);
		throw new XmlPullParserException("unknown plist element " + tag, aP, null);
	}
}
