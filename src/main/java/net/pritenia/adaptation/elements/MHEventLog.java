/*
 * Keeps one process-wide event log that writes usage events and financial events as
 * comma-separated lines to two files under a base path. Each file has its own background MHWorker
 * thread. Callers build an event and pass it to log() or logFr(), which queue it under the queue's
 * lock. The worker thread takes the whole queue as a batch and writes each event's toString()
 * followed by CR LF. The singleton, the user id and the device id are static and shared by callers
 * and worker threads. stop() queues the closing events first and then cancels each worker, which
 * writes what is still queued before its thread ends.
 */
package net.pritenia.adaptation.elements;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.Vector;

import junit.framework.Assert;

import net.pritenia.adaptation.sal.MHSystem;

/**
 * Records usage events and financial events.
 */
public class MHEventLog {
	/**
	 * A limit of 0 means every financial event wakes the writer as soon as it is queued.
	 */
	private static final int FR_LINE_LIMIT				= 0;
	/**
	 * With a limit of 1, log() wakes the usage writer only once two events are pending.
	 */
	private static final int LINE_LIMIT					= 1;
	protected static MHEventLog iEventLog				= null;
	/**
	 * Each event's toString() reads this on the worker thread, so a line carries the id current
	 * when it is written, not when the event was made. The worker also replaces it from the uid
	 * file.
	 */
	protected static String iUserId						= null;
	/**
	 * Keeps this value when the device UUID cannot be read because of a SecurityException.
	 */
	public static String iDeviceId 						= "Anonymous";
	protected MHWorker iMHWorker						= null;
	protected MHWorker iMHFrWorker						= null;
	protected String iFilePath;

	/**
	 * Only one instance may exist at a time: the assertion fails until stop() has cleared the
	 * previous one. A null user id falls back to the device id.
	 */
	protected MHEventLog(String aFilePath, String aUserId) {
		Assert.assertTrue(iEventLog == null);
		try {
			iDeviceId = MHSystem.deviceUUID();
		}
		catch (SecurityException e) {
		}
		iUserId = ((aUserId == null)? iDeviceId:aUserId);
		iEventLog = this;
		iFilePath = aFilePath;
	}

	public static boolean exists() {
		return iEventLog != null;
	}

	public static boolean canLog() {
		return iEventLog != null && iEventLog.iMHWorker != null && iEventLog.iMHWorker.isOk();
	}

	/**
	 * The worker's constructor opens the log file on the calling thread, and only the writing runs
	 * on the new thread. Later calls do nothing while a worker exists.
	 */
	protected void startUsageWorker() {
		if (iMHWorker == null) {
			iMHWorker = new MHWorker(".lgU");
			Thread thread = new Thread(iMHWorker, "MHEventLog"); 
			thread.start();
		}
	}

	protected void startFrWorker() {
		if (iMHFrWorker == null) {
			iMHFrWorker = new MHWorker(".frU");
			Thread thread = new Thread(iMHFrWorker, "MHFinancialLog"); 
			thread.start();
		}
	}

	/**
	 * Each cancel() blocks until that worker's thread has written its queue and closed its file.
	 */
	protected void stopWorkers() {
		if (iMHWorker != null) {
			iMHWorker.cancel();
			iMHWorker = null;
		}
		if (iMHFrWorker != null) {
			iMHFrWorker.cancel();
			iMHFrWorker = null;
		}
	}

	/**
	 * The closing events are queued before the workers are cancelled, so they are the last lines
	 * written. If no log exists, every step does nothing.
	 */
	public static void stop() {
		MHEventLog.log(new MHTerminateEvent());
		MHEventLog.logFr(new MHLibraryCloseFrEvent());
		if (iEventLog != null) {
			iEventLog.stopWorkers();
			iEventLog = null;
		}
	}

	/**
	 * Overwrites the uid file under the log's base path, which the usage worker reads back on each
	 * pass of its run loop. The singleton must exist, since the path comes from it.
	 */
	static void storeUserId() throws Exception {
		if (iUserId != null) {
			FileOutputStream out=new FileOutputStream(iEventLog.iFilePath + "uid");
			try {
				MHUtils.MHStream.appendStringTo(iUserId, out);
			}
			finally {
				MHUtils.closeNignoreException(out);
			}
		}
	}
	/**
	 * Returns the user id only when it looks like an e-mail address, otherwise an empty string.
	 */
	public static String userId() {
		// For example "a@b" is returned as it is, while an id without '@', such as the default
		// "Anonymous", yields an empty string.
		return (iUserId != null && iUserId.indexOf('@', 0) >= 0)? iUserId:"";
	}

