/*
 * Listens for GPS locations once enableMyLocation is called, keeps the latest one and draws it
 * through MapView.toPixels. Following is a flag that makes each new location, and the act of
 * enabling it, recentre the map through the map's controller. The overlay must also be in the
 * map's overlay list, both to be drawn and to see the drag that clears the flag.
 */
package ru.torrilix.osmdroid;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.MotionEvent;

/**
 * Shows the GPS location: the person bitmap when still, the arrow turned to the bearing when
 * moving. While following, the map centres on each fix; dragging the map stops following.
 */
public class MyLocationOverlay extends Overlay implements LocationListener {
    /**
     * m/s: below this the location counts as still.
     */
    static final float MOVING_SPEED = 1.0f;

    private final MapView mMapView;
    private final LocationManager mLocationManager;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Latest location; null until the first one arrives, and nothing is drawn until then.
     */
    private Location mLocation;
    private boolean mFollow = false;
    private Bitmap mPerson;
    private Bitmap mArrow;

    public MyLocationOverlay(MapView mapView) {
        mMapView = mapView;
        mLocationManager = (LocationManager) mapView.getContext().getSystemService(Context.LOCATION_SERVICE);
        mPaint.setColor(0xFF1565C0);
    }

    public void setDirectionArrow(Bitmap person, Bitmap arrow) {
        mPerson = person;
        mArrow = arrow;
    }

    public void enableMyLocation() {
        // Asks for GPS updates at most every 1000 ms with no minimum distance; this object
        // receives them until disableMyLocation.
        mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, this);
        Location last = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        // The cached location is used only when no live one has arrived yet, so it never replaces
        // a newer location.
        if (last != null && mLocation == null) {
            onLocationChanged(last);
        }
    }

    public void disableMyLocation() {
        mLocationManager.removeUpdates(this);
    }

    public void enableFollowLocation() {
        mFollow = true;
        // With no location yet, centring waits for the first onLocationChanged.
        if (mLocation != null) {
            centerOnLocation();
        }
    }

    public void disableFollowLocation() {
        mFollow = false;
    }

    private void centerOnLocation() {
        mMapView.getController().setCenter(new GeoPoint(mLocation.getLatitude(), mLocation.getLongitude()));
    }

    @Override
    public void onLocationChanged(Location location) {
        mLocation = location;
        if (mFollow) {
            centerOnLocation();
        }
        // Redraws even when not following, so the marker moves.
        mMapView.invalidate();
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public boolean onTouchEvent(MotionEvent event, MapView mapView) {
        // Any drag, with one or two fingers, stops following; returning false lets the map still
        // pan.
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            disableFollowLocation();
        }
        return false;
    }

    @Override
    public void draw(Canvas canvas, MapView mapView) {
        if (mLocation == null) {
            return;
        }
        PointF p = mapView.toPixels(mLocation.getLatitude(), mLocation.getLongitude());
        // Counts as moving only with a bearing and at least 1 m/s, so at 0.5 m/s the person is
        // shown even with a bearing.
        boolean moving = mLocation.hasBearing() && mLocation.getSpeed() >= MOVING_SPEED;
        Bitmap b = moving ? mArrow : mPerson;
        // With no bitmap for the current state, a dot of 8 dp radius is drawn instead.
        if (b == null) {
            canvas.drawCircle(p.x, p.y, 8 * mapView.getResources().getDisplayMetrics().density, mPaint);
            return;
        }
        // save and restore keep the rotation to this one bitmap.
        canvas.save();
        if (moving) {
            // Location bearings are degrees clockwise from north and Canvas.rotate turns
            // clockwise, so an arrow bitmap that points up ends up pointing along the bearing.
            canvas.rotate(mLocation.getBearing(), p.x, p.y);
        }
        // Centres the bitmap on the location's pixel.
        canvas.drawBitmap(b, p.x - b.getWidth() / 2f, p.y - b.getHeight() / 2f, null);
        canvas.restore();
    }
}
