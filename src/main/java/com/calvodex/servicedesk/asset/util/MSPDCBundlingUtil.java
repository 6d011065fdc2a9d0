/*
 * Keeps the DCAssociation table in step with the DC server's view of which customer belongs to
 * which account. Customer data arrives in one of two forms: an add/update/map answer whose result
 * is keyed by account name, or a customer list from getECCustomers. Both populate methods resolve
 * each entry to an account id (a given id, accountID, or a name lookup) and pass it to
 * saveMapping, which keeps at most one row per account. getECCustomers calls HTTP directly with a
 * key supplied by the caller, not through DCAPIChannel. Only the MapCall variant removes rows.
 */
package com.calvodex.servicedesk.asset.util;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.servicedesk.asset.dc.DCAPIChannel;

/**
 * Bundling of accounts with DC customers (endpoint management for managed accounts): the setting
 * that turns it on (GlobalConfig DC / ECMSPBundling) and the account-customer mapping, table
 * DCAssociation (ACCOUNTID, CUSTOMERID, CUSTOMER_NAME, SERVICE_TYPE 1 = EC, 2 = SDP).
 */
public class MSPDCBundlingUtil extends DCBundlingUtil {

    private static final Logger LOGGER = Logger.getLogger(MSPDCBundlingUtil.class.getName());

    private static final MSPDCBundlingUtil INSTANCE = new MSPDCBundlingUtil();

    protected MSPDCBundlingUtil() {
    }

    public static MSPDCBundlingUtil getInstance() {
        return INSTANCE;
    }

    public boolean isBundlingFeatureEnabledForMSP() throws Exception {
        // Reads GlobalConfig category "DC", parameter "ECMSPBundling"; exceptions from the lookup
        // reach the caller.
        return MSPDeskUtil.getInstance().getGlobalconfigBooleanValue("DC", "ECMSPBundling"); //No I18N
    }

