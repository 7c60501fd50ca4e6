package com.belrera.util;

import java.util.Hashtable;

/**
 * Map from int keys to objects. It never evicts: it holds persisted per-connection flags.
 */
public final class ObjectCache {
    private final Hashtable table;

    public ObjectCache(int capacity) {
        table = new Hashtable(capacity);
    }

    /** Returns the value stored under key, or null. */
    public final Object get(int key) {
        // Keys are boxed as Integer, so equal int keys always reach the same entry.
        return table.get(new Integer(key));
    }

    public final void put(int key, Object value) {
        table.put(new Integer(key), value);
    }

    public final void remove(int key) {
        table.remove(new Integer(key));
    }
}
