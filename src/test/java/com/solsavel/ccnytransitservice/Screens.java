/*
 * Starts one feed server process per test JVM and switches the app between it and a dead port
 * through a system property. Moves between screens the way the app does: it waits for a started
 * intent, resolves that intent through the manifest and builds the matching Activity. Every wait
 * drains the main looper, because the app's background work runs on real threads.
 */
package com.solsavel.ccnytransitservice;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Test helpers: the feed stand-in, and moving between screens as the app's intents say. */
final class Screens {
	private static Process feed;
	private static String feedUrl;

	/** Starts stubs/feed once per test JVM on a free loopback port and points the app at it. */
	static synchronized void startFeed() throws Exception {
		if (feed == null) {
			// Port 0 lets the OS pick a free port; the java launcher runs the source file
			// directly, and its stderr goes to the test output.
			feed = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/feed/CCNYTransitFeedServer.java", "0")
					.redirectError(ProcessBuilder.Redirect.INHERIT).start();
			String line = new BufferedReader(new InputStreamReader(feed.getInputStream())).readLine();
			assertTrue("feed stand-in: " + line, line != null && line.startsWith("listening on "));
			Runtime.getRuntime().addShutdownHook(new Thread(feed::destroy));
			feedUrl = "http://" + line.substring(13) + "/service/publicXMLFeed";
		}
		feedDown(false);
	}

	/** Points the app at a loopback port where no feed answers, or back at the stand-in. */
	static void feedDown(boolean down) {
		System.setProperty("ccnytransit.feed.url", down ? "http://127.0.0.1:1/service/publicXMLFeed" : feedUrl);
	}

	/** Waits for the screen's toast, and checks that the screen opened no other. */
	static void staysWithToast(Activity a, String toast) throws InterruptedException {
		idleUntil(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
		assertNull(shadowOf(a).getNextStartedActivity());
	}

	/** Runs the main looper until done holds (background tasks finish on real threads). */
	static void idleUntil(BooleanSupplier done) throws InterruptedException {
		// Runs at most 500 rounds of 20 ms, about 10 s, each draining the main looper so results
		// posted by background threads get delivered.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue("timed out", done.getAsBoolean());
	}

	/** Waits for from to start a screen, then creates that screen as the manifest resolves its intent. */
	@SuppressWarnings("unchecked")
	static <T extends Activity> T next(Activity from) throws Exception {
		Intent[] started = new Intent[1];
		// getNextStartedActivity consumes the intent, so after the first hit the intent is kept in
		// the array and not fetched again on later checks.
		idleUntil(() -> started[0] != null || (started[0] = shadowOf(from).getNextStartedActivity()) != null);
		return (T) open(started[0]);
	}

	static Activity open(Intent intent) throws Exception {
		// Resolving through the package manager lets implicit action intents, such as the arrivals
		// action, reach the class the manifest names.
		ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
		assertNotNull("no activity for " + intent, info);
		Class<? extends Activity> cls = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	static void click(Activity a, int id) {
		a.findViewById(id).performClick();
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}
}
