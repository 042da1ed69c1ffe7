package net.pritenia.adaptation.ccal;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import net.pritenia.adaptation.elements.MHUtils;

/**
 * One object per zip path through createZip. The ZipFile opens on first use and stays open until
 * close().
 */
public class MHZipArchive extends MHArchive
{
	public interface ZipArchiveObserver
	{
		// false stops the unpacking
		boolean unpackFileStart(String aFile);
		void unpackFileFinish(String aFile);
		void processedZipEntry(MHZipArchive aArchive, String aFile);
	}

	public interface ZipArchiveDelegate
	{
		// asked before an entry replaces a file on disk; false keeps the file
		boolean OverWriteOperation(String aFile, long aTimeGmt);
	}

	/**
	 * Both fields are optional; null skips their calls.
	 */
	public ZipArchiveObserver observer;
	public ZipArchiveDelegate delegate;

	private ZipFile iZip;

	MHZipArchive(String aZipPath)
	{
		super(aZipPath);
	}

	public static MHArchive addZip(String aZipPath)
	{
		return createZip(aZipPath);
	}

	@Override
	public synchronized void open() throws IOException
	{
		// A second open is a no-op while the zip is open.
		if (iZip == null)
			iZip = new ZipFile(iFileName);
	}

	@Override
	public synchronized void close()
	{
		if (iZip != null)
		{
			try
			{
				iZip.close();
			}
			catch (IOException e) {}
			// Cleared even when close fails, so the next use reopens the file.
			iZip = null;
		}
	}

	@Override
	public synchronized boolean opened()
	{
		return iZip != null;
	}

	private synchronized ZipFile zip() throws IOException
	{
		open();
		return iZip;
	}

	@Override
	public InputStream inputStreamFor(String aEntryName) throws Exception
	{
		ZipFile z = zip();
		ZipEntry e = z.getEntry(aEntryName);
		// A missing entry throws rather than returning null.
		if (e == null)
			throw new FileNotFoundException(aEntryName);
		return z.getInputStream(e);
	}

	/**
	 * Entries under aSkipPrefix are not extracted; a file of theirs that is on disk already (a
	 * saved, annotated page) is only shown to the delegate. Every written file gets its entry's time.
	 */
	@Override
	public void unzipZipFileTo(String aDestDir, String aSkipPrefix) throws Exception
	{
		ZipFile z = zip();
		String skip = dirPrefix(aSkipPrefix);
		Enumeration<? extends ZipEntry> entries = z.entries();
		while (entries.hasMoreElements())
		{
			ZipEntry e = entries.nextElement();
			// aDestDir is joined directly, so it must end with "/".
			String path = aDestDir + e.getName();
			File f = new File(path);
			long timeMs = e.getTime();
			if (skip != null && e.getName().startsWith(skip))
			{
				if (delegate != null && !e.isDirectory() && f.exists())
					delegate.OverWriteOperation(path, timeMs / 1000);
				continue;
			}
			if (e.isDirectory())
			{
				f.mkdirs();
				continue;
			}
			if (observer != null && !observer.unpackFileStart(path))
				throw new IOException("cancelled");
			// finish pairs with start even when the file is kept or fails (the observer may hold a lock)
			try
			{
				if (delegate != null && f.exists() && !delegate.OverWriteOperation(path, timeMs / 1000))
					continue;
				// Entries can come without their folder entries.
				f.getParentFile().mkdirs();
				InputStream in = null;
				OutputStream out = null;
				try
				{
					in = z.getInputStream(e);
					out = new FileOutputStream(f);
					MHUtils.MHStream.copy(in, out);
				}
				finally
				{
					MHUtils.closeNignoreException(in);
					MHUtils.closeNignoreException(out);
				}
				// Set after the stream is closed, so the write does not move the time again.
				f.setLastModified(timeMs);
			}
			finally
			{
				if (observer != null)
					observer.unpackFileFinish(path);
			}
			// Reached only for written files; kept, skipped and folder entries are not reported.
			if (observer != null)
				observer.processedZipEntry(this, path);
		}
	}
}
