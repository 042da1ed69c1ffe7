/*
 * Keeps the application Context in a static field that deviceUUID, MHResources, toasts and the
 * clipboard all read, so setContext must run before any of them. perform is the reflective call
 * that the thread helpers share: performSelectorOnMainThread posts through
 * UIThreadMessageHandler's main-looper Handler, performSelectorInBackground starts an MHThread,
 * and both can block on a latch until the call ends. UIThreadMessageHandler forwards each message
 * to whatever Handler.Callback was set last. MHResources resolves texts from override slots before
 * string resources, and copies assets to disk, including files stored as numbered parts.
 */
package net.pritenia.adaptation.sal;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Pattern;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.text.Html;
import android.widget.Toast;

import net.pritenia.adaptation.R;
import net.pritenia.adaptation.elements.MHUtils;

public class MHSystem {
	private static Context iContext = null;
	private static String iDeviceUUID = null;

	public static void setContext(Context aContext) {
		// The application context is preferred so that an Activity passed in is not held by the
		// static field; the Context itself is kept when getApplicationContext returns null.
		Context app = aContext.getApplicationContext();
		iContext = (app != null) ? app : aContext;
	}

	public static Context getContext() {
		return iContext;
	}

	/**
	 * ANDROID_ID, or else a random UUID kept in the files directory so it stays the same.
	 */
	public static synchronized String deviceUUID() {
		// Computed once and then cached; the method lock keeps two first callers from both
		// creating the file.
		if (iDeviceUUID == null) {
			String id = Settings.Secure.getString(iContext.getContentResolver(), Settings.Secure.ANDROID_ID);
			if (id == null || id.length() == 0) {
				File f = new File(iContext.getFilesDir(), "uuid");
				OutputStream out = null;
				try {
					if (f.exists())
						id = MHUtils.MHString.readStringFromFile(f.getPath()).trim();
					// An empty file also leads to a new UUID. If writing it fails, the new id is
					// still used for this process, but it is not on disk for the next start.
					if (id == null || id.length() == 0) {
						id = UUID.randomUUID().toString();
						f.getParentFile().mkdirs();
						out = new FileOutputStream(f);
						out.write(id.getBytes(StandardCharsets.UTF_8));
					}
				} catch (IOException e) {
				} finally {
					MHUtils.closeNignoreException(out);
				}
			}
			iDeviceUUID = id;
		}
		return iDeviceUUID;
	}

	public static int apiVersion() {
		return Build.VERSION.SDK_INT;
	}

	public static boolean copyFile(String aFrom, String aTo) {
		// Both paths are resolved against the working directory, so a relative and an absolute
		// spelling of one path compare equal; no other normalizing (such as "..") is done.
		File from = new File(aFrom).getAbsoluteFile();
		File to = new File(aTo).getAbsoluteFile();
		// a file copied onto itself stays as it is (opening it for writing would empty it)
		if (from.equals(to))
			return from.exists();
		// The result of mkdirs is ignored; a failure shows up as an IOException from opening the
		// destination, and the method returns false.
		to.getParentFile().mkdirs();
		InputStream in = null;
		OutputStream out = null;
		try {
			in = new FileInputStream(from);
			// Opening the destination empties any existing file first.
			out = new FileOutputStream(to);
			MHUtils.MHStream.copy(in, out);
			return true;
		} catch (IOException e) {
			return false;
		} finally {
			MHUtils.closeNignoreException(in);
			MHUtils.closeNignoreException(out);
		}
	}

	/**
	 * True when the directory is gone afterwards.
	 */
	public static boolean deleteDirectory(File aDir) {
		// The contents go first because File.delete fails on a directory that is not empty; the
		// result comes from exists(), so a directory that was already missing also gives true.
		deleteContentOfDirectory(aDir);
		aDir.delete();
		return !aDir.exists();
	}

	public static void deleteContentOfDirectory(File aDir) {
		// listFiles returns null for a non-directory or on an I/O error, and then nothing is
		// deleted.
		File[] files = aDir.listFiles();
		if (files != null) {
			for (File f : files) {
				if (f.isDirectory())
					deleteDirectory(f);
				else
					f.delete();
			}
		}
	}

