/*
 * Holds the site page's values between request and action: the item id (kept as text, so callers
 * parse it), the site name, divToShow, and four String fields named after the add and update
 * submit buttons.
 */
package com.adventnet.servicedesk.setup.form;

import com.calvodex.servicedesk.mvc.ActionForm;

/**
 * Form bean of the site add/edit page.
 */
public class SiteDefForm extends ActionForm {

    /**
     * All fields start null, and a field whose setter is never called stays null, so callers check
     * before use.
     */
    private String itemID = null;

    public String getItemID() {
        return itemID;
    }

    public void setItemID(String itemID) {
        this.itemID = itemID;
    }

    private String siteName = null;

    public String getSiteName() {
        return siteName;
    }

    public void setSiteName(String siteName) {
        this.siteName = siteName;
    }

    private String divToShow = null;

    public String getDivToShow() {
        return divToShow;
    }

    public void setDivToShow(String divToShow) {
        this.divToShow = divToShow;
    }

    /**
     * The four button fields are independent, and nothing here keeps more than one of them from
     * being set at the same time.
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
}
