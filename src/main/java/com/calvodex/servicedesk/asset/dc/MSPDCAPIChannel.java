/*
 * Wraps the DC server's MSP endpoints on top of DCAPIChannel's get and post. Every POST goes
 * through call, which never throws and always returns "status" and "result" keys. A network or
 * HTTP failure therefore looks like a "failure" answer with an empty result and an errorMsg.
 * getUnMappedCustomer reads the one GET endpoint and also swallows errors. This class keeps its
 * own singleton, separate from DCAPIChannel.getInstance().
 */
package com.calvodex.servicedesk.asset.dc;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The DC server's MSP customer API (customers and remote offices of managed accounts). Requests
 * and answers are JSON; the address is the one of DCAPIChannel (sdp.dc.server.url).
 *
 * Paths: POST /dcapi/ecmsp/customers (add, update or map customers: body {"productName",
 * "integratedCustomerDetail": [...]}, answer {"status": "success"|"failure", "result": {ACCOUNT
 * NAME: {"customerID", "customerName"} or {"errorMsg"}}}); POST /dcapi/ecmsp/remoteoffices (body
 * {"productName", "integratedRemoteOfficeDetail": [...]}, answer {"status", ...}); POST
 * /dcapi/ecmsp/customers/delete (body {"productName", "customerIds": [...]}); POST
 * /dcapi/ecmsp/bundling (body {"productName", "enable": true}); GET
 * /dcapi/ecmsp/customers/unmapped (answer {"customers": [{"customerID", "customerName"}]}).
 */
public class MSPDCAPIChannel extends DCAPIChannel {

    private static final Logger LOGGER = Logger.getLogger(MSPDCAPIChannel.class.getName());

    private static final MSPDCAPIChannel INSTANCE = new MSPDCAPIChannel();

    protected MSPDCAPIChannel() {
    }

    public static MSPDCAPIChannel getInstance() {
        return INSTANCE;
    }

    /** Adds, updates or maps customers; on no answer {"status": "failure", "result": {}}. */
    public JSONObject addUpdateMapCustomerApi(JSONObject request) {
        return call("/dcapi/ecmsp/customers", request); //No I18N
    }

    /** Adds remote offices (sites) to customers. */
    public JSONObject addROApi(JSONObject request) {
        return call("/dcapi/ecmsp/remoteoffices", request); //No I18N
    }

    /** Removes the integration of the customers. */
    public JSONObject deleteAccountIntegrated(JSONObject request) {
        return call("/dcapi/ecmsp/customers/delete", request); //No I18N
    }

    /** Turns on bundling with this product on the DC server; true when it says success. */
    public boolean enableBundlingInEcMSP() {
        // The request body is built here, not taken from a caller. The answer counts only when
        // status is exactly "success", so a failed call gives false.
        JSONObject request = new JSONObject().put("productName", "SDP").put("enable", true); //No I18N
        return "success".equals(call("/dcapi/ecmsp/bundling", request).optString("status")); //No I18N
    }

    /** The DC customers not mapped to any account: customer id -> name (empty on no answer). */
    public HashMap<Long, String> getUnMappedCustomer() {
        HashMap<Long, String> customers = new HashMap<>();
        try {
            // A customer without customerID makes getLong throw; the catch logs it and the
            // customers read before it are still returned. A repeated id keeps the last name read.
            JSONArray list = get("/dcapi/ecmsp/customers/unmapped").optJSONArray("customers"); //No I18N
            if (list != null) {
                for (int i = 0; i < list.length(); i++) {
                    JSONObject customer = list.getJSONObject(i);
                    customers.put(customer.getLong("customerID"), customer.optString("customerName")); //No I18N
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Could not read the unmapped DC customers", e); //No I18N
        }
        return customers;
    }

    private JSONObject call(String path, JSONObject request) {
        try {
            JSONObject response = post(path, request);
            // A reply without status, such as the {} that execute gives for an empty body, is
            // treated as a failure.
            if (!response.has("status")) { //No I18N
                response.put("status", "failure"); //No I18N
            }
            if (!response.has("result")) { //No I18N
                response.put("result", new JSONObject()); //No I18N
            }
            return response;
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "DC server call " + path + " failed", e); //No I18N
            // String.valueOf keeps errorMsg present even when the exception has no message; in
            // that case it reads "null".
            return new JSONObject().put("status", "failure").put("result", new JSONObject()).put("errorMsg", String.valueOf(e.getMessage())); //No I18N
        }
    }
}
