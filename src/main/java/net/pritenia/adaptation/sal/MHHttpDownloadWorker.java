/*
 * Downloads a URL into a partial file on a background thread and renames it to the destination
 * once the whole body has been read. When the partial file already holds bytes, the request asks
 * for the rest with a Range header and appends to it; a 200 response starts the file over. A timer
 * reports progress to the caller's callbacks every 1.5 seconds, and dwnlOnDone or dwnlOnException
 * reports the outcome. start() and abort() are synchronized, and abort() blocks until the download
 * thread signals that it has stopped.
 */
package net.pritenia.adaptation.sal;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import junit.framework.Assert;

import net.pritenia.adaptation.ccal.MHHttpClient;
import net.pritenia.adaptation.ccal.MHHttpErrorHandler;
import net.pritenia.adaptation.elements.MHUrlBuilder;
import net.pritenia.adaptation.elements.MHUtils;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.util.EntityUtils;

public class MHHttpDownloadWorker {
	/**
	 * abort() clears this, and the download and timer threads read it for each callback.
	 */
	HttpDownloadWorkerIntf iHttpDownloadWorkerIntf	= null;
	DwnlThread iDwnlThread							= null;
	String iSrcUrl, iDstFile, iPartExt;

	public static interface HttpDownloadWorkerIntf {
		public void dwnlReportProgress(long aLength, long aDone, long aTimeLeft);
		public void dwnlOnDone() throws Exception;
		public void dwnlOnException(Exception aException);
	}
	class DwnlThread extends Thread {	
		MHUtils.MHThreadCtrlFlag iThreadCtrlFlag= new MHUtils.MHThreadCtrlFlag();
		HttpUriRequest iReq= null;
		/**
		 * Total expected size in bytes, or 0 or less while it is unknown.
		 */
		long iLength= 0;
		/**
		 * Bytes in the partial file so far, including resumed bytes. The download thread writes it
		 * and the timer reads it.
		 */
		long iDone= 0;
		long iLastDone= 0;
		long iLastReportAt= 0;
		Timer iTimer= null;

		public DwnlThread() {
		}

		/**
		 * Reports zero once at the start, then every 1500 ms after a first 1500 ms delay, always
		 * with -1 as time left. No timer is made without a callback.
		 */
		void startProgressTimer() {
			if (iHttpDownloadWorkerIntf != null) {
				iHttpDownloadWorkerIntf.dwnlReportProgress(0, 0, -1);
				iTimer= new Timer();
				iTimer.scheduleAtFixedRate(new TimerTask() {
					
					@Override
					public void run() {
						iLastDone= iDone;
						iHttpDownloadWorkerIntf.dwnlReportProgress(iLength, iDone, -1); 
					}
				}, 1500, 1500);
			}
		}

		/**
		 * Aborts any request in progress so the thread can leave its blocking call, then waits
		 * until run() signals that it stopped.
		 */
		public synchronized void abort() {
			iThreadCtrlFlag.cancel();
			if (iReq != null)
				iReq.abort();
			iThreadCtrlFlag.waitIfnotStopped();
		}

