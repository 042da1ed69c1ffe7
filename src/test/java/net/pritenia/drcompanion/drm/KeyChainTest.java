/*
 * Checks that KeyChain only uses a key file that is already stored and writes nothing when the
 * book server refuses the request.
 */
package net.pritenia.drcompanion.drm;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import net.pritenia.adaptation.elements.MHUrlBuilder;
import net.pritenia.drcompanion.AppDriver;
import net.pritenia.drcompanion.persistence.LocalBooks;

import org.apache.http.client.HttpResponseException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KeyChainTest extends AppDriver {
	/** No request for an unencrypted book or a stored key; else the book server refuses the licence and nothing is stored. */
	@Test
	public void keyIsNeverMadeUp() throws Exception {
		LocalBooks.create(null);
		String id = "keyed_revision_1_0";
		MHUrlBuilder ub = LocalBooks.iLocalBooks.urlBuilder();
		ub.setCurrentBookID(id);
		// The book is not yet marked encrypted, so no key is asked for or stored.
		KeyChain.downloadBookKeyIfNecessary(id);
		assertNull(KeyChain.getStoredKeyForAsString(id, id));
		ub.setCurrentBookEncrypted(true);
		File key = new File(MHUrlBuilder.getPersistentStoreDirPath() + "keys/" + id);
		key.getParentFile().mkdirs();
		Files.write(key.toPath(), "k".getBytes());
		// A key file is stored now, so the call leaves it alone and lookup by the long id returns
		// its text.
		KeyChain.downloadBookKeyIfNecessary(id);
		assertEquals("k", KeyChain.getStoredKeyForAsString(id, MHUrlBuilder.getLongBookId(id)));
		KeyChain.removeKeyFor(null, MHUrlBuilder.getLongBookId(id));
		assertFalse(key.exists());
		try {
			// With the key removed, the request goes to the server. StubServer answers book_key
			// with 403, which arrives as HttpResponseException.
			KeyChain.downloadBookKeyIfNecessary(id);
			fail("a key without a licence");
		} catch (HttpResponseException e) {
			assertEquals(403, e.getStatusCode());
		}
		assertFalse(key.exists());
	}
}
