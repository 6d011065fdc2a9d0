/*
 * Limits report filter value lists and tabular report queries to accounts: the account in the
 * designer's "account_id" property, else the accounts MSPFactory's account util gives for the
 * user. getFilterValues and getTabularReport both read column definitions through getColumnDO.
 * Each then builds a query on a base table and reaches other tables through join, which follows
 * TABLE_JOINS paths recursively and records joined tables in a shared list. The account criteria
 * are always put on AccountDefinition.ORG_ID, so AccountDefinition is joined before they are
 * added.
 */
package com.adventnet.servicedesk.reports.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.db.generator.MSPSQLGenerator;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.utils.SDQueryExecutor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Report designer that builds the value lists of report filters and limits them by account: the
 * account chosen for the report (property "account_id"), else every account of the user. It also
 * runs a tabular report: chosen columns of a module, one filter, the rows of the report's accounts.
 */
public class MSPCustomReportDesigner extends CoreReportDesigner {

	/**
	 * How the tables of a module's columns are reached from its base table (the table of one of its
	 * sub modules): table -> {table joined from, its column, this table's column}. The path to
	 * AccountDefinition gives each row its account.
	 */
	private static final Map<String, String[][]> TABLE_JOINS = new LinkedHashMap<String, String[][]>();
	static {
		// Each step reads {table, table joined from, column there, column here}; a step's source
		// is the base or another table of the same base, so join can walk back to the base. For a
		// WorkOrder base, reaching AaaUser first joins WorkOrderStates on WORKORDERID, then
		// AaaUser on OWNERID = USER_ID.
		TABLE_JOINS.put("WorkOrder", new String[][] { //No I18N
				{ "WorkOrderAccountMapping", "WorkOrder", "WORKORDERID", "WORKORDERID" }, //No I18N
				{ "AccountDefinition", "WorkOrderAccountMapping", "ACCOUNTID", "ORG_ID" }, //No I18N
				{ "WorkOrderStates", "WorkOrder", "WORKORDERID", "WORKORDERID" }, //No I18N
				{ "AaaUser", "WorkOrderStates", "OWNERID", "USER_ID" }, //No I18N
				{ "WorkorderToContract", "WorkOrder", "WORKORDERID", "WORKORDERID" }, //No I18N
				{ "AccountContract", "WorkorderToContract", "CONTRACTID", "CONTRACTID" } }); //No I18N
		TABLE_JOINS.put("Resources", new String[][] { //No I18N
				{ "ResourceAccountMapping", "Resources", "RESOURCEID", "RESOURCEID" }, //No I18N
				{ "AccountDefinition", "ResourceAccountMapping", "ACCOUNTID", "ORG_ID" } }); //No I18N
	}

	public MSPCustomReportDesigner() {
	}

