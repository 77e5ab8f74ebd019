// Stand-in for the map SDK's MapController class, written for this project so its code
// runs under Robolectric; it draws no map tiles.
package com.mapquest.android.maps;

public class MapController {
    private final MapView map;

    MapController(MapView map) {
        this.map = map;
    }

    public void setZoom(int zoomLevel) {
        map.zoomLevel = zoomLevel;
    }

    public void setCenter(GeoPoint center) {
        map.mapCenter = center;
    }
}
