/*
 * A BookListEntry takes its fields from a book's info.plist map, and most of its checks look at
 * files whose paths MHUrlBuilder derives from the long book id. Several checks return fixed
 * answers at this level for subclasses to override. HtmlStyle reads the font size and page style
 * from a JSON file in the persistent store. RequiredFields is an insertion-ordered map from view
 * ids to each field's regex and JSON key.
 */
package net.pritenia.adaptation.elements;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

import net.pritenia.adaptation.sal.MHStoreController;
import net.pritenia.adaptation.sal.MHSystem;

/**
 * Book list entries, the user's page style and the sign-in form fields.
 */
public class MHMetadata {

	/**
	 * A book of the library, filled from its info.plist. The app subclasses it; the rules here are
	 * the plain ones read from the info.plist fields.
	 */
	public static class BookListEntry {
		/**
		 * Runtime flags; bit 0x400 is the one newRevisionAvaiable reads.
		 */
		public int iFlags;
		/**
		 * Taken from info.plist; 0 when the key is missing or not a number.
		 */
		public int configurationFlags;
		/** 0x7fffffff = not known yet, negative = expired. */
		public long daysToExpire = 0x7fffffffL;
		public String iNewBookID;
		public String iLocalisedPrice;
		public String nameShort;
		public String nameLong;
		public long iFileLength;
		public long iDownloadedLength;
		protected String iBookID;
		protected boolean ibSubscription;
		protected boolean ibFree;
		protected boolean ibFtsSearchDb;

		public BookListEntry() {
			// _init runs last in every constructor, after any map fields are set, so an override
			// sees the filled entry.
			_init();
		}

		public BookListEntry(String aLongBookID) {
			iBookID = aLongBookID;
			_init();
		}

		/** With a null id the id comes from the map's "bookID". */
		public BookListEntry(String aLongBookID, Map<Object, Object> aBookMap) {
			// The id is assigned before setFrom, so the map's "bookID" is used only when
			// aLongBookID is null.
			iBookID = aLongBookID;
			setFrom(aBookMap);
			_init();
		}

		protected void _init() {
		}

		public void setFrom(Map<Object, Object> aInfo) {
			// A null map leaves every field as it was.
			if (aInfo == null)
				return;
			if (iBookID == null)
				iBookID = MHUrlBuilder.getLongBookId((String) aInfo.get("bookID"));
			nameShort = (String) aInfo.get("nameShort");
			nameLong = (String) aInfo.get("nameLong");
			Object o = aInfo.get("configurationFlags");
			// Any Number is accepted and truncated to int, for example a Long 3 gives 3.
			configurationFlags = (o instanceof Number) ? ((Number) o).intValue() : 0;
			// Only a Boolean true counts; a missing key or the string "true" gives false.
			ibSubscription = Boolean.TRUE.equals(aInfo.get("subscription"));
			ibFree = Boolean.TRUE.equals(aInfo.get("free"));
			ibFtsSearchDb = Boolean.TRUE.equals(aInfo.get("ftsSearchDb"));
		}

		public String bookID() {
			return iBookID;
		}

		public String shortBookId() {
			return MHUrlBuilder.shortBookIDFor(iBookID);
		}

		public String nameShortSafe() {
			// Falls back to a name derived from the book id when info.plist gave none.
			return nameShort != null ? nameShort : MHUrlBuilder.shortNameForBookID(iBookID);
		}

		public Map<Object, Object> getInfoDictionary() {
			// Any read or parse failure gives null instead of an exception.
			try {
				return MHXml.plist2MapFromFile(MHUrlBuilder.getFolderPathFor(iBookID) + "info.plist");
			} catch (Exception e) {
				return null;
			}
		}

		public boolean isRemoteBook() {
			return MHUrlBuilder.isRemoteBookID(iBookID);
		}

		public boolean existsLocally() {
			return new File(MHUrlBuilder.getBookFullFileName(iBookID)).exists();
		}

