/*
 * Runs one background thread per book that polls the book server for updates, downloads update
 * bundles into numbered files and applies them to the book's zip archive. run drives everything:
 * prologue resumes half-done work from a per-book bookmark file, checkForUpdate asks the server
 * what is new, an MHHttpDownloadWorker fetches a bundle and wakes the loop through dwnlOnDone or
 * dwnlOnException, and updateFromDownloadedZips hands the bundles to MHIndexedZipArchiveUpdate,
 * which calls back into update, OverWriteOperation and the unpack hooks. Progress is saved with
 * storeBookmark at the end of most loop passes so a restart can continue. abort cancels the
 * in-flight request and download under a lock on the thread object, then waits for the loop to
 * stop.
 */
package net.pritenia.drcompanion.persistence;

import android.annotation.SuppressLint;

import java.io.File;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

import junit.framework.Assert;

import net.pritenia.adaptation.ccal.MHArchive;
import net.pritenia.adaptation.ccal.MHHttpClient;
import net.pritenia.adaptation.ccal.MHIndexedZipArchiveUpdate;
import net.pritenia.adaptation.ccal.MHSearchDbIntf;
import net.pritenia.adaptation.ccal.MHZipArchive;
import net.pritenia.adaptation.elements.MHConstants;
import net.pritenia.adaptation.elements.MHJSON;
import net.pritenia.adaptation.elements.MHMetadata;
import net.pritenia.adaptation.elements.MHUrlBuilder;
import net.pritenia.adaptation.elements.MHUserAuthentication;
import net.pritenia.adaptation.elements.MHUtils;
import net.pritenia.adaptation.elements.json.MHJSONObject;
import net.pritenia.adaptation.sal.MHBackgroundService;
import net.pritenia.adaptation.sal.MHHttpDownloadWorker;
import net.pritenia.adaptation.sal.MHSystem;

import org.apache.http.client.methods.HttpGet;

