package com.adventnet.servicedesk.common;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the entries of a sorted map in the order they were put: a key sorts by the order in which
 * this comparator first saw it, and equal keys are the same key. Lists of views built with it come
 * out in the order they were written.
 */
public class CompareImpl implements Comparator {

    private final Map<Object, Integer> order = new HashMap<>();

    @Override
    public int compare(Object o1, Object o2) {
        return Integer.compare(position(o1), position(o2));
    }

    private int position(Object key) {
        return order.computeIfAbsent(key, k -> order.size());
    }
}
