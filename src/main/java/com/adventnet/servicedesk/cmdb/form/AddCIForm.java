/*
 * Holds the CI type id sent with the CI add/edit page, as text; it is null until the form sets it.
 */
package com.adventnet.servicedesk.cmdb.form;

import com.calvodex.servicedesk.mvc.ActionForm;

/**
 * Form bean of the CI add/edit page.
 */
public class AddCIForm extends ActionForm {

    private String ciTypeId = null;

    public String getCiTypeId() {
        return ciTypeId;
    }

    public void setCiTypeId(String ciTypeId) {
        this.ciTypeId = ciTypeId;
    }
}
