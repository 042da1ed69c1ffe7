package net.pritenia.adaptation.elements;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpUriRequest;

import net.pritenia.adaptation.ccal.MHHttpClient;
import net.pritenia.adaptation.sal.MHSystem;

/**
 * Sign-in to the book store through a helper of the provider. A successful sign-in is stored
 * ("credentials" in the persistent store: user, password, time in ms, books) and holds for the
 * helper's re-authentication period.
 */
public class MHUserAuthentication {
	/**
	 * Static state. credentialsFrom must run before authenticate, or authenticate stores null or
	 * an earlier form's user and password.
	 */
	private static HelperBase iHelper;
	private static String iUserName;
	private static String iPassword;

	/** What a sign-in provider supplies. */
	public static abstract class HelperBase {
		public abstract void fillRequiredFields(MHMetadata.RequiredFields aRequiredFields);

		public abstract boolean displayInfoInView(Object aParent);

		public abstract Object fillPostRequestObject(Map<Object, Object> aCredentials);

		public abstract Map<Object, Object> extractResponseMap(String aResponse) throws Exception;

		/** null on success, else the message for the user. */
		public abstract String verifyResponse(Map<Object, Object> aRespMap, HttpUriRequest aRequest);

		public abstract Exception checkServerResultOfRequest(HttpResponseException aerException, String error);

		public abstract String getAuthenticationUrl(Map<Object, Object> aCredentials);

		public abstract int getReauthenticationPeriodInDays();

		public abstract String helpText();

		public abstract EventLogInfo eventLogInfo();
	}

	public static class EventLogInfo {
		public String iUserId;
		public String iUrl;
	}

	public static void setHelper(HelperBase aHelper) {
		iHelper = aHelper;
	}

	public static HelperBase helper() {
		return iHelper;
	}

	public static boolean needsAuthentication() {
		return iHelper != null && !isLoggedinToBookStore();
	}

	private static String credentialsPath() {
		return MHUrlBuilder.getPersistentStoreDirPath() + "credentials";
	}

	private static Map<Object, Object> stored() {
		// Reads the file on every call, so a saved sign-in is seen at once.
		return MHJSON.loadMapFrom(credentialsPath(), false);
	}

	/** A stored sign-in younger than the helper's re-authentication period. */
	public static boolean isLoggedinToBookStore() {
		Map<Object, Object> map = stored();
		// A missing file, no helper, or a non-numeric "time" all count as signed out.
		if (iHelper == null || map == null || !(map.get("time") instanceof Number))
			return false;
		Date signedIn = new Date(((Number) map.get("time")).longValue());
		// Days are truncated: with a 30-day period, a sign-in 29.9 days old still holds. A future
		// time gives a negative difference and also holds.
		return MHUtils.MHDate.calcDayDifference(signedIn, null) < iHelper.getReauthenticationPeriodInDays();
	}

	/**
	 * The form values as jsonKey -> value; a value that does not match its field's regex (null
	 * counts as "") throws with the field's hint in the message.
	 */
	public static Map<Object, Object> credentialsFrom(MHMetadata.RequiredFields aFields, Map<Integer, String> aValues)
			throws Exception {
		Map<Object, Object> credentials = new HashMap<Object, Object>();
		String user = null;
		String password = null;
		for (Map.Entry<Integer, MHMetadata.RequiredFields.FieldInfo> e : aFields.entrySet()) {
			String value = aValues.get(e.getKey());
			if (value == null)
				value = "";
			// Pattern.matches needs the whole value to match. A missing field is tested as "", so
			// optional fields need a regex that accepts "".
			if (!Pattern.matches(e.getValue().iRegex, value))
				throw new Exception("Please enter a valid " + e.getValue().hint);
			credentials.put(e.getValue().iJsonKey, value);
			// The field with iLastFieldId becomes the password. The first other field, in aFields'
			// iteration order, becomes the user.
			if (e.getKey() == aFields.iLastFieldId)
				password = value;
			else if (user == null)
				user = value;
		}
		iUserName = user;
		iPassword = password;
		return credentials;
	}

	/** Posts the credentials to the helper's URL; a refusal throws, a success is stored. */
	public static void authenticate(Map<Object, Object> aCredentials) throws Exception {
		// Read once, so the request and its error handling use one helper even if setHelper runs
		// meanwhile.
		HelperBase helper = iHelper;
		String resp;
		try {
			resp = MHHttpClient.downloadStringPOST(helper.getAuthenticationUrl(aCredentials),
					helper.fillPostRequestObject(aCredentials));
		} catch (HttpResponseException e) {
			Exception ex = helper.checkServerResultOfRequest(e, null);
			// The helper may map the HTTP error to its own exception. When it returns null, the
			// original error is rethrown.
			throw ex != null ? ex : e;
		}
		Map<Object, Object> map = helper.extractResponseMap(resp);
		String err = helper.verifyResponse(map, null);
		if (err != null)
			throw helper.checkServerResultOfRequest(null, err);
		Map<Object, Object> store = new HashMap<Object, Object>();
		store.put("user", iUserName);
		store.put("password", iPassword);
		// Milliseconds, read back by isLoggedinToBookStore.
		store.put("time", System.currentTimeMillis());
		// Read back by completeForBook.
		store.put("books", map.get("books"));
		MHJSON.saveMapTo(store, credentialsPath());
	}

	private static String storedString(String aKey) {
		Map<Object, Object> map = stored();
		// Values that are not strings read as null.
		return (map != null && map.get(aKey) instanceof String) ? (String) map.get(aKey) : null;
	}

	public static String userName() {
		return storedString("user");
	}

	public static String password() {
		return storedString("password");
	}

	public static Object booksObjectFromPersistentCredentials() {
		Map<Object, Object> map = stored();
		return map == null ? null : map.get("books");
	}

	/** Sets the entry's daysToExpire from the stored books map, when it has one for the book. */
	public static void completeForBook(MHMetadata.BookListEntry aEntry, Object aUnused) {
		Object books = booksObjectFromPersistentCredentials();
		Object book = (books instanceof Map) ? ((Map<?, ?>) books).get(aEntry.bookID()) : null;
		Object days = (book instanceof Map) ? ((Map<?, ?>) book).get("daysToExpire") : null;
		if (days instanceof Number)
			aEntry.daysToExpire = ((Number) days).longValue();
	}

	public static String bookStoreBasicUrlParams() {
		String user = userName();
		try {
			// Encoded so an "&" or "=" in the name cannot split the query. A missing user becomes
			// an empty value.
			user = user == null ? "" : URLEncoder.encode(user, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// every Java and Android has UTF-8
			throw new RuntimeException(e);
		}
		return String.format("domain=%s&deviceTID=Android&deviceID=%s&user=%s", MHCustomisation.bsDomain(),
				MHSystem.deviceUUID(), user);
	}
}
