/*
 * Holds one service-plan-to-bill-rule row in fields that only the constructor sets, read back
 * through getters and printed by toString.
 */
package com.adventnet.mspdesk.util;

/**
 * One row of ServicePlanToBillRule: a bill rule (or none, for the default entry) mapped to a
 * service plan or contract, its order, and its costs.
 */
public class SPBillRuleDetails {

    private Long spBrId;
    private Long billRuleId;
    /**
     * No getter exposes this value; it appears only in toString.
     */
    private Long orderId;
    /**
     * Stored as passed, so it may be null when the caller supplies null.
     */
    private CostDetails costDetails;

    public SPBillRuleDetails(Long spBrId, Long billRuleId, Long orderId, CostDetails costDetails) {
        this.spBrId = spBrId;
        this.billRuleId = billRuleId;
        this.orderId = orderId;
        this.costDetails = costDetails;
    }

    public Long getSpBrId() {
        return spBrId;
    }

    public Long getBillRuleId() {
        return billRuleId;
    }

    public CostDetails getCostDetails() {
        return costDetails;
    }

    @Override
    public String toString() {
        return "SPBillRuleDetails[spBrId=" + spBrId + ", billRuleId=" + billRuleId + ", orderId=" + orderId
                + ", costDetails=" + costDetails + "]";
    }
}
