package net.pritenia.adaptation.elements;

import static org.junit.Assert.*;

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

	private static String[] lines(String aPath) throws Exception {
		return new String(Files.readAllBytes(Paths.get(aPath))).split("\r\n");
	}

	@Test
	public void workersWriteUsageAndFinancialLines() throws Exception {
		MHSystem.setContext(RuntimeEnvironment.getApplication());
		String dir = RuntimeEnvironment.getApplication().getFilesDir() + "/log/";
		new Log(dir);
		Thread.sleep(200);
		MHEventLog.logFr(new MHEventLog.MHBookAccessFrEvent("com.user.books.notes"));
		MHEventLog.logFr(new MHEventLog.MHBookAccessFrEvent("anaes_revision_2_7"));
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
}
