/*
 * Keeps a request's worklogs in step with billing on every write. Writes other than GET and
 * convenience operations run in one transaction. Add and update first check any given contract
 * against the accountcontract field's allowed values, filtered to that one id. The base write then
 * runs; on updates it calls beforeWrite, which takes units and daily totals off the old worklog
 * copy and puts them on the new one. Afterwards chargeRows loads the ChargesTable row with its
 * left-joined billing rows, getDiff compares them with the rows loaded before, and
 * propagateHistoryToParent stores the changes as request history.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.mspdesk.util.MSPBillingUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.MSPWorklogBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.servicedesk.utils.SDTxHandler;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Handler of the worklogs of a request: the plain operations under the request of the path, plus
 * the hooks for the values offered to a worklog's reference fields and for the request's history.
 * Authorization is the MSP hook's (a requester may not change worklogs). The contract's consumed
 * units and the daily worklog totals (WorkLogMetaData, for worklogs with a start time) follow a
 * worklog's add, delete and change of is_billable, contract or time; a contract given must be one
 * its allowed values offer.
 */
public class RequestWorklogHandler extends DefaultEntityHandler {

    public RequestWorklogHandler(Entity entity) {
        super(entity);
    }

    /** An add, update or delete runs in one transaction with its billing hooks: when one fails, nothing of it stays. */
    @Override
    public APIResult handleOperation(APIRequest apiRequest) throws Exception {
        // GET and convenience operations skip the transaction wrapper and go straight to the
        // default handling.
        if (apiRequest.operation == EntityOperation.GET || !apiRequest.convenienceOperationName.isEmpty()) {
            return super.handleOperation(apiRequest);
        }
        // A one-slot array carries the result out of the lambda, because a lambda may only capture
        // effectively final locals.
        APIResult[] result = new APIResult[1];
        SDTxHandler.runInTransactionIfNone(() -> result[0] = RequestWorklogHandler.super.handleOperation(apiRequest));
        return result[0];
    }

    /**
     * Adds the worklog (created now unless a created time is given), then its contract rows (the MSP hook) and
     * charges the contract for its time.
     */
    @Override
    protected JSONObject addRecord(APIRequest apiRequest) throws Exception {
        MSPWorklogBean input = (MSPWorklogBean) apiRequest.inputData.getBeanObjectInInput();
        // When the caller sent no created_time, it is set to the current epoch milliseconds before
        // the base add stores the bean.
        if (input.getCreatedTimeValue() == null) {
            input.put("created_time", new JSONObject().put("value", System.currentTimeMillis())); //No I18N
        }
        // The contract is checked before anything is written, so a refused contract (4001) leaves
        // no worklog rows behind.
        checkContract(apiRequest);
        JSONObject added = super.addRecord(apiRequest);
        // Reloads the new worklog's rows by apiRequest.entityId after the base add. The MSP hook
        // fills this DataObject, and the rows are saved and the contract charged only when it then
        // holds a WorklogToContract row.
        DataObject dob = chargeRows(apiRequest.entityId);
        MSPBillingUtil.getInstance().handleConvertToDOForMSP(apiRequest, dob);
        if (dob.containsTable("WorklogToContract")) { //No I18N
            DataAccess.update(dob);
            MSPBillingUtil.getInstance().addOrRemoveWorklogConsumedUnits((MSPWorklogBean) apiRequest.inputData.getBeanObjectInInput(), true, apiRequest.navigationInfo.getParentId(), "request"); //No I18N
        }
        changeMetaData(apiRequest, (MSPWorklogBean) apiRequest.inputData.getBeanObjectInInput(), true);
        // History runs after every write of the add, so its diff against a null old set lists each
        // non-null column as stored.
        history(apiRequest, "add", null); //No I18N
        return added;
    }

