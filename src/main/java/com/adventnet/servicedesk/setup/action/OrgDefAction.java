/*
 * Loads the help desk's own SDOrganization row once per request, optionally renames it on a POST
 * update, and copies the row's name back into the form for the page. The same row object serves
 * both the update and the display. The page therefore shows the stored name after a successful
 * save, and again when the submitted name is blank.
 */
package com.adventnet.servicedesk.setup.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.setup.form.MSPOrgDefForm;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;

import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Organization details page: shows the name of the organization that runs the help desk
 * (ServiceDeskUtil.getAvailableOrganization) and, on update (POST with updateButton), stores the
 * new name in its SDOrganization row.
 */
public class OrgDefAction {

	private static final Logger LOGGER = Logger.getLogger(OrgDefAction.class.getName());

	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		MSPOrgDefForm orgForm = (MSPOrgDefForm) form;
		ResourceBundle bundle = ResourcesUtil.getInstance().getResourceBundle(request);
		request.setAttribute("tabName", bundle.getString("sdp.header.admin"));
		Long orgId = ServiceDeskUtil.getInstance().getAvailableOrganization();
		DataObject orgDO = DataAccessUtil.getInstance().get("SDOrganization", new Criteria(Column.getColumn("SDOrganization", "ORG_ID"), orgId, QueryConstants.EQUAL));
		Row orgRow = orgDO.getRow("SDOrganization");
		// A request without updateButton only displays the stored name.
		if (orgForm.getUpdateButton() != null) {
			if (!"POST".equalsIgnoreCase(request.getMethod())) {
				// Refused: the MSP subclass saves its account settings only for an update.
				orgForm.setUpdateButton(null);
				return mapping.findForward("AuthError");
			}
			String name = orgForm.getOrganizationName();
			// A blank name is refused without touching the row; the form is then refilled with the
			// stored name below, dropping what was typed.
			if (name == null || name.trim().isEmpty()) {
				ServiceDeskUtil.addFailureMessage(request, bundle.getString("sdp.admin.org.updateorg.failure.noname"), false);
			} else {
				try {
					orgRow.set("NAME", name.trim());
					orgDO.updateRow(orgRow);
					// The row is re-read from the DataObject that update returns, so the displayed
					// name is the saved one.
					orgDO = ResourcesUtil.getInstance().update(orgDO);
					orgRow = orgDO.getRow("SDOrganization");
					ServiceDeskUtil.addSuccessMessage(request, bundle.getString("sdp.admin.org.updateorg.success"));
					ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Organization", "Organization details updated: " + name.trim(), "", 2, 2);
				} catch (DataAccessException dae) {
					LOGGER.log(Level.SEVERE, "Exception while saving the organization details", dae);
					ServiceDeskUtil.addFailureMessage(request, bundle.getString("sdp.admin.org.updateorg.failure"), false);
				}
			}
		}
		// When no SDOrganization row matches, the form's name is left as submitted.
		if (orgRow != null) {
			orgForm.setOrganizationName((String) orgRow.get("NAME"));
		}
		return mapping.findForward("orgPage");
	}
}
