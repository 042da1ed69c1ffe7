package net.pritenia.adaptation.uial;

import android.content.Context;

public class MHViewController extends MHViewActivity {
	// The screen's UI binder (an MHWebViewUIbinder for web view screens)
	protected Object iMHUIBinder = null;

	/**
	 * The activity is its own Context, for callers that ask for getContext().
	 */
	public Context getContext() {
		return this;
	}
}
