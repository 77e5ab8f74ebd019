/*
 * Checks database query rules directly through CCNYTransitDbUtilities: paging after a pid, counts,
 * distinct prediction directions with a substring filter, and minutes ordering. It also shows that
 * the write methods work without open() and that backlogged reminders at or before a time are
 * deleted. Each test writes its own rows, then opens the database to read them back.
 */
package com.solsavel.ccnytransitservice;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DbRulesTest {
	private final CCNYTransitDbUtilities db = new CCNYTransitDbUtilities(RuntimeEnvironment.getApplication());

	/**
	 * Joins one column of every row with "|", giving "" for an empty cursor, and closes the cursor
	 * so callers can pass a query result inline.
	 */
	private static String column(Cursor c, int col) {
		StringBuilder s = new StringBuilder();
		for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
			s.append(s.length() == 0 ? "" : "|").append(c.getString(col));
		}
		c.close();
		return s.toString();
	}

	@Test
	public void pagingAfterAPidAndCounts() {
		List<ContentValues> routes = new ArrayList<ContentValues>();
		for (String tag : new String[] {"a", "b", "c"}) {
			ContentValues cv = new ContentValues();
			cv.put("tag", tag);
			cv.put("title", "Route " + tag);
			routes.add(cv);
		}
		// Three routes are written, tagged a, b and c, with titles "Route a" to "Route c".
		db.replaceRows("routes", null, null, routes);
		db.open();
		assertEquals("3", column(db.getroutesCount(), 0));
		Cursor first = db.getroutesData(0);
		first.moveToFirst();
		// Column 2 of getroutesData is the pid. Paging after the first row's pid returns the other
		// two rows.
		int pid = first.getInt(2);
		first.close();
		// Column 0 is the title and column 1 is the tag.
		assertEquals("Route b|Route c", column(db.getroutesData(pid), 0));
		assertEquals("b|c", column(db.getroutesData(pid), 1));
		// An unknown route tag counts as zero rows, not as an empty cursor.
		assertEquals("0", column(db.getroutesscheduleDirectionCount("none"), 0));
		db.close();
	}

	@Test
	public void predictionDirectionsOnePerDirectionFilteredAndPaged() {
		List<ContentValues> rows = new ArrayList<ContentValues>();
		// Eastbound appears twice, with 9 and then 2 minutes, to show that directions are made
		// distinct.
		for (String[] p : new String[][] {{"Eastbound", "9"}, {"Westbound", "3"}, {"Eastbound", "2"}, {"Northbound", "5"}}) {
			ContentValues cv = new ContentValues();
			cv.put("routetag", "r"); cv.put("stoptitle", "S"); cv.put("direction", p[0]); cv.put("isdeparture", "false"); cv.put("minutes", p[1]);
			rows.add(cv);
		}
		db.replaceRows("predictions", null, null, rows);
		db.open();
		// Each direction appears once, in the order it was first inserted.
		assertEquals("Eastbound|Westbound|Northbound", column(db.getdistinctpredictionsDirection("r", "S", 0, null), 0));
		// The filter matches a substring: "stbou" is in Eastbound and Westbound but not in
		// Northbound.
		assertEquals("Eastbound|Westbound", column(db.getdistinctpredictionsDirection("r", "S", 0, "stbou"), 0));
		Cursor first = db.getdistinctpredictionsDirection("r", "S", 0, null);
		first.moveToFirst();
		// Column 1 is a pid. Paging after the first direction's pid drops Eastbound and keeps the
		// rest in order.
		assertEquals("Westbound|Northbound", column(db.getdistinctpredictionsDirection("r", "S", first.getInt(1), null), 0));
		first.close();
		// The Eastbound minutes come back as 2 then 9, so they are in rising order, not insertion
		// order.
		assertEquals("2|9", column(db.getpredictionsDetail("r", "Eastbound", "S"), 1));
		db.close();
	}

	@Test
	public void writesWorkWithoutOpenAndBackloggedRemindersGoAtOrBeforeNow() {
		// Two reminders are inserted without calling open(), with alert times of 1000 and 1001 ms.
		db.insertDeparturesReminderRow("ccny", "R", "D", "S1", 1000, 600000, "7", "true");
		db.insertDeparturesReminderRow("ccny", "R", "D", "S2", 1001, 600000, "7", "true");
		// A cutoff of 1000 removes the reminder at exactly 1000 and keeps the one at 1001, so the
		// rule is "at or before".
		db.deleteBackloggedReminders(1000);
		db.open();
		assertEquals("S2", column(db.getDeparturesReminderData(), 3));
		db.close();
	}
}
