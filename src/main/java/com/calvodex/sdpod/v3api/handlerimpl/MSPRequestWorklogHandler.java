/*
 * Adds MSP billing behaviour to request and task worklogs on top of RequestWorklogHandler.
 * isAuthorized decides access for account managers and for billing-only fields.
 * modifyCriteriaForReferEntityAllowedValues narrows which contracts the accountcontract lookup
 * offers. handleOperation serves two custom operations, get_time_split and run_through_billrules;
 * both run isAuthorized first, so both depend on its rules. getDiff and propagateHistoryToParent
 * shape the history recorded for worklog changes. When a worklog sits under a task, most paths
 * walk up the navigation info to the grandparent to reach the owning request, because contracts,
 * accounts and billing hours are looked up per request.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.mspdesk.util.AccountContractDetails;
import com.adventnet.mspdesk.util.CriteriaBasedBillingUtil;
import com.adventnet.mspdesk.util.MSPBillingUtil;
import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.adventnet.mspdesk.util.SPBillRuleDetails;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.tasks.TaskScopeUtils;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.workorder.util.BillingTimerUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.MSPWorklogBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.MSPWorklogUtil;
import com.calvodex.sdpod.v3api.utils.WorklogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Each override hands control to the matching RequestWorklogHandler method unless it has already
 * returned or thrown, so behaviour not special-cased here stays inherited.
 */
public class MSPRequestWorklogHandler extends RequestWorklogHandler {

    public MSPRequestWorklogHandler(Entity entity) {
        super(entity);
    }

    @Override
    public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
        Long parentID = info.parentInfo.getParentId();
        Entity parentEntity = info.parentInfo.getParentEntity();

        EntityOperation operationToCheck = info.originalEntityOperation;
        String convenienceOperationName = apiRequest.convenienceOperationName;

        // For the additional cost items field, access depends only on whether the request (for a
        // task's worklog, the request that owns the task) is under a contract. No role check applies.
        if (info.referringField != null && "additional_cost_items_conf".equals(info.referringField.getName())) { //No I18N
            return MSPBillingUtil.getInstance().isRequestInContract(parentEntity.isDescendantOf(Entity.getByName("base_task")) ? info.parentInfo.getGrandParentInfo().getParentId() : parentID); //No I18N
        }

        if (parentEntity.isDescendantOf(Entity.getByName("base_task"))) { //No I18N
            parentID = info.parentInfo.getGrandParentInfo().getParentId(); //To check whether account manager has Task Scope in Parent request.
        }

        // Account managers always get an answer here and never reach super.isAuthorized. They are
        // allowed only when MSPWorklogUtil accepts the operation, convenience operation and
        // referring field, and task scope lets them view the request in parentID.
        if (ServiceDeskUtil.getInstance().isUserContainsRole("SDAccountManager")) { //No I18N
            String referringField = null;
            if (info.referringField != null) {
                referringField = info.referringField.getName();
            }
            if (MSPWorklogUtil.getInstance().isAccManagerAllowedForOperation(operationToCheck, convenienceOperationName, referringField)) {
                TaskScopeUtils.getInstance();
                if (TaskScopeUtils.userAllowedToViewEntity("request", parentID)) { //No I18N
                    return true;
                }
            }
            return false;
        }

        // Users who cannot mark worklogs billed and paid are refused for billed_through and
        // billing_status. They still go through the normal role check for every other field.
        if (info.referringField != null && ("billed_through".equals(info.referringField.getName()) || "billing_status".equals(info.referringField.getName())) && !MSPBillingUtil.getInstance().canMarkWorklogBilledAndPaid()) { //No I18N
            return false;
        }

