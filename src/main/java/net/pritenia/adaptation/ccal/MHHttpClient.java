/*
 * Runs HTTP GET and POST requests through one shared Apache HttpClient, which getHttpClient
 * creates on first use under the iSynch lock and close shuts down. The URL-taking helpers
 * (downloadJSONObject, downloadBinaryGET, downloadStringGET, downloadStringPOST) park their
 * request in iHttpCurrentRequest so that abort can cancel it, and they refuse to start while
 * another such request is active. When the string helpers are called on the UI thread, they hand
 * the work to a RunUrlRequest on a new thread and block until it finishes. HTTPS connections are
 * made by MySSLSocketFactory, whose trust manager passes server checks to the platform CA store.
 */
package net.pritenia.adaptation.ccal;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InvalidObjectException;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URI;
import java.net.UnknownHostException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import net.pritenia.adaptation.R;
import net.pritenia.adaptation.ccal.multipart.MHFilePart;
import net.pritenia.adaptation.ccal.multipart.MHFilePartSource;
import net.pritenia.adaptation.ccal.multipart.MHMultipartEntity;
import net.pritenia.adaptation.ccal.multipart.MHNameValuePart;
import net.pritenia.adaptation.ccal.multipart.MHPart;
import net.pritenia.adaptation.elements.MHJSON;
import net.pritenia.adaptation.elements.MHUtils;
import net.pritenia.adaptation.elements.MHXml;
import net.pritenia.adaptation.elements.json.MHJSONObject;
import net.pritenia.adaptation.sal.MHSystem;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;

public class MHHttpClient {

	/**
	 * Status codes re-exported from HttpURLConnection; SC_ACCESS_DENIED is 403, and
	 * SC_UNPROCESSABLE is written as 422 because HttpURLConnection has no constant for it.
	 */
	public static final int SC_OK = HttpURLConnection.HTTP_OK;
	public static final int SC_CREATED = HttpURLConnection.HTTP_CREATED;
	public static final int SC_PARTIAL_CONTENT = HttpURLConnection.HTTP_PARTIAL;
	public static final int SC_UNAUTHORIZED = HttpURLConnection.HTTP_UNAUTHORIZED;
	public static final int SC_PAYMENT_REQUIRED = HttpURLConnection.HTTP_PAYMENT_REQUIRED;
	public static final int SC_ACCESS_DENIED = HttpURLConnection.HTTP_FORBIDDEN;
	public static final int SC_NOT_FOUND = HttpURLConnection.HTTP_NOT_FOUND;
	public static final int SC_UNPROCESSABLE = 422;

	/**
	 * Lock used by getHttpClient, close, abort and the single-request helpers whenever they read
	 * or change the two fields below.
	 */
	private static Object iSynch = new Object();
	/**
	 * Shared client. It is null before the first getHttpClient or open, null again after close,
	 * and also null if createHttpClient caught an exception.
	 */
	private static HttpClient iHttpClient = null;
	/**
	 * Request started by a URL-taking helper and still running. While it is non-null,
	 * singleRequestSafeGuard rejects a second such request and abort can cancel this one. Requests
	 * passed directly to the HttpUriRequest overloads are not stored here.
	 */
	static HttpUriRequest iHttpCurrentRequest = null;

	/**
	 * Replaces the client without taking iSynch and without shutting down an earlier client;
	 * getHttpClient calls it while holding the lock. The connect and read timeouts are both 30 000
	 * ms.
	 */
	public static void open(){
		 iHttpClient = createHttpClient(30*1000);
	}
	
	/**
	 * Opens the client on first use. Helpers call this before reading iHttpClient directly, so the
	 * field is set by then. It can still return null when createHttpClient failed.
	 */
	static HttpClient getHttpClient() {
		synchronized (iSynch) {
			if (iHttpClient == null)
				open();
			return iHttpClient;
		}
	}