@SuppressLint("DefaultLocale")
public class BookUpdateWorkerThread 
	implements Runnable, 
	MHHttpDownloadWorker.HttpDownloadWorkerIntf,
	MHIndexedZipArchiveUpdate.MHZipUpdateCallbackIntf,
	MHZipArchive.ZipArchiveObserver,
	MHZipArchive.ZipArchiveDelegate
{
	/**
	 * Matches names ending in ".u" plus two digits, such as "X.u07"; the long book ID is put in
	 * front of it to find that book's update bundles.
	 */
	public 	static final String updateExtRegex = "\\.u[0-9]{2}$";

	MHMetadata.BookListEntry iBookListEntry;
	
	/**
	 * Set at the start of run and used as the lock that guards iCurrentReq and
	 * iHttpDownloadWorker, so abort can cancel them from another thread.
	 */
	MHSystem.MHThread iMHThread;
	
	/**
	 * Shared with the bookmark and checked by the unpack callbacks; cancel, wakeup and the stopped
	 * state all pass through this flag.
	 */
	MHUtils.MHThreadCtrlFlag iThreadCtrlFlag;
	MHHttpDownloadWorker iHttpDownloadWorker;
	/**
	 * File names of downloaded bundles, newest first: dwnlOnDone inserts at index 0, and
	 * getNextUpdateBundleExtension reads the next number from element 0.
	 */
	Vector<String> iUpdateBundleNames;
	/**
	 * Seconds since 1970 of the last server poll; maybeWaitForUpdateTimer measures the daily wait
	 * from it, and it is saved in the bookmark file.
	 */
	long iLastUpdateCheck;
	/**
	 * Server timestamp of the content we hold or are fetching; checkForUpdate sends it as "time="
	 * and a positive "newupdate" answer replaces it.
	 */
	long iCurrentUpdateSec;
	/**
	 * GET request of checkForUpdate while it is in flight; it is only read or written under the
	 * iMHThread lock.
	 */
	HttpGet iCurrentReq;
	
	private HtmlUpdate iHtmlUpdate; 

	
	/**
	 * Indexes into ZipUpdateBookmarkKeys; each key names one field of the JSON bookmark file.
	 */
	private static final int STAGE = 0;
	private static final int LASTFILE = 1;
	private static final int LASTENTRY = 2;
	private static final int LASTHTTPREQUEST = 3;
	private static final int DELETEDFILES = 4;  
	private static final int CURRENTUPDATESEC = 5;
	private static final int LASTUPDATECHECK = 6;
	
	private static final String ZipUpdateBookmarkKeys[] = new String[] {
		"iStage",
		"iLastFile",
		"iLastEntry",
		"iLastHttpRequest",
		"iDeletedFiles",
		"iCurrentUpdateSec",
		"iLastUpdateCheck"};
	
	



    public MHMetadata.BookListEntry iBookListEntry()
    {
        return iBookListEntry;
    }

    static String BOOK_STORE_UPDATE_URL()
	{
		String url = MHConstants.BOOK_SERVER_URL.concat("/books/book_store_update?");
		return url.concat(MHUserAuthentication.bookStoreBasicUrlParams());		
	}
	
	static final String NEWREVISION_KEY = "newrevision";
	static final String NEWUPDATE_KEY = "newupdate";

	
	static final int MAX_ERROR_RETRIES = 3;
	static final int TIMEDIFF_PER_UPDATE_BUNDLE = 60; //sec
	/**
	 * One day, 86400 seconds, between regular update checks.
	 */
	static final float TIMEPERIOD2CHECK_UPDATES = 60*60*24; //sec
	static final float TIMEPERIOD2RETRY_AFTER_FAILED_DOWNLOAD = 60*3; //sec
	static final float TIMEPERIOD2COMEBACK_LATER = 60; //sec
	static final float TIMEPERIOD2COMEBACK_AFTER_ERROR = 60*10; //sec
	/**
	 * checkForUpdate adds a random offset of up to this many seconds, with either sign, to its
	 * come-back delays.
	 */
	static final float RANDOMIZE_IN_RANGE = 300; //sec
	
	
	/**
	 * Private: instances come only from startUpdateWorkerThreadFor, which starts the thread at
	 * once.
	 */
	private BookUpdateWorkerThread(MHMetadata.BookListEntry aBookListEntry)
	{
		iBookListEntry = aBookListEntry;
		iThreadCtrlFlag = new MHUtils.MHThreadCtrlFlag();
		iHttpDownloadWorker = null;
		iUpdateBundleNames = null;
		iLastUpdateCheck = 0;
		iCurrentUpdateSec = 0;
		iCurrentReq = null;
		
		flags = new Flags();
		flags.iLastDownloadFinishedWithError = false;
		flags.iErrorRetryCount = 0;
		iHtmlUpdate = null;
	
	}
	
	/**
	 * The last argument is appended raw after "&", so it must already be a "time=N" pair;
	 * "time=12345" yields "...&bookID=<id>&time=12345".
	 */
	static String BOOK_DOWNLOAD_UPDATE_URL(MHMetadata.BookListEntry be, String lastHttpRequestTimeInSec)
	{
		String url = MHConstants.BOOK_SERVER_URL.concat("/books/download_book_store_update?");
		url = url.concat(MHUserAuthentication.bookStoreBasicUrlParams());
		url = String.format("%s&%s=%s&%s", url, "bookID", be.bookID(), lastHttpRequestTimeInSec);
		return url;
	}
	
	public static BookUpdateWorkerThread startUpdateWorkerThreadFor(MHMetadata.BookListEntry aBookListEntry)
	{
		Assert.assertTrue("This method must not run on main UI thread", !MHSystem.UIThreadMessageHandler.isUIThread());
		BookUpdateWorkerThread worker = new BookUpdateWorkerThread(aBookListEntry);
		worker.start();
		return worker;
	}
	

	/**
	 * Reads <persistent dir>/<bookID>.ubm and returns true only when the stored stage is non-zero.
	 * With a non-zero stage it restores the file, entry, request and deleted-files fields;
	 * iLastUpdateCheck is restored whenever the file loads, whatever the stage.
	 */
	private boolean loadBookmark(MHIndexedZipArchiveUpdate.ZipUpdateBookmark bookmark)
	{
		boolean result = false;
		String updateBkmPath = MHUrlBuilder.getPersistentStoreDirPath();
		Map <Object, Object> map = MHJSON.loadMapFrom(updateBkmPath + String.format("%s.ubm", iBookListEntry.bookID()), false);
		bookmark.iStage = 0;
		if (map != null)
		{
			Object o = map.get(ZipUpdateBookmarkKeys[STAGE]);
			bookmark.iStage = (o != null && Number.class.isInstance(o)) ? ((Number) o).intValue() : 0;
			if (bookmark.iStage != 0)
			{
			    bookmark.iLastFile = (String) map.get(ZipUpdateBookmarkKeys[LASTFILE]);
			    bookmark.iLastEntry = (String) map.get(ZipUpdateBookmarkKeys[LASTENTRY]);
			    bookmark.iLastHttpRequestTimeInSec = (String) map.get(ZipUpdateBookmarkKeys[LASTHTTPREQUEST]);
			    bookmark.iDeletedFiles = (String) map.get(ZipUpdateBookmarkKeys[DELETEDFILES]);
			    
			    int idx;
			    if (bookmark.iLastHttpRequestTimeInSec != null)
			    	idx = bookmark.iLastHttpRequestTimeInSec.indexOf("=");
			    else
			    	idx = -1;
			    
			    // Requires at least one character after "=": for "time=12345" the substring after
			    // index 4 gives iCurrentUpdateSec 12345. Otherwise the request string is dropped
			    // and the stored CURRENTUPDATESEC number is used instead.
			    if (idx > -1 && (idx < bookmark.iLastHttpRequestTimeInSec.length()-1))
			    {
			    	iCurrentUpdateSec = Integer.valueOf(bookmark.iLastHttpRequestTimeInSec.substring(idx+1)); 
			    }
			    else
			    {
			    	bookmark.iLastHttpRequestTimeInSec = null;
				    o = map.get(ZipUpdateBookmarkKeys[CURRENTUPDATESEC]);
				    if (o != null && Number.class.isInstance(o))
				    	iCurrentUpdateSec = ((Number) o).longValue();
			    }
			}
			
		    o = map.get(ZipUpdateBookmarkKeys[LASTUPDATECHECK]);
		    if (o != null && Number.class.isInstance(o))
		    	iLastUpdateCheck = ((Number) o).longValue();
		}
		
		// Set even when no file exists, so the bookmark always carries the current update
		// timestamp.
		bookmark.iCurrentTimestamp = iCurrentUpdateSec;
		if (bookmark.iStage != 0)
			result = true;
		return result;
	}
	/**
	 * Resets only the in-memory bookmark; the .ubm file stays until removeBookmark deletes it.
	 */
	private void clearBookmark(MHIndexedZipArchiveUpdate.ZipUpdateBookmark bookmark)
	{
		bookmark.iStage = 0;
		bookmark.iLastFile = null;
		bookmark.iLastEntry = null;
		bookmark.iLastHttpRequestTimeInSec = null;
		bookmark.iDeletedFiles = null;
		bookmark.iErr = null;
	}
	
	private static void removeBookmark(String aLongBookId)
	{
		String updateZipPath = MHUrlBuilder.getPersistentStoreDirPath();
		updateZipPath = updateZipPath + String.format("%s.ubm", aLongBookId); 
		MHSystem.MHFile f = new MHSystem.MHFile(updateZipPath);
		f.delete();				
	}

	/**
	 * Writes the bookmark plus iCurrentUpdateSec and iLastUpdateCheck to the same .ubm path
	 * loadBookmark reads.
	 */
	private void storeBookmark(MHIndexedZipArchiveUpdate.ZipUpdateBookmark bookmark)
	{
		Map <Object, Object> dict = new HashMap<Object, Object>(4);
		
		dict.put(ZipUpdateBookmarkKeys[STAGE], bookmark.iStage);
	    if (bookmark.iLastFile != null)
	    	dict.put(ZipUpdateBookmarkKeys[LASTFILE], bookmark.iLastFile);
	    if (bookmark.iLastEntry != null)
	    	dict.put(ZipUpdateBookmarkKeys[LASTENTRY], bookmark.iLastEntry);
	    // The request string is kept only after a failed download so the retry can reuse it; after
	    // success a reload falls back to CURRENTUPDATESEC.
	    if (flags.iLastDownloadFinishedWithError)
	    {
	    	Assert.assertTrue("bookmark->iLastHttpRequestTimeInSec must not be nil", bookmark.iLastHttpRequestTimeInSec != null);
	        dict.put(ZipUpdateBookmarkKeys[LASTHTTPREQUEST], bookmark.iLastHttpRequestTimeInSec);
	    }
	    if (bookmark.iDeletedFiles != null)
	    	dict.put(ZipUpdateBookmarkKeys[DELETEDFILES], bookmark.iDeletedFiles);
	    
	    dict.put(ZipUpdateBookmarkKeys[CURRENTUPDATESEC], iCurrentUpdateSec);	    	
	    dict.put(ZipUpdateBookmarkKeys[LASTUPDATECHECK], iLastUpdateCheck);
		
		String updateBkmPath = MHUrlBuilder.getPersistentStoreDirPath();
		updateBkmPath = updateBkmPath + String.format("%s.ubm", iBookListEntry.bookID());
		
		MHJSON.saveMapTo(dict, updateBkmPath);
	}

	/**
	 * Carries one poll's result: the come-back delay, held in milliseconds, and any new revision
	 * ID.
	 */
	static class BookUpdateInfo
	{
	 	private long iComeBackInMiliSecs = 0;
	 	String iNewRevisionID = null;
	 	
	 	void setComeBackInSecs(float sec)
	 	{
	 		iComeBackInMiliSecs = (long)(1000.0f * sec);
	 	}
	 	
	 	/**
	 	 * Truncates: a delay set to 59.9 s is kept as 59900 ms and reported here as 59.
	 	 */
	 	long comeBackInSecs() {return iComeBackInMiliSecs / 1000;};
	 	long comeBackInMiliSecs() { return iComeBackInMiliSecs; }; 
	}
	
	/**
	 * Polls the server once and leaves its verdict in info and in the entry's flag bits. A
	 * "newrevision" longer than two characters sets bit 0x400; a positive "newupdate" stores the
	 * timestamp and sets bit 0x800; "LATER" means come back in 60 s; a null reply or any exception
	 * means come back in 10 minutes plus jitter. Otherwise the default is one day plus jitter.
	 */
	private void checkForUpdate(BookUpdateInfo info)
	{
		Assert.assertTrue("This method must not run on main UI thread", !MHSystem.UIThreadMessageHandler.isUIThread());
		Assert.assertTrue("This thread must not run when book has (iBookListEntry->iFlags & MHMetadata.BookListEntry.NEW_REVISION_AVAIABLE) flag set",
					(iBookListEntry.iFlags & 0x400) == 0);
		// clear "new revision available" and "update pending" flags
		iBookListEntry.iFlags &= ~0xc00;
		info.iNewRevisionID = null;

		double multiply = MHUtils.MHMath.randomFrom0to1();
		int sign = MHUtils.MHMath.randomSign();
		// For example a fraction of 0.5 with sign -1 gives -150, so the next regular check comes
		// after 86250 s.
		multiply = sign * multiply * RANDOMIZE_IN_RANGE;		
		info.setComeBackInSecs(TIMEPERIOD2CHECK_UPDATES + (float) multiply);
		String url = String.format(Locale.UK, "%s&%s=%s&time=%d", BOOK_STORE_UPDATE_URL(), "bookID", iBookListEntry.bookID(), iCurrentUpdateSec);
		
		MHUtils.MHLog.i(MHUtils.MHLog.OBJ_METHOD_TAG(this), url);

		synchronized(iMHThread)
		{
			// Published under the lock so abort can call abort() on it while downloadJSONObject is
			// blocked.
			iCurrentReq = MHHttpClient.openGET(url);
		}
		try
		{
			MHJSONObject json = MHHttpClient.downloadJSONObject(iCurrentReq);

			synchronized(iMHThread)
			{
				iCurrentReq = null;
			}
			if (json != null)
			{
				MHUtils.MHLog.i(MHUtils.MHLog.OBJ_METHOD_TAG(this), String.format(Locale.UK, "%s",json.toString()));
				String arg = json.has(NEWREVISION_KEY) ? (String) json.get(NEWREVISION_KEY) : null;
				if (arg != null && arg.length() > 2)
				{
					info.iNewRevisionID = arg;
					iBookListEntry.iFlags |= 0x400;
					MHBackgroundService.MHLauncher.sendSignal(LocalBooks.REFRESH_BOOK_ENTRY, iBookListEntry, MHSystem.MHResources.TASK_BOOKS_LIST);
				}
				else if (json.has(NEWUPDATE_KEY))
				{
					arg = (String)json.get(NEWUPDATE_KEY);

					if (arg.length() > 0)
					{
						if (arg.equals("LATER"))
							info.setComeBackInSecs(TIMEPERIOD2COMEBACK_LATER);
						else
						{
							Long l = Long.valueOf(arg);
							if (l > 0)
							{
								iCurrentUpdateSec = l;
								iBookListEntry.iFlags |= 0x800;
				 				// A negative delay; in run the 0x800 path goes straight to a
				 				// download instead of waiting on it.
				 				info.setComeBackInSecs((float) Integer.MIN_VALUE);
							}
						}
					}
				}
			}
			else
			{
				info.setComeBackInSecs(TIMEPERIOD2COMEBACK_AFTER_ERROR + (float)multiply);				
			}			
		}
		catch (Exception e)
		{
			synchronized(iMHThread)
			{
				iCurrentReq = null;
			}
			info.setComeBackInSecs(TIMEPERIOD2COMEBACK_AFTER_ERROR + (float)multiply);				
		}
		// Reached after both the reply and the error paths, so the daily timer restarts after
		// every poll.
		iLastUpdateCheck = MHUtils.MHDate.timeIntervalSince1970();
	}

	
	/**
	 * If the reported revision differs from ours and its file already exists locally, bit 0x400 is
	 * cleared; otherwise it is recorded as iNewBookID. With the bit still set the UI gets message
	 * 139 when no new ID is known, 138 when both IDs match without the minor revision number, and
	 * 137 otherwise. Always returns true, which makes run delete bundles and bookmark and leave
	 * its loop.
	 */
	private boolean processNewRevisionAvaiable(BookUpdateInfo updateInfo)
	{
		if (updateInfo.iNewRevisionID != null && !updateInfo.iNewRevisionID.equals(iBookListEntry.bookID()))
		{
			String updateZipAct = MHUrlBuilder.getBookFullFileName(updateInfo.iNewRevisionID);
			File actFile = new File(updateZipAct);
			if (actFile.exists())
			{
				iBookListEntry.iFlags &= ~0x400; 
			}
			else
				iBookListEntry.iNewBookID = updateInfo.iNewRevisionID;
		}
		
		if ((iBookListEntry.iFlags & 0x400) != 0)
		{
			
			int msgId = 139;
			if (iBookListEntry.iNewBookID != null)
			{
				String bid = MHUrlBuilder.bookIDWithoutMinorRevisionNumber(iBookListEntry.iNewBookID);
				String obid = MHUrlBuilder.bookIDWithoutMinorRevisionNumber(iBookListEntry.bookID());
				if (obid.equals(bid))
					msgId = 138;
				else
					msgId = 137;
			}
			MHSystem.UIThreadMessageHandler.sendMessageWithData(msgId, iBookListEntry);
		}
		return true;
	}

	/**
	 * Deletes each named file under aPath and then empties the vector, which for
	 * iUpdateBundleNames also clears the worker's list.
	 */
	private static void removeUpdateZips(Vector<String> aUpdateZips, String aPath)
	{
		for(String file : aUpdateZips)
		{
			file = aPath.concat(file);
			File updFile = new MHSystem.MHFile(file);
			updFile.delete();
		}
		aUpdateZips.clear();		
	}
	/**
	 * Deletes every "<id>.uNN" bundle, the partial "<id>.upart" download and the .ubm bookmark; it
	 * does not check whether a worker is running.
	 */
	public static void removeAllFilesFor(String aLongBookId)
	{
		String updateZipPath = MHUrlBuilder.updateBooksPath();
		File updFile = new File(updateZipPath);
		String filter = aLongBookId.concat(updateExtRegex);
		String[] uf = updFile.list(new MHSystem.RegexFileFilter(filter));
		if (uf != null && uf.length > 0)
		{
			Vector <String> updFiles =  new Vector<String>(uf.length);
			for (int i = 0; i < uf.length; i++)
				updFiles.add(uf[i]);
			removeUpdateZips(updFiles, updateZipPath);
		}
		
		updateZipPath = String.format("%s%s%s", updateZipPath, aLongBookId, ".upart");
		File updFile1 = new MHSystem.MHFile(updateZipPath);
		updFile1.delete();
		
		removeBookmark(aLongBookId);
	}
	 
	public void removeAllFiles()
	{
		Assert.assertTrue("Update worker must be stopped before removeAllFiles", !isRunning());
		removeAllFilesFor(iBookListEntry.bookID());
	}
	
	/**
	 * Returns the bundle files of this book. With a non-zero bookmark stage they are sorted in
	 * descending order and a trailing ".u00" file is deleted: [x.u00, x.u02, x.u01] becomes
	 * [x.u02, x.u01]. Without a bookmark every bundle is deleted and an empty list comes back. The
	 * descending order matches the newest-first list that dwnlOnDone maintains.
	 */
	private Vector<String> scanUnfinishedUpdates(MHIndexedZipArchiveUpdate.ZipUpdateBookmark bookmark)
	{
		String updateZipPath = MHUrlBuilder.updateBooksPath();
		File updFile = new File(updateZipPath);
		String filter = iBookListEntry.bookID().concat(updateExtRegex);
		String[] uf = updFile.list(new MHSystem.RegexFileFilter(filter));

		Vector <String> updFiles =  new Vector<String>(uf != null && uf.length > 0 ? uf.length : 1);
		if (uf != null && uf.length > 0)
		{
			for (int i = 0; i < uf.length; i++)
				updFiles.add(uf[i]);
		}
				
		if (loadBookmark(bookmark))
		{
			Collections.sort(updFiles, new Comparator<String>()
			{
				@Override
				public int compare(String obj1, String obj2)
				{
			         // Never returns 0, so the larger name always sorts first.
			         return obj1.compareTo(obj2) > 0 ? -1 : 1;
				}
			});			
			if (updFiles.size() > 0)
			{
				int idx = updFiles.size() - 1;
				String filename = updFiles.get(idx);
				String ext00 = String.format(Locale.UK, ".u%02d", 0);
				if (filename.endsWith(ext00))
				{
					filename = updateZipPath.concat(filename);
					File updFile1 = new MHSystem.MHFile(filename);
					updFile1.delete();
					updFiles.removeElementAt(idx);
				}
			}
		}
		else
		{
			//remove all update files
			removeUpdateZips(updFiles, updateZipPath);
		}
		return updFiles;
	}
	

	/**
	 * Called before an archive entry overwrites a file. For an .html file whose modification time
	 * on disk is non-zero and differs from aTimeGmt, highlights and annotations are saved and the
	 * file is deleted, even if saving throws. It returns false only for an .html file whose disk
	 * time equals aTimeGmt or is zero; every other file returns true.
	 */
	@Override
	public boolean OverWriteOperation(String file, long aTimeGmt)
	{
		if (file.endsWith(".html"))
		{
			MHSystem.MHFile f = new MHSystem.MHFile(file);
			long timeGmtOnDisk = f.lastModificationGmt();
			if (timeGmtOnDisk != aTimeGmt && timeGmtOnDisk != 0)
			{
				try
				{
					if (iHtmlUpdate == null)
						iHtmlUpdate = new HtmlUpdate();
					iHtmlUpdate.saveHighlightsNAnnotationsFor(iBookListEntry.shortBookId(), file);
				}
				catch(Exception e)
				{
				}
				finally
				{
					f.delete();
				}
			}
			else
				return false;
		}
		
		return true;
	}

	/**
	 * Returns false once the thread is cancelled. Before the search database file is unpacked, the
	 * book's search database is locked and freed; unpackFileFinish does the matching unlock.
	 */
	@Override
	public boolean unpackFileStart(String file)
	{
		boolean result = false;
		
		if (!iThreadCtrlFlag.cancelled())
		{
			String dbName = BooksSql.DATABASE_NAME();
			if (file.endsWith(dbName))
			{
				MHSearchDbIntf sql = BooksSql.getOrCreateSqlFor(iBookListEntry.shortBookId(), false);
				sql.lock();
				sql.free();
			}
			result = true;
		}
		return result;
	}
	
	@Override
	public void processedZipEntry(MHZipArchive arch, String file)
	{
	}
	

	/**
	 * Pairs with unpackFileStart: unlocks the search database and removes the book's full-text
	 * database after the new file is unpacked.
	 */
	@Override
	public void unpackFileFinish(String file)
	{
		String dbName = BooksSql.DATABASE_NAME();
		if (file.endsWith(dbName))
		{
			MHSearchDbIntf sql = BooksSql.getOrCreateSqlFor(iBookListEntry.shortBookId(), false);
			sql.unlock();
			BooksSql.removeFtsDbFor(iBookListEntry.shortBookId());
		}
	}
	
	/**
	 * Sets last access to now and modification time to aDate, or to iCurrentUpdateSec when aDate
	 * is null, on both the book zip and its info file. prologue reads the info file's modification
	 * time back into iCurrentUpdateSec, so this value is what later polls send.
	 */
	private void setTimestamp(Date aDate)
	{
		MHArchive ai =   MHArchive.getArchiveForBookId(iBookListEntry.shortBookId());
		String ourFile = ai.getFileName();
		long lastAcc = MHUtils.MHDate.timeIntervalSince1970();
		long timeIntervalSince1970;
		if (aDate != null)
			timeIntervalSince1970 = MHUtils.MHDate.timeIntervalSince1970(aDate);
		else
			timeIntervalSince1970 = iCurrentUpdateSec;
		MHSystem.MHFile.setLastAccessGmt(lastAcc, timeIntervalSince1970, ourFile);
		
		ourFile = LocalBooks.BookListEntry.getInfoFullFilename(iBookListEntry.shortBookId());
		MHSystem.MHFile.setLastAccessGmt(lastAcc, timeIntervalSince1970, ourFile);
	}
	
	private void notifyWithRemovedFiles(String aDeletedFiles)
	{
		Map <String, Object> dict = new HashMap<String, Object>();
		dict.put(LocalBooks.UPDATE_BOOK_REMOVED_FILES_LIST_KEY, aDeletedFiles);
		dict.put(LocalBooks.UPDATE_BOOK_REMOVED_FILES_BOOKID_KEY, iBookListEntry);
		MHSystem.UIThreadMessageHandler.sendMessageWithData(LocalBooks.UPDATE_BOOK_FINISHED, dict);
	}
	
	/**
	 * Sets stage 4 before installing, so an install that is cut short is finished by prologue on
	 * the next start. This object is attached as observer and delegate only for the install call,
	 * which routes OverWriteOperation and the unpack hooks here, and is detached even after a
	 * failure. A failure becomes error 266; on success stage returns to 0 and the current book
	 * gets housekeeping under the urlBuilder lock. When cancelled, stage stays 4 and null is
	 * returned.
	 */
	private MHUtils.MHError installUpdate(MHIndexedZipArchiveUpdate.ZipUpdateBookmark bookmark, MHArchive ai)
	{
		MHUtils.MHError err = null;
		bookmark.iStage = 4;
		if (!iThreadCtrlFlag.cancelled())
		{
			MHZipArchive impl = (MHZipArchive) ai.implementation();
			impl.observer = this;
			impl.delegate = this;
			
			LocalBooks lb = LocalBooks.iLocalBooks;
			try
			{
				lb.install(iBookListEntry.shortBookId());
			}
			catch (Exception e)
			{
				err = MHUtils.MHError.get("Update", 266, e.getLocalizedMessage());
			}
			
			impl.observer = null;
			impl.delegate = null;
			
			if (err == null)
			{
				bookmark.iStage = 0;
				
				synchronized(lb.urlBuilder())
				{
					if (iBookListEntry.isCurrentBook())
					{
						String bookId = iBookListEntry.shortBookId();
						String bookDir = MHUrlBuilder.getUnpackDirFor(bookId);	
						try
						{
							LocalBooks.houseKeepingOnUnpack(bookId, bookDir, lb.urlBuilder());
						}
						catch (Exception e) {}
					}
				}//synchronized(urlBuilder())
			}
		}
		return err;
	}	
	
	@Override
	public void updateLock()
	{
		MHArchive ai =   MHArchive.getArchiveForBookId(iBookListEntry.shortBookId());
		ai.lock();
	}

	@Override
	public void updateUnlock()
	{
		MHArchive ai =   MHArchive.getArchiveForBookId(iBookListEntry.shortBookId());
		ai.unlock();
	}

	@Override
	public String longBookId()
	{
		return iBookListEntry.bookID();
	}

	/**
	 * Deletes the named file when it is marked deleted and exists; never reports an error.
	 */
	@Override
	public MHUtils.MHError update(MHIndexedZipArchiveUpdate.ZipUpdateBookmark bookmark, String filename, boolean aDeleted)
	{
		MHSystem.MHFile f = new MHSystem.MHFile(filename);
		if (f.exists())
		{
			if (aDeleted)
				f.delete();
		}
		return null;
	}


	/**
	 * Applies one finished update. Bit 0x40 marks the entry busy while the archive is locked and
	 * closed, remembering whether it was open. Up to stage 3 a new zip replaces the book zip by
	 * delete and rename, giving error 262 or 263 on failure; then the install runs and the archive
	 * returns to its earlier open state. Errors 262 to 266 fall in the range run treats as fatal.
	 */
	@Override
	public MHUtils.MHError update(MHIndexedZipArchiveUpdate.ZipUpdateBookmark bookmark, String newZipFilename, Date aDate, String aDeletedFiles)
	{
		MHUtils.MHError err = null;
		MHArchive ai = MHArchive.getArchiveForBookId(iBookListEntry.shortBookId());
		if (ai == null)
		{
			err = MHUtils.MHError.get("Update", 264, "Archive object removed");
		}
		else
		{
			boolean bCurrentBook = iBookListEntry.isCurrentBook(); 
			if (bCurrentBook && !iThreadCtrlFlag.cancelled())
				MHSystem.UIThreadMessageHandler.sendEmptyMessage(LocalBooks.UPDATE_BOOK_STARTED);
			
			iBookListEntry.iFlags |= 0x40;
			BooksUpdate.booksUpdate().signalViaCallback(LocalBooks.REDRAW_BOOK_LIST, iBookListEntry, 0);

			ai.lock();
			boolean wasOpened = ai.opened();
			ai.close();
			
			File fm = new File(newZipFilename);
			if (bookmark.iStage <= 3 && fm.exists())
			{
				String ourFile = MHUrlBuilder.getBookFullFileName(iBookListEntry.shortBookId());
				File fm1 = new MHSystem.MHFile(ourFile);
				if (! fm1.delete())
				{
					//==== error
					err = MHUtils.MHError.get("Update", 262, "Could not remove book zip, removing updates");
					// The book zip could not be removed, so the new zip is deleted instead of
					// being left beside it.
					fm1 = new MHSystem.MHFile(newZipFilename);
					fm1.delete();
				}
				else
				{
					File fNew = new MHSystem.MHFile(newZipFilename);
					if (! fNew.renameTo(fm1)) 
					{
						err = MHUtils.MHError.get("Update", 263, "Could not rename temp zip to book zip");
					}
					else
						setTimestamp(aDate);
				}
			}
			
			if (err == null)
				err = installUpdate(bookmark, ai);
							
			if (wasOpened)
			{
				try
				{
					ai.open();
				}
				catch(Exception e)
				{
					MHUtils.MHLog.i(MHUtils.MHLog.OBJ_METHOD_TAG(this), e.getLocalizedMessage());
				}
			}
			else
				ai.close();

			ai.unlock();
			
			iBookListEntry.iFlags &= ~0x40;
			if (!iThreadCtrlFlag.cancelled())
			{
				BooksUpdate.booksUpdate().signalViaCallback(LocalBooks.REDRAW_BOOK_LIST, iBookListEntry, 0);
				notifyWithRemovedFiles(aDeletedFiles);
				bookmark.iDeletedFiles = null;
			}
			else
			{
				// When cancelled, the deleted-files list stays in the bookmark so prologue can
				// report it on the next start.
				if (aDeletedFiles != null)
				{
					bookmark.iDeletedFiles = aDeletedFiles;
				}
			}
		}
		return err;
	}
	
	/**
	 * Bit 0x1000 marks the entry while MHIndexedZipArchiveUpdate.updateFromZips applies the
	 * bundles; that call reports failure through bookmark.iErr, which is taken and reset here. An
	 * empty list or a cancelled thread returns null.
	 */
	private MHUtils.MHError updateFromDownloadedZips(MHIndexedZipArchiveUpdate.ZipUpdateBookmark bookmark)
	{
		MHUtils.MHError err = null;
		if (iUpdateBundleNames.size() > 0)
		{
			iBookListEntry.iFlags |= 0x1000;
			MHArchive ai = MHArchive.getArchiveForBookId(iBookListEntry.shortBookId());
			if (ai == null)
			{
				err = MHUtils.MHError.get("Update", 1, "Archive object not found");
			}
			else
			{
				if (!iThreadCtrlFlag.cancelled())
				{
					bookmark.iCurrentTimestamp = iCurrentUpdateSec;	
					MHZipArchive impl = (MHZipArchive) ai.implementation();
					
					MHIndexedZipArchiveUpdate.updateFromZips(impl, iUpdateBundleNames, MHUrlBuilder.updateBooksPath(), bookmark);
					
					err = bookmark.iErr;
					bookmark.iErr = null;
				}
			}
			iBookListEntry.iFlags &= ~0x1000;
		}
		return err;
	}
			
	/**
	 * Element 0 "X.u03" gives ".u04"; an empty list gives ".u01".
	 */
	private String getNextUpdateBundleExtension()
	{
		int idx = 1;
		if (iUpdateBundleNames.size() > 0)
		{
			String s = iUpdateBundleNames.get(0);
			idx = Integer.valueOf(s.substring(s.length() - 2)) + 1;
		}
		return String.format(Locale.UK, ".u%02d", idx);
	}
	
	/**
	 * Registers the book's archive and search database, then returns false, ending the thread,
	 * when the book zip or its info file is missing. Otherwise it collects leftover bundles,
	 * reports pending deleted files, takes iCurrentUpdateSec from the info file when none is known
	 * or the stage is 0, and finishes an install left at stage 4.
	 */
	private boolean prologue(MHIndexedZipArchiveUpdate.ZipUpdateBookmark bookmark)
	{
		boolean result = false;

		String bookId = iBookListEntry.shortBookId();
		String updateZipAct = MHUrlBuilder.getBookFullFileName(bookId);		
					
		MHArchive ai = MHArchive.addZipForBookId(bookId, updateZipAct);
		BooksSql.getOrCreateSqlFor(bookId, false);
		
		MHSystem.MHFile actFile = new MHSystem.MHFile(updateZipAct);
		if (actFile.exists())
		{
			actFile = new MHSystem.MHFile(LocalBooks.BookListEntry.getInfoFullFilename(iBookListEntry.shortBookId()));
			if (! actFile.exists())
			{
				return result;
			}
			
			iUpdateBundleNames = scanUnfinishedUpdates(bookmark); //If something is wrong here, remove all update files
			if (bookmark.iDeletedFiles != null)
			{
				notifyWithRemovedFiles(bookmark.iDeletedFiles);
				bookmark.iDeletedFiles = null;
			}
			
			if (iCurrentUpdateSec <= 0 || bookmark.iStage == 0)
				iCurrentUpdateSec  = actFile.lastModificationGmt();
			if (bookmark.iStage == 4)
			{
				//Finish unpacking of the update
				iBookListEntry.iFlags |= 0x40;
				BooksUpdate.booksUpdate().signalViaCallback(LocalBooks.REDRAW_BOOK_LIST, iBookListEntry, 0);
				ai.lock();
				
				boolean bopen = ai.opened();
				ai.close();

				installUpdate(bookmark, ai);
				
				if (bopen)
				{
					try
					{
						ai.open();
					}
					catch(Exception e1)
					{
						MHUtils.MHLog.i(MHUtils.MHLog.OBJ_METHOD_TAG(this), e1.getLocalizedMessage());
					}
				}
				iBookListEntry.iFlags &= ~0x40;
				ai.unlock();
			
				BooksUpdate.booksUpdate().signalViaCallback(LocalBooks.REDRAW_BOOK_LIST, iBookListEntry, 0);
			}
			iBookListEntry.iNewBookID = null;
			result = true;
		}
		return result;
	}
	
	/**
	 * Waits out the rest of the day since the last poll, but only when no bundles are pending: a
	 * poll 3600 s ago gives a wait of 82800 s. A never-set iLastUpdateCheck of 0 makes the result
	 * negative, so no wait happens; the delay is then reset to 0.
	 */
	private void maybeWaitForUpdateTimer(BookUpdateInfo updateInfo, MHIndexedZipArchiveUpdate.ZipUpdateBookmark bookmark)
	{
		long currentTime = MHUtils.MHDate.timeIntervalSince1970();		
		if (iLastUpdateCheck < currentTime)
		{
			updateInfo.setComeBackInSecs(TIMEPERIOD2CHECK_UPDATES - (currentTime - iLastUpdateCheck));
			if (updateInfo.comeBackInSecs() > TIMEPERIOD2CHECK_UPDATES)
				updateInfo.setComeBackInSecs(TIMEPERIOD2CHECK_UPDATES);
			if (updateInfo.comeBackInSecs() > 0 && iUpdateBundleNames.size() == 0)
				iThreadCtrlFlag.waitFor(updateInfo.comeBackInMiliSecs());
			updateInfo.setComeBackInSecs(0);
		}
	}
	
		
	/**
	 * Shared between the run loop and the download callbacks, which run on the download worker's
	 * side.
	 */
	private static class Flags
	{
		boolean iLastDownloadFinishedWithError;
		int iErrorRetryCount;
	}
	
	private Flags flags;
	
	@Override
	public void run()
	{
		// Must be set before anything synchronizes on iMHThread, which checkForUpdate and abort
		// both do.
		iMHThread = MHSystem.MHThread.currentMHThread();
		BookUpdateInfo updateInfo = new BookUpdateInfo();
		MHIndexedZipArchiveUpdate.ZipUpdateBookmark bookmark = new MHIndexedZipArchiveUpdate.ZipUpdateBookmark();
		bookmark.iStage = 0;
		bookmark.iCurrentTimestamp = iCurrentUpdateSec;
		bookmark.iThreadCtrlFlag = iThreadCtrlFlag;
		bookmark.iMHZipUpdateCallback = this;
		if (prologue(bookmark))
		{
			maybeWaitForUpdateTimer(updateInfo, bookmark);
			iThreadCtrlFlag.setWaitBit();
			boolean bExit = false;
			while (! iThreadCtrlFlag.cancelled())
			{
				Assert.assertTrue("iMHHttpDownloadWorker must not be running", iHttpDownloadWorker == null || !iHttpDownloadWorker.isRunning());
				
				String urlString = null;
				String updateZipNoExt = MHUrlBuilder.updateBooksPath();
				updateZipNoExt = String.format(Locale.UK, "%s%s", updateZipNoExt, iBookListEntry.bookID());
				String updateZipAct = String.format(Locale.UK, "%s%s", updateZipNoExt, ".upart");
				
				// A saved request string means a resumed or retried download, rebuilt here, with a
				// three-minute pause after a failure; without one, any stale .upart file is
				// deleted.
				if (! flags.iLastDownloadFinishedWithError || iUpdateBundleNames.size() == 0)
				{
					Assert.assertTrue("bookmark.iLastHttpRequestTimeInSec must not be nil when the last download finished with an error",
							( flags.iLastDownloadFinishedWithError &&  bookmark.iLastHttpRequestTimeInSec != null ) || !flags.iLastDownloadFinishedWithError);
					if (bookmark.iLastHttpRequestTimeInSec != null)
					{
						urlString = BOOK_DOWNLOAD_UPDATE_URL(iBookListEntry, bookmark.iLastHttpRequestTimeInSec);
						if (flags.iLastDownloadFinishedWithError)
							iThreadCtrlFlag.waitFor(3 * 60 * 1000);
					}
					else
					{
						//delete the partial update file
						MHSystem.MHFile actFile = new MHSystem.MHFile(updateZipAct);
						actFile.delete();
					}
				}
				
				// The server is polled only when no URL is set and no retry is pending; a pending
				// retry with bundles on hand falls through and applies them.
				if (urlString == null && !flags.iLastDownloadFinishedWithError)
				{
					checkForUpdate(updateInfo);
					if ((iBookListEntry.iFlags & 0x400) != 0)
					{
						bExit = processNewRevisionAvaiable(updateInfo);
					}
					else if ((iBookListEntry.iFlags & 0x800) != 0)
					{
						// Kept in the bookmark so a failed download can be retried with the same
						// timestamp.
						bookmark.iLastHttpRequestTimeInSec = String.format(Locale.UK, "time=%d", iCurrentUpdateSec);
						urlString = BOOK_DOWNLOAD_UPDATE_URL(iBookListEntry, bookmark.iLastHttpRequestTimeInSec);
					}
					else if (iUpdateBundleNames.size() == 0)
					{
						// Nothing to fetch or apply: sleep until the come-back time; continue
						// skips storeBookmark for this pass.
						iThreadCtrlFlag.waitFor(updateInfo.comeBackInMiliSecs());
						continue;
					}
				}
				
				if (!iThreadCtrlFlag.cancelled())
				{
					if (urlString != null)
					{
						// Each download goes to the next numbered bundle file; sleepIfNothing2do
						// blocks until a download callback or abort wakes the flag, after which
						// the worker is aborted in case it is still running.
						updateZipAct = updateZipNoExt.concat(getNextUpdateBundleExtension());
						synchronized(iMHThread)
						{
							iHttpDownloadWorker = new MHHttpDownloadWorker(urlString, updateZipAct, ".upart");
						}						
						iHttpDownloadWorker.start(this);
						try
						{
							iThreadCtrlFlag.sleepIfNothing2do();
						}
						catch (InterruptedException e) {}

						iHttpDownloadWorker.abort();
						if (! flags.iLastDownloadFinishedWithError)
						{
							bookmark.iLastHttpRequestTimeInSec = null;
						}
						bookmark.iStage = 1;
						storeBookmark(bookmark);
					}
					else
					{
						// With no URL this pass either quits because of a new revision or applies
						// the downloaded bundles.
						if (bExit)
						{
							removeUpdateZips(iUpdateBundleNames, MHUrlBuilder.updateBooksPath());
							removeBookmark(iBookListEntry.bookID());
							break;
						}
						MHUtils.MHError err = updateFromDownloadedZips(bookmark);

						// Errors 256 to 266 abandon incremental updating: bookmark and bundles go,
						// bit 0x400 is set, message 140 reports the reason and the loop ends. On
						// success or any other error the bundles are just deleted.
						if (err != null && err.iCode >= 256 && err.iCode <= 266)
						{
							clearBookmark(bookmark);
							removeBookmark(iBookListEntry.bookID());
							removeUpdateZips(iUpdateBundleNames, MHUrlBuilder.updateBooksPath());
							iBookListEntry.iFlags |= 0x400;
							MHBackgroundService.MHLauncher.sendSignal(LocalBooks.REFRESH_BOOK_ENTRY, iBookListEntry, MHSystem.MHResources.TASK_BOOKS_LIST);

							String errReason = MHUtils.MHError.getMessageFrom(err);
							String msg = String.format(Locale.UK, MHSystem.MHResources.get().getString(MHSystem.MHResources.BOOK_UPDATE_ERROR_NEWCONTENT_AVAIABLE_FORMAT),
									errReason != null ? errReason : "Error description not avaiable",
									iBookListEntry.nameLong );
							
							MHSystem.UIThreadMessageHandler.sendMessageWithData(140, msg);
							
							break;
						}
						else
							removeUpdateZips(iUpdateBundleNames, MHUrlBuilder.updateBooksPath());
					}
				}

				storeBookmark(bookmark);
			}
			// Both branches call stopNnotify because isRunning and abort's waitIfnotStopped depend
			// on the stopped state.
			clearBookmark(bookmark);
			iThreadCtrlFlag.stopNnotify();
		}
		else
		{
			iThreadCtrlFlag.stopNnotify();
		}	
	}

	@Override
	public void dwnlReportProgress(long aLength, long aDownloaded, long aBytesPerSec)
	{
	}

	/**
	 * Allows three retries: the count goes 0, 1, 2 with the retry flag true, then at 3 the flag
	 * turns false and the count resets to 0. The loop is woken only if tryLock returns 0 and the
	 * thread is not cancelled.
	 */
	@Override
	public void dwnlOnException(Exception e)
	{
		flags.iLastDownloadFinishedWithError = flags.iErrorRetryCount++ < MAX_ERROR_RETRIES;
		if (! flags.iLastDownloadFinishedWithError)
			flags.iErrorRetryCount = 0;

		if (iThreadCtrlFlag.tryLock() == 0)
		{
			if (!iThreadCtrlFlag.cancelled())
				iThreadCtrlFlag.wakeup();
			iThreadCtrlFlag.unlock();
		}
	}
	
	/**
	 * Clears the error state, prepends the downloaded file so element 0 is the newest bundle, and
	 * wakes the loop.
	 */
	@Override
	public void dwnlOnDone()
	{
		Assert.assertTrue("This method must not run on main UI thread", !MHSystem.UIThreadMessageHandler.isUIThread());
		flags.iLastDownloadFinishedWithError = false;
		flags.iErrorRetryCount = 0;
		
		iUpdateBundleNames.insertElementAt(MHUtils.MHString.lastPathComponent(iHttpDownloadWorker.dstFile()), 0); 
		if (iThreadCtrlFlag.tryLock() == 0)
		{
			if (!iThreadCtrlFlag.cancelled())
				iThreadCtrlFlag.wakeup();
			iThreadCtrlFlag.unlock();
		}
	}
	
	//============ start ==== stop thread ================================================
	
	private void start()
	{
		iThreadCtrlFlag.start();
		MHSystem.MHThread thrd = new MHSystem.MHThread(this);
		thrd.start();
	}
	
	public boolean isRunning()
	{
		return !iThreadCtrlFlag.stopped();
	}

	/**
	 * Sets bit 0x80 for the duration, aborts any in-flight poll or download under the iMHThread
	 * lock, then cancels and wakes the flag and blocks until run calls stopNnotify.
	 */
	public void abort()
	{
		iBookListEntry.iFlags |= 0x80;
		
		synchronized(iMHThread)
		{
			if (iCurrentReq != null)
				iCurrentReq.abort();
			if (iHttpDownloadWorker != null)
				iHttpDownloadWorker.abort();
		}
		iThreadCtrlFlag.cancel();
		iThreadCtrlFlag.wakeup();
		iThreadCtrlFlag.waitIfnotStopped();
		
		iBookListEntry.iFlags &= ~0x80;
	}
}
