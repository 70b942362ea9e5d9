/*
 * Passes each message that reaches this Handler's looper to the MessageProcessor given at
 * construction, and drops the message when that processor is null.
 */
package com.rallabex.service;

import android.os.Handler;
import android.os.Message;

public class IncomingHandler extends Handler {

    public interface MessageProcessor {
        void process(Message msg);
    }

    private final MessageProcessor mProcessor;

    public IncomingHandler(MessageProcessor processor) {
        mProcessor = processor;
    }

    @Override
    public void handleMessage(Message msg) {
        if (mProcessor != null)
        {
            mProcessor.process(msg);
        }
    }
}
