package com.adventnet.servicedesk.software.action;

import com.adventnet.servicedesk.software.form.SoftwareLicenseForm;
import com.adventnet.servicedesk.software.util.SoftwareUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;

import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The software license page: for the form's license, its details (SoftwareUtil) in the request
 * attribute "licenseInfo", read for editing when the operation is "edit". Sets the request
 * attribute "operation" and returns the forward "licenseDetails".
 */
public class SoftwareLicenseAction {

	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest req, HttpServletResponse res) throws Exception {
		SoftwareLicenseForm f = (SoftwareLicenseForm) (Object) form;
		Long licenseId = f.getLicenseID();
		if (licenseId != null) {
			Hashtable licenseHt = SoftwareUtil.getInstance().getLicenseInformation(licenseId, "edit".equals(f.getOperation()));
			req.setAttribute("licenseInfo", licenseHt);
		}
		req.setAttribute("operation", f.getOperation());
		return mapping.findForward("licenseDetails");
	}
}
