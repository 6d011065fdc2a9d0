package com.adventnet.mspdesk.util;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.setup.form.AssociateContractForm;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.MSPBillingUtilStub;
import com.adventnet.servicedesk.utils.MSPWorkOrderUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.bean.MSPWorkOrder;
import com.calvodex.sdpod.v3api.utils.MSPWorklogUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Contract billing operations for requests: linking requests and worklogs to contracts, moving
 * consumed units between contracts, and answering contract status and billability questions.
 */
public class MSPBillingUtil implements MSPBillingUtilStub {

    private static Logger logger = Logger.getLogger("com.adventnet.mspdesk.billing.MSPBillingUtil");

    public static final Long NOT_BILLED;

    /**
     * Deletes the contract link of every charge that belongs to the request, chosen through a
     * subquery on WorkOrderToCharge, so this works even when the caller has no charge IDs at hand.
     */
    public void deleteWorkLogToContract(Long workOrderId) throws Exception {
        SelectQuery subquery = new SelectQueryImpl(Table.getTable("WorkOrderToCharge"));
        subquery.addSelectColumn(Column.getColumn("WorkOrderToCharge", "CHARGEID"));
        Criteria subCrit = new Criteria(Column.getColumn("WorkOrderToCharge", "WORKORDERID"), workOrderId, 0);
        subquery.setCriteria(subCrit);
        DerivedColumn column = new DerivedColumn("CHARGEID", subquery);
        Criteria c2 = new Criteria(Column.getColumn("WorklogToContract", "CHARGEID"), column, 8);
        DataAccessUtil.getInstance().delete(c2);
    }

    /**
     * Resets the billing state of the request's worklogs after an account change. Only rows billed
     * through "Contract" or "Job Sheet" are touched; their bill ID and billing mode are cleared so
     * they can be billed again.
     */
    public void updateWorkLogBillingStatusForAccountChange(Long workOrderId) throws Exception {
        SelectQuery subquery = new SelectQueryImpl(Table.getTable("WorkOrderToCharge"));
        subquery.addSelectColumn(Column.getColumn("WorkOrderToCharge", "CHARGEID"));
        Criteria subCrit = new Criteria(Column.getColumn("WorkOrderToCharge", "WORKORDERID"), workOrderId, 0);
        subquery.setCriteria(subCrit);
        DerivedColumn column = new DerivedColumn("CHARGEID", subquery);
        Criteria c1 = new Criteria(Column.getColumn("WorklogBillingStatus", "BILLEDTHROUGH"), getworklogBillingMode("Contract"), 0);
        c1 = c1.or(new Criteria(Column.getColumn("WorklogBillingStatus", "BILLEDTHROUGH"), getworklogBillingMode("Job Sheet"), 0));
        Criteria c2 = c1.and(new Criteria(Column.getColumn("WorklogBillingStatus", "CHARGEID"), column, 8));
        UpdateQuery update = new UpdateQueryImpl("WorklogBillingStatus");
        update.setCriteria(c2);
        update.setUpdateColumn("BILLINGSTATUS", NOT_BILLED);
        update.setUpdateColumn("BILLEDTHROUGH", null);
        update.setUpdateColumn("BILLID", null);
        update.setUpdateColumn("UPDATEDBY", ServiceDeskUtil.getInstance().getUserId());
        ResourcesUtil.getInstance().update(update);
    }

    public void moveWorkLogToNoContract(Long chargeId) throws Exception {
        Criteria crit = new Criteria(new Column("WorklogToContract", "CHARGEID"), chargeId, 0);
        DataAccessUtil.getInstance().delete(crit);
    }


    /**
     * Runs the association in its own user transaction. Any failure rolls back and rethrows, so
     * the work order link, the history rows and the worklog changes are stored together or not at
     * all.
     */
    public void associateContract(Long woId, AssociateContractForm f, DataObject chargesDO, boolean skipValidation) throws Exception {
        try {

            ResourcesUtil.getInstance().getUserTransaction().begin();
            associateContractWithoutTxn(woId, f, chargesDO, skipValidation);
            ResourcesUtil.getInstance().getUserTransaction().commit();

        } catch (Exception e) {
            ResourcesUtil.getInstance().getUserTransaction().rollback();
            throw e;
        }
    }

