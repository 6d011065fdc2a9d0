/*
 * Holds the contract page's values: each getter and setter stores and returns its value unchanged,
 * with no checks, conversion or ties between fields. Fields start null except overrideSPCost
 * (false), taxTypes (empty text) and the two expiry day counts (zero), so reading a field that was
 * never set gives null for all the others.
 */
package com.adventnet.servicedesk.setup.form;


/**
 * Form bean of the account contract page: the account, the contract's name, dates and service plan,
 * the overridden allowance and costs, billing and tax settings, and the e-mail addresses and
 * technicians notified before and after expiry, on usage and with the bill.
 */
public class AccountContractForm extends SetUpCommonForm {

    /**
     * itemID is kept as text, while accountId and the contract ids are Long, so a caller must
     * parse itemID itself.
     */
    private String itemID = null;

    public String getItemID() {
        return itemID;
    }

    public void setItemID(String itemID) {
        this.itemID = itemID;
    }

    /**
     * Null until set; a caller that unboxes an unset value into a long gets a
     * NullPointerException.
     */
    private Long accountId = null;

    public Long getAccountId() {
        return accountId;
    }

    public void setAccountId(Long accountId) {
        this.accountId = accountId;
    }

    private String accountName = null;

    public String getAccountName() {
        return accountName;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    /**
     * accountDefaultContract and defaultContract are separate fields that the form never links;
     * setting one leaves the other unchanged.
     */
    private String accountDefaultContract = null;

    public String getAccountDefaultContract() {
        return accountDefaultContract;
    }

    public void setAccountDefaultContract(String accountDefaultContract) {
        this.accountDefaultContract = accountDefaultContract;
    }

    private String defaultContract = null;

    public String getDefaultContract() {
        return defaultContract;
    }

    public void setDefaultContract(String defaultContract) {
        this.defaultContract = defaultContract;
    }

    /**
     * activeContractId and renewedContractId are independent; either may be null while the other
     * is set.
     */
    private Long activeContractId = null;

    public Long getActiveContractId() {
        return activeContractId;
    }

    public void setActiveContractId(Long activeContractId) {
        this.activeContractId = activeContractId;
    }

    private Long renewedContractId = null;

    public Long getRenewedContractId() {
        return renewedContractId;
    }

    public void setRenewedContractId(Long renewedContractId) {
        this.renewedContractId = renewedContractId;
    }

    private String contractName = null;

    public String getContractName() {
        return contractName;
    }

    public void setContractName(String contractName) {
        this.contractName = contractName;
    }

    private String contractNo = null;

    public String getContractNo() {
        return contractNo;
    }

    public void setContractNo(String contractNo) {
        this.contractNo = contractNo;
    }

    private String description = null;

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * dateFormat is stored beside the date fields, but the form never applies it; the dates below
     * stay as the text they were set to.
     */
    private String dateFormat = null;

    public String getDateFormat() {
        return dateFormat;
    }

    public void setDateFormat(String dateFormat) {
        this.dateFormat = dateFormat;
    }

    private String currency = null;

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    private Long servicePlanId = null;

    public Long getServicePlanId() {
        return servicePlanId;
    }

    public void setServicePlanId(Long servicePlanId) {
        this.servicePlanId = servicePlanId;
    }

    private String servicePlanName = null;

    public String getServicePlanName() {
        return servicePlanName;
    }

    public void setServicePlanName(String servicePlanName) {
        this.servicePlanName = servicePlanName;
    }

    /**
     * startDate, expiryDate, closedDate and nextBillingDate are plain strings, so any parsing, or
     * checking that one date falls after another, happens outside this form.
     */
    private String startDate = null;

    public String getStartDate() {
        return startDate;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    private String expiryDate = null;

    public String getExpiryDate() {
        return expiryDate;
    }

    public void setExpiryDate(String expiryDate) {
        this.expiryDate = expiryDate;
    }

    private String closedDate = null;

    public String getClosedDate() {
        return closedDate;
    }

    public void setClosedDate(String closedDate) {
        this.closedDate = closedDate;
    }

    private String nextBillingDate = null;

    public String getNextBillingDate() {
        return nextBillingDate;
    }

    public void setNextBillingDate(String nextBillingDate) {
        this.nextBillingDate = nextBillingDate;
    }

    /**
     * Unlike the text dates above, billingDate is held as a Long.
     */
    private Long billingDate = null;

    public Long getBillingDate() {
        return billingDate;
    }

    public void setBillingDate(Long billingDate) {
        this.billingDate = billingDate;
    }

    /**
     * Held as text, not a number, so a caller converts it before doing arithmetic.
     */
    private String payBeforeDays = null;

    public String getPayBeforeDays() {
        return payBeforeDays;
    }

    public void setPayBeforeDays(String payBeforeDays) {
        this.payBeforeDays = payBeforeDays;
    }

    /**
     * Starts as FALSE rather than null, so unboxing it on a form that was never filled gives false
     * instead of throwing.
     */
    private Boolean overrideSPCost = Boolean.FALSE;

    public Boolean getOverrideSPCost() {
        return overrideSPCost;
    }

    public void setOverrideSPCost(Boolean overrideSPCost) {
        this.overrideSPCost = overrideSPCost;
    }

    /**
     * allowance and the cost fields below stay null until set, which keeps a value that was not
     * given apart from an explicit zero.
     */
    private Long allowance = null;

    public Long getAllowance() {
        return allowance;
    }

    public void setAllowance(Long allowance) {
        this.allowance = allowance;
    }

    private Double baseCharge = null;

    public Double getBaseCharge() {
        return baseCharge;
    }

    public void setBaseCharge(Double baseCharge) {
        this.baseCharge = baseCharge;
    }

    private Double fixedCost = null;

    public Double getFixedCost() {
        return fixedCost;
    }

    public void setFixedCost(Double fixedCost) {
        this.fixedCost = fixedCost;
    }

    private Double operationalHourCost = null;

    public Double getOperationalHourCost() {
        return operationalHourCost;
    }

    public void setOperationalHourCost(Double operationalHourCost) {
        this.operationalHourCost = operationalHourCost;
    }

    private Double nonOperationalHourCost = null;

    public Double getNonOperationalHourCost() {
        return nonOperationalHourCost;
    }

    public void setNonOperationalHourCost(Double nonOperationalHourCost) {
        this.nonOperationalHourCost = nonOperationalHourCost;
    }

    private Double weekendHourCost = null;

    public Double getWeekendHourCost() {
        return weekendHourCost;
    }

    public void setWeekendHourCost(Double weekendHourCost) {
        this.weekendHourCost = weekendHourCost;
    }

    private Double holidayHourCost = null;

    public Double getHolidayHourCost() {
        return holidayHourCost;
    }

    public void setHolidayHourCost(Double holidayHourCost) {
        this.holidayHourCost = holidayHourCost;
    }

    /**
     * The form puts no range on the rate; a negative value or one over 100 is stored as given.
     */
    private Double discountRate = null;

    public Double getDiscountRate() {
        return discountRate;
    }

    public void setDiscountRate(Double discountRate) {
        this.discountRate = discountRate;
    }

    /**
     * Integer, unlike the Long and Double amounts around it; null until set.
     */
    private Integer usageLimit = null;

    public Integer getUsageLimit() {
        return usageLimit;
    }

    public void setUsageLimit(Integer usageLimit) {
        this.usageLimit = usageLimit;
    }

    private String billingReportType = null;

    public String getBillingReportType() {
        return billingReportType;
    }

    public void setBillingReportType(String billingReportType) {
        this.billingReportType = billingReportType;
    }

    /**
     * billUnclosed and roundOffTimeSpent start null, unlike overrideSPCost, so unboxing either on
     * a form that was never filled throws a NullPointerException.
     */
    private Boolean billUnclosed = null;

    public Boolean getBillUnclosed() {
        return billUnclosed;
    }

    public void setBillUnclosed(Boolean billUnclosed) {
        this.billUnclosed = billUnclosed;
    }

    private Boolean roundOffTimeSpent = null;

    public Boolean getRoundOffTimeSpent() {
        return roundOffTimeSpent;
    }

    public void setRoundOffTimeSpent(Boolean roundOffTimeSpent) {
        this.roundOffTimeSpent = roundOffTimeSpent;
    }

    /**
     * Kept whatever roundOffTimeSpent holds; the form does not clear it when rounding is off.
     */
    private Long roundOffValue = null;

    public Long getRoundOffValue() {
        return roundOffValue;
    }

    public void setRoundOffValue(Long roundOffValue) {
        this.roundOffValue = roundOffValue;
    }

    /**
     * Starts as the empty string, not null, so length or split on a form that was never filled
     * does not throw.
     */
    private String taxTypes = "";

    public String getTaxTypes() {
        return taxTypes;
    }

    public void setTaxTypes(String taxTypes) {
        this.taxTypes = taxTypes;
    }

    /**
     * selectedTax is separate from taxTypes and starts null.
     */
    private String selectedTax = null;

    public String getSelectedTax() {
        return selectedTax;
    }

    public void setSelectedTax(String selectedTax) {
        this.selectedTax = selectedTax;
    }

    /**
     * preExpiryDays and postExpiryDays start at a boxed zero, so a form that was never filled
     * reads as zero days rather than null.
     */
    private Long preExpiryDays = 0L;

    public Long getPreExpiryDays() {
        return preExpiryDays;
    }

    public void setPreExpiryDays(Long preExpiryDays) {
        this.preExpiryDays = preExpiryDays;
    }

    private Long postExpiryDays = 0L;

    public Long getPostExpiryDays() {
        return postExpiryDays;
    }

    public void setPostExpiryDays(Long postExpiryDays) {
        this.postExpiryDays = postExpiryDays;
    }

    /**
     * Each notice keeps its addresses in one string; the form does no splitting or address checks.
     */
    private String preExpiryEmail = null;

    public String getPreExpiryEmail() {
        return preExpiryEmail;
    }

    public void setPreExpiryEmail(String preExpiryEmail) {
        this.preExpiryEmail = preExpiryEmail;
    }

    private String postExpiryEmail = null;

    public String getPostExpiryEmail() {
        return postExpiryEmail;
    }

    public void setPostExpiryEmail(String postExpiryEmail) {
        this.postExpiryEmail = postExpiryEmail;
    }

    private String usageNotifyEmail = null;

    public String getUsageNotifyEmail() {
        return usageNotifyEmail;
    }

    public void setUsageNotifyEmail(String usageNotifyEmail) {
        this.usageNotifyEmail = usageNotifyEmail;
    }

    private String billingEmail = null;

    public String getBillingEmail() {
        return billingEmail;
    }

    public void setBillingEmail(String billingEmail) {
        this.billingEmail = billingEmail;
    }

    /**
     * The technician lists are likewise single strings that the form never splits or checks.
     */
    private String preExpiryTechniciansList = null;

    public String getPreExpiryTechniciansList() {
        return preExpiryTechniciansList;
    }

    public void setPreExpiryTechniciansList(String preExpiryTechniciansList) {
        this.preExpiryTechniciansList = preExpiryTechniciansList;
    }

    private String postExpiryTechniciansList = null;

    public String getPostExpiryTechniciansList() {
        return postExpiryTechniciansList;
    }

    public void setPostExpiryTechniciansList(String postExpiryTechniciansList) {
        this.postExpiryTechniciansList = postExpiryTechniciansList;
    }

    private String usageNotifyTechniciansList = null;

    public String getUsageNotifyTechniciansList() {
        return usageNotifyTechniciansList;
    }

    public void setUsageNotifyTechniciansList(String usageNotifyTechniciansList) {
        this.usageNotifyTechniciansList = usageNotifyTechniciansList;
    }

    private String billingMailTechniciansList = null;

    public String getBillingMailTechniciansList() {
        return billingMailTechniciansList;
    }

    public void setBillingMailTechniciansList(String billingMailTechniciansList) {
        this.billingMailTechniciansList = billingMailTechniciansList;
    }

    /**
     * Stays null until set, like every other field without a default.
     */
    private String addButton = null;

    public String getAddButton() {
        return addButton;
    }

    public void setAddButton(String addButton) {
        this.addButton = addButton;
    }
}
