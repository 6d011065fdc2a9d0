/*
 * Removes links between purchase requests and requests. It acts only on POST, after the technician
 * and MSP form checks. The "task" parameter selects one of two delete criteria; any other task, or
 * missing ids, deletes nothing and still forwards to "purchaseRequest" with no message.
 */
package com.adventnet.servicedesk.purchase.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.purchase.util.MSPPOUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;
import com.calvodex.servicedesk.purchase.form.PurchaseRequestForm;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The request links of purchase requests (PurchaseRequestToWorkOrder), changed by POST "task" once
 * MSPPOUtil.validatePurchaseRequestFormObjForMSP lets the user: "detachSRsFromPR" removes the links
 * of the purchase request "requestId"; "dissociatePRsFromSR" removes the links of the purchase
 * requests "requestIds" to the request "workOrderId".
 */
public class PurchaseRequestAction {

	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		PurchaseRequestForm prForm = (PurchaseRequestForm) form;
		String task = request.getParameter("task");
		// The checks come before any parameter is used, so a GET always gets AuthError, even for
		// an unknown task.
		if (!ServiceDeskUtil.getInstance().isTechnician() || !"POST".equalsIgnoreCase(request.getMethod())
				|| !MSPPOUtil.getInstance().validatePurchaseRequestFormObjForMSP(request, prForm)) {
			return mapping.findForward("AuthError");
		}
		Criteria crit = null;
		if ("detachSRsFromPR".equals(task) && prForm.getRequestId() != null) {
			// Removes every link of this one purchase request, whatever requests it is linked to.
			crit = new Criteria(Column.getColumn("PurchaseRequestToWorkOrder", "PURCHASEREQUESTID"), prForm.getRequestId(), QueryConstants.EQUAL);
		} else if ("dissociatePRsFromSR".equals(task) && prForm.getRequestIds() != null && request.getParameter("workOrderId") != null) {
			// Both criteria apply, so only links between the listed purchase requests and this
			// single request go. The workOrderId is trimmed and parsed, and a non-numeric value
			// throws NumberFormatException out of execute.
			crit = new Criteria(Column.getColumn("PurchaseRequestToWorkOrder", "PURCHASEREQUESTID"), prForm.getRequestIds(), QueryConstants.IN);
			crit = crit.and(new Criteria(Column.getColumn("PurchaseRequestToWorkOrder", "WORKORDERID"), Long.valueOf(request.getParameter("workOrderId").trim()), QueryConstants.EQUAL));
		}
		if (crit != null) {
			// "removedLinks" holds the count that delete returns, which can be 0 when no such
			// links existed; the success message is added even then.
			request.setAttribute("removedLinks", DataAccessUtil.getInstance().delete(crit));
			ServiceDeskUtil.addSuccessMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.purchase.links.removed"));
		}
		return mapping.findForward("purchaseRequest");
	}
}
