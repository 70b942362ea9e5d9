/*
 * Client side of the tile download service: binds as a ServiceConnection, sends RequestCode
 * messages, and turns the service's Events messages back into TileDownloadServiceListener calls.
 * Connecting registers this client automatically, and every outgoing message carries this object's
 * Messenger as replyTo so the service can reply and later unregister it. Requests made while
 * disconnected are dropped silently.
 */
package com.rallabex.maps.service;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.annotation.Nullable;

import com.rallabex.maps.app.view.Tile;
import com.rallabex.service.IncomingHandler;

import java.io.Serializable;

public class TileDownloadServiceConnection implements ServiceConnection {

    /**
     * Shared instance created lazily by getInstance; the public constructor can still create
     * others.
     */
    private static TileDownloadServiceConnection mInstance;

    public enum Events {
        /** Events broadcasted to all clients. **/
        ON_CALCULATE_CACHE_PROGRESS,
        ON_REMOTE_TILE_LOADED,

    }

    static final String KEY_CALCULATE_CACHE_COUNTER = "key_calculate_cache_counter";
    static final String KEY_QUEUE_SIZE = "key_queue_size";

    private TileDownloadServiceListener mServiceListener;

    /** Messenger for communicating with service. */
    private @Nullable Messenger mService = null;

    /** Handler of incoming messages and message source, from service. */
    private final Messenger mMessenger;

    public static TileDownloadServiceConnection getInstance(){

        if (mInstance == null)
            mInstance = new TileDownloadServiceConnection();

        return mInstance;
    }

    /**
     * Creates the messenger that receives events from the tile download service.
     */
    public TileDownloadServiceConnection() {
        // Incoming events are decoded by ordinal, matching the service's use of Events.ordinal(),
        // and expect setServiceListener to have been called before the first one arrives.
        mMessenger = new Messenger(new IncomingHandler(new IncomingHandler.MessageProcessor() {
            @Override
            public void process(Message msg) {
                Events event = Events.values()[msg.what];
                switch(event){

                case ON_CALCULATE_CACHE_PROGRESS:

                    int counter = msg.getData().getInt(KEY_CALCULATE_CACHE_COUNTER);
                    // A counter of -1 marks the end of a calculation.
                    mServiceListener.onCalculateCacheProgress(counter);

                    break;

                case ON_REMOTE_TILE_LOADED:

                    Bundle data = msg.getData();

                    int queueSize = data.getInt(KEY_QUEUE_SIZE);
                    // The tile is rebuilt from the same bundle the service filled with
                    // tile.toBundle, next to the queue size.
                    mServiceListener.onTileCached(Tile.newInstance(data), queueSize);

                    break;

                }
            }
        }));
    }

    @Override
    public void onServiceConnected(ComponentName className,
            IBinder service) {

        mService = new Messenger(service);
        // Registration happens on every connect, which also clears a pending stop in the service.
        sendServiceMessage(TileDownloadService.RequestCode.MSG_REGISTER_CLIENT, null);

    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
        mService = null;
    }

    /**
     * Sends only the unregister message; the service then stops once its queue is empty.
     */
    public void unbind(){
        sendServiceMessage(TileDownloadService.RequestCode.MSG_UNREGISTER_CLIENT, null);
    }

    public void setServiceListener(TileDownloadServiceListener serviceListener){
        mServiceListener = serviceListener;
    }

    public void startCalculateAreaCache(int zoom, int x, int y, double tileSize, int serverId) {
        // The array order must match indices 0 to 4 read by the service, and tileSize is
        // truncated, for example 255.9 becomes 255.
        sendServiceMessage(TileDownloadService.RequestCode.MSG_START_CALCULATE_AREA_CACHE, new int[]{zoom, x, y, (int) tileSize, serverId});
    }

    public void cancelCalculateAreaCache() {
        sendServiceMessage(TileDownloadService.RequestCode.MSG_CANCEL_CALCULATE_AREA_CACHE, null);
    }

    public void reset() {
        sendServiceMessage(TileDownloadService.RequestCode.MSG_RESET_TILE_LOADERS, null);
    }

    private void sendServiceMessage(TileDownloadService.RequestCode requestCode, Serializable payload){

        if (mService != null) {
            try {
                Message msg = Message.obtain(null, requestCode.ordinal());
                // replyTo identifies this client to the service, both for registration and for
                // removal.
                msg.replyTo = mMessenger;

                Bundle bundle = new Bundle();
                bundle.putSerializable(TileDownloadService.KEY_PAYLOAD, payload);

                msg.setData(bundle);

                mService.send(msg);
            } catch (RemoteException e) {
                // There is nothing special we need to do if the service has crashed.
            }
        }

    }

}
