/*
 * Shows predicted arrival and departure times for one route at one stop, grouped by direction,
 * from records read through CCNYTransitDbUtilities. onCreate and the Load More button each read up
 * to five direction rows and hand each one to makeDirectionRowGUI, which builds a table row and
 * stores that row's reminder data. Each read passes the last pid it saw as the query argument for
 * the next one. Reminder buttons and allstrings entries are appended together, so a button's list
 * position finds its data. Search, reminder and back all start another activity with the route and
 * stop extras and then finish this one.
 */
package com.solsavel.ccnytransitservice;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * Class to create a Arrivals Listview
 */
@SuppressWarnings("deprecation")
public class CCNYTransitArrivalsActivity extends Activity  {
	
	/**
	 * Opened and closed around each query and reassigned by every click handler;
	 * makeDirectionRowGUI uses its own local instance instead.
	 */
	private CCNYTransitDbUtilities dbnew;
	
	/**
	 * Filled from the launching intent's extras in onCreate and passed on as extras by every
	 * screen this one starts.
	 */
	private String  RouteTag,RouteDirection,DirectionQuery,RouteName;
	private String  StopQuery,ArrivalStopTitle,ArrivalStopTag;
	
	
	/**
	 * Held in fields so the catch blocks can close whichever cursor was open when a read failed.
	 */
	private Cursor curarrivaldetails;
	private Cursor curarrivalloc;
	private Cursor curmessage;
	
	private TextView headertextview;

	private Button LoadMorebt,Messagesbt;
	
	/**
	 * Kept parallel to allstrings: makeDirectionRowGUI appends one button and one String[] per row
	 * in the same order, so equal indexes describe the same row.
	 */
	private final ArrayList<Button> allsetReminderButtons=new ArrayList<Button>();
	
	private ArrayList<String[]> allstrings=new ArrayList<String[]>();
	
	/**
	 * Last pid read from the direction cursor. It starts at 0 and is passed to each later query
	 * made by Load More.
	 */
	private int maxpid=0;
	
	private ImageView searchimageView;
	private TextView searchedittext;
	private TableLayout arrivaltablelayout;
	
	
	//For the reminder
	private long nextarrivalinmillis;
	/**
	 * Taken from the first detail row of the direction being built and copied into its allstrings
	 * entry. If a direction has no detail rows, the values from the previous direction stay.
	 */
	private String nisdeparture,nvehicleid;
	
    //Stuff for scroll
    private int tagguiindex=0;
    /**
     * tagguiindex is the table position of the last row added, and prevtagguiindex is where the
     * next batch starts. A first full batch uses positions 0 to 4 and leaves prevtagguiindex at 5.
     */
    private int prevtagguiindex=0;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
        super.onCreate(savedInstanceState);
        setContentView(R.layout.stoplocations_layout);
        allstrings.clear();
  
        // Portrait is forced and the screen is kept on while this activity is shown.
        setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		RouteTag = getIntent().getStringExtra("RouteTag");
		RouteName = getIntent().getStringExtra("RouteName");
		RouteDirection = getIntent().getStringExtra("RouteDirection");
		DirectionQuery = getIntent().getStringExtra("BrowseDirectionQuery");
		
		ArrivalStopTag = getIntent().getStringExtra("ArrivalStopTag");
		ArrivalStopTitle = getIntent().getStringExtra("ArrivalStopTitle");
		StopQuery = getIntent().getStringExtra("BrowseStopQuery");
		
		
			
		allsetReminderButtons.clear();
		searchedittext = (TextView) findViewById(R.id.searchstoploceditText);
		// The shared layout's search box filters by direction here and is prefilled with the query
		// this screen was started with.
		searchedittext.setHint("Direction");
		searchedittext.setText(DirectionQuery);
		searchimageView = (ImageView) findViewById (R.id.searchstopimageView);
		
		headertextview = (TextView) findViewById(R.id.stoplocationstextView);
		headertextview.setText("Arrivals for Route : "+RouteName+" and Stop : "+ArrivalStopTitle);
		
