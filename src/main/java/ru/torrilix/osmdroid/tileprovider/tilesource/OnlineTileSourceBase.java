package ru.torrilix.osmdroid.tileprovider.tilesource;

import java.util.Random;

/**
 * A tile source on a server. getBaseUrl picks one of the base URLs for each request.
 */
public abstract class OnlineTileSourceBase implements ITileSource {
    private final String mName;
    private final int mMinimumZoomLevel;
    private final int mMaximumZoomLevel;
    private final int mTileSizePixels;
    private final String mImageFilenameEnding;
    private final String[] mBaseUrls;
    private final Random mRandom = new Random();

    public OnlineTileSourceBase(String aName, int aZoomMinLevel, int aZoomMaxLevel,
                                int aTileSizePixels, String aImageFilenameEnding, String[] aBaseUrls) {
        mName = aName;
        mMinimumZoomLevel = aZoomMinLevel;
        mMaximumZoomLevel = aZoomMaxLevel;
        mTileSizePixels = aTileSizePixels;
        mImageFilenameEnding = aImageFilenameEnding;
        mBaseUrls = aBaseUrls;
    }

    public String name() {
        return mName;
    }

    public String imageFilenameEnding() {
        return mImageFilenameEnding;
    }

    public String getBaseUrl() {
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
