/*
 * Builds the stop list from intent extras and adds five stops per press of Load More, paging on
 * the last pid read. A search relaunches the screen with the new query instead of filtering in
 * place. Arrivals fetches predictions in an AsyncTask and opens the Arrivals screen only on
 * success. Alert stores a proximity alert row and registers it with LocationManager.
 */
package com.solsavel.ccnytransitservice;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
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

/**
 * Lists the stops of one route and direction from the local database, five at a time. A row's
 * Arrivals button loads that stop's predictions and opens the Arrivals screen; its Alert button
 * sets a proximity alert for the stop.
 */
public class CCNYTransitLoadStopsActivity extends Activity {

	/**
	 * Intent extras. A null RouteTag or RouteDirection makes the stop query take every route or
	 * direction, and a null StopQuery matches every title.
	 */
	protected String RouteTag,RouteName,RouteDirection,StopQuery;
	protected TextView headertextview;
	private TextView searchedittext;
	private ImageView searchimageView;
	private TableLayout stoptablelayout;
	private Button LoadMorebt,Mapbt;
	/**
	 * pid of the last stop shown; the next page asks for pids above it.
	 */
	private int maxpid=0;
	/**
	 * Shared with PrepareArrivalsData, which creates and dismisses it.
	 */
	protected ProgressDialog dialog;
	/**
	 * Passed to the feed utilities, which use it only for schedules.
	 */
	protected CCNYTransitGlobalVariables gvref=new CCNYTransitGlobalVariables();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.stoplocations_layout);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		// Keeps the display awake while this screen is shown.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		RouteTag = getIntent().getStringExtra("RouteTag");
		RouteName = getIntent().getStringExtra("RouteName");
		RouteDirection = getIntent().getStringExtra("RouteDirection");
		StopQuery = getIntent().getStringExtra("BrowseStopQuery");

		headertextview = (TextView) findViewById(R.id.stoplocationstextView);
		headertextview.setText("Stops for Route : "+RouteName+" and Direction : "+RouteDirection);
		searchedittext = (TextView) findViewById(R.id.searchstoploceditText);
		searchedittext.setHint("Stop");
		// A null query leaves the search box empty.
		searchedittext.setText(StopQuery);
		stoptablelayout = (TableLayout) findViewById(R.id.stoplocdettablelayout);

		// A search restarts this screen with the stop query, keeping the other extras.
		searchimageView = (ImageView) findViewById(R.id.searchstopimageView);
		searchimageView.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Copying the current intent keeps the route and direction. The new instance
				// starts with maxpid 0 and an empty table.
				Intent i=new Intent(getIntent());
				i.putExtra("BrowseStopQuery", searchedittext.getText().toString());
				startActivity(i);
				finish();
			}
		});

		LoadMorebt=(Button) findViewById(R.id.loadmorestopbutton);
		LoadMorebt.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				makeStopListGUI();
			}
		});
		Mapbt=(Button) findViewById(R.id.stopmapbutton);
		Mapbt.setVisibility(View.INVISIBLE);

		// Subclasses override prepareStops; it runs last, after every view is set up.
		prepareStops();
	}

	/** Lists the first stops; a screen that must load them first overrides this. */
	protected void prepareStops() {
		makeStopListGUI();
	}

	/** Adds the next five stops after maxpid whose titles hold the query. */
	protected void makeStopListGUI() {
		// k counts the rows added on this press; 0 means the query returned none.
		int k=0;
		CCNYTransitDbUtilities dbnew = new CCNYTransitDbUtilities(this);
		dbnew.open();
		Cursor curstops=dbnew.getrouteConfigStops(RouteTag, RouteDirection, maxpid, StopQuery);
		// Stops after five rows even if more remain. Example: with 12 matching stops at pids 1 to
		// 12, the first press shows 1 to 5 and sets maxpid to 5. The second shows 6 to 10, the
		// third 11 and 12, and a fourth shows the toast.
		for (curstops.moveToFirst(); k<5 && !curstops.isAfterLast(); k++) {
			// Column 1 is the pid; columns 0, 2, 3 and 4 are title, tag, lat and lon.
			maxpid=curstops.getInt(1);
			makeStopRowGUI(curstops.getString(0), curstops.getString(2), curstops.getDouble(3), curstops.getDouble(4));
			curstops.moveToNext();
		}
		curstops.close();
		dbnew.close();
		if(k==0) {
			Toast.makeText(getApplicationContext(), "No Stops Data to load", Toast.LENGTH_SHORT).show();
		}
	}

	private void makeStopRowGUI(final String stoptitle, final String stoptag, final double lat, final double lon) {
		// Inflated without a parent; addView below attaches it to the table.
		View newStopLoclistView = getLayoutInflater().inflate(R.layout.stoplocationsrow_layout, null);
		TextView stopnametv = (TextView) newStopLoclistView.findViewById(R.id.stopnametextView);
		stopnametv.setText(stoptitle);

		Button setAlertbt=(Button) newStopLoclistView.findViewById(R.id.setstopalert);
		setAlertbt.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				showAlertForm(stoptitle, lat, lon);
			}
		});

		// The list of every route's stops has no route to ask arrivals for.
		Button getArrivalbt=(Button) newStopLoclistView.findViewById(R.id.getstoparrivals);
		getArrivalbt.setVisibility(RouteTag==null ? View.INVISIBLE : View.VISIBLE);
		getArrivalbt.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Each press starts a new task, and each task shows its own progress dialog.
				new PrepareArrivalsData(CCNYTransitLoadStopsActivity.this, stoptag, stoptitle).execute();
			}
		});
		stoptablelayout.addView(newStopLoclistView);
	}

	/**
	 * Asks for a radius in metres, then stores the alert and registers it for the stop's position.
	 * The receiver looks the same PendingIntent up (action, request code 0) to remove it.
	 */
	private void showAlertForm(final String stoptitle, final double lat, final double lon) {
		View alertform = getLayoutInflater().inflate(R.layout.proximityalert_layout, null);
		((TextView) alertform.findViewById(R.id.PatextView)).setText("Stop : "+stoptitle);
		final TextView radiusedittext = (TextView) alertform.findViewById(R.id.paradiusedittext);
		final AlertDialog alertDialog = new AlertDialog.Builder(this).setTitle("Proximity Alert").setView(alertform).create();
		alertform.findViewById(R.id.pasavebutton).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// An empty entry only shows a hint and leaves the dialog open.
				String radius = radiusedittext.getText().toString().trim();
				if(radius.equals("")) {
					Toast.makeText(getApplicationContext(), "Please enter a radius in metres", Toast.LENGTH_SHORT).show();
					return;
				}
				float fradius = Float.parseFloat(radius);
				CCNYTransitDbUtilities dbnew = new CCNYTransitDbUtilities(CCNYTransitLoadStopsActivity.this);
				// The stored row's pid travels in the broadcast extras, so the receiver gets the
				// pid of this alert's row.
				int proximityid = (int) dbnew.insertProximityAlert(stoptitle, lat, lon, fradius);
				Intent i = new Intent("com.solsavel.CCNYTransitProximityIntentReceiver");
				i.putExtra("StopName", stoptitle);
				i.putExtra("proximityid", proximityid);
				// PendingIntent matching ignores extras, so every alert from this screen maps to
				// one PendingIntent. FLAG_CANCEL_CURRENT cancels the earlier one and makes a new
				// one that carries this stop's extras.
				PendingIntent proximityIntent = PendingIntent.getBroadcast(CCNYTransitLoadStopsActivity.this, 0, i, PendingIntent.FLAG_CANCEL_CURRENT);
				LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
				// An expiration of -1 keeps the alert until it is removed.
				lm.addProximityAlert(lat, lon, fradius, -1, proximityIntent);
				Toast.makeText(getApplicationContext(), "Proximity alert set for Stop : "+stoptitle, Toast.LENGTH_SHORT).show();
				alertDialog.dismiss();
			}
		});
		alertDialog.show();
	}

	/** Loads the stop's predictions and messages off the UI thread, then opens the Arrivals screen. */
	private class PrepareArrivalsData extends AsyncTask<Void, Object, String> {
		private CCNYTransitLoadStopsActivity activityref;
		private String stoptag,stoptitle;

		public PrepareArrivalsData(CCNYTransitLoadStopsActivity activityref, String stoptag, String stoptitle) {
			this.activityref = activityref;
			this.stoptag = stoptag;
			this.stoptitle = stoptitle;
		}

		@Override
		protected void onPreExecute() {
			// The dialog lives on the activity so that onPostExecute can dismiss it.
			activityref.dialog = new ProgressDialog(activityref);
			activityref.dialog.setMessage("Loading Arrivals..Please Wait");
			activityref.dialog.show();
		}

		@Override
		protected String doInBackground(Void... params) {
			try {
				// Runs the network fetch and the database writes off the UI thread; any exception
				// becomes Failure.
				CCNYTransitFeedUtilities parrivalsobj = new CCNYTransitFeedUtilities(new CCNYTransitDbUtilities(activityref), gvref);
				parrivalsobj.PredictionsWrapper(RouteTag, stoptag);
			}
			catch(Exception e) {
				e.printStackTrace();
				return "Failure";
			}
			return "Success";
		}

		@Override
		protected void onPostExecute(String result) {
			// The dialog may already be gone, so it is dismissed only while showing.
			if (activityref.dialog.isShowing()) {
				activityref.dialog.dismiss();
			}
			// On failure the screen stays open, and the user can press again.
			if(!result.equals("Success")) {
				Toast.makeText(getApplicationContext(), "Arrivals could not be loaded", Toast.LENGTH_SHORT).show();
				return;
			}
			// Opens the Arrivals screen by its action name with the route, direction, stop and
			// query, then finishes this one.
			Intent i=new Intent("com.solsavel.CCNYTransitArrivalsActivity");
			i.putExtra("RouteTag", RouteTag);
			i.putExtra("RouteName", RouteName);
			i.putExtra("RouteDirection", RouteDirection);
			i.putExtra("ArrivalStopTag", stoptag);
			i.putExtra("ArrivalStopTitle", stoptitle);
			i.putExtra("BrowseStopQuery", StopQuery);
			startActivity(i);
			finish();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// Uses the shared exit menu; onOptionsItemSelected exits on any item.
		return CCNYTransitExitMenu.create(this, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return CCNYTransitExitMenu.choose(this);
	}

	/** Back opens the direction screen again, which finished itself before starting this one. */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// The direction screen is given only RouteTag and RouteName, so the stop query is
			// dropped.
			Intent i = new Intent("com.solsavel.CCNYTransitRealTimeDirectionActivity");
			i.putExtra("RouteTag", RouteTag);
			i.putExtra("RouteName", RouteName);
			startActivity(i);
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
