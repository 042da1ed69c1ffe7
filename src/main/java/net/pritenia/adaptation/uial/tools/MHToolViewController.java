/*
 * Hosts HTML tools in a WebView popover activity. A static Launcher, created by show() before the
 * activity starts, builds one list of tool entries. It reads them from Info.plist files under the
 * assets "tools" folder and then from info.plist files in the current book's tools folder.
 * create() loads that list, configures the WebView and opens entry 0, and a popup menu lets the
 * user pick any other entry by its index. The WebView client hands non-file links to another
 * activity, shows a bundled page on load errors and reapplies saved options when a page finishes.
 * The install, reinstall and remove methods re-post themselves to a background task when they are
 * called on the UI thread.
 */
package net.pritenia.adaptation.uial.tools;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.graphics.Bitmap;
import android.os.Build;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.PopupMenu;

import java.io.File;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

import net.pritenia.adaptation.R;
import net.pritenia.adaptation.elements.MHCustomisation;
import net.pritenia.adaptation.elements.MHUrlBuilder;
import net.pritenia.adaptation.elements.MHUtils;
import net.pritenia.adaptation.elements.MHXml;
import net.pritenia.adaptation.sal.MHBackgroundTask;
import net.pritenia.adaptation.sal.MHLauncher;
import net.pritenia.adaptation.sal.MHSystem;
import net.pritenia.adaptation.uial.MHViewActivity;
import net.pritenia.adaptation.uial.layout.MHPopoverViewActivity;

public class MHToolViewController extends MHPopoverViewActivity {
	/**
	 * Request code passed to startSubActivityForResult in show() and stored in iViewId by
	 * create().
	 */
	public static final int ID = 12;

	private Map<String, String> toolOptions = null;
	
	// used by tools that allow saving of options
	private Map<String, String> existingToolOptions = null;
	
	static final float kNewRevisionDownloadOverlayMaxAlpha = 0.8f;

	//--------------------------------------------------------------------------------
	//	MHToolViewController is a ViewController that loads any type of tool.
	//	Each type of tool has a different launcher.
	//
	//--------------------------------------------------------------------------------
	public static class Launcher {
		final static boolean TOOLS_FROMASSETS_LOADEDASDATA = false;
		final static boolean TOOLS_NEED_INSTALLING = false;
		
		/**
		 * Keys looked up in each parsed plist map; an entry is kept only if it has both name and
		 * directoryName, while description may be absent.
		 */
		final static String kDRCToolName = "name";
		final static String kDRCToolDirectoryName = "directoryName";
		final static String kDRCToolDescription = "description";
	
		/**
		 * Back-reference to the running activity, set in create() and cleared in destroy().
		 */
		MHToolViewController		iMHToolViewController;
	
		/**
		 * Tool entries in menu order: the index here is the id used by getName, getUrl, getRelUrl,
		 * getDescription and the popup menu items.
		 */
		private Vector<Map<Object, Object>> iTools = new Vector<Map<Object, Object>>();
	
		private MHUrlBuilder iMHUrlBuilder;
	
