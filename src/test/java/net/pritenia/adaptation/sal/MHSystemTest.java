/*
 * Checks MHResources string lookups, overrides, assets and URL mapping, and RegexFileFilter name
 * matching.
 */
package net.pritenia.adaptation.sal;

import static org.junit.Assert.*;

import android.app.Application;

import net.pritenia.adaptation.R;
import net.pritenia.adaptation.sal.MHSystem.MHResources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MHSystemTest {
	// Slots override strings; an unset slot is null; asset lookups give null when nothing fits.
	@Test
	public void resourcesSlotsAndAssets() {
		Application app = RuntimeEnvironment.getApplication();
		MHSystem.setContext(app);
		MHResources res = MHResources.create();
		int id = R.string.books_list_task;
		// Without an override, the app's own string is returned.
		assertEquals(app.getString(id), res.getString(id));
		res.setObject("Mine", id);
		assertEquals("Mine", res.getString(id));
		assertNull(res.getString(48));
		assertNull(MHResources.getAssetsWithExtensionOnPath(".zip", ""));
		// At the empty path there is no .zip asset, and the fonts folder holds a single .css file,
		// Minimal.css.
		assertEquals("[Minimal.css]", MHResources.getAssetsWithExtensionOnPath(".css", "fonts").toString());
		assertEquals("file:///android_asset/html/intro.html", MHResources.urlPath("asset://html/intro.html"));
	}

	@Test
	public void regexFilterMatchesWholeName() {
		MHSystem.RegexFileFilter f = new MHSystem.RegexFileFilter("(com\\.user\\.books\\.)?[0-9a-zA-Z_]+\\.zip");
		// The whole name must match: x.b.zip fails because the name part allows no dot and the
		// only prefix allowed is com.user.books., and b.zip.part fails on its tail.
		assertTrue(f.accept(null, "b_revision_1_0.zip"));
		assertTrue(f.accept(null, "com.user.books.n.zip"));
		assertFalse(f.accept(null, "b.zip.part"));
		assertFalse(f.accept(null, "x.b.zip"));
	}
}
