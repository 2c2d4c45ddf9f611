/*
 * An immutable latitude and longitude pair, stored as whole millionths of a degree; the double
 * getters divide back.
 */
package ru.torrilix.osmdroid;

/**
 * A point on the earth, held in millionths of a degree.
 */
public class GeoPoint {
    private final int mLatitudeE6;
    private final int mLongitudeE6;

    public GeoPoint(double aLatitude, double aLongitude) {
        // Rounded to the nearest millionth, so 55.7558 becomes 55755800; anything finer is lost.
        this((int) Math.round(aLatitude * 1E6), (int) Math.round(aLongitude * 1E6));
    }

    public GeoPoint(int aLatitudeE6, int aLongitudeE6) {
        mLatitudeE6 = aLatitudeE6;
        mLongitudeE6 = aLongitudeE6;
    }

    public int getLatitudeE6() {
        return mLatitudeE6;
    }

    public int getLongitudeE6() {
        return mLongitudeE6;
    }

    public double getLatitude() {
        return mLatitudeE6 / 1E6;
    }

    public double getLongitude() {
        return mLongitudeE6 / 1E6;
    }
}
