/*
 * Robolectric tests of the map on the pilot display and of the map classes beneath it.
 * openPilotDisplay reaches the screen through the main menu, as a user would, and builds the
 * activity from the intent that was started. The tests cover tile URLs and tile systems for each
 * map preference and zoom clamping. They also cover following GPS fixes until a drag, zoom and
 * centre kept across rotation, and projection values. A local HTTP server checks that the tile
 * provider downloads each tile once and stops requesting after detach.
 */
package com.melbelix.pro;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicInteger;

import ru.torrilix.osmdroid.GeoPoint;
import ru.torrilix.osmdroid.MapView;
import ru.torrilix.osmdroid.tileprovider.MapTile;
import ru.torrilix.osmdroid.tileprovider.MapTileProviderBasic;
import ru.torrilix.osmdroid.tileprovider.tilesource.ITileSource;
import ru.torrilix.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;
import ru.torrilix.osmdroid.util.ITileSystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MapTest extends AppCase {

    private ActivityController<PilotDisplayActivity> openPilotDisplay() {
        MainActivity main = startMain().get();
        shadowOf(main).clickMenuItem(R.id.action_pilotDisplay);
        Intent opened = shadowOf(main).getNextStartedActivity();
        // Checks that the menu item really started this activity before building it from the same
        // intent.
        assertEquals(PilotDisplayActivity.class.getName(), opened.getComponent().getClassName());
        ActivityController<PilotDisplayActivity> c = Robolectric.buildActivity(PilotDisplayActivity.class, opened).setup();
        idle();
        return c;
    }

    private static MapView map(ActivityController<PilotDisplayActivity> c) {
        return (MapView) c.get().findViewById(R.id.mv_Map);
    }

    private static String url(MapView map, int zoom, int x, int y) {
        return map.getTileProvider().getTileSource().getTileURLString(new MapTile(zoom, x, y));
    }

    private void fix(int second, double lat, double lon) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        // The fix time is set as elapsed realtime in nanoseconds, from the given second.
        l.setElapsedRealtimeNanos(second * 1000000000L);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
        idle();
    }

    private static void drag(MapView map, float dx) {
        // Down, move and up events 10 ms apart at y = 100, so only x changes; a positive dx drags
        // the map to the right, which moves the centre west.
        long t = SystemClock.uptimeMillis();
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 100 + dx, 100, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 100 + dx, 100, 0));
    }

    @Test
    public void pilotDisplayShowsTheChosenTilesAndFollowsTheLocation() {
        ActivityController<PilotDisplayActivity> c = openPilotDisplay();
        MapView map = map(c);
        // Bing by default: a quadkey and one of its subdomains
        assertTrue(url(map, 3, 3, 5).matches("http://ak\\.dynamic\\.t[0-7]\\.tiles\\.virtualearth\\.net/comp/ch/213\\?.*"));
        assertTrue(map.getTileSystem() instanceof ITileSystem.EPSG3857);

        // The view is fetched again after the preference change, and the checks below find the new
        // URL pattern and the ellipsoidal tile system on it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_map", "yandex").commit();
        map = map(c);
        // This pattern passes x, y and z straight into the query.
        assertTrue(url(map, 3, 3, 5).matches("http://vec0[1-4]\\.maps\\.yandex\\.net/tiles\\?l=map&x=3&y=5&z=3"));
        assertTrue(map.getTileSystem() instanceof ITileSystem.EPSG3395);
        // 25 is above the top zoom, so the map clamps it to 18.
        map.getController().setZoom(25);
        assertEquals(18, map.getZoomLevel());

        fix(1, 59.93, 30.31);
        // E6 values are degrees times a million, so 59.93 gives 59930000.
        assertEquals(59930000, map.getMapCenter().getLatitudeE6());
        assertEquals(30310000, map.getMapCenter().getLongitudeE6());

        // After a drag the map stops following, and the next fix leaves the latitude where the
        // drag put it. whereami centres on the latest fix at 59.94 again.
        drag(map, 50);
        GeoPoint dragged = map.getMapCenter();
        assertTrue(dragged.getLongitudeE6() < 30310000);
        fix(2, 59.94, 30.32);
        assertEquals(dragged.getLatitudeE6(), map.getMapCenter().getLatitudeE6());

        shadowOf(c.get()).clickMenuItem(R.id.action_whereami);
        assertEquals(59940000, map.getMapCenter().getLatitudeE6());
    }

    @Test
    public void zoomAndCentreSurviveRotationAndClosingStopsTheTileLoaders() throws Exception {
        ActivityController<PilotDisplayActivity> c = openPilotDisplay();
        map(c).getController().setZoom(13);
        map(c).getController().setCenter(new GeoPoint(43.1, 131.9));
        // Kept so its executor can still be checked after recreate replaces the view.
        MapTileProviderBasic before = map(c).getTileProvider();
        c.recreate();
        idle();
        assertEquals(13, map(c).getZoomLevel());
        assertEquals(43100000, map(c).getMapCenter().getLatitudeE6());
        assertEquals(131900000, map(c).getMapCenter().getLongitudeE6());

        // each map view's provider ends its loader threads when the view goes
        MapTileProviderBasic after = map(c).getTileProvider();
        assertTrue(((ExecutorService) field(before, "mLoader")).isShutdown());
        assertFalse(((ExecutorService) field(after, "mLoader")).isShutdown());
        c.pause().stop().destroy();
        assertTrue(((ExecutorService) field(after, "mLoader")).isShutdown());
    }

    @Test
    public void projectionsPlaceKnownPointsAndInvert() {
        ITileSystem spherical = new ITileSystem.EPSG3857();
        ITileSystem elliptical = new ITileSystem.EPSG3395();
        // Zoom 10 with 256-pixel tiles: 256 << 10 = 262144 pixels across.
        double world = 256 << 10;
        // the Moscow Kremlin is tile 618 / 320 of zoom 10 in Web Mercator, and row 321 in WGS84 Mercator
        assertEquals(618, (int) (spherical.longitudeToPixelX(37.610813, world) / 256));
        assertEquals(320, (int) (spherical.latitudeToPixelY(55.753709, world) / 256));
        // The smaller ellipsoidal northing gives a larger y, which puts the same latitude one row
        // further down.
        assertEquals(321, (int) (elliptical.latitudeToPixelY(55.753709, world) / 256));
        // northings at 45 degrees: 5621521.486 m (EPSG:3857) and 5591295.918 m (EPSG:3395)
        double metresPerPixel = 2 * Math.PI * 6378137 / world;
        assertEquals(world / 2 - 5621521.486 / metresPerPixel, spherical.latitudeToPixelY(45, world), 1e-3);
        assertEquals(world / 2 - 5591295.918 / metresPerPixel, elliptical.latitudeToPixelY(45, world), 1e-3);
        // Both systems must invert their own forward mapping to within 1e-9 degrees, which also
        // exercises the ten-step EPSG3395 iteration.
        for (ITileSystem s : new ITileSystem[]{spherical, elliptical}) {
            assertEquals(-33.9, s.pixelYToLatitude(s.latitudeToPixelY(-33.9, world), world), 1e-9);
            assertEquals(151.2, s.pixelXToLongitude(s.longitudeToPixelX(151.2, world), world), 1e-9);
        }
    }

    @Test
    public void tileProviderDownloadsOnceAndRedraws() throws Exception {
        // A blank 256 x 256 PNG is the body of every response.
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        android.graphics.Bitmap.createBitmap(256, 256, android.graphics.Bitmap.Config.ARGB_8888)
                .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, png);
        final AtomicInteger requests = new AtomicInteger();
        // Port 0 lets the system choose a free port, which is read back for the base URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            exchange.sendResponseHeaders(200, png.size());
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(png.toByteArray());
            }
        });
        server.start();
        try {
            final String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
            ITileSource source = new OnlineTileSourceBase("loopback", 0, 18, 256, "png", new String[]{base}) {
                @Override
                public String getTileURLString(MapTile tile) {
                    // With one base URL, getBaseUrl always returns it, and the tile's toString
                    // adds the path, such as 1/1/0.
                    return getBaseUrl() + tile;
                }
            };
            MapTileProviderBasic provider = new MapTileProviderBasic(app, source);
            final AtomicInteger redraws = new AtomicInteger();
            provider.setOnTileLoaded(redraws::incrementAndGet);
            MapTile tile = new MapTile(1, 1, 0);
            // The first call is a miss: it returns null and queues the download.
            assertNull(provider.getMapTile(tile));
            // Polls for up to about 2 s. idle runs the callback posted to the main looper, which
            // is what increments redraws.
            for (int i = 0; i < 100 && redraws.get() == 0; i++) {
                Thread.sleep(20);
                idle();
            }
            assertNotNull(provider.getMapTile(tile));
            // One request and one redraw: the second getMapTile was served from the cache.
            assertEquals(1, requests.get());
            assertEquals(1, redraws.get());

            provider.detach();
            // After detach a miss returns null and queues nothing. The 100 ms wait gives any stray
            // download time to reach the server, yet the count stays at 1.
            assertNull(provider.getMapTile(new MapTile(1, 0, 0)));
            Thread.sleep(100);
            assertEquals(1, requests.get());
        } finally {
            server.stop(0);
        }
    }
}