	/**
	 * The in-memory id changes even when writing the uid file fails, because any exception is
	 * ignored.
	 */
	public static void setUserId(String aUserId) {
		iUserId= aUserId;
		try {
			storeUserId();
		} catch (Exception e) {
		}
	}

	/**
	 * Events are dropped silently when no log or no usage worker exists. The worker's stream need
	 * not be open, because it is reopened on the worker thread.
	 */
	public static void log(MHUsageEvent aMHUsageEvent) {
		if (iEventLog != null && iEventLog.iMHWorker != null)
			iEventLog.iMHWorker.log(aMHUsageEvent, LINE_LIMIT);
	}

	public static void logFr(MHFinancialEvent aMHFinancialEvent) {
		// As in log(), the worker's stream need not be open; the worker reopens it on its own
		// thread.
		if (iEventLog != null && iEventLog.iMHFrWorker != null)
			iEventLog.iMHFrWorker.log(aMHFinancialEvent, FR_LINE_LIMIT);
	}

	/**
	 * Called on the worker thread after each batch has been flushed; it does nothing here.
	 */
	protected void done(MHWorker worker) {
	}

	public static class MHLogEvent {
    	/**
    	 * Set when the event is created, so the timestamp marks when the event happened, not when
    	 * the worker wrote it.
    	 */
    	GregorianCalendar iTime= new  GregorianCalendar();

    	String timeStamp() {
    		String formattedDateString;
			// GregorianCalendar counts months from zero, hence the +1. Every field except the year
			// is padded to two digits, so month 0 becomes 01 and hour 7 becomes 07.
			formattedDateString = String.format(Locale.UK, "%d:%02d:%02d:%02d:%02d:%02d",
					iTime.get(GregorianCalendar.YEAR),
					iTime.get(GregorianCalendar.MONTH)+1,
					iTime.get(GregorianCalendar.DAY_OF_MONTH),
					iTime.get(GregorianCalendar.HOUR_OF_DAY),
					iTime.get(GregorianCalendar.MINUTE),
					iTime.get(GregorianCalendar.SECOND));
    		return formattedDateString;
    	}

    	public boolean isTerminateEvent() {
    		return false;
    	}
	}

	public static class MHFinancialEvent extends MHLogEvent {
    	protected static final String FR_REPORT_BOOKEVENT_FORMAT = "%s,%s,%s";
    	protected static final String FR_REPORT_EVENT_FORMAT = "%s,%s";
		protected static final String FR_REPORT_LINEID_FORMAT = "%s,%s,%s,%s";
    	protected String iBookID;

    	protected MHFinancialEvent() {
    	}
		protected MHFinancialEvent(String aBookID) {
			super();
			iBookID= aBookID;
		}

		/**
		 * The device UUID is fetched each time the line is built, on the worker thread. The fields
		 * are user id, timestamp, device id and the fixed platform name.
		 */
		protected String lineID() {
			String devID= MHSystem.deviceUUID();
			return String.format(Locale.UK, FR_REPORT_LINEID_FORMAT, iUserId, timeStamp(), devID, "Android");
		}

		@Override
		public String toString() {
			return lineID();
		}
	}	
	public static class MHLibraryCloseFrEvent extends MHFinancialEvent {
		public MHLibraryCloseFrEvent() {}
		
		public boolean isTerminateEvent() {
			return true;
		}
		@Override
		public String toString() {
			// Gives CLOSE followed by the four line-id fields. Because this is a terminate event,
			// log() wakes the writer for it at once.
			return String.format(Locale.UK, FR_REPORT_EVENT_FORMAT, "CLOSE", lineID());
		}
	}
	public static class MHBookInstallFrEvent extends MHFinancialEvent {
		public MHBookInstallFrEvent(String aBookID) {
			super(aBookID);
		}
		@Override
		public String toString() {
			return String.format(Locale.UK, FR_REPORT_BOOKEVENT_FORMAT, "INSTALL", lineID(), iBookID);
		}
	}
	public static class MHBookUninstallFrEvent extends MHFinancialEvent {
		public MHBookUninstallFrEvent(String aBookID) {
			super(aBookID);
		}
		@Override
		public String toString() {
			return String.format(Locale.UK, FR_REPORT_BOOKEVENT_FORMAT, "UNINSTALL", lineID(), iBookID);
		}
	}
	public static class MHBookAccessFrEvent extends MHFinancialEvent {
		public MHBookAccessFrEvent(String aBookID) {
			super(aBookID);
		}
		@Override
		public String toString() {
			// The worker skips a null line, so no line is written for a book id that
			// isPriteniaBookID rejects.
			if (MHUrlBuilder.isPriteniaBookID(iBookID))
				return String.format(Locale.UK, FR_REPORT_BOOKEVENT_FORMAT, "ACCESS", lineID(), iBookID);
			else return null;
		}
	}

