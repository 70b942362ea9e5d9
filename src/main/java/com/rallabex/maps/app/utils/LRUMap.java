/*
 * A LinkedHashMap in access order with a size cap. Each get or put moves the entry to the most
 * recent end. After an insertion, the least recently used entry is removed once the size exceeds
 * mMaxCapacity.
 */
package com.rallabex.maps.app.utils;

import java.util.LinkedHashMap;
import java.util.Map;

public class LRUMap<K, V> extends LinkedHashMap<K, V> {
    private static final long serialVersionUID = 1L;

    private int mMaxCapacity;

    public LRUMap(int initialCapacity, int maxCapacity) {
        super(initialCapacity, 0.75f, true);
        mMaxCapacity = maxCapacity;
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
        return size() > mMaxCapacity;
    }
}