	/**
	 * The query of the values of a report filter: the filter list of the report catalogue
	 * (CustomReportUtil.constructSQL), users (AaaUser) being those of the desk (SDUser), within cri.
	 */
	protected SelectQueryImpl getFilterSQL(String table, String column_name, String subModId, Criteria cri, Long userId, DataObject dObject) throws Exception {
		// The catalogue query comes first; the extra criteria and the account criteria are ANDed
		// with whatever criteria it already has, never replacing them.
		SelectQueryImpl sql = CustomReportUtil.getInstance().constructSQL(table, column_name, subModId);
		if ("AaaUser".equals(table)) { //No I18N
			// The inner join keeps only AaaUser rows that have a matching SDUser row.
			sql.addJoin(new Join("AaaUser", "SDUser", new String[] {"USER_ID"}, new String[] {"USERID"}, Join.INNER_JOIN)); //No I18N
		}
		if (cri != null) {
			sql.setCriteria(sql.getCriteria() == null ? cri : sql.getCriteria().and(cri));
		}
		// Only a WorkOrder or Resources table is a TABLE_JOINS key. Its path to AccountDefinition
		// is joined with the table itself as base, and the account criteria are added only when
		// that join succeeds; other tables, AaaUser among them, are not limited by account.
		if (TABLE_JOINS.containsKey(table) && join(sql, table, "AccountDefinition", new ArrayList<String>(Arrays.asList(table)))) { //No I18N
			addAccountCriteria(sql, "AccountDefinition", "ORG_ID", userId); //No I18N
		} else if ("AccountDefinition".equals(table)) { //No I18N
			addAccountCriteria(sql, table, "ORG_ID", userId); //No I18N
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
		// Example: " 42 " is trimmed and gives ORG_ID = 42; null, "0", blank or text such as "all"
		// falls back to the user's accounts.
		if (accountId != null && accountId.trim().matches("\\d+") && !"0".equals(accountId.trim())) { //No I18N
			return new Criteria(Column.getColumn(tableName, columnName), Long.valueOf(accountId.trim()), QueryConstants.EQUAL);
		}
		return getUserAccountsCriteria(tableName, columnName, userId);
	}

	private Criteria getUserAccountsCriteria(String tableName, String columnName, Long userId) throws Exception {
		ArrayList accounts = userId == null ? new ArrayList() : MSPFactory.getAccountUtil().getUserAccounts(userId);
		// A null user or a user without accounts gets the single value -1, so the IN criteria is
		// never built from an empty list.
		return new Criteria(Column.getColumn(tableName, columnName), accounts.isEmpty() ? new Long[] {-1L} : accounts.toArray(), QueryConstants.IN);
	}

	/** The report column (ReportColumnDetails joined to its ReportSubModules row). */
	private static DataObject getColumnDO(Criteria crit) throws Exception {
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ReportColumnDetails")); //No I18N
		sql.addJoin(new Join("ReportColumnDetails", "ReportSubModules", new String[] {"SUBMODULE_ID"}, new String[] {"SUBMODULE_ID"}, Join.INNER_JOIN)); //No I18N
		sql.addSelectColumn(Column.getColumn("ReportColumnDetails", "*")); //No I18N
		sql.addSelectColumn(Column.getColumn("ReportSubModules", "*")); //No I18N
		sql.setCriteria(crit);
		return DataAccessUtil.getInstance().get(sql);
	}

	/**
	 * The values a filter on the report column offers the user, each once, in the order read, with
	 * the entries the catalogue adds (addLoggedInUsertoDisplayColumns).
	 */
	public ArrayList getFilterValues(Long columnId, Long userId) throws Exception {
		// An unknown column id leaves the DataObject without ReportColumnDetails rows, and an
		// empty list is returned before any filter query runs.
		DataObject columnDO = getColumnDO(new Criteria(Column.getColumn("ReportColumnDetails", "COLUMN_ID"), columnId, QueryConstants.EQUAL)); //No I18N
		ArrayList values = new ArrayList();
		if (!columnDO.containsTable("ReportColumnDetails")) { //No I18N
			return values;
		}
		Row column = columnDO.getFirstRow("ReportColumnDetails"); //No I18N
		String columnName = (String) column.get("COLUMN_NAME"); //No I18N
		SelectQueryImpl sql = getFilterSQL((String) column.get("TABLE_NAME"), columnName, String.valueOf(column.get("SUBMODULE_ID")), null, userId, columnDO); //No I18N
		// The callback collects the first selected column (index 1) of every result row; nulls and
		// duplicates are dropped afterwards, keeping first occurrences in read order.
		List<Object> read = SDQueryExecutor.execQuery(sql, ds -> {
			List<Object> list = new ArrayList<Object>();
			while (ds.next()) {
				list.add(ds.getValue(1));
			}
			return list;
		});
		for (Object value : read) {
			if (value != null && !values.contains(value)) {
				values.add(value);
			}
		}
		CustomReportUtil.getInstance().addLoggedInUsertoDisplayColumns(values, columnName);
		return values;
	}

	/**
	 * A tabular report of the module: the chosen columns that the user may use (in the order
	 * chosen), of the rows whose filter column equals the filter value ("${LOGGEDINUSER}": the
	 * user's name), within the report's account (account_id) when the rows are limited by account
	 * (MSPSQLGenerator), and for a user other than SDAdmin within his accounts. The first row holds
	 * the column names (bundle keys).
	 */
	public List<List<Object>> getTabularReport(Long moduleId, Long[] columnIds, Long filterColumnId, String filterValue, Long userId) throws Exception {
		// The filter column is fetched along with the chosen ones so its TABLE_NAME and
		// COLUMN_NAME are at hand, though only columnIds go into the header.
		List<Long> wanted = new ArrayList<Long>(Arrays.asList(columnIds));
		if (filterColumnId != null) {
			wanted.add(filterColumnId);
		}
		Criteria crit = new Criteria(Column.getColumn("ReportSubModules", "MODULE_ID"), moduleId, QueryConstants.EQUAL); //No I18N
		crit = crit.and(new Criteria(Column.getColumn("ReportColumnDetails", "COLUMN_ID"), wanted.toArray(), QueryConstants.IN)); //No I18N
		// Columns outside the module or left out by the catalogue's scoping criteria have no row
		// here and are skipped below.
		DataObject columnDO = getColumnDO(CustomReportUtil.getInstance().getReportColumnScopingCriteria(moduleId, crit));

		String base = null;
		Iterator subModules = DataAccessUtil.getInstance().get("ReportSubModules", new Criteria(Column.getColumn("ReportSubModules", "MODULE_ID"), moduleId, QueryConstants.EQUAL)).getRows("ReportSubModules"); //No I18N
		// The first sub module whose table has a TABLE_JOINS entry becomes the base; the loop
		// stops once one is found.
		while (subModules.hasNext() && base == null) {
			String table = (String) ((Row) subModules.next()).get("TABLE_NAME"); //No I18N
			base = TABLE_JOINS.containsKey(table) ? table : null;
		}
		List<List<Object>> report = new ArrayList<List<Object>>();
		// With no usable base, or no reachable chosen column, the result is an empty list without
		// a header row.
		if (base == null) {
			return report;
		}
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable(base));
		List<String> joined = new ArrayList<String>();
		joined.add(base);
		List<Object> header = new ArrayList<Object>();
		for (Long columnId : columnIds) {
			Row column = columnDO.getRow("ReportColumnDetails", new Criteria(Column.getColumn("ReportColumnDetails", "COLUMN_ID"), columnId, QueryConstants.EQUAL)); //No I18N
			// A column is selected and given a header entry only when its row exists and its table
			// can be joined, so header entry i always matches result column i+1.
			if (column != null && join(sql, base, (String) column.get("TABLE_NAME"), joined)) { //No I18N
				sql.addSelectColumn(Column.getColumn((String) column.get("TABLE_NAME"), (String) column.get("COLUMN_NAME"))); //No I18N
				header.add(column.get("DISPLAY_NAME")); //No I18N
			}
		}
		if (header.isEmpty()) {
			return report;
		}
		// AccountDefinition is joined even when no account criteria follow; the result is not
		// checked because both possible bases have a path to it.
		join(sql, base, "AccountDefinition", joined); //No I18N
		// Account criteria apply only when MSPSQLGenerator.canAppendAccountCriteria allows them.
		// Without the SDAdmin role they are also ANDed with the user's own accounts, so an
		// account_id outside those accounts yields no rows.
		Criteria rowCrit = MSPSQLGenerator.canAppendAccountCriteria() ? getAccountCriteria("AccountDefinition", "ORG_ID", userId) : null; //No I18N
		if (rowCrit != null && !ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) { //No I18N
			rowCrit = rowCrit.and(getUserAccountsCriteria("AccountDefinition", "ORG_ID", userId)); //No I18N
		}
		Row filter = filterColumnId == null ? null : columnDO.getRow("ReportColumnDetails", new Criteria(Column.getColumn("ReportColumnDetails", "COLUMN_ID"), filterColumnId, QueryConstants.EQUAL)); //No I18N
		// The filter is left out when the filter column has no row, no value is given, or its
		// table cannot be joined.
		if (filter != null && filterValue != null && join(sql, base, (String) filter.get("TABLE_NAME"), joined)) { //No I18N
			// Example: "${LOGGEDINUSER}" becomes ServiceDeskUtil's user name for userId; any other
			// value is compared as the given string.
			Object value = "${LOGGEDINUSER}".equals(filterValue) ? ServiceDeskUtil.getInstance().getUserName(userId) : filterValue; //No I18N
			Criteria filterCrit = new Criteria(Column.getColumn((String) filter.get("TABLE_NAME"), (String) filter.get("COLUMN_NAME")), value, QueryConstants.EQUAL); //No I18N
			rowCrit = rowCrit == null ? filterCrit : rowCrit.and(filterCrit);
		}
		if (rowCrit != null) {
			sql.setCriteria(rowCrit);
		}
		report.add(header);
		// Each result row holds every selected column in select order, in line with the header
		// added just before.
		report.addAll(SDQueryExecutor.execQuery(sql, ds -> {
			List<List<Object>> rows = new ArrayList<List<Object>>();
			while (ds.next()) {
				List<Object> row = new ArrayList<Object>();
				for (int i = 1; i <= ds.getColumnCount(); i++) {
					row.add(ds.getValue(i));
				}
				rows.add(row);
			}
			return rows;
		}));
		return report;
	}

	/** Joins the table (and the tables on its way) to the base table's query; false when it cannot be reached. */
	private static boolean join(SelectQueryImpl sql, String base, String table, List<String> joined) {
		// The base is in joined from the start, which ends the recursion, and a table joined
		// earlier is never joined again.
		if (joined.contains(table)) {
			return true;
		}
		// base must be a TABLE_JOINS key, since get would return null otherwise; both callers make
		// sure of this.
		for (String[] step : TABLE_JOINS.get(base)) {
			if (step[0].equals(table)) {
				// The source table is joined first, so each join is added after the table it
				// starts from.
				if (!join(sql, base, step[1], joined)) {
					return false;
				}
				// Left joins keep base rows lacking a mapping, contract or owner, with nulls in
				// those columns.
				sql.addJoin(new Join(step[1], step[0], new String[] {step[2]}, new String[] {step[3]}, Join.LEFT_JOIN));
				joined.add(table);
				return true;
			}
		}
		return false;
	}
}
