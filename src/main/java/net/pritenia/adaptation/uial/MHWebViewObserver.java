package net.pritenia.adaptation.uial;

import android.net.Uri;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URLConnection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.pritenia.adaptation.ccal.MHArchive;

/**
 * The reader's WebViewClient. A book's html/ pages are not unpacked: they are served from the
 * saved (annotated) copy on disk, else from a page merged by an update (".upd"), else from the
 * book zip.
 */
public class MHWebViewObserver extends WebViewClient {
	public interface MHHtmlIntf {
		void retainHtmlSource();

		void setCurrentHtml(String aHtml);

		void onSelectionChanged();
	}

	public interface MHCompletePageUnloadCallback extends Runnable {
	}

	static final String kSelectionScheme = "mh-selection:";

	// <longId>/html/... at the end of a local path
	private static final Pattern kBookPage = Pattern.compile("/(com\\.[^/]+/html/.+)$");

	private MHHtmlIntf iMHHtmlIntf;
	// The last page served and its html, for onPageFinished (requests come on another thread)
	private volatile String iServedPath = null;
	private volatile String iServedHtml = null;

	public MHWebViewObserver(MHHtmlIntf aMHHtmlIntf) {
		iMHHtmlIntf = aMHHtmlIntf;
	}

	@Override
	public WebResourceResponse shouldInterceptRequest(WebView aView, String aUrl) {
		// Returning null lets the WebView load everything that is not a book page itself.
		if (aUrl == null || !aUrl.startsWith("file:")) {
			return null;
		}
		String lPath = Uri.parse(aUrl).getPath();
		Matcher lMatcher = kBookPage.matcher(lPath == null ? "" : lPath);
		if (!lMatcher.find()) {
			return null;
		}
		try {
			File lFile = new File(lPath);
			File lUpd = new File(lPath + ".upd");
			// The .upd copy is used only while no saved copy exists. If the rename fails, it is
			// served in place.
			if (!lFile.exists() && lUpd.exists()) {
				// a page merged by an update becomes the saved copy
				if (!lUpd.renameTo(lFile)) {
					lFile = lUpd;
				}
			}
			// The zip is looked up by the path from the long id on, so the folder before it does
			// not matter.
			InputStream lIn = lFile.exists()
					? new FileInputStream(lFile)
					: MHArchive.iArchive.inputStreamFor(lMatcher.group(1));
			byte[] lData = readAll(lIn);
			String lMime = URLConnection.guessContentTypeFromName(lPath);
			// guessContentTypeFromName gives null for unknown extensions; those are served as
			// html.
			if (lMime == null) {
				lMime = "text/html";
			}
			// Only html is kept, so requests for css or images do not replace the page's source.
			if (lMime.equals("text/html")) {
				iServedHtml = new String(lData, "UTF-8");
				iServedPath = lPath;
			}
			return new WebResourceResponse(lMime, "utf-8", new ByteArrayInputStream(lData));
		} catch (Exception e) {
			// not found: the WebView reports the error
			return null;
		}
	}

	private static byte[] readAll(InputStream aIn) throws Exception {
		try {
			ByteArrayOutputStream lOut = new ByteArrayOutputStream();
			byte[] lBuf = new byte[8192];
			int lRead;
			while ((lRead = aIn.read(lBuf)) > 0) {
				lOut.write(lBuf, 0, lRead);
			}
			return lOut.toByteArray();
		} finally {
			// The stream is closed even when reading fails.
			aIn.close();
		}
	}

	@Override
	public void onPageFinished(WebView aView, String aUrl) {
		String lPath = (aUrl != null) ? Uri.parse(aUrl).getPath() : null;
		// The html is passed only when this url is the last page served; otherwise null is passed.
		String lHtml = (lPath != null && lPath.equals(iServedPath)) ? iServedHtml : null;
		iMHHtmlIntf.retainHtmlSource();
		iMHHtmlIntf.setCurrentHtml(lHtml);
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView aView, String aUrl) {
		// These links are consumed here, so the WebView never navigates to them.
		if (aUrl != null && aUrl.startsWith(kSelectionScheme)) {
			iMHHtmlIntf.onSelectionChanged();
			return true;
		}
		return false;
	}
}
