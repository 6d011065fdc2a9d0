/*
 * Handles one request to the license page. On a save it checks the input and stores a new license;
 * in every case it then loads the details of the form's license into the request. A successful
 * save sets the license id and the 'edit' operation on the form, which makes the second step read
 * the saved license for editing. A save sent by any method other than POST gets the 'AuthError'
 * forward before any data is touched.
 */
package com.adventnet.servicedesk.software.action;

import com.adventnet.servicedesk.software.form.SoftwareLicenseForm;
import com.adventnet.servicedesk.software.util.SoftwareUtil;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;

import java.util.Hashtable;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The software license page: for the form's license, its details (SoftwareUtil) in the request
 * attribute "licenseInfo", read for editing when the operation is "edit". A save (saveButton,
 * posted) adds the license of the form's name, product, type, count and site and maps it to the
 * chosen account (the thread-local one; a site of -1 is the whole organization of that account),
 * then shows it for editing. Sets the request attribute "operation" and returns the forward
 * "licenseDetails".
 */
public class SoftwareLicenseAction {

	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest req, HttpServletResponse res) throws Exception {
		// The cast through Object treats the framework's form as the license form; any other form
		// class fails with ClassCastException.
		SoftwareLicenseForm f = (SoftwareLicenseForm) (Object) form;
		if (f.getSaveButton() != null) {
			if (!"POST".equalsIgnoreCase(req.getMethod())) {
				return mapping.findForward("AuthError");
			}
			ResourceBundle bundle = ResourcesUtil.getInstance().getResourceBundle(req);
			String name = f.getLicenseName() == null ? "" : f.getLicenseName().trim();
			Long accountId = MSPThreadLocal.getAccountId();
			// A blank name, no product or no account (null or 0) fails with a message, and the
			// form keeps its previous license id and operation.
			if (name.isEmpty() || f.getProductID() == null || accountId == null || accountId == 0L) {
				ServiceDeskUtil.addFailureMessage(req, bundle.getString("sdp.admin.software.license.save.failure"), false);
			} else {
				// addLicense returns the new license id, which the details lookup below uses.
				f.setLicenseID(SoftwareUtil.getInstance().addLicense(name, f.getProductID(), f.getLicenseTypeID(), f.getInstallationsCount(), f.getSite(), accountId));
				f.setOperation("edit");
				ServiceDeskUtil.addSuccessMessage(req, bundle.getString("sdp.admin.software.license.save.success"));
			}
		}
		Long licenseId = f.getLicenseID();
		// With no license id, as on a new form or after a failed save, no licenseInfo attribute is
		// set.
		if (licenseId != null) {
			Hashtable licenseHt = SoftwareUtil.getInstance().getLicenseInformation(licenseId, "edit".equals(f.getOperation()));
			req.setAttribute("licenseInfo", licenseHt);
		}
		req.setAttribute("operation", f.getOperation());
		return mapping.findForward("licenseDetails");
	}
}
