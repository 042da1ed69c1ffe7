/*
 * Tracks the current book and the books on disk, and chooses at construction whether the app runs
 * one bundled book, a fixed list described by an Info.plist in assets, or a free multibook store.
 * Open, unpack, install, repair and remove all go through it, and they share the state bits in
 * iFlag across the UI thread and worker threads. Opens run on OpenTask threads. They are guarded
 * app-wide by OPEN_TASK_RUNNING and per book by iBookTasks, and they end with signalDoneUnpacking,
 * which releases waitDoneUnpacking. The nested BookListEntry answers disk, purchase, subscription
 * and price questions by calling back into the singleton, so create must run before any entry is
 * initialised.
 */
package net.pritenia.drcompanion.persistence;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Pattern;

import junit.framework.Assert;

import net.pritenia.adaptation.ccal.MHArchive;
import net.pritenia.adaptation.ccal.MHSearchDbIntf;
import net.pritenia.adaptation.ccal.MHZipArchive;
import net.pritenia.adaptation.elements.MHConstants;
import net.pritenia.adaptation.elements.MHCustomisation;
import net.pritenia.adaptation.elements.MHEventLog;
import net.pritenia.adaptation.elements.MHMetadata;
import net.pritenia.adaptation.elements.MHUrlBuilder;
import net.pritenia.adaptation.elements.MHUserAuthentication;
import net.pritenia.adaptation.elements.MHUtils;
import net.pritenia.adaptation.elements.MHXml;
import net.pritenia.adaptation.sal.MHBackgroundService;
import net.pritenia.adaptation.sal.MHServiceBinder;
import net.pritenia.adaptation.sal.MHStoreController;
import net.pritenia.adaptation.sal.MHSystem;
import net.pritenia.adaptation.uial.MHLoginView;
import net.pritenia.adaptation.uial.MHViewActivity;
import net.pritenia.adaptation.uial.MHWidget;
import net.pritenia.drcompanion.drm.AppUnlockWorker;
import net.pritenia.drcompanion.drm.KeyChain;

public class LocalBooks {
	public static final String BOOK_IMAGE_CACHEEXT = ".png";
	/**
	 * State bits kept in iFlag. Each is a distinct power of two so several can be tested at once;
	 * for example, singleBookOnly passes 0x0001 + 0x0040 = 0x0041.
	 */
	private static final int SINGLE_BOOK_ONLY = 0x0001;
	static final int SPLASH_START_DONE_SENT = 0x0004;
	static final int DONE_UNPACKING = 0x0002;
	private static final int FIRST_LAUNCH = 0x0008;
	private static final int OPEN_TASK_RUNNING = 0x0020;
	private static final int SINGLE_BOOK_ONLY_UNPACKED = 0x0040;
	private static final int RUNNING_MULTIBOOK = 0x0080;
	private static final int RUNNING_MULTIBOOK_WITH_FIXED_BOOKS_LIST_IN_ASSETS   = 0x0100;
	private static final int RUNNING_PDRFREE                                      = 0x0200;
	private static final int SWITCHED_BOOK =  0x0400;
	private static final int FORCE_UNPACK = 0x8000;
	/**
	 * Bit 17. The constructor sets it when the packed zip in assets is a different book from the
	 * fixed-list book, so that book is unpacked from assets.
	 */
	private static final int UNPACK_FROM_ASSETS = 1<<17;//0x20000;
	/**
	 * Bit 16. Only determineIfOfferBSAuthentication sets it, and with it getAuthenticationType
	 * returns 3 whatever the mode.
	 */
	private static final int BOOK_STORE_USER = 1<<16; //0x10000;

	/**
	 * 7 * 24 * 3600 = 604800, the seconds in a week; getBookImageFromCache deletes a cached icon
	 * once its age reaches this value.
	 */
	private static final long IMAGE_CACHE_EXPIRE_IN = 604800L;

	final static String iBookCSSFile = "book.css";
	final static String iRequiredCSS = "Minimal.css";
	final static String iCSSToInclude ="******/\n\t@import url('"+iRequiredCSS+"');\n";
	/**
	 * This regex is used in MULTILINE mode, so $ matches at any line end, not only at the end of
	 * the file.
	 */
	final static String iToReplaceInBookRegex = "\\*{5}/$";
	
	/**
	 * Each "font-family:" followed by whitespace and Arial in a main-*.css file gets Minimal put
	 * in front of Arial.
	 */
	final static String iFontFamilyToReplaceRegex = "font-family:\\s+Arial";
	final static String iFontFamily = "font-family:  Minimal, Arial";
	
	/**
	 * Matches, for example, main-normal.css and main-medium.css, but not main-2.css or
	 * Main-normal.css, because only lowercase letters are allowed.
	 */
	final static String iCSSFileFilterRegex = "main-[a-z]+\\.css";
	
	/**
	 * Covers FORCE_UNPACK (0x8000) plus bit 0x100000. unpackBundledBookMaterialIfExists uses it as
	 * the mask that decides whether every downloaded book is removed.
	 */
	private static final int CLEAN_ALL = 0x108000;
	
	public static final String REFERENCES_AVATAR_BOOKID = "com.pritenia.references.avatar_revision_1_1";
	
	private static final String LAUNCHED_WITH_BOOKSTOREFILTER_KEY = "lStoreF"; //f = filter

	/**
	 * Message codes for book-list handlers; RepairTask sends REDRAW_BOOK_LIST to its callback
	 * after a successful repair.
	 */
	public static final int STARTED = 572;
	public static final int SET_LIST = 573;
	public static final int FINISHED = 574;
	public static final int REDRAW_BOOK_LIST = 582;
	public static final int REFRESH_BOOK_LIST = 581;
	public static final int REFRESH_BOOK_ENTRY = 586;
	public static final int UPDATE_BOOK_STARTED = 584;
	public static final int UPDATE_BOOK_FINISHED = 585;
	public static final int PROCESS_DELETED_FILES = 587;

	public static final String UPDATE_BOOK_REMOVED_FILES_LIST_KEY = "list";
	public static final String UPDATE_BOOK_REMOVED_FILES_BOOKID_KEY = "id";

	public static final String TRANSACTION_IDENTIFIER = "testingIdentifier";
	public static final String TRANSACTION_RECEIPT = "testingReceipt";

	public final static String infoPlist = "Info.plist";

	
	//Customisations
	final static int kBookAllowCopy   = 0;
	/**
	 * Indexes into cstmSchema: allowCopy reads entry 0 and allowSwipe reads entry 1.
	 */
	final static int kBookAllowSwipe   = 1;
	final static int kSchemaCount   = 1;

    /**
     * Singleton, set by the private constructor and cleared by destroy. Static helpers such as
     * houseKeepingOnUnpack, and every BookListEntry, read it without a null check.
     */
    public static LocalBooks iLocalBooks = null;
	public static BooksManagement iBooksManagement = null;

	/**
	 * Returns the live vector itself. getBooklistEntryFor locks it while searching, so code that
	 * iterates or changes it needs the same lock.
	 */
	public final Vector<Object> getBooksList()   { return iBooksList; }
	public  int getBooksCount()   { return iBooksList.size(); }
	private Vector<Object> iBooksList = new Vector<Object>();
	public  MHMetadata.BooksEntryIntf iBooksEntryIntf;

	/**
	 * Entry parsed from an Info.plist folder in assets by findFixedBookInAssets; it is null when
	 * the app has no fixed list.
	 */
	private MHMetadata.BookListEntry iFixedAssetBook = null;
	/**
	 * One bit set holds all the state bits above. Its monitor also guards the DONE_UNPACKING wait
	 * and the claim on OPEN_TASK_RUNNING.
	 */
	MHUtils.MHFlag iFlag = new MHUtils.MHFlag();

	private final MHUrlBuilder iUrlBuilder = new MHUrlBuilder();
	/**
	 * Launch parameters, keyed by "lbookID" and the store-filter key. The field can stay null, and
	 * then only setLaunchedWithStoreFilter creates a map.
	 */
	private Map<String, String> iLaunchData = null;

	/**
	 * Packed book shipped as a zip in assets. The constructor sets it when that book differs from
	 * the fixed-list book, and setBundledBookFrom refreshes it after unpacking.
	 */
	private MHMetadata.BookListEntry iBundledBook = null;
	
	private final static Boolean boolNO  = false;
	private final static Boolean boolYES = true;
	/**
	 * Defaults: copy off, swipe on. readCstmSchemaFor loads values from the current book's cstm
	 * file into these entries, or passes them to destroyCstmSchema when no book is open.
	 */
	static MHCustomisation.cstmValue[] cstmSchema = new MHCustomisation.cstmValue[] {
		new MHCustomisation.cstmValue(Boolean.class, boolNO, boolNO,  "allowCopy"  ),
		new MHCustomisation.cstmValue(Boolean.class, boolYES, boolYES,  "allowSwipe"  )
	};
	private static int[] cstmResourceIds = new int[] {	};


	/**
	 * The id is first turned into its long form, and indexOf then compares this probe with each
	 * entry through equals. The result is the stored entry, not the probe, or null when nothing
	 * matches.
	 */
	public MHMetadata.BookListEntry getBooklistEntryFor(String aBookId) {
		String longId = MHUrlBuilder.getLongBookId(aBookId);
		MHMetadata.BookListEntry be = new BookListEntry(longId);
		synchronized(iBooksList) {
			int idx = iBooksList.indexOf(be);
			return idx != -1 ? (MHMetadata.BookListEntry)iBooksList.get(idx) : null;
		}
	}

	public MHMetadata.BookListEntry fixedAssetBook()  {
		return iFixedAssetBook;
	}

	/**
	 * Until readCstmSchemaFor loads a book's cstm file, this returns the default held in
	 * cstmSchema.
	 */
	public static boolean allowCopy() {
		return (Boolean)cstmSchema[kBookAllowCopy].iValue;
	}

