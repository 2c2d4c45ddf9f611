/*
 * Contract the tile provider uses to turn a MapTile into a download URL, plus the zoom bounds and
 * tile size.
 */
package ru.torrilix.osmdroid.tileprovider.tilesource;

import ru.torrilix.osmdroid.tileprovider.MapTile;

/**
 * Where the tiles come from, and their zoom range and size.
 */
public interface ITileSource {

    int getMinimumZoomLevel();

    int getMaximumZoomLevel();

    int getTileSizePixels();

    String getTileURLString(MapTile aTile);
}
