/*
 * Opens the app through its launcher intent and checks the main menu buttons and the repeating
 * reminder alarm that starting the app schedules.
 */
package com.solsavel.ccnytransitservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void launcherOpensMainScreenAndSchedulesTheReminderAlarm() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// The launch intent comes from the manifest's launcher entry, and Screens.open resolves it
		// to its Activity.
		CCNYTransitMainActivity main = (CCNYTransitMainActivity) Screens.open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
		int[] buttons = {R.id.routesbutton, R.id.savelocationbutton, R.id.managefavlocbutton, R.id.mainmapviewbutton,
				R.id.proximityalertbutton, R.id.routeschedulesbutton, R.id.vehicletrackingbutton};
		for (int id : buttons) {
			assertEquals(View.VISIBLE, main.findViewById(id).getVisibility());
		}
		assertEquals("Real Time Arrivals", Screens.text(main.getWindow().getDecorView(), R.id.routesbutton));
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		// Exactly one alarm is expected: it repeats every 30000 ms and fires a broadcast carrying
		// the reminder receiver's action.
		assertEquals(1, alarms.getScheduledAlarms().size());
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getScheduledAlarms().get(0);
		assertEquals(30000, alarm.interval);
		assertTrue(shadowOf(alarm.operation).isBroadcast());
		assertEquals("com.solsavel.CCNYTransitDReminderNotificationReceiver", shadowOf(alarm.operation).getSavedIntent().getAction());
	}
}
