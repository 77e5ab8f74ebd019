/*
 * Wraps one SQLiteOpenHelper whose database holds nine tables, all created together on first open,
 * and runs raw SQL reads and writes over them. Reads go through query(), which needs a prior
 * open() and returns a live Cursor; the caller must close that Cursor before calling close().
 * Writes go through write(), replaceRows() or insertProximityAlert(), which open the database, run
 * and close it again. So after any write, a later query needs open() first. Paged lists pass the
 * last pid shown and get rows with a larger pid, so pid order doubles as feed order.
 */
package com.solsavel.ccnytransitservice;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.List;

/**
 * The app's SQLite store: the feed data the screens list, and the user's reminders, favorite
 * locations and proximity alerts. Each query returns its columns in the order its callers read
 * them; count queries return one row with the count in column 0. The insert and delete methods
 * open and close the database themselves, so they work without open() or after close().
 */
public class CCNYTransitDbUtilities {

	/**
	 * File name and schema version passed to SQLiteOpenHelper, which runs onCreate only when the
	 * database file does not exist yet.
	 */
	private static final String DATABASE_NAME = "ccnytransit.db";
	private static final int DATABASE_VERSION = 1;
	/**
	 * Every table keys its rows by an AUTOINCREMENT pid, which never reuses a deleted value, so
	 * paging by pid > last stays in insertion order even after rows are replaced.
	 */
	private static final String[] CREATE_TABLES = {
		"CREATE TABLE routes (pid INTEGER PRIMARY KEY AUTOINCREMENT, tag TEXT, title TEXT)",
		"CREATE TABLE routeconfig (pid INTEGER PRIMARY KEY AUTOINCREMENT, routetag TEXT, direction TEXT, stoptag TEXT, stoptitle TEXT, lat REAL, lon REAL)",
		"CREATE TABLE routeschedule (pid INTEGER PRIMARY KEY AUTOINCREMENT, routetag TEXT, direction TEXT, serviceclass TEXT, scheduleclass TEXT)",
		"CREATE TABLE predictions (pid INTEGER PRIMARY KEY AUTOINCREMENT, routetag TEXT, stoptitle TEXT, direction TEXT, isdeparture TEXT, minutes INTEGER, vehicle TEXT)",
		"CREATE TABLE messages (pid INTEGER PRIMARY KEY AUTOINCREMENT, routetag TEXT, stoptitle TEXT, message TEXT)",
		"CREATE TABLE vehicles (pid INTEGER PRIMARY KEY AUTOINCREMENT, id TEXT, routetag TEXT, lat REAL, lon REAL, secssincereport INTEGER, predictable TEXT, heading INTEGER, speedkmhr REAL, loggedtime INTEGER)",
		"CREATE TABLE reminders (pid INTEGER PRIMARY KEY AUTOINCREMENT, agency TEXT, route TEXT, direction TEXT, stop TEXT, alerttime INTEGER, leadtime INTEGER, vehicle TEXT, isdeparture TEXT)",
		"CREATE TABLE favorites (pid INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, lat REAL, lon REAL)",
		"CREATE TABLE proximityalerts (pid INTEGER PRIMARY KEY AUTOINCREMENT, stopname TEXT, lat REAL, lon REAL, radius REAL)"
	};
	// agency, route, direction, stop, alert ms, lead ms, id, vehicle, departure flag
	private static final String REMINDER_QUERY = "SELECT agency, route, direction, stop, alerttime, leadtime, pid, vehicle, isdeparture FROM reminders";

	/**
	 * dbhelper owns the connection; db is the handle from the last open() and is the one query()
	 * reads through.
	 */
	private final DatabaseHelper dbhelper;
	private SQLiteDatabase db;

	private static class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Runs only when the file is first created, building every table at once.
			for (String sql : CREATE_TABLES) {
				db.execSQL(sql);
			}
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	public CCNYTransitDbUtilities(Context context) {
		dbhelper = new DatabaseHelper(context);
	}

	/**
	 * Returns this so a caller can chain it. The helper hands back the same cached database until
	 * close().
	 */
	public CCNYTransitDbUtilities open() {
		db = dbhelper.getWritableDatabase();
		return this;
	}

	/**
	 * Closes the helper's database. Any Cursor from query() should already be closed, since its
	 * rows are read through this connection.
	 */
	public void close() {
		dbhelper.close();
	}

	/**
	 * Wraps a single statement in its own open and close. Each call therefore stands alone, and a
	 * successful call leaves the database closed even if the caller had opened it for reading.
	 */
	private void write(String sql, Object... args) {
		open();
		db.execSQL(sql, args);
		close();
	}

