// Stand-in for the Google Maps v1 add-on (com.google.android.maps, served by no registry): a plain
// grey view that keeps its overlays, centre and zoom; it draws no map.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class MapView extends View {
    private final List<Overlay> overlays = new ArrayList<Overlay>();
    private final MapController controller = new MapController(this);
    GeoPoint center;
    int zoom;

    public MapView(Context context, String apiKey) {
        super(context);
        setBackgroundColor(Color.LTGRAY);
    }

    public List<Overlay> getOverlays() {
        return overlays;
    }

    public MapController getController() {
        return controller;
    }
}