		arrivaltablelayout = (TableLayout) findViewById(R.id.stoplocdettablelayout);
		
		
		
		
		String vdirectiontitle=null;
		int k=0;
		//Cargando predictions per stop id.
		try{

			dbnew = new CCNYTransitDbUtilities(this);
			dbnew.open();
			// An empty or null DirectionQuery is sent as null; otherwise the typed text is sent.
			if(DirectionQuery!=null && !DirectionQuery.equalsIgnoreCase("") ) {
				curarrivalloc=dbnew.getdistinctpredictionsDirection(RouteTag, ArrivalStopTitle,maxpid,DirectionQuery);	
			}
			else {
				curarrivalloc=dbnew.getdistinctpredictionsDirection(RouteTag, ArrivalStopTitle,maxpid,null);
				
			}
			
			curarrivalloc.moveToFirst();
			// Reads at most five rows per batch. With fewer rows, the read after the last row
			// throws and control goes to the catch, leaving the rows already added in the table.
			for (k=0; k<5; k++)
			{
				
				vdirectiontitle=curarrivalloc.getString(0);
				maxpid=curarrivalloc.getInt(1);
				
				tagguiindex=prevtagguiindex+k;
				makeDirectionRowGUI(vdirectiontitle,maxpid,tagguiindex);
				curarrivalloc.moveToNext();
			}
			// The next batch starts one position past the last one used.
			prevtagguiindex=tagguiindex+1;
			curarrivalloc.close();
			dbnew.close();
			
			
			
		}
		catch (Exception e)
		{
			if(curarrivalloc!=null) curarrivalloc.close();
			dbnew.close();
			// The toast appears only when the failure came before any row was added, so an empty
			// result shows it but a short batch does not.
			if(k==0) {
			Toast.makeText(
        			getApplicationContext(),
        			"No Arrivals Data to load", 
        			Toast.LENGTH_SHORT	).show();

			}
		}
		
		
		
		searchimageView.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				
				// Restarts this activity with the typed text as the direction filter; finish
				// removes the current instance, so only the filtered one remains.
				DirectionQuery = searchedittext.getText().toString();
					Intent i=new Intent("com.solsavel.CCNYTransitArrivalsActivity");
					i.putExtra("RouteTag", RouteTag);
					i.putExtra("RouteName", RouteName);
					
					i.putExtra("ArrivalStopTag", ArrivalStopTag);
					i.putExtra("ArrivalStopTitle", ArrivalStopTitle);
					i.putExtra("RouteDirection", RouteDirection);
					i.putExtra("BrowseStopQuery", StopQuery);
					i.putExtra("BrowseDirectionQuery", DirectionQuery);
					
