/*
 * Builds a minimal reader on MHWebViewHtmlActivity and checks the quick-action popup for a
 * selection: no popup without text, the allowed actions in order with icons, and a tap that
 * reports its id and closes the popup.
 */
package net.pritenia.adaptation.uial.menu;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.RectF;
import android.os.Bundle;
import android.os.Looper;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.londatiga.android.QuickAction;

import net.pritenia.adaptation.R;
import net.pritenia.adaptation.sal.MHJSDispatcher;
import net.pritenia.adaptation.uial.MHWebView;
import net.pritenia.adaptation.uial.MHWebViewHtmlActivity;
import net.pritenia.adaptation.uial.MHWebViewTouch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MHQuickActionAsContextMenuTest {
	/**
	 * Wires a touch WebView and a dispatcher into MHWebViewHtmlActivity before super.onCreate,
	 * then enables the context menu.
	 */
	public static class Reader extends MHWebViewHtmlActivity {
		MHWebViewTouch iWeb;
		MHJSDispatcher iJs;
		int iSelected;

		@Override
		protected void onCreate(Bundle aState) {
			iWeb = new MHWebViewTouch(this, null);
			setContentView(iWeb);
			iJs = new MHJSDispatcher(iWeb);
			initMHWebViewHtmlActivity(new MHWebView(iWeb), iJs, null);
			super.onCreate(aState);
			enableContextMenu(true);
		}

		@Override
		public void onActionItemSelected(QuickAction aSource, int aPos, int aActionId) {
			iSelected = aActionId;
		}

		/**
		 * Search does nothing here; only the chosen action id is recorded.
		 */
		@Override
		protected void onContextSearch(String aText) {
		}

		/**
		 * Opens the menu for a rectangle, answers its script with the selection under context
		 * aCtx, runs the main looper, and returns the newest popup, or null if none was shown.
		 */
		PopupWindow select(String aSelection, int aCtx) {
			createQuickActionMenu(new RectF(0, 0, 50, 20));
			iJs.rtnVal(aCtx, aSelection);
			shadowOf(Looper.getMainLooper()).idle();
			return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		}
	}

	// onCreateContextMenu fills the popup: allowed actions in order, with icons; a tap gives the action id.
	@Test
	public void fillsPopupFromContextMenu() {
		Reader r = Robolectric.buildActivity(Reader.class).setup().get();
		r.iWeb.loadUrl("file:///b/com.pritenia.books.q_revision_1_0/html/p.html");
		// Contexts 1 and 2 match the dispatcher's first and second script numbers.
		assertNull(r.select("", 1));

		r.iWeb.setAllowCopy(true);
		PopupWindow p = r.select("word", 2);
		assertTrue(p.isShowing());
		LinearLayout row = (LinearLayout) p.getContentView();
		String texts = "";
		for (int i = 0; i < row.getChildCount(); i++) {
			Button b = (Button) row.getChildAt(i);
			texts += b.getText() + ",";
			// Index 1 of the compound drawables is the top one.
			assertNotNull(b.getCompoundDrawables()[1]);
		}
		assertEquals("Highlight,Search,Copy,", texts);
		row.getChildAt(2).performClick();
		assertEquals(R.id.editCopyOpt, r.iSelected);
		assertFalse(p.isShowing());
	}
}