    /**
     * The DC server's customers (GET /dcapi/ecmsp/customers?mapped=true|false, answer
     * {"customers": [{"customerID", "customerName", "accountName", "serviceType"}]}); empty when
     * the server does not answer.
     */
    public JSONArray getECCustomers(boolean mappedOnly, String apiKey, Object options) {
        String url = System.getProperty(DCAPIChannel.SERVER_URL_PROPERTY, "http://localhost:8383"); //No I18N
        if (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }
        try {
            HttpGet get = new HttpGet(url + "/dcapi/ecmsp/customers?mapped=" + URLEncoder.encode(String.valueOf(mappedOnly), StandardCharsets.UTF_8.name())); //No I18N
            if (apiKey != null) {
                get.setHeader("Authorization", apiKey); //No I18N
            }
            get.setHeader("Accept", "application/json"); //No I18N
            try (CloseableHttpClient client = HttpClients.createDefault();
                    CloseableHttpResponse response = client.execute(get)) {
                // Each of these gives a fresh empty array: a non-2xx status, a missing entity, a
                // blank body, a body without a "customers" array, or any exception. Callers cannot
                // tell "no customers" from "no answer".
                if (response.getStatusLine().getStatusCode() / 100 == 2 && response.getEntity() != null) {
                    String body = EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
                    JSONArray customers = body.trim().isEmpty() ? null : new JSONObject(body).optJSONArray("customers"); //No I18N
                    if (customers != null) {
                        return customers;
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Could not read the DC customers", e); //No I18N
        }
        return new JSONArray();
    }

    /**
     * Stores the customers of an add/update/map answer ({"status": "success", "result": {ACCOUNT
     * NAME: {"customerID", "customerName"}}}) as the accounts' mappings. The account is the given
     * one, else the account of that name; entries with "errorMsg" are skipped.
     */
    public void populateAccountCustomerMappingTable(JSONObject response, Long accountId, String serviceType) throws Exception {
        // Any status but "success" stores nothing, including the "failure" that
        // MSPDCAPIChannel.call fills in.
        if (response == null || !"success".equals(response.optString("status"))) { //No I18N
            return;
        }
        JSONObject result = response.optJSONObject("result"); //No I18N
        if (result == null) {
            return;
        }
        for (String accountName : result.keySet()) {
            JSONObject entry = result.optJSONObject(accountName);
            if (entry == null || entry.has("errorMsg") || !entry.has("customerID")) { //No I18N
                continue;
            }
            // With accountId given, every entry maps to that one account, and because saveMapping
            // keeps one row per account, the last entry read wins. Without it, {"Acme":
            // {"customerID": 7}} looks up the account whose ORG_NAME is Acme and maps it to
            // customer 7. The customer is named Acme when the entry has no customerName; an
            // unknown account name is skipped.
            Long account = accountId != null ? accountId : getAccountId(accountName);
            if (account != null) {
                saveMapping(account, entry.getLong("customerID"), entry.optString("customerName", accountName), serviceType); //No I18N
            }
        }
    }

    /**
     * Stores the mappings of the DC server's customer list (entries naming an account by
     * "accountID" or "accountName"). With removeOthers, mappings to customers not in the list are
     * removed.
     */
    public void populateAccountCustomerMappingTableMapCall(JSONArray customers, boolean removeOthers) throws Exception {
        Set<Long> customerIds = new HashSet<>();
        for (int i = 0; customers != null && i < customers.length(); i++) {
            JSONObject customer = customers.getJSONObject(i);
            if (!customer.has("customerID")) { //No I18N
                continue;
            }
            Long customerId = customer.getLong("customerID"); //No I18N
            // The id is collected before the account is resolved. With removeOthers, a customer
            // whose account cannot be found still keeps its existing rows.
            customerIds.add(customerId);
            // accountID is read through toString, so both 12 and "12" give 12. Otherwise the
            // account name is looked up; a missing name gives null and the entry is skipped.
            Long account = customer.has("accountID") ? Long.valueOf(customer.get("accountID").toString()) : getAccountId(customer.optString("accountName", null)); //No I18N
            if (account != null) {
                Object type = customer.opt("serviceType"); //No I18N
                // A numeric serviceType such as 2 becomes "2", which saveMapping stores as 2.
                saveMapping(account, customerId, customer.optString("customerName", null), type == null ? null : type.toString()); //No I18N
            }
        }
        if (removeOthers) {
            // With no ids collected, the criteria switches to ACCOUNTID instead of an empty NOT IN
            // list. A non-empty list removes every row whose customer is not in it: ids {7, 9}
            // keep only the rows for customers 7 and 9.
            Criteria crit = customerIds.isEmpty() ? new Criteria(Column.getColumn("DCAssociation", "ACCOUNTID"), null, QueryConstants.NOT_EQUAL) //No I18N
                    : new Criteria(Column.getColumn("DCAssociation", "CUSTOMERID"), customerIds.toArray(), QueryConstants.NOT_IN); //No I18N
            DataAccessUtil.getInstance().delete(crit);
        }
    }

    private Long getAccountId(String accountName) throws Exception {
        if (accountName == null) {
            return null;
        }
        Criteria crit = new Criteria(Column.getColumn("AccountDefinition", "ORG_NAME"), accountName, QueryConstants.EQUAL, false); //No I18N
        // getResultObject gives one ORG_ID for the matching name. It is read as a Number and
        // converted with longValue.
        Object id = DBUtilities.getInstance().getResultObject("AccountDefinition", crit, "ORG_ID"); //No I18N
        return id == null ? null : ((Number) id).longValue();
    }

    /** Adds or updates the account's DCAssociation row. */
    private void saveMapping(Long accountId, Long customerId, String customerName, String serviceType) throws Exception {
        Criteria crit = new Criteria(Column.getColumn("DCAssociation", "ACCOUNTID"), accountId, QueryConstants.EQUAL); //No I18N
        DataObject dob = DataAccessUtil.getInstance().get("DCAssociation", crit); //No I18N
        // ACCOUNTID is the lookup key, so an account has at most one row. Mapping it to another
        // customer replaces CUSTOMERID in place.
        Row row = dob.getRow("DCAssociation"); //No I18N
        boolean isNew = row == null;
        if (isNew) {
            row = new Row("DCAssociation"); //No I18N
            row.set("ACCOUNTID", accountId); //No I18N
        }
        row.set("CUSTOMERID", customerId); //No I18N
        if (customerName != null) {
            row.set("CUSTOMER_NAME", customerName); //No I18N
        }
        if (serviceType != null) {
            // Only "SDP" (in any case) or "2" gives 2; any other value, such as "EC" or "1", gives
            // 1. With no type, an existing row keeps its value and a new row gets 1.
            row.set("SERVICE_TYPE", "SDP".equalsIgnoreCase(serviceType) || "2".equals(serviceType) ? 2L : 1L); //No I18N
        } else if (isNew) {
            row.set("SERVICE_TYPE", 1L); //No I18N
        }
        if (isNew) {
            dob.addRow(row);
        } else {
            dob.updateRow(row);
        }
        ResourcesUtil.getInstance().update(dob);
    }
}
