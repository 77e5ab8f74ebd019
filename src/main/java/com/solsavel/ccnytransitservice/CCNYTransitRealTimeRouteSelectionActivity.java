/*
 * First step of the real-time arrivals flow. It fills a spinner with route names from the local
 * database, keeps their tags in a parallel array, and tracks the chosen pair in ExistingRouteName
 * and ExistingRouteTag. Next starts PrepareDirectionData, which shows a progress dialog and loads
 * the route configuration for the chosen tag off the main thread through CCNYTransitFeedUtilities.
 * On success it opens the direction screen with the tag and name. Back goes to the main activity,
 * and the menu exits to the home screen.
 */
package com.solsavel.ccnytransitservice;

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

public class CCNYTransitRealTimeRouteSelectionActivity extends Activity {

    /**
     * jRouteName and jRouteTag are parallel arrays: index i in both comes from the same row, so
     * one spinner position picks both.
     */
    private String[] jRouteName;
    private String[] jRouteTag;
    private int jRouteCount;
    private Spinner routeSpinner;
    private String ExistingRouteName;
    private String ExistingRouteTag;
    private int index=0;
    private Button Nextbt;
    private ProgressDialog dialog;
    /**
     * One instance per activity, handed to every feed load started from this screen.
     */
    private CCNYTransitGlobalVariables gvref = new CCNYTransitGlobalVariables();
    private CCNYTransitDbUtilities dbnew;

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.routeselect_layout);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        
        TextView headerText = (TextView)findViewById(R.id.RouteHeaderTextView);
        headerText.setText("Real Time Arrivals");
        
       routeSpinner = (Spinner)findViewById(R.id.Routespinner);
        
        Cursor curroutename=null;
        Cursor curroutecount=null;
       /* code to get the total count from the database to build the array*/
       CCNYTransitDbUtilities dbobj = new CCNYTransitDbUtilities(this);
       dbobj.open();
       // The count query returns a single row holding the total in column 0.
       curroutecount = dbobj.getroutesCount();
       curroutecount.moveToFirst();
       jRouteCount = curroutecount.getInt(0);
       curroutecount.close();
       dbobj.close();
     
       // With a count of 0 the arrays stay null, no adapter is set, and the selected tag and name
       // stay null.
       if(jRouteCount > 0)
       {
    	  dbobj.open();
    	  // Rows carry the name in column 0 and the tag in column 1. The loop reads exactly as
    	  // many rows as the count query reported.
    	  curroutename = dbobj.getroutesData(0);
    	  curroutename.moveToFirst();
    	  jRouteName = new String[jRouteCount];
    	  jRouteTag  = new String[jRouteCount];
    	  jRouteName[0] = null;
    	  jRouteTag[0] = null;
    	  for(int i=0; i<jRouteCount;i++){
    		 jRouteName[i]=curroutename.getString(0);
    		 jRouteTag[i]=curroutename.getString(1);
    		 curroutename.moveToNext();
    		 }
    	  curroutename.close();
    	  dbobj.close();
    	  ArrayAdapter<String> routenameadapter  = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,jRouteName);
          routeSpinner.setAdapter(routenameadapter);
          
          // The first entry seeds the selection, matching the spinner's initial position.
          ExistingRouteName=jRouteName[index];
          ExistingRouteTag=jRouteTag[index];
       }
       
       routeSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
			index = parent.getSelectedItemPosition();
			ExistingRouteName=jRouteName[index];
			ExistingRouteTag =jRouteTag[index];
		     
			}
			
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
         	});
       
       Nextbt  = (Button)findViewById(R.id.buttonnextroutedetails);
       Nextbt.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
		       // A fresh task is made on each click, because an AsyncTask instance can be executed
		       // only once; each run also creates its own dialog.
		       PrepareDirectionData prdd = new PrepareDirectionData(CCNYTransitRealTimeRouteSelectionActivity.this);
		       prdd.execute();
			}
			
         });
    }
    
    /**
     * Sits between this screen and the direction screen. The result string stays "Success" unless
     * the config load throws, and only a success starts the next screen.
     */
    private class PrepareDirectionData extends AsyncTask<Void, Object, String> {
		private  CCNYTransitRealTimeRouteSelectionActivity activityref;
		private  String task= "Success";
		
		public PrepareDirectionData(CCNYTransitRealTimeRouteSelectionActivity activityref) { 
			this.activityref = activityref; 
		}		
		
		@Override
		protected void onPreExecute() {
			// The dialog is stored on the activity so onPostExecute can dismiss it on the UI
			// thread.
			activityref.dialog = new ProgressDialog(activityref);
			activityref.dialog.setMessage("Loading Route Details..Please Wait");
			activityref.dialog.show();
		}

		@Override
		protected String doInBackground(Void... params) {
			
			// Errors from the config load are printed and set task, so the next screen opens
			// only if loading succeeded; anything else thrown is swallowed.
			try{
				try{
					// The database helper uses the outer activity as context and is kept in the
					// field dbnew.
					dbnew  = new CCNYTransitDbUtilities(CCNYTransitRealTimeRouteSelectionActivity.this);
					CCNYTransitFeedUtilities prealtimetrackobj = new CCNYTransitFeedUtilities(dbnew,gvref);
					// Reads ExistingRouteTag when the task runs, so it uses whatever route is
					// selected at that moment.
					prealtimetrackobj.RouteConfigWrapper(ExistingRouteTag);
				}
				catch(Exception e){
					task="Failure";
					e.printStackTrace();
				}
				
			}
			catch(Throwable e){
				
			}
           return task;
        }
			
		@Override
		protected void onProgressUpdate(Object... params) {
			
		}

		@Override
		protected void onPostExecute(String result) 
		{	
			// The isShowing check avoids dismissing a dialog that is already gone.
			if (activityref.dialog.isShowing())
				activityref.dialog.dismiss();
			// On failure a short toast is shown and the user stays on this screen to choose again.
			if(!result.equals("Success")) {
				Toast.makeText(getApplicationContext(), "Route Details could not be loaded", Toast.LENGTH_SHORT).show();
				return;
			}
			
			 // The direction screen reads these two extras and queries the directions for that
			 // tag, so it starts only after the load above has returned.
			 Intent i = new Intent("com.solsavel.CCNYTransitRealTimeDirectionActivity");
		     i.putExtra("RouteTag", ExistingRouteTag);
		     i.putExtra("RouteName", ExistingRouteName);
		     startActivity(i);
		     finish();
		 }	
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
    public void onDestroy() {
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
          // Levels above 10 add the exit item in code as an always-shown action; older levels
          // inflate the menu resource.
          if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1)
               CreateMenu(menu);       
          else {
                android.view.MenuInflater inflater = getMenuInflater();
                inflater.inflate(R.menu.ccnytransit_menu, menu);
          }
            return true;
	 }
	 
	 private void CreateMenu(Menu menu) {

         MenuItem mnu_exit = menu.add(0, 0, 0, "Item_Exit");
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
	  * Any item exits: it opens the home screen, finishes this activity, then calls
	  * System.exit(0), which ends the process.
	  */
	 private boolean MenuChoice(MenuItem item) {
	   
	   // **Exit Interface Activity**//
	   Intent homeIntent = new Intent(Intent.ACTION_MAIN);
	   homeIntent.addCategory( Intent.CATEGORY_HOME );
	   homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	   startActivity(homeIntent);
	   finish();
	   System.exit(0);
	   return true;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		boolean retValue;
		if( keyCode == KeyEvent.KEYCODE_BACK )
          {
			
			// Back opens the main activity explicitly and finishes this one, in place of the
			// default back handling.
			Intent i = new Intent(this,CCNYTransitMainActivity.class);
			startActivity(i);
			finish();
			retValue = true;
          }
          else
      	      retValue = super.onKeyDown( keyCode, event );
         return( retValue );
		
	}
}
