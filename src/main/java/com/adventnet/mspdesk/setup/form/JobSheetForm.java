/*
 * Plain bean: every property is held as text and stays null until its setter is called.
 */
package com.adventnet.mspdesk.setup.form;

import com.calvodex.servicedesk.mvc.ActionForm;

/**
 * Form bean of the job sheet page: its id, name and description, and the add button.
 */
public class JobSheetForm extends ActionForm {

    /**
     * The id is held as text; code that needs a number must parse it.
     */
    private String jobSheetId = null;

    public String getJobSheetId() {
        return jobSheetId;
    }

    public void setJobSheetId(String jobSheetId) {
        this.jobSheetId = jobSheetId;
    }

    private String jobSheetName = null;

    public String getJobSheetName() {
        return jobSheetName;
    }

    public void setJobSheetName(String jobSheetName) {
        this.jobSheetName = jobSheetName;
    }

    private String desc = null;

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    /**
     * Null unless the add button's value was set.
     */
    private String addButton = null;

    public String getAddButton() {
        return addButton;
    }

    public void setAddButton(String addButton) {
        this.addButton = addButton;
    }
}
