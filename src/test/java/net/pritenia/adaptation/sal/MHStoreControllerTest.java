package net.pritenia.adaptation.sal;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MHStoreControllerTest {
	// Nothing is sold: only ids the app recorded count as bought, in long or short form.
	@Test
	public void onlyRecordedIdsAreBought() {
		MHSystem.setContext(RuntimeEnvironment.getApplication());
		assertEquals(0, MHStoreController.get().billingType());
		assertFalse(MHStoreController.alreadyBoughtBookID("s_revision_1_0"));
		MHStoreController.storeBoughtBookID("s_revision_1_0");
		assertTrue(MHStoreController.alreadyBoughtBookID("s_revision_1_0"));
		assertTrue(MHStoreController.alreadyBoughtBookID("com.pritenia.books.s_revision_1_0"));
	}
}
