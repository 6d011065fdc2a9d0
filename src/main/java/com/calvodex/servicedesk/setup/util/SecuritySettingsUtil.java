/*
 * Unlocks login accounts by deleting their AccountLockDetails rows in one delete keyed on
 * ACCOUNT_ID. The class has no shared instance, so callers create it with new.
 */
package com.calvodex.servicedesk.setup.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.utils.DataAccessUtil;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Security settings of sign-in. A login account (AaaAccount) locked after failed sign-ins has an
 * AccountLockDetails row.
 */
public class SecuritySettingsUtil {

	private static final Logger LOGGER = Logger.getLogger(SecuritySettingsUtil.class.getName());

	/** Unlocks the login accounts: removes their AccountLockDetails rows (null ids are skipped). */
	public void removeAccountLockDetails(ArrayList<Long> accountIds) throws Exception {
		// Null ids are copied out into a separate list, so the IN list holds only real ids and the
		// caller's list is left as it was. The caller's list itself must not be null, since the
		// for-each would throw.
		ArrayList<Long> ids = new ArrayList<>();
		for (Long id : accountIds) {
			if (id != null) {
				ids.add(id);
			}
		}
		// An empty or all-null input returns here, before an IN criteria with no values is built.
		if (ids.isEmpty()) {
			return;
		}
		int count = DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("AccountLockDetails", "ACCOUNT_ID"), ids.toArray(), QueryConstants.IN));
		LOGGER.log(Level.FINE, "Removed {0} account locks", count);
	}
}
