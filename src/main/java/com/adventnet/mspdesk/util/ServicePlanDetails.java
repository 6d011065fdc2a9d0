/*
 * Carries a service plan's settings, set once by the constructor, plus two values filled in later
 * through setters: the differential-pricing flag and the map of plan-level bill rules. Most fields
 * are boxed wrappers stored as passed, so their getters return null whenever a caller passed null.
 * The allowance, base charge and bill-rule map have package-private getters, which makes them
 * readable only from within this package.
 */
package com.adventnet.mspdesk.util;

import java.util.LinkedHashMap;

/**
 * One ServicePlan row as the billing code reads it, with its default costs and its plan-level bill
 * rules (in ORDERID order).
 */
public class ServicePlanDetails {

    private Long servicePlanId;
    private String servicePlanName;
    private String planType;
    /**
     * A primitive int, so unlike the boxed fields it is never null and the constructor always
     * needs a value for it.
     */
    private int billingMode;
    private Long fixedAllowence;
    private Double fixedBaseCharge;
    private Boolean blockRequest;
    private String timePeriod;
    private CostDetails costDetails;
    private Boolean isActive;
    private Boolean rollOverUnits;
    private Boolean allowAddCharges;
    private Boolean allowTimeModify;
    private Boolean deductOnlyOperhours;
    /**
     * The constructor does not set this field, so getDiffrentialPricing returns null for a plan
     * built without a later call to setDiffrentialPricing.
     */
    private Boolean diffrentialPricing;
    /**
     * Starts as an empty map, so a new object never yields null here; the LinkedHashMap keeps
     * insertion order, so the rules come back in ORDERID order only if they were put in that
     * order.
     */
    private LinkedHashMap<Long, SPBillRuleDetails> spBillRuleDetailsMap = new LinkedHashMap<Long, SPBillRuleDetails>();

    public ServicePlanDetails(Long servicePlanId, String servicePlanName, String planType, int billingMode,
            Long fixedAllowence, Double fixedBaseCharge, Boolean blockRequest, String timePeriod,
            CostDetails costDetails, Boolean isActive, Boolean rollOverUnits, Boolean allowAddCharges,
            Boolean allowTimeModify, Boolean deductOnlyOperhours) {
        this.servicePlanId = servicePlanId;
        this.servicePlanName = servicePlanName;
        this.planType = planType;
        this.billingMode = billingMode;
        this.fixedAllowence = fixedAllowence;
        this.fixedBaseCharge = fixedBaseCharge;
        this.blockRequest = blockRequest;
        this.timePeriod = timePeriod;
        this.costDetails = costDetails;
        this.isActive = isActive;
        this.rollOverUnits = rollOverUnits;
        this.allowAddCharges = allowAddCharges;
        this.allowTimeModify = allowTimeModify;
        this.deductOnlyOperhours = deductOnlyOperhours;
    }

    public Long getServicePlanId() {
        return servicePlanId;
    }

    public String getServicePlanName() {
        return servicePlanName;
    }

    public String getPlanType() {
        return planType;
    }

    public int getBillingMode() {
        return billingMode;
    }

    /** The plan's allowance (FIXEDMONTHLYUNITS); read by AccountContractDetails. */
    Long getFixedAllowence() {
        return fixedAllowence;
    }

    /** The plan's base charge (FIXEDMONTHLYCHARGES); read by AccountContractDetails. */
    Double getFixedBaseCharge() {
        return fixedBaseCharge;
    }

    public Boolean getBlockRequest() {
        return blockRequest;
    }

    public String getTimePeriod() {
        return timePeriod;
    }

    public Boolean getIsActive() {
        return isActive;
    }

    public Boolean getRollOverUnits() {
        return rollOverUnits;
    }

    public Boolean getAllowAddCharges() {
        return allowAddCharges;
    }

    public Boolean getAllowTimeModify() {
        return allowTimeModify;
    }

    public Boolean getDeductOnlyOperhours() {
        return deductOnlyOperhours;
    }

    public Boolean getDiffrentialPricing() {
        return diffrentialPricing;
    }

    public void setDiffrentialPricing(Boolean diffrentialPricing) {
        this.diffrentialPricing = diffrentialPricing;
    }

    /** The plan-level bill rules; read by AccountContractDetails. */
    LinkedHashMap<Long, SPBillRuleDetails> getSPBillRuleDetailsMap() {
        return spBillRuleDetailsMap;
    }

    /**
     * Replaces the reference as given; passing null makes the getter return null from then on.
     */
    public void setSPBillRuleDetailsMap(LinkedHashMap<Long, SPBillRuleDetails> spBillRuleDetailsMap) {
        this.spBillRuleDetailsMap = spBillRuleDetailsMap;
    }

    /**
     * Lists only the identity and billing fields; costs, flags and bill rules are left out.
     */
    @Override
    public String toString() {
        return "ServicePlanDetails[servicePlanId=" + servicePlanId + ", servicePlanName=" + servicePlanName
                + ", planType=" + planType + ", billingMode=" + billingMode + ", timePeriod=" + timePeriod + "]";
    }
}
