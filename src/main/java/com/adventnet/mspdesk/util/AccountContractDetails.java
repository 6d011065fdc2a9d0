/*
 * Each cost getter checks isOverridden and answers from the contract's own fields or from its
 * service plan, so callers get the values in force without knowing which source applies. The
 * contract's own bill rules start as an empty map and can be replaced through
 * setSPBillRuleDetailsMap.
 */
package com.adventnet.mspdesk.util;

import java.util.LinkedHashMap;

/**
 * One AccountContract row as the billing code reads it. A contract that overrides its service
 * plan's costs (OVERRIDESPCOST) has its own allowance, base charge and bill rules; any other
 * contract takes them from its service plan.
 */
public class AccountContractDetails {

    private ServicePlanDetails servicePlanDetails;
    private Long fixedAllowence;
    private Double baseCharge;
    private Boolean overrideSPCost;
    private LinkedHashMap<Long, SPBillRuleDetails> spBillRuleDetailsMap = new LinkedHashMap<Long, SPBillRuleDetails>();

    public AccountContractDetails(ServicePlanDetails servicePlanDetails, Long fixedAllowence, Double baseCharge, Boolean overrideSPCost) {
        this.servicePlanDetails = servicePlanDetails;
        this.fixedAllowence = fixedAllowence;
        this.baseCharge = baseCharge;
        this.overrideSPCost = overrideSPCost;
    }

    /**
     * A contract without a service plan counts as overridden, so the getters below never read
     * through a null plan.
     */
    private boolean isOverridden() {
        return Boolean.TRUE.equals(overrideSPCost) || servicePlanDetails == null;
    }

    public ServicePlanDetails getServicePlanDetails() {
        return servicePlanDetails;
    }

    public String getPlanType() {
        // The plan type always comes from the plan, override or not, and is null without a plan.
        return servicePlanDetails == null ? null : servicePlanDetails.getPlanType();
    }

    public Long getFixedAllowence() {
        if (isOverridden()) {
            // With overrideSPCost TRUE and an own allowance of 10, this returns 10 even when the
            // plan's allowance is 20; with overrideSPCost null or FALSE it returns the plan's 20.
            return fixedAllowence;
        }
        return servicePlanDetails.getFixedAllowence();
    }

    public Double getBaseCharge() {
        if (isOverridden()) {
            return baseCharge;
        }
        return servicePlanDetails.getFixedBaseCharge();
    }

    public LinkedHashMap<Long, SPBillRuleDetails> getSPBillRuleDetailsMap() {
        if (isOverridden()) {
            return spBillRuleDetailsMap;
        }
        return servicePlanDetails.getSPBillRuleDetailsMap();
    }

    /**
     * The map set here is returned only while the contract is overridden; otherwise the plan's map
     * is used.
     */
    public void setSPBillRuleDetailsMap(LinkedHashMap<Long, SPBillRuleDetails> spBillRuleDetailsMap) {
        this.spBillRuleDetailsMap = spBillRuleDetailsMap;
    }

    @Override
    public String toString() {
        return "AccountContractDetails[servicePlan=" + servicePlanDetails + ", fixedAllowence=" + fixedAllowence
                + ", baseCharge=" + baseCharge + ", overrideSPCost=" + overrideSPCost + "]";
    }
}
