/*
 * Defines shared map constants: zoom bounds, the earth radius, animation levels and durations,
 * unit conversions and angle factors, all as static finals read without creating an instance.
 */
package ru.torrilix.osmdroid;

class Constants {
    // ===========================================================
    // Constants
    // ===========================================================

    public static final int NOT_SET = Integer.MIN_VALUE;
    public static final int MINIMUM_ZOOMLEVEL = 0;
    public static final int MAXIMUM_ZOOMLEVEL = 22;
    public static final int RADIUS_EARTH_METERS = 6378137;
    /* Animation */
    public static final int ANIMATION_SMOOTHNESS_LOW = 4;
    public static final int ANIMATION_SMOOTHNESS_DEFAULT = 10;
    public static final int ANIMATION_SMOOTHNESS_HIGH = 20;
    public static final int ANIMATION_DURATION_SHORT = 500;
    public static final int ANIMATION_DURATION_DEFAULT = 1000;
    public static final int ANIMATION_DURATION_LONG = 2000;
    public static final double FEET_PER_METER = 3.2808399;
    public static final double METERS_PER_NAUTICAL_MILE = 1852;
    public static final double METERS_PER_STATUTE_MILE = 1609.344;
    /**
     * The product is cast to int before doubling, so 20037508.34 truncates to 20037508 and the
     * result is 40075016 metres.
     */
    public static final int EQUATORCIRCUMFENCE = 2 * (int) (Math.PI * RADIUS_EARTH_METERS);
    /**
     * Stored as float, so converted angles carry float precision; 90 times this gives about PI_2.
     */
    public static final float DEG2RAD = (float) (Math.PI / 180.0);
    public static final float RAD2DEG = (float) (180.0 / Math.PI);
    public static final float PI = (float) Math.PI;
    public static final float PI_2 = (float) (Math.PI / 2.0);
    public static final float PI_4 = (float) (Math.PI / 4.0);
}
