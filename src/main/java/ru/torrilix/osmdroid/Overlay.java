/*
 * Base for map layers: MapView calls draw after its tiles on every frame, and offers touches to
 * each overlay in list order until one returns true.
 */
package ru.torrilix.osmdroid;

import android.graphics.Canvas;
import android.view.MotionEvent;

/**
 * Something a MapView draws over its tiles, in the order of its overlay list.
 */
public abstract class Overlay {

    public abstract void draw(Canvas canvas, MapView mapView);

    /**
     * Sees each touch before the map pans or zooms with it; true consumes it.
     */
    public boolean onTouchEvent(MotionEvent event, MapView mapView) {
        return false;
    }
}
