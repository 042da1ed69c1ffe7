/*
 * Each screen makes itself the static target and UIThreadMessageHandler's callback on create and
 * on resume, so messages go to the screen created or resumed last. On destroy it unregisters only
 * while it is still the target, so a screen destroyed after another took over does not clear the
 * newer one. Each message is passed to onMHMessage as its what and obj.
 */
package net.pritenia.adaptation.uial;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import net.pritenia.adaptation.sal.MHSystem.UIThreadMessageHandler;

/**
 * Base of the library's screens. The screen in front receives what UIThreadMessageHandler posts.
 */
public class MHViewActivity extends Activity implements Handler.Callback {
	public static int iRuntimeSettings = 0;

	private static MHViewActivity iTarget = null;

	private void becomeTarget() {
		iTarget = this;
		UIThreadMessageHandler.setTarget(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		becomeTarget();
	}

	@Override
	protected void onResume() {
		super.onResume();
		becomeTarget();
	}

	@Override
	protected void onDestroy() {
		if (iTarget == this) {
			iTarget = null;
			UIThreadMessageHandler.setTarget(null);
		}
		super.onDestroy();
	}

	@Override
	public boolean handleMessage(Message aMsg) {
		onMHMessage(aMsg.what, aMsg.obj);
		// UIThreadMessageHandler's handler ignores this return value; true only meets the
		// Handler.Callback contract.
		return true;
	}

	/**
	 * The default drops every message; screens override it to react.
	 */
	protected void onMHMessage(int aWhat, Object aData) {
	}
}
