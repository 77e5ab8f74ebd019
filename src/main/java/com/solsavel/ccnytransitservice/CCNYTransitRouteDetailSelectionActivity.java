/*
 * Lets the user narrow one route to a direction, a service class and a schedule class, then builds
 * an HTML schedule calendar for that choice and opens the schedule screen with it. The route
 * arrives through the RouteName and RouteTag extras. onCreate fills three String arrays from the
 * local database, one per spinner, using a count query and then a list query. The spinner
 * listeners keep the Existing* fields in step with the user's picks. Get Schedule starts an
 * AsyncTask that reads those fields, calls RoutesScheduleWrapper and then Preparehtmlschedule, and
 * on success hands the HTML and route extras to the next screen.
 */
package com.solsavel.ccnytransitservice;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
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
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

public class CCNYTransitRouteDetailSelectionActivity extends Activity {
	
	//Widget references
	private Spinner routeDirectionSpinner;
	private Spinner routeServiceClassSpinner;
	private Spinner routeScheduleClassSpinner;
	private Button GetSchedulebt;
	
	/**
	 * Both values come from the launching intent. RouteTag keys every database query and both feed
	 * calls; RouteName is only displayed and passed on.
	 */
	private String RouteName,RouteTag;
	private TextView routenametv;
	
	private CCNYTransitGlobalVariables gvref = new CCNYTransitGlobalVariables();
	/**
	 * All three spinner listeners share this one position. During onCreate it is still 0, so each
	 * Existing* field starts at the first entry of its array.
	 */
	private int index=0;
	/**
	 * These hold the current selections that the background task reads. Each stays null when its
	 * count query returns 0.
	 */
	private String ExistingDirection;
	private String ExistingServiceClass;
	private String ExistingScheduleClass;
	
	/**
	 * This count sizes jDirection. The array stays null when the count is 0, and the spinner then
	 * gets no adapter.
	 */
	private int jDirectionCount;
	private String jDirection[];
	
	private int jServiceClassCount;
	private String jServiceClass[];
	
	private int jScheduleClassCount;
	private String jScheduleClass[];
	
	/**
	 * Created in onPreExecute and dismissed in onPostExecute. It lives on the activity so both
	 * callbacks reach the same instance.
	 */
	private ProgressDialog dialog;
	
