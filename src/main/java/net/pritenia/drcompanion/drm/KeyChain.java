/*
 * Keeps one key file per book and fetches missing ones from the book server.
 * downloadBookKeyIfNecessary returns at once when a key is already stored or the current book is
 * not encrypted. Otherwise it GETs the key with the member's store parameters and writes it, and
 * getStoredKeyForAsString reads it back later.
 */
package net.pritenia.drcompanion.drm;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import net.pritenia.adaptation.ccal.MHHttpClient;
import net.pritenia.adaptation.elements.MHConstants;
import net.pritenia.adaptation.elements.MHUrlBuilder;
import net.pritenia.adaptation.elements.MHUserAuthentication;
import net.pritenia.adaptation.elements.MHUtils;
import net.pritenia.drcompanion.persistence.LocalBooks;

/**
 * Book keys, one file per book under store/keys/<shortBookId>.
 */
public class KeyChain
	{
	static String keyPathFor(String aBookId)
		{
		return MHUrlBuilder.getPersistentStoreDirPath()+"keys/"+MHUrlBuilder.shortBookIDFor(aBookId);
		}

	/**
	 * aUser is not used; a missing file is not an error.
	 */
	public static void removeKeyFor(Object aUser, String aBookId)
		{
		new File(keyPathFor(aBookId)).delete();
		}

	/**
	 * aKeyId names the same book as aBookId at every call.
	 */
	public static String getStoredKeyForAsString(String aBookId, String aKeyId)
		{
		// Returns null when the file is missing or cannot be read, because every exception is
		// swallowed.
		String lKey = null;
		FileInputStream lIn = null;
		try
			{
			lIn = new FileInputStream(keyPathFor(aBookId));
			lKey = MHUtils.MHStream.stringFrom(lIn);
			}
		catch (Exception e)
			{
			}
		finally
			{
			MHUtils.closeNignoreException(lIn);
			}
		return lKey;
		}

	public static void downloadBookKeyIfNecessary(String aBookId) throws Exception
		{
		// Licence: a key comes only from the book server (its stand-in always refuses); no key is ever made here.
		if ((getStoredKeyForAsString(aBookId, aBookId) != null) || !LocalBooks.iLocalBooks.urlBuilder().isCurrentBookEncrypted())
			return;
		// The request carries the store's basic parameters and the book's long id.
		String lUrl = MHConstants.BOOK_SERVER_URL+"/books/book_key?"+MHUserAuthentication.bookStoreBasicUrlParams()
				+"&bookID="+MHUrlBuilder.getLongBookId(aBookId);
		String lKey = MHHttpClient.downloadString(MHHttpClient.openGET(lUrl));
		// A null or empty reply throws before any file is written, so a later call tries the
		// download again.
		if ((lKey == null) || (lKey.length() == 0))
			throw new IOException("No key for the book "+aBookId);
		File lFile = new File(keyPathFor(aBookId));
		// The keys folder is made on first use.
		lFile.getParentFile().mkdirs();
		FileOutputStream lOut = new FileOutputStream(lFile);
		try
			{
			MHUtils.MHStream.appendStringTo(lKey, lOut);
			}
		finally
			{
			MHUtils.closeNignoreException(lOut);
			}
		}
	}
