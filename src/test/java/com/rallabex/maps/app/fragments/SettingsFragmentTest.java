/*
 * Robolectric tests that reach the Settings screen the way a user does. setUp launches the main
 * activity through MapsHost, opens the overflow popup, clicks the preferences row and builds
 * SettingsActivity from the intent that click started. Each test then clicks preferences looked up
 * by key in the fragment tagged SettingsFragment.TAG. It reads the resulting dialogs through
 * Robolectric shadows and checks either the main activity's indicators or values stored in
 * AppConfiguration. tearDown winds the settings activity down through pause, stop and destroy,
 * then closes the host.
 */
package com.rallabex.maps.app.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.preference.Preference;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.coderminus.maps.R;
import com.rallabex.maps.MapsHost;
import com.rallabex.maps.app.AppConfiguration;
import com.rallabex.maps.app.MainActivity;
import com.rallabex.maps.app.SettingsActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {

    /**
     * Launches the main activity, runs pending work through idle() and is closed in tearDown; its
     * app field gives the application context and the shadow that records popup windows.
     */
    private MapsHost mHost;
    private MainActivity mMain;
    /**
     * Kept as a controller so tearDown can drive the lifecycle and preference() can reach the
     * fragment through get().
     */
    private ActivityController<SettingsActivity> mSettings;

    @Before
    public void setUp() throws Exception {
        mHost = new MapsHost();
        mMain = mHost.launch();
        // The overflow click shows a popup window, and its content view is the menu list, taken as
        // the latest popup recorded on the application's shadow.
        mMain.findViewById(R.id.main_overflow_button).performClick();
        ListView menu = (ListView) shadowOf(mHost.app).getLatestPopupWindow().getContentView();
        // Every row is scanned, and the one whose item id equals the preferences string resource
        // id is clicked; the menu rows here use string ids as item ids.
        for (int i = 0; i < menu.getCount(); i++) {
            if (menu.getItemIdAtPosition(i) == R.string.menu_preferences) {
                menu.performItemClick(null, i, R.string.menu_preferences);
            }
        }
        // The intent the menu click started is read from the main activity's shadow, so
        // SettingsActivity gets exactly what the menu passes; setup() runs it through create,
        // start and resume.
        mSettings = Robolectric.buildActivity(SettingsActivity.class, shadowOf(mMain).getNextStartedActivity()).setup();
    }

    @After
    public void tearDown() {
        mSettings.pause().stop().destroy();
        mHost.close();
    }

    /** Job 15: metric units turned off in Settings give mph, feet and miles in the map's indicators. */
    @Test
    public void metricUnitsOffShowImperialIndicators() {
        // One click flips the checkbox; the imperial assertions below hold only if the setting
        // starts on metric in a fresh test.
        preference("KEY_USE_METRIC_UNITS").performClick();
        mSettings.get().finish();
        // Robolectric does not deliver a result when an activity finishes, so RESULT_OK is handed
        // to the main activity through its shadow, as if the user came back from Settings.
        shadowOf(mMain).receiveResult(new Intent(mMain, SettingsActivity.class), Activity.RESULT_OK, null);
        mMain.findViewById(R.id.main_zoom_in_button).performClick();
        // Thirty idle rounds let work posted by earlier posted work run too, so the indicators are
        // refreshed before they are read.
        for (int i = 0; i < 30; i++) {
            mHost.idle();
        }

        assertEquals("mph", text(mMain.findViewById(R.id.main_indicators_speed_units_text)));
        assertEquals("Altitude, ft", text(mMain.findViewById(R.id.main_indicators_altitude_property).findViewById(android.R.id.text1)));
        // Only the unit suffix is checked, since the scale number depends on the zoom and the
        // screen size.
        assertTrue(text(mMain.findViewById(R.id.main_scale_indicator_text)).endsWith(" mi"));
    }

    /** Job 15: Settings started with extras but no start screen shows the preferences. */
    @Test
    public void extrasWithoutStartScreenShowPreferences() {
        // A separate controller with an unrelated extra and no start screen must still show the
        // preferences fragment; it is destroyed here because tearDown only handles mSettings.
        ActivityController<SettingsActivity> other = Robolectric.buildActivity(SettingsActivity.class,
                new Intent(mHost.app, SettingsActivity.class).putExtra("unrelated", 1)).setup();
        assertTrue(other.get().getSupportFragmentManager().findFragmentByTag(SettingsFragment.TAG) != null);
        other.pause().stop().destroy();
    }

    /** Job 15 (mend in onAbout/onHelp): About and Help open their dialogs. */
    @Test
    public void aboutAndHelpOpenTheirDialogs() {
        assertDialog("KEY_ABOUT", "About Maps", "file:///android_asset/about.html");
        assertDialog("KEY_HELP", "Help", "file:///android_asset/help.html");
    }

    /** Rules: the integer preferences take only numbers 0..10000 (clearing is refused); summaries follow the values. */
    @Test
    public void integerPreferenceTakesOnlyNumbersInRange() {
        preference("KEY_UPDATE_MAP_DAYS").performClick();
        mHost.idle();
        // This preference opens a support-library dialog, unlike About and Help, which
        // assertDialog reads as a platform AlertDialog.
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        EditText days = dialog.findViewById(android.R.id.edit);
        days.getText().clear();
        days.getText().replace(0, days.length(), "20000");
        days.getText().replace(0, days.length(), "1a");
        // The stored value 120 survives all three edits: clearing, 20000 (above the 10000 limit)
        // and the non-numeric "1a" are each refused, so the text still reads 120.
        assertEquals("120", days.getText().toString());
        days.getText().replace(0, days.length(), "30");
        // Confirming 30 both updates the summary and is read back by AppConfiguration as the
        // bitmap expiration in days.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        mHost.idle();
        assertEquals("Current: 30 days", preference("KEY_UPDATE_MAP_DAYS").getSummary());
        assertEquals(30, AppConfiguration.getInstance(mHost.app).getBitmapExpirationInDays());

        preference("KEY_GPS_FORMAT").performClick();
        mHost.idle();
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        mHost.idle();
        assertEquals("Current: Degrees (DDD.DDDDD)", preference("KEY_GPS_FORMAT").getSummary());
    }

    /**
     * The fragment is looked up by tag on every call, so the lookup sees whatever instance the
     * activity holds at that moment.
     */
    private Preference preference(String key) {
        return ((SettingsFragment) mSettings.get().getSupportFragmentManager()
                .findFragmentByTag(SettingsFragment.TAG)).findPreference(key);
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    /**
     * The dialog's view must be a WebView; its last loaded URL is compared, so the check holds
     * only if the page load was started when the dialog opened.
     */
    private void assertDialog(String key, String title, String url) {
        preference(key).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(title, shadowOf(dialog).getTitle().toString());
        assertEquals(url, shadowOf((WebView) shadowOf(dialog).getView()).getLastLoadedUrl());
    }
}