    /**
     * Assigned on the background thread each time the task runs.
     */
    private CCNYTransitDbUtilities dbnew;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.routedetailselect_layout);
		
		//Setting device orientation to portrait
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		RouteName = getIntent().getStringExtra("RouteName");
		RouteTag = getIntent().getStringExtra("RouteTag");
		
		routenametv = (TextView) findViewById(R.id.RouteNametextView);
		routenametv.setText("Route Name : "+RouteName);
		
		routeDirectionSpinner = (Spinner) findViewById(R.id.Routedirectionspinner);
		
		// The same helper is opened and closed around each query, so no connection stays open
		// between the six queries below.
		CCNYTransitDbUtilities dbobj = new CCNYTransitDbUtilities(this);
				
		//take cursor and get count
		dbobj.open();
		Cursor curdirectioncount = dbobj.getroutesscheduleDirectionCount(RouteTag);
		// The count query yields a single row whose first column is the count.
		curdirectioncount.moveToFirst();	
		jDirectionCount = curdirectioncount.getInt(0);					
		curdirectioncount.close();
		dbobj.close();
		
		if(jDirectionCount>0)
		{
			dbobj.open();
			Cursor curdirectionname = dbobj.getroutesscheduleDirection(RouteTag);
			curdirectionname.moveToFirst();
			
			jDirection = new String[jDirectionCount]; 
			// This slot is overwritten by the loop's first pass.
			jDirection[0]=null;
			
			// The loop reads exactly jDirectionCount rows, taking column 0 of each and advancing
			// the cursor after every read.
			for(int i=0;i<jDirectionCount;i++)
			{				
				jDirection[i] = curdirectionname.getString(0);
				curdirectionname.moveToNext();
			}    					
			curdirectionname.close();
			dbobj.close();	
			
			
			// The adapter is built straight from jDirection, so a spinner position is also an
			// index into that array.
			ArrayAdapter<String> directionadapter = new ArrayAdapter<String>(this,
                    android.R.layout.simple_spinner_item, jDirection);
			routeDirectionSpinner.setAdapter(directionadapter);
			
			ExistingDirection = jDirection[index];
		}
				
		routeDirectionSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
						int position, long id) {				
				index = parent.getSelectedItemPosition();
				// For example, picking the second entry gives position 1, and ExistingDirection
				// becomes jDirection[1].
				ExistingDirection = jDirection[index];							
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {				
			}					
		});
		
		
		routeServiceClassSpinner = (Spinner) findViewById(R.id.Routeserviceclassspinner);
		
		//take cursor and get count
		dbobj.open();
		Cursor curserviceclasscount = dbobj.getroutesscheduleServiceClassCount(RouteTag);
		curserviceclasscount.moveToFirst();	
		jServiceClassCount = curserviceclasscount.getInt(0);					
		curserviceclasscount.close();
		dbobj.close();
		
		// Same count-then-list pattern as for directions, keyed by the same RouteTag.
		if(jServiceClassCount>0)
		{
			dbobj.open();
			Cursor curserviceclass = dbobj.getroutesscheduleServiceClass(RouteTag);
			curserviceclass.moveToFirst();
			
			jServiceClass = new String[jServiceClassCount]; 
			jServiceClass[0]=null;
			
			for(int i=0;i<jServiceClassCount;i++)
			{				
				jServiceClass[i] = curserviceclass.getString(0);
				curserviceclass.moveToNext();
			}    					
			curserviceclass.close();
			dbobj.close();	
			
			
			ArrayAdapter<String> serviceclassadapter = new ArrayAdapter<String>(this,
                    android.R.layout.simple_spinner_item, jServiceClass);
			routeServiceClassSpinner.setAdapter(serviceclassadapter);
			
			// index is still 0 here, so the first service class is the default.
			ExistingServiceClass = jServiceClass[index];
		}
				
		routeServiceClassSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
						int position, long id) {
				index = parent.getSelectedItemPosition();
				ExistingServiceClass = jServiceClass[index];							
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {				
			}					
		});
		
		routeScheduleClassSpinner = (Spinner) findViewById(R.id.Routescheduleclassspinner);
		
		//take cursor and get count
		dbobj.open();
		Cursor curscheduleclasscount = dbobj.getroutesscheduleClassCount(RouteTag);
		curscheduleclasscount.moveToFirst();	
		jScheduleClassCount = curscheduleclasscount.getInt(0);					
		curscheduleclasscount.close();
		dbobj.close();
		
		// Same count-then-list pattern for schedule classes; jScheduleClass stays null when the
		// count is 0.
		if(jScheduleClassCount>0)
		{
			dbobj.open();
			Cursor curscheduleclass = dbobj.getroutesscheduleClass(RouteTag);
			curscheduleclass.moveToFirst();
			
			jScheduleClass = new String[jScheduleClassCount]; 
			jScheduleClass[0]=null;
			
			for(int i=0;i<jScheduleClassCount;i++)
			{				
				jScheduleClass[i] = curscheduleclass.getString(0);
				curscheduleclass.moveToNext();
			}    					
			curscheduleclass.close();
			dbobj.close();	
			
			
			ArrayAdapter<String> scheduleclassadapter = new ArrayAdapter<String>(this,
                    android.R.layout.simple_spinner_item, jScheduleClass);
			routeScheduleClassSpinner.setAdapter(scheduleclassadapter);
			
			ExistingScheduleClass = jScheduleClass[index];
		}
				
		routeScheduleClassSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
						int position, long id) {
				index = parent.getSelectedItemPosition();
				ExistingScheduleClass = jScheduleClass[index];							
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {				
			}					
		});
		
		//Attach the listener to the Get Schedule button
		GetSchedulebt = (Button) findViewById(R.id.buttonroutedetailscalendar);		
		// Each click builds a new task, because an AsyncTask instance can be executed only once.
		GetSchedulebt.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				PrepareRouteDetailsSelectionData prdd =  new PrepareRouteDetailsSelectionData(CCNYTransitRouteDetailSelectionActivity.this);
				prdd.execute();		    	  
			}
		});
	}
	
	@Override 
	public void onResume() { 
		super.onResume(); 		
	} 
	
	@Override
	public void onPause() { 
		super.onPause(); 		
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		// finish() also runs whenever the activity is destroyed.
		finish();
	}
	
	@Override
	public void onStop(){
		super.onStop();		
	}
	
	@Override 
	public void onConfigurationChanged(Configuration newConfig) {
		  super.onConfigurationChanged(newConfig);
		  
		}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		
		// Above Gingerbread MR1, the exit item is added in code so it can show in the action bar.
		// Older versions inflate the menu resource instead.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
			CreateMenu(menu);
	    } else {
	    	MenuInflater inflater = getMenuInflater();
	        inflater.inflate(R.menu.ccnytransit_menu, menu);
	    }
		
		return true;
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void CreateMenu(Menu menu)
	{
		// The arguments are group 0, item id 0 and order 0. MenuChoice does not check the id.
		MenuItem mnu_exit = menu.add(0,0,0,"Item_Exit");
		{
			mnu_exit.setIcon(R.drawable.ic_menu_exit);
			mnu_exit.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every menu item, whatever its id, goes through MenuChoice.
		return MenuChoice(item);
	}
	
	private boolean MenuChoice(MenuItem item) {
		
	    // Shows the home screen, finishes this activity, then ends the process with
	    // System.exit(0), so the return below is not reached.
	    Intent homeIntent= new Intent(Intent.ACTION_MAIN);
        homeIntent.addCategory(Intent.CATEGORY_HOME);
        homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(homeIntent);
        finish();
        System.exit(0);

		return true;
	}
	
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back reopens route selection through its action string and finishes this screen.
			// Returning true consumes the key so the default back handling does not run.
			Intent i = new Intent("com.solsavel.CCNYTransitRouteSelectionActivity");
			startActivity(i);
			finish();
			return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    
    /**
     * Takes no input and publishes no progress. The String result is "Success" or "Failure", and
     * onPostExecute branches on it.
     */
    private class PrepareRouteDetailsSelectionData extends AsyncTask<Void, Object, String> {
		private String task = "Success";
		private CCNYTransitRouteDetailSelectionActivity activityref;
		/**
		 * Written in doInBackground and read in onPostExecute, which runs after doInBackground
		 * returns.
		 */
		private String htmlcontent=null;
		
		//Pass the current activity's reference
		public PrepareRouteDetailsSelectionData(CCNYTransitRouteDetailSelectionActivity activityref)
		{
			this.activityref = activityref;
		}
	    
		protected void onPreExecute() {  
			// The dialog is stored on the activity so onPostExecute can dismiss it later.
			activityref.dialog = new ProgressDialog(activityref);
			activityref.dialog.setMessage("Loading Schedule Calendar..Please Wait");
			activityref.dialog.show();
		}
			
		protected String doInBackground(Void... params) {
			try {
				// RoutesScheduleWrapper runs before Preparehtmlschedule, and both use the
				// selections as they stood when the task started. Any Exception from either call
				// sets task to "Failure".
				try {
					dbnew = new CCNYTransitDbUtilities(CCNYTransitRouteDetailSelectionActivity.this);
				  
					CCNYTransitFeedUtilities proutedetailsobj = new CCNYTransitFeedUtilities(dbnew,gvref);
					proutedetailsobj.RoutesScheduleWrapper(RouteTag,ExistingDirection,ExistingServiceClass,ExistingScheduleClass);
					htmlcontent = proutedetailsobj.Preparehtmlschedule(RouteName,RouteTag,ExistingDirection,ExistingServiceClass,ExistingScheduleClass);					
				} 
				catch(Exception e) {
					task = "Failure";
					e.printStackTrace();
				}
			} 
			catch(Throwable e){		
			}
			// After an exception task tells onPostExecute to stay on this screen.
			return task;
		}
	
		protected void onProgressUpdate(Object... values) {
		}
	
		protected void onPostExecute(String result) {
			// Dismiss only if the dialog is still showing.
			if (activityref.dialog.isShowing()) {
				activityref.dialog.dismiss();
	  		}
			// On failure, show a toast and stay on this screen so the user can change the
			// selections and try again.
			if (!result.equals("Success")) {
				Toast.makeText(getApplicationContext(), "Schedule Calendar could not be loaded", Toast.LENGTH_SHORT).show();
				return;
			}
			//Go to HTML Schedule interface
			Intent i = new Intent("com.solsavel.CCNYTransitScheduleWebViewActivity");
			i.putExtra("HTMLCalendar",htmlcontent);
			i.putExtra("RouteName", RouteName);
			i.putExtra("RouteTag", RouteTag);
			startActivity(i);			
			// Finishing removes this screen, so the schedule screen does not return to it.
			finish();				
		}
	}
}
