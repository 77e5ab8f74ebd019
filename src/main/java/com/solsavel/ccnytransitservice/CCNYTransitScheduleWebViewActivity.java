/*
 * Displays a timetable page handed over whole as an HTML string extra. The route name and tag are
 * kept only so the back key can reopen the detail selection screen for the same route.
 */
package com.solsavel.ccnytransitservice;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;

/**
 * Shows the HTML timetable that the detail selection screen built.
 */
public class CCNYTransitScheduleWebViewActivity extends Activity {

	/**
	 * These are not used for display; onKeyDown needs them to rebuild the previous screen's
	 * intent.
	 */
	private String RouteName,RouteTag;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.schedulewebview_layout);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		RouteName = getIntent().getStringExtra("RouteName");
		RouteTag = getIntent().getStringExtra("RouteTag");
		WebView schedulewebview = (WebView) findViewById(R.id.ScheduleWebView);
		// The HTML is loaded from the "HTMLCalendar" extra with no base URL, and nothing is
		// fetched by address.
		schedulewebview.loadDataWithBaseURL(null, getIntent().getStringExtra("HTMLCalendar"), "text/html", "utf-8", null);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		return CCNYTransitExitMenu.create(this, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return CCNYTransitExitMenu.choose(this);
	}

	/** Back opens the detail selection screen again, which finished itself before starting this one. */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// The previous screen is reached by its action string with the same route extras, so
			// it can reload the route it showed before.
			Intent i = new Intent("com.solsavel.CCNYTransitRouteDetailSelectionActivity");
			i.putExtra("RouteName", RouteName);
			i.putExtra("RouteTag", RouteTag);
			startActivity(i);
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
