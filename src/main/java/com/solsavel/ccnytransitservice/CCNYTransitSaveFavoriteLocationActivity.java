package com.solsavel.ccnytransitservice;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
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
				String vname = nameedittext.getText().toString().trim();
				if (vname.equalsIgnoreCase("")) {
					Toast.makeText(getApplicationContext(), "Please enter a name for the location", Toast.LENGTH_SHORT).show();
					return;
				}
				try {
					// insertFavoriteLocation opens and closes the database itself.
					CCNYTransitDbUtilities dbnew = new CCNYTransitDbUtilities(CCNYTransitSaveFavoriteLocationActivity.this);
					dbnew.insertFavoriteLocation(vname, favlatitude, favlongitude);
				}
				catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(getApplicationContext(), "Location could not be saved", Toast.LENGTH_SHORT).show();
					return;
				}
				Toast.makeText(getApplicationContext(), "Location saved successfully", Toast.LENGTH_SHORT).show();
				// The main screen is still underneath, so finishing returns to it.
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
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	//Creating Menubar
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
			CreateMenu(menu);
		}
		else {
			getMenuInflater().inflate(R.menu.ccnytransit_menu, menu);
		}
		return true;
	}

	private void CreateMenu(Menu menu) {
		MenuItem mnu_exit = menu.add(0, 0, 0, "Item_Exit");
		mnu_exit.setIcon(R.drawable.ic_menu_exit);
		mnu_exit.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return MenuChoice(item);
	}

	/**
	 * Every menu item goes to the home screen and then ends the process.
	 */
	private boolean MenuChoice(MenuItem item) {
		Intent homeIntent = new Intent(Intent.ACTION_MAIN);
		homeIntent.addCategory(Intent.CATEGORY_HOME);
		homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(homeIntent);
		finish();
		System.exit(0);
		return true;
	}
}
