/*
 * Per-thread key-value store: each thread gets its own HashMap on first use, so values set while
 * serving one request are not seen by other threads.
 */
package com.adventnet.mspdesk.servlet;

import java.util.HashMap;
import java.util.Map;

/**
 * Values kept for the request being served on this thread: "ruleAccountID" (the account a rule
 * runs for, as text), "15" (the HttpServletRequest) and "fromAPI".
 */
public class MSPCustomThreadLocal {

	private static final ThreadLocal<Map<String, Object>> VALUES = ThreadLocal.withInitial(HashMap::new);

	private MSPCustomThreadLocal() {
	}

	public static Object get(String key) {
		return VALUES.get().get(key);
	}

	public static void set(String key, Object value) {
		VALUES.get().put(key, value);
	}

	/** Forgets every value held for the thread; the sign-in filter may call it when a request ends. */
	public static void clear() {
		// remove() drops the whole map, so the thread's next get starts from a new, empty map.
		VALUES.remove();
	}
}
