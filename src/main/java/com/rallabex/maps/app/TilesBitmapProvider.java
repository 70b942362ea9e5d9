/*
 * Supplies map tile bitmaps from an in-memory cache and fills that cache in the background. A miss
 * in getTileBitmap stores a null placeholder and queues the tile. The dispatcher started in the
 * constructor runs each queued tile through the find strategies, and the response is posted to the
 * main loop, where it replaces the placeholder and CacheUpdateListener is told. Placeholders
 * double as a validity check: reset clears them, so results for tiles requested before the reset
 * are dropped. Results tagged with another map id are dropped too.
 */
package com.rallabex.maps.app;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.rallabex.maps.app.strategies.BitmapFindStrategy;
import com.rallabex.maps.app.strategies.InDbFindStrategy;
import com.rallabex.maps.app.strategies.InNetworkFindStrategy;
import com.rallabex.maps.app.strategies.ResizeFromExistingTilesFindStrategy;
import com.rallabex.maps.app.utils.BitmapCache;
import com.rallabex.maps.app.view.Tile;
import com.rallabex.thread.MainLoopExecutor;
import com.rallabex.thread.RequestQueueDispatcher;
import com.rallabex.thread.StackRequestQueue;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class TilesBitmapProvider {
    private final BitmapCache mBitmapCache = new BitmapCache();
    @NonNull
    private List<BitmapFindStrategy> mFindStrategies = new ArrayList<>();
    @NonNull
    private StackRequestQueue<Tile> mRequestQueue = new StackRequestQueue<>();
    @Nullable
    private final RequestQueueDispatcher mRequestQueueDispatcher;
    @NonNull
    private final BitmapFindStrategy mInNetworkFindStrategy;
    private final AppConfiguration mConfiguration;
    private final CacheUpdateListener mUpdateListener;
    /**
     * Capture time in epoch milliseconds, set once in the constructor and used as "now" for expiry
     * checks; it is not refreshed afterwards.
     */
    private Long mToday = 0L;
    /**
     * Map whose tiles may enter the cache; stays 0 until setCurrentMapId is called.
     */
    private int mCurrentMapId;

    TilesBitmapProvider(AppConfiguration configuration,
                        CacheUpdateListener updateListener,
                        MapStateProvider mapStateProvider) {
        this.mConfiguration = configuration;
        this.mUpdateListener = updateListener;

        BitmapFindStrategy inTileContentProviderFindStrategy = new InDbFindStrategy(AppContentResolver.getInstance());
        mInNetworkFindStrategy = new InNetworkFindStrategy(AppContentResolver.getInstance());
        // The resize strategy is built on the database and network strategies.
        BitmapFindStrategy resizeFromExistingTilesFindStrategy = new ResizeFromExistingTilesFindStrategy(inTileContentProviderFindStrategy,
                mInNetworkFindStrategy, mConfiguration, mapStateProvider);

        // Order matters: the database is tried first, then the network, then resizing, and the
        // first non-null bitmap ends the search.
        mFindStrategies.add(inTileContentProviderFindStrategy);
        mFindStrategies.add(mInNetworkFindStrategy);
        mFindStrategies.add(resizeFromExistingTilesFindStrategy);

        Matrix matrix = new Matrix();
        matrix.postScale(mConfiguration.getDisplayScaledDensity(), mConfiguration.getDisplayScaledDensity());

        MainLoopExecutor mainLoopExecutor = new MainLoopExecutor();
        mRequestQueueDispatcher = createQueueDispatcher(mainLoopExecutor);
        // The dispatcher is started here, so tiles queued by requestTile are processed from
        // construction on.
        mRequestQueueDispatcher.start();
        mToday = new Date().getTime();
    }

    @SuppressWarnings("unchecked")
    @Nullable
    private RequestQueueDispatcher createQueueDispatcher(@NonNull final MainLoopExecutor mainLoopExecutor) {
        return new RequestQueueDispatcher<>(mRequestQueue,
                new RequestQueueDispatcher.RequestProcessor<Tile, FindResult>() {
                    @Nullable
                    @Override
                    public FindResult process(@NonNull Tile request) {
                        FindResult findResult = null;
                        for (BitmapFindStrategy findStrategy : mFindStrategies) {
                            Bitmap bitmap = findStrategy.findBitmap(request);
                            // A zero-width bitmap still ends the search and may trigger a refresh,
                            // but it leaves findResult null.
                            if (bitmap == null) continue;

                            if (bitmap.getWidth() > 0) {
                                findResult = new FindResult(request, bitmap);
                            }

                            boolean autoUpdate = mConfiguration.isAutoUpdate();
                            // Expiry in milliseconds: 7 days, for example, gives 7 × 86,400,000 =
                            // 604,800,000. With auto-update on, a tile whose cachedDate is older
                            // than that relative to mToday is also fetched from the network, while
                            // the copy already found is still returned now.
                            long expiration = mConfiguration.getBitmapExpirationInDays() * 1000L * 60 * 60 * 24;
                            if (autoUpdate && (mToday - request.cachedDate) > expiration) {
                                mInNetworkFindStrategy.findBitmap(request);
                            }
                            break;
                        }
                        return findResult;
                    }
                },
                new RequestQueueDispatcher.ResponseDelivery<Tile, FindResult>() {
                    @Override
                    public void postResponse(Tile request,
                                             @NonNull final FindResult response) {
                        mainLoopExecutor.execute(new Runnable() {
                            @Override
                            public void run() {
                                // A missing key means reset cleared the cache after the request,
                                // so the stale result is discarded. A serverId other than
                                // mCurrentMapId likewise means the map changed.
                                boolean cacheEntryExists = mBitmapCache.hasBitmap(response.tile.key);
                                // Check if map wasn't changed if user clicked on new map
                                if (cacheEntryExists && response.tile.serverId == mCurrentMapId) {
                                    mBitmapCache.put(response.tile.key, response.bitmap);
                                    mUpdateListener.onTileCachedInMemory(response.tile);
                                }
                            }
                        });
                    }

                    @Override
                    public void postError(Tile request,
                                          String error) {

                    }
                });
    }

    @Nullable
    public Bitmap getTileBitmap(@NonNull Tile tileInfo) {

        Bitmap bitmap = null;
        // hasBitmap tests for the key, not for a bitmap, so a pending null placeholder counts as a
        // hit and returns null without queueing the tile again.
        if (mBitmapCache.hasBitmap(tileInfo.key)) {
            bitmap = mBitmapCache.get(tileInfo.key);
        }
        else {
            mBitmapCache.put(tileInfo.key, null);
            requestTile(tileInfo);
        }
        return bitmap;
    }

    public void requestTile(Tile tileInfo) {
        mRequestQueue.add(tileInfo);
    }

    public void stopTask() {
        // Clears pending requests and cancels the dispatcher; nothing in this class restarts it.
        mRequestQueue.clear();
        if (mRequestQueueDispatcher != null) {
            mRequestQueueDispatcher.cancel(true);
        }
    }

    public void reset() {
        // Dropping the cache also removes the placeholders, which makes postResponse discard
        // results of requests already in flight.
        mRequestQueue.clear();
        mBitmapCache.clear();
    }

    /**
     * These bypass the queue and the memory cache and call the network strategy directly.
     */
    public void requestTileFromNetwork(Tile tileToDownload) {
        mInNetworkFindStrategy.findBitmap(tileToDownload);
    }

    public void requestTilesFromNetwork(List<Tile> tilesToDownload) {
        mInNetworkFindStrategy.findBitmaps(tilesToDownload);
    }

    public void setCurrentMapId(int currentMapId) {
        this.mCurrentMapId = currentMapId;
    }

    interface CacheUpdateListener  {
        void onTileCachedInMemory(Tile updatedTile);
    }

    private class FindResult {
        private final Tile tile;
        private final Bitmap bitmap;
        FindResult(Tile tile, Bitmap bitmap) {
            this.tile = tile;
            this.bitmap = bitmap;
        }
    }
}
