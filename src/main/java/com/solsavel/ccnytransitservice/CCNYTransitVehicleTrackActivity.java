/*
 * Lets the user pick a route from those stored in the local database and open a map of that
 * route's vehicles. onCreate loads each route's name and tag into parallel arrays that back a
 * spinner, and the selection listener keeps ExistingRouteName and ExistingRouteTag in step with
 * the chosen row. The Next button starts PrepareVehicleTrackData, which checks the cached tracking
 * rows for the selected tag. It refreshes them from the feed when there are none or when they were
 * logged more than 10 seconds ago, and otherwise shows a polling alert. onPostExecute then either
 * shows a failure toast or launches the map screen by intent action.
 */
package com.solsavel.ccnytransitservice;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Calendar;
import java.util.TimeZone;

public class CCNYTransitVehicleTrackActivity extends Activity {

	
	/**
	 * Shared with each CCNYTransitFeedUtilities built in the background task.
	 */
	private CCNYTransitGlobalVariables gvref=new CCNYTransitGlobalVariables();
	/**
	 * Opened and closed inside doInBackground, and also handed to the feed utilities for
	 * refreshes.
	 */
	private CCNYTransitDbUtilities dbnew;
	private ProgressDialog dialog;
	private Button Nextbt;
	private Spinner routeSpinner;
	private int jRouteCount;
	private String[] jRouteName;
	private String[] jRouteTag;
	private String ExistingRouteName;
	private String ExistingRouteTag;
	/**
	 * Spinner position of the chosen route; it starts at 0 so the first route is preselected
	 * before any selection event.
	 */
	private int index=0;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.routeselect_layout);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		TextView RouteHeaderTextView=(TextView) findViewById(R.id.RouteHeaderTextView);
		RouteHeaderTextView.setText("Vehicle Tracking");
		
		routeSpinner = (Spinner) findViewById(R.id.Routespinner);
         
    	CCNYTransitDbUtilities dbobj = new CCNYTransitDbUtilities(CCNYTransitVehicleTrackActivity.this);
    	dbobj.open();
    	// Column 0 of this cursor holds the route total, which sizes the arrays below.
    	Cursor curroutecount = dbobj.getroutesCount();
    					
    	curroutecount.moveToFirst();			
		jRouteCount=curroutecount.getInt(0);							
		curroutecount.close();
		dbobj.close();
		
		// With no routes the arrays stay null and the spinner gets no adapter.
		if(jRouteCount>0)
		{
			dbobj.open();
		    Cursor curroutename = dbobj.getroutesData(0);
		    
		    curroutename.moveToFirst();
		    jRouteName = new String[jRouteCount];
		    jRouteTag = new String[jRouteCount];
		    jRouteName[0]=null;
		    jRouteTag[0]=null;
		    // Copies name (column 0) and tag (column 1) row by row, so index i in both arrays
		    // describes the same route and matches spinner position i.
		    for(int i=0;i<jRouteCount;i++)
		    {
		    	jRouteName[i] = curroutename.getString(0);
			    jRouteTag[i] = curroutename.getString(1);
		    	curroutename.moveToNext();
		    } 
			
	    	curroutename.close();
	    	dbobj.close();
			
	    	ArrayAdapter<String> routenameadapter = new ArrayAdapter<String>(CCNYTransitVehicleTrackActivity.this,android.R.layout.simple_spinner_item, jRouteName);
			routeSpinner.setAdapter(routenameadapter);
			// Seeds the selection with the first route so that Next has a tag even before the
			// listener fires.
			ExistingRouteName=jRouteName[index];
			ExistingRouteTag=jRouteTag[index];
		}
		    	
		routeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() 
		{
		  public void onItemSelected(AdapterView<?> parent, View view, int position, long id) 
		  {
			  // The position maps straight into the parallel arrays because the adapter was built
			  // from jRouteName in cursor order.
			  index = parent.getSelectedItemPosition();
			  ExistingRouteName=jRouteName[index];
			  ExistingRouteTag=jRouteTag[index];
		  }
		  public void onNothingSelected(AdapterView<?> parent) 
		  {
		  
		  }
		});
		
		
		
		Nextbt = (Button) findViewById(R.id.buttonnextroutedetails);
		Nextbt.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				// A new task is made for each click, because an AsyncTask instance can run only
				// once.
				PrepareVehicleTrackData prdd = new PrepareVehicleTrackData(CCNYTransitVehicleTrackActivity.this);
				prdd.execute();
			}
		});
	}
	
	/**
	 * Non-static inner class that reads the outer ExistingRouteTag, ExistingRouteName, dbnew and
	 * gvref directly, and uses activityref only for the progress dialog. doInBackground sets
	 * rowcount and difftime, and onPostExecute reads them again to choose the outcome.
	 */
	private class PrepareVehicleTrackData extends AsyncTask<Void, Object, String>
	{
		private CCNYTransitVehicleTrackActivity activityref;
		private long difftime=0;
		private int rowcount=0;
		private String task="Success";
		
		public PrepareVehicleTrackData(CCNYTransitVehicleTrackActivity activityref)
        {
        	this.activityref = activityref;
        }

        protected void onPreExecute() 
        {   
        	activityref.dialog = new ProgressDialog(activityref);
     		activityref.dialog.setMessage("Loading Vehicle GPS Data..Please Wait");
     		activityref.dialog.show();			
        }
	    
     	@Override
     	protected String doInBackground(Void... params) 
     	{
     		try
     		{
     			try
     			{
     				long loggedtime=0;
     				Calendar cal = Calendar.getInstance(TimeZone.getDefault());
     				// getTimeInMillis returns epoch time, so the time zone does not affect the
     				// difference taken later.
     				long currentdateinmillis =cal.getTimeInMillis();
     				
     				dbnew = new CCNYTransitDbUtilities(CCNYTransitVehicleTrackActivity.this);
        			dbnew.open();

        			try
        			{
        			
        				// Column 0 is the number of cached tracking rows for the route, and column
        				// 1 is the time they were logged, in milliseconds.
        				Cursor curaggvehicletrack = dbnew.getaggVehicleTrackingData(ExistingRouteTag);
            			curaggvehicletrack.moveToFirst();
            			
                    	rowcount=curaggvehicletrack.getInt(0);
                    	loggedtime=curaggvehicletrack.getLong(1);
                    	curaggvehicletrack.close();
                    	dbnew.close();
        		 	}
        		 	catch(Exception e)
                	{
        		 	//A failed query is treated as having no cached tracking data
        		 	rowcount=0;
        		 	dbnew.close();
                	}
        			
        			if(rowcount==0)	//No cached tracking data for this route, fetch it
     				{
     					CCNYTransitFeedUtilities pvehicletrackobj = new CCNYTransitFeedUtilities(dbnew,gvref);
     					pvehicletrackobj.VehicleTrackingWrapper(ExistingRouteTag);
     				}
        			else if(rowcount>0)
        			{
        				// For example, a current time of 50,000 and a logged time of 45,000 give
        				// 5,000 ms, which is under the limit, so the alert path is taken.
        				difftime=currentdateinmillis-loggedtime;
        				// 10000 ms is the 10-second minimum polling interval named in the alert
        				// text.
        				if(difftime>10000)
        				{
        					CCNYTransitFeedUtilities pvehicletrackobj = new CCNYTransitFeedUtilities(dbnew,gvref);
        					pvehicletrackobj.VehicleTrackingWrapper(ExistingRouteTag);
        				}
        				else
        				{
        					// Built here but shown through runOnUiThread, because doInBackground
        					// runs off the UI thread.
        					final AlertDialog.Builder alertDialog = new AlertDialog.Builder(CCNYTransitVehicleTrackActivity.this);
        					alertDialog.setTitle("Vehicle Polling");
        					alertDialog.setMessage("Vehicle GPS Data can be polled no less than every 10 seconds.");
        					  
        					alertDialog.setPositiveButton("OK",new DialogInterface.OnClickListener() 
        					{
        					    public void onClick(DialogInterface dialog, int which) 
        					    {
        					    	dialog.dismiss();					            	
        					    }
        					});
        					// Showing Alert Message
        					runOnUiThread(new Runnable() { public void run() { alertDialog.create().show(); } });
        				}
        				
        				
        			}
        			
     			}
     			catch(Exception e)
     			{
     				// Any exception from the query setup or the feed refresh lands here and turns
     				// the result into the failure toast.
     				task="Failure";
     				e.printStackTrace();
     			}
     		}
     		catch(Throwable e)
     		{} 		
     		// "Failure" when loading threw. Otherwise onPostExecute decides using rowcount and
     		// difftime.
     		return task;
     	}     	
     
     	protected void onProgressUpdate(Object... progress) 
     	{
     	}
 	 
     	/**
     	 * Runs on the UI thread. A Success result with rowcount above 0 and difftime of 10000 or
     	 * less opens nothing, which leaves the user on this screen with the polling alert.
     	 */
     	protected void onPostExecute(String result) 
     	{
     		if (activityref.dialog.isShowing()) 
			{
     			activityref.dialog.dismiss();
			}
     		if(!result.equals("Success"))
     		{
     			Toast.makeText(getApplicationContext(), "Vehicle GPS Data could not be loaded", Toast.LENGTH_SHORT).show();
     		}
     		else if(rowcount==0)
     		{
     			// Implicit intent resolved by its action string. The map screen reads RouteTag,
     			// and RouteName travels along as an extra.
     			Intent i = new Intent("com.solsavel.CCNYTransitVehicleTrackMapActivity");
         		i.putExtra("RouteTag", ExistingRouteTag);
         		i.putExtra("RouteName", ExistingRouteName);
         		startActivity(i);
     		}
     		else if(rowcount>0 && difftime>10000)
     		{
       			// Same launch as the empty-cache case, reached after a stale cache was refreshed.
       			Intent i = new Intent("com.solsavel.CCNYTransitVehicleTrackMapActivity");
         		i.putExtra("RouteTag", ExistingRouteTag);
         		i.putExtra("RouteName", ExistingRouteName);
         		startActivity(i);
     		}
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
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		finish();
	}
	
	public void onStop()
    {
    	super.onStop();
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
    	
    	// setShowAsAction, which CreateMenu uses, exists only from API 11, so older devices
    	// inflate the XML menu instead.
    	if( Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1)
    	{
    		CreateMenu(menu);
    	}
    	else
    	{
    		MenuInflater menuinf = getMenuInflater();
    		menuinf.inflate(R.menu.ccnytransit_menu, menu);
    	}
    	return true;
    }
	
	private void CreateMenu(Menu menu)
	{
		MenuItem mnu_exit = menu.add(0, 0, 0, "Item_Exit");
		{
			mnu_exit.setIcon(R.drawable.ic_menu_exit);
			mnu_exit.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		return MenuChoice(item);
	}
	 
	/**
	 * Every menu item takes this path: it sends the user to the home screen, finishes the activity
	 * and ends the process with System.exit.
	 */
	private boolean MenuChoice(MenuItem item)
	{ 
		Intent homeIntent = new Intent(Intent.ACTION_MAIN);
	    homeIntent.addCategory( Intent.CATEGORY_HOME );
	    homeIntent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
	    startActivity(homeIntent);
	    finish();
	    System.exit(0);
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		// Back explicitly reopens the main screen and finishes this one, instead of using the
		// default back behaviour.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			Intent i = new Intent(CCNYTransitVehicleTrackActivity.this,CCNYTransitMainActivity.class);
			startActivity(i);
			finish();
			return true;
		} 
		return super.onKeyDown(keyCode, event);
	}	
}
