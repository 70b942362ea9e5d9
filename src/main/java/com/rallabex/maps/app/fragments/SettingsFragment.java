/*
 * Preference screen for the settings activity: it loads the preference XML, shows the current
 * value as the summary of several entries, and sends taps on action entries to the activity, to
 * the About and Help dialogs or to log sharing. While resumed it listens for SharedPreferences
 * changes. A change to a handled key either resets the cached AppConfiguration, refreshing the
 * matching summary where one exists, or copies a boolean into the content provider through
 * ProviderHelper. onResume fills the summaries before it registers the listener, and onPause
 * unregisters it. Integer edit preferences open a dialog whose field carries a numeric range
 * filter.
 */
package com.rallabex.maps.app.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v7.preference.EditTextPreference;
import android.support.v7.preference.EditTextPreferenceDialogFragmentCompat;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.text.InputFilter;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import com.coderminus.maps.R;
import com.rallabex.maps.app.AppConfiguration;
import com.rallabex.maps.app.SettingsActivity;
import com.rallabex.maps.app.preferences.CustomEditTextIntegerPreference;
import com.rallabex.maps.app.utils.Analytics;
import com.rallabex.maps.app.utils.CustomLogger;
import com.rallabex.maps.app.utils.FileUtils;
import com.rallabex.maps.app.utils.ProviderHelper;
import com.rallabex.maps.app.utils.ShareUtils;
import com.rallabex.mapson.app.BuildConfig;
import com.rallabex.utils.NumericRangeFilter;

import java.io.File;
import java.util.ArrayList;

