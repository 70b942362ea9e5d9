/*
 * Keeps the configuration database of map sources and their server URLs, plus one tile cache per
 * map keyed by the map's row id. On first creation it makes two tables and parses the bundled
 * maps_config.json asset with Gson. Each map is inserted unless its title already exists, followed
 * by one servers row per URL pointing back at the new map id. onUpgrade applies schema steps in
 * version order and re-imports the defaults for very old databases. Public methods wrap queries
 * and updates on the two tables, and those that change the set of maps rebuild the tile cache map,
 * which is locked on itself while read or filled.
 */
package com.rallabex.maps.provider.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.BaseColumns;
import android.support.annotation.NonNull;
import android.util.Log;
import android.util.SparseArray;

import com.rallabex.maps.app.cards.CardRepository;
import com.rallabex.maps.app.models.MapSourceModel;
import com.rallabex.maps.app.utils.Utils;
import com.rallabex.maps.provider.FastInDbTilesCache;
import com.rallabex.maps.provider.ITilesCache;
import com.rallabex.maps.provider.cursors.CardCursor;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;

@SuppressWarnings("TryFinallyCanBeTryWithResources")
public class MapSourceDatabase extends SQLiteOpenHelper {

    private static final String TAG = "tag_map_source_db";

    private static final int DATABASE_VERSION = 10;

    private static final String DATABASE_NAME = "configuration.db";

    private static final String MAPS_TABLE_NAME = "maps";

    private static final String SERVERS_TABLE_NAME = "servers";
    private static final String SERVERS_TABLE_NAME_V9 = "servers_v9";

    /**
     * Columns returned for map rows; is_caching_enabled is not among them, so cursors from
     * getMapSources and getMapSource never carry it.
     */
    private static final String[] projection = {"_id", "title", "cache",
            "function",
            "cacher",
            "user_agent",
    };

    /**
     * Holds one cache per map, indexed by the map's _id cast to int; initTilesCacheMap and the
     * public tile methods all synchronize on this object.
     */
    private final SparseArray<ITilesCache> mTilesCacheMap = new SparseArray<>();

    private final Context mContext;


