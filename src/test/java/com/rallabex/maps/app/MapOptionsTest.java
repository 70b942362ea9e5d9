/*
 * Drives the map screen's options through MapsHost: Layers, Indicators, Search, and saving state
 * while a dialog is showing. Each test gets a new host with the app already launched on the
 * imported map, and tearDown closes the activity, the service and the server. Dialog rows are
 * tapped by position, so the tests depend on the order of each dialog's items.
 */
package com.rallabex.maps.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;

import com.coderminus.maps.R;
import com.rallabex.maps.MapsHost;
import com.rallabex.maps.app.dialogs.Dialogs;
import com.rallabex.maps.app.fragments.ScaleIndicatorFragment;
import com.rallabex.maps.app.fragments.SpeedIndicatorFragment;
import com.rallabex.maps.app.view.LayeredView;
import com.rallabex.maps.app.view.LayeredViewLayer;
import com.rallabex.utils.Mercator;
import com.rallabex.view.PropertyView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MapOptionsTest {

    private MapsHost mHost;
    private MainActivity mActivity;

    @Before
    public void setUp() throws Exception {
        mHost = new MapsHost();
        mActivity = mHost.launch();
    }

    @After
    public void tearDown() {
        mHost.close();
    }

    /** Job 10: Layers hides the map tiles layer, and it stays hidden after a restart. */
    @Test
    public void layersHideTilesAcrossRestart() {
        mHost.menu(R.string.menu_layers);
        // Row 0 of the Layers dialog is the map tiles layer, which this tap turns off.
        tapDialogRow(0);

        // Destroying the activity and launching again makes the app read layer visibility back
        // from stored configuration, not from the old activity.
        mHost.activity.pause().stop().destroy();
        mActivity = mHost.launch();

        LayeredViewLayer tiles = mActivity.getController().getMapStateProvider().getLayers().get(0);
        assertEquals("Map Tiles", tiles.getTitle());
        assertFalse(tiles.isVisible());
    }

    /** Job 11: Indicators shows the speed indicator; its button opens the overlays screen of job 17. */
    @Test
    public void indicatorsShowSpeedAndOpenConfiguration() {
        assertFalse(mActivity.findViewById(R.id.main_indicators_speed_text).isShown());
        mHost.menu(R.string.menu_indicators);
        // Row 3 of the Indicators dialog is the speed indicator.
        tapDialogRow(3);
        mHost.idle();
        assertTrue(mActivity.findViewById(R.id.main_indicators_speed_text).isShown());

        // button1 of the Indicators dialog, which is still open, starts SettingsActivity instead
        // of toggling an indicator.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();

        Intent started = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(SettingsActivity.FRAGMENT_OVERLAYS, started.getStringExtra(SettingsActivity.ARG_START_FRAGMENT));
    }

    /** Job 11: once the map screen is made again (rotation), the old screen's controller and the configuration hold no indicator's listeners. */
    @Test
    public void remadeScreenLeavesNoIndicatorListeners() {
        AppController old = mActivity.getController();
        // The observer count before recreation. It must be the same afterwards, so each indicator
        // of the destroyed screen has removed what it added.
        int observers = AppConfiguration.getInstance(mHost.app).countObservers();
        mHost.activity.recreate();
        mHost.idle();
        assertEquals(observers, AppConfiguration.getInstance(mHost.app).countObservers());
        for (String listeners : new String[]{"mLocationChangedListeners", "mOnOffsetChangedListeners"}) {
            // The old controller's private listener lists are read by reflection. Indicator
            // listeners are inner classes, so the enclosing class shows whether a leftover
            // listener belongs to an indicator.
            for (Object listener : ReflectionHelpers.<List<?>>getField(old, listeners)) {
                Class<?> owner = listener.getClass().getEnclosingClass();
                assertFalse(owner == SpeedIndicatorFragment.class || owner == ScaleIndicatorFragment.class);
            }
        }
    }

    /** Rule: a dialog with no controller for its tag lets the map screen save its state. */
    @Test
    public void dialogWithoutControllerSurvivesSavingState() {
        // The not-implemented dialog is shown by tag with no controller behind it, and saving
        // state must still succeed.
        Dialogs.showNotImplementedDialog(mActivity.getSupportFragmentManager());
        mHost.idle();
        Bundle saved = new Bundle();
        mHost.activity.pause().stop().saveInstanceState(saved).restart().resume();
        // The support-library fragments key shows that fragment state, the dialog included, was
        // written.
        assertTrue(saved.containsKey("android:support:fragments"));
    }

    /** Job 12: Search centres the map on the entered latitude and longitude; text that is not a number does nothing. */
    @Test
    public void searchCentresMap() {
        double[] start = centre();
        // A latitude that does not parse must leave the centre exactly where it was, hence the
        // delta of 0.
        search("abc", "2.35");
        assertArrayEquals(start, centre(), 0);

        search("48.85", "2.35");
        // Compared within half a degree, since centre() converts back from the view's pixel
        // position.
        assertArrayEquals(new double[]{48.85, 2.35}, centre(), 0.5);
    }

    private double[] centre() {
        // The view keeps the centre as a negated pixel position at the current zoom. Negating it
        // back and converting with the tile size gives latitude and longitude.
        LayeredView.MapState state = ((LayeredView) mActivity.findViewById(R.id.main_layered_map_view)).getMapState();
        double tile = mActivity.getController().getMapStateProvider().getTileSize();
        return new double[]{Mercator.YtoLat(-state.centerY, state.zoom, tile),
                Mercator.XtoLon(-state.centerX, state.zoom, tile)};
    }

    private void search(String lat, String lon) {
        mActivity.findViewById(R.id.main_search_button).performClick();
        mHost.idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((PropertyView) dialog.findViewById(R.id.search_lat_property)).getValueEdit().setText(lat);
        ((PropertyView) dialog.findViewById(R.id.search_lon_property)).getValueEdit().setText(lon);
        dialog.findViewById(android.R.id.button1).performClick();
        // Fifty 20 ms idles give about a second of main-looper time for whatever the search
        // starts.
        for (int i = 0; i < 50; i++) {
            mHost.idle();
        }
    }

    /**
     * Taps a row of the most recently shown dialog's list by position, and passes the position as
     * the item id too.
     */
    private static void tapDialogRow(int position) {
        ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_list)).performItemClick(null, position, position);
    }
}
