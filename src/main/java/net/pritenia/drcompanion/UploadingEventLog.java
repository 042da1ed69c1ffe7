package net.pritenia.drcompanion;

import java.io.File;
import java.io.IOException;

import net.pritenia.adaptation.ccal.MHPeriodicUploadController;
import net.pritenia.adaptation.elements.MHEventLog;
import net.pritenia.adaptation.elements.MHUserAuthentication;
import net.pritenia.adaptation.elements.MHUtils;

/**
 * The event log of a signed-in member: a full usage or financial log is renamed for upload and
 * handed to its upload controller, which posts it with the member's credentials.
 */
public class UploadingEventLog extends MHEventLog {
	private MHPeriodicUploadController iUsageUpload;
	private MHPeriodicUploadController iFrUpload;

	public UploadingEventLog(String aFilePath, MHUserAuthentication.EventLogInfo aInfo) {
		super(aFilePath, aInfo.iUserId);
		// The log folder must exist before the upload controllers start on it.
		new File(aFilePath).mkdirs();
		iUsageUpload = startUploadFor(".lgU", aInfo.iUrl);
		iFrUpload = startUploadFor(".frU", aInfo.iUrl);
		startUsageWorker();
		startFrWorker();
	}

	private MHPeriodicUploadController startUploadFor(String aFileType, String aUrl) {
		MHPeriodicUploadController c = new MHPeriodicUploadController(iFilePath, iUserId, 0, aFileType);
		c.setRemoteInfo(aUrl, MHUserAuthentication.userName(), MHUserAuthentication.password());
		// Each controller runs on its own thread, named by its file type.
		new Thread(c, "MHUpload" + aFileType).start();
		return c;
	}

	@Override
	protected void done(MHWorker aWorker) {
		// Any worker other than iMHWorker is treated as the financial one.
		MHPeriodicUploadController c = (aWorker == iMHWorker) ? iUsageUpload : iFrUpload;
		if (c.isTimeToUpload(aWorker.iOutOffset)) {
			// the log goes on in a new file, so later events are still taken
			MHUtils.closeNignoreException(aWorker.iOut);
			// Closed first, so the renamed file holds every byte written to it.
			c.renameToUpload(aWorker.filePathName());
			try {
				aWorker.openStream();
			} catch (IOException e) {
				aWorker.iOut = null;
			}
			// Woken so the full log goes up now instead of waiting for the controller's next
			// period.
			c.wakeUp();
		}
	}

	@Override
	protected void stopWorkers() {
		// The workers stop before their uploads are cancelled.
		super.stopWorkers();
		iUsageUpload.cancel();
		iFrUpload.cancel();
	}
}