        return super.isAuthorized(info, definedRoles, eob, apiRequest);
    }

    @Override
    protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria criteria, Entity referEnt, Long referringEntityId, Field referringField, Object referEntData, Object currentValueInDB, ArrayList<Join> joins, APIRequest apiRequest) throws Exception {


        // A missing transient flag counts as false. An internal API call gets the incoming
        // criteria back unchanged, with no contract filtering.
        Boolean isInternalAPICall = (Boolean) apiRequest.getTransientValue("isInternalAPICall");

        if (isInternalAPICall != null && isInternalAPICall) {
            return criteria;
        }

        // Evaluated before the field check, so it runs even for lookups that are not
        // accountcontract.
        Boolean allowTaskWorklogBilling = MSPBillingUtil.getInstance().canAllowTaskWorklogBilling(null, referringEntityId);
        if ("accountcontract".equals(referringField.getName())) { //No I18N
            String moduleName = apiRequest.navigationInfo.getParentEntity().getName();
            Long workorderId = null;
            Long contractId = null;
            Long accountId = null;
            Long parentEntitytId = apiRequest.navigationInfo.getParentId();
            Criteria modCrit = null;

            // taskInfo keeps the navigation level whose grandparent is the request, so the task
            // step below can climb one more level.
            NavigationInfo taskInfo = apiRequest.navigationInfo;

            // For a request_worklog parent, the module and id are taken from the grandparent level
            // instead, and taskInfo moves up with them.
            if ("request_worklog".equals(moduleName)) { //No I18N

                taskInfo = apiRequest.navigationInfo.getGrandParentInfo();
                moduleName = apiRequest.navigationInfo.getGrandParentInfo().getParentEntity().getName(); //No I18N
                parentEntitytId = apiRequest.navigationInfo.getGrandParentInfo().getParentId(); //moduleId -> requestId
            }

            // A task worklog resolves to the task's grandparent (the request) only when task
            // worklog billing is allowed. Otherwise moduleName stays request_task and control
            // reaches the final else branch.
            if ("request_task".equals(moduleName) && allowTaskWorklogBilling) { //No I18N

                moduleName = taskInfo.getGrandParentInfo().getParentEntity().getName(); //No I18N
                parentEntitytId = taskInfo.getGrandParentInfo().getParentId();
            }

            // All three conditions must hold to filter by the request's contract and account.
            // Otherwise the else branch runs while contractId is still null, so the criterion
            // compares CONTRACTID with null.
            if ("request".equals(moduleName) && MSPBillingUtil.getInstance().isRequestInContract(parentEntitytId) && MSPDeskUtil.getInstance().hasPermissionToViewAssociatedBillingContract()) { //No I18N
                workorderId = parentEntitytId;
                contractId = MSPBillingUtil.getInstance().getContractId(workorderId);
                accountId = MSPDeskUtil.getInstance().getWOAccountId(workorderId);
                // An incident-based request offers only its own contract.
                if (MSPBillingUtil.getInstance().isIncidentBasedRequest(workorderId)) { //No I18N
                    modCrit = new Criteria(Column.getColumn("AccountContract", "CONTRACTID"), contractId, QueryConstants.EQUAL);
                } else {
                    // wlContractId is the contract already linked to this worklog, looked up
                    // through its charge id.
                    Long wlContractId = MSPBillingUtil.getInstance().getContractIdFromChargeId(referringEntityId);
                    // With both permissions, the list offers active Charge Per Hour contracts of
                    // the request's account. The OR wraps the whole AND chain, so the worklog's
                    // current contract stays selectable even when it is inactive or not hourly.
                    if (MSPDeskUtil.getInstance().hasPermissionToAssociateContract() && MSPDeskUtil.getInstance().canChangeContractAtWorklogLevel()) {
                        modCrit = new Criteria(Column.getColumn("AccountContract", "ISACTIVECONTRACT"), true, QueryConstants.EQUAL); //No I18N
                        modCrit = modCrit.and(new Criteria(Column.getColumn("AccountContract", "ACCOUNTID"), accountId, QueryConstants.EQUAL)); //No I18N
                        modCrit = modCrit.and(new Criteria(Column.getColumn("ServicePlan", "PLANTYPE"), "Charge Per Hour", QueryConstants.EQUAL)); //No I18N
                        if (wlContractId != null) {
                            modCrit = modCrit.or(new Criteria(Column.getColumn("AccountContract", "CONTRACTID"), wlContractId, QueryConstants.EQUAL)); //No I18N
                        }

                    } else if (referringEntityId == null) {
                        modCrit = new Criteria(Column.getColumn("AccountContract", "ISACTIVECONTRACT"), true, QueryConstants.EQUAL); //No I18N
                        modCrit = modCrit.and(new Criteria(Column.getColumn("AccountContract", "CONTRACTID"), contractId, QueryConstants.EQUAL)); //No I18N

                    } else {
                        modCrit = new Criteria(Column.getColumn("AccountContract", "CONTRACTID"), wlContractId, QueryConstants.EQUAL); //No I18N
                    }
                }
            } else {
                modCrit = new Criteria(Column.getColumn("AccountContract", "CONTRACTID"), contractId, QueryConstants.EQUAL); //No I18N
            }
            // The contract filter is ANDed onto the incoming criteria so the caller's own
            // conditions still apply.
            if (criteria != null) {
                criteria = criteria.and(modCrit);
            } else {
                criteria = modCrit;
            }
            return criteria;
        }
        return super.modifyCriteriaForReferEntityAllowedValues(criteria, referEnt, referringEntityId, referringField, referEntData, currentValueInDB, joins, apiRequest);
    }

    @Override
    public APIResult handleOperation(APIRequest apiRequest) throws Exception {

        String moduleName = apiRequest.navigationInfo.getParentEntity().getName();  //No I18N
        Long worklogId = apiRequest.entityId;
        Boolean allowTaskWorklogBilling = MSPBillingUtil.getInstance().canAllowTaskWorklogBilling(null, worklogId);
        if (apiRequest.convenienceOperationName.equals("get_time_split")) { //No I18N
            // Task worklogs are rejected with 4001 when task worklog billing is not allowed for
            // them.
            if ("request_task".equals(moduleName) && !allowTaskWorklogBilling) {
                throw new SDPAPIException(4001);
            }
            MSPWorklogBean eob = (MSPWorklogBean) apiRequest.inputData.getBeanObjectInInput();

            // A time counts as missing when the key is absent, is JSON null or has no value, and
            // the error names the missing field. end_time is cast to a JSONObject and its nested
            // "value" is tested.
            if (!eob.has("start_time") || eob.get("start_time").equals(JSONObject.NULL) || eob.getStartTimeValue() == null) { //No I18N
                throw new SDPAPIException(4012, "start_time"); //No I18N
            } else if (!eob.has("end_time") || eob.get("end_time").equals(JSONObject.NULL) || ((JSONObject) eob.get("end_time")).get("value").equals(null)) { //No I18N
                throw new SDPAPIException(4012, "end_time"); //No I18N

            } else {
                Long starttime = eob.getStartTimeValue();
                Long endtime = eob.getEndTimeValue();
                // Only a start after the end is rejected, so equal times pass and give a
                // zero-length interval.
                if (starttime > endtime) {
                    throw new SDPAPIException(4001, "start_time");
                }
                Long requestId = null;
                // The custom operation is checked as an ADD on the same navigation path; a refusal
                // raises 4002.
                AuthInfo info = APIFrameworkUtil.getAuthInfoForCustomOperation(apiRequest.entity, EntityOperation.ADD, apiRequest.navigationInfo, null, false);
                if (!this.isAuthorized(info, null, null, apiRequest)) {
                    throw new SDPAPIException(4002);
                }
                if ("request_task".equals(moduleName)) {  //No I18N
                    requestId = apiRequest.navigationInfo.getGrandParentInfo().getParentId();
                } else {
                    requestId = apiRequest.navigationInfo.getParentId();    //moduleId -> requestId
                }
                // BillingTimerUtil splits the interval for the request into four buckets. Each
                // bucket is converted with getTimeSpentJSON and returned as time_split with the
                // keys operHours, nonOperHours, weekendHours and holidayHours.
                HashMap hours = BillingTimerUtil.getInstance().getHours(requestId, starttime, endtime, worklogId);

                JSONObject resultData = new JSONObject();
                JSONObject timeSplitJSON = new JSONObject();
                timeSplitJSON.put("operHours", eob.getTimeSpentJSON((Long) hours.get("operHours")));
                timeSplitJSON.put("nonOperHours", eob.getTimeSpentJSON((Long) hours.get("nonOperHours")));
                timeSplitJSON.put("weekendHours", eob.getTimeSpentJSON((Long) hours.get("weekendHours")));
                timeSplitJSON.put("holidayHours", eob.getTimeSpentJSON((Long) hours.get("holidayHours")));
                resultData.put("time_split", timeSplitJSON); //No I18N
                EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("worklog"); //No I18N

                er.setData(resultData);
                return new APIResult(er);
            }
        } else if (apiRequest.convenienceOperationName.equals("run_through_billrules")) { //No I18N
            if ("request_task".equals(moduleName) && !allowTaskWorklogBilling) { //No I18N
                throw new SDPAPIException(4001);
            }
            // Besides the ADD authorization, the caller must be allowed to view total cost;
            // otherwise 4002 is thrown.
            AuthInfo info = APIFrameworkUtil.getAuthInfoForCustomOperation(apiRequest.entity, EntityOperation.ADD, apiRequest.navigationInfo, null, false);
            if (this.isAuthorized(info, null, null, apiRequest) && MSPBillingUtil.getInstance().isAllowedToViewTotalCost()) {
                MSPWorklogBean eob = (MSPWorklogBean) apiRequest.inputData.getBeanObjectInInput();
                Long workorderId = apiRequest.navigationInfo.getParentId();
                if ("request_task".equals(moduleName)) { //task worklog
                    workorderId = apiRequest.navigationInfo.getGrandParentInfo().getParentId();
                }
                Long contractId = null;
                // A contractId in the input wins. Without it, a request with no worklog id uses
                // the request's contract, and an existing worklog uses the contract behind its
                // charge.
                if (eob.has("contractId") && !eob.get("contractId").equals(JSONObject.NULL)) { //No I18N
                    contractId = (Long) eob.get("contractId"); //No I18N
                } else {
                    if(worklogId == null){
                        contractId = MSPBillingUtil.getInstance().getContractId(workorderId);
                    }else{
                        contractId = MSPBillingUtil.getInstance().getContractIdFromChargeId(worklogId);
                    }
                }
                
                Long woAccId = MSPDeskUtil.getInstance().getWOAccountId(workorderId);
                Long contractAccId = MSPBillingUtil.getInstance().getAccountForContract(contractId);
                // The contract must belong to the request's account. A null request account or a
                // mismatch throws 4001 naming contractId.
                if(woAccId != null && woAccId.equals(contractAccId)) {
                    Long currentWLTechId = null;
                    if (eob.has("techId") && !eob.get("techId").equals(JSONObject.NULL)) {
                        currentWLTechId = (Long) eob.get("techId"); //No I18N
                    }
                    Long worklogTypeId = null;
                    if (eob.has("worklogTypeId") && !eob.get("worklogTypeId").equals(JSONObject.NULL)) { //No I18N
                        worklogTypeId = (Long) eob.get("worklogTypeId"); //No I18N
                    }
                    JSONObject worklogAddlJSON = null;
                    if (eob.has("udf_fields") && !eob.get("udf_fields").equals(JSONObject.NULL)) { //No I18N
                        worklogAddlJSON = eob.getJSONObject("udf_fields"); //No I18N
                    }
                    // The technician, worklog type and udf_fields are optional and passed as null
                    // when absent. The bill-rule result is returned under cost_details.
                    JSONObject spBillRuleDetailsJSONObject = CriteriaBasedBillingUtil.getInstance().applyRulesAndGetSPBillRuleDetailsJSONForWLTech(workorderId, worklogId, currentWLTechId, worklogTypeId, worklogAddlJSON, contractId);

                    JSONObject resultData = new JSONObject();
                    resultData.put("cost_details", spBillRuleDetailsJSONObject); //No I18N
                    EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("worklog"); //No I18N

                    er.setData(resultData);
                    return new APIResult(er);
                }else{
                    throw new SDPAPIException(4001, "contractId");
                }
            } else {
                throw new SDPAPIException(4002);
            }
        }
        return super.handleOperation(apiRequest);
    }

    @Override
    protected List<FieldDiff> getDiff(DataObject olddo, DataObject newdo) throws Exception {
        DataObject clonedOldDO = null;
        if(olddo != null){
            clonedOldDO = (DataObject) olddo.clone();
            if(clonedOldDO.containsTable("WorkLogCharges") || newdo.containsTable("WorkLogCharges")){ //No I18N
                Row newRow = null;
                Row oldRow = null;
                if(clonedOldDO.containsTable("WorkLogCharges")){ //No I18N
                    oldRow = clonedOldDO.getRow("WorkLogCharges"); //No I18N
                }
                if(newdo.containsTable("WorkLogCharges")){ //No I18N
                    newRow = newdo.getRow("WorkLogCharges"); //No I18N
                }
                // Both rows present: the new TIMESPENT is copied onto the old row. Only the new
                // row present: an old row carrying the new TIMESPENT is added. Only the old row
                // present: its TIMESPENT is cleared to null.
                if(newRow != null && oldRow != null){
                    oldRow.set("TIMESPENT", newRow.get("TIMESPENT")); //No I18N
                    clonedOldDO.updateRow(oldRow);
                } else if(newRow != null){
                    oldRow = new Row("WorkLogCharges"); //No I18N
                    oldRow.set("TIMESPENT", newRow.get("TIMESPENT")); //No I18N
                    clonedOldDO.addRow(oldRow);
                } else{
                    oldRow.set("TIMESPENT", null); //No I18N
                    clonedOldDO.updateRow(oldRow);
                }

            }
        }
        // The loop walks a copy of the list so entries can be removed from historyDiffValues
        // without breaking the iterator.
        List<FieldDiff> historyDiffValues = super.getDiff(clonedOldDO,newdo);
        List<FieldDiff> clonedHistoryDiffValues = new ArrayList<>(historyDiffValues);
        Iterator<FieldDiff> itr = clonedHistoryDiffValues.iterator();
        while (itr.hasNext()) {
            FieldDiff fieldDiff = itr.next();
            String fieldName = fieldDiff.getFieldOrColName();
            // Mapped time fields are replaced by a diff holding display strings, formatted through
            // the entity field the map names. The replacement is appended, so these entries move
            // to the end of the list.
            if(MSPWorklogUtil.CPH_WORKLOG_TIME_FIELDS_COL_MAP.containsKey(fieldName)){
                String entityFieldName = (String) MSPWorklogUtil.CPH_WORKLOG_TIME_FIELDS_COL_MAP.get(fieldName);
                Long oldValue = (Long) fieldDiff.getOldValue();
                String oldDispValue = WorklogUtil.getInstance().getTimeSpentDisplayString(oldValue,entity.getFieldByName(entityFieldName));
                Long newValue = (Long) fieldDiff.getNewValue();
                String newDispValue = WorklogUtil.getInstance().getTimeSpentDisplayString(newValue,entity.getFieldByName(entityFieldName));
                historyDiffValues.remove(fieldDiff);
                historyDiffValues.add(new FieldDiff(fieldName,oldDispValue,newDispValue));
            }else if (MSPWorklogUtil.WORKLOG_DIFF_REMOVABLE_FIELDS_COL_MAP.contains(fieldName)){
                historyDiffValues.remove(fieldDiff);
            }
        }
        return historyDiffValues;
    }

    @Override
    protected void propagateHistoryToParent(Object id, String operation, String desc, DataObject childDO, NavigationInfo info, List<FieldDiff> historyDiffValues, EntityBeanObject partialObj, Map<String, Long> entityIDMap, JSONObject additionalInfo) throws Exception {
        if (info != null && info.getParentEntity() != null && info.getParentEntity().isHistoryNeeded() && info.getParentEntity().isSubEntityHistoryNeeded()) {
            addBillingDetailsInEntityHistory(id, operation, childDO, info);
        }
        super.propagateHistoryToParent(id, operation, desc, childDO, info, historyDiffValues, partialObj, entityIDMap, additionalInfo);
    }

    /**
     * Writes the matched bill rule into the parent's history, but only for add or edit of a
     * worklog whose DataObject holds WorklogToContract and whose module allows contract handling.
     * The contract must use a Charge Per Hour plan and the worklog must be billable. The rule is
     * found in the contract's bill rule map using the SPBRID in DiffRequestCharges.
     */
    protected void addBillingDetailsInEntityHistory(Object id, String operation, DataObject childDO, NavigationInfo info) throws Exception {
        String parentEntity = info.getParentEntity().getName();
        MSPBillingUtil.getInstance().canAllowTaskWorklogBilling(null, (Long) id);
        if (!MSPBillingUtil.getInstance().allowContractHandlingForModule(parentEntity, null, ((Long) id))) {
            return;
        }
        if (childDO.containsTable("WorklogToContract")) {
            if (operation.equals("add") || operation.equals("edit")) {
                Row contractRow = childDO.getRow("WorklogToContract");
                // Whenever WorklogToContract is present, the NoBillRequestCharges row is read and
                // its ISBILLABLEWORKLOG flag is unboxed for the billable test below.
                Row billableRow = childDO.getRow("NoBillRequestCharges");
                Long contractId = (Long) contractRow.get("CONTRACTID");
                Boolean isBillable = (Boolean) billableRow.get("ISBILLABLEWORKLOG");
                AccountContractDetails conDetails = MSPBillingUtil.getInstance().getContractCostDetails(contractId);
                if (conDetails != null && "Charge Per Hour".equals(conDetails.getPlanType()) && isBillable) {
                    String contractName = MSPBillingUtil.getInstance().getContractNameFromContractId(contractId);
                    Row diffRequestChargesRow = childDO.getRow("DiffRequestCharges");

                    SPBillRuleDetails matchedSPBillRuleDetails = (SPBillRuleDetails) conDetails.getSPBillRuleDetailsMap().get(diffRequestChargesRow.get("SPBRID"));
                    Long parentEntityId = info.getParentId();
                    Long worklogId = (Long) id;
                    String operationString;
                    // For example, an edit under request_task gives UPDATE_requesttaskworklog and
                    // an add under request gives ADD_requestworklog. Within add and edit, any
                    // operation other than edit maps to the ADD form.
                    if ("request_task".equals(parentEntity)) {
                        operationString = operation.equals("edit") ? "UPDATE_requesttaskworklog" : "ADD_requesttaskworklog";
                    } else {
                        operationString = operation.equals("edit") ? "UPDATE_requestworklog" : "ADD_requestworklog";
                    }
                    CriteriaBasedBillingUtil.getInstance().updateBillRuleDetailsInEntityHistory(parentEntityId, worklogId, conDetails.getServicePlanDetails().getServicePlanName(), matchedSPBillRuleDetails, operationString, ServiceDeskUtil.getInstance().getUserId(), contractName, parentEntity);
                }
            }
        }
    }
}
