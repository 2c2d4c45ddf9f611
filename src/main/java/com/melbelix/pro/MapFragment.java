/*
 * Shows a pannable, zoomable map with a scale bar and a device-location overlay that follows the
 * user, with tiles fetched from the online source chosen by the "pref_map" preference. The
 * fragment instance is retained across configuration changes and also saves zoom and center to the
 * Bundle. onDestroyView copies the current view state into zoom and center, and onCreateView
 * applies them to the next MapView. setMap looks the preference up in the maps table, builds a
 * MyTileSource that expands that entry's URL template for each tile, and picks the matching tile
 * system. Preference changes reach setMap through the listener registered in onCreate and removed
 * in onDestroy.
 */
package com.melbelix.pro;

import android.app.Fragment;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import ru.torrilix.osmdroid.GeoPoint;
import ru.torrilix.osmdroid.MapController;
import ru.torrilix.osmdroid.MapView;
import ru.torrilix.osmdroid.MyLocationOverlay;
import ru.torrilix.osmdroid.ScaleBarOverlay;
import ru.torrilix.osmdroid.tileprovider.MapTile;
import ru.torrilix.osmdroid.tileprovider.MapTileProviderBasic;
import ru.torrilix.osmdroid.tileprovider.tilesource.ITileSource;
import ru.torrilix.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;
import ru.torrilix.osmdroid.util.ITileSystem;

