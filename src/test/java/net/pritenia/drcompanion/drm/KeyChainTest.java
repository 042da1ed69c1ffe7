package net.pritenia.drcompanion.drm;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import net.pritenia.adaptation.elements.MHUrlBuilder;
import net.pritenia.adaptation.sal.MHSystem;
import net.pritenia.drcompanion.persistence.LocalBooks;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class KeyChainTest {
	@Before
	public void setUp() {
		MHSystem.setContext(RuntimeEnvironment.getApplication());
		LocalBooks.create(null);
	}

	@After
	public void tearDown() {
		LocalBooks.destroy();
	}

	/** No request for an unencrypted book or a stored key; without a key the refusal throws and nothing is stored. */
	@Test
	public void keyIsNeverMadeUp() throws Exception {
		String id = "keyed_revision_1_0";
		MHUrlBuilder ub = LocalBooks.iLocalBooks.urlBuilder();
		ub.setCurrentBookID(id);
		KeyChain.downloadBookKeyIfNecessary(id);
		assertNull(KeyChain.getStoredKeyForAsString(id, id));
		ub.setCurrentBookEncrypted(true);
		File key = new File(MHUrlBuilder.getPersistentStoreDirPath() + "keys/" + id);
		key.getParentFile().mkdirs();
		Files.write(key.toPath(), "k".getBytes());
		KeyChain.downloadBookKeyIfNecessary(id);
		assertEquals("k", KeyChain.getStoredKeyForAsString(id, MHUrlBuilder.getLongBookId(id)));
		KeyChain.removeKeyFor(null, MHUrlBuilder.getLongBookId(id));
		assertNull(KeyChain.getStoredKeyForAsString(id, id));
		try {
			KeyChain.downloadBookKeyIfNecessary(id);
			fail("a key without a licence");
		} catch (Exception e) {
		}
		assertNull(KeyChain.getStoredKeyForAsString(id, id));
	}
}
