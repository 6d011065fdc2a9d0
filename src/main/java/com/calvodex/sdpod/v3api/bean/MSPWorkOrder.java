/*
 * Adds typed access over a work order record. Each reference getter reads the id under its key
 * through getReferenceId, so {"id": 7}, 7 and "7" all read as 7 and a missing key reads as null.
 */
package com.calvodex.sdpod.v3api.bean;

import org.json.JSONObject;

/**
 * A request record with its account-side fields: account, site, requester, the account contract
 * it is billed to ("accountcontract"), whether it is billable ("is_billable") and its status.
 * References are held as {"id": ...}.
 */
public class MSPWorkOrder extends WorkOrder {

    public MSPWorkOrder() {
        super();
    }

    public Long getWorkOrderID() {
        return getId();
    }

    public Long getAccountID() {
        return getReferenceId("account");
    }

    public Long getSiteID() {
        return getReferenceId("site");
    }

    public Long getRequesterID() {
        return getReferenceId("requester");
    }

    public Long getStatusID() {
        return getReferenceId("status");
    }

    public Long getAccountcontractID() {
        return getReferenceId("accountcontract");
    }

    public void setAccountcontractID(Long contractId) {
        // A null id writes JSON null rather than removing the key, so the key stays present for
        // has checks.
        if (contractId == null) {
            put("accountcontract", JSONObject.NULL);
        } else {
            put("accountcontract", new JSONObject().put("id", contractId));
        }
    }

    /** Whether the request is billable; a request that does not say is billable. */
    public Boolean getIsBillableRequest() {
        if (!has("is_billable") || isNull("is_billable")) {
            // Absent or JSON null counts as billable. A string is true only for "true" in any
            // case, so "yes" reads as false.
            return Boolean.TRUE;
        }
        Object value = get("is_billable");
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        return Boolean.valueOf(value.toString().trim());
    }
}
