/*
 * Adds one field to the request template form: the accounts the template is offered to, kept as
 * the raw strings sent and null until set.
 */
package com.calvodex.servicedesk.setup.form;

import com.adventnet.servicedesk.setup.form.RequestTemplateForm;

/**
 * Request template form with the accounts the template is offered to.
 */
public class MSPRequestTemplateForm extends RequestTemplateForm {

    private String[] requestAccountList = null;

    public String[] getRequestAccountList() {
        return requestAccountList;
    }

    public void setRequestAccountList(String[] requestAccountList) {
        this.requestAccountList = requestAccountList;
    }
}