public class SettingsFragment extends PreferenceFragmentCompat
                                  implements SharedPreferences.OnSharedPreferenceChangeListener {

    public static final String TAG = "tag_settings_fragment";

    /**
     * Keys of entries that act as buttons rather than stored values; onPreferenceTreeClick matches
     * on them.
     */
    private static final String KEY_CONFIGURE_MAPS = "KEY_CONFIGURE_MAPS";
    private static final String KEY_ABOUT = "KEY_ABOUT";
    private static final String KEY_HELP = "KEY_HELP";
    private static final String KEY_SHARE_LOGS = "KEY_SHARE_LOGS";
    /**
     * Ids passed to onCreateDialog to choose which web page dialog to build.
     */
    private static final int ID_ABOUT_DIALOG = 0;
    private static final int ID_HELP_DIALOG = 1;
    /**
     * Tag of the preference edit dialog; onDisplayPreferenceDialog looks it up to avoid opening a
     * second copy.
     */
    private static final String DIALOG_FRAGMENT_TAG = "dialog_fragment_tag";

    /**
     * Entries whose summaries show current values; they are found in onCreate and updated by the
     * setKey methods.
     */
    private EditTextPreference mCacheUpdateDaysPref;
    private ListPreference mGpsFormatPref;
    private EditTextPreference mGpsUpdateDistancePref;
    private EditTextPreference mGpsUpdateTimePref;

    private SettingsActivity mActivity;

    /**
     * Configuration whose cache is reset after each relevant change, so that reading it again
     * returns the new stored value.
     */
    private AppConfiguration mConfiguration;

    /**
     * Preferences are loaded here rather than in onCreatePreferences, so all preference lookups
     * below depend on addPreferencesFromResource having run first.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Analytics.trackEvent(TAG);

        // Get configuration
        mConfiguration = AppConfiguration.getInstance(getContext());

        // Load preferences from XML
        addPreferencesFromResource(R.xml.preferences);

        // Link preferences to custom fields
        mCacheUpdateDaysPref = (EditTextPreference) findPreference(AppConfiguration.KEY_UPDATE_MAP_DAYS);
        mGpsFormatPref       = (ListPreference)     findPreference(AppConfiguration.KEY_GPS_FORMAT);
        mGpsUpdateDistancePref = (EditTextPreference) findPreference(AppConfiguration.KEY_LOCATION_UPDATE_DISTANCE);
        mGpsUpdateTimePref = (EditTextPreference) findPreference(AppConfiguration.KEY_LOCATION_UPDATE_TIME);
        // The About summary shows the version name and code, for example "3.0.1-89".
        findPreference(KEY_ABOUT).setSummary(BuildConfig.VERSION_NAME + "-" + Integer.toString(BuildConfig.VERSION_CODE));

        // The log sharing entry stays hidden unless the build has DEVELOPER_MODE set.
        if (!BuildConfig.DEVELOPER_MODE) {
            findPreference(KEY_SHARE_LOGS).setVisible(false);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // A host that is not a SettingsActivity fails here, with the host's name in the message,
        // instead of failing later at a mActivity call.
        try {
            mActivity = (SettingsActivity) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(getActivity().toString() + "not SettingsActivity");
        }
    }

    /**
     * Left empty because the preference XML is already added in onCreate.
     */
    @Override
    public void onCreatePreferences(Bundle bundle, String s) {

    }

    /**
     * Handles the button-like keys, then always passes the click to the base class so that its
     * default handling, such as opening edit dialogs, still runs; a preference with a null key
     * skips the key checks.
     */
    @Override
    public boolean onPreferenceTreeClick(@NonNull Preference preference) {

        if (preference.getKey() != null) {
            if (preference.getKey().equals(KEY_CONFIGURE_MAPS)) {
                mActivity.onConfigureMaps();
            } else if (preference.getKey().equals(KEY_ABOUT)) {
                onAbout();
            } else if (preference.getKey().equals(KEY_HELP)) {
                onHelp();
            } else if (preference.getKey().equals(KEY_SHARE_LOGS)) {
                onShareLogs();
            }
        }

        return super.onPreferenceTreeClick(preference);
    }

    /**
     * Old files are cleaned before the list is collected, so any file removed there is not shared.
     */
    private void onShareLogs() {
        CustomLogger.cleanOldFiles(getContext());
        ShareUtils.shareMultipleFiles(getContext(), collectLogFiles(), "MapsOn logs");
    }

    private ArrayList<Uri> collectLogFiles() {
        ArrayList<Uri> uris = new ArrayList<>();

        final String logDir = CustomLogger.getLogDir(getContext());
        final String[] logFiles = FileUtils.findFiles(logDir, CustomLogger.LOG_EXTENSION);
        for (String file : logFiles) {
            uris.add(Uri.parse("file://" + logDir + File.separator + file));
        }
        return uris;
    }

    /**
     * Only the listed keys are handled and any other key is ignored; the first three are matched
     * exactly and the others ignore case.
     */
    @Override
    public void onSharedPreferenceChanged(@NonNull SharedPreferences sharedPreferences,
                                          @NonNull String key) {
        if (key.equals(AppConfiguration.KEY_AUTOUPDATE_MAP)) {
            setKeyAutoupdateMap(sharedPreferences);
        } else if (key.equals(AppConfiguration.KEY_UPDATE_MAP_DAYS)) {
            setKeyUpdateMapDays(sharedPreferences);
        } else if (key.equals(AppConfiguration.KEY_GPS_FORMAT)) {
            setKeyGpsFormatSummary(sharedPreferences);
        } else if (key.equalsIgnoreCase(AppConfiguration.KEY_DOWNLOAD_ON_MOBILE)) {
            setKeyDownloadOnMobile(sharedPreferences);
        } else if (key.equalsIgnoreCase(AppConfiguration.KEY_USE_METRIC_UNITS)) {
            setKeyUseMetricUnits(sharedPreferences);
        } else if (key.equalsIgnoreCase(AppConfiguration.KEY_LOCATION_UPDATE_DISTANCE)) {
            setKeyLocationUpdateDistance(sharedPreferences);
        } else if (key.equalsIgnoreCase(AppConfiguration.KEY_LOCATION_UPDATE_TIME)) {
            setKeyLocationUpdateTime(sharedPreferences);
        }
    }

    /**
     * The summary value comes from AppConfiguration, not from the passed preferences, so the cache
     * is reset first to make it return the new value.
     */
    private void setKeyLocationUpdateTime(SharedPreferences sharedPrefs) {
        // Reset the cached configuration
        mConfiguration.resetCached();

        // Update the summary in the preferences
        mGpsUpdateTimePref.setSummary(getResources().getString(R.string.prefs_current_seconds, mConfiguration.getGpsUpdateTimeInSeconds()));
    }

    private void setKeyLocationUpdateDistance(SharedPreferences sharedPrefs) {
        // Reset the cached configuration
        mConfiguration.resetCached();

        // Update the summary in the preferences
        mGpsUpdateDistancePref.setSummary(getResources().getString(R.string.prefs_current_meters, mConfiguration.getGpsUpdateDistanceInMeters()));
    }

    /**
     * Copies the boolean into the content provider, where ScaleIndicatorFragment reads it through
     * ProviderHelper; a missing value counts as true.
     */
    private void setKeyUseMetricUnits(SharedPreferences sharedPrefs) {
        ProviderHelper.setKeyUseMetricUnitsPreference(getContext().getContentResolver(),
                sharedPrefs.getBoolean(AppConfiguration.KEY_USE_METRIC_UNITS, true));
    }

    /**
     * Only resets the cache, since this entry has no summary to refresh.
     */
    private void setKeyAutoupdateMap(SharedPreferences sharedPrefs) {
        // Reset the cached configuration
        mConfiguration.resetCached();
    }

    /**
     * Copies the boolean into the content provider for other components to read; a missing value
     * counts as true.
     */
    private void setKeyDownloadOnMobile(@NonNull SharedPreferences sharedPreferences) {
        ProviderHelper.setDownloadOnMobilePreference(getContext().getContentResolver(),
                sharedPreferences.getBoolean(AppConfiguration.KEY_DOWNLOAD_ON_MOBILE, true));
    }

    /**
     * The list value is a numeric string used as an index into the display format array: a value
     * of "1" shows the second label, and a non-numeric value makes parseInt throw
     * NumberFormatException.
     */
    private void setKeyGpsFormatSummary(SharedPreferences sharedPrefs) {
        // Reset the cached configuration
        mConfiguration.resetCached();

        // Update the summary in the preferences
        mGpsFormatPref.setSummary(getResources().getString(R.string.prefs_current,
                        getResources().getStringArray(R.array.prefs_gps_display_formats)
                                [Integer.parseInt(mGpsFormatPref.getValue())]));
    }

    private void setKeyUpdateMapDays(SharedPreferences sharedPrefs) {
        // Reset the cached configuration
        mConfiguration.resetCached();

        // Update the summary in the preferences
        mCacheUpdateDaysPref.setSummary(getResources().getString(R.string.prefs_current_days,
                mConfiguration.getBitmapExpirationInDays()));
    }

    /**
     * Summaries are filled before the listener is registered, so they match the stored values even
     * for changes made while the screen was paused.
     */
    @Override
    public void onResume() {
        super.onResume();

        // Set up preference summaries to current state.
        setKeyUpdateMapDays(getPreferenceScreen().getSharedPreferences());
        setKeyGpsFormatSummary(getPreferenceScreen().getSharedPreferences());
        setKeyLocationUpdateDistance(getPreferenceScreen().getSharedPreferences());
        setKeyLocationUpdateTime(getPreferenceScreen().getSharedPreferences());

        getPreferenceScreen().getSharedPreferences().
                registerOnSharedPreferenceChangeListener(this);

        // Done on every resume so the title and menu are set again when this screen comes back to
        // the front.
        setupToolbar();
    }

    private void setupToolbar() {
        mActivity.setTitle(R.string.action_settings);
        // This screen shows no overflow menu.
        mActivity.getCustomActionBar().setOverflowMenu(null);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Paired with the registration in onResume, so changes are handled only while this
        // fragment is resumed.
        getPreferenceScreen().getSharedPreferences().
                unregisterOnSharedPreferenceChangeListener(this);
    }

    /**
     * onCreateDialog returns a dialog for this id, so show() is called on a non-null result.
     */
    private void onAbout() {
        onCreateDialog(ID_ABOUT_DIALOG).show();
    }

    private void onHelp() {
        onCreateDialog(ID_HELP_DIALOG).show();
    }

    @Override
    public void onDisplayPreferenceDialog(Preference preference) {
        // Returns early when an edit dialog with this tag already exists, so repeated taps do not
        // stack dialogs.
        if (getFragmentManager().findFragmentByTag(DIALOG_FRAGMENT_TAG) != null) {
            return;
        }

        DialogFragment f = null;
        // Only CustomEditTextIntegerPreference gets the range-limited dialog; every other
        // preference uses the default dialog of the base class.
        if (preference instanceof CustomEditTextIntegerPreference) {
            f = EditTextPreferenceDialog.newInstance(preference.getKey());
        } else {
            super.onDisplayPreferenceDialog(preference);
        }

        if (f != null) {
            // The preference dialog fragment finds its preference through its target fragment, so
            // without this it could not bind to the preference.
            f.setTargetFragment(this, 0);
            f.show(getFragmentManager(), DIALOG_FRAGMENT_TAG);
        }
    }


    /**
     * Builds an AlertDialog that shows a bundled HTML asset in a WebView; any id other than the
     * two dialog ids returns null.
     */
    @Nullable
    protected Dialog onCreateDialog(int id) {

        switch (id) {
            case ID_ABOUT_DIALOG: {
                WebView wv = new WebView(getContext());
                wv.setPadding(10, 10, 10, 10);
                wv.loadUrl("file:///android_asset/about.html");
                return new AlertDialog.Builder(getContext())
                        .setTitle(getResources().getString(R.string.about_maps))
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .setView(wv)
                        .setNeutralButton("Close", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        })
                        .create();
            }

            case ID_HELP_DIALOG: {
                WebView wv = new WebView(getContext());
                wv.setPadding(10, 10, 10, 10);
                wv.loadUrl("file:///android_asset/help.html");
                return new AlertDialog.Builder(getContext())
                        .setTitle(getResources().getString(R.string.menu_help))
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .setView(wv)
                        .setNeutralButton("Close", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                }
                            })
                        .create();
            }

            default:
                break;
        }
        return null;
    }

    public static SettingsFragment newInstance() {
        return new SettingsFragment();
    }

    /**
     * Edit dialog for integer preferences that limits what can be typed into its field.
     */
    public static class EditTextPreferenceDialog extends EditTextPreferenceDialogFragmentCompat {

        /**
         * returns an instance of the dialog preference associated with the preference key
         */
        @NonNull
        public static EditTextPreferenceDialog newInstance(String key) {
            EditTextPreferenceDialog dialog = new EditTextPreferenceDialog();
            final Bundle b = new Bundle(1);
            // ARG_KEY is the argument the base dialog class reads to find the preference it edits.
            b.putString(ARG_KEY, key);
            dialog.setArguments(b);
            return dialog;
        }

        @Override
        protected void onBindDialogView(@NonNull View view) {
            // Called first so the base class sets up the field before its filters are replaced.
            super.onBindDialogView(view);
            EditText editText = view.findViewById(android.R.id.edit);

            // setFilters replaces any filters already on the field with one NumericRangeFilter
            // built with bounds 0 and 10000.
            editText.setFilters(new InputFilter[] {
                    new NumericRangeFilter(0, 10000)
            });
        }
    }
}