		/**
		 * Private, so instances come only from show(), which keeps one shared instance in the
		 * static iLauncher.
		 */
		private Launcher(MHUrlBuilder aMHUrlBuilder) {
			iMHUrlBuilder = aMHUrlBuilder;
		}
	
	
		private synchronized void setMHToolViewController(MHToolViewController c) {
			iMHToolViewController = c;
		}
	
	
		/**
		 * On the UI thread this re-invokes itself by name through MHBackgroundTask, and that call
		 * takes the else branch on a non-UI thread; the method name string must match the method
		 * for this to work.
		 */
		public void removeInstalledTools() {
			if (MHSystem.UIThreadMessageHandler.isUIThread()) {
				// delete in the background
				MHBackgroundTask.createNExecute(this, "removeInstalledTools", null);
			} else { // background call
				// For a documents directory of "/docs/", dest becomes "/docs/tools/", because the
				// format puts no separator before "tools".
				String dest = String.format(Locale.UK, "%stools%s", MHUrlBuilder.applicationDocumentsDirectory(),
						File.separator);
				MHSystem.deleteDirectory(new File(dest));
			}
		}
	
	
		public void installTools() {
			if (MHSystem.UIThreadMessageHandler.isUIThread()) {
				MHBackgroundTask.createNExecute(this, "installTools", null);
			} else {
				// copy all the content from assets/tools
				try {
					String dest = String.format(Locale.UK, "%stools%s", MHUrlBuilder.applicationDocumentsDirectory(),
							File.separator);
					MHSystem.MHResources.recursiveCopyDirFromAssetsTo("tools", dest, "", true);
	
					// The copy runs in the background, but reinstallTools is posted to the UI
					// thread, and from there it re-posts itself to the background.
					MHSystem.UIThreadMessageHandler.run(new Runnable() {
						@Override
						public void run() {
							reinstallTools();
						}
					});
	
				} catch (Exception e) {
					// Any failure while copying is reported through showText instead of being
					// thrown.
					MHSystem.UIThreadMessageHandler.showText(e.getLocalizedMessage());
				}
			}
		}
	
	
		/*
		 * Builtin tools information is read from the Info.plist file for each
		 * tool
		 */
		private boolean appendApplicationToolsTo() throws Exception {
			// The result is the negation of toolsNeedInstalling, and the loop below does not
			// change that flag, so the method returns true whenever it finishes without throwing.
			boolean toolsNeedInstalling = false;
	
			// the tools are added in the assets directory
			String assetsToolsDir = "tools";
	
			// Each name is a subfolder of assets/tools; a null listing adds no entries.
			String[] tools = MHSystem.MHResources.getAssetsOnPath(assetsToolsDir);
	
			if (tools != null) {
				int msgId = 0;
	
				for (String s : tools) {
					// For a folder "calc" with "/" as separator this opens
					// "tools/calc/Info.plist"; note the capital I, unlike the book tools'
					// "info.plist".
					String inputStreamName = String.format(Locale.UK, "%s%s%s%sInfo.plist", assetsToolsDir,
							File.separator, s, File.separator);
					InputStream s2 = MHSystem.MHResources.openInputStream(inputStreamName);
					Map<Object, Object> m = MHXml.plist2Map(s2);
					if (m != null) {
						// Entries without a name or a directoryName are dropped without notice.
						if ((m.get(kDRCToolName) == null) || (m.get(kDRCToolDirectoryName) == null)) {
							;
						} else {
							iTools.add(m);
						}
					}
	
				}
	
				// copy the tools from the assets if not there
				if (toolsNeedInstalling) {
					MHSystem.UIThreadMessageHandler.showText(msgId);
					installTools();
				}
			}
	
			return !toolsNeedInstalling;
		}
	
	
		/**
		 * Runs after the application tools are added, so an application tool wins over a book tool
		 * of the same name; among book tools with equal names, the first in listFiles order wins.
		 */
		private void appenCurrentBookToolsTo() throws Exception {
	
			// tools retrieved from book/tools/*/info.plist
			String toolsPath = MHUrlBuilder.getBookToolsPath(iMHUrlBuilder.currentBookID());
	
			// See if there are any tools there
			File toolsRoot = new File(toolsPath);
	
			// listFiles returns null when the path is missing or is not a directory, and then no
			// book tools are added.
			File[] listing = toolsRoot.listFiles();
			if (listing != null) {
				for (File toolDir : listing) {
					if (toolDir.isDirectory()) {
						String infoPlistPath = String.format("%s/info.plist", toolDir.getAbsolutePath());
						Map<Object, Object> m = MHXml.plist2MapFromFile(infoPlistPath);
						if (m != null) {
							String newTn = (String) m.get(kDRCToolName);
	
							if ((newTn != null) && (m.get(kDRCToolDirectoryName) != null)) {
								boolean wasFound = false;
								// Check if we already have a previously
								// processed Tool with this name
								for (Map<Object, Object> i : iTools) {
									String oldTn = (String) i.get(kDRCToolName);
									// oldTn cannot be null, because every entry is added to iTools
									// only after its name has been checked.
									if (oldTn.equals(newTn)) {
										// already there, skip it
										wasFound = true;
										break;
									}
								}
	
								// Nope, don't have it yet - add it to our list
								if (!wasFound) {
									iTools.add(m);
								}
							}
	
						}
					}
				}
			}
		}
	
	
		/**
		 * Rebuilds iTools from scratch. The result is true when built-in tools are disabled or
		 * appendApplicationToolsTo returned true, and book tools do not change it. Plist errors
		 * propagate to the caller.
		 */
		private boolean loadToolsForCurrentBook() throws Exception {
			boolean toolsInstalled = false;
	
			iTools.removeAllElements();
	
			// A nonzero value skips the assets tools entirely, so only book tools can be listed.
			if (MHCustomisation.disableBuiltInTools() != 0) {
				toolsInstalled = true;
			} else {
				if (appendApplicationToolsTo()) {
					toolsInstalled = true;// make sure at least 1
				}
			}
	
			appenCurrentBookToolsTo();
	
			return toolsInstalled;
		}
	
	
		public void reinstallTools() {
			if (MHSystem.UIThreadMessageHandler.isUIThread()) {
				MHBackgroundTask.createNExecute(this, "reinstallTools", null);
			} else {
				try {
					String dest = String.format(Locale.UK, "%stools%s", MHUrlBuilder.applicationDocumentsDirectory(),
							File.separator);
					// Empties the installed tools folder before the list is rebuilt.
					MHSystem.deleteContentOfDirectory(new File(dest));
	
					loadToolsForCurrentBook();
				} catch (Exception e) {
					MHSystem.UIThreadMessageHandler.showText(e.getLocalizedMessage());
				}
			}
	
		}
	
	
		/**
		 * True when at least one entry was gathered; create() sets up the WebView only in that
		 * case.
		 */
		private boolean anyToolsAvaiable() {
			boolean suceeded = (iTools.size() > 0);
			return suceeded;
		}
	