	/**
	 * Calls aTarget.aMethod(aArgs) by reflection (private classes and methods included). The
	 * method is looked up from the target's class upwards; aTypes gives the exact parameter types,
	 * or null to match the arguments.
	 */
	static Object perform(Object aTarget, String aMethod, Class<?>[] aTypes, Object... aArgs) {
		// The declaring class is searched before its superclasses, so a subclass's method wins.
		// Within one class getDeclaredMethods has no defined order: with f(Object) and f(String)
		// both declared, perform(t, "f", null, "x") fits both, and either may run.
		for (Class<?> c = aTarget.getClass(); c != null; c = c.getSuperclass()) {
			for (Method m : c.getDeclaredMethods()) {
				Class<?>[] p = m.getParameterTypes();
				// The name and the number of parameters must both match; with aTypes given, it
				// must have as many entries as aArgs.
				boolean fits = m.getName().equals(aMethod) && p.length == aArgs.length;
				for (int i = 0; fits && i < p.length; i++) {
					// With aTypes null, isInstance is always false for a primitive parameter type,
					// so a method taking an int never fits; pass new Class<?>[] { int.class } to
					// reach it, and invoke unboxes the argument.
					if (aTypes != null)
						fits = p[i] == aTypes[i];
					else
						fits = (aArgs[i] == null) ? !p[i].isPrimitive() : p[i].isInstance(aArgs[i]);
				}
				if (fits) {
					try {
						// setAccessible is what lets private and package-private methods run.
						m.setAccessible(true);
						return m.invoke(aTarget, aArgs);
					} catch (InvocationTargetException e) {
						// The target's own exception becomes the cause, so callers see it rather
						// than the reflection wrapper.
						throw new RuntimeException(e.getCause());
					} catch (IllegalAccessException e) {
						throw new RuntimeException(e);
					}
				}
			}
		}
		throw new RuntimeException("no method " + aTarget.getClass().getName() + "." + aMethod);
	}

	public static class MHResources {
		/**
		 * Task and message ids are string resource ids, so getString on one gives its text unless
		 * a slot overrides it.
		 */
		public static final int TASK_BOOKS_LIST = R.string.books_list_task;
		public static final int TASK_UNPACK = R.string.books_unpacking_label;
		public static final int TASK_ANNOTATIONS_THREAD = R.string.task_annotations_thread;
		public static final int TASK_SUBSCRIPTION_EXPIERY_CHECK = R.string.task_subscription_expiery_check;
		public static final int TASK_APP_UNLOCK_NEEDED = R.string.unlock_needed_title;
		public static final int TASK_INSTALLING_FIRSTTIME = R.string.books_unpacking_firsttime;
		public static final int TASK_UNPACK_FINISHED = R.string.books_unpacking_finished;
		public static final int FIXED_BOOK_INASSETS_STORE_EMPTY_MSG = R.string.fixed_book_inassets_store_empty_msg;
		public static final int BOOK_UPDATE_ERROR_NEWCONTENT_AVAIABLE_FORMAT = R.string.book_update_error_newcontent_avaiable_format;

		/**
		 * Created lazily by get(); create() returns a separate instance whose slots get() never
		 * sees.
		 */
		private static MHResources iResources = null;
		// numbered slots (43, 47, 48, 49, 125, ...) that override texts of the screens
		private final Map<Integer, Object> iSlots = new HashMap<Integer, Object>();

		public static synchronized MHResources get() {
			if (iResources == null)
				iResources = new MHResources();
			return iResources;
		}

		public static MHResources create() {
			return new MHResources();
		}

		/**
		 * After clearing, every getString falls back to the string resources.
		 */
		public synchronized void destroy() {
			iSlots.clear();
		}

		/**
		 * The slot counts once its key is present: storing null makes getString return null for
		 * that id instead of the resource.
		 */
		public synchronized void setObject(Object aValue, int aId) {
			iSlots.put(aId, aValue);
		}

		/**
		 * The slot's value when one was set, else the string resource; null for an empty slot.
		 */
		public String getString(int aId) {
			// The lock covers only the slot lookup; the resource lookup runs outside it.
			synchronized (this) {
				if (iSlots.containsKey(aId)) {
					Object o = iSlots.get(aId);
					return (o == null) ? null : o.toString();
				}
			}
			try {
				// A slot number that was never set is looked up as a resource id, which gives null
				// when no resource has that id.
				return iContext.getString(aId);
			} catch (Resources.NotFoundException e) {
				return null;
			}
		}

