/*
 * Logs the failing URL with the error at info level and rethrows nothing.
 */
package net.pritenia.adaptation.ccal;

import net.pritenia.adaptation.elements.MHUtils;

public class MHHttpErrorHandler
{
	public static void handleException(Throwable aErr, String aUrl)
	{
		MHUtils.MHLog.i("MHHttpErrorHandler", aUrl + ": " + aErr);
	}
}
