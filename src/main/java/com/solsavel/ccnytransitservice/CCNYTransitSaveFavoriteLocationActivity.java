/*
 * Shows the latitude and longitude passed in by the main screen and stores them under a name the
 * user types. The save is refused with a toast when the name is blank. A good save writes one row
 * to the favorite locations table and closes the screen.
 */
package com.solsavel.ccnytransitservice;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Names and saves the position the main screen acquired as a favorite location.
 */
public class CCNYTransitSaveFavoriteLocationActivity extends Activity {

	/**
	 * Both values fall back to 0 when an extra is missing. The tests show the main screen does not
	 * open this screen at all for a 0,0 fix.
	 */
	private float favlatitude;
	private float favlongitude;

	private TextView locationtextview;
	private EditText nameedittext;
	private Button savebt;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.savefavorite_location);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// The main screen sends these as float extras.
		favlatitude = getIntent().getFloatExtra("FavoriteLatitude", 0);
		favlongitude = getIntent().getFloatExtra("FavoriteLongitude", 0);

		locationtextview = (TextView) findViewById(R.id.FavLocationtextView);
		locationtextview.setText("Latitude : " + favlatitude + "\nLongitude : " + favlongitude);

		nameedittext = (EditText) findViewById(R.id.FavNameedittext);

		savebt = (Button) findViewById(R.id.favsavebutton);
		savebt.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				// Trimming first means a name of only spaces, such as "   ", counts as empty. The
				// stored name is always the trimmed text.
				String vname = nameedittext.getText().toString().trim();
				// Comparing with "" while ignoring case is the same as an empty check.
				if (vname.equalsIgnoreCase("")) {
					Toast.makeText(getApplicationContext(), "Please enter a name for the location", Toast.LENGTH_SHORT).show();
					return;
				}
				// insertFavoriteLocation opens and closes the database itself.
				new CCNYTransitDbUtilities(CCNYTransitSaveFavoriteLocationActivity.this).insertFavoriteLocation(vname, favlatitude, favlongitude);
				Toast.makeText(getApplicationContext(), "Location saved successfully", Toast.LENGTH_SHORT).show();
				// The main screen is still underneath, so finishing returns to it.
				finish();
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		return CCNYTransitExitMenu.create(this, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return CCNYTransitExitMenu.choose(this);
	}
}