		public Drawable getImage(int aId) {
			return iContext.getDrawable(aId);
		}

		public static String urlPath(String aPath) {
			if (aPath.startsWith("asset://"))
				aPath = aPath.substring("asset://".length());
			return "file:///android_asset/" + aPath;
		}

		private static AssetManager assets() {
			return iContext.getAssets();
		}

		/**
		 * No slash is added next to an empty side: join("", "x") is "x", join("a", "") is "a",
		 * join("a", "b") is "a/b". aName must not be null.
		 */
		private static String join(String aDir, String aName) {
			if (aDir == null || aDir.length() == 0)
				return aName;
			return (aName.length() == 0) ? aDir : aDir + "/" + aName;
		}

		public static String[] getAssetsOnPath(String aPath) {
			try {
				String[] names = assets().list(aPath);
				// An empty listing is reported like an error, as null, so callers get null both
				// for a missing path and for one with no entries.
				return (names == null || names.length == 0) ? null : names;
			} catch (IOException e) {
				return null;
			}
		}

		public static String[] assetsExistOnPath(String aPath) {
			return getAssetsOnPath(aPath);
		}

		/**
		 * Names ending with aExt, or null when there is none. A split part "x.zip.00" counts as
		 * "x.zip" (see copySplitFileFromAssetsTo).
		 */
		public static Vector<String> getAssetsWithExtensionOnPath(String aExt, String aPath) {
			String[] names = getAssetsOnPath(aPath);
			Vector<String> found = new Vector<String>();
			if (names != null) {
				for (String n : names) {
					// Only one trailing dot and exactly two digits are stripped: "x.zip.00" gives
					// "x.zip", "x.zip.001" stays as it is. The contains check turns x.zip.00 and
					// x.zip.01 into a single "x.zip".
					n = n.replaceFirst("\\.\\d\\d$", "");
					if (n.endsWith(aExt) && !found.contains(n))
						found.add(n);
				}
			}
			// null rather than an empty vector, matching getAssetsOnPath.
			return found.isEmpty() ? null : found;
		}

		public static InputStream openInputStream(String aAssetPath) throws IOException {
			return assets().open(aAssetPath);
		}

		public static void copyFileFromAssetsTo(String aAssetPath, String aDestDir) throws IOException {
			File dir = new File(aDestDir);
			dir.mkdirs();
			InputStream in = null;
			OutputStream out = null;
			try {
				in = openInputStream(aAssetPath);
				// The file takes the asset's last path segment: "books/a.zip" copied into "/d"
				// becomes "/d/a.zip", replacing any file of that name.
				out = new FileOutputStream(new File(dir, new File(aAssetPath).getName()));
				MHUtils.MHStream.copy(in, out);
			} finally {
				MHUtils.closeNignoreException(in);
				MHUtils.closeNignoreException(out);
			}
		}

		/**
		 * Copies the tree under aAssetDir into aDestDir. aPrefix is the sub-folder being copied
		 * (null or "" = the top). Existing files are kept unless aOverwrite.
		 */
		public static void recursiveCopyDirFromAssetsTo(String aAssetDir, String aDestDir, String aPrefix,
				boolean aOverwrite) throws IOException {
			// rel is the path relative to aAssetDir, and src is the asset folder listed on this
			// level.
			String rel = (aPrefix == null) ? "" : aPrefix;
			String src = join(aAssetDir, rel);
			for (String n : assets().list(src)) {
				String relName = join(rel, n);
				// An entry whose own listing is not empty is treated as a folder and copied by
				// recursion; anything else is copied as a file.
				String[] sub = assets().list(join(src, n));
				if (sub != null && sub.length > 0) {
					recursiveCopyDirFromAssetsTo(aAssetDir, aDestDir, relName, aOverwrite);
				} else {
					// The destination mirrors the relative path: aAssetDir "books", prefix "a" and
					// entry "p.html" copy "books/a/p.html" to aDestDir/a/p.html. Its parent is
					// passed on because copyFileFromAssetsTo appends the asset's own name.
					File dst = new File(aDestDir, relName);
					if (aOverwrite || !dst.exists())
						copyFileFromAssetsTo(join(src, n), dst.getParent());
				}
			}
		}

