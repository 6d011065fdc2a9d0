/*
 * Looks up an organisation's display name by ORG_ID through the shared instance. Every missing
 * value becomes an empty string, so callers can print the result directly.
 */
package com.calvodex.servicedesk.setup.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.utils.DBUtilities;

/**
 * The organisation that runs the help desk as the vendor named on bills and reports.
 */
public class VendorUtil {

	private static final VendorUtil INSTANCE = new VendorUtil();

	private VendorUtil() {
	}

	public static VendorUtil getInstance() {
		return INSTANCE;
	}

	/** The name of the organisation (SDOrganization.NAME), or "" when there is no such row. */
	public String getVendorName(Long orgId) throws Exception {
		// A null id returns before any criteria or query is built.
		if (orgId == null) {
			return "";
		}
		Object name = DBUtilities.getInstance().getResultObject("SDOrganization", new Criteria(Column.getColumn("SDOrganization", "ORG_ID"), orgId, QueryConstants.EQUAL), "NAME"); //No I18N
		// A missing row and a NULL NAME both yield ""; any other value is returned through
		// toString().
		return name == null ? "" : name.toString();
	}
}
