/*
 * Checks the role before reading any parameter, then builds one WorkOrder select query filtered by
 * asset and deletion flag and sorted by creation time, and hands the resulting DataObject to the
 * page as it is.
 */
package com.adventnet.servicedesk.workorder.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The request history of a workstation (request parameter "wsId"): the requests raised for it
 * (WorkOrder.ASSETID, the request's asset), newest first, in the request attribute "requestList".
 * Returns the forward "wsRequestHistory"; a user without the workstation view role (ViewInventoryWS)
 * gets AuthError.
 */
public class WsRequestHistoryAction {

	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		// The role check comes first, so a user without ViewInventoryWS gets AuthError even when
		// no wsId is sent.
		if (!ServiceDeskUtil.getInstance().isUserContainsRole("ViewInventoryWS")) {
			return mapping.findForward("AuthError");
		}
		String wsIdStr = request.getParameter("wsId");
		// A missing or empty wsId skips the query and leaves requestList unset; a non-numeric one
		// makes Long.valueOf throw NumberFormatException.
		if (wsIdStr != null && !wsIdStr.isEmpty()) {
			SelectQuery sq = new SelectQueryImpl(Table.getTable("WorkOrder"));
			sq.addSelectColumn(Column.getColumn("WorkOrder", "*"));
			Criteria crit = new Criteria(Column.getColumn("WorkOrder", "ASSETID"), Long.valueOf(wsIdStr), QueryConstants.EQUAL);
			crit = crit.and(new Criteria(Column.getColumn("WorkOrder", "ISDELETED"), Boolean.FALSE, QueryConstants.EQUAL));
			sq.setCriteria(crit);
			// The false flag sorts CREATEDTIME descending, so the newest request comes first.
			sq.addSortColumn(new SortColumn(Column.getColumn("WorkOrder", "CREATEDTIME"), false));
			DataObject requestsDO = DataAccessUtil.getInstance().get(sq);
			request.setAttribute("requestList", requestsDO);
		}
		// Set even when null or empty, so the page gets back exactly what was sent.
		request.setAttribute("wsId", wsIdStr);
		return mapping.findForward("wsRequestHistory");
	}
}
