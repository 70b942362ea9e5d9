/*
 * Checks the overlays settings screen: a font size change reaching the main screen's speed
 * indicator, the observer count across a rebuild of the screen's view, and PropertyView switching
 * type. Each test gets its own MapsHost; only the first two tests build mSettings, so tearDown
 * ends it only when it is set.
 */
package com.rallabex.maps.app.fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.coderminus.maps.R;
import com.rallabex.maps.MapsHost;
import com.rallabex.maps.app.AppConfiguration;
import com.rallabex.maps.app.MainActivity;
import com.rallabex.maps.app.SettingsActivity;
import com.rallabex.maps.app.view.CardContainerView;
import com.rallabex.view.PropertyView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ConfigureOverlaysFragmentTest {

    private MapsHost mHost;
    private ActivityController<SettingsActivity> mSettings;

    @Before
    public void setUp() throws Exception {
        mHost = new MapsHost();
    }

    @After
    public void tearDown() {
        if (mSettings != null) {
            mSettings.pause().stop().destroy();
        }
        mHost.close();
    }

    /** Job 17: the speed card's font size set to LARGE shows on the card and doubles the speed indicator's text. */
    @Test
    public void largeFontSizeEnlargesSpeedIndicator() {
        // Text size before any change, the base for the doubling check.
        MainActivity main = mHost.launch();
        TextView speed = main.findViewById(R.id.main_indicators_speed_text);
        float normal = speed.getTextSize();
        main.getController().onConfigureOverlays();
        // Builds SettingsActivity from the intent onConfigureOverlays started, so it opens on the
        // overlays screen.
        mSettings = Robolectric.buildActivity(SettingsActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        RecyclerView cards = mSettings.get().findViewById(R.id.card_list);

        // The first card is taken as the speed card; clicking it and idling opens its edit dialog.
        cards.getChildAt(0).performClick();
        mHost.idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((Spinner) dialog.findViewById(R.id.edit_track_description_property)
                .findViewById(com.rallabex.library.R.id.property_value_spinner)).setSelection(1);
        dialog.findViewById(android.R.id.button1).performClick();
        mHost.idle();

        assertEquals("LARGE", ((CardContainerView) cards.getChildAt(0).findViewById(R.id.card_container))
                .getPropertyView("Font size").getValue());
        // LARGE must give exactly twice the starting text size, within 0.01 pixel.
        assertEquals(2 * normal, speed.getTextSize(), 0.01);
    }

    /** Job 17: the overlays screen's view made again before the screen ends leaves one configuration observer. */
    @Test
    public void overlaysViewMadeAgainKeepsOneObserver() {
        mSettings = Robolectric.buildActivity(SettingsActivity.class, new Intent(mHost.app, SettingsActivity.class)
                .putExtra(SettingsActivity.ARG_START_FRAGMENT, SettingsActivity.FRAGMENT_OVERLAYS)).setup();
        FragmentManager fragments = mSettings.get().getSupportFragmentManager();
        Fragment overlays = fragments.findFragmentByTag(ConfigureOverlaysFragment.TAG);
        // Observer count while the overlays view is in place.
        int observers = AppConfiguration.getInstance(mHost.app).countObservers();
        // Detach and then attach destroy the fragment's view and make it again within the same
        // activity; commitNow makes both happen before the count is read.
        fragments.beginTransaction().detach(overlays).commitNow();
        fragments.beginTransaction().attach(overlays).commitNow();
        // Equal counts mean the rebuilt view leaves no extra observer behind.
        assertEquals(observers, AppConfiguration.getInstance(mHost.app).countObservers());
    }

    /** Rule: a property view set to TEXT after EDIT shows its text again. */
    @Test
    public void propertyBackToTextShowsText() {
        // Switching to EDIT and back must make text2, the plain text view, visible again.
        PropertyView property = new PropertyView(mHost.app);
        property.setType(PropertyView.Type.EDIT);
        property.setType(PropertyView.Type.TEXT);
        assertEquals(View.VISIBLE, property.findViewById(android.R.id.text2).getVisibility());
    }
}