    public MapSourceDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        // mContext must be assigned before initTilesCacheMap runs, because that call opens the
        // database and a first-time onCreate reads the assets through this context.
        mContext = context;
        initTilesCacheMap();
    }



    @Override
    public void onCreate(final SQLiteDatabase db) {

        db.execSQL("CREATE TABLE " + MAPS_TABLE_NAME + " ("
                + "_id INTEGER PRIMARY KEY,"
                + "title TEXT,"
                + "cache TEXT,"
                + "function TEXT,"
                + "cacher TEXT,"
                + "user_agent TEXT,"
                + "is_caching_enabled INTEGER"
                + ");");

        // Fresh databases declare map_id as TEXT here; insertServerUrl stores the map's numeric
        // _id in it, and getUrls binds the lookup value as a string.
        db.execSQL("CREATE TABLE " + SERVERS_TABLE_NAME + " ("
                + "_id INTEGER PRIMARY KEY,"
                + "map_id TEXT,"
                + "url TEXT"
                + ");");

        // A JSONException is logged rather than thrown, so creation carries on with whatever maps
        // were added.
        try {
            insertDefaultMaps(db);
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage());
        }
        createExtraServers(db);
    }

    private void insertDefaultMaps(@NonNull SQLiteDatabase db) throws JSONException {
        // The asset stream is closed by try-with-resources; a missing or unreadable asset is
        // logged and no maps are added.
        try (InputStream io = mContext.getAssets().open("maps_config.json")) {
            importMaps(io, db);
        } catch (IOException e) {
            Log.e(TAG, e.getMessage());
        }
    }

    @SuppressWarnings("UnnecessaryLocalVariable")
    private void importMaps(InputStream inputStream, SQLiteDatabase db) {

        Reader reader = new InputStreamReader(inputStream);

        Gson gson = new Gson();

        // Expects a top-level object whose "maps" member is an array; Gson maps each element field
        // by field onto MapSourceModel.
        final JsonElement jsonElement = new JsonParser().parse(reader);
        final JsonElement mapsArray = jsonElement.getAsJsonObject().get("maps");
        final MapSourceModel[] configurations = gson.fromJson(mapsArray, MapSourceModel[].class);

        final List<MapSourceModel> mapSourceModels = Arrays.asList(configurations);

        for (MapSourceModel configuration: mapSourceModels) {
            // Null entries, such as a JSON null inside the array, are skipped; Utils.testCachePath
            // runs on each remaining configuration before it is inserted.
            if (configuration != null) {
                Utils.testCachePath(mContext, configuration);
                addMap(db, configuration);
            }
        }
    }

    private void createExtraServers(@SuppressWarnings("UnusedParameters") SQLiteDatabase db) {
    }

    private void addMap(@NonNull SQLiteDatabase db, @NonNull MapSourceModel mapSourceModel) {

        // Is map exists?
        // If present we get nothing
        final boolean hasMapTitle = hasMapTitle(db, mapSourceModel.title);
        // Title is the uniqueness key, so a map whose title already exists, including one met
        // again on a re-import of defaults, adds neither the map row nor its servers.
        if (hasMapTitle) {
            return;
        }

        ContentValues values = new ContentValues();
        values.put("title", mapSourceModel.title);
        values.put("cache", mapSourceModel.path);
        values.put("function", mapSourceModel.function);
        values.put("cacher", mapSourceModel.cacher);
        values.put("user_agent", mapSourceModel.user_agent);
        // The flag is stored as "1" or "0"; the column's INTEGER affinity keeps it as the number 1
        // or 0.
        values.put("is_caching_enabled", mapSourceModel.isCache ? "1" : "0");

        // The new row id, which is the _id alias, becomes map_id on every server row inserted
        // below.
        final long mapId = db.insert(MAPS_TABLE_NAME, null, values);

        for (String server: mapSourceModel.servers) {
            insertServerUrl(db, mapId, server);
        }
    }

    private void insertServerUrl(@NonNull SQLiteDatabase db, long mapId, String serverUrl) {
        ContentValues values = new ContentValues();
        values.put("map_id", mapId);
        values.put("url", serverUrl);
        db.insert(SERVERS_TABLE_NAME, null, values);
    }

    private boolean hasMapTitle(@NonNull SQLiteDatabase db, String title) {
        // The full-row query is used only to count matches, and the cursor is closed before the
        // result is returned.
        final Cursor cursor = db.query(MAPS_TABLE_NAME, null, "title=?", new String []{title}, null, null, null);
        assert cursor != null;
        final int count = cursor.getCount();
        cursor.close();
        return count > 0;
    }

    @Override
    @SuppressWarnings({"SwitchStatementWithoutDefaultBranch", "deprecation"})
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Steps run cumulatively in ascending order, so a version 7 database passes through
        // upgradeTo8, then upgradeTo9, then upgradeTo10, each relying on the schema the previous
        // one leaves.
        if (oldVersion < 8) {
            upgradeTo8(db);
        }
        if (oldVersion < 9) {
            upgradeTo9(db);
        }
        if (oldVersion < 10) {
            upgradeTo10(db);
        }
        // Default maps are imported again on an upgrade from before version 8, once the steps
        // have left the current tables, so their servers are keyed by map id; ones already
        // present by title are skipped by addMap.
        if (oldVersion < 8) {
            try {
                insertDefaultMaps(db);
            } catch (JSONException e) {
                Log.e(TAG, e.getMessage());
            }
        }
    }

    private void upgradeTo10(@NonNull SQLiteDatabase db) {
    }

    /**
     * Older rows keyed servers by map title, so each map's servers are found by title and copied
     * under its numeric _id; for example, servers with map_id 'Topo' whose map has _id 3 end up
     * with map_id 3.
     */
    @SuppressWarnings("StringBufferReplaceableByString")
    private void upgradeTo9(@NonNull SQLiteDatabase db) {

        String url;

        // Update servers table
        // (now map_id is number instead of string)

        // Create new server table
        db.execSQL("CREATE TABLE " + SERVERS_TABLE_NAME_V9 + " ("
                + "_id INTEGER PRIMARY KEY,"
                + "map_id INTEGER,"
                + "url TEXT"
                + ");");
        // Copy all servers to new table
        final Cursor mapCursor = db.query(MAPS_TABLE_NAME, projection, null, null, null, null, null);
        while(mapCursor.moveToNext()) {
            final String mapId = mapCursor.getString(mapCursor.getColumnIndex("title"));
            final int id = mapCursor.getInt(mapCursor.getColumnIndex("_id"));
            final Cursor serverCursor = db.query(SERVERS_TABLE_NAME, null, "map_id=?", new String []{mapId}, null, null, null);
            while(serverCursor.moveToNext()) {
                url = serverCursor.getString(serverCursor.getColumnIndex("url"));
                final ContentValues values = new ContentValues();
                values.put("map_id", id);
                values.put("url", url);
                db.insert(SERVERS_TABLE_NAME_V9, null, values);

            }
            serverCursor.close();
        }
        mapCursor.close();
        // Remove old servers table and rename new table to servers
        db.execSQL("DROP TABLE " + SERVERS_TABLE_NAME + ";");
        db.execSQL("ALTER TABLE " + SERVERS_TABLE_NAME_V9 +" RENAME TO " + SERVERS_TABLE_NAME);
    }

    private void upgradeTo8(@NonNull SQLiteDatabase db) {
        // Each added column is filled on every existing row with a fixed default, since rows from
        // before version 8 have no value for it.
        db.execSQL("ALTER TABLE "+MAPS_TABLE_NAME+" ADD COLUMN cacher TEXT");
        db.execSQL("UPDATE "+MAPS_TABLE_NAME+" SET cacher='Cache to files'");
        db.execSQL("ALTER TABLE "+MAPS_TABLE_NAME+" ADD COLUMN user_agent TEXT");
        db.execSQL("UPDATE "+MAPS_TABLE_NAME+" SET user_agent='undefined'");
    }

    public Cursor getMapSources() {
        final SQLiteDatabase database = getReadableDatabase();
        // Sorting by _id ascending gives callers and initTilesCacheMap a stable order; the caller
        // owns the returned cursor and must close it.
        return database.query(MAPS_TABLE_NAME, projection, null, null, null, null, BaseColumns._ID);
    }

    public Cursor getUrls(String mapId) {
        final SQLiteDatabase database = getReadableDatabase();
        // mapId is compared as a string against map_id; the caller must close the cursor.
        return database.query(SERVERS_TABLE_NAME, null, "map_id=?", new String [] {mapId}, null, null, null);
    }

    public Cursor getMapSource(String id) {
        final SQLiteDatabase database = getReadableDatabase();
        return database.query(MAPS_TABLE_NAME, projection, BaseColumns._ID + "=?", new String[]{id}, null, null, null);
    }

    public int updateMapSource(String id, ContentValues values) {
        final SQLiteDatabase database = getWritableDatabase();
        return database.update(MAPS_TABLE_NAME, values, BaseColumns._ID + "=?", new String[]{id});
    }

    public int updateMapSourceUrl(String mapId, String urlId, ContentValues values) {
        final SQLiteDatabase database = getWritableDatabase();
        // Both conditions must match, so a URL id that belongs to another map updates nothing and
        // returns 0.
        return database.update(SERVERS_TABLE_NAME, values, "map_id=? AND _id=?", new String[]{mapId, urlId});
    }

    public long insertUrl(ContentValues values) {
        final SQLiteDatabase database = getWritableDatabase();
        return database.insert(SERVERS_TABLE_NAME, null, values);
    }

    public int deleteUrl(String id) {
        final SQLiteDatabase database = getWritableDatabase();
        return database.delete(SERVERS_TABLE_NAME, BaseColumns._ID + "=?", new String[]{id});
    }

    public int deleteMapSource(String id) {
        Log.d(TAG, "Deleting map with id=" + id);
        // Servers are removed by map_id before the map row, then the cache map is rebuilt so the
        // deleted map's cache is released and no longer indexed.
        getWritableDatabase().delete(SERVERS_TABLE_NAME, "map_id=?", new String[]{id});
        final int deletedCount = getWritableDatabase().delete(MAPS_TABLE_NAME, BaseColumns._ID + "=?", new String[]{id});
        initTilesCacheMap();
        return deletedCount;
    }

    /**
     * Re-imports the bundled defaults; titles that still exist are skipped, so only deleted
     * defaults come back, and the caches are rebuilt afterwards.
     */
    public void restoreDefaultMaps() throws JSONException {
        insertDefaultMaps(getWritableDatabase());
        initTilesCacheMap();
    }

    /**
     * Returns -1 when a map with the same title already exists, otherwise the new row id; no
     * server rows are written here, they are added separately through insertUrl.
     */
    public long insertMapSource(ContentValues values) {
        long resultMapId = -1;
        final SQLiteDatabase database = getWritableDatabase();

        // If no such map then fill
        // Otherwise just skip map
        if (!hasMapTitle(database, values.getAsString("title"))) {
            resultMapId = getWritableDatabase().insert(MAPS_TABLE_NAME, null, values);
            initTilesCacheMap();
        }
        return resultMapId;
    }

    /**
     * Releases every existing cache and builds one FastInDbTilesCache per map row from its "Cache
     * path" card value; for example, maps with _id 1 and 4 give entries at keys 1 and 4.
     */
    private void initTilesCacheMap() {
        synchronized (mTilesCacheMap) {
            clearTilesCacheMap();
            final Cursor cursor = getMapSources();
            if (cursor != null) {
                CardCursor cardCursor = CardRepository.MAP_SOURCE_SCHEMA.createCardCursor(cursor);
                while (cardCursor.moveToNext()) {
                    final long id = cardCursor.getId();
                    final String path = cardCursor.getValueForName("Cache path");
                    mTilesCacheMap.put((int) id, new FastInDbTilesCache(path));
                }
                cursor.close();
            }
        }
    }

    private void clearTilesCacheMap() {
        // Each cache is released before clear, since clear alone would only drop the references.
        for (int i = 0; i < mTilesCacheMap.size(); i++) {
            //noinspection ConstantConditions
            mTilesCacheMap.get(mTilesCacheMap.keyAt(i))
                    .release();
        }
        mTilesCacheMap.clear();
    }

    /**
     * mapId must be a key in the cache map, since get returns null for any other id.
     */
    public Cursor getTileList(int mapId) {
        synchronized (mTilesCacheMap) {
            return mTilesCacheMap.get(mapId)
                                 .getTileList();
        }
    }

    public Cursor findTiles(int mapId, String tileKey) {
        synchronized (mTilesCacheMap) {
            return mTilesCacheMap.get(mapId)
                                 .findTiles(tileKey);
        }
    }

    /**
     * Unlike the readers, an unknown mapId is ignored here, so tiles for a map with no cache entry
     * are dropped without error.
     */
    public void addBitmap(int mapId, String tilekey, byte[] bitmapBuffer) {
        synchronized (mTilesCacheMap) {
            if (mTilesCacheMap.get(mapId) != null) {
                mTilesCacheMap.get(mapId)
                              .addBitmap(tilekey, bitmapBuffer);
            }
        }
    }

    @SuppressWarnings("unused")
    public void insertMapsFromFile(final Uri mapsFile) {
    }

    /**
     * Same precondition as getTileList: mapId must have a cache entry.
     */
    public Cursor getTileCount(int mapId) {
        synchronized (mTilesCacheMap) {
            return mTilesCacheMap.get(mapId)
                                 .getTileCount();
        }
    }
}
