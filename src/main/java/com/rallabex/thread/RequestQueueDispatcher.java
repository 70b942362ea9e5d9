/*
 * Background worker thread that drains a RequestQueue. On each pass it holds the queue's monitor,
 * takes one request, hands it to the RequestProcessor and passes the result or the failure to the
 * ResponseDelivery. When the queue is empty it waits on that same monitor, so whatever adds
 * requests must notify it, as StackRequestQueue.add does. Processing and delivery both run while
 * the monitor is held, so other threads that synchronize on the queue block until they finish.
 */
package com.rallabex.thread;

import android.util.Log;

public class RequestQueueDispatcher<T_Request, T_Response> extends Thread {

    public interface ResponseDelivery<T_Request, T_Response> {
        void postResponse(T_Request request, T_Response response);

        void postError(T_Request request, String message);
    }

    public interface RequestProcessor<T_Request, T_Response> {
        T_Response process(T_Request request);
    }

    private static final String TAG = "RequestQueueDispatcher";

    private final RequestQueue<T_Request> mQueue;
    private final RequestProcessor<T_Request, T_Response> mRequestProcessor;
    private final ResponseDelivery<T_Request, T_Response> mResponseDelivery;
    /**
     * Volatile so that a value set by cancel on another thread is seen by the loop.
     */
    private volatile boolean mQuit;

    public RequestQueueDispatcher(RequestQueue<T_Request> queue,
                                  RequestProcessor<T_Request, T_Response> requestProcessor,
                                  ResponseDelivery<T_Request, T_Response> responseDelivery) {
        mQueue = queue;
        mRequestProcessor = requestProcessor;
        mResponseDelivery = responseDelivery;
    }

    @Override
    public void run() {
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

        do {
            synchronized (mQueue) {
                if (!mQueue.isEmpty()) {
                    // Checked only once a request is waiting. A thread blocked in wait on an empty
                    // queue does not see the flag until the next add or an interrupt.
                    if (mQuit) {
                        break;
                    }

                    T_Request request = mQueue.take();

                    try {
                        T_Response response = mRequestProcessor.process(request);

                        // A null response delivers nothing, neither a response nor an error.
                        if (response != null) {
                            mResponseDelivery.postResponse(request, response);
                        }
                    } catch (Exception ex) {
                        Log.e(TAG, "Unhandled exception " + ex.toString());
                        mResponseDelivery.postError(request, "");
                    }
                } else {
                    try {
                        mQueue.wait();
                    } catch (InterruptedException ex) {
                        ex.printStackTrace();
                        // An interrupt stops the thread.
                        break;
                    }
                }
            }

            try {
                // Pauses 1 ms with the monitor released before the next pass; an interrupt during
                // this pause also ends the thread.
                Thread.sleep(1);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
                break;
            }
        } while(true);
    }

    public void cancel(boolean quit) {
       mQuit = quit;
    }
}
