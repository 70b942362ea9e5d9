package com.rallabex.maps;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.coderminus.maps.R;

import org.robolectric.RuntimeEnvironment;

import com.rallabex.maps.app.AppConfiguration;
import com.rallabex.maps.app.MainActivity;
import com.rallabex.maps.app.utils.ProviderHelper;
import com.rallabex.maps.provider.contracts.DownloadQueueContract;
import com.rallabex.maps.provider.contracts.MapSourceContract;
import com.rallabex.maps.provider.contracts.TilesCacheContract;
import com.rallabex.maps.service.TileDownloadService;
import com.rallabex.stubs.TileServerStub;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Android's part of a run: the stand-in tile server, a map source imported to point at it, the permissions
 * granted, the download service bound, MainActivity launched with that map selected.
 */
public class MapsHost implements AutoCloseable {

    public static final String MAP_TITLE = "Local tiles";

    public final Application app = RuntimeEnvironment.getApplication();
    public final TileServerStub server;
    public final ServiceController<TileDownloadService> service;
    public final long mapId;
    public ActivityController<MainActivity> activity;

    public MapsHost() throws Exception {
        // Each test has a new application; the app's configuration singleton would keep the last one's.
        ReflectionHelpers.setStaticField(AppConfiguration.class, "mInstance", null);
        server = new TileServerStub();
        String json = "{\"maps\":[{\"title\":\"" + MAP_TITLE + "\",\"cache\":\"/sdcard/coderminus.maps/local/\","
                + "\"function\":\"/{z}/{x}/{y}.png\",\"servers\":[\"" + server.getBaseUrl() + "\"]}]}";
        ProviderHelper.addMapsFromStream(app, new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8)));
        // Stays -1 if no row has the title; with several matching rows, the last one wins.
        long id = -1;
        try (Cursor maps = app.getContentResolver().query(MapSourceContract.MAP_SOURCES_URI, null, null, null,
                null)) {
            while (maps.moveToNext()) {
                if (MAP_TITLE.equals(maps.getString(maps.getColumnIndexOrThrow(MapSourceContract.MapsColumns.TITLE)))) {
                    id = maps.getLong(maps.getColumnIndexOrThrow("_id"));
                }
            }
        }
        mapId = id;
        // Granted before any launch, so no permission request interrupts the activity.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Wi-Fi by default; tests that want downloads held back switch to mobile later.
        setNetwork(ConnectivityManager.TYPE_WIFI);
        service = Robolectric.buildService(TileDownloadService.class).create();
        Intent intent = new Intent(app, TileDownloadService.class);
        // Robolectric binds no services by itself. Any bindService for this component receives the
        // created service's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, TileDownloadService.class), service.get().onBind(intent));
    }

    /**
     * Launches MainActivity and selects the stand-in's map source, as Select map does.
     */
    public MainActivity launch() {
        activity = Robolectric.buildActivity(MainActivity.class).setup();
        // Called directly instead of through the Select map dialog.
        activity.get().getController().onMapSelected(mapId, MAP_TITLE);
        idle();
        return activity.get();
    }

    /**
     * Makes the given network type the connected active network.
     */
    public void setNetwork(int type) {
        // Connected, subtype 0 and available. This is the active network that NetworkUtils reads.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true,
                        NetworkInfo.State.CONNECTED));
    }

    /**
     * Opens the main screen's menu and taps the item with the given text id.
     */
    public void menu(int item) {
        activity.get().findViewById(R.id.main_overflow_button).performClick();
        ListView list = (ListView) shadowOf(app).getLatestPopupWindow().getContentView();
        for (int i = 0; i < list.getCount(); i++) {
            // Menu item ids are the string resource ids of their titles, which is why menu takes
            // an R.string id.
            if (list.getItemIdAtPosition(i) == item) {
                list.performItemClick(null, i, item);
            }
        }
        idle();
    }

    /**
     * Lets 20 ms pass on the main looper, so that frames are drawn too.
     */
    public void idle() {
        // Advances the looper clock by 20 ms and runs everything due by then, frame callbacks
        // included.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    public int cachedTiles() {
        try (Cursor count = app.getContentResolver().query(
                TilesCacheContract.getTileCountUri(Long.toString(mapId)), null, null, null, null)) {
            return count.getCount();
        }
    }

    public int queuedTiles() {
        try (Cursor queue = app.getContentResolver().query(DownloadQueueContract.getQueueUri(), null, null, null,
                null)) {
            return queue.getCount();
        }
    }

    /**
     * Runs the main looper, drawing the launched activity's window, until the condition holds, for about five
     * seconds at most; fails if it does not.
     */
    public void until(BooleanSupplier condition) throws InterruptedException {
        // 250 rounds with a 20 ms sleep each come to about five seconds of wall time.
        for (int round = 0; round < 250 && !condition.getAsBoolean(); round++) {
            idle();
            if (activity != null) {
                drawWindow(activity.get());
            }
            Thread.sleep(20);
        }
        // Checked once more, so a timeout fails here on the condition's final value.
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Runs the main looper until the download queue is empty and the cache has stopped growing; returns the
     * number of tiles in the map's cache.
     */
    public int waitForVisibleTiles(MainActivity activity) throws InterruptedException {
        int cached = -1;
        // Stops after 10 rounds in a row with the same non-zero count and an empty queue, or after
        // 600 rounds of 50 ms, about 30 s.
        for (int stable = 0, round = 0; stable < 10 && round < 600; round++) {
            idle();
            drawWindow(activity);
            Thread.sleep(50);
            int now = cachedTiles();
            stable = now > 0 && now == cached && queuedTiles() == 0 ? stable + 1 : 0;
            cached = now;
        }
        idle();
        // After the round limit this is simply the last count read, stable or not.
        return cached;
    }

    /**
     * Draws the window as the display would; Robolectric has no surface that draws it by itself.
     */
    public static Bitmap drawWindow(Activity activity) {
        View root = activity.getWindow().getDecorView();
        // The decor view must already be laid out, since createBitmap throws on a zero width or
        // height.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        return bitmap;
    }

    @Override
    public void close() {
        if (activity != null) {
            // Lifecycle order. The activity goes before the service and the server it uses.
            activity.pause().stop().destroy();
        }
        service.destroy();
        server.stop();
    }
}
