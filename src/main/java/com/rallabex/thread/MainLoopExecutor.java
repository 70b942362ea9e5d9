/*
 * Runs each submitted Runnable on the Android main thread by posting it through a Handler bound to
 * the main looper. execute returns at once, and the commands run later on that thread.
 */
package com.rallabex.thread;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;

import java.util.concurrent.Executor;

public class MainLoopExecutor implements Executor {

    /**
     * Bound to the main looper when the object is created, so the executor can be built on any
     * thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    /** Posts each command to the main thread's looper. */
    private final Executor mResponsePoster = new Executor() {
        @Override
        public void execute(@NonNull Runnable command) {
            mHandler.post(command);
        }
    };

    @Override
    public void execute(Runnable runnable) {
        mResponsePoster.execute(runnable);
    }
}
