/*
 * Runs the app's home screen, where each button does one of three things: opens another screen by
 * intent action, asks for a single location fix to save as a favorite place, or loads route data
 * in the background before moving on. The three route buttons share one AsyncTask and differ only
 * in ActivityFlag, which onPostExecute reads to pick the next screen. Location requests go through
 * one LocationManager and one listener set up in onCreate. The listener acts only after the
 * disclaimer's OK button sets savefavlocationflag, and onCreate schedules a repeating reminder
 * broadcast if none exists yet.
 */
package com.solsavel.ccnytransitservice;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

public class CCNYTransitMainActivity extends Activity {
	
	
	private Button SelRoutes;
	private Button SaveCurrentLoc;
	private Button ManageFavLoc;
	private Button MapViewbt;
	private Button ProximityAlert;
	private Button RouteSchedules;
	private Button VehicleTracking;
	
	private LocationManager lm;
	/**
	 * Built in onCreate; ServiceProvider is null when getBestProvider finds no enabled provider,
	 * which the save-location button checks before asking for a fix.
	 */
	private Criteria criteria;
	private String ServiceProvider;
	
	/**
	 * Held as floats because they are passed on as float extras to the save screen.
	 */
	private float favlatitude;
	private float favlongitude;
	/**
	 * Shown while waiting for a fix and dismissed by the listener when the fix arrives.
	 */
	private ProgressDialog prgdialog;
	private CCNYTransitDbUtilities dbnew;
	
	LocationListener locationListener;
	private CCNYTransitGlobalVariables gvref=new CCNYTransitGlobalVariables();
	/**
	 * True when the reminder PendingIntent already exists, meaning the repeating alarm need not be
	 * set again.
	 */
	private boolean alarmDReminderEvents;
	
