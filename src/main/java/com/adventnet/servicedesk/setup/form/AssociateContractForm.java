/*
 * Carries a request id, a contract id and three flag strings between the page and its handler;
 * each setter stores its value as given, and all five properties stay null until set.
 */
package com.adventnet.servicedesk.setup.form;

import com.calvodex.servicedesk.mvc.ActionForm;

/**
 * Form bean for associating a request with an account contract: the request, the contract, and
 * whether its worklogs are converted and the request is billed.
 */
public class AssociateContractForm extends ActionForm {

    /**
     * Kept as a String, so whoever reads it must turn it into a numeric id.
     */
    private String woId = null;

    public String getWoId() {
        return woId;
    }

    public void setWoId(String woId) {
        this.woId = woId;
    }

    private String contractId = null;

    public String getContractId() {
        return contractId;
    }

    public void setContractId(String contractId) {
        this.contractId = contractId;
    }

    /**
     * A string flag rather than a boolean; this class never interprets its value.
     */
    private String convertWorklogs = null;

    public String getConvertWorklogs() {
        return convertWorklogs;
    }

    public void setConvertWorklogs(String convertWorklogs) {
        this.convertWorklogs = convertWorklogs;
    }

    /**
     * nonBillable and markRequestAsNonBillable are independent strings, and nothing here ties one
     * to the other or to convertWorklogs.
     */
    private String nonBillable = null;

    public String getNonBillable() {
        return nonBillable;
    }

    public void setNonBillable(String nonBillable) {
        this.nonBillable = nonBillable;
    }

    private String markRequestAsNonBillable = null;

    public String getMarkRequestAsNonBillable() {
        return markRequestAsNonBillable;
    }

    public void setMarkRequestAsNonBillable(String markRequestAsNonBillable) {
        this.markRequestAsNonBillable = markRequestAsNonBillable;
    }
}
