/*
 * An abstract activity base that ties a book page shown in a web view to JavaScript functions
 * inside that page, for selecting, highlighting, copying, searching and saving annotations. A
 * subclass first calls initMHWebViewHtmlActivity with the web view, the JS dispatcher and a host
 * interface; most other methods use those fields. When text is selected, a getHtmlSelection()
 * request goes to the page, and CreateContextMenuCallback stores the reply in iCurrentSelection
 * and builds a menu, an action bar or a popup, showing only what canPerformAction allows. A chosen
 * item goes to onActionItemSelected. Highlighting and saving ask the page for two values in a
 * fixed order, and Callback then merges them into the HTML and hands it to the host to save and
 * reload.
 */
package net.pritenia.adaptation.uial;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebView;
import android.widget.ImageButton;

import com.londatiga.android.QuickAction;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.pritenia.adaptation.R;
import net.pritenia.adaptation.elements.MHHtml;
import net.pritenia.adaptation.elements.MHMetadata;
import net.pritenia.adaptation.elements.MHMetadata.BookListEntry;
import net.pritenia.adaptation.elements.MHUrlBuilder;
import net.pritenia.adaptation.elements.MHUtils;
import net.pritenia.adaptation.elements.MHUtils.MHRange;
import net.pritenia.adaptation.elements.MHUtils.MHString;
import net.pritenia.adaptation.elements.MHUtils.MHUrl;
import net.pritenia.adaptation.sal.MHJSDispatcher;
import net.pritenia.adaptation.sal.MHJSDispatcher.JSDispatcherContext;
import net.pritenia.adaptation.sal.MHSingleShot;
import net.pritenia.adaptation.sal.MHSystem;
import net.pritenia.adaptation.sal.MHSystem.MHClipboard;
import net.pritenia.adaptation.sal.MHSystem.MHResources;
import net.pritenia.adaptation.sal.MHSystem.UIThreadMessageHandler;
import net.pritenia.adaptation.uial.MHWebViewObserver.MHCompletePageUnloadCallback;
import net.pritenia.adaptation.uial.binders.MHWebViewUIbinder;
import net.pritenia.adaptation.uial.menu.MHQuickActionAsContextMenu;

/**
 * Subclasses must implement onContextSearch and supply the web view, dispatcher and host through
 * initMHWebViewHtmlActivity.
 */
