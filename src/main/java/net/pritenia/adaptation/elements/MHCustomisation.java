package net.pritenia.adaptation.elements;

import java.io.InputStream;
import java.util.Map;

import org.json.JSONObject;

import net.pritenia.adaptation.sal.MHSystem;

/**
 * The app's settings (assets/customisation.json: bsAuthenticationOn, bsDomain, logPostfix,
 * disableBuiltInTools) and the per-book "cstm" plist that customises a book (e.g. allowCopy).
 */
public class MHCustomisation {
	private static final String SETTINGS_ASSET = "customisation.json";
	private static boolean ibLoaded;
	private static int iBsAuthenticationOn;
	private static String iBsDomain;
	private static String iLogPostfix;
	private static int iDisableBuiltInTools;
	/**
	 * Never set from the settings asset; it starts at 0 and can only lose bits.
	 */
	private static int iStoreConfigFlags;
	/**
	 * Starts true; only clearCommunityServer changes it.
	 */
	private static boolean ibCommunityServer = true;

	/** One customisation entry; iValue holds the book's value or iDefault. */
	public static class cstmValue {
		public Class<?> iType;
		public Object iDefault;
		public Object iValue;
		public String iKey;

		public cstmValue(Class<?> aType, Object aDefault, Object aValue, String aKey) {
			iType = aType;
			iDefault = aDefault;
			iValue = aValue;
			iKey = aKey;
		}
	}

	/** Reads the settings asset once; the setters below change the state it gave. */
	private static synchronized void load() {
		if (ibLoaded)
			return;
		// Set before reading, so a missing or bad asset is not retried. Values read before a
		// failure stay; the rest keep 0 and null.
		ibLoaded = true;
		InputStream in = null;
		try {
			in = MHSystem.MHResources.openInputStream(SETTINGS_ASSET);
			JSONObject o = new JSONObject(MHUtils.MHStream.stringFrom(in));
			iBsAuthenticationOn = o.optInt("bsAuthenticationOn", 0);
			iBsDomain = o.has("bsDomain") ? o.getString("bsDomain") : null;
			iLogPostfix = o.has("logPostfix") ? o.getString("logPostfix") : null;
			iDisableBuiltInTools = o.optInt("disableBuiltInTools", 0);
		} catch (Exception e) {
			MHUtils.MHLog.i("MHCustomisation", e.toString());
		} finally {
			MHUtils.closeNignoreException(in);
		}
	}

	public static synchronized int bsAuthenticationOn() {
		load();
		return iBsAuthenticationOn;
	}

	public static synchronized String bsDomain() {
		load();
		return iBsDomain;
	}

	public static synchronized String logPostfix() {
		load();
		return iLogPostfix;
	}

	public static synchronized int disableBuiltInTools() {
		load();
		return iDisableBuiltInTools;
	}

	public static synchronized void setDisableBuiltInTools() {
		// Loads first, so a later first load cannot overwrite the 1 with the asset's value.
		load();
		iDisableBuiltInTools = 1;
	}

	public static synchronized void storeConfigFlagsClearBits(int aBits) {
		// For example, flags 0b111 and aBits 0b010 give 0b101.
		iStoreConfigFlags &= ~aBits;
	}

	public static synchronized void clearCommunityServer() {
		ibCommunityServer = false;
	}

	public static void destroyCstmSchema(cstmValue[] aSchema, int aCount) {
		// aCount must not exceed the array length.
		for (int i = 0; i < aCount; i++)
			aSchema[i].iValue = aSchema[i].iDefault;
	}

	/**
	 * Sets the first aCount entries from the plist dict at aPath (a value of another type than
	 * iType, a missing key or file give iDefault). This app has no resource-backed entries, so
	 * aResourceIds, aResourceBase and aResourcesOnly are not used. False when nothing was read.
	 */
	public static boolean readCstmSchemeFrom(String aPath, cstmValue[] aSchema, int aCount, int[] aResourceIds,
			int aResourceBase, boolean aResourcesOnly) {
		// Resets first, so values from an earlier read do not survive a failed read.
		destroyCstmSchema(aSchema, aCount);
		Map<Object, Object> map = null;
		try {
			map = MHXml.plist2MapFromFile(aPath);
		} catch (Exception e) {
			MHUtils.MHLog.i("MHCustomisation", e.toString());
		}
		if (map == null)
			return false;
		for (int i = 0; i < aCount; i++) {
			Object v = map.get(aSchema[i].iKey);
			// isInstance is false for null, so a missing key or a value of another type (an
			// Integer for a Boolean entry) keeps iDefault.
			if (aSchema[i].iType.isInstance(v))
				aSchema[i].iValue = v;
		}
		return true;
	}
}
