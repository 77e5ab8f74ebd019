/*
 * Checks the route schedule and vehicle tracking paths against the local feed server. The schedule
 * test walks from the main screen to the route detail choices and on to the HTML handed to the
 * timetable WebView. The tracking tests check the map markers, that the location listener follows
 * pause and resume, and that the app refuses a second vehicle poll within 10 seconds, judged by
 * the loggedtime stored in its vehicles table.
 */
package com.solsavel.ccnytransitservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.LocationManager;
import android.webkit.WebView;
import android.widget.Spinner;

import com.mapquest.android.maps.DefaultItemizedOverlay;
import com.mapquest.android.maps.MapView;

import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ScheduleAndVehicleTest {
	@Before
	public void feed() throws Exception {
		Screens.startFeed();
	}

	/**
	 * Builds and resumes the main screen, taps one of its buttons and returns the screen that tap
	 * starts.
	 */
	private static Activity mainThen(int button) throws Exception {
		Activity main = Robolectric.buildActivity(CCNYTransitMainActivity.class).setup().get();
		Screens.click(main, button);
		return Screens.next(main);
	}

	private static String[] items(Activity a, int id) {
		Spinner s = (Spinner) a.findViewById(id);
		String[] items = new String[s.getCount()];
		for (int i = 0; i < items.length; i++) {
			items[i] = (String) s.getItemAtPosition(i);
		}
		// Joining with | and splitting again turns an entry that holds | into several; an empty
		// spinner gives one empty string, since join returns "" and split keeps it.
		return String.join("|", items).split("\\|");
	}

	@Test
	public void routeScheduleChoicesAndTimetablePage() throws Exception {
		Activity routes = mainThen(R.id.routeschedulesbutton);
		assertEquals(CCNYTransitRouteSelectionActivity.class, routes.getClass());
		Screens.click(routes, R.id.buttonnextroutedetails);
		Activity detail = Screens.next(routes);
		// No spinner choice is made, so the first route is shown and the calendar page uses the
		// first direction, service class and schedule class.
		assertEquals("Route Name : CC1 Convent - Amsterdam Loop", Screens.text(detail.getWindow().getDecorView(), R.id.RouteNametextView));
		assertEquals("Northbound to W 145 St via Convent Ave|Southbound to W 135 St via Amsterdam Ave", String.join("|", items(detail, R.id.Routedirectionspinner)));
		assertEquals("wkd|wkend", String.join("|", items(detail, R.id.Routeserviceclassspinner)));
		assertEquals("2026", String.join("|", items(detail, R.id.Routescheduleclassspinner)));

		Screens.feedDown(true);
		Screens.click(detail, R.id.buttonroutedetailscalendar);
		Screens.staysWithToast(detail, "Schedule Calendar could not be loaded");
		Screens.feedDown(false);
		Screens.click(detail, R.id.buttonroutedetailscalendar);
		Activity page = Screens.next(detail);
		assertEquals(CCNYTransitScheduleWebViewActivity.class, page.getClass());
		// The page is loaded with loadDataWithBaseURL, so the HTML is read back from the WebView
		// shadow; ampersands in stop titles come out as &amp;.
		String html = shadowOf((WebView) page.findViewById(R.id.ScheduleWebView)).getLastLoadDataWithBaseURL().data;
		assertTrue(html.contains("Direction : Northbound to W 145 St via Convent Ave<br>Service Class : wkd<br>Schedule Class : 2026"));
		assertTrue(html.contains("<tr><th>Convent Ave &amp; W 135 St</th><th>Convent Ave &amp; W 137 St</th>"));
		// Cells are the feed's times since midnight of the service day, as HH:MM:SS.
		assertTrue(html.contains("<tr><td>00:05:00</td><td>00:07:00</td><td>00:09:00</td>"));
	}

	@Test
	public void vehicleMapListensForTheUsersLocationOnlyWhileShown() {
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		ActivityController<CCNYTransitVehicleTrackMapActivity> map =
				Robolectric.buildActivity(CCNYTransitVehicleTrackMapActivity.class, new Intent().putExtra("RouteTag", "cc1")).setup();
		// The listener is registered while the screen is resumed and removed on pause, so the
		// count goes one, none, then one again.
		assertEquals(1, shadowOf(lm).getLocationUpdateListeners().size());
		map.pause();
		assertEquals(0, shadowOf(lm).getLocationUpdateListeners().size());
		map.resume();
		assertEquals(1, shadowOf(lm).getLocationUpdateListeners().size());
	}

	@Test
	public void vehicleMapAndTenSecondPollingRule() throws Exception {
		Activity track = mainThen(R.id.vehicletrackingbutton);
		Screens.click(track, R.id.buttonnextroutedetails);
		Activity map = Screens.next(track);
		assertEquals(CCNYTransitVehicleTrackMapActivity.class, map.getClass());
		MapView mapView = (MapView) map.findViewById(R.id.map);
		DefaultItemizedOverlay markers = (DefaultItemizedOverlay) mapView.getOverlays().get(0);
		// There is one marker per cc1 vehicle in the feed's answer; the first is titled with its
		// id and route.
		assertEquals(4, markers.size());
		assertEquals("ID:1101|Route:cc1", markers.getItem(0).getTitle());
		assertEquals(40.8183, mapView.getMapCenter().getLatitude(), 1e-4);

		// The report time is the logged time less secsSinceReport (900 s for vehicle 1104).
		SQLiteDatabase db = SQLiteDatabase.openDatabase(RuntimeEnvironment.getApplication().getDatabasePath("ccnytransit.db").getPath(), null, 0);
		Cursor c = db.rawQuery("SELECT loggedtime FROM vehicles WHERE id = '1104'", null);
		c.moveToFirst();
		Calendar report = Calendar.getInstance();
		// The snippet's hour and minute are unpadded: a report time of 10:05 must start it as 10:5
		// followed by a space.
		report.setTimeInMillis(c.getLong(0) - 900000);
		c.close();
		assertTrue(markers.getItem(3).getSnippet().startsWith(report.get(Calendar.HOUR_OF_DAY) + ":" + report.get(Calendar.MINUTE) + " "));

		// Polled again at once: refused, no map. 15 s after the last poll: fetched again.
		Screens.click(track, R.id.buttonnextroutedetails);
		Screens.idleUntil(() -> "Vehicle GPS Data can be polled no less than every 10 seconds."
				.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
		assertNull(shadowOf(track).getNextStartedActivity());
		// Shifting every stored loggedtime back by 15000 ms makes the last poll look 15 s old,
		// which is enough for the app to allow the next poll.
		db.execSQL("UPDATE vehicles SET loggedtime = loggedtime - 15000");
		db.close();
		Screens.click(track, R.id.buttonnextroutedetails);
		assertEquals(CCNYTransitVehicleTrackMapActivity.class, Screens.next(track).getClass());
	}
}
