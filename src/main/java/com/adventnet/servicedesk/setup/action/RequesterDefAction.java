/*
 * Routes one requester request by which form buttons are set. A save (add or update, POST only)
 * goes to HdUserAdminUtil and then through a second ResourcesUtil update. A view with an id and a
 * known mode loads the user into the form, and anything else shows the empty add page. The site
 * list is set first on every path, and the request is placed in the thread-local map before any
 * util call.
 */
package com.adventnet.servicedesk.setup.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.setup.form.MSPRequesterDefForm;
import com.adventnet.servicedesk.setup.form.RequesterDefForm;
import com.adventnet.servicedesk.setup.util.HdUserAdminUtil;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.ResourceBundle;
import java.util.StringJoiner;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Requester admin: adds a requester (addButton, addAndAddNew, addReqButton), updates one
 * (updateButton, updateAndAddNew, updateMyDetails), loads one into the form (parameter "id" with
 * mode edit, showDetails or showAssociationDetails), or shows the empty add page. Saving goes
 * through the user util registered under USERADMIN_UTIL.
 * <p>
 * Request attributes set: "userID" (the saved or shown user), "siteID" (his site), "siteList".
 * Forwards: userAdded, userUpdated, requesterPage, requesterDetails, AuthError.
 */
public class RequesterDefAction {

