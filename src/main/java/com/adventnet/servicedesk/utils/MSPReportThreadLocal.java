/*
 * Keeps a per-thread map of report values that is made lazily on the first non-null set. Reads on
 * a thread that never set anything answer null.
 */
package com.adventnet.servicedesk.utils;

import java.util.HashMap;

/**
 * Values of the report run on the current thread, such as "IsScheduledReport" while a scheduled
 * report is generated.
 */
public class MSPReportThreadLocal {

	private static final ThreadLocal<HashMap<String, Object>> VALUES = new ThreadLocal<>();

	private MSPReportThreadLocal() {
	}

	/** The value kept under the key on this thread, or null. */
	public static Object get(String key) {
		HashMap<String, Object> values = VALUES.get();
		return values == null ? null : values.get(key);
	}

	/** Keeps the value under the key on this thread; a null value removes it. */
	public static void set(String key, Object value) {
		HashMap<String, Object> values = VALUES.get();
		// A value stays on the thread until it is set to null. The map itself is never taken off
		// the thread, so it lives as long as the thread.
		if (value == null) {
			if (values != null) {
				values.remove(key);
			}
			return;
		}
		// The map is made only when there is something to store, so clearing a key on a fresh
		// thread makes no map.
		if (values == null) {
			values = new HashMap<>();
			VALUES.set(values);
		}
		values.put(key, value);
	}
}
