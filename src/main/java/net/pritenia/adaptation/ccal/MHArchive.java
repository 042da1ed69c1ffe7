/*
 * Keeps one shared archive object per zip path in a map guarded by its own monitor, plus a current
 * archive in iArchive that the reader uses. Zips are registered by path, looked up and closed by
 * book id through MHUrlBuilder.getBookFullFileName, and closing the current one also clears
 * iArchive. createRes puts an assets-folder archive in iArchive without registering it. Subclasses
 * supply opening, streaming and extraction, and the base adds a reentrant lock that callers take
 * around use.
 */
package net.pritenia.adaptation.ccal;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import net.pritenia.adaptation.elements.MHUrlBuilder;
import net.pritenia.adaptation.elements.MHUtils;
import net.pritenia.adaptation.sal.MHSystem;

/**
 * A book's archive: a zip file (MHZipArchive, one object per path) or an assets folder. iArchive
 * is the archive of the book the reader shows.
 */
public abstract class MHArchive
{
	/**
	 * Volatile, so a thread reading the current archive without the map lock sees the latest
	 * assignment.
	 */
	public static volatile MHArchive iArchive;
	/**
	 * Every read and write happens inside synchronized (iArchives), because a HashMap is not
	 * thread safe.
	 */
	private static final Map<String, MHArchive> iArchives = new HashMap<String, MHArchive>();

	protected final String iFileName;
	private final ReentrantLock iLock = new ReentrantLock();

	protected MHArchive(String aFileName)
	{
		iFileName = aFileName;
	}

	/**
	 * The lookup and the put run under one lock, so concurrent calls for the same path get the
	 * same object and share its open or closed state.
	 */
	public static MHArchive createZip(String aZipPath)
	{
		synchronized (iArchives)
		{
			MHArchive a = iArchives.get(aZipPath);
			if (a == null)
			{
				a = new MHZipArchive(aZipPath);
				iArchives.put(aZipPath, a);
			}
			return a;
		}
	}

	/**
	 * aBookId is not used: the zip is keyed by its path only, so getArchiveForBookId finds it only
	 * when the path equals getBookFullFileName of that id.
	 */
	public static MHArchive addZipForBookId(String aBookId, String aZipPath)
	{
		return MHZipArchive.addZip(aZipPath);
	}

	public static MHArchive getArchiveForBookId(String aBookId)
	{
		synchronized (iArchives)
		{
			return iArchives.get(MHUrlBuilder.getBookFullFileName(aBookId));
		}
	}

	/**
	 * The entry is removed under the lock but closed after it is released; iArchive is cleared
	 * only when it holds that same object.
	 */
	public static void closeArchiveForBookId(String aBookId)
	{
		MHArchive a;
		synchronized (iArchives)
		{
			a = iArchives.remove(MHUrlBuilder.getBookFullFileName(aBookId));
		}
		if (a != null)
		{
			a.close();
			if (iArchive == a)
				iArchive = null;
		}
	}

	// A book without a registered zip (a book in the assets) keeps the archive createRes made.
	public static void setCurrentArchiveFor(String aBookId)
	{
		MHArchive a = getArchiveForBookId(aBookId);
		if (a != null)
			iArchive = a;
	}

	/**
	 * The previous iArchive is replaced without being closed, and the new archive is not put in
	 * iArchives.
	 */
	public static MHArchive createRes(String aAssetRoot)
	{
		iArchive = new MHResArchive(aAssetRoot);
		return iArchive;
	}

	public static void destroy()
	{
		// iArchive is read once into a local and cleared before close, so other threads stop
		// getting it before it is closed.
		MHArchive a = iArchive;
		iArchive = null;
		if (a != null)
			a.close();
	}

	public abstract void open() throws Exception;
	public abstract void close();
	public abstract boolean opened();
	public abstract void unzipZipFileTo(String aDestDir, String aSkipPrefix) throws Exception;
	public abstract InputStream inputStreamFor(String aEntryName) throws Exception;

	/**
	 * The lock is reentrant, so the owning thread may lock again, and each lock() needs its own
	 * unlock().
	 */
	public void lock() { iLock.lock(); }
	public boolean tryLock() { return iLock.tryLock(); }
	public void unlock() { iLock.unlock(); }
	public String getFileName() { return iFileName; }
	public MHArchive implementation() { return this; }

	// "a/html" and "a/html/" both skip everything below a/html/
	static String dirPrefix(String aPrefix)
	{
		// Null stays null, which means nothing is skipped; "a/html" becomes "a/html/" so that
		// "a/htmlx/..." does not match.
		if (aPrefix == null || aPrefix.endsWith("/"))
			return aPrefix;
		return aPrefix + "/";
	}

	/**
	 * An assets folder: iFileName is its asset path; entry names are relative to it.
	 */
	private static class MHResArchive extends MHArchive
	{
		/**
		 * Only open() and close() change this flag, and it does not guard any real resource.
		 */
		private boolean ibOpened;

		MHResArchive(String aAssetRoot)
		{
			super(aAssetRoot);
		}

		@Override public void open() { ibOpened = true; }
		@Override public void close() { ibOpened = false; }
		@Override public boolean opened() { return ibOpened; }

		@Override
		public InputStream inputStreamFor(String aEntryName) throws Exception
		{
			// Entry names are joined to the asset root with "/", for example root "book" and entry
			// "index.html" give "book/index.html".
			return MHSystem.MHResources.openInputStream(iFileName + "/" + aEntryName);
		}

		// The skip prefix is an asset path (it starts with the root).
		@Override
		public void unzipZipFileTo(String aDestDir, String aSkipPrefix) throws Exception
		{
			copyTree(iFileName, new File(aDestDir), dirPrefix(aSkipPrefix));
		}

		/**
		 * An asset that lists children is treated as a folder: it is created and each child is
		 * recursed into. Anything else is copied as a file.
		 */
		private static void copyTree(String aAsset, File aDest, String aSkip) throws Exception
		{
			// "/" is appended so a folder equal to the prefix is skipped as well, for example
			// "book/html" + "/" matches skip "book/html/" and the whole subtree is left out.
			if (aSkip != null && (aAsset + "/").startsWith(aSkip))
				return;
			String[] names = MHSystem.MHResources.assetsExistOnPath(aAsset);
			if (names != null && names.length > 0)
			{
				aDest.mkdirs();
				for (String n : names)
					copyTree(aAsset + "/" + n, new File(aDest, n), aSkip);
				return;
			}
			InputStream in = null;
			OutputStream out = null;
			try
			{
				in = MHSystem.MHResources.openInputStream(aAsset);
				out = new FileOutputStream(aDest);
				MHUtils.MHStream.copy(in, out);
			}
			finally
			{
				// Both streams are closed even when opening or copying throws.
				MHUtils.closeNignoreException(in);
				MHUtils.closeNignoreException(out);
			}
		}
	}
}
