/*
 * Lists every stored route in a spinner and lets the user pick one to continue. Route names and
 * tags are kept in parallel arrays filled from one database query, and the spinner listener keeps
 * ExistingRouteName and ExistingRouteTag on the selected position. Next runs an AsyncTask that
 * calls RoutesScheduleWrapper with the chosen tag. On success it starts the route detail selection
 * screen with the RouteTag and RouteName extras that screen expects.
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
import android.widget.Toast;

public class CCNYTransitRouteSelectionActivity extends Activity {
	
	//Widget references
	private Spinner routeSpinner;
	private Button Nextbt;
	
	/**
	 * The current selection is sent as extras. Both fields stay null when the route count is 0.
	 */
	private String ExistingRouteName;
	private String ExistingRouteTag;
	private CCNYTransitGlobalVariables gvref = new CCNYTransitGlobalVariables();
	/**
	 * The spinner position shared by onCreate and the listener. It is 0 during onCreate, so the
	 * first route is the default.
	 */
	private int index=0;
	
	private int jRouteCount;
	/**
	 * Parallel arrays, so the same index gives the name and tag from the same database row.
	 */
	private String jRouteName[];
	private String jRouteTag[];
	
	private ProgressDialog dialog;
	
    private CCNYTransitDbUtilities dbnew;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.routeselect_layout);
		
		//Setting device orientation to portrait
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		routeSpinner = (Spinner) findViewById(R.id.Routespinner);
		
		// The helper is opened and closed separately around the count query and the list query.
		CCNYTransitDbUtilities dbobj = new CCNYTransitDbUtilities(this);
				
		//take cursor and get count
		dbobj.open();
		Cursor curroutecount = dbobj.getroutesCount();
		// The count query returns one row whose first column is the number of routes.
		curroutecount.moveToFirst();	
		jRouteCount = curroutecount.getInt(0);					
		curroutecount.close();
		dbobj.close();
		
		if(jRouteCount>0)
		{
			dbobj.open();
			// Each row holds the route name in column 0 and its tag in column 1.
			Cursor curroutename = dbobj.getroutesData(0);
			curroutename.moveToFirst();
			
			jRouteName = new String[jRouteCount]; 
			jRouteTag = new String[jRouteCount]; 
			jRouteName[0]=null;
			jRouteTag[0]=null;
			
			// Reads jRouteCount rows, filling both arrays at the same index before moving the
			// cursor.
			for(int i=0;i<jRouteCount;i++)
			{				
				jRouteName[i] = curroutename.getString(0);
				jRouteTag[i] = curroutename.getString(1);
				curroutename.moveToNext();
			}    					
			curroutename.close();
			dbobj.close();	
			
			
			// The spinner shows only names. The tag is found by using the same position in
			// jRouteTag.
			ArrayAdapter<String> routenameadapter = new ArrayAdapter<String>(this,
                    android.R.layout.simple_spinner_item, jRouteName);
	        routeSpinner.setAdapter(routenameadapter);

			ExistingRouteName = jRouteName[index];
			ExistingRouteTag = jRouteTag[index];
		}
				
		routeSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
						int position, long id) {
				index = parent.getSelectedItemPosition();
				// For example, position 2 sets the name to jRouteName[2] and the tag to
				// jRouteTag[2].
				ExistingRouteName = jRouteName[index];
				ExistingRouteTag = jRouteTag[index];				
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {				
			}					
		});
		
		//Attach the listener to the Next button
		Nextbt = (Button) findViewById(R.id.buttonnextroutedetails);		
		Nextbt.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				// A new task is created per click, because an AsyncTask instance runs only once.
				PrepareRouteDetailsData prdd =  new PrepareRouteDetailsData(CCNYTransitRouteSelectionActivity.this);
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
		
		// Above Gingerbread MR1 the exit item is built in code; older versions inflate the menu
		// resource.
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
		MenuItem mnu_exit = menu.add(0,0,0,"Item_Exit");
		{
			mnu_exit.setIcon(R.drawable.ic_menu_exit);
			mnu_exit.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return MenuChoice(item);
	}
	
	/**
	 * Any menu item shows the home screen, finishes the activity and ends the process with
	 * System.exit(0).
	 */
	private boolean MenuChoice(MenuItem item) {
		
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
			// Back returns to the main activity through an explicit intent and finishes this one.
			Intent i = new Intent(CCNYTransitRouteSelectionActivity.this, CCNYTransitMainActivity.class);
			startActivity(i);
			finish();
			return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    
    private class PrepareRouteDetailsData extends AsyncTask<Void, Object, String> {
		private String task = "Success";
		private CCNYTransitRouteSelectionActivity activityref;
		
		//Pass the current activity's reference
		public PrepareRouteDetailsData(CCNYTransitRouteSelectionActivity activityref)
		{
			this.activityref = activityref;
		}
	    
		protected void onPreExecute() {  
			activityref.dialog = new ProgressDialog(activityref);
			activityref.dialog.setMessage("Loading Route Schedule Details..Please Wait");
			activityref.dialog.show();
		}
			
		/**
		 * Only the route tag is passed here. Direction and classes are chosen on the next screen.
		 */
		protected String doInBackground(Void... params) {
			try {
				try {
					  dbnew = new CCNYTransitDbUtilities(CCNYTransitRouteSelectionActivity.this);
				  
					CCNYTransitFeedUtilities proutedetailsobj = new CCNYTransitFeedUtilities(dbnew,gvref);
					proutedetailsobj.RoutesScheduleWrapper(ExistingRouteTag);
				} 
				catch(Exception e) {
					task = "Failure";
					e.printStackTrace();
				}
			} 
			catch(Throwable e){		
			}
			// If the wrapper threw, task keeps this screen open.
			return task;
		}
	
		protected void onProgressUpdate(Object... values) {
		}
	
		protected void onPostExecute(String result) {
			if (activityref.dialog.isShowing()) {
				activityref.dialog.dismiss();
	  		}
			// On failure, show a toast and stay here so the user can retry or pick another route.
			if (!result.equals("Success")) {
				Toast.makeText(getApplicationContext(), "Route Schedule Details could not be loaded", Toast.LENGTH_SHORT).show();
				return;
			}
			 
			// The detail screen is reached through its action string and reads the "RouteTag" and
			// "RouteName" extras.
			Intent i = new Intent("com.solsavel.CCNYTransitRouteDetailSelectionActivity");
			//Go to next interface
			i.putExtra("RouteTag", ExistingRouteTag);
			i.putExtra("RouteName", ExistingRouteName);
			startActivity(i);
			
			finish();		
				
		}
	}
}
