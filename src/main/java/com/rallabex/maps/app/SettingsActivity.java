/*
 * Settings screen container that swaps fragments into a single R.id.fragment slot, with a
 * CustomToolbar standing in for the action bar title and back button. onCreate picks the first
 * screen. onConfigureMaps and onMapConfigurationClicked push deeper screens on the back stack, so
 * Back and the toolbar's back button return to the previous fragment before leaving the activity.
 */
package com.rallabex.maps.app;

import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;

import com.coderminus.maps.R;
import com.rallabex.maps.app.fragments.ConfigureMapsFragment;
import com.rallabex.maps.app.fragments.ConfigureOverlaysFragment;
import com.rallabex.maps.app.fragments.EditMapSourceFragment;
import com.rallabex.maps.app.fragments.ManageTracksFragment;
import com.rallabex.maps.app.fragments.SettingsFragment;
import com.rallabex.maps.app.view.CustomToolbar;

/**
 * Hosts the settings screens in R.id.fragment. The start screen comes from ARG_START_FRAGMENT when
 * that extra is present, otherwise it is the main settings fragment.
 */
public class SettingsActivity extends AppCompatActivity {

    /**
     * Accepted values of ARG_START_FRAGMENT, matched case-insensitively in switchToFragment.
     */
    public static final String FRAGMENT_OVERLAYS = "fragment_overlays";
    public static final String FRAGMENT_TRACKS = "fragment_tracks";
    public static final String ARG_START_FRAGMENT = "arg_start_fragment";
    private CustomToolbar mCustomToolbar;
    private FragmentManager mFragmentManager;
        
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        mCustomToolbar = findViewById(R.id.toolbar);
        mCustomToolbar.setTitle(R.string.action_settings);
        setSupportActionBar(mCustomToolbar);
        if (getSupportActionBar() != null) {
            // The built-in title is hidden because CustomToolbar draws the title through setTitle.
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }
        assert mCustomToolbar != null;
        // The toolbar's own back button and the home item in onOptionsItemSelected both route to
        // onBackPressed, which pops the back stack first.
        mCustomToolbar.setOnBackButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        mFragmentManager = getSupportFragmentManager();

            // Only an ARG_START_FRAGMENT extra leads to switchToFragment; other extras show the
            // settings. An unrecognised value shows no fragment at all.
            if (getIntent().getStringExtra(ARG_START_FRAGMENT) != null) {
                switchToFragment(getIntent().getStringExtra(ARG_START_FRAGMENT));
            } else if (mFragmentManager.getBackStackEntryCount() == 0) {
                switchToSettings();
            }
    }

    private void switchToFragment(String fragment) {
        // These start screens are committed without addToBackStack, so Back from them closes the
        // activity.
        if (fragment.equalsIgnoreCase(FRAGMENT_OVERLAYS)) {
            Fragment overlaysFragment = ConfigureOverlaysFragment.newInstance(null);
            mFragmentManager.beginTransaction()
                    .replace(R.id.fragment, overlaysFragment, ConfigureOverlaysFragment.TAG)
                    .commit();
        } else if (fragment.equalsIgnoreCase(FRAGMENT_TRACKS)) {
            ManageTracksFragment manageTracksFragment = ManageTracksFragment.newInstance();
            mFragmentManager.beginTransaction()
                    .replace(R.id.fragment, manageTracksFragment, ManageTracksFragment.TAG)
                    .commit();
        }
    }

    /**
     * Routes title changes to the custom toolbar; the null check keeps calls made before onCreate
     * has found the toolbar from throwing.
     */
    @Override
    public void setTitle(int titleId) {
        if (mCustomToolbar != null) {
            mCustomToolbar.setTitle(titleId);
        }
    }

    private void switchToSettings() {
        // A fragment already held under the tag, such as one restored by the fragment manager, is
        // reused instead of building a new one.
        Fragment settingsFragment = mFragmentManager.findFragmentByTag(SettingsFragment.TAG);

        if (settingsFragment == null) settingsFragment = SettingsFragment.newInstance();
        mFragmentManager.beginTransaction()
                .replace(R.id.fragment, settingsFragment, SettingsFragment.TAG)
                .commit();
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        boolean result;
        // Returning true for home marks the event consumed; other items go to the default
        // handling.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                result = true;
                break;

            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    public void onConfigureMaps() {
        // Pushed onto the back stack under its tag, so Back returns to the screen it replaced.
        Fragment fragment = mFragmentManager.findFragmentByTag(ConfigureMapsFragment.TAG);
        if (fragment == null) fragment = ConfigureMapsFragment.newInstance();
        mFragmentManager.beginTransaction()
                .replace(R.id.fragment, fragment, ConfigureMapsFragment.TAG)
                .addToBackStack(ConfigureMapsFragment.TAG)
                .commit();
    }

    public void onMapConfigurationClicked(Uri mapSource) {
        // Same reuse-or-create and back-stack pattern as onConfigureMaps, with the map source Uri
        // handed to newInstance.
        Fragment fragment = mFragmentManager.findFragmentByTag(EditMapSourceFragment.TAG);
        if (fragment == null) fragment = EditMapSourceFragment.newInstance(mapSource);
        mFragmentManager.beginTransaction()
                .replace(R.id.fragment, fragment, EditMapSourceFragment.TAG)
                .addToBackStack(EditMapSourceFragment.TAG)
                .commit();
    }

    /**
     * Exposes the toolbar found in onCreate; it is null before onCreate runs.
     */
    public CustomToolbar getCustomActionBar() {
        return mCustomToolbar;
    }
}
