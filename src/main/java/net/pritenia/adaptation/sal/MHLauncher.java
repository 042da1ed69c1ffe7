/*
 * Starts other activities through intents and ends the current one with a result: a sub-activity
 * gets the caller's Bundle extras plus the launch function name, and a URL is opened with
 * ACTION_VIEW from any Context.
 */
package net.pritenia.adaptation.sal;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import net.pritenia.adaptation.uial.MHViewActivity;

public class MHLauncher {
	/**
	 * The launch function goes to the started activity as the extra "launchFn".
	 */
	public static void startSubActivityForResult(MHViewActivity aParent, Class<?> aClass, int aRequestCode,
			Object aExtras, String aLaunchFn) {
		Intent intent = new Intent(aParent, aClass);
		// Extras that are not a Bundle, null included, are dropped without notice.
		if (aExtras instanceof Bundle)
			intent.putExtras((Bundle) aExtras);
		intent.putExtra("launchFn", aLaunchFn);
		aParent.startActivityForResult(intent, aRequestCode);
	}

	public static void finishWithResult(Activity aActivity, int aResultCode) {
		// The result code is set before finish so that it is delivered to the caller's
		// onActivityResult.
		aActivity.setResult(aResultCode);
		aActivity.finish();
	}

	public static void startActivityForUrl(Context aContext, String aUrl) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(aUrl));
		// Outside an Activity there is no task to start into, and Android refuses the start unless
		// FLAG_ACTIVITY_NEW_TASK is set.
		if (!(aContext instanceof Activity))
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		aContext.startActivity(intent);
	}
}
