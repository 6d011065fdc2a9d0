// Stand-in for the vendor persistence framework: a process-wide cache of values that depend on
// database tables. Each entry is stored with the table names it was built from; removing cached
// data for a table drops every entry stored under it.
package com.adventnet.persistence.cache;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class CacheRepository {

    private static final class Entry {
        final Object value;
        final Set<String> tables;

        Entry(Object value, Set<String> tables) {
            this.value = value;
            this.tables = tables;
        }
    }

    private final Map<Object, Entry> entries = new ConcurrentHashMap<>();

    /** Stores the value under the key, tied to the given tables (may be null). */
    public void addToCache(Object key, Object value, List tableNames) {
        Set<String> tables = new HashSet<>();
        if (tableNames != null) {
            for (Object t : tableNames) {
                tables.add(String.valueOf(t).toUpperCase(Locale.ROOT));
            }
        }
        if (value == null) {
            entries.remove(key);
        } else {
            entries.put(key, new Entry(value, tables));
        }
    }

    public Object getFromCache(Object key) {
        Entry e = entries.get(key);
        return e == null ? null : e.value;
    }

    public void removeFromCache(Object key) {
        entries.remove(key);
    }

    /** Drops every entry stored under any of the tables. */
    public void removeCachedData(List tableNames) {
        if (tableNames == null) {
            return;
        }
        Set<String> gone = new HashSet<>();
        for (Object t : tableNames) {
            gone.add(String.valueOf(t).toUpperCase(Locale.ROOT));
        }
        for (Object key : new ArrayList<>(entries.keySet())) {
            Entry e = entries.get(key);
            if (e != null) {
                for (String t : e.tables) {
                    if (gone.contains(t)) {
                        entries.remove(key);
                        break;
                    }
                }
            }
        }
    }

    public void clear() {
        entries.clear();
    }
}