    /** Updates the worklog, then records the changed columns in the request's history. */
    @Override
    protected JSONObject updateRecord(APIRequest apiRequest) throws Exception {
        checkContract(apiRequest);
        // The rows before the update are read only when history is kept. This read must come
        // before the base update, because history later diffs it with the rows read afterwards.
        DataObject old = entity.isHistoryNeeded() && apiRequest.entityId != null ? chargeRows(apiRequest.entityId) : null;
        JSONObject updated = super.updateRecord(apiRequest);
        history(apiRequest, "edit", old); //No I18N
        return updated;
    }

    /**
     * A contract given to the worklog must be one that allowed_values offers to its accountcontract field (the
     * criteria of modifyCriteriaForReferEntityAllowedValues); any other is refused with 4001.
     */
    private void checkContract(APIRequest apiRequest) throws Exception {
        Field field = entity.getFieldByName("accountcontract"); //No I18N
        EntityBeanObject input = apiRequest.inputData.getBeanObjectInInput();
        // fromJSONValue turns the field's raw JSON into an id. A missing field, an absent key or a
        // null value ends the check without error.
        Object contractId = field != null && input.has(field.getName()) ? fromJSONValue(field, input.get(field.getName())) : null;
        if (contractId == null) {
            return;
        }
        // The caller's list info is swapped for a search "id is contractId", so
        // listReferredRecords applies the allowed-values criteria plus this one id. The finally
        // restores the original even when 4001 is thrown, since later steps read the same
        // APIRequest.
        ListInfo listInfo = apiRequest.inputData.listInfoObj;
        apiRequest.inputData.listInfoObj = new ListInfo(new JSONObject().put("search_criteria", new JSONObject().put("field", "id").put("condition", "is").put("value", contractId))); //No I18N
        try {
            // The listing is keyed by the referred entity's plural name. An empty array means the
            // contract lies outside the allowed values.
            if (listReferredRecords(apiRequest, field).getJSONArray(Entity.getByName(field.getRefEntityName()).getPluralName()).isEmpty()) {
                throw new SDPAPIException(4001, field.getName());
            }
        } finally {
            apiRequest.inputData.listInfoObj = listInfo;
        }
    }

    /** When the entity keeps history: the diff of the worklog's rows (old null on an add) propagated to its parent. */
    private void history(APIRequest apiRequest, String operation, DataObject old) throws Exception {
        if (entity.isHistoryNeeded()) {
            // Reads the rows after the write. On an add, old is null, so every non-null column of
            // every table shows up as a change.
            DataObject now = chargeRows(apiRequest.entityId);
            propagateHistoryToParent(apiRequest.entityId, operation, null, now, apiRequest.navigationInfo, getDiff(old, now), null, null, null);
        }
    }

    /** The worklog's ChargesTable row with its contract, billable, time-split and charged-time rows. */
    private static DataObject chargeRows(Long id) throws Exception {
        // Left joins keep the ChargesTable row even when a joined table has no row for the
        // worklog. In each pair, the first value is the joined table and the second is its column
        // matched to CHARGEID.
        SelectQuery sq = new SelectQueryImpl(Table.getTable("ChargesTable")); //No I18N
        sq.addSelectColumn(Column.getColumn("ChargesTable", "*")); //No I18N
        String[][] tables = {{"WorklogToContract", "CHARGEID"}, {"NoBillRequestCharges", "REQUESTCHARGEID"}, {"DiffRequestCharges", "REQUESTCHARGEID"}, {"WorkLogCharges", "REQUESTCHARGEID"}}; //No I18N
        for (String[] table : tables) {
            sq.addJoin(new Join("ChargesTable", table[0], new String[]{"CHARGEID"}, new String[]{table[1]}, Join.LEFT_JOIN)); //No I18N
            sq.addSelectColumn(Column.getColumn(table[0], "*"));
        }
        sq.setCriteria(new Criteria(Column.getColumn("ChargesTable", "CHARGEID"), id, QueryConstants.EQUAL)); //No I18N
        return DataAccess.get(sq);
    }

