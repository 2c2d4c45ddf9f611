/*
 * Abstract base that holds the zoom range, tile size and a list of server base URLs. Subclasses
 * build the full URL in getTileURLString and may call getBaseUrl to spread requests over the
 * servers.
 */
package ru.torrilix.osmdroid.tileprovider.tilesource;

import java.util.Random;

/**
 * A tile source on a server. getBaseUrl picks one of the base URLs for each request. The name
 * and image extension are not kept: the URL of a tile comes whole from getTileURLString.
 */
public abstract class OnlineTileSourceBase implements ITileSource {
    private final int mMinimumZoomLevel;
    private final int mMaximumZoomLevel;
    private final int mTileSizePixels;
    private final String[] mBaseUrls;
    private final Random mRandom = new Random();

    public OnlineTileSourceBase(String aName, int aZoomMinLevel, int aZoomMaxLevel,
                                int aTileSizePixels, String aImageFilenameEnding, String[] aBaseUrls) {
        mMinimumZoomLevel = aZoomMinLevel;
        mMaximumZoomLevel = aZoomMaxLevel;
        mTileSizePixels = aTileSizePixels;
        mBaseUrls = aBaseUrls;
    }

    public String getBaseUrl() {
        // Picks a URL uniformly at random, and with a single URL always returns that one. An empty
        // array makes nextInt throw IllegalArgumentException.
        return mBaseUrls[mRandom.nextInt(mBaseUrls.length)];
    }

    @Override
    public int getMinimumZoomLevel() {
        return mMinimumZoomLevel;
    }

    @Override
    public int getMaximumZoomLevel() {
        return mMaximumZoomLevel;
    }

    @Override
    public int getTileSizePixels() {
        return mTileSizePixels;
    }
}
