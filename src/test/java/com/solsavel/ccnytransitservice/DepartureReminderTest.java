/*
 * Drives the reminder chooser screen through save, replace, delete and refusal, checking the
 * reminder table after each step. A second test inserts a due reminder and a future one, fires the
 * alarm broadcast, and runs the service it starts. It then checks that only the due reminder was
 * posted as a notification and removed.
 */
package com.solsavel.ccnytransitservice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.widget.RadioButton;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class DepartureReminderTest {
	private final Application app = RuntimeEnvironment.getApplication();

	/** Reminder rows: agency, route, direction, stop, alert ms, lead ms, id, vehicle, departure flag. */
	private List<String[]> rows() {
		// open() returns the same object, so the calls can be chained.
		CCNYTransitDbUtilities db = new CCNYTransitDbUtilities(app).open();
		List<String[]> out = new ArrayList<>();
		try (Cursor c = db.getDeparturesReminderData()) {
			while (c.moveToNext()) {
				String[] r = new String[9];
				for (int i = 0; i < 9; i++) r[i] = c.getString(i);
				out.add(r);
			}
		}
		db.close();
		return out;
	}

	/**
	 * Each call opens a new chooser for the same route, stop and vehicle. The departure is passed
	 * as milliseconds in a string.
	 */
	private Activity chooser(long departure) throws Exception {
		Intent i = new Intent("com.solsavel.CCNYTransitChooseReminderActivity")
				.putExtra("RouteTag", "ccny").putExtra("RouteName", "Shuttle").putExtra("RouteDirection", "Uptown")
				.putExtra("ArrivalStopTag", "s1").putExtra("ArrivalStopTitle", "Main Gate").putExtra("IsDeparture", "true")
				.putExtra("VehicleID", "1234").putExtra("ReminderNextDeparture", Long.toString(departure));
		return Screens.open(i);
	}

	private static boolean checked(Activity a, int id) {
		return ((RadioButton) a.findViewById(id)).isChecked();
	}

	@Test
	public void chooseReminderSavesReplacesDeletesAndRefusesPastReminders() throws Exception {
		// The departure is 20 minutes ahead, so leads of 10 and 15 minutes still fall in the
		// future.
		long departure = System.currentTimeMillis() + 20 * 60000;
		Activity a = chooser(departure);
		// With no reminder saved yet, "never" is selected by default.
		assertTrue(checked(a, R.id.radioButtonnever));
		Screens.click(a, R.id.radioButton10);
		Screens.click(a, R.id.remindersavebutton);
		assertEquals(1, rows().size());
		// The 10 minute choice stores a lead of 600000 ms and an alert at departure − 600000. The
		// id column is copied from the row itself, since its value is not known in advance.
		assertArrayEquals(new String[] {"ccny", "Shuttle", "Uptown", "Main Gate", Long.toString(departure - 600000), "600000",
				rows().get(0)[6], "1234", "true"}, rows().get(0));

		a = chooser(departure);
		// Reopening pre-selects the saved lead, and saving 15 minutes replaces the row rather than
		// adding one: 15 × 60000 = 900000.
		assertTrue(checked(a, R.id.radioButton10));
		Screens.click(a, R.id.radioButton15);
		Screens.click(a, R.id.remindersavebutton);
		assertEquals(1, rows().size());
		assertEquals(Long.toString(departure - 900000), rows().get(0)[4]);
		assertEquals("900000", rows().get(0)[5]);

		a = chooser(departure);
		assertTrue(checked(a, R.id.radioButton15));
		// Saving "never" removes the stored reminder.
		Screens.click(a, R.id.radioButtonnever);
		Screens.click(a, R.id.remindersavebutton);
		assertEquals(0, rows().size());

		// A departure 3 minutes ahead with a 5 minute lead would alert in the past, so a dialog
		// refuses it and no row is written.
		a = chooser(System.currentTimeMillis() + 3 * 60000);
		Screens.click(a, R.id.radioButton5);
		Screens.click(a, R.id.remindersavebutton);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Next Departure in less than 5 minutes.Cannot set reminder.", shadowOf(dialog).getMessage().toString());
		assertEquals(0, rows().size());
	}

	@Test
	public void alarmBroadcastStartsServiceThatPostsDueRemindersAndClearsThem() throws Exception {
		CCNYTransitDbUtilities db = new CCNYTransitDbUtilities(app);
		long now = System.currentTimeMillis();
		// One reminder became due 1 second ago and the other is due in 10 minutes.
		db.insertDeparturesReminderRow("ccny", "Shuttle", "Uptown", "Main Gate", now - 1000, 600000, "1234", "true");
		db.insertDeparturesReminderRow("ccny", "Shuttle", "Downtown", "Library", now + 600000, 900000, "5678", "true");
		// The id of the due reminder is taken from the first row, because the notification id is
		// built from it.
		int dueId = Integer.parseInt(rows().get(0)[6]);

		app.sendBroadcast(new Intent("com.solsavel.CCNYTransitDReminderNotificationReceiver"));
		// Idling the main looper delivers the broadcast, so the receiver can request the service.
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(CCNYTransitDReminderNotificationService.class.getName(), started.getComponent().getClassName());

		// Robolectric only records the start request, so the service is built and started by hand
		// with that intent.
		CCNYTransitDReminderNotificationService service =
				Robolectric.buildService(CCNYTransitDReminderNotificationService.class, started).create().startCommand(0, 1).get();
		// Waits for the service to stop itself, which means its work is done.
		Screens.idleUntil(() -> shadowOf(service).isStoppedBySelf());

		List<String[]> left = rows();
		assertEquals(1, left.size());
		assertEquals("Library", left.get(0)[3]);
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(1, shadowOf(nm).getAllNotifications().size());
		// The notification id is 28000 plus the reminder id. The text's "10 minutes" comes from
		// the 600000 ms lead.
		Notification n = shadowOf(nm).getNotification(28000 + dueId);
		assertEquals("City College NYC Ride", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Next Departure in 10 minutes. Agency : ccny, Route : Shuttle, Direction : Uptown, Vehicle ID : 1234, From Stop : Main Gate",
				n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
	}
}
