/*
 * Sets up the app's content provider when Android creates it. It builds the three databases once
 * and registers a plugin for each supported path under a single authority, so a request can be
 * routed to the plugin registered for its path. Map sources, their URLs and cached tiles all use
 * the map-source database. The configuration plugin is given only the context.
 */
package com.rallabex.maps.provider;

import com.rallabex.maps.provider.db.DownloadQueueDatabase;
import com.rallabex.maps.provider.db.MapSourceDatabase;
import com.rallabex.maps.provider.db.TracksDatabase;
import com.rallabex.maps.provider.plugins.ConfigurationPlugin;
import com.rallabex.maps.provider.plugins.MapSourceListPlugin;
import com.rallabex.maps.provider.plugins.MapSourcePlugin;
import com.rallabex.maps.provider.plugins.MapSourceUrlListPlugin;
import com.rallabex.maps.provider.plugins.MapSourceUrlPlugin;
import com.rallabex.maps.provider.plugins.QueueCountPerServerPlugin;
import com.rallabex.maps.provider.plugins.QueuePlugin;
import com.rallabex.maps.provider.plugins.TilesCacheTileCountPlugin;
import com.rallabex.maps.provider.plugins.TilesCacheTileListPlugin;
import com.rallabex.maps.provider.plugins.TilesCacheTilePlugin;
import com.rallabex.maps.provider.plugins.TrackListPlugin;
import com.rallabex.maps.provider.plugins.TrackPlugin;
import com.rallabex.maps.provider.plugins.TrackPointListPlugin;
import com.rallabex.maps.provider.plugins.TrackStatePlugin;
import com.rallabex.provider.PluggableContentProvider;

/**
 * Maps URI paths under one authority to plugins. Several plugins share one map-source database, the
 * track plugins share one tracks database and the queue plugins share another.
 */
public class MapsOnContentProvider extends PluggableContentProvider {
    @Override
    public boolean onCreate() {
        // TODO : Use statics
        final String AUTHORITY = "com.coderminus.maps.provider";
        // Each database object is created once here and shared by every plugin it is passed to, so
        // those plugins work on the same instance.
        MapSourceDatabase database = new MapSourceDatabase(getContext());
        DownloadQueueDatabase downloadQueueDatabase = new DownloadQueueDatabase(getContext());
        TracksDatabase tracksDatabase = new TracksDatabase(getContext());

        registerPlugin(AUTHORITY, new MapSourceListPlugin(database), "maps");
        registerPlugin(AUTHORITY, new MapSourcePlugin(database), "maps/#");
        registerPlugin(AUTHORITY, new MapSourceUrlListPlugin(database), "maps/#/urls");
        registerPlugin(AUTHORITY, new MapSourceUrlPlugin(database), "maps/#/urls/#");

        // Tile paths sit under servers/# but are served from the map-source database rather than
        // from a separate tile store.
        registerPlugin(AUTHORITY, new TilesCacheTilePlugin(database), "servers/#/tiles/#");
        registerPlugin(AUTHORITY, new TilesCacheTileListPlugin(database), "servers/#/tiles");
        registerPlugin(AUTHORITY, new TilesCacheTileCountPlugin(database), "servers/#/count");

        registerPlugin(AUTHORITY, new TrackListPlugin(tracksDatabase), "tracks");
        registerPlugin(AUTHORITY, new TrackPlugin(tracksDatabase), "tracks/#");
        registerPlugin(AUTHORITY, new TrackPointListPlugin(tracksDatabase), "tracks/#/points");
        // tracks/state is a fixed path that sits next to tracks/#, where # stands for a track id.
        registerPlugin(AUTHORITY, new TrackStatePlugin(tracksDatabase), "tracks/state");

        registerPlugin(AUTHORITY, new ConfigurationPlugin(getContext()), "configuration");

        registerPlugin(AUTHORITY, new QueuePlugin(downloadQueueDatabase), "queue");
        registerPlugin(AUTHORITY, new QueueCountPerServerPlugin(downloadQueueDatabase), "queue/#/count");

        // Returning true tells Android the provider loaded successfully.
        return true;
    }
}
