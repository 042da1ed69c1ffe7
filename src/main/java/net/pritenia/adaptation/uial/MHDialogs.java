package net.pritenia.adaptation.uial;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class MHDialogs {
	/**
	 * Gets the button pressed (DialogInterface.BUTTON_POSITIVE or BUTTON_NEGATIVE) or the cancel.
	 */
	public interface MHAlertHandle {
		void alertView(Object aView, int aButton);

		void alertViewCancel(Object aView);
	}

	/**
	 * Shows a question with OK and Cancel buttons. aDialogId names the question for the caller.
	 */
	public void showDialog(Context aContext, int aDialogId, String aMessage,
			final MHAlertHandle aHandle) {
		// One listener serves both buttons, and aButton tells them apart. aView is the dialog.
		DialogInterface.OnClickListener lOnClick = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface aDialog, int aWhich) {
				aHandle.alertView(aDialog, aWhich);
			}
		};
		new AlertDialog.Builder(aContext).setMessage(aMessage)
				.setPositiveButton(android.R.string.ok, lOnClick)
				.setNegativeButton(android.R.string.cancel, lOnClick)
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface aDialog) {
						aHandle.alertViewCancel(aDialog);
					}
				}).show();
	}
}
