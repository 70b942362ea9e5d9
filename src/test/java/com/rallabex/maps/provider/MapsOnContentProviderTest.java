/*
 * Exercises the maps content provider through the ContentResolver, using URIs built by the
 * contract classes. It covers map sources and their URL lists, cached tiles, tracks and their
 * points, the metric-units preference and the download queue. The first test chains inserts,
 * queries, updates and deletes, each step using ids returned by earlier ones, so its order
 * matters. The upgrade test writes a version-7 configuration database before its first query, so
 * that query meets the old schema.
 */
package com.rallabex.maps.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.rallabex.maps.app.utils.ProviderHelper;
import com.rallabex.maps.app.view.Tile;
import com.rallabex.maps.provider.contracts.DownloadQueueContract;
import com.rallabex.maps.provider.contracts.MapSourceContract;
import com.rallabex.maps.provider.contracts.TilesCacheContract;
import com.rallabex.maps.provider.contracts.TracksContract;
import com.rallabex.maps.provider.db.tracks.TrackPointRecord;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MapsOnContentProviderTest {

    private final Application mApp = RuntimeEnvironment.getApplication();
    private final ContentResolver mResolver = mApp.getContentResolver();

    /** Rule: every URI the app builds reaches its own plugin, which reads its ids from the right segments. */
    @Test
    public void eachUriReachesItsPlugin() {
        ContentValues map = new ContentValues();
        map.put("title", "Test map");
        map.put("cache", mApp.getFilesDir() + "/test/");
        map.put("function", "/{z}/{x}/{y}.png");
        // The new row's id is the last segment of the URI the insert returns.
        long mapId = id(mResolver.insert(MapSourceContract.MAP_SOURCES_URI, map));
        assertEquals("Test map", first(MapSourceContract.getMapSourceUri(mapId), "title"));
        ContentValues url = new ContentValues();
        url.put("map_id", mapId);
        url.put("url", "http://127.0.0.1/a");
        long urlId = id(mResolver.insert(MapSourceContract.getUrlListUri(mapId), url));
        url.put("url", "http://127.0.0.1/b");
        // Updating through the single-URL URI changes exactly that one row.
        assertEquals(1, mResolver.update(MapSourceContract.getUrlUri(mapId, urlId), url, null, null));
        assertEquals("http://127.0.0.1/b", first(MapSourceContract.getUrlListUri(mapId), "url"));

        // The map's id serves as the tile's server id, tying the cached tile to this source.
        Tile tile = new Tile(3, 1, 2, (int) mapId);
        ProviderHelper.insertBitmap(mResolver, tile, new byte[]{1, 2, 3});
        Uri tileUri = TilesCacheContract.getTileUri((int) mapId, tile.key);
        // The key column is read as a string, so it is compared with the tile key's decimal text.
        assertEquals(Long.toString(tile.key), first(tileUri, "key"));
        assertEquals(TilesCacheContract.CONTENT_TYPE, mResolver.getType(tileUri));
        // The tile count and tile list URIs take the map id as a string.
        assertEquals(1, count(TilesCacheContract.getTileCountUri(Long.toString(mapId))));
        assertEquals(1, count(TilesCacheContract.getTileListUri(Long.toString(mapId))));

        ContentValues track = new ContentValues();
        track.put("title", "Walk");
        long trackId = id(mResolver.insert(TracksContract.getTrackListUri(), track));
        ContentValues point = new ContentValues();
        point.put("track_id", trackId);
        point.put("lat", 52.5);
        mResolver.insert(TracksContract.getPointsUri(trackId), point);
        // TrackPointRecord.newInstance reads the same ContentValues the insert used.
        assertEquals(52.5, TrackPointRecord.newInstance(point).lat, 0);
        // Values are read back with getString, so 52.5 comes back as "52.5".
        assertEquals("52.5", first(TracksContract.getPointsUri(trackId), "lat"));
        track.put("distance", 12.5);
        assertEquals(1, mResolver.update(TracksContract.getTrackUri(Long.toString(trackId)), track, null, null));
        assertEquals("12.5", first(TracksContract.getTrackUri(Long.toString(trackId)), "distance"));
        // No track is being recorded in a fresh application, so the state row reads 0.
        assertEquals("0", first(TracksContract.getTracksStateUri(), "is_recording"));

        // The preference is written and read through the provider, not through shared preferences.
        ProviderHelper.setKeyUseMetricUnitsPreference(mResolver, false);
        assertFalse(ProviderHelper.getIsMetricUnitsPreference(mResolver));

        ContentValues queued = new ContentValues();
        queued.put("tile_key", tile.key);
        queued.put("server_id", mapId);
        mResolver.insert(DownloadQueueContract.getQueueUri(), queued);
        assertEquals(1, count(DownloadQueueContract.getQueueUri()));
        assertEquals(1, ProviderHelper.getMapSourceQueueCount(mResolver, Long.toString(mapId)));

        assertEquals(1, mResolver.delete(MapSourceContract.getUrlUri(mapId, urlId), null, null));
        assertEquals(1, mResolver.delete(TracksContract.getTrackUri(Long.toString(trackId)), null, null));
        // Deleting the track also leaves no points under its id.
        assertEquals(0, count(TracksContract.getPointsUri(trackId)));
        assertEquals(1, mResolver.delete(MapSourceContract.getMapSourceUri(mapId), null, null));
        // After deletion the map source URI returns no rows rather than throwing.
        assertEquals(0, count(MapSourceContract.getMapSourceUri(mapId)));
    }

    /** Rule: an unknown URI throws IllegalArgumentException; a map title that exists already is not inserted. */
    @Test
    public void unknownUriThrowsAndDuplicateTitleIsRefused() {
        // A "tiles" path right under the base URI matches no plugin, so the query throws.
        assertThrows(IllegalArgumentException.class, () -> count(Uri.withAppendedPath(MapSourceContract.BASE_URI, "tiles")));
        int maps = count(MapSourceContract.MAP_SOURCES_URI);
        ContentValues map = new ContentValues();
        map.put("title", "Open Street Map");
        // A map titled "Open Street Map" already exists among the default maps, so the insert
        // returns a URI ending in -1 and the count is unchanged.
        assertEquals(-1, id(mResolver.insert(MapSourceContract.MAP_SOURCES_URI, map)));
        assertEquals(maps, count(MapSourceContract.MAP_SOURCES_URI));
    }

    /** Rule: a configuration kept from version 7 gets the default maps on upgrade, each with its servers. */
    @Test
    public void upgradeFromVersion7KeepsServersOfDefaultMaps() {
        // Tables are created in the old layout and the version is set to 7 before the provider
        // opens the file.
        SQLiteDatabase old = mApp.openOrCreateDatabase("configuration.db", Context.MODE_PRIVATE, null);
        old.execSQL("CREATE TABLE maps (_id INTEGER PRIMARY KEY, title TEXT, cache TEXT, function TEXT, is_caching_enabled INTEGER)");
        old.execSQL("CREATE TABLE servers (_id INTEGER PRIMARY KEY, map_id TEXT, url TEXT)");
        old.setVersion(7);
        old.close();
        // The first map source after the upgrade must have at least one server URL.
        long mapId = Long.parseLong(first(MapSourceContract.MAP_SOURCES_URI, "_id"));
        assertTrue(count(MapSourceContract.getUrlListUri(mapId)) > 0);
    }

    /**
     * Throws NumberFormatException if the last segment is not a number.
     */
    private static long id(Uri uri) {
        return Long.parseLong(uri.getLastPathSegment());
    }

    private int count(Uri uri) {
        try (Cursor cursor = mResolver.query(uri, null, null, null, null)) {
            return cursor.getCount();
        }
    }

    /**
     * Fails the test when the query has no rows, otherwise returns the first row's column as text.
     */
    private String first(Uri uri, String column) {
        try (Cursor cursor = mResolver.query(uri, null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            return cursor.getString(cursor.getColumnIndexOrThrow(column));
        }
    }
}
