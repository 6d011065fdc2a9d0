/*
 * Compares any two objects by their String.valueOf text, ignoring case, so null compares as the
 * text "null".
 */
package com.adventnet.servicedesk.common;

import java.util.Comparator;

/**
 * Orders texts alphabetically without regard to case; texts that differ only in case are equal.
 */
public class AlphabeticSortImpl implements Comparator {

    @Override
    public int compare(Object o1, Object o2) {
        return String.valueOf(o1).compareToIgnoreCase(String.valueOf(o2));
    }
}
