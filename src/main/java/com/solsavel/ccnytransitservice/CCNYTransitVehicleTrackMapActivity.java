/*
 * Shows a map of the vehicles cached for one route, taking the route tag from the launching
 * intent. onCreate sets up the map and annotation view first, because the location overlay and the
 * vehicle markers both use them. It then adds a current-location overlay and one marker per stored
 * vehicle row. Tapping a marker opens the annotation with the vehicle's ID, route, report time and
 * speed. Location updates are turned on in onResume and off in onPause.
 */
package com.solsavel.ccnytransitservice;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.WindowManager;

import com.mapquest.android.maps.AnnotationView;
import com.mapquest.android.maps.DefaultItemizedOverlay;
import com.mapquest.android.maps.GeoPoint;
import com.mapquest.android.maps.MapActivity;
import com.mapquest.android.maps.MapView;
import com.mapquest.android.maps.MyLocationOverlay;
import com.mapquest.android.maps.Overlay;
import com.mapquest.android.maps.OverlayItem;

import java.util.Calendar;
import java.util.TimeZone;

public class CCNYTransitVehicleTrackMapActivity  extends MapActivity 
{
	private String RouteTag;
	AnnotationView annotation;
	private MyLocationOverlay myLocationOverlay;
	protected MapView map; 
	
		  
	  @Override
	  public void onCreate(Bundle savedInstanceState) 
	  {
		super.onCreate(savedInstanceState);
	    setContentView(R.layout.map_layout);
	    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON );
		
		
		
		// Only the tag is read; it selects the tracking rows and appears in each marker's title.
		RouteTag = getIntent().getStringExtra("RouteTag");
		
		
		setupMapView();
		    
	    setupMyLocation();
	    addPoiOverlay();
    }
	  
	  
  	  private void setupMapView() 
  	  {
  	    map = (MapView) findViewById(R.id.map);
  	    map.setBuiltInZoomControls(true);
  	    map.getController().setZoom(10);
  	    
  	    // A single annotation view is reused for whichever marker is tapped.
  	    annotation=new AnnotationView(map);
  	    
  	  }
	
  	  private void setupMyLocation() 
  	  {
  		myLocationOverlay = new MyLocationOverlay(this, map);
  		myLocationOverlay.enableMyLocation();
  		// The location overlay joins the map only once a first fix arrives, so no location marker
  		// shows before then.
  		myLocationOverlay.runOnFirstFix(new Runnable() 
  		{	
  	    public void run() {
  	      myLocationOverlay.getMyLocation();
  	      map.getController().setZoom(10);
  	      map.getOverlays().add(myLocationOverlay);
  	    }
  	  });
  	}
  
  	@Override
	protected void onResume() 
  	{
  		super.onResume();
  		myLocationOverlay.enableMyLocation();
  	}
  
  	@Override
  	protected void onPause() 
  	{
  		super.onPause();
  		myLocationOverlay.disableMyLocation();
  	}


  	@Override
  	public boolean isRouteDisplayed() {
  	  //lets the map overlays know whether a route is currently being displayed
  	  return false;
  	}
  	  
  	protected void addPoiOverlay() 
	{
	  	int l=0;
	  	float klatitude;
		float klongitude; 
		String kvehicleid;
		float ksecssincereport;
		float kspeedkmhr;
		long kloggedtime;
		
		
	    Drawable icon = this.getResources().getDrawable(R.drawable.ic_bus);
	    final DefaultItemizedOverlay poiOverlay = new DefaultItemizedOverlay(icon);
	    
	    CCNYTransitDbUtilities dbnew = new CCNYTransitDbUtilities(CCNYTransitVehicleTrackMapActivity.this);
		try 
		{
			dbnew.open();
			// Columns used: 0 is the vehicle ID, 2 latitude, 3 longitude, 4 seconds since report,
			// 7 speed in km/h and 8 logged time in milliseconds.
			Cursor curvehicledetails = dbnew.getvehicleTrackingData(RouteTag);
			curvehicledetails.moveToFirst();
			for(l=0;l<curvehicledetails.getCount();l++)
			{
				 klatitude=curvehicledetails.getFloat(2);
				 klongitude=curvehicledetails.getFloat(3);  
				 kvehicleid = curvehicledetails.getString(0);
				 ksecssincereport = curvehicledetails.getFloat(4);
				 kspeedkmhr = curvehicledetails.getFloat(7);
				 kloggedtime = curvehicledetails.getLong(8);
				 
				 Calendar cal = Calendar.getInstance(TimeZone.getDefault());
				 // Back-dates the logged time to when the vehicle reported; for example, a logged
				 // time of 100,000 ms with 12.5 seconds since report gives 87,500 ms.
				 long gpstime =kloggedtime-(long)(ksecssincereport*1000);			 
				 cal.setTimeInMillis(gpstime);
				 
				 String headerstring = "ID:"+kvehicleid+"|Route:"+RouteTag;
				 // Hour and minute are not zero-padded, so 9:05 prints as 9:5.
				 String childstring = cal.get(Calendar.HOUR_OF_DAY)+":"+cal.get(Calendar.MINUTE)+" "+"  Speed: "+kspeedkmhr+" KmHr";
				 
				 OverlayItem poi = new OverlayItem(new GeoPoint(klatitude, klongitude), headerstring,childstring);
				 poiOverlay.addItem(poi);
				 
				 // The map centres on the first vehicle only; with no rows it keeps its default
				 // centre.
				 if(l==0)
				 {
					 map.getController().setCenter(new GeoPoint(klatitude,klongitude));
				 }
				 curvehicledetails.moveToNext();
			}
			curvehicledetails.close();
			dbnew.close();
		}
		catch(Exception e)
		{
			// On failure the overlay keeps any markers added before the error, and it is still
			// attached to the map below.
			dbnew.close();
			e.printStackTrace();
		}
		 
	    poiOverlay.setTapListener(new Overlay.OverlayTapListener() 
	    {
	      public void onTap(GeoPoint pt, MapView mapView) 
	      {
	        //check to see what was tapped
	        int lastTouchedIndex = poiOverlay.getLastFocusedIndex();
	        // An index of -1 means no marker has focus, so taps on empty map are ignored.
	        if(lastTouchedIndex > -1){
	          OverlayItem tapped = poiOverlay.getItem(lastTouchedIndex);
	          annotation.showAnnotationView(tapped);
	        }
	      }
	    });
	    
	    map.getOverlays().add(poiOverlay);
  	}
  
  	  @Override
  	  public void onDestroy()
	  {
  		  super.onDestroy();
  		  finish();
  	  }
  	  
  	
  	  public void onStop()
  	  {
  		  super.onStop();
  	  }
  		
  	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		  super.onConfigurationChanged(newConfig);
	
	}
		
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			// Back only finishes this screen, which returns the user to whatever activity lies
			// beneath it.
			finish();
			return true;
		} 
		return super.onKeyDown(keyCode, event);
	}	
  
}
