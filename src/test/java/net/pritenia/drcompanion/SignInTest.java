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

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
	@BeforeClass
	public static void up() throws Exception {
		AppDriver.startServer();
	}

	@AfterClass
	public static void down() {
		AppDriver.stopServer();
	}

	@After
	public void reset() {
		AppDriver.reset();
	}

	@Test
	public void memberSignsInAndIsAskedAgainAfterTheWeek() throws Exception {
		ActivityController<MainActivity> main = AppDriver.startSignedIn();
		assertTrue(MHUserAuthentication.isLoggedinToBookStore());
		assertTrue(MHEventLog.exists());
		assertEquals("Books", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

		String path = MHUrlBuilder.getPersistentStoreDirPath() + "credentials";
		Map<Object, Object> stored = MHJSON.loadMapFrom(path, false);
		stored.put("time", System.currentTimeMillis() - 8L * 24 * 3600 * 1000);
		MHJSON.saveMapTo(stored, path);
		main.pause().resume();
		AppDriver.idleUntil(() -> shadowOf(main.get()).peekNextStartedActivity() != null, 10000);
		assertEquals(MHLoginView.class.getName(), shadowOf(main.get()).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void blankWrongAndNonMemberAreRefusedOnScreen() throws Exception {
		MHLoginView login = AppDriver.startToLogin(Robolectric.buildActivity(MainActivity.class));
		assertFalse(AppDriver.signIn(login, "member", ""));
		assertNotNull(((EditText) login.findViewById(R.id.edt_key)).getError());
		assertFalse(AppDriver.signIn(login, "member", "wrong"));
		assertEquals("Invalid user name or password", ShadowToast.getTextOfLatestToast());
		assertFalse(AppDriver.signIn(login, "guest", "guest"));
		assertEquals("Only members are allowed to access this content", ShadowToast.getTextOfLatestToast());
		assertFalse(MHUserAuthentication.isLoggedinToBookStore());
	}
}
