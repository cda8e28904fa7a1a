// Stand-in for the Google Maps v1 add-on (com.google.android.maps, served by no registry): keeps
// the centre and zoom on its MapView.
package com.google.android.maps;

public class MapController {
    private final MapView mapView;

    MapController(MapView mapView) {
        this.mapView = mapView;
    }

    public void setCenter(GeoPoint point) {
        mapView.center = point;
        mapView.invalidate();
    }

    public int setZoom(int zoomLevel) {
        mapView.zoom = zoomLevel;
        mapView.invalidate();
        return zoomLevel;
    }
}
