/*
 * Parses a plist into a map, checks the value types it yields, and round-trips the map through
 * JSON.
 */
package net.pritenia.adaptation.elements;

import static org.junit.Assert.*;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MHXmlTest {
	@Test
	public void plistToMapAndJsonRoundTrip() throws Exception {
		String plist = "<?xml version=\"1.0\"?><plist version=\"1.0\"><dict><key>id</key><string>a</string>"
				+ "<key>n</key><integer>7</integer><key>t</key><true/><key>f</key><false/>"
				+ "<key>l</key><array><dict><key>x</key><integer>5000000000</integer></dict><string>s</string></array></dict></plist>";
		Map<Object, Object> map = MHXml.plist2Map(plist);
		// 7 stays an Integer, while 5000000000 exceeds the int range and becomes a Long; arrays
		// become Lists.
		assertEquals(Map.of("id", "a", "n", 7, "t", true, "f", false, "l", List.of(Map.of("x", 5000000000L), "s")), map);
		// A root array instead of a dict gives null.
		assertNull(MHXml.plist2Map("<plist><array><string>a</string></array></plist>"));

		assertFalse(MHJSON.isJSONString(plist));
		String json = new MHJSON.Java2JSON().getJstrFrom(map);
		assertTrue(MHJSON.isJSONString(json));
		// Parsing the JSON gives a map equal to the original, value types included.
		assertEquals(map, new MHJSON.JSON2Java().getMap(json));
		// A missing file gives null.
		assertNull(MHJSON.loadMapFrom(RuntimeEnvironment.getApplication().getFilesDir() + "/none", false));
	}
}
