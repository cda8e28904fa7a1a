// Stand-in for the Google Maps v1 add-on (com.google.android.maps, served by no registry): an
// ordinary Activity; no map service is reached.
package com.google.android.maps;

import android.app.Activity;

public abstract class MapActivity extends Activity {
    protected abstract boolean isRouteDisplayed();
}