public abstract class MHWebViewHtmlActivity extends MHViewController implements
		MHuiHandlers.MHQuickActionMenuIntf, MHWebViewObserver.MHHtmlIntf,
		QuickAction.OnActionItemClickListener {

	/**
	 * Runs the page's highlightToggle4HtmlSelection() and passes its result to window.d0xP.rtnValA
	 * under a numeric slot; highlight() passes this string to jsExecuteA without filling the %d.
	 */
	public static final String highlightToggle4HtmlSelection = "window.d0xP.rtnValA(%d,highlightToggle4HtmlSelection());";

	static final String clearSelection = "window.getSelection().removeAllRanges();";

	/**
	 * Makes two return calls in a fixed order: first the result of the named annotation function,
	 * then getPlainHTML(). Either one is replaced by '' when the function is undefined.
	 * Callback.usClbk depends on this order.
	 */
	private static final String fetchAnnotationsJsFormat = "if (typeof window.%s != \"undefined\")"
			+ " {window.d0xP.rtnVal(%d, window.%s());}else{window.d0xP.rtnVal(%d, '');}"
			+ "if (typeof window.getPlainHTML  != \"undefined\"){window.d0xP.rtnVal(%d, window.getPlainHTML());}else{window.d0xP.rtnVal(%d, '');}";

	/**
	 * The first %s names the function tested for existence and the second is the expression
	 * returned; the script yields null when the function is missing.
	 */
	private static final String safeJsExecute = "(function(){if (typeof window.%s  != \"undefined\"){ return %s; } return null;})()";

	private static final String fetchNClearAnnotations = "fetchNClearAnnotations";

	/**
	 * These ids do two jobs: they are context-menu item ids, and they are the ImageButton ids in
	 * the selection action bar layout. initAction looks buttons up by them, and OnClick passes
	 * v.getId() back as the action.
	 */
	private static final int MENU_TOGGLE_HIGHLITE = R.id.editHighlightOpt;
	private static final int MENU_REMOVEALL_HIGHLITES = R.id.editRemoveAllHighligthsOpt;
	private static final int MENU_SEARCH = R.id.searchOpt;
	private static final int MENU_COPY = R.id.editCopyOpt;

	/**
	 * Separator inside strings returned by the page; it is used to strip the selection prefix and
	 * to split the annotation entries.
	 */
	static String delim = "@#0x";

	private MHWebView currentWebView = null;
	private MHJSDispatcher iJSDispatcher = null;
	private MHHtmlIntf iMHHtmlIntf = null;
	protected MHHtml iMHHtml = new MHHtml();

	/**
	 * Set by the selection callbacks and read by canPerformAction. It is reset to null before each
	 * new selection request, so an old selection cannot enable menu items.
	 */
	String iCurrentSelection = null;

	MHQuickActionAsContextMenu iQuickAction = null;
	/**
	 * Given through setCurrentHtml and cleared by retainHtmlSource; only the remove-all check
	 * reads it.
	 */
	String iCurrentHtml = null;

	/**
	 * Becomes true after a highlight and is passed to each save Callback; it is reset only when a
	 * save clears the changes.
	 */
	boolean ibHighlightEdited = false;

	/**
	 * Must run before onCreate for the quick-action registration there to happen, and before any
	 * call that touches the web view or dispatcher.
	 */
	protected void initMHWebViewHtmlActivity(MHWebView aWeb,
			MHJSDispatcher aJSDispatcher, MHHtmlIntf aMHHtmlIntf) {
		currentWebView = aWeb;
		iJSDispatcher = aJSDispatcher;
		iMHHtmlIntf = aMHHtmlIntf;
	}

	public WebView currentWebView() {
		return currentWebView.getWebView();
	}

	public void setCurrentWebView(WebView aCurrentWebView) {
		// Replaces the wrapper only; the dispatcher and host stay as they were.
		currentWebView = new MHWebView(aCurrentWebView);
	}

	// / HTML source used for notes highlighting and inserting
	public void retainHtmlSource() {
		// jsExecuteToString returns the page HTML directly (null if getPlainHTML is undefined).
		// iCurrentHtml is then cleared, so the remove-all check sees null until setCurrentHtml is
		// called again.
		String html = iJSDispatcher.jsExecuteToString(currentWebView,
				String
						.format(safeJsExecute, "getPlainHTML", "getPlainHTML()"));
		iMHHtml.setCurrentHtml(html);
		iCurrentHtml = null;
	}

	void keyboardShow() {
		// Runs the page's selectAnnotationText() if it exists and ignores the result.
		iJSDispatcher.jsExecuteToString(currentWebView,
				String.format(safeJsExecute, "selectAnnotationText",
						"selectAnnotationText()"));
	}

	/*
	 * Activity state transitions
	 */
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Returns true only when the derived string res is non-empty. Annotations count as allowed
	 * only if the web view is an MHWebViewSettings that allows them. Highlight needs that, a page
	 * that is not the home page and a selection. Copy needs only allowCopy, not a selection.
	 * Action ids not handled here return false.
	 */
	private boolean canPerformAction(int action) {
		String res = null;
		MHWebViewSettings wws = null;
		if (MHWebViewSettings.class.isInstance(currentWebView())) {
			wws = (MHWebViewSettings) currentWebView();
		}

		boolean allowAnnotations = (wws != null)
				? wws.allowAnnotations()
				: false;
		boolean stupidity = false;
		if (action == MENU_TOGGLE_HIGHLITE) {
			String url = currentWebView.getUrl();
			if (!allowAnnotations || MHUrlBuilder.isHomePage(url)) {
				res = null;
			} else if (stupidity) {
				res = "Y";
			} else {
				res = iCurrentSelection;
			}
		} else if (action == MENU_REMOVEALL_HIGHLITES) {
			// Remove-all is decided by iMHHtml from iCurrentHtml rather than from the selection.
			return allowAnnotations
					? iMHHtml.enableRemoveAllHighlights(iCurrentHtml)
					: false;
		} else if (action == MENU_COPY) {
			if ((wws == null) || (wws.allowCopy() == false)) {
				res = null;
			} else {
				res = "Y";
			}
		} else if (action == MENU_SEARCH) {
			if (stupidity) {
				res = "Y";
			} else {
				res = iCurrentSelection;
				if (res != null) {
					int flags = Pattern.MULTILINE;
					// Search is offered only for a single word. "cat" has no match and gives true;
					// "cat." or "big cat" match a separator, so res becomes null and the result is
					// false.
					Pattern pattern = Pattern.compile("[\\s.,:;<>]+", flags);
					Matcher matcher = pattern.matcher(res);
					boolean matchFound = matcher.find();
					if (matchFound) {
						res = null;
					}
				}
			}
		}
		boolean result = (res != null) && (res.length() > 0);
		return result;
	}

	/**
	 * Shared mode applies only when the UI binder is an MHWebViewUIbinder that reports it; in
	 * shared mode every save path does nothing.
	 */
	private boolean isSharedMode() {
		boolean sharedMode = false;
		if (MHWebViewUIbinder.class.isInstance(iMHUIBinder)) {
			MHWebViewUIbinder binder = (MHWebViewUIbinder) iMHUIBinder;
			sharedMode = binder.isSharedMode();
		}
		return sharedMode;
	}

	public boolean canCreateActionMenuBar() {
		// When the action bar is allowed, the binder's panel is hidden first; in shared mode
		// nothing is hidden and false is returned.
		boolean canCreate = isSharedMode() == false;
		if (canCreate) {
			if (MHWebViewUIbinder.class.isInstance(iMHUIBinder)) {
				((MHWebViewUIbinder) iMHUIBinder).hidePanel();
			}
		}
		return canCreate;
	}

	public void createQuickActionMenuBar(ActionMode mode, Menu menu) {
		// closeAnnotations() is sent before the selection request, with no callback. The reply
		// goes to CreateContextMenuCallback, which has a menu and therefore fills the action bar.
		iCurrentSelection = null;
		JSDispatcherContext ctx = iJSDispatcher.new JSDispatcherContext(
				new CreateContextMenuCallback(mode, menu), "usClbk", null);
		iJSDispatcher.jsExecuteA(currentWebView, "closeAnnotations()", null,
				false);
		iJSDispatcher.jsExecuteA(currentWebView, "getHtmlSelection()", ctx,
				true);
	}

	/*
	 * MHuiHandlers.MHQuickActionMenuIntf Handlers
	 */
	public void createQuickActionMenu(RectF aRectOfInterrest) {
		// Works only after enableContextMenu(true) has created the popup. Old items are cleared so
		// that onCreateContextMenu can add a fresh set once the selection reply comes in.
		if (iQuickAction != null) {
			iQuickAction.clearActionItems();
			iCurrentSelection = null;
			JSDispatcherContext ctx = iJSDispatcher.new JSDispatcherContext(
					new CreateContextMenuCallback(aRectOfInterrest), "usClbk",
					null);
			iJSDispatcher.jsExecuteA(currentWebView, "getHtmlSelection()",
					ctx, true);
		}
	}

	public void onSelectActionMenu(int id) {
		// Routes to the same handler as popup and menu clicks, with -1 as the position.
		onActionItemSelected(null, -1, id);
	}

	public boolean dismissQuickActionMenu() {
		// If the popup is showing it is dismissed and true is returned. Otherwise the page
		// selection is cleared. The binder panel is shown again in both cases.
		boolean dismissed = false;
		if (iQuickAction != null && iQuickAction.isVisible()) {
			iQuickAction.dismiss();
			dismissed = true;
		} else {
			iJSDispatcher.jsExecuteA(currentWebView, clearSelection, null,
					false);
		}
		MHWebViewUIbinder binder = (MHWebViewUIbinder) iMHUIBinder;
		binder.showPanel();
		return dismissed;
	}

	public void dismissQuickActionMenuBar(ActionMode mode) {
		// The callback gets the mode but no menu, so its reply only ends the mode when the
		// selection is now empty.
		JSDispatcherContext ctx = iJSDispatcher.new JSDispatcherContext(
				new CreateContextMenuCallback(mode, null), "usClbk", null);
		iJSDispatcher.jsExecuteA(currentWebView, "getHtmlSelection()", ctx, true);
	}

	protected void enableContextMenu(boolean bOn) {
		// Has an effect only on MHWebViewTouch web views. The popup is created once and reused;
		// turning it off drops the popup.
		if (MHWebViewTouch.class.isInstance(currentWebView())) {
			if (bOn) {
				if (iQuickAction == null) {
					iQuickAction = new MHQuickActionAsContextMenu(this);
					iQuickAction.setOnActionItemClickListener(this);
				}
			} else {
				iQuickAction = null;
			}
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		if (canPerformAction(MENU_TOGGLE_HIGHLITE)) {
			menu.add(0, MENU_TOGGLE_HIGHLITE, R.drawable.pencil_ic, "Highlight");
		}
		if (canPerformAction(MENU_REMOVEALL_HIGHLITES)) {
			menu.add(0, MENU_REMOVEALL_HIGHLITES, R.drawable.trashbin_ic,
					"Remove All");
		}
		if (canPerformAction(MENU_SEARCH)) {
			menu.add(0, MENU_SEARCH, R.drawable.search_ic, "Search");
		}
		if (canPerformAction(MENU_COPY)) {
			menu.add(0, MENU_COPY, R.drawable.menu_copy_ic, "Copy");
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		onActionItemSelected(null, 0, item.getItemId());
		return true;
	}

	public void onContextMenuClosed(Menu menu) {
		super.onContextMenuClosed(menu);
	}

	public void onSelectionChanged() {
		MHUtils.MHLog.i(getClass().getSimpleName(), "onSelectionChanged()");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Registers this activity for quick-action callbacks only if the web view was set earlier
		// and is an MHWebViewSettings.
		super.onCreate(savedInstanceState);

		if ((currentWebView != null)
				&& MHWebViewSettings.class.isInstance(currentWebView())) {
			((MHWebViewSettings) currentWebView()).setMHQuickActionMenuIntf(this);
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	public void saveHtml(String aHtml, MHUrl aFileUrl, boolean bAnnotatonChanged) {
		// Does nothing in shared mode or without a host.
		if (isSharedMode() == false) {
			if (iMHHtmlIntf != null) {
				iMHHtmlIntf.saveHtml(aHtml, aFileUrl, bAnnotatonChanged);
			}
		}
	}

	public void saveHtmlandReloadFrom(String aHtml, MHUrl aFileUrl,
			boolean bPageRestored) {
		if (isSharedMode() == false) {
			if (iMHHtmlIntf != null) {
				iMHHtmlIntf
						.saveHtmlandReloadFrom(aHtml, aFileUrl, bPageRestored);
			}
		}
	}

	public boolean saveEditedChangesInTheCurrentHtml(String aCurrentLongBookId,
			boolean andReloadIfNeeded, boolean clearChanges,
			MHCompletePageUnloadCallback aCallback) {
		boolean result = false;
		if (isSharedMode() == false) {
			String url = currentWebView.getUrl();
			if ((url != null && aCurrentLongBookId != null)) {
				if (url.indexOf(aCurrentLongBookId) != -1) {
					Callback clbk = new Callback(currentWebView.getUrl(),
							ibHighlightEdited, andReloadIfNeeded
									? Callback.RELOAD_IF_NEDED
									: Callback.NEVER_RELOAD, aCallback);
					JSDispatcherContext ctx = iJSDispatcher.new JSDispatcherContext(
							clbk, "usClbk", null);

					String js = fetchAnnotationsJsFormat;
					// String.replace puts the same function name into all three %s spots and
					// leaves the %d markers alone.
					js = js.replace("%s", clearChanges
							? fetchNClearAnnotations
							: "fetchAnnotations");

					iJSDispatcher.jsExecuteA(currentWebView, js, ctx, false);

					// ibHighlightEdited was already copied into the Callback above, so clearing it
					// here does not affect this save.
					if (clearChanges) {
						ibHighlightEdited = false;
					}
					result = true;
				}
			}
		}
		return result;
	}

	public void setCurrentHtml(String html) {
		iCurrentHtml = html;
	}

	/**
	 * On the positive button, the page's local file is deleted and the cached HTML and the
	 * attachments of deleted notes are dropped. The host then reloads with a null HTML and
	 * bPageRestored set to true. Cancel does nothing.
	 */
	class RestorePageHandler implements MHDialogs.MHAlertHandle {
		private void doRestorePage() {
			String surl = currentWebView.getUrl();
			MHUrl url = MHUtils.MHUrl.parse(surl);
			File file = new File(url.getPath());
			file.delete();
			iMHHtml.setCurrentHtml(null);
			iMHHtml.removeAttachements4deletedNotes(surl);

			saveHtmlandReloadFrom(null, url, true);
		}

		public void alertView(Object aView, int aButton) {
			if (aButton == DialogInterface.BUTTON_POSITIVE) {
				doRestorePage();
			}
		}

		public void alertViewCancel(Object aView) {

		}

	}

	private void restorePage() {
		// Only confirms with the user; all the work is in RestorePageHandler.
		MHResources res = MHResources.get();
		String msg = res.getString(R.string.annotations_revert_page_q);
		MHDialogs msgHelper = new MHDialogs();
		msgHelper.showDialog(getContext(), 154, msg, new RestorePageHandler());

	}

	public void doHighlight(String selHtml, Object aRtnVal) {
		// Called by name through the dispatcher with the page's reply. Only "Y" leads to fetching
		// and clearing annotations plus HTML into a Callback that marks a highlight and never
		// reloads.
		if (selHtml != null && selHtml.equals("Y")) {
			Callback clbk = new Callback(currentWebView.getUrl(), true,
					Callback.NEVER_RELOAD, null);
			JSDispatcherContext ctx = iJSDispatcher.new JSDispatcherContext(
					clbk, "usClbk", null);

			String js = fetchAnnotationsJsFormat;
			js = js.replace("%s", fetchNClearAnnotations);

			iJSDispatcher.jsExecuteA(currentWebView, js, ctx, false);

			ibHighlightEdited = true;
		}
	}

	/**
	 * The dispatcher context names usClbk as a string, so this method name must match. A non-empty
	 * selection is copied as text/html, labelled with the book's short name plus " copy" or with
	 * an empty label, and a notice is shown. An empty reply does nothing.
	 */
	class CopyCallback {
		public void usClbk(String aS, Object aRtnVal) {
			if (aS != null && aS.length() > 0) {
				MHClipboard clipboard = new MHClipboard();
				BookListEntry entry = (iMHHtmlIntf != null)
						? iMHHtmlIntf.getCurrentBook()
						: null;
				clipboard.putTextWithLabel(aS,
						(entry != null) ? entry.nameShortSafe() + " copy" : "",
						"text/html");
				MHSystem.UIThreadMessageHandler
						.showText(R.string.selectionCopiedToClipboard);
			}
		}
	}

	private void onCopy() {
		JSDispatcherContext ctx = iJSDispatcher.new JSDispatcherContext(
				new CopyCallback(), "usClbk", null);
		iJSDispatcher.jsExecuteA(currentWebView, "getHtmlSelection()", ctx, true);
	}

	class SearchCallback {
		/**
		 * Saves the selection, then runs onContextSearch on the UI thread. The runnable reads the
		 * field when it runs, not the aS value captured at that moment.
		 */
		public void usClbk(String aS, Object aRtnVal) {
			if (aS != null && aS.length() > 0) {
				iCurrentSelection = aS;
				Runnable run = new Runnable() {
					public void run() {
						onContextSearch(iCurrentSelection);

					}
				};
				UIThreadMessageHandler.run(run);
			}
		}
	}

	protected abstract void onContextSearch(String aSearchText);

	private void search() {
		JSDispatcherContext ctx = iJSDispatcher.new JSDispatcherContext(
				new SearchCallback(), "usClbk", null);
		iJSDispatcher.jsExecuteA(currentWebView, "getHtmlSelection()", ctx, true);
	}

	public String onAnnotationAttachementsChangedInDir(String aDir) {
		// Passes straight through to the static helper in MHHtml.
		String media = MHHtml.getAnnotationMediaFromDir(aDir);
		return media;
	}

	@Override
	public void onActionItemSelected(QuickAction source,
			int pos, int actionId) {
		if (actionId == MENU_TOGGLE_HIGHLITE) {
			highlight();

		} else if (actionId == MENU_REMOVEALL_HIGHLITES) {
			restorePage();
		} else if (actionId == MENU_COPY) {
			onCopy();
		} else if (actionId == MENU_SEARCH) {
			search();
		}

	}

	private void highlight() {
		// The reply goes to this activity's doHighlight method, which the dispatcher finds by
		// name.
		JSDispatcherContext ctx = iJSDispatcher.new JSDispatcherContext(this,
				"doHighlight", null);
		iJSDispatcher.jsExecuteA(currentWebView, highlightToggle4HtmlSelection,
				ctx, false);
	}

	/*
	 * JS return value processors
	 */
	class Callback implements Runnable {
		public static final int NEVER_RELOAD = 1;
		public static final int RELOAD = 2;
		public static final int RELOAD_IF_NEDED = 3;
		String editedAnnotations = null;
		String iUrl = null;
		boolean ibHighlight = false;
		int iReloadPage = NEVER_RELOAD;
		MHCompletePageUnloadCallback iCallback;

		public Callback(String aUrl, boolean bHighlight, int reload,
				MHCompletePageUnloadCallback aCallback) {
			ibHighlight = bHighlight;
			iUrl = aUrl;
			iReloadPage = reload;
			iCallback = aCallback;
		}

		private void saveEditedAnnottations() {
			// The annotation string must be longer than 3 characters and has its apostrophes
			// removed. Each entry is read as an id of 10 characters starting 2 characters into the
			// delimiter, then the text up to the next delimiter or the end. For example,
			// "@#0x12345678note" gives the id "0x12345678" and the value "note". When ids repeat,
			// the later value wins. With no annotations, a highlight saves the current HTML, and
			// when there is no HTML nothing is saved.
			if (!isSharedMode()) {
				String html = null;
				boolean bAnnotationChanged = true;
				if (editedAnnotations != null && editedAnnotations.length() > 3) {
					java.util.Map<String, String> dict = new java.util.HashMap<String, String>();
					String annot = editedAnnotations.replaceAll("'", "");
					MHRange r = new MHRange();
					r.location = annot.indexOf(delim);
					r.length = delim.length();
					int annotLength = annot.length();
					// Each entry: delimiter, 10-character id, then the annotation text
					while (r.location != -1) {
						r.location += 2;
						r.length = 10;
						String msgId = annot.substring(r.location, r.location
								+ r.length);
						r.location += r.length;
						r.length = annotLength - r.location;
						MHRange rFound = MHString.rangeOfString(annot, delim, r);
						String value = (rFound.location == -1)
								? annot.substring(r.location)
								: annot.substring(r.location, rFound.location);
						r = rFound;
						dict.put(msgId, value);
					}
					html = iMHHtml.insertAnnotationsFrom(dict);
					if (iReloadPage == RELOAD_IF_NEDED) {
						iReloadPage = RELOAD;
					}
				} else if (ibHighlight) {
					html = iMHHtml.currentHtml();
				}
				if (html != null) {
					MHUrl url = MHUtils.MHUrl.parse(iUrl);
					MHUtils.MHLog.i(
							MHWebViewHtmlActivity.class.getSimpleName(),
							"saveEditedAnnottations:\n" + url);
					saveHtml(html, url, bAnnotationChanged);
				}
			}
		}

		public void usClbk(String aS, Object aRtnVal) {
			// If the first value arrives as null the field stays null, and the next value is taken
			// as annotations as well.
			if (editedAnnotations == null) {
				editedAnnotations = aS;
			} else {
				// Only replies longer than 64 characters count as page HTML. Shorter ones skip the
				// merge and save but still reach the reload or completion step.
				if ((aS != null) && aS.length() > 64) {
					iMHHtml.setCurrentHtml(aS);
					if (ibHighlight) {
						iMHHtml.anchorHighlightsNAnnotations();
					}
					saveEditedAnnottations();

					iMHHtml.removeAttachements4deletedNotes(iUrl);
				}
				// Reloading runs this object on the UI thread, and in that case iCallback is not
				// run.
				if ((iReloadPage == RELOAD)
						&& (iMHHtmlIntf != null)) {
					UIThreadMessageHandler.run(this);
				} else if (iCallback != null) {
					UIThreadMessageHandler.run(iCallback);
				}
			}
		}

		@Override
		public void run() {
			MHUrl url = MHUtils.MHUrl.parse(iUrl);
			// Reloads the page from the URL saved when the callback was made, with msieMode set to
			// false.
			iMHHtmlIntf.reloadFrom(url, false);
		}

	}

	/**
	 * Host-side persistence and reload; this class calls the two save methods only outside shared
	 * mode.
	 */
	public interface MHHtmlIntf {
		MHMetadata.BookListEntry getCurrentBook();

		void reloadFrom(MHUrl aFileUrl, boolean msieMode);

		void saveHtml(String aHtml, MHUrl aFileUrl, boolean bAnnotatonChanged);

		void saveHtmlandReloadFrom(String aHtml,
				MHUrl aFileUrl, boolean bPageRestored);
	}

	/**
	 * The constructor used decides how the selection reply is handled. A menu fills the action
	 * bar. A mode with no menu only ends the bar when the selection is empty. A rectangle shows
	 * the popup.
	 */
	class CreateContextMenuCallback {
		RectF iRectOfInterrest = null;
		Menu iMenu = null;
		ActionMode iMode;

		CreateContextMenuCallback(RectF aRectOfInterrest) {
			iRectOfInterrest = aRectOfInterrest;
		}

		CreateContextMenuCallback(ActionMode aMode, Menu aMenu) {
			iMenu = aMenu;
			iMode = aMode;
		}

		void initAction(int action, View titlebar, OnClickListener onClick) {
			// The button ids equal the action ids. A button whose action is not allowed is hidden
			// instead of being wired up.
			ImageButton ib = (ImageButton) titlebar.findViewById(action);
			if (canPerformAction(action)) {
				ib.setOnClickListener(onClick);
			} else {
				ib.setVisibility(View.GONE);
			}

		}

		@SuppressLint("InflateParams")
		void inflateBarCustomView() {

			LayoutInflater inflater = (LayoutInflater) getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View titlebar = inflater.inflate(
					R.layout.webview_selection_actionbar, null);

			if (titlebar != null) {

				// The inflated bar replaces the ActionMode's view, and each of the four buttons is
				// wired to the shared click handler.
				iMode.setCustomView(titlebar);

				OnClick onClick = new OnClick();

				initAction(MENU_TOGGLE_HIGHLITE, titlebar, onClick);
				initAction(MENU_SEARCH, titlebar, onClick);
				initAction(MENU_REMOVEALL_HIGHLITES, titlebar, onClick);
				initAction(MENU_COPY, titlebar, onClick);

			}

		}

		private class OnClick implements OnClickListener {

			@Override
			public void onClick(View v) {
				// Runs the action, then has MHSingleShot call the mode's "finish" method by name
				// after 300 ms.
				onActionItemSelected(null, 0, v.getId());
				new MHSingleShot(iMode, "finish", 300L);
			}
		}

		public void usClbk(String aS, Object aRtnVal) {
			// Keeps only the text after the first delimiter: "x@#0xword" gives "word", and a reply
			// without a delimiter is kept whole.
			MHRange r = MHString.rangeOfString(aS, delim, null);
			String value = (r.location != -1)
					? aS.substring(r.location + r.length)
					: aS;
			iCurrentSelection = value;
			if (iMenu != null) {
				inflateBarCustomView();
			} else if (iMode != null) {

				if ((iCurrentSelection == null)
						|| (iCurrentSelection.length() == 0)) {
					iMode.finish();
				}

			} else {
				// Fills the popup through the normal context-menu path and shows it only if at
				// least one item passed. The float rectangle is rounded to whole pixels, so a left
				// edge of 10.6 becomes 11.
				onCreateContextMenu(iQuickAction, null, null);
				if (iQuickAction.hasVisibleItems()) {
					iQuickAction.show(new Rect(Math.round(iRectOfInterrest.left),
							Math.round(iRectOfInterrest.top),
							Math.round(iRectOfInterrest.right),
							Math.round(iRectOfInterrest.bottom)),
							currentWebView(), 1);
				}
			}
		}
	}

}
