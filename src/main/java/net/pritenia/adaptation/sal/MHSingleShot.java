package net.pritenia.adaptation.sal;

import android.os.Handler;
import android.os.Looper;

/**
 * Calls aTarget.aMethod() once on the main thread after the delay.
 */
public class MHSingleShot {
	public MHSingleShot(final Object aTarget, final String aMethod, long aDelayMs) {
		// The target needs a no-argument aMethod. The Handler is not kept, so the call cannot be
		// cancelled.
		new Handler(Looper.getMainLooper()).postDelayed(() -> MHSystem.perform(aTarget, aMethod, new Class<?>[0]),
				aDelayMs);
	}
}
