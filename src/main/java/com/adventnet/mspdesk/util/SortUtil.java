/*
 * Sorts a map's entries by value into a fresh LinkedHashMap, so the result iterates in label
 * order; the input map is left unchanged.
 */
package com.adventnet.mspdesk.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Sorting helpers for the id-to-label maps shown in selection lists.
 */
public class SortUtil {

    /**
     * Returns a new map with the entries of the given map ordered by their values, compared as
     * text without regard to case. A null value sorts as empty text. A null map gives an empty map.
     */
    public static <K, V> Map<K, V> caseInSensitiveAlphabaticSortByValue(Map<K, V> map) {
        LinkedHashMap<K, V> sortedMap = new LinkedHashMap<K, V>();
        if (map == null) {
            return sortedMap;
        }
        List<Map.Entry<K, V>> entries = new ArrayList<Map.Entry<K, V>>(map.entrySet());
        // Collections.sort is stable, so values that are equal when case is ignored keep the input
        // map's iteration order. Example: {1="beta", 2="Alpha", 3=null} yields keys 3, 2, 1,
        // because null compares as "" and sorts first.
        Collections.sort(entries, new Comparator<Map.Entry<K, V>>() {
            @Override
            public int compare(Map.Entry<K, V> e1, Map.Entry<K, V> e2) {
                String v1 = e1.getValue() == null ? "" : e1.getValue().toString();
                String v2 = e2.getValue() == null ? "" : e2.getValue().toString();
                return v1.compareToIgnoreCase(v2);
            }
        });
        for (Map.Entry<K, V> entry : entries) {
            sortedMap.put(entry.getKey(), entry.getValue());
        }
        return sortedMap;
    }
}
