/*
 * Gathers the catalogue queries and hooks behind custom reports. Most methods are either a single
 * DataAccessUtil or DBUtilities lookup or an empty default that a registered subclass can replace,
 * because callers obtain the instance through getInstance. The user report property methods only
 * delegate to ReportUtil. The v3 name mapping runs in three steps: initAPINames builds
 * caption-to-name maps for every module, getColumnAPINames picks one module's map, and
 * getReportData rekeys tabular rows with it. No state is kept on the instance.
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
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.reports.data.ReportDataUtil;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * The custom report catalogue: report modules (Report_Modules), the columns a user may pick
 * (ReportColumnDetails), the sub reports of a module's summary report, the report folders and
 * reports a user sees, the value lists of report filters, the v3 names of report columns and the
 * per-user report properties (kept by ReportUtil).
 */
public class CustomReportUtil {

	private static Logger logger = Logger.getLogger(CustomReportUtil.class.getName());

	/**
	 * Protected, so a subclass can be registered under CUSTOM_REPORT_UTIL while other callers go
	 * through getInstance.
	 */
	protected CustomReportUtil() {
	}

	/** The instance registered under CUSTOM_REPORT_UTIL, so that callers reach the MSP override. */
	public static CustomReportUtil getInstance() {
		Object instance = ServiceDeskUtil.getUtilClassInstance("CUSTOM_REPORT_UTIL", null); //No I18N
		// When nothing suitable is registered, a new plain instance is made on each call; this is
		// harmless because the class holds no instance fields.
		return instance instanceof CustomReportUtil ? (CustomReportUtil) instance : new CustomReportUtil();
	}

	/** The report designer of the user, with the request's report properties (req null: unchanged). */
	public CoreReportDesigner getDesignerObject(Long userId, HttpServletRequest req) throws Exception {
		// The request's parameters replace the designer's properties as a whole; they are not
		// merged into them.
		CoreReportDesigner designer = DesignerObject.getDesignerObject(userId);
		if (req != null) {
			designer.setProperties(getProperties(req));
		}
		return designer;
	}

	/** The id of the report module of that name (a bundle key), or null. */
	public Long getModuleIdByName(String moduleName) throws Exception {
		Object moduleId = DBUtilities.getInstance().getResultObject("Report_Modules", new Criteria(Column.getColumn("Report_Modules", "MODULE_NAME"), moduleName, QueryConstants.EQUAL), "MODULE_ID"); //No I18N
		// Cast through Number, so the id is a Long whatever numeric type the lookup returns.
		return moduleId == null ? null : ((Number) moduleId).longValue();
	}

	/** Logs the account and site report properties of the current user. */
	public void showUserReportProperties() {
		Long userId = ServiceDeskUtil.getInstance().getUserId();
		// Logged at FINE, so nothing appears unless that level is enabled for this logger.
		logger.log(Level.FINE, "Report properties of user {0}: accountId={1}, siteId={2}", //No I18N
				new Object[] {userId, getUserReportProperties(userId + "_accountId"), getUserReportProperties(userId + "_siteId")}); //No I18N
	}

	public void setUserReportProperties(String key, Object obj) throws Exception {
		ReportUtil.getInstance().setUserReportProperties(key, obj);
	}

	public Object getUserReportProperties(String key) {
		return ReportUtil.getInstance().getUserReportProperties(key);
	}

	public void removeUserProperty(String key) {
		ReportUtil.getInstance().removeUserProperty(key);
	}

