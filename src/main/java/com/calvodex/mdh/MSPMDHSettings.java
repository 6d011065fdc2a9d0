/*
 * Thin front over MDHSettings and DataAccess for account code. The setup flag, the default
 * helpdesk id and the criteria update are delegated to MDHSettings, while the data reads go to
 * DataAccess directly.
 */
package com.calvodex.mdh;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;

/**
 * The helpdesk settings as the account code uses them: data read across every helpdesk (the
 * account tables hold one row per account and helpdesk) and the default helpdesk.
 */
public class MSPMDHSettings {

	private static final MSPMDHSettings INSTANCE = new MSPMDHSettings();

	private MSPMDHSettings() {
	}

	public static MSPMDHSettings getInstance() {
		return INSTANCE;
	}

	public boolean isMDHSetup() {
		// Delegates, so both classes always agree on the setup flag.
		return MDHSettings.getInstance().isMDHSetup();
	}

	/** The seeded default helpdesk, which the sign-in filter sets for every request. */
	public Long getDefaultHelpdeskId() {
		return MDHSettings.DEFAULT_HELPDESK_ID;
	}

	/** Restricts the query to the current helpdesk; nothing to add with a single helpdesk. */
	public void updateHelpdeskCriteria(SelectQuery query) {
		MDHSettings.getInstance().updateHelpdeskCriteria(query);
	}

	/** Runs the query on the rows of every helpdesk, with no helpdesk filter added. */
	public DataObject getAllHelpdeskData(SelectQuery query) throws DataAccessException {
		// Goes to DataAccess without calling updateHelpdeskCriteria, so no helpdesk filter is
		// added to the query.
		return DataAccess.get(query);
	}

	/** The table's rows of every helpdesk that match the criteria. */
	public DataObject getAllHelpdeskData(String tableName, Criteria criteria) throws DataAccessException {
		return DataAccess.get(tableName, criteria);
	}
}
