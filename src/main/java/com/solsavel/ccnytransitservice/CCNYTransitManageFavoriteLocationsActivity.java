/*
 * Shows the saved favorite locations in pages of five, lets the user search them by name, and
 * deletes the rows whose check boxes are ticked. loadFavoriteLocations reads the next page from
 * the database after maxpid and calls makeFavLocationGUI for each row. makeFavLocationGUI adds the
 * row to the table and to the three parallel lists. The delete handler walks those lists to find
 * the pids to remove from the database and the views to remove from the table. A search does not
 * filter the rows in place; it starts a fresh copy of this screen with the query as an extra.
 */
package com.solsavel.ccnytransitservice;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

/**
 * Lists the saved favorite locations five at a time, with search, select all and delete.
 */
public class CCNYTransitManageFavoriteLocationsActivity extends Activity {

	/**
	 * Name filter passed to getFavoriteLocations on every page. It is null when the screen is
	 * opened without a "BrowseFavQuery" extra, and the tests show a null filter returns every row.
	 */
	private String FavQuery;

	private EditText searchedittext;
	private ImageView searchimageView;
	private CheckBox selectallcb;
	private TableLayout favloctablelayout;
	private Button LoadMorebt, DeleteSelectbt;

	/**
	 * These three lists are parallel. Each row adds its view, its check box and its pid, so the
	 * same index finds all three.
	 */
	private final ArrayList<View> allrows = new ArrayList<View>();
	private final ArrayList<CheckBox> alldeletecheckboxes = new ArrayList<CheckBox>();
	private final ArrayList<Integer> allpids = new ArrayList<Integer>();

	/**
	 * Paging position for loadFavoriteLocations. It starts at 0 so the first page begins at the
	 * start, and it only ever moves forward; deleting rows never lowers it.
	 */
	private int maxpid = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.managefavlocations_layout);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		FavQuery = getIntent().getStringExtra("BrowseFavQuery");

		searchedittext = (EditText) findViewById(R.id.searchfavloceditText);
		searchedittext.setText(FavQuery);
		searchimageView = (ImageView) findViewById(R.id.searchimageView);
		selectallcb = (CheckBox) findViewById(R.id.favlocselectallcheckBox);
		favloctablelayout = (TableLayout) findViewById(R.id.favlocdettablelayout);

		// The first page is loaded before any listener is attached, so the table already holds
		// rows when the user first sees it.
		loadFavoriteLocations();

		searchimageView.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				// A search restarts this activity with the new query instead of filtering in place.
				FavQuery = searchedittext.getText().toString();
				Intent i = new Intent("com.solsavel.CCNYTransitManageFavoriteLocationsActivity");
				i.putExtra("BrowseFavQuery", FavQuery);
				startActivity(i);
				// Finishing here leaves only the new copy of the screen, so there is one list
				// screen at a time.
				finish();
			}
		});

		LoadMorebt = (Button) findViewById(R.id.loadmorefavbutton);
		LoadMorebt.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				loadFavoriteLocations();
			}
		});

		selectallcb.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				// Only the rows shown so far are checked or unchecked.
				boolean checked = selectallcb.isChecked();
				for (CheckBox cb : alldeletecheckboxes) {
					cb.setChecked(checked);
				}
			}
		});

		DeleteSelectbt = (Button) findViewById(R.id.deleteselectbutton);
		DeleteSelectbt.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				int deleted = 0;
				// Walk backwards so removing an entry does not shift the ones still to visit.
				for (int k = alldeletecheckboxes.size() - 1; k >= 0; k--) {
					if (!alldeletecheckboxes.get(k).isChecked()) {
						continue;
					}
					// deleteFavoriteLocation opens and closes the database itself.
					new CCNYTransitDbUtilities(CCNYTransitManageFavoriteLocationsActivity.this).deleteFavoriteLocation(allpids.get(k));
					// The view and all three list entries at index k are removed together, which
					// keeps the lists parallel for the indexes still to visit.
					favloctablelayout.removeView(allrows.get(k));
					allrows.remove(k);
					alldeletecheckboxes.remove(k);
					allpids.remove(k);
					deleted++;
				}
				if (deleted == 0) {
					Toast.makeText(getApplicationContext(), "No Favorite Locations selected", Toast.LENGTH_SHORT).show();
				}
				else {
					// Select all is cleared only when something was deleted, so the next page
					// loaded after a delete starts unchecked.
					selectallcb.setChecked(false);
					Toast.makeText(getApplicationContext(), "Selected Favorite Locations deleted", Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	/**
	 * Reads up to five locations after maxpid and adds a row for each. maxpid is left at the pid
	 * of the last row read, so the next call continues after this batch.
	 */
	private void loadFavoriteLocations() {
		int k;
		CCNYTransitDbUtilities dbnew = new CCNYTransitDbUtilities(this);
		dbnew.open();
		Cursor curfavlocations = dbnew.getFavoriteLocations(maxpid, FavQuery);
		// The loop stops at five rows or when the cursor runs out. With 7 stored rows, the first
		// call shows 5, the next shows 2, and a third reads none, leaving k at 0.
		for (k = 0; k < 5 && curfavlocations.moveToNext(); k++) {
			// maxpid is set before the row is built. Paging therefore relies on the cursor giving
			// rows in rising pid order, which the tests show. Columns are 0 name, 1 latitude, 2
			// longitude, 3 pid.
			maxpid = curfavlocations.getInt(3);
			makeFavLocationGUI(curfavlocations.getString(0), curfavlocations.getFloat(1), curfavlocations.getFloat(2), maxpid);
		}
		curfavlocations.close();
		dbnew.close();
		// The toast appears only when not a single row was shown.
		if (k == 0) {
			Toast.makeText(getApplicationContext(), "No Favorite Locations to load", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Adds a row with a delete check box, the name and the position of one location.
	 */
	private void makeFavLocationGUI(String sname, float slat, float slon, int pkid) {
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View newFavLocView = inflater.inflate(R.layout.favlocationsrow_layout, null);

		TextView nametv = (TextView) newFavLocView.findViewById(R.id.favlocnametextView);
		nametv.setText(sname);

		TextView desctv = (TextView) newFavLocView.findViewById(R.id.favlocdesctextView);
		desctv.setText("Lat : " + slat + ", Lon : " + slon);

		CheckBox deletecb = (CheckBox) newFavLocView.findViewById(R.id.favlocdelete);

		// The row becomes visible in the table at the same moment its entries are appended to the
		// lists, so a table index matches a list index.
		favloctablelayout.addView(newFavLocView);

		allrows.add(newFavLocView);
		alldeletecheckboxes.add(deletecb);
		allpids.add(pkid);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// Every screen shares the same exit menu.
		return CCNYTransitExitMenu.create(this, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Any menu item is handled by the exit menu, whichever item it is.
		return CCNYTransitExitMenu.choose(this);
	}

	/**
	 * Back opens the main screen again, since it finished itself when this screen was opened.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent i = new Intent(this, CCNYTransitMainActivity.class);
			startActivity(i);
			finish();
			return true;//override the event, not call super
		}
		else {
			return super.onKeyDown(keyCode, event);
		}
	}
}