		/**
		 * The launcher is created only on the first call, so later calls keep the first
		 * MHUrlBuilder and ignore aMHUrlBuilder.
		 */
		public static void show(MHViewActivity aParentView, MHUrlBuilder aMHUrlBuilder, String launchFn) {
	
			if (iLauncher == null) {
				iLauncher = new Launcher(aMHUrlBuilder);
			}
	
			MHLauncher.startSubActivityForResult(aParentView, MHToolViewController.class, MHToolViewController.ID, null,
					launchFn);
	
		}
	
	
		/**
		 * Returns null for an id at or past the end of the list; otherwise it returns the base URL
		 * that loadToolID passes to loadDataWithBaseURL.
		 */
		String getRelUrl(int id) {
			String urlToLoad = null;
	
			if (iTools.size() <= id) {
				;
			} else {
				String dirName = (String) iTools.get(id).get(kDRCToolDirectoryName);
	
				if (dirName.startsWith("asset://")) {
					urlToLoad = MHSystem.MHResources.urlPath(dirName);
				} else {
					urlToLoad = dirName;
				}
			}
	
			return urlToLoad;
		}
	
	
		/**
		 * Builds the address of the tool's index.html and returns null for an id at or past the
		 * end of the list.
		 */
		String getUrl(int id) {
			String urlToLoad = null;
	
			if (iTools.size() <= id) {
				;
			} else {
				String dirName = (String) iTools.get(id).get(kDRCToolDirectoryName);
	
				if (dirName.startsWith("asset://")) {
					String dirNameAndIndexPathString = MHSystem.MHResources.urlPath(dirName
							.substring("asset://".length()));
					urlToLoad = String.format("%s%sindex.html", dirNameAndIndexPathString, File.separator);
				} else {
					String dirNameAndIndexPathString = String.format("%s/index.html", dirName);
					urlToLoad = "file://" + MHUrlBuilder.getBookToolsPath(iMHUrlBuilder.currentBookID())
							.concat(dirNameAndIndexPathString);
				}
			}
	
			return urlToLoad;
		}
	
	
		/**
		 * Null for an id at or past the end of the list, otherwise the entry's name.
		 */
		String getName(int id) {
			String name = null;
	
			if (iTools.size() <= id) {
				;
			} else {
				name = (String) iTools.get(id).get(kDRCToolName);
			}
	
			return name;
		}
	
	
		/**
		 * Null for an id at or past the end of the list, or when the entry has no description.
		 */
		String getDescription(int id) {
			String description = null;
	
			if (iTools.size() <= id) {
				;
			} else {
				description = (String) iTools.get(id).get(kDRCToolDescription);
			}
	
			return description;
		}
	
	}