    public void associateContractWithoutTxn(Long woId, AssociateContractForm f, DataObject chargesDO, boolean skipValidation) throws Exception {
        // When validation is on and the contract cannot be associated, this returns without error
        // and only logs it, so the caller cannot tell that nothing changed.
        if (!skipValidation && !this.canAssociateBillingContract(woId)) {
            logger.log(Level.INFO, "Billing Contract cannot be associated to Request ID: {0}", woId);
            return;
        }
        try {
            // The previous contract must be read before WorkorderToContract is overwritten below,
            // because the unit moves and worklog conversion depend on it.
            Long previousContractId = getContractId(woId);
            Long contractId = Long.valueOf(f.getContractId());

            // Keeps one WorkorderToContract row per request: the existing row is updated,
            // otherwise a new one is added.
            DataObject operContDO = getWorkOrderToContractDO(new Long(woId));
            if (!operContDO.isEmpty()) {
                Row operContRow = operContDO.getRow("WorkorderToContract");
                operContRow.set("CONTRACTID", contractId);
                operContDO.updateRow(operContRow);
                ResourcesUtil.getInstance().update(operContDO);
            } else {
                Row operContRow = new Row("WorkorderToContract");
                operContRow.set("WORKORDERID", woId);
                operContRow.set("CONTRACTID", contractId);

                operContDO = ResourcesUtil.getInstance().constructDataObject();
                DataAccess.fillGeneratedValues(operContDO);
                operContDO.addRow(operContRow);
                ResourcesUtil.getInstance().add(operContDO);
            }

            String desc = "WorkOrder Contract changed to " + getContractNameFromContractId(contractId);

            DataObject woHistoryDO = ResourcesUtil.getInstance().constructDataObject();
            Row woHistoryRow = new Row("WorkOrderHistory");
            woHistoryRow.set("WORKORDERID", woId);
            woHistoryRow.set("OPERATIONOWNERID", ServiceDeskUtil.getInstance().getUserId());
            woHistoryRow.set("OPERATIONTIME", System.currentTimeMillis());
            woHistoryRow.set("OPERATION", "Contract Associated");
            woHistoryDO.addRow(woHistoryRow);

            // Generated values must be filled before HISTORYID is read, because every diff row
            // below points to that ID.
            DataAccess.fillGeneratedValues(woHistoryDO);
            Object histId = woHistoryDO.getRow("WorkOrderHistory").get("HISTORYID");
            createWOHistoryDiffRow(woHistoryDO, histId, "Contract Associated", desc);

            // Each option is recorded as its own diff row, only when it is set.
            if (f.getConvertWorklogs() != null) {
                createWOHistoryDiffRow(woHistoryDO, histId, "Convert All existing worklogs", "true");
            }

            if (f.getNonBillable() != null) {
                createWOHistoryDiffRow(woHistoryDO, histId, "Mark Worklogs as Non-Billable", "true");
            }

            if (f.getMarkRequestAsNonBillable() != null) {
                createWOHistoryDiffRow(woHistoryDO, histId, "Mark Request as Non-Billable", "true");
            }
            ResourcesUtil.getInstance().add(woHistoryDO);

            // A previous contract ID of 0 means the request had no contract. In that case all
            // existing worklogs are always converted, and this also changes the caller's form.
            if (previousContractId == 0) {
                f.setConvertWorklogs("on");
            }

            changeContractForWorklogs(previousContractId, f, woId, chargesDO);
            logger.log(Level.INFO, "Contract successfully associated for Work Order ID:{0}", woId);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while trying to associate contract to Work Order ID:" + woId, e);
            ResourcesUtil.getInstance().getUserTransaction().rollback();
            throw e;
        }
    }
    
    /**
     * Applies a contract change made through the V3 API. The form options come from the global
     * AssociateContract settings instead of user input.
     */
    public void handleContractForV3API(MSPWorkOrder woNewBean, MSPWorkOrder woOldBean) throws Exception {
        
        Long workorderId = woNewBean.getWorkOrderID();
        Long newContractId = woNewBean.getAccountcontractID();
        Long oldContractId = woOldBean.getAccountcontractID();
        
        SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("WorkOrderToCharge"));
        sq.addJoin(new Join("WorkOrderToCharge","TaskToCharge",new String[]{"CHARGEID"},new String[]{"CHARGEID"},1));        
        Criteria crit = new Criteria(Column.getColumn("WorkOrderToCharge","WORKORDERID"),workorderId,0);        
        
