/*
 * Handles the proximity broadcast for a bus stop. When the device enters the region, it posts a
 * notification naming the stop and deletes the stored alert from the database. On entering or
 * leaving, it then unregisters the matching proximity alert from LocationManager. The stop name
 * and alert id arrive in the "StopName" and "proximityid" extras, and the same values are put back
 * into the intent used to look up the PendingIntent to remove.
 */
package com.solsavel.ccnytransitservice;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

public class CCNYTransitProximityIntentReceiver extends BroadcastReceiver{
	
	private LocationManager lm;
	private Notification upcomingreminderNotification;
	private NotificationManager notificationManager;
	/**
	 * Offset of 66000 above the alert id, so alert 5 posts as notification 66005, and a later post
	 * with the same id replaces that notification instead of adding another.
	 */
	private int NOTIFICATION_ID;
	private String stopname;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String key 			= LocationManager.KEY_PROXIMITY_ENTERING;		
		// Defaults to false, so an intent without this extra is treated as leaving: no
		// notification and no database delete, only the unregister step below.
		boolean entering 	= intent.getBooleanExtra(key, false);
		stopname 			= intent.getStringExtra("StopName");
		// An intent without the extra yields 60000, which gives notification id 126000; that same
		// value is passed to the delete and the unregister.
		int notifid 		= intent.getIntExtra("proximityid", 60000);	
		NOTIFICATION_ID     =  66000 + notifid;
		CCNYTransitDbUtilities dbnew = new CCNYTransitDbUtilities(context);
		
		if (entering) {
			
			String title = "City College NYC Ride";
			String shorttext = "Proximity Alert. You are near Stop : "+stopname;
			
			notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
			// Branches by platform level: below 11 uses the support builder with an empty content
			// intent; 14 and 15 use the support builder with no content intent; 16 and up use the
			// framework builder with a big-text style; the remaining levels 11 to 13 use the
			// framework builder and set the icon field directly. Each branch then applies the same
			// sound, vibrate, light and auto-cancel settings.
			if( Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ){
				NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);
				upcomingreminderNotification = mBuilder
				   .setContentTitle(title)
				   .setContentText(shorttext)
				   .setSmallIcon(R.drawable.ic_bus)
				   .setContentIntent(PendingIntent.getActivity(context, 0, new Intent(), 0))
				   .build();
				  
				// Bits are OR-ed onto what build() returned, so any defaults and flags the builder
				// already set are kept.
				upcomingreminderNotification.defaults |= Notification.DEFAULT_SOUND;
				upcomingreminderNotification.flags |= Notification.FLAG_AUTO_CANCEL;
				upcomingreminderNotification.flags |= Notification.FLAG_SHOW_LIGHTS;
			    upcomingreminderNotification.defaults |= Notification.DEFAULT_VIBRATE;
			    upcomingreminderNotification.defaults |= Notification.DEFAULT_LIGHTS;
				upcomingreminderNotification.ledARGB = context.getResources().getColor(R.color.white);
				upcomingreminderNotification.ledOnMS = 1500;
				upcomingreminderNotification.ledOffMS = 1500;
				// Deletion happens only here on entry, after the notification has been posted.
				notificationManager.notify(NOTIFICATION_ID, upcomingreminderNotification);
				dbnew.deleteProximityAlert(notifid);
		       }
			else if ((Build.VERSION.SDK_INT == Build.VERSION_CODES.ICE_CREAM_SANDWICH)||(Build.VERSION.SDK_INT == Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)){
					NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);
					upcomingreminderNotification = mBuilder
					   .setContentTitle(title)
					   .setContentText(shorttext)
					   .setSmallIcon(R.drawable.ic_bus)
					   .build();
					  
					upcomingreminderNotification.defaults |= Notification.DEFAULT_SOUND;
					upcomingreminderNotification.flags |= Notification.FLAG_AUTO_CANCEL;
					upcomingreminderNotification.flags |= Notification.FLAG_SHOW_LIGHTS;
				    upcomingreminderNotification.defaults |= Notification.DEFAULT_VIBRATE;
				    upcomingreminderNotification.defaults |= Notification.DEFAULT_LIGHTS;
					upcomingreminderNotification.ledARGB = context.getResources().getColor(R.color.white);
					upcomingreminderNotification.ledOnMS = 1500;
					upcomingreminderNotification.ledOffMS = 1500;
					notificationManager.notify(NOTIFICATION_ID, upcomingreminderNotification);
					dbnew.deleteProximityAlert(notifid);
			       }
			else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
				upcomingreminderNotification = new  Notification.Builder(context)
				  					.setContentTitle(title)
				  					.setSmallIcon(R.drawable.ic_bus)
				  					.setStyle(new Notification.BigTextStyle().bigText(shorttext))
				  					.build();
				upcomingreminderNotification.defaults |= Notification.DEFAULT_SOUND;
				upcomingreminderNotification.flags |= Notification.FLAG_AUTO_CANCEL;
				upcomingreminderNotification.flags |= Notification.FLAG_SHOW_LIGHTS;
			    upcomingreminderNotification.defaults |= Notification.DEFAULT_VIBRATE;
			    upcomingreminderNotification.defaults |= Notification.DEFAULT_LIGHTS;
				upcomingreminderNotification.ledARGB = context.getResources().getColor(R.color.white);
				upcomingreminderNotification.ledOnMS = 1500;
				upcomingreminderNotification.ledOffMS = 1500;
				notificationManager.notify(NOTIFICATION_ID, upcomingreminderNotification);
				dbnew.deleteProximityAlert(notifid);
		        }
			else{
				upcomingreminderNotification = new Notification.Builder(context).setContentTitle(title).setContentText(shorttext).build();
				upcomingreminderNotification.icon = R.drawable.ic_bus;
				upcomingreminderNotification.defaults |= Notification.DEFAULT_SOUND;
				upcomingreminderNotification.flags |= Notification.FLAG_AUTO_CANCEL;
				upcomingreminderNotification.flags |= Notification.FLAG_SHOW_LIGHTS;
			    upcomingreminderNotification.defaults |= Notification.DEFAULT_VIBRATE;
			    upcomingreminderNotification.defaults |= Notification.DEFAULT_LIGHTS;
				upcomingreminderNotification.ledARGB = context.getResources().getColor(R.color.white);
				upcomingreminderNotification.ledOnMS = 1500;//each light flash time
				upcomingreminderNotification.ledOffMS = 1500;//delay between each light flash
				notificationManager.notify(NOTIFICATION_ID, upcomingreminderNotification);
			    dbnew.deleteProximityAlert(notifid);
			    }	    
		}
		
		// Runs for entering and leaving alike. PendingIntent matching ignores extras, so the alert
		// found is the one whose broadcast uses this action with request code 0; the extras set
		// here do not affect which alert matches.
		try{
			  lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		      Intent i = new Intent("com.solsavel.CCNYTransitProximityIntentReceiver");
		      i.putExtra("StopName", stopname);
		      i.putExtra("proximityid",notifid);
		      PendingIntent proximityIntent = PendingIntent.getBroadcast(context, 0, i, 0);
		      lm.removeProximityAlert(proximityIntent);
		      }
		      catch(Exception e){
		    	  // A failed lookup or removal is only printed, and the receiver returns normally.
		    	  e.printStackTrace();
		       }
		}
}
