// Stand-in for the map SDK's Overlay class, written for this project so its code
// runs under Robolectric; it draws no map tiles.
package com.mapquest.android.maps;

public abstract class Overlay {
    public interface OverlayTapListener {
        void onTap(GeoPoint pt, MapView mapView);
    }

    private OverlayTapListener tapListener;

    public void setTapListener(OverlayTapListener listener) {
        this.tapListener = listener;
    }

    public OverlayTapListener getTapListener() {
        return tapListener;
    }
}
