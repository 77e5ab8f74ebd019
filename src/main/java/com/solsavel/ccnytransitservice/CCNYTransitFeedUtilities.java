/*
 * Fetches one command of the agency's XML feed, parses the answer into a DOM and walks its direct
 * child elements to build rows. replaceRows then swaps these in for the old rows of that route or
 * stop, in a single transaction. The four-argument schedule method instead fills the three shared
 * GlobalVariables lists, which Preparehtmlschedule turns into an HTML table, so that pair must run
 * in that order. Every wrapper makes one blocking HTTP request, so it belongs off the UI thread;
 * the stops screen runs it in an AsyncTask.
 */
package com.solsavel.ccnytransitservice;

import android.content.ContentValues;
import android.text.TextUtils;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Reads the agency's XML feed and stores what the screens show: routes, route configuration,
 * schedule choices, predictions and messages, and vehicle locations in the database; the chosen
 * timetable in the GlobalVariables lists. Each wrapper replaces the rows it refreshes. A failed
 * fetch, or an Error answer, throws to the caller.
 */
public class CCNYTransitFeedUtilities {

	// The system property ccnytransit.feed.url points the feed elsewhere, e.g. at a local server.
	private static final String FEED_URL = "http://webservices.nextbus.com/service/publicXMLFeed";

	/**
	 * Target of every replaceRows. Its own open and close let it be used without opening it first.
	 */
	private final CCNYTransitDbUtilities dbnew;
	/**
	 * Holds the timetable lists that Preparehtmlschedule reads.
	 */
	private final CCNYTransitGlobalVariables gvref;

	public CCNYTransitFeedUtilities(CCNYTransitDbUtilities dbnew, CCNYTransitGlobalVariables gvref) {
		this.dbnew = dbnew;
		this.gvref = gvref;
	}

	/**
	 * A null value drops the parameter entirely; for example, RouteConfigWrapper(null) asks for
	 * every route. Other values are URL-encoded as UTF-8.
	 */
	private static String param(String name, String value) throws IOException {
		return value == null ? "" : "&" + name + "=" + URLEncoder.encode(value, "UTF-8");
	}

	/** Fetches command (with its parameters) for the agency and returns the answer's body element. */
	private Element fetch(String command) throws Exception {
		// Every request names the agency. The command text itself already carries any r, s or t
		// parameters that param built.
		URL url = new URL(System.getProperty("ccnytransit.feed.url", FEED_URL) + "?command=" + command + param("a", ProjectConstant.Agency_Name));
		HttpURLConnection con = (HttpURLConnection) url.openConnection();
		try {
			// parse reads the whole stream before it returns, so the connection can be closed
			// straight after, in finally.
			Element body = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(con.getInputStream()).getDocumentElement();
			// getElementsByTagName searches the whole tree, so an Error element at any depth stops
			// the fetch before any rows are replaced.
			NodeList errors = body.getElementsByTagName("Error");
			if (errors.getLength() > 0) {
				throw new IOException("Feed error: " + errors.item(0).getTextContent());
			}
			return body;
		} finally {
			con.disconnect();
		}
	}

