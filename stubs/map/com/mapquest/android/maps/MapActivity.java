// Stand-in for the map SDK's MapActivity class, written for this project so its code
// runs under Robolectric; it draws no map tiles.
package com.mapquest.android.maps;

import android.app.Activity;

public abstract class MapActivity extends Activity {
    protected abstract boolean isRouteDisplayed();
}
