/*
 * Names one map tile by zoom, column and row. Equality and the hash both use all three values, so
 * equal tiles work as the same key in the provider's cache and pending set. toString gives the
 * zoom/x/y path that a tile source can append to a URL.
 */
package ru.torrilix.osmdroid.tileprovider;

/**
 * One tile of the map: its zoom level and its column and row there.
 */
public class MapTile {
    private final int mZoomLevel;
    private final int mX;
    private final int mY;

    public MapTile(int zoomLevel, int x, int y) {
        mZoomLevel = zoomLevel;
        mX = x;
        mY = y;
    }

    public int getZoomLevel() {
        return mZoomLevel;
    }

    public int getX() {
        return mX;
    }

    public int getY() {
        return mY;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof MapTile)) {
            return false;
        }
        MapTile t = (MapTile) o;
        return t.mZoomLevel == mZoomLevel && t.mX == mX && t.mY == mY;
    }

    @Override
    public int hashCode() {
        // Example: tile 1/1/0 hashes to (1 * 31 + 1) * 31 + 0 = 992.
        return (mZoomLevel * 31 + mX) * 31 + mY;
    }

    @Override
    public String toString() {
        return mZoomLevel + "/" + mX + "/" + mY;
    }
}
