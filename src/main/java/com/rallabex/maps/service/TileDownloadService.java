/*
 * Runs a long-lived Android service that downloads map tiles in the background and reports
 * progress to bound clients over Messenger. Clients send RequestCode messages to the messenger,
 * whose handler dispatches them to the on* methods. An area-cache request runs an AsyncTask that
 * generates Tile requests and writes them in batches to a PersistentRequestQueue. A
 * RequestQueueDispatcher drains that queue, loads each tile's bytes through the per-server loader,
 * stores them in the content provider, and posts the result back to every client. The dispatcher
 * runs only while network status and the mobile-download preference allow it, and the service
 * stops itself once no clients remain and no tiles are queued.
 */
package com.rallabex.maps.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.OperationApplicationException;
import android.database.ContentObserver;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.util.SparseArray;

import com.coderminus.maps.R;
import com.rallabex.maps.app.MainActivity;
import com.rallabex.maps.app.utils.LocalNetworkChangeReceiver;
import com.rallabex.maps.app.utils.PersistentRequestQueue;
import com.rallabex.maps.app.utils.ProviderHelper;
import com.rallabex.maps.app.utils.TileRequestGenerator;
import com.rallabex.maps.app.view.Tile;
import com.rallabex.maps.provider.contracts.ConfigurationContract;
import com.rallabex.service.IncomingHandler;
import com.rallabex.thread.MainLoopExecutor;
import com.rallabex.thread.RequestQueueDispatcher;
import com.rallabex.utils.NetworkUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class TileDownloadService extends Service {

    private static final String TAG = "tile_download_service";

    /**
     * ZERO based enumeration of request message codes corresponding to the
     * services api. **IMPORTANT**: Edit only by adding new elements below the existing ones.
     * NEVER change the order. Counting from ZERO, each position in this enumeration describes a request
     * from the client, and its position, the value of the message unique code.
     */
    enum RequestCode {

        /** Sent to the service to unregister the client. */
        MSG_UNREGISTER_CLIENT,

        /** Sent to the service to register the client. */
        MSG_REGISTER_CLIENT,

        /** Cancels a calculate cache request. */
        MSG_CANCEL_CALCULATE_AREA_CACHE,

        /** Reset the active tile loaders with the latest configuration from the database. */
        MSG_RESET_TILE_LOADERS,

        /**
         * Its payload is an int[] of zoom, x, y, tile size and server id, in that order;
         * onStartCalculateAreaCache reads them by index 0 to 4.
         */
        MSG_START_CALCULATE_AREA_CACHE

    }

    /**
     * Reply Messengers of registered clients. Each broadcast goes to all of them, and a client
     * whose send fails is dropped. An empty list is what allows the service to stop or show the
     * notification.
     */
    private @NonNull List<Messenger> mClients = new ArrayList<>();

    /** Used to generate a notification. */
    private NotificationManager mNotificationManager;

    private LocalNetworkChangeReceiver mNetworkChangeReceiver;

    private ContentObserver mConfigurationObserver;

    /**
     * Bundle key under which the client stores the request argument and the service reads it back;
     * both sides must use this same constant.
     */
    static final String KEY_PAYLOAD = "key_payload";


    /**
     * Maintains an active tile loader for each map server.
     */
    private final SparseArray<NetworkTileLoader> mTileLoaders = new SparseArray<>();
    /**
     * A string resource id reused only as a stable int for posting and cancelling the single
     * download notification.
     */
    private static final int NOTIFICATION_ID = R.string.dialog_button_download;

    /**
     * Queue of pending Tile requests. The calculate task fills it and the dispatcher drains it,
     * and checkStopConditions reads whether it is empty.
     */
    private PersistentRequestQueue mRequestQueue;
    /**
     * Replaced with a new instance in refreshRequestQueueState whenever the running one is no
     * longer alive, because a finished thread cannot be restarted.
     */
    @Nullable
    private RequestQueueDispatcher mRequestQueueDispatcher;

    /**
     * Remember if the service should be stopped when there are no clients and no tiles left in its queue.
     * This is used to delay the stopping of the service until the queue is empty.
     */
    private boolean mPendingStop;

    /**
     * Handles incoming messages from clients.
     */
    final Messenger messenger = new Messenger(new IncomingHandler(new IncomingHandler.MessageProcessor() {
        @Override
        public void process(@NonNull Message msg) {
            // The message code is the enum ordinal that the client sends, so a code outside 0..4
            // throws ArrayIndexOutOfBoundsException here.
            RequestCode req = RequestCode.values()[msg.what];
            // Null for every request except the area-cache start, which carries an int[].
            Serializable serializable = msg.getData().getSerializable(KEY_PAYLOAD);

            switch (req) {
            case MSG_REGISTER_CLIENT:
                onRegisterClient(msg.replyTo);
                break;
            case MSG_UNREGISTER_CLIENT:
                onUnregisterClient(msg.replyTo);
                break;
            case MSG_START_CALCULATE_AREA_CACHE:
                onStartCalculateAreaCache(msg.replyTo, (int[]) serializable);
                break;
            case MSG_CANCEL_CALCULATE_AREA_CACHE:
                onCancelCalculateAreaCache();
                break;
            case MSG_RESET_TILE_LOADERS:
                onResetTileLoaders();
                break;
            }

        }
    }));

    /**
     * Clearing and refilling under the same lock the dispatcher holds while loading a tile keeps a
     * load from running against a half-rebuilt array.
     */
    private void onResetTileLoaders() {
        synchronized (mTileLoaders) {
            mTileLoaders.clear();
            ProviderHelper.initTileLoaders(TileDownloadService.this, mTileLoaders);
        }
    }

    private void onCancelCalculateAreaCache() {

        // cancel(true) also interrupts the background thread, which wakes it from its 1 ms sleep
        // so the next tile callback sees isCancelled().
        if (mCalculateTask != null)
            mCalculateTask.cancel(true);

    }

    private void onUnregisterClient(Messenger replyTo) {

        mClients.remove(replyTo);

        // With the last client gone, stopping is requested but only happens once the queue is
        // empty too; otherwise downloads continue and updateClientsWithDownloadedTile takes over
        // notification and stopping.
        if (mClients.size() == 0){
            mPendingStop = true;
            checkStopConditions();
        }

    }

    private void onRegisterClient(Messenger replyTo) {

        // A bound client now shows progress, so the background notification is removed and any
        // pending stop is withdrawn.
        mClients.add(replyTo);
        mNotificationManager.cancel(NOTIFICATION_ID);
        mPendingStop = false;

    }

    @Override
    public void onCreate() {
        super.onCreate();

        mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Loaders are built only when none exist yet, one per map server, keyed by server id.
        if (mTileLoaders.size() == 0){
            ProviderHelper.initTileLoaders(this, mTileLoaders);
        }

        mRequestQueue = new PersistentRequestQueue(getContentResolver(), null, TimeUnit.SECONDS.toMillis(3));
        // The observer is removed again in onDestroy.
        mRequestQueue.registerObserver();

        final MainLoopExecutor mainLoopExecutor = new MainLoopExecutor();

        mRequestQueueDispatcher = createQueueDispatcher(mainLoopExecutor);
        // At creation the dispatcher starts only on Wi-Fi; a mobile connection, even with the
        // preference on, starts it only once the receiver or the configuration observer calls
        // refreshRequestQueueState.
        if (NetworkUtils.getConnectivityStatus(this) == NetworkUtils.TYPE_WIFI){
            mRequestQueueDispatcher.start();
        }

        mNetworkChangeReceiver =
                new LocalNetworkChangeReceiver(new LocalNetworkChangeReceiver.OnNetworkStatusChangedListener() {
                    @Override
                    public void onStatusChanged(int status) {
                        refreshRequestQueueState(status);
                    }
                });

        // Any change under the configuration URI, such as the download-on-mobile preference,
        // re-evaluates whether downloading is allowed, using the last network status the receiver
        // saw.
        getContentResolver().registerContentObserver(ConfigurationContract.CONFIGURATION_URI, /* notify for descendants */ true, mConfigurationObserver = new ContentObserver(new Handler()) {
            @Override
            public void onChange(boolean selfChange) {
                super.onChange(selfChange);
                refreshRequestQueueState(mNetworkChangeReceiver.getLastStatus());
            }
        });

        // Both connectivity and Wi-Fi state broadcasts feed refreshRequestQueueState through the
        // receiver's listener.
        IntentFilter filter = new IntentFilter();
        filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);

        registerReceiver(mNetworkChangeReceiver, filter);

    }

    /**
     * Starts or pauses the dispatcher for a given network status. When downloading is allowed, a
     * dead dispatcher is replaced by a new one with a fresh executor; otherwise the current one is
     * cancelled.
     */
    private void refreshRequestQueueState(int status){

        if (canDownload(status)) {

            // A cancel reaches a waiting thread only with its next request, so it is taken back
            // here.
            mRequestQueueDispatcher.cancel(false);
            if (!mRequestQueueDispatcher.isAlive()){

                mRequestQueueDispatcher = createQueueDispatcher(new MainLoopExecutor());
                mRequestQueueDispatcher.start();

            }

        } else {
            // cancel(true) is later withdrawn by cancel(false) if downloading becomes allowed
            // again while the thread is still alive.
            mRequestQueueDispatcher.cancel(true);
        }

    }

    /**
     * Example: TYPE_WIFI gives true; TYPE_MOBILE gives true only when the stored preference is
     * true; any other status gives false.
     */
    private boolean canDownload(int status){

        boolean canDownloadOnMobile = ProviderHelper.getDownloadOnMobilePreference(getContentResolver());

        return  (status == NetworkUtils.TYPE_WIFI) ||
                (status == NetworkUtils.TYPE_MOBILE && canDownloadOnMobile);

    }

    @Nullable
    private RequestQueueDispatcher createQueueDispatcher(@NonNull final MainLoopExecutor mainLoopExecutor) {
        return new RequestQueueDispatcher<>(mRequestQueue,
                new RequestQueueDispatcher.RequestProcessor<Tile, Integer>() {
                    @Override
                    public Integer process(@NonNull Tile tile) {

                        // The queue size is read before the tile is loaded, and that value is what
                        // clients receive as the queue size.
                        Integer result = mRequestQueue.getSize();

                        synchronized (mTileLoaders){
                            // Holding mTileLoaders keeps onResetTileLoaders from clearing the
                            // loaders during the load.
                            byte[] data = mTileLoaders.get(tile.serverId).loadBitmap(tile);
                            // When the loader returns null nothing is stored, but the response is
                            // still posted to clients.
                            if (data != null) insertBitmapInProvider(tile, data);
                        }

                        return result;
                    }
                },
                new RequestQueueDispatcher.ResponseDelivery<Tile, Integer>() {
                    @Override
                    public void postResponse(@NonNull final Tile request, @Nullable final Integer response) {
                        // Delivery is handed to the executor passed in, so client updates and the
                        // notification run there rather than on the dispatcher's thread.
                        mainLoopExecutor.execute(new Runnable() {
                            @Override
                            public void run() {
                                updateClientsWithDownloadedTile(request, response);
                            }
                        });
                    }

                    @Override
                    public void postError(Tile request, String error) {
                    }
                });
    }

    @Override
    public void onDestroy() {
        // Tears down in the reverse of onCreate: queue observer, configuration observer,
        // dispatcher, calculate task, then network receiver.
        mRequestQueue.unregisterObserver();
        getContentResolver().unregisterContentObserver(mConfigurationObserver);
        mRequestQueueDispatcher.cancel(true);
        onCancelCalculateAreaCache();
        unregisterReceiver(mNetworkChangeReceiver);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service if its process is killed.
        return START_STICKY;
    }

    /**
     * Shows an ongoing, indeterminate progress notification with the remaining count, tapping
     * which opens MainActivity; a count of zero or less removes it instead.
     */
    private void showNotification(final int queueSize) {

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);

        Intent resultIntent = new Intent(this, MainActivity.class);

        PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        builder.setContentTitle(getText(R.string.app_name))
                .setSmallIcon(R.drawable.ic_stat_download)
                .setContentIntent(resultPendingIntent)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setOngoing(true)
                .setAutoCancel(false)
                .setProgress(0, 0, true)
                .setContentText(getString(R.string.notification_downloading_tiles, queueSize));

        if (queueSize > 0)
            mNotificationManager.notify(NOTIFICATION_ID, builder.build());
        else {
            mNotificationManager.cancel(NOTIFICATION_ID);
        }

    }

    /**
     * Send a message to all active clients.
     *
     * @param msg the message to be sent
     */

    private void updateClients(Message msg) {
        /*
         * Have to iterate list backwards because if send fails, then the client has died
         * and has to be removed from list.
         */
        for (int i = mClients.size()-1; i >= 0; i--) {
            try {
                // The same Message is sent to each client in turn.
                mClients.get(i).send(msg);
            } catch (RemoteException e) {
                mClients.remove(i);
            }
        }

    }

    private void insertBitmapInProvider(@NonNull Tile tile, byte[] data){
        ProviderHelper.insertBitmap(getContentResolver(), tile, data);
    }

    private void checkStopConditions() {

        // All three must hold; for example, an unregister with 5 tiles still queued leaves the
        // service running.
        if (mPendingStop && mRequestQueue.isEmpty() && mClients.size() == 0) {
            Log.d(TAG, "checkStopConditions(): stopping");
            stopSelf();
        }

    }

    /**
     * Broadcasts one downloaded tile plus the queue size. With no clients bound, it updates the
     * notification instead and stops the service when the reported size reaches 0.
     */
    private void updateClientsWithDownloadedTile(@NonNull  Tile tile, int queueSize) {

        Bundle bundle = new Bundle();
        tile.toBundle(bundle);

        bundle.putInt(TileDownloadServiceConnection.KEY_QUEUE_SIZE, queueSize);

        updateClients(TileDownloadServiceConnection.Events.ON_REMOTE_TILE_LOADED, bundle);

        if (mClients.size() == 0) {

            showNotification(queueSize);

            /* When no clients are present and the queue is empty, stop the service. */
            if (queueSize == 0) stopSelf();

        }

    }

    private void updateClients(TileDownloadServiceConnection.Events eventCode, Bundle bundle){

        // The event ordinal becomes the message code, which the connection maps back with
        // Events.values().
        Message message = Message.obtain(null, eventCode.ordinal());
        message.setData(bundle);
        updateClients(message);

    }

    /**
     * The area-cache task currently running, if any; a new start or a cancel request cancels it
     * first.
     */
    private AsyncTask<Void, Tile, Void> mCalculateTask;

    private void onStartCalculateAreaCache(Messenger replyTo, final int[] mapState) {

        // Only one area calculation runs at a time; starting another cancels the previous one.
        if (mCalculateTask != null) mCalculateTask.cancel(true);

        mCalculateTask = new AsyncTask<Void, Tile, Void>() {

            // Number of tiles generated so far; it is reported with each queued batch.
            private Integer mCounter;
            List<Tile> mTileRequests = new ArrayList<>();

            @Override
            protected @Nullable Void doInBackground(Void... params) {

                // The five client values are passed in array order, along with a fixed 16 as the
                // last argument.
                TileRequestGenerator generator =
                        new TileRequestGenerator(mapState[0], mapState[1], mapState[2], mapState[3], mapState[4], 16);

                mCounter = 0;

                generator.generate(new TileRequestGenerator.TileRequestListener() {
                    @Override
                    public boolean onNextTile(Tile nextTile) {

                        boolean shouldContinue = true;

                        // Returning false stops the generator, so cancelling ends generation at
                        // the next tile rather than mid-batch.
                        if (!isCancelled()) {

                            mCounter++;

                            publishProgress(nextTile);

                            try {
                                // An interrupt from cancel(true) is only printed here; the loop
                                // then ends at the next callback through isCancelled().
                                Thread.sleep(1);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }

                        } else {
                            shouldContinue = false;
                        }

                        return shouldContinue;

                    }
                });

                return null;
            }

            @Override
            protected void onProgressUpdate(Tile... nextTile) {

                // Runs on the main thread, so mTileRequests is only touched there.
                mTileRequests.add(nextTile[0]);

                /* Requests are inserted into the queue in batches of 40. */
                if (mTileRequests.size() == 40) {
                    queueTileRequests();
                }

            }

            private void queueTileRequests() {

                try {
                    mRequestQueue.add(mTileRequests);
                } catch (RemoteException | OperationApplicationException e) {
                    // A failed batch write is rethrown unchecked, which ends the task with an
                    // exception.
                    throw new RuntimeException("Batch insertion of tile requests failed!");
                }

                mTileRequests.clear();

                // Example: after 80 tiles, two batches have been queued and clients received
                // counters 40 and 80.
                updateClientsWithCalculateCacheProgress(mCounter);

            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                // The last batch holds fewer than 40 requests.
                if (!mTileRequests.isEmpty()) {
                    queueTileRequests();
                }
                // A counter of -1 tells clients the calculation finished; after a cancel AsyncTask
                // calls onCancelled instead of this method, so neither the last partial batch nor
                // -1 is sent.
                updateClientsWithCalculateCacheProgress(-1);
            }

        };

        // Runs on AsyncTask's default executor.
        mCalculateTask.execute();

    }

    private void updateClientsWithCalculateCacheProgress(int counter){

        Bundle bundle = new Bundle();
        bundle.putInt(TileDownloadServiceConnection.KEY_CALCULATE_CACHE_COUNTER, counter);

        updateClients(TileDownloadServiceConnection.Events.ON_CALCULATE_CACHE_PROGRESS, bundle);

    }

}
