/*
 * Reads a worklog record's billing values in whatever shape the input takes and normalizes them:
 * ids become Longs, times and durations become milliseconds, charges become doubles and flags
 * become booleans. The private readers share getValue, which maps an absent key and JSON null
 * alike to null, and each public getter picks a key and a reader. getBillableTime chooses between
 * the two durations, and getTimeSpentJSON turns a millisecond count back into the time-spent
 * object.
 */
package com.calvodex.sdpod.v3api.bean;

import org.json.JSONObject;

/**
 * A request or task worklog record of the v3 API in its JSON form, read for billing: its request,
 * technician ("owner"), contract ("accountcontract"), billability, billing status, start, end and
 * created times ({"value": ms}), time spent and operational time spent ({"hours", "minutes",
 * "value": ms}) and charges.
 */
public class MSPWorklogBean extends EntityBeanObject {

    public MSPWorklogBean() {
        super();
    }

    /** A whole number of the input is a Long here, as the worklog handler casts the ids it reads. */
    @Override
    public Object get(String key) {
        Object value = super.get(key);
        // Every read through get takes this path, including those in getReferenceId, so a
        // top-level int 12 comes back as 12L. Values inside nested objects, such as {"id": 12},
        // are read through plain JSONObject and are not widened.
        return value instanceof Integer ? Long.valueOf(((Integer) value).longValue()) : value;
    }

    private Object getValue(String key) {
        if (!has(key) || isNull(key)) {
            return null;
        }
        return get(key);
    }

    private static Long toLong(Object value) {
        if (value == null || JSONObject.NULL.equals(value)) {
            return null;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        String text = value.toString().trim();
        // A Number is truncated, so 1.9 gives 1; text such as "1.5" throws NumberFormatException,
        // and blank text means no value.
        return text.isEmpty() ? null : Long.valueOf(text);
    }

    /** A time value given as {"value": ms} or as a plain number, or null. */
    private Long getTimeValue(String key) {
        Object value = getValue(key);
        // An object without value, or with value null, reads as null rather than 0.
        if (value instanceof JSONObject) {
            JSONObject time = (JSONObject) value;
            value = time.has("value") && !time.isNull("value") ? time.get("value") : null;
        }
        return toLong(value);
    }

    /**
     * A duration in milliseconds: {"value": ms}, or {"hours", "minutes"}, or a plain number of
     * milliseconds. Absent counts as 0.
     */
    private Long getDurationInMilliSec(String key) {
        Object value = getValue(key);
        if (value instanceof JSONObject) {
            JSONObject time = (JSONObject) value;
            // value wins when present, so {"hours": 2, "value": 60000} is 60000 ms, not two hours.
            if (time.has("value") && !time.isNull("value")) {
                return toLong(time.get("value"));
            }
            Long hours = time.has("hours") && !time.isNull("hours") ? toLong(time.get("hours")) : null;
            Long minutes = time.has("minutes") && !time.isNull("minutes") ? toLong(time.get("minutes")) : null;
            // Missing parts count as 0: {"hours": "1", "minutes": "30"} gives 3600000 + 1800000 =
            // 5400000 ms, and {} gives 0.
            return (hours == null ? 0L : hours) * 3600000L + (minutes == null ? 0L : minutes) * 60000L;
        }
        Long ms = toLong(value);
        // Unlike getTimeValue, an absent duration reads as 0, so sums of durations never see null.
        return ms == null ? 0L : ms;
    }

    /** A charge given as a number, a numeric string or {"value": ...}. Absent counts as 0. */
    private Double getCharge(String key) {
        Object value = getValue(key);
        if (value instanceof JSONObject) {
            JSONObject charge = (JSONObject) value;
            value = charge.has("value") && !charge.isNull("value") ? charge.get("value") : null;
        }
        // Absent, JSON null, or an object without value reads as 0.0, as does blank text below.
        if (value == null) {
            return 0.0D;
        }
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        String text = value.toString().trim();
        return text.isEmpty() ? 0.0D : Double.valueOf(text);
    }

    private boolean getFlag(String key) {
        Object value = getValue(key);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        // A non-Boolean is true only when its text is "true" in any case; absent or JSON null is
        // false.
        return value != null && Boolean.parseBoolean(value.toString().trim());
    }

    public Long getRequestID() {
        return getReferenceId("request");
    }

    public Long getOwnerID() {
        return getReferenceId("owner");
    }

    public Long getWorklogTypeID() {
        return getReferenceId("worklog_type");
    }

    public Long getContractID() {
        return getReferenceId("accountcontract");
    }

    public Long getBillingStatus() {
        return getReferenceId("billing_status");
    }

    public boolean isBillable() {
        return getFlag("is_billable");
    }

    public Long getStartTimeValue() {
        return getTimeValue("start_time");
    }

    public Long getEndTimeValue() {
        return getTimeValue("end_time");
    }

    public Long getCreatedTimeValue() {
        return getTimeValue("created_time");
    }

    public Long getTimeSpentMilliSec() {
        return getDurationInMilliSec("time_spent");
    }

    public boolean isOperationalTimeEnabled() {
        return getFlag("enable_operational_time_spent");
    }

    public Long getOperationalTimeInMilliSec() {
        return getDurationInMilliSec("operational_time_spent");
    }

    /**
     * The time the contract is charged for: the time spent, or only the operational time when the
     * worklog leaves non-operational hours out ("include_nonoperational_hours" false).
     */
    public Long getBillableTime() {
        // All three must hold: the key present, its flag false (a JSON null there counts as
        // false), and operational time enabled. Otherwise time spent is used. Time spent 2h,
        // operational 1h, include false and enabled true gives 3600000.
        if (has("include_nonoperational_hours") && !getFlag("include_nonoperational_hours") && isOperationalTimeEnabled()) {
            return getOperationalTimeInMilliSec();
        }
        return getTimeSpentMilliSec();
    }

    public Double getTechCharge() {
        return getCharge("tech_charge");
    }

    public Double getOtherCharge() {
        return getCharge("other_charge");
    }

    public Double getTotalCharge() {
        return getCharge("total_charge");
    }

    /** A duration in the time-spent form: {"hours": "1", "minutes": "30", "value": 5400000}. */
    public JSONObject getTimeSpentJSON(Long timeInMilliSec) {
        long ms = timeInMilliSec == null ? 0L : timeInMilliSec;
        // Minutes are whole: 5430000 ms is 90 minutes, so hours "1" and minutes "30", while value
        // keeps the exact 5430000; null gives all zeros.
        long totalMinutes = ms / 60000L;
        JSONObject timeSpent = new JSONObject();
        timeSpent.put("hours", String.valueOf(totalMinutes / 60L));
        timeSpent.put("minutes", String.valueOf(totalMinutes % 60L));
        timeSpent.put("value", ms);
        return timeSpent;
    }
}
