package com.adventnet.mspdesk.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.mspdesk.cache.util.MSPCacheUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.notification.util.NotificationStringParser;
import com.adventnet.servicedesk.reports.utils.ReportUtil;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.MSPBillingUtilStub;
import com.adventnet.servicedesk.utils.MSPWorkOrderUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.utils.MSPWorklogUtil;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONObject;

public class MSPBillingUtil implements MSPBillingUtilStub{
    
    private static Logger logger = Logger.getLogger("com.adventnet.mspdesk.billing.MSPBillingUtil");
    
    /**
     * Returns the account's contracts whose dates touch the requested window, one row each as
     * {CONTRACTID, STARTDATE, CLOSEDDATE}, or null when none match. Every matched row needs all
     * three columns set, since the casts unbox to long.
     */
    public long[][] getContractsWithStartEndTime(Long startTime, Long endTime, Long accountId) throws Exception{
        SelectQuery sq=new SelectQueryImpl(Table.getTable("AccountContract"));
        sq.addSelectColumn(Column.getColumn("AccountContract", "*"));
        Column startDateCol=Column.getColumn("AccountContract", "STARTDATE");
        Column closeDateCol=Column.getColumn("AccountContract", "CLOSEDDATE");
        Criteria startTimeCrit=getInBetween(startDateCol,startTime,endTime);
        Criteria endTimeCrit=getInBetween(closeDateCol,startTime,endTime);
        Criteria stTimeLess=new Criteria(startDateCol,startTime,6);
        Criteria endTimeGrt=new Criteria(closeDateCol,startTime,4);
        Criteria finalCrit=(startTimeCrit.or(endTimeCrit)).or(stTimeLess.and(endTimeGrt));
        finalCrit=finalCrit.and( new Criteria(Column.getColumn("AccountContract", "ACCOUNTID"),accountId,0));
        sq.setCriteria(finalCrit);
        logger.log(Level.FINE, "The query is:"+RelationalAPI.getInstance().getSelectSQL(sq));
        DataObject dobj= DataAccessUtil.getInstance().get(sq);
        logger.log(Level.FINE, "The contract dataobject is :"+dobj);
        if(dobj.isEmpty()){
            logger.log(Level.FINE,"Returning value is: null");
            return null;
        }
        Iterator itr=dobj.getRows("AccountContract");
        long contractArray[][]=new long[dobj.size("AccountContract")][3];
        Row contractRow=null;
        int i=0;
        while(itr.hasNext()){
        	contractRow=(Row)itr.next();
        	contractArray[i]=new long[3];
        	contractArray[i][0]=(Long)contractRow.get("CONTRACTID");
        	contractArray[i][1]=(Long)contractRow.get("STARTDATE");
        	contractArray[i][2]=(Long)contractRow.get("CLOSEDDATE");
        	i++;
        }
        // These read the last row the loop visited. They are used only when exactly one contract
        // matched, so then they describe that contract.
        long startTimeRowVal=(Long)contractRow.get("STARTDATE");
        long endTimeRowVal=(Long)contractRow.get("CLOSEDDATE");
        long contractId=(Long)contractRow.get("CONTRACTID");
        // A single contract that does not cover the whole range comes back as two rows, the second
        // a marker row. For a range of 100 to 200, a contract from 120 to 180 gives
        // {{id,120,180},{-3,0,0}}, and a contract from 100 to 180 gives marker -2. With two or
        // more contracts, or one contract that covers the range, no marker row is added.
        if(contractArray.length==1){
                if(startTimeRowVal>startTime || endTimeRowVal<endTime){
                	contractArray=new long[2][3];
                	contractArray[0][0]=contractId;
                	contractArray[0][1]=startTimeRowVal;
                	contractArray[0][2]=endTimeRowVal;
                	// second row marks how the single contract falls short of the range:
                	// -3 both ends, -1 starts later, -2 ends earlier
                	if(startTimeRowVal>startTime && endTimeRowVal<endTime){
                		contractArray[1][0]=-3L;
                	}else if(startTimeRowVal>startTime) {
                		contractArray[1][0]=-1L;
                	}else{
                		contractArray[1][0]=-2L;
                	}
                	contractArray[1][1]=0;
                	contractArray[1][2]=0;
                }
        }
        return contractArray;
    }
    
    private Criteria getInBetween(Column column,Object startTime,Object endTime){
       Criteria crit=new Criteria(column,startTime,4);
       crit=crit.and(new Criteria(column,endTime,6));
       return crit;
    }
    
