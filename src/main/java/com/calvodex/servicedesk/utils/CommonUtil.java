/*
 * Formats doubles for display through a lazily created shared instance; the synchronized
 * getInstance keeps two threads from creating two instances.
 */
package com.calvodex.servicedesk.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Small helpers shared by the views.
 */
public class CommonUtil {

	private static CommonUtil instance = null;

	public static synchronized CommonUtil getInstance() {
		if (instance == null) {
			instance = new CommonUtil();
		}
		return instance;
	}

	/**
	 * The number as plain text rounded to two decimals, without trailing zeros or exponent
	 * (e.g. 12.5, 100, 33.33); "0" for null, NaN or infinity.
	 */
	public String getDoubleAsString(Double value) {
		if (value == null || value.isNaN() || value.isInfinite()) {
			return "0";
		}
		// valueOf starts from the double's shortest decimal text, so 2.675 rounds HALF_UP to 2.68.
		// stripTrailingZeros turns 100.00 into 1E+2, which toPlainString prints as 100.
		BigDecimal decimal = BigDecimal.valueOf(value.doubleValue()).setScale(2, RoundingMode.HALF_UP).stripTrailingZeros();
		return decimal.toPlainString();
	}
}
