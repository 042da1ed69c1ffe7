/*
 * Checks that MHJSDispatcher registers itself under d0xP, numbers the scripts it evaluates, and
 * routes returned values to a named method of a target on the main looper.
 */
package net.pritenia.adaptation.sal;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;

import android.os.Looper;
import android.webkit.WebView;

import net.pritenia.adaptation.uial.MHWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MHJSDispatcherTest {
	private static class Target {
		final List<String> iGot = new ArrayList<String>();

		private void got(String aValue, Object aData) {
			iGot.add(aValue + "/" + aData);
		}
	}

	// Values are posted to the named method; wrapped: one value; a fetch gets values until rtnValA.
	@Test
	public void numbersContextsAndDeliversValues() throws Exception {
		WebView web = new WebView(RuntimeEnvironment.getApplication());
		MHJSDispatcher d = new MHJSDispatcher(web);
		assertSame(d, shadowOf(web).getJavascriptInterface("d0xP"));
		Target t = new Target();

		// Wrapped, the script goes inside a rtnVal call, and %d gets 1, the first number.
		d.jsExecuteA(new MHWebView(web), "sel(%d)", d.new JSDispatcherContext(t, "got", "a"), true);
		assertEquals("window.d0xP.rtnVal(1, sel(1));", shadowOf(web).getLastEvaluatedJavascript());
		d.rtnVal(1, "x");
		d.rtnVal(1, "again");
		// Nothing arrives until the main looper runs; after that, only x arrives, with data a.
		assertTrue(t.iGot.isEmpty());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("[x/a]", t.iGot.toString());

		// Unwrapped, every %d gets 2 and the script runs as given.
		d.jsExecuteA(new MHWebView(web), "f(%d);g(%d);", d.new JSDispatcherContext(t, "got", null), false);
		assertEquals("f(2);g(2);", shadowOf(web).getLastEvaluatedJavascript());
		d.rtnVal(2, "p");
		d.rtnVal(2, "q");
		d.rtnValA(2, "r");
		d.rtnVal(2, "s");
		shadowOf(Looper.getMainLooper()).idle();
		// p, q and r arrive with null data; s, sent after rtnValA, does not.
		assertEquals("[x/a, p/null, q/null, r/null]", t.iGot.toString());
	}
}
