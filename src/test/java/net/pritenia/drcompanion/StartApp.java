package net.pritenia.drcompanion;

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
 * runs MainActivity with the stand-in servers up and prints what the screen holds.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	public void start() throws Exception {
		AppDriver.startServer();
		try {
			String book = System.getProperty("book");
			if (book != null) {
				Files.copy(new File(book).toPath(), new File(AppDriver.booksDir(), new File(book).getName()).toPath());
			}
			ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class);
			MHLoginView login = AppDriver.startToLogin(main);
			System.out.println(AppDriver.screen(login));
			boolean in = AppDriver.signIn(login, System.getProperty("user", "member"), System.getProperty("password", "secret"));
			System.out.println(AppDriver.screen(login));
			if (in) {
				org.robolectric.Shadows.shadowOf(main.get()).receiveResult(
						org.robolectric.Shadows.shadowOf(main.get()).getNextStartedActivityForResult().intent, login.RESULT_OK, null);
				AppDriver.idleUntil(() -> net.pritenia.drcompanion.persistence.LocalBooks.iLocalBooks.getBooksCount() > 0 || book == null, 10000);
				Thread.sleep(500);
				AppDriver.idleUntil(() -> true, 1000);
				System.out.println(AppDriver.screen(main.get()));
			}
		} finally {
			AppDriver.reset();
			AppDriver.stopServer();
		}
	}
}
