/*
 * Builds and handles a one-item exit menu. Above API 10 the item is an action bar icon that is
 * always shown; below that it comes from the menu resource.
 */
package com.solsavel.ccnytransitservice;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.view.Menu;
import android.view.MenuItem;

/**
 * The exit menu item of the stops, schedule page and favorite location screens, built as the
 * other screens build theirs: any item goes to the home screen and ends the process.
 */
final class CCNYTransitExitMenu {
	private CCNYTransitExitMenu() {
	}

	static boolean create(Activity activity, Menu menu) {
		// setShowAsAction exists only from API 11, the level where the action bar appeared.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
			MenuItem mnu_exit = menu.add(0, 0, 0, "Item_Exit");
			mnu_exit.setIcon(R.drawable.ic_menu_exit);
			mnu_exit.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}
		else {
			activity.getMenuInflater().inflate(R.menu.ccnytransit_menu, menu);
		}
		return true;
	}

	/**
	 * Ignores which item was chosen. It shows the home screen, finishes the activity and then ends
	 * the whole process, so every other activity goes too.
	 */
	static boolean choose(Activity activity) {
		Intent homeIntent = new Intent(Intent.ACTION_MAIN);
		homeIntent.addCategory(Intent.CATEGORY_HOME);
		homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		activity.startActivity(homeIntent);
		activity.finish();
		System.exit(0);
		return true;
	}
}
