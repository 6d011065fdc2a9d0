/*
 * Shows the change settings to administrators and saves them. execute loads the
 * ChangeConfigurations rows of CATEGORY "Change" and hands them, with the form, to
 * MSPChangeManagementUtil.handleChangeMSPConfigurations, which either fills the form from them or
 * applies the form to them. The DataObject is written back only when that call reports changed ids
 * through updatedIds.
 */
package com.adventnet.servicedesk.change.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.change.MSPChangeManagementUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.change.form.ChangeConfigurationForm;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The change settings of the MSP edition (ChangeConfigurations, CATEGORY "Change"), for SDAdmin:
 * shown in the form, and saved from it with the "saveButton" (POST).
 */
public class ChangeConfigurationAction {

	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		boolean save = request.getParameter("saveButton") != null;
		// The role check comes first for every request, and a save is accepted only over POST; a
		// GET carrying saveButton is refused as well.
		if (!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") || (save && !"POST".equalsIgnoreCase(request.getMethod()))) {
			return mapping.findForward("AuthError");
		}
		DataObject configDO = DataAccessUtil.getInstance().get("ChangeConfigurations", new Criteria(Column.getColumn("ChangeConfigurations", "CATEGORY"), "Change", QueryConstants.EQUAL));
		// The handler fills this list; if it stays empty nothing is written, so a plain view never
		// updates the table.
		List<Long> updatedIds = new ArrayList<>();
		MSPChangeManagementUtil.getInstance().handleChangeMSPConfigurations(save, (ChangeConfigurationForm) form, configDO, updatedIds);
		if (!updatedIds.isEmpty()) {
			DataAccessUtil.getInstance().update(configDO);
		}
		if (save) {
			// The success message appears whenever a save was asked for, even if no row changed.
			ServiceDeskUtil.addSuccessMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.change.settings.saved"));
		}
		return mapping.findForward("changeSettings");
	}
}