	public static boolean allowSwipe() {
		return (Boolean)cstmSchema[kBookAllowSwipe].iValue;
	}
	
	/**
	 * True when either of the two single-book bits is set.
	 */
	public boolean singleBookOnly() {
		return iFlag.atLeastOneBit(SINGLE_BOOK_ONLY+SINGLE_BOOK_ONLY_UNPACKED);
	}

	public boolean multiBook() {
		return iFlag.atLeastOneBit(RUNNING_MULTIBOOK);
	}
	
	public boolean doneUnpacking() {
		return iFlag.checkBits(DONE_UNPACKING);
	}
	
	/**
	 * Sets the bit and wakes all waiters while holding the monitor; waitDoneUnpacking waits on the
	 * same object.
	 */
	void signalDoneUnpacking() {
		synchronized(iFlag) {
			iFlag.setBits(DONE_UNPACKING);
			iFlag.notifyAll();
		}
	}
	/**
	 * Returns at once if the bit is already set. Otherwise it waits on iFlag and checks again
	 * after every wakeup, so a spurious wakeup or a notification for another change does not end
	 * the wait early.
	 */
	public void waitDoneUnpacking() throws InterruptedException {
		synchronized(iFlag) {
			while(!iFlag.checkBits(DONE_UNPACKING)) {
				iFlag.wait();
			}
		}
	}

	/**
	 * True once the splash start message has been sent or unpacking has finished.
	 */
	public boolean startDone() {
		return iFlag.atLeastOneBit(SPLASH_START_DONE_SENT+DONE_UNPACKING);
	}
	
	public boolean checkFirstLaunch() {
		return iFlag.checkBits(FIRST_LAUNCH);
	}
	
	/**
	 * Reads and then clears the first-launch bit, so only the first caller after it is set sees
	 * true; checkFirstLaunch reads the bit without clearing it.
	 */
	public boolean firstLaunch() {
		boolean b = iFlag.atLeastOneBit(FIRST_LAUNCH);
		iFlag.clearBits(FIRST_LAUNCH);
		return b;
	}

	/**
	 * open sets SWITCHED_BOOK; this call reports it once and clears it.
	 */
	public boolean switchedBook() {
		boolean b = iFlag.checkBits(SWITCHED_BOOK);
		iFlag.clearBits(SWITCHED_BOOK);
		return b;
	}

	/**
	 * True when built-in tools are not disabled, or when the current book has its own tools folder
	 * on disk. The constructor disables built-in tools when assets contain no tools folder.
	 */
	public boolean currentBookHasTools() {
        return  !(MHCustomisation.disableBuiltInTools() != 0) ||
                bookHasTools(iUrlBuilder.currentBookID());
	}
	
	/**
	 * Makes the next copyFromResourcesNunpack delete the bundled zip and copy and unpack it again,
	 * even if it already exists.
	 */
	public final void forceUnpack() {
		iFlag.setBits(FORCE_UNPACK);
	}
	
	/**
	 * Sets DONE_UNPACKING and wakes the waiters without any book being opened.
	 */
	public final void forceDoneUnpacking() {
		signalDoneUnpacking();
	}
	
	public final void forceFirstLaunch() {
		iFlag.setBits(FIRST_LAUNCH);
	}
	
	public boolean bookInFixedListInAssetsNeeds2bePaid4() {
		// Bit value 2 of the fixed book's configuration flags marks it as paid.
		// BookListEntry._init copies these flags into every entry for the same book id.
		return iFixedAssetBook != null && ((iFixedAssetBook.configurationFlags & 2) != 0);
	}
	
	public boolean isBookInFixedListInAssets(String aBookId) {
		// Both ids are compared in their long form, so a short id also matches.
		return iFixedAssetBook != null && MHUrlBuilder.getLongBookId(aBookId).equals(iFixedAssetBook.bookID()); 
	}

	public boolean isMultiBook() {
		return iFlag.checkBits(RUNNING_MULTIBOOK);
	}
	public boolean isInappPurchaseOn() {
		// In-app purchase applies in free multibook mode, or when the fixed book's entry uses the
		// current store.
		return (iFixedAssetBook != null && iFixedAssetBook.useCurrentStore() ) || iFlag.checkBits(RUNNING_MULTIBOOK);
	}
	public final boolean fixedBooksListInAssets() {
		return iFlag.checkBits(RUNNING_MULTIBOOK_WITH_FIXED_BOOKS_LIST_IN_ASSETS);
	}

	/**
	 * Example: BOOK_STORE_USER set gives 3 in any mode. Without it, multibook gives 0; single or
	 * fixed-list mode gives 2 for the free variant, 5 when a log postfix is set, and otherwise 0.
	 */
	public final int getAuthenticationType() {
		int authType = 0;

		if(iFlag.checkBits(BOOK_STORE_USER)) {
			authType = 3;
		}
		else if(!iFlag.checkBits(RUNNING_MULTIBOOK)) {
			if(iFlag.checkBits(RUNNING_PDRFREE)) {
				authType = 2;
			}
			else if(MHCustomisation.logPostfix() != null) {
				authType = 5;
			}
		}
		return authType;
	}

	/**
	 * Returns 0xC00000 when getAuthenticationType is non-zero and 0x800000 otherwise; the two
	 * values differ only in bit 0x400000. The value is sent as a UI message when starting is done.
	 */
	public final int  startDoneBits() {
		if(getAuthenticationType() != 0) {
			return 0xC00000;
		} else {
			return 0x800000;
		}
	}

	public final MHUrlBuilder urlBuilder() {
		return iUrlBuilder;
	}
	
	public final String currentBookID() {
		return iUrlBuilder.currentBookID();
	}
	
	public final boolean noBookSelected() {
		return !iUrlBuilder.anyBookSelected();
	}
	
	/**
	 * Persistent data is scoped per book only in the multibook modes. A single-book app uses a
	 * null scope, which makes removePersistentStorageFor do nothing.
	 */
	public final String scopeId() {
		return singleBookOnly() ? null : iUrlBuilder.currentBookID();
	}
	
	public final String scopeIdFor(String aBookId) {
		return singleBookOnly() ? null : aBookId;
	}
	
	
	/**
	 * Gives null both when nothing matches and when the download folder cannot be listed, because
	 * File.list returns null then.
	 */
	public static String[]  scanReferences() {
		File f = new File(MHUrlBuilder.downloadedBooksPath());


		String[]	references = f.list(new MHSystem.RegexFileFilter("com\\.medhand\\.references\\.[0-9a-zA-Z_]+\\.zip"));

		if(references == null || references.length == 0) {
			references = null;
		}

		return references;
	}
	
	/**
	 * Unlike scanReferences, an empty result is returned as an empty array. null comes back only
	 * when the folder cannot be listed.
	 */
	public static String[]  scanBooks() {
		File f = new File(MHUrlBuilder.downloadedBooksPath());
		MHSystem.RegexFileFilter filt =  new MHSystem.RegexFileFilter("(com\\.user\\.books\\.)?[0-9a-zA-Z_]+\\.zip");


		String[]	books = f.list(filt);

		return books;
	}
	
	/**
	 * Keeps the caller's map itself, so setLaunchedWithBookId and setLaunchedWithStoreFilter
	 * change that map.
	 */
	public void setLaunchData(Map<String, String> params) {
		iLaunchData = params;
	}

	public String launchedWithBookId() {
		return iLaunchData != null ? iLaunchData.get("lbookID") : null;
	}

	/**
	 * Does nothing when no launch data was set; a null id removes the key.
	 */
	public void setLaunchedWithBookId(String aBookLongId) {
		if(iLaunchData != null) {
			if(aBookLongId == null) {
				iLaunchData.remove("lbookID");
			}
			else {
				iLaunchData.put("lbookID", aBookLongId);
			}
		}
	}


	public String launchedWithStoreFilter() {
		return iLaunchData != null ? iLaunchData.get(LAUNCHED_WITH_BOOKSTOREFILTER_KEY) : null;
	}

	/**
	 * A map is created on demand only for a non-null filter, so null with no map leaves
	 * iLaunchData null. If a map exists, null is stored as the value.
	 */
	public void setLaunchedWithStoreFilter(String aLaunchedWithStoreFilter) {
		if(iLaunchData == null) {
			if(aLaunchedWithStoreFilter == null) {
				return;
			}
			iLaunchData = new HashMap<String, String>(1);
		}
		iLaunchData.put(LAUNCHED_WITH_BOOKSTOREFILTER_KEY, aLaunchedWithStoreFilter);
		
	}

	/**
	 * True when at least one zip matching scanBooks exists in the download folder.
	 */
	public boolean isAnyBookInstalled() {
		String[] books = scanBooks();
		return !(books == null || (books.length == 0));
	}

	/**
	 * The download folder is created by createDownloadDir, so it counts as a sign of a past
	 * install, as does a known bundled book.
	 */
	public boolean isAnyBookEverInstalled() {
		String downloadPath = MHUrlBuilder.downloadedBooksPath();
		File dir  = new File(downloadPath);
		return dir.exists() || bundledBook() != null;
	}
	
	/**
	 * The bit is only ever set, never cleared, so a later logout leaves it in place.
	 */
	public void recheckBSUser() {
		determineIfOfferBSAuthentication();
	}

	private void determineIfOfferBSAuthentication() {
		if( (MHCustomisation.bsAuthenticationOn() != 0) || MHUserAuthentication.isLoggedinToBookStore()) {
			iFlag.setBits(BOOK_STORE_USER);
		}
	}
	
