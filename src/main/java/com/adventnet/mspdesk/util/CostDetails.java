/*
 * Holds the six cost figures of a bill rule. The constructor takes them in a fixed order, the
 * getters return them unchanged and toString renders all six. No setters exist. Every figure is a
 * boxed Double, so any of them may be null and callers must check before unboxing.
 */
package com.adventnet.mspdesk.util;

/**
 * The costs of one bill rule of a service plan or contract: the fixed cost per request, the fixed
 * cost per hour, and the hourly costs for operational, non-operational, weekend and holiday hours.
 */
public class CostDetails {

    private Double fixedCostPerReq;
    private Double fixedCostPerHour;
    private Double operationalHourCost;
    private Double nonOperationalHourCost;
    private Double weekendHourCost;
    private Double holidayHourCost;

    /**
     * The order of the arguments matters because all six parameters share the type Double.
     * Swapping two of them, such as the weekend and holiday costs, still compiles but stores each
     * figure under the other's name.
     */
    public CostDetails(Double fixedCostPerReq, Double fixedCostPerHour, Double operationalHourCost,
            Double nonOperationalHourCost, Double weekendHourCost, Double holidayHourCost) {
        this.fixedCostPerReq = fixedCostPerReq;
        this.fixedCostPerHour = fixedCostPerHour;
        this.operationalHourCost = operationalHourCost;
        this.nonOperationalHourCost = nonOperationalHourCost;
        this.weekendHourCost = weekendHourCost;
        this.holidayHourCost = holidayHourCost;
    }

    public Double getFixedCostPerReq() {
        return fixedCostPerReq;
    }

    public Double getFixedCostPerHour() {
        return fixedCostPerHour;
    }

    public Double getOperationalHourCost() {
        return operationalHourCost;
    }

    public Double getNonOperationalHourCost() {
        return nonOperationalHourCost;
    }

    public Double getWeekendHourCost() {
        return weekendHourCost;
    }

    public Double getHolidayHourCost() {
        return holidayHourCost;
    }

    @Override
    public String toString() {
        return "CostDetails[fixedCostPerReq=" + fixedCostPerReq + ", fixedCostPerHour=" + fixedCostPerHour
                + ", operationalHourCost=" + operationalHourCost + ", nonOperationalHourCost=" + nonOperationalHourCost
                + ", weekendHourCost=" + weekendHourCost + ", holidayHourCost=" + holidayHourCost + "]";
    }
}
