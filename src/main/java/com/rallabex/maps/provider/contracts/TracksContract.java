/*
 * Describes recorded tracks, their points and the current recording state, with URIs under the
 * provider base. The track list is base/tracks, one track is base/tracks/<id>, its points are
 * base/tracks/<id>/points and the state is base/tracks/state. Point rows refer to their track
 * through track_id, and the state row names the current track the same way.
 */
package com.rallabex.maps.provider.contracts;

import android.net.Uri;
import android.provider.BaseColumns;

public class TracksContract {

    /**
     * Carries its own leading slash, so it is appended with no extra separator.
     */
    private static final String POINTS = "/points";

    public static final String TRACKS_MATCH_PATH = "tracks";
    public static final String POINTS_MATCH_PATH = TRACKS_MATCH_PATH + "/#" + POINTS;
    public static final String STATE_MATCH_PATH = TRACKS_MATCH_PATH + "/state";

    /**
     * Same URI as MapSourceContract.BASE_URI, rebuilt by parsing its string form.
     */
    private static final Uri BASE_URI = Uri.parse(
            MapSourceContract.BASE_URI.toString());

    /**
     * Filters point rows by the track they belong to.
     */
    public static final String WHERE_TRACK_ID = PointsColumns.TRACK_ID + "=?";
    public static final String WHERE_ID = TracksColumns._ID + "=?";

    /**
     * Selects the recording state row with _id 0.
     */
    public static final String TRACKS_STATE_WHERE = CurrentStateColumns._ID + "=0";


    public static Uri getTrackListUri() {
        return Uri.withAppendedPath(BASE_URI, TRACKS_MATCH_PATH);
    }

    public static Uri getPointsUri(long trackId) {
        // getPointsUri(12) yields base/tracks/12/points, which fits POINTS_MATCH_PATH.
        return Uri.withAppendedPath(BASE_URI,
                TRACKS_MATCH_PATH + "/" + Long.toString(trackId) + POINTS);
    }

    public static Uri getTracksStateUri() {
        return Uri.withAppendedPath(BASE_URI, STATE_MATCH_PATH);
    }

    /**
     * The id is appended exactly as given, so it is not checked to be numeric.
     */
    public static Uri getTrackUri(String id) {
        return Uri.withAppendedPath(getTrackListUri(), id);
    }


    /**
     * Columns of a track row; TracksCursor reads IS_SELECTED as an int, where nonzero means
     * selected.
     */
    public static final class TracksColumns implements BaseColumns {

        public static final String TITLE = "title";
        public static final String DATE = "date";
        public static final String DESCRIPTION = "description";
        public static final String DISTANCE = "distance";
        public static final String IS_SELECTED = "is_selected";
    }

    public static final class PointsColumns implements BaseColumns {

        public static final String LAT = "lat";
        public static final String LON = "lon";
        public static final String ALT = "alt";
        public static final String TIME = "time";

        public static final String TRACK_ID = "track_id";

    }

    /**
     * Columns of the recording state row: the current track, whether recording is on, the distance
     * so far and the start time.
     */
    public static final class CurrentStateColumns implements BaseColumns {

        public static final String TRACK_ID = "track_id";
        public static final String IS_RECORDING = "is_recording";
        public static final String TRACK_DISTANCE = "track_distance";
        public static final String TRACK_START_TIME = "track_start_time";
    }

}
