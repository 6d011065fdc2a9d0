/*
 * Builds request beans for MSP code and fills MSP variables into notification texts.
 * getWorkOrderBean prefers the request API's bean, falls back to the raw WorkOrder row, and adds
 * the account. replaceAdditionalDollarVariables gathers the bean's account and the request's
 * additional field values into one JSONObject, then passes each text to
 * MSPRequestNotificationAPIUtil.replaceVariables with a lookup over those values. Both read the
 * database on every call; nothing is cached.
 */
package com.calvodex.sdpod.v3api.utils.workorder;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.AccountUtilStub;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.MSPWorkOrder;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.notification.request.MSPRequestNotificationAPIUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

/** Requests as API beans, and the MSP variables of request texts. */
public class MSPWorkOrderAPIUtil {

    private static final Logger LOGGER = Logger.getLogger(MSPWorkOrderAPIUtil.class.getName());

    private static final MSPWorkOrderAPIUtil INSTANCE = new MSPWorkOrderAPIUtil();

    private MSPWorkOrderAPIUtil() {
    }

    public static MSPWorkOrderAPIUtil getInstance() {
        return INSTANCE;
    }

    /**
     * The request as a bean: as the request API gives it, or, when the API cannot, from its
     * WorkOrder row (each column under its lower-case name, with "id" and "subject"). The bean
     * always carries "account" ({"id", "name"}) when the request has one. Null when there is no
     * such request.
     */
    public WorkOrder getWorkOrderBean(Long workOrderId) throws Exception {
        MSPWorkOrder bean = new MSPWorkOrder();
        EntityBeanObject apiBean = null;
        // A failed API lookup is logged at FINE and treated like a missing bean, so the row
        // fallback runs instead of the exception reaching the caller.
        try {
            apiBean = SDPAPIUtil.getEntityBeanObject("request", workOrderId); //No I18N
        } catch (Exception e) {
            LOGGER.log(Level.FINE, "Request API bean not available, reading the row", e); //No I18N
        }
        if (apiBean != null) {
            // Every key of the API bean is copied, so an "account" entry it already has is kept
            // and is not looked up again below.
            for (String key : apiBean.keySet()) {
                bean.put(key, apiBean.get(key));
            }
        } else {
            // The fallback reads the WorkOrder row by id; when there is no row, there is no
            // request and the method returns null.
            DataObject dob = DataAccessUtil.getInstance().get("WorkOrder", new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), workOrderId, QueryConstants.EQUAL)); //No I18N
            Row row = dob.getRow("WorkOrder"); //No I18N
            if (row == null) {
                return null;
            }
            // Null columns are skipped, so the bean only holds keys that have values. Each key is
            // the lower-cased column name, so WORKORDERID becomes "workorderid".
            for (Object column : row.getColumns()) {
                Object value = row.get((String) column);
                if (value != null) {
                    bean.put(column.toString().toLowerCase(), value);
                }
            }
            // id and subject are added on top, so both paths carry these API-style keys; subject
            // comes from the TITLE column.
            bean.put("id", workOrderId); //No I18N
            if (row.get("TITLE") != null) { //No I18N
                bean.put("subject", row.get("TITLE")); //No I18N
            }
        }
        // The account is added on either path when the bean lacks one; a null from getWOAccountId
        // leaves the bean without an account.
        if (!bean.has("account")) { //No I18N
            Long accountId = MSPDeskUtil.getInstance().getWOAccountId(workOrderId);
            if (accountId != null) {
                AccountUtilStub accountUtil = (AccountUtilStub) ServiceDeskUtil.getUtilClassInstance("ACCOUNT_UTIL", null); //No I18N
                bean.put("account", new JSONObject().put("id", accountId).put("name", accountUtil.getAccountName(accountId))); //No I18N
            }
        }
        return bean;
    }

    /**
     * Replaces the MSP variables in the resolved texts (the "description" and "subject" keys):
     * ${request.account} with the request's account, and ${request.udf.ALIAS} with the request's
     * additional field of that label (WorkOrder_Fields). Unknown variables are left as they are.
     */
    public void replaceAdditionalDollarVariables(Object options, JSONObject resolved, Long workOrderId, WorkOrder bean, Long helpdeskId, Long userId, Object extra, String notifyType, boolean escapeHtml) throws Exception {
        // A null resolved object has nothing to replace. Otherwise resolved is changed in place
        // and nothing is returned.
        if (resolved == null) {
            return;
        }
        JSONObject values = new JSONObject();
        // opt gives null for a missing key, so a bean without an account adds no account value.
        if (bean != null && bean.opt("account") != null) { //No I18N
            values.put("account", bean.get("account")); //No I18N
        }
        // The keys in values have no "request." prefix, "account" and "udf.ALIAS", because the
        // lookup is handed the KEY part of each variable.
        addAdditionalFieldValues(workOrderId, values);
        for (String key : new String[] {"description", "subject"}) { //No I18N
            // A text that is absent or JSON null is left untouched.
            if (resolved.has(key) && !resolved.isNull(key)) {
                resolved.put(key, replaceVariables(resolved.getString(key), values, escapeHtml));
            }
        }
    }

    /** Puts "udf.ALIAS" -> value for each request additional field that has a value. */
    private void addAdditionalFieldValues(Long workOrderId, JSONObject values) throws Exception {
        java.util.ArrayList tables = RequestUDFUtil.getInstance().getUDFTableList(true, true, true, true);
        // An empty table list means there are no additional fields, and values stays as it is.
        if (tables.isEmpty()) {
            return;
        }
        // Only the first table in the list is read for values.
        String table = (String) tables.get(0);
        DataObject valueDO = DataAccessUtil.getInstance().get(table, new Criteria(Column.getColumn(table, "WORKORDERID"), workOrderId, QueryConstants.EQUAL)); //No I18N
        Row valueRow = valueDO.getRow(table);
        // A request that has no row in that table adds no udf values.
        if (valueRow == null) {
            return;
        }
        // ColumnAliases gives the label of each column in that table. Each label whose column
        // holds a value becomes a key: a column labelled Region that holds "West" gives
        // "udf.Region" -> "West".
        DataObject aliases = DataAccessUtil.getInstance().get("ColumnAliases", new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), table, QueryConstants.EQUAL)); //No I18N
        Iterator rows = aliases.getRows("ColumnAliases"); //No I18N
        while (rows.hasNext()) {
            Row alias = (Row) rows.next();
            Object value = valueRow.get((String) alias.get("COLUMNNAME")); //No I18N
            if (alias.get("ALIASNAME") != null && value != null) { //No I18N
                values.put("udf." + alias.get("ALIASNAME"), value); //No I18N
            }
        }
    }

    /** Replaces each ${request.KEY} whose KEY is in values; objects give their "name". */
    private static String replaceVariables(String text, JSONObject values, boolean escapeHtml) {
        return MSPRequestNotificationAPIUtil.replaceVariables(text, key -> {
            // Returning null for a key that is not in values leaves that variable as written; a
            // JSON null value also counts as missing.
            if (!values.has(key) || values.isNull(key)) {
                return null;
            }
            Object value = values.get(key);
            if (value instanceof JSONObject) {
                // An object such as the account is shown by its name, and an object without a name
                // gives the empty string.
                value = ((JSONObject) value).opt("name"); //No I18N
            }
            // Any other value is shown through toString: a Long 12 becomes "12".
            return value == null ? "" : value.toString();
        }, escapeHtml);
    }
}