	/**
	 * Binds every argument as text through String.valueOf, so a null becomes the word null. An
	 * INTEGER column still compares as a number because SQLite applies the column's affinity to
	 * the bound text, e.g. pid > '5' behaves as pid > 5.
	 */
	private Cursor query(String sql, Object... args) {
		String[] sargs = new String[args.length];
		for (int i = 0; i < args.length; i++) {
			sargs[i] = String.valueOf(args[i]);
		}
		return db.rawQuery(sql, sargs);
	}

	/**
	 * Wraps text for a contains-match. A null gives %%, which matches every non-null value. SQLite
	 * LIKE ignores ASCII case, and a % or _ typed in text acts as a wildcard.
	 */
	private static String like(String text) {
		return "%" + (text == null ? "" : text) + "%";
	}

	/** Replaces the rows of table that match where (null: all rows) with rows, in one transaction. */
	public void replaceRows(String table, String where, String[] whereArgs, List<ContentValues> rows) {
		// The delete and the inserts share one transaction. If anything throws before
		// setTransactionSuccessful, endTransaction rolls back and the old rows remain.
		open();
		db.beginTransaction();
		try {
			db.delete(table, where, whereArgs);
			for (ContentValues row : rows) {
				db.insert(table, null, row);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
			close();
		}
	}

	//Routes: title, tag, pid
	public Cursor getroutesCount() {
		// One row, with the count in column 0.
		return query("SELECT count(*) FROM routes");
	}

	public Cursor getroutesData(int pid) {
		// Routes after the given pid, in feed order. Pass 0 for the first page, then the last pid
		// read.
		return query("SELECT title, tag, pid FROM routes WHERE pid > ? ORDER BY pid", pid);
	}

	//Route configuration: the directions of a route, and their stops in order
	public Cursor getdistinctrouteConfigDirection(String routetag) {
		// One row per direction of the route, ordered by its first stop row, so directions appear
		// in the order the feed listed them.
		return query("SELECT direction FROM routeconfig WHERE routetag = ? GROUP BY direction ORDER BY MIN(pid)", routetag);
	}

	/** Stops after pid whose title holds text: title, pid, tag, lat, lon. A null route or direction takes every one. */
	public Cursor getrouteConfigStops(String routetag, String direction, int pid, String text) {
		// Null becomes '' so that the SQL test ? = '' switches that filter off. For example, route
		// null with direction North yields the North stops of every route.
		String route = routetag == null ? "" : routetag;
		String dir = direction == null ? "" : direction;
		return query("SELECT stoptitle, pid, stoptag, lat, lon FROM routeconfig WHERE pid > ? AND (? = '' OR routetag = ?)"
				+ " AND (? = '' OR direction = ?) AND stoptitle LIKE ? ORDER BY pid", pid, route, route, dir, dir, like(text));
	}

	//Schedule choices of a route
	private Cursor getroutesscheduleCount(String column, String routetag) {
		// column is spliced into the SQL text rather than bound, so it must be a column name; the
		// wrappers below pass only fixed names.
		return query("SELECT count(DISTINCT " + column + ") FROM routeschedule WHERE routetag = ?", routetag);
	}

	private Cursor getroutesscheduleChoices(String column, String routetag) {
		// Each distinct value appears once, in the order of its first stored row.
		return query("SELECT " + column + " FROM routeschedule WHERE routetag = ? GROUP BY " + column + " ORDER BY MIN(pid)", routetag);
	}

	public Cursor getroutesscheduleDirectionCount(String routetag) {
		return getroutesscheduleCount("direction", routetag);
	}

	public Cursor getroutesscheduleDirection(String routetag) {
		return getroutesscheduleChoices("direction", routetag);
	}

	public Cursor getroutesscheduleServiceClassCount(String routetag) {
		return getroutesscheduleCount("serviceclass", routetag);
	}

	public Cursor getroutesscheduleServiceClass(String routetag) {
		return getroutesscheduleChoices("serviceclass", routetag);
	}

	public Cursor getroutesscheduleClassCount(String routetag) {
		return getroutesscheduleCount("scheduleclass", routetag);
	}

	public Cursor getroutesscheduleClass(String routetag) {
		return getroutesscheduleChoices("scheduleclass", routetag);
	}

	//Predictions and messages of a stop
	/** One row per direction (title, its first pid) after pid, in pid order, whose title holds text. */
	public Cursor getdistinctpredictionsDirection(String routetag, String stoptitle, int pid, String text) {
		// MIN(pid) has no column affinity, so the CAST is what makes mpid > ? compare numbers;
		// SQLite ranks any text above any integer. Example: directions first seen at pids 3 and 9,
		// asked with pid 3, return only the second.
		return query("SELECT direction, MIN(pid) AS mpid FROM predictions WHERE routetag = ? AND stoptitle = ? AND direction LIKE ?"
				+ " GROUP BY direction HAVING mpid > CAST(? AS INTEGER) ORDER BY mpid", routetag, stoptitle, like(text), pid);
	}

	/** Departure flag, minutes from now and vehicle, soonest first. */
	public Cursor getpredictionsDetail(String routetag, String direction, String stoptitle) {
		// A direction stored with no times has NULL minutes, and SQLite sorts NULL first in
		// ascending order.
		return query("SELECT isdeparture, minutes, vehicle FROM predictions WHERE routetag = ? AND direction = ? AND stoptitle = ? ORDER BY minutes",
				routetag, direction, stoptitle);
	}

	public Cursor getMessages(String routetag, String stoptitle) {
		return query("SELECT message FROM messages WHERE routetag = ? AND stoptitle = ? ORDER BY pid", routetag, stoptitle);
	}

	//Vehicles: id, route, lat, lon, secsSinceReport, predictable, heading, speedKmHr, logged ms
	public Cursor getvehicleTrackingData(String routetag) {
		return query("SELECT id, routetag, lat, lon, secssincereport, predictable, heading, speedkmhr, loggedtime FROM vehicles WHERE routetag = ? ORDER BY pid", routetag);
	}

	/** Row count and newest logged ms of a route's vehicles. */
	public Cursor getaggVehicleTrackingData(String routetag) {
		// With no vehicles the row still exists: count 0 and MAX NULL.
		return query("SELECT count(*), MAX(loggedtime) FROM vehicles WHERE routetag = ?", routetag);
	}

	//Departure reminders
	public Cursor getDeparturesReminderData() {
		// All reminders in insertion order, in the column order REMINDER_QUERY lists.
		return query(REMINDER_QUERY + " ORDER BY pid");
	}

	public Cursor getSpecificDeparturesReminderData(String agency, String route, String direction, String stop) {
		// Matches on all four keys; the row order is not fixed, since there is no ORDER BY.
		return query(REMINDER_QUERY + " WHERE agency = ? AND route = ? AND direction = ? AND stop = ?", agency, route, direction, stop);
	}

	public void insertDeparturesReminderRow(String agency, String route, String direction, String stop, long alerttime, long leadtime, String vehicle, String isdeparture) {
		// The times are bound as long, so alerttime and leadtime are stored as integer
		// milliseconds.
		write("INSERT INTO reminders (agency, route, direction, stop, alerttime, leadtime, vehicle, isdeparture) VALUES (?, ?, ?, ?, ?, ?, ?, ?)",
				agency, route, direction, stop, alerttime, leadtime, vehicle, isdeparture);
	}

	public void deleteDeparturesReminderRow(int id) {
		write("DELETE FROM reminders WHERE pid = ?", id);
	}

	/** Removes the reminders whose alert time is at or before now. */
	public void deleteBackloggedReminders(long now) {
		write("DELETE FROM reminders WHERE alerttime <= ?", now);
	}

	//Favorite locations: name, lat, lon, pid
	public Cursor getFavoriteLocations(int pid, String text) {
		// Locations after pid whose name holds text. A row with a NULL name never matches LIKE.
		return query("SELECT name, lat, lon, pid FROM favorites WHERE pid > ? AND name LIKE ? ORDER BY pid", pid, like(text));
	}

	public void insertFavoriteLocation(String name, float lat, float lon) {
		write("INSERT INTO favorites (name, lat, lon) VALUES (?, ?, ?)", name, lat, lon);
	}

	public void deleteFavoriteLocation(int id) {
		write("DELETE FROM favorites WHERE pid = ?", id);
	}

	//Proximity alerts
	/** Stores an alert and returns its id. */
	public long insertProximityAlert(String stopname, double lat, double lon, float radius) {
		// ContentValues keeps lat and lon as doubles and radius as a float, all stored in REAL
		// columns.
		ContentValues row = new ContentValues();
		row.put("stopname", stopname);
		row.put("lat", lat);
		row.put("lon", lon);
		row.put("radius", radius);
		// Uses db.insert rather than write() because only insert returns the new pid. It returns
		// -1 when the row could not be inserted.
		open();
		long id = db.insert("proximityalerts", null, row);
		close();
		return id;
	}

	public void deleteProximityAlert(int id) {
		write("DELETE FROM proximityalerts WHERE pid = ?", id);
	}
}
