/*
 * Keeps a centre in degrees, a zoom level and a tile provider, and maps them to pixels through an
 * ITileSystem in a square world of tile size × 2^zoom pixels. onDraw asks the provider for each
 * visible tile, then lets the overlays draw. onTouchEvent offers each touch to the overlays first,
 * then uses it to pinch or pan. Every state change goes through setZoomLevel or setMapCenter,
 * which invalidate the view so the next frame redraws; the provider's tile-loaded callback does
 * the same.
 */
package ru.torrilix.osmdroid;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ZoomControls;

import java.util.ArrayList;
import java.util.List;

import ru.torrilix.osmdroid.tileprovider.MapTile;
import ru.torrilix.osmdroid.tileprovider.MapTileProviderBasic;
import ru.torrilix.osmdroid.tileprovider.tilesource.ITileSource;
import ru.torrilix.osmdroid.util.ITileSystem;

/**
 * Draws the tiles of its tile provider around its centre at its zoom, placed by its tile system,
 * then its overlays. Dragging pans; with multi-touch on, a pinch zooms; the built-in controls are
 * + and - buttons. The zoom stays within the tile source's and Constants' limits.
 */
public class MapView extends FrameLayout {
    /**
     * The controller holds this view and only calls back into it.
     */
    private final MapController mController = new MapController(this);
    /**
     * Drawn in list order and asked about touches in the same order; callers change the list
     * directly through getOverlays.
     */
    private final List<Overlay> mOverlays = new ArrayList<Overlay>();
    private final Paint mTilePaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final ZoomControls mZoomControls;
    private final ScaleGestureDetector mScaleDetector;

    private MapTileProviderBasic mTileProvider;
    private ITileSystem mTileSystem = new ITileSystem.EPSG3857();
    /**
     * setZoomLevel clamps it again to the source's range once a provider is set.
     */
    private int mZoomLevel = Constants.MINIMUM_ZOOMLEVEL;
    private double mLatitude = 0;
    private double mLongitude = 0;
    private boolean mTilesScaledToDpi = false;
    private boolean mMultiTouchControls = false;
    /**
     * Last finger position for panning, updated on down, on move and when one of two fingers
     * lifts.
     */
    private float mLastX, mLastY;
    /**
     * Product of the scale factors within the current pinch, reset when a pinch begins.
     */
    private float mPinchScale = 1;

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // A FrameLayout skips onDraw by default; this turns drawing on so that tiles and overlays
        // appear.
        setWillNotDraw(false);

