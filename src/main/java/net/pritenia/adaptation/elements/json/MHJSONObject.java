/*
 * A JSONObject parsed from JSON text; malformed text makes the constructor throw JSONException.
 */
package net.pritenia.adaptation.elements.json;

import org.json.JSONException;
import org.json.JSONObject;

public class MHJSONObject extends JSONObject {
	public MHJSONObject(String aJson) throws JSONException {
		super(aJson);
	}
}
