/*
 * Holds the submitted values of the account add/edit page as plain properties: every setter stores
 * its argument as given and every getter returns it, with no trimming, parsing or checks. Text
 * properties start as null, so a getter returns null until its setter has run, while the one
 * Boolean starts as FALSE. The list and Properties values are kept by reference, so a change made
 * through a returned object shows up in the form. The five button properties are independent
 * strings that nothing here clears or keeps mutually exclusive.
 */
package com.adventnet.servicedesk.setup.form;

import com.calvodex.servicedesk.mvc.ActionForm;
import java.util.ArrayList;
import java.util.Properties;

/**
 * Form bean of the account add/edit page: the account name, its default site, address and contact
 * details, login URL, support mail settings, logos, additional fields and which submit button was
 * pressed.
 */
public class AccountDefForm extends ActionForm {

    /**
     * Null until set; a blank name is stored just like any other value.
     */
    private String accountName = null;

    public String getAccountName() {
        return accountName;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    private String defaultSiteName = null;

    public String getDefaultSiteName() {
        return defaultSiteName;
    }

    public void setDefaultSiteName(String defaultSiteName) {
        this.defaultSiteName = defaultSiteName;
    }

    private String description = null;

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * doorNumber through country hold the address as separate free-text strings, and none of them
     * is checked, so an empty string and null both reach the reader unchanged.
     */
    private String doorNumber = null;

    public String getDoorNumber() {
        return doorNumber;
    }

    public void setDoorNumber(String doorNumber) {
        this.doorNumber = doorNumber;
    }

    private String street = null;

    public String getStreet() {
        return street;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    private String landmark = null;

    public String getLandmark() {
        return landmark;
    }

    public void setLandmark(String landmark) {
        this.landmark = landmark;
    }

    private String city = null;

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    private String postalCode = null;

    public String getPostalCode() {
        return postalCode;
    }

    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }

    private String state = null;

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    private String country = null;

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    /**
     * Email, phone, fax and URL are plain strings with no format check, so a malformed value is
     * stored as typed.
     */
    private String organizationEmail = null;

    public String getOrganizationEmail() {
        return organizationEmail;
    }

    public void setOrganizationEmail(String organizationEmail) {
        this.organizationEmail = organizationEmail;
    }

    private String organizationPhone = null;

    public String getOrganizationPhone() {
        return organizationPhone;
    }

    public void setOrganizationPhone(String organizationPhone) {
        this.organizationPhone = organizationPhone;
    }

    private String organizationFax = null;

    public String getOrganizationFax() {
        return organizationFax;
    }

    public void setOrganizationFax(String organizationFax) {
        this.organizationFax = organizationFax;
    }

    private String organizationUrl = null;

    public String getOrganizationUrl() {
        return organizationUrl;
    }

    public void setOrganizationUrl(String organizationUrl) {
        this.organizationUrl = organizationUrl;
    }

    /**
     * No URL parsing happens here; whatever string is set is what getLoginURL returns.
     */
    private String loginURL = null;

    public String getLoginURL() {
        return loginURL;
    }

    public void setLoginURL(String loginURL) {
        this.loginURL = loginURL;
    }

    /**
     * Stored as text and never parsed as a mail address, so validation, if any, is up to the code
     * that reads it.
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

    private String salesRep = null;

    public String getSalesRep() {
        return salesRep;
    }

    public void setSalesRep(String salesRep) {
        this.salesRep = salesRep;
    }

    /**
     * logCheck and headCheck are strings rather than booleans, so this class never decides which
     * values mean on or off; both stay null until set.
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

    /**
     * Starts as FALSE, so the getter returns FALSE rather than null before any setter call;
     * setDCServiceEnabled(null) still stores null, and callers that unbox the result must allow
     * for that.
     */
    private Boolean dCServiceEnabled = Boolean.FALSE;

    public Boolean getDCServiceEnabled() {
        return dCServiceEnabled;
    }

    public void setDCServiceEnabled(Boolean dCServiceEnabled) {
        this.dCServiceEnabled = dCServiceEnabled;
    }

    /**
     * Raw ArrayList, so the element type is not checked; the setter keeps the caller's own list,
     * and the getter returns that same list rather than a copy.
     */
    private ArrayList domainNames = null;

    public ArrayList getDomainNames() {
        return domainNames;
    }

    public void setDomainNames(ArrayList domainNames) {
        this.domainNames = domainNames;
    }

    /**
     * Keeps the Properties object that was passed in, so adding keys through getAddFieldsProps
     * changes this form's state; null until set.
     */
    private Properties addFieldsProps = null;

    public Properties getAddFieldsProps() {
        return addFieldsProps;
    }

    public void setAddFieldsProps(Properties addFieldsProps) {
        this.addFieldsProps = addFieldsProps;
    }

    /**
     * addButton, addAndAddNew, updateButton, updateAndAddNew and bulkUpdateButton are separate
     * strings, and any number of them may be non-null at once as far as this class is concerned.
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

    private String bulkUpdateButton = null;

    public String getBulkUpdateButton() {
        return bulkUpdateButton;
    }

    public void setBulkUpdateButton(String bulkUpdateButton) {
        this.bulkUpdateButton = bulkUpdateButton;
    }
}
