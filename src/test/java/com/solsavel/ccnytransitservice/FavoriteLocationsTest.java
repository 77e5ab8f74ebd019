/*
 * Covers the favorite locations flow from the main screen. It saves the current GPS fix under a
 * name, pages, searches and deletes in the manage screen, and puts one map marker per favorite.
 * The helpers set up which location providers are enabled, feed a simulated fix after the
 * disclaimer, and read names back from the screen's table or from the database.
 */
package com.solsavel.ccnytransitservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TableLayout;

import com.mapquest.android.maps.DefaultItemizedOverlay;
import com.mapquest.android.maps.MapView;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.IntStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FavoriteLocationsTest {
	private final Context app = RuntimeEnvironment.getApplication();
	/**
	 * The shadow location manager controls the providers and the fixes the app sees.
	 */
	private final LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);

	@Test
	public void savesTheCurrentPositionUnderANameWhenAProviderGivesAFix() throws Exception {
		// With every provider disabled, the save button only shows a toast and never opens the
		// disclaimer dialog.
		Screens.click(mainScreen(false), R.id.savelocationbutton);
		assertEquals("No services active to acquire geo location", ShadowToast.getTextOfLatestToast());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		CCNYTransitMainActivity main = mainScreen(true);
		acceptDisclaimerAndFix(main, 40.8215, -73.9485);
		Activity save = Screens.next(main);
		// The save screen shows the fix passed from the main screen.
		assertEquals("Latitude : 40.8215\nLongitude : -73.9485", Screens.text(save.findViewById(android.R.id.content), R.id.FavLocationtextView));
		saveAs(save, "Home");
		assertTrue(save.isFinishing());
		assertEquals("Location saved successfully", ShadowToast.getTextOfLatestToast());
		assertEquals(List.of("Home 40.8215 -73.9485"), stored());
		acceptDisclaimerAndFix(main, 40.8199, -73.9501);
		Activity again = Screens.next(main);
		// A name of only spaces is refused and the screen stays open, so the same screen then
		// saves "Library".
		saveAs(again, "   ");
		assertEquals("Please enter a name for the location", ShadowToast.getTextOfLatestToast());
		assertEquals(1, stored().size());
		saveAs(again, "Library");
		assertEquals(List.of("Home 40.8215 -73.9485", "Library 40.8199 -73.9501"), stored());
		acceptDisclaimerAndFix(main, 0, 0); // a 0,0 fix counts as no fix
		assertEquals("Could not acquire geo location.Position cannot be saved.", ShadowToast.getTextOfLatestToast());
		// No save screen is started for the 0,0 fix.
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void listsSearchesAndDeletesFavoriteLocations() throws Exception {
		List<String> names = List.of("Home", "Library", "Gym", "Cafe", "Park", "Office", "Station");
		for (int i = 0; i < names.size(); i++) {
			// Each location's latitude differs by 0.001, so the seven rows are stored in name
			// order with rising pids.
			new CCNYTransitDbUtilities(app).insertFavoriteLocation(names.get(i), 40.81f + i / 1000f, -73.95f);
		}
		CCNYTransitMainActivity main = mainScreen(false);
		Screens.click(main, R.id.managefavlocbutton);
		Activity manage = Screens.next(main);
		// The first page holds five rows; load more adds the last two, and a third press finds
		// none.
		assertEquals(names.subList(0, 5), shown(manage));
		Screens.click(manage, R.id.loadmorefavbutton);
		assertEquals(names, shown(manage));
		Screens.click(manage, R.id.loadmorefavbutton);
		assertEquals("No Favorite Locations to load", ShadowToast.getTextOfLatestToast());
		for (int row : new int[] {1, 5}) {
			((CheckBox) ((TableLayout) manage.findViewById(R.id.favlocdettablelayout)).getChildAt(row).findViewById(R.id.favlocdelete)).setChecked(true);
		}
		Screens.click(manage, R.id.deleteselectbutton);
		List<String> left = List.of("Home", "Gym", "Cafe", "Park", "Station");
		assertEquals(left, shown(manage));
		Activity found = search(manage, "sta");
		// "sta" matches "Station", so the name search ignores case.
		assertEquals(List.of("Station"), shown(found));
		// An empty search restarts the screen with every remaining row.
		Activity all = search(found, "");
		assertEquals(left, shown(all)); // read back from the database
		// Select all ticks every shown row, so deleting empties both the table and the database.
		Screens.click(all, R.id.favlocselectallcheckBox);
		Screens.click(all, R.id.deleteselectbutton);
		assertEquals(List.of(), shown(all));
		assertEquals(List.of(), stored());
	}

	@Test
	public void mapShowsAMarkerPerFavoriteCentredOnTheFirst() throws Exception {
		new CCNYTransitDbUtilities(app).insertFavoriteLocation("Home", 40.8215f, -73.9485f);
		new CCNYTransitDbUtilities(app).insertFavoriteLocation("Library", 40.8199f, -73.9501f);
		CCNYTransitMainActivity main = mainScreen(true);
		Screens.click(main, R.id.mainmapviewbutton);
		MapView map = Screens.next(main).findViewById(R.id.map);
		// Both favorites share a single overlay, one item each, in stored order.
		assertEquals(1, map.getOverlays().size());
		DefaultItemizedOverlay markers = (DefaultItemizedOverlay) map.getOverlays().get(0);
		assertEquals(2, markers.size());
		assertEquals(List.of("Home", "Library"), List.of(markers.getItem(0).getTitle(), markers.getItem(1).getTitle()));
		// The map is centred on the first stored favorite.
		assertEquals(40.8215f, map.getMapCenter().getLatitude(), 0);
		assertEquals(-73.9485f, map.getMapCenter().getLongitude(), 0);
	}

	/** The main screen reads the best enabled provider in onCreate, so enable it first. */
	private CCNYTransitMainActivity mainScreen(boolean gps) {
		for (String p : lm.getAllProviders()) {
			// Only GPS is enabled when asked; every other provider is disabled.
			shadowOf(lm).setProviderEnabled(p, gps && p.equals(LocationManager.GPS_PROVIDER));
		}
		return Robolectric.buildActivity(CCNYTransitMainActivity.class).setup().get();
	}

	private void acceptDisclaimerAndFix(CCNYTransitMainActivity main, double lat, double lon) {
		Screens.click(main, R.id.savelocationbutton);
		// Accepting the disclaimer starts listening for a fix; idling lets the request register
		// before the fix is sent.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(lon);
		shadowOf(lm).simulateLocation(fix);
		// Idling again delivers the fix and anything it starts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void saveAs(Activity save, String name) {
		((EditText) save.findViewById(R.id.FavNameedittext)).setText(name);
		Screens.click(save, R.id.favsavebutton);
	}

	private static Activity search(Activity manage, String text) throws Exception {
		((EditText) manage.findViewById(R.id.searchfavloceditText)).setText(text);
		Screens.click(manage, R.id.searchimageView);
		assertTrue(manage.isFinishing());
		// A search finishes the current screen and returns the new one it started.
		return Screens.next(manage);
	}

	private static List<String> shown(Activity manage) {
		TableLayout t = manage.findViewById(R.id.favlocdettablelayout);
		// Names are read in table order, one per row.
		return IntStream.range(0, t.getChildCount()).mapToObj(i -> Screens.text(t.getChildAt(i), R.id.favlocnametextView)).toList();
	}

	/** The stored rows as "name lat lon", in pid order. */
	private List<String> stored() {
		CCNYTransitDbUtilities db = new CCNYTransitDbUtilities(app).open();
		List<String> rows = new ArrayList<>();
		try (Cursor c = db.getFavoriteLocations(0, null)) {
			while (c.moveToNext()) rows.add(c.getString(0) + " " + c.getFloat(1) + " " + c.getFloat(2));
		}
		db.close();
		return rows;
	}
}
