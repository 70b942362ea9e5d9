/*
 * Records a GPS track as a started service: on start it either resumes the recording that the
 * tracks provider reports as in progress or creates a new track, then registers for location
 * updates and posts an ongoing notification. Each accepted fix adds the straight-line distance
 * from the previous fix to a running total, writes the fix and total to the current track, and
 * refreshes the notification's distance and elapsed time. Bound clients register a reply Messenger
 * and are sent MSG_SET_VALUE when any client sends that code. Destroying the service stops the
 * track and removes the notification.
 */
package com.rallabex.maps.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.text.format.DateUtils;
import android.widget.RemoteViews;

import com.coderminus.maps.R;
import com.rallabex.maps.app.MainActivity;
import com.rallabex.maps.app.utils.Formats;
import com.rallabex.maps.app.utils.LocationUtils;
import com.rallabex.maps.app.utils.LogUtils;
import com.rallabex.maps.app.utils.MapsLocationListener;
import com.rallabex.maps.app.utils.ProviderHelper;
import com.rallabex.maps.provider.cursors.TracksStateCursor;
import com.rallabex.maps.provider.db.tracks.TracksProviderHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class TrackRecorderService extends Service implements MapsLocationListener.LocationHandler {
    /**
     * Message codes for the handler below; register and unregister messages must carry replyTo,
     * since that Messenger is what gets stored or removed.
     */
    static final int MSG_REGISTER_CLIENT = 1;
    static final int MSG_UNREGISTER_CLIENT = 2;
    static final int MSG_SET_VALUE = 3;
    /**
     * A string resource id doubles as the notification id, so posting, updating and cancelling all
     * use the same integer.
     */
    private static final int NOTIFICATION_ID = R.string.layers_title_gps_track;
    private static final String TAG = "track_recorder_service";
    @NonNull
    private List<Messenger> mClients = new ArrayList<>();
    final Messenger messenger = new Messenger(new Handler() {
        @Override
        public void handleMessage(@NonNull Message msg) {
            switch (msg.what) {
                case MSG_REGISTER_CLIENT:
                    mClients.add(msg.replyTo);
                    break;
                case MSG_UNREGISTER_CLIENT:
                    mClients.remove(msg.replyTo);
                    break;
                case MSG_SET_VALUE:
                    updateClients();
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    });
    /**
     * Previous accepted fix; null until the first fix of this service instance, so a resumed track
     * adds no distance for its first new point.
     */
    private Location mLastLocation;
    private Date mCurrentTrackStartTime;
    private float mCurrentTrackDistance;
    private MapsLocationListener mLocationListener;
    private NotificationManager mNotificationManager;
    /**
     * Id of the track row that fixes are written to, set in onStartCommand from the stored state
     * or from startTrack.
     */
    private long mCurrentTrackId;
    private RemoteViews mContentView;
    private NotificationCompat.Builder mNotificationBuilder;

    private void updateClients() {
        // Walks backwards so that removing a client at index does not shift an unvisited entry
        // into a slot already checked.
        for (int index = mClients.size() - 1; index >= 0; index--) {
            try {
                mClients.get(index).send(Message.obtain(null, MSG_SET_VALUE, 0, 0));
            } catch (RemoteException e) {
                mClients.remove(index);
            }
        }
    }

    @Override
    public void onAcceptedLocation(Location location) {
        float fragmentDistance = 0;
        // Distance is added only when a previous fix exists and its latitude and longitude are
        // both nonzero; e.g. with a total of 100 m and a new fix 25 m from the last, the total
        // becomes 125 m, while the first fix adds 0.
        if (mLastLocation != null && (mLastLocation.getLatitude() != 0 && mLastLocation.getLongitude() != 0)) {
            fragmentDistance = mLastLocation.distanceTo(location);
        }
        mCurrentTrackDistance += fragmentDistance;

        LogUtils.i(getBaseContext(), TAG, "updateTrack: " + location.toString());
        // Persists the fix with the cumulative distance, which onStartCommand reads back if the
        // service is restarted mid-track.
        TracksProviderHelper.updateCurrentTrack(getContentResolver(), mCurrentTrackId, location, mCurrentTrackDistance);

        // Stored after the distance step so the next fix is measured from this one.
        mLastLocation = location;
        LocationUtils.makeLocationUpdateAdjustments(location, mLocationListener);


        updateNotification();
    }

    /**
     * Relies on showNotification having set mContentView and mNotificationBuilder; rebuilding from
     * the same builder keeps the icon, ongoing flag and tap intent.
     */
    private void updateNotification() {
        Date now = new Date();
        boolean isMetric = ProviderHelper.getIsMetricUnitsPreference(getContentResolver());
        String distanceText = Formats.formatDistance(mCurrentTrackDistance, isMetric);

        mContentView.setTextViewText(R.id.track_recording_distance, distanceText);
        // Elapsed time is whole seconds since the track start; e.g. 3,725,000 ms gives 3725 s,
        // shown as 1:02:05.
        mContentView.setTextViewText(R.id.track_recording_duration, DateUtils.formatElapsedTime((now.getTime() - mCurrentTrackStartTime.getTime()) / 1000));
        mNotificationManager.notify(NOTIFICATION_ID, mNotificationBuilder.build());
    }

    @Override
    public void onCreate() {

        mLocationListener = new MapsLocationListener(this, (LocationManager) getSystemService(LOCATION_SERVICE));
        mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Gives the start time a value before onStartCommand replaces it with the stored or new
        // start time.
        mCurrentTrackStartTime = new Date();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        TracksStateCursor stateCursor = TracksProviderHelper.getCurrentState(getContentResolver());

        // An empty state cursor or a stored state that is not recording both begin a new track.
        if (stateCursor.moveToFirst()) {
            boolean isRecording = stateCursor.getIsRecording();
            if (isRecording) {
                mCurrentTrackDistance = stateCursor.getTrackDistance();
                mCurrentTrackId = stateCursor.getTrackId();
                mCurrentTrackStartTime = new Date(stateCursor.getTrackStartTime());
            } else {
                initNewTrack();
            }
        } else {
            initNewTrack();
        }
        stateCursor.close();

        resetLocationListener();
        showNotification();

        // START_STICKY asks the system to restart the service after it is killed; the restart
        // reads the stored state again and so continues the same track.
        return Service.START_STICKY;
    }

    private void initNewTrack() {
        LogUtils.i(getBaseContext(), TAG, "startTrack");

        mCurrentTrackStartTime = new Date();
        // startTrack returns the id of the new track, which later updates and the stored state
        // refer to.
        mCurrentTrackId = TracksProviderHelper.startTrack(getContentResolver(), mCurrentTrackStartTime.getTime());
    }

    @Override
    public void onDestroy() {
        // Updates are stopped first so no fix is written after the track is stopped.
        mLocationListener.unregister();

        LogUtils.i(getBaseContext(), TAG, "stopTrack");
        TracksProviderHelper.stopTrack(getContentResolver());

        mNotificationManager.cancel(NOTIFICATION_ID);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Clients talk to the service only through this Messenger's binder.
        return messenger.getBinder();
    }

    private void resetLocationListener() {
        // Clears any earlier registration before registering again, since onStartCommand runs on
        // every start request.
        mLocationListener.unregister();
        registerLocationListeners();
    }

    private void registerLocationListeners() {
        long updateTime = 1L;
        float updateDistance = 1.0F;
        mLocationListener.registerForUpdates(updateTime, updateDistance);
    }

    private void showNotification() {
        // Custom layout whose distance and duration fields updateNotification fills in later.
        mContentView = new RemoteViews(getPackageName(), R.layout.view_track_recording_notification);

        Bitmap largeIconBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_stat_recording);
        // Ongoing and not auto-cancelled, so the notification stays until onDestroy cancels it.
        mNotificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_stat_recording)
                .setLargeIcon(largeIconBitmap)
                .setTicker(getString(R.string.notification_recording_track))
                .setContentTitle(getText(R.string.app_name))
                .setAutoCancel(false)
                .setOngoing(true)
                .setContent(mContentView);

        NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
        inboxStyle.setBigContentTitle("Test big content title");
        inboxStyle.addLine("Line 1");
        inboxStyle.addLine("Line 2");

        // Creates an Intent for the Activity
        Intent resultIntent = new Intent(this, MainActivity.class);
        // Builds MainActivity's parent stack so navigating back from it after a tap follows the
        // declared parents.
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        // Adds the back stack for the Intent
        stackBuilder.addParentStack(MainActivity.class);
        // Adds the Intent to the top of the stack
        stackBuilder.addNextIntent(resultIntent);


        // Request code 0 with FLAG_UPDATE_CURRENT reuses a matching pending intent and replaces
        // its extras.
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

        mNotificationBuilder.setContentIntent(resultPendingIntent);
        mNotificationManager.notify(NOTIFICATION_ID, mNotificationBuilder.build());
    }
}
