package net.pritenia.adaptation.sal;

import java.util.HashMap;
import java.util.Map;

import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import net.pritenia.adaptation.sal.MHSystem.UIThreadMessageHandler;
import net.pritenia.adaptation.uial.MHWebView;

/**
 * Runs scripts in the WebView and hands the values the page returns through the JavaScript
 * interface "d0xP" (rtnVal/rtnValA) to the method a JSDispatcherContext names.
 */
public class MHJSDispatcher {
	/**
	 * Contexts still waiting for a value, by id. The map is locked on itself because rtnVal and
	 * rtnValA are called on a WebView thread, not on the main thread.
	 */
	private final Map<Integer, JSDispatcherContext> iContexts = new HashMap<Integer, JSDispatcherContext>();
	private int iLastId = 0;

	public class JSDispatcherContext {
		final Object iTarget;
		final String iMethod;
		final Object iData;
		int iId;
		boolean ibSingleValue;

		public JSDispatcherContext(Object aTarget, String aMethod, Object aData) {
			iTarget = aTarget;
			iMethod = aMethod;
			iData = aData;
		}
	}

	public MHJSDispatcher(WebView aWebView) {
		aWebView.addJavascriptInterface(this, "d0xP");
	}

	@JavascriptInterface
	public void rtnVal(int aCtxId, String aValue) {
		dispatch(aCtxId, aValue, false);
	}

	@JavascriptInterface
	public void rtnValA(int aCtxId, String aValue) {
		dispatch(aCtxId, aValue, true);
	}

	/**
	 * An unknown or already released id is ignored. A context stays registered for further values
	 * until rtnValA arrives, unless it was wrapped.
	 */
	private void dispatch(int aCtxId, final String aValue, boolean aRelease) {
		final JSDispatcherContext ctx;
		synchronized (iContexts) {
			ctx = iContexts.get(aCtxId);
			// a wrapped expression returns one value only
			if (ctx != null && (aRelease || ctx.ibSingleValue))
				iContexts.remove(aCtxId);
		}
		// The target is always called on the main thread, as aMethod(value, data).
		if (ctx != null)
			UIThreadMessageHandler.run(() -> MHSystem.perform(ctx.iTarget, ctx.iMethod, null, aValue, ctx.iData));
	}

	/**
	 * WebView methods must be called on the main thread, so calls from other threads are posted
	 * there.
	 */
	private static void evaluate(final WebView aView, final String aJs) {
		if (UIThreadMessageHandler.isUIThread())
			aView.evaluateJavascript(aJs, null);
		else
			UIThreadMessageHandler.run(() -> aView.evaluateJavascript(aJs, null));
	}

	/**
	 * Every "%d" in aJs becomes the context's id; aWrap returns the value of the expression aJs
	 * through rtnVal.
	 */
	public void jsExecuteA(MHWebView aWebView, String aJs, JSDispatcherContext aCtx, boolean aWrap) {
		String js = aJs;
		if (aCtx != null) {
			synchronized (iContexts) {
				// The context is registered before the script runs, so its answer never arrives
				// for an unknown id. Ids start at 1.
				aCtx.iId = ++iLastId;
				aCtx.ibSingleValue = aWrap;
				iContexts.put(aCtx.iId, aCtx);
			}
			// With id 7, "f(%d)" becomes "f(7)". Wrapped, the script run is "window.d0xP.rtnVal(7,
			// f(7));".
			js = js.replace("%d", String.valueOf(aCtx.iId));
			if (aWrap)
				js = "window.d0xP.rtnVal(" + aCtx.iId + ", " + js + ");";
		}
		evaluate(aWebView.getWebView(), js);
	}

	/**
	 * Runs aJs. Its callers are on the main thread, where the WebView cannot answer while the
	 * thread waits, so null is returned.
	 */
	public String jsExecuteToString(MHWebView aWebView, final String aJs) {
		aWebView.getWebView().evaluateJavascript(aJs, null);
		return null;
	}
}
