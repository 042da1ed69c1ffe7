/*
 * Uploads files with one extension from a directory by HTTP POST on its own thread, and keeps the
 * time of the last successful upload in a stamp file in that directory. The run loop makes one
 * pass over the pending files, then waits: until wakeUp when every file went, or two minutes after
 * a failure. Other threads call isTimeToUpload and renameToUpload to give a file the pending name
 * that a pass then picks up. cancel stops the loop and aborts a request in progress; iReq and
 * iWoken are shared under this object's monitor.
 */
package net.pritenia.adaptation.ccal;

import android.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

import net.pritenia.adaptation.elements.MHUtils;
import net.pritenia.adaptation.elements.MHUtils.MHDate;
import net.pritenia.adaptation.elements.MHUtils.MHLog;
import net.pritenia.adaptation.elements.MHUtils.MHStream;
import net.pritenia.adaptation.elements.MHUtils.MHThreadCtrlFlag;

import org.apache.http.client.methods.HttpPost;

public class MHPeriodicUploadController implements Runnable {
	/**
	 * Matches by suffix only, so the extension must be given exactly as it ends the file names.
	 */
	protected static class UploadFilter implements FilenameFilter {
		private String iExt;
		public UploadFilter(String aExt) {
			iExt = aExt;
		}
		@Override
		public boolean accept(File dir, String filename) {
			return filename.endsWith(iExt);
		}
	}
	/**
	 * 10240 bytes; a larger file is due for upload however recent the last one was.
	 */
	private static final int   SIZE_LIMIT = 1024*10;
    private static final long  DAY_LIMIT  = 7;
    private String iFilePath = null;//with trailing /
    private String iUserId = null;
    private String iFileType;
    private HttpPost iReq = null;
    private Date iLastUpload = null;
    /**
     * Shared by the run thread and cancel; run calls start and stopNnotify on it, and cancel waits
     * on it.
     */
    private MHThreadCtrlFlag iFlag = new MHThreadCtrlFlag();
    private boolean iWoken = false;
    
    private String iUrl = null;
    private String iUserName = null;
    private String iPassword = null;
    
	public MHPeriodicUploadController(String aFilePath, String aUserId, int aOrigRetries, String fileType) {
		iFilePath = aFilePath;
		iUserId   = aUserId; 
		iFileType = fileType;
		// Needs iFilePath and iFileType set first, since the stamp file name is built from both.
		readLastUploadDate(); 
	}
	
	public void setRemoteInfo(String url, String username, String password) {
		iUrl = url;
		iUserName = username; iPassword = password;
	}
	
    private boolean isUsageLog() { return iFileType.equals(".lgU"); }
    /**
     * Usage logs and other types keep separate stamp files, so each has its own seven-day window.
     */
    private String lastUploadDateFileName() { return isUsageLog() ? "lupl" : "lFrUpl"; }
	private String fileExtensionPendingUpload() {
		return iFileType;
	}


	//last-upload stamp
	private void readLastUploadDate() {
		String cFilePathName = iFilePath+lastUploadDateFileName();
		String lupl = null;
		try {
			FileInputStream cFin = new FileInputStream(cFilePathName);
			try {
				lupl = MHStream.stringFrom(cFin);
				long tin = Long.parseLong(lupl);
				iLastUpload = new Date(tin);
			}
			catch(Exception e) {
				MHLog.i(this.getClass().getSimpleName(), e.getLocalizedMessage());				
			}finally {
				MHUtils.closeNignoreException(cFin);
			}
		}
		catch(Exception e) {
			MHLog.i(this.getClass().getSimpleName(), e.getLocalizedMessage());
		}
		// A null lupl means the stamp file could not be opened or read; the current time is then
		// stored, so the first window starts now.
		if ( lupl==null ) {
			if ( iLastUpload==null ) {
				iLastUpload = new Date();
			}
			storeLastUploadDate(iLastUpload);
		}
	}
	private void storeLastUploadDate(Date aDate) {
		String cFilePathName = iFilePath+lastUploadDateFileName();
		iLastUpload = aDate;
		long tin = iLastUpload.getTime();
		String lupl = String.valueOf(tin);
		try {
			FileOutputStream cFout = new FileOutputStream(cFilePathName);
			MHStream.appendStringTo(lupl, cFout);
		}
		catch(Exception e) {
			MHLog.i(this.getClass().getSimpleName(), e.getLocalizedMessage());
		}
	}
	
