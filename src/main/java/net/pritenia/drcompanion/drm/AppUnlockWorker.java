package net.pritenia.drcompanion.drm;

import net.pritenia.adaptation.elements.MHUserAuthentication;
import net.pritenia.adaptation.sal.MHServiceBinder;
import net.pritenia.adaptation.sal.MHSystem;

/**
 * Tells the UI (or the callback) with aSignal when the sign-in is missing or too old.
 */
public class AppUnlockWorker implements MHServiceBinder.MHRunIntf
	{
	MHSystem.MHHandler iCallback;
	int iSignal;

	public AppUnlockWorker(MHSystem.MHHandler aCallback, int aSignal)
		{
		iCallback = aCallback;
		iSignal = aSignal;
		}

	public void run()
		{
		if (MHUserAuthentication.needsAuthentication())
			{
			if (iCallback != null)
				iCallback.sendMHMessage(iCallback.obtainMHMessage(iSignal));
			else
				MHSystem.UIThreadMessageHandler.sendEmptyMessage(iSignal);
			}
		}

	public void onSignal(int aSignal, Object aData)
		{
		}
	}
