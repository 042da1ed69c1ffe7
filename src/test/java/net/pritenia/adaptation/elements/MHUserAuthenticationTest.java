package net.pritenia.adaptation.elements;

import static org.junit.Assert.*;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.sun.net.httpserver.HttpServer;

import net.pritenia.adaptation.sal.MHSystem;
import net.pritenia.drcompanion.R;
import net.pritenia.drcompanion.drm.AAGBIUserAuthenticationHandle;

@RunWith(RobolectricTestRunner.class)
public class MHUserAuthenticationTest {
	private String iUrl;

	@Before
	public void setUp() {
		MHSystem.setContext(RuntimeEnvironment.getApplication());
		MHUserAuthentication.setHelper(new AAGBIUserAuthenticationHandle() {
			@Override
			public String getAuthenticationUrl(Map<Object, Object> aCredentials) {
				return iUrl;
			}
		});
	}

	@After
	public void tearDown() {
		MHUserAuthentication.setHelper(null);
	}

	private static Map<Object, Object> credentials(String aUser, String aPassword) throws Exception {
		MHMetadata.RequiredFields fields = new MHMetadata.RequiredFields();
		MHUserAuthentication.helper().fillRequiredFields(fields);
		Map<Integer, String> v = new HashMap<Integer, String>();
		v.put(R.id.edt_email, aUser);
		v.put(R.id.edt_key, aPassword);
		return MHUserAuthentication.credentialsFrom(fields, v);
	}

	@Test
	public void credentialsRefuseBlankField() throws Exception {
		try {
			credentials("doc", "");
			fail();
		} catch (Exception e) {
			assertTrue(e.getMessage().contains("ACME member password"));
		}
		assertEquals(Map.of("username", "doc", "password", "pw"), credentials("doc", "pw"));
	}

	@Test
	public void signInExpiresAfterPeriod() {
		String path = MHUrlBuilder.getPersistentStoreDirPath() + "credentials";
		MHJSON.saveMapTo(Map.of("user", "doc", "time", System.currentTimeMillis() - 6 * 86400000L), path);
		assertTrue(MHUserAuthentication.isLoggedinToBookStore());
		MHJSON.saveMapTo(Map.of("user", "doc", "time", System.currentTimeMillis() - 8 * 86400000L), path);
		assertFalse(MHUserAuthentication.isLoggedinToBookStore());
		assertTrue(MHUserAuthentication.needsAuthentication());
	}

	@Test
	public void nonMemberIsRefused() throws Exception {
		HttpServer srv = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		String[] body = { null };
		srv.createContext("/auth", x -> {
			body[0] = new String(x.getRequestBody().readAllBytes());
			byte[] b = "{\"message\":\"success\",\"roles\":{\"2\":\"user\"}}".getBytes();
			x.sendResponseHeaders(200, b.length);
			x.getResponseBody().write(b);
			x.close();
		});
		srv.start();
		iUrl = "http://localhost:" + srv.getAddress().getPort() + "/auth";
		try {
			MHUserAuthentication.authenticate(credentials("doc", "pw"));
			fail();
		} catch (Exception e) {
			assertEquals("Only members are allowed to access this content", e.getMessage());
		} finally {
			srv.stop(0);
		}
		assertTrue(body[0].contains("username=doc"));
		assertFalse(new File(MHUrlBuilder.getPersistentStoreDirPath() + "credentials").exists());
		assertFalse(MHUserAuthentication.isLoggedinToBookStore());
	}
}
