/*
 * Serves CI lookups, access checks and change history to the CMDB actions. getInstance creates the
 * class registered under CMDB_UTIL on first use and caches it in a static field.
 * isUserAllowedForCI guards CI reads. insertCIHistoryInfo is called after a CI is added or updated
 * and builds one CIHistory row plus its CIHistoryDiff rows, saved in a single add.
 */
package com.adventnet.servicedesk.cmdb.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.cmdb.form.AddCIForm;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.List;

/**
 * Configuration items (CI rows): type lookup, access check and change history. getInstance()
 * returns the class registered under CMDB_UTIL, so callers reach the MSP override.
 */
public class CMDBUtil {

	private static CMDBUtil cmdbUtil = null;

	public CMDBUtil() {
	}

	public static synchronized CMDBUtil getInstance() throws Exception {
		if (cmdbUtil == null) {
			cmdbUtil = ServiceDeskUtil.getUtilClassInstance("CMDB_UTIL", CMDBUtil.class, CMDBUtil::new);
		}
		return cmdbUtil;
	}

	/** The CI type (CI.ENTITY_ID) of the CI, or null when there is no such CI. */
	public Long getCITypeId(Long ciId) throws Exception {
		Criteria crit = new Criteria(Column.getColumn("CI", "CIID"), ciId, QueryConstants.EQUAL);
		// Only the ENTITY_ID column of the matching CI is read.
		return (Long) DBUtilities.getInstance().getResultObject("CI", crit, "ENTITY_ID");
	}

	/**
	 * Technicians may reach every CI. Any other user reaches a CI that exists and has no site or
	 * lies in the user's site.
	 */
	public boolean isUserAllowedForCI(Long userId, Long ciId) throws Exception {
		// Any user type other than "Requester", null included, is allowed without reading the CI.
		if (!"Requester".equals(ServiceDeskUtil.getInstance().getUserType(userId))) {
			return true;
		}
		DataObject ciDO = DataAccessUtil.getInstance().get("CI", new Criteria(Column.getColumn("CI", "CIID"), ciId, QueryConstants.EQUAL));
		// A requester is refused a CI that does not exist.
		if (ciDO.isEmpty()) {
			return false;
		}
		Object ciSite = ciDO.getFirstValue("CI", "SITEID");
		// A CI with no site is open to every requester. Otherwise its SITEID must equal the
		// requester's site: a requester of site 4 reaches a CI of site 4 but not one of site 6.
		return ciSite == null || ciSite.equals(ServiceDeskUtil.getInstance().getUserSite(userId));
	}

	/**
	 * Records a CIHistory entry for the CI saved in dObj (its CI row, or for a user record the
	 * user's CI, SDUser.CIID), with one CIHistoryDiff row for each column whose value differs from
	 * the same table's row in oldDO (every set column when there is no old row).
	 */
	public void insertCIHistoryInfo(DataObject dObj, AddCIForm form, DataObject oldDO, Boolean isUserOrDept) throws Exception {
		// Nothing is recorded without a DataObject or without a CI id to attach the entry to.
		if (dObj == null) {
			return;
		}
		Object ciId = null;
		// A CI row takes precedence; the SDUser CIID is used only when isUserOrDept is TRUE and
		// there is no CI row.
		if (dObj.containsTable("CI")) {
			ciId = dObj.getFirstValue("CI", "CIID");
		} else if (Boolean.TRUE.equals(isUserOrDept) && dObj.containsTable("SDUser")) {
			ciId = dObj.getFirstValue("SDUser", "CIID");
		}
		if (ciId == null) {
			return;
		}
		// A missing or empty old DataObject counts as a creation, so every set column is compared
		// against null.
		boolean isNew = oldDO == null || oldDO.isEmpty();
		DataObject historyDO = DataAccessUtil.getInstance().constructDataObject();
		Row historyRow = new Row("CIHistory");
		historyRow.set("CIID", ciId);
		historyRow.set("OPERATION", isNew ? "CREATE" : "UPDATE");
		historyRow.set("OPERATIONOWNERID", ServiceDeskUtil.getInstance().getUserId());
		historyRow.set("OPERATIONTIME", Long.valueOf(System.currentTimeMillis()));
		historyDO.addRow(historyRow);
		// Every table in the saved DataObject is compared, for example both Resources and CI after
		// an import. Column names carry the table prefix so they stay apart.
		for (Object tableName : dObj.getTableNames()) {
			String table = (String) tableName;
			// Only the first row of each table is compared; any other rows are ignored.
			Row newRow = dObj.getRow(table);
			if (newRow == null) {
				continue;
			}
			Row oldRow = (oldDO != null && oldDO.containsTable(table)) ? oldDO.getRow(table) : null;
			List columns = newRow.getColumns();
			for (Object colName : columns) {
				String col = (String) colName;
				Object newValue = newRow.get(col);
				Object oldValue = oldRow != null ? oldRow.get(col) : null;
				// Equality is null-safe and unchanged columns are skipped. If CINAME goes from
				// "pc1" to "pc2", one diff row is added: "CI.CINAME", "pc1" → "pc2". The history
				// row is still added when no column differs.
				if (newValue == null ? oldValue == null : newValue.equals(oldValue)) {
					continue;
				}
				Row diffRow = new Row("CIHistoryDiff");
				// HISTORYID is taken from the unsaved history row, which ties each diff to it
				// within the same add.
				diffRow.set("HISTORYID", historyRow.get("HISTORYID"));
				diffRow.set("COLUMNNAME", table + "." + col);
				diffRow.set("PREV_VALUE", oldValue != null ? oldValue.toString() : null);
				diffRow.set("CURRENT_VALUE", newValue != null ? newValue.toString() : null);
				historyDO.addRow(diffRow);
			}
		}
		DataAccessUtil.getInstance().add(historyDO);
	}
}
