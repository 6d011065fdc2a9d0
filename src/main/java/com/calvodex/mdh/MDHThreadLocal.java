/*
 * Keeps a per-thread user, helpdesk and string flags in three ThreadLocals that the static getters
 * and setters read and write; clear empties all three at the end of a request.
 */
package com.calvodex.mdh;

import java.util.HashMap;
import java.util.Map;

/**
 * The current user, helpdesk and per-call flags of the request being served on this thread.
 * The sign-in filter sets the user and helpdesk; code switches the helpdesk for a while and restores it.
 */
public class MDHThreadLocal {

	private static final ThreadLocal<Long> USER = new ThreadLocal<>();
	private static final ThreadLocal<Long> HELPDESK = new ThreadLocal<>();
	/**
	 * withInitial gives every thread its own empty map on first use, so the info calls never meet
	 * a null map.
	 */
	private static final ThreadLocal<Map<String, String>> INFO = ThreadLocal.withInitial(HashMap::new);

	public static Long getUserId() {
		return USER.get();
	}

	public static void setUserId(Long userId) {
		USER.set(userId);
	}

	public static Long getHelpdesk() {
		return HELPDESK.get();
	}

	public static void setHelpdeskId(Long helpdeskId) {
		HELPDESK.set(helpdeskId);
	}

	public static String getAdditionalInfo(String key) {
		return INFO.get().get(key);
	}

	public static void setAdditionalInfo(String key, boolean value) {
		// Stored as "true" or "false"; readers compare the string.
		INFO.get().put(key, String.valueOf(value));
	}

	public static void removeAdditionalInfo(String key) {
		INFO.get().remove(key);
	}

	/** Forgets everything held for the thread; the sign-in filter calls it when a request ends. */
	public static void clear() {
		// Container threads are reused, so without this the next request on the thread would see
		// these values.
		USER.remove();
		HELPDESK.remove();
		INFO.remove();
	}
}
