package com.solsavel.ccnytransitservice;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;

/**
 * Shows the HTML timetable that the detail selection screen built.
 */
public class CCNYTransitScheduleWebViewActivity extends Activity {

	private String RouteName,RouteTag;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.schedulewebview_layout);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		RouteName = getIntent().getStringExtra("RouteName");
		RouteTag = getIntent().getStringExtra("RouteTag");
		WebView schedulewebview = (WebView) findViewById(R.id.ScheduleWebView);
		schedulewebview.loadDataWithBaseURL(null, getIntent().getStringExtra("HTMLCalendar"), "text/html", "utf-8", null);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
			MenuItem mnu_exit=menu.add(0,0,0,"Item_Exit");
			mnu_exit.setIcon(R.drawable.ic_menu_exit);
			mnu_exit.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}
		else {
			getMenuInflater().inflate(R.menu.ccnytransit_menu, menu);
		}
		return true;
	}

	/** Every menu item goes to the home screen and ends the process. */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent homeIntent = new Intent(Intent.ACTION_MAIN);
		homeIntent.addCategory(Intent.CATEGORY_HOME);
		homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(homeIntent);
		finish();
		System.exit(0);
		return true;
	}

	/** Back opens the detail selection screen again, which finished itself before starting this one. */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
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
