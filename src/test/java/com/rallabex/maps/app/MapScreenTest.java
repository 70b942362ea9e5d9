/*
 * Exercises the map screen's gestures, buttons and download features against the test tile server.
 * setUp builds a MapsHost, launches MainActivity on the imported map and keeps its map view. The
 * helpers zoom through the controller's state provider, drag with synthetic touch events, find
 * dialogs by fragment tag and rows by their first text line, and count content-provider rows by
 * URI. Tiles, counts and dialog lists load asynchronously, so most checks go through mHost.until,
 * which runs the main looper and draws the window until the condition holds.
 */
package com.rallabex.maps.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.coderminus.maps.R;
import com.rallabex.maps.MapsHost;
import com.rallabex.maps.app.dialogs.DownloadQueueDialogController;
import com.rallabex.maps.app.utils.ProviderHelper;
import com.rallabex.maps.app.utils.TileRequestGenerator;
import com.rallabex.maps.app.utils.Utils;
import com.rallabex.maps.app.view.LayeredView;
import com.rallabex.maps.app.view.Tile;
import com.rallabex.maps.app.view.TiledMapLayer;
import com.rallabex.maps.provider.contracts.DownloadQueueContract;
import com.rallabex.maps.provider.contracts.MapSourceContract;
import com.rallabex.maps.provider.contracts.TilesCacheContract;
import com.rallabex.utils.Mercator;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MapScreenTest {

    private MapsHost mHost;
    private MainActivity mActivity;
    private LayeredView mMap;

    @Before
    public void setUp() throws Exception {
        mHost = new MapsHost();
        mActivity = mHost.launch();
        mMap = mActivity.findViewById(R.id.main_layered_map_view);
    }

    @After
    public void tearDown() {
        mHost.close();
    }

    /** Job 2: a drag moves the centre, the + button zooms in, and both are kept across a restart. */
    @Test
    public void dragAndZoomInAreKeptAcrossRestart() throws Exception {
        // The centre is read at a known zoom so that the later doubling can be checked against it.
        zoomTo(10);
        int x = mMap.getCenterX();
        int y = mMap.getCenterY();
        // Dragging the content left by 40 and up by 20 pixels moves the centre the opposite way:
        // right by 40 and down by 20.
        drag(-40, -20);
        assertEquals(x + 40, mMap.getCenterX());
        assertEquals(y + 20, mMap.getCenterY());

        mActivity.findViewById(R.id.main_zoom_in_button).performClick();
        // Zooming in is animated, so the level is polled instead of read at once.
        mHost.until(() -> mMap.getZoomLevel() == 11);
        // Each zoom level doubles pixel coordinates. A centre x of 1040 at zoom 10 becomes 2080 at
        // zoom 11.
        assertEquals(2 * (x + 40), mMap.getCenterX());

        // After destroying and launching again, zoom and centre can only come from stored state.
        mHost.activity.pause().stop().destroy();
        mMap = mHost.launch().findViewById(R.id.main_layered_map_view);
        assertEquals(11, mMap.getZoomLevel());
        assertEquals(2 * (x + 40), mMap.getCenterX());
    }

    /** Job 2: at a tile scale other than 1 each tile is drawn at the scaled size that its layout uses. */
    @Test
    public void tilesAreDrawnAtTheScaledTileSize() throws Exception {
        mHost.waitForVisibleTiles(mActivity);
        TiledMapLayer tiles = (TiledMapLayer) mActivity.getController().getMapStateProvider().getLayers().get(0);
        // At scale 2 a tile of size 256 should be drawn 512 pixels wide.
        tiles.setTileScale(2);
        List<Rect> drawn = new ArrayList<>();
        // This canvas only records the destination rectangle of each drawn bitmap, so tile sizes
        // are measured without any pixels.
        Canvas canvas = new Canvas() {
            @Override
            public void drawBitmap(Bitmap bitmap, Rect src, Rect dst, Paint paint) {
                drawn.add(new Rect(dst));
            }
        };
        // Drawing is retried until some tile bitmap is ready to draw at the new scale.
        mHost.until(() -> {
            tiles.draw(canvas, mMap.getZoomLevel(), mMap.getOffsetX(), mMap.getOffsetY());
            return !drawn.isEmpty();
        });
        assertEquals((int) (2 * mActivity.getController().getMapStateProvider().getTileSize()), drawn.get(0).width());
    }

    /** Job 3: My location says "waiting for location" with no fix, then centres the map on the GPS fix. */
    @Test
    public void myLocationCentresMapOnFix() throws Exception {
        zoomTo(12);
        // Reset so that the latest toast can only come from the location button.
        ShadowToast.reset();
        mActivity.findViewById(R.id.main_location_button).performClick();
        // No fix has been simulated yet, so the button can only report that it is waiting.
        assertEquals(mActivity.getString(R.string.waiting_for_location), ShadowToast.getTextOfLatestToast());

        drag(20, 0);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(48.85);
        fix.setLongitude(2.35);
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        // Delivers the fix to the location manager's listeners as coming from the GPS provider.
        shadowOf(mActivity.getSystemService(LocationManager.class)).simulateLocation(fix);
        mHost.menu(R.string.menu_my_location);
        // The view's centre is the negated pixel position, so adding it to the Mercator pixel of
        // the fix at zoom 12 with 256-pixel tiles should give about 0. One pixel of slack is
        // allowed.
        mHost.until(() -> Math.abs(Mercator.lonToX(2.35, 12, 256) + mMap.getCenterX()) <= 1
                && Math.abs(Mercator.latToY(48.85, 12, 256) + mMap.getCenterY()) <= 1);
    }

    /** Job 4: Select map lists the sources (one with an empty name) with their cached-tile counts; tapping one switches the map. */
    @Test
    public void selectMapShowsCountsAndSwitchesMap() throws Exception {
        // Read first so that the dialog's counter for the imported map can be compared with it.
        int cached = mHost.waitForVisibleTiles(mActivity);
        ContentValues unnamed = new ContentValues();
        // A source with an empty title must still let the dialog list every source.
        unnamed.put(MapSourceContract.MapsColumns.TITLE, "");
        unnamed.put(MapSourceContract.MapsColumns.CACHE_PATH, "/sdcard/unnamed/");
        unnamed.put(MapSourceContract.MapsColumns.FUNCTION, "/{z}/{x}/{y}.png");
        mHost.app.getContentResolver().insert(MapSourceContract.MAP_SOURCES_URI, unnamed);
        mHost.menu(R.string.menu_select_map);
        // The dialog is found through the fragment that has this tag, and its list is inside the
        // dialog window.
        RecyclerView list = dialog("tag_select_layers_dialog_controller").findViewById(R.id.dialog_list);
        String count = mActivity.getString(R.string.card_cached_tiles_counter, cached);
        // Counts load after the rows do, so the row's second text line is polled until it shows
        // the cached number.
        mHost.until(() -> count.equals(text(row(list, MapsHost.MAP_TITLE), android.R.id.text2)));

        // Tapping a source other than the imported one switches the map, and the dialog fragment
        // goes away.
        row(list, "Open Topo Map").performClick();
        mHost.idle();
        assertEquals("Open Topo Map", text(mActivity.getWindow().getDecorView(), R.id.main_map_name_text));
        assertNull(mActivity.getSupportFragmentManager().findFragmentByTag("tag_select_layers_dialog_controller"));
    }

    /** Job 5: Save map at zoom 16 queues the area's 25 tiles (one partial batch); the service caches them. */
    @Test
    public void saveMapDownloadsAreaIntoCache() throws Exception {
        zoomTo(16);
        mHost.menu(R.string.menu_save_map);
        // At zoom 16 the panel shows the size that Utils.getMbsForZoom gives for 16.
        assertEquals(mActivity.getString(R.string.download_size_in_mb, Utils.getMbsForZoom(16)),
                text(mActivity.getWindow().getDecorView(), R.id.download_size_mb_text));
        MapStateProvider map = mActivity.getController().getMapStateProvider();
        List<Tile> area = new ArrayList<>();
        // Builds the list of tiles expected for the visible area at zoom 16, using
        // TileRequestGenerator with the map's current offsets, tile size and server id.
        new TileRequestGenerator(16, map.getOffsetX(), map.getOffsetY(), map.getTileSize(), map.getServerId(), 16)
                .generate(tile -> area.add(tile));
        mActivity.findViewById(R.id.main_cache_area_download_button).performClick();
        // Every expected tile must appear exactly once in the cache, under its server id and key.
        mHost.until(() -> area.stream().allMatch(tile -> count(TilesCacheContract.getTileUri(tile.serverId, tile.key)) == 1));
        Dialog progress = ShadowDialog.getLatestDialog();
        // The progress dialog must exist and be dismissed by the time all the tiles are cached.
        assertTrue(progress.findViewById(R.id.calculate_cache_progress) != null && !progress.isShowing());
    }

    /** Job 6: Update map downloads the tiles around the visible area again. */
    @Test
    public void updateMapDownloadsVisibleTilesAgain() throws Exception {
        zoomTo(12);
        mHost.waitForVisibleTiles(mActivity);
        // The served count before the update. The update has to fetch at least 25 tiles again,
        // even though they are already cached.
        int served = mHost.server.getServedCount();
        mHost.menu(R.string.menu_update_map);
        mHost.until(() -> mHost.server.getServedCount() >= served + 25 && mHost.queuedTiles() == 0);
    }

    /**
     * Job 7: the queue counter opens the queue dialog with the count per source; clear one, clear all; the
     * closed dialog leaves no loader watching the map sources; the emptied queue stays hidden after the map
     * screen is paused and resumed.
     */
    @Test
    public void downloadQueueShowsCountsAndClears() throws Exception {
        zoomTo(12);
        mHost.waitForVisibleTiles(mActivity);
        // Disabling mobile downloads, then switching to a mobile network and broadcasting the
        // change, keeps the update's tiles in the queue so the dialog has something to show.
        ProviderHelper.setDownloadOnMobilePreference(mHost.app.getContentResolver(), false);
        mHost.setNetwork(ConnectivityManager.TYPE_MOBILE);
        mHost.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        mHost.menu(R.string.menu_update_map);
        View counter = mActivity.findViewById(R.id.main_queue_size);
        // The counter becomes visible once queued tiles exist.
        mHost.until(() -> counter.getVisibility() == View.VISIBLE);
        // Map-source observers before the dialog opens. Closing the dialog must bring the number
        // back to this.
        int observers = shadowOf(mHost.app.getContentResolver()).getContentObservers(MapSourceContract.MAP_SOURCES_URI).size();
        counter.performClick();
        mHost.idle();
        RecyclerView list = dialog(DownloadQueueDialogController.TAG).findViewById(R.id.dialog_list);
        // The update is expected to queue 25 tiles for the imported map.
        String count = mActivity.getString(R.string.card_queued_tiles_counter, 25);
        mHost.until(() -> count.equals(text(row(list, MapsHost.MAP_TITLE), android.R.id.text2)));

        // A row's button2 clears only that source's queue.
        row(list, MapsHost.MAP_TITLE).findViewById(android.R.id.button2).performClick();
        String none = mActivity.getString(R.string.card_queued_tiles_counter, 0);
        mHost.until(() -> none.equals(text(row(list, MapsHost.MAP_TITLE), android.R.id.text2)));
        // The provider's per-server queue for the imported map is empty as well as the row's text.
        assertEquals(0, count(DownloadQueueContract.getServerQueueCountUri(Long.toString(mHost.mapId))));
        // button1 clears what is left of the queue and closes the dialog.
        dialog(DownloadQueueDialogController.TAG).findViewById(android.R.id.button1).performClick();
        mHost.idle();
        assertEquals(0, mHost.queuedTiles());
        assertNull(mActivity.getSupportFragmentManager().findFragmentByTag(DownloadQueueDialogController.TAG));
        assertEquals(observers, shadowOf(mHost.app.getContentResolver()).getContentObservers(MapSourceContract.MAP_SOURCES_URI).size());
        assertEquals(View.GONE, counter.getVisibility());
        // AsyncTasks started on resume now run on the calling thread, so their results are in
        // before the final check.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        mHost.activity.pause().resume();
        mHost.idle();
        assertEquals(View.GONE, counter.getVisibility());
    }

    /** Rule of job 2: the + button zooms up to 18 and no further, the - button down to 2 and no further. */
    @Test
    public void zoomButtonsStopAtTwoAndEighteen() throws Exception {
        View zoomIn = mActivity.findViewById(R.id.main_zoom_in_button);
        View zoomOut = mActivity.findViewById(R.id.main_zoom_out_button);
        zoomTo(17);
        zoomIn.performClick();
        // The wait also covers the end of the animation, so the next click starts from a settled
        // 18.
        mHost.until(() -> mMap.getZoomLevel() == 18 && mMap.getAnimation() == null);
        zoomIn.performClick();
        // At 18 a further click starts no animation.
        assertNull(mMap.getAnimation());
        zoomTo(3);
        zoomOut.performClick();
        mHost.until(() -> mMap.getZoomLevel() == 2 && mMap.getAnimation() == null);
        // At 2 the same holds for zooming out.
        zoomOut.performClick();
        assertNull(mMap.getAnimation());
    }

    /** Rule of job 5: at zoom 10 the panel says the area is too big and Download is off; at 11 it is on. */
    @Test
    public void saveMapPanelRefusesZoomTenAndBelow() {
        // Zoom 10 is the highest level that is refused, and 11 is the first accepted.
        zoomTo(10);
        mHost.menu(R.string.menu_save_map);
        View download = mActivity.findViewById(R.id.main_cache_area_download_button);
        assertEquals(mActivity.getString(R.string.download_area_is_too_big),
                text(mActivity.getWindow().getDecorView(), R.id.download_size_mb_text));
        assertFalse(download.isEnabled());
        // The open panel updates when the zoom changes.
        zoomTo(11);
        assertEquals(mActivity.getString(R.string.download_size_in_mb, Utils.getMbsForZoom(11)),
                text(mActivity.getWindow().getDecorView(), R.id.download_size_mb_text));
        assertTrue(download.isEnabled());
    }

    /**
     * Returns the decor view of the dialog owned by the fragment with this tag. If no such
     * fragment exists, the call fails with a NullPointerException.
     */
    private View dialog(String tag) {
        return ((DialogFragment) mActivity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog()
                .getWindow().getDecorView();
    }

    /**
     * Only rows that are laid out as children are searched, and null means no row's text1 matched.
     */
    private static View row(RecyclerView list, String title) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (title.equals(text(list.getChildAt(i), android.R.id.text1))) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /**
     * Row count of a provider query. A cached tile's URI gives 1, and a tile that is not cached
     * gives 0.
     */
    private int count(Uri uri) {
        try (Cursor cursor = mHost.app.getContentResolver().query(uri, null, null, null, null)) {
            return cursor.getCount();
        }
    }

    /**
     * A null view gives null, so a missing row makes a string comparison inside until simply false
     * instead of throwing.
     */
    private static String text(View view, int id) {
        return view == null ? null : ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * Sets the zoom through the controller's state provider, cast to its view holder, then lets
     * the looper run.
     */
    private void zoomTo(int zoom) {
        ((AppViewHolder) mActivity.getController().getMapStateProvider()).changeZoomTo(zoom);
        mHost.idle();
    }

    /**
     * Down, move and up share one down time and form a single gesture. The up comes 1900 ms after
     * the move at the same point, which leaves no fling motion, so the centre moves by exactly dx
     * and dy.
     */
    private void drag(int dx, int dy) {
        long down = SystemClock.uptimeMillis();
        mMap.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 200, 300, 0));
        mMap.dispatchTouchEvent(MotionEvent.obtain(down, down + 100, MotionEvent.ACTION_MOVE, 200 + dx, 300 + dy, 0));
        mMap.dispatchTouchEvent(MotionEvent.obtain(down, down + 2000, MotionEvent.ACTION_UP, 200 + dx, 300 + dy, 0));
        mHost.idle();
    }
}
