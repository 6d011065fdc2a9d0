package com.adventnet.mspdesk.util;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.mspdesk.setup.util.JobSheetUtil;
import com.adventnet.mspdesk.workorder.form.MarkRequestForBillingForm;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.setup.form.AssociateContractForm;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.MSPBillingUtilStub;
import com.adventnet.servicedesk.utils.MSPWorkOrderUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.bean.MSPWorkOrder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MSPBillingUtil implements MSPBillingUtilStub{//NO I18N

private static Logger logger = Logger.getLogger("com.adventnet.mspdesk.billing.MSPBillingUtil");   //NO I18N
public static final Long BILLED;
public static final Long NOT_BILLED;

public void handleRequestContractForAccountChange(Long workOrderId, Long prevAccountId, Long newAccountId, Long oldServiceId) throws Exception
{
    // Consumed units are removed first, while the request is still linked to its old contract.
    removeConsumedUnitsForRequest(workOrderId, MSPBillingUtilStub.ActionOnWorkOrder.DELETE);
    
    if(JobSheetUtil.getInstance().isJobSheetConfirmedForRequest(workOrderId)){
    	Criteria crit = new Criteria(new Column("WOJobSheetConfirmation", "WORKORDERID"),workOrderId,QueryConstants.EQUAL);
          DataAccessUtil.getInstance().delete(crit);
    }
    
    DataObject chargesDO = getRequestChargesDO(workOrderId, true);
    removeWorklogsMeta(workOrderId , chargesDO, oldServiceId, prevAccountId);
    
    deleteWorkOrderToContract(workOrderId);
    deleteWorkLogToContract(workOrderId);
    updateWorkLogBillingStatusForAccountChange(workOrderId);
    
    // Charges are read again after each change so later steps see the rows as they now stand.
    chargesDO = getRequestChargesDO(workOrderId, true);
    addOrUpdateWorklogsMeta(chargesDO, workOrderId);

    chargesDO = getRequestChargesDO(workOrderId);
    
    if(isWorkOrderApplicableForBilling(workOrderId, newAccountId)){    
        Long contractId = null;
        // An SCP license picks the contract applicable to this request; otherwise the account's
        // default contract is used.
        if(ServiceDeskUtil.isSCPLicense())
                contractId = getApplicableContractForWorkOrder(newAccountId, workOrderId);
        else
            contractId = getDefaultContId(newAccountId);
        // A contract is linked only if one was found and it is active; otherwise the request stays
        // without a contract.
        if(contractId!=null && isActiveContract(contractId)){
            // This inserts a new WorkorderToContract row, which is why the old link is deleted
            // earlier.
            associateContractToRequest(workOrderId, contractId);
            AssociateContractForm f = new AssociateContractForm();
            f.setContractId(String.valueOf(contractId));
            f.setConvertWorklogs("on");
            changeContractForWorklogs(0L, f, workOrderId, chargesDO);
       }
    }
}

/**
 * Applies job sheet billing to each charge's consumed units. "BILL" subtracts units, any other
 * mode adds them back. Every charge must have DiffRequestCharges, WorklogToContract and
 * WorklogBillingStatus rows; a missing one throws NullPointerException.
 */
public void addOrRemoveConsumedUnitsForJobSheet( DataObject chargesDO, Long workOrderId, String mode) throws Exception{

	Boolean isWOClosed = MSPWorkOrderUtil.getInstance().isWorkOrderClosed(workOrderId);
	if(!chargesDO.isEmpty())
	{
		Iterator itr = chargesDO.getRows("ChargesTable");
		while(itr.hasNext()){
			Row chargesRow = (Row) itr.next();

			Row diffRow = chargesDO.getRow("DiffRequestCharges",chargesRow);
			Row wlToContractRow = chargesDO.getRow("WorklogToContract",chargesRow);

			Long chargeId = (Long)chargesRow.get("CHARGEID");
			Long units = (Long)chargesRow.get("TIMESPENT");
			Row worklogBillingStatusRow = chargesDO.getRow("WorklogBillingStatus",new Criteria(Column.getColumn("WorklogBillingStatus", "CHARGEID"),chargeId,QueryConstants.EQUAL));		
			Row taskTochargeRow = chargesDO.getRow("TaskToCharge", new Criteria(Column.getColumn("TaskToCharge", "CHARGEID"), chargeId, QueryConstants.EQUAL));
			// Units are booked against the request unless the charge belongs to a task.
			Long entityId = workOrderId;
			String  module = "request";
			if(taskTochargeRow!= null){
				entityId = (Long)taskTochargeRow.get("TASKID");
				module="task";
			}
			
			// Operational hours count only when OPERATIONALENABLE is set; otherwise 0 is used.
			Long operUnits = 0L;
			if((Boolean)diffRow.get("OPERATIONALENABLE")){
				operUnits = (Long) diffRow.get("OPERATIONALHOURS");
			}

			Long contractId = (Long)wlToContractRow.get("CONTRACTID");
			Long BillingStatus = (Long) worklogBillingStatusRow.get("BILLINGSTATUS");
			Long billedThrough = (Long) worklogBillingStatusRow.get("BILLEDTHROUGH");

			// Units change only for a closed request, or for a contract that bills unclosed
			// requests.
			if(isWOClosed || billUnclosed(contractId)){
				if("BILL".equals(mode)){ //Billed via job sheet
					// Only charges still NOT_BILLED are deducted, so billing twice does not deduct
					// twice.
					if(NOT_BILLED.equals(BillingStatus)){
						addConsumedUnits(contractId, -units, -operUnits, entityId, chargeId,module);//NO I18N
					}
				}else{ //Rejected via job sheet
					// On reject, units are given back only for worklogs billed through the job
					// sheet, not ones billed another way.
					if(BILLED.equals(BillingStatus) && billedThrough.equals(getworklogBillingMode("Job Sheet"))){//NO I18N
						addConsumedUnits(contractId, units, operUnits, entityId, chargeId,module);//NO I18N
					}
				}
			}
		}
	}
}

public void billRequest(MarkRequestForBillingForm form,Long userId) throws Exception{
    
	// Steps run only for plans other than "Fixed Charge"; the job sheet confirmation below is
	// cleared for every plan type.
	Long workorderId = new Long(form.getWorkOrderID());
    String planType = getServicePlanDetails(workorderId).getPlanType();
    
	//Consider only non-fixed charge plans
    if(!"Fixed Charge".equals(planType)){
    	
    	logger.log( Level.FINE, "Plan Type isn't Fixed Charge");
    	
    	getRequestChargesDO(workorderId);
    	markRequestBillable(workorderId, planType);
    	
    	DataObject dobj = null;
    	
        String description = form.getDesc();
        // Job sheet actions are tagged in the history description so they can be told apart from
        // manual ones.
        if(form.getIsFromJobSheet())
        	description = description + " [FROM JOBSHEET] ";
        
        // For "Charge Per Incident" plans, billing adds the request's consumed units here;
        // unbillRequest removes them again.
        if("Charge Per Incident".equals(planType)){
        	addConsumedUnitsForRequest(workorderId);
        }
        
        dobj = ResourcesUtil.getInstance().constructDataObject();
        addHistory(workorderId, userId,dobj, description, form.getOperation());
        ResourcesUtil.getInstance().add(dobj);
    }
    
	if(form.getIsFromJobSheet()){
       Criteria crit = new Criteria(new Column("WOJobSheetConfirmation", "WORKORDERID"),workorderId,QueryConstants.EQUAL);
       DataAccessUtil.getInstance().delete(crit);
    }
}

public void unbillRequest(MarkRequestForBillingForm form,Long userId) throws Exception{
	Long workorderId = new Long(form.getWorkOrderID());
	String planType = getServicePlanDetails(workorderId).getPlanType();
	//Consider only non-fixed charge plans
    if(!"Fixed Charge".equals(planType)){
    	
    	logger.log( Level.FINE, "Plan Type isn't Fixed Charge");
    	
    	DataObject dobj = null;
    	
		if("Charge Per Incident".equals(planType)){
			removeConsumedUnitsForRequest(workorderId, ActionOnWorkOrder.CONVERT);
		}
    	
		markRequestNonBillable(workorderId, planType,"on".equalsIgnoreCase(form.getAllWorklogs()));
		
		String description = form.getDesc();
		if(form.getIsFromJobSheet())
			description = description + " [FROM JOBSHEET] ";
		
		dobj = ResourcesUtil.getInstance().constructDataObject();
		addHistory(workorderId, userId,dobj, description, form.getOperation());
		ResourcesUtil.getInstance().add(dobj);
    }
	
	// Unbilling from a job sheet re-inserts the WOJobSheetConfirmation row that billRequest
	// deletes, so the two calls undo each other.
	if(form.getIsFromJobSheet()){
		DataObject dobj = ResourcesUtil.getInstance().constructDataObject();
        Row jobsheetToWOrow = new Row("WOJobSheetConfirmation");
        jobsheetToWOrow.set("WORKORDERID", workorderId);
        dobj.addRow(jobsheetToWOrow);
        ResourcesUtil.getInstance().add(dobj);
    }
}

public void addHistory(Long workorderId, Long userId, DataObject dataObject, String desc,String operation) throws Exception{
    Row historyRow = new Row("WorkOrderHistory");
    historyRow.set("WORKORDERID", workorderId);
    historyRow.set("OPERATIONOWNERID", userId);
    historyRow.set("DESCRIPTION", desc);
    historyRow.set("OPERATIONTIME", Long.valueOf(System.currentTimeMillis()));
    historyRow.set("OPERATION",operation);
    dataObject.addRow(historyRow);
}
/**
 * The module must be "request" or "task". Any other value leaves historyRow null and throws. Task
 * history rows carry no description.
 */
private void addEntityHistoryForBilling(Long entityId, Long userId, DataObject dataObject, String desc,String operation, String module) throws Exception{

	Row historyRow = null;
	if(module.equals("request")){
		historyRow = new Row("WorkOrderHistory");
		historyRow.set("DESCRIPTION", desc);
		historyRow.set("WORKORDERID", entityId);
	}else if(module.equals("task")){
		historyRow = new Row("TaskDetailsHistory");
		historyRow.set("TASKID", entityId);
	}
	historyRow.set("OPERATIONOWNERID", userId);
	historyRow.set("OPERATIONTIME", Long.valueOf(System.currentTimeMillis()));
	historyRow.set("OPERATION",operation);
	dataObject.addRow(historyRow);
}

/**
 * As above, the module must be "request" or "task". Otherwise the table name stays null.
 */
private void addEntityHistoryDiffForBilling(DataObject dob, Object histId, String columnName, String value, String module)throws Exception{
	String tableName = null;
	if(module.equals("request")){
		tableName = "WorkOrderHistoryDiff";
	}else if(module.equals("task")){
		tableName = "TaskDetailsHistoryDiff";
	}
	Row entityHistoryDiffRow = new Row(tableName);
	entityHistoryDiffRow.set("HISTORYID", histId);
	entityHistoryDiffRow.set("COLUMNNAME", columnName);
	entityHistoryDiffRow.set("CURRENT_VALUE", value);
	dob.addRow(entityHistoryDiffRow);
}

public void changeWorkOrderStatus(Long workOrderId, Long status) throws Exception{
    SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("WorkorderToContract"));//NO I18N
    Criteria crit = new Criteria(Column.getColumn("WorkorderToContract","WORKORDERID"),workOrderId,QueryConstants.EQUAL);//NO I18N
    sq.setCriteria(crit);
    sq.addSelectColumn(Column.getColumn("WorkorderToContract","*"));//NO I18N
    DataObject dob = DataAccessUtil.getInstance().get(sq);
    if(!dob.isEmpty()) {
        Row row = dob.getRow("WorkorderToContract");//NO I18N
        // Once a bill id is set, the request's billing status is no longer changed.
        if (row.get("BILLID")== null)//NO I18N
        {
        	row.set("BILLINGSTATUS",status);//NO I18N
        	dob.updateRow(row);
        	ResourcesUtil.getInstance().update(dob);
        }
   }
}