        // With task worklog billing off, only worklogs outside tasks, or task worklogs already
        // under a contract, are picked up. Other task worklogs keep their state.
        if(!ServiceDeskUtil.getInstance().getGlobalConfigParamValueAsBooleanLiteral("WorkLog", "enableTaskWorklogBilling")){
            sq.addJoin(new Join("WorkOrderToCharge","WorklogToContract",new String[]{"CHARGEID"},new String[]{"CHARGEID"},1));
            sq.addJoin(new Join("WorkOrderToCharge","TaskToCharge",new String[]{"CHARGEID"},new String[]{"CHARGEID"},1));
            
            Criteria taskWorklogUnderContract = new Criteria(Column.getColumn("TaskToCharge","TASKID"),null,1);
            taskWorklogUnderContract = taskWorklogUnderContract.and(new Criteria(Column.getColumn("WorklogToContract","CHARGEID"),null,1));//Task worklogs that are already under a contract.
            Criteria taskWorklog = taskWorklogUnderContract.or(new Criteria(Column.getColumn("TaskToCharge","TASKID"),null,0));//Worklogs not added to tasks.
            
            crit = crit.and(taskWorklog);
        }
        
        sq.setCriteria(crit);
        
        sq.addSelectColumn(Column.getColumn("WorkOrderToCharge", "*"));
        sq.addSelectColumn(Column.getColumn("TaskToCharge", "*"));
        
        DataObject chargesDO = DataAccessUtil.getInstance().get(sq);
        
