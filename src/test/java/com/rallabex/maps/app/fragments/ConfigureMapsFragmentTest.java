/*
 * Drives the Configure maps screen in SettingsActivity and checks the result in the map sources
 * content provider: listing, adding, deleting, editing, restoring defaults and importing sources.
 * openConfigureMaps builds the settings activity into mSettings and opens the screen through its
 * preference; tearDown then ends that activity, so every test must call openConfigureMaps first.
 * Menus open as popup windows, and clickMenu picks their items by string resource id. Assertions
 * read titles and server URLs straight from the provider through column, in query order.
 */
package com.rallabex.maps.app.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.coderminus.maps.R;
import com.rallabex.maps.MapsHost;
import com.rallabex.maps.app.MainActivity;
import com.rallabex.maps.app.SettingsActivity;
import com.rallabex.maps.app.cards.Card;
import com.rallabex.maps.provider.contracts.MapSourceContract;
import com.rallabex.stubs.TileServerStub;
import com.rallabex.view.PropertyView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ConfigureMapsFragmentTest {

    private MapsHost mHost;
    /**
     * Set by openConfigureMaps; tearDown ends it, so it must be set by then.
     */
    private ActivityController<SettingsActivity> mSettings;

    @Before
    public void setUp() throws Exception {
        mHost = new MapsHost();
    }

    @After
    public void tearDown() {
        mSettings.pause().stop().destroy();
        mHost.close();
    }

    /** Job 18: the list shows every map source; Add opens the editor on a new source; Delete removes one. */
    @Test
    public void listAddAndDeleteMapSources() throws Exception {
        openConfigureMaps();

        clickMenu(overflow(), R.string.menu_add_map_source);
        // Add appends a fourth source titled New map, at index 3 after the three present at start.
        assertEquals("New map", titles().get(3));
        PropertyView name = editor().findViewById(R.id.map_source_name_edit);
        // The editor fills its fields asynchronously, so the test waits for the name.
        mHost.until(() -> name.getValue().equals("New map"));

        // Back leaves the editor for the list before a row's own menu is used.
        mSettings.get().onBackPressed();
        clickMenu(list().getChildAt(0).findViewById(R.id.card_container_menu_button), R.string.menu_delete);
        // Deleting the first row leaves the other three in provider order.
        assertEquals(Arrays.asList("Open Topo Map", MapsHost.MAP_TITLE, "New map"), titles());
        // Waits until the list again shows as many rows as the provider holds.
        list();
    }

    /**
     * Job 19: a source's fields are edited, a server URL added and the stored one removed, and once the provider
     * has told of the removal, Save stores what the form shows; Update map then fetches from the new URL.
     */
    @Test
    public void editedMapSourceIsUsedByTheService() throws Exception {
        MainActivity main = mHost.launch();
        mHost.waitForVisibleTiles(main);
        // The host server's tile count before editing; it must not change once the source points
        // elsewhere.
        int served = mHost.server.getServedCount();
        // A second tile server that the edited source is moved to; it is stopped in finally.
        TileServerStub moved = new TileServerStub();
        try {
            // Opens the row at the position the host map holds in the provider, relying on list
            // order matching query order.
            openConfigureMaps().getChildAt(titles().indexOf(MapsHost.MAP_TITLE)).performClick();
            View editor = editor();
            ViewGroup urls = editor.findViewById(R.id.map_source_urls_container);
            // The stored server URL shows as one card once it has loaded.
            mHost.until(() -> urls.getChildCount() == 1);
            ((PropertyView) editor.findViewById(R.id.map_source_name_edit)).getValueEdit().setText("Moved tiles");
            ((PropertyView) editor.findViewById(R.id.map_source_cache_path_edit)).getValueEdit().setText("/sdcard/moved/");
            ((PropertyView) editor.findViewById(R.id.map_source_function_edit)).getValueEdit().setText("/moved/{z}/{x}/{y}.png");
            // Adds an empty URL card, which becomes the second child.
            editor.findViewById(R.id.map_source_add_url_button).performClick();
            Card stored = ReflectionHelpers.getField(urls.getChildAt(0).findViewById(R.id.card_container), "mCard");
            // Before removal, the stored card's URL property has exactly one observer.
            assertEquals(1, ((List<?>) ReflectionHelpers.getField(stored.getProperty("URL"), "mObservers")).size());
            ((PropertyView) ((ViewGroup) urls.getChildAt(1).findViewById(R.id.card_properties_container)).getChildAt(0))
                    .getValueEdit().setText(moved.getBaseUrl());
            // The stored URL card's menu button removes it; idling lets the provider report the
            // removal before Save, as the test requires.
            urls.getChildAt(0).findViewById(R.id.card_container_menu_button).performClick();
            mHost.idle();
            // button1 saves what the form shows.
            editor.findViewById(android.R.id.button1).performClick();
            mHost.idle();
            // The edited source keeps its place at index 2, now with its new title, cache path and
            // function.
            assertEquals("Moved tiles", titles().get(2));
            assertEquals("/sdcard/moved/", column(MapSourceContract.MAP_SOURCES_URI, MapSourceContract.MapsColumns.CACHE_PATH).get(2));
            assertEquals("/moved/{z}/{x}/{y}.png", column(MapSourceContract.MAP_SOURCES_URI, MapSourceContract.MapsColumns.FUNCTION).get(2));
            // Only the added URL remains for the host map's id.
            assertEquals(Collections.singletonList(moved.getBaseUrl()), urls(mHost.mapId));

            // Update map must fetch only from the new server: the test waits until it has served
            // tiles and nothing is queued, then checks that the old server's count is unchanged.
            main.getController().onMenuUpdateMap();
            mHost.until(() -> moved.getServedCount() > 0 && mHost.queuedTiles() == 0);
            assertEquals(served, mHost.server.getServedCount());
        } finally {
            moved.stop();
        }
    }

    /** Rule: Restore defaults adds the sources of assets/maps_config.json again, without doubles, also when the screen turns meanwhile. */
    @Test
    public void restoreDefaultsAddsMissingDefaultSources() throws Exception {
        openConfigureMaps();
        // Removes the source with id 1 so that Restore defaults has one to add back.
        mHost.app.getContentResolver().delete(MapSourceContract.getMapSourceUri(1), null, null);

        List<Runnable> tasks = new ArrayList<>();
        // Captures AsyncTask work instead of running it, so the restore task is still pending when
        // the activity is recreated, as on a screen turn; running the captured tasks afterwards
        // completes it against the new activity.
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        clickMenu(overflow(), R.string.menu_restore_defaults);
        mSettings.recreate();
        tasks.forEach(Runnable::run);
        // The latest dialog must close once the captured restore work has run.
        mHost.until(() -> !ShadowDialog.getLatestDialog().isShowing());

        // Only the missing source comes back, once and at the end; it takes the id right after
        // mHost.mapId and must bring three server URLs.
        assertEquals(Arrays.asList("Open Topo Map", MapsHost.MAP_TITLE, "Open Street Map"), titles());
        assertEquals(3, urls(mHost.mapId + 1).size());
    }

    /** Rule: import adds new sources with their URLs; a title that exists already (insert gives -1) is skipped. */
    @Test
    public void importSkipsExistingTitles() throws Exception {
        openConfigureMaps();
        // Import file in app storage holding two sources: one with the host map's title and one
        // named Imported.
        File json = new File(mHost.app.getFilesDir(), "maps.json");
        try (FileWriter out = new FileWriter(json)) {
            out.write("{\"maps\":[{\"title\":\"" + MapsHost.MAP_TITLE + "\",\"cache\":\"/sdcard/x/\",\"function\":\"/{z}/{x}/{y}.png\","
                    + "\"servers\":[\"http://127.0.0.1:1\"]},{\"title\":\"Imported\",\"cache\":\"/sdcard/imported/\","
                    + "\"function\":\"/{z}/{x}/{y}.png\",\"servers\":[\"http://127.0.0.1:2\"]}]}");
        }
        clickMenu(overflow(), R.string.menu_import_configuration);
        // Answers the file picker's request with RESULT_OK and the JSON file's Uri.
        Intent picker = shadowOf(mSettings.get()).getNextStartedActivityForResult().intent;
        shadowOf(mSettings.get()).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(json)));

        // The duplicate title is skipped, so only Imported is added, at the end.
        assertEquals(Arrays.asList("Open Street Map", "Open Topo Map", MapsHost.MAP_TITLE, "Imported"), titles());
        // The host map keeps its own server URL; the skipped entry's URL is not added.
        assertEquals(Collections.singletonList(mHost.server.getBaseUrl()), urls(mHost.mapId));
        // The new source gets the next id and its single URL.
        assertEquals(Collections.singletonList("http://127.0.0.1:2"), urls(mHost.mapId + 1));
    }

    private RecyclerView openConfigureMaps() throws InterruptedException {
        // setup() runs SettingsActivity through create, start and resume; the preference click
        // then opens the Configure maps screen.
        mSettings = Robolectric.buildActivity(SettingsActivity.class).setup();
        ((SettingsFragment) mSettings.get().getSupportFragmentManager().findFragmentByTag(SettingsFragment.TAG))
                .findPreference("KEY_CONFIGURE_MAPS").performClick();
        return list();
    }

    private RecyclerView list() throws InterruptedException {
        // The list may not exist or be filled yet; it counts as ready once it has children and its
        // adapter count equals the provider's row count.
        mHost.until(() -> {
            RecyclerView list = mSettings.get().findViewById(R.id.fragment_configure_maps_list);
            return list != null && list.getChildCount() > 0 && list.getAdapter().getItemCount() == titles().size();
        });
        // Found again because the view found inside the wait's lambda is not visible here.
        return mSettings.get().findViewById(R.id.fragment_configure_maps_list);
    }

    private View overflow() {
        // The overflow button is button1 inside the custom action bar.
        return mSettings.get().getCustomActionBar().findViewById(android.R.id.button1);
    }

    private View editor() {
        // Idles first so a pending fragment transaction has committed and the editor fragment can
        // be found by tag.
        mHost.idle();
        return mSettings.get().getSupportFragmentManager().findFragmentByTag(EditMapSourceFragment.TAG).getView();
    }

    private void clickMenu(View button, int text) {
        button.performClick();
        ListView menu = (ListView) shadowOf(mHost.app).getLatestPopupWindow().getContentView();
        for (int i = 0; i < menu.getCount(); i++) {
            // Menu item ids equal the string resource ids of their titles, so text picks the item;
            // every matching position is clicked, and the idle afterwards lets the action finish.
            if (menu.getItemIdAtPosition(i) == text) {
                menu.performItemClick(null, i, text);
            }
        }
        mHost.idle();
    }

    private List<String> titles() {
        return column(MapSourceContract.MAP_SOURCES_URI, MapSourceContract.MapsColumns.TITLE);
    }

    private List<String> urls(long mapId) {
        return column(MapSourceContract.getUrlListUri(mapId), MapSourceContract.TileServersColumns.URL);
    }

    /**
     * Collects one column as strings for every row, in the provider's order with no selection or
     * sort; an empty result gives an empty list.
     */
    private List<String> column(Uri uri, String name) {
        List<String> values = new ArrayList<>();
        try (Cursor cursor = mHost.app.getContentResolver().query(uri, null, null, null, null)) {
            while (cursor.moveToNext()) {
                values.add(cursor.getString(cursor.getColumnIndexOrThrow(name)));
            }
        }
        return values;
    }
}
