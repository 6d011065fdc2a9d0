/*
 * Holds the service plan page's values on top of SetUpCommonForm. Unlike the other forms, most
 * numbers and flags start with values rather than null: billingMode is a primitive 1, the units
 * 0L, the charges and costs 0.0, and the Boolean flags FALSE, so their getters return those before
 * any setter runs. Boxed setters still accept null, which a caller that unboxes must allow for.
 * The array of top-up plans is kept by reference, and the four button strings are independent.
 */
package com.adventnet.servicedesk.setup.form;


/**
 * Form bean of the service plan page: plan type, billing mode, period, allowance and charges, the
 * default costs and the per-bill-rule costs, the plan flags, the selected top-up plans and which
 * submit button was pressed.
 */
public class ServicePlanForm extends SetUpCommonForm {

    /**
     * Item id kept as a String, null until set.
     */
    private String itemID = null;

    public String getItemID() {
        return itemID;
    }

    public void setItemID(String itemID) {
        this.itemID = itemID;
    }

    private String name = null;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    private String planType = null;

    public String getPlanType() {
        return planType;
    }

    public void setPlanType(String planType) {
        this.planType = planType;
    }

    /**
     * A primitive int, so it can never be null and reads 1 until set.
     */
    private int billingMode = 1;

    public int getBillingMode() {
        return billingMode;
    }

    public void setBillingMode(int billingMode) {
        this.billingMode = billingMode;
    }

    private String timePeriod = null;

    public String getTimePeriod() {
        return timePeriod;
    }

    public void setTimePeriod(String timePeriod) {
        this.timePeriod = timePeriod;
    }

    /**
     * Boxed Long starting at 0L, so getFixedMonthlyUnits returns 0 rather than null on a new form;
     * setFixedMonthlyUnits(null) makes it return null.
     */
    private Long fixedMonthlyUnits = 0L;

    public Long getFixedMonthlyUnits() {
        return fixedMonthlyUnits;
    }

    public void setFixedMonthlyUnits(Long fixedMonthlyUnits) {
        this.fixedMonthlyUnits = fixedMonthlyUnits;
    }

    /**
     * Boxed Double starting at 0.0, with the same null rule as fixedMonthlyUnits.
     */
    private Double fixedMonthlyCharges = 0.0;

    public Double getFixedMonthlyCharges() {
        return fixedMonthlyCharges;
    }

    public void setFixedMonthlyCharges(Double fixedMonthlyCharges) {
        this.fixedMonthlyCharges = fixedMonthlyCharges;
    }

    /**
     * Starts FALSE, like every Boolean flag of this class.
     */
    private Boolean blockRequests = Boolean.FALSE;

    public Boolean getBlockRequests() {
        return blockRequests;
    }

    public void setBlockRequests(Boolean blockRequests) {
        this.blockRequests = blockRequests;
    }

    /**
     * fixedCost and the four hour costs each start at 0.0, so an unset cost reads as zero rather
     * than null; no sign or range check is made.
     */
    private Double fixedCost = 0.0;

    public Double getFixedCost() {
        return fixedCost;
    }

    public void setFixedCost(Double fixedCost) {
        this.fixedCost = fixedCost;
    }

    private Double operationalHourCost = 0.0;

    public Double getOperationalHourCost() {
        return operationalHourCost;
    }

    public void setOperationalHourCost(Double operationalHourCost) {
        this.operationalHourCost = operationalHourCost;
    }

    private Double nonOperationalHourCost = 0.0;

    public Double getNonOperationalHourCost() {
        return nonOperationalHourCost;
    }

    public void setNonOperationalHourCost(Double nonOperationalHourCost) {
        this.nonOperationalHourCost = nonOperationalHourCost;
    }

    private Double weekendHourCost = 0.0;

    public Double getWeekendHourCost() {
        return weekendHourCost;
    }

    public void setWeekendHourCost(Double weekendHourCost) {
        this.weekendHourCost = weekendHourCost;
    }

    private Double holidayHourCost = 0.0;

    public Double getHolidayHourCost() {
        return holidayHourCost;
    }

    public void setHolidayHourCost(Double holidayHourCost) {
        this.holidayHourCost = holidayHourCost;
    }

    /**
     * The flag properties from here to deductOnlyOperAllowance all start as FALSE and store
     * whatever Boolean is passed, null included.
     */
    private Boolean diffrentialPricing = Boolean.FALSE;

    public Boolean getDiffrentialPricing() {
        return diffrentialPricing;
    }

    public void setDiffrentialPricing(Boolean diffrentialPricing) {
        this.diffrentialPricing = diffrentialPricing;
    }

    private Boolean rollOverUnits = Boolean.FALSE;

    public Boolean getRollOverUnits() {
        return rollOverUnits;
    }

    public void setRollOverUnits(Boolean rollOverUnits) {
        this.rollOverUnits = rollOverUnits;
    }

    private Boolean allowTechAddCharges = Boolean.FALSE;

    public Boolean getAllowTechAddCharges() {
        return allowTechAddCharges;
    }

    public void setAllowTechAddCharges(Boolean allowTechAddCharges) {
        this.allowTechAddCharges = allowTechAddCharges;
    }

    private Boolean allowTechOverwriteTime = Boolean.FALSE;

    public Boolean getAllowTechOverwriteTime() {
        return allowTechOverwriteTime;
    }

    public void setAllowTechOverwriteTime(Boolean allowTechOverwriteTime) {
        this.allowTechOverwriteTime = allowTechOverwriteTime;
    }

    private Boolean deductOnlyOperAllowance = Boolean.FALSE;

    public Boolean getDeductOnlyOperAllowance() {
        return deductOnlyOperAllowance;
    }

    public void setDeductOnlyOperAllowance(Boolean deductOnlyOperAllowance) {
        this.deductOnlyOperAllowance = deductOnlyOperAllowance;
    }

    /**
     * Top-up plan selections as a String array that starts as null; the getter returns the stored
     * array itself, not a copy.
     */
    private String[] topupplanselect = null;

    public String[] gettopupplanselect() {
        return topupplanselect;
    }

    public void settopupplanselect(String[] topupplanselect) {
        this.topupplanselect = topupplanselect;
    }

    /**
     * A plain string, stored and returned unchanged.
     */
    private String divToShow = null;

    public String getDivToShow() {
        return divToShow;
    }

    public void setDivToShow(String divToShow) {
        this.divToShow = divToShow;
    }

    /**
     * addButton, addAndAddNew, updateButton and updateAndAddNew are separate strings that nothing
     * here keeps mutually exclusive.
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