        mZoomControls = new ZoomControls(context);
        mZoomControls.setOnZoomInClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Out-of-range levels are clamped, and each button is disabled at its limit.
                setZoomLevel(mZoomLevel + 1);
            }
        });
        mZoomControls.setOnZoomOutClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setZoomLevel(mZoomLevel - 1);
            }
        });
        // Hidden until setBuiltInZoomControls(true).
        mZoomControls.setVisibility(GONE);
        addView(mZoomControls, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.RIGHT));

        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                mPinchScale = 1;
                return true;
            }

            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                mPinchScale *= detector.getScaleFactor();
                return true;
            }

            // A pinch to 3× gives log2 3 ≈ 1.58, which rounds to +2 levels; a pinch to 0.7× gives
            // about -0.51, which rounds to -1.
            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
                // Each doubling of the finger distance is one zoom level.
                setZoomLevel(mZoomLevel + (int) Math.round(Math.log(mPinchScale) / Math.log(2)));
            }
        });
    }

    public MapController getController() {
        return mController;
    }

    public List<Overlay> getOverlays() {
        return mOverlays;
    }

    /**
     * The provider replaced stops.
     */
    public void setTileProvider(MapTileProviderBasic provider) {
        // Setting the same provider again keeps it running; only a different old provider is
        // detached.
        if (mTileProvider != null && mTileProvider != provider) {
            mTileProvider.detach();
        }
        mTileProvider = provider;
        // Tiles arrive from the provider later; each arrival triggers a redraw so the next
        // drawTiles can show the tile.
        provider.setOnTileLoaded(new Runnable() {
            @Override
            public void run() {
                invalidate();
            }
        });
        // Clamps the current zoom again to the new source's minimum and maximum.
        setZoomLevel(mZoomLevel);
    }

    /**
     * A view that leaves the window is not drawn again, so its provider stops.
     */
    @Override
    protected void onDetachedFromWindow() {
        if (mTileProvider != null) {
            mTileProvider.detach();
        }
        super.onDetachedFromWindow();
    }

    public MapTileProviderBasic getTileProvider() {
        return mTileProvider;
    }

    public void setTileSystem(ITileSystem tileSystem) {
        mTileSystem = tileSystem;
        invalidate();
    }

    public ITileSystem getTileSystem() {
        return mTileSystem;
    }

    /**
     * When on, a tile's pixels are drawn at display density (a 256 px tile covers 256 dp).
     */
    public void setTilesScaledToDpi(boolean scaled) {
        mTilesScaledToDpi = scaled;
        invalidate();
    }

    public void setBuiltInZoomControls(boolean on) {
        mZoomControls.setVisibility(on ? VISIBLE : GONE);
    }

    public void setMultiTouchControls(boolean on) {
        mMultiTouchControls = on;
    }

    public int getZoomLevel() {
        return mZoomLevel;
    }

    public GeoPoint getMapCenter() {
        return new GeoPoint(mLatitude, mLongitude);
    }

    void setZoomLevel(int zoomLevel) {
        int min = Constants.MINIMUM_ZOOMLEVEL;
        int max = Constants.MAXIMUM_ZOOMLEVEL;
        if (mTileProvider != null) {
            ITileSource source = mTileProvider.getTileSource();
            min = Math.max(min, source.getMinimumZoomLevel());
            max = Math.min(max, source.getMaximumZoomLevel());
        }
        mZoomLevel = Math.max(min, Math.min(max, zoomLevel));
        mZoomControls.setIsZoomInEnabled(mZoomLevel < max);
        mZoomControls.setIsZoomOutEnabled(mZoomLevel > min);
        invalidate();
    }

    void setMapCenter(double latitude, double longitude) {
        mLatitude = latitude;
        mLongitude = longitude;
        invalidate();
    }

    int getTileSize() {
        int size = (mTileProvider != null) ? mTileProvider.getTileSource().getTileSizePixels() : 256;
        // For example, a 256 px source at density 2 gives 512 px tiles.
        return mTilesScaledToDpi ? Math.round(size * getResources().getDisplayMetrics().density) : size;
    }

    /**
     * The width (and height) of the whole map in pixels at the current zoom.
     */
    double getWorldSize() {
        // At zoom 3 with 256 px tiles this is 256 × 8 = 2048 px.
        return (double) getTileSize() * (1L << mZoomLevel);
    }

    /**
     * Where a point stands on this view.
     */
    public PointF toPixels(double latitude, double longitude) {
        // Each coordinate is an offset from the centre's own world pixel plus half the view, so
        // the centre always lands at (width/2, height/2).
        double world = getWorldSize();
        double x = mTileSystem.longitudeToPixelX(longitude, world)
                - mTileSystem.longitudeToPixelX(mLongitude, world) + getWidth() / 2.0;
        double y = mTileSystem.latitudeToPixelY(latitude, world)
                - mTileSystem.latitudeToPixelY(mLatitude, world) + getHeight() / 2.0;
        return new PointF((float) x, (float) y);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mTileProvider != null) {
            drawTiles(canvas);
        }
        for (Overlay overlay : mOverlays) {
            overlay.draw(canvas, this);
        }
    }

    private void drawTiles(Canvas canvas) {
        int tileSize = getTileSize();
        int tiles = 1 << mZoomLevel;
        double world = (double) tileSize * tiles;
        // World pixel at the view's top-left corner.
        double left = mTileSystem.longitudeToPixelX(mLongitude, world) - getWidth() / 2.0;
        double top = mTileSystem.latitudeToPixelY(mLatitude, world) - getHeight() / 2.0;
        // Columns may run below 0 or past tiles-1, since the map repeats east and west.
        int x0 = (int) Math.floor(left / tileSize);
        int x1 = (int) Math.floor((left + getWidth()) / tileSize);
        // Rows are clamped to the map, which does not repeat north and south.
        int y0 = Math.max(0, (int) Math.floor(top / tileSize));
        int y1 = Math.min(tiles - 1, (int) Math.floor((top + getHeight()) / tileSize));
        RectF dst = new RectF();
        for (int y = y0; y <= y1; y++) {
            for (int x = x0; x <= x1; x++) {
                // Across the date line the tiles repeat.
                Bitmap tile = mTileProvider.getMapTile(new MapTile(mZoomLevel, ((x % tiles) + tiles) % tiles, y));
                // A tile that is not loaded yet is skipped, leaving the background, until the load
                // callback redraws.
                if (tile != null) {
                    dst.set((float) (x * tileSize - left), (float) (y * tileSize - top),
                            (float) ((x + 1) * tileSize - left), (float) ((y + 1) * tileSize - top));
                    canvas.drawBitmap(tile, null, dst, mTilePaint);
                }
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // An overlay that returns true takes the whole event, and the map neither pans nor tracks
        // the finger for it.
        for (Overlay overlay : mOverlays) {
            if (overlay.onTouchEvent(event, this)) {
                return true;
            }
        }
        if (mMultiTouchControls) {
            // Given every event so it can see both fingers of a pinch.
            mScaleDetector.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mLastX = event.getX();
                mLastY = event.getY();
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // Go on from the finger that stays.
                int stays = (event.getActionIndex() == 0) ? 1 : 0;
                // Without this, the next single-finger move would pan by the gap between the two
                // fingers.
                mLastX = event.getX(stays);
                mLastY = event.getY(stays);
                break;
            case MotionEvent.ACTION_MOVE:
                // Panning waits while a pinch runs or two fingers are down, so a zoom gesture does
                // not also drag the map.
                if (event.getPointerCount() == 1 && !mScaleDetector.isInProgress()) {
                    panBy(event.getX() - mLastX, event.getY() - mLastY);
                    mLastX = event.getX();
                    mLastY = event.getY();
                }
                break;
        }
        // Always consumed, so the view keeps receiving the rest of the gesture after the down.
        return true;
    }

    private void panBy(float dx, float dy) {
        double world = getWorldSize();
        // Moving the finger right moves the centre left in world pixels, hence the minus.
        double x = mTileSystem.longitudeToPixelX(mLongitude, world) - dx;
        double y = mTileSystem.latitudeToPixelY(mLatitude, world) - dy;
        // The x position wraps around the world width: -10 in a 2048 px world becomes 2038.
        x = ((x % world) + world) % world;
        // The y position is clamped to the top and bottom edges instead of wrapping.
        y = Math.max(0, Math.min(world, y));
        setMapCenter(mTileSystem.pixelYToLatitude(y, world), mTileSystem.pixelXToLongitude(x, world));
    }
}
