/*
 * Turns the pop-up's search choice into a user type, reads an optional numeric site id from the
 * request, runs one joined query for matching users and passes the id-to-name map to the page as a
 * list. An unknown criteria value skips the query, so the page gets an empty list rather than an
 * error.
 */
package com.adventnet.servicedesk.setup.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.setup.form.SearchItemForm;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Item search pop-up: finds the requesters ("Requester Name") or technicians ("Technician Name")
 * whose name contains the search text, within the site of the "siteID" parameter when one is
 * given, and lists them (user id, name) in the request attribute "itemArrayList".
 */
public class SearchItemAction {

	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		SearchItemForm f = (SearchItemForm) (Object) form;
		String criteria = f.getCriteria();
		String userType = null;
		// Only these two exact labels select a user type; any other value, including null, leaves
		// userType null.
		if ("Requester Name".equals(criteria)) {
			userType = "Requester";
		} else if ("Technician Name".equals(criteria)) {
			userType = "Technician";
		}
		// Starts empty so that the request attribute is still set, as an empty list, when no query
		// runs.
		Map items = new LinkedHashMap();
		if (userType != null) {
			String strSiteID = request.getParameter("siteID");
			Long siteID = null;
			// The literal text null and blank values mean no site. Any other value must parse as a
			// Long, so a value such as abc makes Long.valueOf throw NumberFormatException.
			if (strSiteID != null && !"null".equalsIgnoreCase(strSiteID) && !strSiteID.trim().isEmpty()) {
				siteID = Long.valueOf(strSiteID.trim());
			}
			items = searchUsers(userType, f.getSearchText(), siteID);
		}
		ServiceDeskUtil.getAsArrayList(items, request, "itemArrayList");
		return mapping.findForward("success");
	}

	/** Users of the type whose name contains the text (all of them for no text): id -> name. */
	private Map searchUsers(String userType, String searchText, Long siteID) throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable("SDUser"));
		// The inner join drops SDUser rows that have no matching AaaUser row, and the names are
		// read from AaaUser.
		query.addJoin(new Join("SDUser", "AaaUser", new String[] { "USERID" }, new String[] { "USER_ID" }, Join.INNER_JOIN));
		query.addSelectColumn(Column.getColumn("AaaUser", "*"));
		Criteria crit = new Criteria(Column.getColumn("SDUser", "USERTYPE"), userType, QueryConstants.EQUAL);
		if (searchText != null && !searchText.trim().isEmpty()) {
			// Wraps the trimmed text in wildcards for a contains match: for example, the text " an
			// " becomes *an* and matches the first name Daniel.
			crit = crit.and(new Criteria(Column.getColumn("AaaUser", "FIRST_NAME"), "*" + searchText.trim() + "*", QueryConstants.LIKE, false));
		}
		if (siteID != null) {
			// The site is reached through the user's departments, so when a site is given, users
			// with no UserDepartment row drop out.
			query.addJoin(new Join("SDUser", "UserDepartment", new String[] { "USERID" }, new String[] { "USERID" }, Join.INNER_JOIN));
			query.addJoin(new Join("UserDepartment", "DepartmentDefinition", new String[] { "DEPTID" }, new String[] { "DEPTID" }, Join.INNER_JOIN));
			crit = crit.and(new Criteria(Column.getColumn("DepartmentDefinition", "SITEID"), siteID, QueryConstants.EQUAL));
		}
		query.setCriteria(crit);
		query.addSortColumn(new SortColumn(Column.getColumn("AaaUser", "FIRST_NAME"), true));
		DataObject users = DataAccessUtil.getInstance().get(query);
		Map items = new LinkedHashMap();
		Iterator rows = users.getRows("AaaUser");
		while (rows.hasNext()) {
			Row row = (Row) rows.next();
			// The LinkedHashMap keeps the query's FIRST_NAME sort order; a repeated USER_ID would
			// overwrite its earlier entry rather than add a second one.
			items.put(row.get("USER_ID"), row.get("FIRST_NAME"));
		}
		return items;
	}
}
