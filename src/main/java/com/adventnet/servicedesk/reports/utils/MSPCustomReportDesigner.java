package com.adventnet.servicedesk.reports.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.MSPFactory;

import java.util.ArrayList;
import java.util.Properties;

/**
 * Report designer that builds the value lists of report filters and limits them by account: the
 * account chosen for the report (property "account_id"), else every account of the user.
 */
public class MSPCustomReportDesigner extends CoreReportDesigner {

	public MSPCustomReportDesigner() {
	}

	/** The query of the values of a report filter: the column of the table, within cri. */
	protected SelectQueryImpl getFilterSQL(String table, String column_name, String subModId, Criteria cri, Long userId, DataObject dObject) throws Exception {
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable(table));
		sql.addSelectColumn(Column.getColumn(table, column_name));
		if (cri != null) {
			sql.setCriteria(cri);
		}
		return sql;
	}

	/** ANDs the account criteria on the table's account column to the query's criteria. */
	protected void addAccountCriteria(SelectQueryImpl sql, String tableName, String columnName, Long userId) throws Exception {
		Criteria accountCrit = getAccountCriteria(tableName, columnName, userId);
		Criteria crit = sql.getCriteria();
		sql.setCriteria(crit == null ? accountCrit : crit.and(accountCrit));
	}

	/**
	 * The account column equal to the report's account (property "account_id", when set and not
	 * "0"), else within the user's accounts.
	 */
	protected Criteria getAccountCriteria(String tableName, String columnName, Long userId) throws Exception {
		Properties props = getProperties();
		String accountId = props == null ? null : props.getProperty("account_id"); //No I18N
		if (accountId != null && accountId.trim().matches("\\d+") && !"0".equals(accountId.trim())) { //No I18N
			return new Criteria(Column.getColumn(tableName, columnName), Long.valueOf(accountId.trim()), 0);
		}
		ArrayList accounts = userId == null ? new ArrayList() : MSPFactory.getAccountUtil().getUserAccounts(userId);
		return new Criteria(Column.getColumn(tableName, columnName), accounts.isEmpty() ? new Long[] {-1L} : accounts.toArray(), 8);
	}
}
