/*
 * Carries the ids of the groups chosen on the request template page as a String array that is kept
 * by reference and starts as null.
 */
package com.adventnet.servicedesk.setup.form;

import com.calvodex.servicedesk.mvc.ActionForm;

/**
 * Form bean of the request template page.
 */
public class RequestTemplateForm extends ActionForm {

    /**
     * The getter returns the same array that was set, so changing an element through it changes
     * the form.
     */
    private String[] selectedGroupsId = null;

    public String[] getSelectedGroupsId() {
        return selectedGroupsId;
    }

    public void setSelectedGroupsId(String[] selectedGroupsId) {
        this.selectedGroupsId = selectedGroupsId;
    }
}