		void stopProgressTimer() {
			if (iTimer != null) 
				iTimer.cancel();
			iTimer= null;
		}
		/**
		 * Simulated download that only drives the progress reporting.
		 */
		void testRun() {
			iThreadCtrlFlag.start();
			startProgressTimer();
			iLength= 1000;
			// Adding 30 per second needs 34 passes to reach 1000 (33 give only 990), so about 34
			// seconds.
			while (!iThreadCtrlFlag.cancelled() && iLength > iDone) {
				try {
					Thread.sleep(1000);
					iDone+= 30;
				} catch (InterruptedException e) {
				}
			}
			stopProgressTimer();
			if (!iThreadCtrlFlag.cancelled() && iHttpDownloadWorkerIntf != null) {
				try {
					iHttpDownloadWorkerIntf.dwnlOnDone();
				} catch (Exception e) {
					iHttpDownloadWorkerIntf.dwnlOnException(e);
				}
			}
			iThreadCtrlFlag.stopNnotify();
		}
		@Override
		public void run() {
			iThreadCtrlFlag.start();
			startProgressTimer();
			// Bytes go to a file named by stripExtension(iDstFile) plus iPartExt. The destination
			// is replaced only at the end.
			String fNamePart= MHUrlBuilder.stripExtension(iDstFile) + iPartExt;
			FileOutputStream out= null;
			InputStream in= null;
			try {
				File file= new File(fNamePart);
				iReq= MHHttpClient.openGET(iSrcUrl);
				if (file.exists()) {
					iDone= file.length(); 
					// resume a partial download
					if (iDone > 0) {
						// For example, a 5000-byte partial file asks for bytes=5000-.
						String s = String.format(Locale.UK, "bytes=%d-", iDone);
						iReq.addHeader("Range", s);
					}
				}
				iReq.addHeader("Accept-Encoding", "gzip");
				HttpResponse response = MHHttpClient.execute(iReq);
				StatusLine sc= response.getStatusLine();
				int responseCode= sc.getStatusCode();
				switch (responseCode) {
				case HttpStatus.SC_OK:
					// server sent the whole file, start over
					iDone = 0;
				// A 206 keeps iDone, so writing appends after the resumed bytes.
				case HttpStatus.SC_PARTIAL_CONTENT:
					break;
				default:
					// the body is consumed so that the connection goes back to the pool
					EntityUtils.consume(response.getEntity());
					throw new IOException(sc.getReasonPhrase() + ",code:" + responseCode);
				}
				long done= iDone;
				if (!iThreadCtrlFlag.cancelled()) {
					// Appends only when resuming. After a 200, iDone is 0 and the file is
					// truncated.
					out= new FileOutputStream(file, iDone > 0);
					HttpEntity ent= response.getEntity(); 
					iLength= ent.getContentLength();
					// A 206 body holds only the remainder, so the resumed bytes are added: 5000 on
					// disk plus 3000 sent gives 8000.
					if (iLength > 0)
						iLength+= done;
					in = ent.getContent();
					byte[] buffer = new byte[2048];
					while (true) {
						// Returning on cancel leaves the partial file for a later resume. The
						// finally block closes the streams and signals the stop.
						if (iThreadCtrlFlag.cancelled())
							return;
						int bytesRead = in.read(buffer);
						// A read of 0 is also treated as the end of the body.
						if (bytesRead <= 0 && !iThreadCtrlFlag.cancelled()) {
							MHUtils.closeNignoreException(out);
							out= null;
							break;
						}
						// end of stream while cancelled: the check above returns
						if (bytesRead < 0)
							continue;
						out.write(buffer, 0, bytesRead);
						iDone+= bytesRead;
						// When the length was unknown at the start, it is asked for again after
						// each chunk.
						if (iLength <= 0) {
							iLength= ent.getContentLength();
							if (iLength > 0)
								iLength+= done;
						}
					}
					File f= new File(iDstFile);
					// Any old destination file is deleted first so the rename can take its place.
					f.delete();
					if (!file.renameTo(f))
						throw new IOException("cannot rename " + fNamePart + " to " + iDstFile);
					stopProgressTimer();
					// An exception from dwnlOnDone reaches the generic handler below and is
					// reported through dwnlOnException.
					if (iHttpDownloadWorkerIntf != null)
						iHttpDownloadWorkerIntf.dwnlOnDone();
				}
			} catch (InterruptedException e) {
			}
			catch (OutOfMemoryError e) {
				// Passed to the callback as a plain Exception with a fixed message.
				stopProgressTimer();
				if (iHttpDownloadWorkerIntf != null)
					iHttpDownloadWorkerIntf.dwnlOnException(new Exception("Out of memeory"));
			}
			catch (Exception e) {
				stopProgressTimer();
				MHHttpErrorHandler.handleException(e, iSrcUrl);
				if (iHttpDownloadWorkerIntf != null)
					iHttpDownloadWorkerIntf.dwnlOnException(e);
			}
			finally {
				stopProgressTimer();
				MHUtils.closeNignoreException(out);
				MHUtils.closeNignoreException(in);
				// Releases a caller blocked in abort().
				iThreadCtrlFlag.stopNnotify();
			}
		}
	}

	public MHHttpDownloadWorker(String aSrcUrl, String aDstFile, String aPartExt) {
		super();
		iSrcUrl= aSrcUrl;
		iDstFile= aDstFile;
		iPartExt= aPartExt;
	}

	public final String dstFile() {
		return iDstFile;
	}

	public void setPostParams() {
		
	}

	public synchronized void start(HttpDownloadWorkerIntf intf) {
		// A worker runs only one download at a time.
		Assert.assertTrue(!isRunning());
		iHttpDownloadWorkerIntf= intf;
		iDwnlThread= new DwnlThread();
		// Priority 3 is below Thread.NORM_PRIORITY, which is 5.
		iDwnlThread.setPriority(3);
		iDwnlThread.start();
	}

	public final boolean isRunning() {
		return iDwnlThread != null && !iDwnlThread.iThreadCtrlFlag.stopped();
	}
	public synchronized void abort() {
		if (isRunning()) {
			iDwnlThread.abort();
			Assert.assertTrue(!isRunning());
		}
		// Cleared whether or not a download was running; the next start() installs a new one.
		iHttpDownloadWorkerIntf= null;
	}
}
