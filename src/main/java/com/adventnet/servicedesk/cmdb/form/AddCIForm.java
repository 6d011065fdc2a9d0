package com.adventnet.servicedesk.cmdb.form;

import com.calvodex.servicedesk.mvc.ActionForm;

import java.util.HashMap;

/**
 * Form bean of the CI add/edit page.
 */
public class AddCIForm extends ActionForm {

    private String ciTypeId = null;

    private HashMap dataMap = null;

    public String getCiTypeId() {
        return ciTypeId;
    }

    public void setCiTypeId(String ciTypeId) {
        this.ciTypeId = ciTypeId;
    }

    /** The CI's field values, keyed CI_<table>_<column> (CI_CI_CINAME: the CI's name). */
    public void setDataMap(HashMap dataMap) {
        this.dataMap = dataMap;
    }
}
