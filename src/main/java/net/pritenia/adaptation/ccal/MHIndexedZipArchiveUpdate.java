/*
 * Reads the update bundles from oldest to newest into a map from each changed path to the bundle
 * holding its latest copy, and a set of deleted paths. It then writes "<zip>.new" with the book's
 * untouched entries followed by the changed ones. The bookmark carries the stage, progress names,
 * error and cancel flag, so a later call can reuse a finished merge. The callback's lock is held
 * while the book zip is read. After the merge the callback is told of each deleted path and
 * finally receives the merged zip.
 */
package net.pritenia.adaptation.ccal;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import android.text.TextUtils;

import net.pritenia.adaptation.elements.MHUrlBuilder;
import net.pritenia.adaptation.elements.MHUtils;

/**
 * Merges update bundles into a book zip. A bundle is a zip holding the changed files at their
 * book-zip paths and, optionally, a root entry "deleted.txt" with one deleted path per line.
 */
public class MHIndexedZipArchiveUpdate
{
	public interface MHZipUpdateCallbackIntf
	{
		void updateLock();
		void updateUnlock();
		String longBookId();
		// a file that the update deletes (full path on disk)
		MHUtils.MHError update(ZipUpdateBookmark aBookmark, String aFileName, boolean aDeleted);
		// the merged zip is ready: swap it in and install it
		MHUtils.MHError update(ZipUpdateBookmark aBookmark, String aNewZipFileName, Date aDate, String aDeletedFiles);
	}

	public static class ZipUpdateBookmark
	{
		/**
		 * Set to 2 or 3 by updateFromZips; a value of 3 combined with an existing .new file makes
		 * a later call skip the merge.
		 */
		public int iStage;
		public String iLastFile;
		public String iLastEntry;
		public String iLastHttpRequestTimeInSec;
		public String iDeletedFiles;
		public MHUtils.MHError iErr;
		/**
		 * Seconds: the value is multiplied by 1000 to build the Date passed to the callback.
		 */
		public long iCurrentTimestamp;
		public MHUtils.MHThreadCtrlFlag iThreadCtrlFlag;
		public MHZipUpdateCallbackIntf iMHZipUpdateCallback;
	}

	private static final String DELETED_LIST = "deleted.txt";

	/**
	 * Stage 2 while the merged zip "<book zip>.new" is written, 3 once it is complete; a stage-3
	 * bookmark whose .new file exists skips the merge. Errors go to aBm.iErr.
	 */
	public static void updateFromZips(MHZipArchive aZip, Vector<String> aBundleNames, String aBundlesDir, ZipUpdateBookmark aBm)
	{
		MHZipUpdateCallbackIntf cb = aBm.iMHZipUpdateCallback;
		String newZip = aZip.getFileName() + ".new";
		Map<String, ZipFile> bundles = new LinkedHashMap<String, ZipFile>();
		Map<String, ZipFile> changed = new LinkedHashMap<String, ZipFile>();
		Set<String> deleted = new LinkedHashSet<String>();
		try
		{
			// oldest first: the names hold the newest at index 0
			for (int i = aBundleNames.size() - 1; i >= 0; i--)
			{
				// Recorded before the bundle is opened, so both the error text and a reader of the
				// bookmark name the failing bundle.
				aBm.iLastFile = aBundleNames.get(i);
				try
				{
					// The directory and the name are concatenated directly, so aBundlesDir must
					// end with a separator.
					ZipFile b = new ZipFile(aBundlesDir + aBm.iLastFile);
					// The bundle goes into the map before it is read, so the finally block closes
					// it even if readBundle throws.
					bundles.put(aBm.iLastFile, b);
					readBundle(b, changed, deleted);
				}
				catch (IOException e)
				{
					// Returns with the error set; the finally block closes only the bundles opened
					// so far.
					aBm.iErr = MHUtils.MHError.get("Update", 2, "Unreadable update bundle " + aBm.iLastFile + ": " + e.getMessage());
					return;
				}
			}

			// The merge is redone from the start unless the stage is 3 and the file exists, for
			// example a stage-3 bookmark whose .new file was deleted merges again.
			if (aBm.iStage != 3 || !new File(newZip).exists())
			{
				aBm.iStage = 2;
				if (!merge(aZip.getFileName(), newZip, changed, deleted, aBm))
				{
					// The partial file is removed and iStage stays 2, so the next call merges
					// again.
					new File(newZip).delete();
					return;
				}
				aBm.iStage = 3;
			}
			// A cancel here leaves iStage at 3 with the .new file present, so a later call with
			// this bookmark goes straight to reporting deletions.
			if (aBm.iThreadCtrlFlag.cancelled())
				return;

			String unpackDir = MHUrlBuilder.getUnpackDirFor(cb.longBookId());
			for (String path : deleted)
			{
				// Deleted paths are reported as full paths under the book's unpack folder; the
				// first error stops the loop and the remaining paths are not reported.
				MHUtils.MHError err = cb.update(aBm, unpackDir + path, true);
				if (err != null)
				{
					aBm.iErr = err;
					return;
				}
			}
			// Null rather than an empty string when no bundle deleted anything.
			String deletedList = deleted.isEmpty() ? null : TextUtils.join("\n", deleted);
			aBm.iErr = cb.update(aBm, newZip, new Date(aBm.iCurrentTimestamp * 1000), deletedList);
		}
		finally
		{
			// The bundles stay open until here because merge copies the changed entries straight
			// out of them.
			for (ZipFile b : bundles.values())
			{
				try
				{
					b.close();
				}
				catch (IOException e) {}
			}
		}
	}

