/*
 * Stores and loads tile bitmaps as files located by a key built from the tile's zoom and map
 * coordinates. findBitmap builds the key and reads through loadTileBitmap. cache builds the same
 * key and writes through saveTileBitmap, so a tile cached here is looked up under the same key.
 * Both sides turn the key into a file path through generateTilePath, and return without error when
 * no file can be read or written.
 */
package com.rallabex.maps.app.strategies;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.rallabex.maps.app.AppConfiguration;
import com.rallabex.maps.app.utils.Utils;
import com.rallabex.maps.app.view.Tile;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * This strategy tries to find the requested tile in the file system.
 */
public class InFileFindStrategy implements BitmapFindStrategy {
    private static final String TAG = "InFileFindStrategy";
    private final AppConfiguration mConfiguration;

    public InFileFindStrategy(AppConfiguration configuration) {
        mConfiguration = configuration;
    }

    @Override
    public @Nullable Bitmap findBitmap(@NonNull Tile tile) {
        Bitmap tileBitmap = null;

        String key = Utils.makeTileKey(tile.zoom, tile.mapX, tile.mapY);

        tileBitmap = loadTileBitmap(key);

        return tileBitmap;
    }

    @Override
    public void cache(@NonNull Tile tile, @Nullable Bitmap bitmap) {
        // A null bitmap is ignored, so nothing is written for a tile that was not found.
        if (bitmap != null) {
            String key = Utils.makeTileKey(tile.zoom, tile.mapX, tile.mapY);
            saveTileBitmap(key, bitmap);
        }
    }

    private void saveTileBitmap(String key, @NonNull Bitmap bitmap) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The image is encoded to PNG in memory before the path is known; PNG is lossless, so the
        // quality value does not change the pixels.
        bitmap.compress(Bitmap.CompressFormat.PNG, 40, bytes);

        String filePath = generateTilePath(key);
        // With no path there is no file to write the tile to.
        if (filePath == null) {
            return;
        }
        // The directory is everything before the last slash, so /tiles/5/10.png gives /tiles/5,
        // and it goes to Utils.ensureFolderExists before the file is opened.
        String dirPath = filePath.substring(0, filePath.lastIndexOf('/'));
        Utils.ensureFolderExists(dirPath);
        File f = new File(filePath);

        try {
            // createNewFile does nothing for an existing file, and FileOutputStream then truncates
            // it, so caching a tile again overwrites the old file.
            f.createNewFile();

            FileOutputStream fo = new FileOutputStream(f);
            fo.write(bytes.toByteArray());
            fo.close();

        } catch (IOException ex) {
            // Write failures are only printed; cache returns normally either way.
            ex.printStackTrace();
        }
    }

    // Path generation is not implemented yet; always returns null.
    @Nullable
    private String generateTilePath(String key) {
        return null;
    }

    private Bitmap loadTileBitmap(String key) {
        Bitmap img = null;

        FileInputStream inputStream = null;
        BufferedInputStream bufferedInputStream = null;
        try {
            String filePath = generateTilePath(key);
            if (Utils.isFileExists(filePath)) {
                inputStream = new FileInputStream(filePath);
                bufferedInputStream = new BufferedInputStream(inputStream);
                img = BitmapFactory.decodeStream(bufferedInputStream);
            }
        } catch (Exception ex) {
            // Any failure, including a decode error, is logged and gives null instead of
            // propagating.
            Log.e(TAG, "loadTileBitmap(" + key + ") failed");
        } finally {
            // Both streams are closed in finally, so a failed decode still releases the file.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
            if (bufferedInputStream != null) {
                try {
                    bufferedInputStream.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
        return img;
    }


    @Override
    public void findBitmaps(List<Tile> tiles) {

    }
}
