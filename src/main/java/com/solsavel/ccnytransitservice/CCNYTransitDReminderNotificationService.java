/*
 * Posts status-bar notifications for stored departure or arrival reminders whose alert time has
 * come. Each start command runs PrepareEventNotification on a background thread, which calls
 * scanEventNotifFlag and then stops the service. START_STICKY asks the system to restart the
 * service if it is killed. scanEventNotifFlag holds a partial wake lock while it copies every
 * reminder row into string arrays, closes the cursor and posts one notification per due row. It
 * then passes the current time to deleteBackloggedReminders before closing the database and
 * releasing the lock.
 */
package com.solsavel.ccnytransitservice;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

@SuppressLint("NewApi") public class CCNYTransitDReminderNotificationService extends Service {
	@Override
	public IBinder onBind(Intent intent) {		
		// Binding is not supported; the service is driven only by start commands.
		return null;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Each start needs a fresh task because an AsyncTask instance can be executed only once.
		PrepareEventNotification pen =  new PrepareEventNotification(this);
		pen.execute();
		return START_STICKY;
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * Runs the scan off the main thread. Its result is always 'Success' because failures are
	 * swallowed.
	 */
	private class PrepareEventNotification extends AsyncTask<Void, Object, String> {		
		private CCNYTransitDReminderNotificationService serviceref;
		private String task = "Success";
		public PrepareEventNotification(CCNYTransitDReminderNotificationService serviceref) {
			this.serviceref = serviceref;
		}
		@Override
		protected String doInBackground(Void... params) {
			try{
			// Both Exception and any other Throwable are caught, so doInBackground always returns
			// and onPostExecute always runs to stop the service.
			try {
				serviceref.scanEventNotifFlag();
			} catch (Exception e) {
				e.printStackTrace();
				}
			} catch (Throwable e) {
			}
			return task;
		}
		@Override
		protected void onProgressUpdate(Object... toast) {
		}
		@Override
		protected void onPostExecute(String result) {
			// Stopping after each scan means the service lives only while a scan is in progress.
			CCNYTransitDReminderNotificationService.this.stopSelf();
		}
	}	
	
	@SuppressWarnings("deprecation")
	@SuppressLint({ "NewApi", "Wakelock", "SimpleDateFormat" })
	public void scanEventNotifFlag() {
		ArrayList<String[]> remindereventsdetails = new ArrayList<String[]>();
		Calendar cal = Calendar.getInstance(TimeZone.getDefault());			
		long currentdateinmillis = cal.getTimeInMillis();
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
	    // A partial wake lock keeps the CPU running so the scan finishes even with the screen off.
	    // It is released at the end of this method.
	    PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "My Tag");
	    if(!wl.isHeld()) {
	    	wl.acquire();
	    }
	    CCNYTransitDbUtilities dbnew = new CCNYTransitDbUtilities(this);
		try{
			dbnew.open();
			// Rows are copied out as nine strings: agency, route, direction, stop, alert time,
			// offset, row id, vehicle ID and departure flag. This lets the cursor and database
			// close before any notification is built.
			Cursor cureventnotif = dbnew.getDeparturesReminderData();
			cureventnotif.moveToFirst();
			for(int i=0;i<cureventnotif.getCount();i++)
			{
				String[] stemp = new String[9];
				stemp[0] = cureventnotif.getString(0);
				stemp[1] = cureventnotif.getString(1);
				stemp[2] = cureventnotif.getString(2);
				stemp[3] = cureventnotif.getString(3);
				stemp[4] = Long.toString(cureventnotif.getLong(4));
				stemp[5] = Long.toString(cureventnotif.getLong(5));
				stemp[6] = Integer.toString(cureventnotif.getInt(6));
				stemp[7] = cureventnotif.getString(7);
				stemp[8] = cureventnotif.getString(8);
				remindereventsdetails.add(stemp);
				cureventnotif.moveToNext();
			}
			cureventnotif.close();
			dbnew.close();
		}catch(Exception e)
		{
			e.printStackTrace();
		}
		try{
		for(int i=0;i<remindereventsdetails.size();i++)
		{
			String[] stempgot = remindereventsdetails.get(i);
			String sagencyname = stempgot[0];
			String sroutename = stempgot[1];
			String sdirectionname = stempgot[2];
			String sstopname = stempgot[3];
			long salerttime = Long.parseLong(stempgot[4]);
			long sremindertime = Long.parseLong(stempgot[5]);
			int sid = Integer.parseInt(stempgot[6]);
			String svehicleid = stempgot[7];
			String sisdeparture= stempgot[8];
			// Offsetting the row id gives each reminder its own notification id, so posting again
			// for the same row replaces its notification. Example: row 7 posts as 28007.
			int notificationid = 28000 + sid;
			String contenttext="";
			// Rows whose alert time is still ahead are skipped in this pass.
			if(currentdateinmillis >= salerttime)
			{
				// The stored offset is in milliseconds: 600000 / 1000 / 60 = 10 minutes.
				long reminderconverted = (sremindertime/1000)/60; 
				// A null or empty direction drops the Direction part. The departure flag is
				// compared case-insensitively with 'true', and anything else gets the arrival
				// wording with 'To Stop'.
				if(sdirectionname!=null && !sdirectionname.equalsIgnoreCase(""))
				{
					if(sisdeparture.equalsIgnoreCase("true"))
					{
						contenttext = "Next Departure in "+reminderconverted+" minutes."+" Agency : "+sagencyname+", Route : "+sroutename+", Direction : "+sdirectionname+", Vehicle ID : "+svehicleid+", From Stop : "+sstopname;
					}
					else
					{
						contenttext = "Next Arrival in "+reminderconverted+" minutes."+" Agency : "+sagencyname+", Route : "+sroutename+", Direction : "+sdirectionname+", Vehicle ID : "+svehicleid+", To Stop : "+sstopname;
					}
				}
				else 
				{
					if(sisdeparture.equalsIgnoreCase("true"))
					{
						contenttext = "Next Departure in "+reminderconverted+" minutes."+" Agency : "+sagencyname+", Route : "+sroutename+", Vehicle ID : "+svehicleid+", From Stop : "+sstopname;
					}
					else
					{
						contenttext = "Next Arrival in "+reminderconverted+" minutes."+" Agency : "+sagencyname+", Route : "+sroutename+", Vehicle ID : "+svehicleid+", To Stop : "+sstopname;
					}
				}
				String title = "City College NYC Ride";
				Context context = getApplicationContext();
				NotificationManager notificationManager =(NotificationManager)
				      getSystemService(Context.NOTIFICATION_SERVICE);
				// Below Honeycomb the compat builder gets a PendingIntent wrapping an empty Intent
				// as its content intent. All four branches apply the same lights, vibration, sound
				// and auto-cancel settings.
				if(Build.VERSION.SDK_INT <Build.VERSION_CODES.HONEYCOMB)
				{
					NotificationCompat.Builder mBuilder =
				        new NotificationCompat.Builder(this);
					Notification upcomingreminderNotification = mBuilder
						      .setContentTitle(title)
						      .setContentText(contenttext)
						      .setSmallIcon(R.drawable.ic_bus)
						      .setContentIntent(PendingIntent.getActivity(context, 0, new Intent(), 0))
						      .build();
					upcomingreminderNotification.defaults |= Notification.DEFAULT_LIGHTS;
					upcomingreminderNotification.flags |= Notification.FLAG_SHOW_LIGHTS ;
					upcomingreminderNotification.flags |= Notification.FLAG_AUTO_CANCEL ;
					upcomingreminderNotification.defaults |= Notification.DEFAULT_VIBRATE;
					upcomingreminderNotification.defaults |= Notification.DEFAULT_SOUND;
			        upcomingreminderNotification.ledARGB = getResources().getColor(R.color.white);
			        upcomingreminderNotification.ledOnMS = 1500;
			        upcomingreminderNotification.ledOffMS = 1500;
					notificationManager.notify(notificationid, upcomingreminderNotification);
				}
				else if((Build.VERSION.SDK_INT == Build.VERSION_CODES.ICE_CREAM_SANDWICH) ||
						(Build.VERSION.SDK_INT == Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1))
				{
					// Ice Cream Sandwich (API 14 and 15) uses the compat builder without a content
					// intent.
					NotificationCompat.Builder mBuilder =
				        new NotificationCompat.Builder(this);
					Notification upcomingreminderNotification = mBuilder
						      .setContentTitle(title)
						      .setContentText(contenttext)
						      .setSmallIcon(R.drawable.ic_bus)
						      .build();
					upcomingreminderNotification.defaults |= Notification.DEFAULT_LIGHTS;
					upcomingreminderNotification.flags |= Notification.FLAG_SHOW_LIGHTS ;
					upcomingreminderNotification.flags |= Notification.FLAG_AUTO_CANCEL ;
					upcomingreminderNotification.defaults |= Notification.DEFAULT_VIBRATE;
					upcomingreminderNotification.defaults |= Notification.DEFAULT_SOUND;
			        upcomingreminderNotification.ledARGB = getResources().getColor(R.color.white);
			        upcomingreminderNotification.ledOnMS = 1500;
			        upcomingreminderNotification.ledOffMS = 1500;
					notificationManager.notify(notificationid, upcomingreminderNotification);
				}
				else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
				{
					// Jelly Bean and later put the text in BigTextStyle so the long message can
					// expand. No separate short content text is set.
					Notification upcomingreminderNotification = new Notification.Builder(context)
				      .setContentTitle(title)
				      .setSmallIcon(R.drawable.ic_bus)
				      .setStyle(new Notification.BigTextStyle().bigText(contenttext))
				      .build();
					upcomingreminderNotification.defaults |= Notification.DEFAULT_LIGHTS;
					upcomingreminderNotification.flags |= Notification.FLAG_SHOW_LIGHTS ;
					upcomingreminderNotification.flags |= Notification.FLAG_AUTO_CANCEL ;
					upcomingreminderNotification.defaults |= Notification.DEFAULT_VIBRATE;
					upcomingreminderNotification.defaults |= Notification.DEFAULT_SOUND;
			        upcomingreminderNotification.ledARGB = getResources().getColor(R.color.white);
			        upcomingreminderNotification.ledOnMS = 1500;
			        upcomingreminderNotification.ledOffMS = 1500;
					notificationManager.notify(notificationid, upcomingreminderNotification);
				}
				else
				{
					// Honeycomb: plain notification without a builder
					Notification upcomingreminderNotification = new Notification.Builder(context).setContentTitle(title).setContentText(contenttext).build();
					// Reached only for API 11 to 13, where the icon is assigned through the legacy
					// field after building.
					upcomingreminderNotification.icon = R.drawable.ic_bus;
					upcomingreminderNotification.defaults |= Notification.DEFAULT_LIGHTS;
					upcomingreminderNotification.flags |= Notification.FLAG_SHOW_LIGHTS ;
					upcomingreminderNotification.flags |= Notification.FLAG_AUTO_CANCEL ;
					upcomingreminderNotification.defaults |= Notification.DEFAULT_VIBRATE;
					upcomingreminderNotification.defaults |= Notification.DEFAULT_SOUND;
			        upcomingreminderNotification.ledARGB = getResources().getColor(R.color.white);
			        upcomingreminderNotification.ledOnMS = 1500;
			        upcomingreminderNotification.ledOffMS = 1500;
					notificationManager.notify(notificationid, upcomingreminderNotification);
				}
			}
		}
		
			// Runs only after every due row has been posted, with the time captured at the start
			// of the scan.
			dbnew.deleteBackloggedReminders(currentdateinmillis);
		}catch(Exception e)
		{
			dbnew.close();
			e.printStackTrace();
		}
		dbnew.close();
		// The release is conditional on the lock being held, matching the conditional acquire
		// above.
		if( wl.isHeld() ) 
	    	wl.release();
	}
}
