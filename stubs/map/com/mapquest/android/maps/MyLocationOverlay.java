// Stand-in for the map SDK's MyLocationOverlay class, written for this project so its code
// runs under Robolectric; it draws no map tiles.
package com.mapquest.android.maps;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

/**
 * Listens to each enabled location provider, keeps the latest fix and runs the queued runnable
 * once, on the first fix or at once if one is held.
 */
public class MyLocationOverlay extends Overlay {
    private final LocationManager locationManager;
    private Location lastFix;
    private Runnable firstFixRunnable;

    // All four methods are written out so this also runs where they are not default methods.
    private final LocationListener listener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            boolean first = lastFix == null;
            lastFix = location;
            if (first) {
                runFirstFixRunnable();
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    /**
     * The map is ignored, so no position marker is drawn, unlike the SDK overlay.
     */
    public MyLocationOverlay(Context context, MapView map) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public boolean enableMyLocation() {
        boolean any = false;
        for (String provider : locationManager.getProviders(true)) {
            locationManager.requestLocationUpdates(provider, 0, 0, listener, Looper.getMainLooper());
            any = true;
        }
        return any;
    }

    public void disableMyLocation() {
        locationManager.removeUpdates(listener);
    }

    public void runOnFirstFix(Runnable runnable) {
        firstFixRunnable = runnable;
        if (lastFix != null) {
            runFirstFixRunnable();
        }
    }

    public GeoPoint getMyLocation() {
        return lastFix == null ? null : new GeoPoint(lastFix.getLatitude(), lastFix.getLongitude());
    }

    private void runFirstFixRunnable() {
        Runnable runnable = firstFixRunnable;
        firstFixRunnable = null;
        if (runnable != null) {
            runnable.run();
        }
    }
}
