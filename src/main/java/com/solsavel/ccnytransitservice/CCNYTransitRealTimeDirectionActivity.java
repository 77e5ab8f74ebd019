/*
 * Second step of the real-time arrivals flow. Given a route tag and name from the launching
 * intent, it lists that route's distinct directions from the local database in a spinner. The Next
 * button forwards the tag, name and chosen direction to the stop-loading screen. The chosen
 * direction is held in ExistingRouteDirection, which is set to the first entry at load and updated
 * by the spinner listener.
 */
package com.solsavel.ccnytransitservice;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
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

public class CCNYTransitRealTimeDirectionActivity extends Activity {

    /**
     * Direction names in cursor order; stays null when no directions were found.
     */
    private String[] jRouteDirection;
    private int jDirectionCount;
    private Spinner routeSpinner;
    /**
     * Sent as the RouteDirection extra; it stays null if the route had no directions.
     */
    private String ExistingRouteDirection;
    private int index=0;
    private Button Nextbt;
    private String RouteTag;
    private String RouteName;
    
    /** Called when the activity is first created. */
   
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.routeselect_layout);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        
        RouteTag  = getIntent().getStringExtra("RouteTag");
        RouteName = getIntent().getStringExtra("RouteName");
        
        TextView headerText = (TextView)findViewById(R.id.RouteHeaderTextView);
        headerText.setText("Real Time Arrivals");
         
        TextView selectText = (TextView)findViewById(R.id.SelectRouteTextView);
        selectText.setText("Select Direction :");
        
        routeSpinner = (Spinner)findViewById(R.id.Routespinner);
       
        Cursor curdircount = null;
        Cursor curdirname  = null; 
        
        /* code to get the total count from the database to build the array*/
        CCNYTransitDbUtilities dbobj = new CCNYTransitDbUtilities(this);
        // The first query is used only for its row count. Any exception, including a failed open,
        // sets the count to 0, so the spinner gets no adapter.
        try{
        	dbobj.open();
        	curdircount = dbobj.getdistinctrouteConfigDirection(RouteTag);
        	curdircount.moveToFirst();
        	jDirectionCount = curdircount.getCount();
        	curdircount.close();
        	dbobj.close();
        }
        catch (Exception e) {
        	jDirectionCount = 0;
        	dbobj.close();
		}
        
        // The same query runs again and is read row by row, so the array length equals the earlier
        // count; for example, 2 rows fill entries 0 and 1.
        if(jDirectionCount > 0){
        	dbobj.open();
        	curdirname = dbobj.getdistinctrouteConfigDirection(RouteTag);
        	curdirname.moveToFirst();
        	jRouteDirection = new String[jDirectionCount];
        	jRouteDirection[0]=null;
        	for(int i=0; i<jDirectionCount;i++){
        		// Column 0 of each row holds the direction text.
        		jRouteDirection[i] = curdirname.getString(0);
        		curdirname.moveToNext();
        	}
        	curdirname.close();
        	dbobj.close();
        	ArrayAdapter<String> routediradapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,jRouteDirection);
            routeSpinner.setAdapter(routediradapter);
            
            // Seeds the selection with the first direction, matching the spinner's initial
            // position, so Next works even if the user never touches the spinner.
            ExistingRouteDirection=jRouteDirection[index];
        }
        
        routeSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				
				// The spinner position indexes jRouteDirection directly, which lines up because
				// the adapter was built from that same array.
				index = parent.getSelectedItemPosition();
				ExistingRouteDirection=jRouteDirection[index];
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
         	});
              
       Nextbt  = (Button)findViewById(R.id.buttonnextroutedetails);
       Nextbt.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
			   
			   // Started by action string, so the target activity must declare this action in the
			   // manifest. finish() keeps this screen off the back stack.
			   Intent i = new Intent("com.solsavel.CCNYTransitLoadStopsActivity");
		       i.putExtra("RouteTag", RouteTag);
		       i.putExtra("RouteName", RouteName);
		       i.putExtra("RouteDirection",ExistingRouteDirection );
		       
		       startActivity(i);
		       finish();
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
          // Levels above 10 add the item in code so it can show as an action-bar action; older
          // levels inflate the menu resource instead.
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
	  * Ignores which item was chosen: any selection opens the home screen, finishes this activity
	  * and ends the process with System.exit(0).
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
		// Back is consumed and replaced by a jump to the route selection screen, finishing this
		// one; other keys keep their default handling.
		if( keyCode == KeyEvent.KEYCODE_BACK )
          {
			
			Intent i = new Intent("com.solsavel.CCNYTransitRealTimeRouteSelectionActivity");
			startActivity(i);
			finish();
			retValue = true;
          }
          else
      	      retValue = super.onKeyDown( keyCode, event );
         return( retValue );
		
	}
}
