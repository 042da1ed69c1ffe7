package net.pritenia.adaptation.uial.layout;

import android.app.ActionBar;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

import net.pritenia.adaptation.uial.MHViewController;

/**
 * A screen shown over the reader and closed to return to it.
 */
public abstract class MHPopoverViewActivity extends MHViewController {
	// Screen state kept while the app runs (loadState/saveState)
	private static final Map<Object, Object> iState = new HashMap<Object, Object>();

	protected int iViewId = 0;

	public abstract String scopeId();

	protected abstract void create() throws Exception;

	// public: android-all's Context has a hidden public destroy() that this overrides
	public abstract void destroy();

	public abstract void loadState(Map<Object, Object> aBndl);

	public abstract void saveState(Map<Object, Object> aBndl);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A failing create() ends the screen instead of leaving it half built. The stack trace is
		// the only record.
		try {
			create();
		} catch (Exception e) {
			e.printStackTrace();
			finish();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// One static map serves every popover screen in the process. Its content is lost when the
		// process ends.
		loadState(iState);
	}

	@Override
	protected void onPause() {
		// Saved on every pause, so the next screen's onResume reads the current state.
		saveState(iState);
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// The subclass is released before the platform's own teardown.
		destroy();
		super.onDestroy();
	}

	protected boolean mhRequestWindowFeature(int aFeatureId) {
		return requestWindowFeature(aFeatureId);
	}

	protected void mhSetFeatureInt(int aFeatureId, int aValue) {
		getWindow().setFeatureInt(aFeatureId, aValue);
	}

	// An action bar gets an Up button that closes the screen (onNavigateUp)
	protected void mhSetNavigationButtons() {
		ActionBar lBar = getActionBar();
		if (lBar != null) {
			lBar.setDisplayHomeAsUpEnabled(true);
		}
	}

	@Override
	public boolean onNavigateUp() {
		finish();
		return true;
	}
}