/**
 * For incident-based plans, the request-level status and units change only when it is NOT_BILLED
 * and billable. Worklog statuses are updated for every plan.
 */
public void markRequestAsBilled(Long workorderId) throws Exception {
	Long contractId = getContractId(workorderId);
	boolean isIncident = false;						// No I18N
	if(isIncidentBasedServicePlan(getInstance().getPlanType(contractId))){
		if(NOT_BILLED.equals(getWorkOrderBillingStatus(workorderId)) && isBillable(workorderId)) {
			removeConsumedUnitsForRequest(workorderId, null);
			changeWorkOrderStatus(workorderId,BILLED);
		}
		isIncident = true;
	}
	// isIncident stops per-worklog unit changes, because incident plans count units per request.
	changeWorklogsBillingStatus(workorderId,BILLED,"BILL",isIncident);				// No I18N
	logger.log(Level.INFO, "Request ID {0} marked as billed",workorderId);			// No I18N
}

public void markRequestAsUnBilled(Long workorderId) throws Exception {
	Long contractId = getContractId(workorderId);
    boolean isIncident = false;						// No I18N
	if(isIncidentBasedServicePlan(getInstance().getPlanType(contractId))){
		if(BILLED.equals(getWorkOrderBillingStatus(workorderId))) {
			changeWorkOrderStatus(workorderId,NOT_BILLED);
			addConsumedUnitsForRequest(workorderId);
		}
		isIncident = true;					// No I18N
	}
	changeWorklogsBillingStatus(workorderId,NOT_BILLED,"UNBILL",isIncident);		// No I18N
	logger.log(Level.INFO,"Request ID {0} marked as unbilled",workorderId);			// No I18N
}

