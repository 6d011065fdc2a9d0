/*
 * Holds a top-up plan's values. The constructor turns a missing price, unit count or
 * future-mapping flag into zero or false, so readers can unbox them without checking for null.
 */
package com.adventnet.mspdesk.util;

/**
 * One TopUpPlan row: the extra request units and hour units that a contract on a rechargeable
 * service plan can buy for a price.
 */
public class TopUpPlanDetails {

    private Long topUpPlanId;
    private String topUpPlanName;
    private String description;
    private Double planPrice;
    private Long reqUnits;
    private Long hrUnits;
    private Boolean mapFutureServicePlans;

    public TopUpPlanDetails(Long topUpPlanId, String topUpPlanName, String description, Double planPrice,
            Long reqUnits, Long hrUnits, Boolean mapFutureServicePlans) {
        this.topUpPlanId = topUpPlanId;
        this.topUpPlanName = topUpPlanName;
        this.description = description;
        // These defaults matter to TopUpPlanUtil, whose zero-unit checks call longValue on these
        // getters and would throw NullPointerException on null.
        this.planPrice = planPrice == null ? 0.0D : planPrice;
        this.reqUnits = reqUnits == null ? 0L : reqUnits;
        this.hrUnits = hrUnits == null ? 0L : hrUnits;
        this.mapFutureServicePlans = mapFutureServicePlans == null ? Boolean.FALSE : mapFutureServicePlans;
    }

    public Long getTopUpPlanId() {
        return topUpPlanId;
    }

    public String getTopUpPlanName() {
        return topUpPlanName;
    }

    public String getDescription() {
        return description;
    }

    public Double getPlanPrice() {
        return planPrice;
    }

    public Long getReqUnits() {
        return reqUnits;
    }

    public Long getHrUnits() {
        return hrUnits;
    }

    public Boolean getMapFutureServicePlans() {
        return mapFutureServicePlans;
    }

    /**
     * Returns only the name, which may be null because the constructor does not default it.
     */
    @Override
    public String toString() {
        return topUpPlanName;
    }
}
