/*
 * Serves tile bitmaps from an in-memory LRU cache and, on a miss, queues one download per tile on
 * a two-thread pool. The worker fetches the source's URL over HTTP, caches the decoded bitmap and
 * posts the loaded callback to the main looper, so the caller can ask again and hit the cache.
 * mPending keeps a tile from being queued twice while its download runs. mDetached is set by
 * detach; it stops new queuing and drops results that arrive late.
 */
package ru.torrilix.osmdroid.tileprovider;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import ru.torrilix.osmdroid.tileprovider.tilesource.ITileSource;

/**
 * Gets tile images by downloading their URLs off the main thread, keeps the latest CACHE_TILES in
 * memory, and runs the on-tile-loaded callback on the main thread as each one arrives. A detached
 * provider stops.
 */
public class MapTileProviderBasic {
    static final int CACHE_TILES = 64;
    static final int TIMEOUT_MS = 10000;

    private final ITileSource mTileSource;
    private final String mUserAgent;
    /**
     * sizeOf is not overridden, so the cache counts entries, not bytes: adding the 65th tile
     * evicts the least recently used one.
     */
    private final LruCache<MapTile, Bitmap> mCache = new LruCache<MapTile, Bitmap>(CACHE_TILES);
    private final Set<MapTile> mPending = Collections.synchronizedSet(new HashSet<MapTile>());
    private final ExecutorService mLoader = Executors.newFixedThreadPool(2);
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * Both volatile fields are written on the caller's thread and read by the loader threads.
     */
    private volatile Runnable mOnTileLoaded;
    private volatile boolean mDetached = false;

    public MapTileProviderBasic(Context context, ITileSource tileSource) {
        mTileSource = tileSource;
        // Tile servers ask clients to name themselves.
        mUserAgent = context.getPackageName();
    }

    public ITileSource getTileSource() {
        return mTileSource;
    }

    public void setOnTileLoaded(Runnable onTileLoaded) {
        mOnTileLoaded = onTileLoaded;
    }

    /**
     * The tile's image if it is in memory; otherwise null, and its download starts.
     */
    public Bitmap getMapTile(final MapTile tile) {
        Bitmap bitmap = mCache.get(tile);
        // add succeeds only for a tile not already in flight, so repeated misses during one
        // download queue no second request.
        if (bitmap == null && !mDetached && mPending.add(tile)) {
            mLoader.execute(new Runnable() {
                @Override
                public void run() {
                    load(tile);
                }
            });
        }
        return bitmap;
    }

    private void load(MapTile tile) {
        try {
            Bitmap bitmap = download(mTileSource.getTileURLString(tile));
            // A result that arrives after detach is dropped, so the cache that detach emptied
            // stays empty.
            if (bitmap != null && !mDetached) {
                mCache.put(tile, bitmap);
                Runnable onTileLoaded = mOnTileLoaded;
                if (onTileLoaded != null) {
                    mMainHandler.post(onTileLoaded);
                }
            }
        } finally {
            // Runs in finally, so a null bitmap or a thrown exception still frees the tile, and
            // the next miss can try the download again.
            mPending.remove(tile);
        }
    }

    private Bitmap download(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestProperty("User-Agent", mUserAgent);
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // Any status other than 200 yields null, which load treats like a failed decode.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream in = connection.getInputStream();
            try {
                return BitmapFactory.decodeStream(in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    public void detach() {
        mDetached = true;
        // shutdownNow interrupts running downloads and drops queued ones; the mDetached check in
        // getMapTile keeps later misses from submitting new work.
        mLoader.shutdownNow();
        mCache.evictAll();
    }
}
