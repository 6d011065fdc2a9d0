package com.adventnet.mspdesk.util;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.MSPBillingUtilStub;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * Billing lookups for contracts, service plans and consumed allowance. Several results are cached
 * under fixed keys tied to the tables they are built from, so every caller shares the same entry.
 */
public class MSPBillingUtil implements MSPBillingUtilStub
{
	public DataObject getAllDefaultContDOFromCache() throws Exception
	{
		ArrayList tableNames = new ArrayList();
		tableNames.add("AccountToDefaultContract");
		// A null result means nothing is cached yet, so the whole AccountToDefaultContract table
		// is loaded and cached once for all accounts.
		DataObject defContractsDO = (DataObject)CacheUtil.getFromCache("DEFAULT_BILLING_CONTRACTS_DO", tableNames,false);
		if(defContractsDO == null)
    	{
			// The caller's thread-local map is saved and replaced by an empty one, so the shared
			// cache entry is not loaded with the caller's thread-local state. The finally block
			// restores it even if the query or the cache write throws.
			HashMap mspThreadLocalMap = MSPThreadLocal.get();
			try
		       {
				MSPThreadLocal.set(new HashMap());
				SelectQueryImpl sq =  new SelectQueryImpl(Table.getTable("AccountToDefaultContract"));
				sq.addSelectColumn(Column.getColumn("AccountToDefaultContract", "*"));
				 defContractsDO = DataAccessUtil.getInstance().get(sq);
				 CacheUtil.addToCache("DEFAULT_BILLING_CONTRACTS_DO", defContractsDO, tableNames);
		       }
		       finally
		       {
		         MSPThreadLocal.set(mspThreadLocalMap);
		       }
    	}
		return defContractsDO;
	}
	
	public Long getDefaultContId(Long accId) throws Exception
	{
		DataObject dob = getDefaultContDO(accId);
		if (!dob.isEmpty())
		{
			// return default contract id from dataobject
			return (Long) dob.getRow("AccountToDefaultContract").get("CONTRACTID");
		}
		// An account with no default contract mapping gives null.
		return null;
	}
	
	/**
	 * Checks whether the default contract of the given account id is active.
	 * 
	 * @param accountId
	 * @return
	 * @throws Exception
	 */
	public boolean hasActiveDefaultContract(Long accountId) throws Exception
	{
		Long defaultContractId = getDefaultContId(accountId);
		if (defaultContractId != null)
		{
			// With no default contract the answer is false, not an error.
			return isActiveContract(defaultContractId);
		}
		return false;
	}
	
	/**
	 * Returns the service plan id for the given contract id
	 * 
	 * @param contractId
	 * @return - service plan id if contract detail available, else returns null
	 * @throws Exception
	 */
	public Long getServicePlanIdFromContId(Long contractId) throws Exception
	{
		if (contractId != null)
		{
			DataObject obj = getContractDO(contractId);
			if (!obj.isEmpty())
			{
				Row row = obj.getRow("AccountContract");
				Long servId = (Long) row.get("SERVICEPLANID");
				return servId;
			}
		}
		// Both a null id and an id with no contract row give null.
		return null;
	}
	
	public Long getAccountIdFromContId(Long contractId) throws Exception
	{

		return getAccountForContract(contractId);

	}
	
/**
 * Gets dataobject of AccountContract from cache and if not found from database
 * @return dataobject
 * @throws Exception
 */
	public DataObject getAllContractsDOFromCache() throws Exception
	{
		ArrayList tableNames = new ArrayList();
		tableNames.add("AccountContract");
		DataObject contractsDO = (DataObject)CacheUtil.getFromCache("BILLING_CONTRACTS_DO", tableNames,false);
		// Same load pattern as the default contracts: load everything once under an empty
		// thread-local map, then restore the caller's map.
		if(contractsDO == null)
    	{
				HashMap mspThreadLocalMap = MSPThreadLocal.get();
				try
		       {
				MSPThreadLocal.set(new HashMap());
				SelectQueryImpl sq =  new SelectQueryImpl(Table.getTable("AccountContract"));
				sq.addSelectColumn(Column.getColumn("AccountContract", "*"));
				contractsDO = DataAccessUtil.getInstance().get(sq);
				CacheUtil.addToCache("BILLING_CONTRACTS_DO", contractsDO, tableNames);
		       }
		       finally
		       {
		         MSPThreadLocal.set(mspThreadLocalMap);
		       }
    	}
		return contractsDO;
	}
	
