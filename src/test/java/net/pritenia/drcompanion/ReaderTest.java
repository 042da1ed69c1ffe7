/*
 * Opens a book in the signed-in app and plays the page's script answers to check highlighting with
 * saving and restoring, Copy as a book's cstm file allows it, search from a selection, the book
 * tools screen, and log uploads with the member's name. open builds a book and opens it through
 * AppDriver, and menuSize counts the context menu items the activity offers at that moment.
 */
package net.pritenia.drcompanion;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.PopupMenu;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Map;

import net.pritenia.adaptation.elements.MHEventLog;
import net.pritenia.adaptation.elements.MHUrlBuilder;
import net.pritenia.adaptation.uial.menu.MHQuickActionAsContextMenu;
import net.pritenia.adaptation.uial.tools.MHToolViewController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ReaderTest extends AppDriver {
	static final long T = 1600000000L;
	/**
	 * Page body whose Aspirin gets highlighted.
	 */
	static final String PAGE = "<html><body><p>Aspirin: the adult dose is given here in full for the reader.</p></body></html>";

	/**
	 * Builds name_revision_1_0 with the given files and search rows, signs in, and opens the book
	 * from the books list.
	 */
	MainActivity open(String aName, Map<String, String> aFiles, String... aSearchRows) throws Exception {
		makeBook(aName + "_revision_1_0", T, aFiles, aSearchRows);
		MainActivity main = startSignedIn().get();
		chooseBook(main, aName, 0);
		return main;
	}

	static int menuSize(MainActivity aMain) {
		// A new menu is filled through onCreateContextMenu with no view or menu info, so the count
		// depends only on the activity's current book and page.
		MHQuickActionAsContextMenu menu = new MHQuickActionAsContextMenu(aMain);
		aMain.onCreateContextMenu(menu, null, null);
		return menu.size();
	}

	@Test
	public void aPageIsHighlightedSavedAndRestoredAfterConfirmation() throws Exception {
		MainActivity main = open("bnf", Map.of("html/p1.html", PAGE));
		String url = "file://" + MHUrlBuilder.getFolderPathFor("bnf_revision_1_0") + "html/p1.html";
		// The zip's page comes back unchanged, and with no highlight and no copy the menu is
		// empty.
		assertEquals(PAGE, load(main, url));
		assertEquals(0, menuSize(main));

		main.onActionItemSelected(null, 0, R.id.editHighlightOpt);
		// The answers are played as the page would send them; the last one is the marked-up page.
		answer(main, "Y");
		answer(main, "", PAGE.replace("Aspirin", "<span class=\"mhHighlight\">Aspirin</span>"));
		// The saved copy sits at the page URL's own path and is served in place of the zip's page.
		File saved = new File(new java.net.URI(url));
		assertTrue(Files.readString(saved.toPath()).contains("<span class=\"mhHighlight\""));
		assertEquals(Files.readString(saved.toPath()), load(main, url));
		assertEquals(1, menuSize(main)); // Remove All

		// Remove All asks first; after the positive button, the saved copy is deleted and the
		// original page is served again.
		main.onActionItemSelected(null, 0, R.id.editRemoveAllHighligthsOpt);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idleUntil(() -> !saved.exists(), 5000);
		assertEquals(PAGE, load(main, url));
	}

	@Test
	public void copyIsOfferedOnlyWhereTheBookAllows() throws Exception {
		// cbc's cstm plist sets allowCopy; bnf has no such file, so its menu stays empty.
		makeBook("cbc_revision_1_0", T, Map.of("cstm", "<plist version=\"1.0\"><dict><key>allowCopy</key><true/></dict></plist>"));
		MainActivity main = open("bnf", Map.of());
		assertEquals(0, menuSize(main));
		chooseBook(main, "cbc", 0);
		assertEquals(1, menuSize(main));
		main.onActionItemSelected(null, 0, R.id.editCopyOpt);
		// The selection comes back as HTML and is kept as HTML on the clip, labeled with the
		// book's short name and copy.
		answer(main, "<b>dose</b>");
		ClipboardManager cm = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("<b>dose</b>", cm.getPrimaryClip().getItemAt(0).getHtmlText());
		assertEquals("cbc copy", cm.getPrimaryClip().getDescription().getLabel());
		assertEquals("Selection copied to the clipboard", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aSelectedWordIsSearchedAndAHitOpensItsPage() throws Exception {
		// The search rows are Aspirin at html/p2.html and Insulin at html/p3.html; only Aspirin is
		// listed for aspirin.
		MainActivity main = open("bnf", Map.of(), "Aspirin", "html/p2.html", "aspirin dose", "Insulin", "html/p3.html", "insulin");
		main.onActionItemSelected(null, 0, R.id.searchOpt);
		answer(main, "aspirin");
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Search results: aspirin", shadowOf(d).getTitle());
		assertArrayEquals(new CharSequence[] { "Aspirin" }, shadowOf(d).getItems());
		shadowOf(d).clickOnItem(0);
		assertEquals("file://" + MHUrlBuilder.getFolderPathFor("bnf_revision_1_0") + "html/p2.html", url(main));
		// The event log is stopped before usage.log is read; the SEARCH line names the long id,
		// index.html as the open page, and the term.
		MHEventLog.stop();
		File log = new File(RuntimeEnvironment.getApplication().getFilesDir(), "logs/usage.log");
		assertTrue(Files.readString(log.toPath()).contains(",SEARCH,com.pritenia.books.bnf_revision_1_0,index.html,0,0,aspirin"));
	}

	@Test
	public void bookToolsAreShownSwitchedAndLeftForOtherLinks() throws Exception {
		// Plist template for a tool, filled with its name and directoryName: calc is Dose and bmi
		// is BMI.
		String tool = "<plist version=\"1.0\"><dict><key>name</key><string>%s</string><key>directoryName</key><string>%s</string></dict></plist>";
		MainActivity main = open("bnf", Map.of("tools/calc/info.plist", String.format(tool, "Dose", "calc"), "tools/calc/index.html", "calc",
				"tools/bmi/info.plist", String.format(tool, "BMI", "bmi"), "tools/bmi/index.html", "bmi"));
		shadowOf(main).clickMenuItem(R.id.toolsOpt);
		// The tools screen is started for a result, so its intent is taken and the activity is
		// built by hand.
		Intent launch = shadowOf(main).getNextStartedActivityForResult().intent;
		MHToolViewController tools = Robolectric.buildActivity(MHToolViewController.class, launch).setup().get();
		String first = url(tools);
		// Which tool shows first is not fixed, so the expected path and title follow whichever one
		// loaded.
		assertEquals("file://" + MHUrlBuilder.getBookToolsPath("bnf_revision_1_0") + (first.contains("calc") ? "calc" : "bmi") + "/index.html", first);
		assertEquals(first.contains("calc") ? "Dose" : "BMI", tools.getTitle());

		tools.findViewById(R.id.openMenuOpt).performClick();
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		// Choosing the popup's item 1 must load a different tool.
		shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(1));
		assertNotEquals(first, url(tools));

		WebView wv = (WebView) tools.findViewById(R.id.webView);
		WebViewClient client = shadowOf(wv).getWebViewClient();
		// A web link is taken over and opened through an ACTION_VIEW intent; -2 is
		// WebViewClient.ERROR_HOST_LOOKUP, which sends the view to the tool_not_found asset page.
		assertTrue(client.shouldOverrideUrlLoading(wv, "https://www.acme.example/"));
		assertEquals(Intent.ACTION_VIEW, shadowOf(tools).getNextStartedActivity().getAction());
		client.onReceivedError(wv, -2, "not found", url(tools));
		assertEquals("file:///android_asset/html/tool_not_found.html", url(tools));

		// started again by the system in a new process: nothing to list, the screen closes
		Field launcher = MHToolViewController.class.getDeclaredField("iLauncher");
		// iLauncher is a private static, so reflection is used to clear it.
		launcher.setAccessible(true);
		launcher.set(null, null);
		ActivityController<MHToolViewController> again = Robolectric.buildActivity(MHToolViewController.class, launch).setup();
		assertTrue(again.get().isFinishing());
		again.destroy();
	}

	@Test
	public void aFullLogIsUploadedWithTheMembersName() throws Exception {
		File logs = new File(RuntimeEnvironment.getApplication().getFilesDir(), "logs");
		logs.mkdirs();
		// lFrUpl and lupl each get a time eight days back, 691200000 ms before now; with these,
		// the test expects both the report and the log to be uploaded.
		String weekAgo = String.valueOf(System.currentTimeMillis() - 8L * 24 * 3600 * 1000);
		Files.writeString(new File(logs, "lFrUpl").toPath(), weekAgo);
		Files.writeString(new File(logs, "lupl").toPath(), weekAgo);
		MainActivity main = open("bnf", Map.of("html/p1.html", PAGE, "html/p2.html", PAGE));
		String folder = "file://" + MHUrlBuilder.getFolderPathFor("bnf_revision_1_0");
		load(main, folder + "html/p1.html");
		File uploads = new File(iData, "uploads");
		// Done when uploads holds four files and no name ending in U is left in logs.
		idleUntil(() -> uploads.list() != null && uploads.list().length == 4 && logs.list((dir, name) -> name.endsWith("U")).length == 0, 20000);
		File report = uploads.listFiles((dir, name) -> name.endsWith(".frU"))[0];
		// The report starts with INSTALL, the short id ends a CRLF-terminated line, and a .user
		// file beside the report holds the member name.
		assertTrue(Files.readString(report.toPath()).matches("(?s)INSTALL,.*,bnf_revision_1_0\r\n.*"));
		assertEquals("member", Files.readString(new File(report.getPath() + ".user").toPath()).trim());
		assertTrue(Files.readString(uploads.listFiles((dir, name) -> name.endsWith(".lgU"))[0].toPath()).contains(",ACCESS,com.pritenia.books.bnf_revision_1_0,html/p1.html"));

		// the usage log goes on in a new file after its upload
		load(main, folder + "html/p2.html");
		MHEventLog.stop();
		String usage = Files.readString(new File(logs, "usage.log").toPath());
		// The new usage.log holds p2's ACCESS line and, after stop, TERMINATE.
		assertTrue(usage.contains(",ACCESS,com.pritenia.books.bnf_revision_1_0,html/p2.html") && usage.contains(",TERMINATE"));
	}
}
