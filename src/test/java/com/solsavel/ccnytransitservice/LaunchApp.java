/*
 * Opens the app's launch activity through Robolectric and prints the title, the activity class,
 * the feed URL property and every visible text on the main screen. It does not assert anything; it
 * only shows what a user would see at start.
 */
package com.solsavel.ccnytransitservice;

import android.app.Activity;
import android.app.Application;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as a phone's launcher would, with Robolectric as the host and the feed stand-in
 * as the feed, and prints what the main screen shows. Run it with mvn -q test -Dtest=LaunchApp
 * (its name keeps it out of the test run).
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {
	@Test
	public void launch() throws Exception {
		Screens.startFeed();
		Application app = RuntimeEnvironment.getApplication();
		// The launch intent comes from the package manager, so the activity started is the one the
		// manifest marks for the launcher.
		Activity main = Screens.open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
		// Prints the "ccnytransit.feed.url" system property, which shows which feed the run used.
		System.out.println(main.getTitle() + " (" + main.getClass().getSimpleName() + ", feed " + System.getProperty("ccnytransit.feed.url") + ")");
		print((ViewGroup) main.findViewById(android.R.id.content));
	}

	/**
	 * Walks the view tree depth first. Buttons are TextViews too, so their labels are printed as
	 * well. A TextView that is not visible is skipped, but groups are always searched.
	 */
	private static void print(ViewGroup group) {
		for (int i = 0; i < group.getChildCount(); i++) {
			View v = group.getChildAt(i);
			if (v instanceof TextView && v.getVisibility() == View.VISIBLE) {
				System.out.println("  [" + ((TextView) v).getText() + "]");
			} else if (v instanceof ViewGroup) {
				print((ViewGroup) v);
			}
		}
	}
}