		/** The zip is there and its info.plist unpacked. */
		public boolean isInstalled() {
			// A zip whose folder has not been unpacked yet is existsLocally but not isInstalled.
			return existsLocally() && new File(MHUrlBuilder.getFolderPathFor(iBookID) + "info.plist").exists();
		}

		public void setFileLengthNProgress() {
			// File.length gives 0 for a missing file, so no partial file leaves
			// partiallyDownloaded false.
			iFileLength = new File(MHUrlBuilder.getBookFullFileName(iBookID)).length();
			iDownloadedLength = new File(MHUrlBuilder.getPartiallyDownloadedBookFullFileName(iBookID)).length();
		}

		public boolean partiallyDownloaded() {
			return iDownloadedLength > 0;
		}

		public boolean isFree() {
			return ibFree;
		}

		public boolean isSubscription() {
			return ibSubscription;
		}

		public boolean isReference() {
			// Decided by the id prefix alone.
			return iBookID != null && iBookID.startsWith("com.pritenia.references.");
		}

		public boolean isUserBook() {
			return iBookID != null && iBookID.startsWith("com.user.books.");
		}

		public boolean isFixedItem() {
			return isInFixedListInAssets4Free();
		}

		public boolean isCurrentBook() {
			// False at this level; subclasses that know the open book override it.
			return false;
		}

		public boolean isInFixedListInAssets() {
			return false;
		}

		/** Bit 2 of configurationFlags: the listed book must be paid for. */
		public boolean isInFixedListInAssets4Free() {
			// Always false here, because isInFixedListInAssets is false. Once overridden, flags 1
			// give true and flags 3 give false (3 & 2 = 2).
			return isInFixedListInAssets() && (configurationFlags & 2) == 0;
		}

		public boolean newRevisionAvaiable() {
			return (iFlags & 0x400) != 0;
		}

		public boolean hasFtsSearchDb() {
			return ibFtsSearchDb;
		}

		public boolean hasFtsSearchDb2Download() {
			return hasFtsSearchDb() && !new File(MHUrlBuilder.getFolderPathFor(iBookID) + "fts.db").exists();
		}

		public boolean hasAnyVideo2Download() {
			Vector<MHFileDownloadInfo> v = videos2Download();
			return v != null && !v.isEmpty();
		}

		public Vector<MHFileDownloadInfo> videos2Download() {
			// videosInfoDecryptWith is null here, so this returns null and hasAnyVideo2Download is
			// false unless a subclass overrides it.
			Vector<MHFileDownloadInfo> v = videosInfoDecryptWith(null, null);
			if (v != null)
				filterVideos2DownloadFrom(v, null);
			return v;
		}

		/** Video lists are encrypted and decryption is not built: none. */
		public Vector<MHFileDownloadInfo> videosInfoDecryptWith(String aKey, Object aUnused) {
			return null;
		}

		/** Removes the videos already on disk. */
		public void filterVideos2DownloadFrom(Vector<MHFileDownloadInfo> aList, Object aUnused) {
			Iterator<MHFileDownloadInfo> it = aList.iterator();
			while (it.hasNext()) {
				MHFileDownloadInfo info = it.next();
				File f = new File(info.iPath);
				// A video counts as present only when the file exists with exactly the expected
				// size; a shorter partial file stays in the list.
				if (f.exists() && f.length() == info.iSize)
					it.remove();
			}
		}

		/** Downloads are not built: nothing to fetch. */
		public long videosSize2Download() {
			return 0;
		}

		public boolean allowIAP() {
			// For example, a paid store book that is neither a user book nor a fixed item allows
			// purchase.
			return !isFree() && !isUserBook() && !isFixedItem();
		}

		public boolean useCurrentStore() {
			return allowIAP();
		}

		public int getBuiltInIconName() {
			return 0;
		}

