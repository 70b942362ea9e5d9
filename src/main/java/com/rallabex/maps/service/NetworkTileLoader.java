package com.rallabex.maps.service;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.coderminus.maps.R;
import com.rallabex.maps.app.view.Tile;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads one tile image per call; a non-200 response is replaced by the bundled error tile.
 */
public class NetworkTileLoader {
    private static final String TAG = "tag_network_tile_loader";
    private static final int IO_BUFFER_SIZE = 8 * 1024;

    private final Context mContext;
    private final TileServer mActiveTileServer;
    private final byte[] mBuffer = new byte[IO_BUFFER_SIZE];

    public NetworkTileLoader(Context context, TileServer tileServer) {
        mContext = context;
        mActiveTileServer = tileServer;
    }

    /**
     * Returns null when no server or base URL is configured, or when the tile could not be read
     * whole.
     */
    @Nullable
    byte[] loadBitmap(@NonNull Tile mapTile) {
        String base;
        if (mActiveTileServer == null || (base = mActiveTileServer.getNextBase()) == null) {
            return null;
        }
        // The base is taken once per load, so the rotation moves one step and the checked base is
        // the one used.
        String tileUrl = base + mActiveTileServer.generateUrl(mapTile);
        return loadFromUrl(tileUrl);
    }

    private byte[] loadFromUrl(String url) {
        InputStream in = null;
        OutputStream out = null;
        ByteArrayOutputStream dataStream = null;
        HttpURLConnection urlConnection = null;

        try {
            urlConnection = (HttpURLConnection) new URL(url).openConnection();
            urlConnection.setConnectTimeout(5000);
            urlConnection.setReadTimeout(5000);
            urlConnection.setRequestMethod("GET");
            String userAgent = mActiveTileServer.getUserAgent();
            // The value "undefined" means no User-Agent header is sent, leaving the connection's
            // default in place.
            if (!userAgent.equalsIgnoreCase("undefined")) {
                urlConnection.setRequestProperty("User-Agent", userAgent);
            }
            urlConnection.connect();

            int code = urlConnection.getResponseCode();
            // Only 302 is followed, by recursion with no limit on the number of hops. The finally
            // block still disconnects this connection.
            if (code == HttpURLConnection.HTTP_MOVED_TEMP) {
                String location = urlConnection.getHeaderField("Location");
                return loadFromUrl(location);

            }

            InputStream imageStream;
            // Any other status, including 301 and 404, yields the error tile bytes rather than
            // null.
            if (code != HttpURLConnection.HTTP_OK) {
                Log.e(TAG, "HTTP error code: " + code + " for URL:" + url);
                imageStream = mContext.getResources().openRawResource(R.raw.error_tile);
            } else {
                imageStream = urlConnection.getInputStream();
            }

            in = new BufferedInputStream(imageStream, IO_BUFFER_SIZE);
            dataStream = new ByteArrayOutputStream();
            out = new BufferedOutputStream(dataStream, IO_BUFFER_SIZE);
            copy(in, out);

        } catch (final IOException e) {
            Log.e(TAG, e.getMessage());
            // The bytes copied before the failure are no whole tile.
            dataStream = null;
        } finally {
            try {
                if (out != null) {
                    out.flush();
                    out.close();
                }
                if (in != null) {
                    in.close();
                }
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            } catch (final IOException e) {
                e.printStackTrace();
            }
        }

        // dataStream is null after any failure, e.g. a bad URL, a refused connection or a body that
        // broke off.
        return dataStream != null ? dataStream.toByteArray() : null;
    }

    /**
     * Copy the content of the input stream into the output stream, using a
     * temporary byte array buffer whose size is defined by
     * {@link #IO_BUFFER_SIZE}.
     *
     * @param in  The input stream to copy from.
     * @param out The output stream to copy to.
     * @throws IOException If any error occurs during the copy.
     */
    private void copy(@NonNull InputStream in, @NonNull OutputStream out)
            throws IOException {
        int read;
        while ((read = in.read(mBuffer)) != -1) {
            out.write(mBuffer, 0, read);
        }
    }
}
