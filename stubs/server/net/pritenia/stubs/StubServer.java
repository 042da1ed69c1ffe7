// Stand-in for the vendor's book server (books.vendor.example), the ACME sign-in service
// (www.acme.example/api/auth) and the log upload proxy (upload-proxy.vendor.example/upload_member).
// One HTTPS server on 127.0.0.1:443 that answers from a data folder.
package net.pritenia.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.attribute.FileTime;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServer
{
	private static final Pattern STRING = Pattern.compile("\"((?:[^\"\\\\]|\\\\.)*)\"");

	private final File iDataDir;
	private HttpsServer iServer;
	private ExecutorService iExecutor;

	private StubServer(File aDataDir)
	{
		iDataDir = aDataDir;
	}

	public static StubServer start(File aDataDir) throws Exception
	{
		char[] lPass = "changeit".toCharArray();
		KeyStore lKeys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(new File(System.getProperty("stubs.dir", "stubs"), "stub-keystore.p12")))
		{
			lKeys.load(in, lPass);
		}
		KeyManagerFactory lKmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		lKmf.init(lKeys, lPass);
		SSLContext lSsl = SSLContext.getInstance("TLS");
		lSsl.init(lKmf.getKeyManagers(), null, null);

		StubServer lStub = new StubServer(aDataDir);
		lStub.iServer = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
		lStub.iServer.setHttpsConfigurator(new HttpsConfigurator(lSsl));
		lStub.iServer.createContext("/", lStub::handle);
		lStub.iExecutor = Executors.newCachedThreadPool();
		lStub.iServer.setExecutor(lStub.iExecutor);
		lStub.iServer.start();
		return lStub;
	}

	public void stop()
	{
		iServer.stop(0);
		iExecutor.shutdownNow();
		try
		{
			iExecutor.awaitTermination(5, TimeUnit.SECONDS);
		}
		catch (InterruptedException e) {}
	}

	private void handle(HttpExchange aEx) throws IOException
	{
		try
		{
			String lRoute = aEx.getRequestMethod() + " " + aEx.getRequestURI().getPath();
			switch (lRoute)
			{
				case "GET /books/book_store_update": checkUpdate(aEx); break;
				case "GET /books/download_book_store_update": downloadUpdate(aEx); break;
				// a book key is a licence: never given out here
				case "GET /books/book_key": send(aEx, 403, "text/plain", "licence refused"); break;
				case "POST /api/auth": auth(aEx); break;
				case "POST /upload_member": upload(aEx); break;
				default: send(aEx, 404, "text/plain", "not found");
			}
		}
		catch (Exception e)
		{
			send(aEx, 500, "text/plain", String.valueOf(e));
		}
		finally
		{
			aEx.close();
		}
	}

	//============ book server ================================================

	private void checkUpdate(HttpExchange aEx) throws IOException
	{
		Map<String, String> lQuery = form(aEx.getRequestURI().getRawQuery());
		File lBook = bookDir(lQuery);
		long lTime = time(lQuery);
		if (lBook == null || lTime < 0)
		{
			send(aEx, 400, "text/plain", "bookID and time wanted");
			return;
		}
		String lJson = "{}";
		File lRev = new File(lBook, "newrevision");
		String lNewId = lRev.isFile() ? Files.readString(lRev.toPath()).trim() : "";
		if (lNewId.length() > 0)
			lJson = "{\"newrevision\":" + quote(lNewId) + "}";
		else
		{
			NavigableMap<Long, File> lUpdates = updates(lBook).tailMap(lTime, false);
			if (!lUpdates.isEmpty())
				lJson = "{\"newupdate\":\"" + lUpdates.lastKey() + "\"}";
		}
		send(aEx, 200, "application/json", lJson);
	}

	private void downloadUpdate(HttpExchange aEx) throws IOException
	{
		Map<String, String> lQuery = form(aEx.getRequestURI().getRawQuery());
		File lBook = bookDir(lQuery);
		long lTime = time(lQuery);
		if (lBook == null || lTime < 0)
		{
			send(aEx, 400, "text/plain", "bookID and time wanted");
			return;
		}
		// The app asks with time = the "newupdate" it was given (the version it moves to) and does
		// not send its own version, so the bundle holds every update up to that time; re-applying
		// older ones is harmless, and their entry times tell them apart.
		NavigableMap<Long, File> lUpdates = updates(lBook).headMap(lTime, true);
		if (lUpdates.isEmpty())
		{
			send(aEx, 404, "text/plain", "no update up to " + lTime);
			return;
		}
		byte[] lZip = mergeBundles(lUpdates);
		int lFrom = 0;
		String lRange = aEx.getRequestHeaders().getFirst("Range");
		// only the form the app resumes with, "bytes=N-", is honoured; others get the whole bundle
		boolean lPartial = lRange != null && lRange.matches("bytes=\\d{1,9}-");
		if (lPartial)
		{
			lFrom = Integer.parseInt(lRange.substring(6, lRange.length() - 1));
			if (lFrom >= lZip.length)
			{
				aEx.getResponseHeaders().set("Content-Range", "bytes */" + lZip.length);
				aEx.sendResponseHeaders(416, -1);
				return;
			}
			aEx.getResponseHeaders().set("Content-Range", "bytes " + lFrom + "-" + (lZip.length - 1) + "/" + lZip.length);
		}
		aEx.getResponseHeaders().set("Content-Type", "application/octet-stream");
		aEx.getResponseHeaders().set("Accept-Ranges", "bytes");
		aEx.sendResponseHeaders(lPartial ? 206 : 200, lZip.length - lFrom);
		try (OutputStream out = aEx.getResponseBody())
		{
			out.write(lZip, lFrom, lZip.length - lFrom);
		}
	}

	private File bookDir(Map<String, String> aQuery)
	{
		String lId = aQuery.get("bookID");
		if (lId == null || !lId.matches("[A-Za-z0-9_.-]+") || lId.contains(".."))
			return null;
		return new File(new File(iDataDir, "books"), lId);
	}

	private static long time(Map<String, String> aQuery)
	{
		String lTime = aQuery.get("time");
		return (lTime != null && lTime.matches("\\d{1,18}")) ? Long.parseLong(lTime) : -1;
	}

	/** updates/<t>.zip by t. */
	private static TreeMap<Long, File> updates(File aBook)
	{
		TreeMap<Long, File> lRv = new TreeMap<Long, File>();
		File[] lFiles = new File(aBook, "updates").listFiles();
		if (lFiles != null)
			for (File f : lFiles)
			{
				String n = f.getName();
				if (f.isFile() && n.matches("\\d{1,18}\\.zip"))
					lRv.put(Long.parseLong(n.substring(0, n.length() - 4)), f);
			}
		return lRv;
	}

	/**
	 * One bundle holding all given bundles, applied oldest first: a bundle's deleted.txt is
	 * applied before its files; each file keeps the time of the bundle it came from.
	 */
	private static byte[] mergeBundles(NavigableMap<Long, File> aUpdates) throws IOException
	{
		TreeMap<String, byte[]> lData = new TreeMap<String, byte[]>();
		Map<String, Long> lTimes = new HashMap<String, Long>();
		TreeSet<String> lDeleted = new TreeSet<String>();
		for (Map.Entry<Long, File> u : aUpdates.entrySet())
		{
			Map<String, byte[]> lFiles = new TreeMap<String, byte[]>();
			String lDel = "";
			try (ZipInputStream in = new ZipInputStream(new FileInputStream(u.getValue())))
			{
				for (ZipEntry e; (e = in.getNextEntry()) != null; )
				{
					if (e.getName().equals("deleted.txt"))
						lDel = new String(in.readAllBytes(), StandardCharsets.UTF_8);
					else if (!e.isDirectory())
						lFiles.put(e.getName(), in.readAllBytes());
				}
			}
			for (String p : lDel.split("\r?\n"))
				if (p.trim().length() > 0)
				{
					lData.remove(p.trim());
					lDeleted.add(p.trim());
				}
			for (Map.Entry<String, byte[]> f : lFiles.entrySet())
			{
				lData.put(f.getKey(), f.getValue());
				lTimes.put(f.getKey(), u.getKey());
				lDeleted.remove(f.getKey());
			}
		}
		ByteArrayOutputStream lBytes = new ByteArrayOutputStream();
		try (ZipOutputStream out = new ZipOutputStream(lBytes))
		{
			for (Map.Entry<String, byte[]> f : lData.entrySet())
				putEntry(out, f.getKey(), lTimes.get(f.getKey()), f.getValue());
			if (!lDeleted.isEmpty())
				putEntry(out, "deleted.txt", aUpdates.lastKey(), String.join("\n", lDeleted).getBytes(StandardCharsets.UTF_8));
		}
		return lBytes.toByteArray();
	}

	private static void putEntry(ZipOutputStream aOut, String aName, long aTimeSec, byte[] aData) throws IOException
	{
		ZipEntry e = new ZipEntry(aName);
		e.setLastModifiedTime(FileTime.from(aTimeSec, TimeUnit.SECONDS));
		aOut.putNextEntry(e);
		aOut.write(aData);
		aOut.closeEntry();
	}

	//============ sign-in service ================================================

	private void auth(HttpExchange aEx) throws IOException
	{
		Map<String, String> lForm = form(new String(aEx.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		String lUser = lForm.get("username"), lPass = lForm.get("password");
		if (lUser == null || lPass == null)
		{
			send(aEx, 400, "text/plain", "username and password wanted");
			return;
		}
		String lJson = "{\"message\":\"Invalid user name or password\"}";
		// members.json: {"members":[{"username":"..","password":"..","roles":["8",..]},..]}
		String lMembers = Files.readString(new File(iDataDir, "members.json").toPath());
		Matcher lObj = Pattern.compile("\\{[^{}]*\\}").matcher(lMembers);
		while (lObj.find())
		{
			String o = lObj.group();
			if (lUser.equals(field(o, "username")) && lPass.equals(field(o, "password")))
			{
				StringBuilder lRoles = new StringBuilder();
				Matcher r = Pattern.compile("\"roles\"\\s*:\\s*\\[([^\\]]*)\\]").matcher(o);
				Matcher s = STRING.matcher(r.find() ? r.group(1) : "");
				while (s.find())
					lRoles.append(lRoles.length() > 0 ? "," : "").append(quote(unescape(s.group(1))))
						.append(":\"").append(unescape(s.group(1)).equals("8") ? "member" : "user").append('"');
				lJson = "{\"message\":\"success\",\"roles\":{" + lRoles + "}}";
				break;
			}
		}
		send(aEx, 200, "application/json", lJson);
	}

	private static String field(String aObject, String aKey)
	{
		Matcher m = Pattern.compile("\"" + aKey + "\"\\s*:\\s*" + STRING.pattern()).matcher(aObject);
		return m.find() ? unescape(m.group(1)) : null;
	}

	private static String unescape(String aText)
	{
		return aText.replaceAll("\\\\(.)", "$1");
	}

	private static String quote(String aText)
	{
		return "\"" + aText.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	//============ log upload proxy ================================================

	private void upload(HttpExchange aEx) throws IOException
	{
		String lType = aEx.getRequestHeaders().getFirst("Content-Type");
		Matcher m = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(lType != null ? lType : "");
		if (lType == null || !lType.startsWith("multipart/form-data") || !m.find())
		{
			send(aEx, 400, "text/plain", "multipart/form-data wanted");
			return;
		}
		byte[] lBody = aEx.getRequestBody().readAllBytes();
		byte[] lDelim = ("\r\n--" + m.group(1)).getBytes(StandardCharsets.ISO_8859_1);
		String lName = null;
		byte[] lReport = null;
		// a leading CRLF lets the first delimiter match like the others
		lBody = concat("\r\n".getBytes(StandardCharsets.ISO_8859_1), lBody);
		int lPos = indexOf(lBody, lDelim, 0);
		while (lPos >= 0)
		{
			int lStart = lPos + lDelim.length;
			if (lStart + 1 < lBody.length && lBody[lStart] == '-' && lBody[lStart + 1] == '-')
				break; // closing delimiter
			int lHeadEnd = indexOf(lBody, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), lStart);
			int lNext = indexOf(lBody, lDelim, lStart);
			if (lHeadEnd < 0 || lNext < 0 || lHeadEnd > lNext)
				break;
			String lHead = new String(lBody, lStart, lHeadEnd - lStart, StandardCharsets.UTF_8);
			Matcher n = Pattern.compile("(?i)content-disposition:[^\r\n]*;\\s*name=\"([^\"]*)\"").matcher(lHead);
			byte[] lContent = Arrays.copyOfRange(lBody, lHeadEnd + 4, lNext);
			String lPart = n.find() ? n.group(1) : "";
			if (lPart.equals("filename"))
				lName = new String(lContent, StandardCharsets.UTF_8).trim();
			else if (lPart.equals("report"))
				lReport = lContent;
			lPos = lNext;
		}
		String lSafe = lName == null ? "" : lName.replaceAll("[^A-Za-z0-9._-]", "_");
		if (lReport == null || lSafe.matches("\\.*"))
		{
			send(aEx, 400, "text/plain", "filename and report wanted");
			return;
		}
		String lAuth = aEx.getRequestHeaders().getFirst("Authorization"), lUser = null;
		try
		{
			// Basic credentials are standard Base64
			if (lAuth != null && lAuth.startsWith("Basic ")) lUser = new String(Base64.getDecoder().decode(lAuth.substring(6).trim()), StandardCharsets.UTF_8).split(":")[0];
		}
		catch (IllegalArgumentException e)
		{
			send(aEx, 401, "text/plain", "bad credentials");
			return;
		}
		File lDir = new File(iDataDir, "uploads");
		lDir.mkdirs();
		Files.write(new File(lDir, lSafe).toPath(), lReport);
		if (lUser != null) Files.writeString(new File(lDir, lSafe + ".user").toPath(), lUser);
		send(aEx, 200, "text/plain", "stored");
	}

	private static byte[] concat(byte[] a, byte[] b)
	{
		byte[] r = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, r, a.length, b.length);
		return r;
	}

	private static int indexOf(byte[] aData, byte[] aWhat, int aFrom)
	{
		outer:
		for (int i = aFrom; i <= aData.length - aWhat.length; i++)
		{
			for (int j = 0; j < aWhat.length; j++)
				if (aData[i + j] != aWhat[j])
					continue outer;
			return i;
		}
		return -1;
	}

	//============ shared ================================================

	/** name=value pairs of a query or url-encoded form; empty pairs skipped. */
	private static Map<String, String> form(String aText)
	{
		Map<String, String> lRv = new HashMap<String, String>();
		if (aText != null)
			for (String p : aText.split("&"))
			{
				int i = p.indexOf('=');
				if (i > 0)
					lRv.put(URLDecoder.decode(p.substring(0, i), StandardCharsets.UTF_8), URLDecoder.decode(p.substring(i + 1), StandardCharsets.UTF_8));
			}
		return lRv;
	}

	private static void send(HttpExchange aEx, int aCode, String aType, String aBody) throws IOException
	{
		byte[] lBytes = aBody.getBytes(StandardCharsets.UTF_8);
		aEx.getResponseHeaders().set("Content-Type", aType + "; charset=utf-8");
		aEx.sendResponseHeaders(aCode, lBytes.length == 0 ? -1 : lBytes.length);
		try (OutputStream out = aEx.getResponseBody())
		{
			out.write(lBytes);
		}
	}
}