	public static HttpGet openGET(String url) {
		HttpGet req = new MoronsGet(url);
		// Fixed User-Agent for requests made through this method only; the single-request helpers
		// construct MoronsGet directly and do not get this header.
		req.setHeader("User-Agent",  "Pritenia");
		return req;
	}

	/**
	 * Unlike openGET, this also sets the Host header to the host part of the URL, without any
	 * port.
	 */
	public static HttpPost openPOST(String url) {
		HttpPost req = new MoronsPost(url);
		req.setHeader("User-Agent",  "Pritenia");
		String host = req.getURI().getHost();
		req.setHeader("Host", host);
		return req;
	}

    /**
     * Runs on the calling thread, with no UI-thread hand-off and no single-request bookkeeping.
     * The caller must consume the returned entity so that the connection goes back to the pool.
     */
    public static HttpResponse execute(HttpUriRequest r) throws Exception {
    	return getHttpClient().execute(r);
    }
    
	/**
	 * Cancels only the request held in iHttpCurrentRequest. When called on the UI thread,
	 * MoronsGet and MoronsPost move the real abort to a background thread.
	 */
	public static void abort() {
		synchronized (iSynch) {
			if (iHttpCurrentRequest != null)
				iHttpCurrentRequest.abort();
		}
	}
	
	/**
	 * aTimeout sets both the connect timeout and the socket read timeout, in milliseconds. http
	 * uses the plain factory on port 80 and https uses MySSLSocketFactory on port 443. The
	 * thread-safe connection manager lets several threads share the one client. Any exception is
	 * printed and null is returned.
	 */
	private static HttpClient createHttpClient(int aTimeout) {

        HttpParams httpParams = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, aTimeout);
		HttpConnectionParams.setSoTimeout(httpParams, aTimeout);
        // Register standard protocols.

        SchemeRegistry schemeRegistry = new SchemeRegistry();
        schemeRegistry.register(new Scheme("http",
        		PlainSocketFactory.getSocketFactory(), 80));
        
