package net.pritenia.adaptation.elements;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * JSON text to and from Java maps (JSONObject -> HashMap, JSONArray -> Vector, null -> null).
 */
public class MHJSON {

	/** True for a JSON object or array text (as opposed to XML). */
	public static boolean isJSONString(String aString) {
		// aString must not be null; leading whitespace is ignored.
		String s = aString.trim();
		return s.startsWith("{") || s.startsWith("[");
	}

	/**
	 * The JSON file as a map; null when it is missing or unreadable. Encrypted stores are not
	 * built (no decryption here), so aDecrypt gives null.
	 */
	public static Map<Object, Object> loadMapFrom(String aPath, boolean aDecrypt) {
		File f = new File(aPath);
		// aDecrypt true always gives null, even for an existing file.
		if (aDecrypt || !f.exists())
			return null;
		FileInputStream in = null;
		try {
			in = new FileInputStream(f);
			return new JSON2Java().getMap(MHUtils.MHStream.stringFrom(in));
		} catch (Exception e) {
			MHUtils.MHLog.i("MHJSON", e.toString());
			return null;
		} finally {
			MHUtils.closeNignoreException(in);
		}
	}

	/** Writes the map as JSON, creating the parent folders; false on failure. */
	public static boolean saveMapTo(Map<Object, Object> aMap, String aPath) {
		FileOutputStream out = null;
		try {
			File f = new File(aPath);
			f.getParentFile().mkdirs();
			// Serialized before the file is opened, so a failing conversion leaves an existing
			// file as it was.
			String s = new Java2JSON().getJstrFrom(aMap);
			out = new FileOutputStream(f);
			MHUtils.MHStream.appendStringTo(s, out);
			return true;
		} catch (Exception e) {
			MHUtils.MHLog.i("MHJSON", e.toString());
			return false;
		} finally {
			MHUtils.closeNignoreException(out);
		}
	}

	public static class Java2JSON {
		/** Nested maps and collections become objects and arrays. */
		public String getJstrFrom(Map<Object, Object> aMap) {
			return new JSONObject(aMap).toString();
		}
	}

	public static class JSON2Java {
		public Map<Object, Object> getMap(String aJson) throws Exception {
			return toMap(new JSONObject(aJson));
		}

		private static Map<Object, Object> toMap(JSONObject aObject) throws Exception {
			Map<Object, Object> map = new HashMap<Object, Object>();
			// Keys are always Strings.
			Iterator<String> keys = aObject.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				map.put(key, toJava(aObject.get(key)));
			}
			return map;
		}

		private static Object toJava(Object aValue) throws Exception {
			if (aValue instanceof JSONObject)
				return toMap((JSONObject) aValue);
			if (aValue instanceof JSONArray) {
				JSONArray a = (JSONArray) aValue;
				Vector<Object> v = new Vector<Object>(a.length());
				for (int i = 0; i < a.length(); i++)
					v.add(toJava(a.get(i)));
				return v;
			}
			// JSON null becomes null, so the key is present with a null value. Numbers and
			// booleans stay as parsed.
			return aValue == JSONObject.NULL ? null : aValue;
		}
	}
}
