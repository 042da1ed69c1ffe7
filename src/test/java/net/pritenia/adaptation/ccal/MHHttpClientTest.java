/*
 * Tests MHHttpClient, the periodic upload controller and the download worker against a local
 * HttpServer started for each test. The handler records each request's Authorization header,
 * Content-Type and body as one "|"-joined string in iGot, then replies with iStatus and iReply,
 * which tests change between calls. A request to /slow counts down iInFlight and waits on
 * iRelease, so a test can hold one request open; tearDown releases it before stopping the server.
 */
package net.pritenia.adaptation.ccal;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

import net.pritenia.adaptation.elements.json.MHJSONObject;
import net.pritenia.adaptation.sal.MHHttpDownloadWorker;
import net.pritenia.adaptation.sal.MHSystem;

import org.apache.http.client.HttpResponseException;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MHHttpClientTest {
	HttpServer iServer;
	String iUrl;
	/**
	 * Synchronized because handler threads add to it while the test thread reads it.
	 */
	final List<String> iGot = Collections.synchronizedList(new ArrayList<>());
	/**
	 * Volatile so that values set by the test thread are seen by the handler threads.
	 */
	volatile int iStatus = 200;
	volatile String iReply = "";
	CountDownLatch iInFlight = new CountDownLatch(1), iRelease = new CountDownLatch(1);

	@Before
	public void setUp() throws Exception {
		MHSystem.setContext(RuntimeEnvironment.getApplication());
		// Port 0 lets the system pick a free port, and iUrl is built from the port actually bound.
		iServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		iServer.createContext("/", x -> {
			// A header missing from the request is recorded as "null", as the POST test expects
			// for Authorization.
			iGot.add(x.getRequestHeaders().getFirst("Authorization") + "|" + x.getRequestHeaders().getFirst("Content-Type") + "|" + new String(x.getRequestBody().readAllBytes(), UTF_8));
			if (x.getRequestURI().getPath().equals("/slow")) {
				iInFlight.countDown();
				try { iRelease.await(); } catch (InterruptedException e) {}
			}
			byte[] r = iReply.getBytes(UTF_8);
			x.sendResponseHeaders(iStatus, r.length);
			x.getResponseBody().write(r);
			x.close();
		});
		// A cached pool lets one thread block in /slow while other requests are still served.
		iServer.setExecutor(Executors.newCachedThreadPool());
		iServer.start();
		iUrl = "http://localhost:" + iServer.getAddress().getPort() + "/";
	}

	@After
	public void tearDown() {
		// Counted down before stop so a handler still waiting in /slow can return.
		iRelease.countDown();
		iServer.stop(0);
	}

	@Test
	public void jsonAndPlistRepliesGiveTheSameObject() throws Exception {
		// The same three fields as JSON and as a plist dict must yield equal values, so
		// downloadJSONObject accepts either format.
		iReply = "{\"name\":\"x\",\"n\":3,\"ok\":true}";
		MHJSONObject j = MHHttpClient.downloadJSONObject(iUrl + "j");
		iReply = "<?xml version=\"1.0\"?><plist version=\"1.0\"><dict><key>name</key><string>x</string><key>n</key><integer>3</integer><key>ok</key><true/></dict></plist>";
		MHJSONObject p = MHHttpClient.downloadJSONObject(iUrl + "p");
		assertEquals(3, p.length());
		for (String k : new String[] {"name", "n", "ok"})
			assertEquals(j.get(k), p.get(k));
	}

	@Test
	public void postSendsFormMapAndXmlString() throws Exception {
		iReply = "done";
		Map<String, Object> form = new LinkedHashMap<>();
		form.put("user", "a b&c");
		// A null value is sent as an empty one ("pw="), a space becomes "+" and "&" becomes "%26".
		form.put("pw", null);
		assertEquals("done", MHHttpClient.downloadStringPOST(iUrl + "f", form));
		assertEquals("done", MHHttpClient.downloadStringPOST(iUrl + "x", "<a>é</a>"));
		// A map is posted form-encoded with charset=utf-8, while a String is posted as text/xml.
		assertEquals(List.of("null|application/x-www-form-urlencoded;charset=utf-8|user=a+b%26c&pw=", "null|text/xml; charset=utf-8|<a>é</a>"), iGot);
	}

	@Test
	public void secondTrackedRequestFailsWhileOneIsInFlight() throws Exception {
		iReply = "{}";
		FutureTask<String> slow = new FutureTask<>(() -> MHHttpClient.downloadStringGET(iUrl + "slow"));
		new Thread(slow).start();
		// Once /slow is in flight, a second tracked request fails at once with IOException instead
		// of waiting for it.
		iInFlight.await();
		try {
			MHHttpClient.downloadJSONObject(iUrl + "j");
			fail();
		} catch (IOException e) {
			assertEquals("Another download is in progress", e.getMessage());
		}
		iRelease.countDown();
		assertEquals("{}", slow.get());
		// A 500 reply surfaces as HttpResponseException carrying the status; the call after it
		// succeeds, so the failure does not leave the client marked busy.
		iStatus = 500;
		try {
			MHHttpClient.downloadJSONObject(iUrl);
			fail();
		} catch (HttpResponseException e) {
			assertEquals(500, e.getStatusCode());
		}
		iStatus = 200;
		assertEquals(0, MHHttpClient.downloadJSONObject(iUrl).length());
	}

	// runs the controller until it has seen aPosts requests and sleeps in aState, then cancels it
	void runUpload(MHPeriodicUploadController aC, int aPosts, Thread.State aState) throws Exception {
		aC.setRemoteInfo(iUrl + "up", "ann", "p?w");
		Thread t = new Thread(aC);
		t.start();
		// Polls up to 1000 times at 10 ms, about 10 s, until at least aPosts requests arrived and
		// the thread sits in aState.
		for (int i = 0; i < 1000 && (iGot.size() < aPosts || t.getState() != aState); i++)
			Thread.sleep(10);
		aC.cancel();
	}

	@Test
	public void periodicUploadByStampAndSizeDeletesOnlyWhatWasSent() throws Exception {
		String dir = MHSystem.getContext().getFilesDir() + "/log/";
		MHZipArchiveTest.write(dir + "usage.log", "event1");
		MHPeriodicUploadController c = new MHPeriodicUploadController(dir, "u1", 0, ".lgU");
		// With no stamp file, a size of 10240 is not enough and 10241 is, so size alone triggers
		// only above 10240.
		assertFalse(c.isTimeToUpload(10240));
		assertTrue(c.isTimeToUpload(10241));
		// A stamp eight days old in lupl makes a new controller due even at size 0.
		String old = String.valueOf(System.currentTimeMillis() - 8 * 86400000L);
		MHZipArchiveTest.write(dir + "lupl", old);
		c = new MHPeriodicUploadController(dir, "u1", 0, ".lgU");
		assertTrue(c.isTimeToUpload(0));
		c.renameToUpload(dir + "usage.log");
		String[] pending = new File(dir).list((d, n) -> n.endsWith(".lgU"));
		assertEquals(1, pending.length);

		iStatus = 500;
		// With 500 replies the controller posts twice, then sleeps with a timeout; the log and the
		// old stamp both stay.
		runUpload(c, 2, Thread.State.TIMED_WAITING);
		assertEquals(2, iGot.size());
		assertTrue(new File(dir + pending[0]).exists());
		assertEquals(old, MHZipArchiveTest.read(dir + "lupl"));

		iStatus = 200;
		// After a success it waits without a timeout, the sent file is gone, and the stamp is
		// renewed, so a new controller is not due at size 0.
		runUpload(c, 3, Thread.State.WAITING);
		assertFalse(new File(dir + pending[0]).exists());
		assertFalse(new MHPeriodicUploadController(dir, "u1", 0, ".lgU").isTimeToUpload(0));
		String[] got = iGot.get(2).split("\\|", 3);
		assertEquals("Basic YW5uOnA/dw==", got[0]);
		assertTrue(got[1].startsWith("multipart/form-data"));
		// The body is multipart, with a filename field and a report file part both naming the
		// pending log, the part holding its text.
		assertTrue(got[2].matches("(?s).*name=\"filename\".*?\r\n\r\n" + pending[0] + "\r\n.*name=\"report\"; filename=\"" + pending[0] + "\".*?\r\n\r\nevent1\r\n.*"));

		// a log renamed for upload while a pass runs is sent after that pass
		MHZipArchiveTest.write(dir + "a.lgU", "a");
		Thread t = new Thread(c);
		// Holding c's monitor keeps the new thread BLOCKED; b.lgU is written and wakeUp called
		// before it can run, and the loop below then waits until b.lgU is sent and deleted.
		synchronized (c) {
			t.start();
			while (t.getState() != Thread.State.BLOCKED)
				Thread.sleep(10);
			MHZipArchiveTest.write(dir + "b.lgU", "b");
			c.wakeUp();
		}
		for (int i = 0; i < 1000 && new File(dir + "b.lgU").exists(); i++)
			Thread.sleep(10);
		assertFalse(new File(dir + "b.lgU").exists());
		c.cancel();
	}

	// runs a download and returns what it reported: an exception, or null when done
	static Exception download(String aUrl) throws Exception {
		// Stays "no report" if the worker calls neither dwnlOnDone nor dwnlOnException in time.
		Exception[] got = { new Exception("no report") };
		MHHttpDownloadWorker w = new MHHttpDownloadWorker(aUrl, MHSystem.getContext().getFilesDir() + "/b.zip", ".part");
		w.start(new MHHttpDownloadWorker.HttpDownloadWorkerIntf() {
			public void dwnlReportProgress(long aLength, long aDone, long aTimeLeft) {}
			public void dwnlOnDone() { got[0] = null; }
			public void dwnlOnException(Exception aException) { got[0] = aException; }
		});
		// Polls up to 1500 times at 10 ms, about 15 s, while the worker runs.
		for (int i = 0; i < 1500 && w.isRunning(); i++)
			Thread.sleep(10);
		return got[0];
	}

	@Test
	public void downloadErrorsAreReportedAndUnreadRepliesFreeTheirConnections() throws Exception {
		// A host name with a space is reported through dwnlOnException as
		// IllegalArgumentException.
		assertTrue(download("http://bad host/b.zip") instanceof IllegalArgumentException);
		// more unread replies than the two connections that a host gets
		iReply = "";
		for (int i = 0; i < 3; i++)
			assertNull(MHHttpClient.downloadBinaryGET(iUrl + "empty"));
		iStatus = 404;
		for (int i = 0; i < 3; i++)
			assertEquals("Not Found,code:404", download(iUrl + "b.zip").getMessage());
	}
}
