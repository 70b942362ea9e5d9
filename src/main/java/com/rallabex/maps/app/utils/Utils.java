/*
 * Static helpers for a tiled map app. They lay out a 5×5 grid of map tiles around a pixel offset,
 * wrap tile columns at the world edge and check tile bounds. They also pick the better of two
 * location fixes, format units, coordinates and sizes, and wire preferences and cursor loaders.
 * The non-final static state is the two zoom tables, filled by static initializers, plus a shared
 * DecimalFormat and an id counter. importSampleOsmTiles runs a background task that unzips a
 * bundled archive into app storage and then stores one tile from it through ProviderHelper.
 */
package com.rallabex.maps.app.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.util.Pair;
import android.support.v7.preference.PreferenceViewHolder;
import android.text.format.DateUtils;
import android.util.Log;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.widget.TextView;

import com.coderminus.maps.R;
import com.rallabex.adapters.OnCursorChangedListener;
import com.rallabex.maps.app.models.MapSourceModel;
import com.rallabex.maps.app.view.Tile;
import com.rallabex.view.CustomFontManager;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class Utils {
    public static final int TILE_SIZE = 256;
    public static final double METERS_TO_FEET_RATIO = 3.28083989501;
    public static final String PATTERN_DIGITS_ONLY = "[0-9]+";
    /**
     * Milliseconds in a day, 86,400,000, which still fits in an int.
     */
    public static final int ONE_DAY = 1000 * 60 * 60 * 24;
    /**
     * Column of each slot in a 5×5 grid in row-major order, so slot i sits at column i % 5; index
     * 7 gives column 2.
     */
    public static final int[] scaledIncrementsX = new int[]{0, 1, 2, 3, 4,
            0, 1, 2, 3, 4,
            0, 1, 2, 3, 4,
            0, 1, 2, 3, 4,
            0, 1, 2, 3, 4};
    /**
     * Row of each slot in the same 5×5 grid, so slot i sits at row i / 5; index 7 gives row 1.
     * Both tables hold 25 entries, which caps the tile array resetTiles can walk.
     */
    public static final int[] scaledIncrementsY = new int[]{0, 0, 0, 0, 0,
            1, 1, 1, 1, 1,
            2, 2, 2, 2, 2,
            3, 3, 3, 3, 3, 4, 4, 4, 4, 4};
    private static final String TAG = "tag_utils";
    /**
     * Age gap in milliseconds (120,000) beyond which isBetterLocation decides on time alone.
     */
    private static final int TWO_MINUTES = 1000 * 60 * 2;
    /**
     * Pattern has no fraction digits, so getMbsForZoom prints whole megabytes with grouping
     * separators and the " MB" suffix.
     */
    @NonNull
    private static DecimalFormat mDecimalFormat = new DecimalFormat("###,####,### MB");
    /**
     * Per-zoom figure read by getTilesForZoom, keyed by zoom 2 to 18; a SparseArray keeps int keys
     * unboxed.
     */
    @NonNull
    private static SparseArray<Double> mZoomToTilesMap = new SparseArray<Double>(16);
    private static int sUniqueId;

    /**
     * Per-zoom pair of a meters-per-pixel figure and an integer, read by getMetersPerPixel; it is
     * filled in the second static block.
     */
    private static SparseArray<Pair<Double, Integer>> mZoomToMetersPerPixel;

    static {
        mZoomToTilesMap.put(18, 25.0);
        mZoomToTilesMap.put(17, 25.0);
        mZoomToTilesMap.put(16, 25.0);
        mZoomToTilesMap.put(15, 100.0);
        mZoomToTilesMap.put(14, 500.0);
        mZoomToTilesMap.put(13, 2100.0);
        mZoomToTilesMap.put(12, 8500.0);
        mZoomToTilesMap.put(11, 34100.0);
        mZoomToTilesMap.put(10, 136500.0);
        mZoomToTilesMap.put(9, 546100.0);
        mZoomToTilesMap.put(8, 2184500.0);
        mZoomToTilesMap.put(7, 8738100.0);
        mZoomToTilesMap.put(6, 44952500.0);
        mZoomToTilesMap.put(5, 149810100.0);
        mZoomToTilesMap.put(4, 569240500.0);
        mZoomToTilesMap.put(3, 2246962100.0);
        mZoomToTilesMap.put(2, 8957848500.0);
    }

    static {
        mZoomToMetersPerPixel = new SparseArray<Pair<Double, Integer>>();
        mZoomToMetersPerPixel.put(18, new Pair<Double, Integer>(0.596, 50));
        mZoomToMetersPerPixel.put(17, new Pair<Double, Integer>(1.193, 100));
        mZoomToMetersPerPixel.put(16, new Pair<Double, Integer>(2.387, 200));
        mZoomToMetersPerPixel.put(15, new Pair<Double, Integer>(4.773, 500));
        mZoomToMetersPerPixel.put(14, new Pair<Double, Integer>(9.547, 1000));
        mZoomToMetersPerPixel.put(13, new Pair<Double, Integer>(19.093, 1500));
        mZoomToMetersPerPixel.put(12, new Pair<Double, Integer>(38.187, 3000));
        mZoomToMetersPerPixel.put(11, new Pair<Double, Integer>(76.373, 6000));
        mZoomToMetersPerPixel.put(10, new Pair<Double, Integer>(152.746, 12000));
        mZoomToMetersPerPixel.put(9, new Pair<Double, Integer>(305.492, 25000));
        mZoomToMetersPerPixel.put(8, new Pair<Double, Integer>(610.984, 50000));
        mZoomToMetersPerPixel.put(7, new Pair<Double, Integer>(1222.0, 100000));
        mZoomToMetersPerPixel.put(6, new Pair<Double, Integer>(2444.0, 200000));
        mZoomToMetersPerPixel.put(5, new Pair<Double, Integer>(4888.0, 400000));
        mZoomToMetersPerPixel.put(4, new Pair<Double, Integer>(9776.0, 800000));
        mZoomToMetersPerPixel.put(3, new Pair<Double, Integer>(19551.0, 1500000));
        mZoomToMetersPerPixel.put(2, new Pair<Double, Integer>(39103.0, 3000000));
    }

    /**
     * Rebuilds a grid of tiles covering the view for the given pixel offsets, reusing a tile
     * object when it already matches the slot's position, zoom and server. tiles.length must be at
     * most 25, the size of the increment tables.
     */
    public static void resetTiles(@NonNull Tile[] tiles, int zoom, int xOffset,
                                  int yOffset, double tileSize, int tileServerId) {

        int increment = 0;
        // Pixel offset turned into a tile index by casting, which truncates toward zero. With
        // xOffset 300 and tileSize 256, -300/256 = -1.17 becomes -1.
        int mapX = (int) ((increment - xOffset) / tileSize);
        int mapY = (int) ((increment - yOffset) / tileSize);

        // Only the column gets this extra step, so the example above ends at mapX = -2, and an
        // offset of -100 (0.39 truncated to 0) ends at -1.
        if (mapX <= 0) {
            // round negative integers down
            // i.e. 0 to -1, -3.2 to -4
            --mapX;
        }

        for (int i = 0; i < tiles.length; ++i) {
            // A slot gets a new Tile only when it is empty or any of its column, row, zoom or
            // server id differs, so an unchanged view keeps its existing tile objects.
            if (tiles[i] == null
                    || tiles[i].mapX != calculateTileX(zoom, mapX, i)
                    || tiles[i].mapY != (scaledIncrementsY[i] + mapY)
                    || tiles[i].zoom != zoom
                    || tiles[i].serverId != tileServerId) {
                tiles[i] = new Tile(zoom, calculateTileX(zoom, mapX, i), scaledIncrementsY[i] + mapY, tileServerId);
            }
            // Screen offsets use the unwrapped column (slot column plus mapX), while the tile's
            // mapX may have been wrapped, so tiles across the edge still draw side by side.
            tiles[i].offsetX = (int) ((scaledIncrementsX[i] + mapX) * tileSize);
            tiles[i].offsetY = (int) (tiles[i].mapY * tileSize);
        }
    }

    // We need to do this because mapX values can get outside the allowed
    // range the server accepts when user goes out of map boundaries
    private static int calculateTileX(int zoom, int mapX, int i) {
        // Wraps a column once around a world 2^zoom tiles wide. At zoom 2 the last index is 3, so
        // column 5 becomes 5 - 3 - 1 = 1 and column -2 becomes -2 + 3 + 1 = 2. Values more than
        // one world width out stay out of range.
        int tileX = mapX + scaledIncrementsX[i];
        int mapXInBounds = (int) (Math.pow(2, zoom) - 1);

        if (tileX > mapXInBounds) {
            tileX = (tileX - mapXInBounds) - 1;
        } else if (tileX < 0) {
            tileX = (tileX + mapXInBounds) + 1;
        }

        return tileX;
    }

    /**
     * Straight-line distance in pixels between the first two pointers of the event, so the event
     * must carry at least two pointers.
     */
    public static double spacing(@NonNull MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return Math.sqrt(x * x + y * y);
    }

    public static boolean isFileExists(@NonNull String filePath) {
        File file = new File(filePath);
        return file.exists();
    }

    public static void ensureFolderExists(@NonNull String folderPath) {
        File folder = new File(folderPath);
        // mkdirs also creates missing parents, and its boolean result is ignored, so a folder that
        // already exists is not an error.
        folder.mkdirs();
    }

    public static byte[] bitmapToByteArray(@NonNull Bitmap bitmap) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        // The quality argument of 100 has no effect on PNG, which is lossless.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
        byte[] byteArray = byteArrayOutputStream.toByteArray();
        return byteArray;
    }

    public static String makeTileKey(int zoom, int x, int y) {
        // Keys look like "12/5/7" for zoom 12, x 5, y 7. intern makes equal keys share one String
        // instance.
        return (String.valueOf(zoom) + "/" + x + "/" + y).intern();
    }

    /**
     * Determines whether one Location reading is better than the current Location fix
     *
     * @param location            The new Location that you want to evaluate
     * @param currentBestLocation The current Location fix, to which you want to compare the new one
     * @param rejectionReason     Type of rejection(output param)
     */
    @SuppressWarnings("MissingPermission")
    public static boolean isBetterLocation(@NonNull Location location,
                                           @Nullable Location currentBestLocation,
                                           Utils.RejectionReason rejectionReason) {
        boolean isBetter = false;
        if (currentBestLocation == null) {
            // A new location is always better than no location
            isBetter = true;
        } else {
            // Check whether the new location fix is newer or older
            long timeDelta = location.getTime() - currentBestLocation.getTime();
            // timeDelta is in milliseconds. A fix 150,000 ms newer wins outright, and one 150,000
            // ms older is rejected as "older" without looking at accuracy.
            boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;
            boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;
            boolean isNewer = timeDelta > 0;

            // If it's been more than two minutes since the current location, use the new location
            if (isSignificantlyNewer) {
                isBetter = true;
                // If the new location is more than two minutes older, it must be worse
            } else if (isSignificantlyOlder) {
                isBetter = false;
                if (rejectionReason != null) {
                    rejectionReason.setReason("older");
                }
            } else {
                // Check whether the new location fix is more or less accurate
                int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
                // The accuracy difference is truncated to int, so 10.7 against 10.2 gives 0 and
                // counts as neither more nor less accurate. A newer fix then passes on the second
                // branch below.
                boolean isLessAccurate = accuracyDelta > 0;
                boolean isMoreAccurate = accuracyDelta < 0;
                boolean isSignificantlyLessAccurate = accuracyDelta > 200;

                // Check if the old and new location are from the same provider
                boolean isFromSameProvider = isSameProvider(location.getProvider(),
                        currentBestLocation.getProvider());

                // The distance is only logged and plays no part in the decision.
                float distance = location.distanceTo(currentBestLocation);
                Log.v(TAG, "Location distance: " + distance);
                // Determine location quality using a combination of timeliness and accuracy
                if (isMoreAccurate) {
                    isBetter = true;
                } else if (isNewer && !isLessAccurate) {
                    isBetter = true;
                } else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
                    isBetter = true;
                } else {
                    // rejectionReason is written only on the two rejecting paths. When the new fix
                    // wins, the holder keeps whatever it held before.
                    if (rejectionReason != null) {
                        rejectionReason.setReason("less_accurate");
                    }
                    isBetter = false;
                }
            }
        }
        return isBetter;
    }

    public static boolean isEqualLocation(Location firstLocation, Location secondLocation){
        if(firstLocation==null||secondLocation==null){
            return false;
        }
        // Exact double comparison of latitude, longitude and altitude only. Time, accuracy and
        // provider are ignored, and a null argument yields false.
        return  firstLocation.getLatitude()==secondLocation.getLatitude() &&
          firstLocation.getLongitude()==secondLocation.getLongitude() &&
          firstLocation.getAltitude()==secondLocation.getAltitude();
    }
    /**
     * Checks whether two providers are the same
     */
    private static boolean isSameProvider(@Nullable String provider1, @Nullable String provider2) {
        // Two null providers count as the same provider.
        if (provider1 == null) {
            return provider2 == null;
        }
        return provider1.equals(provider2);
    }

    public static String longDateToString(Context context, long dateInMillis) {
        return DateUtils.formatDateTime(context, dateInMillis,
                DateUtils.FORMAT_SHOW_DATE);
    }

    public static String makeQueueSizeText(int queueSize) {
        String text = String.format(Locale.getDefault(), "%d", queueSize);
        // From 10,000 up, the count shows whole thousands, truncated: 12,345 gives "12k", while
        // 9,999 stays "9999".
        if (queueSize >= 10000) {
            text =
                    String.format(Locale.getDefault(), "%dk", queueSize / 1000);
        }
        return text;
    }

    public static double getTilesForZoom(int zoomLevel) {
        // The SparseArray returns null for zooms outside 2 to 18, and unboxing that null into
        // double throws NullPointerException.
        return mZoomToTilesMap.get(zoomLevel);
    }

    public static String getMbsForZoom(int zoomLevel) {
        String res = "0";
        // Zooms 10 and below return "0" without touching the table. Higher zooms multiply the
        // table value by 0.015 MB and format it with mDecimalFormat.
        if (zoomLevel > 10) {
            double mb = Utils.getTilesForZoom(zoomLevel) * 0.015;
            res = mDecimalFormat.format(mb);
        }
        return res;
    }

    public static float convertSpeedToKmPerHour(float speedInMetersPerSecond) {
        return speedInMetersPerSecond * 3.6f;
    }

    public static float convertSpeedToMilesPerHour(float speedInMetersPerSecond) {
        return speedInMetersPerSecond * 2.2369363f;
    }

    /**
     * Splits the fraction by truncation, not rounding. For example, 12.5 becomes 12 degrees, 0.5 ×
     * 60 gives 30 minutes, and 0 seconds remain, so the result is 12°30'0".
     */
    public static String prettyConvertDecimalToDMS(double inputDecimal) {
        double seconds = inputDecimal % 1;
        int degrees = (int) inputDecimal;
        String degreesResult = String.valueOf(degrees);
        //---> multiply by 60
        seconds = seconds * 60;

        double tmpseconds = seconds % 1;
        String mins = String.valueOf((int) seconds);
        //--> multiply by 60
        tmpseconds = tmpseconds * 60;
        String secondsResult = String.valueOf((int) tmpseconds);

        String result = degreesResult + "\u00B0" + mins + "'" + secondsResult + "\"";
        return result;
    }

    /**
     * This is an instance method, unlike the rest. Degrees and minutes are floored, and a
     * hemisphere of "W" or "S" in any case flips the sign. For example, "S", 33, 52, 12 gives -(33
     * + 52/60 + 12/3600) ≈ -33.87.
     */
    public double DMSToDecimal(@NonNull String hemisphereOUmeridien, double degrees, double minutes,
                               double seconds) {
        int sign = 1;
        if (hemisphereOUmeridien.equalsIgnoreCase("W")
                || hemisphereOUmeridien.equalsIgnoreCase("S")) {
            sign = -1;
        }
        double LatOrLon = sign * (Math.floor(degrees) + (Math.floor(minutes) / 60) + (seconds / 3600));

        return LatOrLon;
    }

    public static boolean isTileSane(@NonNull Tile tile) {
        // Valid indices at zoom z run from 0 to 2^z - 1 on both axes, so zoom 2 accepts 0 to 3.
        return tile.mapX >= 0 && tile.mapY >= 0
                && tile.mapX <= Math.pow(2, tile.zoom) - 1
                && tile.mapY <= Math.pow(2, tile.zoom) - 1;
    }

    public static void setCustomFontForPreference(@NonNull Context context,
                                                  @NonNull PreferenceViewHolder view) {
        Typeface tf = CustomFontManager.getInstance()
                .getFont(context.getAssets(), context.getString(R.string.custom_font_regular));
        // Each view is checked for null, so a preference layout without a title or summary view is
        // skipped rather than failing. Only the title also gets the grey colour and the 18sp size.
        TextView titleView = (TextView) view.findViewById(android.R.id.title);
        if (titleView != null) {
            titleView.setTypeface(tf);
            titleView.setTextColor(context.getResources().getColor(R.color.grey));
            float textSize = 18f;
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        }
        TextView summaryView = (TextView) view.findViewById(android.R.id.summary);
        if (summaryView != null) {
            summaryView.setTypeface(tf);
        }
    }

    public static void initCursorLoader(@NonNull LoaderManager loaderManager,
                                        @NonNull final Context context,
                                        @NonNull final OnCursorChangedListener cursorAdapter,
                                        final Uri queryUri,
                                        int loaderId) {
        // initLoader reuses an existing loader with this id instead of creating a new one. The
        // query asks for every column and row of queryUri, with no selection or sort order.
        loaderManager.initLoader(loaderId, null, new LoaderManager.LoaderCallbacks<Cursor>() {

            @Nullable
            @Override
            public Loader<Cursor> onCreateLoader(int id, Bundle args) {
                return new CursorLoader(context,
                        queryUri,
                        null,
                        null,
                        null,
                        null);
            }

            @Override
            public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
                cursorAdapter.onCursorChanged(data);
            }

            @Override
            public void onLoaderReset(Loader<Cursor> loader) {
                // Passing null on reset lets the listener drop the cursor the loader is about to
                // close.
                cursorAdapter.onCursorChanged(null);
            }
        });
    }

    public static boolean isPortrait(@NonNull Context context){
       return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    public static void importSampleOsmTiles(Context context) {
        // Returns at once. The unzip and insert happen on the AsyncTask's background thread, and
        // the result is not reported back.
        new CopyOsmTilesTask().execute(context);
    }

    public static int makeUniqueIntId() {
        int res;
        // Ids run 0, 1, 2, and so on. On reaching Integer.MAX_VALUE the counter restarts at 0, so
        // MAX_VALUE itself is never returned and earlier ids repeat.
        if (sUniqueId == Integer.MAX_VALUE) {
            sUniqueId = 0;
        }
        res = sUniqueId;
        ++sUniqueId;
        return res;
    }

    public static void testCachePath(Context context, MapSourceModel configuration) {
        String storagePath = FileUtils.findWritableStorageDirectory(context)
                .getPath() + "/";
        // Mutates the model in place, replacing every "/sdcard/" in its path with the writable
        // storage directory plus a trailing slash.
        configuration.path = configuration.path.replace("/sdcard/", storagePath);
    }

    private static class CopyOsmTilesTask extends AsyncTask<Object, Object, Boolean> {

        private static final String TAG = "CopyOsmTilesTask";

        @Override
        protected Boolean doInBackground(Object... objects) {
            // The first argument must be a Context, as passed by importSampleOsmTiles.
            Context context = (Context) objects[0];
            try {
                // copyOsmTilesFromAssets catches its own IOExceptions, so failures that reach the
                // catch below come from insertTiles. One example is a null bitmap reaching
                // bitmapToByteArray.
                File tempDirectory = context.getFilesDir();
                copyOsmTilesFromAssets(context, tempDirectory);
                insertTiles(context, tempDirectory);
            } catch (Exception ex) {
                Log.e(TAG, ex.getMessage());
                return false;
            }
            return true;
        }

        private void insertTiles(Context context, File tempDirectory) {
            // Stores a single tile, zoom 2 at column 0 and row 0 under server id 1, read from the
            // matching path in the unzipped archive.
            Tile tile = new Tile(2, 0, 0, 1);
            Bitmap bitmap = loadBitmapFromTileFile(tempDirectory.getPath() + "/2/0/0.png.tile");
            byte[] bits = bitmapToByteArray(bitmap);
            ProviderHelper.insertBitmap(context.getContentResolver(), tile, bits);
        }

        private Bitmap loadBitmapFromTileFile(String filePathName) {
            Bitmap bitmap;
            try {
                FileInputStream fin = new FileInputStream(filePathName);
                BufferedInputStream b = new BufferedInputStream(fin);
                // On any failure the method logs and returns null instead of throwing.
                bitmap = BitmapFactory.decodeStream(b);
                if (fin != null) {
                    fin.close();
                }
                if (b != null) {
                    b.close();
                }
            } catch (Exception e) {
                Log.e(TAG, "loadFromFile() failed");
                bitmap = null;
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Boolean result) {
        }

        private static void copyOsmTilesFromAssets(Context context, File outputdir) {
            // try-with-resources closes both streams even when an entry fails. An IOException
            // stops the whole copy and is only logged.
            try (InputStream fin = context.getAssets().open("osm.zip");
                 ZipInputStream zin = new ZipInputStream(fin)) {
                ZipEntry ze;
                while ((ze = zin.getNextEntry()) != null) {
                    Log.v("Decompress", "Unzipping " + ze.getName());
                    if (ze.isDirectory()) {
                        // Directory entries create their folders. A file entry whose folder was
                        // not created earlier makes FileOutputStream throw, which ends the loop
                        // through the catch below.
                        _dirChecker(outputdir.getPath() + "/", ze.getName());
                    } else {
                        try (FileOutputStream fout = new FileOutputStream(outputdir.getPath() + "/" + ze.getName())) {
                            // Copies one byte per read call until read returns -1 at the end of
                            // the current entry.
                            for (int c = zin.read(); c != -1; c = zin.read()) {
                                fout.write(c);
                            }

                            zin.closeEntry();
                        }
                    }
                }
            } catch (IOException e) {
                Log.e("tag", e.getMessage());
            }
        }

        private static void _dirChecker(String location, String dir) {
            File f = new File(location + dir);
            // mkdirs creates any missing parent folders as well.
            if (!f.isDirectory()) {
                f.mkdirs();
            }
        }
    }

    /**
     * Mutable holder that lets isBetterLocation report why a fix lost, as "older" or
     * "less_accurate". The reason stays null until a rejection sets it.
     */
    public static class RejectionReason {
        String mReason;

        public void setReason(String reason) {
            mReason = reason;
        }

        public String getReason() {
            return mReason;
        }
    }

    public static Pair<Double, Integer> getMetersPerPixel(int zoomLevel) {
        // Returns null for zooms outside 2 to 18, which the caller must handle.
        return mZoomToMetersPerPixel.get(zoomLevel);
    }

    public static boolean isDigitsOnly(String value) {
        // Accepts an optional minus sign, digits and an optional fractional part. So "-12.5"
        // passes, while "1." and ".5" fail. This is broader than PATTERN_DIGITS_ONLY, and a null
        // value throws.
        return value.matches("-?\\d+(\\.\\d+)?");
    }
}
