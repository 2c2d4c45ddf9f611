/*
 * Passes zoom and centre requests to the MapView's package-private setters, which clamp the zoom
 * and redraw.
 */
package ru.torrilix.osmdroid;

/**
 * Moves and zooms its MapView.
 */
public class MapController {
    private final MapView mMapView;

    public MapController(MapView mapView) {
        mMapView = mapView;
    }

    public void setZoom(int zoomLevel) {
        mMapView.setZoomLevel(zoomLevel);
    }

    public void setCenter(GeoPoint point) {
        mMapView.setMapCenter(point.getLatitude(), point.getLongitude());
    }
}