	private static final Logger LOGGER = Logger.getLogger(RequesterDefAction.class.getName());

	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		RequesterDefForm f = (RequesterDefForm) form;
		ResourceBundle bundle = ResourcesUtil.getInstance().getResourceBundle(request);
		request.setAttribute("tabName", bundle.getString("sdp.header.admin"));
		// The user util reads the page request (site, user name) from the thread-local map.
		HashMap threadLocal = MSPThreadLocal.get();
		if (threadLocal != null) {
			threadLocal.put("15", request);
		}
		request.setAttribute("siteList", UserAdminUtil.getInstance().populateSite(null));
		// Add and update are judged separately; if buttons of both kinds arrive, the validation
		// checks both conditions and the add branch below runs.
		boolean add = f.getAddButton() != null || f.getAddAndAddNew() != null || f.getAddReqButton() != null;
		boolean update = f.getUpdateButton() != null || f.getUpdateAndAddNew() != null || f.getUpdateMyDetails() != null;
		if (add || update) {
			if (!"POST".equalsIgnoreCase(request.getMethod())) {
				return mapping.findForward("AuthError");
			}
			// updateMyDetails replaces any submitted userID with the current user's id, so this
			// button can only update the caller.
			if (update && f.getUpdateMyDetails() != null) {
				// Own details only.
				f.setUserID(String.valueOf(ServiceDeskUtil.getInstance().getUserId()));
			}
			// an update names the user, an add his name
			if (update && (f.getUserID() == null || f.getUserID().trim().isEmpty()) || add && (f.getUserName() == null || f.getUserName().trim().isEmpty())) {
				// Nothing has been saved when this message is shown, and the page is redisplayed
				// with the submitted form.
				ServiceDeskUtil.addFailureMessage(request, bundle.getString("sdp.admin.requesterDef.saverequester.failure"), false);
				return mapping.findForward("requesterPage");
			}
			try {
				DataObject userDO;
				if (add) {
					userDO = HdUserAdminUtil.getInstance().addUserDetails(f, "SDUser", false, null, false, true);
				} else {
					userDO = HdUserAdminUtil.getInstance().updateUserDetails(f, "SDUser", false, null, false, true);
				}
				// Rows the user util added after its own save (the account mapping) are written here.
				userDO = ResourcesUtil.getInstance().update(userDO);
				// For an add, the new id comes from the returned SDUser row; for an update, the
				// form's trimmed userID is used. A non-numeric userID makes Long.valueOf below
				// throw NumberFormatException, which this catch does not handle.
				Object userId = add ? userDO.getFirstValue("SDUser", "USERID") : f.getUserID().trim();
				request.setAttribute("userID", String.valueOf(userId));
				Long siteId = ServiceDeskUtil.getInstance().getUserSite(Long.valueOf(String.valueOf(userId)));
				if (siteId != null) {
					request.setAttribute("siteID", siteId.toString());
				}
				ServiceDeskUtil.addSuccessMessage(request, bundle.getString(add ? "sdp.admin.requesterDef.addrequester.success" : "sdp.admin.requesterDef.updaterequester.success"));
				ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Requester", (add ? "Requester added: " : "Requester updated: ") + userId, "", 2, add ? 1 : 2);
			} catch (DataAccessException dae) {
				LOGGER.log(Level.SEVERE, "Exception while saving the requester", dae);
				ServiceDeskUtil.addFailureMessage(request, bundle.getString("sdp.admin.requesterDef.saverequester.failure"), false);
				return mapping.findForward("requesterPage");
			}
			return mapping.findForward(add ? "userAdded" : "userUpdated");
		}
		String mode = request.getParameter("mode");
		String id = request.getParameter("id");
		// All three modes need a non-blank id; a mode without an id, or an unknown mode, falls
		// through to the add page.
		if (id != null && !id.trim().isEmpty() && ("edit".equals(mode) || "showDetails".equals(mode) || "showAssociationDetails".equals(mode))) {
			// A non-numeric id throws NumberFormatException.
			Long userId = Long.valueOf(id.trim());
			Hashtable viewUserForm = setUserDetailsInForm(request, userId, form);
			request.setAttribute("viewUserForm", viewUserForm);
			request.setAttribute("userID", userId.toString());
			Long siteId = ServiceDeskUtil.getInstance().getUserSite(userId);
			if (siteId != null) {
				request.setAttribute("siteID", siteId.toString());
			}
			// Only edit returns to the editable page; showDetails and showAssociationDetails both
			// use the read-only details forward.
			return mapping.findForward("edit".equals(mode) ? "requesterPage" : "requesterDetails");
		}
		return mapping.findForward("requesterPage");
	}

	/**
	 * Fills the form with the stored user (id, site, department, description, e-mail addresses) and returns the
	 * details to show: userID, userName, loginName, emailId, site, siteName, department,
	 * description (entries only for values that are set).
	 */
	protected Hashtable setUserDetailsInForm(HttpServletRequest request, Long userID, ActionForm form) throws Exception {
		RequesterDefForm f = (RequesterDefForm) form;
		Hashtable details = new Hashtable();
		// The form and the returned table are filled side by side, so most values appear in both;
		// the contact e-mail goes only into the table, plus the MSP e-mail list.
		DataObject userDO = UserAdminUtil.getInstance().getUserDO(userID);
		details.put("userID", userID.toString());
		f.setUserID(userID.toString());
		putIfSet(details, "userName", userDO.getFirstValue("AaaUser", "FIRST_NAME"));
		// Set even when null, which clears any name the form carried.
		f.setUserName((String) userDO.getFirstValue("AaaUser", "FIRST_NAME"));
		// Users without an AaaLogin row get no loginName entry and keep the form's previous login
		// value.
		if (userDO.containsTable("AaaLogin")) {
			putIfSet(details, "loginName", userDO.getFirstValue("AaaLogin", "NAME"));
			f.setLoginName((String) userDO.getFirstValue("AaaLogin", "NAME"));
		}
		if (userDO.containsTable("AaaUserContactInfo")) {
			Object contactId = userDO.getFirstValue("AaaUserContactInfo", "CONTACTINFO_ID");
			if (contactId != null) {
				// The address comes from a second lookup of AaaContactInfo by the linked id; a
				// missing row leaves emailId out.
				DataObject contactDO = ResourcesUtil.getInstance().get("AaaContactInfo", new Criteria(Column.getColumn("AaaContactInfo", "CONTACTINFO_ID"), contactId, QueryConstants.EQUAL));
				if (contactDO.containsTable("AaaContactInfo")) {
					putIfSet(details, "emailId", contactDO.getFirstValue("AaaContactInfo", "EMAILID"));
				}
			}
		}
		if (f instanceof MSPRequesterDefForm) {
			// his addresses as the form saves them: the contact address first, then the further ones
			StringJoiner emailList = new StringJoiner(",");
			if (details.get("emailId") != null) {
				emailList.add((String) details.get("emailId"));
			}
			for (Object address : DBUtilities.getInstance().getResultVector("RequesterEMailIDs", new Criteria(Column.getColumn("RequesterEMailIDs", "USERID"), userID, QueryConstants.EQUAL), "EMAILID")) {
				emailList.add(String.valueOf(address));
			}
			((MSPRequesterDefForm) f).setEmailList(emailList.toString());
		}
		Object description = userDO.containsTable("SDUser") ? userDO.getFirstValue("SDUser", "DESCRIPTION") : null;
		putIfSet(details, "description", description);
		// Assigned even when null, which clears an earlier description in the form.
		f.setDescription((String) description);
		Long deptId = ServiceDeskUtil.getInstance().getUserDeptID(userID);
		if (deptId != null) {
			details.put("department", deptId.toString());
			// The department id, not its name, goes into the form's deptName field.
			f.setDeptName(deptId.toString());
		}
		Long siteId = ServiceDeskUtil.getInstance().getUserSite(userID);
		if (siteId != null) {
			details.put("site", siteId.toString());
			// site is added whenever the user has one, but siteName only when getSiteName returns
			// a value.
			putIfSet(details, "siteName", ServiceDeskUtil.getInstance().getSiteName(siteId));
			f.setSite(siteId.toString());
		}
		return details;
	}

	/**
	 * Stores the value's text, so the table holds only Strings; a null value leaves the key out,
	 * since Hashtable refuses null values.
	 */
	private static void putIfSet(Hashtable details, String key, Object value) {
		if (value != null) {
			details.put(key, value.toString());
		}
	}
}
