/*
 * Lets the user choose how long before a stop's next departure a reminder should fire, and stores
 * that choice in the reminder table. onCreate reads the route, direction, stop and next-departure
 * time from the launching Intent. It then loads any stored offset for that route, direction and
 * stop to preselect a radio button, and wires the group listener and the save button. The listener
 * keeps RbValue and RbValueInMinutes in step with the checked button, and the save handler
 * subtracts RbValue from the departure time and inserts, replaces or deletes the row. Back returns
 * to the arrivals screen with the stop extras the activity came with.
 */
package com.solsavel.ccnytransitservice;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import java.util.Calendar;
import java.util.TimeZone;

public class CCNYTransitChooseReminderActivity extends Activity{
	private RadioGroup radioGroup;
	private RadioButton rbfive,rbten,rbfifteen,rbthirty,rbnever;
	/**
	 * RbValue is the reminder offset in milliseconds, where 0 means no reminder. RbValueInMinutes
	 * is the same offset in minutes and is used only in the too-late dialog text.
	 */
	private long RbValue = 0,RbValueInMinutes=0;
	private String IsDeparture,VehicleID,StopQuery;
	private CCNYTransitDbUtilities dbnew;
	/**
	 * ReminderTimeInMillis is the moment the reminder should fire: ReminderNextDepartureInMillis
	 * minus RbValue, recomputed on each save.
	 */
	private long ReminderTimeInMillis,CurrentTimeInMillis,ReminderNextDepartureInMillis;
	private String ReminderNextDeparture;
	private String RouteDirection,DirectionQuery,RouteTag,RouteName,ArrivalStopTag,ArrivalStopTitle;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.choosereminder_layout);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		RouteTag = getIntent().getStringExtra("RouteTag");
		RouteName = getIntent().getStringExtra("RouteName");
		RouteDirection = getIntent().getStringExtra("RouteDirection");
		DirectionQuery = getIntent().getStringExtra("BrowseDirectionQuery");
		ArrivalStopTag = getIntent().getStringExtra("ArrivalStopTag");
		ArrivalStopTitle = getIntent().getStringExtra("ArrivalStopTitle");
		IsDeparture = getIntent().getStringExtra("IsDeparture");
		VehicleID = getIntent().getStringExtra("VehicleID");
		StopQuery = getIntent().getStringExtra("BrowseStopQuery");
		ReminderNextDeparture = getIntent().getStringExtra("ReminderNextDeparture");
		// The departure time arrives as a decimal string of epoch milliseconds. A missing or
		// non-numeric extra makes Long.parseLong throw NumberFormatException here, before any view
		// is wired.
		ReminderNextDepartureInMillis = Long.parseLong(ReminderNextDeparture);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		radioGroup = (RadioGroup) findViewById(R.id.ReminderrdbGroup);
		rbfive = (RadioButton) findViewById(R.id.radioButton5);
		rbten = (RadioButton) findViewById(R.id.radioButton10);
		rbfifteen = (RadioButton) findViewById(R.id.radioButton15);
		rbthirty = (RadioButton) findViewById(R.id.radioButton30);
		rbnever = (RadioButton) findViewById(R.id.radioButtonnever);
		dbnew = new CCNYTransitDbUtilities(this);
		Cursor curevent = null;
		try{
			dbnew.open();
			// Column 5 of the matching row holds its offset in milliseconds. If no row exists,
			// moveToFirst leaves the cursor before the first row and getLong throws. The catch
			// then leaves RbValue at 0, so the 'never' button is checked.
			curevent = dbnew.getSpecificDeparturesReminderData(ProjectConstant.Agency_Name,RouteName, RouteDirection, ArrivalStopTitle);
			curevent.moveToFirst();
			RbValue = curevent.getLong(5); 
			curevent.close();
			dbnew.close();
		}catch(Exception e)
		{
			if(curevent!=null) curevent.close();
			dbnew.close();
			e.printStackTrace();
		}
		// Only five exact values map to a button: 0, 300000, 600000, 900000 and 1800000 ms. Any
		// other stored value leaves every button unchecked.
		if(RbValue == 0)
		{
			rbnever.setChecked(true);
		}
		else if(RbValue==5*60*1000)
		{
			rbfive.setChecked(true);
		}
		else if(RbValue==10*60*1000)
		{
			rbten.setChecked(true);
		}
		else if(RbValue==15*60*1000)
		{
			rbfifteen.setChecked(true);
		}
		else if(RbValue==30*60*1000)
		{
			rbthirty.setChecked(true);
		}		
		// Example: a stored 900000 ms gives 900000 / 60000 = 15 minutes.
		RbValueInMinutes = RbValue/(60*1000);
		// The listener reads which button is checked rather than switching on checkedId. Choosing
		// 'never' sets RbValue to 0 and leaves RbValueInMinutes at its previous value.
		radioGroup.setOnCheckedChangeListener(
			    new RadioGroup.OnCheckedChangeListener() {
			    	public void onCheckedChanged(RadioGroup group, int checkedId) {
		        if (rbfive.isChecked()) {
		        	RbValue = 5*60*1000;
		        	RbValueInMinutes = 5;
		        }
		        else if (rbten.isChecked()) {
		        	RbValue = 10*60*1000;
		        	RbValueInMinutes = 10;
		        }
		        else if (rbfifteen.isChecked()) {
		        	RbValue = 15*60*1000;
		        	RbValueInMinutes = 15;
		        }
		        else if (rbthirty.isChecked()) {
		        	RbValue = 30*60*1000;
		        	RbValueInMinutes = 30;
		        }
		        else if (rbnever.isChecked()) {
		        	RbValue = 0;
		        }
			  }		        	
		});
		Button remindersave = (Button) findViewById(R.id.remindersavebutton);
		remindersave.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	// These describe the stored row, if any. They keep their zero or null defaults
            	// when the lookup throws.
            	int remindercount=0,id=0;
            	String pvehid=null,pisdeparture=null;
            	CCNYTransitDbUtilities dbreminder = new CCNYTransitDbUtilities(CCNYTransitChooseReminderActivity.this);
            	Cursor curreminderexists = null;
            	// Example: a departure at T with the 10-minute choice gives T - 600000. With
            	// 'never' the result equals T and is not used.
            	ReminderTimeInMillis = ReminderNextDepartureInMillis - RbValue;
            	Calendar cal = Calendar.getInstance(TimeZone.getDefault());			
				CurrentTimeInMillis = cal.getTimeInMillis();
            	try{
            		dbreminder.open();
            		curreminderexists = dbreminder.getSpecificDeparturesReminderData(ProjectConstant.Agency_Name,RouteName, RouteDirection, ArrivalStopTitle);
            		curreminderexists.moveToFirst();
            		// getCount is read before column 6. With no stored row, remindercount is
            		// therefore already 0 when getInt(6) throws, which steers the code into the
            		// insert path below.
            		remindercount = curreminderexists.getCount();
            		id = curreminderexists.getInt(6);
            		pvehid = curreminderexists.getString(7);
            		pisdeparture = curreminderexists.getString(8);
            		curreminderexists.close();
    				dbreminder.close();
            	}catch(Exception e)
            	{
            		if(curreminderexists!=null) curreminderexists.close();
            		dbreminder.close();
            		e.printStackTrace();
            	}
            	try{
            		// With no stored row, only a nonzero offset whose fire time is still ahead is
            		// saved. A past fire time shows a dialog instead, and 'never' does nothing.
            		if(remindercount == 0)
            		{
            			// Equality counts as in time, so a reminder due exactly now is still
            			// saved.
            			if((RbValue > 0) && (CurrentTimeInMillis <= ReminderTimeInMillis))
            			{
            				dbreminder.insertDeparturesReminderRow(ProjectConstant.Agency_Name,RouteName, RouteDirection, ArrivalStopTitle, ReminderTimeInMillis, RbValue,VehicleID,IsDeparture);
                			Toast.makeText(getApplicationContext(),"Departure reminder saved successfully", Toast.LENGTH_SHORT).show();
                		}
            			else if((RbValue > 0) && (CurrentTimeInMillis > ReminderTimeInMillis))
             	       {
            				AlertDialog.Builder alertDialog = new AlertDialog.Builder(CCNYTransitChooseReminderActivity.this);
            				alertDialog.setTitle("Set Reminder");
            				// With a 10-minute offset this reads 'Next Departure in less than 10
            				// minutes.Cannot set reminder.'. The dialog only dismisses, and
            				// nothing is written.
            				alertDialog.setMessage("Next Departure in less than "+RbValueInMinutes+" minutes."+"Cannot set reminder.");
            				alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            					public void onClick(DialogInterface dialog, int which) {
            						dialog.cancel();
            					}
            				});        
            				alertDialog.create().show();
             	       }
            		}
                	else
                	{
                		// With a stored row, the row is deleted and re-inserted with the new fire
                		// time and offset. It keeps the row's own vehicle ID and departure flag
                		// rather than this Intent's.
                		if((RbValue > 0) && (CurrentTimeInMillis <= ReminderTimeInMillis))
                		{
                			dbreminder.deleteDeparturesReminderRow(id);
                			dbreminder.insertDeparturesReminderRow(ProjectConstant.Agency_Name,RouteName, RouteDirection, ArrivalStopTitle, ReminderTimeInMillis, RbValue,pvehid,pisdeparture);
                			Toast.makeText(getApplicationContext(),"Departure reminder saved successfully", Toast.LENGTH_SHORT).show();
                		}
                		else if((RbValue > 0) && (CurrentTimeInMillis > ReminderTimeInMillis))
            			{
                			AlertDialog.Builder alertDialog = new AlertDialog.Builder(CCNYTransitChooseReminderActivity.this);
            				alertDialog.setTitle("Set Reminder");
            				alertDialog.setMessage("Next Departure in less than "+RbValueInMinutes+" minutes."+"Cannot set reminder.");
            				alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            					public void onClick(DialogInterface dialog, int which) {
            						dialog.cancel();
            					}
            				});        
            				alertDialog.create().show();
             	       	}
                		else if(RbValue == 0)
                		{
                			// Choosing 'never' with an existing row removes the row and shows the
                			// same success toast.
                			dbreminder.deleteDeparturesReminderRow(id);
                			Toast.makeText(getApplicationContext(),"Departure reminder saved successfully", Toast.LENGTH_SHORT).show();
                		}
                	}
            	}
            	catch(Exception e){e.printStackTrace();}
            }
		});
	}
	public void onDestroy() {
		super.onDestroy();        
		finish();
	}
	@Override
	public void onStop() {
		super.onStop();
	}
	@Override
	public void onResume() {
	    super.onResume();		
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    boolean handled = false;
	    // Back is consumed here: the arrivals screen is started by its action string with the
	    // route and stop extras, and this activity finishes. IsDeparture, VehicleID and the
	    // departure time are not passed on.
	    if (keyCode == KeyEvent.KEYCODE_BACK)
	    { 
	      Intent intent = new Intent("com.solsavel.CCNYTransitArrivalsActivity");
	      intent.putExtra("RouteTag", RouteTag);
	      intent.putExtra("RouteName", RouteName);
	      intent.putExtra("RouteDirection", RouteDirection);
	      intent.putExtra("BrowseDirectionQuery", DirectionQuery);
	      intent.putExtra("ArrivalStopTag", ArrivalStopTag);
	      intent.putExtra("ArrivalStopTitle", ArrivalStopTitle);
	      intent.putExtra("BrowseStopQuery", StopQuery);
	      startActivity(intent);
	      finish();
	      handled = true;
	    }
	    else 
	    {
	      handled = super.onKeyDown(keyCode, event);  //The default lets it show the activity  
	    } 
	    return handled;
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	   super.onConfigurationChanged(newConfig);
	}
}