        // A null trust store makes MySSLSocketFactory load the platform CA store itself.
        KeyStore trustStore = null;
		try {
            SSLSocketFactory socketFactory = new MySSLSocketFactory(trustStore);
          schemeRegistry.register(new Scheme("https", socketFactory, 443));

          HttpClient client = new DefaultHttpClient( new ThreadSafeClientConnManager(
                  httpParams, schemeRegistry), httpParams );

          return client;
        } catch (Exception e) {
  		  e.printStackTrace();
  		  return null;
        }
	}
	/**
	 * Shutting down the manager closes its pooled connections, and the next getHttpClient builds a
	 * fresh client.
	 */
	public static void close() {
		synchronized (iSynch) {
			if (iHttpClient != null) {
				ClientConnectionManager mgr = iHttpClient.getConnectionManager();
				mgr.shutdown();
				iHttpClient = null;
			}
		}
	}

	/**
	 * The caller holds iSynch, so this check and the caller's assignment of iHttpCurrentRequest
	 * happen together. The exception message is a localized string from the app resources.
	 */
	private static void singleRequestSafeGuard() throws IOException {
		if (iHttpCurrentRequest != null) {
			MHSystem.MHResources res = MHSystem.MHResources.get();
			String s = res.getString(R.string.http_req_active);
			throw new IOException(s);
		}
	}

	/**
	 * throw exceptions
	 * ClientProtocolException, IOException, JSONException
	 */
	public static MHJSONObject downloadJSONObject(HttpUriRequest httpReq) throws Exception {
		// Create a response handler
		ResponseHandler<String> responseHandler = new BasicResponseHandler();

		// BasicResponseHandler returns the body as text and throws HttpResponseException for a
		// status of 300 or above, so only successful replies reach the parsing below.
		String result = getHttpClient().execute(httpReq, responseHandler);
		if (result == null)
			throw new IOException(httpReq.getURI().toString() + " not found");

		// A body that is not JSON is treated as property-list XML: MHXml.plist2Map parses it into
		// a map, and the map is serialized back to JSON. Both formats therefore end up as an
		// MHJSONObject.
		if (!MHJSON.isJSONString(result)) {
			Map<Object, Object> map = MHXml.plist2Map(result);
			MHJSON.Java2JSON j2j = new MHJSON.Java2JSON();
			result = j2j.getJstrFrom(map);
		}
		MHJSONObject json = new MHJSONObject(result);
		return json;
	}

	/**
	 * The client is opened before the request is registered. The finally block clears
	 * iHttpCurrentRequest on success and on every exception, so the next call is not rejected by
	 * singleRequestSafeGuard.
	 */
	public static MHJSONObject downloadJSONObject(final String aUrl) throws Exception {
		getHttpClient();	//make sure to open http client
		synchronized (MHHttpClient.iSynch) {
			singleRequestSafeGuard();
			iHttpCurrentRequest = new MoronsGet(aUrl);	//open new get
		}

		try {
			return downloadJSONObject(iHttpCurrentRequest);
		} catch (ClientProtocolException e) {
			throw e;
		} catch (IOException e) {
			throw e;
		} catch (JSONException e) {
			throw e;
		} finally {
			synchronized (MHHttpClient.iSynch) {
				iHttpCurrentRequest = null;
			}
		}
	}

	/**
	 * Returns the whole body as bytes, and turns a ClientProtocolException into an IOException
	 * with the same message. Closing bout in the finally block does not affect toByteArray,
	 * because a ByteArrayOutputStream keeps its buffer after close.
	 */
	public static byte[] downloadBinary(HttpUriRequest req) throws Exception {
		ByteArrayOutputStream bout = null;
		try {
			final HttpResponse response = getHttpClient().execute(req);
			HttpEntity ent = response.getEntity();
			long l = ent.getContentLength();
			// Only bodies with a declared length of 1 to 47999 bytes are read. An empty body, an
			// unknown length (-1, as with chunked replies) or a larger one makes this return null
			// rather than throw; its body is consumed so that the connection goes back to the pool.
			if (l > 0 && l < 48000) {
				// The declared length is below 48000 here, so it fits in an int and is used to
				// presize the buffer.
				bout = new ByteArrayOutputStream((int) l);
				InputStream data = ent.getContent();	
				MHUtils.MHStream.copy(data, bout);
				MHUtils.closeNignoreException(data);
			} else
				EntityUtils.consume(ent);
		} catch (ClientProtocolException e) {
			throw new IOException(e.getLocalizedMessage());
		} catch (IOException e) {
			throw e;
		} finally {
			MHUtils.closeNignoreException(bout);
		}
		return bout != null ? bout.toByteArray() : null;
	}
		

	/**
	 * Same registration and cleanup as the JSON variant. The result can be null under
	 * downloadBinary's length rule.
	 */
	public static byte[] downloadBinaryGET(final String aUrl) throws Exception {
		getHttpClient();	//make sure to open http client
		synchronized (MHHttpClient.iSynch) {
			singleRequestSafeGuard();
			iHttpCurrentRequest = new MoronsGet(aUrl);
		}

		byte[] data = null;
		try {
			data = downloadBinary(iHttpCurrentRequest);
		} finally {
			synchronized (MHHttpClient.iSynch) {
				iHttpCurrentRequest = null;
			}
		}
		return data;
	}

	
	/**
	 * On the UI thread, a RunUrlRequest in downloadString mode runs on a new thread and this
	 * thread blocks until it ends. In that path an HttpResponseException arrives unchanged. On
	 * other threads the request runs here, and any ClientProtocolException, HttpResponseException
	 * included, becomes an IOException.
	 */
	public static String requestString(HttpUriRequest httpRequest) throws Exception {
		final String s;
		if (MHSystem.UIThreadMessageHandler.isUIThread()) {
			final RunUrlRequest req = new RunUrlRequest(httpRequest, null, RunUrlRequest.downloadString);
			(new Thread(req)).start();
			s = req.waitUtntilDone();
		} else {
			try {
				// Create a response handler
				ResponseHandler<String> responseHandler = new BasicResponseHandler();

				s = getHttpClient().execute(httpRequest, responseHandler);

			} catch (ClientProtocolException e) {
				throw new IOException(e.getLocalizedMessage());
			} catch (Exception e) {
				throw e;
			} 
		}
		return s;
	}

	/**
	 * HttpResponseException is caught before its superclass ClientProtocolException, so a status
	 * of 300 or above reaches callers with its status code intact. Other protocol errors become
	 * IOException.
	 */
	public static String downloadString(HttpUriRequest httpRequest) throws Exception {
		final String s;
		if (MHSystem.UIThreadMessageHandler.isUIThread()) {
			final RunUrlRequest req = new RunUrlRequest(httpRequest, null, RunUrlRequest.downloadString);
			(new Thread(req)).start();
			s = req.waitUtntilDone();
		} else {
			try {
				// Create a response handler
				ResponseHandler<String> responseHandler = new BasicResponseHandler();

				s = getHttpClient().execute(httpRequest, responseHandler);

			} catch (HttpResponseException e) {
				throw e;
			} catch (ClientProtocolException e) {
				throw new IOException(e.getLocalizedMessage());
			} catch (IOException e) {
				throw e;
			}
		}
		return s;
	}

	/**
	 * Same as downloadString, except that protocol and I/O failures are first passed to
	 * MHHttpErrorHandler.handleException along with the URL. HttpResponseException skips the
	 * handler.
	 */
	public static String downloadStringHandleException(HttpUriRequest httpRequest) throws Exception {
		final String s;
		if (MHSystem.UIThreadMessageHandler.isUIThread()) {
			final RunUrlRequest req = new RunUrlRequest(httpRequest, null, RunUrlRequest.downloadStringHandleException);
			(new Thread(req)).start();
			s = req.waitUtntilDone();
		} else {
			try {
				// Create a response handler
				ResponseHandler<String> responseHandler = new BasicResponseHandler();

				s = getHttpClient().execute(httpRequest, responseHandler);

			} catch (HttpResponseException e) {
				throw e;
			} catch (ClientProtocolException e) {
				MHHttpErrorHandler.handleException(e, httpRequest.getURI().toString());
				throw new IOException(e.getLocalizedMessage());
			} catch (IOException e) {
				MHHttpErrorHandler.handleException(e, httpRequest.getURI().toString());
				throw e;
			}
		}
		return s;
	}

	/**
	 * Registers a MoronsGet for abort and clears it in finally, whatever downloadString throws.
	 */
	public static String downloadStringGET(final String aUrl) throws Exception {
		getHttpClient();	//make sure to open http client
		synchronized (MHHttpClient.iSynch) {
			singleRequestSafeGuard();
			iHttpCurrentRequest = new MoronsGet(aUrl);
		}

		String result = null;
		try {
				result = downloadString(iHttpCurrentRequest);
			
		} finally {
			synchronized (MHHttpClient.iSynch) {
				iHttpCurrentRequest = null;
			}
		}
		return result;
	}

	/**
	 * Sends the file at aFilePathName as a multipart body with a "filename" text part and a binary
	 * part named by key. The reply is read line by line into the log, which consumes the body.
	 * Only status 200 counts as success, so 201 or any other code throws.
	 */
	public static void uploadFilePOST(HttpPost req, String aFilePathName, String aFileName, String key) throws Exception {

		// iHttpClient is read directly below for its params, so the client has to be open first.
		getHttpClient();	//make sure to open http client
		
		// Set up the file source
		MHFilePartSource fs = new MHFilePartSource(new File(aFilePathName));

		// Set up post data
		MHPart[] parts = {
				new MHNameValuePart("filename", aFileName, "utf-8"),
				new MHFilePart(key, fs, "application/octet-stream", null),
		};
		// Create the entity and add it to the request
		MHMultipartEntity ent = new MHMultipartEntity(parts, iHttpClient.getParams(), -1);
		req.setEntity(ent);

		HttpResponse response = getHttpClient().execute(req);
		StatusLine sc = response.getStatusLine();
		int responseCode = sc.getStatusCode();
		BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "utf-8"));
		String r = "";
		while ((r = reader.readLine()) != null) {
			MHUtils.MHLog.i(ent.getClass().getSimpleName(), r);
		}

		if (responseCode != HttpStatus.SC_OK)
			throw new IOException("upload failed with code: " + responseCode);
	}
	
	/**
	 * Used when aPostData is an MHXml of type 1. The body is labelled as SOAP 1.2 XML in UTF-8 and
	 * wrapped in MHHttpUploadMonitor.
	 */
	private static HttpPost buildSoapPOSTRequest(HttpPost httppost, MHXml aPostData) throws Exception {
		Header cth = new BasicHeader("Content-Type", "application/soap+xml; charset=utf-8");
		String sData = aPostData.getContent();
		StringEntity se = new StringEntity(sData, "utf-8");
        se.setContentType(cth);
        httppost.setEntity(new MHHttpUploadMonitor(se));
        return httppost;
	}

	/**
	 * Plain strings are always sent as text/xml in UTF-8, whatever their content.
	 */
	private static HttpPost buildStringPOSTRequest(final HttpPost httppost, final String aPostData) throws Exception {
        httppost.setHeader("Content-Type", "text/xml; charset=utf-8");
        httppost.setEntity(new MHHttpUploadMonitor(new StringEntity(aPostData, "utf-8")));
        return httppost;
	}

	/**
	 * Null map values are sent as empty strings and all other values via toString, in the map's
	 * iteration order; for example, {id=7, note=null} becomes id=7&note=.
	 */
	private static HttpPost buildURLEncodedPOSTRequest(final HttpPost httppost, final Map<String, Object> aPostData) throws Exception {
		httppost.setHeader("Accept",
				"text/html,application/xml,application/xhtml+xml,"
  						+ "text/html;q=0.9,text/plain;q=0.8,"
  						+ "image/png,*/*;q=0.5");
        httppost.setHeader("Content-Type", "application/x-www-form-urlencoded;charset=utf-8");
  
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(aPostData.size());

		for (Entry<String, Object> e : aPostData.entrySet()) {
			String key = e.getKey();
			Object value = e.getValue();
			nameValuePairs.add(new BasicNameValuePair(key, value != null ? value.toString() : ""));
		}
		httppost.setEntity(
				new UrlEncodedFormEntity(nameValuePairs, "utf-8"));
				return httppost;
	}
	
	// Sends a SOAP POST over a raw SSL socket and returns the concatenated response lines.
	private static String sendPOSTviaSecureSocket(final String aUrl, final String aPostData) {
	    String resp = null;
	    Socket sslsock = null;
	    try{
	    	URI uri = URI.create(aUrl);
	        String hostname = uri.getHost();
	    	// The port is always 443, so any port in aUrl is ignored. Only the URL's path is sent
	    	// below, so a query string is dropped.
	    	int port = 443;
	    	InetAddress addr = InetAddress.getByName(hostname);
	        SocketFactory sf = javax.net.ssl.SSLSocketFactory.getDefault();
	        sslsock = sf.createSocket(addr, port);
	        
	        String path = uri.getPath();
	
	    	// Set up output stream
	        BufferedWriter wr = new BufferedWriter( 
	                new OutputStreamWriter(sslsock.getOutputStream(), 
	                                       "utf-8" ));
	        wr.write("POST " + path + " HTTP/1.0\r\n");
	                wr.write("User-Agent: Pritenia\r\n");
	                wr.write(String.format("Host: %s\r\n", hostname));
	                wr.write("Content-Length: " + aPostData.length() + "\r\n");
	                wr.write("Content-Type: application/soap+xml; charset=utf-8\r\n");
	                wr.write("\r\n");
	
	                wr.write(aPostData);
	                wr.flush();
	                BufferedReader rd = new BufferedReader(new InputStreamReader(sslsock.getInputStream()));
	                String line;
	                // Because the request uses HTTP/1.0, the server closes the connection after
	                // replying, and readLine returning null marks the end. The status line,
	                // headers and body lines are joined with no separators.
	                while ((line = rd.readLine()) != null) {
	                       System.out.println(line);
	                       if (resp != null)
	                               resp = resp + line;
	                       else
	                               resp = line;
	               }
	    }catch (Exception e) {
	        e.printStackTrace();
	    }finally {          
	        if (sslsock != null) {
	            // Properly close socket to remote host
	            try{ sslsock.close(); }catch(java.io.IOException e){ }
	        }
	    }
	    // Null if nothing was read. Exceptions are printed and never thrown.
	    return resp;
	}

    /**
     * Посылает данные серверу 
     * 
     * @return Ответ от сервера.
     */
    public static String downloadStringPOSTReq(final HttpPost httpPost, final Object aPostData) throws Exception {
    	// The body is chosen by the runtime type of aPostData: a Map becomes a URL-encoded form, a
    	// String is sent as text/xml, and an MHXml of type 1 becomes a SOAP body. Any other type
    	// throws InvalidObjectException, and null sends httpPost as it is. This method does not
    	// register the request in iHttpCurrentRequest.
    	final String s;
    	if (MHSystem.UIThreadMessageHandler.isUIThread()) {
    		final RunUrlRequest req = new RunUrlRequest(httpPost, aPostData, RunUrlRequest.downloadStringPOSTReq);
    		(new Thread(req)).start();
    		s = req.waitUtntilDone();
    	} else {
    		HttpPost postReq = httpPost;
            if (aPostData != null) {
            	if (Map.class.isInstance(aPostData)) {
	                postReq = buildURLEncodedPOSTRequest(postReq, (Map<String, Object>) aPostData);
            	} else {
					if (aPostData instanceof String) {
						postReq = buildStringPOSTRequest(postReq, (String) aPostData);
					} else if ((aPostData instanceof MHXml) && ((MHXml) aPostData).getType() == 1) {
						postReq = buildSoapPOSTRequest(postReq, (MHXml) aPostData);
                    } else {
                    	throw new InvalidObjectException(String.format("aPostData type '%s' isn't supported", aPostData.getClass().getSimpleName()));
                    }
            	}
            }
            
            MHUtils.MHLog.i(MHHttpClient.class.getSimpleName(), postReq.toString());

            // Create a response handler
            ResponseHandler<String> responseHandler = new BasicResponseHandler();

            s = getHttpClient().execute(postReq, responseHandler);
        }
        return s;
    }
    
    /**
     * On the UI thread, the whole call, registration included, runs again on a worker thread
     * through RunUrlRequest's two-argument constructor. On other threads a MoronsPost is
     * registered so abort can reach it. ClientProtocolException, HttpResponseException included,
     * is rethrown as an IOException with the same message.
     */
    public static String downloadStringPOST(final String aUrl, final Object aPostData) throws Exception {
    	final String s;
    	if (MHSystem.UIThreadMessageHandler.isUIThread()) {
    		final RunUrlRequest req = new RunUrlRequest(aUrl, aPostData);
    		(new Thread(req)).start();
    		s = req.waitUtntilDone();
    	} else {
			getHttpClient();	//make sure to open http client
    		synchronized (MHHttpClient.iSynch) {
    			singleRequestSafeGuard();
    			iHttpCurrentRequest = new MoronsPost(aUrl);
    		}	
    		// downloadStringPOSTReq sets no User-Agent, so it is set here, after the lock has been
    		// released.
    		iHttpCurrentRequest.setHeader("User-Agent", "Pritenia");

	        try {
					s = downloadStringPOSTReq((HttpPost) iHttpCurrentRequest, aPostData);
			} catch (ClientProtocolException e) {
				e.printStackTrace();
				throw new IOException(e.getLocalizedMessage());
			} catch (IOException e) {
				throw e;
			} catch (Exception e) {
				e.printStackTrace();
				throw e;
			} finally {
				synchronized (MHHttpClient.iSynch) {
					iHttpCurrentRequest = null;
				}
	        }
    	}
	    return s;
    }

    /**
     * Runs one of the string helpers on its own thread and hands the result or exception back to
     * the thread that calls waitUtntilDone. iMethod selects the helper; any other value makes run
     * do nothing, and the result stays null.
     */
    public static class RunUrlRequest implements Runnable {
    	public static final int downloadStringPOST  = 0;
    	public static final int downloadStringPOSTReq  = 1;
    	public static final int downloadString  = 3;
    	public static final int downloadStringHandleException  = 4;
    	
    	private Object 		iData = null;
    	private String 		iResult = null;
    	protected Exception	iException = null;
    	/**
    	 * Started in both constructors and stopped at the end of run; waitUtntilDone blocks on it.
    	 */
    	private MHUtils.MHThreadCtrlFlag	iFlag = new MHUtils.MHThreadCtrlFlag();
    	/**
    	 * Holds a String in downloadStringPOST mode and an HttpUriRequest otherwise; run casts it
    	 * according to iMethod.
    	 */
    	private Object 		iUrl;
    	private int 		iMethod;
    	
    	public 	RunUrlRequest(String url, Object aData) {
    		iUrl = url;
    		iMethod = downloadStringPOST;
    		iData = aData;
    		iFlag.start();
    	}
    	public 	RunUrlRequest(HttpUriRequest url, Object aData, int aMethod) {
    		iUrl = url;
    		iMethod = aMethod;
    		iData = aData;
    		iFlag.start();
    	}
    	
    	@Override
		public void run() {
    		// run executes on the thread started by the helpers, not the UI thread. The helper it
    		// calls therefore takes its direct network path instead of starting another
    		// RunUrlRequest.
    		try {
    			switch (iMethod) {
    			case downloadStringPOST:
    	    		iResult = downloadStringPOST((String) iUrl, iData);
    	    		break;
    			case downloadStringPOSTReq:
    	    		iResult = downloadStringPOSTReq((HttpPost) iUrl, iData);
    	    		break;
    			case downloadString:
    				iResult = downloadString((HttpUriRequest) iUrl);
    				break;
    			case downloadStringHandleException:
    				iResult = downloadStringHandleException((HttpUriRequest) iUrl);
    				break;
    			default:
    				break;
    			}
			} catch (Exception e) {
				e.printStackTrace();
				iException = e;
			}
    		iFlag.stopNnotify();
		}
		
    	/**
    	 * Blocks until run has stopped the flag, then either rethrows the worker's exception on
    	 * the calling thread or returns its result.
    	 */
    	public String waitUtntilDone() throws Exception { 
    		iFlag.waitIfnotStopped();
    		if (iException != null)
    			throw iException;
    		return iResult;
    	}
   }

    // SSL socket factory whose trust manager delegates server checks to the platform CA store
    static class MySSLSocketFactory extends SSLSocketFactory   {

    	  /**
    	   * Used by both createSocket overrides. It is initialized at the end of the constructor
    	   * with only the custom trust manager below.
    	   */
    	  SSLContext sslContext = SSLContext.getInstance("TLS");
          /**
           * Platform X509 trust manager built from the CA store. If the factory returns no X509
           * manager it stays null, and every server check then fails.
           */
          X509TrustManager iDefaultMngr = null;
          String cert2check = "pritenia";
          
          /**
           * With a null truststore, loads the system BKS CA file if it exists and the
           * AndroidCAStore keystore otherwise. A load failure is only logged.
           */
          public MySSLSocketFactory(KeyStore truststore) throws Exception {
  			// The superclass receives the same truststore, but sockets are built from sslContext
  			// instead; see createSocket.
  			super(truststore);

  			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            KeyStore ks = truststore;
            
            if (ks == null){
                File f = new File("/system/etc/security/cacerts.bks");
                FileInputStream in = null;
                try {
                    if (!f.exists()) {
            	        ks = KeyStore.getInstance("AndroidCAStore");
            	        // As from the Javadocs, the "AndroidCAStore" keystore is
            	        // already loaded and we need to only set it to null
            	        ks.load(null, null);
              } else {
                        in = new FileInputStream(f);
                        ks = KeyStore.getInstance(KeyStore.getDefaultType());
                        ks.load(in, null);
                      }
                }
                catch (Exception e) {
                    MHUtils.MHLog.i("cert", e.getLocalizedMessage());
                } 
                MHUtils.closeNignoreException(in);
            }
            
            tmf.init(ks);
            for (TrustManager tm : tmf.getTrustManagers()) {
                if (tm instanceof X509TrustManager) {
                    iDefaultMngr = (X509TrustManager) tm;
                    break;
                }
            }
    		// Installed in sslContext. checkClientTrusted checks only each certificate's validity
    		// dates, getAcceptedIssuers returns null, and server chains go to iDefaultMngr.
    		TrustManager tm = new X509TrustManager() {

                public X509Certificate[] getAcceptedIssuers() {
                    return null;
                }

                public void checkClientTrusted(X509Certificate[] chain,
                        String authType) throws CertificateException {
                	for (X509Certificate cert : chain) {
                		// Make sure that it hasn't expired.
                        cert.checkValidity();
                	}
                }
                
                public void checkServerTrusted(X509Certificate[] chain,
                        String authType) throws CertificateException {
                	if (iDefaultMngr == null) {
                		throw new CertificateException("no default trust manager");
                	}
                	// If the platform check throws, the exception is printed and the same check
                	// runs again. A second rejection propagates to the handshake as a
                	// CertificateException.
                	try {
                			 iDefaultMngr.checkServerTrusted(chain, authType);
                	} catch (Exception e) {
						e.printStackTrace();
						iDefaultMngr.checkServerTrusted(chain, authType);
					}
                }
            };
            sslContext.init(null, new TrustManager[] { tm }, null);
    	  }

    	/**
    	 * Both socket creation paths go through sslContext, so connections use the custom trust
    	 * manager rather than the one set up by the superclass. The superclass checks the host name
    	 * of a connected socket; a socket layered over a proxy tunnel is checked here.
    	 */
    	@Override
    	  public Socket createSocket(Socket socket, String host, int port,
    	      boolean autoClose) throws IOException, UnknownHostException {
    	    SSLSocket sslSocket = (SSLSocket) sslContext.getSocketFactory().createSocket(socket, host, port,
    	        autoClose);
    	    // The host name is checked against the peer certificate after the layered socket is
    	    // created. A mismatch throws, and the socket is not returned.
    	    getHostnameVerifier().verify(host, sslSocket);
    	    return sslSocket;
    	  }

    	@Override
    	  public Socket createSocket() throws IOException {
    	    return sslContext.getSocketFactory().createSocket();
    	  }
    }
    
    /**
     * Request type the single-request POST helper stores in iHttpCurrentRequest. When abort is
     * called on the UI thread, it calls abort again by name on a background thread; there the
     * UI-thread check fails and the superclass abort runs.
     */
    private static class MoronsPost extends HttpPost {
		public MoronsPost(String url) {
			super(url);
		}

		@Override
    	public void abort() {
			if (MHSystem.UIThreadMessageHandler.isUIThread())
				MHSystem.MHThread.performSelectorInBackground(this, "abort", false);
			else
				super.abort();
    	}
	}
    
	/**
	 * Same UI-thread abort hand-off as MoronsPost, used by the GET helpers.
	 */
	private static class MoronsGet extends HttpGet {
		public MoronsGet(String url) {
			super(url);
		}
		
		@Override
    	public void abort() {
			if (MHSystem.UIThreadMessageHandler.isUIThread())
				MHSystem.MHThread.performSelectorInBackground(this, "abort", false);
			else
				super.abort();
    	}
	}

}
