package com.adventnet.mspdesk.util;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.mspdesk.cache.util.MSPCacheUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.MSPBillingUtilStub;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class MSPBillingUtil implements MSPBillingUtilStub {

    
    private static Logger logger = Logger.getLogger("com.adventnet.mspdesk.billing.MSPBillingUtil"); // $NON-NLS-1$
    
    /**
     * Request Based plan type
     */
    public static final String REQUEST_BASED_PLAN = "request";
    /**
     * Hour Based plan type
     */
    public static final String HOUR_BASED_PLAN = "hour";
    /**
     * Charge Per Incident plan type
     */
    public static final String CHARGE_PER_INCIDENT = "Charge Per Incident"; // $NON-NLS-1$
    /**
     * Charge Per Hour plan type
     */
    public static final String CHARGE_PER_HOUR = "Charge Per Hour"; // $NON-NLS-1$
    /**
     * Fixed Charge plan type
     */
    public static final String FIXED_CHARGE = "Fixed Charge"; // $NON-NLS-1$
    /**
     * Expiry Escalation Rule column
     */
    public static final String EXPIRY_ESCALATEID_COLUMN = "EXPIRYESCALATEID"; // $NON-NLS-1$
    /**
     * Pre-expiry Escalation Rule column
     */
    public static final String PRE_EXPIRY_ESCALATEID_COLUMN = "PREEXPIRYESCALATEID"; // $NON-NLS-1$
    /**
     * Post-expiry Escalation Rule column
     */
    public static final String POST_EXPIRY_ESCALATEID_COLUMN = "POSTEXPIRYESCALATEID"; // $NON-NLS-1$
    /**
     * Usage Escalation Rule column
     */
    public static final String USAGE_ESCALATEID_COLUMN = "USAGEESCALATEID"; // $NON-NLS-1$
    /**
     * POST Paid Cost Type
     */
    public static final int POSTPAID = 1;
    /**
     * Prepaid paid Cost Type
     */
    public static final int PREPAID = 2;
    /**
     * Billed
     */
    public static final Long BILLED;
    /**
     * NOT Billed
     */
    public static final Long NOT_BILLED;
    /**
     * Billed
     */
    private static final String BILLED_STRING = "Billed"; // $NON-NLS-1$
    /**
     * Not Billed
     */
    private static final String NOT_BILLED_STRING = "Not Billed"; // $NON-NLS-1$
    /**
     * Billed Against Contract
     */
    public static final String BILLED_CONTRACT_STRING = "Contract"; // $NON-NLS-1$
    /**
     * Billed Against JobSheet
     */
    public static final String BILLED_JOBSHEET_STRING = "Job Sheet"; // $NON-NLS-1$
    
    /**
     * Helpdesk id to billing mode name to billing mode id, filled only by getDefaultBillingModes
     * and never cleared here.
     */
    private static final HashMap<Long, HashMap<String, Long>> BILLINGMODES = new HashMap<Long, HashMap<String, Long>>();
    
    private static final String[] HOUR_COST_FIELDS = {"operational_hour_cost","nonoperational_hour_cost","weekend_hour_cost","holiday_hour_cost"} ;
    
    /**
     * Only the "request" module is listed as billable.
     */
    private static Set<String> billableModules = new HashSet<String>();
    static {
        billableModules.add("request");
    }
    
    private static final List ACCOUNTCONTRACTATTAHCMENTTABLES = new ArrayList();
    
    private static boolean isRecalculateCostScheduleRunning = false;

    public static final Long ZERO_LONG;

    public static final long START_TIME_INC = -1L;

    public static final long END_TIME_INC = -2L;

    public static final long START_END_TIME_INC = -3L;
    
    static {

        // Fallback ids, used when BillingStatus is empty or the query throws. The finals are
        // assigned after the try, so they are always set.
        Long notBilledTemp = new Long(1);
        Long billedTemp = new Long(2);
        try {
            SelectQuery billingStatusQuery = new SelectQueryImpl(Table.getTable("BillingStatus")); //NO I18N
            billingStatusQuery.addSelectColumn(Column.getColumn("BillingStatus", "*"));
            DataObject billingStatusDO = null;
            billingStatusDO = DataAccessUtil.getInstance().get(billingStatusQuery);
            if ((billingStatusDO != null) && (!billingStatusDO.isEmpty())) {
                Criteria billingStatusCrit = new Criteria(Column.getColumn("BillingStatus", "BILLINGSTATUSNAME"), BILLED_STRING, 0); //NO I18N
                billedTemp = (Long)billingStatusDO.getValue("BillingStatus","BILLINGSTATUSID",billingStatusCrit); //NO I18N
                billingStatusCrit = new Criteria(Column.getColumn("BillingStatus", "BILLINGSTATUSNAME"), NOT_BILLED_STRING, 0); //NO I18N
                notBilledTemp = (Long)billingStatusDO.getValue("BillingStatus","BILLINGSTATUSID",billingStatusCrit); //NO I18N
            }
            logger.log(Level.INFO, "Initialized status constants");
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while initializing Billing Status constants:", e);
        }
        BILLED = billedTemp;
        NOT_BILLED = notBilledTemp;
        ACCOUNTCONTRACTATTAHCMENTTABLES.add("SDeskAttachment");
        ACCOUNTCONTRACTATTAHCMENTTABLES.add("AccContAttachment");
        ZERO_LONG = 0L;
    }
        
    /**
     * Loads the Job Sheet and Contract billing mode ids once per helpdesk from the thread's
     * MDHThreadLocal helpdesk and keeps them for later calls. A name with no row is simply absent
     * from the map. If the query finds nothing, an empty map is stored and not reloaded. On an
     * exception nothing is stored, so the next call retries and this call returns null.
     */
    public HashMap<String, Long> getDefaultBillingModes(){ 
        Long hepdeskid = MDHThreadLocal.getHelpdesk();
        if(!BILLINGMODES.containsKey(hepdeskid)){
            try {
                HashMap<String, Long> billingModeVsHelpDesk = new HashMap<String, Long>();
                
                    SelectQuery sq = new SelectQueryImpl(Table.getTable("WorklogBillingMode")); //NO I18N
                    sq.addSelectColumn(Column.getColumn("WorklogBillingMode","*")); //NO I18N
                    Criteria billingmodeCrit = new Criteria(Column.getColumn("WorklogBillingMode","BILLINGMODENAME"), BILLED_JOBSHEET_STRING, 0); //NO I18N
                    billingmodeCrit = billingmodeCrit.or(new Criteria(Column.getColumn("WorklogBillingMode","BILLINGMODENAME"), BILLED_CONTRACT_STRING, 0)); //NO I18N
                    sq.setCriteria(billingmodeCrit);
                    DataObject wlBilingModes = DataAccessUtil.getInstance().get(sq);
                    // A null result leaves an empty map, which is still stored for this helpdesk.
                    if(wlBilingModes != null) {
                        Iterator iter = wlBilingModes.getRows("WorklogBillingMode"); //NO I18N
                        while(iter.hasNext()) {
                            Row wlBilingModeRow = (Row)iter.next();
                            Long billingmodeid = wlBilingModeRow.getLong("BILLINGMODEID"); //NO I18N
                            if(wlBilingModeRow.getString("BILLINGMODENAME").equals(BILLED_JOBSHEET_STRING)) {
                                billingModeVsHelpDesk.put(BILLED_JOBSHEET_STRING, billingmodeid);
                            }
                            else if(wlBilingModeRow.getString("BILLINGMODENAME").equals(BILLED_CONTRACT_STRING)){
                                billingModeVsHelpDesk.put(BILLED_CONTRACT_STRING, billingmodeid);
                            }
                        }
                    }
                
                BILLINGMODES.put(hepdeskid,billingModeVsHelpDesk);
            } catch (Exception ex) {
                logger.log(Level.SEVERE,"Exception while initializing worklog billing mode constants:{0}", ex); //NO I18N
            }

        }
        return BILLINGMODES.get(hepdeskid); 
    }
       
    /**
     * Holder class, so the instance is created on first getInstance and the JVM runs this
     * initialiser once. A configured MSPBILLING_UTIL class takes precedence over a plain
     * MSPBillingUtil. If the lookup throws, the exception is only logged and instance stays null
     * for the life of the class.
     */
    private static class ObjectHolder {
        public static MSPBillingUtil instance;
        static {
            try {
                ServiceDeskUtil.getInstance();
                instance = (MSPBillingUtil) ServiceDeskUtil.getUtilClassInstance("MSPBILLING_UTIL", null); // NO I18N
                if (instance == null) {
                    instance = new MSPBillingUtil();
                }
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Unable to instantiate class for MSPBillingUtil:", e); // NO I18N
            }
        }
    }
    
    public static MSPBillingUtil getInstance() {
        return ObjectHolder.instance;
    }
    
    /**
     * To add Tax
     * @param taxName name of the Tax.
     * @param taxRate rate of the Tax.
     * @return taxId, Id of the tax type which is added.
     * @throws DataAccessException,Exception
     */
    public Long saveTaxType(String taxName, Double taxRate)throws DataAccessException, Exception{
        logger.log(Level.FINE,"name : {0}",taxName); //NO I18N
        StringBuilder addBuf = new StringBuilder();
        DataObject dobj1=ResourcesUtil.getInstance().constructDataObject();
        Row r_taxType= new Row("TaxType"); //NO I18N
        r_taxType.set("TAXNAME",taxName); //NO I18N
        r_taxType.set("TAXRATE",taxRate); //NO I18N
        dobj1.addRow(r_taxType);
        
        addBuf.append("***Adding Tax type***"); //NO I18N
        addBuf.append("Tax Name : ").append(taxName).append(", "); //No I18N
        addBuf.append("Tax Rate:").append(taxRate); //NO I18N
        // The system log entry is written before the row is added, so it is recorded even if the
        // add fails.
        ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Tax Type", addBuf.toString(), "", 2, 1); //NO I18N
        dobj1 = ResourcesUtil.getInstance().add(dobj1);  
        // TAXID is read from the DataObject returned by add, which carries the generated id.
        return (Long)dobj1.getRow("TaxType").get("TAXID"); //NO I18N
    }
    
    public boolean isRequestInContract (final Long workOrderId) throws Exception {
        Long contractId = getContractId(workOrderId);
        
        // A contract id of 0 means the work order has no contract.
        if (contractId.longValue() != 0L) {
            return true;
        } else {
            return false;
        }
    }
        
    /**
     * This is method is added to check whether the the selected archieved request is configured with a contract or not
     * @param arcWoID - Archieved Request ID
     * @return boolean
     * @throws Exception
     */
    public boolean isArcRequestInContract (final Long arcWoID) throws Exception {
        // An archived request counts as in a contract when any Arc_WorkorderToContract row exists
        // for it.
        SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("Arc_WorkorderToContract"));
        Criteria crit = new Criteria(Column.getColumn("Arc_WorkorderToContract","WORKORDERID"), arcWoID, 0);
        sq.setCriteria(crit);
        sq.addSelectColumn(Column.getColumn("Arc_WorkorderToContract", "*"));
        DataObject dob = DataAccessUtil.getInstance().get(sq);
        if (dob !=null && !dob.isEmpty()) {
            return true;
        }
        return false;
    }
    /**
     * The plan type comes from the work order's contract, so the result follows whatever
     * getContractId returns.
     */
    public boolean isIncidentBasedRequest (final Long workOrderId) throws Exception {
        Long contractId = getContractId(workOrderId);
        String planType = getPlanType(contractId);
        return isIncidentBasedServicePlan(planType);
    }

    /**
     * Charge Per Incident and Fixed Charge are incident based; Charge Per Hour, any other value
     * and null are not.
     */
    public static boolean isIncidentBasedServicePlan(String planType) {
        if (CHARGE_PER_INCIDENT.equals(planType) || FIXED_CHARGE.equals(planType)) {
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * Three outcomes: the stored work order id; 0 when the account has a row whose WORKORDERID is
     * null; -1 when the account has no row at all.
     */
    public Long getLastAccountWorkOrderId(Long accId) throws Exception {
        Column col = Column.getColumn("LastAccountWorkorder", "ACCOUNTID");
        Criteria crt = new Criteria(col, accId, 0);
        DataObject lastAccountWorkOrderDO = getLastAccountWorkOrderDO();
        Long marginWoId = (Long)lastAccountWorkOrderDO.getValue("LastAccountWorkorder", "WORKORDERID", crt);
        if(marginWoId == null) {
            if(lastAccountWorkOrderDO.getRow("LastAccountWorkorder", crt) != null) {
                marginWoId = ZERO_LONG;
            } else {
                marginWoId = -1L;
            }
        }
        return marginWoId;
    }
    
    /**
     * The whole LastAccountWorkorder table is loaded once and cached against that table name, so
     * lookups for any account read the cached copy.
     */
    private DataObject getLastAccountWorkOrderDO() throws Exception {
        DataObject lastAccountWorkOrderDO = (DataObject) MSPCacheUtil.getFromCache("LAST_ACCOUNT_WORK_ORDER_DO"); // NO I18N
        if (lastAccountWorkOrderDO == null) {
            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("LastAccountWorkorder")); //NO I18N
            sql.addSelectColumn(Column.getColumn("LastAccountWorkorder", "*")); //NO I18N    
            lastAccountWorkOrderDO = ResourcesUtil.getInstance().get(sql);
            ArrayList tableNames = new ArrayList(1);
            tableNames.add("LastAccountWorkorder"); //NO I18N
            MSPCacheUtil.addToCache("LAST_ACCOUNT_WORK_ORDER_DO", lastAccountWorkOrderDO, tableNames); //NO I18N
        }
        return lastAccountWorkOrderDO;
    }
        
    /**
     * to get current servicePlanId
     * @param accountId The ID of the account which is the owner of the work order
     * @return Long, Id of the current Service Plan for the account given in input
     * @throws Exception 
     */
    public Long getServicePlanId(Long accountId) throws Exception {
        logger.log(Level.FINE, "Entering getServicePlanID......");
        ArrayList tableNames = new ArrayList();
        tableNames.add("AccountContract");
        Long servicePlanId = null ;
        HashMap servicePlanIds = (HashMap)CacheUtil.getFromCache("SERVICE_PLANID", tableNames, false); //NO I18N
        if(servicePlanIds == null ){
            servicePlanIds = new HashMap();
            Criteria crit = new Criteria (Column.getColumn("AccountContract", "ISACTIVECONTRACT"), true, 0) ;
            DataObject accountContractDO = DataAccessUtil.getInstance().get("AccountContract",crit);
            if (!accountContractDO.isEmpty()) {
                Row accountContractRow =  null ;
                Long accId = null;
                Iterator accountContractRows = accountContractDO.getRows("AccountContract") ;
                while(accountContractRows.hasNext()) {
                    accountContractRow = (Row)accountContractRows.next();
                    accId = (Long)accountContractRow.get("ACCOUNTID");
                    servicePlanId = (Long)accountContractRow.get("SERVICEPLANID");
                    servicePlanIds.put(accId, servicePlanId);                
                }
            } 
            CacheUtil.addToCache("SERVICE_PLANID", servicePlanIds, tableNames) ; // NO I18N
        }        
        servicePlanId = (Long)servicePlanIds.get(accountId);
        return servicePlanId;
    }
    
    /**
     * to get latest servicePlanId
     * @param accountId The ID of the account which is the owner of the work order
     * @return Long, Id of the Service Plan for the account given in input, which has been existed latestly for a particular account
     * @throws Exception 
     */
    private Long getLatestServicePlanId(Long accountId) throws Exception {
        logger.log(Level.FINE, "Entering getLatestServicePlanID.......");
        ArrayList tableNames = new ArrayList();
        tableNames.add("AccountContract"); //NO I18N
        Long servicePlanId = null ;
        HashMap recentServicePlanIds = (HashMap)CacheUtil.getFromCache("RECENT_SERVICE_PLANID", tableNames, false); //NO I18N
        if(recentServicePlanIds == null) {
            recentServicePlanIds = new HashMap();
            SelectQuery query = new SelectQueryImpl(Table.getTable("AccountContract")); //NO I18N
            Criteria crit = new Criteria(Column.getColumn("AccountContract", "CLOSEDDATE"), System.currentTimeMillis(), 6); //NO I18N
            crit = crit.or(new Criteria(Column.getColumn("AccountContract", "ISACTIVECONTRACT"), true, 0)); //NO I18N
            query.setCriteria(crit);
            query.addSelectColumn(Column.getColumn("AccountContract", "CONTRACTID")); //NO I18N  
            query.addSelectColumn(Column.getColumn("AccountContract", "ACCOUNTID")); //NO I18N
            Column col = Column.getColumn("AccountContract", "SERVICEPLANID"); //NO I18N
            col = col.maximum();
            // The MAX aggregate is renamed and aliased back to SERVICEPLANID under the
            // AccountContract table, so reading "SERVICEPLANID" from each row returns the
            // per-group maximum.
            col.setColumnName("SERVICEPLANID"); //NO I18N
            col.setColumnAlias("SERVICEPLANID"); //No I18N
            col.setTableAlias("AccountContract");
            query.addSelectColumn(col);
            query.addGroupByColumn(Column.getColumn("AccountContract", "CONTRACTID")); //NO I18N
            query.addGroupByColumn(Column.getColumn("AccountContract", "ACCOUNTID")); //NO I18N
            // Rows are requested in ascending CONTRACTID order and the map keeps the last row read
            // per account, so an account with several contracts ends up with the row of its
            // highest contract id.
            query.addSortColumn(new SortColumn(Column.getColumn("AccountContract", "CONTRACTID"), true));
            DataObject accountContractDO = DataAccessUtil.getInstance().get(query);
            if(!accountContractDO.isEmpty()) {
                Row accountContractRow =  null ;
                Long accId = null;
                Iterator accountContractRows = accountContractDO.getRows("AccountContract"); //NO I18N
                while(accountContractRows.hasNext()) {
                    accountContractRow = (Row)accountContractRows.next();
                    accId = (Long)accountContractRow.get("ACCOUNTID"); //NO I18N
                    servicePlanId = (Long)accountContractRow.get("SERVICEPLANID"); //NO I18N
                    recentServicePlanIds.put(accId, servicePlanId);
                } 
                // Unlike getServicePlanId, an empty result is not cached, so the query runs again
                // on every call until rows exist.
                CacheUtil.addToCache("RECENT_SERVICE_PLANID", recentServicePlanIds, tableNames) ; // NO I18N
            }           
        }
        servicePlanId = (Long)recentServicePlanIds.get(accountId); //NO I18N
        return servicePlanId;
    }
    
    /**
     * Same as getRecentServicePlanDetails; the plan is resolved from the work order, not from the
     * account.
     */
    public ServicePlanDetails getServicePlanDetails( Long workOrderId) throws Exception {
        return getRecentServicePlanDetails(workOrderId);
    }
         
    public ServicePlanDetails getRecentServicePlanDetails(Long workOrderId) throws Exception {
        Long servicePlanId = getServicePlanIdFromWOId(workOrderId);
        return getServicePlan(servicePlanId);
    }
    
    /**
     * To get the Service plan details for a particular accountId
     * @param accountId - Id of the account for which details of the service plan is required
     * @return ServicePlanDetails JavaBean object containing details of the Service plan.
     * @throws Exception 
     */
    public ServicePlanDetails getServicePlanDetailsforAccount(Long accountId) throws Exception {
        logger.log(Level.FINE, "Entering getServicePlanDetails......");
        // Uses only the active contract's plan, so an account without an active contract passes
        // null to getServicePlan.
        Long servicePlanId = getServicePlanId(accountId);
        return getServicePlan(servicePlanId);
    }
    
    /**
     * Creates a comma separated string of the mail addresses to notify for a contract
     * @param contractId ID of the AccountContract
     * @param notifyName name of the notification whose users and emails are collected
     * @return Comma separated string of the notify users' mail addresses and the notify emails
     * @throws Exception 
     */
    public String getUserMailsForContract(Long contractId, String notifyName) throws Exception {
        // Each address is prefixed with a comma and the first comma is dropped at the end. For
        // example, users with "a" and no email plus a notify email "b" give "a,b". With no
        // addresses the result is an empty string.
        EntityBeanObject beanObject = SDPAPIUtil.getEntityBeanObject("accountcontract", contractId);
        StringBuilder toMails = new StringBuilder();
        JSONArray notifyUsers = (JSONArray) ((JSONObject) beanObject.getJSONObject(notifyName)).getJSONArray("notify_users");
        for(int i =0; i < notifyUsers.length(); i++ ) {
            JSONObject user = notifyUsers.getJSONObject(i);
            // Users without an email_id, or with an empty one, are skipped. Entries in
            // notify_emails below are added as they are.
            String emailId = user.optString("email_id", null);
            if(emailId != null && !emailId.isEmpty()) {
                toMails.append(",");
                toMails.append(emailId);
            }
        }
        JSONArray notifyEmails = (JSONArray) ((JSONObject) beanObject.getJSONObject(notifyName)).getJSONArray("notify_emails");
        for(int i =0; i < notifyEmails.length(); i++ ) {
            String emailId = (String) notifyEmails.getString(i);
            toMails.append(",");
            toMails.append(emailId);
        }
        
        
        if(toMails.length() > 0) {
            toMails.deleteCharAt(0);
        }
        return toMails.toString();
    }
        
    /**
     * All overloads pass null for every argument they do not take and delegate to the
     * seven-argument form.
     */
    public void addOrUpdateWorklogsMeta(final DataObject chargesDO, final Long workOrderId) throws Exception {
      addOrUpdateWorklogsMeta(chargesDO, workOrderId, null, null, null, null, null);
    }
    
    public void addOrUpdateWorklogsMeta(final DataObject chargesDO, final Long workOrderId, ArrayList openTasksList) throws Exception {
      addOrUpdateWorklogsMeta(chargesDO, workOrderId, null, null, null, null, openTasksList);
    }
    
    public void addOrUpdateWorklogsMeta(final DataObject chargesDO, final Long workOrderId, final Long serviceCategoryId, Long accountId, Boolean isServiceRequest, final Boolean isBillableWO) throws Exception {
        addOrUpdateWorklogsMeta(chargesDO, workOrderId, serviceCategoryId, accountId, isServiceRequest, isBillableWO, null);
    }

}
