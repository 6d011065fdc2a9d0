/*
 * Stops solutions being shown to the user groups of accounts that became inactive, with one delete
 * driven by a subquery over UserGroupsAccMapping. The number of removed mapping rows is logged.
 */
package com.adventnet.servicedesk.kbase.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.servicedesk.utils.DataAccessUtil;

import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Solutions of accounts: a solution is shown to the user groups it is mapped to
 * (SolutionUGMapping), and a user group may belong to an account (UserGroupsAccMapping).
 */
public class MSPSolutionUtil {

	private static final Logger LOGGER = Logger.getLogger(MSPSolutionUtil.class.getName());

	private static final MSPSolutionUtil INSTANCE = new MSPSolutionUtil();

	private MSPSolutionUtil() {
	}

	public static MSPSolutionUtil getInstance() {
		return INSTANCE;
	}

	/** Solutions are no longer shown to the user groups of the inactive accounts. */
	public void handleAccountInactiveForSolutions(Long[] accountIds) throws Exception {
		// Null or empty input returns before any query is built, so an IN over an empty array
		// never reaches the database.
		if (accountIds == null || accountIds.length == 0) {
			return;
		}
		SelectQuery groups = new SelectQueryImpl(Table.getTable("UserGroupsAccMapping"));
		groups.addSelectColumn(Column.getColumn("UserGroupsAccMapping", "USERGROUPID"));
		groups.setCriteria(new Criteria(Column.getColumn("UserGroupsAccMapping", "ACCOUNTID"), accountIds, QueryConstants.IN));
		// The subquery selects every user group mapped to any given account, so one delete covers
		// them all. For example, accounts [3, 4] owning groups 10 and 11 lose every
		// SolutionUGMapping row for 10 or 11.
		Criteria crit = new Criteria(Column.getColumn("SolutionUGMapping", "USERGROUPID"), new DerivedColumn("USERGROUPID", groups), QueryConstants.IN);
		int count = DataAccessUtil.getInstance().delete(crit);
		LOGGER.log(Level.INFO, "{0} solution mappings removed for inactive accounts {1}", new Object[] { count, Arrays.toString(accountIds) });
	}
}
