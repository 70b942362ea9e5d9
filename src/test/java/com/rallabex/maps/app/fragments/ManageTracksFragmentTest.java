/*
 * Tests the Manage tracks screen on one imported two-point track: listing, renaming and
 * describing, deleting, sharing and importing, and sharing after deletion. setUp clears the
 * AppConfiguration singleton by reflection so each test builds a fresh one, imports the track, and
 * opens SettingsActivity straight on the tracks fragment. The screen's work is asynchronous, so
 * tests use waitFor, which idles the main looper and sleeps until a condition holds; row menus are
 * driven by clickRowMenu.
 */
package com.rallabex.maps.app.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;

import com.coderminus.maps.R;
import com.rallabex.maps.app.AppConfiguration;
import com.rallabex.maps.app.SettingsActivity;
import com.rallabex.maps.app.dialogs.EditTrackDialogFragment;
import com.rallabex.maps.provider.contracts.TracksContract;
import com.rallabex.maps.provider.db.tracks.TrackRecord;
import com.rallabex.maps.provider.db.tracks.TracksProviderHelper;
import com.rallabex.view.PropertyView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class ManageTracksFragmentTest {

    /**
     * The Robolectric test application, whose content resolver serves all provider calls.
     */
    private final Application mApp = RuntimeEnvironment.getApplication();
    private ActivityController<SettingsActivity> mSettings;
    private RecyclerView mList;

    @Before
    public void setUp() throws Exception {
        // Resets the AppConfiguration singleton so no instance from an earlier test carries over.
        ReflectionHelpers.setStaticField(AppConfiguration.class, "mInstance", null);
        File gpx = File.createTempFile("track", ".gpx");
        // The two points differ only by 0.1 degree of latitude, about 11.1 km, which the list
        // shows as 11119.3 m.
        Files.write(gpx.toPath(), ("<gpx xmlns=\"http://www.topografix.com/GPX/1/1\"><trk><name>Trip</name><trkseg>"
                + "<trkpt lat=\"48.1\" lon=\"11.5\"/><trkpt lat=\"48.2\" lon=\"11.5\"/></trkseg></trk></gpx>")
                .getBytes(StandardCharsets.UTF_8));
        TracksProviderHelper.importTrack(mApp.getContentResolver(), Uri.fromFile(gpx));
        mSettings = Robolectric.buildActivity(SettingsActivity.class, new Intent(mApp, SettingsActivity.class)
                .putExtra(SettingsActivity.ARG_START_FRAGMENT, SettingsActivity.FRAGMENT_TRACKS)).setup();
        mList = mSettings.get().findViewById(R.id.fragment_manage_tracks_list);
        // The row appears after the list loads; there is exactly one for the one import.
        waitFor(() -> mList.getChildCount() == 1);
    }

    @After
    public void tearDown() {
        mSettings.pause().stop().destroy();
    }

    /** Job 16: the list shows the track; tapping it renames and describes it; Delete removes it. */
    @Test
    public void listRenameAndDeleteTrack() throws Exception {
        assertEquals("Trip", value(mList.getChildAt(0), R.id.track_list_item_name_property));
        assertEquals("11119.3 m", value(mList.getChildAt(0), R.id.track_list_item_distance_property));

        mList.getChildAt(0).performClick();
        // Runs pending main-looper work so the edit dialog fragment is shown before it is looked
        // up.
        ShadowLooper.idleMainLooper();
        View dialog = ((DialogFragment) mSettings.get().getSupportFragmentManager()
                .findFragmentByTag(EditTrackDialogFragment.TAG)).getView();
        ((PropertyView) dialog.findViewById(R.id.edit_track_name_property)).getValueEdit().setText("Evening walk");
        ((PropertyView) dialog.findViewById(R.id.edit_track_description_property)).getValueEdit().setText("Park");
        // button1 saves; the row updates asynchronously, so the test waits for the new name.
        dialog.findViewById(android.R.id.button1).performClick();
        waitFor(() -> "Evening walk".equals(value(mList.getChildAt(0), R.id.track_list_item_name_property)));
        assertEquals("Park", value(mList.getChildAt(0), R.id.track_list_item_description_property));

        // Delete from the row menu must empty the list.
        clickRowMenu(R.string.menu_delete);
        waitFor(() -> mList.getChildCount() == 0);
    }

    /** Job 16: Share writes the track as a GPX file; importing that file with the file picker adds the same track. */
    @Test
    public void shareAndImportTrack() throws Exception {
        clickRowMenu(R.string.menu_share);
        // The share happens asynchronously and starts a chooser activity, which the test waits
        // for.
        waitFor(() -> shadowOf(mSettings.get()).peekNextStartedActivity() != null);
        // The started activity wraps the send intent in EXTRA_INTENT, and the file Uri is that
        // intent's EXTRA_STREAM; the file is named after the track.
        Intent send = shadowOf(mSettings.get()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        Uri shared = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertTrue(shared.getPath().endsWith("Trip.gpx"));

        mSettings.get().findViewById(R.id.fragment_manage_tracks_import_button).performClick();
        // Answers the import button's picker request with the shared file's Uri.
        shadowOf(mSettings.get()).receiveResult(shadowOf(mSettings.get()).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().setData(shared));

        waitFor(() -> mList.getChildCount() == 2);
        // The imported copy is the second row, with the same name and distance.
        assertEquals("Trip", value(mList.getChildAt(1), R.id.track_list_item_name_property));
        assertEquals(value(mList.getChildAt(0), R.id.track_list_item_distance_property),
                value(mList.getChildAt(1), R.id.track_list_item_distance_property));
        // The import got track id 2, after the first track's id 1, and holds both points.
        try (Cursor points = mApp.getContentResolver().query(TracksContract.getPointsUri(2), null, null, null, null)) {
            assertEquals(2, points.getCount());
        }
    }

    /** Job 16: Share of a track that was deleted meanwhile shares nothing and leaves the screen running. */
    @Test
    public void shareOfDeletedTrackSharesNothing() throws Exception {
        // Runs AsyncTask work inline on the calling thread, so the share task sees the deletion at
        // once.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Deletes track 1 without going through the list, before Share is chosen on its stale row.
        mApp.getContentResolver().delete(TrackRecord.getDeleteUri(1), null, null);
        clickRowMenu(R.string.menu_share);
        waitFor(() -> mList.getChildCount() == 0);
        // No share activity may start.
        assertNull(shadowOf(mSettings.get()).peekNextStartedActivity());
    }

    /**
     * Opens the first row's menu and clicks each position whose id equals the given string
     * resource id; it does not idle, leaving that to the caller's waitFor.
     */
    private void clickRowMenu(int item) {
        mList.getChildAt(0).findViewById(R.id.track_list_item_menu_button).performClick();
        ListView menu = (ListView) shadowOf(mApp).getLatestPopupWindow().getContentView();
        for (int i = 0; i < menu.getCount(); i++) {
            if (menu.getItemIdAtPosition(i) == item) {
                menu.performItemClick(null, i, item);
            }
        }
    }

    private static String value(View row, int property) {
        return ((PropertyView) row.findViewById(property)).getValue();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 100 rounds of idling and a 50 ms sleep, about five seconds, stopping early once
        // the condition holds; the final check fails the test if it never did.
        for (int round = 0; round < 100 && !condition.getAsBoolean(); round++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }
}
