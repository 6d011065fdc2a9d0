/*
 * Carries a set-up page's chosen bill rule ids, the four hourly cost arrays (operational,
 * non-operational, weekend, holiday) and a Long-to-String map between the request and the action.
 * The service-plan and contract forms inherit these, so both pages bind the same field names.
 */
package com.adventnet.servicedesk.setup.form;

import com.calvodex.servicedesk.mvc.ActionForm;

import java.util.Map;

/**
 * Common base of the admin set-up forms whose bill rules and costs are saved into
 * ServicePlanToBillRule (service plans and account contracts).
 */
public class SetUpCommonForm extends ActionForm {

    /**
     * Every field starts null, and the getters return the stored array or map itself, not a copy,
     * so a caller that changes it changes the form.
     */
    private Long[] billRule = null;

    public Long[] getBillRule() {
        return billRule;
    }

    public void setBillRule(Long[] billRule) {
        this.billRule = billRule;
    }

    /**
     * Elements are boxed, so a cost left null inside the array throws if it is unboxed without a
     * check.
     */
    private Double[] operationalHourCostBR = null;

    public Double[] getOperationalHourCostBR() {
        return operationalHourCostBR;
    }

    public void setOperationalHourCostBR(Double[] operationalHourCostBR) {
        this.operationalHourCostBR = operationalHourCostBR;
    }

    private Double[] nonOperationalHourCostBR = null;

    public Double[] getNonOperationalHourCostBR() {
        return nonOperationalHourCostBR;
    }

    public void setNonOperationalHourCostBR(Double[] nonOperationalHourCostBR) {
        this.nonOperationalHourCostBR = nonOperationalHourCostBR;
    }

    private Double[] weekendHourCostBR = null;

    public Double[] getWeekendHourCostBR() {
        return weekendHourCostBR;
    }

    public void setWeekendHourCostBR(Double[] weekendHourCostBR) {
        this.weekendHourCostBR = weekendHourCostBR;
    }

    private Double[] holidayHourCostBR = null;

    public Double[] getHolidayHourCostBR() {
        return holidayHourCostBR;
    }

    public void setHolidayHourCostBR(Double[] holidayHourCostBR) {
        this.holidayHourCostBR = holidayHourCostBR;
    }

    private Map<Long, String> billRuleMap = null;

    public Map<Long, String> getBillRuleMap() {
        return billRuleMap;
    }

    public void setBillRuleMap(Map<Long, String> billRuleMap) {
        this.billRuleMap = billRuleMap;
    }

}
