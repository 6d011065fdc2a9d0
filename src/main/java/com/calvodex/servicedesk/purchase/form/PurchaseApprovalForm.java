/*
 * Carries the purchase order id of an approval; when filled by the dispatcher it stays 0 if the
 * parameter is missing, blank or not a number.
 */
package com.calvodex.servicedesk.purchase.form;

import com.calvodex.servicedesk.mvc.ActionForm;

/**
 * Form bean for approving a purchase order: the purchase order.
 */
public class PurchaseApprovalForm extends ActionForm {

    private long purchaseOrderId = 0;

    public long getPurchaseOrderId() {
        return purchaseOrderId;
    }

    public void setPurchaseOrderId(long purchaseOrderId) {
        this.purchaseOrderId = purchaseOrderId;
    }
}
