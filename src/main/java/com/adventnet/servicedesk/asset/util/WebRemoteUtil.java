/*
 * Looks up remote-control tools by name through one eagerly built shared instance; it reads
 * RDSDetails afresh on each call and keeps no state.
 */
package com.adventnet.servicedesk.asset.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.utils.DBUtilities;

/** The remote-control tools (RDSDetails rows) that sessions to workstations are made with. */
public class WebRemoteUtil {

	private static final WebRemoteUtil INSTANCE = new WebRemoteUtil();

	private WebRemoteUtil() {
	}

	public static WebRemoteUtil getInstance() {
		return INSTANCE;
	}

	/** The id of the tool with this name; null when there is none. */
	public Long getRDSId(String rdsName) throws Exception {
		// The name is matched against RDSNAME as given, with no trimming, and the RDSID value is
		// cast to Long.
		return (Long) DBUtilities.getInstance().getResultObject("RDSDetails", new Criteria(Column.getColumn("RDSDetails", "RDSNAME"), rdsName, QueryConstants.EQUAL), "RDSID");
	}
}