		public boolean isSubscribedFor() {
			Object books = MHUserAuthentication.booksObjectFromPersistentCredentials();
			// Only a stored "books" value that is a Map is consulted; anything else means not
			// subscribed.
			return (books instanceof Map) && isSubscribedForIn((Map<Object, Object>) books);
		}

		/** aCredentials: the stored "books" map of the sign-in, keyed by long book id. */
		public boolean isSubscribedForIn(Map<Object, Object> aCredentials) {
			// Only the presence of the key counts, whatever its value.
			return aCredentials != null && aCredentials.containsKey(iBookID);
		}

		public BookListEntry hasSubscriptionExpired() {
			// Returns this entry or null: the 0x7fffffff "unknown" value and 0 are not expired,
			// while -1 is.
			return (daysToExpire != 0x7fffffffL && daysToExpire < 0) ? this : null;
		}

		public boolean isFreeBookID() {
			return isFree();
		}

		public boolean isAlreadyBought() {
			// User books and free books count as bought without asking the store.
			return isUserBook() || isFreeBookID() || MHStoreController.alreadyBoughtBookID(iBookID);
		}

		public boolean isSubscriptionInstalled() {
			return isSubscription() && isInstalled();
		}

		public void setLocalisedPrice(String aPrice) {
			iLocalisedPrice = aPrice;
		}

		/** Deletes the zip, the unpacked folder and a partial download. */
		public void remove() {
			// The delete results are ignored, so a failure at one step does not stop the others.
			new File(MHUrlBuilder.getBookFullFileName(iBookID)).delete();
			MHSystem.deleteDirectory(new File(MHUrlBuilder.getFolderPathFor(iBookID)));
			new File(MHUrlBuilder.getPartiallyDownloadedBookFullFileName(iBookID)).delete();
		}

		@Override
		public boolean equals(Object aOther) {
			// Entries with a null id are never equal, not even to themselves; their hash code of 0
			// stays consistent with that.
			return (aOther instanceof BookListEntry) && iBookID != null && iBookID.equals(((BookListEntry) aOther).iBookID);
		}

		@Override
		public int hashCode() {
			return iBookID == null ? 0 : iBookID.hashCode();
		}
	}

	public interface BooksEntryIntf {
		void mhBookEntry_removedBookId(String aBookId);
	}

	/** The reader's font size and page style ("normal" unless the user saved others). */
	public static class HtmlStyle {
		public String iFontSize = "normal";
		public String iPageStyle = "normal";

		/** Reads the store's "htmlstyle" JSON (fontSize, pageStyle). */
		public void load() {
			// A missing or unreadable file returns null and the "normal" defaults stay; values
			// that are not strings are ignored.
			Map<Object, Object> map = MHJSON.loadMapFrom(MHUrlBuilder.getPersistentStoreDirPath() + "htmlstyle", false);
			if (map != null) {
				if (map.get("fontSize") instanceof String)
					iFontSize = (String) map.get("fontSize");
				if (map.get("pageStyle") instanceof String)
					iPageStyle = (String) map.get("pageStyle");
			}
		}
	}

	public static class MHFileDownloadInfo {
		public String iUrl;
		public String iPath;
		/**
		 * Compared with the file length on disk by filterVideos2DownloadFrom.
		 */
		public long iSize;
	}

	/** Sign-in form: view id -> field, in form order. */
	public static class RequiredFields extends LinkedHashMap<Integer, RequiredFields.FieldInfo> {
		public boolean ibAllowsSkipWhenFieldsBlank;
		public boolean ibAllowsRegister;
		public int iFirstFieldId;
		public int iLastFieldId;

		public static class FieldInfo {
			/**
			 * The regex and the JSON key are fixed when the field is created; only hint can change
			 * later.
			 */
			public final String iRegex;
			public final String iJsonKey;
			public String hint;

			public FieldInfo(String aRegex, String aJsonKey) {
				iRegex = aRegex;
				iJsonKey = aJsonKey;
			}
		}
	}
}
