/*
 * Checks that a restarted track recorder continues the recording already stored in the tracks
 * provider instead of starting a new one. The test seeds a track with one point and a distance,
 * starts the service, feeds it a second GPS location, and then reads back the stored state, the
 * point count and the recording notification.
 */
package com.rallabex.maps.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.TextView;

import com.coderminus.maps.R;
import com.rallabex.maps.app.utils.Formats;
import com.rallabex.maps.provider.contracts.TracksContract;
import com.rallabex.maps.provider.cursors.TracksStateCursor;
import com.rallabex.maps.provider.db.tracks.TracksProviderHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class TrackRecorderServiceTest {

    /** A recorder restarted by the system resumes the stored recording: same track, distance and start time. */
    @Test
    public void restartedRecorderResumesTrack() {
        Application app = RuntimeEnvironment.getApplication();
        ContentResolver resolver = app.getContentResolver();
        // The permission is granted before the service is created, so the simulated location below
        // can reach it.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The track starts 125000 ms earlier, which is 2 min 5 s, and that is why the duration
        // text checked at the end begins with "02:".
        long trackId = TracksProviderHelper.startTrack(resolver, System.currentTimeMillis() - 125000);
        Location first = new Location(LocationManager.GPS_PROVIDER);
        first.setLatitude(48.1);
        first.setLongitude(11.5);
        TracksProviderHelper.updateCurrentTrack(resolver, trackId, first, 1000);

        // Starts the service with flags 0 and start id 1, without stopping the recording first.
        Robolectric.buildService(TrackRecorderService.class).create().startCommand(0, 1);
        // Copying `first` keeps its provider, and only the latitude and time change, from 48.1 to
        // 48.2.
        Location next = new Location(first);
        next.setLatitude(48.2);
        next.setTime(System.currentTimeMillis());
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(next);
        // Idling the main looper runs the location callback before the provider is read.
        ShadowLooper.idleMainLooper();

        TracksStateCursor state = TracksProviderHelper.getCurrentState(resolver);
        state.moveToFirst();
        assertEquals(trackId, state.getTrackId());
        assertEquals(1000, state.getTrackDistance(), 0);
        // Two points are expected: the seeded one plus the simulated one.
        assertEquals(2, resolver.query(TracksContract.getPointsUri(trackId), null, null, null, null).getCount());
        // The notification's remote views are inflated so the text in its distance and duration
        // fields can be read.
        View content = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0)
                .contentView.apply(app, null);
        assertEquals(Formats.formatDistance(1000, true),
                ((TextView) content.findViewById(R.id.track_recording_distance)).getText().toString());
        assertTrue(((TextView) content.findViewById(R.id.track_recording_duration)).getText().toString()
                .startsWith("02:"));
    }
}