		/**
		 * Writes the asset aName, or else its parts aName.00, aName.01, ... joined, to
		 * aDestDir+aName.
		 */
		public static void copySplitFileFromAssetsTo(String aName, String aDestDir) throws IOException {
			// Every opened stream is collected here, so the outer finally closes each of them even
			// when a later step throws.
			Vector<InputStream> parts = new Vector<InputStream>();
			try {
				try {
					parts.add(openInputStream(aName));
				} catch (IOException e) {
					// Parts are probed from .00 upwards until the first one missing: with x.zip.00
					// and x.zip.01 present and x.zip.02 absent, two parts are joined. A gap ends
					// the search, so .02 is never read when .01 is missing.
					for (int i = 0; ; i++) {
						try {
							parts.add(openInputStream(String.format(Locale.UK, "%s.%02d", aName, i)));
						} catch (IOException e2) {
							// When neither the whole asset nor a .00 part exists, the exception
							// for the whole name is rethrown.
							if (i == 0)
								throw e;
							break;
						}
					}
				}
				// aName may contain folders; they are kept under aDestDir and created as needed.
				File dst = new File(aDestDir, aName);
				dst.getParentFile().mkdirs();
				OutputStream out = null;
				try {
					out = new FileOutputStream(dst);
					// The parts are appended in their numbered order, rebuilding the file byte for
					// byte.
					for (InputStream in : parts)
						MHUtils.MHStream.copy(in, out);
				} finally {
					MHUtils.closeNignoreException(out);
				}
			} finally {
				for (InputStream in : parts)
					in.close();
			}
		}
	}

	public static class MHFile extends File {
		public MHFile(String aPath) {
			super(aPath);
		}

		public static boolean exists(String aPath) {
			return new File(aPath).exists();
		}

		/**
		 * Modification time in seconds since 1970 (0 when missing).
		 */
		public long lastModificationGmt() {
			// Integer division truncates: 1500 ms gives 1 s.
			return lastModified() / 1000;
		}

		/**
		 * Sets the modification time; the access time cannot be set on API 21 and is left as it is.
		 */
		public static boolean setLastAccessGmt(long aAccessSec, long aModSec, String aPath) {
			// Seconds are turned into milliseconds, so 1000 becomes 1,000,000; the boolean is what
			// setLastModified reports.
			return new File(aPath).setLastModified(aModSec * 1000);
		}
	}

	public static class RegexFileFilter implements FilenameFilter {
		private final Pattern iPattern;

		public RegexFileFilter(String aRegex) {
			iPattern = Pattern.compile(aRegex);
		}

		@Override
		public boolean accept(File aDir, String aName) {
			// matches() needs the whole name to match: the pattern "txt" rejects "a.txt", while
			// ".*\\.txt" accepts it.
			return iPattern.matcher(aName).matches();
		}
	}

	public static class MHMessage {
		public int what;
		public Object obj;
		public int arg1;
	}

	public static class MHHandler extends Handler {
		public MHHandler() {
			// Bound to the main looper, so handleMessage runs on the UI thread whatever thread
			// creates the handler.
			super(Looper.getMainLooper());
		}

		public MHMessage obtainMHMessage(int aWhat) {
			return obtainMHMessage(aWhat, null, 0);
		}

		public MHMessage obtainMHMessage(int aWhat, Object aObj, int aArg) {
			MHMessage msg = new MHMessage();
			msg.what = aWhat;
			msg.obj = aObj;
			msg.arg1 = aArg;
			return msg;
		}

		public void sendMHMessage(MHMessage aMsg) {
			// arg1 travels in Message.arg1; arg2 is always 0.
			sendMessage(obtainMessage(aMsg.what, aMsg.arg1, 0, aMsg.obj));
		}

		@Override
		public void handleMessage(Message aMsg) {
			// Subclasses override handleMHMessage only; the plain Message is turned back into an
			// MHMessage here, and arg2 is not carried over.
			handleMHMessage(obtainMHMessage(aMsg.what, aMsg.obj, aMsg.arg1));
		}

		public void handleMHMessage(MHMessage aMsg) {
		}
	}

	/**
	 * Delivers messages on the main looper to the activity in front (the target). It holds its
	 * Handler instead of being one: a static sendEmptyMessage(int) cannot hide Handler's.
	 */
	public static class UIThreadMessageHandler {
		private static Handler.Callback iTarget = null;
		private static Handler iHandler = null;

