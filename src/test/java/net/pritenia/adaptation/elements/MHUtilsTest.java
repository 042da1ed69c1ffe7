/*
 * Checks MHThreadCtrlFlag's hand-offs between threads by starting threads and testing whether they
 * stay blocked, and checks MHFlag's all-bits and any-bit tests.
 */
package net.pritenia.adaptation.elements;

import static org.junit.Assert.*;

import org.junit.Test;

import net.pritenia.adaptation.elements.MHUtils.MHThreadCtrlFlag;

public class MHUtilsTest {
	private static Thread run(Runnable aR) {
		Thread t = new Thread(aR);
		t.start();
		return t;
	}

	private static void sleeper(MHThreadCtrlFlag aF) {
		try {
			aF.sleepIfNothing2do();
		} catch (InterruptedException e) {
		}
	}

	/**
	 * True means the thread is still blocked after waiting aMs.
	 */
	private static boolean alive(Thread aT, long aMs) throws Exception {
		aT.join(aMs);
		return aT.isAlive();
	}

	@Test
	public void threadCtrlFlagHandshake() throws Exception {
		MHThreadCtrlFlag f = new MHThreadCtrlFlag();
		Thread t = run(f::waitIfnotStopped);
		assertTrue(alive(t, 200));
		f.stopNnotify();
		assertFalse(alive(t, 2000));

		f.setWaitBit();
		t = run(() -> sleeper(f));
		assertTrue(alive(t, 200));
		f.wakeup();
		assertFalse(alive(t, 2000));
		// One wakeup is used up: a new sleeper blocks again until cancel.
		t = run(() -> sleeper(f));
		assertTrue("re-armed", alive(t, 200));
		f.cancel();
		assertFalse(alive(t, 2000));

		MHThreadCtrlFlag g = new MHThreadCtrlFlag();
		long t0 = System.currentTimeMillis();
		run(() -> {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
			}
			g.cancel();
		});
		// A cancel after 100 ms ends the 5000 ms wait early; the check allows 3000 ms.
		g.waitFor(5000);
		assertTrue(System.currentTimeMillis() - t0 < 3000);

		// 0 for the holder, non-zero for another thread while the lock is held.
		assertEquals(0, g.tryLock());
		int[] r = { 0 };
		run(() -> r[0] = g.tryLock()).join();
		assertNotEquals(0, r[0]);
		g.unlock();
	}

	@Test
	public void flagAllBitsVersusAnyBit() {
		MHUtils.MHFlag f = new MHUtils.MHFlag();
		// 5 is bits 1 and 4: checkBits(3) needs both 1 and 2, atLeastOneBit(3) finds 1, and
		// clearBits(1) removes that one.
		f.setBits(5);
		assertTrue(f.checkBits(5));
		assertFalse(f.checkBits(3));
		assertTrue(f.atLeastOneBit(3));
		f.clearBits(1);
		assertFalse(f.atLeastOneBit(3));
	}
}
