/*
 * Builds the DomainInfo query that domain lists start from, and writes one RDSSummary row per
 * remote session. getInstance fills the shared instance once, from the SCAN_UTIL registration with
 * ScanUtil::new as the fallback. It is synchronized so that concurrent first calls get the same
 * object. Subclasses such as MSPScanUtil add further joins to getDomainInfoQuery's result.
 */
package com.calvodex.servicedesk.asset.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.Properties;

/**
 * Workstation scanning: the directory domains (DomainInfo, with the login used to read them in
 * ADAuthenticationInfo) and the record of remote sessions to a workstation (RDSSummary).
 * getInstance() returns the class registered under SCAN_UTIL, so callers reach the MSP override.
 */
public class ScanUtil {

	private static ScanUtil scanUtil = null;

	protected ScanUtil() {
	}

	public static synchronized ScanUtil getInstance() {
		if (scanUtil == null) {
			scanUtil = ServiceDeskUtil.getUtilClassInstance("SCAN_UTIL", ScanUtil.class, ScanUtil::new);
		}
		return scanUtil;
	}

	/** Every domain (DomainInfo) with its login (ADAuthenticationInfo, left join), by name. */
	public SelectQuery getDomainInfoQuery() {
		SelectQuery sq = new SelectQueryImpl(Table.getTable("DomainInfo"));
		sq.addSelectColumn(Column.getColumn("DomainInfo", "*"));
		// The joined columns have different names: DomainInfo.DOMAINID meets
		// ADAuthenticationInfo.DOMAIN_ID. The left join keeps domains that have no stored login.
		sq.addJoin(new Join("DomainInfo", "ADAuthenticationInfo", new String[]{"DOMAINID"}, new String[]{"DOMAIN_ID"}, Join.LEFT_JOIN));
		sq.addSelectColumn(Column.getColumn("ADAuthenticationInfo", "*"));
		sq.addSortColumn(new SortColumn(Column.getColumn("DomainInfo", "DOMAINNAME"), true));
		return sq;
	}

	/**
	 * Records one remote session to a workstation. props: userId, rdsId, STARTTIME (epoch ms),
	 * wsIdStr (the workstation's RESOURCEID), errorStr, clientIP, userComment.
	 */
	public void addRDSSummary(Properties props, boolean isSuccess) throws Exception {
		Row row = new Row("RDSSummary");
		row.set("USERID", toLong(props.getProperty("userId")));
		row.set("RDSID", toLong(props.getProperty("rdsId")));
		row.set("WORKSTATIONID", toLong(props.getProperty("wsIdStr")));
		row.set("STARTTIME", toLong(props.getProperty("STARTTIME")));
		row.set("CLIENTIP", props.getProperty("clientIP"));
		// Failed sessions are recorded too, with errorStr as their message.
		row.set("ISSUCCESS", Boolean.valueOf(isSuccess));
		row.set("ERRORMESSAGE", props.getProperty("errorStr"));
		row.set("USERCOMMENT", props.getProperty("userComment"));
		DataObject dataObject = DataAccessUtil.getInstance().constructDataObject();
		dataObject.addRow(row);
		DataAccessUtil.getInstance().add(dataObject);
	}

	private static Long toLong(String value) {
		// Values are trimmed first, so " 42 " gives 42 and a blank value gives null. A non-numeric
		// value throws NumberFormatException before any row is added.
		return value == null || value.trim().isEmpty() ? null : Long.valueOf(value.trim());
	}
}