    @Override
    public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
        return MSPBillingUtil.getInstance().handleIsAuthorizedForMSP(info, definedRoles, eob, apiRequest);
    }

    /**
     * On an update: the MSP edit hook; a change of is_billable re-marks the worklog and moves its time
     * on or off the contract, a change of contract or of its billable or operational time gives the old
     * time back to the old contract and charges the new one.
     */
    @Override
    protected void beforeWrite(APIRequest apiRequest, DataObject dob, Row row, EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
        // A null old bean means an add; addRecord does the add's billing itself, so nothing is
        // done here.
        if (oldBean == null) {
            return;
        }
        MSPBillingUtil billing = MSPBillingUtil.getInstance();
        billing.handleUpdateDOForEditForMSP(apiRequest, dob);
        // Both copies start from the stored worklog, and changed then takes every key of newBean.
        // Fields the update leaves out therefore keep their stored values in the comparison.
        MSPWorklogBean old = forBilling(apiRequest, oldBean);
        MSPWorklogBean changed = forBilling(apiRequest, oldBean);
        for (String key : newBean.keySet()) {
            changed.put(key, newBean.get(key));
        }
        // is_billable counts only when the input sends it. The two time comparisons treat two
        // nulls as equal.
        boolean billabilityChanged = newBean.has("is_billable") && old.isBillable() != changed.isBillable(); //No I18N
        boolean timeChanged = !Objects.equals(old.getBillableTime(), changed.getBillableTime()) || !Objects.equals(old.getOperationalTimeInMilliSec(), changed.getOperationalTimeInMilliSec());
        // Any of the three changes removes the old worklog entirely, units and daily totals, and
        // re-adds the changed one; nothing is adjusted by difference. For example, moving 2 hours
        // from contract A to B takes 2 off A and adds 2 to B.
        if (billabilityChanged || timeChanged || !Objects.equals(old.getContractID(), changed.getContractID())) {
            billing.addOrRemoveWorklogConsumedUnits(old, false, apiRequest.navigationInfo.getParentId(), "request"); //No I18N
            changeMetaData(apiRequest, old, false);
            if (billabilityChanged) {
                // The stored billability is updated between removing the old units and adding the
                // new ones.
                billing.updateWorkLogBillability(apiRequest.entityId, changed.isBillable());
            }
            billing.addOrRemoveWorklogConsumedUnits(changed, true, apiRequest.navigationInfo.getParentId(), "request"); //No I18N
            changeMetaData(apiRequest, changed, true);
        }
    }

    /** Takes the deleted worklog's time off the contract's consumed units and the daily totals. */
    @Override
    protected void deleteRecord(APIRequest apiRequest) throws Exception {
        // The stored worklog must be read before the base delete removes it; its billing copy is
        // what gets taken off afterwards.
        EntityBeanObject stored = apiRequest.entityId != null ? getBeanObject(apiRequest.entityId) : null;
        MSPWorklogBean old = stored != null ? forBilling(apiRequest, stored) : null;
        super.deleteRecord(apiRequest);
        MSPBillingUtil.getInstance().addOrRemoveWorklogConsumedUnits(old, false, apiRequest.navigationInfo.getParentId(), "request"); //No I18N
        changeMetaData(apiRequest, old, false);
    }

    /** A copy of the stored worklog with its request and billing status, as the billing code reads it. */
    private MSPWorklogBean forBilling(APIRequest apiRequest, EntityBeanObject stored) throws Exception {
        // A new bean is built from the stored bean's map, so the puts below go to the copy and not
        // to stored.
        MSPWorklogBean bean = (MSPWorklogBean) EntityBeanObject.getNewBeanObject(entity, new JSONObject(stored.toMap()));
        bean.put("request", new JSONObject().put("id", apiRequest.navigationInfo.getParentId())); //No I18N
        // The billing status is looked up by apiRequest.entityId, the worklog in the path, not by
        // any id in the bean.
        bean.put("billing_status", new JSONObject().put("id", MSPBillingUtil.getInstance().getWorkLogBillingStatus(apiRequest.entityId))); //No I18N
        return bean;
    }

    /**
     * isAdd chooses between adding to and removing from the parent request's daily totals.
     */
    private void changeMetaData(APIRequest apiRequest, MSPWorklogBean bean, boolean isAdd) throws Exception {
        if (bean.getStartTimeValue() != null) {
            MSPBillingUtil.getInstance().addOrRemoveWorklogMetaData(apiRequest.navigationInfo.getParentId(), bean, isAdd);
        }
    }

    /** The changed columns between the worklog's stored rows and the new ones (table rows of the same name compared in order). */
    protected List<FieldDiff> getDiff(DataObject olddo, DataObject newdo) throws Exception {
        List<FieldDiff> diffs = new ArrayList<>();
        // With no new rows there is nothing to compare, so the diff is empty.
        if (newdo == null) {
            return diffs;
        }
        // Rows are paired by position within each table name. A table missing from olddo, or new
        // rows beyond the old ones, compare against null, so each of their non-null columns counts
        // as a change. Old rows beyond the new ones are not reported.
        for (String table : newdo.getTableNames()) {
            Iterator<Row> newRows = newdo.getRows(table);
            Iterator<Row> oldRows = olddo != null && olddo.containsTable(table) ? olddo.getRows(table) : null;
            while (newRows.hasNext()) {
                Row newRow = newRows.next();
                Row oldRow = oldRows != null && oldRows.hasNext() ? oldRows.next() : null;
                for (String column : newRow.getColumns()) {
                    Object newValue = newRow.get(column);
                    Object oldValue = oldRow != null ? oldRow.get(column) : null;
                    if (!Objects.equals(oldValue, newValue)) {
                        diffs.add(new FieldDiff(column, oldValue, newValue));
                    }
                }
            }
        }
        return diffs;
    }

    /**
     * Records the worklog's add or edit in the request's history when the request keeps the history
     * of its sub-entities: a WorkOrderHistory row (ADD_requestworklog / UPDATE_requestworklog) with
     * one WorkOrderHistoryDiff row per changed column.
     */
    protected void propagateHistoryToParent(Object id, String operation, String desc, DataObject childDO, NavigationInfo info, List<FieldDiff> historyDiffValues, EntityBeanObject partialObj, Map<String, Long> entityIDMap, JSONObject additionalInfo) throws Exception {
        // Nothing is written unless there is a parent entity that keeps sub-entity history. desc,
        // childDO, partialObj, entityIDMap and additionalInfo are not read here.
        if (info == null || info.getParentEntity() == null || !info.getParentEntity().isSubEntityHistoryNeeded()) {
            return;
        }
        DataObject dob = DataAccess.constructDataObject();
        Row history = new Row("WorkOrderHistory"); //No I18N
        history.set("WORKORDERID", info.getParentId()); //No I18N
        history.set("OPERATIONOWNERID", ServiceDeskUtil.getInstance().getUserId()); //No I18N
        history.set("OPERATIONTIME", System.currentTimeMillis()); //No I18N
        // Any operation other than "edit" is recorded as an add.
        history.set("OPERATION", "edit".equals(operation) ? "UPDATE_requestworklog" : "ADD_requestworklog"); //No I18N
        dob.addRow(history);
        for (FieldDiff diff : historyDiffValues) {
            // Each diff row takes HISTORYID as read from the history row before it is saved, with
            // both values as strings and null kept null. All rows are then stored by one
            // DataAccess.add.
            dob.addRow(WorkOrderUtil.getInstance().createHistoryDiffRow(history.get("HISTORYID"), diff.getFieldOrColName(), Objects.toString(diff.getOldValue(), null), Objects.toString(diff.getNewValue(), null))); //No I18N
        }
        DataAccess.add(dob);
    }
}