private void changeWorklogsBillingStatus(Long woId,Long status,String mode ,Boolean isIncident) throws Exception{
    SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("WorkOrderToCharge"));//NO I18N
    sq.addJoin(new Join("WorkOrderToCharge","WorklogBillingStatus",new String[]{"CHARGEID"},new String []{"CHARGEID"},Join.INNER_JOIN));//NO&I18N
    // Only unbilled worklogs (no BILLID) that are marked billable are picked up. The
    // ISBILLABLEWORKLOG condition also drops charges with no NoBillRequestCharges row.
    sq.addJoin(new Join("WorkOrderToCharge","TaskToCharge",new String[]{"CHARGEID"},new String []{"CHARGEID"},Join.LEFT_JOIN));//NO&I18N//for removing consumed unit for task
    sq.addJoin(new Join("WorklogBillingStatus","WorkLogCharges",new String[]{"CHARGEID"},new String []{"REQUESTCHARGEID"},Join.LEFT_JOIN));//NO&I18N
    sq.addJoin(new Join("WorkLogCharges","ChargesTable",new String[]{"REQUESTCHARGEID"},new String []{"CHARGEID"},Join.LEFT_JOIN));//NO&I18N
    sq.addJoin(new Join("WorkLogCharges","WorklogToContract",new String[]{"REQUESTCHARGEID"},new String []{"CHARGEID"},Join.LEFT_JOIN));//NO&I18N
    sq.addJoin(new Join("WorklogBillingStatus","NoBillRequestCharges",new String[]{"CHARGEID"},new String []{"REQUESTCHARGEID"},Join.LEFT_JOIN));//NO&I18N
    Criteria crit = new Criteria(Column.getColumn("WorkOrderToCharge","WORKORDERID"),woId,QueryConstants.EQUAL);//NO I18N
    crit = crit.and(new Criteria(Column.getColumn("WorklogBillingStatus","BILLID"),null,QueryConstants.EQUAL));//NO I18N
    crit = crit.and(new Criteria(Column.getColumn("NoBillRequestCharges","ISBILLABLEWORKLOG"),true,QueryConstants.EQUAL));//NO&i18n
    sq.setCriteria(crit);
    sq.addSelectColumn(Column.getColumn("WorkOrderToCharge","CHARGEID"));//NO I18N
    DerivedColumn column = new DerivedColumn("CHARGEID",sq);//NO I18N
    Long billed_through = getworklogBillingMode("Job Sheet");//NO I18N
    
    UpdateQueryImpl query = new UpdateQueryImpl("WorklogBillingStatus");//NO I18N
    Criteria updateCrit = new Criteria(Column.getColumn("WorklogBillingStatus","CHARGEID"),column,QueryConstants.IN);   //NO I18N
    // Unbilling resets only worklogs billed through the job sheet. Worklogs billed any other way
    // keep their status.
    if(!status.equals(BILLED)){// Mark worklog as unbilled
    	 updateCrit = updateCrit.and(new Criteria(Column.getColumn("WorklogBillingStatus","BILLEDTHROUGH"),billed_through,QueryConstants.EQUAL));//NO I18N
    	 query.setUpdateColumn("BILLEDTHROUGH", null);//NO I18N
    	 query.setUpdateColumn("BILLPAID", false);//NO I18N
    }else{// Mark worklog as billed
    	 query.setUpdateColumn("BILLEDTHROUGH", billed_through);//NO I18N
    	 query.setUpdateColumn("BILLPAID", true);//NO I18N
    }
    query.setCriteria(updateCrit);
    query.setUpdateColumn("UPDATEDBY", ServiceDeskUtil.getInstance().getUserId());//NO I18N
    query.setUpdateColumn("BILLINGSTATUS", status);//NO I18N
    
    if(!isIncident)
    {
    	// Cloned so the extra joins and columns do not change sq, which the IN subquery needs to
    	// stay a single-column select.
    	SelectQueryImpl sql = (SelectQueryImpl)sq.clone();
    	sql.addJoin(new Join("WorkOrderToCharge","DiffRequestCharges",new String[]{"CHARGEID"},new String []{"REQUESTCHARGEID"},Join.LEFT_JOIN));//NO&I18N
    	sql.addSelectColumn(Column.getColumn("ChargesTable", "*"));
    	sql.addSelectColumn(Column.getColumn("WorklogBillingStatus", "*"));
    	sql.addSelectColumn(Column.getColumn("WorklogToContract", "*"));
    	sql.addSelectColumn(Column.getColumn("DiffRequestCharges", "*"));
    	sql.addSelectColumn(new Column("TaskToCharge", "*"));
    	DataObject chargesDO = DataAccessUtil.getInstance().get(sql);
    	// Must run before the update below. It reads each worklog's current BILLINGSTATUS, and
    	// after the update every row would already hold the new status and be skipped.
    	getInstance().addOrRemoveConsumedUnitsForJobSheet(chargesDO,woId,mode);
    }
    
    ResourcesUtil.getInstance().update(query);
    logger.log(Level.INFO,"Work log billing status of Request ID {0} changed to status {1}",new java.lang.Object[]{woId, status});   
}

