/*
 * Static helpers that drive track recording and import through a ContentResolver rather than the
 * database. Live recording runs startTrack, then updateCurrentTrack for each fix, then stopTrack.
 * The tracks state row carries is_recording, track_id and the running distance between these
 * calls. Import reads a GPX stream through GpxParser, creates a new track row, inserts each point
 * and stores the summed distance. New track ids are parsed from the last path segment of the URI
 * that the insert returns.
 */
package com.rallabex.maps.provider.db.tracks;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.location.Location;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.rallabex.maps.app.utils.GpxParser;
import com.rallabex.maps.provider.contracts.TracksContract;
import com.rallabex.maps.provider.cursors.TracksCursor;
import com.rallabex.maps.provider.cursors.TracksStateCursor;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class TracksProviderHelper {

    private static final String TAG = "tracks_provider_helper";

    @Nullable
    public static TracksStateCursor getCurrentState(@NonNull ContentResolver contentResolver) {
        return new TracksStateCursor(contentResolver.query(TracksContract.getTracksStateUri(), null, null, null, null));
    }

    @Nullable
    public static TracksCursor getTrackListCursor(@NonNull ContentResolver resolver) {
        return new TracksCursor(resolver.query(TracksContract.getTrackListUri(), null, null, null, null));
    }

    /**
     * Records one fix by appending the point and then writing the same distance to both the track
     * row and the state row. Each write replaces the old value, so the caller must pass the
     * track's whole distance so far, not the step since the last fix.
     */
    public static void updateCurrentTrack(@NonNull ContentResolver contentResolver, long trackId,
                                          @NonNull Location location, float distance) {
        addPointToTrack(contentResolver, trackId, location);
        updateTrackDistance(contentResolver, trackId, distance);
        updateCurrentTrackDistance(contentResolver, distance);
    }

    private static void updateCurrentTrackDistance(ContentResolver contentResolver, float distance) {
        ContentValues content = new ContentValues();
        content.put("track_distance", distance);
        updateCurrentState(contentResolver, content);
    }

    /**
     * Each point row carries its track id in the values as well as in the per-track points URI.
     */
    private static void addPointToTrack(ContentResolver contentResolver, long trackId, Location location) {
        ContentValues content = new ContentValues();
        content.put("track_id", trackId);
        content.put("lon", location.getLongitude());
        content.put("lat", location.getLatitude());
        content.put("alt", location.getAltitude());
        content.put("time", location.getTime());
        contentResolver.insert(TracksContract.getPointsUri(trackId), content);
    }

    private static void updateTrackDistance(@NonNull ContentResolver contentResolver, long trackId, float total_distance) {
        ContentValues updateValues = new ContentValues();
        updateValues.put("distance", total_distance);
        // Addresses the track as the track list URI plus the id, the same URI that
        // TrackRecord.getUpdateUri builds.
        contentResolver.update(Uri.withAppendedPath(TracksContract.getTrackListUri(), Long.toString(trackId)), updateValues, null, null);
    }

    /**
     * The title is the current device time formatted as yyyy-MM-dd HH:mm, not a value derived from
     * time. The time argument is stored only as the state's start time.
     */
    public static long startTrack(@NonNull ContentResolver contentResolver, long time) {
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
        long trackId = startTrack(contentResolver, sdf.format(cal.getTime()));
        ContentValues updateValues = new ContentValues();
        updateValues.put("is_recording", 1);
        updateValues.put("track_id", trackId);
        updateValues.put("track_start_time", time);
        // Unlike updateCurrentState, this write limits the state update to the row with _id 0.
        contentResolver.update(TracksContract.getTracksStateUri(), updateValues, "_id=0", null);
        return trackId;
    }

    public static void stopTrack(@NonNull ContentResolver contentResolver) {
        Log.d(TAG, "Stopping track...");

        final ContentValues updateValues = new ContentValues();
        updateValues.put("is_recording", 0);
        // -1 marks that no track is being recorded.
        updateValues.put("track_id", -1);
        updateCurrentState(contentResolver, updateValues);
    }

    private static void updateCurrentState(@NonNull ContentResolver contentResolver, ContentValues updateValues) {
        contentResolver.update(TracksContract.getTracksStateUri(), updateValues, null, null);
    }

    private static String makeDateString(Date time) {
        // Date only, taken from the device clock with no time of day, formatted in the default
        // locale.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        return sdf.format(time);
    }

    public static TracksCursor getTrackCursor(ContentResolver contentResolver, long trackId) {
        return new TracksCursor(contentResolver.query(
                TracksContract.getTrackUri(Long.toString(trackId)), null, null, null, null));
    }

    /**
     * Stores an already parsed track as a new selected track. The stored distance is the sum of
     * straight-line gaps between consecutive points; for example, points A, B, C give AB plus BC.
     * With no points the stored distance is 0.
     */
    public static void addTrack(ContentResolver contentResolver, TrackRecord trackRecord) {
        final long trackId = startTrack(contentResolver, trackRecord.name);

        float distance = 0;
        // Starts at latitude and longitude 0, so the first point adds no distance. Any point that
        // follows one lying at exactly 0 latitude or 0 longitude also adds none.
        Location lastLocation = new Location("");
        for (TrackPoint point : trackRecord.points) {
            Location newLocation = point.toLocation();
            if (lastLocation.getLatitude() != 0 && lastLocation.getLongitude() != 0)
                distance += lastLocation.distanceTo(newLocation);
            addPointToTrack(contentResolver, trackId, newLocation);
            lastLocation = newLocation;
        }
        updateTrackDistance(contentResolver, trackId, distance);
    }

    /**
     * Inserts the track row with the given title, today's date and is_selected 1, then parses the
     * id from the returned URI. A null URI or a non-numeric last segment throws.
     */
    private static long startTrack(ContentResolver contentResolver, String name) {
        Log.d(TAG, "Starting new track...");

        ContentValues contentValues = new ContentValues();
        contentValues.put("title", name);
        contentValues.put("date", makeDateString(Calendar.getInstance().getTime()));
        contentValues.put("is_selected", 1);
        final Uri newTrackUri = contentResolver.insert(TracksContract.getTrackListUri(), contentValues);
        final long trackId = Long.parseLong(newTrackUri.getLastPathSegment());
        Log.d(TAG, "Track id=" + trackId);

        return trackId;
    }

    public static void importTrack(ContentResolver contentResolver, Uri uri) {
        // Any failure while opening, parsing or storing is logged and dropped, so a track whose
        // storing failed midway may remain; the stream is closed either way.
        try (InputStream is = contentResolver.openInputStream(uri)) {
            // openInputStream can return null, in which case nothing is imported and nothing is
            // logged.
            if (is != null) {
                final GpxParser gpxParser = new GpxParser();
                final TrackRecord trackRecord = gpxParser.parse(is);
                addTrack(contentResolver, trackRecord);
            }
        } catch (Exception e) {
            Log.e(TAG, "Track import failed", e);
        }
    }
}
