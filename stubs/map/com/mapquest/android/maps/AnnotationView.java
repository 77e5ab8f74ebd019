// Stand-in for the map SDK's AnnotationView class, written for this project so its code
// runs under Robolectric; it draws no map tiles.
package com.mapquest.android.maps;

public class AnnotationView {
    private OverlayItem shownItem;

    public AnnotationView(MapView map) {
        // Nothing is drawn on the map.
    }

    public void showAnnotationView(OverlayItem item) {
        shownItem = item;
    }

    public OverlayItem getShownItem() {
        return shownItem;
    }
}
