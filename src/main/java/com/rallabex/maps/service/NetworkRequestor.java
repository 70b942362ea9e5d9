/*
 * Single shared entry point: the first getInstance call builds a stack-backed queue and starts one
 * dispatcher on it, and later requests are just added to that queue.
 */
package com.rallabex.maps.service;

import com.rallabex.thread.MainLoopExecutor;
import com.rallabex.thread.StackRequestQueue;

public class NetworkRequestor {
    private static NetworkRequestor sInstance;
    private final StackRequestQueue<NetworkRequest> mStackRequestQueue = new StackRequestQueue<>();
    private NetworkDispatcher mNetworkDispatcher;

    public static NetworkRequestor getInstance(){
        if(sInstance == null){
            sInstance = new NetworkRequestor();
        }
        return sInstance;
    }

    private NetworkRequestor() {
        mNetworkDispatcher = new NetworkDispatcher(mStackRequestQueue, new MainLoopExecutor());
        mNetworkDispatcher.start();
    }

    public void enqueue(NetworkRequest networkRequest) {
        // Headers are kept in a map, so this replaces any User-Agent the request set itself.
        networkRequest.setHeader("User-Agent", "MapsMinus");
        mStackRequestQueue.add(networkRequest);
    }
}