	public DataObject getContractDO(Long contractId) throws Exception
	{
		// The single-contract lookup filters the cached full-table DataObject in memory, so it
		// costs no query per call.
		DataObject contractDO = getAllContractsDOFromCache();
		Criteria crit = new Criteria(Column.getColumn("AccountContract", "CONTRACTID"), contractId, 0);
		return contractDO.getDataObject("AccountContract", crit);
	}
	
	/**
	 * Get WorkorderToContract DataObject
	 * 
	 * @param workOrderId
	 * @return
	 * @throws Exception
	 */
	public DataObject getWorkOrderToContractDO(Long workOrderId) throws Exception
	{
		SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("WorkorderToContract"));
		Criteria crit = new Criteria(Column.getColumn("WorkorderToContract", "WORKORDERID"), workOrderId, 0);
		sq.setCriteria(crit);
		sq.addSelectColumn(Column.getColumn("WorkorderToContract", "*"));
		return DataAccessUtil.getInstance().get(sq);
	}
	
	/**
	 * This method returns the servicePlan details.
	 * 
	 * @param servicePlanId
	 * @return servicePlanDetails
	 * @throws Exception
	 */
	public ServicePlanDetails getServicePlan(Long servicePlanId) throws Exception
	{
		HashMap<Long, ServicePlanDetails> servicePlans = getServicePlanCache();
		return servicePlans.get(servicePlanId);
	}
	
	/**
	 * Returns the cost details of the contract
	 * 
	 * @param contractId
	 * @return accountContractDetails
	 * @throws Exception
	 */
	public AccountContractDetails getContractCostDetails(Long contractId) throws Exception
	{
		HashMap<Long, AccountContractDetails> contractsMap = getContractsCache();
		return contractsMap.get(contractId);
	}
	
	/**
	 * Gets the Contract cache map. During first time, constructs cache map for AccountContractDetails details
	 * 
	 * @return Contract cache map
	 * @throws Exception
	 */
	private HashMap<Long, AccountContractDetails> getContractsCache() throws Exception
	{
		ArrayList tableNames = new ArrayList();
		tableNames.add("AccountContract");
		tableNames.add("ServicePlan");
		tableNames.add("ServicePlanToBillRule");
		// The key depends on all three tables because each entry mixes contract rows, service plan
		// details and contract-level bill rules.
		HashMap<Long, AccountContractDetails> contractsMap = (HashMap<Long, AccountContractDetails>) CacheUtil.getFromCache("ACCOUNTCONTRACT_DETAILS_MAP", tableNames,false);
		if (contractsMap == null)
		{
			// Errors are only printed, not rethrown. Nothing is cached then, so the next call
			// tries the build again.
			try
			{
				DataObject contractDO = getAllContractsDOFromCache();
				contractsMap = new HashMap();
				Iterator contractIter = contractDO.getRows("AccountContract");
				// The bill-rule query runs only when at least one contract exists.
				if (contractIter.hasNext())
				{
					// False selects mappings whose SERVICEPLANID is null, which are the
					// contract-level rules.
					DataObject spbrDO = getSpBrDO(false);
					while (contractIter.hasNext())
					{
						Row contractRow = (Row) contractIter.next();
						Long contractId = (Long) contractRow.get("CONTRACTID");
						Long spID = (Long) contractRow.get("SERVICEPLANID");
						ServicePlanDetails spDet = this.getServicePlan(spID);
						Long fixedAllowence = (Long) contractRow.get("ALLOWANCE");
						Double fixedBaseCharge = (Double) contractRow.get("BASECHARGE");
						Boolean overrideSPCost = (Boolean) contractRow.get("OVERRIDESPCOST");
						AccountContractDetails conDet = new AccountContractDetails(spDet, fixedAllowence, fixedBaseCharge, overrideSPCost);
						// The contract's rules are picked from the prefetched DataObject in memory
						// rather than queried per contract.
						Criteria spToBRCriteria = new Criteria(Column.getColumn("ServicePlanToBillRule", "CONTRACTID"), contractRow.get("CONTRACTID"), 0);
						Iterator spToBRItr = spbrDO.getRows("ServicePlanToBillRule", spToBRCriteria);
						// LinkedHashMap keeps the iterator's order. The source query sorts on
						// ORDERID.
						LinkedHashMap<Long, SPBillRuleDetails> spBillRuleDetailsMap = new LinkedHashMap<Long, SPBillRuleDetails>();
						while (spToBRItr.hasNext())
						{
							Row spToBRRow = (Row) spToBRItr.next();
							Long spBrId = (Long) spToBRRow.get("SPBRID");
							Long billRuleId = (Long) spToBRRow.get("BILLRULEID");
							Long orderId = (Long) spToBRRow.get("ORDERID");
							Double spbrFixedCostPerReq = (Double) spToBRRow.get("FIXEDCOSTPERREQ");
							Double spbrFixedCostPerHour = (Double) spToBRRow.get("FIXEDCOSTPERHOUR");
							Double spbrOpHourCost = (Double) spToBRRow.get("OPHOURCOST");
							Double spbrNonOpHourCost = (Double) spToBRRow.get("NONOPHOURCOST");
							Double spbrWeekendHourCost = (Double) spToBRRow.get("WEEKENDHOURCOST");
							Double spbrHolidayHourCost = (Double) spToBRRow.get("HOLIDAYHOURCOST");
							// Contract-level rules are priced with the plan type and
							// differential-pricing flag of the contract's own service plan.
							CostDetails spbrcostDetails = createCostDetails(spDet.getPlanType(), spDet.getDiffrentialPricing(),
									spbrFixedCostPerReq, spbrFixedCostPerHour, spbrOpHourCost,
									spbrNonOpHourCost, spbrWeekendHourCost, spbrHolidayHourCost);
							SPBillRuleDetails billRuleDetails = new SPBillRuleDetails(spBrId, billRuleId, orderId, spbrcostDetails);
							spBillRuleDetailsMap.put(spBrId, billRuleDetails);
						}
						conDet.setSPBillRuleDetailsMap(spBillRuleDetailsMap);
						contractsMap.put(contractId, conDet);
					}
				}
				CacheUtil.addToCache("ACCOUNTCONTRACT_DETAILS_MAP", contractsMap, tableNames);
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}
		return contractsMap;
	}

	/**
	 * Get the ServicePlan cache map. During first time, constructs cache map for Service Plans and update SLA details for service plan
	 * 
	 * @return Service plan cache Map
	 * @throws Exception
	 */
	private HashMap<Long, ServicePlanDetails> getServicePlanCache() throws Exception 
	{
		ArrayList<String> tableNames = new ArrayList<String>();
		tableNames.add("ServicePlan");
		tableNames.add("ServicePlanToBillRule");
		
		// This is rebuilt when the cache entry for ServicePlan and ServicePlanToBillRule is
		// absent. Errors are only printed, as in the contract cache.
		HashMap<Long, ServicePlanDetails> servicePlansMap = (HashMap<Long, ServicePlanDetails>) CacheUtil.getFromCache("SERVICE_PLAN", tableNames,false);
		if(servicePlansMap == null)
    	  {
			try
			{
				SelectQuery sQuery = new SelectQueryImpl(Table.getTable("ServicePlan"));
				sQuery.addSelectColumn(Column.getColumn("ServicePlan", "*"));
				DataObject serDO = DataAccessUtil.getInstance().get(sQuery);
				servicePlansMap = new HashMap<Long, ServicePlanDetails>();
				Iterator serIter = serDO.getRows("ServicePlan");
				if(serIter.hasNext())
				{
					// True selects mappings whose CONTRACTID is null, which are the plan-level
					// rules.
					DataObject spbrDO = getSpBrDO(true);
					// This class returns null. The value is used only under the SCP license check
					// below.
					DataObject spSLADO = getSpSLADO();
					while(serIter.hasNext())
					{
						Row serRow = (Row)serIter.next();
						Long spID = (Long)serRow.get("SERVICEPLANID");
						String spName = (String)serRow.get("SERVICEPLANNAME");
						String servicePlanType = (String)serRow.get("PLANTYPE");
						// The stored Long is narrowed to int.
						int billingMode = ((Long)serRow.get("BILLINGMODE")).intValue();
						Long fixedAllowence = (Long)serRow.get("FIXEDMONTHLYUNITS");
						Double fixedBaseCharge = (Double)serRow.get("FIXEDMONTHLYCHARGES");
						Boolean blockRequest = (Boolean)serRow.get("BLOCKREQUEST");
						String timePeriod = (String)serRow.get("TIMEPERIOD");
						Boolean diffPricing = (Boolean)serRow.get("DIFFERENTIALPRICING");
						Boolean isActive  = (Boolean)serRow.get("ISACTIVE");
						
						// Only one of these two stays 0.0. FIXEDHOURCOST fills the other.
						Double fixedCostPerReq = 0.0;
						Double fixedCostPerHour = 0.0;
						Double opHourCost = (Double)serRow.get("OPERATIONALHOURCOST");
						Double nonOpHourCost = (Double)serRow.get("NONOPERATIONALHOURCOST");
						Double weekendHourCost = (Double)serRow.get("WEEKENDHOURCOST");
						Double holidayHourCost  = (Double)serRow.get("HOLIDAYHOURCOST");
						Boolean rollOverUnits = (Boolean)serRow.get("ROLLOVERUNITS");
						Boolean allowAddCharges = (Boolean)serRow.get("ALLOWADDCHARGES");
						Boolean allowTimeModify = (Boolean)serRow.get("ALLOWTIMEMODIFY");
						Boolean deductOnlyOperhours = (Boolean)serRow.get("DEDUCTONLYOPERHOURS");
						
						// The single FIXEDHOURCOST column is an hourly rate for flat "Charge Per
						// Hour" plans and a per-request cost for every other plan.
						if("Charge Per Hour".equals(servicePlanType) && !diffPricing) {
							fixedCostPerHour = (Double)serRow.get("FIXEDHOURCOST");
						}
						else
						{
							fixedCostPerReq = (Double)serRow.get("FIXEDHOURCOST");
						}
						CostDetails costDetails = createCostDetails(servicePlanType, diffPricing, fixedCostPerReq, fixedCostPerHour, opHourCost, nonOpHourCost, weekendHourCost, holidayHourCost);
						
						
						ServicePlanDetails sdDet = new ServicePlanDetails(spID, spName, servicePlanType, billingMode, fixedAllowence, fixedBaseCharge, blockRequest, timePeriod, costDetails, isActive, rollOverUnits, allowAddCharges, allowTimeModify, deductOnlyOperhours);
						sdDet.setDiffrentialPricing(diffPricing);
						
						LinkedHashMap<Long, SPBillRuleDetails> spBillRuleDetailsMap = new LinkedHashMap<Long, SPBillRuleDetails>();
						Criteria spToBRCriteria = new Criteria(Column.getColumn("ServicePlanToBillRule", "SERVICEPLANID"), serRow.get("SERVICEPLANID"), 0);
						// Inactive mappings are left out of the plan's rule map.
						spToBRCriteria = spToBRCriteria.and(new Criteria(Column.getColumn("ServicePlanToBillRule", "ISACTIVEMAPPING"), true, 0));
						Iterator spToBRItr = spbrDO.getRows("ServicePlanToBillRule", spToBRCriteria);
						while(spToBRItr.hasNext())
						{
							Row spToBRRow = (Row)spToBRItr.next();
							Long spBrId = (Long)spToBRRow.get("SPBRID");
							Long billRuleId = (Long)spToBRRow.get("BILLRULEID");
							Long orderId = (Long)spToBRRow.get("ORDERID");
							Double spbrFixedCostPerReq = (Double)spToBRRow.get("FIXEDCOSTPERREQ");
							Double spbrFixedCostPerHour = (Double)spToBRRow.get("FIXEDCOSTPERHOUR");
							Double spbrOpHourCost = (Double)spToBRRow.get("OPHOURCOST");
							Double spbrNonOpHourCost = (Double)spToBRRow.get("NONOPHOURCOST");
							Double spbrWeekendHourCost = (Double)spToBRRow.get("WEEKENDHOURCOST");
							Double spbrHolidayHourCost  = (Double)spToBRRow.get("HOLIDAYHOURCOST");
							
							CostDetails spbrcostDetails = createCostDetails(servicePlanType, diffPricing, spbrFixedCostPerReq, spbrFixedCostPerHour, spbrOpHourCost, spbrNonOpHourCost, spbrWeekendHourCost, spbrHolidayHourCost);
							
							SPBillRuleDetails billRuleDetails = new SPBillRuleDetails(spBrId, billRuleId, orderId, spbrcostDetails);
							spBillRuleDetailsMap.put(spBrId, billRuleDetails);
						}
						
						sdDet.setSPBillRuleDetailsMap(spBillRuleDetailsMap);
						// update SLA properties - only with SCP license
						if(ServiceDeskUtil.isSCPLicense())
						{
							updateServicePlanSlaMappingDetails(sdDet, spSLADO);
						}		
						servicePlansMap.put(spID, sdDet);
					}
				}			
				CacheUtil.addToCache("SERVICE_PLAN", servicePlansMap, tableNames);
			}
			
			
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
    	}
		return servicePlansMap;
	}

	/**
	 * Base version has no SLA data. A subclass may override it.
	 */
	protected DataObject getSpSLADO() throws Exception 
	{
		return null;
	}


    /**
     * Gets the SP BillRule DataObject based on isForSP either ServicePlanId or ContractId is NULL
     * 
     * @param isForSP
     * @return
     * @throws Exception
     */
    protected DataObject getSpBrDO(boolean isForSP) throws Exception
    {
    	SelectQuery sQuery = new SelectQueryImpl(Table.getTable("ServicePlanToBillRule"));
		sQuery.addSelectColumn(Column.getColumn("ServicePlanToBillRule", "*"));
		// The ORDERID sort is what gives the callers' LinkedHashMaps their rule order.
		sQuery.addSortColumn(new SortColumn(Column.getColumn("ServicePlanToBillRule","ORDERID"),true));
		Criteria crit = null;
		if(isForSP)
		{
			crit = new Criteria(Column.getColumn("ServicePlanToBillRule", "CONTRACTID"),null,0);
		}
		else
		{
			crit = new Criteria(Column.getColumn("ServicePlanToBillRule", "SERVICEPLANID"),null,0);
		}
		crit = crit.and(new Criteria(Column.getColumn("ServicePlanToBillRule", "ISACTIVEMAPPING"), true, 0));
		sQuery.setCriteria(crit);
		return DataAccessUtil.getInstance().get(sQuery);
    }


    /**
	 * Creates the costdetails object based on input values
	 * 
	 * @param servicePlanType
	 * @param diffPricing
	 * @param fixedCostPerReq
	 * @param fixedCostPerHour
	 * @param opHourCost
	 * @param nonOpHourCost
	 * @param weekendHourCost
	 * @param holidayHourCost
	 * @return
	 */
	private CostDetails createCostDetails(String servicePlanType, Boolean diffPricing,
			Double fixedCostPerReq, Double fixedCostPerHour, Double opHourCost,
			Double nonOpHourCost, Double weekendHourCost, Double holidayHourCost) {
		// A flat hourly plan charges the same rate in every time band. For example,
		// fixedCostPerHour 50.0 makes the operational, non-operational, weekend and holiday costs
		// all 50.0, and the passed band values are ignored.
		if("Charge Per Hour".equals(servicePlanType) && !diffPricing) {
			opHourCost = fixedCostPerHour;
			nonOpHourCost = fixedCostPerHour;
			weekendHourCost = fixedCostPerHour;
			holidayHourCost = fixedCostPerHour;
		}
		CostDetails costDetails = new CostDetails(fixedCostPerReq, fixedCostPerHour, opHourCost, nonOpHourCost, weekendHourCost, holidayHourCost);
		return costDetails;
	}
	
	
	
	/**
	 * Return the currency in which contract costs are defined for the given contract id.
	 * 
	 * @param contractId
	 * @return currency - if contract available, Otherwise returns null
	 * @throws Exception
	 */
	public String getContractCurrency(Long contractId) throws Exception
	{
		if (contractId != null)
		{
			DataObject contractDO = getContractDO(contractId);
			if (!contractDO.isEmpty())
			{
				Row contractRow = contractDO.getRow("AccountContract");
				return (String) contractRow.get("CURRENCY");
			}
		}
		return null;
	}
	
	public boolean showDiffHours ()  {
        // This class always answers false.
        return false;
    }
	
	public boolean showDiffHoursSLABased() throws Exception 
	{
    	return MSPDeskUtil.getInstance().getGlobalconfigBooleanValue("WORKLOG","SHOW_DIFF_HOURS_SLA_BASED");
    }
	
	/**
	 * Returns true if request is billable else false
	 * 
	 * @param requestId
	 * @return true if request is billable else false
	 * @throws Exception
	 */
	public Boolean isBillable(Long requestId) throws Exception
	{
		// This returns the row's ISBILLABLE flag. A request with no NonBillableRequests row counts
		// as not billable.
		DataObject dobj = DataAccessUtil.getInstance().get("NonBillableRequests",new Criteria(new Column("NonBillableRequests","REQUESTID"),requestId,0));
		if(dobj != null && !dobj.isEmpty())
		{
			Row row = dobj.getRow("NonBillableRequests");
			return ((Boolean)row.get("ISBILLABLE")).booleanValue();
		}
		return false;
	}

	/**
	 * Returns true if billing is enabled for given account
	 * 
	 * @param accountId
	 * @return
	 * @throws Exception
	 */
	public boolean isBillingEnabledForAccount(Long accountId) throws Exception 
	{
		DataObject obj = getActiveContractDO(accountId);
		// True as soon as the active-contract DataObject holds any row.
		if (obj.isEmpty())
		{
			return false;
		}
		else
		{
			return true;
		}
	}

	/**
	 * Returns true if this workorderId falls under any active contract
	 * 
	 * @param workOrderId
	 * @return
	 * @throws Exception
	 */
	public boolean isBillingEnabled(Long workOrderId) throws Exception 
	{
		Long contractId = getContractId(workOrderId);
		// getContractStatus always returns one of four non-null strings, so the equals call below
		// cannot meet null.
		String status = getContractStatus(contractId);
		if(status.equals("ACTIVE")){
			return true;
		}
		else{
			return false;
		}

	}

	/**
	 * returns contract status based on condition specified
	 * @param contractId
	 * @return String
	 * @throws Exception
	 */
	public String getContractStatus(Long contractId) throws Exception{
		DataObject dob = getContractDO(contractId);
		return getContractStatus(dob);
	}
	/**
	 * returns contract status based on condition specified
	 * @param dob
	 * @return String
	 * @throws Exception
	 */
	public String getContractStatus(DataObject dob) throws Exception{
		// No matching contract row leaves the table absent, which gives "NOCONTRACT".
		if(dob.containsTable("AccountContract")){
			// The active flag is checked first, so an active contract is "ACTIVE" even if its
			// STARTDATE lies ahead. An inactive one is "FUTURECONTRACT" only while STARTDATE, in
			// epoch milliseconds, is still in the future.
			if((Boolean)dob.getRow("AccountContract").get("ISACTIVECONTRACT")){
				return "ACTIVE";
			}
			else if((Long)dob.getRow("AccountContract").get("STARTDATE") > System.currentTimeMillis())
			{
				return "FUTURECONTRACT";
			}
			else
			{
				return "INACTIVE";
			}
		}
		else{
			return "NOCONTRACT";
		}
	}

	/**
	 * Add the consumed part to the billing table
	 * 
	 * @param contractId
	 * @param unit
	 * @param operUnits
	 * @param requestId
	 * @param worklogId
	 * @throws Exception
	 */
	
	public void addConsumedUnits(Long contractId, Long unit, Long operUnits, Long requestId, Long worklogId) throws Exception
	{
		// Callers without a module are recorded as requests.
		addConsumedUnits(contractId,unit, operUnits,requestId,worklogId,"request");
	}
	
	public void addConsumedUnits(Long contractId, Long unit, Long operUnits, Long workOrderId, Long worklogId, String module) throws Exception
	{
		SelectQuery sq = new SelectQueryImpl(Table.getTable("BillCycle"));
		sq.addSelectColumn(Column.getColumn("BillCycle","*"));
		sq.setCriteria(new Criteria(Column.getColumn("BillCycle","CONTRACTID"),contractId,0));
		DataObject dobj = DataAccessUtil.getInstance().get(sq);
		// With no BillCycle row for the contract nothing is updated, notified or recorded in
		// history.
		if (!dobj.isEmpty())
		{
			// Parsing through toString accepts whatever numeric type the column holds, as long as
			// its text is an integer.
			Long consumedUnits = new Long(dobj.getRow("BillCycle").get("CONSUMEDUNITS").toString());
			Long operConsumedUnits = new Long(dobj.getRow("BillCycle").get("OPERATIONALCONSUMEDUNITS").toString());
			Row row = dobj.getRow("BillCycle");
			// The unit may be negative to give allowance back. For example, consumed 3 plus unit
			// -5 gives -2, which is stored as 0.
			consumedUnits = consumedUnits+unit;
			operConsumedUnits = operConsumedUnits + operUnits;
			// Negative values are avoided in the consumedunits table columns.
			if(consumedUnits<0)
				consumedUnits = 0l;
			if(operConsumedUnits<0)
				operConsumedUnits = 0l;
			row.set("CONSUMEDUNITS", consumedUnits);
			row.set("OPERATIONALCONSUMEDUNITS", operConsumedUnits);
			dobj.updateRow(row);
			ResourcesUtil.getInstance().update(dobj);
			
			// Plans that deduct only operational hours report the operational total; others report
			// the overall total.
			if(isDeductOnlyOperAllowance(getServicePlanIdFromContId(contractId))){
				notifyUsage(contractId, operConsumedUnits);
			}
			else{
				notifyUsage(contractId, consumedUnits);
			}
			// Entry for History
			addHistoryForAllowanceConsumption(contractId,unit, operUnits,workOrderId,worklogId,module);
		}
	}
	
	private void addHistoryForAllowanceConsumption(Long contractId, Long unit, Long operUnits, Long workOrderId, Long worklogId, String module) throws Exception
	{
		if(workOrderId != null)
    	{
        	DataObject historyDO = ResourcesUtil.getInstance().constructDataObject();
        	addEntityHistoryForBilling(workOrderId, ServiceDeskUtil.getInstance().getUserIdFromAPIContext(), historyDO, "History for Contract Allowance Consumption", "ConsumeAllowance", module);
        	Object historyId = null;
        	// The history id comes from the table that matches the module. Any module other than
        	// "request" or "task" leaves it null.
        	if(module.equals("request")){
        		historyId = historyDO.getRow("WorkOrderHistory").get("HISTORYID");
        	}
        	else if(module.equals("task")){
        		historyId = historyDO.getRow("TaskDetailsHistory").get("HISTORYID");
        	}
        	addEntityHistoryDiffForBilling(historyDO, historyId, "Contract", contractId.toString(), module);
        	if(worklogId != null){
        		addEntityHistoryDiffForBilling(historyDO, historyId, "Worklog", worklogId.toString(), module);
        	}
        	addEntityHistoryDiffForBilling(historyDO, historyId, "Total Consumed Allowance", unit.toString(), module);
        	addEntityHistoryDiffForBilling(historyDO, historyId, "InternalReference", "History for Contract Allowance Consumption", module);
        	// The operational entry is added only when some operational units were consumed.
        	if(!operUnits.equals(0l)){
        		addEntityHistoryDiffForBilling(historyDO, historyId, "Operational Consumed Allowance", operUnits.toString(), module);
        	}
        	ResourcesUtil.getInstance().add(historyDO);
    	}
	}
	
}
