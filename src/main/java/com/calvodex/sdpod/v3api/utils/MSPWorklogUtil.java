/*
 * Supplies the MSP hooks that the worklog API calls around ChargesTable rows. They list work log
 * types and creation times, decide who may change worklogs or see their billing values, and fill
 * in the contract, billing-status and cost rows a worklog needs when its request is under a
 * contract. On create, handleConvertToDOForMSP finds the contract, writes the contract,
 * billability and status rows and, for a billable worklog, calls addCostRows. On edit,
 * handleUpdateDOForEditForMSP adds missing rows and recomputes costs through the same addCostRows.
 * worklogRow and addRow build the single row per table that each worklog gets in the DataObject
 * being saved.
 */
package com.calvodex.sdpod.v3api.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.mspdesk.util.MSPBillingUtil;
import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.adventnet.mspdesk.util.CostDetails;
import com.adventnet.mspdesk.util.CriteriaBasedBillingUtil;
import com.adventnet.mspdesk.util.SPBillRuleDetails;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.workorder.util.BillingTimerUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.MSPWorklogBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;

/**
 * MSP rules for request worklogs (ChargesTable rows): work log types, creation time, who may see
 * which billing values, and the MSP hooks of the worklog API (the contract rows of a new or edited
 * worklog; the other hooks add nothing to the base API here).
 */
public class MSPWorklogUtil {

    /**
     * Charge-per-hour time columns of a worklog (DiffRequestCharges) whose raw values are shown in
     * history through the named worklog entity field (column -> field).
     */
    public static final Map<String, String> CPH_WORKLOG_TIME_FIELDS_COL_MAP;

    /** Columns left out of worklog history: flags and links that say nothing to a reader. */
    public static final List<String> WORKLOG_DIFF_REMOVABLE_FIELDS_COL_MAP = Collections.unmodifiableList(Arrays.asList("OPERATIONALENABLE", "REQUESTCHARGEID")); //No I18N

    /** Cost columns whose history only users allowed to see the total cost may read. */
    private static final List<String> BILLING_COST_COLUMNS = Arrays.asList("TOTAL_CHARGE", "OTHER_CHARGE", "total_charge", "other_charge"); //No I18N

    static {
        // The map is filled as a plain HashMap and then wrapped unmodifiable, so callers that read
        // the public constant cannot change which column is shown through which field.
        Map<String, String> timeFields = new HashMap<>();
        timeFields.put("OPERATIONALHOURS", "operational_time_spent"); //No I18N
        timeFields.put("NONOPERATIONALHOURS", "non_operational_time_spent"); //No I18N
        timeFields.put("WEEKENDHOURS", "weekend_time_spent"); //No I18N
        timeFields.put("HOLIDAYHOURS", "holiday_time_spent"); //No I18N
        CPH_WORKLOG_TIME_FIELDS_COL_MAP = Collections.unmodifiableMap(timeFields);
    }

    private static final MSPWorklogUtil INSTANCE = new MSPWorklogUtil();

    private MSPWorklogUtil() {
    }

    public static MSPWorklogUtil getInstance() {
        return INSTANCE;
    }

    /**
     * Whether the worklog belongs to a frozen timesheet. Timesheets are not part of this program,
     * so no worklog is ever frozen by one.
     */
    public boolean checkTimeSheetFreezed(Long chargeId) throws Exception {
        return false;
    }

