/*
 * Holds the account id and site id posted by the request add/edit page; both are null until set.
 */
package com.adventnet.servicedesk.workorder.form;

import com.calvodex.servicedesk.mvc.ActionForm;

/**
 * Form bean of the request add/edit page: the account and site the request is raised for.
 */
public class WorkOrderForm extends ActionForm {

    private Long accountID = null;

    public Long getAccountID() {
        return accountID;
    }

    public void setAccountID(Long accountID) {
        this.accountID = accountID;
    }

    /**
     * Kept as the posted String, unlike accountID.
     */
    private String siteID = null;

    public String getSiteID() {
        return siteID;
    }

    public void setSiteID(String siteID) {
        this.siteID = siteID;
    }
}