        // With no matching worklogs nothing is done, including the request-level unit moves that
        // changeContractForWorklogs would make.
        if(!chargesDO.isEmpty()){
            AssociateContractForm f = new AssociateContractForm();
            f.setContractId(String.valueOf(newContractId));

            String prevPlanType = null;
            // A null old contract becomes 0, the "no contract" value that
            // changeContractForWorklogs checks for.
            if (oldContractId == null) {
                oldContractId = 0L;
            } else {
                prevPlanType = MSPBillingUtil.getInstance().getServicePlanForContract(oldContractId).getPlanType();
            }
            String currPlanType = MSPBillingUtil.getInstance().getServicePlanForContract(newContractId).getPlanType();

            if (GlobalConfigUtil.getInstance().getGlobalConfigValue("ConvertAllWorklogs", "AssociateContract").equals("on")) {
                f.setConvertWorklogs("on");
            }

            if (GlobalConfigUtil.getInstance().getGlobalConfigValue("MarkExistingWorklogsNonBillable", "AssociateContract").equals("on")) {
                f.setNonBillable("on");
            }

            if (GlobalConfigUtil.getInstance().getGlobalConfigValue("MarkRequestNonBillable", "AssociateContract").equals("on")) {
                f.setMarkRequestAsNonBillable("on");
            }

            Boolean worklogLevelContConversion = Boolean.parseBoolean(GlobalConfigUtil.getInstance().getGlobalConfigValue("WorklogConversion", "Worklog"));

            // A move from one hourly contract to another forces conversion unless conversion is
            // set per worklog.
            if ("Charge Per Hour".equals(currPlanType) && "Charge Per Hour".equals(prevPlanType) && !worklogLevelContConversion) {
                f.setConvertWorklogs("on");
            }


            // A fixed charge contract always makes the request billable, so the non-billable
            // option is cleared.
            if ("Fixed Charge".equals(currPlanType)) {
                f.setMarkRequestAsNonBillable(null);
            }

            MSPBillingUtil.getInstance().changeContractForWorklogs(oldContractId, f, workorderId, chargesDO);
               
        }
    }

    public void changeContractForWorklogs(Long previousContractId, AssociateContractForm f, Long woId, DataObject chargesDO) throws Exception {
        changeContractForWorklogs(previousContractId,f,woId,chargesDO,false);
    }

    /**
     * With isMerge true, the incident units of a closed request are not moved between contracts.
     */
    public void changeContractForWorklogs(Long previousContractId, AssociateContractForm f, Long woId, DataObject chargesDO, boolean isMerge) throws Exception {

        Long contractId = Long.valueOf(f.getContractId());
        String selectedContractPlanType = getServicePlanForContract(contractId).getPlanType();
        String previousContractPlanType = null;
        Boolean noPrevCont = false;

        if (previousContractId != 0) {
            previousContractPlanType = getServicePlanForContract(previousContractId).getPlanType();
        }

        // A closed, not yet billed, billable request counts as one incident; move that unit between contracts
        if (!isMerge && MSPWorkOrderUtil.getInstance().isWorkOrderClosed(woId) && MSPBillingUtil.NOT_BILLED.equals(getWorkOrderBillingStatus(woId)) && isBillable(woId)) {
            //release the unit consumed from the old contract
            if (previousContractId != 0 && "Charge Per Incident".equals(previousContractPlanType)) {
                // This evaluates to -1, which gives one incident unit back to the old contract.
                // Its cost details are removed with it.
                addConsumedUnits(previousContractId, Long.valueOf((new Long(0)) - 1), Long.valueOf(0), woId, null);
                deleteWorkOrderToCostDetails(woId);
            }
            //consume units from new contract
            if ("Charge Per Incident".equals(selectedContractPlanType) && f.getMarkRequestAsNonBillable() == null) {
                // Consumes one unit from the new contract unless the request is being marked
                // non-billable.
                addConsumedUnits(contractId, Long.valueOf(1), Long.valueOf(0), woId, null);
                CriteriaBasedBillingUtil.getInstance().addToWorkOrderToCostTable(woId, HdServiceDeskUtil.getInstance().getUserId());
            }
        }

        //Request moved from no contract
        if (previousContractId == 0) {
            // With no previous contract, the new contract stands in as the previous one, so the
            // plan-type checks below compare it with itself. For example, moving from no contract
            // to "Charge Per Hour" counts as hour to hour.
            previousContractId = contractId;
            previousContractPlanType = selectedContractPlanType;
            noPrevCont = true;

        }

        if ((f.getMarkRequestAsNonBillable()) != null && !"Fixed Charge".equals(selectedContractPlanType)) {
            //Mark the request as non billable without changing its worklogs
            markRequestNonBillableWithoutChangingWorklogs(woId);
        }


        if ("Fixed Charge".equals(selectedContractPlanType)) {
            //Mark the request as billable if it is moved to fixed charge
            markRequestBillable(woId);
        }

        // The request-level changes above still apply when the request has no worklogs.
        if (chargesDO.isEmpty()) {
            return;
        }


        JSONArray inputJSONArr = new JSONArray();
        String navInfo = "/requests/" + woId + "/worklogs";
        Iterator itr = chargesDO.getRows("WorkOrderToCharge");

        // Worklogs are left alone only when both plans are "Charge Per Hour" and neither convert
        // nor non-billable is set.
        if ((f.getNonBillable() != null || f.getConvertWorklogs() != null || !"Charge Per Hour".equals(selectedContractPlanType) || !"Charge Per Hour".equalsIgnoreCase(previousContractPlanType))) {
            while (itr.hasNext()) {
                Row chargeRow = (Row) itr.next();
                Long chargeId = (Long) chargeRow.get("CHARGEID");

                if (getContractIdFromChargeId(chargeId) == null) {
                    //This worklog has no previous contract.
                    noPrevCont = true;
                }

                JSONObject worklogJSON = new JSONObject();
                worklogJSON.put("id", chargeId);

                // Frozen worklogs stay in the payload with only their ID, so the bulk update
                // leaves them unchanged.
                if (isWorkLogFreezed(chargeId) || MSPWorklogUtil.getInstance().checkTimeSheetFreezed(chargeId)) {
                    //frozen worklogs are left unchanged
                    inputJSONArr.put(worklogJSON);
                    continue;
                }

                // Charge per hour -> charge per hour without conversion: only mark worklogs as non billable
                if ("on".equals(f.getNonBillable()) && f.getConvertWorklogs() == null && "Charge Per Hour".equals(selectedContractPlanType) && "Charge Per Hour".equals(previousContractPlanType)) {
                    worklogJSON.put("is_billable", false);
                    inputJSONArr.put(worklogJSON);
                    continue;
                }

                // Every other unfrozen worklog is moved to the new contract.
                JSONObject accountContractJSON = new JSONObject();
                accountContractJSON.put("id", contractId);
                worklogJSON.put("accountcontract", accountContractJSON);

                if ("Charge Per Hour".equals(selectedContractPlanType)) {
                    enablingDiffTimeSpent(chargeId, worklogJSON, previousContractPlanType, noPrevCont);
                    if ("on".equals(f.getNonBillable())) {
                        worklogJSON.put("is_billable", false);
                    }
                } else if (!"Charge Per Hour".equals(selectedContractPlanType) && "Charge Per Hour".equals(previousContractPlanType)) {
                    // (charge per hour -> fixed charge/charge per incident) apply the "Include non-operational hours" setting
                    worklogJSON.put("include_nonoperational_hours", com.adventnet.mspdesk.util.MSPDeskUtil.getInstance().getGlobalconfigBooleanValue("WORKLOG", "INCLUDE_NON_OPERATIONAL_HOURS"));

                }
                inputJSONArr.put(worklogJSON);
            }
            HashMap transObj = new HashMap();
            transObj.put("isInternalAPICall", Boolean.TRUE);
            // Sends one internal bulk update covering all worklogs of the request, under the user
            // from the API context.
            SDPAPIUtil.invokeBulkUpdateAPI("request_worklog", navInfo, inputJSONArr, ServiceDeskUtil.getInstance().getUserIdFromAPIContext(), true, false, false, false, transObj, false, false);
        }
    }

    public void createWOHistoryDiffRow(DataObject dob, Object histId, String columnName, String value) throws Exception {
        Row woHistoryDiffRow = new Row("WorkOrderHistoryDiff");
        woHistoryDiffRow.set("HISTORYID", histId);
        woHistoryDiffRow.set("COLUMNNAME", columnName);
        woHistoryDiffRow.set("CURRENT_VALUE", value);
        dob.addRow(woHistoryDiffRow);
    }

    /**
     * Returns null when the contract does not exist.
     */
    public Long getAccountForContract(Long contractId) throws Exception {
        DataObject dob = getContractDO(contractId);

        if (!dob.isEmpty()) {
            return (Long) dob.getRow("AccountContract").get("ACCOUNTID");
        } else {
            return null;
        }
    }

    /**
     * Returns false only when no non-billable entry exists for the charge and the charge is real
     * (not null or -1) or the request itself is billable. For example, charge -1 on a non-billable
     * request gives true.
     */
    public Boolean isNonBillableRequestCharge(Long reqChargeId, Long woId) throws Exception {

        Criteria crit = new Criteria(Column.getColumn("NoBillRequestCharges", "REQUESTCHARGEID"), reqChargeId, 0);
        crit = crit.and(new Criteria(Column.getColumn("NoBillRequestCharges", "ISBILLABLEWORKLOG"), Boolean.valueOf(false), 0));
        DataObject dataObject = DataAccessUtil.getInstance().get("NoBillRequestCharges", crit);
        if ((!dataObject.containsTable("NoBillRequestCharges")) && ((reqChargeId != null && reqChargeId != -1) || isBillable(woId))) {
            return false;
        } else {
            return true;
        }
    }

    /**
     *
     * @param workOrderId
     * @return 0 - WorkOrder has no contract, or has a contract that can still be used
     *
     * 2 - WorkOrder has a contract which is inactive
     *
     * 3 - WorkOrder has a contract but its bill has not been paid
     *
     * 4 - Workorder has a contract whose remaining allowance is 0 and the
     * service plan demands the contract to be blocked.
     * @throws java.lang.Exception
     */
    public int getWOContractStatus(Long workOrderId) throws Exception {
        // The checks run in order and the first match wins. An inactive contract reports 2 even if
        // its bill is also unpaid.
        Long contractId = getContractId(workOrderId);

        String contractStatus = getContractStatus(contractId);

        if (contractStatus == "NOCONTRACT") {
            return 0;
        }
        if (contractStatus == "INACTIVE") {
            return 2;
        }
        if (!hasBillPaid(contractId)) {
            return 3;
        }
        if (isFurtherUsageBlockedForCurrentBillCycle(contractId)) {
            return 4;
        }
        return 0;
    }

    public boolean isFurtherUsageBlockedForCurrentBillCycle(Long contractId) throws Exception {
        ServicePlanDetails servicePlan = getServicePlan(getServicePlanIdFromContId(contractId));
        // Usage is blocked only when the plan asks for blocking and the remaining allowance is 0
        // or below. A missing plan never blocks.
        if (servicePlan != null && servicePlan.getBlockRequest() && getRemainingAllowance(contractId) <= 0) {
            return true;
        } else {
            return false;
        }
    }

    public DataObject getActiveContractDO(Long accountId) throws Exception {
        Criteria crit = new Criteria(Column.getColumn("AccountContract", "ACCOUNTID"), accountId, 0);
        crit = crit.and(new Criteria(Column.getColumn("AccountContract", "ISACTIVECONTRACT"), Boolean.valueOf(true), 0));
        return DataAccessUtil.getInstance().get("AccountContract", crit);
    }

    public String getBillFileInfo(Long billId) throws Exception {
        // Users without the SDAdmin role get null, the same result as a missing bill.
        if (!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
            return null;
        }

        SelectQuery sql = new SelectQueryImpl(Table.getTable("BillHistory"));
        sql.addSelectColumn(new Column("BillHistory", "*"));
        sql.setCriteria(new Criteria(new Column("BillHistory", "BILLID"), billId, 0));
        DataObject dob = DataAccessUtil.getInstance().get(sql);
        if (dob.isEmpty()) {
            return null;
        }
        Row row = dob.getRow("BillHistory");
        return (String) row.get("BILLFILE");
    }

    /**
     * The alias is set only when one is given, otherwise the default column name is kept.
     */
    private Column getSummationColumn(String tableName, String columnName, String summationAlias) {
        Column summation = new Column(tableName, columnName).summation();
        if (summationAlias != null) {
            summation.setColumnAlias(summationAlias);
        }
        return summation;
    }
}