	/**
	 * Assigned in create() only when the launcher has tools.
	 */
	private WebView theWebView;
	
	/**
	 * Set together by loadToolID for the tool being shown.
	 */
	private String toolTitle, toolURLToLoad, toolDescription;


	@Override
	public String scopeId() {
		return null;
	}

	//--------------------------------------------------------------------------------
	//	Creation and destruction.
	//--------------------------------------------------------------------------------
	private static Launcher iLauncher = null;

	@Override
	@SuppressLint("SetJavaScriptEnabled")
	protected void create() throws Exception {
		iViewId = MHToolViewController.ID;
		

		// Without a launcher created by show() there is no tool list, so the activity finishes at
		// once with result 0.
		if (iLauncher == null) {
			MHLauncher.finishWithResult(this, 0); // Can't do anything, nothing to show
		} else {
			// Bit 8 of iRuntimeSettings picks the title style: when it is clear the large-title
			// theme is set here, and when it is set mhSetNavigationButtons paints a gradient
			// action bar instead.
			if ((iRuntimeSettings & 8) == 0) {
				this.setTheme(R.style.MHTheme_LargeTitleTheme);
			}
			// Window features must be requested before setLayout calls setContentView, and the
			// custom title layout is applied afterwards.
			this.mhRequestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

			setLayout();
			this.mhSetFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.tools_titlebar);
			this.mhSetNavigationButtons();

			// Must follow setLayout, because bindUI looks up buttons in that layout.
			bindUI();

			// For calling activity
			iLauncher.setMHToolViewController(this);

			boolean toolsInstalled = false;
			// If loading throws, finishing is requested but the method goes on, and
			// anyToolsAvaiable decides using whatever entries were added before the failure.
			try {
				toolsInstalled = iLauncher.loadToolsForCurrentBook();
			} catch (Exception e) {
				e.printStackTrace();
				MHLauncher.finishWithResult(this, 0);
			}

			if (iLauncher.anyToolsAvaiable()) {
				theWebView = (WebView) this.findViewById(R.id.webView);

				WebSettings ws = theWebView.getSettings();
				ws.setSaveFormData(false);
				ws.setSupportZoom(true);
				// JavaScript and file access let a local index.html run scripts and read files
				// next to it; the file-URL setting exists only from Jelly Bean on, hence the
				// version check.
				ws.setJavaScriptEnabled(true);
				ws.setAllowFileAccess(true);
				if (MHSystem.apiVersion() >= Build.VERSION_CODES.JELLY_BEAN)
					ws.setAllowFileAccessFromFileURLs(true);
				ws.setDefaultTextEncodingName("utf-8");

				theWebView.setWebViewClient(iToolWebViewObserver);
				theWebView.setWebChromeClient(new MyWebChromeClient());
				// Clearing the cache, disk files included, keeps earlier copies of tool pages from
				// being reused.
				theWebView.clearCache(/* includeDiskFiles == */true);

				// Show first on load
				if (toolsInstalled) {
					// Opens entry 0 and shows or hides the menu button according to the number of
					// tools.
					toolsReady();
				}

			}

		}
		
	}


	private void setLayout() {
		setContentView(R.layout.tools_view);
	}


	@Override
	protected void mhSetNavigationButtons() {
		// Use a gradient for the action bar instead
		if ((iRuntimeSettings & 8) != 0) {
			ActionBar actBar = this.getActionBar();
			if (actBar != null) {// popup dialog is not bar
				MHSystem.MHResources res = MHSystem.MHResources.get();
				actBar.setBackgroundDrawable(res.getImage(R.drawable.gradient_tools_actionbar));
			}
		}

		// The action bar background is set before the superclass sets up its navigation buttons.
		super.mhSetNavigationButtons();
	}
	
	
	private void reloadToolParameterOptions() {
		if (toolOptions != null) {
			String spinnerMenuId = toolOptions.get("cancer_type");
			if (spinnerMenuId != null) {
				for (Iterator<String> iter = toolOptions.keySet().iterator(); iter.hasNext();) {
					String key = iter.next();
					
					if (key.equals("t") || key.equals("n") || key.equals("m") || 
						key.equals("g") || key.equals("s") || key.equals("grade") || 
						key.equals("the_location") || key.equals("mitotic")) {

						String optionValue = toolOptions.get(key);
						
						String.format("$('#%s_value option[value=%s]').attr('selected', 'selected');", key, optionValue);
					}
				}
				
				String.format("calculate_cancer();");
			}
			
			iToolWebViewObserver.fadeOutLoadingOverlay();
			
			// We shall use this from here on in
			existingToolOptions = toolOptions;
		}
	}


	private void checkIfManuallyChangedToolOptions() {
	}

	
	/**
	 * Acts only when both option maps are set, comparing "cancer_type" values; calling equals with
	 * a missing saved value gives false instead of throwing.
	 */
	public void reloadToolOptions() {
		if ((toolOptions != null) && (existingToolOptions != null)) {
			iToolWebViewObserver.fadeInLoadingOverlay();

			if (toolOptions.get("cancer_type") != null) {
				String sNewToolType = toolOptions.get("cancer_type");
				String sExistingToolType = existingToolOptions.get("cancer_type");

				if (sNewToolType.equals(sExistingToolType) == false) {
					String sCancerType = toolOptions.get("cancer_type");
					String changeCancerTypeScript = String.format("$('#cancer_type_value').val('%s.xml');", sCancerType);

					String initCancerTypeScript = String.format("parse_cancer_type_xml('%s.xml')", sCancerType);
				}
			}
		}// else nothing
	}
	

	/**
	 * The bundle is ignored; loading state only reapplies the options held in the fields.
	 */
	@Override
	public void loadState(Map<Object, Object> aBndl) {
		reloadToolOptions();
	}


	@Override
	public void saveState(Map<Object, Object> aBndl) {
		// Need to check if any of the tool options have changed
		checkIfManuallyChangedToolOptions();
	}


	/**
	 * The menu is rebuilt on each click from the current list, with each item's id and order equal
	 * to its index, so the clicked id maps straight back through loadToolID.
	 */
	private void onShowPopupMenu(View anchor) {
		PopupMenu popup = new PopupMenu(this.getContext(), anchor);
		Menu menu = popup.getMenu();

		int i = 0;
		for (Iterator<Map<Object, Object>> iter = iLauncher.iTools.iterator(); iter.hasNext(); i++) {
			Map<Object, Object> map = iter.next();

			String title = (String) map.get(Launcher.kDRCToolName);
			menu.add(0, i, i, title);
		}

		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

			@Override
			public boolean onMenuItemClick(MenuItem item) {
				return loadToolID(item.getItemId());
			}
		});

		popup.show();
	}

	/**
	 * Looks up name, URL and description for the index, shows the name as the title, then loads
	 * the page.
	 */
	private boolean loadToolID(int toolID) {
		toolTitle = iLauncher.getName(toolID);
		toolURLToLoad = iLauncher.getUrl(toolID);
		toolDescription = iLauncher.getDescription(toolID);

		// Update the title
		this.setTitle(toolTitle);

		// Non-file URLs go through loadDataWithBaseURL with getRelUrl as the base; file URLs are
		// loaded directly.
		if (!MHUtils.MHUrl.isFileUrl(toolURLToLoad)) {
			String toolPathURL = iLauncher.getRelUrl(toolID);
			theWebView.loadDataWithBaseURL(toolPathURL, toolURLToLoad, "text/html", "utf-8", null);
		} else {
			theWebView.loadUrl(toolURLToLoad);
		}

		// This is the onMenuItemClick result, so an id with no URL reports the click as not
		// handled.
		boolean justOneTool = (toolURLToLoad != null);
	
		// success if there is a URL set
		return justOneTool;
	}


	/**
	 * Either button may be missing from the layout, hence the null checks; the refresh button is
	 * kept hidden.
	 */
	private void bindUI() {
		ImageButton imgMenuButton = (ImageButton) this.findViewById(R.id.openMenuOpt);
		if (imgMenuButton != null) {
			imgMenuButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onShowPopupMenu(v);
				}
			});
		}

		ImageButton refreshMenuButton = (ImageButton) findViewById(R.id.refreshMenuOpt);
		if (refreshMenuButton != null) {
			refreshMenuButton.setVisibility(View.INVISIBLE);
		}

	}


	private final class MyWebChromeClient extends WebChromeClient {
		// javascript related stuff
		@Override
		public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
			// Confirming the alert and returning true tells the WebView it was handled, so no
			// dialog appears and the script continues.
			result.confirm();
			return true;
		}

	}


	/**
	 * With zero or one tool there is nothing else to pick, so the menu button is hidden.
	 */
	private void tooggleToolsMenu() {
		ImageButton imgMenuButton = (ImageButton) this.findViewById(R.id.openMenuOpt);
		if (imgMenuButton != null) {
			if (iLauncher.iTools.size() <= 1) {
				imgMenuButton.setVisibility(View.INVISIBLE);
			} else {
				imgMenuButton.setVisibility(View.VISIBLE);
			}
		}
	}


	/*
	 * Tool ready trigger, launch the first tool
	 */
	final void toolsReady() {
		// Index 0 is the first application tool, or the first book tool when built-ins are
		// disabled or absent.
		loadToolID(0);

		tooggleToolsMenu();
	}


	private final class ToolWebViewObserver extends WebViewClient {
		private void createLoadingOverlayIfNecessary() {
		}


		private void fadeInLoadingOverlay() {
			createLoadingOverlayIfNecessary();
		}


		private void fadeOutLoadingOverlay() {
			createLoadingOverlayIfNecessary();
		}


		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			fadeInLoadingOverlay();
		}


		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// File URLs stay in the WebView (false lets it load them); any other URL is passed to
			// startActivityForUrl, and returning true stops the WebView from loading it.
			boolean overrideOutputController = !MHUtils.MHUrl.isFileUrl(url);
			if (overrideOutputController) {
				// Non-file URLs are opened outside the tool view
				MHLauncher.startActivityForUrl(MHToolViewController.this, url);
			}
			return overrideOutputController;
		}


		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			// Load a broken page into the web view
			String theURLString = MHSystem.MHResources.urlPath("html/tool_not_found.html");
			// A failed load is replaced with the bundled "tool_not_found" page.
			theWebView.loadUrl(theURLString);
		}


		@Override
		public void onPageFinished(WebView view, String url) {
			// Saved options are reapplied after every completed page load, including the error
			// page.
			reloadToolOptions();
		}

	} // Tool web view observer

	
	/**
	 * One instance per activity; create() attaches it to the WebView, and reloadToolOptions calls
	 * its overlay methods.
	 */
	private ToolWebViewObserver iToolWebViewObserver = new ToolWebViewObserver();
	
	@Override
	public void destroy() {
		// Clears the back-reference so the static launcher does not keep a finished activity
		// reachable. It is null when create() only finished the activity.
		if (iLauncher != null)
			iLauncher.setMHToolViewController(null);
	}

}