	public static class MHUsageEvent extends MHLogEvent {
		static final String FORMAT = "USAGE,%s,%s";
		protected static final String USAGE_LINE_ID = "USAGE";

		protected String lineID() {
			// No Locale is given, but only %s fields are used, so the default locale does not
			// change the text.
			return String.format(FORMAT, iUserId, timeStamp());
		}

		@Override
		public String toString() {
			return lineID();
		}
	}

	public static class MHLaunchEvent extends MHUsageEvent {
		static final String FORMAT = "%s,LAUNCH";

		@Override
		public String toString() {
			// Appends LAUNCH after the base fields USAGE, user id and timestamp.
			return String.format(FORMAT, super.toString());
		}
	}	

	static public class MHTerminateEvent extends MHUsageEvent {
		static final String 	FORMAT = "%s,TERMINATE";

		/**
		 * Makes log() use a limit of 0, so the writer is woken for this event immediately.
		 */
		public boolean isTerminateEvent() {
			return true;
		}

		@Override
		public String toString() {
			return String.format(FORMAT, super.toString());
		}
	}

	static public class MHPageAccessEvent extends MHUsageEvent {
		private static final String FORMAT = "%s,ACCESS,%s,%s,%d,%d";
		String 			iBookId			= null;
		String 			iResource		= null;
		static final public int BOOKMARKED	= 1;
		static final public int HAS_NOTES	= 2;
		int 			iFlags;
		static private final String FORMAT_CSV = "%s,%s,%d,%d";

		public MHPageAccessEvent(String aBookId, String aResource, int aFlags) {
			iBookId= aBookId;
			// Commas in the resource are replaced by semicolons so it stays a single field of the
			// line. aResource must not be null.
			iResource= aResource.replaceAll(",", ";");
			iFlags= aFlags;
		}

		@Override
		public String toString() {
			String s= super.toString();
			// The two flag fields are the masked bits, not booleans: flags 3 give 1 and 2, and
			// flags 2 give 0 and 2.
			return String.format(Locale.UK, FORMAT, s, iBookId, iResource, (iFlags & BOOKMARKED), (iFlags & HAS_NOTES));
		}

		protected String toCSV() {
			return String.format(Locale.UK, FORMAT_CSV, iBookId, iResource, (iFlags & BOOKMARKED), (iFlags & HAS_NOTES));
		}
	}

	static public class MHSearchAccessEvent extends MHPageAccessEvent {
		private static final String FORMAT = "%s,SEARCH,%s,%s";
		private static final String FORMAT_CSV = "%s,%s,%s";
		String 			iSearchTerm		= null;

		public MHSearchAccessEvent(String aBookId, String aResource, String aSearchTerm) {
			super(aBookId, aResource, 0);
			// A null or empty term is written as N/A, and commas become semicolons as with the
			// resource.
			iSearchTerm= ((aSearchTerm == null || aSearchTerm.length() == 0)? "N/A":aSearchTerm).replaceAll(",", ";");
		}

		@Override
		protected String toCSV() {
			return String.format(Locale.UK, FORMAT_CSV, iBookId, iResource, iSearchTerm);
		}

		@Override
		public String toString() {
			// super.toCSV() supplies book id, resource and the two zero flags. A line therefore
			// reads USAGE, user id, timestamp, SEARCH, book id, resource, 0, 0, term.
			return String.format(Locale.UK, FORMAT, lineID(), super.toCSV(), iSearchTerm);
		}
	}
	/**
	 * Background writer that appends queued events to the usage or financial log file.
	 */
	public class MHWorker implements Runnable {
		/**
		 * The queue also serves as the monitor shared by log(), cancel() and run().
		 */
		private Vector<MHLogEvent> iLines= new Vector<MHEventLog.MHLogEvent>();
		public FileOutputStream iOut		= null;
		/**
		 * Starts at the existing file length and grows by each byte written, so it tracks the file
		 * size while the stream is open.
		 */
		public long iOutOffset				= 0;
		private MHUtils.MHThreadCtrlFlag iThreadCtrlFlag= new MHUtils.MHThreadCtrlFlag();
		private String iFileType;

