// Billing stand-in: nothing is sold; only ids the app records itself count as bought.
package net.pritenia.adaptation.sal;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import net.pritenia.adaptation.elements.MHUrlBuilder;
import net.pritenia.adaptation.elements.MHUtils;

public class MHStoreController {
	private static final MHStoreController iStoreController = new MHStoreController();

	public static MHStoreController get() {
		return iStoreController;
	}

	public int billingType() {
		return 0;
	}

	/**
	 * The directory path is concatenated as it is, so it must end with a separator.
	 */
	private static File boughtFile() {
		return new File(MHUrlBuilder.getPersistentStoreDirPath() + "bought");
	}

	/**
	 * Appends the long id to the store's "bought" file (one id a line).
	 */
	public static synchronized void storeBoughtBookID(String aBookId) {
		// The check and the append run under the same class lock, so an id is written only once.
		if (alreadyBoughtBookID(aBookId))
			return;
		try (OutputStream out = new FileOutputStream(boughtFile(), true)) {
			out.write((MHUrlBuilder.getLongBookId(aBookId) + "\n").getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
		}
	}

	public static synchronized boolean alreadyBoughtBookID(String aBookId) {
		try {
			String bought = MHUtils.MHString.readStringFromFile(boughtFile().getPath());
			// Whole lines are compared after the long-id mapping, so a prefix of a stored id does
			// not match. A read error counts as not bought.
			return bought != null && Arrays.asList(bought.split("\n")).contains(MHUrlBuilder.getLongBookId(aBookId));
		} catch (IOException e) {
			return false;
		}
	}
}
