package com.adventnet.mspdesk.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.MSPBillingUtilStub;
import com.adventnet.servicedesk.utils.MSPWorkOrderUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.utils.SDQueryExecutor;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONObject;

/**
 * Billing lookups and updates for contracts, bill cycles and work log charges. Time allowances are
 * held in hours and returned in milliseconds unless the plan is incident based.
 */
public class MSPBillingUtil implements MSPBillingUtilStub
{
    private static Logger logger = Logger.getLogger("com.adventnet.mspdesk.billing.MSPBillingUtil");

    /**
     * Billing status a work log must have to be moved to "no contract" when requests are merged
     * under a contract.
     */
    public static final Long NOT_BILLED;

	/**
     * This method is used to get active contracts between startTime and endTime
	 * @param startTime
	 * @param endTime
	 * @return dob
	 * @throws Exception
	 */
	public DataObject getActiveContractsBetween(Long startTime, Long endTime) throws Exception
	{
		SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("AccountContract"));
		// Both criteria groups must match. Each group accepts a contract when either its start
		// date or its expiry date meets the comparison against that bound.
		Criteria crit1 = new Criteria(new Column("AccountContract", "STARTDATE"), startTime, 4);
		crit1 = crit1.or(new Criteria(new Column("AccountContract", "EXPIRYDATE"), startTime, 4));
		Criteria crit2 = new Criteria(new Column("AccountContract", "STARTDATE"), endTime, 6);
		crit2 = crit2.or(new Criteria(new Column("AccountContract", "EXPIRYDATE"), endTime, 6));
		crit1 = crit1.and(crit2);
		sq.addSelectColumn(new Column("AccountContract", "*"));
		sq.setCriteria(crit1);
		return DataAccessUtil.getInstance().get(sq);
	}
    /**
     * Add a Request Charge to the NoBillRequestCharges table with its billable marking.
     * When it is marked as not billable, the time spent of the work log is reset to zero.
     * @param reqChargeId - Charge Id in current request
     * @param markAsBillable boolean value
     */
    public void addWorkLogBillability(Long reqChargeId, boolean markAsBillable) throws Exception
    {
        // The marking row is added first. For a non billable charge, every WorkLogCharges row of
        // that charge then has its time spent set to zero, so it no longer counts toward consumed
        // time.
        DataObject DO = ResourcesUtil.getInstance().constructDataObject();
        Row row1 = new Row("NoBillRequestCharges");
        row1.set("REQUESTCHARGEID", reqChargeId);
        row1.set("ISBILLABLEWORKLOG",markAsBillable);
        DO.addRow(row1);
        ResourcesUtil.getInstance().add(DO);
        if(!markAsBillable){
            UpdateQueryImpl upSql = new UpdateQueryImpl("WorkLogCharges");
            Criteria crit = new Criteria(new Column("WorkLogCharges", "REQUESTCHARGEID"), reqChargeId, 0);
            upSql.setCriteria(crit);
            upSql.setUpdateColumn("TIMESPENT", 0l);
            ResourcesUtil.getInstance().update(upSql);
        }
    }
    /**
     * Does a Request Charge have a 'Non Bill' marking?
     * A missing charge id (null or -1) is treated as non billable.
     * @param reqChargeId - Charge Id in current request
     * @return bool - true/false
     */
    public boolean isNonBillableRequestCharge(Long reqChargeId) throws Exception{
        // A missing charge id (null or -1) counts as non billable without a query.
        if (reqChargeId == null || reqChargeId == -1l) {
            return true;
        }
        SelectQuery sq = new SelectQueryImpl(Table.getTable("NoBillRequestCharges"));
        sq.addSelectColumn(Column.getColumn("NoBillRequestCharges", "*"));
        Criteria crit = new Criteria(new Column("NoBillRequestCharges","REQUESTCHARGEID"), reqChargeId, 0);
        // Only an explicit row with ISBILLABLEWORKLOG false makes the charge non billable. A
        // charge with no NoBillRequestCharges row at all returns false.
        crit = crit.and(new Criteria(Column.getColumn("NoBillRequestCharges", "ISBILLABLEWORKLOG"), false, 0));
        sq.setCriteria(crit);
        logger.log(Level.INFO, "DataBase connection is requested : isNonBillableRequestCharge");
        return SDQueryExecutor.execQuery(sq, new SDQueryExecutor.SDDataSetTransformer<Boolean>() {
            @Override
            public Boolean transform(DataSet dataSet) throws SQLException {
                return dataSet.next();
            }
        });
    }
    /**
     * Edit billable option for a work log
     * @param workLogId - involved worklog ID
     * @param markAsBillable - billable option true/false
     */
    public void updateWorkLogBillability(Long workLogId, boolean markAsBillable) throws Exception{

        logger.log(Level.INFO, "Marking Work Log ID: {0} as billable: {1}", new Object[] {workLogId, markAsBillable});
        // Updates the existing marking row only; if the charge has no NoBillRequestCharges row,
        // nothing is inserted.
        UpdateQueryImpl upSql = new UpdateQueryImpl("NoBillRequestCharges");
        Criteria crit = new Criteria(new Column("NoBillRequestCharges", "REQUESTCHARGEID"), workLogId, 0);
        upSql.setCriteria(crit);
        upSql.setUpdateColumn("ISBILLABLEWORKLOG",markAsBillable);
        ResourcesUtil.getInstance().update(upSql);
        // When marked non billable, time spent is zeroed and the operational hour rows are
        // deleted, so neither total keeps counting this charge.
        if(!markAsBillable){
            upSql = new UpdateQueryImpl("WorkLogCharges");
            crit = new Criteria(new Column("WorkLogCharges", "REQUESTCHARGEID"), workLogId, 0);
            upSql.setCriteria(crit);
            upSql.setUpdateColumn("TIMESPENT", 0l);
            ResourcesUtil.getInstance().update(upSql);
            deleteDiffRequestCharges(workLogId);
        }
    }
    
    /**
     * delete associated operational hours
     * @param reqChargeId
     * @throws Exception 
     */
    public void deleteDiffRequestCharges(Long reqChargeId) throws Exception{
        // Removes every DiffRequestCharges row for the charge; no row is an error.
        Criteria crit = new Criteria(new Column("DiffRequestCharges","REQUESTCHARGEID"),reqChargeId,0);
        DataAccessUtil.getInstance().delete(crit);
    }
    /**
     * Lookup consumed units of the current bill cycle for a contract
     * @param contractId
     * @return
     * @throws Exception
     */
    public Long getConsumedUnits(Long contractId) throws Exception {

        SelectQuery sq = new SelectQueryImpl(Table.getTable("BillCycle"));
        sq.addSelectColumn(Column.getColumn("BillCycle", "*"));
        sq.setCriteria(new Criteria(Column.getColumn("BillCycle", "CONTRACTID"), contractId, 0));
        DataObject dobj = DataAccessUtil.getInstance().get(sq);
        // Returns 0 when the contract has no BillCycle row.
        Long units = 0l;
        if (!dobj.isEmpty()) {
            units = (Long) dobj.getRow("BillCycle").get("CONSUMEDUNITS");
        }
        return units;
    } 
    
    /**
     * Lookup consumed operational units of the current bill cycle for a contract
     * @param contractId
     * @return
     * @throws Exception
     */
    public Long getOperConsumedUnits(Long contractId) throws Exception{
            SelectQuery sq = new SelectQueryImpl(Table.getTable("BillCycle"));
            sq.addSelectColumn(Column.getColumn("BillCycle", "*"));
            sq.setCriteria(new Criteria(Column.getColumn("BillCycle", "CONTRACTID"), contractId, 0));
            DataObject dobj = DataAccessUtil.getInstance().get(sq);
            Long units = 0l;
            if (!dobj.isEmpty()) {
                units = (Long) dobj.getRow("BillCycle").get("OPERATIONALCONSUMEDUNITS");
            }
            return units;
    }
     /**
     * Gets the SelectQuery for getting the billable Work Logs
     * @return
     * @throws Exception
     */
    private SelectQueryImpl getBillableWorkLogQuery() throws Exception {
        SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("WorkOrderToCharge"));
        Join join = new Join("WorkOrderToCharge", "ChargesTable", new String[]{"CHARGEID"}, new String[]{"CHARGEID"}, 1 );
        sq.addJoin(join);
        sq.addSelectColumn(new Column("ChargesTable", "*"));
        Join join1 = new Join("ChargesTable", "NoBillRequestCharges", new String[]{"CHARGEID"}, new String[]{"REQUESTCHARGEID"}, 2 );
        sq.addJoin(join1);
        sq.addSelectColumn(new Column("NoBillRequestCharges", "*"));

        sq.addJoin(new Join("ChargesTable", "WorkLogCharges", new String[] {"CHARGEID"}, new String[] {"REQUESTCHARGEID"}, 1));
        sq.addSelectColumn(new Column("WorkLogCharges", "REQUESTCHARGEID"));
        sq.addSelectColumn(new Column("WorkLogCharges", "TIMESPENT"));
        Criteria crit = new Criteria(new Column("NoBillRequestCharges", "ISBILLABLEWORKLOG"),true,0);
        sq.setCriteria(crit);
        return sq;
    }
    /**
     * Lookup consumed units for a worklog
     * @param requestChargeId
     * @return
     * @throws Exception
     */
    public Long getConsumedUnitsForWorkLog(Long requestChargeId) throws Exception {

        SelectQueryImpl sq = getBillableWorkLogQuery();
        // Adds the charge id to the billable filter. A non billable or unknown charge yields 0.
        Criteria crit = sq.getCriteria().and(new Criteria(new Column("ChargesTable", "CHARGEID"), requestChargeId, 0));
        sq.setCriteria(crit);
        DataObject DO = ResourcesUtil.getInstance().get(sq);
        Long units = 0l;
        if (!DO.isEmpty() && DO.containsTable("WorkLogCharges")) {
            Row row1 = DO.getFirstRow("WorkLogCharges");
            units = (Long)row1.get("TIMESPENT");
        }
        return units; 
    }
    /**
     * Lookup consumed operational units for a worklog
     * @param requestChargeId
     * @return
     * @throws Exception 
     */
    public Long getOperConsumedUnitsForWorkLog(Long requestChargeId) throws Exception{
        SelectQueryImpl sq = getBillableWorkLogQuery();
        Criteria crit = sq.getCriteria().and(new Criteria(new Column("ChargesTable", "CHARGEID"), requestChargeId, 0));
        
        sq.setCriteria(crit);
        // The operational join is added after the criteria. Its hours count only when
        // OPERATIONALENABLE is true; otherwise 0 is returned.
        Join join = new Join("ChargesTable", "DiffRequestCharges", new String[]{"CHARGEID"}, new String[]{"REQUESTCHARGEID"}, 1 );
        sq.addJoin(join);
        sq.addSelectColumn(new Column("DiffRequestCharges", "*"));
        DataObject DO = ResourcesUtil.getInstance().get(sq);
        Long operUnits = 0l;
        if (!DO.isEmpty() && DO.containsTable("DiffRequestCharges")) {
            Row row1 = DO.getFirstRow("DiffRequestCharges");
            if((Boolean)(row1.get("OPERATIONALENABLE"))){
                operUnits = (Long)row1.get("OPERATIONALHOURS");
            }
        }
        return operUnits;
    }

    /**
     * Get plan Type of Service Plan for a contract
     * @param contractId
     * @return
     * @throws Exception
     */
    public String getPlanType(Long contractId) throws Exception {
        ServicePlanDetails spDet=getServicePlanForContract(contractId);
        // A contract with no service plan reports "NOCONTRACT".
        if(spDet==null)
            return "NOCONTRACT";
        return spDet.getPlanType();
    }
    /**
     * Method to identify whether the associated entity is associated to any contract
     * @param associatedEntityID Long
     */
    public boolean isAssociatedEntityInContract(Long associatedEntityID)throws Exception{
        boolean isAssociatedEntityInContract = false;
        String planType="NOCONTRACT";
        ServicePlanDetails servicePDetails=getRecentServicePlanDetails(associatedEntityID);
        if(servicePDetails!=null){
            planType=servicePDetails.getPlanType();
        }
        if(planType != "NOCONTRACT")
            isAssociatedEntityInContract = true;
        return isAssociatedEntityInContract;
    }
    /**
     * Method to determine whether the bill is paid or not; always true
     * @param contractId
     * @return
     */
    public boolean hasBillPaid(Long contractId) {
        return true;
    }

    /**
     * Method returns the Fixed Allowance for the contract
     * @param contractId
     * @return long value in milliseconds, or in units for incident based plans
     * @throws Exception
     */
    public Long getFixedAllowance(Long contractId) throws Exception {
        return getFixedAllowance(contractId, Boolean.FALSE);
    }

    /**
     * Method returns the Fixed Allowance for the contract
     * @param contractId
     * @param returnInUnits
     * @return Allowance value in units if returnInUnits is true or the plan is incident based
     *         Allowance value in milliseconds otherwise
     * @throws Exception
     */
    public Long getFixedAllowance(Long contractId, Boolean returnInUnits)
            throws Exception {
        AccountContractDetails accDet = getContractCostDetails(contractId);
        Long allowance = accDet.getFixedAllowence();
        // The value is returned as stored when units are asked for or the plan is incident based.
        // Otherwise it is converted from hours to milliseconds.
        if (!returnInUnits && !isIncidentBasedServicePlan(accDet.getPlanType())) {
            return allowance * 3600000;
        }
        return allowance;
    }
    /*
     * This method checks if an account contains contracts
     */
    public Boolean hasAccountContainsContracts(Long accountId) throws Exception{
        Criteria crit = new Criteria(Column.getColumn("AccountContract", "ACCOUNTID"), accountId, 0);
        DataObject dataObject = DataAccessUtil.getInstance().get("AccountContract", crit);
        // True when at least one contract row exists for the account.
        if(dataObject.containsTable("AccountContract")){
           return true; 
        }
        return false;
    }
    
    /**
     * Method returns the remaining allowance
     * @param contractId
     * @return long value
     * @throws Exception
     */
    public Long getRemainingAllowance(Long contractId) throws Exception {
        Long servicePlanId = getServicePlanIdFromContId(contractId);
        return getRemainingAllowance(contractId, servicePlanId);        
    }
    
    /**
     * Method returns the remaining allowance, never below zero
     * @param contractId
     * @param servicePlanId
     * @return long value
     * @throws Exception
     */
    public Long getRemainingAllowance(Long contractId, Long servicePlanId) throws Exception {
        Long freeUnits = 0l;
        // Plans that deduct only operational allowance compare against operational consumed units;
        // all other plans compare against total consumed units.
        if (isDeductOnlyOperAllowance(servicePlanId)) {
            freeUnits = getAllowance(contractId) - getOperConsumedUnits(contractId);
        } else {
            freeUnits = getAllowance(contractId) - getConsumedUnits(contractId);
        }
        // Overuse is clamped. Example: an allowance of 10 h with 12 h consumed gives -2 h, so 0 is
        // returned.
        if (freeUnits > 0) {
            return freeUnits;
        }
        return 0l;        
    }
    
    /**
     * Method returns the Allowance for the contract
     * @param contractId
     * @return long value
     * @throws Exception
     */
    public Long getAllowance(Long contractId) throws Exception {
        // Contract id 0 means no contract, and the allowance is 0.
        if (contractId != 0) {
            // Carry forward is taken from bills that ended before the current time. The fixed and
            // top up parts use the same millisecond conversion rule.
            Long totalAllowance = getFixedAllowance(contractId) + getCarryForwardUnits(contractId, System.currentTimeMillis()) + getCurrentTopUpAllowance(contractId);
            return  totalAllowance;
        }
        return 0l;
    }
    
    /**
     * Method returns the current Top Up Allowance for the contract
     * @param contractId
     * @return long value in milliseconds, or in units for incident based plans
     * @throws Exception
     */
    public Long getCurrentTopUpAllowance(Long contractId) throws Exception {
        Long topUpAllowance = 0l;
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("BillCycle"));
        sql.addSelectColumn(Column.getColumn("BillCycle", "*"));
        Criteria crit = new Criteria(Column.getColumn("BillCycle", "CONTRACTID"), contractId,0);
        sql.setCriteria(crit);
        DataObject dob = DataAccessUtil.getInstance().get(sql);
        Row row = null;
        if(!dob.isEmpty())
        {
            row = dob.getFirstRow("BillCycle");
            topUpAllowance = (Long)row.get("TOPUPALLOWANCE");
            // Converted from hours to milliseconds, like the fixed allowance, so getAllowance adds
            // values in the same unit. Incident based plans stay in units.
            if (!isIncidentBasedServicePlan(getServicePlanForContract(contractId).getPlanType())) {
                topUpAllowance = topUpAllowance * 3600000;
            }
        }
        return topUpAllowance;
    }
    
    /**
     * Method returns the Carry Forward Units for the contract
     * @param contractId
     * @param startDate
     * @return closing balance of the latest bill ending before startDate
     * @throws Exception
     */
    public Long getCarryForwardUnits(Long contractId, Long startDate) throws Exception {
        Long units = 0l;
        // Carry forward applies only when the service plan rolls over units; otherwise it is 0.
        if(getServicePlanForContract(contractId).getRollOverUnits()){
            SelectQuery sq = new SelectQueryImpl(Table.getTable("BillHistory"));        
            Criteria cri = new Criteria(Column.getColumn("BillHistory", "CONTRACTID"),contractId, 0);
            cri = cri.and(new Criteria(Column.getColumn("BillHistory", "BILLENDDATE"), startDate, 7));
            sq.addSelectColumn(Column.getColumn("BillHistory", "*"));
            // The highest BILLID comes first, so the first row taken below is the latest
            // qualifying bill.
            sq.addSortColumn(new SortColumn(Column.getColumn("BillHistory", "BILLID"),false));
            sq.setCriteria(cri);
            DataObject dobj = DataAccessUtil.getInstance().get(sq);   
            logger.log(Level.FINE, "THE SQL IS IN getCarryForwardUnits::::: {0}", RelationalAPI.getInstance().getSelectSQL(sq));
            if (!dobj.isEmpty()) {
                Row row = dobj.getFirstRow("BillHistory");
                units = (Long) row.get("CLOSINGBALANCE");                              
            }
        }
        return units;
    }

    /**
     * Method returns the Top Up Allowance for the contract for a particular bill
     * @param contractId
     * @param billId
     * @return long value
     * @throws Exception
     */
    public Long getTopUpAllowanceForBill(Long contractId, Long billId) throws Exception
    {
        Long topUpAllowance = 0l;
        // A null bill means the current bill cycle, so the value comes from
        // getCurrentTopUpAllowance.
        if(billId == null){
            topUpAllowance = getCurrentTopUpAllowance(contractId);
        }else{
            SelectQuery sq = new SelectQueryImpl(Table.getTable("BillHistory"));
            Criteria cri = new Criteria(Column.getColumn("BillHistory", "CONTRACTID"),contractId, 0);
            cri = cri.and(new Criteria(Column.getColumn("BillHistory", "BILLID"), billId, 0));
            sq.addSelectColumn(Column.getColumn("BillHistory", "*"));
            sq.setCriteria(cri);
            DataObject dobj = DataAccessUtil.getInstance().get(sq);   
            if (!dobj.isEmpty()) {
                Row row = dobj.getFirstRow("BillHistory");
                topUpAllowance = (Long)row.get("TOPPEDUPALLOWANCE");                              
            }
        }
        return topUpAllowance;
        
    }

    /**
     * Method returns true if the contract with contractId is an a active contract else false
     *
     * @param contractId
     * @return
     * @throws Exception
     */
    public boolean isActiveContract(Long contractId) throws Exception {
        DataObject contractDO = getContractDO(contractId);
        if (!contractDO.isEmpty()) {
            // A missing contract counts as inactive.
            return (Boolean) contractDO.getRow("AccountContract").get("ISACTIVECONTRACT");
        }
        return false;
    }   
    /**
     * Converts to hours
     * @param millies
     * @return
     */
    public Long convertToHours(Object millies) {
		// Integer division truncates. Example: 5400000 ms gives 1 hour.
		return ((Long)(millies)) / 3600000;
	}
    /**
     * Converts to the minutes part of an hour
     * @param millies
     * @return
     */
    public Long convertToMinutes(Object millies) {
    	// Gives only the minutes past the full hour. Example: 5400000 ms is 90 minutes, so 30 is
    	// returned.
    	long minutes = ((Long)(millies)) / 60000;
        return minutes % 60;
    }    
    /**
     * Fetch Additional Cost Info and Put in HashMap
    * @param chargeId
    * @param hm
    * @throws Exception
    */
   public void addAdditionalCostsInMap(Long chargeId, Map hm) throws Exception
   {
            DataObject dob =
                        DataAccessUtil.getInstance().get("AddRequestCharges",
                        new Criteria(Column.getColumn("AddRequestCharges",
                        "REQUESTCHARGEID"), chargeId, 0));
            if (!dob.isEmpty() && dob.containsTable("AddRequestCharges")) {
               StringBuffer descBuf = new StringBuffer();
               StringBuffer quantityBuf = new StringBuffer();
               StringBuffer priceBuf = new StringBuffer();
               // Every value is followed by the separator, the last one included. Example: two
               // rows give "a#----#b#----#". A null column value is appended as the text "null".
               String SEPARATOR = "#----#";
               Iterator addCost = dob.getRows("AddRequestCharges");
               while(addCost.hasNext()){
                   Row row1 = (Row)addCost.next();
                   descBuf.append(row1.get("DESCRIPTION"));
                   quantityBuf.append(row1.get("QUANTITY"));
                   priceBuf.append(row1.get("PRICE"));
                   descBuf.append(SEPARATOR);
                   quantityBuf.append(SEPARATOR);
                   priceBuf.append(SEPARATOR);
               }
               hm.put("additionalCostDescription",descBuf.toString());
               hm.put("additionalCostQuantity",quantityBuf.toString());
               hm.put("additionalCostPrice",priceBuf.toString());
               // The four keys are set only when the charge has additional cost rows; otherwise
               // the map is left unchanged.
               hm.put("addOrUpdateItemPrice","");
            }
   }
   /**
    * Enable Operational fields in Edit Page
    * @param chargeId
    * @param worklogJSON
    * @param prevContPlanType
    * @param noPrevCont
    * @throws Exception
    */
   public void enablingDiffTimeSpent(Long chargeId,JSONObject worklogJSON, String prevContPlanType, Boolean noPrevCont) throws Exception{
        DataObject dob = getChargesDO(chargeId);
        // When a per hour contract was previously set, the JSON is left unchanged.
        if(prevContPlanType.equals("Charge Per Hour") && !noPrevCont){
            return;
        }
        Row chargesRow = dob.getRow("ChargesTable");
        worklogJSON.put("enable_operational_time_spent", true);
        // When non operational hours are excluded, the other three time fields are disabled.
        // Otherwise they are left as they were.
        if(!(Boolean)chargesRow.get("INC_NONOPER_HOURS")){
            worklogJSON.put("enable_non_operational_time_spent", false);
            worklogJSON.put("enable_weekend_time_spent", false);
            worklogJSON.put("enable_holiday_time_spent", false);
        }
   }
    
    /**
     * Returns false only when the global flag is off, no contract id is given, and the worklog has
     * no contract either. The worklog lookup runs only when the first two conditions hold.
     */
    public boolean canAllowTaskWorklogBilling(Long contractId, Long worklogId) throws Exception {
        boolean isEnabled = ServiceDeskUtil.getInstance().getGlobalConfigParamValueAsBooleanLiteral("WorkLog", "enableTaskWorklogBilling");
        if (!isEnabled && contractId == null && ( worklogId == null || getContractIdFromChargeId(worklogId) == null ) ) {
            return isEnabled;
        }
        isEnabled = true;
        return isEnabled;
    }
    
    public boolean allowContractHandlingForModule(String entityName, Long contractId, Long worklogId) throws Exception
    {
        // Plain requests always take contract handling. Request tasks take it only when task
        // worklog billing is allowed. Any other entity does not.
        if("request".equals(entityName) || ("request_task".equals(entityName) && canAllowTaskWorklogBilling(contractId,worklogId))) {
            return true;
        }
        return false;
    }
    
    public List<Long> handleWLConversionUnderMergeRequests(Long parentWoId, Long childWoId) throws Exception {
    	Long parentContId = getContractId(parentWoId);
    	Long childContId = getContractId(childWoId);
        // Read before any contract change, so the metadata removal and re-add below use the
        // child's original charges.
        DataObject chargesDO = getRequestChargesDO(childWoId ,true);	//chargesDO of child is taken before changing contract
        List<Long> worklogToBeConverted = new ArrayList<Long>();
        boolean mergeAcrossAcc = false;
        Long parentWoAccId = MSPDeskUtil.getInstance().getWOAccountId(parentWoId);
        Long childWoAccId = MSPDeskUtil.getInstance().getWOAccountId(childWoId);
        // A merge counts as across accounts when the account ids differ, including when only one
        // of them is null. Two null ids count as the same account.
        if((parentWoAccId != null && !parentWoAccId.equals(childWoAccId)) || (parentWoAccId == null && childWoAccId != null)) {
            mergeAcrossAcc = true;
        }
        ArrayList openTasksList = new ArrayList();
        MSPWorkOrderUtil.getInstance().checkClosureForAssociatedTasks(childWoId.toString(),openTasksList);
        // Same account, both with per hour contracts, and contracts changeable per worklog.
        // Consumed units are adjusted for a closed/open mismatch, and the worklogs keep their
        // contract. The returned list is empty.
        if(!mergeAcrossAcc && parentContId != 0 && childContId != 0 && getPlanType(parentContId).equals("Charge Per Hour") && getPlanType(childContId).equals("Charge Per Hour") && MSPDeskUtil.getInstance().canChangeContractAtWorklogLevel()) {
            if(MSPWorkOrderUtil.getInstance().isWorkOrderClosed(childWoId) && !MSPWorkOrderUtil.getInstance().isWorkOrderClosed(parentWoId)) {
                removeConsumedUnitsForRequest(childWoId, ActionOnWorkOrder.REOPEN);
            }
            else if(!MSPWorkOrderUtil.getInstance().isWorkOrderClosed(childWoId) && MSPWorkOrderUtil.getInstance().isWorkOrderClosed(parentWoId)) {
                addConsumedUnitsforCPHPlanRequest(childWoId, null);
            }
            if(billUnclosed(childContId)) {
                removeConsumedUnitsforCPHPlanRequest(childWoId, null, openTasksList);
            }
            removeWorklogsMeta(childWoId, chargesDO);
            addOrUpdateWorklogsMeta(chargesDO, parentWoId, openTasksList);
            return worklogToBeConverted;
        }
        else if(parentContId == 0L && childContId == 0L){
            removeWorklogsMeta(childWoId, chargesDO);
            addOrUpdateWorklogsMeta(chargesDO, parentWoId, openTasksList);
            return worklogToBeConverted;
        }//remove consumed units for all worklogs in the child irrespective of plan type
        else {
            // Any other combination. Consumed units of all child worklogs are removed as for a
            // deletion before the worklogs are reassigned.
            removeConsumedUnitsForRequest(childWoId, ActionOnWorkOrder.DELETE);
    		removeWorklogsMeta(childWoId, chargesDO);
        }
		// Fetched again after the consumed units and metadata were removed above.
		chargesDO = getRequestChargesDO(childWoId);
		Iterator itr = chargesDO.getRows("WorkOrderToCharge");
		while(itr.hasNext()){
			Row chargeRow = (Row) itr.next();	
			Long chargeId = (Long) chargeRow.get("CHARGEID");
			Row taskTochargeRow = chargesDO.getRow("TaskToCharge", new Criteria(Column.getColumn("TaskToCharge", "CHARGEID"), chargeId, 0));
			Long taskID =null;
            if(taskTochargeRow != null) { 
                taskID = (Long) taskTochargeRow.get("TASKID");   
            }
			// When the child had no contract, every charge is returned for conversion. Otherwise
			// only unbilled charges, or all charges on a cross account merge, are moved to no
			// contract. These are returned only when the parent has a contract and the charge's
			// task is not open.
			if(childContId == 0L){
				worklogToBeConverted.add(chargeId);
			}else if(NOT_BILLED.equals(getWorkLogBillingStatus(chargeId)) || mergeAcrossAcc)  {
				moveWorkLogToNoContract(chargeId);
				if(parentContId != 0L && !openTasksList.contains(taskID)) {
					worklogToBeConverted.add(chargeId);
				}
			}
		}
		// Read once more so the parent receives the metadata of the charges as changed by the
		// loop.
		chargesDO = getRequestChargesDO(childWoId, true);
		addOrUpdateWorklogsMeta(chargesDO, parentWoId, openTasksList);
		return worklogToBeConverted;
    }
    public void deleteWorkOrderToCostDetails(Long woId) throws Exception {
        Criteria crit = new Criteria(new Column("WorkOrderToCost", "WORKORDERID"), woId, 0);
        DataAccessUtil.getInstance().delete(crit);
    }
    public void deleteWorkOrderToContract(Long woId) throws Exception{
        Criteria crit = new Criteria(new Column("WorkorderToContract", "WORKORDERID"), woId, 0);
        DataAccessUtil.getInstance().delete(crit);
    }


}
