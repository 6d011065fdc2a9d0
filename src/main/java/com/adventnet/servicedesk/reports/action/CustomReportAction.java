/*
 * Dispatches on "module" to one of five report tasks. Each task stores its results as request
 * attributes, and every path ends at the "customReport" forward. The "query" branch runs caller
 * text: it first stores the user's account and site for parseReportQuery, then requires a single
 * SELECT and checks it against the columns hidden from the user (getRestrictedColumn, built on
 * getColumns) before runQuery executes it. Missing parameters and non-numeric ids anywhere are
 * caught and reported as one errorMessage.
 */
package com.adventnet.servicedesk.reports.action;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.reports.utils.CustomReportUtil;
import com.adventnet.servicedesk.reports.utils.MSPCustomReportDesigner;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;
import com.calvodex.servicedesk.reports.apifw.config.APIReportConfig;
import com.calvodex.servicedesk.reports.data.ReportDataUtil;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The custom reports (forward "customReport"), through CustomReportUtil.getInstance() and
 * ReportDataUtil.getInstance(). Request parameter "module":
 * <ul>
 * <li>none: the report modules the user may report on ("modules") and the reports of the folders
 * he may open ("reports", "folder: report");</li>
 * <li>"columns": the columns of module "moduleID" the user may use ("columns", id -> name), the
 * v3 names of its columns and additional fields ("apiNames", caption -> name) and the sub reports
 * of its summary reports the user may see ("subReports");</li>
 * <li>"filter", or "datapickerADVFilter" (its designer narrows technician lists by account): the
 * values offered by a filter on column "columnID" ("filterValues");</li>
 * <li>"run": a tabular report of module "moduleID" with the columns "columnIDs" (comma list) and
 * the rows whose column "filterColumnID" equals "filterValue" ("reportTitle", "reportRows", the
 * first row the column names; "reportData", each row by the columns' v3 names); a column not of
 * the module or a parent module is refused;</li>
 * <li>"query": the SELECT "query" with $Account, $Site and $LoggedInUser filled in
 * (parseReportQuery); one that names a column the user may not use is refused.</li>
 * </ul>
 * The report is for the account "persistentAccountId" (else the session's; "0" all accounts).
 * A refusal or a failed query sets "errorMessage".
 */
public class CustomReportAction {

	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		String module = request.getParameter("module");
		Long userId = ServiceDeskUtil.getInstance().getLoggedInUserID(request);
		CustomReportUtil util = CustomReportUtil.getInstance();
		// The parameter wins over the session value, and "0" is used when neither is present.
		Object accountId = request.getParameter("persistentAccountId") != null ? request.getParameter("persistentAccountId") : request.getSession().getAttribute("persistentAccountId");
		String account = accountId == null ? "0" : accountId.toString();
		try {
			if ("columns".equals(module)) {
				Long moduleId = Long.valueOf(request.getParameter("moduleID"));
				// The scoping criteria narrow the module's criterion to the columns this user may
				// use; getColumns keys them by COLUMN_ID in query order.
				request.setAttribute("columns", getColumns(moduleId, util.getReportColumnScopingCriteria(moduleId, new Criteria(Column.getColumn("ReportSubModules", "MODULE_ID"), moduleId, QueryConstants.EQUAL))));
				request.setAttribute("apiNames", util.getColumnAPINames(moduleId));
				request.setAttribute("subReports", util.getSubReportTitles(moduleId));
			} else if ("filter".equals(module) || "datapickerADVFilter".equals(module)) {
				// The designer is cast to MSPCustomReportDesigner; any other designer type throws
				// ClassCastException, which the catch below does not handle.
				MSPCustomReportDesigner designer = (MSPCustomReportDesigner) util.getDesignerObject(userId, request);
				request.setAttribute("filterValues", designer.getFilterValues(Long.valueOf(request.getParameter("columnID")), userId));
			} else if ("run".equals(module)) {
				Long moduleId = Long.valueOf(request.getParameter("moduleID"));
				// The module's name, not its id, is what gets compared with the available modules
				// list.
				Object moduleName = DataAccessUtil.getInstance().get("Report_Modules", new Criteria(Column.getColumn("Report_Modules", "MODULE_ID"), moduleId, QueryConstants.EQUAL)).getFirstValue("Report_Modules", "MODULE_NAME");
				if (!util.getAvailableModules(null).contains(moduleName)) {
					request.setAttribute("errorMessage", "This module is not available to you."); //No I18N
					return mapping.findForward("customReport");
				}
				// Every column id is trimmed, so "12, 15" gives 12 and 15, and checked against the
				// module's hierarchy before any report data is read. The first failing column
				// stops the run with an error that names it. A missing columnIDs throws
				// NullPointerException and gets the generic message.
				String[] ids = request.getParameter("columnIDs").split(",");
				Long[] columnIds = new Long[ids.length];
				for (int i = 0; i < ids.length; i++) {
					columnIds[i] = Long.valueOf(ids[i].trim());
					if (!ReportDataUtil.getInstance().checkcolumnModIdIsParent(moduleId, ReportDataUtil.getInstance().getColumnModuleID(columnIds[i]))) {
						request.setAttribute("errorMessage", "Column " + columnIds[i] + " is not of this module or a parent module."); //No I18N
						return mapping.findForward("customReport");
					}
				}
				String filterColumn = request.getParameter("filterColumnID");
				MSPCustomReportDesigner designer = (MSPCustomReportDesigner) util.getDesignerObject(userId, request);
				// A missing or empty filterColumnID means no filter; filterValue is passed on as
				// given, possibly null.
				List<List<Object>> rows = designer.getTabularReport(moduleId, columnIds, filterColumn == null || filterColumn.isEmpty() ? null : Long.valueOf(filterColumn), request.getParameter("filterValue"), userId);
				request.setAttribute("reportRows", rows);
				request.setAttribute("reportData", util.getReportData(moduleId, rows));
				// The report's properties; the run's account and site go into its APIReportConfig, which the title names.
				Properties props = util.getProperties(request);
				APIReportConfig config = APIReportConfig.getInstance().getAPIReportConfig();
				request.setAttribute("reportTitle", ReportDataUtil.getInstance().handleAccountSiteFilterInReportTitle(props.getProperty("reportTitle", String.valueOf(moduleName)), config.getFilterSiteID(), config.getFilterAccountID()));
			} else if ("query".equals(module)) {
				// Stored under keys such as "5_accountId" for user 5. This must happen before
				// parseReportQuery, which fills $Account and $Site from these keys; a missing site
				// becomes "-1".
				util.setUserReportProperties(userId + "_accountId", account);
				util.setUserReportProperties(userId + "_siteId", request.getParameter("site") == null ? "-1" : request.getParameter("site"));
				String query = util.parseReportQuery(userId, request.getParameter("query"));
				// Computed before the SELECT test, so the column check runs even for a query that
				// is then refused.
				String restricted = getRestrictedColumn(util, query);
				// The test is case-insensitive after trimming. A ";" anywhere refuses the query,
				// even inside a string literal, and this message takes precedence over the column
				// one.
				if (!query.trim().toLowerCase().startsWith("select") || query.contains(";")) {
					request.setAttribute("errorMessage", "Only one SELECT query can be run."); //No I18N
				} else if (restricted != null) {
					request.setAttribute("errorMessage", "The query names a column you may not report on: " + restricted); //No I18N
				} else {
					try {
						request.setAttribute("reportRows", runQuery(query));
					} catch (SQLException e) {
						// Only SQLException becomes a message, with the driver's text; any other
						// failure propagates out of execute.
						request.setAttribute("errorMessage", "The query failed: " + e.getMessage()); //No I18N
					}
				}
			} else {
				request.setAttribute("modules", util.getAvailableModules(null));
				request.setAttribute("reports", getReports(util, userId));
			}
		} catch (NumberFormatException | NullPointerException e) {
			request.setAttribute("errorMessage", "A module, a column or a query is missing or not a number."); //No I18N
		}
		return mapping.findForward("customReport");
	}

	/** The reports the user sees: "folder: report", the folders he may not open left out. */
	private static List<String> getReports(CustomReportUtil util, Long userId) throws Exception {
		// The criteria from getReportItemsQuery are narrowed by modifyCriteriaforReportFolders
		// before the query runs.
		SelectQueryImpl sql = util.getReportItemsQuery(null, null, userId);
		sql.setCriteria(ReportDataUtil.getInstance().modifyCriteriaforReportFolders(sql.getCriteria()));
		List<String> rejected = util.getRejectFilesListBasedOnPermission();
		DataObject reportsDO = DataAccessUtil.getInstance().get(sql);
		List<String> reports = new ArrayList<String>();
		Iterator rows = reportsDO.getRows("CustomReport_Details");
		while (rows.hasNext()) {
			Row report = (Row) rows.next();
			Iterator folders = reportsDO.getRows("CustomReport_Folder", report);
			// A report without a folder row is listed as "null: name", unless null is in the
			// rejected list.
			Object folder = folders.hasNext() ? ((Row) folders.next()).get("FOLDER_NAME") : null;
			if (!rejected.contains(folder)) {
				reports.add(folder + ": " + report.get("REPORT_NAME"));
			}
		}
		return reports;
	}

	/** The report columns within the criteria: id -> {DISPLAY_NAME, TABLE_NAME, COLUMN_NAME}. */
	private static Map<Long, Object[]> getColumns(Long moduleId, Criteria crit) throws Exception {
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ReportColumnDetails"));
		// An inner join, so report columns without a ReportSubModules row are never returned.
		// LinkedHashMap keeps the query order, and a repeated COLUMN_ID keeps the last row.
		sql.addJoin(new Join("ReportColumnDetails", "ReportSubModules", new String[] {"SUBMODULE_ID"}, new String[] {"SUBMODULE_ID"}, Join.INNER_JOIN));
		sql.addSelectColumn(Column.getColumn("ReportColumnDetails", "*"));
		sql.setCriteria(crit);
		Map<Long, Object[]> columns = new LinkedHashMap<Long, Object[]>();
		Iterator rows = DataAccessUtil.getInstance().get(sql).getRows("ReportColumnDetails");
		while (rows.hasNext()) {
			Row column = (Row) rows.next();
			columns.put((Long) column.get("COLUMN_ID"), new Object[] {column.get("DISPLAY_NAME"), column.get("TABLE_NAME"), column.get("COLUMN_NAME")});
		}
		return columns;
	}

	/** A column (TABLE.COLUMN) that the query names and that the user may not use in its module; null if none. */
	private static String getRestrictedColumn(CustomReportUtil util, String query) throws Exception {
		Iterator modules = util.getModuleNames().getRows("Report_Modules");
		while (modules.hasNext()) {
			Long moduleId = (Long) ((Row) modules.next()).get("MODULE_ID");
			Criteria ofModule = new Criteria(Column.getColumn("ReportSubModules", "MODULE_ID"), moduleId, QueryConstants.EQUAL);
			// Hidden means all of the module's columns minus those the scoping criteria allow the
			// user; the first hidden column found in any module is returned.
			Map<Long, Object[]> hidden = getColumns(moduleId, ofModule);
			hidden.keySet().removeAll(getColumns(moduleId, util.getReportColumnScopingCriteria(moduleId, ofModule)).keySet());
			for (Object[] column : hidden.values()) {
				// Table and column only need to appear somewhere in the query as whole words, not
				// together, so a hidden WorkOrder.TITLE is reported for "select TITLE from
				// WorkOrder".
				if (names(query, column[1]) && names(query, column[2])) {
					return column[1] + "." + column[2];
				}
			}
		}
		return null;
	}

	private static boolean names(String query, Object name) {
		// Pattern.quote keeps the name literal, and \b requires word edges, so "ID" does not match
		// inside "WORKORDERID". The match is case-insensitive, and a null name never matches.
		return name != null && Pattern.compile("\\b" + Pattern.quote(name.toString()) + "\\b", Pattern.CASE_INSENSITIVE).matcher(query).find();
	}

	/** The rows of the query, the first row its column labels. */
	private static List<List<Object>> runQuery(String query) throws Exception {
		List<List<Object>> rows = new ArrayList<List<Object>>();
		// try-with-resources closes the DataSet even when reading fails. Column indexes start at
		// 1. The header row is always added, so an empty result still yields a one-element list.
		try (DataSet ds = RelationalAPI.getInstance().executeQuery(query)) {
			List<Object> header = new ArrayList<Object>();
			for (int i = 1; i <= ds.getColumnCount(); i++) {
				header.add(ds.getColumnName(i));
			}
			rows.add(header);
			while (ds.next()) {
				List<Object> row = new ArrayList<Object>();
				for (int i = 1; i <= ds.getColumnCount(); i++) {
					row.add(ds.getValue(i));
				}
				rows.add(row);
			}
		}
		return rows;
	}
}
