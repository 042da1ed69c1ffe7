/*
 * Tests MHEventLog's usage and financial-record writers, which the Log subclass starts on a given
 * folder. Each test logs events, sleeps while the worker threads write, stops the log and reads
 * back the CRLF-separated lines of usage.log and fr.log.
 */
package net.pritenia.adaptation.elements;

import static org.junit.Assert.*;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import net.pritenia.adaptation.sal.MHSystem;

@RunWith(RobolectricTestRunner.class)
public class MHEventLogTest {
	static class Log extends MHEventLog {
		Log(String aPath) {
			super(aPath, null);
			startUsageWorker();
			startFrWorker();
		}
	}

	/**
	 * A missing or unreadable file gives no lines, so the length assertions fail instead of
	 * throwing.
	 */
	private static String[] lines(String aPath) {
		try {
			return new String(Files.readAllBytes(Paths.get(aPath))).split("\r\n");
		} catch (IOException e) {
			return new String[0];
		}
	}

	@Test
	public void workersWriteUsageAndFinancialLines() throws Exception {
		MHSystem.setContext(RuntimeEnvironment.getApplication());
		String dir = RuntimeEnvironment.getApplication().getFilesDir() + "/log/";
		new Log(dir);
		Thread.sleep(200);
		// Accessing com.user.books.notes adds no fr.log line; only the other book's access
		// appears, and stop adds the CLOSE line.
		MHEventLog.logFr(new MHEventLog.MHBookAccessFrEvent("com.user.books.notes"));
		MHEventLog.logFr(new MHEventLog.MHBookAccessFrEvent("anaes_revision_2_7"));
		// The ",2" in the page reference is written as ";2", so the comma-separated fields of the
		// usage line stay intact.
		MHEventLog.log(new MHEventLog.MHPageAccessEvent("anaes_revision_2_7", "html/p1.html,2", 3));
		Thread.sleep(300);
		MHEventLog.stop();
		String id = MHSystem.deviceUUID(), ts = "\\d{4}(:\\d\\d){5}";
		String[] u = lines(dir + "usage.log"), f = lines(dir + "fr.log");
		assertEquals(2, u.length);
		assertTrue(u[0], u[0].matches("USAGE," + id + "," + ts + ",ACCESS,anaes_revision_2_7,html/p1.html;2,1,2"));
		assertTrue(u[1], u[1].matches("USAGE," + id + "," + ts + ",TERMINATE"));
		assertEquals(2, f.length);
		assertTrue(f[0], f[0].matches("ACCESS," + id + "," + ts + "," + id + ",Android,anaes_revision_2_7"));
		assertTrue(f[1], f[1].matches("CLOSE," + id + "," + ts + "," + id + ",Android"));
	}

	@Test
	public void eventsLoggedWhileABatchIsWrittenOrAfterAFailedOpenAreWritten() throws Exception {
		MHSystem.setContext(RuntimeEnvironment.getApplication());
		String dir = RuntimeEnvironment.getApplication().getFilesDir() + "/busy/";
		// done runs after each batch; logging from it once fr.log has one line checks that an
		// event queued then is still written, giving two lines.
		new Log(dir) {
			@Override
			protected void done(MHWorker aWorker) {
				// the writer has just written a batch and is not waiting
				if (aWorker == iMHFrWorker && lines(dir + "fr.log").length == 1)
					logFr(new MHEventLog.MHBookInstallFrEvent("anaes_revision_2_7"));
			}
		};
		Thread.sleep(200);
		MHEventLog.logFr(new MHEventLog.MHBookAccessFrEvent("anaes_revision_2_7"));
		Thread.sleep(300);
		assertEquals(2, lines(dir + "fr.log").length);
		MHEventLog.stop();

		// a file stands where the log folder goes, so the first open fails
		File blocked = new File(RuntimeEnvironment.getApplication().getFilesDir(), "blocked");
		blocked.createNewFile();
		new Log(blocked + "/");
		// Deleting the blocking file before logging lets a later open succeed, and both launch
		// events must still reach usage.log.
		blocked.delete();
		MHEventLog.log(new MHEventLog.MHLaunchEvent());
		MHEventLog.log(new MHEventLog.MHLaunchEvent());
		Thread.sleep(300);
		assertEquals(2, lines(blocked + "/usage.log").length);
		MHEventLog.stop();
	}
}
