/*
 * Tests of the tile download queue kept through the content resolver. add stores tiles and take
 * hands them back newest first, each once. Tiles are counted per source through ProviderHelper,
 * and clear removes one source or all of them. registerObserver lets the queue notice rows added
 * after it ran dry. The main looper must be idled before that notice arrives.
 */
package com.rallabex.maps.app.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.os.Looper;

import com.rallabex.maps.app.view.Tile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PersistentRequestQueueTest {

    private final ContentResolver mResolver = RuntimeEnvironment.getApplication().getContentResolver();
    /**
     * Each test gets a fresh application, so the queue's rows start empty.
     */
    private final PersistentRequestQueue mQueue = new PersistentRequestQueue(mResolver, null, 3000);

    /** Rule (jobs 1, 14): take() hands out each queued tile once, last first, then the tiles queued after it ran dry. */
    @Test
    public void takeReturnsQueuedTilesLastFirst() throws Exception {
        mQueue.add(new Tile(14, 100, 200, 1));
        // Adding the same tile twice stores it once, which is why the size below is 3 for four
        // adds.
        mQueue.add(new Tile(14, 100, 200, 1));
        mQueue.add(Arrays.asList(new Tile(15, 3, 4, 1), new Tile(16, 5, 6, 2)));
        // Registered after the first adds; those tiles are already counted without it.
        mQueue.registerObserver();

        assertEquals(3, mQueue.getSize());
        assertTile(16, 5, 6, 2, mQueue.take());
        assertTile(15, 3, 4, 1, mQueue.take());
        assertTile(14, 100, 200, 1, mQueue.take());
        // An empty queue returns null from take instead of waiting.
        assertNull(mQueue.take());
        assertTrue(mQueue.isEmpty());

        mQueue.add(new Tile(10, 7, 8, 1));
        // The change notification for the new row is only delivered once the main looper runs, and
        // isEmpty stays true until then.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(mQueue.isEmpty());
        assertTile(10, 7, 8, 1, mQueue.take());
        // A taken tile is removed from storage as well, so source 1 counts none afterwards.
        assertEquals(0, ProviderHelper.getMapSourceQueueCount(mResolver, "1"));
        mQueue.unregisterObserver();
    }

    /** Rule (job 7): tiles are counted per map source; clear(serverId) drops only that source's tiles, clear() all. */
    @Test
    public void clearDropsOneSourceOrAll() {
        mQueue.add(new Tile(14, 1, 1, 1));
        mQueue.add(new Tile(14, 1, 2, 1));
        mQueue.add(new Tile(14, 1, 1, 2));
        // Counts are asked for by the server id as a string, and tiles of source 2 do not count
        // toward source 1.
        assertEquals(2, ProviderHelper.getMapSourceQueueCount(mResolver, "1"));
        assertEquals(1, ProviderHelper.getMapSourceQueueCount(mResolver, "2"));

        mQueue.clear("1");
        assertEquals(0, ProviderHelper.getMapSourceQueueCount(mResolver, "1"));
        assertEquals(1, ProviderHelper.getMapSourceQueueCount(mResolver, "2"));

        mQueue.clear();
        assertEquals(0, ProviderHelper.getMapSourceQueueCount(mResolver, "2"));
    }

    private static void assertTile(int zoom, int x, int y, int serverId, Tile tile) {
        assertEquals(Arrays.asList(zoom, x, y, serverId), Arrays.asList(tile.zoom, tile.mapX, tile.mapY, tile.serverId));
    }
}
