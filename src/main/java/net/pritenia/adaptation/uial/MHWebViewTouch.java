package net.pritenia.adaptation.uial;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;

/**
 * The reader's web view: a text selection opens the selection bar of the MHQuickActionMenuIntf.
 */
public class MHWebViewTouch extends WebView implements MHWebViewSettings {
	/**
	 * Annotations start on and copy starts off until the setters change them.
	 */
	private boolean ibAllowAnnotations = true;
	private boolean ibAllowCopy = false;
	private MHuiHandlers.MHQuickActionMenuIntf iMHQuickActionMenuIntf = null;

	public MHWebViewTouch(Context aContext, AttributeSet aAttrs) {
		super(aContext, aAttrs);
	}

	public boolean allowAnnotations() {
		return ibAllowAnnotations;
	}

	public void setAllowAnnotations(boolean aAllow) {
		ibAllowAnnotations = aAllow;
	}

	public boolean allowCopy() {
		return ibAllowCopy;
	}

	public void setAllowCopy(boolean aAllow) {
		ibAllowCopy = aAllow;
	}

	public void setMHQuickActionMenuIntf(MHuiHandlers.MHQuickActionMenuIntf aIntf) {
		iMHQuickActionMenuIntf = aIntf;
	}

	/**
	 * Below API 23 a selection comes here (the typed one below does not exist there); from 23 on
	 * this one passes the callback on to the typed one.
	 */
	@Override
	public ActionMode startActionMode(ActionMode.Callback aCallback) {
		// From API 23 the typed overload does the wrapping. Wrapping here as well would wrap
		// twice, building the bar twice and dismissing the popup twice.
		if (iMHQuickActionMenuIntf == null || Build.VERSION.SDK_INT >= 23) {
			return super.startActionMode(aCallback);
		}
		return super.startActionMode(new SelectionCallback(aCallback));
	}

	@Override
	public ActionMode startActionMode(ActionMode.Callback aCallback, int aType) {
		// With no interface, the requested type is kept and nothing is wrapped.
		if (iMHQuickActionMenuIntf == null) {
			return super.startActionMode(aCallback, aType);
		}
		// Primary: the selection bar is a custom view, which a floating mode does not show
		return super.startActionMode(new SelectionCallback(aCallback),
				ActionMode.TYPE_PRIMARY);
	}

	/**
	 * Wraps the platform's callback. It reads the outer interface at each call, so that interface
	 * must stay non-null while a mode is open.
	 */
	private class SelectionCallback implements ActionMode.Callback {
		private ActionMode.Callback iCallback;

		SelectionCallback(ActionMode.Callback aCallback) {
			iCallback = aCallback;
		}

		public boolean onCreateActionMode(ActionMode aMode, Menu aMenu) {
			// The platform callback runs first, so its items are in the menu before the bar is
			// added. Returning true starts the mode even when the platform callback declined.
			boolean lRv = iCallback.onCreateActionMode(aMode, aMenu);
			if (iMHQuickActionMenuIntf.canCreateActionMenuBar()) {
				iMHQuickActionMenuIntf.createQuickActionMenuBar(aMode, aMenu);
				lRv = true;
			}
			return lRv;
		}

		public boolean onPrepareActionMode(ActionMode aMode, Menu aMenu) {
			return iCallback.onPrepareActionMode(aMode, aMenu);
		}

		public boolean onActionItemClicked(ActionMode aMode, MenuItem aItem) {
			return iCallback.onActionItemClicked(aMode, aItem);
		}

		public void onDestroyActionMode(ActionMode aMode) {
			// The quick action popup closes on every end of the mode, before the wrapped
			// callback's own teardown.
			iMHQuickActionMenuIntf.dismissQuickActionMenu();
			iCallback.onDestroyActionMode(aMode);
		}
	}
}
