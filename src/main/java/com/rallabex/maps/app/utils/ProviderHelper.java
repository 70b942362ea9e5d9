/*
 * Static helpers over the app's content providers: building network tile loaders from stored map
 * sources, caching tile images, keeping only map sources with queued downloads, importing map
 * sources from JSON, and reading or writing configuration flags via ConfigurationContent. The
 * methods keep no state between calls; each opens its own queries or ConfigurationContent.
 */
package com.rallabex.maps.app.utils;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.util.SparseArray;

import com.rallabex.maps.app.cards.CardRepository;
import com.rallabex.maps.app.models.MapSourceModel;
import com.rallabex.maps.app.view.Tile;
import com.rallabex.maps.provider.ConfigurationContent;
import com.rallabex.maps.provider.contracts.DownloadQueueContract;
import com.rallabex.maps.provider.contracts.MapSourceContract;
import com.rallabex.maps.provider.contracts.TilesCacheContract;
import com.rallabex.maps.provider.cursors.CardCursor;
import com.rallabex.maps.service.NetworkTileLoader;
import com.rallabex.maps.service.TileServer;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Arrays;
import java.util.List;

public class ProviderHelper {
    /**
     * For each map source row, reads its "Map function" value and its URL list and stores a
     * NetworkTileLoader under the id cast to int, replacing any earlier loader for that id.
     */
    public static void initTileLoaders(@NonNull Context context,
                                       @NonNull SparseArray<NetworkTileLoader> tileLoaders) {
        Cursor cursor = context.getContentResolver().query(
                MapSourceContract.MAP_SOURCES_URI,  null, null, null, null);

        if (cursor != null) {
            CardCursor mapSourceCursor = CardRepository.MAP_SOURCE_SCHEMA.createCardCursor(cursor);
            while (mapSourceCursor.moveToNext()) {
                long id = mapSourceCursor.getId();
                String function = mapSourceCursor.
                        getValueForName("Map function");
                Cursor urlsCursor = context.getContentResolver().
                        query(MapSourceContract.getUrlListUri(id), null, null, null, null);

                // A map source whose URL query returns null gets no loader, so tileLoaders may
                // hold fewer entries than there are map sources.
                if (urlsCursor != null) {
                    tileLoaders.put((int) id, new NetworkTileLoader(context, new TileServer(function, urlsCursor)));
                    urlsCursor.close();
                }
            }
            cursor.close();
        }
    }

    /**
     * The tile's server id and key pick the cache URI; the bytes go in the "image" column.
     */
    public static void insertBitmap(@NonNull ContentResolver cr, @NonNull Tile tile, byte[] bitmap) {
        Uri uri = TilesCacheContract.getTileUri(tile.serverId, tile.key);
        ContentValues values = new ContentValues();
        values.put("image", bitmap);
        cr.insert(uri, values);
    }

    /**
     * Copies into a new MatrixCursor only the map sources with at least one queued download,
     * running one count query per row; the input cursor is left open for the caller.
     */
    public static Cursor filterByActiveMapSources(ContentResolver cr, Cursor cursor) {
        CardCursor mapSourceCursor = CardRepository.MAP_SOURCE_SCHEMA.createCardCursor(cursor);
        MatrixCursor matrixCursor =  mapSourceCursor.createMatrixCursor();
        while(mapSourceCursor.moveToNext()) {
            long id = mapSourceCursor.getId();
            int count = getMapSourceQueueCount(cr, Long.toString(id));
            if (count > 0) {
                matrixCursor.addRow(mapSourceCursor.toMatrixCursorRow());
            }
        }
        return matrixCursor;
    }

    /**
     * The count is the number of rows the server queue count URI returns; the assert is checked
     * only when assertions are enabled, otherwise a null cursor fails at getCount.
     */
    public static int getMapSourceQueueCount(@NonNull ContentResolver cr, String id) {
        Uri uri = DownloadQueueContract.getServerQueueCountUri(id);
        Cursor cursor = cr.query(uri, null, null, null, null);
        assert cursor != null;
        int result = cursor.getCount();
        cursor.close();
        return result;
    }

    public static boolean getDownloadOnMobilePreference(ContentResolver cr) {
        ConfigurationContent config = new ConfigurationContent(cr);
        return config.isDownloadOnMobile();
    }

    public static void setDownloadOnMobilePreference(ContentResolver cr, boolean value) {
        ConfigurationContent config = new ConfigurationContent(cr);
        config.setDownloadOnMobile(value);
    }

    /**
     * Expects a JSON object whose "maps" array maps onto MapSourceModel; null entries are skipped,
     * and each model is inserted before one URL row is added per entry in servers. Parse errors
     * propagate from Gson.
     */
    public static void addMapsFromStream(Context context, InputStream stream) {
        Reader reader = new InputStreamReader(stream);
        Gson gson = new Gson();
        JsonParser parser = new JsonParser();
        JsonElement parentElement = parser.parse(reader);
        JsonElement maps = parentElement.getAsJsonObject().get("maps");
        List<MapSourceModel> mapSourceModels = Arrays.asList(gson.fromJson(maps, MapSourceModel[].class));

        for (MapSourceModel model : mapSourceModels) {
            if (model != null) {
                Utils.testCachePath(context, model);
                Uri uri = context.getContentResolver().
                        insert(MapSourceContract.MAP_SOURCES_URI, model.toContentValues());

                // The new map id is the last segment of the returned URI, for example "7"; a null
                // URI becomes "-1", which skips the URL inserts for that map.
                String mapId = uri != null ? uri.getLastPathSegment() : "-1";

                if (!mapId.equalsIgnoreCase("-1")) {
                    for (String urlString : model.servers) {
                        ContentValues urlValues = new ContentValues();
                        urlValues.put("map_id", mapId);
                        urlValues.put("url", urlString);
                        context.getContentResolver().insert(
                                MapSourceContract.getUrlListUri(Long.parseLong(mapId)), urlValues);
                    }
                }
            }
        }
    }

    public static boolean getIsMetricUnitsPreference(ContentResolver cr) {
        ConfigurationContent config = new ConfigurationContent(cr);
        return config.isMetricUnits();
    }

    public static void setKeyUseMetricUnitsPreference(ContentResolver cr, boolean value) {
        ConfigurationContent config = new ConfigurationContent(cr);
        config.setUseMetricUnits(value);
    }
}