		private static synchronized Handler handler() {
			// Built lazily under the class lock; the looper check builds a new Handler if the held
			// one is bound to another looper.
			if (iHandler == null || iHandler.getLooper() != Looper.getMainLooper()) {
				iHandler = new Handler(Looper.getMainLooper()) {
					@Override
					public void handleMessage(Message aMsg) {
						// The target is read once into a local so that a concurrent
						// setTarget(null) cannot clear it between the check and the call; a
						// message arriving with no target is dropped.
						Handler.Callback target = iTarget;
						if (target != null)
							target.handleMessage(aMsg);
					}
				};
			}
			return iHandler;
		}

		public static void setTarget(Handler.Callback aTarget) {
			iTarget = aTarget;
		}

		/**
		 * A message goes to whichever target is set when it is handled, not when it is sent.
		 */
		public static void sendEmptyMessage(int aWhat) {
			handler().sendEmptyMessage(aWhat);
		}

		public static void sendMessageWithData(int aWhat, Object aData) {
			Handler h = handler();
			h.sendMessage(h.obtainMessage(aWhat, aData));
		}

		/**
		 * Always posted, even from the UI thread, so the runnable runs later and never inline.
		 */
		public static void run(Runnable aRunnable) {
			handler().post(aRunnable);
		}

		public static void showText(final String aText) {
			// a Toast without text throws
			if (aText != null)
				run(() -> Toast.makeText(iContext, aText, Toast.LENGTH_LONG).show());
		}

		/**
		 * A slot override applies here as well; a null text shows no toast.
		 */
		public static void showText(int aResId) {
			showText(MHResources.get().getString(aResId));
		}

		public static boolean isUIThread() {
			return Looper.getMainLooper().getThread() == Thread.currentThread();
		}
	}

	public static class MHThread extends Thread {
		public MHThread(Runnable aRunnable) {
			super(aRunnable);
		}

		public static MHThread currentMHThread() {
			Thread t = Thread.currentThread();
			// Gives null on any thread not created as an MHThread, the main thread included.
			return (t instanceof MHThread) ? (MHThread) t : null;
		}

		public static void performSelectorOnMainThread(final Object aTarget, final String aMethod, final Object aArg,
				final Class<?> aArgType, boolean aWaitUntilDone) {
			// aArgType gives the exact parameter type, so a primitive such as int.class can be
			// used; only one-argument methods are reached.
			Runnable r = () -> perform(aTarget, aMethod, new Class<?>[] { aArgType }, aArg);
			// Waiting on the UI thread for a posted runnable would block forever, since the looper
			// cannot run it while the thread waits, so that case calls directly.
			if (aWaitUntilDone && UIThreadMessageHandler.isUIThread())
				r.run();
			else
				start(r, true, aWaitUntilDone);
		}

		public static void performSelectorInBackground(final Object aTarget, final String aMethod, boolean aWaitUntilDone) {
			start(() -> perform(aTarget, aMethod, new Class<?>[0]), false, aWaitUntilDone);
		}

		private static void start(final Runnable aRunnable, boolean aOnMain, boolean aWait) {
			final CountDownLatch done = new CountDownLatch(1);
			// countDown sits in finally so that a throwing method still releases the waiter; the
			// exception is raised on the thread that ran the call, not in the waiter.
			Runnable r = () -> {
				try {
					aRunnable.run();
				} finally {
					done.countDown();
				}
			};
			if (aOnMain)
				UIThreadMessageHandler.run(r);
			else
				new MHThread(r).start();
			if (aWait) {
				try {
					done.await();
				} catch (InterruptedException e) {
					// An interrupt ends the wait early and sets the flag again; the task may still
					// be running.
					Thread.currentThread().interrupt();
				}
			}
		}
	}

	public static class MHClipboard {
		public MHClipboard() {
		}

		/**
		 * "text/html" puts the html with its plain text; any other type puts plain text.
		 */
		public void putTextWithLabel(String aText, String aLabel, String aMimeType) {
			// Needs setContext to have run, since iContext supplies the clipboard service.
			ClipboardManager cm = (ClipboardManager) iContext.getSystemService(Context.CLIPBOARD_SERVICE);
			ClipData clip;
			if ("text/html".equals(aMimeType))
				clip = ClipData.newHtmlText(aLabel, Html.fromHtml(aText).toString(), aText);
			else
				clip = ClipData.newPlainText(aLabel, aText);
			cm.setPrimaryClip(clip);
		}
	}
}
