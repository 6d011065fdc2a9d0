/*
 * Adds account, address, contact and per-area setting values on top of SiteDefForm. Every setter
 * stores its argument unchanged and every property starts as null. The setting strings and the two
 * Long refer ids are separate properties, and nothing here keeps a setting and its refer id
 * consistent, so the code that reads the form must check both.
 */
package com.adventnet.servicedesk.setup.form;

/**
 * Site form of an account's site: the account, address and contact details, and for each group of
 * site settings (operational hours, holidays, departments, groups, SLAs, technicians) whether the
 * site has its own or refers to another site's.
 */
public class MSPSiteDefForm extends SiteDefForm {

    /**
     * Null until set; the name of the account the site belongs to, stored as text.
     */
    private String accountName = null;

    public String getAccountName() {
        return accountName;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    /**
     * Free text like the rest; no lookup of the region happens here.
     */
    private String region = null;

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    private String description = null;

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * doorNumber through country hold the site address as separate unchecked strings, so empty
     * strings and null both pass through.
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
     * Contact fields are plain strings with no format check.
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
     * Each of these six strings records, for one settings area, the choice the page sent; this
     * class never interprets the value.
     */
    private String operationalHoursSetting = null;

    public String getOperationalHoursSetting() {
        return operationalHoursSetting;
    }

    public void setOperationalHoursSetting(String operationalHoursSetting) {
        this.operationalHoursSetting = operationalHoursSetting;
    }

    private String holidaysSetting = null;

    public String getHolidaysSetting() {
        return holidaysSetting;
    }

    public void setHolidaysSetting(String holidaysSetting) {
        this.holidaysSetting = holidaysSetting;
    }

    private String departmentsSetting = null;

    public String getDepartmentsSetting() {
        return departmentsSetting;
    }

    public void setDepartmentsSetting(String departmentsSetting) {
        this.departmentsSetting = departmentsSetting;
    }

    private String groupsSetting = null;

    public String getGroupsSetting() {
        return groupsSetting;
    }

    public void setGroupsSetting(String groupsSetting) {
        this.groupsSetting = groupsSetting;
    }

    private String slaSetting = null;

    public String getSlaSetting() {
        return slaSetting;
    }

    public void setSlaSetting(String slaSetting) {
        this.slaSetting = slaSetting;
    }

    private String assocTechSetting = null;

    public String getAssocTechSetting() {
        return assocTechSetting;
    }

    public void setAssocTechSetting(String assocTechSetting) {
        this.assocTechSetting = assocTechSetting;
    }

    /**
     * A further free-form string, stored and returned unchanged.
     */
    private String relatedSettings = null;

    public String getRelatedSettings() {
        return relatedSettings;
    }

    public void setRelatedSettings(String relatedSettings) {
        this.relatedSettings = relatedSettings;
    }

    /**
     * Boxed Long id of a site, null until set; only operational hours and holidays have a refer id
     * in this class, and nothing here requires it to be set when operationalHoursSetting asks to
     * refer.
     */
    private Long siteReferOper = null;

    public Long getSiteReferOper() {
        return siteReferOper;
    }

    public void setSiteReferOper(Long siteReferOper) {
        this.siteReferOper = siteReferOper;
    }

    /**
     * The holiday counterpart of siteReferOper, equally unchecked against holidaysSetting.
     */
    private Long siteReferHoli = null;

    public Long getSiteReferHoli() {
        return siteReferHoli;
    }

    public void setSiteReferHoli(Long siteReferHoli) {
        this.siteReferHoli = siteReferHoli;
    }
}
