/*
 * Wires a request queue to a dispatcher. Each queued request is loaded over the network and then
 * parsed by the request itself. The outcome goes to the request's callbacks through an executor
 * the caller supplies. The processor and delivery are private and built in the constructor, so
 * callers choose only the queue and the executor.
 */
package com.rallabex.maps.service;

import android.util.Log;

import com.rallabex.thread.RequestQueue;
import com.rallabex.thread.RequestQueueDispatcher;

import java.io.IOException;
import java.util.concurrent.Executor;

public class NetworkDispatcher extends RequestQueueDispatcher<NetworkRequest, NetworkResponse>{
    private static final String TAG = "tag_network_dispatcher";

    public NetworkDispatcher(RequestQueue<NetworkRequest> requestQueue, Executor responseExecutor) {
        super(requestQueue, new NetworkRequestProcessor(), new NetworkResponseDelivery(responseExecutor));
    }

    private static class NetworkResponseDelivery implements ResponseDelivery<NetworkRequest, NetworkResponse> {
        private final Executor mResponseExecutor;

        public NetworkResponseDelivery(Executor responseExecutor){
            mResponseExecutor = responseExecutor;
        }

        @Override
        public void postResponse(NetworkRequest  request,  NetworkResponse response) {
            // Callbacks run on the given executor, not on the thread that processed the request.
            mResponseExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    request.onResponse(response);
                }
            });
        }

        @Override
        public void postError(NetworkRequest request, String error) {
            mResponseExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    request.onError(error);
                }
            });
        }
    }

    private static class NetworkRequestProcessor implements RequestProcessor<NetworkRequest, NetworkResponse> {
        private NetworkLoader mNetwork;

        public NetworkRequestProcessor(){
            mNetwork = new NetworkLoader(null);
        }

        @Override
        public NetworkResponse process(NetworkRequest networkRequest) {
            // This stays null if the load throws, so after an IOException parseNetworkResponse
            // receives null, and the base implementation returns it unchanged.
            NetworkResponse networkResponse = null;
            try {
                networkResponse = mNetwork.performRequest(networkRequest);
            } catch (IOException e) {
                Log.e(TAG, e.getMessage(), e);
            }
            return networkRequest.parseNetworkResponse(networkResponse);
        }

    }
}