		/**
		 * A failure to open is ignored here. isOk() then reports false, and run() opens the stream
		 * again before writing.
		 */
		public MHWorker(String fileType) {
			iFileType= fileType;
			try {
				openStream();
			} catch (IOException e) {
			}
		}
		boolean isOk() {
			return iOut != null;
		}

		/**
		 * Any failure, including a missing file, leaves the current id unchanged.
		 */
		void readUserId() {
			FileInputStream in= null;
			try {
				in= new FileInputStream(iEventLog.iFilePath + "uid");
				String uid= MHUtils.MHStream.stringFrom(in);
				if (uid != null) 
					iUserId= uid;
			}
			catch (Exception e) {
			}
			MHUtils.closeNignoreException(in);
		}

		private boolean isUsageLog() {
			return iFileType.equals(".lgU");
		}

		public String filePathName() {
			return iFilePath + (isUsageLog()? "usage.log":"fr.log");
		}
		/**
		 * Opens in append mode and creates the base directory when needed. The file name depends
		 * on the type given to the constructor.
		 */
		public void openStream() throws IOException {
			File dir= new File(iFilePath);
			if (!dir.exists())
				if (!dir.mkdirs())
					throw new IOException("failed to create dir " + iFilePath);
			File f= new File(filePathName());
			iOutOffset= f.length();
			iOut= new FileOutputStream(f, true);
		}

		@Override
		public void run() {
			// Each pass re-reads the uid file, including the pass that follows an error.
			while (!iThreadCtrlFlag.cancelled()) {
				try {
					readUserId();
					// after a cancel, the events still queued are written before the loop ends
					while (!iThreadCtrlFlag.cancelled() || !iLines.isEmpty()) {
						Vector<MHLogEvent> lines= null;
						synchronized (iLines) {
							// wait until log() or cancel() signals new work; events or a cancel that
							// came while the last batch was written are not waited for
							if (!iThreadCtrlFlag.cancelled() && iLines.isEmpty())
								MHUtils.waitNignoreException(iLines, -1);
							// Copying and clearing under the lock lets log() queue new events
							// while this batch is written.
							lines= (Vector<MHLogEvent>) iLines.clone();
							iLines.clear();
							if (iOut == null)
								openStream();
						}
						for (MHLogEvent evnt : lines) {
							String line= evnt.toString();
							if (line != null) {
								// Encodes with the platform's default charset.
								byte[] b= line.getBytes();
								iOut.write(b);
								iOutOffset+= b.length;
								iOut.write(MHConstants.CR_LF);
								iOutOffset+= MHConstants.CR_LF.length;
							}
						}
						// Flushes once per batch, not once per line.
						iOut.flush();
						done(this);	
						lines.clear();
					}
				}
				catch (IOException e) {
					// The stream is closed and reopened on the next batch after a 500 ms pause.
					// The events of the batch that failed are not queued again.
					MHUtils.closeNignoreException(iOut);
					iOut= null;
					try {
						Thread.sleep(500);
					} catch (InterruptedException e1) {
					}
				}
				catch (Throwable e) {
					// Unlike an IOException, other errors retry without a pause.
					MHUtils.closeNignoreException(iOut);
					e.printStackTrace();
					iOut= null;
				}
			}
	        MHUtils.closeNignoreException(iOut);
	        iOut= null;
	        // Releases a cancel() that is waiting for this thread to finish.
	        iThreadCtrlFlag.stopNnotify();
		}
		
		/**
		 * Queues an event; the writer is woken once more than aLimit events are pending.
		 */
		void log(MHLogEvent aEvent, int aLimit) {
			// Terminate events wake the writer whatever the limit.
			if (aEvent.isTerminateEvent())
				aLimit= 0;
			synchronized (iLines) {
				iLines.add(aEvent);
				// With limit 1, the first event waits in the queue; the second makes the size 2
				// and wakes the writer.
				if (iLines.size() > aLimit)
					iLines.notify();
			}
		}

		/**
		 * Notifying under the lock wakes a run() waiting on an empty queue. The call then blocks
		 * until run() has drained the queue and stopped.
		 */
		public void cancel() {
			iThreadCtrlFlag.cancel();
			synchronized(iLines) {
				iLines.notify();
			}
			iThreadCtrlFlag.waitIfnotStopped();
		}
	}
}
