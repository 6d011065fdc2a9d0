/*
 * Gives static access to the account utility, which is taken once from the util-class registry,
 * and to the instance that MSPDeskUtil itself provides.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.mspdesk.util.MSPDeskUtil;

/**
 * Hands out the MSP utilities to code that names them by their role: the account utility (the
 * class the util-class registry holds under ACCOUNT_UTIL, made once) and MSPDeskUtil.
 */
public class MSPFactory {

	private static volatile AccountUtilStub accountUtil;

	private MSPFactory() {
	}

	public static AccountUtilStub getAccountUtil() throws Exception {
		// A null answer from the registry is not kept, so each later call asks the registry again.
		if (accountUtil == null) {
			accountUtil = (AccountUtilStub) ServiceDeskUtil.getUtilClassInstance("ACCOUNT_UTIL", null);
		}
		return accountUtil;
	}

	public static MSPDeskUtil getMSPDeskUtil() {
		return MSPDeskUtil.getInstance();
	}
}
