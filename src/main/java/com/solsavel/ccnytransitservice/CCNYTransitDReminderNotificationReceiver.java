/*
 * Starts the departure reminder service each time its alarm broadcast arrives. The receiver keeps
 * no state and passes nothing from the received intent to the service.
 */
package com.solsavel.ccnytransitservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the main screen's repeating reminder alarm and starts the service that posts the due
 * departure reminders.
 */
public class CCNYTransitDReminderNotificationReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		context.startService(new Intent(context, CCNYTransitDReminderNotificationService.class));
	}
}
