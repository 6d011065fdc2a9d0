/*
 * Decides from the user's role and the account held in MSPThreadLocal whether generated queries
 * get account criteria.
 */
package com.adventnet.servicedesk.db.generator;

import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

/**
 * Account scoping of generated queries.
 */
public class MSPSQLGenerator {

	private MSPSQLGenerator() {
	}

	/**
	 * Whether queries of the current user must be limited by account: always for users other than
	 * SDAdmin (they see their own accounts only), and for SDAdmin when one account is chosen (the
	 * MSP thread-local account, key "1", is set and not "0").
	 */
	public static boolean canAppendAccountCriteria() throws Exception {
		if (!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) { //No I18N
			return true;
		}
		Long accountId = MSPThreadLocal.getAccountId();
		// Null and 0 both mean no single account is chosen, so an SDAdmin with either gets
		// unscoped queries.
		return accountId != null && accountId.longValue() != 0L;
	}
}
