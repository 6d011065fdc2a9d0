/*
 * Gives the report API's default answers, which a registered subclass can override. getInstance
 * returns whatever is registered under REPORT_DATA_UTIL when it is a ReportDataUtil. Each method
 * here gives the neutral answer: no hidden folder, unchanged criteria and title, no column module
 * and any parent allowed.
 */
package com.calvodex.servicedesk.reports.data;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Report data helpers of the report API: the report folders hidden from the user, the title of a
 * report for a chosen account, the v3 names of additional fields and of values not applicable, the
 * module of a report column and the reports a user may see.
 */
public class ReportDataUtil {

	/**
	 * Protected so that subclasses can be made while callers go through getInstance.
	 */
	protected ReportDataUtil() {
	}

	/** The instance registered under REPORT_DATA_UTIL, so that callers reach the MSP override. */
	public static ReportDataUtil getInstance() {
		Object instance = ServiceDeskUtil.getUtilClassInstance("REPORT_DATA_UTIL", null); //No I18N
		// Anything else, null included, falls back to a fresh base instance on each call.
		return instance instanceof ReportDataUtil ? (ReportDataUtil) instance : new ReportDataUtil();
	}

	/** The names of the report folders to hide; none here. The list may be added to. */
	public List hideReportFoldersBasedOnModules() throws Exception {
		// A new mutable list is returned on each call, so one caller's additions never reach
		// another caller.
		return new ArrayList();
	}

	/** The criteria of the report folders shown; here unchanged (no folder is hidden). */
	public Criteria modifyCriteriaforReportFolders(Criteria sdpCrit) throws Exception {
		return sdpCrit;
	}

	/** The title of a report run for a chosen site or account; here the title as it is. */
	public String handleAccountSiteFilterInReportTitle(String reportTitle, String filterSiteID, String filterAccountID) {
		return reportTitle;
	}

	/** The v3 name of an additional field: the field's name under "udf_fields". */
	public String getAPINameForUDF(String apiName, String tablename, String moduleName, String fieldType, String chartEvenValue) throws Exception {
		// apiName "txt_code" gives "udf_fields.txt_code"; the other parameters are ignored here.
		return "udf_fields." + apiName; //No I18N
	}

	/** The v3 name under which a report gives a value that is not applicable (null); here the column's own. */
	public String getAPINameForNACase(String apiColumnName) {
		return apiColumnName;
	}

	/** The report module of the column; none known here. */
	public Long getColumnModuleID(Long colID) throws Exception {
		return null;
	}

	/** Whether a column of module colModId may be used in a report of module moduleId; here any. */
	public boolean checkcolumnModIdIsParent(Long moduleId, Long colModId) throws Exception {
		return true;
	}

	/** The reports the owner may see: his own and those of every user (OWNERID -1). */
	public Criteria getSiteRestrictedCriteria(Long ownerId) throws Exception {
		// Owner 5 gets reports whose OWNERID is 5 or -1, and no other user's reports.
		return new Criteria(Column.getColumn("CustomReport_Details", "OWNERID"), new Long[] {ownerId, Long.valueOf(-1L)}, QueryConstants.IN); //No I18N
	}
}