public Long getWorkLogBillingStatus(Long chargeId) throws Exception {
    Criteria crit = new Criteria(Column.getColumn("WorklogBillingStatus","CHARGEID"),chargeId,QueryConstants.EQUAL);//NO I18N
    return (Long)DBUtilities.getInstance().getResultObject("WorklogBillingStatus",crit,"BILLINGSTATUS" );//NO I18N
}

public Long getWorkOrderBillingStatus(Long woId) throws Exception {
	Criteria crit = new Criteria(Column.getColumn("WorkorderToContract","WORKORDERID"),woId,QueryConstants.EQUAL);//NO I18N
   	return (Long)DBUtilities.getInstance().getResultObject("WorkorderToContract",crit,"BILLINGSTATUS");//NO I18N
}

public Long getArcWorkOrderBillingStatus(Long woId) throws Exception {
	Criteria crit = new Criteria(Column.getColumn("Arc_WorkorderToContract","WORKORDERID"),woId,QueryConstants.EQUAL);//NO I18N
   	return (Long)DBUtilities.getInstance().getResultObject("Arc_WorkorderToContract",crit,"BILLINGSTATUS");//NO I18N
}

public HashMap<Long,String> getAllContractsForAccount(Long accountId) throws Exception {
    HashMap<Long,String> hash = new HashMap<Long,String>();

    // A null account gives an empty map, not an exception.
    if(accountId == null) {
        return hash;
    }

    SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("AccountContract"));//NO I18N
    // Under an SCP license, account 0 is not filtered, so every contract is returned.
    if(!ServiceDeskUtil.getInstance().isSCPLicense() || !accountId.equals(0L)) {
        Criteria crit = new Criteria(Column.getColumn("AccountContract","ACCOUNTID"),accountId,QueryConstants.EQUAL);//NO I18N
        sq.setCriteria(crit);
    }
    sq.addSelectColumn(Column.getColumn("AccountContract","*"));//NO I18N
    DataObject contractsDO = DataAccessUtil.getInstance().get(sq);

    Iterator itr = contractsDO.getRows("AccountContract");//NO I18N
    while(itr.hasNext()) {
        Row row = new Row("AccountContract");//NO I18N
        row = (Row) itr.next();
        hash.put((Long)row.get("CONTRACTID"),(String)row.get("CONTRACTNAME"));//NO I18N
    }
    return hash;
}

