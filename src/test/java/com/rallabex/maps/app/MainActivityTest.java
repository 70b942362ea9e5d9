/*
 * Checks end to end that opening the app fills the map's tile cache. Before each test MapsHost
 * starts the tile server and the download service, and it closes them afterwards. The test
 * launches the activity and waits until the cache stops growing.
 */
package com.rallabex.maps.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.coderminus.maps.R;
import com.rallabex.maps.MapsHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private MapsHost mHost;

    @Before
    public void setUp() throws Exception {
        mHost = new MapsHost();
    }

    @After
    public void tearDown() {
        mHost.close();
    }

    /** Job 1: the visible tiles of the active map come from the tile server through the service into its cache. */
    @Test
    public void openAppDownloadsAndCachesVisibleTiles() throws Exception {
        MainActivity activity = mHost.launch();

        int cached = mHost.waitForVisibleTiles(activity);

        assertTrue(cached > 0);
        // The server can serve a tile more than once, so the served count is at least the cached
        // count, not equal to it.
        assertTrue(mHost.server.getServedCount() >= cached);
        assertEquals(MapsHost.MAP_TITLE,
                ((TextView) activity.findViewById(R.id.main_map_name_text)).getText().toString());
    }
}
