/*
 * Supplies the discovery page with its domain list and its network query. getDomainsConfigured
 * takes ScanUtil's domain query, replaces its criteria with domainLoginCriteria and converts the
 * DomainInfo rows with DOtoArrayList. getModifiedNetworkQuery is a hook that returns its query as
 * it is. The protected members and the registry-resolved lazy singleton let an override change
 * each step.
 */
package com.adventnet.servicedesk.asset.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.helpdesk.CommonListForm;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.asset.util.ScanUtil;

import java.util.ArrayList;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;

/**
 * Discovery of workstations: the domains a workstation can be scanned with (those with a login in
 * ADAuthenticationInfo) and the network ranges to scan (DiscoveryConfiguration). getInstance()
 * returns the class registered under DISCOVERY_UTIL, so callers reach the MSP override.
 */
public class DiscoveryUtil {

	private static DiscoveryUtil discoveryUtil = null;

	protected DiscoveryUtil() {
	}

	/**
	 * Synchronized so only one instance is resolved; the protected constructor leaves subclassing
	 * open.
	 */
	public static synchronized DiscoveryUtil getInstance() throws Exception {
		if (discoveryUtil == null) {
			discoveryUtil = ServiceDeskUtil.getUtilClassInstance("DISCOVERY_UTIL", DiscoveryUtil.class, DiscoveryUtil::new);
		}
		return discoveryUtil;
	}

	/** The domains that have a login to scan with, as CommonListForm (id, name), by name. */
	public ArrayList getDomainsConfigured(String wsIDStr, HttpServletRequest request) throws Exception {
		SelectQuery sq = ScanUtil.getInstance().getDomainInfoQuery();
		// setCriteria replaces whatever criteria ScanUtil's query carried, and the criterion names
		// ADAuthenticationInfo, so that query must join that table.
		sq.setCriteria(domainLoginCriteria());
		DataObject dObj = DataAccessUtil.getInstance().get(sq);
		return DOtoArrayList(dObj, "DomainInfo", "DOMAINID", "DOMAINNAME");
	}

	/** Domains with a login name (ADAuthenticationInfo.USERNAME set); needs the ScanUtil domain query. */
	protected Criteria domainLoginCriteria() {
		return new Criteria(Column.getColumn("ADAuthenticationInfo", "USERNAME"), null, QueryConstants.NOT_EQUAL);
	}

	/** The rows of tableName as CommonListForm (id from idColumn, name from nameColumn), in order. */
	protected ArrayList DOtoArrayList(DataObject dObj, String tableName, String idColumn, String nameColumn) throws Exception {
		ArrayList list = new ArrayList();
		Iterator rows = dObj.getRows(tableName);
		while (rows.hasNext()) {
			Row row = (Row) rows.next();
			// The id and name are cast to Long and String, so a row whose columns hold other types
			// throws ClassCastException.
			list.add(new CommonListForm((Long) row.get(idColumn), (String) row.get(nameColumn)));
		}
		return list;
	}

	/** The query of the network ranges to scan (DiscoveryConfiguration); the plain one is unchanged. */
	public SelectQuery getModifiedNetworkQuery(SelectQuery sq) throws Exception {
		// The query comes back as the same object, so changes the caller already made stay in
		// place.
		return sq;
	}
}