public class MapFragment extends Fragment implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Set in onCreateView and never cleared; the null checks in setMap, onDestroyView and
     * onSaveInstanceState cover calls made before the first view exists.
     */
    MapView mv_Map;
    MyLocationOverlay locationOverlay;
    SharedPreferences prefs;

    /**
     * Last known zoom and center. They start at these defaults, are overwritten from the view in
     * onDestroyView and onSaveInstanceState, and are applied to each new MapView in onCreateView.
     */
    int zoom = 10;
    GeoPoint center = new GeoPoint(55.753709, 37.610813);

    /**
     * Bundle keys; latitude and longitude are stored as int microdegrees, not as doubles.
     */
    static final String STATE_MAP_ZOOM = "mapZoom";
    static final String STATE_MAP_LATITUDE = "mapLatitude";
    static final String STATE_MAP_LONGITUDE = "mapLongitude";

    /**
     * One tile-source entry: the id matched against the pref_map value, a URL template with {x},
     * {y}, {z}, {quadkey} or {s} placeholders, the characters substituted for {s}, the supported
     * zoom range, and whether the tiles use ellipsoidal rather than spherical Mercator.
     */
    private class MapInfo {
        public String id;
        public String baseUrl;
        public String subdomains;
        public int minZoomLevel;
        public int maxZoomLevel;
        public boolean elliptical;

        public MapInfo(String aId, String aBaseUrl, String aSubdomains,
                       int aMinZL, int aMaxZL, boolean aElliptical) {
            id = aId;
            baseUrl = aBaseUrl;
            subdomains = aSubdomains;
            minZoomLevel = aMinZL;
            maxZoomLevel = aMaxZL;
            elliptical = aElliptical;
        }
    }

    /**
     * setMap searches this array linearly by id and falls back to index 0 for an unknown id, so
     * reordering it changes the default source. Templates with {quadkey} take the key built by
     * MyTileSource.quadkey; the others take plain x, y and z numbers.
     */
    MapInfo[] maps = {
        new MapInfo("bing",
                "http://ak.dynamic.t{s}.tiles.virtualearth.net/comp/ch/{quadkey}?mkt=ru-ru&it=G,VE,BX,L,LA&shading=hill&og=23&n=z",
                "01234567", 1, 21, false // сообщество Bing maps
        ),
        new MapInfo("bingSatellite",
                "http://ak.dynamic.t{s}.tiles.virtualearth.net/comp/ch/{quadkey}?mkt=ru-ru&it=A,G,L&shading=hill&og=23&n=z",
                "01234567", 1, 19, false // сообщество Bing maps - спутниковые снимки
        ),
        new MapInfo("google", "http://mts{s}.google.com/vt/hl=ru&x={x}&y={y}&z={z}",
                "0123", 0, 22, false // Google maps
        ),
        new MapInfo("mapbox", "https://{s}.tiles.mapbox.com/v3/github.map-xgq2svrz/{z}/{x}/{y}.png",
                "abc", 0, 23, false // Mapbox.com OSM
        ),
        new MapInfo("osm", "http://{s}.tile.openstreetmap.org/{z}/{x}/{y}.png",
                "abc", 0, 19, false // OpenStreetMap Mapnik
        ),
        new MapInfo("arcGisSat", "http://services.arcgisonline.com/ArcGIS/rest/services/World_Imagery/MapServer/tile/{z}/{y}/{x}",
                "abc", 0, 23, false // ArcGIS спутниковые снимки
        ),
        new MapInfo("arcGisStreet", "http://services.arcgisonline.com/ArcGIS/rest/services/World_Street_Map/MapServer/tile/{z}/{y}/{x}",
                "abc", 0, 23, false // ArcGIS street maps
        ),
        new MapInfo("arcGisTopo", "http://services.arcgisonline.com/ArcGIS/rest/services/World_Topo_Map/MapServer/tile/{z}/{y}/{x}",
                "abc", 0, 23, false // ArcGIS Topo maps
        ),
        new MapInfo("2gis", "http://tile{s}.maps.2gis.com/tiles?x={x}&y={y}&z={z}",
                "0123", 0, 18, false // 2ГИС
        ),
        new MapInfo("yandex", "http://vec0{s}.maps.yandex.net/tiles?l=map&x={x}&y={y}&z={z}",
                "1234", 0, 18, true // Yandex карта
        ),
        new MapInfo("yandexSatellite", "http://sat0{s}.maps.yandex.net/tiles?l=sat&x={x}&y={y}&z={z}",
                "1234", 0, 18, true // Yandex спутниковые снимки
        ),
        new MapInfo("yandexVolks", "https://0{s}.rdr.um.maps.yandex.net/?l=mpmap&sl=104,210342,210370,211777,211818,211939,211993,212001,212015,212019,212026,212032,212081,212216,300024,300026,300028,300198,300270,300285,300292,300330,300336,300337,300344,300350,300351,300358,300364,300365,300371,300372,300379,300386,300392,300393,300400,300406,300407,300468,300472,300523,300641,300651,300661,300671,300931,300939,300954,300969,300993,301050,301084,301125,301135,301155,301164,301183,301275,301383,301388,301494,301501,301520,301596,301676,301685,301700,301773,302544&token=YOUR_YANDEX_TOKEN&x={x}&y={y}&z={z}",
                "1234", 0, 20, true
        )
    };

    public MapFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Because the instance is kept, zoom, center and prefs survive rotation in fields, and
        // onCreateView runs again on the same object.
        setRetainInstance(true); // Не создаем фрагменты при изменении ориентации
        if (savedInstanceState != null) {
            zoom = savedInstanceState.getInt(STATE_MAP_ZOOM);
            // Reads back the E6 integers written by onSaveInstanceState, e.g. 55753709 for a
            // latitude of 55.753709.
            center = new GeoPoint(savedInstanceState.getInt(STATE_MAP_LATITUDE), savedInstanceState.getInt(STATE_MAP_LONGITUDE));
        }
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        // Registered here and removed in onDestroy, so the listener spans the fragment's whole
        // life, including times with no view; onSharedPreferenceChanged checks for an attached
        // activity and setMap checks for a view.
        prefs.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Required for onOptionsItemSelected to receive the action_whereami item.
        setHasOptionsMenu(true);
        View v = inflater.inflate(R.layout.fragment_map, container, false);
        mv_Map = (MapView) v.findViewById(R.id.mv_Map);
        mv_Map.setBuiltInZoomControls(true); // Show map + - buttons
        mv_Map.setMultiTouchControls(true); // Allow map zooming by 2 fingers
        mv_Map.setTilesScaledToDpi(true);
        ScaleBarOverlay scaleBar = new ScaleBarOverlay(mv_Map);
        scaleBar.setAlignBottom(true);
        mv_Map.getOverlays().add(scaleBar);
        // A new overlay is built for each view because onDestroyView disables and removes the
        // previous one.
        locationOverlay = new MyLocationOverlay(mv_Map);
        try {
            locationOverlay.setDirectionArrow(((BitmapDrawable) getResources().getDrawable(R.drawable.person)).getBitmap(),
                    ((BitmapDrawable) getResources().getDrawable(R.drawable.direction_arrow)).getBitmap());
        } catch (NullPointerException e) {
        }
        locationOverlay.enableMyLocation();
        locationOverlay.enableFollowLocation();
        mv_Map.getOverlays().add(locationOverlay);
        // The tile source and tile system are installed before zoom and center are applied below.
        // The default id comes from a string resource, and an id missing from maps falls back to
        // the first entry.
        setMap(prefs.getString("pref_map", getString(R.string.pref_map_default)));

