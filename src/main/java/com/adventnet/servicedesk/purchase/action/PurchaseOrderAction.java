/*
 * Shows a purchase order with its items and approvers and, when "approveButton" is present, first
 * records an approval by the current user. Access is checked before anything is read or written.
 * The approval row is added before the details are loaded, so the approvers shown already include
 * the new one.
 */
package com.adventnet.servicedesk.purchase.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.purchase.util.MSPPOUtil;
import com.adventnet.servicedesk.purchase.util.POUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;
import com.calvodex.servicedesk.purchase.form.PurchaseApprovalForm;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A purchase order and its approval, for technicians who may see the order's account
 * (MSPPOUtil.validateFormObjForMSP): its details with its items and delivery sites ("poDetails")
 * and its approvers ("approvers"); the "approveButton" (POST) records the user's approval
 * (POApproverDetails).
 */
public class PurchaseOrderAction {

	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		PurchaseApprovalForm approvalForm = (PurchaseApprovalForm) form;
		boolean approve = request.getParameter("approveButton") != null;
		ServiceDeskUtil sd = ServiceDeskUtil.getInstance();
		// Short-circuit order: the MSP form check runs only for technicians, and only when an
		// approval comes by POST. A plain view may use any method.
		if (!sd.isTechnician() || (approve && !"POST".equalsIgnoreCase(request.getMethod())) || !MSPPOUtil.getInstance().validateFormObjForMSP(approvalForm)) {
			return mapping.findForward("AuthError");
		}
		Long poId = approvalForm.getPurchaseOrderId();
		if (approve) {
			// Each approval adds a new POApproverDetails row; a second approval by the same user
			// adds another row unless the table's keys refuse it.
			DataObject approvalDO = DataAccessUtil.getInstance().constructDataObject();
			Row row = new Row("POApproverDetails");
			row.set("PURCHASEORDERID", poId);
			row.set("APPROVER", sd.getUserId());
			approvalDO.addRow(row);
			DataAccessUtil.getInstance().add(approvalDO);
			ServiceDeskUtil.addSuccessMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.purchase.po.approved"));
		}
		request.setAttribute("poDetails", POUtil.getInstance().getPODetails(poId));
		// "approvers" holds the APPROVER value of every approval row for this order, read after
		// the optional insert above.
		request.setAttribute("approvers", DBUtilities.getInstance().getResultVector("POApproverDetails", new Criteria(Column.getColumn("POApproverDetails", "PURCHASEORDERID"), poId, QueryConstants.EQUAL), "APPROVER"));
		return mapping.findForward("purchaseOrder");
	}
}
