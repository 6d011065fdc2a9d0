/*
 * Holds one details map per thread, which is set and read whole. It also parses the account id out
 * of that map.
 */
package com.adventnet.servicedesk.utils;

import java.util.HashMap;

/**
 * Per-request account details: key "1" holds the current account id as a String ("0" for none or all),
 * the other keys are set by AccountUtil.setDetailsInThreadLocal.
 */
public class MSPThreadLocal {

	private static final ThreadLocal<HashMap> DETAILS = new ThreadLocal<>();

	public static HashMap get() {
		return DETAILS.get();
	}

	public static void set(HashMap details) {
		DETAILS.set(details);
	}

	public static Long getAccountId() {
		HashMap details = DETAILS.get();
		Object accountId = details == null ? null : details.get("1");
		// A blank or missing value gives null, " 42 " gives 42 and "0" gives 0. A non-numeric
		// value throws NumberFormatException.
		if (accountId == null || "".equals(accountId.toString().trim())) {
			return null;
		}
		return Long.valueOf(accountId.toString().trim());
	}
}
