/*
 * Keeps one worker per task id in a map guarded by the object's lock; setting an id again replaces
 * its worker, and getRunIntf returns null for an id never set or already removed.
 */
package net.pritenia.adaptation.sal;

import java.util.HashMap;
import java.util.Map;

/**
 * The workers of the background tasks, by task id.
 */
public class MHServiceBinder {
	public interface MHRunIntf extends Runnable {
		void onSignal(int aSignal, Object aData);
	}

	private final Map<Integer, MHRunIntf> iRunIntfs = new HashMap<Integer, MHRunIntf>();

	public synchronized void setRunIntf(int aTaskId, MHRunIntf aWorker) {
		iRunIntfs.put(aTaskId, aWorker);
	}

	public synchronized void removeRunIntf(int aTaskId) {
		iRunIntfs.remove(aTaskId);
	}

	public synchronized MHRunIntf getRunIntf(int aTaskId) {
		return iRunIntfs.get(aTaskId);
	}
}
