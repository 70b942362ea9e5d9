/*
 * Holds one tile server's URL template and its list of base URLs read from a cursor. Each request
 * URL is a base chosen round-robin by getNextBase followed by the template with {z}, {x} and {y}
 * replaced from the tile.
 */
package com.rallabex.maps.service;

import android.database.Cursor;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.rallabex.maps.app.view.Tile;

import java.util.ArrayList;
import java.util.List;

public class TileServer {

    @NonNull
    protected List<String> mBases;

    private final String mFunction;
    /**
     * Index of the base most recently returned by getNextBase.
     */
    private int iterator;

    public TileServer(String function, @NonNull Cursor urlsCursor){
        mBases = new ArrayList<>();
        mFunction = function;

        // Reads the url column of every row, starting from the first regardless of the cursor's
        // current position.
        for (urlsCursor.moveToFirst(); !urlsCursor.isAfterLast(); urlsCursor.moveToNext()){
            String url = urlsCursor.getString(urlsCursor.getColumnIndex("url"));
            mBases.add(url);
        }

    }

    @Nullable
    public String getNextBase(){
        // The index moves before the read, so with three bases successive calls return indexes 1,
        // 2, 0, 1; with no bases it returns null.
        iterator++;
        if (iterator == mBases.size()) iterator = 0;
        return mBases.size() == 0 ? null : mBases.get(iterator);
    }

    public String generateUrl(@NonNull Tile tile){

        String result = mFunction;

        // Example: template "/{z}/{x}/{y}.png" with zoom 3, mapX 4 and mapY 2 gives "/3/4/2.png".
        result = result.replace("{z}", Integer.toString(tile.zoom));
        result = result.replace("{x}", Integer.toString(tile.mapX));
        result = result.replace("{y}", Integer.toString(tile.mapY));

        return result;
    }

    @NonNull
    public String getUserAgent(){
        return "undefined";
    }

    @NonNull
    public String generateNextUrl(@NonNull Tile tile){
        // Each call advances the round-robin, so repeated calls spread requests across the bases.
        return  getNextBase() + generateUrl(tile);
    }

}