	public boolean isTimeToUpload(long aFileSize) {
		// For example, a 12000-byte file gives true at once, while a 5000-byte file gives true
		// only once the day difference reaches 7.
		long daysPast = MHDate.calcDayDifference(iLastUpload, null);
		return aFileSize>SIZE_LIMIT || daysPast>=DAY_LIMIT;
	}
	private String formUploadedFileNameFromDate(Date aUploadedOn) {
		GregorianCalendar cal = new GregorianCalendar();
		cal.setTime(aUploadedOn);
		String formattedDateString = String.format(Locale.UK, "%d-%02d-%02d-%02d-%02d-%d02",cal.get(Calendar.YEAR), cal.get(Calendar.MONTH)+1, cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE),  cal.get(Calendar.SECOND));
		// The user id is joined directly to the date text, and the name ends with the pending
		// extension so UploadFilter selects it.
		String fileName    = "Android-"+iUserId+formattedDateString;
		fileName += fileExtensionPendingUpload();
		return fileName;
	}
	
	public void renameToUpload(String aSrcFileName) {
		String newName = iFilePath+formUploadedFileNameFromDate(new Date());
		File f = new File(aSrcFileName);
		f.renameTo(new File(newName));
	}	
	 
	private boolean upload(String aFileName) {
		boolean res = true;
		String cFullPath = iFilePath+aFileName;
		// With no URL set, nothing is sent and true is returned, so the file stays in the
		// directory.
		if ( iUrl!=null ) {
			// Set under the monitor so cancel, on another thread, can abort this request.
			synchronized(this) {
				iReq = MHHttpClient.openPOST(iUrl);
			}
			if ( iUserName!=null  ) { 
				String credentials = String.format("%s:%s", iUserName, iPassword);
			    String authentication = String.format("Basic %s", Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP));
			    iReq.setHeader("Authorization", authentication);				
			}
			try {
				MHHttpClient.uploadFilePOST(iReq, cFullPath, aFileName, "report");
				// The file is deleted and the stamp refreshed only when the POST returns without
				// an exception.
				File f = new File(cFullPath); f.delete();
				storeLastUploadDate(new Date());
			}
			catch(Exception e) {
				MHLog.i(this.getClass().getSimpleName(), e.getLocalizedMessage());
				res = false;
			}
			finally {
				synchronized(this) {
					iReq = null;
				}
			}		
		}
		return res;
	}
	private boolean uploadIfFileExists() throws Exception {
		File cDir = new File(iFilePath);
		boolean res = true;
		if ( cDir.exists() ) {
			String[] files = cDir.list(new UploadFilter(fileExtensionPendingUpload()));
			// Each file gets at most two attempts 500 ms apart; a second failure ends the pass
			// with false.
			for(String fn:files) {
				if ( iFlag.cancelled() ) break;
				boolean f = upload(fn);
				if ( !f ) {
					Thread.sleep(500);
					f = upload(fn);
					if ( !f ) {res = false; break;}
				}
			}
		}
		return res;
	}	
	
    public synchronized void wakeUp() {
    	// remembered, so that a wake-up that comes during a pass brings another pass
    	iWoken = true;
    	notify();
    }
    /**
     * The flag is set first so the loop exits, the abort ends a POST in progress, wakeUp ends a
     * wait, and then this blocks until run finishes.
     */
    public void cancel() {
    	iFlag.cancel();
    	synchronized( this) {
	    	if ( iReq!=null ) {
	    		iReq.abort();
	    	}
    	}
	    wakeUp();
    	iFlag.waitIfnotStopped();
    }
	@Override
	public void run() {
		iFlag.start();
		while ( !iFlag.cancelled() ) {
			try {
				// all pending files sent: sleep until woken; otherwise retry after a delay. A cancel
				// or wake-up that came during the pass is not waited for.
		    	if ( uploadIfFileExists() ) {
		    		synchronized( this ) {
		    			if ( !iFlag.cancelled() && !iWoken ) wait();
		    			iWoken = false;
		    		}
		    	}
		    	else {
		    		synchronized( this ) {
		    			// 2*60*1000 = 120000 ms, i.e. two minutes before the next pass.
		    			if ( !iFlag.cancelled() ) wait(2*60*1000);
		    		}
		    	}
			}
			catch(InterruptedException e) {
			}
			catch(Exception e) {
			}
		}
		iFlag.stopNnotify();
	}
}