// Control the zoom
        MapController mc_Controller = mv_Map.getController();
        mc_Controller.setZoom(zoom);
        mc_Controller.setCenter(center);
        return v;
    }

    @Override
    public void onDestroyView() {
        if (mv_Map != null) {
            // Captures the view state before the view is destroyed so that the retained instance
            // can restore it in the next onCreateView.
            zoom = mv_Map.getZoomLevel();
            center = mv_Map.getMapCenter();
            if (locationOverlay != null) {
                // Following and location tracking are switched off before the overlay is dropped,
                // matching the enable calls in onCreateView.
                locationOverlay.disableFollowLocation();
                locationOverlay.disableMyLocation();
                mv_Map.getOverlays().remove(locationOverlay);
            }
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        prefs.unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        if (mv_Map != null) {
            zoom = mv_Map.getZoomLevel(); // Get latest data
            center = mv_Map.getMapCenter();
        }
        savedInstanceState.putInt(STATE_MAP_ZOOM, zoom);
        // Coordinates are saved as E6 integers: latitude 55.753709 becomes 55753709, which keeps
        // one-microdegree precision.
        savedInstanceState.putInt(STATE_MAP_LATITUDE, center.getLatitudeE6());
        savedInstanceState.putInt(STATE_MAP_LONGITUDE, center.getLongitudeE6());
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        // Only the map preference matters here, and only while the fragment is attached, because
        // setMap and getString both need the activity.
        if (key.compareTo("pref_map") == 0 && getActivity() != null) {
            setMap(prefs.getString("pref_map", getString(R.string.pref_map_default)));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Обрабатываем нажатия на пункты меню
        boolean result;
        switch (item.getItemId()) {
            case R.id.action_whereami:
                // Turns following back on so the map tracks the device location again; the item
                // counts as handled even without an overlay.
                if (locationOverlay != null) locationOverlay.enableFollowLocation();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    private void setMap(String id) {
        if (mv_Map != null) {
            // Zoom and multi-touch controls are switched off while the provider and tile system
            // are replaced, and switched back on at the end.
            mv_Map.setBuiltInZoomControls(false);
            mv_Map.setMultiTouchControls(false);
            int i;
            // Linear search with an empty loop body: it stops at the first id equal to the
            // argument and leaves i == maps.length when none matches.
            for (i = 0; (i < maps.length) && (maps[i].id.compareTo(id) != 0); i++) ;
            if (i == maps.length) i = 0; // First map is the default one
            ITileSource myTileSource = new MyTileSource(maps[i].id, maps[i].baseUrl, maps[i].subdomains,
                    maps[i].minZoomLevel, maps[i].maxZoomLevel);
            mv_Map.setTileProvider(new MapTileProviderBasic(getActivity().getApplicationContext(), myTileSource));
            // Entries flagged elliptical get ellipsoidal World Mercator (EPSG:3395) and all others
            // get spherical Web Mercator (EPSG:3857). Drawing tiles under the wrong one of these
            // projections shifts them in latitude.
            if (maps[i].elliptical) {
                mv_Map.setTileSystem(new ITileSystem.EPSG3395());
            } else {
                mv_Map.setTileSystem(new ITileSystem.EPSG3857()); // Google Mercator to be set by default
            }
            // Forces a redraw so that tiles from the new source replace the ones on screen.
            mv_Map.invalidate();
            mv_Map.setBuiltInZoomControls(true);
            mv_Map.setMultiTouchControls(true);
        }
    }

    /**
     * Builds each tile URL from a MapInfo template instead of from a fixed list of base URLs.
     */
    private class MyTileSource extends OnlineTileSourceBase { // MapTileProviderBasic will require an ITileSource object as a second parameter
        private String sBaseUrl;
        private String sSubdomains;

        public MyTileSource(final String aName, final String aBaseUrl, final String aSubdomains,
                            final int aZoomMinLevel, final int aZoomMaxLevel) {
            // Tiles are declared 256 pixels square with a png ending. No base-URL array is passed
            // because getBaseUrl is overridden to return the template.
            super(aName, aZoomMinLevel, aZoomMaxLevel, 256, "png", null);
            sBaseUrl = aBaseUrl;
            sSubdomains = aSubdomains;
        }

        @Override
        public String getBaseUrl() {
            return sBaseUrl;
        }

        @Override
        public String getTileURLString(final MapTile aTile) {
            // Expands the template for one tile: .../{z}/{x}/{y}.png with x=1, y=2, z=3 gives
            // .../3/1/2.png. replace leaves placeholders that a template lacks untouched, and the
            // quadkey is computed even when unused. {s} is replaced last with a random character
            // on each call, which spreads consecutive tiles over the server's subdomains.
            int x = aTile.getX();
            int y = aTile.getY();
            int z = aTile.getZoomLevel();
            String s = getBaseUrl();
            s = s.replace("{x}", Integer.toString(x));
            s = s.replace("{y}", Integer.toString(y));
            s = s.replace("{z}", Integer.toString(z));
            s = s.replace("{quadkey}", quadkey(x, y, z));
            s = s.replace("{s}", randomChar(sSubdomains));
            return s;
        }

        /**
         * Builds the quadtree key one digit per zoom level, from the highest bit down, where each
         * digit is the x bit plus twice the y bit. For x=3 (011), y=5 (101) and z=3 the digits are
         * 2, 1 and 3, giving "213"; z=0 gives an empty string.
         */
        private String quadkey(int x, int y, int z) {
            StringBuilder result = new StringBuilder();
            for (int i = z; i > 0; i--) {
                int mask = 1 << (i - 1);
                int cell = 0;
                if ((x & mask) != 0) cell++;
                if ((y & mask) != 0) cell += 2;
                result.append(cell);
            }
            return result.toString();
        }

        /**
         * Picks one character uniformly. Math.random() lies in [0,1), so for a length of 8 r
         * ranges over 0..7 and never reaches the length. This needs a non-empty string, and every
         * maps entry supplies one.
         */
        private String randomChar(String s) {
            int i = s.length();
            int r = (int) (Math.floor(Math.random() * i));
            return s.substring(r, r + 1);
        }
    }
}
