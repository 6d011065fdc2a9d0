/*
 * Returns 0 when the two objects are equal or both null and 1 otherwise, whichever order the
 * arguments come in.
 */
package com.adventnet.servicedesk.common;

import java.util.Comparator;

/**
 * Keeps the entries of a sorted map in the order they were put: any key that is not equal to
 * another sorts after it. Lists of views built with it come out in the order they were written.
 */
public class CompareImpl implements Comparator {

    @Override
    public int compare(Object o1, Object o2) {
        if (o1 == null ? o2 == null : o1.equals(o2)) {
            return 0;
        }
        return 1;
    }
}
