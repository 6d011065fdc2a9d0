/*
 * Builds the query behind the unlicensed-installations list view: SoftwareInfo rows joined to
 * their workstations, limited to rows without a license and, when the request names one, to a
 * single software. getSoftwareId finds that software from the request parameters.
 * fetchAndCacheSelectQuery stores the finished query in the view context as well as returning it,
 * so the view can read it back from there.
 */
package com.adventnet.servicedesk.software.action;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.servicedesk.utils.DBUtilities;

import javax.servlet.http.HttpServletRequest;

/**
 * List view of the software installations that use no license (SoftwareInfo rows without
 * LICENSEID) with their workstations (Resources). The software is the request parameter
 * "softwareId", else that of the license "licenseId" (the license's product, Resources.COMPONENTID,
 * in ComponentDefinitionSoftware); with neither, every unlicensed installation is listed.
 */
public class UnLicencedSWListViewController {

	/** Name of the view state parameter that holds the query built for the view. */
	private static final String SELECT_QUERY = "SELECTQUERY";

	/** Builds the view's query and keeps it in the view context's state parameter SELECTQUERY. */
	public SelectQuery fetchAndCacheSelectQuery(ViewContext viewCtx) throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable("SoftwareInfo"));
		// The inner join drops installations whose workstation row is missing.
		query.addJoin(new Join("SoftwareInfo", "Resources", new String[] { "RESOURCEID" }, new String[] { "RESOURCEID" }, Join.INNER_JOIN));
		query.addSelectColumn(Column.getColumn("SoftwareInfo", "*"));
		query.addSelectColumn(Column.getColumn("Resources", "RESOURCEID"));
		query.addSelectColumn(Column.getColumn("Resources", "RESOURCENAME"));
		query.addSelectColumn(Column.getColumn("Resources", "SITEID"));
		Criteria criteria = new Criteria(Column.getColumn("SoftwareInfo", "LICENSEID"), null, QueryConstants.EQUAL);
		Object softwareId = getSoftwareId(viewCtx.getRequest());
		// Without a software id only the license condition applies, so every unlicensed
		// installation is listed.
		if (softwareId != null) {
			criteria = criteria.and(new Criteria(Column.getColumn("SoftwareInfo", "SOFTWAREID"), softwareId, QueryConstants.EQUAL));
		}
		query.setCriteria(criteria);
		viewCtx.setStateParameter(SELECT_QUERY, query);
		return query;
	}

	private Object getSoftwareId(HttpServletRequest request) throws Exception {
		String softwareId = request.getParameter("softwareId");
		// softwareId wins over licenseId. An empty parameter counts as absent, and a non-numeric
		// one throws NumberFormatException.
		if (softwareId != null && !softwareId.isEmpty()) {
			return Long.valueOf(softwareId);
		}
		String licenseId = request.getParameter("licenseId");
		if (licenseId == null || licenseId.isEmpty()) {
			return null;
		}
		// The licenseId value is matched against Resources.RESOURCEID and that row's COMPONENTID
		// is read; no such row, or no component, gives null and so no software filter.
		Object componentId = DBUtilities.getInstance().getResultObject("Resources", new Criteria(Column.getColumn("Resources", "RESOURCEID"), Long.valueOf(licenseId), QueryConstants.EQUAL), "COMPONENTID");
		if (componentId == null) {
			return null;
		}
		// The component is then mapped to its SOFTWAREID; a component with no mapping also gives
		// null.
		return DBUtilities.getInstance().getResultObject("ComponentDefinitionSoftware", new Criteria(Column.getColumn("ComponentDefinitionSoftware", "COMPONENTID"), componentId, QueryConstants.EQUAL), "SOFTWAREID");
	}
}