	/**
	 * Non-"com.pritenia.books." zip assets are scanned: a folder whose first entry is Info.plist
	 * defines the fixed book list entry, any other becomes the packed book id. A later match
	 * overwrites an earlier one.
	 */
	private String findFixedBookInAssets(Vector<String> assets) {
		// Must run only while no fixed entry exists, which the constructor ensures by calling it
		// once.
		Assert.assertTrue("iFixedAssetBook must be nil in findFixedBookInAssets", iFixedAssetBook == null);
		MHSystem.MHResources res = MHSystem.MHResources.get();

		String packedBook = null;

		for(String assetName : assets) {
			if(!assetName.startsWith("com.pritenia.books.")) {
				// Only non-empty asset folders count, and names[0] decides their kind, so the
				// order of the asset listing matters.
				String[] names = MHSystem.MHResources.assetsExistOnPath(assetName);
				if(names != null && names.length > 0) {
					String firstFile = names[0];

					if(firstFile.equals(infoPlist)) {
						InputStream in = null;

						try {
							in = MHSystem.MHResources.openInputStream(String.format(Locale.UK, "%s/%s", assetName, firstFile));
							Map<Object,Object> map = MHXml.plist2Map(in);

							if(map != null) {
								// An entry without a book id is dropped and the scan goes on; a
								// read or parse exception is ignored and leaves any entry set
								// earlier.
								iFixedAssetBook = new BookListEntry(null, map);
								if(iFixedAssetBook.bookID() == null) {
									iFixedAssetBook = null;
									continue;
								}
							}
						} catch (Exception e) {
						} finally {
							MHUtils.closeNignoreException(in);
						}
					}
					else {
						// Cuts at the first ".zip"; for example, "pdr_abc.zip" gives "pdr_abc".
						packedBook = assetName.substring(0, assetName.indexOf(".zip"));
					}
				}
			}
		}

		// With a fixed list, the packed id falls back to the fixed book's own short id, and string
		// slot 49 gets the empty-store message.
		if(iFixedAssetBook != null) {
			iFixedAssetBook.isInFixedListInAssets4Free();
			res.setObject(res.getString(MHSystem.MHResources.FIXED_BOOK_INASSETS_STORE_EMPTY_MSG), 49);
			if(packedBook == null)  {
				packedBook = iFixedAssetBook.shortBookId();
			}
		}
		return packedBook;
	}
	
	/**
	 * The constructor stores itself in iLocalBooks, so a second create without destroy in between
	 * fails the assertion.
	 */
	public  static void create(String aCurrentBookID) {
		new LocalBooks(aCurrentBookID);
	}
	/**
	 * Only drops the reference. Existing BookListEntry objects that read iLocalBooks afterwards
	 * get null.
	 */
	public static void destroy() {
		iLocalBooks = null;
	}
	
	/**
	 * Compares by short id.
	 */
	public  boolean isCurrentBook(MHMetadata.BookListEntry aBookEntry) {
		return iUrlBuilder.isCurrentBookID(aBookEntry.shortBookId()); 
	}

	private LocalBooks(String aCurrentBookId) {
		Assert.assertTrue("LocalBooks double creation", iLocalBooks == null);

        iLocalBooks = this;

		MHSystem.MHResources res = MHSystem.MHResources.get();

		// With no id given, the book comes from zip assets. Finding an Info.plist folder selects
		// fixed-list mode; otherwise the first zip becomes the single bundled book.
		if(aCurrentBookId == null) {
			Vector<String> assets = MHSystem.MHResources.getAssetsWithExtensionOnPath(".zip","");

			if(assets != null)
			{
				// also checking for info.plist in the assets
				aCurrentBookId = findFixedBookInAssets(assets);

				// Example: a packed id "pdrfree_x" sets the fixed-list bit and RUNNING_PDRFREE,
				// while "pdr_x" sets the fixed-list bit and records the book as bought. Any other
				// prefix sets only the fixed-list bit.
				if(aCurrentBookId != null && iFixedAssetBook != null) {
					boolean bPDRFree = aCurrentBookId.startsWith("pdrfree_");
					if(bPDRFree || aCurrentBookId.startsWith("pdr_")) {
						iFlag.setBits(RUNNING_MULTIBOOK_WITH_FIXED_BOOKS_LIST_IN_ASSETS);

						if(bPDRFree) {
							iFlag.setBits(RUNNING_PDRFREE);
						}
						else {
							MHStoreController.storeBoughtBookID(aCurrentBookId);
						}


						String bookName = iFixedAssetBook.nameShort;
						if(bookName != null) {
							// The login view title slot gets the fixed book's short name, and
							// slots 47 to 49 get fixed texts.
							res.setObject(bookName, MHLoginView.kTitleSlot);
						}
						res.setObject("Please tap Store button to download mobilePDR content", 47);
						res.setObject("", 48);
						res.setObject("", 49);
					}
					else {
						iFlag.setBits(RUNNING_MULTIBOOK_WITH_FIXED_BOOKS_LIST_IN_ASSETS);
					}
					// When the packed zip is a different book from the fixed-list book, it becomes
					// the bundled book and is unpacked from assets later.
					if(!aCurrentBookId.equals(iFixedAssetBook.bookID())) {
						iBundledBook = new BookListEntry(MHUrlBuilder.getLongBookId(aCurrentBookId));
						iFlag.setBits(UNPACK_FROM_ASSETS);
					}

					if(singleBookOnly() || !iFlag.checkBits(RUNNING_MULTIBOOK_WITH_FIXED_BOOKS_LIST_IN_ASSETS)) {
						MHCustomisation.storeConfigFlagsClearBits(0x00000004);
					}
				} else {
					// This branch also runs when a packed zip was found without any Info.plist.
					// The id is then replaced by the first zip asset, for example "atlas.zip"
					// gives "atlas", which is recorded as the book in resources and as bought.
					aCurrentBookId = assets.get(0);
					aCurrentBookId = aCurrentBookId.substring(0, aCurrentBookId.indexOf(".zip"));
					iUrlBuilder.isBookInResourcesID = aCurrentBookId;

					iFlag.setBits(SINGLE_BOOK_ONLY);
                    MHStoreController.storeBoughtBookID(aCurrentBookId);
				}
			}
		}
		else {
			// An explicit id always means single-book mode.
			iFlag.setBits(SINGLE_BOOK_ONLY);
		}

		// Example: with no id and no zip assets, neither single nor fixed-list bits are set, so
		// the app runs as RUNNING_MULTIBOOK.
		if(singleBookOnly() || iFlag.checkBits(RUNNING_MULTIBOOK_WITH_FIXED_BOOKS_LIST_IN_ASSETS)) {
			MHCustomisation.clearCommunityServer();
		}
		else {
			iFlag.setBits(RUNNING_MULTIBOOK);
		}
		
		// In multibook mode this can store null; unpackBundledBookMaterialIfExists later loads the
		// saved id.
		iUrlBuilder.setCurrentBookID(aCurrentBookId);

		String[] tools = MHSystem.MHResources.assetsExistOnPath("tools");

		if(tools == null || tools.length == 0) {
			MHCustomisation.setDisableBuiltInTools();
		}

		determineIfOfferBSAuthentication();
	}
	
	public static boolean bookExists(String aBookId) {
		String bookZip = MHUrlBuilder.getBookFullFileName(aBookId);
		File f = new File(bookZip);
		return f.exists();
	}


	/**
	 * A null id gives false; otherwise the result is whether the book's tools folder exists.
	 */
	public static boolean bookHasTools(String aBookId) {
		boolean hasTools = false;
        if(aBookId != null) {
            String toolsPath = MHUrlBuilder.getBookToolsPath(aBookId);
		    hasTools = MHSystem.MHFile.exists(toolsPath);
        }
		return hasTools;
	}

	/**
	 * True if the folder already exists or mkdirs created it along with any missing parents.
	 */
	public static boolean createDownloadDir() {
		String downloadDir = MHUrlBuilder.downloadedBooksPath();
		File dDir  = new File(downloadDir);

		return dDir.exists() || dDir.mkdirs();
	}
	/**
	 * Removes every persistent store file named after the book's scope id ("<scope id>.<ext>").
	 */
	void removePersistentStorageFor(String aBookId) {
		String scopeId = scopeIdFor(aBookId);
		if(scopeId != null) {
			String dir = MHUrlBuilder.getPersistentStoreDirPath();

			File f = new File(dir);

			if(f.exists()) {
				for(File n : f.listFiles()) {
					String name =  n.getName();
					// The trailing dot keeps scope "abc" from matching the files of a book scoped
					// "abcd".
					if(name.startsWith(scopeId + ".")) {
						n.delete();
					}
				}
			}
		}
	}
	
	/**
	 * Deletes only the unpacked folder; removeBookZipFor deletes the zip.
	 */
	static boolean removeUnpackedDataFor(String aBookId) {
		String bookFolder = MHUrlBuilder.getFolderPathFor(aBookId);
		File f = new File(bookFolder);
		
		return MHSystem.deleteDirectory(f);
		
	}
	
	public static boolean removeBookZipFor(String aBookId) {
		String bookZip = MHUrlBuilder.getBookFullFileName(aBookId);
		File f = new MHSystem.MHFile(bookZip);
		return f.delete();
	}

	/**
	 * Downloads, update workers, the open archive and the search database are stopped or closed
	 * before any file is deleted, so nothing still holds or writes the files. The result covers
	 * only the zip and the unpacked folder; the persistent store, key, annotation index and
	 * uninstall event are handled either way.
	 */
	public boolean removeBook(String aBookId) {
		String bID = MHUrlBuilder.getLongBookId(aBookId);

		VideosDownloadWorker.stopDownloading(bID);
        PagesDownloadWorker.stopDownloading(bID);
		FtsDbDownloadWorker.stopDownloading(bID);

		BooksUpdate.abortWorkerFor(bID, true);

        MHArchive.closeArchiveForBookId(aBookId);
        BooksSql.destroyFor(aBookId);

		boolean removed = removeBookZipFor(aBookId);
		// The &= still runs the folder removal after a failed zip delete, but the result stays
		// false.
		removed &= removeUnpackedDataFor(aBookId);
          

        removePersistentStorageFor(aBookId);
		KeyChain.removeKeyFor(null, aBookId);
		AnnotationsThread.deleteIndexForBookId(bID);

        String shortId = MHUrlBuilder.shortBookIDFor(aBookId);
        MHEventLog.logFr(new MHEventLog.MHBookUninstallFrEvent(shortId));

		if(iBooksEntryIntf != null) {
			// Notifies the entry listener on the main thread with the id as it was passed in.
			MHSystem.MHThread.performSelectorOnMainThread(iBooksEntryIntf, "mhBookEntry_removedBookId", aBookId, String.class, false);
		
		}
		
		return removed;
	}
	