public HashMap<Long,String> getActiveContractsForAccount(Long accountId) throws Exception {
    HashMap<Long,String> hash = new HashMap<Long,String>();

    if(accountId == null) {
        return hash;
    }

   DataObject contractsDO = getActiveContractDO(accountId);

    Iterator itr = contractsDO.getRows("AccountContract");//NO I18N
    while(itr.hasNext()) {
        Row row = new Row("AccountContract");//NO I18N
        row = (Row) itr.next();
        hash.put((Long)row.get("CONTRACTID"),(String)row.get("CONTRACTNAME"));//NO I18N
    }
    return hash;
}

public Long getActiveContractId(Long accountId,String contractName) throws Exception {
    if(accountId == null || contractName == null) {
        return null;
    }
    DataObject contractsDO = getActiveContractDO(accountId);
    Criteria crit = new Criteria(Column.getColumn("AccountContract","CONTRACTNAME"),contractName,QueryConstants.EQUAL,true);//NO I18N
    return (Long) contractsDO.getValue("AccountContract" , "CONTRACTID",crit); //NO I18N	
}

/**
 * A null request gives null. A request without a contract passes contract id 0 on.
 */
public Long getServicePlanIdFromWOId(Long workOrderId) throws Exception {
    if(workOrderId != null) {
        Long contractId = getContractId(workOrderId);
        return getServicePlanIdFromContId(contractId);
    }
    return null;
}

