/*
 * Sign-in screen: the authentication helper fills iFields, and each of the four edit boxes is
 * shown with its hint only when iFields has an entry for its id. MHResources slots can replace the
 * title and a label. Pressing the button turns the visible boxes' texts into credentials; a
 * refusal at that step marks the matching box, while the network sign-in runs on its own thread
 * and finishes the screen on success.
 */
package net.pritenia.adaptation.uial;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import net.pritenia.adaptation.R;
import net.pritenia.adaptation.elements.MHMetadata;
import net.pritenia.adaptation.elements.MHUserAuthentication;
import net.pritenia.adaptation.sal.MHSystem.MHResources;
import net.pritenia.adaptation.sal.MHSystem.UIThreadMessageHandler;

/**
 * Sign-in screen built from the helper's required fields; ends with RESULT_OK once signed in.
 */
public class MHLoginView extends Activity {
	private static final int[] kEditIds = {R.id.edt_name, R.id.edt_surname, R.id.edt_email,
			R.id.edt_key};
	// MHResources slots that override the screen's title and the user name label
	public static final int kTitleSlot = 43;
	public static final int kEmailLabelSlot = 125;

	private MHMetadata.RequiredFields iFields = new MHMetadata.RequiredFields();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.loginview);
		MHUserAuthentication.HelperBase lHelper = MHUserAuthentication.helper();
		// Must come before the loop, because each box's visibility depends on iFields.
		lHelper.fillRequiredFields(iFields);
		for (int lId : kEditIds) {
			EditText lEdit = (EditText) findViewById(lId);
			MHMetadata.RequiredFields.FieldInfo lInfo = iFields.get(lId);
			if (lInfo == null) {
				lEdit.setVisibility(View.GONE);
			} else {
				lEdit.setHint(lInfo.hint);
				lEdit.setVisibility(View.VISIBLE);
			}
		}
		MHResources lRes = MHResources.get();
		String lText = lRes.getString(kTitleSlot);
		if (lText != null) {
			setTitle(lText);
		}
		lText = lRes.getString(kEmailLabelSlot);
		if (lText != null) {
			((TextView) findViewById(R.id.txtEmail)).setText(lText);
		}
		lHelper.displayInfoInView(this);
		findViewById(R.id.btnAuthenticate).setOnClickListener(new View.OnClickListener() {
			public void onClick(View aView) {
				authenticate();
			}
		});
	}

	private void authenticate() {
		Map<Integer, String> lValues = new HashMap<Integer, String>();
		// Every key of iFields is used as a view id and must be one of the EditTexts in this
		// layout.
		for (Integer lId : iFields.keySet()) {
			lValues.put(lId, ((EditText) findViewById(lId)).getText().toString());
		}
		final Map<Object, Object> lCredentials;
		try {
			lCredentials = MHUserAuthentication.credentialsFrom(iFields, lValues);
		} catch (Exception e) {
			// A refusal while building the credentials stays on the UI thread and starts no
			// network request.
			showFieldError(messageOf(e));
			return;
		}
		// the request goes over the network: off the UI thread
		new Thread(new Runnable() {
			public void run() {
				try {
					MHUserAuthentication.authenticate(lCredentials);
					// setResult and finish have to run on the UI thread, so they go through
					// runOnUiThread.
					runOnUiThread(new Runnable() {
						public void run() {
							setResult(RESULT_OK);
							finish();
						}
					});
				} catch (Exception e) {
					// On failure the screen stays open; showText posts the toast to the main
					// thread.
					UIThreadMessageHandler.showText(messageOf(e));
				}
			}
		}).start();
	}

	// The refusal names the hint of the failing field
	private void showFieldError(String aMessage) {
		for (Map.Entry<Integer, MHMetadata.RequiredFields.FieldInfo> lField : iFields.entrySet()) {
			String lHint = lField.getValue().hint;
			// The first field whose hint appears in the message gets the error: with hint "Email",
			// a message "Email is required" marks that box. Fields without a hint are skipped;
			// when none matches, only the toast is shown.
			if (lHint != null && aMessage.contains(lHint)) {
				((EditText) findViewById(lField.getKey())).setError(aMessage);
				break;
			}
		}
		UIThreadMessageHandler.showText(aMessage);
	}

	private static String messageOf(Exception aErr) {
		// Some exceptions have a null message; toString then gives at least the class name.
		return (aErr.getMessage() != null) ? aErr.getMessage() : aErr.toString();
	}
}
