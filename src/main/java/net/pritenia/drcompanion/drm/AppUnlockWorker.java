package net.pritenia.drcompanion.drm;

import net.pritenia.adaptation.elements.MHUserAuthentication;
import net.pritenia.adaptation.sal.MHServiceBinder;
import net.pritenia.adaptation.sal.MHSystem;

/**
 * Tells the UI with aSignal when the sign-in is missing or too old.
 */
public class AppUnlockWorker implements MHServiceBinder.MHRunIntf
	{
	int iSignal;

	public AppUnlockWorker(MHSystem.MHHandler aCallback, int aSignal)
		{
		iSignal = aSignal;
		}

	public void run()
		{
		// Sends only when a sign-in is needed. Otherwise the run does nothing.
		if (MHUserAuthentication.needsAuthentication())
			MHSystem.UIThreadMessageHandler.sendEmptyMessage(iSignal);
		}

	public void onSignal(int aSignal, Object aData)
		{
		}
	}
