package com.solsavel.ccnytransitservice;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;

import com.mapquest.android.maps.AnnotationView;
import com.mapquest.android.maps.DefaultItemizedOverlay;
import com.mapquest.android.maps.GeoPoint;
import com.mapquest.android.maps.MapActivity;
import com.mapquest.android.maps.MapView;
import com.mapquest.android.maps.MyLocationOverlay;
import com.mapquest.android.maps.Overlay;
import com.mapquest.android.maps.OverlayItem;

/**
 * Map of all saved favorite locations, with the user's location added after the first GPS fix.
 */
public class CCNYTransitDisplayMapActivity extends MapActivity
{
	AnnotationView annotation;
	private MyLocationOverlay myLocationOverlay;
	protected MapView map;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.map_layout);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		setupMapView();
		setupMyLocation();
		addFavoritesOverlay();
	}

	private void setupMapView()
	{
		map = (MapView) findViewById(R.id.map);
		map.setBuiltInZoomControls(true);
		map.getController().setZoom(10);

		annotation = new AnnotationView(map);
	}

	private void setupMyLocation()
	{
		myLocationOverlay = new MyLocationOverlay(this, map);
		myLocationOverlay.enableMyLocation();
		// The location overlay is added only after the first fix.
		myLocationOverlay.runOnFirstFix(new Runnable()
		{
			public void run() {
				myLocationOverlay.getMyLocation();
				map.getController().setZoom(10);
				map.getOverlays().add(myLocationOverlay);
			}
		});
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
	}

	@Override
	public boolean isRouteDisplayed() {
		//lets the map overlays know whether a route is currently being displayed
		return false;
	}

	private void addFavoritesOverlay()
	{
		Drawable icon = this.getResources().getDrawable(R.drawable.ic_marker);
		final DefaultItemizedOverlay favOverlay = new DefaultItemizedOverlay(icon);

		CCNYTransitDbUtilities dbnew = new CCNYTransitDbUtilities(CCNYTransitDisplayMapActivity.this);
		try
		{
			dbnew.open();
			Cursor curfavlocations = dbnew.getFavoriteLocations(0, null);
			curfavlocations.moveToFirst();
			for (int l = 0; l < curfavlocations.getCount(); l++)
			{
				String kname = curfavlocations.getString(0);
				float klatitude = curfavlocations.getFloat(1);
				float klongitude = curfavlocations.getFloat(2);

				OverlayItem poi = new OverlayItem(new GeoPoint(klatitude, klongitude), kname, "Lat : " + klatitude + ", Lon : " + klongitude);
				favOverlay.addItem(poi);

				// The map centers on the first location returned.
				if (l == 0)
				{
					map.getController().setCenter(new GeoPoint(klatitude, klongitude));
				}
				curfavlocations.moveToNext();
			}
			curfavlocations.close();
			dbnew.close();
		}
		catch (Exception e)
		{
			dbnew.close();
			e.printStackTrace();
		}

		favOverlay.setTapListener(new Overlay.OverlayTapListener()
		{
			public void onTap(GeoPoint pt, MapView mapView)
			{
				//check to see what was tapped
				int lastTouchedIndex = favOverlay.getLastFocusedIndex();
				if (lastTouchedIndex > -1) {
					OverlayItem tapped = favOverlay.getItem(lastTouchedIndex);
					annotation.showAnnotationView(tapped);
				}
			}
		});

		map.getOverlays().add(favOverlay);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		finish();
	}

	@Override
	public void onStop()
	{
		super.onStop();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
	}

	//Creating Menubar
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
			CreateMenu(menu);
		}
		else {
			getMenuInflater().inflate(R.menu.ccnytransit_menu, menu);
		}
		return true;
	}

	private void CreateMenu(Menu menu)
	{
		MenuItem mnu_exit = menu.add(0, 0, 0, "Item_Exit");
		mnu_exit.setIcon(R.drawable.ic_menu_exit);
		mnu_exit.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		return MenuChoice(item);
	}

	/**
	 * Every menu item goes to the home screen and then ends the process.
	 */
	private boolean MenuChoice(MenuItem item)
	{
		Intent homeIntent = new Intent(Intent.ACTION_MAIN);
		homeIntent.addCategory(Intent.CATEGORY_HOME);
		homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(homeIntent);
		finish();
		System.exit(0);
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// The main screen stays underneath, so finishing returns to it.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