/**
 * Seconds are truncated, hours are not capped at 24, and minutes are not zero-padded. For example,
 * 5,400,000 ms gives 5400 s, shown as "1:30". 3,900,000 ms gives "1:5", and 90,000,000 ms gives
 * "25:0". A null input throws.
 */
public String getMillisInHHMM(Long timeInMillis)
{
    //Return String after converting Long parameter to HH:MM String for N number of hours
    //Observe that the source is long. Hence returning the String instead of Long.
    Long time1 = new Long(timeInMillis.longValue()) / 1000L;
    return time1 / 3600L + ":" + time1 / 60L % 60L;//no i18n
}


public String getAllowanceValue(Long contractId, Long allowance) throws Exception{

    Locale locale = ResourcesUtil.getInstance().getLocale(ServiceDeskUtil.getInstance().getUserId());
    SDResourceBundle bnd = new SDResourceBundle(locale);
    return getAllowanceValue(contractId, allowance, bnd);
}
/*
 * This method is used in the UI to generate the string value of the allowance
 */
public String getAllowanceValue(Long contractId, Long allowance, SDResourceBundle bnd) throws Exception
{
    String planType = getServicePlan(getServicePlanIdFromContId(contractId)).getPlanType();

    String allowanceString=null;
    // For per-hour plans the allowance is in milliseconds. For per-incident plans it is a request
    // count. Any other plan shows the "unlimited" text.
    if("Charge Per Hour".equals(planType)){
        allowanceString = getMillisInHHMM(allowance);
        allowanceString = allowanceString + " "+bnd.getString("sdp.msp.billing.plan.hours");
    }else if("Charge Per Incident".equals(planType)){
        allowanceString = allowance.toString() + " "+ bnd.getString("sdp.msp.billing.plan.requests");
    }else{
        allowanceString = bnd.getString("sdp.msp.billing.unlimited");
    }
    return allowanceString;
}

