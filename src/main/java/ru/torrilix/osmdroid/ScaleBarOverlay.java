/*
 * On each draw, works out the metres per pixel at the centre latitude, rounds a third of the view
 * width down to a round distance, and draws a bar of that length with end ticks and a label, at
 * the top or bottom left.
 */
package ru.torrilix.osmdroid;

import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * A bar of a round ground distance (1, 2 or 5 times a power of ten, in m or km) for the map's zoom
 * and latitude, at most a third of the map wide.
 */
public class ScaleBarOverlay extends Overlay {
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mDensity;
    private boolean mAlignBottom = false;

    public ScaleBarOverlay(MapView mapView) {
        mDensity = mapView.getResources().getDisplayMetrics().density;
        mPaint.setColor(0xFF000000);
        mPaint.setStrokeWidth(2 * mDensity);
        mPaint.setTextSize(12 * mDensity);
    }

    public void setAlignBottom(boolean alignBottom) {
        mAlignBottom = alignBottom;
    }

    /**
     * The largest 1, 2 or 5 times a power of ten that is not over the given metres.
     */
    static double roundDistance(double meters) {
        // 3400 m gives power 1000 and leading 3.4, so the result is 2000 m; 730 m gives 500 m.
        double power = Math.pow(10, Math.floor(Math.log10(meters)));
        double leading = meters / power;
        return (leading >= 5 ? 5 : leading >= 2 ? 2 : 1) * power;
    }

    @Override
    public void draw(Canvas canvas, MapView mapView) {
        int maxPixels = mapView.getWidth() / 3;
        // A view not yet laid out has width 0 and gets no bar; this also keeps log10 away from 0.
        if (maxPixels <= 0) {
            return;
        }
        // Ground metres per pixel shrink with cos(latitude) of the centre.
        double metersPerPixel = Constants.EQUATORCIRCUMFENCE
                * Math.cos(Math.toRadians(mapView.getMapCenter().getLatitude())) / mapView.getWorldSize();
        double meters = roundDistance(maxPixels * metersPerPixel);
        // The round distance is at most the unrounded one, so the bar is never longer than
        // maxPixels.
        float length = (float) (meters / metersPerPixel);
        // Kilometres from 1000 m up, so 2000 m reads "2 km".
        String label = (meters >= 1000)
                ? String.format("%.0f km", meters / 1000) : String.format("%.0f m", meters);

        float margin = 10 * mDensity;
        // At the top, the bar is placed low enough to leave room for the label drawn above it.
        float y = mAlignBottom ? mapView.getHeight() - margin : margin + mPaint.getTextSize() + 4 * mDensity;
        canvas.drawLine(margin, y, margin + length, y, mPaint);
        canvas.drawLine(margin, y, margin, y - 6 * mDensity, mPaint);
        canvas.drawLine(margin + length, y, margin + length, y - 6 * mDensity, mPaint);
        canvas.drawText(label, margin + 4 * mDensity, y - 4 * mDensity, mPaint);
    }
}
