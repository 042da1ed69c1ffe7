package net.pritenia.drcompanion;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import java.util.Map;

import net.pritenia.adaptation.elements.MHEventLog;
import net.pritenia.adaptation.elements.MHJSON;
import net.pritenia.adaptation.elements.MHUrlBuilder;
import net.pritenia.adaptation.elements.MHUserAuthentication;
import net.pritenia.adaptation.uial.MHLoginView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Each test here starts MainActivity and signs in through the login screen.
 */
@RunWith(RobolectricTestRunner.class)
public class SignInTest extends AppDriver {
	@Test
	public void memberSignsInAndIsAskedAgainAfterTheWeek() throws Exception {
		ActivityController<MainActivity> main = startSignedIn();
		assertTrue(MHUserAuthentication.isLoggedinToBookStore());
		assertTrue(MHEventLog.exists());
		assertEquals("Books", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

		String path = MHUrlBuilder.getPersistentStoreDirPath() + "credentials";
		Map<Object, Object> stored = MHJSON.loadMapFrom(path, false);
		// Backdates the stored sign-in time by eight days (8 × 24 × 3600 × 1000 = 691,200,000 ms),
		// so the resume below is expected to start MHLoginView again.
		stored.put("time", System.currentTimeMillis() - 8L * 24 * 3600 * 1000);
		MHJSON.saveMapTo(stored, path);
		main.pause().resume();
		// The login screen is started asynchronously. peek leaves the intent in place for
		// getNextStartedActivity below, which consumes it.
		idleUntil(() -> shadowOf(main.get()).peekNextStartedActivity() != null, 10000);
		assertEquals(MHLoginView.class.getName(), shadowOf(main.get()).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void blankWrongAndNonMemberAreRefusedOnScreenAndAskedAgainAtTheNextLaunch() throws Exception {
		makeBook("bnf_revision_1_0", 1600000000L, Map.of());
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class);
		MHLoginView login = startToLogin(main);
		// A blank key shows no toast. It is refused through the field's error, checked next.
		assertFalse(signIn(login, "member", ""));
		assertNotNull(((EditText) login.findViewById(R.id.edt_key)).getError());
		assertFalse(signIn(login, "member", "wrong"));
		assertEquals("Invalid user name or password", ShadowToast.getTextOfLatestToast());
		assertFalse(signIn(login, "guest", "guest"));
		assertEquals("Only members are allowed to access this content", ShadowToast.getTextOfLatestToast());
		assertFalse(MHUserAuthentication.isLoggedinToBookStore());

		// backed out, the app ends; launched again in the same process, it asks again and lists the books
		login.onBackPressed();
		// Robolectric does not deliver a started activity's result, so the login's result code is
		// handed back to MainActivity by hand. MainActivity is expected to finish on it.
		shadowOf(main.get()).receiveResult(shadowOf(main.get()).getNextStartedActivityForResult().intent, shadowOf(login).getResultCode(), null);
		assertTrue(main.get().isFinishing());
		main.destroy();
		// This is the same process: the book made above should be listed once the member signs in
		// again.
		startSignedIn();
		idleUntil(() -> item("bnf - Reinstall") >= 0, 20000);
	}
}
