/*
 * Carries the import page's choices as four strings that start as null and are stored exactly as
 * set, with nothing parsed or checked here.
 */
package com.adventnet.servicedesk.setup.form;

import com.calvodex.servicedesk.mvc.ActionForm;

/**
 * Form bean of the directory (Active Directory) user import: the organization (account) and the
 * domain to import from, the organizational units chosen (their OUIDs separated by commas), and
 * the import button.
 */
public class ImportADUserForm extends ActionForm {

    private String organization = null;

    public String getOrganization() {
        return organization;
    }

    public void setOrganization(String organization) {
        this.organization = organization;
    }

    private String domainName = null;

    public String getDomainName() {
        return domainName;
    }

    public void setDomainName(String domainName) {
        this.domainName = domainName;
    }

    /**
     * The whole comma-separated list arrives as one string; this class never splits it, so an
     * empty string and null both reach the reader as they are.
     */
    private String selectOUs = null;

    public String getSelectOUs() {
        return selectOUs;
    }

    public void setSelectOUs(String selectOUs) {
        this.selectOUs = selectOUs;
    }

    private String importUser = null;

    public String getImportUser() {
        return importUser;
    }

    public void setImportUser(String importUser) {
        this.importUser = importUser;
    }
}
