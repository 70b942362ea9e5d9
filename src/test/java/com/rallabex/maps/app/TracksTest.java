/*
 * Exercises track recording, live drawing, the Manage tracks dialog and GPX import end to end
 * under Robolectric with native graphics, so the map window can be rendered and its pixels
 * counted. Each test gets a fresh MapsHost from setUp, launches MainActivity through it, and
 * closes it in tearDown. Recording tests start TrackRecorderService from the intent the menu
 * sends, feed GPS fixes through the shadow LocationManager, and read state back through the tracks
 * content provider. Drawing is checked by trackPixels, which counts pixels in the track colour
 * range.
 */
package com.rallabex.maps.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.coderminus.maps.R;
import com.rallabex.maps.MapsHost;
import com.rallabex.maps.app.utils.Formats;
import com.rallabex.maps.app.view.TrackLayer;
import com.rallabex.maps.provider.contracts.TracksContract;
import com.rallabex.maps.provider.cursors.TracksStateCursor;
import com.rallabex.maps.provider.db.tracks.TracksProviderHelper;
import com.rallabex.maps.service.TrackRecorderService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileWriter;
import java.time.Duration;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TracksTest {

    private MapsHost mHost;

    @Before
    public void setUp() throws Exception {
        mHost = new MapsHost();
    }

    @After
    public void tearDown() {
        mHost.close();
    }

    /** Job 8: Record track stores the fixes, shows the distance, draws the track; Stop recording ends it. */
    @Test
    public void recordAndStopTrack() throws Exception {
        MainActivity activity = mHost.launch();
        // Chooses Record track and starts the service with the intent the menu sent; the returned
        // controller is kept so the service can be destroyed by hand later.
        ServiceController<TrackRecorderService> recorder = record(activity);
        // Two fixes give the recorded track two points, which the points count below checks; each
        // call first advances the clock ten seconds.
        simulateFix(40, 10);
        simulateFix(50, 30);
        // Drawing is asynchronous, so the test waits for at least one pixel of the track colour
        // before reading the state.
        mHost.until(() -> trackPixels(activity) > 0);
        TracksStateCursor state = currentState();
        assertTrue(state.getIsRecording());
        assertEquals(2, count(TracksContract.getPointsUri(state.getTrackId())));
        NotificationManager notifications = mHost.app.getSystemService(NotificationManager.class);
        // Inflates the recording notification's custom content view against the app context to
        // read the distance text it shows; get(0) takes it to be the only notification.
        TextView distance = shadowOf(notifications).getAllNotifications().get(0).contentView.apply(mHost.app, null)
                .findViewById(R.id.track_recording_distance);
        // The notification must show the same text that Formats.formatDistance gives for the
        // stored track distance, with its second argument true.
        assertEquals(Formats.formatDistance(state.getTrackDistance(), true), distance.getText().toString());

        // Robolectric's ActivityManager lists no running services unless told, so the recorder is
        // registered as running before Stop recording is chosen.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(mHost.app, TrackRecorderService.class);
        shadowOf(mHost.app.getSystemService(ActivityManager.class)).setServices(Collections.singletonList(running));
        mHost.menu(R.string.menu_stop_track_recording);
        // Stop recording must call stopService for exactly this component; Robolectric only
        // records that request.
        assertEquals(running.service, shadowOf(mHost.app).getNextStoppedService().getComponent());
        // The recorder is destroyed here because the stop request alone does not run its teardown
        // under Robolectric; afterwards the current state must report track id -1 and no
        // notification may remain.
        recorder.destroy();
        assertEquals(-1, currentState().getTrackId());
        assertEquals(0, shadowOf(notifications).size());
    }

    /** Job 8 (AppController runs its tracks-state task): the recording track is drawn live though not ticked. */
    @Test
    public void recordingTrackIsDrawnLive() throws Exception {
        MainActivity activity = mHost.launch();
        // The controller is not kept, since this test never stops the recorder.
        record(activity);
        // Clears IS_SELECTED on the new recording track before any fix arrives, so any drawing
        // must come from the live path.
        untickRecordingTrack();
        simulateFix(40, 10);
        simulateFix(50, 30);
        mHost.until(() -> trackPixels(activity) > 0);
    }

    /** Job 8: the app started while a recording runs draws the recording track live. */
    @Test
    public void appStartedWhileRecordingDrawsTrackLive() throws Exception {
        // The recorder is started from a built service before MainActivity exists, so the activity
        // has to pick up a recording that is already running when it launches.
        Robolectric.buildService(TrackRecorderService.class).create().startCommand(0, 1);
        // Looks up the service's current track, so it must follow the service start.
        untickRecordingTrack();
        MainActivity activity = mHost.launch();
        simulateFix(40, 10);
        simulateFix(50, 30);
        mHost.until(() -> trackPixels(activity) > 0);
    }

    /**
     * Job 9: a ticked track is drawn; unticking it in the Manage tracks dialog takes it off the map; the closed
     * screen's track layer stops observing.
     */
    @Test
    public void manageTracksDialogTicksDrawnTracks() throws Exception {
        // The imported two-point track from (-20, -30) to (20, 30) is in the provider before
        // launch, and the map is expected to draw it without any tick from the test.
        TracksProviderHelper.importTrack(mHost.app.getContentResolver(), Uri.fromFile(gpxFile(-20, -30, 20, 30)));
        MainActivity activity = mHost.launch();
        mHost.until(() -> trackPixels(activity) > 0);
        mHost.menu(R.string.menu_manage_tracks);
        Dialog dialog = ShadowDialog.getLatestDialog();
        RecyclerView list = dialog.findViewById(R.id.dialog_list);
        // The dialog's list fills asynchronously; one row stands for the one imported track.
        mHost.until(() -> list.getChildCount() == 1);
        // Clicking the row toggles its tick off; button1, the positive button, applies the change
        // and must close the dialog.
        list.getChildAt(0).performClick();
        dialog.findViewById(android.R.id.button1).performClick();
        assertFalse(dialog.isShowing());
        mHost.until(() -> trackPixels(activity) == 0);

        // The discarded map screen's track layer no longer watches the track list.
        mHost.activity.pause().stop().destroy();
        mHost.activity = null;
        // Matching by class-name prefix also catches TrackLayer's nested and anonymous classes,
        // whose names begin with TrackLayer's name followed by $.
        assertFalse(shadowOf(mHost.app.getContentResolver()).getContentObservers(TracksContract.getTrackListUri())
                .stream().anyMatch(observer -> observer.getClass().getName().startsWith(TrackLayer.class.getName())));
    }

    /** Job 13: opening a .gpx file with the app imports its track, points and distance. */
    @Test
    public void viewGpxFileImportsTrack() throws Exception {
        // An ACTION_VIEW intent carrying the file Uri is how the activity receives the .gpx file;
        // setup() runs it through create, start and resume before the provider is queried.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.fromFile(gpxFile(48.1, 11.5, 48.2, 11.6)));
        mHost.activity = Robolectric.buildActivity(MainActivity.class, view).setup();
        try (Cursor tracks = mHost.app.getContentResolver().query(TracksContract.getTrackListUri(), null, null,
                null, null)) {
            assertTrue(tracks.moveToFirst());
            assertEquals("Trip", tracks.getString(tracks.getColumnIndexOrThrow(TracksContract.TracksColumns.TITLE)));
            // Column 0 is read as the track id to build the points Uri.
            assertEquals(2, count(TracksContract.getPointsUri(tracks.getLong(0))));
            float[] distance = new float[1];
            // The expected distance between the two points comes from Location.distanceBetween,
            // and the stored distance may differ from it by at most one metre.
            Location.distanceBetween(48.1, 11.5, 48.2, 11.6, distance);
            assertEquals(distance[0],
                    tracks.getFloat(tracks.getColumnIndexOrThrow(TracksContract.TracksColumns.DISTANCE)), 1);
        }
    }

    /**
     * Clears earlier started services so that getNextStartedService returns exactly the intent
     * Record track sends; startCommand(0, 1) delivers it with no flags and start id 1.
     */
    private ServiceController<TrackRecorderService> record(MainActivity activity) {
        shadowOf(mHost.app).clearStartedServices();
        mHost.menu(R.string.menu_record_track);
        return Robolectric.buildService(TrackRecorderService.class, shadowOf(mHost.app).getNextStartedService())
                .create().startCommand(0, 1);
    }

    /**
     * Reads the single current-state row; moveToFirst must come before any getter, and getTrackId
     * gives -1 once recording has stopped.
     */
    private TracksStateCursor currentState() {
        TracksStateCursor state = TracksProviderHelper.getCurrentState(mHost.app.getContentResolver());
        state.moveToFirst();
        return state;
    }

    /**
     * Sets IS_SELECTED to 0 on the current track through its track Uri, so a recording must
     * already have started for the id to name a track.
     */
    private void untickRecordingTrack() {
        ContentValues values = new ContentValues();
        values.put(TracksContract.TracksColumns.IS_SELECTED, 0);
        mHost.app.getContentResolver().update(
                TracksContract.getTrackUri(Long.toString(currentState().getTrackId())), values, null, null);
    }

    /**
     * Advances the paused main looper ten seconds before each fix, so queued delayed work runs and
     * successive fixes are ten looper seconds apart; then posts a GPS fix with 5 m accuracy and
     * idles so listeners handle it.
     */
    private void simulateFix(double lat, double lon) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        shadowOf(mHost.app.getSystemService(LocationManager.class)).simulateLocation(location);
        mHost.idle();
    }

    /**
     * Queries the Uri with no projection or selection and returns its row count, closing the
     * cursor.
     */
    private int count(Uri uri) {
        try (Cursor cursor = mHost.app.getContentResolver().query(uri, null, null, null, null)) {
            return cursor.getCount();
        }
    }

    /**
     * Writes a minimal GPX 1.1 document to a new temp file: one track named Trip with one segment
     * of two points; the coordinates are joined in by string concatenation, so 48.1 is written as
     * lat="48.1".
     */
    private static File gpxFile(double lat1, double lon1, double lat2, double lon2) throws Exception {
        File file = File.createTempFile("track", ".gpx");
        try (FileWriter writer = new FileWriter(file)) {
            writer.write("<?xml version=\"1.0\"?><gpx xmlns=\"http://www.topografix.com/GPX/1/1\"><trk><name>Trip"
                    + "</name><trkseg><trkpt lat=\"" + lat1 + "\" lon=\"" + lon1 + "\"/><trkpt lat=\"" + lat2
                    + "\" lon=\"" + lon2 + "\"/></trkseg></trk></gpx>");
        }
        return file;
    }

    /** Pixels of TrackLayer's track colour over the map in the drawn window. */
    private static int trackPixels(MainActivity activity) {
        Bitmap window = MapsHost.drawWindow(activity);
        // One ARGB int per pixel, filled row by row with the bitmap width as stride.
        int[] pixels = new int[window.getWidth() * window.getHeight()];
        window.getPixels(pixels, 0, window.getWidth(), 0, 0, window.getWidth(), window.getHeight());
        int count = 0;
        for (int pixel : pixels) {
            // Counts pixels with red below 30, green within 10 of 180 and blue above 228; for
            // example red 0, green 185, blue 240 counts, while green 170 fails because the
            // difference of 10 is not below 10.
            if (Color.red(pixel) < 30 && Math.abs(Color.green(pixel) - 180) < 10 && Color.blue(pixel) > 228) {
                count++;
            }
        }
        return count;
    }
}
