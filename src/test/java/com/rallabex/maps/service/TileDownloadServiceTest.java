/*
 * Drives the tile download service through a shared host object that is created fresh for each
 * test and closed after it. Tests pump the main looper and sleep between rounds so background
 * downloads can finish, then check notifications, whether the service stopped itself, and how many
 * tiles were queued or cached. The `queue`, `network` and `runUntil` helpers add tiles, switch the
 * reported network, and wait for a condition within a bounded number of rounds. One test serves a
 * truncated HTTP reply from a local socket and expects the loader to return no bitmap.
 */
package com.rallabex.maps.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.coderminus.maps.R;
import com.rallabex.maps.MapsHost;
import com.rallabex.maps.app.utils.PersistentRequestQueue;
import com.rallabex.maps.app.utils.ProviderHelper;
import com.rallabex.maps.app.view.Tile;
import com.rallabex.maps.provider.contracts.ConfigurationContract;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class TileDownloadServiceTest {

    private MapsHost mHost;
    private ShadowNotificationManager mNotifications;

    @Before
    public void setUp() throws Exception {
        mHost = new MapsHost();
        // Keeping the notification manager's shadow lets each test read which notifications are
        // currently posted.
        mNotifications = shadowOf(mHost.app.getSystemService(NotificationManager.class));
    }

    @After
    public void tearDown() {
        mHost.close();
    }

    /** Job 14: with no screen bound the queue is downloaded on Wi-Fi under a notification; then the service stops. */
    @Test
    public void downloadsQueueInBackgroundThenStops() throws Exception {
        queue(0);
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        List<String> shown = new ArrayList<>();
        // The loop ends as soon as the service reports it stopped itself. The 500-round cap turns
        // a hang into a failed assertion below rather than an endless loop.
        for (int round = 0; round < 500 && !shadowOf(mHost.service.get()).isStoppedBySelf(); round++) {
            // When the looper is idle, a short sleep gives background download threads time to
            // post work back to the main thread.
            if (looper.isIdle()) {
                Thread.sleep(10);
            } else {
                looper.runOneTask();
            }
            // Texts are collected every round because the notification is gone once the service
            // stops, as the check on size 0 below confirms.
            for (Notification notification : mNotifications.getAllNotifications()) {
                shown.add(shadowOf(notification).getContentText().toString());
            }
        }
        assertTrue(shadowOf(mHost.service.get()).isStoppedBySelf());
        assertEquals(mHost.app.getString(R.string.notification_downloading_tiles, 2), shown.get(0));
        assertEquals(0, mNotifications.getAllNotifications().size());
        assertEquals(3, mHost.cachedTiles());
    }

    /** Rule of job 14: mobile data downloads only with "download on mobile"; back on Wi-Fi downloads go on. */
    @Test
    public void downloadsOnMobileOnlyWhenAllowed() throws Exception {
        ProviderHelper.setDownloadOnMobilePreference(mHost.app.getContentResolver(), false);
        network(ConnectivityManager.TYPE_MOBILE);
        network(ConnectivityManager.TYPE_WIFI);
        queue(0);
        // Up to 300 rounds of about 20 ms each are allowed for the three queued tiles to reach the
        // cache.
        assertTrue(runUntil(() -> mHost.cachedTiles() == 3, 300));

        network(ConnectivityManager.TYPE_MOBILE);
        // The tiles from row 1 differ from the row 0 tiles already cached, so a total of 6 cached
        // tiles can only come from new downloads.
        queue(1);
        // Over 40 rounds the queue must keep at least 3 entries, meaning nothing was taken from it
        // while on mobile data with the preference off.
        assertFalse(runUntil(() -> mHost.queuedTiles() < 3, 40));
        ProviderHelper.setDownloadOnMobilePreference(mHost.app.getContentResolver(), true);
        assertTrue(runUntil(() -> mHost.cachedTiles() == 6, 300));
    }

    /** Rule of job 14: a bound screen gets no notification; when it leaves with an empty queue the service stops. */
    @Test
    public void stopsWhenScreenLeavesWithEmptyQueue() throws Exception {
        mHost.waitForVisibleTiles(mHost.launch());
        assertEquals(0, mNotifications.getAllNotifications().size());
        assertFalse(shadowOf(mHost.service.get()).isStoppedBySelf());
        mHost.activity.pause().stop().destroy();
        // The host's reference is cleared so that the later idle does not touch the destroyed
        // activity.
        mHost.activity = null;
        mHost.idle();
        assertTrue(shadowOf(mHost.service.get()).isStoppedBySelf());
    }

    /** Rule of job 14: a destroyed service no longer observes the configuration. */
    @Test
    public void destroyedServiceStopsObservingConfiguration() {
        ShadowContentResolver resolver = shadowOf(mHost.app.getContentResolver());
        int observers = resolver.getContentObservers(ConfigurationContract.CONFIGURATION_URI).size();
        // The observer count must match the earlier count, so any observer this service registers
        // on create has to be removed again on destroy.
        Robolectric.buildService(TileDownloadService.class).create().destroy();
        assertEquals(observers, resolver.getContentObservers(ConfigurationContract.CONFIGURATION_URI).size());
    }

    /** Rule of job 14: a tile whose body breaks off is not taken as a tile. */
    @Test
    public void brokenTileBodyIsNotKept() throws Exception {
        // Port 0 picks a free port, and the server listens only on loopback with a backlog of one.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            new Thread(() -> {
                try (Socket client = socket.accept()) {
                    // The request is read but ignored, and the reply is written the same way
                    // whatever was asked.
                    client.getInputStream().read(new byte[4096]);
                    // The reply announces chunked encoding and sends one chunk of 0x10 = 16 bytes.
                    // It never sends the closing zero-length chunk, so the body breaks off when
                    // the socket closes.
                    client.getOutputStream().write(("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n"
                            + "10\r\n0123456789abcdef\r\n").getBytes(StandardCharsets.US_ASCII));
                } catch (Exception ignored) {
                }
            }).start();
            // The loader reads the server's base URL from a cursor with a single `url` column.
            MatrixCursor urls = new MatrixCursor(new String[]{"url"});
            urls.addRow(new Object[]{"http://127.0.0.1:" + socket.getLocalPort()});
            assertNull(new NetworkTileLoader(mHost.app, new TileServer("/{z}/{x}/{y}.png", urls))
                    .loadBitmap(new Tile(3, 1, 0, (int) mHost.mapId)));
        }
    }

    /**
     * Queues three tiles that share the first argument 3 and the given row, and differ only in the
     * second argument (1, 2, 3).
     */
    private void queue(int row) throws Exception {
        int id = (int) mHost.mapId;
        new PersistentRequestQueue(mHost.app.getContentResolver(), null, 3000).add(Arrays.asList(
                new Tile(3, 1, row, id), new Tile(3, 2, row, id), new Tile(3, 3, row, id)));
    }

    private void network(int type) {
        mHost.setNetwork(type);
        // Sending the connectivity broadcast makes receivers learn about the network change, and
        // idling lets them handle it before the test goes on.
        mHost.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        mHost.idle();
    }

    /**
     * The condition is checked before each round and once more at the end, so it can still pass on
     * the final check. For example, 40 rounds means at most 40 idles and about 800 ms of sleep.
     */
    private boolean runUntil(Callable<Boolean> condition, int rounds) throws Exception {
        for (int round = 0; round < rounds && !condition.call(); round++) {
            mHost.idle();
            Thread.sleep(20);
        }
        return condition.call();
    }
}
