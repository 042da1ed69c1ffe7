/*
 * Plugs member login into a generic authentication helper base. It defines the two required login
 * fields and relabels the login screen, and shows a bundled intro page in a WebView. Credentials
 * are passed through as the request object, the JSON reply is parsed into a map, and the reply is
 * checked for membership. The ibPageLoadedByMe flag is shared between displayInfoInView and the
 * inner WebObserver.
 */
package net.pritenia.drcompanion.drm;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Map;

import net.pritenia.adaptation.elements.MHJSON;
import net.pritenia.adaptation.elements.MHMetadata;
import net.pritenia.adaptation.elements.MHUserAuthentication;
import net.pritenia.adaptation.sal.MHSystem;
import net.pritenia.adaptation.uial.MHLoginView;
import net.pritenia.drcompanion.R;

import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpUriRequest;

public class AAGBIUserAuthenticationHandle extends MHUserAuthentication.HelperBase
	{
	public void fillRequiredFields(MHMetadata.RequiredFields aRequiredFields)
		{
		MHMetadata.RequiredFields.FieldInfo lInfo;

		aRequiredFields.clear();
		// Blank fields cannot be skipped, and no registration option is offered.
		aRequiredFields.ibAllowsSkipWhenFieldsBlank = false;
		aRequiredFields.ibAllowsRegister = false;
		// The pattern needs at least one character, so an empty field never matches it.
		lInfo = new MHMetadata.RequiredFields.FieldInfo(".{1}.*?", JSON_USERNAME);
		aRequiredFields.put(R.id.edt_email, lInfo);
		lInfo.hint = "ACME member user name";
		lInfo = new MHMetadata.RequiredFields.FieldInfo(".{1}.*?", JSON_PASSWORD);
		aRequiredFields.put(R.id.edt_key, lInfo);
		lInfo.hint = "ACME member password";
		aRequiredFields.iFirstFieldId = R.id.edt_name;
		aRequiredFields.iLastFieldId = R.id.edt_key; // password
		// override edit defaults
		MHSystem.MHResources lResources = MHSystem.MHResources.get();
		lResources.setObject("", MHLoginView.kTitleSlot);
		lResources.setObject("User Name", MHLoginView.kEmailLabelSlot);
		return;
		}
	
	/**
	 * Set when displayInfoInView loads the intro page, and cleared by WebObserver on the next
	 * navigation.
	 */
	boolean ibPageLoadedByMe;

	public boolean displayInfoInView(Object aParent)
		{
		String lFile;
		boolean lbRv;
		View lView;
		
		lbRv = false;
		if (Activity.class.isInstance(aParent))
			{ // activity
			// Returns false unless the parent is an Activity whose loginInfoView is a WebView.
			lView = ((Activity)aParent).findViewById(R.id.loginInfoView);
			if ((lView != null) && WebView.class.isInstance(lView))
				{
				// The flag is set before loadUrl so that the client installed below sees it on the
				// page's first navigation.
				ibPageLoadedByMe = true;
		        lFile= "html";
		        lFile = String.format("%s/intro.html", lFile);
		        lFile = MHSystem.MHResources.urlPath(lFile);
				((WebView)lView).setWebViewClient(new WebObserver());
		        ((WebView)lView).loadUrl(lFile);
				lbRv = true;
				}
			}
		return lbRv;
		}

	public Object fillPostRequestObject(Map<Object, Object> aCredentials)
		{
		// The credential map is returned unchanged as the request object.
		return aCredentials;
		}
	
	public Map<Object, Object> extractResponseMap(String aResponse) throws Exception
		{
		MHJSON.JSON2Java lConverter = new MHJSON.JSON2Java();
		Map<Object, Object> lRv = lConverter.getMap(aResponse);
		return lRv;
		}

		public String verifyResponse(Map<Object, Object> aRespMap, HttpUriRequest aRequest)
			{
			Object lObject;
			String lMessage;
			
			lMessage = "Invalid server response";
			// A nested "response_config" map, if present, replaces the top-level map for all later
			// lookups.
			lObject = aRespMap.get("response_config");
			if ((lObject != null) && Map.class.isInstance(lObject))
				aRespMap = (Map<Object, Object>)lObject;
			if (aRespMap != null)
				{
				lObject = aRespMap.get("message");
				if ((lObject != null) && String.class.isInstance(lObject))
					{
					lMessage = (String)lObject;
					// For example, {"message":"success","roles":{"8":1}} gives null, while roles
					// without key "8" gives the members-only text. Any other message string is
					// returned as the error text itself.
					if (lMessage.equals("success"))
						{
						lObject = aRespMap.get("roles");
						if ((lObject != null) && Map.class.isInstance(lObject))
							{ // role "8" marks a member
							lObject = ((Map)lObject).get("8");
							if (lObject == null)
								lMessage = "Only members are allowed to access this content";
							else
								lMessage = null; // success
							}
						else
							lMessage = "Missing or malformed 'roles' in server response";
						}
					}
				}

			// Null means accepted; any string is the error shown to the user.
			return lMessage;
			}

		public Exception checkServerResultOfRequest(HttpResponseException aerException, String error)
			{
			Exception lRv;
			
			lRv = null;
			// A non-null error string takes precedence over the HTTP exception.
			if (error != null)
				{
				return new Exception(error);				}
			else if (aerException == null)
				return null; // all good
			else
				{
				int res = aerException.getStatusCode(); // HTTP response code
				// Every status code reaches the default branch, so an HTTP exception yields null.
				switch (res) 
					{
					default:
						break;
					}
				}
			return lRv;
			}
		
		/**
		 * JSON keys that the two login fields are mapped to in fillRequiredFields.
		 */
		static final String JSON_USERNAME = "username";
		static final String JSON_PASSWORD = "password";
	
		public String getAuthenticationUrl(Map<Object, Object> aCredentials) 
			{
			return "https://www.acme.example/api/auth";
			}
	
		public int getReauthenticationPeriodInDays()
			{
			// Days between re-authentication attempts.
			return 7; // try once every week
			}

		public String helpText()
			{
			return "If you donn't know your ACME membership number or your password please email the membership department at membership@acme.example or call 000 0000 000. "
					+ "For all other support, or to provide feedback, please contact support@vendor.example";
			}
		
		public MHUserAuthentication.EventLogInfo eventLogInfo() 
			{
			MHUserAuthentication.EventLogInfo lRv = new MHUserAuthentication.EventLogInfo();
			lRv.iUserId = null;
			lRv.iUrl = "https://upload-proxy.vendor.example/upload_member";
			return lRv;
			}

		private class WebObserver extends WebViewClient
			{
			public void onReceivedError(WebView aView, int aiErrorCode, String aiDescription, String aiFailingUrl)
					{
			        // After any load error, the bundled error page replaces the failed page.
			        super.onReceivedError(aView, aiErrorCode, aiDescription, aiFailingUrl);
			        String lFile;
			        lFile = "html/intro_error.html";
			        lFile = MHSystem.MHResources.urlPath(lFile);
			        aView.loadUrl(lFile);
					}

			public boolean shouldOverrideUrlLoading(WebView aView, String aUrl)
				{
				// the first navigation after our own page load is not followed
				boolean lbRv;
				
				lbRv = false;
				// The flag is consumed once. The first navigation after displayInfoInView returns
				// true, so the WebView does not load it; later navigations return false and load
				// normally.
				if (ibPageLoadedByMe)
					{
					ibPageLoadedByMe = false;
					lbRv = true;
					}
				else
					{
					lbRv = false;
					}
				return lbRv;
				}
			};

	}
