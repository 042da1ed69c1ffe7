package net.pritenia.adaptation.uial;

import android.webkit.WebView;

/**
 * The WebView that scripts run in (see MHJSDispatcher).
 */
public class MHWebView {
	private WebView iWebView;

	public MHWebView(WebView aWebView) {
		iWebView = aWebView;
	}

	public WebView getWebView() {
		return iWebView;
	}

	/**
	 * WebView methods, getUrl included, must be called on the main thread.
	 */
	public String getUrl() {
		return iWebView.getUrl();
	}
}
