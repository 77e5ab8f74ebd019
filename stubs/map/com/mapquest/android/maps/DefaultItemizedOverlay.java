// Stand-in for the map SDK's DefaultItemizedOverlay class, written for this project so its code
// runs under Robolectric; it draws no map tiles.
package com.mapquest.android.maps;

import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

public class DefaultItemizedOverlay extends Overlay {
    private final List<OverlayItem> items = new ArrayList<OverlayItem>();
    private int lastFocusedIndex = -1;

    public DefaultItemizedOverlay(Drawable marker) {
        // The marker is not drawn.
    }

    public void addItem(OverlayItem item) {
        items.add(item);
    }

    public OverlayItem getItem(int index) {
        return items.get(index);
    }

    public int size() {
        return items.size();
    }

    public int getLastFocusedIndex() {
        return lastFocusedIndex;
    }

    /** Focuses the item at index and, like a tap on it, tells the tap listener (with no map view). */
    public void setFocus(int index) {
        OverlayItem item = items.get(index);
        lastFocusedIndex = index;
        OverlayTapListener listener = getTapListener();
        if (listener != null) {
            listener.onTap(item.getPoint(), null);
        }
    }
}
