/*
 * Drives the real-time arrivals screens end to end against the local feed server, passing each
 * Activity to the next through Screens.next. The first test goes from the main screen through
 * routes, directions, the paged and searchable stop list and arrivals, then on to the reminder
 * screen and the route messages dialog. The second test skips the network: it fills the
 * predictions table itself and opens the arrivals screen by its intent action.
 */
package com.solsavel.ccnytransitservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TableLayout;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class RealTimeArrivalsTest {
	/**
	 * startFeed also turns the feed back on, so a test that left it off with feedDown(true) cannot
	 * affect the next one.
	 */
	@Before
	public void feed() throws Exception {
		Screens.startFeed();
	}

	/**
	 * The route and direction screens share this spinner id, and the stop, search result and
	 * arrivals screens share the table id below, so these two helpers serve all of them.
	 */
	private static Spinner spinner(Activity a) {
		return (Spinner) a.findViewById(R.id.Routespinner);
	}

	private static TableLayout rows(Activity a) {
		return (TableLayout) a.findViewById(R.id.stoplocdettablelayout);
	}

	@Test
	public void routesDirectionsStopsArrivalsAndMessages() throws Exception {
		Activity main = Robolectric.buildActivity(CCNYTransitMainActivity.class).setup().get();
		// With no feed answering, the button only shows a toast and must open no screen; once the
		// feed is back on, the same button opens the route list.
		Screens.feedDown(true);
		Screens.click(main, R.id.routesbutton);
		Screens.staysWithToast(main, "Route List could not be loaded");
		Screens.feedDown(false);
		Screens.click(main, R.id.routesbutton);
		Activity routes = Screens.next(main);
		assertEquals(CCNYTransitRealTimeRouteSelectionActivity.class, routes.getClass());
		assertEquals(2, spinner(routes).getCount());
		assertEquals("CC1 Convent - Amsterdam Loop", spinner(routes).getItemAtPosition(0));
		assertEquals("CC2 W 135 St Crosstown", spinner(routes).getItemAtPosition(1));

		Screens.click(routes, R.id.buttonnextroutedetails);
		Activity directions = Screens.next(routes);
		assertEquals(2, spinner(directions).getCount());
		assertEquals("Northbound to W 145 St via Convent Ave", spinner(directions).getItemAtPosition(0));
		// idleUntil(() -> true) skips its wait loop and drains the main looper once, so the new
		// selection is handled before the next button is pressed; the arrivals below show this
		// second direction.
		spinner(directions).setSelection(1);
		Screens.idleUntil(() -> true);
		Screens.click(directions, R.id.buttonnextroutedetails);

		Activity stops = Screens.next(directions);
		assertEquals(CCNYTransitLoadStopsActivity.class, stops.getClass());
		// The first page holds five stop rows; load more appends two to the same table, giving
		// seven, with W 135 St last.
		assertEquals(5, rows(stops).getChildCount());
		assertEquals("Amsterdam Ave & W 145 St", Screens.text(rows(stops).getChildAt(0), R.id.stopnametextView));
		Screens.click(stops, R.id.loadmorestopbutton);
		assertEquals(7, rows(stops).getChildCount());
		assertEquals("Amsterdam Ave & W 135 St", Screens.text(rows(stops).getChildAt(6), R.id.stopnametextView));

		((EditText) stops.findViewById(R.id.searchstoploceditText)).setText("136");
		Screens.click(stops, R.id.searchstopimageView);
		Activity found = Screens.next(stops);
		assertEquals(1, rows(found).getChildCount());
		rows(found).getChildAt(0).findViewById(R.id.getstoparrivals).performClick();
		Activity none = Screens.next(found);
		assertTrue(Screens.text(rows(none).getChildAt(0), R.id.stopnametextView).endsWith("No Predictions Available"));

		// Back on the earlier stop list, which is still alive, the first row (Amsterdam Ave & W
		// 145 St) opens arrivals for that stop.
		rows(stops).getChildAt(0).findViewById(R.id.getstoparrivals).performClick();
		Activity arrivals = Screens.next(stops);
		assertEquals(CCNYTransitArrivalsActivity.class, arrivals.getClass());
		assertEquals(1, rows(arrivals).getChildCount());
		String times = Screens.text(rows(arrivals).getChildAt(0), R.id.stopnametextView);
		assertTrue(times, times.startsWith("Direction : Southbound to W 135 St via Amsterdam Ave"));
		// Five lines follow the header, each HH:MM and vehicle 1103 or 1104, the last newline
		// optional; five is the feed's MAX_PREDICTIONS per direction.
		assertTrue(times, times.matches("(?s).*Departures :\n\n(\\d\\d:\\d\\d VehID :110[34]\n?){5}"));

		long before = System.currentTimeMillis();
		rows(arrivals).getChildAt(0).findViewById(R.id.setstopalert).performClick();
		Activity reminder = Screens.next(arrivals);
		assertEquals(CCNYTransitChooseReminderActivity.class, reminder.getClass());
		// This is the first stop of its direction, which the feed marks as a departure, so the
		// flag arrives as the string true.
		assertEquals("true", reminder.getIntent().getStringExtra("IsDeparture"));
		long departure = Long.parseLong(reminder.getIntent().getStringExtra("ReminderNextDeparture"));
		assertTrue(departure >= before - 60000 && departure < before + 24 * 3600000L);

		Screens.click(arrivals, R.id.stopmapbutton);
		// If no dialog is showing, the message is empty and the assertions below fail with it.
		String messages = ShadowAlertDialog.getLatestAlertDialog().isShowing() ? shadowMessage() : "";
		assertTrue(messages, messages.startsWith("0. Amsterdam Ave & W 136 St is a request-only stop"));
		assertTrue(messages, messages.contains("1. Convent Ave stops may move during \"campus events\" & street fairs."));
	}

	@Test
	public void rowsListTheirOwnTimesAndSetReminderSendsTheChosenRowsFlagAndVehicle() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		List<ContentValues> predictions = new ArrayList<ContentValues>();
		for (String[] p : new String[][] {{"East", "true", "4", "22"}, {"East", "false", "9", "22"}, {"West", "false", "7", "33"}}) {
			ContentValues cv = new ContentValues();
			cv.put("routetag", "cc2"); cv.put("stoptitle", "Convent Ave & W 135 St"); cv.put("direction", p[0]);
			cv.put("isdeparture", p[1]); cv.put("minutes", p[2]); cv.put("vehicle", p[3]);
			predictions.add(cv);
		}
		// The rows go straight into the predictions table, so the arrivals screen shows them
		// without the feed; East and West give two table rows.
		new CCNYTransitDbUtilities(app).replaceRows("predictions", null, null, predictions);
		Intent i = new Intent("com.solsavel.CCNYTransitArrivalsActivity");
		i.putExtra("RouteTag", "cc2");
		i.putExtra("ArrivalStopTitle", "Convent Ave & W 135 St");
		Activity arrivals = Screens.open(i);
		assertEquals(2, rows(arrivals).getChildCount());
		// East: a departure, then an arrival; the arrival is listed under its own header.
		String east = Screens.text(rows(arrivals).getChildAt(0), R.id.stopnametextView);
		assertTrue(east, east.matches("Direction : East +\nArrivals :\n\n\\d\\d:\\d\\d VehID :22"));
		rows(arrivals).getChildAt(0).findViewById(R.id.setstopalert).performClick();
		Intent reminder = Screens.next(arrivals).getIntent();
		// The flag and VehicleID are joined with |, so a single assertion reports both values.
		assertEquals("true|22", reminder.getStringExtra("IsDeparture") + "|" + reminder.getStringExtra("VehicleID"));
	}

	private static String shadowMessage() {
		return org.robolectric.Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}
}
