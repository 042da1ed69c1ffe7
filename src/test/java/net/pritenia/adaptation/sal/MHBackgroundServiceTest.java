/*
 * Registers a runner for task 9901 with the service binder and checks, through MHLauncher, how
 * often it runs, on which thread, and where signals arrive.
 */
package net.pritenia.adaptation.sal;

import static org.junit.Assert.*;

import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import android.os.Looper;

import net.pritenia.adaptation.sal.MHBackgroundService.MHLauncher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MHBackgroundServiceTest {
	// The worker runs on a background MHThread, a start while it runs is skipped; signals reach it on the caller's thread.
	@Test
	public void startsWorkerOnceAndSignals() throws Exception {
		Vector<String> log = new Vector<String>();
		// go keeps run blocked until both starts and the signal are done, so the second start
		// meets a running worker.
		CountDownLatch go = new CountDownLatch(1);
		Semaphore ran = new Semaphore(0);
		MHBackgroundService.binder().setRunIntf(9901, new MHServiceBinder.MHRunIntf() {
			public void run() {
				try {
					go.await();
				} catch (InterruptedException e) {
				}
				log.add("run " + (MHSystem.MHThread.currentMHThread() != null));
				ran.release();
			}

			public void onSignal(int aSignal, Object aData) {
				log.add(aSignal + " " + aData + " " + Looper.getMainLooper().isCurrentThread());
			}
		});
		MHLauncher.startTask(9901);
		MHLauncher.startTask(9901);
		MHLauncher.sendSignal(3, "x", 9901);
		go.countDown();
		assertTrue(ran.tryAcquire(5, TimeUnit.SECONDS));
		// A second permit within 300 ms would mean the second start ran too.
		assertFalse(ran.tryAcquire(300, TimeUnit.MILLISECONDS));
		MHBackgroundService.binder().removeRunIntf(9901);
		// The signal entry comes first because run only logs after go is released.
		assertEquals("[3 x true, run true]", log.toString());
	}
}
