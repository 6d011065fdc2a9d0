/*
 * Adds a site filter to an asset list view's query. init stores the request and view name for
 * later calls, so it must come first; without it the request is null and getModifiedSQL passes the
 * query through unchanged.
 */
package com.adventnet.servicedesk.common.listview;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;

import javax.servlet.http.HttpServletRequest;

/**
 * Pre-processor of the asset list views (workstations, software): changes a view's query before
 * it runs. The list view that uses it hands over the request and the view name (init).
 */
public class CommonListPreProcessor {

	private HttpServletRequest servletRequest;

	private String viewName;

	public void init(HttpServletRequest servletRequest, String viewName) {
		this.servletRequest = servletRequest;
		this.viewName = viewName;
	}

	public HttpServletRequest getServletRequest() {
		return servletRequest;
	}

	public String getViewName() {
		return viewName;
	}

	/**
	 * Narrows the query to the site of the request parameter "siteId" when it is 1 or more: on
	 * SWComplianceBySite.SITEID when the query has that table (software views), else on
	 * Resources.SITEID when it has Resources (workstation views). Any other query is returned as
	 * it is.
	 */
	public SelectQuery getModifiedSQL(SelectQuery query) throws Exception {
		String siteIdStr = servletRequest == null ? null : servletRequest.getParameter("siteId");
		if (siteIdStr == null || siteIdStr.isEmpty()) {
			return query;
		}
		// A non-numeric siteId throws NumberFormatException here; 0 or less means no site is
		// chosen.
		Long siteId = Long.valueOf(siteIdStr);
		if (siteId < 1) {
			return query;
		}
		// Table names are matched as text, so SWComplianceBySite wins when both tables are
		// present.
		String tables = query.getTableList().toString();
		Criteria siteCrit = null;
		if (tables.contains("SWComplianceBySite")) {
			siteCrit = new Criteria(Column.getColumn("SWComplianceBySite", "SITEID"), siteId, QueryConstants.EQUAL);
		} else if (tables.contains("Resources")) {
			siteCrit = new Criteria(Column.getColumn("Resources", "SITEID"), siteId, QueryConstants.EQUAL);
		}
		if (siteCrit != null) {
			Criteria old = query.getCriteria();
			// The site condition is ANDed onto any existing criteria, and the same query object is
			// changed and returned.
			query.setCriteria(old == null ? siteCrit : old.and(siteCrit));
		}
		return query;
	}
}
