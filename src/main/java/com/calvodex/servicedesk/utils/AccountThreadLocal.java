/*
 * Holds one account id per thread. A value stays until it is set again, so the request code resets
 * it to null when it finishes.
 */
package com.calvodex.servicedesk.utils;

/** The account an API call is scoped to; null or 0 means no account. */
public class AccountThreadLocal {

	private static final ThreadLocal<Long> ACCOUNT = new ThreadLocal<>();

	public static Long getAccountId() {
		return ACCOUNT.get();
	}

	public static void setAccountId(Long accountId) {
		ACCOUNT.set(accountId);
	}
}