					startActivity(i);	
					finish();
				
			}
		});
		
		
		LoadMorebt=(Button) findViewById(R.id.loadmorestopbutton);
		LoadMorebt.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				
				int k=0;
				
				//Cargando predictions per stop id.
				try{
					
					dbnew = new CCNYTransitDbUtilities(CCNYTransitArrivalsActivity.this);
					dbnew.open();
					// Same read as in onCreate, continuing from the current maxpid and table
					// position, so new rows go after the existing ones.
					if(DirectionQuery !=null && !DirectionQuery.equalsIgnoreCase("") ) {
						curarrivalloc=dbnew.getdistinctpredictionsDirection(RouteTag, ArrivalStopTitle,maxpid,DirectionQuery);	
					}
					else {
						curarrivalloc=dbnew.getdistinctpredictionsDirection(RouteTag, ArrivalStopTitle,maxpid,null);
						
					}
					
					curarrivalloc.moveToFirst();
					for (k=0; k<5; k++)
					{
						
						String vdirectiontitle=curarrivalloc.getString(0);
						
						maxpid=curarrivalloc.getInt(1);
						
						tagguiindex=prevtagguiindex+k;
						makeDirectionRowGUI(vdirectiontitle,maxpid,tagguiindex);
						curarrivalloc.moveToNext();
					}
					prevtagguiindex=tagguiindex+1;
					curarrivalloc.close();
					dbnew.close();
					
					
					
				}
				catch (Exception e)
				{
					if(curarrivalloc!=null) curarrivalloc.close();
					dbnew.close();
					if(k==0) {
					Toast.makeText(
		        			getApplicationContext(),
		        			"No Arrivals Data to load", 
		        			Toast.LENGTH_SHORT	).show();
					}
				}
			
			}
		});
		
		Messagesbt=(Button) findViewById(R.id.stopmapbutton);
		Messagesbt.setText("Messages");
		Messagesbt.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
		        String vmessagestring=null;
		        String vmessage=null;
		        int q=0;
		       try {
				  dbnew = new CCNYTransitDbUtilities(CCNYTransitArrivalsActivity.this);
				  dbnew.open();
				  curmessage=dbnew.getMessages(RouteTag, ArrivalStopTitle);
				  curmessage.moveToFirst();
				  // Builds numbered text starting at 0. For example, messages A and B give "0.
				  // A\n\n1. B\n\n".
				  for(q=0;q<curmessage.getCount();q++) {
				    vmessage=curmessage.getString(0);
				    vmessagestring=(vmessagestring==null ? "" : vmessagestring)+q+". "+vmessage+"\n\n";
				    curmessage.moveToNext();
				   }
				  curmessage.close();
				  dbnew.close();
			   }	
		       catch ( Exception e) {
		    	   dbnew.close();
			       vmessagestring="No messages published at this time.";
		       }
		       // Zero rows leave the text null, so both that case and a failed read show the same
		       // default message.
		       if (vmessagestring==null || vmessagestring.equalsIgnoreCase("")) {
		    	   vmessagestring="No messages published at this time.";
		       }
		       AlertDialog.Builder alertDialog = new AlertDialog.Builder(CCNYTransitArrivalsActivity.this);
			   alertDialog.setTitle("Messages");
			   alertDialog.setMessage(vmessagestring);
			   alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			      public void onClick(DialogInterface dialog, int which) {
			      dialog.cancel();
			      }
			      }); 
			   alertDialog.create().show();
	
			}
		});
		
	}
	
	/**
	 * Adds a row with the arrival or departure times for one direction.
	 */
	private void makeDirectionRowGUI(String sdirectiontitle,int pkid, int index){
		
		String DepartureTimesListString=null;
		
		String ArrivalTimesListString=null;
		
		
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		
		
		String paddeddirectiontitle;
		// Titles shorter than 100 characters are padded with spaces to 100; a 6-character title
		// gets 94 trailing spaces.
		if(sdirectiontitle.length()<100) {
			
			StringUtils su=new StringUtils();
			paddeddirectiontitle="Direction : "+su.padRight(sdirectiontitle,100);
			
		}
		else {
			paddeddirectiontitle="Direction : "+sdirectiontitle;
		}
		
		
	   // This local variable shadows the field, so opening and closing it here does not reassign
	   // the connection the calling loop still holds open.
	   CCNYTransitDbUtilities dbnew = new CCNYTransitDbUtilities(this);
	   try {	
		dbnew.open();	
		
		curarrivaldetails=dbnew.getpredictionsDetail(RouteTag,sdirectiontitle,ArrivalStopTitle);
		
		curarrivaldetails.moveToFirst();
		for(int k=0;k<curarrivaldetails.getCount();k++) {
		  String visdeparture=curarrivaldetails.getString(0); 
		  int vminutes=curarrivaldetails.getInt(1);
		  String vvehicleid=curarrivaldetails.getString(2);
		  
		  // Each prediction's minutes are added to the current local time; for example, 7 minutes
		  // at 13:58 gives 14:05.
		  Calendar cal = Calendar.getInstance(TimeZone.getDefault());
		  cal.add(Calendar.MINUTE, vminutes);
		  if(k==0) {
			  nextarrivalinmillis=cal.getTimeInMillis();
			  nisdeparture=visdeparture;
			  nvehicleid=vvehicleid;
		  }
		  Integer hour = cal.get(Calendar.HOUR_OF_DAY);
		  Integer minute = cal.get(Calendar.MINUTE);
		  String vdeparttimehour=null;
		  String vdeparttimeminute=null;
		
		  // Hours and minutes below 10 get a leading zero, so 9:05 shows as "09:05".
		  if(hour<10) {
		   vdeparttimehour="0"+hour.toString();
		  }  
		  else {
		   vdeparttimehour=hour.toString();
		  }
		
		  if(minute<10) {
			   vdeparttimeminute="0"+minute.toString();
		  }  
		  else {
			  vdeparttimeminute=minute.toString();
		  }
		  String vnextarrdep=vdeparttimehour+":"+vdeparttimeminute;
		  
		  // A flag of "false" in any letter case counts as an arrival; every other value is listed
		  // under departures.
		  if(visdeparture.equalsIgnoreCase("false")) {
			  if(ArrivalTimesListString==null) {
				  ArrivalTimesListString="Arrivals :\n\n"+vnextarrdep+" VehID :"+vvehicleid;
			  }  
			  else {
			      ArrivalTimesListString=ArrivalTimesListString+"\n"+vnextarrdep+" VehID :"+vvehicleid;
			  }
		   
		  }  
		  else {
			  if(DepartureTimesListString==null) {
				  DepartureTimesListString="Departures :\n\n"+vnextarrdep+" VehID :"+vvehicleid;
			  }  
			  else {
				  DepartureTimesListString=DepartureTimesListString+"\n"+vnextarrdep+" VehID :"+vvehicleid;
			  } 
			   
		  }
		   
		  curarrivaldetails.moveToNext();
		}
		curarrivaldetails.close();
		dbnew.close();
	    }
	    catch (Exception e) {
		 dbnew.close();
		
	      ArrivalTimesListString="Arrivals : \n\nNo Predictions Available";
	    }
		
		  View newStopLoclistView = inflater.inflate(R.layout.stoplocationsrow_layout, null);
		  
		  
			ImageView arrdepimg = (ImageView) newStopLoclistView.findViewById(R.id.stoprowimageView);
			
			// If the direction has any arrival, only arrivals are shown, with the arrival icon;
			// departures appear only when there are no arrivals. The catch above sets the arrival
			// text, so a failed read shows the no-predictions line.
			if(ArrivalTimesListString!=null && !ArrivalTimesListString.equalsIgnoreCase("")){		  
				arrdepimg.setImageResource(R.drawable.arrival);
			} 	  
			else {
				arrdepimg.setImageResource(R.drawable.departure);
			}
			
			
			TextView dirnametv = (TextView) newStopLoclistView.findViewById(R.id.stopnametextView);
		    if(ArrivalTimesListString!=null && !ArrivalTimesListString.equalsIgnoreCase("")){
			     dirnametv.setText(paddeddirectiontitle+"\n"+ArrivalTimesListString);
		    }
		    else {
		    	dirnametv.setText(paddeddirectiontitle+"\n"+DepartureTimesListString);
		    }
		    
			
			Button setReminderbt=(Button) newStopLoclistView.findViewById(R.id.setstopalert);
			setReminderbt.setText("Set Reminder");
			allsetReminderButtons.add(setReminderbt);
			
			Button getArrivalbt=(Button) newStopLoclistView.findViewById(R.id.getstoparrivals);
			getArrivalbt.setVisibility(View.INVISIBLE);
			
			// Inserted at the caller's running tagguiindex, so batches stack in the order they
			// were read.
			arrivaltablelayout.addView(newStopLoclistView,index);
	
			setReminderbt.setOnClickListener(new OnClickListener() {

			 	
			public void onClick(View v) {
				
				int k;
				
				Button bt=(Button) v.findViewById(R.id.setstopalert);
				
				// The button's position in allsetReminderButtons picks the matching entry in
				// allstrings. The layout is [0] direction title, [1] pid, [2] next time in millis,
				// [3] departure flag and [4] vehicle id.
				k=allsetReminderButtons.indexOf(bt);
				
				String[] stemp=allstrings.get(k);
				String sreqnextarrivalinmillis=stemp[2];
				String sreqnisdeparture=stemp[3];
				
					// Passes the stored time as a string of milliseconds, along with the raw
					// departure flag and vehicle id, to the reminder screen.
					Intent i=new Intent("com.solsavel.CCNYTransitChooseReminderActivity");
					i.putExtra("RouteTag", RouteTag);
					i.putExtra("RouteName", RouteName);
					i.putExtra("RouteDirection", RouteDirection);
					i.putExtra("BrowseDirectionQuery", DirectionQuery);
					i.putExtra("ArrivalStopTag", ArrivalStopTag);
					i.putExtra("ArrivalStopTitle", ArrivalStopTitle);
					i.putExtra("BrowseStopQuery", StopQuery);
					i.putExtra("ReminderNextDeparture", sreqnextarrivalinmillis);
					i.putExtra("IsDeparture", sreqnisdeparture);
					i.putExtra("VehicleID", stemp[4]);
					
					startActivity(i);	
					finish();
				}
			});			
		
		   // Appended after the button so that the button's index in allsetReminderButtons equals
		   // this entry's index in allstrings. The pid is stored, but the reminder handler reads
		   // only entries 2, 3 and 4.
		   String[] tmp=new String[5];
		   
		   tmp[0]=sdirectiontitle;
		   tmp[1]=Integer.toString(pkid);
		   tmp[2]=Long.toString(nextarrivalinmillis);
		   tmp[3]=nisdeparture;
		   tmp[4]=nvehicleid;
		   
		   allstrings.add(tmp);
		
	}
	
	
	/**
	 * Pads a string on the right to a fixed width for display
	 */
	private class StringUtils {
		/**
		 * The format %1$-ns left-justifies s in a field of n characters, padding with spaces;
		 * longer strings are not cut.
		 */
		public String padRight(String s, int n) {
		     return String.format("%1$-" + n + "s", s);  
		}


	}
	
	
	@Override
	public void onResume(){
		super.onResume();
	}
	
	@Override
	public void onPause(){
		super.onPause();
	}

	@Override
	public void onDestroy(){
		super.onDestroy();
	
		finish();
	}
	
    @Override
    public void onStop() {
        super.onStop();
    }
    
    /**
    * Handle the configuration changed property
    */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
    
	//Creating Menubar
	public boolean onCreateOptionsMenu(Menu menu) {
		
		super.onCreateOptionsMenu(menu);
		
        // Above API level 10 the exit item is added in code and always shown as an action; older
        // versions inflate the menu resource instead.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1){
		    CreateMenu(menu);
        }
        else
        { 
        	getMenuInflater().inflate(R.menu.ccnytransit_menu, menu);
        }		
		return true;
		
	}
	

	private void CreateMenu(Menu menu) {
		
		MenuItem mnu_exit=menu.add(0,0,0,"Item_Exit");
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
	 * Every item sends the user to the home screen, finishes this activity and ends the process
	 * with System.exit(0).
	 */
	private boolean MenuChoice(MenuItem item) {
		
		   Intent homeIntent = new Intent(Intent.ACTION_MAIN);
	       homeIntent.addCategory( Intent.CATEGORY_HOME );
	       homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	       startActivity(homeIntent);
	       finish();
	       System.exit(0);
		   
	       return true; 
	   	   
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // Back opens the stop list for the same route with the stop search kept, in place of the
	    // default back behaviour; the direction query is not passed on.
	    if (keyCode == KeyEvent.KEYCODE_BACK) {
	        
	    	
		        Intent i=new Intent("com.solsavel.CCNYTransitLoadStopsActivity");
				i.putExtra("RouteTag", RouteTag);
				i.putExtra("RouteName", RouteName);
				i.putExtra("RouteDirection", RouteDirection);
				i.putExtra("BrowseStopQuery", StopQuery);
				startActivity(i);
				finish();	
				
			
	        return true;//override the event, not call super

	    } else {
	        return super.onKeyDown(keyCode, event);
	    }    
	}    

	
}
