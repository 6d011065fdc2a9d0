package com.adventnet.mspdesk.util;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.MSPBillingUtilStub;
import com.adventnet.servicedesk.utils.MSPWorkOrderUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MSPBillingUtil implements MSPBillingUtilStub
{
    private static Logger  logger = Logger.getLogger("com.adventnet.mspdesk.billing.MSPBillingUtil");
     public static final Long NOT_BILLED;
	
    public void notifyUsage(Long contractId,Long consumedUnits) throws Exception {
	    SelectQuery sql = new SelectQueryImpl(Table.getTable("AccountContract"));
	    sql.addJoin(new Join("AccountContract","AccContNotification",new String[] { "USAGENOTIFICATIONID" }, new String[] { "CONTRACTNOTIFICATIONID" },1));
	    sql.addSelectColumn(Column.getColumn("AccountContract","CONTRACTID"));
	    sql.addSelectColumn(Column.getColumn("AccountContract","CONSUMEDDURINGTOPUP"));
	    sql.addSelectColumn(Column.getColumn("AccountContract","USAGENOTIFYLIMIT"));
	    sql.addSelectColumn(Column.getColumn("AccountContract","USAGENOTIFICATIONID"));
	    sql.addSelectColumn(Column.getColumn("AccContNotification","*"));
	    Criteria crit = new Criteria(Column.getColumn("AccountContract","CONTRACTID"),contractId,0);
	    crit=crit.and(new Criteria(Column.getColumn("AccountContract","ISACTIVECONTRACT"),true,0));   
	    // Only contracts not yet notified match, so after ISNOTIFIED is set this query returns
	    // nothing. No further mail is sent until resetAccountContractValues clears the flag.
	    crit=crit.and(new Criteria(Column.getColumn("AccContNotification","ISNOTIFIED"),(Object)false,0));   
	    crit=crit.and(new Criteria(Column.getColumn("AccountContract","USAGENOTIFYLIMIT"),0,5));   
	    sql.setCriteria(crit);
	    DataObject billingCont=(DataObject)DataAccessUtil.getInstance().get(sql);
		
	    String planType,mailAddress=null;
	    Long consumedDuringTopUp,notifyUnits,totalAllowance;
	    Integer usagePercentage;
		
	    if (!billingCont.isEmpty()) {
	      Row contractRow = billingCont.getRow("AccountContract");
	      Row notifyRow = billingCont.getRow("AccContNotification");
	      usagePercentage = (Integer)contractRow.get("USAGENOTIFYLIMIT");
	      ServicePlanDetails spDet = getServicePlanForContract(contractId);
	      planType=spDet.getPlanType();
	      totalAllowance=getAllowance(contractId);
	      consumedDuringTopUp=(Long)contractRow.get("CONSUMEDDURINGTOPUP");
	      // CONSUMEDDURINGTOPUP of -1 means nothing is recorded from before a top-up, and
	      // resetAccountContractValues writes that value. Any other value is taken off both the
	      // allowance and the consumed units, so the limit applies only to usage since the top-up.
	      // For example, allowance 100, top-up mark 40, consumed 70 and limit 80 give allowance 60
	      // and consumed 30.
	      if(consumedDuringTopUp != -1){
			totalAllowance=totalAllowance-consumedDuringTopUp;
			consumedUnits=consumedUnits-consumedDuringTopUp;
	      }
	      // The multiplication happens before the division in long arithmetic, and the result is
	      // truncated. Continuing the example, 80*60/100 = 48, so 30 consumed units send no mail.
	      // With 75% of 10 units the threshold is 7, not 7.5.
	      notifyUnits =usagePercentage*totalAllowance/100;
	      // Fixed Charge plans never get a usage mail, whatever the consumption.
	      if((consumedUnits >= notifyUnits) && !("Fixed Charge".equals(planType))){
	    	logger.log(Level.INFO,"Usage Notification Limit reached for contract ID:{0} consumedUnits:{1} notifyUnits: {2}",new Object[]{contractId, consumedUnits,notifyUnits});
			mailAddress = getInstance().getUserMailsForContract(contractId,"usage_notify");
			try{
				// The flag is set only after the mail call returns. If sending throws, the
				// exception is logged and swallowed, ISNOTIFIED stays false, and the next usage
				// report tries again.
				AccountContractNotification.getInstance().localMailSend(contractId,mailAddress,"Usage_Limit_Notify");
				notifyRow.set("ISNOTIFIED",true);
				billingCont.updateRow(notifyRow);
				ResourcesUtil.getInstance().update(billingCont);
			}
			catch (Exception e) {
			      logger.log(Level.SEVERE, "Exception while sending Usage Notification Mails:", e);
			}
        }
	    }
  }
   
  public void resetAccountContractValues(Long contractId) throws Exception {
	    SelectQuery sql = new SelectQueryImpl(Table.getTable("AccountContract"));
	    sql.addJoin(new Join("AccountContract","AccContNotification",new String[] { "USAGENOTIFICATIONID" }, new String[] { "CONTRACTNOTIFICATIONID" },1));
	    sql.addSelectColumn(Column.getColumn("AccountContract","CONTRACTID"));
	    sql.addSelectColumn(Column.getColumn("AccountContract","CONSUMEDDURINGTOPUP"));
	    sql.addSelectColumn(Column.getColumn("AccContNotification","CONTRACTNOTIFICATIONID"));
	    sql.addSelectColumn(Column.getColumn("AccContNotification","ISNOTIFIED"));
	    Criteria crit = new Criteria(Column.getColumn("AccountContract","CONTRACTID"),contractId,0);
	    sql.setCriteria(crit);
	    DataObject billingCont=(DataObject)DataAccessUtil.getInstance().get(sql);
	    if (!billingCont.isEmpty()) {
	      	Row contractRow = billingCont.getRow("AccountContract");
	      	Row notifyRow = billingCont.getRow("AccContNotification");
	      	// Clearing the flag and restoring the -1 top-up mark lets notifyUsage measure against
	      	// the full allowance and notify again. Both rows are changed before the single update
	      	// call.
	      	notifyRow.set("ISNOTIFIED",false);
			contractRow.set("CONSUMEDDURINGTOPUP", -1L);
			billingCont.updateRow(notifyRow);
			billingCont.updateRow(contractRow);
			ResourcesUtil.getInstance().update(billingCont);
	    }
	}
    public Double getBillingContractBaseCharge(Long contractId) throws Exception{
		AccountContractDetails accDet=getContractCostDetails(contractId);
		return (Double)accDet.getBaseCharge();
    }
	
    public String getContractNameFromContractId(Long contractId)throws Exception
	{
		DataObject accDO=getContractDO(contractId);
		Row rw=accDO.getRow("AccountContract");
		if(rw!=null)
		{
			return (String)rw.get("CONTRACTNAME");
		}
		// When the contract has no AccountContract row, the id's string form stands in for the
		// name.
		return contractId.toString();
	}
	
    public Boolean isDefaultContract(Long contractId) throws Exception
	{
		
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("AccountToDefaultContract"));
		Criteria cri = new Criteria(Column.getColumn("AccountToDefaultContract","CONTRACTID"),contractId,0);
		sql.setCriteria(cri);
		sql.addSelectColumn(Column.getColumn("AccountToDefaultContract","*"));
		DataObject accDO=DataAccessUtil.getInstance().get(sql);
		// True when any AccountToDefaultContract row references the contract.
		return !accDO.isEmpty();
	}

    public Boolean isValidContract(Long accountId, Long contractId) throws Exception
	{
	 	// This filters the cached contracts instead of querying. A contract is valid only if it
	 	// belongs to the account and is active.
	 	DataObject allContractDO=getAllContractsDOFromCache();
	    Criteria cri1 = new Criteria(Column.getColumn("AccountContract","CONTRACTID"),contractId,0);
	    cri1=cri1.and(new Criteria(Column.getColumn("AccountContract","ACCOUNTID"),accountId,0));
	    cri1=cri1.and(new Criteria(Column.getColumn("AccountContract","ISACTIVECONTRACT"), true,0));
	    DataObject contractDO=allContractDO.getDataObject("AccountContract",cri1);
	    if(contractDO.isEmpty())
	    {
	    	return false;
	    }
		return true;
	}

    public Long getContractIdFromChargeId(Long chargeId) throws Exception
	{
			SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("WorklogToContract"));
			Criteria crit = new Criteria(Column.getColumn("WorklogToContract", "CHARGEID"), chargeId, 0);
			sq.setCriteria(crit);
			sq.addSelectColumn(Column.getColumn("WorklogToContract", "*"));
			DataObject chargeDO = DataAccessUtil.getInstance().get(sq);
			if (!chargeDO.isEmpty()) {
				Row row = chargeDO.getRow("WorklogToContract");
				return (Long) row.get("CONTRACTID");
			}
			// Null means the charge is not linked to any contract.
			return null;
	}

	
	public Boolean isContractActiveInTimePeriod(Long contractId, Long startTime, Long endTime) throws Exception
	{
			// A null contract id returns false without running a query.
			if (contractId != null) {
				SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("AccountContract"));
				Criteria crit1 = new Criteria(new Column("AccountContract", "STARTDATE"), startTime, 4);
				crit1 = crit1.or(new Criteria(new Column("AccountContract", "EXPIRYDATE"), startTime, 4));
				Criteria crit2 = new Criteria(new Column("AccountContract", "STARTDATE"), endTime, 6);
				crit2 = crit2.or(new Criteria(new Column("AccountContract", "EXPIRYDATE"), endTime, 6));
				crit1 = crit1.and(crit2);
				Criteria crit3 = new Criteria(Column.getColumn("AccountContract", "CONTRACTID"), contractId, 0);
				crit1 = crit1.and(crit3);
				sq.addSelectColumn(new Column("AccountContract", "*"));
				sq.setCriteria(crit1);
				DataObject dob = DataAccessUtil.getInstance().get(sq);
				if (!dob.isEmpty() && dob.containsTable("AccountContract")) {
					return true;
				}
			}
			return false;
	}
	
    public DataObject getContractDOContainsContractName(Long accountId,
			String contractName, Long startLong, Long endLong,
			Long contractId)throws Exception {
				// Returns null when the account or name is missing. Otherwise it returns contracts
				// of the account with this exact name inside the date range.
				if (accountId != null && contractName != null) {
					SelectQueryImpl sq = getContractsInBetweenSql(accountId, startLong,
							endLong);
					Criteria crit = sq.getCriteria();
					crit = crit.and(new Criteria(
							Column.getColumn("AccountContract", "CONTRACTNAME"),
							contractName, 0));
			
					// exclude the given contract itself
					if (contractId != null) {
						crit = crit.and(new Criteria(Column.getColumn("AccountContract",
								"CONTRACTID"), contractId, 1));
					}
					sq.setCriteria(crit);
					return DataAccessUtil.getInstance().get(sq);
				}
				return null;
	}
	
    /**
     * The caller gets the query unexecuted so it can add criteria before running it.
     */
    public SelectQueryImpl getContractsInBetweenSql(Long accountId,
			Long startDate, Long endDate)throws Exception {
				SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("AccountContract"));
				Criteria crit1 = new Criteria(new Column("AccountContract", "STARTDATE"),
						startDate, 4);
				crit1 = crit1.or(new Criteria(new Column("AccountContract", "CLOSEDDATE"),
						startDate, 4));
				Criteria crit2 = new Criteria(new Column("AccountContract", "STARTDATE"),
						endDate, 6);
				crit2 = crit2.or(new Criteria(new Column("AccountContract", "CLOSEDDATE"),
						endDate, 6));
				crit1 = crit1.and(crit2);
				Criteria crit3 = new Criteria(Column.getColumn("AccountContract",
						"ACCOUNTID"), accountId, 0);
				crit1 = crit1.and(crit3);
				sq.addSelectColumn(new Column("AccountContract", "*"));
				sq.setCriteria(crit1);
				return sq;
	}

	
	public void addConsumedUnitsForRequest(Long requestID)throws Exception
	{
		// A null action is never RESTORE, so this overload only counts closed requests.
		addConsumedUnitsForRequest(requestID,null);
	}
	public void addConsumedUnitsForRequest(Long requestID,ActionOnWorkOrder action)throws Exception
	{
		Boolean woClosed=MSPWorkOrderUtil.getInstance().isWorkOrderClosed(requestID);
		
	   	// Open requests are ignored unless the action is RESTORE. The incident branch below still
	   	// needs the request to be closed, so a RESTORE of an open incident request adds nothing.
	   	if(!woClosed && !ActionOnWorkOrder.RESTORE.equals(action))
	   	{
	   		return;
	   	}
		if(!isRequestInContract(requestID))
		{
			return;
		}
		Long contractId=getContractId(requestID);
		Long servicePlanId=getServicePlanIdFromContId(contractId);
		String planType=getServicePlan(servicePlanId).getPlanType();
		if(woClosed && isIncidentBasedServicePlan(planType) && isBillable(requestID)&&isActiveContract(contractId)  && (NOT_BILLED).equals(getWorkOrderBillingStatus(requestID)))
		{
			// Incident-based plans consume one unit per closed, billable, not-yet-billed request
			// on an active contract, with no operational units.
			addConsumedUnits(contractId,new Long(1),new Long(0),requestID,null);
		}
		else if("Charge Per Hour".equals(planType))
		{
			
			addConsumedUnitsforCPHPlanRequest(requestID,action);
		}
		
		
	}
	public Boolean isBillableWorkLog(Long chargeId)throws Exception
	{
		Criteria crit= new Criteria(Column.getColumn("NoBillRequestCharges", "REQUESTCHARGEID"),chargeId,0);
		crit=crit.and(new Criteria(Column.getColumn("NoBillRequestCharges", "ISBILLABLEWORKLOG"),true,0));
		DataObject dataObject=DataAccessUtil.getInstance().get("NoBillRequestCharges", crit);
		// Returns true only when a NoBillRequestCharges row exists for the charge with
		// ISBILLABLEWORKLOG true. A missing row counts as not billable.
		if(dataObject.containsTable("NoBillRequestCharges"))
		{
			return true;
		}
		return false;
	}
	
    /**
     * Checks whether worklogs may be marked as billed and paid: the global setting must be on
     * and the technician must have the privilege to do so.
     */
    public Boolean canMarkWorklogBilledAndPaid() throws Exception
    {
        return ServiceDeskUtil.getInstance().getGlobalConfigParamValueAsBooleanLiteral("Worklog", "MarkAsBilledAndPaid") && MSPDeskUtil.getInstance().hasPermissionToMarkAWorklogBilled();
    }
	public void removeConsumedUnitsForRequest(Long requestID,ActionOnWorkOrder action)throws Exception
	{
		if(!isRequestInContract(requestID))
		{
			return;
		}
		
		Boolean woClosed=MSPWorkOrderUtil.getInstance().isWorkOrderClosed(requestID);
		Long woContractId=getContractId(requestID);
		Long servicePlanId=getServicePlanIdFromContId(woContractId);
		String planType=getServicePlan(servicePlanId).getPlanType();
		if(isIncidentBasedServicePlan(planType) && woClosed && isBillable(requestID) && isActiveContract(woContractId) && (NOT_BILLED).equals(getWorkOrderBillingStatus(requestID)))
		{
			// This mirrors the incident addition with -1, under the same closed, billable and
			// not-billed conditions.
			addConsumedUnits(woContractId,new Long(-1),new Long(0),requestID,null);
		}
		else if("Charge Per Hour".equals(planType))
		{
			removeConsumedUnitsforCPHPlanRequest(requestID,action);
		}
	}
	
	public DataObject getWorkLogsDO(Long requestID)throws Exception
	{
		return  getWorkLogsDO(requestID,null);
	}
	public DataObject getWorkLogsDO(Long requestID,ArrayList openTasksList)throws Exception
	{
		SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("WorkOrderToCharge"));
		Join join=new Join("WorkOrderToCharge","ChargesTable",new String[]{"CHARGEID"},new String[]{"CHARGEID"},1);
		sq.addJoin(join);
		join=new Join("WorkOrderToCharge","DiffRequestCharges",new String[]{"CHARGEID"},new String[]{"REQUESTCHARGEID"},1);
		sq.addJoin(join);
		join=new Join("WorkOrderToCharge","NoBillRequestCharges",new String[]{"CHARGEID"},new String[]{"REQUESTCHARGEID"},2);
		sq.addJoin(join);
		sq.addJoin(new Join("ChargesTable","WorkLogCharges",new String[]{"CHARGEID"},new String[]{"REQUESTCHARGEID"},1));
		sq.addJoin(new Join("WorkOrderToCharge","TaskToCharge",new String[]{"CHARGEID"},new String[]{"CHARGEID"},1));

		sq.addSelectColumn(new Column("ChargesTable","*"));
		sq.addSelectColumn(new Column("DiffRequestCharges","*"));
		sq.addSelectColumn(new Column("WorkLogCharges","REQUESTCHARGEID"));
		sq.addSelectColumn(new Column("WorkLogCharges","TIMESPENT"));
		sq.addSelectColumn(new Column("TaskToCharge","*"));

		Criteria crit= new Criteria(new Column("WorkOrderToCharge", "WORKORDERID"),requestID, 0);
		// Worklogs without an ISBILLABLEWORKLOG true row in NoBillRequestCharges are left out.
		Criteria billableWorkLogCrit=new Criteria(new Column("NoBillRequestCharges","ISBILLABLEWORKLOG"),true,0);
		crit=crit.and(billableWorkLogCrit);
		// A null or empty task list means no task filter, so every billable worklog of the request
		// is returned.
		if(openTasksList!=null&&!openTasksList.isEmpty())
		{
			Criteria openTaskCrit= new Criteria(Column.getColumn("TaskToCharge","TASKID"),openTasksList.toArray(),8);
			crit=crit.and(openTaskCrit);
		}
		
		sq.setCriteria(crit);
		return DataAccessUtil.getInstance().get(sq);
	}
	
	public SelectQueryImpl getQueryForWorkLogsOfWorkOrder(Object workOrderId, boolean includeTaskWorkLogs)
	{
		SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("WorkOrderToCharge"));

		Criteria crit = new Criteria(Column.getColumn("WorkOrderToCharge", "WORKORDERID"), workOrderId, 0);
		if(!includeTaskWorkLogs){
			sq.addJoin(new Join("WorkOrderToCharge", "WorklogToContract", new String[]{"CHARGEID"}, new String[]{"CHARGEID"}, 1));
			sq.addJoin(new Join("WorkOrderToCharge", "TaskToCharge", new String[]{"CHARGEID"}, new String[]{"CHARGEID"}, 1));
			// keep task worklogs only when they are under a contract; plain request worklogs are always kept
			Criteria taskWorklogUnderContract = new Criteria(Column.getColumn("TaskToCharge", "TASKID"), null, 1);
			taskWorklogUnderContract = taskWorklogUnderContract.and(new Criteria(Column.getColumn("WorklogToContract", "CHARGEID"), null, 1));
			Criteria taskWorklog = taskWorklogUnderContract.or(new Criteria(Column.getColumn("TaskToCharge", "TASKID"), null, 0));
			crit = crit.and(taskWorklog);
		}
		sq.setCriteria(crit);
		return sq;
	}

	public void addConsumedUnitsforCPHPlanRequest(Long requestID,ActionOnWorkOrder action)throws Exception
	{
		DataObject workLogsDO=getWorkLogsDO(requestID);
		Boolean woClosed=MSPWorkOrderUtil.getInstance().isWorkOrderClosed(requestID);
		if(!workLogsDO.isEmpty())
		{
			Iterator itr=workLogsDO.getRows("ChargesTable");
			while(itr.hasNext())
			{
				Row workLogRow=(Row)itr.next();
				Row diffRow=workLogsDO.getRow("DiffRequestCharges",workLogRow);
				Long  chargeId=(Long)workLogRow.get("CHARGEID");
				Long contId=getContractIdFromChargeId(chargeId);
				boolean billUnclosed = billUnclosed(contId);
				Row taskTochargeRow = workLogsDO.getRow("TaskToCharge",new Criteria(Column.getColumn("TaskToCharge","CHARGEID"),chargeId,0));
				Long entityId=requestID;
				String module="request";
				// A worklog linked to a task is charged against the task id under module "task".
				// Otherwise the request id is used under module "request".
				if(taskTochargeRow!=null){
					entityId=(Long)taskTochargeRow.get("TASKID");
					module="task";
				}
				// Each worklog's contract is looked up from its own charge. On RESTORE, a worklog
				// counts if the request is closed or its contract has billUnclosed set. On any
				// other action, contracts with billUnclosed set are skipped. Only active contracts
				// and worklogs still NOT_BILLED are added.
				if(isBillableWorkLog(chargeId) && (action == ActionOnWorkOrder.RESTORE ? woClosed || billUnclosed : !billUnclosed) && isActiveContract(contId)  && (NOT_BILLED).equals(getWorkLogBillingStatus(chargeId)))
				{
					Row chargesTableRow = workLogsDO.getRow("WorkLogCharges",workLogRow);
					Long units=(Long)chargesTableRow.get("TIMESPENT");
					Long operUnits=new Long(0);
					
					// Operational hours are added only when the charge has OPERATIONALENABLE set;
					// otherwise zero operational units are recorded.
					if((Boolean)diffRow.get("OPERATIONALENABLE"))
					{
						operUnits=(Long)diffRow.get("OPERATIONALHOURS");
					}
					addConsumedUnits(contId,units,operUnits,entityId,chargeId,module);
				}
			}
		}
	}
	public void removeConsumedUnitsforCPHPlanRequest(Long requestID,ActionOnWorkOrder action)throws Exception
	{
		removeConsumedUnitsforCPHPlanRequest(requestID,action,null);
	}
	public void removeConsumedUnitsforCPHPlanRequest(Long requestID,ActionOnWorkOrder action,ArrayList openTasksList)throws Exception
	{
		DataObject workLogsDO=getWorkLogsDO(requestID,openTasksList);
		Boolean woClosed=MSPWorkOrderUtil.getInstance().isWorkOrderClosed(requestID);
		if(!workLogsDO.isEmpty())
		{
			Iterator itr=workLogsDO.getRows("ChargesTable");
			while(itr.hasNext())
			{
				Row workLogRow=(Row)itr.next();
				Row diffRow=workLogsDO.getRow("DiffRequestCharges",workLogRow);
				Long  chargeId=(Long)workLogRow.get("CHARGEID");				
				Long wlContractId=getContractIdFromChargeId(chargeId);
				Row taskTochargeRow=workLogsDO.getRow("TaskToCharge",new Criteria(Column.getColumn("TaskToCharge","CHARGEID"),chargeId,0));
				Long entityId=requestID;
				String module="request";
				if(taskTochargeRow!=null){
					entityId=(Long)taskTochargeRow.get("TASKID");
					module="task";
				}
				if((woClosed || billUnclosed(wlContractId)) && (NOT_BILLED).equals(getWorkLogBillingStatus(chargeId)) && isActiveContract(wlContractId))
				{
					// On MERGE or REOPEN, worklogs on contracts with billUnclosed set keep their
					// consumed units. Only other contracts give their units back.
					if((action == ActionOnWorkOrder.MERGE || action == ActionOnWorkOrder.REOPEN) && billUnclosed(wlContractId))
					{
						continue;
					}
					Row chargesTableRow = workLogsDO.getRow("WorkLogCharges",workLogRow);
					Long units=(Long)chargesTableRow.get("TIMESPENT");
					Long operUnits=new Long(0);
					
					if((Boolean)diffRow.get("OPERATIONALENABLE"))
					{
						operUnits=(Long)diffRow.get("OPERATIONALHOURS");
					}
					// The same units and operational units that were added are passed negated, so
					// removal reverses the earlier addition.
					addConsumedUnits(wlContractId, -units, -operUnits,entityId, chargeId,module);
				}
			}
		}
	}
	/**
	 * This loads one charge together with its DiffRequestCharges row.
	 */
	public DataObject getChargesDO(Long chargeId)throws Exception
	{
		SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("ChargesTable"));
		Join join=new Join("ChargesTable","DiffRequestCharges",new String[]{"CHARGEID"},new String[]{"REQUESTCHARGEID"},1);
		Criteria crit=new Criteria(new Column("ChargesTable","CHARGEID"),chargeId,0);
		sq.addJoin(join);
		sq.addSelectColumn(new Column("ChargesTable","*"));
		sq.addSelectColumn(new Column("DiffRequestCharges","*"));
		sq.setCriteria(crit);
		return DataAccessUtil.getInstance().get(sq);	
	}


}