    /**
     * Seeds LastAccountWorkorder with the latest work order id for an account that has no row yet.
     * An existing row is left untouched.
     */
    public void checkLastAccountWorkorder(Long accId) throws Exception{
    	SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("LastAccountWorkorder"));
    	sq.addSelectColumn(Column.getColumn("LastAccountWorkorder", "ACCOUNTID"));
    	sq.addSelectColumn(Column.getColumn("LastAccountWorkorder", "HELPDESKID"));
    	
    	Criteria crit = new Criteria(Column.getColumn("LastAccountWorkorder", "ACCOUNTID"), accId, 0);
        sq.setCriteria(crit);
        DataObject DO = DataAccessUtil.getInstance().get(sq);
        if(DO.isEmpty()){
        	Row lastWoRow = new Row("LastAccountWorkorder");
        	Long woId = MSPWorkOrderUtil.getInstance().getLastWoId();
        	lastWoRow.set("ACCOUNTID", accId);
        	lastWoRow.set("WORKORDERID", woId);
        	DO.addRow(lastWoRow);
        	ResourcesUtil.getInstance().add(DO);
        }
    }
    
    /**
     * Returns null, after logging, when the contract does not exist.
     */
    public ServicePlanDetails getServicePlanForContract(Long contractId) throws Exception {
        DataObject dobj = this.getContractDO(contractId);
        if(!dobj.isEmpty()){
            Row contRow = dobj.getRow("AccountContract");
            Long servicePlanId =(Long) contRow.get("SERVICEPLANID");
            return this.getServicePlan(servicePlanId);
        }else{
            logger.log(Level.SEVERE, "No Contract Exists with contractId :"+contractId);
        }
        return null;
    }
    
    /**
     * Expects the bill to join to a contract, a service plan and an account definition; without
     * them there is no AccountContract row to take accId from. The subject arguments are account
     * name, today's date as yyyy-MM-dd, and contract name, in the order the bundle message uses
     * them.
     */
    public HashMap getBillMailValues(Long billId) throws Exception{
    	Locale locale=ResourcesUtil.getInstance().getLocale(ServiceDeskUtil.getInstance().getUserId());
    	SDResourceBundle bnd = new SDResourceBundle(locale);
    	SelectQuery sq= new SelectQueryImpl(Table.getTable("BillHistory"));
    	String[] joinCol1={"CONTRACTID"};
    	String[] joinCol2={"CONTRACTID"};
    	sq.addJoin(new Join("BillHistory","AccountContract",joinCol1, joinCol2,2));
    	sq.setCriteria(new Criteria(Column.getColumn("BillHistory", "BILLID"), billId,0));
    	sq.addJoin(new Join("AccountContract","ServicePlan",new String[]{"SERVICEPLANID"},new String[]{"SERVICEPLANID"},2));
    	sq.addJoin(new Join("AccountContract","AccountDefinition",new String[]{"ACCOUNTID"},new String[]{"ORG_ID"},2));
    	sq.addSelectColumn(Column.getColumn("AccountContract", "*"));
    	sq.addSelectColumn(Column.getColumn("ServicePlan", "*"));
    	sq.addSelectColumn(Column.getColumn("BillHistory", "*"));
    	sq.addSelectColumn(Column.getColumn("AccountDefinition", "*"));
    	DataObject coDO=DataAccessUtil.getInstance().get(sq);
    	Row contRow=coDO.getRow("AccountContract");
    	Long accId=(Long)contRow.get("ACCOUNTID");
    	String contractName=(String)contRow.get("CONTRACTNAME");
    	String description=NotificationStringParser.getInstance().getNotificationString(coDO,bnd.getString("sdp.msp.billing.billemail.message"));
    	String date = new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis()));
    	HashMap<String,String> map = new HashMap<String,String>();
    	map.put("description", description);
    	map.put("subject", bnd.getString("sdp.msp.billing.billemail.subject",new Object[]{AccountUtil.getInstance().getAccountName(accId),date,contractName}));
    	return map;
    }
    
    /**
     * returns false, if we can restrict the user viewing the total charge per view.
     */
    public boolean isAllowedToViewTotalCost(){
        boolean result=false;
        try{
            if(!result){
                result = ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin",ServiceDeskUtil.getInstance().getUserId());
                if(!result){
                    result = MSPDeskUtil.getInstance().getGlobalconfigBooleanValue("BILLING", "SHOW_TOTAL_CHARGE");
                }
            }
        }catch (Exception e) {
            result =false;
            e.printStackTrace();
        }
        return result;
    }
    
    /**
     * SDAdmin users always see it. Others follow the Jobsheet ShowWLTotalCost setting, which
     * defaults to "true" and is compared case-insensitively. Unlike isAllowedToViewTotalCost,
     * exceptions propagate.
     */
    public boolean showWLTotalCostInJobSheet() throws Exception{
        if(!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
            String returnVal =  GlobalConfigUtil.getInstance().getGlobalConfigValue("ShowWLTotalCost", "Jobsheet", "true");
            if("true".equals(returnVal.toLowerCase())){
                return true;
            }
            return false;
        }
        return true;
    }
    
    /**
     * Values must be Strings, or the casts throw ClassCastException. For example, DOOR_NO "12",
     * STREET "Main St", CITY "Pune" and COUNTRY "India" with sep "<br>" give "12 Main
     * St<br>Pune<br>India".
     */
    public String getOrgAddress(Hashtable hash,String sep){
    	String address="";
    	Object doorName = hash.get("DOOR_NO");
    	if (doorName!=null && !((String)doorName).equals("")) {
    		address=(String)doorName;
		}
    	Object street = hash.get("STREET");
    	if (street!= null && !((String)street).equals("")) {
    		if (address.trim().equals("")) {
    			address=(String)street;
    		}
    		else{
    			address=address+" "+(String)street;
    		}
		}
    	Object landmark = hash.get("LANDMARK");
    	if (landmark!=null && !((String)landmark).equals("")) {
    		if (address.trim().equals("")) {
    			address=(String)landmark;
    		}
    		else{
    			address=address+", "+(String)landmark;
    		}
		}
    	// This escape covers only door, street and landmark. City, state, country and postal code
    	// are escaped one by one as they are added, so moving this line later would escape them
    	// twice.
    	address = ReportUtil.getInstance().escapeSpecialCharacters(address);
    	Object city = hash.get("CITY");
    	if (city!=null && !((String)city).equals("")) {
    		city = ReportUtil.getInstance().escapeSpecialCharacters((String)city);
    		if (address.trim().equals("")) {
    			address=(String)city;
    		}
    		else{
    			address=address+sep+(String)city;
    		}
		}
    	Object state = hash.get("STATE");
    	if (state!=null && !((String)state).equals("")) {
    		state = ReportUtil.getInstance().escapeSpecialCharacters((String)state);
    		if (address.trim().equals("")) {
    			// A state with nothing before it keeps a trailing separator, as in "Ohio , ".
    			address=(String)state+" , ";
    		}
    		else{
    			address=address+", "+(String)state;
    		}
		}
    	Object country = hash.get("COUNTRY");
    	if (country!=null && !((String)country).equals("")) {
    		address=address+sep+ReportUtil.getInstance().escapeSpecialCharacters((String)country);
		}
    	// The "-" placeholder is set before the postal code is added, so a postal code alone
    	// yields "- 560001" and the empty check below never holds.
    	if (address.trim().equals("")) {
			address="-";
		}
    	Object postalCode = hash.get("POSTALCODE");
    	if (postalCode!=null && !((String)postalCode).equals("")) {
    		postalCode = ReportUtil.getInstance().escapeSpecialCharacters((String)postalCode);
    		if(address.trim().equals("")){
    			address = (String)postalCode;
    		}else{
    			address+=" "+postalCode;
    		}
		}
    	return address;
    }
    
    public boolean billUnclosed(Long contractID) throws Exception
    {
    	// Null and -1 mean no contract and answer false without touching the cache. A contract
    	// missing from the map, or one with a null flag, also answers false.
    	if ( contractID == null || contractID == -1 ) {
    		return false;
    	}
    	
    	HashMap billUnclosedMap = this.getBillUnclosedMap();
    	logger.log(Level.INFO, "Bill Unclosed Map::: " + billUnclosedMap);
    	Object billUnclosedVal = billUnclosedMap.get(contractID);
    	Boolean result;
    	if(billUnclosedVal == null){
    		result =  false;
    	} else {
    		result = (Boolean) billUnclosedVal;
    	}
    	logger.log(Level.FINE, "Bill Unclosed Workorders for ContractID {0} : {1}",new Object[]{contractID,result});
    	return result;
    }
    
    public HashMap getBillUnclosedMap() throws Exception
    {	
    	ArrayList tableNames = new ArrayList(1);
    	tableNames.add("AccountContract");
    	// The map is cached under BILL_UNCLOSED against the AccountContract table. When the cache
    	// has none, it is built from every contract.
    	HashMap billUnclosedMap = (HashMap)CacheUtil.getFromCache("BILL_UNCLOSED",tableNames,false);
    	if(billUnclosedMap == null) {
    		SelectQuery sq = new SelectQueryImpl(Table.getTable("AccountContract"));
        	sq.addSelectColumn(Column.getColumn("AccountContract", "CONTRACTID"));
        	sq.addSelectColumn(Column.getColumn("AccountContract", "BILLUNCLOSED"));
        	DataObject dobj = DataAccessUtil.getInstance().get(sq);
        	Iterator objRows = dobj.getRows("AccountContract");
        	billUnclosedMap = new HashMap();
        	while(objRows.hasNext()) {
        		Row row = (Row) objRows.next();
        		billUnclosedMap.put(row.get("CONTRACTID"), row.get("BILLUNCLOSED"));
        	}
        	CacheUtil.addToCache("BILL_UNCLOSED", billUnclosedMap, tableNames);
    	}
    	return billUnclosedMap;
    }
    
    public Hashtable getServicePlanNames() throws Exception{
        // Unlike getServicePlanDetails(column), this overload leaves out inactive plans.
        return getServicePlanNames(false);
    }
    
    public Hashtable getServicePlanNames(Boolean includeAllSp) throws Exception{
        return getServicePlanDetails("name",includeAllSp);
    }

    
    public Hashtable getServicePlanTypes() throws Exception {
        return getServicePlanDetails("type");
    }
    
    public Hashtable getServicePlanDetails(String column) throws Exception {
        return getServicePlanDetails(column, true);
    }
    
    public Hashtable getServicePlanDetails(String column, Boolean includeInactive) throws Exception{
        Hashtable servicePlanDetails = new Hashtable();
        HashMap<Long, ServicePlanDetails> servicePlanCache = getServicePlanCache();
        for (Long key : servicePlanCache.keySet()) {
            ServicePlanDetails spDet = servicePlanCache.get(key);
            Boolean isActive = spDet.getIsActive();
            Object value = null;
            if("name".equals(column)){
                value = spDet.getServicePlanName();
            }else if("type".equals(column)){
                value = spDet.getPlanType();
            }
            // isActive is unboxed before includeInactive is checked, so a plan with a null active
            // flag throws even when inactive plans are requested. The value check also keeps nulls
            // out of the Hashtable, which rejects them. Any column other than "name" or "type"
            // gives an empty table.
            if (value != null && (isActive || includeInactive)) {
                servicePlanDetails.put(key, value);
            }
        }
        return servicePlanDetails;
    }
    
    public Hashtable getBillingModes() throws Exception{
    	Hashtable billingModes = new Hashtable();
    	SelectQuery sq = new SelectQueryImpl(Table.getTable("BillingMode"));
    	sq.addSelectColumn(Column.getColumn("BillingMode", "*"));
    	DataObject dobj = DataAccessUtil.getInstance().get(sq);
    	Iterator objRows = dobj.getRows("BillingMode");
    	while(objRows.hasNext()){
    		Row row = (Row)objRows.next();
    		billingModes.put(row.get("MODEID"), row.get("MODENAME"));
    	}
    	return billingModes;
    }

    /**
     * Keys are fixed cycle identifiers, and values are labels in the current user's locale.
     */
    public Hashtable getBillcycles() throws Exception{
    	Locale locale=ResourcesUtil.getInstance().getLocale(ServiceDeskUtil.getInstance().getUserId());
    	SDResourceBundle bnd = new SDResourceBundle(locale);
        Hashtable billingcycles = new Hashtable();
        billingcycles.put("Weekly",bnd.getString("sdp.msp.admin.serviceplan.weekly"));
        billingcycles.put("Monthly",bnd.getString("sdp.msp.admin.serviceplan.monthly"));
        billingcycles.put("Quarterly",bnd.getString("sdp.msp.admin.serviceplan.quarterly"));
        billingcycles.put("HalfYearly",bnd.getString("sdp.msp.admin.serviceplan.halfyearly"));
        billingcycles.put("Yearly",bnd.getString("sdp.msp.admin.serviceplan.yearly"));
        billingcycles.put("ContractLength",bnd.getString("sdp.msp.admin.serviceplan.contract.length"));
        return billingcycles;
    }
    
    /**
     * Keys are the stored plan type strings, and values are labels in the current user's locale.
     */
    public Hashtable getSPTypes() throws Exception{
    	Locale locale=ResourcesUtil.getInstance().getLocale(ServiceDeskUtil.getInstance().getUserId());
    	SDResourceBundle bnd = new SDResourceBundle(locale);
    	Hashtable spTypes = new Hashtable();
    	spTypes.put("Charge Per Hour", bnd.getString("sdp.msp.admin.serviceplan.chargeperhour"));
    	spTypes.put("Charge Per Incident", bnd.getString("sdp.msp.admin.serviceplan.chargeperrequest"));
    	spTypes.put("Fixed Charge", bnd.getString("sdp.msp.admin.serviceplan.fixedcharge"));
    	return spTypes;
    }
    
    public Long getPayBeforeDays(Long contractId) throws Exception{
        Criteria crit = new Criteria(Column.getColumn("AccountContract", "CONTRACTID"), contractId, 0);
        return (Long) DBUtilities.getInstance().getResultObject("AccountContract",crit,"PAYBEFORE");
    }
    
    public boolean checkWorkLogInBillCycle(Long chargeID,Long contractID) throws Exception {
        Long workLogCreatedTime = MSPWorklogUtil.getInstance().getWorkLogCreationTime(chargeID);
        Long previousBillDate = getPreviousBillDate(contractID);
        // A previous bill date of 0 counts as no bill yet, so every work log is in the cycle.
        // Otherwise the log must be strictly later: with a bill at 1000, a log at 1000 is outside
        // and one at 1001 is inside.
        if(previousBillDate == 0){
            return true;
        }
        if(workLogCreatedTime > previousBillDate){
            return true;
        }
        return false;
    }
    
    /**
     * Same rule as checkWorkLogInBillCycle, but the creation time is passed in directly.
     */
    public boolean isWorkLogInBillCycle(Long createdTime,Long contractID) throws Exception {
        Long previousBillDate = getPreviousBillDate(contractID);
        if(previousBillDate == 0){
            return true;
        }
        if(createdTime > previousBillDate){
            return true;
        }
        return false;
    }

    
    /**
     * Falls back from the contract's own format to the global REPORT_DATE_FORMAT setting, then to
     * GROUPDATEFORMAT of the first CustomReportSettings row. The contract must exist, because its
     * row is read without a check.
     */
    public String getReportDateFormat(Long contractID) throws Exception {
        String dateFormat = null;
        DataObject dobj = DataAccessUtil.getInstance().get("AccountContract", new Criteria(Column.getColumn("AccountContract","CONTRACTID"),contractID,0));
        Row contRow = dobj.getRow("AccountContract");
        dateFormat = (String)contRow.get("REPORTDATEFORMAT");
        if(dateFormat == null){
            dateFormat = GlobalConfigUtil.getInstance().getGlobalConfigValue("DATE_FORMAT","REPORT_DATE_FORMAT");
            if(dateFormat == null){
                SelectQuery sq = new SelectQueryImpl(Table.getTable("CustomReportSettings"));
                sq.addSelectColumn(Column.getColumn("CustomReportSettings", "*"));
                dobj = DataAccessUtil.getInstance().get(sq);
                dateFormat = (String) dobj.getRow("CustomReportSettings").get("GROUPDATEFORMAT");
            }
        }
        return dateFormat;
    }
    
    public String getReportTimeFormat(Long contractID) throws Exception {
        String timeFormat = null;
        DataObject dobj = DataAccessUtil.getInstance().get("AccountContract", new Criteria(Column.getColumn("AccountContract","CONTRACTID"),contractID,0));
        Row contRow = dobj.getRow("AccountContract");
        timeFormat = (String)contRow.get("REPORTDATEFORMAT");
        if(timeFormat != null){
        	// For example, "dd-MM-yyyy" becomes "dd-MM-yyyy hh:mm a", a 12-hour clock with AM/PM.
        	// The fallback formats below are used as stored, with nothing appended.
        	timeFormat=timeFormat.concat(" hh:mm a");
        }
        if(timeFormat == null){
            timeFormat = GlobalConfigUtil.getInstance().getGlobalConfigValue("TIME_FORMAT","REPORT_DATE_FORMAT");
            if(timeFormat == null){
                SelectQuery sq = new SelectQueryImpl(Table.getTable("CustomReportSettings"));
                sq.addSelectColumn(Column.getColumn("CustomReportSettings", "*"));
                dobj = DataAccessUtil.getInstance().get(sq);
                timeFormat = (String) dobj.getRow("CustomReportSettings").get("DATEFORMAT");
            }
        }
        return timeFormat;
    }
    
    private static Set<String> billableModules = new HashSet<String>();
    public static boolean isBillableModule(String module){
        if (module == null) {
            return false;
        }
    	// The input is lower-cased before lookup, so entries must be stored in lower case to
    	// match. A null module is not billable.
    	return billableModules.contains(module.toLowerCase());
    }
    
    public static boolean isFixedChargeServicePlan(ServicePlanDetails servicePlanDetails) {
    	// Case-sensitive match on the same "Fixed Charge" key used in getSPTypes.
    	if(servicePlanDetails != null && "Fixed Charge".equals(servicePlanDetails.getPlanType())) {
    		return true;
    	}
        return false;
    }
    
    public HashMap<Long,ServicePlanDetails> getRechargeableServicePlans() throws Exception{        
        ArrayList<String> tableNames = new ArrayList<String>();
        tableNames.add("ServicePlan");
        HashMap<Long,ServicePlanDetails> rechargeableServicePlans = (HashMap)MSPCacheUtil.getFromCache("RECHARGEABLE_SERVICE_PLANS",tableNames,true);
        if(rechargeableServicePlans == null) {
            rechargeableServicePlans = new HashMap<Long,ServicePlanDetails>();
            HashMap<Long,ServicePlanDetails> allServicePlans = getServicePlanCache();
            for (Long key : allServicePlans.keySet()) {
                // A plan is kept only if it is not "Fixed Charge" and its billing mode is 2.
                if(!isFixedChargeServicePlan(allServicePlans.get(key)) && allServicePlans.get(key).getBillingMode() == 2) {
                    rechargeableServicePlans.put(key, allServicePlans.get(key));
                }
            }
            MSPCacheUtil.addToCache("RECHARGEABLE_SERVICE_PLANS", rechargeableServicePlans, tableNames);
            // The map returned is the one read back from the cache, not the one built above.
            rechargeableServicePlans = (HashMap)MSPCacheUtil.getFromCache("RECHARGEABLE_SERVICE_PLANS",tableNames,true);
        }
        return rechargeableServicePlans;
    }
    
    public boolean isRechargeableServicePlan(Long servicePlanId) throws Exception{
        HashMap rechargeableServicePlans = getRechargeableServicePlans();
        if(rechargeableServicePlans.containsKey(servicePlanId)) {
            return true;
        }
        // A plan that is not rechargeable is logged at SEVERE on every call, even though false is
        // an ordinary answer.
        logger.log(Level.SEVERE,"Service Plan {0} is not a rechargeable plan",new Object[]{servicePlanId});
        return false;
    }
    
    /**
     * A missing plan and an unset flag both answer false.
     */
    public Boolean isDeductOnlyOperAllowance(Long servicePlanId) throws Exception {
        ServicePlanDetails spDet = this.getServicePlan(servicePlanId);
        if(spDet != null && spDet.getDeductOnlyOperhours() != null){
            return spDet.getDeductOnlyOperhours();
        }
        return false;
    }

    
    /**
     * ERRORMSG is empty on success and holds the message otherwise. org.json drops a key whose
     * value is null, so an unset plan field leaves its key out.
     */
    public JSONObject getServicePlanDetailsAsJson(Long servicePlanId) throws Exception{
    	JSONObject detailsJson = new JSONObject();
    	ServicePlanDetails spDet = this.getServicePlan(servicePlanId);
    	if(spDet != null){
    		detailsJson.put("PLAN_TYPE", spDet.getPlanType());
    		detailsJson.put("BILLING_MODE", spDet.getBillingMode());
    		detailsJson.put("TECH_ADDITIONAL_CHARGES", spDet.getAllowAddCharges());
    		detailsJson.put("TECH_OVERWRITE_TIME", spDet.getAllowTimeModify());
    		detailsJson.put("CAN_ROUND_OFF", canRoundOff(spDet));
    		detailsJson.put("DIFF_PRICING", spDet.getDiffrentialPricing());
    		detailsJson.put("BLOCK_ADD_USAGE", spDet.getBlockRequest());
    		detailsJson.put("ERRORMSG", "");
    	}else{
    		detailsJson.put("ERRORMSG", "No Service Plan for ID " + servicePlanId.toString());
    	}
    	return detailsJson;
    }

}
