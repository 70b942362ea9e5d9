/*
 * Tests of the tile find strategies against the app's content provider, run with native graphics
 * so that drawn pixels can be read back. cacheParentTile stores one 256-pixel tile for zoom 2, x
 * 1, y 1, source 1, painted red with a green upper-right quarter. The database strategy must find
 * that tile only under its own source. The resizing strategy, built on the database and network
 * strategies, must cut missing tiles out of it and queue missing ancestors. The file strategy is
 * checked on its own with the app configuration.
 */
package com.rallabex.maps.app.strategies;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.DisplayMetrics;

import com.rallabex.maps.app.AppConfiguration;
import com.rallabex.maps.app.MapStateProvider;
import com.rallabex.maps.app.utils.ProviderHelper;
import com.rallabex.maps.app.utils.Utils;
import com.rallabex.maps.app.view.Tile;
import com.rallabex.maps.provider.contracts.DownloadQueueContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FindStrategiesTest {

    /**
     * Each test gets a fresh Robolectric application, so the provider starts with no cached tiles
     * and an empty queue.
     */
    private final Application mApp = RuntimeEnvironment.getApplication();
    private final ContentResolver mResolver = mApp.getContentResolver();

    /** Rule (job 1): a tile cached for its map source is found with its cache date; the same tile of another source is not. */
    @Test
    public void inDbFindsOnlyTilesCachedForTheirSource() {
        cacheParentTile();
        Tile tile = new Tile(2, 1, 1, 1);
        Bitmap bitmap = new InDbFindStrategy(mResolver).findBitmap(tile);
        assertEquals(256, bitmap.getWidth());
        // A tile found in the database has its cachedDate filled from the stored row.
        assertTrue(tile.cachedDate > 0);
        // The same coordinates under source 2 find nothing, since lookups are keyed by source as
        // well as position.
        assertNull(new InDbFindStrategy(mResolver).findBitmap(new Tile(2, 1, 1, 2)));
    }

    /** Rule (job 1): a missing on-screen tile is cut from its nearest cached ancestor; missing ancestors are queued. */
    @Test
    public void resizeDrawsMissingTileFromCachedAncestor() throws Exception {
        cacheParentTile();
        AppConfiguration configuration = AppConfiguration.getInstance(mApp);
        // setDisplayMetrics is not public, so it is invoked by reflection to give the
        // configuration Robolectric's screen metrics before the strategy uses it.
        Method setDisplayMetrics = AppConfiguration.class.getDeclaredMethod("setDisplayMetrics", DisplayMetrics.class);
        setDisplayMetrics.setAccessible(true);
        setDisplayMetrics.invoke(configuration, mApp.getResources().getDisplayMetrics());
        // Every call on this proxy returns the Integer 0, giving a map state whose numbers are all
        // zero; a method with a return type that 0 cannot be cast to would fail.
        MapStateProvider mapState = (MapStateProvider) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{MapStateProvider.class}, (proxy, method, args) -> 0);
        ResizeFromExistingTilesFindStrategy strategy = new ResizeFromExistingTilesFindStrategy(
                new InDbFindStrategy(mResolver), new InNetworkFindStrategy(mResolver), configuration, mapState);

        // The ancestor at zoom 2 is x 7>>2 = 1, y 4>>2 = 1, the cached tile. Inside it the zoom-4
        // tile is column 7&3 = 3, row 4&3 = 0 of 64-pixel cells, so x 192..256, y 0..64. That lies
        // in the green quarter, so the scaled result is green at its centre.
        Tile tile = new Tile(4, 7, 4, 1);
        Bitmap bitmap = strategy.findBitmap(tile);
        assertEquals(Color.GREEN, bitmap.getPixel(128, 128));
        assertEquals(256, bitmap.getHeight());
        // A tile cut from an ancestor gets cachedDate Long.MAX_VALUE instead of a database date.
        assertEquals(Long.MAX_VALUE, tile.cachedDate);
        try (Cursor queue = mResolver.query(DownloadQueueContract.getQueueUri(), null, null, null, null)) {
            assertTrue(queue.getCount() == 1 && queue.moveToFirst());
            // Only the zoom-3 parent, x 7>>1 = 3, y 4>>1 = 2, is queued; the zoom-2 ancestor is
            // already cached.
            assertEquals(Tile.makeLongTileKey(3, 3, 2).longValue(), queue.getLong(queue.getColumnIndexOrThrow("tile_key")));
        }

        assertNull(strategy.findBitmap(new Tile(2, 1, 1, 2)));
        // Nothing is cached for source 2, so null comes back and two entries for that source end
        // up in the queue.
        assertEquals(2, ProviderHelper.getMapSourceQueueCount(mResolver, "2"));
        Tile offScreen = new Tile(4, 7, 4, 1);
        offScreen.offsetX = 100000;
        // Shifted far off screen, the same tile is neither drawn nor served.
        assertNull(strategy.findBitmap(offScreen));
    }

    /** Rule (job 1): the file strategy caches a tile without failing and finds none, as it has no tile folder. */
    @Test
    public void inFileCachesWithoutFailing() {
        InFileFindStrategy strategy = new InFileFindStrategy(AppConfiguration.getInstance(mApp));
        Tile tile = new Tile(2, 1, 1, 1);
        strategy.cache(tile, Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888));
        assertNull(strategy.findBitmap(tile));
    }

    private void cacheParentTile() {
        Bitmap bitmap = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.RED);
        Paint paint = new Paint();
        paint.setColor(Color.GREEN);
        // The green rectangle covers x 128..256, y 0..128, the upper-right quarter of the parent
        // tile.
        canvas.drawRect(128, 0, 256, 128, paint);
        ProviderHelper.insertBitmap(mResolver, new Tile(2, 1, 1, 1), Utils.bitmapToByteArray(bitmap));
    }
}
