package com.adventnet.mspdesk.util;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.mspdesk.task.AccountContractNotificationTask;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.MSPBillingUtilStub;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.utils.MSPWorklogUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class MSPBillingUtil implements MSPBillingUtilStub {

    private static Logger logger = Logger.getLogger("com.adventnet.mspdesk.billing.MSPBillingUtil");
    /**
     * The four split hourly costs used when a per-hour plan applies differential pricing.
     */
    private static final String[] HOUR_COST_FIELDS = {"operational_hour_cost", "nonoperational_hour_cost",
            "weekend_hour_cost", "holiday_hour_cost"};
    /**
     * Static flag, so the setter and getter share one value across all instances.
     */
    private static boolean isRecalculateCostScheduleRunning = false;

    // Adds the default (rule-less) bill rule mapping carrying the plan's own costs
    void addDefaultBillRule(EntityBeanObject newBean, JSONArray validatedAssociatedBillRule, Long defaultBillRuleID,
            String planType, Boolean isDiff) throws Exception {
        // A null defaultBillRuleID creates a fresh mapping bean. Otherwise the existing mapping is
        // loaded, so fields absent from newBean keep their stored values.
        JSONObject billRuleDetails;
        if (defaultBillRuleID == null) {
            billRuleDetails = EntityBeanObject.getNewBeanObject(Entity.getByName("serviceplan_billrule_mapping"));
        } else {
            billRuleDetails = SDPAPIUtil.getEntityBeanObject("serviceplan_billrule_mapping", defaultBillRuleID);
        }
        // Only fields present in newBean are copied. isDiff is unboxed here and must be non-null
        // for Charge Per Hour plans.
        if ("Charge Per Hour".equals(planType) && isDiff) {
            if (newBean.has("operational_hour_cost")) {
                billRuleDetails.put("operational_hour_cost", newBean.getDouble("operational_hour_cost"));
            }
            if (newBean.has("nonoperational_hour_cost")) {
                billRuleDetails.put("nonoperational_hour_cost", newBean.getDouble("nonoperational_hour_cost"));
            }
            if (newBean.has("weekend_hour_cost")) {
                billRuleDetails.put("weekend_hour_cost", newBean.getDouble("weekend_hour_cost"));
            }
            if (newBean.has("holiday_hour_cost")) {
                billRuleDetails.put("holiday_hour_cost", newBean.getDouble("holiday_hour_cost"));
            }
        }
        else if ("Charge Per Hour".equals(planType) && !isDiff && newBean.has("fixed_hour_cost")) {
            billRuleDetails.put("fixed_hour_cost", newBean.getDouble("fixed_hour_cost"));
        }
        else if ("Charge Per Incident".equals(planType) && newBean.has("fixed_request_cost")) {
            billRuleDetails.put("fixed_request_cost", newBean.getDouble("fixed_request_cost"));
        }
        billRuleDetails.put("isactivemapping", true);
        // The default mapping carries no order, unlike rule-specific mappings.
        billRuleDetails.put("orderid", (Long) null);
        validatedAssociatedBillRule.put(billRuleDetails);
    }

    public void handleAssociatedBillRuleInResponse(EntityBeanObject bean, String planType, Boolean diffPrice, Long billmode,
            Boolean blockrequest) {
        // A plan billed in mode 2, one that blocks requests, or a Fixed Charge plan carries no
        // bill rules, so the field is dropped from the response entirely. The boolean and billmode
        // arguments are unboxed here and must be non-null.
        if (billmode.longValue() == 2L || blockrequest || "Fixed Charge".equals(planType) || !bean.has("associated_bill_rule")) {
            bean.remove("associated_bill_rule");
            return;
        }
        JSONArray billRules = bean.getJSONArray("associated_bill_rule");
        // Starts one past the last index. If no entry has a null billrule, the remove after the
        // loop is out of range, and org.json then leaves the array unchanged.
        int defaultBillRullId = billRules.length();
        for (int i = 0; i < billRules.length(); i++) {
            JSONObject billRuleDetails = billRules.getJSONObject(i);
            // An entry with a null billrule is the plan's default mapping. Its costs are lifted
            // onto the plan itself, and the entry is hidden from the list.
            if (billRuleDetails.isNull("billrule")) {
                if ("Charge Per Hour".equals(planType)) {
                    if (diffPrice) {
                        bean.put("operational_hour_cost", billRuleDetails.getDouble("operational_hour_cost"));
                        bean.put("nonoperational_hour_cost", billRuleDetails.getDouble("nonoperational_hour_cost"));
                        bean.put("weekend_hour_cost", billRuleDetails.getDouble("weekend_hour_cost"));
                        bean.put("holiday_hour_cost", billRuleDetails.getDouble("holiday_hour_cost"));
                    } else {
                        bean.put("fixed_hour_cost", billRuleDetails.getDouble("fixed_hour_cost"));
                    }
                } else if ("Charge Per Incident".equals(planType)) {
                    bean.put("fixed_request_cost", billRuleDetails.getDouble("fixed_request_cost"));
                }
                // Only the last default entry's index is kept. With several default entries, the
                // earlier ones stay in the list.
                defaultBillRullId = i;
            }
            else {
                // Rule-specific entries keep only the cost fields that apply to the plan type. For
                // per-hour plans, diffPrice decides between the fixed hourly cost and the four
                // split costs.
                if ("Charge Per Hour".equals(planType)) {
                    billRuleDetails.remove("fixed_request_cost");
                    if(diffPrice) {
                        billRuleDetails.remove("fixed_hour_cost");
                    }
                    else {
                        billRuleDetails.remove("operational_hour_cost");
                        billRuleDetails.remove("nonoperational_hour_cost");
                        billRuleDetails.remove("weekend_hour_cost");
                        billRuleDetails.remove("holiday_hour_cost");
                    }
                }
                else if ("Charge Per Incident".equals(planType)) {
                    billRuleDetails.remove("fixed_hour_cost");
                    billRuleDetails.remove("operational_hour_cost");
                    billRuleDetails.remove("nonoperational_hour_cost");
                    billRuleDetails.remove("weekend_hour_cost");
                    billRuleDetails.remove("holiday_hour_cost");
                }
                billRules.put(i, billRuleDetails);
            }
        }
        // The default entry is removed only after the loop, so indices do not shift while the
        // array is being walked.
        billRules.remove(defaultBillRullId);
        bean.put("associated_bill_rule", billRules);
    }

    public Row getDefaultSPToBillRule(Long servicePlanId, String columnName) throws Exception{
        SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("ServicePlanToBillRule"));
        // Selects the row whose column named by the caller holds the plan id and whose BILLRULEID
        // is null, which is the plan's default mapping. Only the first matching row is returned.
        Criteria crit = new Criteria(Column.getColumn("ServicePlanToBillRule", columnName), servicePlanId, 0);
        crit =  crit.and(new Criteria(Column.getColumn("ServicePlanToBillRule", "BILLRULEID"), null, 0));
        sq.setCriteria(crit);
        sq.addSelectColumn(Column.getColumn("ServicePlanToBillRule", "*"));
        
        DataObject dataObj = DataAccessUtil.getInstance().get(sq);
        Row row = null;

        if(dataObj != null){
            row = dataObj.getRow("ServicePlanToBillRule");
        }

        return row;

    }
    public Long getDefaultSPToBillRuleID(Long servicePlanId, String columnName) throws Exception{
       
        Long spbrid = null;
        Row row = getDefaultSPToBillRule(servicePlanId, columnName);

        if(row != null){
            spbrid = (Long) row.get("SPBRID");
        }

        return spbrid;
    }

    // Validate bill rules sent while Creating/Updating Service Plan
    public Boolean validateSPToBillRule (JSONArray associatedBillRules, Long billmode, Boolean isBlockRequest, String planType,
            Boolean diffPrice)
            throws Exception {
            
            // An absent or empty list is accepted before the billing-mode checks, so billmode and
            // isBlockRequest may be null in that case.
            if(associatedBillRules == null || associatedBillRules.isEmpty()) {
                return true;
            }
            // Bill rules are refused for billmode 2, for plans that block requests, and for Fixed
            // Charge plans. handleAssociatedBillRuleInResponse hides the field for these same
            // cases.
            if (billmode.longValue() == 2L) {
                throw new SDPAPIException("sdp.msp.billing.billrule.serviceplan.billmode.error", 4001);
            }
            else if(isBlockRequest) {
                throw new SDPAPIException("sdp.msp.billing.billrule.blockrequest.serviceplan.billmode.error", 4001);
            }
            else if("Fixed Charge".equals(planType)){
                throw new SDPAPIException("sdp.msp.billing.billrule.fixed.serviceplan.error", 4001);
            }
            
            Set<Long> billRuleIds = new HashSet<Long>();

            for(Object obj: associatedBillRules) {
                JSONObject billRuleDetails = (JSONObject)obj;
                // Every entry must identify itself, either by its own id or by a billrule object
                // that has an id.
                if (! (billRuleDetails.has("id")
                    || (!billRuleDetails.isNull("billrule") && billRuleDetails.getJSONObject("billrule").has("id")))
                    ) {
                        throw new SDPAPIException("sdp.msp.billing.no.billrule.serviceplan.error", 4001);
                }
                // Entries with a null billrule are the default mapping, so they skip the duplicate
                // and cost checks below.
                if (!billRuleDetails.isNull("billrule")) {
                    Long billruleid = billRuleDetails.getJSONObject("billrule").getLong("id");
                    // The same bill rule may be linked to a plan only once. Set.add returns false
                    // on the second occurrence.
                    if(!billRuleIds.add(billruleid)) {
                        throw new SDPAPIException("sdp.msp.billing.duplicate.billrule.serviceplan.error", 4001);
                    }
                    // Per-hour plans never take a per-request cost. With differential pricing only
                    // the four split costs are allowed; otherwise only fixed_hour_cost is.
                    if("Charge Per Hour".equals(planType)){
                            if(billRuleDetails.has("fixed_request_cost")){
                                throw new SDPAPIException(4001, "serviceplan.fixed_request_cost");
                            }
                            if(diffPrice) {
                                if (billRuleDetails.has("fixed_hour_cost")) {
                                     throw new SDPAPIException(4001, "serviceplan.fixed_hour_cost");
                                }
                            }
                            else{
                                for (String hourCostField : HOUR_COST_FIELDS) {
                                    if(billRuleDetails.has(hourCostField)){
                                        throw new SDPAPIException(4001, "serviceplan."  + hourCostField);
                                    }
                                }
                            }
                    }
                    else if("Charge Per Incident".equals(planType)){
                            if(billRuleDetails.has("fixed_hour_cost")){
                                throw new SDPAPIException(4001, "serviceplan.fixed_hour_cost");
                            }
                            for (String hourCostField : HOUR_COST_FIELDS) {
                                if(billRuleDetails.has(hourCostField)){
                                    throw new SDPAPIException(4001, "serviceplan."  + hourCostField);
                                }
                            }
                    }
                }
            }

        return true;
    }

    public void validateHourFields(Boolean allowHourFields, String planType, Long billmode, Boolean blockrequest, Boolean diffPrice, EntityBeanObject mspBean) throws Exception {
        // Each cost field is accepted only when the plan uses it. fixed_hour_cost needs Charge Per
        // Hour, billmode 1, no request blocking and no differential pricing. fixed_request_cost
        // needs Charge Per Incident, billmode 1 and no blocking. The four split costs need Charge
        // Per Hour, billmode 1, no blocking and differential pricing.
        if (allowHourFields) {
            if ((mspBean.isUserGivenField("fixed_hour_cost")) &&
                    (!("Charge Per Hour".equals(planType)) || (billmode.longValue() != 1L) || blockrequest || diffPrice)) {
                throw new SDPAPIException(4001, "fixed_hour_cost");
            }
            if ((mspBean.isUserGivenField("fixed_request_cost")) &&
                    (!("Charge Per Incident".equals(planType)) || (billmode.longValue() != 1L) || blockrequest)) {
                throw new SDPAPIException(4001, "fixed_request_cost");
            }
            if (!(("Charge Per Hour".equals(planType)) && (billmode.longValue() == 1L) &&
                    !blockrequest && diffPrice)) {
                if (mspBean.isUserGivenField("operational_hour_cost")) {
                    throw new SDPAPIException(4001, "operational_hour_cost");
                }
                if (mspBean.isUserGivenField("nonoperational_hour_cost")) {
                    throw new SDPAPIException(4001, "nonoperational_hour_cost");
                }
                if (mspBean.isUserGivenField("weekend_hour_cost")) {
                    throw new SDPAPIException(4001, "weekend_hour_cost");
                }
                if (mspBean.isUserGivenField("holiday_hour_cost")) {
                    throw new SDPAPIException(4001, "holiday_hour_cost");
                }
            }
        }
        else {
            // When overriding is not allowed, supplying any plan-derived billing field is rejected
            // as a whole.
            if ((mspBean.isUserGivenField("associated_bill_rule")) || (mspBean.isUserGivenField("base_charge")) ||
                    (mspBean.isUserGivenField("allowance")) || (mspBean.isUserGivenField("fixed_request_cost")) ||
                    (mspBean.isUserGivenField("fixed_hour_cost")) ||
                    (mspBean.isUserGivenField("operational_hour_cost")) ||
                    (mspBean.isUserGivenField("nonoperational_hour_cost")) ||
                    (mspBean.isUserGivenField("weekend_hour_cost")) ||
                    (mspBean.isUserGivenField("holiday_hour_cost"))) {
                throw new SDPAPIException("sdp.msp.account.contract.override.serviceplan.error", 4001);
            }
        }
    }

    public void handleTerminateContract(HttpServletRequest request, DataObject contractDo, EntityMessages em, EntityOrRelationshipResponse er, Long contractId, Long userID, Boolean forConvOp) throws Exception {

        String message = "msp.contract.terminate.failure.defaulterror";
        Boolean isError = true;

        try {
            // On this path the contract is reloaded by id, so the passed contractDo is replaced.
            // The other path relies on the caller's DataObject and may take contractId from its
            // row.
            if (forConvOp) {
                SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("AccountContract"));
                sq.setCriteria(new Criteria(Column.getColumn("AccountContract", "CONTRACTID"), contractId, 0));
                sq.addSelectColumn(Column.getColumn("AccountContract", "CONTRACTID"));
                sq.addSelectColumn(Column.getColumn("AccountContract", "ISACTIVECONTRACT"));
                contractDo = DataAccessUtil.getInstance().get(sq);
            }
            Row row = contractDo.getRow("AccountContract");
            // If no contract row is found, isError stays true and the default failure message is
            // reported.
            if (row != null) {
                Boolean isActive = (Boolean) row.get("ISACTIVECONTRACT");
                if(contractId == null) {
                    contractId = (Long)row.get("CONTRACTID");
                }
                if (isActive) {
                    try {
                        // Termination is recorded by setting CLOSEDDATE to the current time. The
                        // notification and system log follow only once the update succeeds.
                        row.set("CLOSEDDATE", System.currentTimeMillis());
                        contractDo.updateRow(row);
                        ResourcesUtil.getInstance().update(contractDo);

                        AccountContractNotificationTask task = new AccountContractNotificationTask();
                        task.executeTask(null, contractId);
                        ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Account Contract", "User : " + userID + " Terminating Contract, Contract Id : " + contractId, "", 2, 2);
                        isError = false;
                        message = "msp.contract.terminate.success.message";
                    } catch (Exception e) {
                        // A failure during the update, notification or logging is rolled back and
                        // reported as the default failure.
                        ServiceDeskUtil.rollback("Exception occured Terminating contract");
                        logger.log(Level.SEVERE, "Exception while terminating Contract {0}", e);
                        message = "msp.contract.terminate.failure.defaulterror";
                    }
                } else {
                    message = "msp.terminate.inactive.contract.error";
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, " Exception while terminating Contract {0}", e);
            message = "msp.contract.terminate.failure.defaulterror";
        } finally {
            if (forConvOp) {
                em.addLocalizedMesasge(isError ? MessageType.FAILED : MessageType.SUCCESS, message);
                er.addMessages(em);
            } else {
                if (isError) {
                    ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString(message), false);
                } else {
                    ServiceDeskUtil.addSuccessMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString(message));
                }
            }
        }

    }

    @Override
    public void fillAllowanceAndServicePlanDetails(EntityBeanObject entityJson)
            throws Exception {
        Long contractId = entityJson.getLong("id");
        Long servicePlanId = null;
        ServicePlanDetails spDet = null;
        boolean blockfurtherusage = false;
        
        // servicePlanId is always null at this point, so the plan is always resolved from the
        // contract.
        if(servicePlanId==null) {
            servicePlanId = getInstance().getServicePlanIdFromContId(contractId);
            spDet = getInstance().getServicePlan(servicePlanId);
        }
        
        entityJson.put("consumed_units",  getInstance().getConsumedUnits(contractId));
        Long remainingallowance = getInstance().getRemainingAllowance(contractId, servicePlanId);
        // Further usage is blocked only when the plan blocks requests and no allowance remains,
        // for example remaining allowance 0 or -3.
        if(spDet.getBlockRequest() && (remainingallowance <= 0)){
            blockfurtherusage = true;
        }
        entityJson.put("total_allowance", getInstance().getAllowance(contractId));
        entityJson.put("remaining_allowance", remainingallowance);
        entityJson.put("block_further_usage", blockfurtherusage);
        entityJson.put("is_default", getInstance().isDefaultContract(contractId));
    }


    public void setIsRecalculateCostScheduleRunning(boolean isRecalculateCostScheduleRunning) {
        MSPBillingUtil.isRecalculateCostScheduleRunning = isRecalculateCostScheduleRunning;
    }

    public boolean getIsRecalculateCostScheduleRunning() {
        return isRecalculateCostScheduleRunning;
    }

    /**
     * These MSP hooks delegate unchanged to MSPWorklogUtil.
     */
    @Override
    public JSONObject handleMetaInfoForMSP(APIRequest apiRequest, JSONObject metaInfo) throws Exception {
        return MSPWorklogUtil.getInstance().handleMetaInfoForMSP(apiRequest, metaInfo);
    }

    @Override
    public void handleConvertToDOForMSP(APIRequest apiRequest, DataObject dob) throws Exception {
        MSPWorklogUtil.getInstance().handleConvertToDOForMSP(apiRequest, dob);


    }

    @Override
    public void handleUpdateDOForEditForMSP(APIRequest apiRequest, DataObject dob) throws Exception {
        MSPWorklogUtil.getInstance().handleUpdateDOForEditForMSP(apiRequest, dob);

    }

    @Override
    public Criteria handleReferEntityCriteriaForMSP(Criteria criteria, Entity referEnt, Long referringEntityId, Field referringField, Object referEntData, Object currentValueInDB, ArrayList<Join> joins, APIRequest apiRequest) throws Exception {
        return MSPWorklogUtil.getInstance().handleReferEntityCriteriaForMSP(criteria, referEnt, referringEntityId, referringField, referEntData, currentValueInDB, joins, apiRequest);
    }

    @Override
    public boolean handleIsAuthorizedForMSP(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
        return MSPWorklogUtil.getInstance().handleIsAuthorizedForMSP(info, definedRoles, eob, apiRequest);
    }

    @Override
    public boolean hasBillingFieldsPermissionForHistoryView(String operationName, String fieldOrColumnName) throws Exception {
        return MSPWorklogUtil.getInstance().hasBillingFieldsPermissionForHistoryView(operationName, fieldOrColumnName);
    }
}
