/*
 * Covers proximity alerts end to end. One test picks a stop from the feed's stop list, saves an
 * alert with a radius, and checks both the stored row and the registration recorded by a custom
 * location manager shadow. The other test fires the alert broadcast by hand, checks that entering
 * posts a notification, deletes that alert's row and unregisters it, and checks that leaving
 * changes nothing.
 */
package com.solsavel.ccnytransitservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TableLayout;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ProximityAlertTest.RecordingLocationManager.class)
public class ProximityAlertTest {
	private static final String ACTION = "com.solsavel.CCNYTransitProximityIntentReceiver";
	// The second stop listed: the second stop of the feed's first route (stubs/feed/ccnytransit-feed-data.txt).
	private static final String STOP = "Convent Ave & W 137 St";
	/**
	 * The coordinates the feed gives for STOP, which the saved row and the registration must
	 * match.
	 */
	private static final double LAT = 40.8177, LON = -73.9489;

	/** Robolectric's ShadowLocationManager ignores proximity alerts (the real calls do nothing); this records them. */
	@Implements(LocationManager.class)
	public static class RecordingLocationManager extends ShadowLocationManager {
		static final List<Object[]> added = new ArrayList<>();
		static final List<PendingIntent> removed = new ArrayList<>();

		@Implementation
		protected void addProximityAlert(double latitude, double longitude, float radius, long expiration, PendingIntent intent) {
			// Latitude, longitude, radius and the PendingIntent are kept; the expiration is not
			// recorded.
			added.add(new Object[] {latitude, longitude, radius, intent});
		}

		@Implementation
		protected void removeProximityAlert(PendingIntent intent) { removed.add(intent); }
	}

	private final Context ctx = RuntimeEnvironment.getApplication();

	@Before
	public void clearRecords() {
		RecordingLocationManager.added.clear();
		RecordingLocationManager.removed.clear();
	}

	@Test
	public void alertButtonOnAStopStoresAndRegistersTheAlertOnlyWithARadius() throws Exception {
		Screens.startFeed();
		CCNYTransitMainActivity main = Robolectric.buildActivity(CCNYTransitMainActivity.class).setup().get();
		Screens.click(main, R.id.proximityalertbutton);
		CCNYTransitSelectAlertLocationActivity select = Screens.next(main);
		TableLayout table = select.findViewById(R.id.stoplocdettablelayout);
		// The stops load in the background, so the test waits until the table has five rows.
		Screens.idleUntil(() -> table.getChildCount() == 5);
		View row = table.getChildAt(1);
		assertEquals(STOP, Screens.text(row, R.id.stopnametextView));

		row.findViewById(R.id.setstopalert).performClick();
		AlertDialog form = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Stop : " + STOP, Screens.text(form.getWindow().getDecorView(), R.id.PatextView));
		// Saving without a radius shows a toast and neither stores nor registers an alert.
		form.findViewById(R.id.pasavebutton).performClick();
		assertEquals("Please enter a radius in metres", ShadowToast.getTextOfLatestToast());
		assertEquals("", alerts());
		assertTrue(RecordingLocationManager.added.isEmpty());

		((EditText) form.findViewById(R.id.paradiusedittext)).setText("150");
		form.findViewById(R.id.pasavebutton).performClick();
		assertFalse(form.isShowing());
		// The first alert gets pid 1, and its radius reads back as the double 150.0.
		assertEquals("1|" + STOP + "|" + LAT + "|" + LON + "|150.0\n", alerts());
		assertEquals(1, RecordingLocationManager.added.size());
		Object[] alert = RecordingLocationManager.added.get(0);
		// The registration gets the same coordinates, with the radius as the float 150.
		assertEquals(Arrays.asList(LAT, LON, 150f), Arrays.asList(alert).subList(0, 3));
		PendingIntent pi = (PendingIntent) alert[3];
		assertTrue(shadowOf(pi).isBroadcast());
		Intent fired = shadowOf(pi).getSavedIntent(); // the receiver deletes the row named by proximityid
		// The fired intent carries the receiver action, the stop name and pid 1.
		assertEquals(ACTION + "|" + STOP + "|1", fired.getAction() + "|" + fired.getStringExtra("StopName") + "|" + fired.getIntExtra("proximityid", 0));
	}

	@Test
	public void enteringNotifiesDeletesThatAlertAndUnregistersItLeavingNotifiesNothing() throws Exception {
		CCNYTransitDbUtilities db = new CCNYTransitDbUtilities(ctx);
		int other = (int) db.insertProximityAlert("Broadway & W 135 St", 40.8187, -73.9531, 80f);
		// The other alert is inserted first, so it must be the one left after STOP's alert fires.
		int pid = (int) db.insertProximityAlert(STOP, LAT, LON, 150f);
		NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);

		// Entering is signalled by the platform's KEY_PROXIMITY_ENTERING extra set to true.
		ctx.sendBroadcast(alertIntent(pid, STOP, true));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, shadowOf(nm).getAllNotifications().size());
		// The notification id is 66000 plus the alert's pid.
		Notification n = shadowOf(nm).getNotification(66000 + pid);
		// The text is read from the big text, falling back to the plain text.
		CharSequence text = n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT, n.extras.getCharSequence(Notification.EXTRA_TEXT));
		assertEquals("Proximity Alert. You are near Stop : " + STOP, String.valueOf(text));
		String otherRow = other + "|Broadway & W 135 St|40.8187|-73.9531|80.0\n";
		assertEquals(otherRow, alerts());
		// removeProximityAlert finds the registration by PendingIntent equality: package, action, request code.
		assertEquals(PendingIntent.getBroadcast(ctx, 0, new Intent(ACTION), 0), RecordingLocationManager.removed.get(0));

		// A leaving event for the other alert posts no notification and leaves its row in place.
		ctx.sendBroadcast(alertIntent(other, "Broadway & W 135 St", false));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, shadowOf(nm).getAllNotifications().size());
		assertEquals(otherRow, alerts());
	}

	private static Intent alertIntent(int pid, String stop, boolean entering) {
		return new Intent(ACTION).putExtra(LocationManager.KEY_PROXIMITY_ENTERING, entering)
				.putExtra("StopName", stop).putExtra("proximityid", pid);
	}

	/** The proximityalerts rows, one "pid|stopname|lat|lon|radius" line each. */
	private String alerts() {
		StringBuilder sb = new StringBuilder();
		// The database file is opened read-only and queried directly, so the rows are checked
		// without the app's own query methods.
		try (SQLiteDatabase db = SQLiteDatabase.openDatabase(ctx.getDatabasePath("ccnytransit.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
				Cursor c = db.rawQuery("SELECT pid, stopname, lat, lon, radius FROM proximityalerts ORDER BY pid", null)) {
			while (c.moveToNext()) {
				sb.append(c.getInt(0)).append('|').append(c.getString(1)).append('|').append(c.getDouble(2)).append('|')
						.append(c.getDouble(3)).append('|').append(c.getDouble(4)).append('\n');
			}
		}
		return sb.toString();
	}
}
