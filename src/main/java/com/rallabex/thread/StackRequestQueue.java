package com.rallabex.thread;

import java.util.Stack;

public class StackRequestQueue<T_Request> implements RequestQueue<T_Request>
{
    /**
     *  Requests are kept on a stack, so the most recently added request
     *  is taken first.
     */

    private final Stack<T_Request> mQueue = new Stack<>();

    @Override
    public synchronized void add(T_Request request) {
        mQueue.add(request);
        notify();
    }

    @Override
    public synchronized void clear()
    {
        mQueue.clear();
    }

    @Override
    public synchronized T_Request take() {
        // An empty stack gives null rather than throwing.
        if (mQueue.size() != 0)
        {
            return mQueue.pop();
        }

        return null;
    }

    @Override
    public synchronized boolean isEmpty() {
        return mQueue.size() == 0;
    }
}
