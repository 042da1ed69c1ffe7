package net.pritenia.adaptation.sal;

public class MHBackgroundTask {
	/**
	 * Calls aTarget.aMethod() on a new background thread, or aTarget.aMethod(aArg) when aArg is
	 * not null.
	 */
	public static void createNExecute(final Object aTarget, final String aMethod, final Object aArg) {
		// The thread is not kept or joined, so this returns before aMethod runs.
		new MHSystem.MHThread(() -> {
			if (aArg == null)
				MHSystem.perform(aTarget, aMethod, new Class<?>[0]);
			else
				MHSystem.perform(aTarget, aMethod, null, aArg);
		}).start();
	}
}
