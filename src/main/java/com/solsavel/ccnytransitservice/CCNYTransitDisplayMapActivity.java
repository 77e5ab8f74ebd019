/*
 * Fills the inherited map with one marker per stored favorite location and centers the map on the
 * first. The whole favorites table is read once, when the overlay is added. Tapping a marker shows
 * the inherited annotation view for that marker.
 */
package com.solsavel.ccnytransitservice;

import android.database.Cursor;
import android.graphics.drawable.Drawable;

import com.mapquest.android.maps.DefaultItemizedOverlay;
import com.mapquest.android.maps.GeoPoint;
import com.mapquest.android.maps.MapView;
import com.mapquest.android.maps.Overlay;
import com.mapquest.android.maps.OverlayItem;

/**
 * Map of the stored favorite locations, a marker each titled with its name, with the user's
 * location added after the first GPS fix as on the vehicle map. Back closes it, as there.
 */
public class CCNYTransitDisplayMapActivity extends CCNYTransitVehicleTrackMapActivity {

	@Override
	protected void addPoiOverlay() {
		Drawable icon = getResources().getDrawable(R.drawable.ic_marker);
		final DefaultItemizedOverlay favOverlay = new DefaultItemizedOverlay(icon);
		CCNYTransitDbUtilities dbnew = new CCNYTransitDbUtilities(this);
		dbnew.open();
		// pid 0 and null text select every location, because pids start at 1.
		Cursor curfavlocations = dbnew.getFavoriteLocations(0, null);
		for (curfavlocations.moveToFirst(); !curfavlocations.isAfterLast(); curfavlocations.moveToNext()) {
			// Columns 1 and 2 are lat and lon; column 0 is the name, used as the marker title.
			float klatitude = curfavlocations.getFloat(1);
			float klongitude = curfavlocations.getFloat(2);
			favOverlay.addItem(new OverlayItem(new GeoPoint(klatitude, klongitude), curfavlocations.getString(0), "Lat : " + klatitude + ", Lon : " + klongitude));
			// The map centers on the first location.
			if (curfavlocations.isFirst()) {
				map.getController().setCenter(new GeoPoint(klatitude, klongitude));
			}
		}
		// The overlay already holds its items, so the cursor and the database can close before the
		// map draws.
		curfavlocations.close();
		dbnew.close();
		favOverlay.setTapListener(new Overlay.OverlayTapListener() {
			public void onTap(GeoPoint pt, MapView mapView) {
				int lastTouchedIndex = favOverlay.getLastFocusedIndex();
				// A negative index means no marker has focus, so nothing is shown.
				if (lastTouchedIndex > -1) {
					annotation.showAnnotationView(favOverlay.getItem(lastTouchedIndex));
				}
			}
		});
		map.getOverlays().add(favOverlay);
	}
}
