/*
 * Holds the organization details page's values: strings for the texts, logo choices and button, a
 * Long advisory id, and a Boolean enabled flag whose getter turns it into a primitive. Every
 * setter stores its argument unchanged.
 */
package com.adventnet.servicedesk.setup.form;

import com.calvodex.servicedesk.mvc.ActionForm;

/**
 * Form bean of the organization (MSP account) details page: the organization name, the account's
 * support mail address and sender name, its advisory, the login/header logo choices, and the
 * update button.
 */
public class MSPOrgDefForm extends ActionForm {

    private String organizationName = null;

    public String getOrganizationName() {
        return organizationName;
    }

    public void setOrganizationName(String organizationName) {
        this.organizationName = organizationName;
    }

    /**
     * Stored as text and never parsed as a mail address.
     */
    private String supportMailAddress = null;

    public String getSupportMailAddress() {
        return supportMailAddress;
    }

    public void setSupportMailAddress(String supportMailAddress) {
        this.supportMailAddress = supportMailAddress;
    }

    private String senderName = null;

    public String getSenderName() {
        return senderName;
    }

    public void setSenderName(String senderName) {
        this.senderName = senderName;
    }

    private String advisory = null;

    public String getAdvisory() {
        return advisory;
    }

    public void setAdvisory(String advisory) {
        this.advisory = advisory;
    }

    /**
     * A boxed Long, so it can be null separately from advisory; the two are not kept in step here.
     */
    private Long advisoryId = null;

    public Long getAdvisoryId() {
        return advisoryId;
    }

    public void setAdvisoryId(Long advisoryId) {
        this.advisoryId = advisoryId;
    }

    /**
     * Kept as a Boolean with three states, but getEnabled folds null and FALSE together: after
     * setEnabled(null) or setEnabled(Boolean.FALSE) it returns false, and only after
     * setEnabled(Boolean.TRUE) does it return true.
     */
    private Boolean enabled = null;

    /** False when unset. */
    public boolean getEnabled() {
        return enabled != null && enabled.booleanValue();
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * logCheck and headCheck are strings, so this class does not decide what value means a logo is
     * chosen.
     */
    private String logCheck = null;

    public String getLogCheck() {
        return logCheck;
    }

    public void setLogCheck(String logCheck) {
        this.logCheck = logCheck;
    }

    private String headCheck = null;

    public String getHeadCheck() {
        return headCheck;
    }

    public void setHeadCheck(String headCheck) {
        this.headCheck = headCheck;
    }

    private String updateButton = null;

    public String getUpdateButton() {
        return updateButton;
    }

    public void setUpdateButton(String updateButton) {
        this.updateButton = updateButton;
    }
}
