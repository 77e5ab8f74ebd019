/*
 * Holds shared mutable data in public fields: a filter name, string-array row lists for routes,
 * stops and departures, and coordinates.
 */
package com.solsavel.ccnytransitservice;

import java.util.ArrayList;

public class CCNYTransitGlobalVariables {
    public String MY_LOCATION_FILTER = "MY_LOCATION_FILTER";
	public ArrayList<String[]> routedetailslist= new ArrayList<String[]>();
	public ArrayList<String[]> stopsdetailslist= new ArrayList<String[]>();
	public ArrayList<String[]> alldepartureslist= new ArrayList<String[]>();
	public double latitude,longitude;
}