	/** The child elements of parent named name, in order. */
	private static List<Element> children(Element parent, String name) {
		// Only direct children count, unlike getElementsByTagName. For example, children(route,
		// "stop") skips the stop elements nested under a direction.
		List<Element> list = new ArrayList<Element>();
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && n.getNodeName().equals(name)) {
				list.add((Element) n);
			}
		}
		return list;
	}

	/**
	 * The arguments alternate column name and value. Every value goes in as text, and the REAL and
	 * INTEGER columns convert numeric text on insert.
	 */
	private static ContentValues row(String... namesAndValues) {
		ContentValues cv = new ContentValues();
		for (int i = 0; i < namesAndValues.length; i += 2) {
			cv.put(namesAndValues[i], namesAndValues[i + 1]);
		}
		return cv;
	}

	/** Stores the agency's route list; routeTag is not used, the list holds every route. */
	public void RoutesWrapper(String routeTag) throws Exception {
		List<ContentValues> rows = new ArrayList<ContentValues>();
		// One row per route element, keeping only its tag and title.
		for (Element route : children(fetch("routeList"), "route")) {
			rows.add(row("tag", route.getAttribute("tag"), "title", route.getAttribute("title")));
		}
		// A null where deletes every row, since the fetched list is complete.
		dbnew.replaceRows("routes", null, null, rows);
	}

	/** Stores the stops of each direction of the route, in order; null: of every route. */
	public void RouteConfigWrapper(String routeTag) throws Exception {
		List<ContentValues> rows = new ArrayList<ContentValues>();
		for (Element route : children(fetch("routeConfig" + param("r", routeTag)), "route")) {
			// The stops under route carry the title and position, while a direction's stops are
			// read here only for their tag, so this map joins the two.
			Map<String, Element> stops = new HashMap<String, Element>();
			for (Element stop : children(route, "stop")) {
				stops.put(stop.getAttribute("tag"), stop);
			}
			for (Element direction : children(route, "direction")) {
				// One row per stop per direction, in the direction's order. A stop served in two
				// directions is stored twice, under different direction titles.
				for (Element dirstop : children(direction, "stop")) {
					Element stop = stops.get(dirstop.getAttribute("tag"));
					rows.add(row("routetag", route.getAttribute("tag"), "direction", direction.getAttribute("title"),
							"stoptag", stop.getAttribute("tag"), "stoptitle", stop.getAttribute("title"),
							"lat", stop.getAttribute("lat"), "lon", stop.getAttribute("lon")));
				}
			}
		}
		// A null route fetched every route, so every row is replaced; otherwise only that route's
		// rows are.
		if (routeTag == null) {
			dbnew.replaceRows("routeconfig", null, null, rows);
		} else {
			dbnew.replaceRows("routeconfig", "routetag = ?", new String[] { routeTag }, rows);
		}
	}

	/** Stores the route's schedule choices: direction, service class and schedule class. */
	public void RoutesScheduleWrapper(String routeTag) throws Exception {
		List<ContentValues> rows = new ArrayList<ContentValues>();
		for (Element route : children(fetch("schedule" + param("r", routeTag)), "route")) {
			// routetag comes from the argument, not the feed, so the delete below matches these
			// rows on the next refresh. Each route element is one combination of choices; the
			// choice queries collapse repeats.
			rows.add(row("routetag", routeTag, "direction", route.getAttribute("direction"),
					"serviceclass", route.getAttribute("serviceClass"), "scheduleclass", route.getAttribute("scheduleClass")));
		}
		dbnew.replaceRows("routeschedule", "routetag = ?", new String[] { routeTag }, rows);
	}

	/**
	 * Puts the chosen timetable in the GlobalVariables lists: routedetailslist its route (tag,
	 * title), stopsdetailslist its header stops (tag, title), alldepartureslist a row per trip
	 * (block, then the time at each header stop).
	 */
	public void RoutesScheduleWrapper(String routeTag, String direction, String serviceClass, String scheduleClass) throws Exception {
		// The lists are emptied before the fetch, so a failed fetch leaves them empty rather than
		// holding an earlier timetable.
		gvref.routedetailslist.clear();
		gvref.stopsdetailslist.clear();
		gvref.alldepartureslist.clear();
		for (Element route : children(fetch("schedule" + param("r", routeTag)), "route")) {
			// Only route elements that match all three choices are kept. If several match, their
			// stops and trips are appended in order.
			if (route.getAttribute("direction").equals(direction) && route.getAttribute("serviceClass").equals(serviceClass)
					&& route.getAttribute("scheduleClass").equals(scheduleClass)) {
				gvref.routedetailslist.add(new String[] { route.getAttribute("tag"), route.getAttribute("title") });
				for (Element header : children(route, "header")) {
					for (Element stop : children(header, "stop")) {
						// A header stop's text is its title, which becomes a column heading.
						gvref.stopsdetailslist.add(new String[] { stop.getAttribute("tag"), stop.getTextContent() });
					}
				}
				for (Element tr : children(route, "tr")) {
					List<Element> cells = children(tr, "stop");
					// Slot 0 holds the block id and slot i+1 the time in the i-th cell. That lines
					// up with the i-th header stop when the feed gives both in the same order.
					// Example: three cells give a four-slot row.
					String[] trip = new String[cells.size() + 1];
					trip[0] = tr.getAttribute("blockID");
					for (int i = 0; i < cells.size(); i++) {
						trip[i + 1] = cells.get(i).getTextContent();
					}
					gvref.alldepartureslist.add(trip);
				}
			}
		}
	}

	/** An HTML page of the timetable that RoutesScheduleWrapper put in the lists. */
	public String Preparehtmlschedule(String routeName, String routeTag, String direction, String serviceClass, String scheduleClass) {
		// Every value is HTML-escaped, so an & or a < in a title is shown as text.
		StringBuilder html = new StringBuilder("<html><body><h3>Route : " + TextUtils.htmlEncode(routeName + " (" + routeTag + ")") + "</h3>");
		html.append("<p>Direction : ").append(TextUtils.htmlEncode(direction)).append("<br>Service Class : ")
				.append(TextUtils.htmlEncode(serviceClass)).append("<br>Schedule Class : ").append(TextUtils.htmlEncode(scheduleClass));
		html.append("</p><table border=\"1\"><tr>");
		for (String[] stop : gvref.stopsdetailslist) {
			html.append("<th>").append(TextUtils.htmlEncode(stop[1])).append("</th>");
		}
		html.append("</tr>");
		for (String[] trip : gvref.alldepartureslist) {
			html.append("<tr>");
			// Starts at 1 to skip the block id, so each cell sits under its header stop.
			for (int i = 1; i < trip.length; i++) {
				html.append("<td>").append(TextUtils.htmlEncode(trip[i])).append("</td>");
			}
			html.append("</tr>");
		}
		return html.append("</table></body></html>").toString();
	}

	/**
	 * Stores the predictions of the stop, a row per prediction (a row with no times for a
	 * direction that has none), and the route's messages, under the stop's title.
	 */
	public void PredictionsWrapper(String routeTag, String stopTag) throws Exception {
		List<ContentValues> predictionrows = new ArrayList<ContentValues>();
		List<ContentValues> messagerows = new ArrayList<ContentValues>();
		// Stays null if the answer has no predictions element.
		String stopTitle = null;
		// One predictions element per stop the request matched; every row from it is stored under
		// its stopTitle.
		for (Element predictions : children(fetch("predictions" + param("r", routeTag) + param("s", stopTag)), "predictions")) {
			stopTitle = predictions.getAttribute("stopTitle");
			for (Element direction : children(predictions, "direction")) {
				List<Element> times = children(direction, "prediction");
				if (times.isEmpty()) {
					// Keeps a direction that lists no times, leaving isdeparture, minutes and
					// vehicle NULL.
					predictionrows.add(row("routetag", routeTag, "stoptitle", stopTitle, "direction", direction.getAttribute("title")));
				}
				for (Element prediction : times) {
					predictionrows.add(row("routetag", routeTag, "stoptitle", stopTitle, "direction", direction.getAttribute("title"),
							"isdeparture", prediction.getAttribute("isDeparture"), "minutes", prediction.getAttribute("minutes"),
							"vehicle", prediction.getAttribute("vehicle")));
				}
			}
			for (Element message : children(predictions, "message")) {
				messagerows.add(row("routetag", routeTag, "stoptitle", stopTitle, "message", message.getAttribute("text")));
			}
		}
		// Both tables are cleared by route and by the last stop title read, in separate
		// transactions. Predictions are therefore replaced even if the messages step then fails.
		String[] where = new String[] { routeTag, stopTitle };
		dbnew.replaceRows("predictions", "routetag = ? AND stoptitle = ?", where, predictionrows);
		dbnew.replaceRows("messages", "routetag = ? AND stoptitle = ?", where, messagerows);
	}

	/** Stores the route's vehicles, each with the time it was logged in ms. */
	public void VehicleTrackingWrapper(String routeTag) throws Exception {
		List<ContentValues> rows = new ArrayList<ContentValues>();
		// One timestamp for the whole fetch, in epoch milliseconds; getaggVehicleTrackingData
		// reports it as MAX(loggedtime).
		String logged = Long.toString(Calendar.getInstance(TimeZone.getDefault()).getTimeInMillis());
		for (Element vehicle : children(fetch("vehicleLocations" + param("r", routeTag) + param("t", "0")), "vehicle")) {
			rows.add(row("id", vehicle.getAttribute("id"), "routetag", routeTag, "lat", vehicle.getAttribute("lat"),
					"lon", vehicle.getAttribute("lon"), "secssincereport", vehicle.getAttribute("secsSinceReport"),
					"predictable", vehicle.getAttribute("predictable"), "heading", vehicle.getAttribute("heading"),
					"speedkmhr", vehicle.getAttribute("speedKmHr"), "loggedtime", logged));
		}
		// Only this route's vehicles are replaced.
		dbnew.replaceRows("vehicles", "routetag = ?", new String[] { routeTag }, rows);
	}
}