/**
 * Returns 0, not null, when the request has no contract.
 */
public Long getContractId(Long workOrderId) throws Exception {
    DataObject obj = getWorkOrderToContractDO(workOrderId);
    Row row = null;
    Long contId = 0l;
    if(!obj.isEmpty()){
        row = obj.getRow("WorkorderToContract");//NO I18N
        contId = (Long) row.get("CONTRACTID");//NO I18N
    }
    return contId;
}

public Long getArcRequestContractId(Long workOrderId) throws Exception {
	    SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("Arc_WorkorderToContract"));//NO I18N
        Criteria crit = new Criteria(Column.getColumn("Arc_WorkorderToContract","WORKORDERID"),workOrderId,QueryConstants.EQUAL);//NO I18N
        sq.setCriteria(crit);
        
        sq.addSelectColumn(Column.getColumn("Arc_WorkorderToContract","*"));//NO I18N
        DataObject obj = DataAccessUtil.getInstance().get(sq);
	
    // As in getContractId, 0 means no archived contract link.
    Long contId = 0l;
    if(!obj.isEmpty()){
        Row row = obj.getRow("Arc_WorkorderToContract");//NO I18N
        contId = (Long) row.get("CONTRACTID");//NO I18N
    }
    return contId;
}

public void addDefaultContractIdToWOBean(MSPWorkOrder mspWoBean) throws Exception{
    //Add Default Contract ID to the Request instance bean.
    //Do this only if the default contract is Active
    Long accId = mspWoBean.getAccountID();
    Long contId = getDefaultContId(accId);
    // The default contract is copied onto the bean only when it is active.
    if(isActiveContract(contId)) {
        mspWoBean.setAccountcontractID(contId);
    }

}

public void associateContractToRequest(Long woId,Long contractId) throws Exception {
    Row row = new Row("WorkorderToContract");//NO I18N
    row.set("WORKORDERID",woId);//NO I18N
    row.set("CONTRACTID",contractId);//NO I18N
    DataObject dob = ResourcesUtil.getInstance().constructDataObject();
    dob.addRow(row);
    ResourcesUtil.getInstance().add(dob);
}

public DataObject getDefaultContDO(Long accId) throws Exception{
    // Filters the cached default-contract data; no query is run here.
    DataObject allDefConDO = getAllDefaultContDOFromCache();
    Criteria crit = new Criteria(Column.getColumn("AccountToDefaultContract","ACCOUNTID"),accId,QueryConstants.EQUAL);//NO I18N
    DataObject result = allDefConDO.getDataObject("AccountToDefaultContract",crit);//NO I18N
    return result;
}



}
