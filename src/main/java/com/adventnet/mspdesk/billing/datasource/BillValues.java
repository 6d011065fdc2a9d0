/*
 * Immutable holder of one bill's totals: the four values are set once in the constructor and only
 * read back through the getters, so no reader can change an instance while it sits in the cache.
 */
package com.adventnet.mspdesk.billing.datasource;

import java.io.Serializable;

/**
 * The totals of one generated contract bill. The bill report keeps an instance in the cache (under
 * the key stored in the user report property "<userId>_cacheKey_<contractId>") and the bill run
 * reads it back to write the BillHistory row. Units are those of the contract's plan: requests for
 * incident plans, milliseconds for hourly plans.
 */
public class BillValues implements Serializable {

	/**
	 * A fixed serial version keeps serialized instances readable as long as the fields stay the
	 * same.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Held as the text passed in; nothing here parses or rounds it.
	 */
	private final String netAmount;
	private final String closingBalance;
	private final Long toppedUpAllowance;
	private final Long totalConsumed;

	/**
	 * @param netAmount the amount to pay, as a decimal number ("125.50")
	 * @param closingBalance the allowance left at the end of the period, as a number
	 * @param toppedUpAllowance the top-up allowance of the period
	 * @param totalConsumed the units consumed in the period
	 */
	public BillValues(String netAmount, String closingBalance, Long toppedUpAllowance, Long totalConsumed) {
		this.netAmount = netAmount;
		this.closingBalance = closingBalance;
		this.toppedUpAllowance = toppedUpAllowance;
		this.totalConsumed = totalConsumed;
	}

	public String getNetAmount() {
		return netAmount;
	}

	public String getClosingBalance() {
		return closingBalance;
	}

	public Long getToppedUpAllowance() {
		return toppedUpAllowance;
	}

	public Long getTotalConsumed() {
		return totalConsumed;
	}
}
