/*
 * Runs optional bulk actions on the ticked requesters, then builds the listing. Each bulk action
 * needs ticked ids and a POST, and both may run in one request, move first. The listing asks
 * HdUserAdminUtil for the matching requesters, then walks their AaaUser rows to fill the name and
 * blocked maps, which keep query order as LinkedHashMaps.
 */
package com.adventnet.servicedesk.helpdesk;

import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.cmdb.util.MSPCMDBUtil;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.setup.util.HdUserAdminUtil;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;

import java.util.Iterator;
import java.util.LinkedHashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The requester list page: the requesters of the account chosen in the header (every account: all)
 * with the e-mail address "emailId" (when given) whose name contains the request parameter
 * "searchText", ignoring case (every requester when it is empty), put in the request attribute
 * "userList"; "userNames" holds each one's name as shown (user id -> HTML), "blockedUsers" the ids of
 * the blocked ones and "vipIcons" the VIP icon settings. moveButton (POST) first moves the ticked
 * requesters (delUserList) to the department "deptID"; unBlockButton (POST) first unblocks them.
 */
public class SearchUserAction {

	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		HdUserAdminUtil util = HdUserAdminUtil.getInstance();
		String[] ticked = ((SearchUserForm) form).getDelUserList();
		// With no box ticked the button press is ignored.
		if (request.getParameter("moveButton") != null && ticked != null) {
			// A non-POST returns AuthError before any change, which also skips the unblock and the
			// listing.
			if (!"POST".equalsIgnoreCase(request.getMethod())) {
				return mapping.findForward("AuthError");
			}
			util.updateDeptForUsers(ticked, request.getParameter("deptID"));
			ServiceDeskUtil.addSuccessMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.requesterDef.updaterequester.success"));
		}
		if (request.getParameter("unBlockButton") != null && ticked != null) {
			if (!"POST".equalsIgnoreCase(request.getMethod())) {
				return mapping.findForward("AuthError");
			}
			MSPCMDBUtil.getInstance().unBlockRequesterList(ticked);
			ServiceDeskUtil.addSuccessMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.msp.requests.viewrequest.requesterunblockmsg"));
		}
		Long accountId = MSPThreadLocal.getAccountId();
		String searchText = request.getParameter("searchText");
		String emailId = request.getParameter("emailId");
		// Blank filters and an account of null or 0 (every account) are all passed as null, one
		// value for no filter.
		DataObject usersDO = util.getRequesters(emailId == null || emailId.trim().isEmpty() ? null : emailId.trim(),
				searchText == null || searchText.trim().isEmpty() ? null : searchText.trim(), accountId == null || accountId == 0 ? null : accountId);
		LinkedHashMap userNames = new LinkedHashMap();
		LinkedHashMap blockedUsers = new LinkedHashMap();
		// Only AaaUser rows are read, so the keys of both maps are USER_ID values, cast to Long.
		for (Iterator rows = usersDO.getRows("AaaUser"); rows.hasNext();) {
			Row row = (Row) rows.next();
			Long userId = (Long) row.get("USER_ID");
			// userNames holds the HTML from getAccMgrNameWithIcon, while blockedUsers keeps the
			// plain first name.
			userNames.put(userId, util.getAccMgrNameWithIcon((String) row.get("FIRST_NAME"), userId));
			// isBlockedUser is asked once per requester row.
			if (util.isBlockedUser(userId)) {
				blockedUsers.put(userId, row.get("FIRST_NAME"));
			}
		}
		request.setAttribute("userList", usersDO);
		request.setAttribute("userNames", userNames);
		request.setAttribute("blockedUsers", blockedUsers);
		request.setAttribute("vipIcons", util.getVipDo());
		// The raw searchText, not the trimmed one, goes back to the page.
		request.setAttribute("searchText", searchText);
		return mapping.findForward("showReqListView");
	}
}