	/** The query of the values of a report filter: the column of the table. */
	public SelectQueryImpl constructSQL(String table, String column_name, String subModId) throws Exception {
		// No criteria are added, so the query selects the column's value from every row of the
		// table.
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable(table));
		sql.addSelectColumn(Column.getColumn(table, column_name));
		return sql;
	}

	/** Reads the report columns hidden from some roles; none here. */
	public void populateRestrictedReportCols() throws Exception {
	}

	/** A query report's query for the user; here as it is. */
	public String parseReportQuery(Long userId, String query) {
		return query;
	}

	/** Adds entries of its own to the value list of a filter on the column; none here. */
	public void addLoggedInUsertoDisplayColumns(ArrayList col_data, String column_name) throws Exception {
	}

	/** The report modules (Report_Modules rows). */
	public DataObject getModuleNames() throws Exception {
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Report_Modules")); //No I18N
		sql.addSelectColumn(Column.getColumn("Report_Modules", "*")); //No I18N
		return DataAccessUtil.getInstance().get(sql);
	}

	/** The names of the report modules the user may report on: every module not restricted. */
	public Vector getAvailableModules(String reportTypeId) throws Exception {
		// isProduct is passed as TRUE. With the default empty restriction list, every module name
		// is returned.
		DataObject modulesDO = getModuleNames();
		ArrayList<String> restricted = getRestrictedModules(Boolean.TRUE, modulesDO);
		Vector modules = new Vector();
		Iterator rows = modulesDO.getRows("Report_Modules"); //No I18N
		while (rows.hasNext()) {
			String name = (String) ((Row) rows.next()).get("MODULE_NAME"); //No I18N
			if (!restricted.contains(name)) {
				modules.add(name);
			}
		}
		return modules;
	}

	/**
	 * The reports of a folder the user sees: his own and those of every user, of the report type
	 * when one is given.
	 */
	public SelectQueryImpl getReportItemsQuery(String reportType, Long folderID, Long userId) throws Exception {
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("CustomReport_Details")); //No I18N
		sql.addJoin(new Join("CustomReport_Details", "CustomReport_Folder", new String[] {"FOLDERID"}, new String[] {"FOLDERID"}, Join.INNER_JOIN)); //No I18N
		sql.addSelectColumn(Column.getColumn("CustomReport_Details", "*")); //No I18N
		sql.addSelectColumn(Column.getColumn("CustomReport_Folder", "*")); //No I18N
		// Starts from the user's site restriction, so the folder and type filters can only narrow
		// it.
		Criteria crit = ReportDataUtil.getInstance().getSiteRestrictedCriteria(userId);
		if (folderID != null) {
			crit = crit.and(new Criteria(Column.getColumn("CustomReport_Details", "FOLDERID"), folderID, QueryConstants.EQUAL)); //No I18N
		}
		// A type that is not all digits after trimming is ignored rather than failing, and the
		// query then covers every report type.
		if (reportType != null && reportType.trim().matches("\\d+")) {
			crit = crit.and(new Criteria(Column.getColumn("CustomReport_Details", "REPORTTYPE_ID"), Long.valueOf(reportType.trim()), QueryConstants.EQUAL)); //No I18N
		}
		sql.setCriteria(crit);
		return sql;
	}

	/** The names of the report folders the user may not open; none here. The list may be added to. */
	public List<String> getRejectFilesListBasedOnPermission() throws Exception {
		return new ArrayList<String>();
	}

	/** The columns a user may pick in a module: those shown (DISPLAY_STATUS), within the criteria. */
	public Criteria getReportColumnScopingCriteria(Long moduleId, Criteria criteria) throws Exception {
		Criteria shown = new Criteria(Column.getColumn("ReportColumnDetails", "DISPLAY_STATUS"), Boolean.TRUE, QueryConstants.EQUAL); //No I18N
		// ANDed with the caller's criteria; a null criteria gives the display test alone.
		return criteria == null ? shown : criteria.and(shown);
	}

	/** The sub reports of the module's summary reports. */
	protected SelectQueryImpl getSubReportsSQLForModuleId(Long moduleId) throws Exception {
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("SummaryMainReportDetails")); //No I18N
		// The main report's REPORTID matches the mapping's REPORT_ID, so a module with several
		// summary reports lists the sub reports of all of them.
		sql.addJoin(new Join("SummaryMainReportDetails", "SubReportMapping", new String[] {"REPORTID"}, new String[] {"REPORT_ID"}, Join.INNER_JOIN)); //No I18N
		sql.addSelectColumn(Column.getColumn("SummaryMainReportDetails", "*")); //No I18N
		sql.addSelectColumn(Column.getColumn("SubReportMapping", "*")); //No I18N
		sql.setCriteria(new Criteria(Column.getColumn("SummaryMainReportDetails", "MODULE_ID"), moduleId, QueryConstants.EQUAL)); //No I18N
		return sql;
	}

	/** The titles (bundle keys) of the sub reports of the module's summary reports that the user may see. */
	public List<String> getSubReportTitles(Long moduleId) throws Exception {
		List<String> titles = new ArrayList<String>();
		// Titles follow the order in which the DataObject returns the SubReportMapping rows, and
		// duplicates are kept.
		Iterator rows = DataAccessUtil.getInstance().get(getSubReportsSQLForModuleId(moduleId)).getRows("SubReportMapping"); //No I18N
		while (rows.hasNext()) {
			titles.add((String) ((Row) rows.next()).get("REPORT_TITLE")); //No I18N
		}
		return titles;
	}

	/** The names of the report modules hidden from the user; none here. The list may be added to. */
	public ArrayList<String> getRestrictedModules(Boolean isProduct, DataObject dObj) throws Exception {
		return new ArrayList<String>();
	}

	/** The report properties of the request: its parameters. */
	public Properties getProperties(HttpServletRequest req) throws Exception {
		// Only the first value of a multi-valued parameter is kept, since getParameter returns the
		// first value.
		Properties props = new Properties();
		Enumeration names = req.getParameterNames();
		while (names.hasMoreElements()) {
			String name = (String) names.nextElement();
			String value = req.getParameter(name);
			if (value != null) {
				props.setProperty(name, value);
			}
		}
		return props;
	}

	/**
	 * The v3 names of the report columns per module: for each module with an API_NAME, the caption
	 * of each of its columns (in the current user's language) to the column's API_NAME.
	 */
	protected HashMap<String, HashMap<String, String>> initAPINames() throws Exception {
		HashMap<String, HashMap<String, String>> columnAPINames = new HashMap<String, HashMap<String, String>>();
		// Captions are translated with the current user's locale, so the maps are keyed in that
		// user's language.
		SDResourceBundle bnd = new SDResourceBundle(ResourcesUtil.getInstance().getLocale(ServiceDeskUtil.getInstance().getUserId()));
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Report_Modules")); //No I18N
		// The LEFT joins keep modules that have no sub modules or columns, and such a module gets
		// an empty map.
		sql.addJoin(new Join("Report_Modules", "ReportSubModules", new String[] {"MODULE_ID"}, new String[] {"MODULE_ID"}, Join.LEFT_JOIN)); //No I18N
		sql.addJoin(new Join("ReportSubModules", "ReportColumnDetails", new String[] {"SUBMODULE_ID"}, new String[] {"SUBMODULE_ID"}, Join.LEFT_JOIN)); //No I18N
		sql.addSelectColumn(Column.getColumn("Report_Modules", "*")); //No I18N
		sql.addSelectColumn(Column.getColumn("ReportSubModules", "*")); //No I18N
		sql.addSelectColumn(Column.getColumn("ReportColumnDetails", "*")); //No I18N
		// Comparing with null through NOT_EQUAL keeps only modules whose API_NAME is set.
		sql.setCriteria(new Criteria(Column.getColumn("Report_Modules", "API_NAME"), null, QueryConstants.NOT_EQUAL)); //No I18N
		DataObject dataObject = DataAccessUtil.getInstance().get(sql);
		Iterator modules = dataObject.getRows("Report_Modules"); //No I18N
		while (modules.hasNext()) {
			Row moduleRow = (Row) modules.next();
			String moduleApiName = (String) moduleRow.get("API_NAME"); //No I18N
			// Modules that share one API_NAME share one map, and their captions merge into it.
			HashMap<String, String> names = columnAPINames.get(moduleApiName);
			if (names == null) {
				names = new HashMap<String, String>();
				columnAPINames.put(moduleApiName, names);
			}
			Iterator subModules = dataObject.getRows("ReportSubModules", moduleRow); //No I18N
			while (subModules.hasNext()) {
				Row subModule = (Row) subModules.next();
				// The additional fields of the sub module's table (ColumnAliases): caption -> v3 name (getAPINameForUDF).
				Iterator udfs = DataAccessUtil.getInstance().get("ColumnAliases", new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), subModule.get("TABLE_NAME"), QueryConstants.EQUAL)).getRows("ColumnAliases"); //No I18N
				while (udfs.hasNext()) {
					Row udf = (Row) udfs.next();
					if (udf.get("API_NAME") != null && udf.get("ALIASNAME") != null) { //No I18N
						names.put((String) udf.get("ALIASNAME"), ReportDataUtil.getInstance().getAPINameForUDF((String) udf.get("API_NAME"), (String) udf.get("TABLENAME"), moduleApiName, (String) udf.get("FIELD_TYPE"), null)); //No I18N
					}
				}
				Iterator columns = dataObject.getRows("ReportColumnDetails", subModule); //No I18N
				while (columns.hasNext()) {
					Row colRow = (Row) columns.next();
					if (colRow.get("API_NAME") != null && colRow.get("DISPLAY_NAME") != null) { //No I18N
						// Keyed by the translated caption, the same text that getReportData builds
						// from the header row.
						names.put(bnd.getString((String) colRow.get("DISPLAY_NAME")), (String) colRow.get("API_NAME")); //No I18N
					}
				}
			}
		}
		return columnAPINames;
	}

	/** The v3 names of the module's columns (initAPINames): caption -> v3 name; none for a module without API_NAME. */
	public HashMap<String, String> getColumnAPINames(Long moduleId) throws Exception {
		Object moduleApiName = DBUtilities.getInstance().getResultObject("Report_Modules", new Criteria(Column.getColumn("Report_Modules", "MODULE_ID"), moduleId, QueryConstants.EQUAL), "API_NAME"); //No I18N
		// Builds the maps for every module on each call and keeps only this module's map.
		HashMap<String, String> names = moduleApiName == null ? null : initAPINames().get(moduleApiName);
		// Never null, so callers can use containsKey and get directly.
		return names == null ? new HashMap<String, String>() : names;
	}

	/**
	 * A tabular report of the module (the first row its column names, bundle keys) as report data:
	 * each row's values under the v3 names of their columns (the caption when a column has none), a
	 * value not applicable (null) under the name getAPINameForNACase gives.
	 */
	public List<Map<String, Object>> getReportData(Long moduleId, List<List<Object>> reportRows) throws Exception {
		List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
		// An empty list returns no data, and a header row alone also gives an empty list.
		if (reportRows.isEmpty()) {
			return data;
		}
		HashMap<String, String> apiNames = getColumnAPINames(moduleId);
		SDResourceBundle bnd = new SDResourceBundle(ResourcesUtil.getInstance().getLocale(ServiceDeskUtil.getInstance().getUserId()));
		List<String> names = new ArrayList<String>();
		for (Object key : reportRows.get(0)) {
			String caption = bnd.getString(String.valueOf(key));
			// A caption with no recorded v3 name is kept as the key itself.
			names.add(apiNames.containsKey(caption) ? apiNames.get(caption) : caption);
		}
		// Each data row needs at least as many cells as the header; the LinkedHashMap keeps the
		// header's column order.
		for (List<Object> row : reportRows.subList(1, reportRows.size())) {
			Map<String, Object> values = new LinkedHashMap<String, Object>();
			for (int i = 0; i < names.size(); i++) {
				// A null cell goes under its column's NA-case name, still with null as the value.
				values.put(row.get(i) == null ? ReportDataUtil.getInstance().getAPINameForNACase(names.get(i)) : names.get(i), row.get(i));
			}
			data.add(values);
		}
		return data;
	}
}
