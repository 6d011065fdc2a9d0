package com.adventnet.servicedesk.helpdesk;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The requester list page: the requesters (SDUser rows of type "Requester" with their AaaUser
 * names) whose name contains the request parameter "searchText", ignoring case (every requester
 * when it is empty), put in the request attribute "userList".
 */
public class SearchUserAction {

	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		SelectQuery sq = new SelectQueryImpl(Table.getTable("SDUser"));
		sq.addJoin(new Join("SDUser", "AaaUser", new String[] { "USERID" }, new String[] { "USER_ID" }, Join.INNER_JOIN));
		sq.addSelectColumn(Column.getColumn("SDUser", "*"));
		sq.addSelectColumn(Column.getColumn("AaaUser", "*"));
		Criteria crit = new Criteria(Column.getColumn("SDUser", "USERTYPE"), "Requester", QueryConstants.EQUAL);
		String searchText = request.getParameter("searchText");
		if (searchText != null && !searchText.trim().isEmpty()) {
			crit = crit.and(new Criteria(Column.getColumn("AaaUser", "FIRST_NAME"), searchText.trim(), 12, false));
		}
		sq.setCriteria(crit);
		DataObject usersDO = DataAccessUtil.getInstance().get(sq);
		request.setAttribute("userList", usersDO);
		request.setAttribute("searchText", searchText);
		return mapping.findForward("showReqListView");
	}
}
