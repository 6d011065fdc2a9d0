/*
 * Holds the requester page's values as strings that start as null and are stored unchanged, with
 * six independent button properties beside them.
 */
package com.adventnet.servicedesk.setup.form;

import com.calvodex.servicedesk.mvc.ActionForm;

/**
 * Form bean of the requester add/edit page: the requester, his name and login name, the site and
 * department, the description, and which submit button was pressed.
 */
public class RequesterDefForm extends ActionForm {

    /**
     * The requester id kept as a String; parsing it into a number is left to the reader.
     */
    private String userID = null;

    public String getUserID() {
        return userID;
    }

    public void setUserID(String userID) {
        this.userID = userID;
    }

    private String userName = null;

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    /**
     * Login name stored as typed, with no trimming or uniqueness check here.
     */
    private String loginName = null;

    public String getLoginName() {
        return loginName;
    }

    public void setLoginName(String loginName) {
        this.loginName = loginName;
    }

    /**
     * site and deptName are plain names, not ids, and are not looked up by this class.
     */
    private String site = null;

    public String getSite() {
        return site;
    }

    public void setSite(String site) {
        this.site = site;
    }

    private String deptName = null;

    public String getDeptName() {
        return deptName;
    }

    public void setDeptName(String deptName) {
        this.deptName = deptName;
    }

    private String description = null;

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * addButton, addAndAddNew, addReqButton, updateButton, updateAndAddNew and updateMyDetails are
     * separate strings, and nothing here stops more than one being set.
     */
    private String addButton = null;

    public String getAddButton() {
        return addButton;
    }

    public void setAddButton(String addButton) {
        this.addButton = addButton;
    }

    private String addAndAddNew = null;

    public String getAddAndAddNew() {
        return addAndAddNew;
    }

    public void setAddAndAddNew(String addAndAddNew) {
        this.addAndAddNew = addAndAddNew;
    }

    private String addReqButton = null;

    public String getAddReqButton() {
        return addReqButton;
    }

    public void setAddReqButton(String addReqButton) {
        this.addReqButton = addReqButton;
    }

    private String updateButton = null;

    public String getUpdateButton() {
        return updateButton;
    }

    public void setUpdateButton(String updateButton) {
        this.updateButton = updateButton;
    }

    private String updateAndAddNew = null;

    public String getUpdateAndAddNew() {
        return updateAndAddNew;
    }

    public void setUpdateAndAddNew(String updateAndAddNew) {
        this.updateAndAddNew = updateAndAddNew;
    }

    /**
     * Separate from updateButton, so a handler can tell this submit apart from the other update
     * buttons.
     */
    private String updateMyDetails = null;

    public String getUpdateMyDetails() {
        return updateMyDetails;
    }

    public void setUpdateMyDetails(String updateMyDetails) {
        this.updateMyDetails = updateMyDetails;
    }
}
