package net.pritenia.adaptation.uial;

import net.pritenia.adaptation.R;

/**
 * DRC_ICON is public and not final, so any caller may reassign it at run time.
 */
public class MHWidget {
	// The app's built-in book icon
	public static int DRC_ICON = R.drawable.drc_logo;
}
