/*
 * Identifies one map tile by zoom and grid x/y, and carries its drawing offset, server id and
 * cache time. The identity is packed into a single long key, zoom from bit 40, x in bits 20 to 39
 * and y in the low 20 bits, which newInstance(Long, int) unpacks again. toBundle and
 * newInstance(Bundle) save and restore zoom, x, y and server id. offsetX, offsetY and cachedDate
 * are public fields for callers to fill and are part of neither the key nor the bundle.
 */
package com.rallabex.maps.app.view;

import android.os.Bundle;
import android.support.annotation.NonNull;

public class Tile {
    public int zoom;
    public int offsetX;
    public int offsetY;
    public int serverId = -1; // server id for tiles

    public int mapX;
    public int mapY;
    public long key;
    public long cachedDate; // time the tile was cached

    private Tile(int zoom, int mapX, int mapY) {
        this.zoom = zoom;
        this.mapX = mapX;
        this.mapY = mapY;
        // The key is computed once here; later changes to zoom, mapX or mapY do not update it.
        this.key = Tile.makeLongTileKey(zoom, mapX, mapY);
    }

    public Tile(int zoom, int mapX, int mapY, int serverId) {
        this(zoom, mapX, mapY);
        this.serverId = serverId;
    }

    /**
     * Example: zoom 3, x 5, y 7 gives (3<<40)|(5<<20)|7 = 3298540126215. x and y must stay below
     * 1048576 (2^20), or their bits run into the next field.
     */
    public static Long makeLongTileKey(int zoom, int mapX, int mapY) {
        return ((long) zoom << 40) |
               ((long) mapX << 20) |
               ((long) mapY);
    }

    /**
     * Reverses makeLongTileKey: key 3298540126215 yields zoom 3, x 5, y 7. A null key throws
     * NullPointerException when unboxed.
     */
    @NonNull
    public static Tile newInstance(Long key, int serverId) {
        // Masks keep the 20 bits that makeLongTileKey gives x and y, and 11 bits for zoom.
        long mapY = key & 0xfffff;
        long mapX = (key >> 20) & 0xfffff;
        long zoom = (key >> 40) & 0x7ff;
        return new Tile((int)zoom,(int)mapX,(int)mapY, serverId);
    }

    /**
     * Bundle.getInt returns 0 for a missing key, so a bundle without a server id restores 0 rather
     * than -1.
     */
    @NonNull
    public static Tile newInstance(@NonNull Bundle bundle) {
        int zoom = bundle.getInt(KEY_ZOOM);
        int mapX = bundle.getInt(KEY_X);
        int mapY = bundle.getInt(KEY_Y);
        int serverId = bundle.getInt(KEY_SERVER_ID);
        return new Tile(zoom, mapX, mapY, serverId);
    }

    private static final String KEY_ZOOM = "key_zoom";
    private static final String KEY_X = "x";
    private static final String KEY_Y = "y";
    private static final String KEY_SERVER_ID = "serverId";


    /**
     * Writes exactly the four keys newInstance(Bundle) reads; the key is rebuilt from them on
     * restore.
     */
    public void toBundle(@NonNull Bundle outState) {
        outState.putInt(KEY_ZOOM, zoom);
        outState.putInt(KEY_X, mapX);
        outState.putInt(KEY_Y, mapY);
        outState.putInt(KEY_SERVER_ID, serverId);
    }

    @Override
    public String toString() {
        return "hashCode: " +
                hashCode() +
                " mapX: " +
                mapX +
                " mapY: " +
                mapY +
                " offsetX: " +
                offsetX +
                " offsetY: " +
                offsetY +
                " zoom: " +
                zoom +
                " key: " +
                key +
                " cachedDate: " +
                cachedDate;
    }

    /**
     * Only zoom and position are compared, so the same tile from two servers counts as the same.
     */
    public boolean sameAs(@NonNull Tile localTile) {
        return zoom == localTile.zoom && mapX == localTile.mapX && mapY == localTile.mapY;
    }
}
