/*
 * Prepares the discovery page from two sources. DiscoveryUtil supplies the domain choices for the
 * workstation. A select over DiscoveryConfiguration, passed through DiscoveryUtil's network-query
 * hook, supplies the ranges. Both results go into request attributes before the forward.
 */
package com.adventnet.servicedesk.asset.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.util.DiscoveryUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The discovery page: the domains a workstation (parameter "wsId") can be scanned with, in the
 * request attribute "domainList" (CommonListForm: id, name), and the network ranges to scan
 * (DiscoveryConfiguration), as their addresses in "networkList"; forward "discovery".
 */
public class DiscoveryAction {

	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		// wsId is passed as the raw parameter and may be null; the base util does not use it, so
		// only a registered override can narrow the domains by workstation.
		request.setAttribute("domainList", DiscoveryUtil.getInstance().getDomainsConfigured(request.getParameter("wsId"), request));
		SelectQuery query = new SelectQueryImpl(Table.getTable("DiscoveryConfiguration"));
		query.addSelectColumn(Column.getColumn("DiscoveryConfiguration", "*"));
		// The query is built here with all columns and handed to getModifiedNetworkQuery, which an
		// override may change; the base returns it unchanged.
		DataObject networks = DataAccessUtil.getInstance().get(DiscoveryUtil.getInstance().getModifiedNetworkQuery(query));
		List<Object> addresses = new ArrayList<>();
		Iterator rows = networks.getRows("DiscoveryConfiguration");
		while (rows.hasNext()) {
			// Only NETWORKADDRESS is kept, in the order the data object returns the rows; the
			// other configuration columns are dropped.
			addresses.add(((Row) rows.next()).get("NETWORKADDRESS"));
		}
		request.setAttribute("networkList", addresses);
		return mapping.findForward("discovery");
	}
}
