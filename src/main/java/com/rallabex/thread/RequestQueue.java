/*
 * Minimal store of pending requests that RequestQueueDispatcher drains one take at a time.
 */
package com.rallabex.thread;

public interface RequestQueue<T_Request> {
    void add(T_Request request);

    void clear();

    T_Request take();

    boolean isEmpty();
}
