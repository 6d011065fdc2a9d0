/*
 * Carries the ids one purchase request operation works on; the dispatcher fills a fresh bean
 * through these setters on each request.
 */
package com.calvodex.servicedesk.purchase.form;

import com.calvodex.servicedesk.mvc.ActionForm;

/**
 * Form bean for the purchase request operations: the purchase order, one purchase request and a
 * list of purchase requests.
 */
public class PurchaseRequestForm extends ActionForm {

    private long purchaseOrderId = 0;

    public long getPurchaseOrderId() {
        return purchaseOrderId;
    }

    public void setPurchaseOrderId(long purchaseOrderId) {
        this.purchaseOrderId = purchaseOrderId;
    }

    /**
     * Null rather than 0 when not sent, so callers can tell an absent request from a real id.
     */
    private Long requestId = null;

    public Long getRequestId() {
        return requestId;
    }

    public void setRequestId(Long requestId) {
        this.requestId = requestId;
    }

    /**
     * Filled from every value of a repeated requestIds parameter; blank values become null
     * elements.
     */
    private Long[] requestIds = null;

    public Long[] getRequestIds() {
        return requestIds;
    }

    public void setRequestIds(Long[] requestIds) {
        this.requestIds = requestIds;
    }
}
