/*
 * Carries the request parameters of the billing-mark action as plain properties. Every field
 * starts null, or false, until the framework's setters fill it. The class does no checking or
 * conversion of its own, so allWorklogs stays text.
 */
package com.adventnet.mspdesk.workorder.form;

import com.calvodex.servicedesk.mvc.ActionForm;

/**
 * Form bean for marking a request billable or non-billable: the request, the operation, whether all
 * its worklogs follow, the reason, and whether the request comes from a job sheet.
 */
public class MarkRequestForBillingForm extends ActionForm {

    /**
     * The request to mark, kept as the text it arrived as; it stays null when the setter is never
     * called.
     */
    private String workOrderID = null;

    public String getWorkOrderID() {
        return workOrderID;
    }

    public void setWorkOrderID(String workOrderID) {
        this.workOrderID = workOrderID;
    }

    private String operation = null;

    public String getOperation() {
        return operation;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }

    private String allWorklogs = null;

    public String getAllWorklogs() {
        return allWorklogs;
    }

    public void setAllWorklogs(String allWorklogs) {
        this.allWorklogs = allWorklogs;
    }

    private String desc = null;

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    /**
     * getIsFromJobSheet and setIsFromJobSheet pair up as the bean property isFromJobSheet, which
     * is the name binding uses.
     */
    private boolean isFromJobSheet = false;

    public boolean getIsFromJobSheet() {
        return isFromJobSheet;
    }

    public void setIsFromJobSheet(boolean isFromJobSheet) {
        this.isFromJobSheet = isFromJobSheet;
    }
}