	public static boolean  removePartialDownloadFor(String aBookId) {
		String bookZip = MHUrlBuilder.getPartiallyDownloadedBookFullFileName(aBookId);
		File f = new MHSystem.MHFile(bookZip);
		return f.delete();
	}

	/**
	 * A null id removes every zip. Otherwise every zip except that book's file is removed; for
	 * example, with id X only X's zip stays, and each other book goes through removeBook and
	 * removePartialDownloadFor.
	 */
	public void removeAllDownloadedBooksExcept(String aBookId) {
		String bookFName = MHUrlBuilder.getBookFileName(aBookId);

		File dir = new File(MHUrlBuilder.downloadedBooksPath());

		if(dir.exists()) {
			for(File f : dir.listFiles()) {
				String name =  f.getName();
				if(name.endsWith(".zip") && (aBookId == null || !bookFName.equals(name))) {
					String bookId = MHUrlBuilder.getBookIdFromFileName(name);
					// removes both zip and unpacked data
					removeBook(bookId);
					removePartialDownloadFor(bookId);
				}
			}
		}
	}


	/**
	 * Reads up to the first 10 bytes of index.html. A plain book shows "<html>" within them, and
	 * any other start marks the current book as encrypted on the given builder.
	 */
	private static void checkForEncryption(String aHtml, MHUrlBuilder aUrlBuilder) throws Exception {

		FileInputStream stream =  new FileInputStream(aHtml);
		byte[] buf = new byte[10];

		stream.read(buf);
		stream.close();

		int htmlIndex = new String(buf, "utf-8").indexOf("<html>");

		aUrlBuilder.setCurrentBookEncrypted(htmlIndex < 0);
	}


	/**
	 * Only the app's own builder destroys the shared archive; another builder just loses its
	 * current id. The builder's monitor is held, so this waits for any open running on the same
	 * builder.
	 */
	private void closeCurrentBookIDNclearBookId(MHUrlBuilder aUrlBuilder, boolean aClearBookId) {
		synchronized(aUrlBuilder) {
			if(iUrlBuilder == aUrlBuilder) {
				MHArchive.destroy();
			}
			aUrlBuilder.setCurrentBookID(null);
		}
		
		// When clearing, the saved web-view id and the customisation values are reset as well.
		if(aClearBookId) {
			WebViewMetadata.clearBookId();
			readCstmSchemaFor(null);
		}
	}

