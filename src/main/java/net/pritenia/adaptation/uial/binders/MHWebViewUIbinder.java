package net.pritenia.adaptation.uial.binders;

import android.app.ActionBar;
import android.app.Activity;

/**
 * Binds a web view screen's panel (its action bar) to the selection menus.
 */
public class MHWebViewUIbinder {
	private Activity iActivity;

	public MHWebViewUIbinder(Activity aActivity) {
		iActivity = aActivity;
	}

	// No shared (read-only) pages in this app: annotations are always saved
	public boolean isSharedMode() {
		return false;
	}

	/**
	 * getActionBar returns null for a screen without an action bar. Hiding and showing then do
	 * nothing.
	 */
	public void hidePanel() {
		ActionBar lBar = iActivity.getActionBar();
		if (lBar != null) {
			lBar.hide();
		}
	}

	public void showPanel() {
		ActionBar lBar = iActivity.getActionBar();
		if (lBar != null) {
			lBar.show();
		}
	}
}
