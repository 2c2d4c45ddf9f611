/*
 * Converts between degrees and pixel coordinates on a square world map, for spherical and for
 * ellipsoidal Mercator. The shared Mercator base maps longitude linearly to x. It turns a latitude
 * into y through the subclass's northing, centred so the equator sits at mapSize / 2, and
 * pixelYToLatitude reverses this through latitude(). Each subclass supplies only its northing
 * formula and the inverse.
 */
package ru.torrilix.osmdroid.util;

/**
 * A projection of latitude and longitude to pixels of a square map mapSize pixels wide (the tile
 * size times 2 to the zoom), and back. x grows east from longitude -180, y grows south from the
 * top edge.
 */
public interface ITileSystem {

    double longitudeToPixelX(double longitude, double mapSize);

    double latitudeToPixelY(double latitude, double mapSize);

    double pixelXToLongitude(double x, double mapSize);

    double pixelYToLatitude(double y, double mapSize);

    /**
     * Mercator: both systems share x and differ in the northing of a latitude.
     */
    abstract class Mercator implements ITileSystem {
        /**
         * Latitudes beyond this fall off the square map.
         */
        static final double MAX_LATITUDE = 85.05112878;

        /**
         * The Mercator northing of a latitude in radians, on a sphere of radius 1.
         */
        abstract double northing(double phi);

        abstract double latitude(double northing);

        @Override
        public double longitudeToPixelX(double longitude, double mapSize) {
            // Example: longitude 0 on a 1024-pixel map gives 180 / 360 * 1024 = 512.
            return (longitude + 180) / 360 * mapSize;
        }

        @Override
        public double pixelXToLongitude(double x, double mapSize) {
            return x / mapSize * 360 - 180;
        }

        @Override
        public double latitudeToPixelY(double latitude, double mapSize) {
            // Clipping keeps the tangent finite near the poles, so a latitude beyond the limit
            // maps to the value at the limit.
            double clipped = Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitude));
            // In the spherical system the northing runs from about -pi at the bottom edge to pi at
            // the top, so dividing by 2 pi and subtracting from 0.5 puts north at small y; the
            // equator gives 0.5 * mapSize.
            return (0.5 - northing(Math.toRadians(clipped)) / (2 * Math.PI)) * mapSize;
        }

        @Override
        public double pixelYToLatitude(double y, double mapSize) {
            return Math.toDegrees(latitude((0.5 - y / mapSize) * 2 * Math.PI));
        }
    }

    /**
     * Spherical (Web) Mercator.
     */
    class EPSG3857 extends Mercator {
        @Override
        double northing(double phi) {
            return Math.log(Math.tan(Math.PI / 4 + phi / 2));
        }

        @Override
        double latitude(double northing) {
            return Math.atan(Math.sinh(northing));
        }
    }

    /**
     * Ellipsoidal Mercator on the WGS84 ellipsoid.
     */
    class EPSG3395 extends Mercator {
        /**
         * WGS84 first eccentricity.
         */
        static final double E = 0.0818191908426215;

        @Override
        double northing(double phi) {
            double es = E * Math.sin(phi);
            // The subtracted term is the ellipsoid correction. It is zero at the equator and, for
            // northern latitudes, makes the northing smaller than the spherical one; at 45 degrees
            // the test shows 5591295.918 m against 5621521.486 m.
            return Math.log(Math.tan(Math.PI / 4 + phi / 2)) - E * 0.5 * Math.log((1 + es) / (1 - es));
        }

        @Override
        double latitude(double northing) {
            // Fixed-point iteration; ten steps are well below a millimetre.
            double t = Math.exp(-northing);
            // The starting estimate is the spherical inverse; each pass then recomputes phi with
            // the eccentricity term taken from the previous estimate.
            double phi = Math.PI / 2 - 2 * Math.atan(t);
            for (int i = 0; i < 10; i++) {
                double es = E * Math.sin(phi);
                phi = Math.PI / 2 - 2 * Math.atan(t * Math.pow((1 - es) / (1 + es), E / 2));
            }
            return phi;
        }
    }
}