	/**
	 * With no book selected there is nothing to wait for, so it only resets the customisation
	 * values; otherwise it blocks until the running unpack signals it is done.
	 */
	private void waitCloseCurrentBuukNclearBookId(MHUrlBuilder aUrlBuilder, boolean aClearBookI) {
		if(noBookSelected()) {
			readCstmSchemaFor(null);
		}
		else {
			try {
				waitDoneUnpacking();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Used for builders other than the app's own; it never clears the saved id.
	 */
	private void closeCurrentBookNclearBookId(MHUrlBuilder aUrlBuilder) {
		waitCloseCurrentBuukNclearBookId(aUrlBuilder,false);
		closeCurrentBookIDNclearBookId(aUrlBuilder, false);
	}

	public void closeCurrentBookNclearBookId(boolean aClearBookId) {
		waitCloseCurrentBuukNclearBookId(iUrlBuilder,aClearBookId);
		closeCurrentBookIDNclearBookId(iUrlBuilder, aClearBookId);
	} 
	
	/**
	 * Returns 0 when the id gives no short id, 1 when the book is already current, and 2 only when
	 * this open was the one that opened the archive; otherwise it returns 0. Closing keeps the
	 * saved id for remote books.
	 */
	public int closeCurrentNOpen(String aBookID) {
		int result = 0; // book not installed
		boolean opened = false;
		String s = MHUrlBuilder.shortBookIDFor(aBookID);
		if(s != null && iUrlBuilder.isCurrentBookID(s) ) {
			result = 1; // already open
		} else if(s != null) {
			
			closeCurrentBookNclearBookId(!MHUrlBuilder.isRemoteBookID(s));
			try {
				opened = open(s, -1, iUrlBuilder, null);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			// Signalled even when open throws, so waitDoneUnpacking callers are not left blocked.
			signalDoneUnpacking();

			if(opened ) {
				result = 2;
			}
		}
		
		return  result;
	}

	/**
	 * Switches only when the launch book's info.plist can be read and the book isn't current. On
	 * success the launch id is consumed and message 105 is sent.
	 */
	public boolean maybeSwitchToLaunchedWithBook()
	{
		boolean switched= false;
		String bookID = launchedWithBookId();

		if(bookID != null) {
			BookListEntry be = new BookListEntry(bookID);
			Map<Object, Object> dict = be.getInfoDictionary();
			if(dict != null) {
				be.setFrom(dict);
				if(!be.isCurrentBook() &&  iLocalBooks.runOpenTask(be, 104, null) ) {
					setLaunchedWithBookId(null);
					MHSystem.UIThreadMessageHandler.sendEmptyMessage(105);
					switched = true;
				}
			}
		}
		return switched;
	}
	
	/**
	 * For example, size "large" copies main-large.css over main-normal.css in the book's unpacked
	 * css folder.
	 */
	public static void applyFontSize(String fontSize, String bookId)
	{
		String cp = String.format(Locale.UK, "%s%s/css/", MHUrlBuilder.getUnpackDirFor(bookId), MHUrlBuilder.getLongBookId(bookId));
		String from = String.format(Locale.UK, "main-%s.css",  fontSize);
		MHSystem.copyFile(cp+from, cp+"main-normal.css");
	}
	
	/**
	 * The whole file is read and its input closed before the output opens, because opening the
	 * output truncates the file. Exceptions are ignored, and the finally block only closes streams
	 * not already closed and set to null.
	 */
	private static void applyPageStyleIn(String fName, String from, String to) {
		FileInputStream in = null;
		FileOutputStream out = null;
		String s;
		try {
			in = new FileInputStream(fName);
			s = MHUtils.MHStream.stringFrom(in);
			MHUtils.closeNignoreException(in);
			in = null;
			s = s.replaceAll(from, to);
			out = new FileOutputStream(fName);
			MHUtils.MHStream.appendStringTo(s, out);
			
			MHUtils.closeNignoreException(out);
			out = null;
		} catch (Exception e) {
		} finally {
			MHUtils.closeNignoreException(in);
			MHUtils.closeNignoreException(out);
		}
	}	
	
	/**
	 * Swaps "X-style" tokens in three files. Example: "normal" with book.css present replaces
	 * "normal-style" with "iphone-style". Without book.css the style is inverted first, so
	 * "normal" becomes "iphone" and "iphone-style" is replaced with "normal-style".
	 */
	public static void applyPogeStyle(String pageStyle, String bookId)
	{
		String cssDir = MHUrlBuilder.getFolderPathFor(bookId);
		cssDir = cssDir+"css/";

        if(!MHSystem.MHFile.exists(cssDir+iBookCSSFile))
        {
            if(pageStyle.equals("normal")) {
                pageStyle = "iphone";
            }
            else {
                pageStyle = "normal";
            }
        }
		String replacement = String.format(Locale.UK,"%s-style", pageStyle.equals("normal") ? "iphone" : "normal");
		String toReplace = String.format(Locale.UK,"%s-style", pageStyle);
		
		String cp = String.format(Locale.UK, "%s%s/", MHUrlBuilder.getUnpackDirFor(bookId), MHUrlBuilder.getLongBookId(bookId));
		String fName = cp+"css/iphone.css";
		applyPageStyleIn(fName, toReplace,replacement);
		applyPageStyleIn(cp+"css/"+iBookCSSFile, toReplace,replacement);
		applyPageStyleIn(cp+"script/scripts.js", toReplace,replacement);
	}
	
	/**
	 * Runs only while Minimal.css is missing from the book's css folder. That file is copied last,
	 * so the patch runs once per book, and a failure before the copy means the next open tries
	 * again.
	 */
	private static void checkCSSPatchFor( String aBookID) throws Exception {
		
		String cssDir = MHUrlBuilder.getFolderPathFor(aBookID);
		cssDir = cssDir+"css/";
		
		File req = new File(cssDir+iRequiredCSS);
		String s;
		if(!req.exists())
		{
			FileInputStream in = null;
			try {
				in = new FileInputStream(cssDir+iBookCSSFile);
				s = MHUtils.MHStream.stringFrom(in);
				in.close();
				// The import is skipped if it is already present. Otherwise only the first two
				// parts around the marker are rejoined with the import between them; with no
				// marker the text is written back unchanged.
				if(s.indexOf(iCSSToInclude) < 0)
				{
					Pattern pattern = Pattern.compile(iToReplaceInBookRegex, Pattern.MULTILINE);
					String[] parts = pattern.split(s); 	
					
					if(parts.length > 1)
					{
						s =  parts[0]+iCSSToInclude+parts[1];
					}	
					FileOutputStream out = new FileOutputStream(cssDir+iBookCSSFile);
					MHUtils.MHStream.appendStringTo(s, out);
					out.close();
					
				}
			} catch (Exception e) {
				if(in != null) in.close();
			}
			
			File dir = new  File(cssDir);
			for(File f : dir.listFiles(new MainCSSFilter())) {
				String name =  f.getName();
				FileInputStream input =  new FileInputStream(cssDir+name);
				s = MHUtils.MHStream.stringFrom(input);
				input.close();
				s = s.replaceAll(iFontFamilyToReplaceRegex, iFontFamily);
				FileOutputStream out = new FileOutputStream(cssDir+name);
				MHUtils.MHStream.appendStringTo(s, out);
				out.close();
			}
			
			MHSystem.MHResources.copyFileFromAssetsTo(iRequiredCSSPathInAssets+iRequiredCSS, cssDir );
		}
	}
	
	static final String iRequiredCSSPathInAssets = "fonts/";
	/**
	 * Accepts only file names that fully match iCSSFileFilterRegex.
	 */
	protected static class MainCSSFilter implements FilenameFilter {
		@Override
		public boolean accept(File dir, String filename) {
			return filename.matches(iCSSFileFilterRegex);
		}
		
	}

	
	/**
	 * Copies main-normal.css to main-medium.css only when the medium file is missing, so an
	 * existing medium file is kept.
	 */
	private static void duplicateNormalCSSFor(String aBookID, String aBookDir)
	{
		String cp = String.format(Locale.UK, "%s%s/css/", aBookDir, MHUrlBuilder.getLongBookId(aBookID));
		String cpTo = cp+"main-medium.css";
		
		File f = new File(cpTo);
		if(!f.exists()) {
			MHSystem.copyFile(cp+"main-normal.css", cp+"main-medium.css");
		}
	}

	/**
	 * Loads the saved style and applies the font size before the page style.
	 */
	private static void applyHtmlStyle( String aBookID)
	{
		MHMetadata.HtmlStyle style = new MHMetadata.HtmlStyle();
		
		style.load();
		
		applyFontSize(style.iFontSize, aBookID);
		MHUtils.MHLog.i("styles","applyFontSize "+style.iFontSize);
		applyPogeStyle(style.iPageStyle, aBookID);
		MHUtils.MHLog.i("styles","applyPogeStyle "+style.iPageStyle);
	}

	/**
	 * A null id gives false; otherwise it checks for script/mh.selection.tracker.js in the book
	 * folder.
	 */
	public static boolean hasSelectionTracker(String aBookID)
	{
        boolean has;
        if(aBookID == null) {
            has = false;
        }
        else {
            String tracker = MHUrlBuilder.getFolderPathFor(aBookID) + "script" + File.separator + "mh.selection.tracker.js";
            has = (new File(tracker)).exists();
        }
		return has;
	}

	/**
	 * With runtime-settings bit value 1 clear, the tracker script is copied only when
	 * annotations.js calls onAnnotationClickCallback(, without overwriting an existing copy;
	 * otherwise it is deleted. With the bit set, the whole scripts asset folder and community.js
	 * are copied.
	 */
	private static void copyJsScriptsTo(String aBookID, String  bookDir) throws Exception
	{

		String dir = String.format(Locale.UK, "%s%s/script/", bookDir, MHUrlBuilder.getLongBookId(aBookID));

		if((MHViewActivity.iRuntimeSettings & 1) == 0) {
            boolean bCopy = true;
			String trackerPath = dir + "mh.selection.tracker.js";
			File f = new File(trackerPath);
			String js = MHUtils.MHString.readStringFromFile(dir+"annotations.js");

            if(js == null || js.indexOf("onAnnotationClickCallback(")  == -1) {
                bCopy = false;
            }

            if(bCopy) {
                if(!f.exists()) {
                    MHSystem.MHResources.copyFileFromAssetsTo("scripts/mh.selection.tracker.js", dir);
                }
            }
            else {
                f.delete();
            }
		}
		else {
			MHSystem.MHResources.recursiveCopyDirFromAssetsTo("scripts", dir, null, true);
			MHSystem.MHResources.copyFileFromAssetsTo("community/community.js", dir+"community/");
		}
	}

	/**
	 * A null id resets the schema; otherwise it is read from the book's cstm file.
	 */
	private static void readCstmSchemaFor( String aBookID) {
		if(aBookID == null) {
			MHCustomisation.destroyCstmSchema(cstmSchema, cstmSchema.length);
			
		}
		else {
			MHCustomisation.readCstmSchemeFrom( MHUrlBuilder.getBookCstmPath(aBookID).concat("cstm"), cstmSchema, cstmSchema.length, cstmResourceIds, 0, false);
		}
	}

	/**
	 * duplicateNormalCSSFor must copy main-normal.css to main-medium.css before applyHtmlStyle
	 * overwrites main-normal.css with the chosen size. Reversed, the medium file would hold the
	 * styled copy. Customisation is loaded only for the app's own builder, and iLocalBooks must
	 * exist.
	 */
	static void houseKeepingOnUnpack(String aBookID, String  bookDir, MHUrlBuilder aUrlBuilder) throws Exception
	{
		String indexHtml = MHUrlBuilder.getFolderPathFor(aBookID)+"index.html";
		checkForEncryption(indexHtml, aUrlBuilder);
		checkCSSPatchFor(aBookID);
		duplicateNormalCSSFor(aBookID,bookDir);
		applyHtmlStyle(aBookID);
		copyJsScriptsTo(aBookID, bookDir);
		if(aUrlBuilder == iLocalBooks.urlBuilder()) {
			readCstmSchemaFor(aBookID);
		}
		KeyChain.downloadBookKeyIfNecessary(aBookID);
	}
	
	/**
	 * Serves a single book straight from an asset archive. Creating the unpack folder marks a
	 * first launch, and files are extracted only when index.html is missing or empty, with the
	 * book's html folder path passed as the second argument.
	 */
	private  void copyFromResourcesDontUnpack(String aBookID) throws Exception {
		String bookDir = MHUrlBuilder.getUnpackDirFor(aBookID); 
		File dir = new File(bookDir);
		if(!dir.exists())
		{
			iFlag.setBits(FIRST_LAUNCH);
			
			if  ( !dir.mkdirs() ) {
				throw new IOException("failed to create dir for the book "+aBookID);
			}
			MHSystem.UIThreadMessageHandler.showText(MHSystem.MHResources.TASK_INSTALLING_FIRSTTIME);
		}
		
		String bookAssetRoot = MHUrlBuilder.getBookFileName(aBookID);
		
		String index = MHUrlBuilder.getFolderPathFor(aBookID)+"index.html";
		
		MHArchive.destroy();
		MHArchive.createRes(bookAssetRoot);
		MHArchive.setCurrentArchiveFor(aBookID);

		File indexFile = new File(index);
		if(!indexFile.exists() || indexFile.length() == 0)
		{
			String assetsDir = bookAssetRoot+"/"+MHUrlBuilder.getFolderNameFor(aBookID);
			String dontCopy = assetsDir+"/"+"html";
			MHArchive.iArchive.unzipZipFileTo( MHUrlBuilder.getFolderPathFor(aBookID), dontCopy);
		}
		houseKeepingOnUnpack(aBookID, bookDir, iUrlBuilder);
	}

	public MHMetadata.BookListEntry bundledBook() {
		return iBundledBook;
	}

	/**
	 * Reuses the cached entry when the long id matches, then refreshes it from info.plist; an
	 * unreadable plist passes null to setFrom.
	 */
	private void setBundledBookFrom(String aBookID)  {
		String longBookId = MHUrlBuilder.getLongBookId(aBookID);
		if(iBundledBook == null || !iBundledBook.bookID().equals(longBookId)) {
			iBundledBook = new BookListEntry(longBookId);
		}

		Map<Object,Object> info = iBundledBook.getInfoDictionary();
		iBundledBook.setFrom(info);
	}

	/**
	 * The archive object is created before the zip exists and is opened only after the zip is in
	 * place.
	 */
	private void copyFromResourcesNunpack(String aBookID) throws Exception {
		
		String bookDir = MHUrlBuilder.getUnpackDirFor(aBookID); 

		File dir = new File(bookDir);
		if(!dir.exists())
		{
			if  ( !dir.mkdirs() ) {
				throw new IOException("failed to create dir for the book "+aBookID);
			}
		}
		
		if  ( !createDownloadDir() ) {
			throw new IOException("failed to create local dir for the books zip file");
		}
		
		String bookZip = MHUrlBuilder.getBookFullFileName(aBookID);
		MHArchive.destroy();
		MHArchive arch = MHArchive.createZip(bookZip);
		MHArchive.setCurrentArchiveFor(aBookID);

		File f = new MHSystem.MHFile(bookZip);
		
		try {
			// A first install, meaning no zip, or FORCE_UNPACK copies the split zip from assets
			// and unpacks it. Otherwise housekeeping runs on the existing files, and the
			// start-done message goes out before the archive opens.
			if(!f.exists()  || iFlag.checkBits(FORCE_UNPACK))
			{
				iFlag.setBits(FIRST_LAUNCH);
				f.delete();
				
				MHSystem.UIThreadMessageHandler.showText(MHSystem.MHResources.TASK_INSTALLING_FIRSTTIME);

				String downloadDir = MHUrlBuilder.downloadedBooksPath();
				MHSystem.MHResources.copySplitFileFromAssetsTo(MHUrlBuilder.getBookFileName(aBookID), downloadDir);
				String dontUnpack = MHUrlBuilder.getFolderNameFor(aBookID)+"/"+"html";

				arch.open();

				arch.unzipZipFileTo( bookDir, dontUnpack);
				houseKeepingOnUnpack(aBookID, bookDir, iUrlBuilder);
				setBundledBookFrom(aBookID);
			}else { 
				houseKeepingOnUnpack(aBookID, bookDir, iUrlBuilder);
                setBundledBookFrom(aBookID);
				MHSystem.UIThreadMessageHandler.sendEmptyMessage(startDoneBits());
				iFlag.setBits(SPLASH_START_DONE_SENT);

				arch.open();
			}

			MHArchive.setCurrentArchiveFor(aBookID);
		} catch (Exception e) {
			MHUtils.MHLog.i(this.getClass().getSimpleName(), e.toString());
			arch.close();
			MHSystem.UIThreadMessageHandler.showText(e.getLocalizedMessage());
			f.delete();
			throw(e);
		} catch (OutOfMemoryError oo)	{
			MHUtils.MHLog.i(this.getClass().getSimpleName(), oo.toString());
			arch.close();
			f.delete();
			throw oo;
		}
	}

	/**
	 * iBookTasks allows one task per short id, and a second request for the same book shows a wait
	 * message and returns false. signalDone -1 starts a repair and any other value starts an open.
	 * Before opening a different book, the builder's current book is closed, and DONE_UNPACKING is
	 * cleared so waiters block until OpenTask signals.
	 */
	private boolean runBookTask(MHMetadata.BookListEntry aBookEntry, MHSystem.MHHandler aCallback,
								int signalDone,  MHUrlBuilder aUrlBuilder, Object aData)
	{
		String shortId = aBookEntry.shortBookId();
		boolean started = false;

		synchronized (iBookTasks) {
			if(iBookTasks.get(shortId) == null) {
				iBookTasks.put(shortId, aBookEntry);
				started = true;
			}
		}

		if(started) {
			if(signalDone != -1) {
				boolean bClose = false;
				synchronized (aUrlBuilder) {
					bClose = (aUrlBuilder.currentBookID() != null) && (!aBookEntry.bookID().equals(aUrlBuilder.currentBookID()));
				}

				if(bClose) {
					if(iUrlBuilder == aUrlBuilder) {
						closeCurrentBookNclearBookId(!aBookEntry.isRemoteBook());
					}
					else {
						closeCurrentBookNclearBookId(aUrlBuilder);
					}
				}
				iFlag.clearBits(DONE_UNPACKING);
				new OpenTask(aBookEntry, aCallback, signalDone, aUrlBuilder, aData).start();
			}
			else {
				new RepairTask(aBookEntry, aCallback).start();
			}
		}
        else {
			if(signalDone == -1) {
				shortId = "openning";
			}
			else {
				shortId = "repairing";
			}
            MHSystem.UIThreadMessageHandler.showText(String.format(Locale.UK, "Please wait for the %s of %s to finish", shortId, aBookEntry.nameShortSafe()));
        }

		return started;
	}
	
	/**
	 * -1 selects the repair path in runBookTask. Repairs don't take OPEN_TASK_RUNNING.
	 */
	public void runRepairTask(MHMetadata.BookListEntry aBookEntry, MHSystem.MHHandler aCallback)
	{
		runBookTask(aBookEntry, aCallback, -1, iUrlBuilder, null);
	}
	
	
	/**
	 * OPEN_TASK_RUNNING is claimed under the iFlag monitor, so only one open runs in the whole
	 * app. It is released here if runBookTask refuses, and otherwise by OpenTask when it finishes.
	 */
	private boolean _runOpenTask(MHMetadata.BookListEntry aBookEntry, MHSystem.MHHandler aCallback,  int signalDone,
                                 MHUrlBuilder aUrlBuilder, Object aData)
	{
		boolean claimed = false;
		
        synchronized (iFlag) {
			if(!iFlag.checkBits(OPEN_TASK_RUNNING))	{
				iFlag.setBits(OPEN_TASK_RUNNING);
				claimed = true;
			}
        }
        
        if(claimed) {
        	
        	claimed = runBookTask(aBookEntry, aCallback, signalDone, aUrlBuilder, aData);
        	if(!claimed) {
        		iFlag.clearBits(OPEN_TASK_RUNNING);
        	}
        }
        else {
        	MHSystem.UIThreadMessageHandler.showText(String.format(Locale.UK, "Please wait for the %s to finish openning",  MHUrlBuilder.shortNameForBookID(aUrlBuilder.currentBookID())));
        }
        
        return claimed;
	}

	/**
	 * This overload and the next default to the app's own builder.
	 */
	public boolean runOpenTask(MHMetadata.BookListEntry aBookEntry, int signalDone, Object aData) {
		return _runOpenTask(aBookEntry, null, signalDone, iUrlBuilder, aData);
	}
	
	public boolean runOpenTask(MHMetadata.BookListEntry aBookEntry, MHSystem.MHHandler aCallback, int signalDone, Object aData) {
		return _runOpenTask(aBookEntry, aCallback, signalDone, iUrlBuilder, aData);
	}
	public boolean runOpenTask(MHMetadata.BookListEntry aBookEntry, MHSystem.MHHandler aCallback, int signalDone, MHUrlBuilder aUrlBuilder, Object aData) {
		return _runOpenTask(aBookEntry, aCallback, signalDone, aUrlBuilder, aData);
	}

	/**
	 * The builder's monitor is held for the whole open. A remote book needs no local files and
	 * only sends signalDone, while a local book needs the zip archive's try-lock. signalDone 0
	 * sends nothing. The result is true only when this call found the archive not yet open.
	 */
	private boolean open(String aBookID, int signalDone, MHUrlBuilder aUrlBuilder, Object aData) throws Exception
	{
		boolean opened = false;
		synchronized(aUrlBuilder ) {
			aUrlBuilder.setCurrentBookID(aBookID);
			if(aUrlBuilder.isCurrentBookRemoteBook()) {
                if(signalDone != 0) {
                    MHSystem.UIThreadMessageHandler.sendMessageWithData(signalDone, aData);
                }

				iFlag.setBits(SPLASH_START_DONE_SENT);
				iFlag.setBits(SWITCHED_BOOK);
			}
			else {
				String bookZip = MHUrlBuilder.getBookFullFileName(aBookID);
				String bookDir = MHUrlBuilder.getUnpackDirFor(aBookID);
				MHArchive arch = MHArchive.createZip(bookZip);

				if(arch.tryLock()) {
                    try {
                        String indexHtml = MHUrlBuilder.getFolderPathFor(aBookID)+"index.html";
                        checkForEncryption(indexHtml, aUrlBuilder);

                        checkCSSPatchFor(aBookID);
                        duplicateNormalCSSFor(aBookID, bookDir);
                        applyHtmlStyle(aBookID);

                        // Only the app's own builder changes the shared current archive and
                        // customisation values.
                        if(aUrlBuilder == iUrlBuilder) {
                            MHArchive.setCurrentArchiveFor(aBookID);
                            readCstmSchemaFor(aBookID);
                        }

                        if(signalDone != 0) {
                            MHSystem.UIThreadMessageHandler.sendMessageWithData(signalDone, aData);
                        }
                        iFlag.setBits(SPLASH_START_DONE_SENT);
                        if(!arch.opened()) {
                            opened = true;
                        }
                        arch.open();
                        iFlag.setBits(SWITCHED_BOOK);

                        String shortId = MHUrlBuilder.shortBookIDFor(aBookID);
                        MHEventLog.logFr(new MHEventLog.MHBookAccessFrEvent(shortId));
                    }
                    finally  {
                        arch.unlock();
                    }
				}
				else {
                    aUrlBuilder.setCurrentBookID(null);
					MHSystem.UIThreadMessageHandler.showText(String.format(Locale.UK, "The book %s is in use. Please wait for the other task to finish",  MHUrlBuilder.shortNameForBookID(aBookID)));
				}
			}
		}
		return opened;
	}


	/**
	 * Extracts a downloaded zip into the unpack folder, with the html folder path passed as the
	 * second argument, while holding the book's search-database lock. The lock is released on both
	 * the success and the failure path.
	 */
	void install(String aBookID) throws Exception {
		File f;
		String bookDir = MHUrlBuilder.getUnpackDirFor(aBookID); 
		File dir = new File(bookDir);
		if(!dir.exists())
		{
			if  ( !dir.mkdirs() ) {
				throw new IOException("failed to create dir for the book "+aBookID);
			}
		}
		String bookZip = MHUrlBuilder.getBookFullFileName(aBookID);
		MHArchive arch =MHZipArchive.addZip(bookZip);
		
		f = new File(bookZip);
		
		if(!f.exists()) {
			throw new IOException(String.format(Locale.UK, "zip file for the book %s no found",  aBookID));
		}
		
		String dontUnpack = MHUrlBuilder.getLongBookId(aBookID)+"/"+"html";

		// Closing before opening makes the archive reopen the zip that is now on disk.
		arch.close();
		arch.open();
		
		MHSearchDbIntf sql = BooksSql.getOrCreateSqlFor(aBookID, false);
		sql.lock();
		try {
			arch.unzipZipFileTo(bookDir, dontUnpack);
			
			copyJsScriptsTo(aBookID, bookDir);
            String shortId = MHUrlBuilder.shortBookIDFor(aBookID);
            MHEventLog.logFr(new MHEventLog.MHBookInstallFrEvent(shortId));
		} catch (Exception e) {
			e.printStackTrace();
			sql.unlock();
			throw e;
		}
		sql.unlock();
	}

	/**
	 * Multibook or fixed-list without an assets zip: the selected book, if any, is opened inline
	 * while holding OPEN_TASK_RUNNING. DONE_UNPACKING is signalled on success and on failure.
	 * Otherwise the single or bundled book is served from assets or copied and unpacked.
	 */
	private void unpackBookMaterialIfAvailable() throws Exception {
		if(!singleBookOnly() && !iFlag.checkBits(UNPACK_FROM_ASSETS)) {

			if(!noBookSelected()) {
				iFlag.setBits(OPEN_TASK_RUNNING);

				try {
					iFlag.clearBits(DONE_UNPACKING);
					open(iUrlBuilder.currentBookID(), startDoneBits(), iUrlBuilder, null);
					signalDoneUnpacking();
				} catch (Exception e) {
					signalDoneUnpacking();
					iFlag.clearBits(OPEN_TASK_RUNNING);
					throw e;
				}

				iFlag.clearBits(OPEN_TASK_RUNNING);
			}
		}
		else if(iFlag.checkBits(SINGLE_BOOK_ONLY_UNPACKED)) {
			copyFromResourcesDontUnpack(iUrlBuilder.currentBookID());
		}
		else {
			copyFromResourcesNunpack(iUrlBuilder.currentBookID());
		}
	}
	/**
	 * The free variant keeps only the current book's zip. If that zip is missing too, no book
	 * stays selected and the saved id is cleared.
	 */
	private void checkCurrentBookVersionPDRFree() {
		Assert.assertTrue(iUrlBuilder.anyBookSelected());
		removeAllDownloadedBooksExcept(iUrlBuilder.currentBookID());
		if(!bookExists(iUrlBuilder.currentBookID())) {
			iUrlBuilder.setCurrentBookID(null);
			WebViewMetadata.clearBookId();
		}
	}

	/**
	 * Order: first choose the current book, by pruning in the free variant or by loading the saved
	 * id, then do the optional cleanup, then unpack.
	 */
	void unpackBundledBookMaterialIfExists() throws Exception {

		if(iFlag.checkBits(RUNNING_PDRFREE)) {
			checkCurrentBookVersionPDRFree();
		}
		else if(noBookSelected()) {
			iUrlBuilder.setCurrentBookID(WebViewMetadata.loadBookId());
		}
		
		if(iFlag.checkBits(CLEAN_ALL)) 	{
			removeAllDownloadedBooksExcept(null);
		}
		
		unpackBookMaterialIfAvailable();
		
		if(singleBookOnly()) {
			iFlag.checkBits(CLEAN_ALL);
		}
	}

	/**
	 * Example: an age difference of 700000 against the 604800 limit deletes the file and returns
	 * null. A missing or unreadable file also gives null.
	 */
	public static byte[] getBookImageFromCache(String aBookId)
	{
		byte[] img = null;
		
		String fName = MHUrlBuilder.booksCachePath()+aBookId+BOOK_IMAGE_CACHEEXT;
		
		MHSystem.MHFile f = new MHSystem.MHFile(fName);
		
        long ct =  MHUtils.MHDate.timeIntervalSince1970();
        long modified = f.lastModified();

        if(ct - modified < IMAGE_CACHE_EXPIRE_IN)
        {
        	FileInputStream in = null;
        	try {
        		in = new FileInputStream(fName);
        		img = MHUtils.MHStream.readToByteArray(in);
			} catch (Exception e) {
				// not found is OK
			} finally {
				MHUtils.closeNignoreException(in);
			}
        }
        else {
        	f.delete();
        }
        
		return img;
	}
	
    /**
     * The prefix ends in "&" so that getImageUrl can append bookID=<id>.
     */
    private static String BOOK_ICON_URL() {
    	return MHConstants.BOOK_SERVER_URL +String.format("/books/icon?domain=%s&deviceTID=%s&deviceID=%s&", MHCustomisation.bsDomain(), "Android", MHSystem.deviceUUID());
	}

	/**
	 * Each registration binds a worker to a task id on the service binder;
	 * deregisterBookListWorker removes the book-list one.
	 */
	public void registerBookListWorkerWith(MHServiceBinder aBinder, MHSystem.MHHandler aCallback) {
		aBinder.setRunIntf(MHSystem.MHResources.TASK_BOOKS_LIST, new LocalBooksWorkers.BooksList(aCallback));
	}

	public void deregisterBookListWorker(MHServiceBinder aBinder) {
		aBinder.removeRunIntf(MHSystem.MHResources.TASK_BOOKS_LIST);
	}

	public void registerUnpackWorkerWith(MHServiceBinder aBinder) {
		aBinder.setRunIntf(MHSystem.MHResources.TASK_UNPACK, new LocalBooksWorkers.BundleUnpack(null, 0));
	}

	public void registerAnnotationsWorkerWith(MHServiceBinder aBinder) {
		aBinder.setRunIntf(MHSystem.MHResources.TASK_ANNOTATIONS_THREAD, new AnnotationsThread(null, 0));
	}

	public void registerSubscriptionExpieryCheckWorkerWith(MHServiceBinder aBinder, MHSystem.MHHandler aCallback, int aSignal) {
		aBinder.setRunIntf(MHSystem.MHResources.TASK_SUBSCRIPTION_EXPIERY_CHECK,
				new LocalBooksWorkers.EntitlementsExpieryCheck(aCallback, aSignal));
	}

	public void registerAppUnlockWorker(MHServiceBinder aBinder) {
		aBinder.setRunIntf(MHSystem.MHResources.TASK_APP_UNLOCK_NEEDED,
				new AppUnlockWorker(null, MHSystem.MHResources.TASK_APP_UNLOCK_NEEDED));
	}
    
	/**
	 * Answers disk, purchase and subscription questions, mostly through the LocalBooks singleton.
	 */
	static public class BookListEntry extends MHMetadata.BookListEntry
	{
		public BookListEntry(){}
		public BookListEntry(String aLongBookID) {
			super(aLongBookID);
		}
		public BookListEntry(String aLongBookID, Map<Object, Object> aBookMap) {
			super(aLongBookID, aBookMap);
		}

		public static String getInfoFullFilename(String aBookId) {
			return MHUrlBuilder.getFolderPathFor(aBookId)+"info.plist";
		}


		/**
		 * An entry for the fixed-list book takes over its configuration flags, including the paid
		 * bit. iLocalBooks must already exist here.
		 */
		@Override
		protected void _init() {
			LocalBooks lb = iLocalBooks;
			if((bookID() != null) && (lb.fixedAssetBook() != null) && lb.fixedAssetBook().bookID().equals(bookID())) {
				configurationFlags = lb.fixedAssetBook().configurationFlags;
			}
		}


		public static String getImageUrl(String aBookId) {
			String imageUrl = String.format("%s%s=%s", BOOK_ICON_URL(), "bookID", aBookId);
			return imageUrl;
		}

		/**
		 * Any read or parse failure gives null, which callers such as
		 * maybeSwitchToLaunchedWithBook treat as not installed.
		 */
		@Override
		public Map<Object,Object> getInfoDictionary() {
			String fn = getInfoFullFilename(shortBookId());
			Map<Object,Object> map = null;
			try {
				map = MHXml.plist2MapFromFile(fn);
			} catch (Exception e) {
			} 
			return map;
		}

		@Override
	    public boolean hasAnyVideo2Download() {
	    	// 0x80000: videos2Download already ran, 0x40000: its cached result
	    	if((iFlags & 0x80000) != 0) {
	    		return (iFlags & 0x40000) != 0;
	    	}
	    	else {
	    		// Before videos2Download has run, the answer comes from the base class.
	    		boolean bRes = super.hasAnyVideo2Download();
	    		return bRes;
	    	}
	    }

	    /**
	     * Without a stored key the list cannot be decrypted: it returns null and records that
	     * there is nothing to download. Otherwise the list is filtered and its remaining size sets
	     * the cached bit.
	     */
	    @Override
	    public Vector<MHMetadata.MHFileDownloadInfo> videos2Download() {
			String shortBookId = shortBookId();
			String key = KeyChain.getStoredKeyForAsString(shortBookId, shortBookId);

			Vector<MHMetadata.MHFileDownloadInfo>	arr = null;
			
			if(key != null) {
				arr = super.videosInfoDecryptWith(key, null);
			}
			
	    	int cnt = 0;
	    	
	    	if(arr != null) {
	    		filterVideos2DownloadFrom(arr,  null);
	    		cnt = arr.size();
	    	}
	    	
	    	if(cnt > 0) {
	    		iFlags |= 0x40000;
	    	}
	    	else {
		    	iFlags &= ~0x40000;
		    }
	    	iFlags |= 0x80000;
	    	
	    	return arr;
	    }

	    /**
	     * The size comes from the download worker, which decides what is still missing.
	     */
	    @Override
	    public long videosSize2Download() {
	    		return VideosDownloadWorker.size2DownloadForBook(this);
	    }

		/**
		 * True only when the book has a search database that isn't on disk yet.
		 */
		@Override
		public boolean hasFtsSearchDb2Download() {
			return hasFtsSearchDb() && !BooksSql.ftsDbExistsFor(bookID());
		}
		
		/**
		 * On the test platform one fixed book id always reports a search database.
		 */
		@Override
		public boolean hasFtsSearchDb() {
			return MHConstants.isTestPlatform() && bookID().equals("com.pritenia.books.bnf_revision_0_0") ? true : super.hasFtsSearchDb();
		}

		@Override
	    public boolean newRevisionAvaiable()
	    {
	    	// Copies the revision state (0x400) from the entry BooksUpdate holds; the other bits stay.
	    	MHMetadata.BookListEntry be = BooksUpdate.retainUpdatedBookEntryFor(bookID());

			if(be != null && be != this) {
				iFlags &= ~0x400;
				iFlags |= be.iFlags & 0x400;
				iNewBookID = be.iNewBookID;
			}
	    	return (iFlags & 0x400) != 0;
	    }

		/**
		 * Local existence means the book's zip file exists.
		 */
		@Override
		public boolean existsLocally() {
			return bookExists(shortBookId());
		}

		@Override
		public boolean isCurrentBook() {
			return LocalBooks.iLocalBooks.isCurrentBook(this);
		}

		/**
		 * Free when it is the single book in resources, or when it is in the fixed list and the
		 * fixed book's paid bit is clear.
		 */
		@Override
	    public boolean isInFixedListInAssets4Free() {
			String bookInResourcesId = iLocalBooks.iUrlBuilder.isBookInResourcesID;
	    	return (bookInResourcesId != null && bookInResourcesId.equals(shortBookId())) || (isInFixedListInAssets() && !iLocalBooks.bookInFixedListInAssetsNeeds2bePaid4());
	    }

	    @Override
	    public boolean isInFixedListInAssets() {
	    	return iLocalBooks.isBookInFixedListInAssets(bookID());
		}

		/**
		 * Billing type 2 allows in-app purchase for every entry.
		 */
		@Override
	    public boolean allowIAP() {
	    	return MHStoreController.get().billingType() == 2 || super.allowIAP();
	    }

	    /**
	     * Returns DRC_ICON for remote books and for the references avatar book, and 0 for other
	     * local books.
	     */
	    @Override
	    public int getBuiltInIconName() {

	    	return !isRemoteBook () && !bookID().equals(REFERENCES_AVATAR_BOOKID) ? 0 : MHWidget.DRC_ICON;
	    }

	    /**
	     * Free fixed books count as subscribed; otherwise the decision needs stored credentials in
	     * map form, and anything else counts as not subscribed.
	     */
	    @Override
	    public boolean isSubscribedFor() {
	    	Object credentials;
	    	boolean subscribed;
	    	if(isInFixedListInAssets4Free())
	    	{
	    		subscribed = true;
	    	}
	    	else {
		    	credentials = MHUserAuthentication.booksObjectFromPersistentCredentials();
		    	if((credentials != null) && Map.class.isInstance(credentials)) {
		    		@SuppressWarnings("unchecked")
		    		Map<Object, Object> map = (Map<Object, Object>)credentials;
		    		subscribed = super.isSubscribedForIn(map);
		    	}
		    	else {
		    		subscribed = false;
		    	}
	    	}
	    	return subscribed;
	    }
	    
	    /**
	     * 0x7fffffff means the days are not known yet, so authentication completes the entry
	     * first. null means active (flag 0x10000 or days >= 0); the entry itself means expired.
	     * Example: days -3 without 0x10000 returns this.
	     */
	    @Override
	    public MHMetadata.BookListEntry hasSubscriptionExpired() {
	    	BookListEntry entry;

	    	if(daysToExpire != 0x7fffffffL) {
				if((iFlags & 0x10000) != 0 || daysToExpire >= 0) {
					entry = null;
				} else  {
					entry = this;
				}
	    	}
	    	else {
                MHUserAuthentication.completeForBook(this, null);

	    		if((iFlags & 0x10000) != 0 || daysToExpire >= 0) {
	    			entry = null;
	    		} else {
	    			entry = this;
	    		}
	    	}

	    	return entry;
	    }

		/**
		 * Reference books are always free.
		 */
		@Override
	    public boolean isFreeBookID() {
			return isReference() || super.isFreeBookID();
	    }

		/**
		 * Bought if it is a user book, free, a fixed item, recorded as bought, or equal to the
		 * bundled book.
		 */
		@Override
		public boolean isAlreadyBought() {
			MHMetadata.BookListEntry bundled = LocalBooks.iLocalBooks.bundledBook();

			return  isUserBook() || isFreeBookID() || isFixedItem() || MHStoreController.alreadyBoughtBookID(bookID()) || (bundled != null && equals(bundled)) ;
		}
		
		@Override
		public boolean isSubscriptionInstalled() {
			
			return BooksManagement.isSubscriptionInstalled(this);  
		}

		@Override
		public boolean useCurrentStore() {
			return super.useCurrentStore() || LocalBooks.iLocalBooks.isMultiBook();
		}
		/**
		 * Precedence: a local file gives Update or Reinstall, a partial download Resume, then
		 * subscription state, Free, Bought or Expired, and finally the store price. Example: flag
		 * 0x10000 with 1 day, subscribed, a subscription, not local, gives "1 day left". That text
		 * survives because the Install check runs only on null.
		 */
		static public void setLocalisedPriceOf(MHMetadata.BookListEntry be,  boolean bSubscribedFor, boolean bSubscription,
											   boolean bAlreadyBought, MHMetadata.BookListEntry bexp,
											   String aBuyText)
		{
			String priceText = null;

			long daysLeft = be.daysToExpire;

			if((be.iFlags & 0x10000) != 0 ) {
				priceText = String.format(Locale.UK,"%d %s left", daysLeft, daysLeft > 1L ? "days" : "day");
			}
			if(bexp == null &&  be.existsLocally()) {
				if(be.newRevisionAvaiable()) {
					priceText = "Update";
				}
				else {
					priceText = "Reinstall";
				}
			}
			else if(bexp == null && be.partiallyDownloaded()) {
				priceText = "Resume";
			}
			else if(bSubscribedFor) {
				if(bexp != null) {
					priceText = "Expired";
				}
				else {
					if(bSubscription) {
						if(priceText == null) {
							if(BooksManagement.isSubscriptionInstalled(be)) {
								priceText = null;
							}
							else {
								priceText = "Install";
							}
						}
					}
					else {
						priceText = "Download";
					}
				}
			}
			else if(be.isFree()) {
				priceText = "Free";
			}
			else if(bAlreadyBought) {
				if(bexp != null) {
					if(priceText == null) {
						priceText = "Expired";
					}
				}
				else {
					priceText = "Bought";
				}
			}
			else {
				priceText = aBuyText;
			}

			be.iLocalisedPrice = priceText;
		}

		/**
		 * Works out the purchase state first, then delegates to setLocalisedPriceOf.
		 */
		@Override
		public void setLocalisedPrice(String aPrice) {
			boolean bSubscription = isSubscription();
			boolean bSubscribedFor = isSubscribedFor();
			boolean bAlreadyBought = isAlreadyBought();
			setLocalisedPriceOf(this, bSubscribedFor,
					bSubscription, bAlreadyBought, hasSubscriptionExpired(), aPrice);
		}

		/**
		 * Subscriptions are not removed here. After deleting, installed entitlements are checked
		 * again.
		 */
		@Override
		public void remove() {
			if(!isSubscription()) {
				LocalBooks.iLocalBooks.removeBook(shortBookId()); //removes unpackedData and zip
				removePartialDownloadFor(shortBookId());

				new BooksManagement().checkInstalledEntitlements();
			}
		}

	}

	/**
	 * Short ids of books with an open or repair thread running. The map is guarded by its own
	 * monitor, and each task removes its id in a finally block.
	 */
	HashMap<String, MHMetadata.BookListEntry> iBookTasks = new HashMap<String, MHMetadata.BookListEntry>();
	
	/**
	 * With a callback, open sends nothing and the callback receives signalDone afterwards; without
	 * one, open sends it to the UI handler.
	 */
	class OpenTask extends Thread {
		MHMetadata.BookListEntry  iBookEntry;
		int iSignalDone;
		Object iData;
		MHSystem.MHHandler iCallback;
		MHUrlBuilder iOpenUrlBuilder;
		
		OpenTask(MHMetadata.BookListEntry aBookEntry, MHSystem.MHHandler aCallback, int aSignalDone, MHUrlBuilder aUrlBuilder, Object aData) {
			iBookEntry = aBookEntry;
			iSignalDone = aSignalDone;
			iData = aData;
			iCallback = aCallback;
			iOpenUrlBuilder = aUrlBuilder;
		}
		
		@Override
		public void run() {
			try {
				boolean showBubble = open(iBookEntry.shortBookId(), iCallback != null ? 0 : iSignalDone, iOpenUrlBuilder, iData);
				LocalBooks.this.signalDoneUnpacking();
				if(showBubble && !iBookEntry.isRemoteBook()) {
					MHSystem.UIThreadMessageHandler.showText(MHSystem.MHResources.TASK_UNPACK_FINISHED);
				}
			} catch (Exception e) {
                // On failure the builder's id is cleared, and the saved id is kept for remote
                // books.
                closeCurrentBookIDNclearBookId(iOpenUrlBuilder, !iBookEntry.isRemoteBook() );
				LocalBooks.this.signalDoneUnpacking();
				MHSystem.UIThreadMessageHandler.showText("Open Error :"+e.getClass().getSimpleName()+":"+e.getLocalizedMessage());
			}
			finally {
				// Released in finally, so later opens of any book can start even after an error.
				LocalBooks.this.iFlag.clearBits(OPEN_TASK_RUNNING);
				synchronized(iBookTasks) {
					iBookTasks.remove(iBookEntry.shortBookId());
				}
			}

			if(iCallback != null) {
				MHSystem.MHMessage msg = iCallback.obtainMHMessage(iSignalDone, iData, 0);
				iCallback.sendMHMessage(msg);
			}
		}
		
	}
	class RepairTask extends  Thread {
		MHMetadata.BookListEntry iBookEntry;
		MHSystem.MHHandler iCallback;
		
		RepairTask(MHMetadata.BookListEntry aBookEntry, MHSystem.MHHandler aCallback) {
			iBookEntry = aBookEntry;
			iCallback = aCallback;
		}
		
		/**
		 * Aborts updates, deletes the unpacked files and reinstalls from the zip. On failure the
		 * book list task is restarted; on success the entry is reloaded, and the callback gets
		 * REDRAW_BOOK_LIST and message 111 is sent.
		 */
		@Override
		public void run() {
			// 0x20: repair in progress
			iBookEntry.iFlags |= 0x20;
			boolean bRemoved = false;

			BooksUpdate.abortWorkerFor(iBookEntry.bookID(), true);
			String bookId = iBookEntry.shortBookId();
			try {
				removeUnpackedDataFor(bookId);
				install(bookId);
				MHSystem.UIThreadMessageHandler.showText(String.format(Locale.UK, "Repair of %s %s", iBookEntry.nameShortSafe(),
                        iBookEntry.isInstalled() ? "finished successfully" : "failed. Please re-download the book from Store."));
			} catch (Exception e) {
				bRemoved = true;

                MHSystem.UIThreadMessageHandler.showText("Repair Error :"+e.getLocalizedMessage());
                iBookEntry.setFileLengthNProgress();
			}	finally {
				iBookEntry.iFlags &= ~0x20;
				if(bRemoved)  {
					MHBackgroundService.MHLauncher.startTask(MHSystem.MHResources.TASK_BOOKS_LIST);
				}
				else  {
					iBookEntry.setFrom(iBookEntry.getInfoDictionary());
					iBookEntry.setFileLengthNProgress();
					if(iCallback != null) {
						MHSystem.MHMessage msg = iCallback.obtainMHMessage(REDRAW_BOOK_LIST);
						iCallback.sendMHMessage(msg);
					}
					BooksUpdate.sendMHmessage(111, iBookEntry);
				}
				synchronized (iBookTasks) {
					iBookTasks.remove(bookId);
				}
			}
		}
	}
	
}