	// A later bundle overrides what an earlier one changed or deleted.
	private static void readBundle(ZipFile aBundle, Map<String, ZipFile> aChanged, Set<String> aDeleted) throws IOException
	{
		// Entries are handled in each bundle's own order. For example, if bundle 1 changes a.html
		// and bundle 2 lists it in deleted.txt, a.html ends up only in the deleted set. The list
		// entry itself is never copied into the book.
		Enumeration<? extends ZipEntry> entries = aBundle.entries();
		while (entries.hasMoreElements())
		{
			ZipEntry e = entries.nextElement();
			if (e.getName().equals(DELETED_LIST))
			{
				String list;
				InputStream in = null;
				try
				{
					in = aBundle.getInputStream(e);
					list = MHUtils.MHStream.stringFrom(in);
				}
				finally
				{
					MHUtils.closeNignoreException(in);
				}
				// Each line is trimmed and blank lines are dropped, so "\r\n" line ends and a
				// trailing newline give no empty paths.
				for (String path : list.split("\n"))
				{
					path = path.trim();
					if (path.length() > 0)
					{
						aChanged.remove(path);
						aDeleted.add(path);
					}
				}
			}
			else
			{
				// The value is the bundle, not the entry; merge fetches the entry from it again by
				// name.
				aChanged.put(e.getName(), aBundle);
				aDeleted.remove(e.getName());
			}
		}
	}

	// false when cancelled or failed (aBm.iErr set on failure)
	private static boolean merge(String aBookZip, String aNewZip, Map<String, ZipFile> aChanged, Set<String> aDeleted, ZipUpdateBookmark aBm)
	{
		MHZipUpdateCallbackIntf cb = aBm.iMHZipUpdateCallback;
		// The output is created before the lock is taken, and try-with-resources closes it on
		// every return, including a cancel.
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(aNewZip)))
		{
			// The lock covers only reading the book zip; the updateUnlock in finally runs before
			// the changed entries are copied from the bundles.
			cb.updateLock();
			try (ZipFile book = new ZipFile(aBookZip))
			{
				aBm.iLastFile = aBookZip;
				Enumeration<? extends ZipEntry> entries = book.entries();
				while (entries.hasMoreElements())
				{
					ZipEntry e = entries.nextElement();
					if (aBm.iThreadCtrlFlag.cancelled())
						return false;
					// Changed entries are skipped here and written after the loop, so the new zip
					// holds the untouched entries first and the replacements last.
					if (!aChanged.containsKey(e.getName()) && !aDeleted.contains(e.getName()))
						copyEntry(book, e, out, aBm);
				}
			}
			finally
			{
				cb.updateUnlock();
			}
			for (Map.Entry<String, ZipFile> c : aChanged.entrySet())
			{
				if (aBm.iThreadCtrlFlag.cancelled())
					return false;
				aBm.iLastFile = c.getValue().getName();
				// The entry is looked up by name in the bundle that last provided it, which is the
				// newest copy.
				copyEntry(c.getValue(), c.getValue().getEntry(c.getKey()), out, aBm);
			}
			return true;
		}
		catch (IOException e)
		{
			// Any I/O failure while opening, reading or writing ends up here; merge returns false
			// and the caller deletes the .new file.
			aBm.iErr = MHUtils.MHError.get("Update", 3, "Could not merge the update into " + aBookZip + ": " + e.getMessage());
			return false;
		}
	}

	private static void copyEntry(ZipFile aFrom, ZipEntry aEntry, ZipOutputStream aOut, ZipUpdateBookmark aBm) throws IOException
	{
		aBm.iLastEntry = aEntry.getName();
		// A fresh entry carries only the name and the time, so the output stream compresses the
		// data itself instead of expecting the source entry's sizes and method.
		ZipEntry n = new ZipEntry(aEntry.getName());
		n.setTime(aEntry.getTime());
		aOut.putNextEntry(n);
		InputStream in = null;
		try
		{
			in = aFrom.getInputStream(aEntry);
			MHUtils.MHStream.copy(in, aOut);
		}
		finally
		{
			MHUtils.closeNignoreException(in);
		}
		// The entry is closed only after the source stream, so a failed copy throws before the
		// entry is finished.
		aOut.closeEntry();
	}
}