    /** The work log types that are not deleted: WORKLOGTYPEID -> NAME. */
    public Hashtable<Long, String> getAllWorkLogTypes() throws Exception {
        Hashtable<Long, String> types = new Hashtable<>();
        // Only types whose ISDELETED is false are read.
        Criteria crit = new Criteria(Column.getColumn("WorkLogTypeDefinition", "ISDELETED"), false, QueryConstants.EQUAL); //No I18N
        DataObject dob = DataAccessUtil.getInstance().get("WorkLogTypeDefinition", crit); //No I18N
        Iterator rows = dob.getRows("WorkLogTypeDefinition"); //No I18N
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            // Hashtable rejects null keys and values. NAME goes through String.valueOf, so a null
            // name becomes the text "null" rather than failing.
            types.put((Long) row.get("WORKLOGTYPEID"), String.valueOf(row.get("NAME"))); //No I18N
        }
        return types;
    }

    /** The worklog's CREATEDTIME (ChargesTable), or 0 when the worklog is not found. */
    public Long getWorkLogCreationTime(Long chargeId) throws Exception {
        Criteria crit = new Criteria(Column.getColumn("ChargesTable", "CHARGEID"), chargeId, QueryConstants.EQUAL); //No I18N
        Object created = DBUtilities.getInstance().getResultObject("ChargesTable", crit, "CREATEDTIME"); //No I18N
        // The value is read as any Number, so an Integer or a Long column both convert. A missing
        // row and a null CREATEDTIME both give 0.
        return created == null ? 0L : ((Number) created).longValue();
    }

    /** MSP additions to the worklog meta information: none, it is returned as given. */
    public JSONObject handleMetaInfoForMSP(APIRequest apiRequest, JSONObject metaInfo) throws Exception {
        return metaInfo;
    }

    /**
     * MSP rows of a new request worklog (apiRequest.entityId; dob: its stored rows) when the request is under a contract:
     * the contract given (one the allowed values admit) or the request's (WorklogToContract, Not Billed), billable unless
     * "is_billable" is false (NoBillRequestCharges), Not Billed (WorklogBillingStatus) and its cost rows (a non-billable
     * one: no charged time). The input bean gets the worklog's id, request, contract, billability, billing status and
     * stored include_nonoperational_hours for the billing code.
     */
    public void handleConvertToDOForMSP(APIRequest apiRequest, DataObject dob) throws Exception {
        // The worklog's parent resource is the request. Only a parent entity named "request" can
        // lead to a contract; any other parent gives 0.
        Long woId = apiRequest.navigationInfo.getParentId();
        Long contractId = "request".equals(apiRequest.navigationInfo.getParentEntity().getName()) ? MSPBillingUtil.getInstance().getContractId(woId) : 0L; //No I18N
        // 0 means no contract here: the hook returns before it touches the bean or dob.
        if (contractId == 0L) {
            return;
        }
        MSPWorklogBean bean = (MSPWorklogBean) apiRequest.inputData.getBeanObjectInInput();
        // A contract named in the input replaces the request's own contract. The request's
        // contract only decides whether MSP rows are made at all.
        if (bean.getContractID() != null) {
            contractId = bean.getContractID();
        }
        // A missing is_billable counts as billable; only an explicit false makes the worklog
        // non-billable.
        boolean billable = !bean.has("is_billable") || bean.isBillable(); //No I18N
        // The stored INC_NONOPER_HOURS is copied in only when the input leaves the flag out, so an
        // explicit input value wins. dob must already hold the worklog's ChargesTable row for this
        // read.
        if (!bean.has("include_nonoperational_hours")) { //No I18N
            bean.put("include_nonoperational_hours", dob.getRow("ChargesTable").get("INC_NONOPER_HOURS")); //No I18N
        }
        // After these puts the bean describes the worklog as it is stored: its id is the entity id
        // and its status is always Not Billed, whatever the input said.
        bean.put("id", apiRequest.entityId).put("request", new JSONObject().put("id", woId)).put("accountcontract", new JSONObject().put("id", contractId)) //No I18N
                .put("is_billable", billable).put("billing_status", new JSONObject().put("id", MSPBillingUtil.NOT_BILLED)); //No I18N
        // worklogRow reuses a WorklogToContract row that is already in dob or already stored, so
        // the worklog keeps a single contract row.
        Row contract = worklogRow(dob, "WorklogToContract", "CHARGEID", apiRequest.entityId); //No I18N
        contract.set("CONTRACTID", contractId); //No I18N
        contract.set("BILLINGSTATUS", MSPBillingUtil.NOT_BILLED); //No I18N
        // The billability row is written in both cases, with ISBILLABLEWORKLOG holding true or
        // false.
        worklogRow(dob, "NoBillRequestCharges", "REQUESTCHARGEID", apiRequest.entityId).set("ISBILLABLEWORKLOG", billable); //No I18N
        // Unlike worklogRow, addRow always inserts, so this status row is added without checking
        // for an existing one.
        addRow(dob, "WorklogBillingStatus", "CHARGEID", apiRequest.entityId, "BILLINGSTATUS", MSPBillingUtil.NOT_BILLED); //No I18N
        if (billable) {
            addCostRows(dob, apiRequest, bean, contractId);
        } else {
            // A non-billable worklog gets no cost rows: its charged time is set to 0 and no
            // WORKLOGCOST is written.
            worklogRow(dob, "WorkLogCharges", "REQUESTCHARGEID", apiRequest.entityId).set("TIMESPENT", 0L); //No I18N
        }
    }

    /** Per kind of hours: DiffRequestCharges hours column, its cost column, the worklog field, the time split key. */
    private static final String[][] TIME_SPLIT = {{"OPERATIONALHOURS", "OPERATIONALHOURCOST", "operational_time_spent", "operHours"}, //No I18N
            {"NONOPERATIONALHOURS", "NONOPERATIONALHOURCOST", "non_operational_time_spent", "nonOperHours"}, //No I18N
            {"WEEKENDHOURS", "WEEKENDHOURCOST", "weekend_time_spent", "weekendHours"}, {"HOLIDAYHOURS", "HOLIDAYHOURCOST", "holiday_time_spent", "holidayHours"}}; //No I18N

    /**
     * The cost rows of a billable worklog under the contract (worklog: as it will be stored): the bill rule mapping
     * run_through_billrules finds for its owner and type (DiffRequestCharges.SPBRID); under differential pricing its
     * hours of each kind (the time split get_time_split answers when it has a start and an end, else the hours it
     * gives), each costed at the mapping's rate of that kind, OPERATIONALENABLE set, and the hours given to the input
     * bean for the billing code; then its billable time and cost (the kinds' sum, or the billable hours at the
     * mapping's hourly rate) in WorkLogCharges.
     */
    private static void addCostRows(DataObject dob, APIRequest apiRequest, MSPWorklogBean worklog, Long contractId) throws Exception {
        Long woId = apiRequest.navigationInfo.getParentId();
        Long chargeId = apiRequest.entityId;
        // The contract's bill rules run for this request, worklog, owner and type. A null result
        // means no rule matched: SPBRID is then cleared and the cost stays 0.
        SPBillRuleDetails rule = CriteriaBasedBillingUtil.getInstance().applyRulesAndGetSPBillRuleDetailsForWLTech(woId, chargeId, worklog.getOwnerID(), worklog.getWorklogTypeID(), null, contractId);
        Row diff = worklogRow(dob, "DiffRequestCharges", "REQUESTCHARGEID", chargeId); //No I18N
        diff.set("SPBRID", rule != null ? rule.getSpBrId() : null); //No I18N
        double cost = 0D;
        // Differential pricing applies only when a rule matched and the contract's service plan
        // flag is exactly TRUE; a null flag counts as off.
        if (rule != null && Boolean.TRUE.equals(MSPBillingUtil.getInstance().getContractCostDetails(contractId).getServicePlanDetails().getDiffrentialPricing())) {
            CostDetails costs = rule.getCostDetails();
            // The rates are in the same order as the TIME_SPLIT rows, so rates[i] is the hourly
            // rate for TIME_SPLIT[i].
            Double[] rates = {costs.getOperationalHourCost(), costs.getNonOperationalHourCost(), costs.getWeekendHourCost(), costs.getHolidayHourCost()};
            // With both a start and an end time, the hours of each kind come from
            // BillingTimerUtil's split. Otherwise the values already in the DiffRequestCharges row
            // are kept.
            Map split = worklog.getStartTimeValue() != null && worklog.getEndTimeValue() != null
                    ? BillingTimerUtil.getInstance().getHours(woId, worklog.getStartTimeValue(), worklog.getEndTimeValue(), chargeId) : null;
            EntityBeanObject input = apiRequest.inputData.getBeanObjectInInput();
            for (int i = 0; i < TIME_SPLIT.length; i++) {
                // Column 3 is the key in the split map and column 0 the DiffRequestCharges column.
                // Both hold milliseconds, which the division by 3600000 below relies on.
                Long hours = (Long) (split != null ? split.get(TIME_SPLIT[i][3]) : diff.get(TIME_SPLIT[i][0]));
                hours = hours == null ? 0L : hours;
                // Milliseconds are turned into hours before the rate is applied, and a missing
                // rate counts as 0. For example, 5400000 ms (1.5 h) at a rate of 40 gives 60.
                double kindCost = hours / 3600000D * (rates[i] == null ? 0D : rates[i]);
                diff.set(TIME_SPLIT[i][0], hours);
                diff.set(TIME_SPLIT[i][1], kindCost);
                // The hours go into both the request's input bean and the worklog bean. On edit,
                // worklog is a merged copy of the stored bean and the input, so writing to only
                // one would leave the other stale.
                input.put(TIME_SPLIT[i][2], hours);
                worklog.put(TIME_SPLIT[i][2], hours);
                cost += kindCost;
            }
            // OPERATIONALENABLE marks the row as using the split hours, and the beans get the
            // matching enable flag.
            diff.set("OPERATIONALENABLE", true); //No I18N
            input.put("enable_operational_time_spent", true); //No I18N
            worklog.put("enable_operational_time_spent", true); //No I18N
        } else if (rule != null && rule.getCostDetails().getFixedCostPerHour() != null) {
            // Without differential pricing, the cost is the billable time in hours times the
            // rule's fixed hourly rate: 7200000 ms at 25 gives 50. With no rule, or no fixed rate,
            // the cost stays 0.
            cost = worklog.getBillableTime() / 3600000D * rule.getCostDetails().getFixedCostPerHour();
        }
        Row charges = worklogRow(dob, "WorkLogCharges", "REQUESTCHARGEID", chargeId); //No I18N
        // WorkLogCharges always gets the billable time, even when the cost is 0. WORKLOGCOST is
        // either the sum of the kinds or the fixed-rate figure.
        charges.set("TIMESPENT", worklog.getBillableTime()); //No I18N
        charges.set("WORKLOGCOST", cost); //No I18N
    }

    /** The worklog's row of the table: the one in dob, else the stored one (then written with dob), else a new one added to dob. */
    private static Row worklogRow(DataObject dob, String table, String idColumn, Long id) throws Exception {
        // containsTable is checked before getRow, so a dob without the table goes straight to the
        // database lookup.
        Row row = dob.containsTable(table) ? dob.getRow(table) : null;
        if (row == null) {
            // The stored row is looked up by the id column alone, and one row of that table is
            // taken from the fetched DataObject.
            row = DataAccessUtil.getInstance().get(table, new Criteria(Column.getColumn(table, idColumn), id, QueryConstants.EQUAL)).getRow(table);
        }
        if (row == null) {
            // When there is no row anywhere, a new one is made with only its id set. Passing
            // idColumn twice to addRow sets the same column twice.
            return addRow(dob, table, idColumn, id, idColumn, id);
        }
        // The row is marked as updated in dob so that the caller's later set calls are saved with
        // dob. This also happens for a row that was already in dob.
        dob.updateRow(row);
        return row;
    }

    /**
     * Makes a new row with the id column and one more column, adds it to dob and returns it so the
     * caller can set further columns.
     */
    private static Row addRow(DataObject dob, String table, String idColumn, Long id, String column, Object value) throws Exception {
        Row row = new Row(table);
        row.set(idColumn, id);
        row.set(column, value);
        dob.addRow(row);
        return row;
    }

    /**
     * MSP additions to an edited worklog's rows (the new values already set): a contract row gets
     * the Not Billed status when it has none; a worklog under a contract without a
     * NoBillRequestCharges row gets one (billable); one that is billable under a contract gets its
     * cost rows anew from the worklog as it will be stored.
     */
    public void handleUpdateDOForEditForMSP(APIRequest apiRequest, DataObject dob) throws Exception {
        // The edit hook reads only rows already in dob; unlike worklogRow, it does not look up
        // stored rows.
        Row contract = dob.getRow("WorklogToContract"); //No I18N
        // The status is filled in only when a contract is set and no status exists yet, so an
        // existing status is never overwritten.
        if (contract != null && contract.get("CONTRACTID") != null && contract.get("BILLINGSTATUS") == null) { //No I18N
            contract.set("BILLINGSTATUS", MSPBillingUtil.NOT_BILLED); //No I18N
            dob.updateRow(contract);
        }
        // A missing billability row under a contract is added as billable, matching the create
        // default for an absent is_billable. This also ensures the row read next exists whenever
        // contract is not null.
        if (contract != null && dob.getRow("NoBillRequestCharges") == null) { //No I18N
            addRow(dob, "NoBillRequestCharges", "REQUESTCHARGEID", apiRequest.entityId, "ISBILLABLEWORKLOG", true); //No I18N
        }
        Row billable = dob.getRow("NoBillRequestCharges"); //No I18N
        // The contract null test comes first, so billable is read only after the row above has
        // been ensured.
        if (contract != null && contract.get("CONTRACTID") != null && Boolean.TRUE.equals(billable.get("ISBILLABLEWORKLOG"))) { //No I18N
            // The worklog is rebuilt from the current stored bean, then each input key overwrites
            // it, so the costs use the values the edit will store.
            MSPWorklogBean worklog = (MSPWorklogBean) EntityBeanObject.getNewBeanObject(apiRequest.entity, apiRequest.inputData.getCurrentBeanObject());
            EntityBeanObject input = apiRequest.inputData.getBeanObjectInInput();
            for (String key : input.keySet()) {
                worklog.put(key, input.get(key));
            }
            addCostRows(dob, apiRequest, worklog, (Long) contract.get("CONTRACTID")); //No I18N
        }
    }

    /** MSP narrowing of the values a worklog field may refer to: none, the criteria is kept. */
    public Criteria handleReferEntityCriteriaForMSP(Criteria criteria, Entity referEnt, Long referringEntityId, Field referringField, Object referEntData, Object currentValueInDB, ArrayList<Join> joins, APIRequest apiRequest) throws Exception {
        return criteria;
    }

    /**
     * MSP authorization on top of the base roles: a requester may not change worklogs, anyone
     * else passes.
     */
    public boolean handleIsAuthorizedForMSP(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
        // Only non-GET operations are restricted. A null request or a null operation passes, and
        // any user type other than Requester passes too.
        if (apiRequest != null && apiRequest.operation != null && apiRequest.operation != EntityOperation.GET) {
            return !"Requester".equals(ServiceDeskUtil.getInstance().getUserType()); //No I18N
        }
        return true;
    }

    /**
     * Cost columns appear in worklog history only for users who may see the total cost (SDAdmin,
     * or the BILLING/SHOW_TOTAL_CHARGE setting); every other column is shown.
     */
    public boolean hasBillingFieldsPermissionForHistoryView(String operationName, String fieldOrColumnName) throws Exception {
        // Matching is exact: the list holds the upper-case column names and the lower-case field
        // names.
        if (fieldOrColumnName != null && BILLING_COST_COLUMNS.contains(fieldOrColumnName)) {
            return ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") //No I18N
                    || MSPDeskUtil.getInstance().getGlobalconfigBooleanValue("BILLING", "SHOW_TOTAL_CHARGE"); //No I18N
        }
        return true;
    }

    /**
     * Account managers may read worklogs (and the billing status fields of a read); they may not
     * add, change or delete them, nor run convenience operations on them.
     */
    public boolean isAccManagerAllowedForOperation(EntityOperation operation, String convenienceOperationName, String referringField) throws Exception {
        // Any non-empty convenience operation name is refused before the operation is looked at;
        // referringField plays no part.
        if (convenienceOperationName != null && !convenienceOperationName.isEmpty()) {
            return false;
        }
        // Among plain operations only GET passes; a null operation is refused.
        return operation == EntityOperation.GET;
    }

    /**
     * Requesters and account managers without SDAdmin see only the billable time of worklogs.
     */
    public boolean isUserRestrictedToViewOnlyBillableTime() throws Exception {
        ServiceDeskUtil sd = ServiceDeskUtil.getInstance();
        // SDAdmin overrides the rest: an admin who is also a requester or an account manager sees
        // the full time.
        if (sd.isUserContainsRole("SDAdmin")) { //No I18N
            return false;
        }
        return "Requester".equals(sd.getUserType()) || sd.isUserContainsRole("SDAccountManager"); //No I18N
    }
}