	/**
	 * Set to 1 only by the disclaimer's OK button; while it is 0, location callbacks are ignored.
	 */
	private int savefavlocationflag=0;
	/**
	 * Chosen by the button before the route task runs: 0 opens schedules, 1 vehicle tracking, 2
	 * real-time route selection.
	 */
	private int ActivityFlag=0;
	private ProgressDialog dialog;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.actransit_main_layout);
        // The screen is locked to portrait and kept awake while this activity is in front.
        setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        
        SelRoutes=(Button)findViewById(R.id.routesbutton);
        SelRoutes.setOnClickListener(new OnClickListener(){
        	@Override
			public void onClick(View v) 
        	{
        		// Value 2 makes onPostExecute open the real-time route selection screen once
        		// routes load.
        		ActivityFlag=2;
        		PrepareRouteData prd=new PrepareRouteData(CCNYTransitMainActivity.this);
        		prd.execute();        		
        		
			}
        });
       
        
        SaveCurrentLoc=(Button)findViewById(R.id.savelocationbutton);
        SaveCurrentLoc.setOnClickListener(new OnClickListener(){
        	@Override
			public void onClick(View v) {
				String DisclaimerText="Application user will have full privileges for saving and managing geo locations of his or her favorite places.Therefore, user will be solely accountable for the confidentiality and maintenance of such data.Under no circumstances, can any third party or the developer, be held responsible for any damage arising out of theft or loss of such geo location data.";
			
				// Without a provider there is nothing to ask for a fix, so only a toast is shown.
				if(criteria!=null && ServiceProvider!=null)
				{
					AlertDialog.Builder alertDialog=new AlertDialog.Builder(CCNYTransitMainActivity.this);
					alertDialog.setTitle("DISCLAIMER");
					alertDialog.setMessage(DisclaimerText);
					alertDialog.setPositiveButton("OK",new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog,int which)
						{							
							prgdialog=new ProgressDialog(CCNYTransitMainActivity.this);
							prgdialog.setMessage("Acquiring Geo Location..Please Wait");
							prgdialog.show();
							// The flag must be set before the request so the callback treats the
							// fix as a favorite; the null Looper makes the callback run on the
							// calling thread, here the main thread.
							savefavlocationflag=1;
							lm.requestSingleUpdate(ServiceProvider,locationListener,null);
							
						}
					});
					alertDialog.create().show();
				}
				else
				{
					Toast.makeText(getApplicationContext(), "No services active to acquire geo location", Toast.LENGTH_SHORT).show();
				}
				
			}
        });
        
        ManageFavLoc=(Button)findViewById(R.id.managefavlocbutton);
        ManageFavLoc.setOnClickListener(new OnClickListener(){
        	@Override
			public void onClick(View v) {
				Intent i=new Intent("com.solsavel.CCNYTransitManageFavoriteLocationsActivity");
				startActivity(i);
				// Unlike the map button, this one finishes the home screen after starting the next
				// one.
				finish();
			}
        });
       
        MapViewbt=(Button)findViewById(R.id.mainmapviewbutton);
        MapViewbt.setOnClickListener(new OnClickListener(){
        	@Override
			public void onClick(View v) {
				Intent i=new Intent("com.solsavel.CCNYTransitDisplayMapActivity");
				startActivity(i);
			}
        });       
        
        ProximityAlert=(Button)findViewById(R.id.proximityalertbutton);
        ProximityAlert.setOnClickListener(new OnClickListener(){
        	@Override
			public void onClick(View v) {
				Intent i=new Intent("com.solsavel.CCNYTransitSelectAlertLocationActivity");
				startActivity(i);
				finish();
			}
        });
        
        RouteSchedules=(Button)findViewById(R.id.routeschedulesbutton);
        RouteSchedules.setOnClickListener(new OnClickListener(){
        	@Override
			public void onClick(View v) {
        		ActivityFlag=0;
        		PrepareRouteData prd=new PrepareRouteData(CCNYTransitMainActivity.this);
        		prd.execute();
			}
        });
        
        VehicleTracking=(Button)findViewById(R.id.vehicletrackingbutton);
        VehicleTracking.setOnClickListener(new OnClickListener(){
        	@Override
			public void onClick(View v) {
        		ActivityFlag=1;
        		PrepareRouteData prd=new PrepareRouteData(CCNYTransitMainActivity.this);
        		prd.execute();
			}
        });
        
        //Create an instance of Location Manager
        lm=(LocationManager)getSystemService(Context.LOCATION_SERVICE);
        locationListener=new MyLocationListener();
        criteria=new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_FINE);
        criteria.setPowerRequirement(Criteria.POWER_LOW);
        criteria.setAltitudeRequired(false);
        criteria.setBearingRequired(false);
        criteria.setSpeedRequired(false);
        criteria.setCostAllowed(true);
        // Passing true limits the choice to providers that are enabled right now.
        ServiceProvider=lm.getBestProvider(criteria, true); 
        
        //Schedule the reminder broadcast every 30000 milliseconds, the first 30000 milliseconds from now, unless it is already scheduled
        alarmDReminderEvents=(PendingIntent.getBroadcast(this, 0,  new Intent("com.solsavel.CCNYTransitDReminderNotificationReceiver"), PendingIntent.FLAG_NO_CREATE) != null);
		
		if(alarmDReminderEvents==false)
		{
			AlarmManager alarmManager = (AlarmManager)getSystemService(ALARM_SERVICE);                   
         
			int alarmType = AlarmManager.RTC_WAKEUP;
			long timeOrLengthOfWait = System.currentTimeMillis() + 30000;
			String ALARM_ACTION="com.solsavel.CCNYTransitDReminderNotificationReceiver";
			Intent intentToFire = new Intent(ALARM_ACTION);
			// Uses the same action and request code 0 as the lookup above, so later launches find
			// this PendingIntent and skip rescheduling.
			PendingIntent alarmIntent = PendingIntent.getBroadcast(getBaseContext(), 0, intentToFire, 0);
			alarmManager.setRepeating(alarmType, timeOrLengthOfWait, 30000, alarmIntent);
		}
    }
    
    @Override
	public void onResume()
	{
    	super.onResume();    
	}
    
    @Override
	public void onPause() 
    {
        super.onPause();
        // Removing the listener here cancels a pending single fix once the screen leaves the
        // foreground.
        lm.removeUpdates(locationListener);       
	}
    
    @Override
	public void onDestroy()
	{
    	super.onDestroy();
    	lm.removeUpdates(locationListener);
    	finish();    	
	}    
   
    @Override
	public void onStop() 
    {
        super.onStop();
        lm.removeUpdates(locationListener);
	}
    
    @Override
 	public void onConfigurationChanged(Configuration newConfig) 
     {
         super.onConfigurationChanged(newConfig);
     }
    
    @Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);
		// GINGERBREAD_MR1 is API 10; newer versions add the exit item in code so it shows in the
		// action bar, and older ones inflate the menu resource.
		if(Build.VERSION.SDK_INT>Build.VERSION_CODES.GINGERBREAD_MR1)
		{
			CreateMenu(menu); 
		}
		else
		{
			MenuInflater inflater=getMenuInflater();
			inflater.inflate(R.menu.ccnytransit_menu,menu);
		}
		return true;
	}
	
	//************************************************************
	//Creating Custom Menus
	//*********************
	private void CreateMenu(Menu menu)
	{
		// Item id 0; MenuChoice ignores the id, so selecting any item exits.
		MenuItem mnu_exit=menu.add(0,0,Menu.NONE,"Item_Exit"); 
		mnu_exit.setIcon(R.drawable.ic_menu_exit);
		mnu_exit.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS); 
		
	}
	//******Menu Handler*********
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{ 
		return MenuChoice(item);
	}

	private boolean MenuChoice(MenuItem item) 
	{		
		// The home screen is brought up, this activity is finished and the process is ended with
		// System.exit(0).
		Intent homeIntent=new Intent(Intent.ACTION_MAIN);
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
		// The back key is consumed and does nothing, so the menu's exit item is the way out of
		// this screen.
		if((keyCode==KeyEvent.KEYCODE_BACK))
		{  
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Loads route data off the main thread, then opens the screen chosen by ActivityFlag; task
	 * starts as "Success" and becomes "Failure" only if loading throws.
	 */
	private class PrepareRouteData extends AsyncTask<Void,Object,String>
	{
		private String task="Success";
		private CCNYTransitMainActivity activityref;

		
		public PrepareRouteData(CCNYTransitMainActivity activityref)
		{
			this.activityref=activityref;
		}

		@Override
		protected void onPreExecute() 
		{
			
			// The dialog is stored on the activity so onPostExecute can dismiss it.
			activityref.dialog=new ProgressDialog(activityref);
			activityref.dialog.setMessage("Loading Route List..Please Wait");
			activityref.dialog.show();				
		
		}
	
		@Override
		protected String doInBackground(Void... params) 
		{
			try
			{
				try
				{
					// A new database helper is made on each run and handed to the feed wrapper
					// that loads the routes.
					dbnew=new CCNYTransitDbUtilities(CCNYTransitMainActivity.this);
					
					/* create an instance of the wrapper class in CCNYTransitFeedUtilities and send the Database handle
					to the class*/
					CCNYTransitFeedUtilities fdefault=new CCNYTransitFeedUtilities(dbnew,gvref);
					// A failure here is printed and sets task, so onPostExecute stays on this
					// screen.
					fdefault.RoutesWrapper(null);				
					
				}
				catch(Exception e)
				{
					task="Failure";
					e.printStackTrace();
				}
			
			}
			catch(Throwable e)
			{
			}
		
			
			return task;
		}
	
		protected void onProgressUpdate(Object... param) 
		{
		
		}
	
	
		protected void onPostExecute(String result) 
		{			
			if (activityref.dialog.isShowing())
			{
				activityref.dialog.dismiss();
			}
			
			// On failure only a toast is shown and the home screen stays; on success, for example,
			// VehicleTracking's flag 1 leads to CCNYTransitVehicleTrackActivity, and flag values
			// other than 0, 1 and 2 open nothing.
			if(!result.equals("Success"))
			{
				Toast.makeText(getApplicationContext(), "Route List could not be loaded", Toast.LENGTH_SHORT).show();
			}
			else if(ActivityFlag==0)
			{
				Intent i=new Intent("com.solsavel.CCNYTransitRouteSelectionActivity");
				startActivity(i);
				finish();
				
			}
			else if(ActivityFlag==1)
			{
				Intent i=new Intent("com.solsavel.CCNYTransitVehicleTrackActivity");
				startActivity(i);
				finish();
			}
			else if(ActivityFlag==2)
			{
				Intent i=new Intent("com.solsavel.CCNYTransitRealTimeRouteSelectionActivity");
				startActivity(i);
				finish();
				
			}
			
		}
	}
	
	private class MyLocationListener implements LocationListener
    {
		@Override
		public void onLocationChanged(Location loc) 
		{
			try
				{
				if(loc!=null) 
				{ 
					if(savefavlocationflag!=0)
					{
						// The progress dialog exists here because the flag is set only together
						// with showing it.
						if(prgdialog.isShowing())
						{
							prgdialog.dismiss();
						}
					
						favlatitude=(float)(loc.getLatitude());
						favlongitude=(float)(loc.getLongitude());
						
						// A fix of exactly 0,0 is treated as a failed fix and is not saved.
						if(favlatitude==0 && favlongitude==0)
						{
							Toast.makeText(getApplicationContext(), "Could not acquire geo location.Position cannot be saved.",Toast.LENGTH_LONG).show();
						}
						else
						{
						// The coordinates go to the save screen as float extras under
						// FavoriteLatitude and FavoriteLongitude; this screen is not finished.
						Intent i=new Intent("com.solsavel.CCNYTransitSaveFavoriteLocationActivity");
						i.putExtra("FavoriteLatitude",favlatitude);
						i.putExtra("FavoriteLongitude",favlongitude); 
						startActivity(i);
						}
					}
				} 
				}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
		
		/**
		 * Provider changes are not tracked, so ServiceProvider stays as it was chosen in onCreate.
		 */
		@Override
		public void onProviderDisabled(String provider) 
		{

		}

		@Override
		public void onProviderEnabled(String provider) 
		{

		}

		@Override
		public void onStatusChanged(String provider,int status,Bundle extras) 
		{
			
		}
    }
	
}
