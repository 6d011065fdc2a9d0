/*
 * Handles one request in up to two steps: an optional save, then either the role-filtered
 * technician list or the technician page. The site and group lists are set before any branch, so
 * every forward, including AuthError, has them. A save writes the user rows first; saveMappings
 * then deletes and rewrites the technician's site, account, group and role mappings, and id is set
 * to the saved technician so that the page that follows shows him.
 */
package com.adventnet.servicedesk.setup.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.setup.form.TechnicianDefForm;
import com.adventnet.servicedesk.setup.util.HdUserAdminUtil;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;

import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Technician admin. addButton / updateButton (POST) save a technician: his user rows through the
 * registered user util (his department: the Unassigned one of the site the form names, else of the
 * organisation's default site), the sites he serves (TechnicianSiteMapping)
 * and their accounts (TechnicianAccountMapping), groups (Queue_Technician) and roles. A technician
 * shown by id (with the page after a save) gets "techSiteList" (getUserSiteIDs), "techGroupIDs",
 * "referGroups" and "blocked". mode=list lists in "techList" (user id -> name) the technicians of
 * the account chosen in the header (every account: all) that hold the role named by "role".
 * Every page gets "siteList" and "groupList". Forwards: techPage, techList, AuthError.
 */
public class TechnicianDefAction {

	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		TechnicianDefForm f = (TechnicianDefForm) form;
		HdUserAdminUtil util = HdUserAdminUtil.getInstance();
		request.setAttribute("siteList", UserAdminUtil.getInstance().populateSite(null));
		request.setAttribute("groupList", util.getQueuesforTechnician());
		boolean add = f.getAddButton() != null;
		String id = request.getParameter("id");
		if (add || f.getUpdateButton() != null) {
			// Either button needs both POST and the SDAdmin role.
			if (!"POST".equalsIgnoreCase(request.getMethod()) || !ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
				return mapping.findForward("AuthError");
			}
			// A form with no sites gives an empty array, so saveMappings removes every site and
			// account mapping of the technician.
			String[] sites = f.getTechSites() == null ? new String[0] : f.getTechSites();
			DataObject userDO = add ? util.addUserDetails(f, "Technician", false, null, false, true) : util.updateUserDetails(f, "Technician", false, null, false, true);
			// The result of update is kept because an add reads the new USERID from it; an update
			// takes the id from the form's userID, which must parse as a Long.
			userDO = ResourcesUtil.getInstance().update(userDO);
			Long technicianId = add ? (Long) userDO.getFirstValue("SDUser", "USERID") : Long.valueOf(f.getUserID());
			saveMappings(util, technicianId, sites, f.getTechGroups(), f.getRoles());
			ServiceDeskUtil.addSuccessMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.technician.savetechnician.success"));
			id = technicianId.toString();
		}
		if ("list".equals(request.getParameter("mode"))) {
			Long accountId = MSPThreadLocal.getAccountId();
			// The account comes from the thread-local value for this request, and the role id
			// comes from the name in the role parameter.
			DataObject techDO = DataAccessUtil.getInstance().get(HdServiceDeskUtil.getInstance().getUsersforRoleQuery(util.getRoleId(request.getParameter("role")), accountId));
			LinkedHashMap techList = new LinkedHashMap();
			for (Iterator rows = techDO.getRows("AaaUser"); rows.hasNext();) {
				Row row = (Row) rows.next();
				// Keyed by USER_ID in row order; each value is the name as decorated by
				// getAccMgrNameWithIcon.
				techList.put(row.get("USER_ID"), util.getAccMgrNameWithIcon((String) row.get("FIRST_NAME"), (Long) row.get("USER_ID")));
			}
			request.setAttribute("techList", techList);
			return mapping.findForward("techList");
		}
		// After a save, id holds the saved technician's id, so this block runs then too; a
		// non-numeric id such as 12x shows the page without technician details.
		if (id != null && id.trim().matches("\\d+")) {
			Long technicianId = Long.valueOf(id.trim());
			request.setAttribute("userID", id.trim());
			request.setAttribute("userName", ServiceDeskUtil.getInstance().getUserName(technicianId));
			request.setAttribute("techSiteList", getUserSiteIDs(technicianId));
			request.setAttribute("techGroupIDs", util.getUserQueueIDs(technicianId));
			request.setAttribute("referGroups", util.getReferGroupForTech(id.trim()));
			request.setAttribute("blocked", util.isBlockedUser(technicianId));
		}
		return mapping.findForward("techPage");
	}

	/** Replaces the technician's sites, their accounts, his groups and (given role names) his roles. */
	private void saveMappings(HdUserAdminUtil util, Long technicianId, String[] sites, String[] groups, String roles) throws Exception {
		// All existing site, account and group mappings are deleted before the new rows are added,
		// so the saved lists replace the old ones rather than merge with them.
		ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("TechnicianSiteMapping", "TECHNICIANID"), technicianId, QueryConstants.EQUAL));
		ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("TechnicianAccountMapping", "TECHNICIANID"), technicianId, QueryConstants.EQUAL));
		ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("Queue_Technician", "TECHNICIANID"), technicianId, QueryConstants.EQUAL));
		DataObject dob = ResourcesUtil.getInstance().constructDataObject();
		// Sites of one account each return that account, so the set keeps a single
		// TechnicianAccountMapping row per account: sites 3 and 4 of account 9 give one row for 9.
		HashSet accounts = new HashSet();
		for (String site : sites) {
			Row siteRow = new Row("TechnicianSiteMapping");
			siteRow.set("TECHNICIANID", technicianId);
			// Each site id must parse as a Long after trimming; a value that does not makes
			// Long.valueOf throw NumberFormatException.
			siteRow.set("SITEID", Long.valueOf(site.trim()));
			dob.addRow(siteRow);
			// A site with no account adds only its site row.
			Long accountId = AccountUtil.getInstance().getAccountForSite(Long.valueOf(site.trim()));
			if (accountId != null && accounts.add(accountId)) {
				Row accountRow = new Row("TechnicianAccountMapping");
				accountRow.set("TECHNICIANID", technicianId);
				accountRow.set("ACCOUNTID", accountId);
				dob.addRow(accountRow);
			}
		}
		// A null groups array adds no group rows, which leaves the technician in no group after
		// the delete above.
		for (int i = 0; groups != null && i < groups.length; i++) {
			Row groupRow = new Row("Queue_Technician");
			groupRow.set("QUEUEID", Long.valueOf(groups[i].trim()));
			groupRow.set("TECHNICIANID", technicianId);
			dob.addRow(groupRow);
		}
		Long loginAccountId = util.getAccountID(technicianId);
		// Roles are replaced only when role names were sent and the technician has a login
		// account; with roles null, his current roles stay. Names are split on commas, and blank
		// or unknown names are skipped, so an empty string removes all of his roles.
		if (roles != null && loginAccountId != null) {
			ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("AaaAuthorizedRole", "ACCOUNT_ID"), loginAccountId, QueryConstants.EQUAL));
			for (String role : roles.split(",")) {
				Long roleId = role.trim().isEmpty() ? null : util.getRoleId(role.trim());
				if (roleId != null) {
					Row roleRow = new Row("AaaAuthorizedRole");
					roleRow.set("ACCOUNT_ID", loginAccountId);
					roleRow.set("ROLE_ID", roleId);
					dob.addRow(roleRow);
				}
			}
		}
		// All the new rows are written in one add call at the end.
		ResourcesUtil.getInstance().add(dob);
	}

	/**
	 * The technician's sites (TechnicianSiteMapping): site id -> site name. A mapping with no site
	 * (data that belongs to no site) is the entry -1.
	 */
	public Hashtable getUserSiteIDs(Long technicianID) throws Exception {
		// A Hashtable accepts no null keys or values, which is why a mapping without a site uses
		// the key -1 and a site whose name is not found gets an empty name.
		Hashtable sites = new Hashtable();
		Criteria crit = new Criteria(Column.getColumn("TechnicianSiteMapping", "TECHNICIANID"), technicianID, QueryConstants.EQUAL);
		DataObject mappingDO = DataAccessUtil.getInstance().get("TechnicianSiteMapping", crit);
		Iterator rows = mappingDO.getRows("TechnicianSiteMapping");
		while (rows.hasNext()) {
			Row row = (Row) rows.next();
			Long siteId = (Long) row.get("SITEID");
			if (siteId == null) {
				sites.put(Long.valueOf(-1), ResourcesUtil.getInstance().getResourceBundle().getString("sdp.admin.technician.nosite"));
			} else {
				String siteName = ServiceDeskUtil.getInstance().getSiteName(siteId);
				sites.put(siteId, siteName == null ? "" : siteName);
			}
		}
		return sites;
	}
}
