package net.pritenia.drcompanion;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import java.io.File;
import java.nio.file.Files;

import net.pritenia.adaptation.uial.MHLoginView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The start: `mvn -q test -Dtest=StartApp [-Dbook=path/to/book.zip] [-Duser=.. -Dpassword=..]`
 * runs MainActivity with the stand-in servers up and prints what the screen holds; a given book
 * is copied into the books folder and opened.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp extends AppDriver {
	@Test
	public void start() throws Exception {
		String book = System.getProperty("book");
		if (book != null) {
			// Files.copy fails if a file of that name is already in the books folder.
			Files.copy(new File(book).toPath(), new File(booksDir(), new File(book).getName()).toPath());
		}
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class);
		MHLoginView login = startToLogin(main);
		System.out.println(screen(login));
		// With no -Duser or -Dpassword given, the sign-in uses member / secret.
		if (!signIn(login, System.getProperty("user", "member"), System.getProperty("password", "secret"))) {
			System.out.println(screen(login));
			return;
		}
		// Robolectric does not deliver the login's result, so RESULT_OK is passed back as if the
		// login screen had returned it.
		shadowOf(main.get()).receiveResult(shadowOf(main.get()).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
		// With no book given, the condition holds at once and nothing is waited for.
		idleUntil(() -> book == null || item("") >= 0, 20000);
		System.out.println(screen(main.get()));
		if (book != null) {
			chooseBook(main.get(), "", 0);
			System.out.println(screen(main.get()));
		}
	}
}
