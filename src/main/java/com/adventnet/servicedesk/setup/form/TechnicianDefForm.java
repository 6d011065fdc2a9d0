/*
 * Extends the requester form with the technician's sites and groups as String arrays and his
 * e-mail list and roles as single strings, so one form carries both the shared user fields and the
 * technician-only ones.
 */
package com.adventnet.servicedesk.setup.form;

/**
 * Form bean of the technician add/edit page: the user fields of the requester form, his e-mail
 * addresses (comma separated, as on the requester form), the sites and groups the technician works
 * on, and his roles (role names separated by commas).
 */
public class TechnicianDefForm extends RequesterDefForm {

    /**
     * Arrays are stored as given, not copied, and they start null until set.
     */
    private String[] techSites = null;

    public String[] getTechSites() {
        return techSites;
    }

    public void setTechSites(String[] techSites) {
        this.techSites = techSites;
    }

    private String[] techGroups = null;

    public String[] getTechGroups() {
        return techGroups;
    }

    public void setTechGroups(String[] techGroups) {
        this.techGroups = techGroups;
    }

    private String emailList = null;

    public String getEmailList() {
        return emailList;
    }

    public void setEmailList(String emailList) {
        this.emailList = emailList;
    }

    private String roles = null;

    public String getRoles() {
        return roles;
    }

    public void setRoles(String roles) {
        this.roles = roles;
    }
}
