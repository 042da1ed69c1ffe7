/*
 * Runs workers that the one shared binder holds per task id: startTask runs one on its own thread,
 * one run per id at a time, and sendSignal calls onSignal on the caller's thread.
 */
package net.pritenia.adaptation.sal;

import java.util.HashSet;
import java.util.Set;

public class MHBackgroundService {
	private static final MHServiceBinder iBinder = new MHServiceBinder();

	public static MHServiceBinder binder() {
		return iBinder;
	}

	public static class MHLauncher {
		private static final Set<Integer> iRunning = new HashSet<Integer>();

		/**
		 * Runs the worker registered for the task on a new thread; a start while it runs is
		 * skipped.
		 */
		public static void startTask(final int aTaskId) {
			final MHServiceBinder.MHRunIntf worker = iBinder.getRunIntf(aTaskId);
			if (worker == null)
				return;
			synchronized (iRunning) {
				// add is false when the id is already running, so a second start ends here.
				if (!iRunning.add(aTaskId))
					return;
			}
			new MHSystem.MHThread(() -> {
				try {
					worker.run();
				} finally {
					synchronized (iRunning) {
						iRunning.remove(aTaskId);
					}
				}
			}).start();
		}

		public static void sendSignal(int aSignal, Object aData, int aTaskId) {
			MHServiceBinder.MHRunIntf worker = iBinder.getRunIntf(aTaskId);
			if (worker != null)
				worker.onSignal(aSignal, aData);
		}
	}
}
