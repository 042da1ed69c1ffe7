package net.pritenia.adaptation.elements;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Random;
import java.util.concurrent.locks.ReentrantLock;

import android.util.Log;

/**
 * Small helpers shared by the library: flags, streams, strings, dates, logging, errors.
 */
public class MHUtils {

	/**
	 * Close errors are swallowed. Null is ignored.
	 */
	public static void closeNignoreException(Closeable aCloseable) {
		if (aCloseable != null) {
			try {
				aCloseable.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * aLock.wait(aTimeoutMs); a negative timeout waits until notified. The caller holds the monitor.
	 */
	public static void waitNignoreException(Object aLock, long aTimeoutMs) {
		try {
			// A timeout of 0 also waits until notified, as Object.wait(0) does. Interrupts are
			// swallowed and the interrupt status stays cleared.
			if (aTimeoutMs < 0)
				aLock.wait();
			else
				aLock.wait(aTimeoutMs);
		} catch (InterruptedException e) {
		}
	}

	public static class MHFlag {
		private int iBits;

		public synchronized void setBits(int aMask) {
			iBits |= aMask;
		}

		public synchronized void clearBits(int aMask) {
			iBits &= ~aMask;
		}

		/** True when all bits of the mask are set. */
		public synchronized boolean checkBits(int aMask) {
			// A mask of 0 always gives true.
			return (iBits & aMask) == aMask;
		}

		public synchronized boolean atLeastOneBit(int aMask) {
			// A mask of 0 always gives false.
			return (iBits & aMask) != 0;
		}
	}

	/**
	 * Start/cancel/stop handshake between a worker thread and its controller, plus the worker's
	 * "nothing to do" sleep and a lock for the callbacks that wake it.
	 */
	public static class MHThreadCtrlFlag {
		private boolean ibCancelled;
		private boolean ibStopped;
		private boolean ibWaitBit;
		private int iWakeups;
		private final ReentrantLock iLock = new ReentrantLock();

		public synchronized void start() {
			// Clears a cancel() made before start().
			ibStopped = false;
			ibCancelled = false;
		}

		public synchronized void cancel() {
			ibCancelled = true;
			notifyAll();
		}

		public synchronized boolean cancelled() {
			return ibCancelled;
		}

		public synchronized void stopNnotify() {
			ibStopped = true;
			notifyAll();
		}

		public synchronized boolean stopped() {
			return ibStopped;
		}

		/** Blocks until stopNnotify(), also for a flag that was never started. */
		public synchronized void waitIfnotStopped() {
			try {
				// The loop guards against spurious wakeups. An interrupt ends the wait early and
				// restores the interrupt flag.
				while (!ibStopped)
					wait();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}

		/** Timed wait that a wakeup() or cancel() during the wait ends early. */
		public synchronized void waitFor(long aMs) {
			// Fixed deadline, so spurious wakeups do not lengthen the wait.
			long end = System.currentTimeMillis() + aMs;
			// Only a wakeup() after this snapshot ends the wait early.
			int wakeups = iWakeups;
			try {
				while (!ibCancelled && wakeups == iWakeups) {
					long left = end - System.currentTimeMillis();
					// Needed because wait(0) would block until notified. A zero or negative aMs
					// returns at once.
					if (left <= 0)
						break;
					wait(left);
				}
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}

		public synchronized void setWaitBit() {
			ibWaitBit = true;
		}

		/** Sleeps while the wait bit is armed (a wakeup() that came first clears it), then re-arms it. */
		public synchronized void sleepIfNothing2do() throws InterruptedException {
			// A wakeup() before this call has cleared the bit, so the call returns at once and the
			// wakeup is not lost. cancel() also ends the sleep.
			while (ibWaitBit && !ibCancelled)
				wait();
			ibWaitBit = true;
		}

		public synchronized void wakeup() {
			ibWaitBit = false;
			// Counted so waitFor notices a wakeup even after sleepIfNothing2do has re-armed the
			// bit.
			iWakeups++;
			notifyAll();
		}

		/** 0 when the lock was acquired. */
		public int tryLock() {
			// Never blocks. Reentrant: the holding thread gets 0 again and then needs one unlock
			// per success.
			return iLock.tryLock() ? 0 : 1;
		}

		public void unlock() {
			iLock.unlock();
		}
	}

	public static class MHStream {
		public static long copy(InputStream aIn, OutputStream aOut) throws IOException {
			byte[] buf = new byte[8192];
			long total = 0;
			int n;
			// read returns -1 at end of stream. Neither stream is closed here.
			while ((n = aIn.read(buf)) > 0) {
				aOut.write(buf, 0, n);
				total += n;
			}
			return total;
		}

		public static byte[] readToByteArray(InputStream aIn) throws IOException {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			copy(aIn, out);
			return out.toByteArray();
		}

		/** The whole stream as UTF-8 text ("" for an empty stream). */
		public static String stringFrom(InputStream aIn) throws IOException {
			return new String(readToByteArray(aIn), StandardCharsets.UTF_8);
		}

		/** Writes the UTF-8 bytes and flushes; the stream stays open. */
		public static void appendStringTo(String aString, OutputStream aOut) throws IOException {
			aOut.write(aString.getBytes(StandardCharsets.UTF_8));
			aOut.flush();
		}
	}

	public static class MHRange {
		public int location;
		public int length;
	}

	/** A display size in pixels. */
	public static class MHSize {
		public int iWidth;
		public int iHeight;
	}

	public static class MHString {
		private static final int GLYPH_WIDTH = 8;
		private static final int LINE_HEIGHT = 20;

		/** The file's UTF-8 text, null when the file does not exist. */
		public static String readStringFromFile(String aPath) throws IOException {
			File f = new File(aPath);
			if (!f.exists())
				return null;
			FileInputStream in = new FileInputStream(f);
			try {
				return MHStream.stringFrom(in);
			} finally {
				closeNignoreException(in);
			}
		}

		public static String lastPathComponent(String aPath) {
			// No slash gives the whole string. A trailing slash gives "".
			return aPath.substring(aPath.lastIndexOf('/') + 1);
		}

		/**
		 * Height of a text of aLength characters wrapped to the width of aSize (average glyph 8 px,
		 * line 20 px), with aPadding pixels above and below.
		 */
		public static int approxHeightOfTextOfLength(int aLength, int aPadding, MHSize aSize) {
			// Width 320 gives 40 characters per line. 85 characters gives 3 lines, so 60 + 2 *
			// aPadding. Length 0 still counts as one line.
			int perLine = Math.max(1, aSize.iWidth / GLYPH_WIDTH);
			int lines = Math.max(1, (aLength + perLine - 1) / perLine);
			return lines * LINE_HEIGHT + 2 * aPadding;
		}

		/**
		 * Finds aFind in aString within aRange (null = the whole string); location is -1 when absent.
		 */
		public static MHRange rangeOfString(String aString, String aFind, MHRange aRange) {
			MHRange r = new MHRange();
			r.location = -1;
			r.length = aFind.length();
			if (aString != null) {
				int from = aRange == null ? 0 : aRange.location;
				// The range end is clipped to the string length.
				int end = aRange == null ? aString.length() : Math.min(aString.length(), aRange.location + aRange.length);
				int i = aString.indexOf(aFind, from);
				// Only the first occurrence from "from" is tried. A match that runs past the range
				// end gives -1.
				if (i >= 0 && i + aFind.length() <= end)
					r.location = i;
			}
			return r;
		}
	}

	public static class MHDate {
		public static long timeIntervalSince1970() {
			return System.currentTimeMillis() / 1000;
		}

		public static long timeIntervalSince1970(Date aDate) {
			return aDate.getTime() / 1000;
		}

		/** Whole days from aFrom to aTo (null = now). */
		public static long calcDayDifference(Date aFrom, Date aTo) {
			long to = aTo == null ? System.currentTimeMillis() : aTo.getTime();
			// Fixed 24-hour days, truncated toward zero: 47 hours gives 1. The result is negative
			// when aFrom is later than aTo.
			return (to - aFrom.getTime()) / 86400000L;
		}
	}

	public static class MHMath {
		private static final Random iRandom = new Random();

		public static double randomFrom0to1() {
			return iRandom.nextDouble();
		}

		public static int randomSign() {
			return iRandom.nextBoolean() ? 1 : -1;
		}
	}

	public static class MHLog {
		public static void i(String aTag, String aMsg) {
			Log.i(aTag == null ? "MH" : aTag, aMsg == null ? "(null)" : aMsg);
		}

		/** "Class.method" of the caller, e.g. "BookUpdateWorkerThread.checkForUpdate". */
		public static String OBJ_METHOD_TAG(Object aObj) {
			StackTraceElement[] st = new Throwable().getStackTrace();
			// st[0] is this method and st[1] its caller. The class name comes from aObj, so a
			// subclass shows its own name.
			String method = st.length > 1 ? st[1].getMethodName() : "";
			return aObj.getClass().getSimpleName() + "." + method;
		}
	}

	public static class MHError {
		public int iCode;
		public String iDomain;
		public String iMessage;

		public static MHError get(String aDomain, int aCode, String aMessage) {
			MHError err = new MHError();
			err.iDomain = aDomain;
			err.iCode = aCode;
			err.iMessage = aMessage;
			return err;
		}

		public static String getMessageFrom(MHError aErr) {
			return aErr == null ? null : aErr.iMessage;
		}
	}

	public static class MHUrl {
		private final String iUrl;
		private final URI iUri;

		private MHUrl(String aUrl) {
			iUrl = aUrl;
			// An invalid URL, such as one with an unescaped space, throws
			// IllegalArgumentException.
			iUri = URI.create(aUrl);
		}

		public static MHUrl parse(String aUrl) {
			return new MHUrl(aUrl);
		}

		/** Decoded local path of a file: URL. */
		public String getPath() {
			return iUri.getPath();
		}

		public static boolean isFileUrl(String aUrl) {
			return aUrl != null && aUrl.startsWith("file:");
		}

		@Override
		public String toString() {
			return iUrl;
		}
	}
}
