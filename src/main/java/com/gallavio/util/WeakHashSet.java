package com.gallavio.util;

import java.util.Collections;
import java.util.Iterator;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * A set that does not keep its elements alive: an element nobody else references leaves it.
 */
public class WeakHashSet {

    private final Set<Object> set = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<Object, Boolean>()));

    public boolean add(Object o) {
        return set.add(o);
    }

    public boolean remove(Object o) {
        return set.remove(o);
    }

    public int size() {
        return set.size();
    }

    /**
     * @return an iterator over a copy of the elements still alive
     */
    public Iterator iterator() {
        synchronized (set) {
            return new java.util.ArrayList<Object>(set).iterator();
        }
    }
}
