/*
 * Reuses the stops list screen it extends to pick a stop for a proximity alert. Its prepareStops
 * override sets the header and starts a background task that loads route data while a progress
 * dialog is shown. When the task finishes, the task dismisses the dialog and builds the stop list,
 * so the list is built only after the load.
 */
package com.solsavel.ccnytransitservice;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.KeyEvent;

/**
 * Lists every route's stops, to choose one for a proximity alert. It first loads the stops of
 * every route in the background, then lists them as the stops screen does.
 */
public class CCNYTransitSelectAlertLocationActivity extends CCNYTransitLoadStopsActivity {

	/**
	 * The inherited screen calls prepareStops; here it does nothing but start the background load.
	 */
	@Override
	protected void prepareStops() {
		headertextview.setText("Proximity Alert : Select Stop");
		new PrepareAlertStopsData(this).execute();
	}

	/**
	 * Holds a reference to the activity so it can use the inherited dialog field and the stop list
	 * builder from the worker callbacks.
	 */
	private class PrepareAlertStopsData extends AsyncTask<Void, Object, String> {
		private CCNYTransitSelectAlertLocationActivity activityref;

		public PrepareAlertStopsData(CCNYTransitSelectAlertLocationActivity activityref) {
			this.activityref = activityref;
		}

		@Override
		protected void onPreExecute() {
			// onPreExecute runs on the UI thread before doInBackground, so the dialog is up before
			// the load starts.
			activityref.dialog = new ProgressDialog(activityref);
			activityref.dialog.setMessage("Loading Stops..Please Wait");
			activityref.dialog.show();
		}

		@Override
		protected String doInBackground(Void... params) {
			try {
				CCNYTransitFeedUtilities pstopsobj = new CCNYTransitFeedUtilities(new CCNYTransitDbUtilities(activityref), gvref);
				// Any exception is printed and swallowed, so the task always returns "Success".
				// The list is then built from whatever was stored before the failure.
				pstopsobj.RouteConfigWrapper(null);
			}
			catch(Exception e) {
				e.printStackTrace();
			}
			return "Success";
		}

		@Override
		protected void onPostExecute(String result) {
			// The dialog is dismissed only if it is still showing.
			if (activityref.dialog.isShowing()) {
				activityref.dialog.dismiss();
			}
			// This runs on the UI thread after the load, so the list sees the stops just stored.
			makeStopListGUI();
		}
	}

	/** Back opens the main screen again, which finished itself before starting this one. */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// The main screen is started fresh and this one finished, so back never returns here.
			startActivity(new Intent(this, CCNYTransitMainActivity.class));
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
