/*
 * Holds the billing logic that ties helpdesk requests and their worklogs to account contracts and
 * service plans. It finds which contract and plan a request or worklog belongs to. It raises and
 * lowers the consumed-allowance counters on a contract's BillCycle row as requests and worklogs
 * are closed, billed, unbilled, merged, moved or made non-billable. It keeps the per-day
 * WorkLogMetaData totals in step with each of those changes. Contract, plan, default-contract and
 * bill-unclosed lookups go through maps cached against the tables they read, so most methods call
 * getContractDO, getServicePlan or getContractCostDetails instead of querying. Request billing
 * status lives in WorkorderToContract and worklog billing status in WorklogBillingStatus, both
 * using the BILLED and NOT_BILLED ids loaded once when the class initialises.
 */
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
import com.adventnet.ds.query.Join;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.calvodex.sdpod.v3api.bean.MSPWorklogBean;
import com.calvodex.servicedesk.utils.MSPServiceCatalogUtil;
import java.util.Calendar;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.mspdesk.setup.util.JobSheetUtil;
import com.adventnet.mspdesk.workorder.form.MarkRequestForBillingForm;
import com.adventnet.servicedesk.setup.form.AssociateContractForm;
import com.adventnet.servicedesk.utils.MSPWorkOrderUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.calvodex.sdpod.v3api.bean.MSPWorkOrder;
import java.util.Locale;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import java.util.LinkedHashMap;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.DataSet;
import com.calvodex.servicedesk.utils.SDQueryExecutor;
import java.sql.SQLException;
import java.util.Map;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.persistence.DataAccess;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.calvodex.sdpod.v3api.utils.MSPWorklogUtil;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.CaseExpression;
import com.adventnet.servicedesk.common.DateTime;
import com.calvodex.mdh.MDHSettings;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import com.adventnet.servicedesk.notification.util.NotificationStringParser;
import com.adventnet.servicedesk.reports.utils.ReportUtil;
import java.util.Hashtable;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.servicedesk.framework.util.SDRequestWrapper;
import com.adventnet.persistence.internal.UniqueValueHolder;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import java.io.File;
import java.util.TreeMap;
import com.adventnet.persistence.ActionInfo;
import com.adventnet.servicedesk.setup.form.AccountContractForm;
import com.adventnet.servicedesk.setup.form.ServicePlanForm;
import com.adventnet.servicedesk.setup.form.SetUpCommonForm;
import com.calvodex.sdpod.v3api.listener.EventType;
import com.adventnet.mspdesk.task.AccountContractNotificationTask;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import javax.servlet.http.HttpServletRequest;

/*
* Billing status for workorders and charges. For workorder based billing modes - 
* the billing status can be found from WorkorderToContract. For worklogs, 
* the billing status can be found from WorklogBillingStatus.
*/
/**
 * Billing helpers for contracts, service plans, worklogs and attachments.
 */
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
	// Billing status constants for workorders and charges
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
     * Per-helpdesk cache of worklog billing mode ids, keyed by the helpdesk id taken from
     * MDHThreadLocal. Each inner map holds at most two entries, "Job Sheet" and "Contract", and is
     * filled by getDefaultBillingModes on the first call for that helpdesk. Nothing in this class
     * removes entries, so a mode id is read from the database once per helpdesk for the life of
     * the class.
     */
    private static final HashMap<Long, HashMap<String, Long>> BILLINGMODES = new HashMap<Long, HashMap<String, Long>>();
    
    /**
     * JSON names of the four hour-type cost fields. validateSPToBillRule loops over them to reject
     * hour costs on a bill rule mapping where the plan type does not allow them.
     */
    private static final String[] HOUR_COST_FIELDS = {"operational_hour_cost","nonoperational_hour_cost","weekend_hour_cost","holiday_hour_cost"} ;
    
    /**
     * Lowercase module names that isBillableModule accepts; the static block below adds only
     * "request".
     */
    private static Set<String> billableModules = new HashSet<String>();
    static {
        billableModules.add("request");
    }
    
    /**
     * Filled in the static initializer with the two attachment tables of an account contract.
     */
    private static final List ACCOUNTCONTRACTATTAHCMENTTABLES = new ArrayList();
    
    /**
     * Static flag behind setIsRecalculateCostScheduleRunning and
     * getIsRecalculateCostScheduleRunning. Because it is static, every instance of this class in
     * the JVM sees the same value.
     */
    private static boolean isRecalculateCostScheduleRunning = false;

    /**
     * Returned by getLastAccountWorkOrderId when an account's LastAccountWorkorder row exists but
     * holds no work order id. That result is kept apart from -1, which means the account has no
     * row at all.
     */
    public static final Long ZERO_LONG;

    /**
     * These three negative values match the marker that getContractsWithStartEndTime writes into
     * the first cell of its extra row when a single contract does not cover the whole range. -1
     * marks a later start, -2 an earlier end, -3 both.
     */
    public static final long START_TIME_INC = -1L;

    public static final long END_TIME_INC = -2L;

    public static final long START_END_TIME_INC = -3L;
    
    static {

        // Fallback ids, used when the BillingStatus table is empty or the lookup throws. Because
        // of them, both temporaries hold a value before the final fields are assigned.
        Long notBilledTemp = new Long(1);
        Long billedTemp = new Long(2);
        try {
            // Reads the whole BillingStatus table once, when the class loads. The billed and
            // not-billed ids are then picked out by status name rather than taken as fixed
            // numbers.
            SelectQuery billingStatusQuery = new SelectQueryImpl(Table.getTable("BillingStatus")); //NO I18N
            billingStatusQuery.addSelectColumn(Column.getColumn("BillingStatus", "*"));
            DataObject billingStatusDO = null;
            billingStatusDO = DataAccessUtil.getInstance().get(billingStatusQuery);
            if ((billingStatusDO != null) && (!billingStatusDO.isEmpty())) {
                // The Criteria filters rows already held in the DataObject, so each getValue call
                // finds its status row without running another query.
                Criteria billingStatusCrit = new Criteria(Column.getColumn("BillingStatus", "BILLINGSTATUSNAME"), BILLED_STRING, QueryConstants.EQUAL); //NO I18N
                billedTemp = (Long)billingStatusDO.getValue("BillingStatus","BILLINGSTATUSID",billingStatusCrit); //NO I18N
                billingStatusCrit = new Criteria(Column.getColumn("BillingStatus", "BILLINGSTATUSNAME"), NOT_BILLED_STRING, QueryConstants.EQUAL); //NO I18N
                notBilledTemp = (Long)billingStatusDO.getValue("BillingStatus","BILLINGSTATUSID",billingStatusCrit); //NO I18N
            }
            // Logged on the success path, even when the table was empty and the fallback ids were
            // kept.
            logger.log(Level.INFO, "Initialized status constants");
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while initializing Billing Status constants:", e);
        }
        // The static finals are assigned after the try block so that each is set exactly once on
        // every path, including the one where the query throws.
        BILLED = billedTemp;
        NOT_BILLED = notBilledTemp;
        ACCOUNTCONTRACTATTAHCMENTTABLES.add("SDeskAttachment");
        ACCOUNTCONTRACTATTAHCMENTTABLES.add("AccContAttachment");
        ZERO_LONG = 0L;
    }
        
    /**
     * Returns the "Job Sheet" and "Contract" worklog billing mode ids for the current helpdesk.
     * The WorklogBillingMode table is queried only on the first call for a given helpdesk id. If
     * the query throws, nothing is stored, the call returns null, and the next call tries again. A
     * mode that is missing from the table is simply absent from the map, so getworklogBillingMode
     * then returns null for that name.
     */
    public HashMap<String, Long> getDefaultBillingModes(){ 
        Long hepdeskid = MDHThreadLocal.getHelpdesk();
        if(!BILLINGMODES.containsKey(hepdeskid)){
            try {
                HashMap<String, Long> billingModeVsHelpDesk = new HashMap<String, Long>();
                
                    SelectQuery sq = new SelectQueryImpl(Table.getTable("WorklogBillingMode")); //NO I18N
                    sq.addSelectColumn(Column.getColumn("WorklogBillingMode","*")); //NO I18N
                    // Limits the read to the two mode names this class refers to; any other
                    // billing modes in the table are never put in the cache.
                    Criteria billingmodeCrit = new Criteria(Column.getColumn("WorklogBillingMode","BILLINGMODENAME"), BILLED_JOBSHEET_STRING, QueryConstants.EQUAL); //NO I18N
                    billingmodeCrit = billingmodeCrit.or(new Criteria(Column.getColumn("WorklogBillingMode","BILLINGMODENAME"), BILLED_CONTRACT_STRING, QueryConstants.EQUAL)); //NO I18N
                    sq.setCriteria(billingmodeCrit);
                    DataObject wlBilingModes = DataAccessUtil.getInstance().get(sq);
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
                
                // The map is stored even when it ended up empty, so a helpdesk with neither mode
                // is not queried again.
                BILLINGMODES.put(hepdeskid,billingModeVsHelpDesk);
            } catch (Exception ex) {
                logger.log(Level.SEVERE,"Exception while initializing worklog billing mode constants:{0}", ex); //NO I18N
            }

        }
        return BILLINGMODES.get(hepdeskid); 
    }
       
    /**
     * Lazy holder for the single instance. The static block runs on the first getInstance call,
     * protected by the JVM's class-initialisation guarantee. If a class is configured under
     * "MSPBILLING_UTIL", that class is used instead, which lets a subclass supply the protected
     * hooks getSpSLADO, getSpBrDO and updateServicePlanSlaMappingDetails. Without one, a plain
     * MSPBillingUtil is built. If construction throws, the error is logged and instance stays
     * null.
     */
    private static class ObjectHolder {
        public static MSPBillingUtil instance;
        static {
            try {
                ServiceDeskUtil.getInstance();
                // The configured class must extend MSPBillingUtil, or the cast throws, and the
                // catch below then leaves instance null.
                instance = (MSPBillingUtil) ServiceDeskUtil.getUtilClassInstance("MSPBILLING_UTIL", null); // NO I18N
                if (instance == null) {
                    instance = new MSPBillingUtil();
                }
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Unable to instantiate class for MSPBillingUtil:", e); // NO I18N
            }
        }
    }
    
    /**
     * Returns the holder's instance, which is null if construction failed. Several methods here
     * also call getInstance() on themselves, so a configured subclass's overrides apply to those
     * inner calls too.
     */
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
        // Builds the TaxType row and writes a system log entry with the name and rate before the
        // row is added. The log entry is therefore recorded even when the insert that follows
        // fails. The returned TAXID is read from the DataObject that ResourcesUtil.add gives back.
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
        ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Tax Type", addBuf.toString(), "", 2, 1); //NO I18N
        dobj1 = ResourcesUtil.getInstance().add(dobj1);  
        return (Long)dobj1.getRow("TaxType").get("TAXID"); //NO I18N
    }
    
    public boolean isRequestInContract (final Long workOrderId) throws Exception {
        // getContractId returns 0 rather than null when the request has no WorkorderToContract
        // row, so a non-zero id is the test for being under a contract.
        Long contractId = getContractId(workOrderId);
        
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
        // Reads the archived mapping table directly; the cached contract lookups used for live
        // requests do not cover archived requests.
        SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("Arc_WorkorderToContract"));
        Criteria crit = new Criteria(Column.getColumn("Arc_WorkorderToContract","WORKORDERID"), arcWoID, QueryConstants.EQUAL);
        sq.setCriteria(crit);
        sq.addSelectColumn(Column.getColumn("Arc_WorkorderToContract", "*"));
        DataObject dob = DataAccessUtil.getInstance().get(sq);
        if (dob !=null && !dob.isEmpty()) {
            return true;
        }
        return false;
    }
    /**
     * A request without a contract has contract id 0. getPlanType finds no contract for 0 and
     * returns "NOCONTRACT", which is not an incident-based type, so such a request yields false.
     */
    public boolean isIncidentBasedRequest (final Long workOrderId) throws Exception {
        Long contractId = getContractId(workOrderId);
        String planType = getPlanType(contractId);
        return isIncidentBasedServicePlan(planType);
    }

    /**
     * Charge Per Incident and Fixed Charge plans are both counted per request rather than per
     * hour. Charge Per Hour, "NOCONTRACT", null and any other value give false.
     */
    public static boolean isIncidentBasedServicePlan(String planType) {
        if (CHARGE_PER_INCIDENT.equals(planType) || FIXED_CHARGE.equals(planType)) {
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * Returns the margin work order id stored for an account in LastAccountWorkorder: the stored
     * id; 0 (ZERO_LONG) when the row exists with a null id; or -1 when the account has no row.
     * isWorkOrderApplicableForBilling treats -1 as "not billable" and compares other values with
     * the request id. For example, a margin of 1500 lets request 1501 be billed but not request
     * 1500.
     */
    public Long getLastAccountWorkOrderId(Long accId) throws Exception {
        Column col = Column.getColumn("LastAccountWorkorder", "ACCOUNTID");
        Criteria crt = new Criteria(col, accId, QueryConstants.EQUAL);
        DataObject lastAccountWorkOrderDO = getLastAccountWorkOrderDO();
        Long marginWoId = (Long)lastAccountWorkOrderDO.getValue("LastAccountWorkorder", "WORKORDERID", crt);
        if(marginWoId == null) {
            // A null value alone cannot tell "row with null id" from "no row", so the row itself
            // is checked to choose between 0 and -1.
            if(lastAccountWorkOrderDO.getRow("LastAccountWorkorder", crt) != null) {
                marginWoId = ZERO_LONG;
            } else {
                marginWoId = -1L;
            }
        }
        return marginWoId;
    }
    
    /**
     * Caches the whole LastAccountWorkorder table under one key, passing the table name with the
     * entry, so every account lookup filters the cached DataObject in memory.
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
        // Builds, and caches against AccountContract, a map from account id to the service plan of
        // its active contract, then looks the account up in it. If an account has more than one
        // active contract, the row read last sets its value. An account with no active contract
        // gets null.
        logger.log(Level.FINE, "Entering getServicePlanID......");
        ArrayList tableNames = new ArrayList();
        tableNames.add("AccountContract");
        Long servicePlanId = null ;
        HashMap servicePlanIds = (HashMap)CacheUtil.getFromCache("SERVICE_PLANID", tableNames, false); //NO I18N
        if(servicePlanIds == null ){
            servicePlanIds = new HashMap();
            Criteria crit = new Criteria (Column.getColumn("AccountContract", "ISACTIVECONTRACT"), true, QueryConstants.EQUAL) ;
            DataObject accountContractDO = DataAccessUtil.getInstance().get("AccountContract",crit);
            // The empty map is cached as well, so a helpdesk with no active contracts does not
            // query again on every call.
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
        // Maps each account to a service plan taken from contracts that are active, or that match
        // the CLOSEDDATE comparison against the current time. Rows are grouped by contract and
        // account with the highest SERVICEPLANID, and sorted by contract id ascending. Because
        // later rows overwrite earlier ones for the same account, the highest contract id wins.
        logger.log(Level.FINE, "Entering getLatestServicePlanID.......");
        ArrayList tableNames = new ArrayList();
        tableNames.add("AccountContract"); //NO I18N
        Long servicePlanId = null ;
        HashMap recentServicePlanIds = (HashMap)CacheUtil.getFromCache("RECENT_SERVICE_PLANID", tableNames, false); //NO I18N
        if(recentServicePlanIds == null) {
            recentServicePlanIds = new HashMap();
            SelectQuery query = new SelectQueryImpl(Table.getTable("AccountContract")); //NO I18N
            // The result of System.currentTimeMillis() is fixed into the criteria when the map is
            // built. A cached map therefore reflects the time of its first build, not the time of
            // later calls.
            Criteria crit = new Criteria(Column.getColumn("AccountContract", "CLOSEDDATE"), System.currentTimeMillis(), 6); //NO I18N
            crit = crit.or(new Criteria(Column.getColumn("AccountContract", "ISACTIVECONTRACT"), true, QueryConstants.EQUAL)); //NO I18N
            query.setCriteria(crit);
            query.addSelectColumn(Column.getColumn("AccountContract", "CONTRACTID")); //NO I18N  
            query.addSelectColumn(Column.getColumn("AccountContract", "ACCOUNTID")); //NO I18N
            Column col = Column.getColumn("AccountContract", "SERVICEPLANID"); //NO I18N
            col = col.maximum();
            col.setColumnName("SERVICEPLANID"); //NO I18N
            col.setColumnAlias("SERVICEPLANID"); //No I18N
            col.setTableAlias("AccountContract");
            query.addSelectColumn(col);
            query.addGroupByColumn(Column.getColumn("AccountContract", "CONTRACTID")); //NO I18N
            query.addGroupByColumn(Column.getColumn("AccountContract", "ACCOUNTID")); //NO I18N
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
                // Unlike getServicePlanId, the map is cached only when some rows were found, so an
                // empty result is queried again on the next call.
                CacheUtil.addToCache("RECENT_SERVICE_PLANID", recentServicePlanIds, tableNames) ; // NO I18N
            }           
        }
        servicePlanId = (Long)recentServicePlanIds.get(accountId); //NO I18N
        return servicePlanId;
    }
    
    public ServicePlanDetails getServicePlanDetails( Long workOrderId) throws Exception {
        // Both names resolve the plan the same way, through the request's current contract.
        return getRecentServicePlanDetails(workOrderId);
    }
         
    public ServicePlanDetails getRecentServicePlanDetails(Long workOrderId) throws Exception {
        // A request without a contract has contract id 0. getServicePlanIdFromContId finds no row
        // for 0 and returns null, and getServicePlan(null) then returns null as well.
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
        // Resolves the plan through the account's active contract, using the cached map in
        // getServicePlanId.
        logger.log(Level.FINE, "Entering getServicePlanDetails......");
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
        // Reads the contract through the API bean and joins, into one comma-separated string, the
        // email ids of the named notification's notify_users (skipping blank ones) followed by
        // every notify_emails entry. Each address is written with a leading comma that is removed
        // at the end. For example, users A and B plus extra email C give "A,B,C". The result is an
        // empty string when both lists are empty.
        EntityBeanObject beanObject = SDPAPIUtil.getEntityBeanObject("accountcontract", contractId);
        StringBuilder toMails = new StringBuilder();
        JSONArray notifyUsers = (JSONArray) ((JSONObject) beanObject.getJSONObject(notifyName)).getJSONArray("notify_users");
        for(int i =0; i < notifyUsers.length(); i++ ) {
            JSONObject user = notifyUsers.getJSONObject(i);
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
        
        
        // Drops the leading comma written before the first address; an empty builder is left as it
        // is.
        if(toMails.length() > 0) {
            toMails.deleteCharAt(0);
        }
        return toMails.toString();
    }
        
    public void addOrUpdateWorklogsMeta(final DataObject chargesDO, final Long workOrderId) throws Exception {
      // Passing null for every other argument makes the full overload look up the account, service
      // category, catalog flag and request billability itself.
      addOrUpdateWorklogsMeta(chargesDO, workOrderId, null, null, null, null, null);
    }
    
    public void addOrUpdateWorklogsMeta(final DataObject chargesDO, final Long workOrderId, ArrayList openTasksList) throws Exception {
      // openTasksList lets a merge leave out worklogs of tasks that are still open in the child
      // request.
      addOrUpdateWorklogsMeta(chargesDO, workOrderId, null, null, null, null, openTasksList);
    }
    
    public void addOrUpdateWorklogsMeta(final DataObject chargesDO, final Long workOrderId, final Long serviceCategoryId, Long accountId, Boolean isServiceRequest, final Boolean isBillableWO) throws Exception {
        addOrUpdateWorklogsMeta(chargesDO, workOrderId, serviceCategoryId, accountId, isServiceRequest, isBillableWO, null);
    }



    /**
     * Adds each timed worklog in chargesDO to the WorkLogMetaData row that totals time and charges
     * per day, service category, technician, contract, account and catalog flag, creating the row
     * on first use. Time goes to BILLABLETIME or NONBILLABLETIME, while the three charge columns
     * always grow. removeWorklogsMeta applies the same keys and billable rule in reverse, so
     * callers run the remove before and the add after any change of contract, account or category.
     */
    public void addOrUpdateWorklogsMeta(DataObject chargesDO, Long workOrderId, Long serviceCategoryId, Long accountId, Boolean isServiceRequest, Boolean isBillableWO, ArrayList openTasksList) throws Exception{
    	Long dateKey;
    	if(accountId == null){
    		// Resolved once for the whole DataObject. The service category and catalog flag below
    		// are also fetched at most once, on the first row that needs them, because all rows
    		// belong to the same request.
    		accountId = MSPDeskUtil.getInstance().getWOAccountId(workOrderId);
    	}
    	// A request without an account stores no meta data at all.
    	if(!chargesDO.isEmpty() && accountId != null){
    		Iterator itr = chargesDO.getRows("ChargesTable");
    		while(itr.hasNext()){
    			Row chargesRow = (Row)itr.next();
    			// A worklog without a start time has no day to be filed under and is skipped.
    			if(chargesRow != null && chargesRow.get("TS_STARTTIME") != null){
    			    Long taskID = null;
    			    Long chargeID = (Long)chargesRow.get("CHARGEID");
    			    Row taskChargeRow = chargesDO.getRow("TaskToCharge", new Criteria(Column.getColumn("TaskToCharge","CHARGEID"), chargeID, QueryConstants.EQUAL) );
    			    if(taskChargeRow != null){
    			        taskID = (Long) taskChargeRow.get("TASKID");
    			        // Worklogs of tasks that are still open are not filed here; in a merge
    			        // they stay behind with the child request.
    			        if(openTasksList.contains(taskID)){
    			            continue;
                        }
                    }
    				// The meta key is the start of the worklog's UTC day; see getDateKeyForMeta.
    				dateKey = getDateKeyForMeta((Long)chargesRow.get("TS_STARTTIME"));
    				if(serviceCategoryId == null){
	    				serviceCategoryId = getServiceCategory(workOrderId);
    				}
    				if(isServiceRequest == null){
    					isServiceRequest = MSPServiceCatalogUtil.getInstance().isServiceRequest(workOrderId);
    				}
    				// WorklogToContract is a left join in the queries that build chargesDO, so a
    				// worklog outside any contract is filed under contract 0.
    				Row wlToContractRow = chargesDO.getRow("WorklogToContract", chargesRow);
    				Long contractId = 0L;
    				if(wlToContractRow != null){
    					contractId = (Long)wlToContractRow.get("CONTRACTID");
    				}
    				Long technicianId = (Long)chargesRow.get("TECHNICIANID");
    				
    				Row nonBillableRow = chargesDO.getRow("NoBillRequestCharges", chargesRow);
    				Row woToChargeRow = chargesDO.getRow("WorkOrderToCharge", chargesRow);
    				// Reached through the WorkOrderToCharge row, because NonBillableRequests is
    				// keyed by request rather than by charge.
    				Row nonBillableWORow = chargesDO.getRow("NonBillableRequests", woToChargeRow);
    				//Requests without an entry in the non-billable request table are billable.
    				if(isBillableWO == null){
	    				// A request without a NonBillableRequests row counts as billable. The
	    				// value is decided from the first row that reaches here and then reused
	    				// for all later rows.
	    				isBillableWO = true;
	    				if(nonBillableWORow != null){
		    				isBillableWO = ((Boolean)nonBillableWORow.get("ISBILLABLE")).booleanValue();
	    				}
    				}
    				
    				boolean nonBillable = false;
    				// NoBillRequestCharges is an inner join in getRequestChargesDO and
    				// getWorklogDOForMeta, so each charge row read from those queries has this
    				// flag.
    				boolean isBillableFromDO = (Boolean)nonBillableRow.get("ISBILLABLEWORKLOG");
    				// A worklog is non-billable when its own flag is off, or when its contract is
    				// Charge Per Incident and the request itself is non-billable. For example, a
    				// billable worklog on a per-incident contract whose request is marked
    				// non-billable goes to NONBILLABLETIME.
    				if(!isBillableFromDO ||	("Charge Per Incident".equals(getPlanType(contractId)) && !isBillableWO)){
    					nonBillable = true;
    				}
    				DataObject metaDO = getWorklogMetaDO(dateKey, serviceCategoryId, technicianId, contractId, accountId, isServiceRequest);
    				if(metaDO.isEmpty()){
    					metaDO = ResourcesUtil.getInstance().constructDataObject();
    					Calendar cal = Calendar.getInstance();
    					// DAY, MONTH and YEAR are read from the key in the server's default time
    					// zone. Calendar.MONTH starts at 0, hence the +1.
    					cal.setTimeInMillis(dateKey);
    					Row metaRow = new Row("WorkLogMetaData");
    					metaRow.set("DATE", dateKey);
    					metaRow.set("SERVICECATEGORYID", serviceCategoryId);
    					metaRow.set("TECHNICIANID", technicianId);
    					metaRow.set("CONTRACTID", contractId);
    					metaRow.set("ACCOUNTID", accountId);
    					metaRow.set("IS_CATALOG_TEMPLATE", isServiceRequest);
    					metaRow.set("DAY", cal.get(Calendar.DATE));
    					metaRow.set("MONTH", cal.get(Calendar.MONTH)+1L);
    					metaRow.set("YEAR", cal.get(Calendar.YEAR));
    					if(nonBillable){
    						metaRow.set("BILLABLETIME", 0L);
	    					metaRow.set("NONBILLABLETIME", (Long)chargesRow.get("TIMESPENT"));
    					}else{
    						metaRow.set("BILLABLETIME", (Long)chargesRow.get("TIMESPENT"));
	    					metaRow.set("NONBILLABLETIME", 0L);
    					}
    					metaRow.set("TECH_CHARGE", (Double)chargesRow.get("TECH_CHARGE"));
    					metaRow.set("OTHER_CHARGE", (Double)chargesRow.get("OTHER_CHARGE"));
    					metaRow.set("TOTAL_CHARGE", (Double)chargesRow.get("TOTAL_CHARGE"));
    					metaDO.addRow(metaRow);
    					ResourcesUtil.getInstance().add(metaDO);
    				}else{
    					// The criteria in getWorklogMetaDO match all six key columns, so the first
    					// row is the row for this key.
    					Row metaRow = metaDO.getRow("WorkLogMetaData");
    					Double prevTotalCharge = (Double)metaRow.get("TOTAL_CHARGE");
    					Double prevTechCharge = (Double)metaRow.get("TECH_CHARGE");
    					Double prevOtherCharge = (Double)metaRow.get("OTHER_CHARGE");
    					Long prevBillableTime = (Long)metaRow.get("BILLABLETIME");
    					Long prevNonBillableTime = (Long)metaRow.get("NONBILLABLETIME");
    					if(nonBillable){
    						metaRow.set("NONBILLABLETIME", prevNonBillableTime + (Long)chargesRow.get("TIMESPENT"));
    					}else{
    						metaRow.set("BILLABLETIME", prevBillableTime + (Long)chargesRow.get("TIMESPENT"));
    					}
    					metaRow.set("TOTAL_CHARGE", prevTotalCharge + (Double)chargesRow.get("TOTAL_CHARGE"));
    					metaRow.set("TECH_CHARGE", prevTechCharge + (Double)chargesRow.get("TECH_CHARGE"));
    					metaRow.set("OTHER_CHARGE", prevOtherCharge + (Double)chargesRow.get("OTHER_CHARGE"));
    					metaDO.updateRow(metaRow);
    					ResourcesUtil.getInstance().update(metaDO);
    				}
    			}
    		}
    	}
    	
    }

    public DataObject getWorklogMetaDO(Long date,Long serviceCategoryId,Long technicianId,Long contractId,Long accountId, boolean isServiceRequest) throws Exception{
    	// Fetches the aggregate row for one key combination. All six columns must match, so
    	// contract 0 and service category 0 are real stored key values, not wildcards.
    	SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("WorkLogMetaData"));
    	
    	Criteria crit = new Criteria(Column.getColumn("WorkLogMetaData", "DATE"), date, QueryConstants.EQUAL);
        crit = crit.and(new Criteria(Column.getColumn("WorkLogMetaData", "SERVICECATEGORYID"), serviceCategoryId, QueryConstants.EQUAL));
        crit = crit.and(new Criteria(Column.getColumn("WorkLogMetaData", "TECHNICIANID"), technicianId, QueryConstants.EQUAL));
        crit = crit.and(new Criteria(Column.getColumn("WorkLogMetaData", "CONTRACTID"), contractId, QueryConstants.EQUAL));
        crit = crit.and(new Criteria(Column.getColumn("WorkLogMetaData", "ACCOUNTID"), accountId, QueryConstants.EQUAL));
        crit = crit.and(new Criteria(Column.getColumn("WorkLogMetaData", "IS_CATALOG_TEMPLATE"), isServiceRequest, QueryConstants.EQUAL));

    	sq.addSelectColumn(new Column("WorkLogMetaData","*"));
    	sq.setCriteria(crit);

    	return DataAccessUtil.getInstance().get(sq);
    }

    public DataObject getWorklogDOForMeta(Long chargeId) throws Exception{
        // Loads one charge with the same tables the meta methods read, so its result can be passed
        // straight to addOrUpdateWorklogsMeta or removeWorklogsMeta. No TaskToCharge row is
        // selected, so the open-task check in the add path finds no task row for it.
        SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("ChargesTable"));
        sq.addJoin(new Join("ChargesTable","WorkOrderToCharge", new String[]{"CHARGEID"},new String[]{"CHARGEID"},Join.INNER_JOIN));
        sq.addJoin(new Join("WorkOrderToCharge","NonBillableRequests",new String[]{"WORKORDERID"},new String[]{"REQUESTID"},Join.LEFT_JOIN));
        sq.addJoin(new Join("ChargesTable","WorklogToContract", new String[]{"CHARGEID"},new String[]{"CHARGEID"},Join.LEFT_JOIN));
        sq.addJoin(new Join("ChargesTable","NoBillRequestCharges", new String[]{"CHARGEID"},new String[]{"REQUESTCHARGEID"},Join.INNER_JOIN));
        Criteria crit = new Criteria(new Column("ChargesTable","CHARGEID"), chargeId, QueryConstants.EQUAL);
        sq.addSelectColumn(new Column("ChargesTable","*"));
        sq.addSelectColumn(new Column("WorklogToContract","*"));
        sq.addSelectColumn(new Column("NoBillRequestCharges","*"));
        sq.addSelectColumn(new Column("NonBillableRequests","*"));
        sq.setCriteria(crit);
        return DataAccessUtil.getInstance().get(sq);
    }

    public DataObject getWorkOrderDOForBill(Long requestId) throws Exception{
        // Selects only the id and title of the request.
        SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("WorkOrder"));
        Criteria crit = new Criteria(new Column("WorkOrder","WORKORDERID"),requestId,QueryConstants.EQUAL);
        sq.addSelectColumn(new Column("WorkOrder","WORKORDERID"));
        sq.addSelectColumn(new Column("WorkOrder","TITLE"));
        sq.setCriteria(crit);
        return DataAccessUtil.getInstance().get(sq);
    }

    public void removeWorklogsMeta(Long workOrderId, DataObject chargesDO) throws Exception{
    	// The shorter overloads fill the missing arguments with null, which makes the full version
    	// resolve them from the request.
    	removeWorklogsMeta(workOrderId, chargesDO,null);
    }
    
    public void removeWorklogsMeta(Long workOrderId, DataObject chargesDO, Long serviceCategoryId) throws Exception{
    	removeWorklogsMeta(workOrderId, chargesDO, serviceCategoryId, null);
    }
    
    public void removeWorklogsMeta(Long workOrderId, DataObject chargesDO, Long serviceCategoryId, Long accountId) throws Exception{
    	removeWorklogsMeta(workOrderId, chargesDO, serviceCategoryId, accountId, null);
    }
    
    public void removeWorklogsMeta(Long workOrderId, DataObject chargesDO,Long serviceCategoryId, Long accountId, Boolean isServiceRequest) throws Exception{
    	removeWorklogsMeta(workOrderId, chargesDO, serviceCategoryId, accountId, null, null);
    }
    
    public void removeWorklogsMeta(Long workOrderId, DataObject chargesDO, Long serviceCategoryId, Long accountId, Boolean isServiceRequest, Boolean isBillableWO) throws Exception{
    	// Subtracts each timed worklog in chargesDO from its WorkLogMetaData row, using the same
    	// key and the same billable rule as addOrUpdateWorklogsMeta. The subtraction therefore
    	// lands on the row and column the worklog was first added to. Rows are only updated, never
    	// deleted, so totals can reach zero. If no row matches a worklog, that worklog is skipped.
    	// Callers must read chargesDO before changing the contract, account or category, or the
    	// keys will no longer match.
    	Long dateKey;
    	if(!chargesDO.isEmpty()){
    		Iterator itr = chargesDO.getRows("ChargesTable");
			while(itr.hasNext()){
				Row chargesRow = (Row)itr.next();
				if(chargesRow != null && chargesRow.get("TS_STARTTIME") != null){
					Row wlToContractRow = chargesDO.getRow("WorklogToContract", chargesRow);
					if(accountId == null){
						accountId = MSPDeskUtil.getInstance().getWOAccountId(workOrderId);
					}
					if(serviceCategoryId == null){
	    				serviceCategoryId = getServiceCategory(workOrderId);
					}
					Long contractId = 0L;
					if(wlToContractRow != null){
    					contractId = (Long)wlToContractRow.get("CONTRACTID");
					}
					dateKey = getDateKeyForMeta((Long)chargesRow.get("TS_STARTTIME"));
					Long technicianId = (Long)chargesRow.get("TECHNICIANID");
					if(isServiceRequest == null){
						isServiceRequest = MSPServiceCatalogUtil.getInstance().isServiceRequest(workOrderId);
					}
					DataObject metaDO = getWorklogMetaDO(dateKey, serviceCategoryId, technicianId, contractId, accountId, isServiceRequest);
					// Nothing to subtract from when the aggregate row is missing, for example for
					// worklogs that were never filed.
					if(!metaDO.isEmpty()){
						Row metaRow = metaDO.getRow("WorkLogMetaData");
						Long totalBillableTime = (Long)metaRow.get("BILLABLETIME");
						Long totalNonBillableTime = (Long)metaRow.get("NONBILLABLETIME");
						Double prevTotalCharge = (Double)metaRow.get("TOTAL_CHARGE");
						Double prevTechCharge = (Double)metaRow.get("TECH_CHARGE");
						Double prevOtherCharge = (Double)metaRow.get("OTHER_CHARGE");

	    				Row nonBillableRow = chargesDO.getRow("NoBillRequestCharges", chargesRow);
	    				Row woToChargeRow = chargesDO.getRow("WorkOrderToCharge", chargesRow);
	    				Row nonBillableWORow = chargesDO.getRow("NonBillableRequests", woToChargeRow);
	    				//Requests without an entry in the non-billable request table are billable.
	    				if(isBillableWO == null){
		    				isBillableWO = true;
		    				if(nonBillableWORow != null){
			    				isBillableWO = ((Boolean)nonBillableWORow.get("ISBILLABLE")).booleanValue();
		    				}
	    				}
	    				
	    				boolean nonBillable = false;
	    				boolean isBillableFromDO = (Boolean)nonBillableRow.get("ISBILLABLEWORKLOG");
	    				// The billable decision must match the one used when the worklog was
	    				// added, otherwise its time would be taken from the other column.
	    				if(!isBillableFromDO ||	("Charge Per Incident".equals(getPlanType(contractId)) && !isBillableWO)){
	    					nonBillable = true;
	    				}
						if(nonBillable){
							metaRow.set("NONBILLABLETIME", totalNonBillableTime - (Long)chargesRow.get("TIMESPENT"));
						}else{
							metaRow.set("BILLABLETIME", totalBillableTime - (Long)chargesRow.get("TIMESPENT"));
						}
						metaRow.set("TOTAL_CHARGE", prevTotalCharge - (Double)chargesRow.get("TOTAL_CHARGE"));
						metaRow.set("TECH_CHARGE", prevTechCharge - (Double)chargesRow.get("TECH_CHARGE"));
						metaRow.set("OTHER_CHARGE", prevOtherCharge - (Double)chargesRow.get("OTHER_CHARGE"));
						metaDO.updateRow(metaRow);
						ResourcesUtil.getInstance().update(metaDO);
					}
				}
			}
    	}
    }

    public void addOrRemoveWorklogMetaData( Long workOrderId, MSPWorklogBean mspBean, boolean isAdd) throws Exception{
      // Single-worklog version that reads the billable flag, time and charges from the
      // MSPWorklogBean rather than from database rows. Contract 0 stands for a worklog without a
      // contract, as in the DataObject-based methods. Nothing happens when either argument is
      // null.
      if(workOrderId != null && mspBean != null){
        Long accountId = MSPDeskUtil.getInstance().getWOAccountId(workOrderId);
        Long serviceCategoryId = getServiceCategory(workOrderId);
        Long contractId = 0L;
        if(mspBean.getContractID() != null){
        contractId = mspBean.getContractID();
        }
        Long dateKey = getDateKeyForMeta(mspBean.getStartTimeValue());
        Long technicianId = mspBean.getOwnerID();
        boolean isServiceRequest = MSPServiceCatalogUtil.getInstance().isServiceRequest(workOrderId);
        boolean isBillable = mspBean.isBillable();
        DataObject metaDO = getWorklogMetaDO(dateKey, serviceCategoryId, technicianId, contractId, accountId, isServiceRequest);
        if(metaDO.isEmpty()){
          metaDO = ResourcesUtil.getInstance().constructDataObject();
          Calendar cal = Calendar.getInstance();
          cal.setTimeInMillis(dateKey);
          Row metaRow = new Row("WorkLogMetaData");
          metaRow.set("DATE", dateKey);
          metaRow.set("SERVICECATEGORYID", serviceCategoryId);
          metaRow.set("TECHNICIANID", technicianId);
          metaRow.set("CONTRACTID", contractId);
          metaRow.set("ACCOUNTID", accountId);
          metaRow.set("IS_CATALOG_TEMPLATE", isServiceRequest);
          metaRow.set("DAY", cal.get(Calendar.DATE));
          metaRow.set("MONTH", cal.get(Calendar.MONTH)+1L);
          metaRow.set("YEAR", cal.get(Calendar.YEAR));
          if(isBillable){
            metaRow.set("BILLABLETIME", mspBean.getTimeSpentMilliSec());
            metaRow.set("NONBILLABLETIME", 0L);
          }else{
            metaRow.set("BILLABLETIME", 0L);
            metaRow.set("NONBILLABLETIME", mspBean.getTimeSpentMilliSec());
          }
          metaRow.set("TECH_CHARGE", mspBean.getTechCharge());
          metaRow.set("OTHER_CHARGE", mspBean.getOtherCharge());
          metaRow.set("TOTAL_CHARGE", mspBean.getTotalCharge());
          metaDO.addRow(metaRow);
          ResourcesUtil.getInstance().add(metaDO);
        }else{
          Row metaRow = metaDO.getRow("WorkLogMetaData");
          Long totalBillableTime = (Long)metaRow.get("BILLABLETIME");
          Long totalNonBillableTime = (Long)metaRow.get("NONBILLABLETIME");
          Double prevTotalCharge = (Double)metaRow.get("TOTAL_CHARGE");
          Double prevTechCharge = (Double)metaRow.get("TECH_CHARGE");
          Double prevOtherCharge = (Double)metaRow.get("OTHER_CHARGE");
          // Sign applied to every amount from the bean. For example, removing a billable 30 minute
          // worklog sets BILLABLETIME to the previous value plus -1 × 1,800,000.
          Long multiplier = 1L;
          if(!isAdd){
            multiplier = -1L;
          }
          if(isBillable){
            metaRow.set("BILLABLETIME", totalBillableTime + ( multiplier * mspBean.getTimeSpentMilliSec()) );
          }else{
            metaRow.set("NONBILLABLETIME", totalNonBillableTime + ( multiplier * mspBean.getTimeSpentMilliSec()) );
          }
          metaRow.set("TOTAL_CHARGE", prevTotalCharge + (multiplier * mspBean.getTotalCharge()));
          metaRow.set("TECH_CHARGE", prevTechCharge + (multiplier * mspBean.getTechCharge()));
          metaRow.set("OTHER_CHARGE", prevOtherCharge + (multiplier * mspBean.getOtherCharge()));
          metaDO.updateRow(metaRow);
          ResourcesUtil.getInstance().update(metaDO);
        }
      }
    }

    public DataObject getRequestChargesDO(Long workOrderId) throws Exception {
        // Plain read, without the task worklog restriction used for meta updates.
        return getRequestChargesDO(workOrderId, false);
    }
    
    public DataObject getRequestChargesDO(Long workOrderId, Boolean isFormeta) throws Exception {
		// Loads a request's worklogs together with every table the billing and meta methods read
		// from the result. Only worklogs with a NoBillRequestCharges row are returned, because
		// that join is inner.
		SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("ChargesTable"));
		sq.addJoin(new Join("ChargesTable", "WorkOrderToCharge", new String[]{"CHARGEID"}, new String[]{"CHARGEID"}, Join.INNER_JOIN));
		sq.addJoin(new Join("WorkOrderToCharge", "NonBillableRequests", new String[]{"WORKORDERID"}, new String[]{"REQUESTID"}, Join.LEFT_JOIN));
		sq.addJoin(new Join("ChargesTable", "WorklogToContract", new String[]{"CHARGEID"}, new String[]{"CHARGEID"}, Join.LEFT_JOIN));
		sq.addJoin(new Join("ChargesTable", "NoBillRequestCharges", new String[]{"CHARGEID"}, new String[]{"REQUESTCHARGEID"}, Join.INNER_JOIN));
		sq.addJoin(new Join("WorkOrderToCharge", "TaskToCharge", new String[]{"CHARGEID"}, new String[]{"CHARGEID"}, Join.LEFT_JOIN));
        Criteria crit = new Criteria(Column.getColumn("WorkOrderToCharge", "WORKORDERID"), workOrderId, QueryConstants.EQUAL);

        // When task worklog billing is off, a task worklog is kept only if it already has a
        // contract. Request worklogs, with a null TASKID, are always kept.
        if(!ServiceDeskUtil.getInstance().getGlobalConfigParamValueAsBooleanLiteral("WorkLog","enableTaskWorklogBilling")){
            Criteria taskWorklogUnderContract = new Criteria(Column.getColumn("TaskToCharge", "TASKID"), null,QueryConstants.NOT_EQUAL);
            taskWorklogUnderContract = taskWorklogUnderContract.and(new Criteria(Column.getColumn("WorklogToContract", "CHARGEID"), null,QueryConstants.NOT_EQUAL));

            Criteria taskWorklog = taskWorklogUnderContract.or(new Criteria(Column.getColumn("TaskToCharge", "TASKID"), null,QueryConstants.EQUAL));
            crit = crit.and(taskWorklog);
        }
        if(isFormeta){
            Long lastRequestTaskWLID = 0L;
            // For meta reads, TaskToCharge.TASKID is compared, using comparison code 5, with the
            // lastRequestTaskWorklogID global setting, which defaults to 0 when unset.
            String workLogParamValue = (String)ServiceDeskUtil.getInstance().getGlobalConfigParamValue("WorkLog","lastRequestTaskWorklogID");
            if (workLogParamValue != null) {
                lastRequestTaskWLID = Long.parseLong(workLogParamValue);
            }
            Criteria taskWorklogForMeta = new Criteria(Column.getColumn("TaskToCharge", "TASKID"), lastRequestTaskWLID,5);
            crit = crit.and(taskWorklogForMeta);
        }
        sq.setCriteria(crit);
		sq.addSelectColumn(Column.getColumn("WorkOrderToCharge", "*"));
        sq.addSelectColumn(Column.getColumn("NonBillableRequests", "*"));
        sq.addSelectColumn(new Column("ChargesTable", "*"));
        sq.addSelectColumn(new Column("WorklogToContract", "*"));
        sq.addSelectColumn(new Column("NoBillRequestCharges", "*"));
        sq.addSelectColumn(new Column("TaskToCharge", "*"));

		return DataAccessUtil.getInstance().get(sq);
    }

	public Long getServiceCategory(Long requestId) throws Exception{
    	// Reads the SERVICEID of the request.
    	Criteria crit = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), requestId, QueryConstants.EQUAL);
    	Long serviceCategoryId = (Long) DBUtilities.getInstance().getResultObject("WorkOrder",crit,"SERVICEID");
        // 0 stands for "no service category", matching the key stored in WorkLogMetaData.
        if(serviceCategoryId == null){
        	return 0L;
		}
		return serviceCategoryId;
    }
    
    public Long getDateKeyForMeta(Long time){
    	// Truncates a millisecond timestamp to the start of its UTC day by subtracting the
    	// remainder modulo 86,400,000. For example, 90,000,000 becomes 86,400,000.
    	Long millisecsInDay = 24l*60l*60l*1000l;
    	return time - (time%millisecsInDay);
    }

/**
 * Moves a request's billing from its old account to its new one. Consumed units are released, the
 * old meta is reduced, contract links are removed, contract and job-sheet statuses are reset, and
 * the meta is re-filed without a contract. If the request passes the new account's margin, an
 * active applicable or default contract is then attached and all worklogs converted to it.
 */
public void handleRequestContractForAccountChange(Long workOrderId, Long prevAccountId, Long newAccountId, Long oldServiceId) throws Exception
{
    // Must run before deleteWorkOrderToContract, because it finds the contract through
    // WorkorderToContract.
    removeConsumedUnitsForRequest(workOrderId, MSPBillingUtilStub.ActionOnWorkOrder.DELETE);
    
    // A job sheet confirmation belongs to the old account's billing, so it is removed along with
    // the contract link.
    if(JobSheetUtil.getInstance().isJobSheetConfirmedForRequest(workOrderId)){
    	Criteria crit = new Criteria(new Column("WOJobSheetConfirmation", "WORKORDERID"),workOrderId,QueryConstants.EQUAL);
          DataAccessUtil.getInstance().delete(crit);
    }
    
    // Read before the links are deleted, so the meta removal below uses the old contract ids
    // together with the old service and account.
    DataObject chargesDO = getRequestChargesDO(workOrderId, true);
    removeWorklogsMeta(workOrderId , chargesDO, oldServiceId, prevAccountId);
    
    deleteWorkOrderToContract(workOrderId);
    deleteWorkLogToContract(workOrderId);
    // Only worklogs billed through the Contract or Job Sheet modes are reset; see
    // updateWorkLogBillingStatusForAccountChange.
    updateWorkLogBillingStatusForAccountChange(workOrderId);
    
    // Re-read after the deletes, so every worklog is now filed under contract 0 for the new
    // account.
    chargesDO = getRequestChargesDO(workOrderId, true);
    addOrUpdateWorklogsMeta(chargesDO, workOrderId);

    // A plain read is used for the conversion below, so task worklogs are filtered only by the
    // enableTaskWorklogBilling rule.
    chargesDO = getRequestChargesDO(workOrderId);
    
    if(isWorkOrderApplicableForBilling(workOrderId, newAccountId)){    
        Long contractId = null;
        // Under an SCP license the contract comes from getApplicableContractForWorkOrder, which
        // returns null in this class. Otherwise the account's default contract is used.
        if(ServiceDeskUtil.isSCPLicense())
                contractId = getApplicableContractForWorkOrder(newAccountId, workOrderId);
        else
            contractId = getDefaultContId(newAccountId);
        if(contractId!=null && isActiveContract(contractId)){
            associateContractToRequest(workOrderId, contractId);
            // The form is built in code with convertWorklogs set to "on". Previous contract 0
            // makes changeContractForWorklogs treat the request as coming from no contract.
            AssociateContractForm f = new AssociateContractForm();
            f.setContractId(String.valueOf(contractId));
            f.setConvertWorklogs("on");
            changeContractForWorklogs(0L, f, workOrderId, chargesDO);
       }
    }
}

/**
 * Adjusts contract allowance when worklogs are billed or rejected through a job sheet. In "BILL"
 * mode each not-yet-billed worklog gives its units back, passed as negative amounts. In any other
 * mode, each worklog billed through the Job Sheet mode consumes its units again. The chargesDO
 * must have DiffRequestCharges, WorklogToContract and WorklogBillingStatus rows for each charge,
 * since they are read without null checks.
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
			Long entityId = workOrderId;
			String  module = "request";
			// A task worklog's consumption and history are recorded against the task, not the
			// request.
			if(taskTochargeRow!= null){
				entityId = (Long)taskTochargeRow.get("TASKID");
				module="task";
			}
			
			Long operUnits = 0L;
			// Operational units count only when the worklog has differential hours turned on.
			if((Boolean)diffRow.get("OPERATIONALENABLE")){
				operUnits = (Long) diffRow.get("OPERATIONALHOURS");
			}

			Long contractId = (Long)wlToContractRow.get("CONTRACTID");
			Long BillingStatus = (Long) worklogBillingStatusRow.get("BILLINGSTATUS");
			Long billedThrough = (Long) worklogBillingStatusRow.get("BILLEDTHROUGH");

			// Units are adjusted only where they were counted: on a closed request, or on any
			// request when the worklog's contract bills unclosed requests.
			if(isWOClosed || billUnclosed(contractId)){
				if("BILL".equals(mode)){ //Billed via job sheet
					if(NOT_BILLED.equals(BillingStatus)){
						addConsumedUnits(contractId, -units, -operUnits, entityId, chargeId,module);//NO I18N
					}
				}else{ //Rejected via job sheet
					// Only worklogs whose billing went through the Job Sheet mode are restored, so
					// a worklog billed through the Contract mode keeps its units released.
					if(BILLED.equals(BillingStatus) && billedThrough.equals(getworklogBillingMode("Job Sheet"))){//NO I18N
						addConsumedUnits(contractId, units, operUnits, entityId, chargeId,module);//NO I18N
					}
				}
			}
		}
	}
}

/**
 * Marks a request billable from the billing form unless its plan is Fixed Charge. For Charge Per
 * Incident, its worklogs are marked billable too, and one unit is consumed through
 * addConsumedUnitsForRequest, which acts only on closed requests. A history row records the form's
 * description, tagged when it comes from a job sheet.
 */
public void billRequest(MarkRequestForBillingForm form,Long userId) throws Exception{
    
	Long workorderId = new Long(form.getWorkOrderID());
    String planType = getServicePlanDetails(workorderId).getPlanType();
    
	//Consider only non-fixed charge plans
    if(!"Fixed Charge".equals(planType)){
    	
    	logger.log( Level.FINE, "Plan Type isn't Fixed Charge");
    	
    	getRequestChargesDO(workorderId);
    	// The request is marked billable before units are consumed, because
    	// addConsumedUnitsForRequest checks isBillable.
    	markRequestBillable(workorderId, planType);
    	
    	DataObject dobj = null;
    	
        String description = form.getDesc();
        if(form.getIsFromJobSheet())
        	description = description + " [FROM JOBSHEET] ";
        
        if("Charge Per Incident".equals(planType)){
        	addConsumedUnitsForRequest(workorderId);
        }
        
        dobj = ResourcesUtil.getInstance().constructDataObject();
        addHistory(workorderId, userId,dobj, description, form.getOperation());
        ResourcesUtil.getInstance().add(dobj);
    }
    
	// A job-sheet origin removes the request's confirmation row whatever the plan type, including
	// Fixed Charge.
	if(form.getIsFromJobSheet()){
       Criteria crit = new Criteria(new Column("WOJobSheetConfirmation", "WORKORDERID"),workorderId,QueryConstants.EQUAL);
       DataAccessUtil.getInstance().delete(crit);
    }
}

/**
 * Reverse of billRequest. The request is marked non-billable, and its worklogs too for Charge Per
 * Incident, or for Charge Per Hour when the form's allWorklogs is "on". A history row is written.
 * A job-sheet origin then adds a WOJobSheetConfirmation row.
 */
public void unbillRequest(MarkRequestForBillingForm form,Long userId) throws Exception{
	Long workorderId = new Long(form.getWorkOrderID());
	String planType = getServicePlanDetails(workorderId).getPlanType();
	//Consider only non-fixed charge plans
    if(!"Fixed Charge".equals(planType)){
    	
    	logger.log( Level.FINE, "Plan Type isn't Fixed Charge");
    	
    	DataObject dobj = null;
    	
		// The unit is released before the request is marked non-billable, because
		// removeConsumedUnitsForRequest only acts while isBillable is still true.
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
	
	if(form.getIsFromJobSheet()){
		DataObject dobj = ResourcesUtil.getInstance().constructDataObject();
        Row jobsheetToWOrow = new Row("WOJobSheetConfirmation");
        jobsheetToWOrow.set("WORKORDERID", workorderId);
        dobj.addRow(jobsheetToWOrow);
        ResourcesUtil.getInstance().add(dobj);
    }
}

/**
 * Only adds the row to the given DataObject; the caller persists it.
 */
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
 * Builds a history row on WorkOrderHistory for module "request" or on TaskDetailsHistory for
 * "task"; only the request row gets a description. The row is only added to dataObject.
 * addHistoryForAllowanceConsumption reads its HISTORYID before the add, so diff rows in the same
 * DataObject can point to it.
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
 * Picks the diff table that matches the history table chosen in addEntityHistoryForBilling for the
 * same module.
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

/**
 * Sets the request's WorkorderToContract billing status, but only while BILLID is null, so a
 * request already tied to a generated bill keeps its status. A request with no row is left as it
 * is.
 */
public void changeWorkOrderStatus(Long workOrderId, Long status) throws Exception{
    SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("WorkorderToContract"));//NO I18N
    Criteria crit = new Criteria(Column.getColumn("WorkorderToContract","WORKORDERID"),workOrderId,QueryConstants.EQUAL);//NO I18N
    sq.setCriteria(crit);
    sq.addSelectColumn(Column.getColumn("WorkorderToContract","*"));//NO I18N
    DataObject dob = DataAccessUtil.getInstance().get(sq);
    if(!dob.isEmpty()) {
        Row row = dob.getRow("WorkorderToContract");//NO I18N
        if (row.get("BILLID")== null)//NO I18N
        {
        	row.set("BILLINGSTATUS",status);//NO I18N
        	dob.updateRow(row);
        	ResourcesUtil.getInstance().update(dob);
        }
   }
}

public void markRequestAsBilled(Long workorderId) throws Exception {
	// Contract id 0 makes getPlanType return "NOCONTRACT", so a request without a contract only
	// has its worklog statuses changed.
	Long contractId = getContractId(workorderId);
	boolean isIncident = false;						// No I18N
	if(isIncidentBasedServicePlan(getInstance().getPlanType(contractId))){
		// The unit is released before the status becomes BILLED, because
		// removeConsumedUnitsForRequest acts only while the request is still NOT_BILLED.
		if(NOT_BILLED.equals(getWorkOrderBillingStatus(workorderId)) && isBillable(workorderId)) {
			removeConsumedUnitsForRequest(workorderId, null);
			changeWorkOrderStatus(workorderId,BILLED);
		}
		isIncident = true;
	}
	// Worklog statuses change for every plan type. isIncident tells changeWorklogsBillingStatus
	// not to adjust hourly units, since these plans count per request.
	changeWorklogsBillingStatus(workorderId,BILLED,"BILL",isIncident);				// No I18N
	logger.log(Level.INFO, "Request ID {0} marked as billed",workorderId);			// No I18N
}

public void markRequestAsUnBilled(Long workorderId) throws Exception {
	Long contractId = getContractId(workorderId);
    boolean isIncident = false;						// No I18N
	if(isIncidentBasedServicePlan(getInstance().getPlanType(contractId))){
		// The status goes back to NOT_BILLED before units are consumed, because
		// addConsumedUnitsForRequest requires NOT_BILLED.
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
    // Updates WorklogBillingStatus for the request's billable worklogs that are not yet on a bill
    // (BILLID null). Billing sets BILLEDTHROUGH to the Job Sheet mode and BILLPAID true. Unbilling
    // only touches rows billed through the Job Sheet mode, and clears BILLEDTHROUGH and BILLPAID.
    // For plans other than incident-based ones, consumed units are adjusted first.
    SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("WorkOrderToCharge"));//NO I18N
    sq.addJoin(new Join("WorkOrderToCharge","WorklogBillingStatus",new String[]{"CHARGEID"},new String []{"CHARGEID"},Join.INNER_JOIN));//NO&I18N
    sq.addJoin(new Join("WorkOrderToCharge","TaskToCharge",new String[]{"CHARGEID"},new String []{"CHARGEID"},Join.LEFT_JOIN));//NO&I18N//for removing consumed unit for task
    sq.addJoin(new Join("WorklogBillingStatus","WorkLogCharges",new String[]{"CHARGEID"},new String []{"REQUESTCHARGEID"},Join.LEFT_JOIN));//NO&I18N
    sq.addJoin(new Join("WorkLogCharges","ChargesTable",new String[]{"REQUESTCHARGEID"},new String []{"CHARGEID"},Join.LEFT_JOIN));//NO&I18N
    sq.addJoin(new Join("WorkLogCharges","WorklogToContract",new String[]{"REQUESTCHARGEID"},new String []{"CHARGEID"},Join.LEFT_JOIN));//NO&I18N
    sq.addJoin(new Join("WorklogBillingStatus","NoBillRequestCharges",new String[]{"CHARGEID"},new String []{"REQUESTCHARGEID"},Join.LEFT_JOIN));//NO&I18N
    Criteria crit = new Criteria(Column.getColumn("WorkOrderToCharge","WORKORDERID"),woId,QueryConstants.EQUAL);//NO I18N
    // Worklogs already on a generated bill are left alone in both directions.
    crit = crit.and(new Criteria(Column.getColumn("WorklogBillingStatus","BILLID"),null,QueryConstants.EQUAL));//NO I18N
    crit = crit.and(new Criteria(Column.getColumn("NoBillRequestCharges","ISBILLABLEWORKLOG"),true,QueryConstants.EQUAL));//NO&i18n
    sq.setCriteria(crit);
    sq.addSelectColumn(Column.getColumn("WorkOrderToCharge","CHARGEID"));//NO I18N
    // The select becomes an IN subquery, so the update runs as a single statement with no per-row
    // loop.
    DerivedColumn column = new DerivedColumn("CHARGEID",sq);//NO I18N
    Long billed_through = getworklogBillingMode("Job Sheet");//NO I18N
    
    UpdateQueryImpl query = new UpdateQueryImpl("WorklogBillingStatus");//NO I18N
    Criteria updateCrit = new Criteria(Column.getColumn("WorklogBillingStatus","CHARGEID"),column,QueryConstants.IN);   //NO I18N
    // Restricting the unbill to Job Sheet rows means that job-sheet unbilling never undoes billing
    // done through the Contract mode.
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
    	// The same joins and criteria are cloned with full columns for the unit adjustment. The
    	// adjustment runs before the update because addOrRemoveConsumedUnitsForJobSheet checks the
    	// statuses the update is about to overwrite.
    	SelectQueryImpl sql = (SelectQueryImpl)sq.clone();
    	sql.addJoin(new Join("WorkOrderToCharge","DiffRequestCharges",new String[]{"CHARGEID"},new String []{"REQUESTCHARGEID"},Join.LEFT_JOIN));//NO&I18N
    	sql.addSelectColumn(Column.getColumn("ChargesTable", "*"));
    	sql.addSelectColumn(Column.getColumn("WorklogBillingStatus", "*"));
    	sql.addSelectColumn(Column.getColumn("WorklogToContract", "*"));
    	sql.addSelectColumn(Column.getColumn("DiffRequestCharges", "*"));
    	sql.addSelectColumn(new Column("TaskToCharge", "*"));
    	DataObject chargesDO = DataAccessUtil.getInstance().get(sql);
    	getInstance().addOrRemoveConsumedUnitsForJobSheet(chargesDO,woId,mode);
    }
    
    ResourcesUtil.getInstance().update(query);
    logger.log(Level.INFO,"Work log billing status of Request ID {0} changed to status {1}",new java.lang.Object[]{woId, status});   
}

public Long getWorkLogBillingStatus(Long chargeId) throws Exception {
    // Returns null when the worklog has no WorklogBillingStatus row.
    Criteria crit = new Criteria(Column.getColumn("WorklogBillingStatus","CHARGEID"),chargeId,QueryConstants.EQUAL);//NO I18N
    return (Long)DBUtilities.getInstance().getResultObject("WorklogBillingStatus",crit,"BILLINGSTATUS" );//NO I18N
}

public Long getWorkOrderBillingStatus(Long woId) throws Exception {
	// Returns null when the request has no contract row; BILLED.equals(null) and
	// NOT_BILLED.equals(null) are both false for such requests.
	Criteria crit = new Criteria(Column.getColumn("WorkorderToContract","WORKORDERID"),woId,QueryConstants.EQUAL);//NO I18N
   	return (Long)DBUtilities.getInstance().getResultObject("WorkorderToContract",crit,"BILLINGSTATUS");//NO I18N
}

public Long getArcWorkOrderBillingStatus(Long woId) throws Exception {
	Criteria crit = new Criteria(Column.getColumn("Arc_WorkorderToContract","WORKORDERID"),woId,QueryConstants.EQUAL);//NO I18N
   	return (Long)DBUtilities.getInstance().getResultObject("Arc_WorkorderToContract",crit,"BILLINGSTATUS");//NO I18N
}

public HashMap<Long,String> getAllContractsForAccount(Long accountId) throws Exception {
    // Maps contract id to name for an account. A null account gets an empty map.
    HashMap<Long,String> hash = new HashMap<Long,String>();

    if(accountId == null) {
        return hash;
    }

    SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("AccountContract"));//NO I18N
    // Under an SCP license, account 0 means all accounts, so no account filter is applied. Without
    // that license, 0 is matched like any other id.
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
    // Same shape as getAllContractsForAccount, limited to active contracts.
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
    // Returns null for missing input or when no active contract of the account has that name.
    if(accountId == null || contractName == null) {
        return null;
    }
    DataObject contractsDO = getActiveContractDO(accountId);
    Criteria crit = new Criteria(Column.getColumn("AccountContract","CONTRACTNAME"),contractName,QueryConstants.EQUAL,true);//NO I18N
    return (Long) contractsDO.getValue("AccountContract" , "CONTRACTID",crit); //NO I18N	
}

public Long getServicePlanIdFromWOId(Long workOrderId) throws Exception {
    // Returns null for a null request, and also for a request without a contract, because contract
    // 0 has no AccountContract row.
    if(workOrderId != null) {
        Long contractId = getContractId(workOrderId);
        return getServicePlanIdFromContId(contractId);
    }
    return null;
}

public String getMillisInHHMM(Long timeInMillis)
{
    //Return String after converting Long parameter to HH:MM String for N number of hours
    //Observe that the source is long. Hence returning the String instead of Long.
    Long time1 = new Long(timeInMillis.longValue()) / 1000L;
    // Hours are not wrapped at 24 and minutes are not zero-padded. For example, 5,400,000 ms is
    // 5,400 s, which gives "1:30", and 3,900,000 ms gives "1:5".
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
    // Charge Per Hour allowances are milliseconds, shown as hours and minutes followed by the
    // localised "hours" word. Charge Per Incident allowances are counts, followed by "requests".
    // Any other plan type, Fixed Charge included, shows the "unlimited" text.
    String planType = getServicePlan(getServicePlanIdFromContId(contractId)).getPlanType();

    String allowanceString=null;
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

public Long getContractId(Long workOrderId) throws Exception {
    // Returns 0, not null, when the request has no contract. isRequestInContract,
    // getWOContractStatus and the "previous contract is 0" checks in the contract-change methods
    // rely on that.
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
	    // Archived counterpart of getContractId, which also returns 0 when there is no mapping.
	    SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("Arc_WorkorderToContract"));//NO I18N
        Criteria crit = new Criteria(Column.getColumn("Arc_WorkorderToContract","WORKORDERID"),workOrderId,QueryConstants.EQUAL);//NO I18N
        sq.setCriteria(crit);
        
        sq.addSelectColumn(Column.getColumn("Arc_WorkorderToContract","*"));//NO I18N
        DataObject obj = DataAccessUtil.getInstance().get(sq);
	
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
    // The bean's contract is set only when the account's default contract exists and is active;
    // otherwise the bean is left unchanged.
    Long contId = getDefaultContId(accId);
    if(isActiveContract(contId)) {
        mspWoBean.setAccountcontractID(contId);
    }

}

public void associateContractToRequest(Long woId,Long contractId) throws Exception {
    // Always inserts a new WorkorderToContract row. Unlike associateContractWithoutTxn, it does
    // not update an existing one, so it suits requests that have no mapping yet.
    Row row = new Row("WorkorderToContract");//NO I18N
    row.set("WORKORDERID",woId);//NO I18N
    row.set("CONTRACTID",contractId);//NO I18N
    DataObject dob = ResourcesUtil.getInstance().constructDataObject();
    dob.addRow(row);
    ResourcesUtil.getInstance().add(dob);
}

public DataObject getDefaultContDO(Long accId) throws Exception{
    // Filters the cached table in memory, so a single account lookup does not run its own query.
    DataObject allDefConDO = getAllDefaultContDOFromCache();
    Criteria crit = new Criteria(Column.getColumn("AccountToDefaultContract","ACCOUNTID"),accId,QueryConstants.EQUAL);//NO I18N
    DataObject result = allDefConDO.getDataObject("AccountToDefaultContract",crit);//NO I18N
    return result;
}




	public DataObject getAllDefaultContDOFromCache() throws Exception
	{
		// Caches the whole AccountToDefaultContract table under one key.
		ArrayList tableNames = new ArrayList();
		tableNames.add("AccountToDefaultContract");
		DataObject defContractsDO = (DataObject)CacheUtil.getFromCache("DEFAULT_BILLING_CONTRACTS_DO", tableNames,false);
		if(defContractsDO == null)
    	{
			// The thread-local MSP map is replaced by an empty one while the table is read, then
			// restored in the finally block, including when the read or the cache add throws.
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
		// An account has at most one default contract in this read, as only the first row is
		// returned.
		DataObject dob = getDefaultContDO(accId);
		if (!dob.isEmpty())
		{
			// return default contract id from dataobject
			return (Long) dob.getRow("AccountToDefaultContract").get("CONTRACTID");
		}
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
		// A missing default contract, or one that is not active, gives false.
		Long defaultContractId = getDefaultContId(accountId);
		if (defaultContractId != null)
		{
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
		// Resolves the plan from the cached contract row. A null id, or an id without a row (such
		// as 0), returns null.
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
		return null;
	}
	
	public Long getAccountIdFromContId(Long contractId) throws Exception
	{

		// Same as getAccountForContract, kept under this name for callers.
		return getAccountForContract(contractId);

	}
	
/**
 * Gets dataobject of AccountContract from cache and if not found from database
 * @return dataobject
 * @throws Exception
 */
	public DataObject getAllContractsDOFromCache() throws Exception
	{
		// Caches the whole AccountContract table under one key. The swap of the thread-local MSP
		// map matches getAllDefaultContDOFromCache.
		ArrayList tableNames = new ArrayList();
		tableNames.add("AccountContract");
		DataObject contractsDO = (DataObject)CacheUtil.getFromCache("BILLING_CONTRACTS_DO", tableNames,false);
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
		DataObject contractDO = getAllContractsDOFromCache();
		Criteria crit = new Criteria(Column.getColumn("AccountContract", "CONTRACTID"), contractId, QueryConstants.EQUAL);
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
		// Always reads from the database; the mapping is not cached because it changes with each
		// request.
		SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("WorkorderToContract"));
		Criteria crit = new Criteria(Column.getColumn("WorkorderToContract", "WORKORDERID"), workOrderId, QueryConstants.EQUAL);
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
		// Returns null for a null or unknown plan id.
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
		// Returns null for an unknown contract.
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
		// Builds an AccountContractDetails entry for every contract from its plan's details, the
		// contract's own allowance, base charge and override flag, and its contract-level bill
		// rule mappings. getSpBrDO(false) returns only rows owned by a contract, sorted by
		// ORDERID, so the LinkedHashMap keeps that order. The map is cached against
		// AccountContract, ServicePlan and ServicePlanToBillRule; if an exception occurs, the map
		// built so far is returned without being cached.
		ArrayList tableNames = new ArrayList();
		tableNames.add("AccountContract");
		tableNames.add("ServicePlan");
		tableNames.add("ServicePlanToBillRule");
		HashMap<Long, AccountContractDetails> contractsMap = (HashMap<Long, AccountContractDetails>) CacheUtil.getFromCache("ACCOUNTCONTRACT_DETAILS_MAP", tableNames,false);
		if (contractsMap == null)
		{
			try
			{
				DataObject contractDO = getAllContractsDOFromCache();
				contractsMap = new HashMap();
				Iterator contractIter = contractDO.getRows("AccountContract");
				// The bill rule table is read only when at least one contract exists.
				if (contractIter.hasNext())
				{
					// Rows owned by a contract have a null SERVICEPLANID, which is why the
					// contract's id is the filter below.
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
						Criteria spToBRCriteria = new Criteria(Column.getColumn("ServicePlanToBillRule", "CONTRACTID"), contractRow.get("CONTRACTID"), QueryConstants.EQUAL);
						Iterator spToBRItr = spbrDO.getRows("ServicePlanToBillRule", spToBRCriteria);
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
							// Costs go through the same normalisation as plan-level costs, using
							// the contract's plan type and differential pricing flag.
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
		// Builds ServicePlanDetails for every plan, including its active plan-level bill rule
		// mappings in ORDERID order, and caches the map against ServicePlan and
		// ServicePlanToBillRule. Under an SCP license the SLA mapping details are added through
		// the overridable hook. If an exception occurs, the map built so far is returned without
		// being cached.
		ArrayList<String> tableNames = new ArrayList<String>();
		tableNames.add("ServicePlan");
		tableNames.add("ServicePlanToBillRule");
		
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
					// Plan-owned mappings have a null CONTRACTID. The SLA DataObject comes from a
					// hook that returns null in this class.
					DataObject spbrDO = getSpBrDO(true);
					DataObject spSLADO = getSpSLADO();
					while(serIter.hasNext())
					{
						Row serRow = (Row)serIter.next();
						Long spID = (Long)serRow.get("SERVICEPLANID");
						String spName = (String)serRow.get("SERVICEPLANNAME");
						String servicePlanType = (String)serRow.get("PLANTYPE");
						// The stored BILLINGMODE is read as a Long and narrowed to int; 1 and 2
						// are the modes getBillingModeI18n names.
						int billingMode = ((Long)serRow.get("BILLINGMODE")).intValue();
						Long fixedAllowence = (Long)serRow.get("FIXEDMONTHLYUNITS");
						Double fixedBaseCharge = (Double)serRow.get("FIXEDMONTHLYCHARGES");
						Boolean blockRequest = (Boolean)serRow.get("BLOCKREQUEST");
						String timePeriod = (String)serRow.get("TIMEPERIOD");
						Boolean diffPricing = (Boolean)serRow.get("DIFFERENTIALPRICING");
						Boolean isActive  = (Boolean)serRow.get("ISACTIVE");
						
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
						
						// FIXEDHOURCOST holds a per-hour price for a Charge Per Hour plan without
						// differential pricing. For every other plan it holds the per-request
						// price, and the other fixed cost stays 0.0.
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
						Criteria spToBRCriteria = new Criteria(Column.getColumn("ServicePlanToBillRule", "SERVICEPLANID"), serRow.get("SERVICEPLANID"), QueryConstants.EQUAL);
						// Inactive mappings are filtered out again here, although getSpBrDO
						// already selects only active ones.
						spToBRCriteria = spToBRCriteria.and(new Criteria(Column.getColumn("ServicePlanToBillRule", "ISACTIVEMAPPING"), true, QueryConstants.EQUAL));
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
	 * Hook for subclasses; this class returns null, which is then handed to
	 * updateServicePlanSlaMappingDetails.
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
    	// isForSP true selects plan-owned mappings (CONTRACTID null); false selects contract-owned
    	// ones (SERVICEPLANID null). Only active mappings are read, ascending by ORDERID, so the
    	// LinkedHashMaps built from them keep that order.
    	SelectQuery sQuery = new SelectQueryImpl(Table.getTable("ServicePlanToBillRule"));
		sQuery.addSelectColumn(Column.getColumn("ServicePlanToBillRule", "*"));
		sQuery.addSortColumn(new SortColumn(Column.getColumn("ServicePlanToBillRule","ORDERID"),true));
		Criteria crit = null;
		if(isForSP)
		{
			crit = new Criteria(Column.getColumn("ServicePlanToBillRule", "CONTRACTID"),null,QueryConstants.EQUAL);
		}
		else
		{
			crit = new Criteria(Column.getColumn("ServicePlanToBillRule", "SERVICEPLANID"),null,QueryConstants.EQUAL);
		}
		crit = crit.and(new Criteria(Column.getColumn("ServicePlanToBillRule", "ISACTIVEMAPPING"), true, QueryConstants.EQUAL));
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
		// For a Charge Per Hour plan without differential pricing, the single hourly cost replaces
		// all four hour-type costs. For example, a fixed 50.0 per hour gives 50.0 for operational,
		// non-operational, weekend and holiday hours. Other plans keep the values they were given.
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
		// Returns null for a null id or a contract that is not in the cache.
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
        // Returns false in this class.
        return false;
    }
	
	public boolean showDiffHoursSLABased() throws Exception 
	{
    	// Reads the SHOW_DIFF_HOURS_SLA_BASED flag from the WORKLOG global settings.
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
		// Only the request's NonBillableRequests row can make it billable; a request without a row
		// gives false here.
		DataObject dobj = DataAccessUtil.getInstance().get("NonBillableRequests",new Criteria(new Column("NonBillableRequests","REQUESTID"),requestId,QueryConstants.EQUAL));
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
		// True when the account has at least one active contract.
		DataObject obj = getActiveContractDO(accountId);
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
		// A request without a contract has contract id 0, whose status is "NOCONTRACT", so such a
		// request gives false.
		Long contractId = getContractId(workOrderId);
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
		// The contract is read from the cache; an unknown id gives an empty DataObject and
		// therefore "NOCONTRACT".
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
		// An active contract is "ACTIVE" whatever its dates. An inactive one whose STARTDATE is
		// still in the future is "FUTURECONTRACT", and any other inactive one is "INACTIVE". A
		// DataObject without the AccountContract table gives "NOCONTRACT".
		if(dob.containsTable("AccountContract")){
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
		// Records the consumption against the request module.
		addConsumedUnits(contractId,unit, operUnits,requestId,worklogId,"request");
	}
	
	/**
	 * Adds unit and operUnits to the contract's BillCycle counters; negative amounts release
	 * units. Units are milliseconds for hourly plans and counts for incident plans. The usage
	 * notification is then checked, and a history entry written. Nothing happens when the contract
	 * has no BillCycle row.
	 */
	public void addConsumedUnits(Long contractId, Long unit, Long operUnits, Long workOrderId, Long worklogId, String module) throws Exception
	{
		SelectQuery sq = new SelectQueryImpl(Table.getTable("BillCycle"));
		sq.addSelectColumn(Column.getColumn("BillCycle","*"));
		sq.setCriteria(new Criteria(Column.getColumn("BillCycle","CONTRACTID"),contractId,QueryConstants.EQUAL));
		DataObject dobj = DataAccessUtil.getInstance().get(sq);
		if (!dobj.isEmpty())
		{
			// Values are read through toString, so whatever numeric type the row holds becomes a
			// Long.
			Long consumedUnits = new Long(dobj.getRow("BillCycle").get("CONSUMEDUNITS").toString());
			Long operConsumedUnits = new Long(dobj.getRow("BillCycle").get("OPERATIONALCONSUMEDUNITS").toString());
			Row row = dobj.getRow("BillCycle");
			// Each counter is clamped at zero after the change. For example, 3,600,000 consumed
			// plus -5,400,000 stores 0, not -1,800,000.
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
			
			// When the plan deducts only operational hours, the notification threshold is checked
			// against the operational counter, otherwise against the total.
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
        	// A zero operational change is left out of the diff rows.
        	if(!operUnits.equals(0l)){
        		addEntityHistoryDiffForBilling(historyDO, historyId, "Operational Consumed Allowance", operUnits.toString(), module);
        	}
        	ResourcesUtil.getInstance().add(historyDO);
    	}
	}
	
	
    /**
     * Sends the usage-limit mail when a contract's consumption crosses its notify percentage. The
     * query only finds an active contract whose usage notification is not yet flagged and whose
     * USAGENOTIFYLIMIT passes the comparison with 0.
     */
    public void notifyUsage(Long contractId,Long consumedUnits) throws Exception {
	    SelectQuery sql = new SelectQueryImpl(Table.getTable("AccountContract"));
	    sql.addJoin(new Join("AccountContract","AccContNotification",new String[] { "USAGENOTIFICATIONID" }, new String[] { "CONTRACTNOTIFICATIONID" },Join.LEFT_JOIN));
	    sql.addSelectColumn(Column.getColumn("AccountContract","CONTRACTID"));
	    sql.addSelectColumn(Column.getColumn("AccountContract","CONSUMEDDURINGTOPUP"));
	    sql.addSelectColumn(Column.getColumn("AccountContract","USAGENOTIFYLIMIT"));
	    sql.addSelectColumn(Column.getColumn("AccountContract","USAGENOTIFICATIONID"));
	    sql.addSelectColumn(Column.getColumn("AccContNotification","*"));
	    Criteria crit = new Criteria(Column.getColumn("AccountContract","CONTRACTID"),contractId,QueryConstants.EQUAL);
	    crit=crit.and(new Criteria(Column.getColumn("AccountContract","ISACTIVECONTRACT"),true,QueryConstants.EQUAL));   
	    crit=crit.and(new Criteria(Column.getColumn("AccContNotification","ISNOTIFIED"),(Object)false,QueryConstants.EQUAL));   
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
	      // -1 in CONSUMEDDURINGTOPUP means no top-up is in effect. Otherwise the units consumed
	      // before the top-up are taken out of both the allowance and the consumption, so the
	      // percentage covers only what came after.
	      if(consumedDuringTopUp != -1){
			totalAllowance=totalAllowance-consumedDuringTopUp;
			consumedUnits=consumedUnits-consumedDuringTopUp;
	      }
	      // Integer arithmetic on the percentage. For example, 80 percent of 36,000,000 ms is
	      // 28,800,000, so consumption of 28,800,000 or more triggers the mail.
	      notifyUnits =usagePercentage*totalAllowance/100;
	      // Fixed Charge plans never send this mail.
	      if((consumedUnits >= notifyUnits) && !("Fixed Charge".equals(planType))){
	    	logger.log(Level.INFO,"Usage Notification Limit reached for contract ID:{0} consumedUnits:{1} notifyUnits: {2}",new Object[]{contractId, consumedUnits,notifyUnits});
			mailAddress = getInstance().getUserMailsForContract(contractId,"usage_notify");
			try{
				AccountContractNotification.getInstance().localMailSend(contractId,mailAddress,"Usage_Limit_Notify");
				// The flag is set only after the mail call returns, so a failed send leaves it
				// clear and a later consumption tries again.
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
	    // Clears the usage-notified flag and sets CONSUMEDDURINGTOPUP back to -1, the "no top-up"
	    // value that notifyUsage checks.
	    SelectQuery sql = new SelectQueryImpl(Table.getTable("AccountContract"));
	    sql.addJoin(new Join("AccountContract","AccContNotification",new String[] { "USAGENOTIFICATIONID" }, new String[] { "CONTRACTNOTIFICATIONID" },Join.LEFT_JOIN));
	    sql.addSelectColumn(Column.getColumn("AccountContract","CONTRACTID"));
	    sql.addSelectColumn(Column.getColumn("AccountContract","CONSUMEDDURINGTOPUP"));
	    sql.addSelectColumn(Column.getColumn("AccContNotification","CONTRACTNOTIFICATIONID"));
	    sql.addSelectColumn(Column.getColumn("AccContNotification","ISNOTIFIED"));
	    Criteria crit = new Criteria(Column.getColumn("AccountContract","CONTRACTID"),contractId,QueryConstants.EQUAL);
	    sql.setCriteria(crit);
	    DataObject billingCont=(DataObject)DataAccessUtil.getInstance().get(sql);
	    if (!billingCont.isEmpty()) {
	      	Row contractRow = billingCont.getRow("AccountContract");
	      	Row notifyRow = billingCont.getRow("AccContNotification");
	      	notifyRow.set("ISNOTIFIED",false);
			contractRow.set("CONSUMEDDURINGTOPUP", -1L);
			billingCont.updateRow(notifyRow);
			billingCont.updateRow(contractRow);
			ResourcesUtil.getInstance().update(billingCont);
	    }
	}
    public Double getBillingContractBaseCharge(Long contractId) throws Exception{
		// Base charge of the contract from the cached cost details.
		AccountContractDetails accDet=getContractCostDetails(contractId);
		return (Double)accDet.getBaseCharge();
    }
	
    public String getContractNameFromContractId(Long contractId)throws Exception
	{
		// Falls back to the id as text when the contract is not in the cache, so history and
		// messages still name something.
		DataObject accDO=getContractDO(contractId);
		Row rw=accDO.getRow("AccountContract");
		if(rw!=null)
		{
			return (String)rw.get("CONTRACTNAME");
		}
		return contractId.toString();
	}
	
    public Boolean isDefaultContract(Long contractId) throws Exception
	{
		
		// Reads the database directly rather than the cached default-contract table.
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("AccountToDefaultContract"));
		Criteria cri = new Criteria(Column.getColumn("AccountToDefaultContract","CONTRACTID"),contractId,QueryConstants.EQUAL);
		sql.setCriteria(cri);
		sql.addSelectColumn(Column.getColumn("AccountToDefaultContract","*"));
		DataObject accDO=DataAccessUtil.getInstance().get(sql);
		return !accDO.isEmpty();
	}

    public Boolean isValidContract(Long accountId, Long contractId) throws Exception
	{
	 	// True only for an active contract that belongs to the given account.
	 	DataObject allContractDO=getAllContractsDOFromCache();
	    Criteria cri1 = new Criteria(Column.getColumn("AccountContract","CONTRACTID"),contractId,QueryConstants.EQUAL);
	    cri1=cri1.and(new Criteria(Column.getColumn("AccountContract","ACCOUNTID"),accountId,QueryConstants.EQUAL));
	    cri1=cri1.and(new Criteria(Column.getColumn("AccountContract","ISACTIVECONTRACT"), true,QueryConstants.EQUAL));
	    DataObject contractDO=allContractDO.getDataObject("AccountContract",cri1);
	    if(contractDO.isEmpty())
	    {
	    	return false;
	    }
		return true;
	}

    public Long getContractIdFromChargeId(Long chargeId) throws Exception
	{
			// Returns null for a worklog without a contract mapping; several callers use that as
			// the "no previous contract" test.
			SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("WorklogToContract"));
			Criteria crit = new Criteria(Column.getColumn("WorklogToContract", "CHARGEID"), chargeId, QueryConstants.EQUAL);
			sq.setCriteria(crit);
			sq.addSelectColumn(Column.getColumn("WorklogToContract", "*"));
			DataObject chargeDO = DataAccessUtil.getInstance().get(sq);
			if (!chargeDO.isEmpty()) {
				Row row = chargeDO.getRow("WorklogToContract");
				return (Long) row.get("CONTRACTID");
			}
			return null;
	}

	
	public Boolean isContractActiveInTimePeriod(Long contractId, Long startTime, Long endTime) throws Exception
	{
			// True when the contract row passes the combined STARTDATE/EXPIRYDATE criteria against
			// startTime and endTime (comparison codes 4 and 6). A null id gives false.
			if (contractId != null) {
				SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("AccountContract"));
				Criteria crit1 = new Criteria(new Column("AccountContract", "STARTDATE"), startTime, 4);
				crit1 = crit1.or(new Criteria(new Column("AccountContract", "EXPIRYDATE"), startTime, 4));
				Criteria crit2 = new Criteria(new Column("AccountContract", "STARTDATE"), endTime, 6);
				crit2 = crit2.or(new Criteria(new Column("AccountContract", "EXPIRYDATE"), endTime, 6));
				crit1 = crit1.and(crit2);
				Criteria crit3 = new Criteria(Column.getColumn("AccountContract", "CONTRACTID"), contractId, QueryConstants.EQUAL);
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
				// Finds other contracts of the account with the same name whose dates pass
				// getContractsInBetweenSql's range criteria. contractId itself is excluded, so
				// editing a contract does not match its own row. Returns null when the account or
				// the name is null.
				if (accountId != null && contractName != null) {
					SelectQueryImpl sq = getContractsInBetweenSql(accountId, startLong,
							endLong);
					Criteria crit = sq.getCriteria();
					crit = crit.and(new Criteria(
							Column.getColumn("AccountContract", "CONTRACTNAME"),
							contractName, QueryConstants.EQUAL));
			
					// exclude the given contract itself
					if (contractId != null) {
						crit = crit.and(new Criteria(Column.getColumn("AccountContract",
								"CONTRACTID"), contractId, QueryConstants.NOT_EQUAL));
					}
					sq.setCriteria(crit);
					return DataAccessUtil.getInstance().get(sq);
				}
				return null;
	}
	
    public SelectQueryImpl getContractsInBetweenSql(Long accountId,
			Long startDate, Long endDate)throws Exception {
				// Builds, without running, the query for an account's contracts whose STARTDATE or
				// CLOSEDDATE pass the range criteria; callers extend its criteria.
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
						"ACCOUNTID"), accountId, QueryConstants.EQUAL);
				crit1 = crit1.and(crit3);
				sq.addSelectColumn(new Column("AccountContract", "*"));
				sq.setCriteria(crit1);
				return sq;
	}

	
	public void addConsumedUnitsForRequest(Long requestID)throws Exception
	{
		// Without an action, only closed requests are handled.
		addConsumedUnitsForRequest(requestID,null);
	}
	public void addConsumedUnitsForRequest(Long requestID,ActionOnWorkOrder action)throws Exception
	{
		// Consumes allowance for a request. An open request is skipped unless the action is
		// RESTORE, and a request without a contract does nothing. Per-incident and fixed plans
		// consume one unit for a closed, billable, not-billed request on an active contract.
		// Charge Per Hour requests consume worklog by worklog.
		Boolean woClosed=MSPWorkOrderUtil.getInstance().isWorkOrderClosed(requestID);
		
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
		// For incident-based plans the request as a whole is the unit. For example, closing a
		// billable request on a Charge Per Incident contract adds 1 to CONSUMEDUNITS.
		if(woClosed && isIncidentBasedServicePlan(planType) && isBillable(requestID)&&isActiveContract(contractId)  && (NOT_BILLED).equals(getWorkOrderBillingStatus(requestID)))
		{
			addConsumedUnits(contractId,new Long(1),new Long(0),requestID,null);
		}
		else if("Charge Per Hour".equals(planType))
		{
			
			addConsumedUnitsforCPHPlanRequest(requestID,action);
		}
		
		
	}
	public Boolean isBillableWorkLog(Long chargeId)throws Exception
	{
		// True when the charge has a NoBillRequestCharges row marked billable; a charge without a
		// row gives false.
		Criteria crit= new Criteria(Column.getColumn("NoBillRequestCharges", "REQUESTCHARGEID"),chargeId,QueryConstants.EQUAL);
		crit=crit.and(new Criteria(Column.getColumn("NoBillRequestCharges", "ISBILLABLEWORKLOG"),true,QueryConstants.EQUAL));
		DataObject dataObject=DataAccessUtil.getInstance().get("NoBillRequestCharges", crit);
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
        // Both the MarkAsBilledAndPaid global setting and the user's permission are required.
        return ServiceDeskUtil.getInstance().getGlobalConfigParamValueAsBooleanLiteral("Worklog", "MarkAsBilledAndPaid") && MSPDeskUtil.getInstance().hasPermissionToMarkAWorklogBilled();
    }
	public void removeConsumedUnitsForRequest(Long requestID,ActionOnWorkOrder action)throws Exception
	{
		// Mirror of addConsumedUnitsForRequest. It releases the single unit of a closed, billable,
		// not-billed incident-based request on an active contract, or hands Charge Per Hour
		// requests to removeConsumedUnitsforCPHPlanRequest with the action. Open requests are not
		// rejected here; the hourly path checks closure per worklog.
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
			addConsumedUnits(woContractId,new Long(-1),new Long(0),requestID,null);
		}
		else if("Charge Per Hour".equals(planType))
		{
			removeConsumedUnitsforCPHPlanRequest(requestID,action);
		}
	}
	
	public DataObject getWorkLogsDO(Long requestID)throws Exception
	{
		// All billable worklogs, with no task filter.
		return  getWorkLogsDO(requestID,null);
	}
	public DataObject getWorkLogsDO(Long requestID,ArrayList openTasksList)throws Exception
	{
		// Loads a request's billable worklogs with their DiffRequestCharges breakdown, the
		// billable TIMESPENT from WorkLogCharges and their task link. With a non-empty
		// openTasksList, only worklogs of those tasks are returned; worklogs without a task then
		// drop out too, as their TASKID is null.
		SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("WorkOrderToCharge"));
		Join join=new Join("WorkOrderToCharge","ChargesTable",new String[]{"CHARGEID"},new String[]{"CHARGEID"},Join.LEFT_JOIN);
		sq.addJoin(join);
		join=new Join("WorkOrderToCharge","DiffRequestCharges",new String[]{"CHARGEID"},new String[]{"REQUESTCHARGEID"},Join.LEFT_JOIN);
		sq.addJoin(join);
		join=new Join("WorkOrderToCharge","NoBillRequestCharges",new String[]{"CHARGEID"},new String[]{"REQUESTCHARGEID"},Join.INNER_JOIN);
		sq.addJoin(join);
		sq.addJoin(new Join("ChargesTable","WorkLogCharges",new String[]{"CHARGEID"},new String[]{"REQUESTCHARGEID"},Join.LEFT_JOIN));
		sq.addJoin(new Join("WorkOrderToCharge","TaskToCharge",new String[]{"CHARGEID"},new String[]{"CHARGEID"},Join.LEFT_JOIN));

		sq.addSelectColumn(new Column("ChargesTable","*"));
		sq.addSelectColumn(new Column("DiffRequestCharges","*"));
		sq.addSelectColumn(new Column("WorkLogCharges","REQUESTCHARGEID"));
		sq.addSelectColumn(new Column("WorkLogCharges","TIMESPENT"));
		sq.addSelectColumn(new Column("TaskToCharge","*"));

		Criteria crit= new Criteria(new Column("WorkOrderToCharge", "WORKORDERID"),requestID, QueryConstants.EQUAL);
		Criteria billableWorkLogCrit=new Criteria(new Column("NoBillRequestCharges","ISBILLABLEWORKLOG"),true,QueryConstants.EQUAL);
		crit=crit.and(billableWorkLogCrit);
		if(openTasksList!=null&&!openTasksList.isEmpty())
		{
			Criteria openTaskCrit= new Criteria(Column.getColumn("TaskToCharge","TASKID"),openTasksList.toArray(),QueryConstants.IN);
			crit=crit.and(openTaskCrit);
		}
		
		sq.setCriteria(crit);
		return DataAccessUtil.getInstance().get(sq);
	}
	
	public SelectQueryImpl getQueryForWorkLogsOfWorkOrder(Object workOrderId, boolean includeTaskWorkLogs)
	{
		// Returns the query only, with no select columns; callers add columns and joins.
		SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("WorkOrderToCharge"));

		Criteria crit = new Criteria(Column.getColumn("WorkOrderToCharge", "WORKORDERID"), workOrderId, QueryConstants.EQUAL);
		if(!includeTaskWorkLogs){
			sq.addJoin(new Join("WorkOrderToCharge", "WorklogToContract", new String[]{"CHARGEID"}, new String[]{"CHARGEID"}, Join.LEFT_JOIN));
			sq.addJoin(new Join("WorkOrderToCharge", "TaskToCharge", new String[]{"CHARGEID"}, new String[]{"CHARGEID"}, Join.LEFT_JOIN));
			// keep task worklogs only when they are under a contract; plain request worklogs are always kept
			Criteria taskWorklogUnderContract = new Criteria(Column.getColumn("TaskToCharge", "TASKID"), null, QueryConstants.NOT_EQUAL);
			taskWorklogUnderContract = taskWorklogUnderContract.and(new Criteria(Column.getColumn("WorklogToContract", "CHARGEID"), null, QueryConstants.NOT_EQUAL));
			Criteria taskWorklog = taskWorklogUnderContract.or(new Criteria(Column.getColumn("TaskToCharge", "TASKID"), null, QueryConstants.EQUAL));
			crit = crit.and(taskWorklog);
		}
		sq.setCriteria(crit);
		return sq;
	}

	public void addConsumedUnitsforCPHPlanRequest(Long requestID,ActionOnWorkOrder action)throws Exception
	{
		// Consumes allowance for each billable, not-billed worklog of the request on an active
		// contract. The amount is the WorkLogCharges TIMESPENT, which is the billable time, plus
		// operational hours when the worklog enables them.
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
				Row taskTochargeRow = workLogsDO.getRow("TaskToCharge",new Criteria(Column.getColumn("TaskToCharge","CHARGEID"),chargeId,QueryConstants.EQUAL));
				Long entityId=requestID;
				String module="request";
				if(taskTochargeRow!=null){
					entityId=(Long)taskTochargeRow.get("TASKID");
					module="task";
				}
				// With RESTORE, a worklog consumes when the request is closed or its contract
				// bills unclosed requests. With any other action, it consumes only when the
				// contract does not bill unclosed requests.
				if(isBillableWorkLog(chargeId) && (action == ActionOnWorkOrder.RESTORE ? woClosed || billUnclosed : !billUnclosed) && isActiveContract(contId)  && (NOT_BILLED).equals(getWorkLogBillingStatus(chargeId)))
				{
					Row chargesTableRow = workLogsDO.getRow("WorkLogCharges",workLogRow);
					Long units=(Long)chargesTableRow.get("TIMESPENT");
					Long operUnits=new Long(0);
					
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
		// No task filter, so every billable worklog of the request is considered.
		removeConsumedUnitsforCPHPlanRequest(requestID,action,null);
	}
	public void removeConsumedUnitsforCPHPlanRequest(Long requestID,ActionOnWorkOrder action,ArrayList openTasksList)throws Exception
	{
		// Releases units for each not-billed worklog on an active contract when the request is
		// closed or the contract bills unclosed requests. MERGE and REOPEN leave worklogs on
		// contracts that bill unclosed requests untouched.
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
				Row taskTochargeRow=workLogsDO.getRow("TaskToCharge",new Criteria(Column.getColumn("TaskToCharge","CHARGEID"),chargeId,QueryConstants.EQUAL));
				Long entityId=requestID;
				String module="request";
				if(taskTochargeRow!=null){
					entityId=(Long)taskTochargeRow.get("TASKID");
					module="task";
				}
				if((woClosed || billUnclosed(wlContractId)) && (NOT_BILLED).equals(getWorkLogBillingStatus(chargeId)) && isActiveContract(wlContractId))
				{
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
					// Negated amounts release the same time and operational hours that the add
					// path consumed.
					addConsumedUnits(wlContractId, -units, -operUnits,entityId, chargeId,module);
				}
			}
		}
	}
	public DataObject getChargesDO(Long chargeId)throws Exception
	{
		// DiffRequestCharges is left-joined, so a charge without a breakdown still returns its
		// ChargesTable row.
		SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("ChargesTable"));
		Join join=new Join("ChargesTable","DiffRequestCharges",new String[]{"CHARGEID"},new String[]{"REQUESTCHARGEID"},Join.LEFT_JOIN);
		Criteria crit=new Criteria(new Column("ChargesTable","CHARGEID"),chargeId,QueryConstants.EQUAL);
		sq.addJoin(join);
		sq.addSelectColumn(new Column("ChargesTable","*"));
		sq.addSelectColumn(new Column("DiffRequestCharges","*"));
		sq.setCriteria(crit);
		return DataAccessUtil.getInstance().get(sq);	
	}



	/**
     * This method is used to get active contracts between startTime and endTime
	 * @param startTime
	 * @param endTime
	 * @return dob
	 * @throws Exception
	 */
	public DataObject getActiveContractsBetween(Long startTime, Long endTime) throws Exception
	{
		// Runs the same date criteria as isContractActiveInTimePeriod across all contracts, with
		// no account or status filter.
		SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("AccountContract"));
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
        DataObject DO = ResourcesUtil.getInstance().constructDataObject();
        Row row1 = new Row("NoBillRequestCharges");
        row1.set("REQUESTCHARGEID", reqChargeId);
        row1.set("ISBILLABLEWORKLOG",markAsBillable);
        DO.addRow(row1);
        ResourcesUtil.getInstance().add(DO);
        // Zeroing the billable time means a non-billable worklog adds nothing to consumption or to
        // the billable sums in the report queries.
        if(!markAsBillable){
            UpdateQueryImpl upSql = new UpdateQueryImpl("WorkLogCharges");
            Criteria crit = new Criteria(new Column("WorkLogCharges", "REQUESTCHARGEID"), reqChargeId, QueryConstants.EQUAL);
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
        // A new worklog without an id counts as non-billable here; see the two-argument overload
        // for the version that also checks the request.
        if (reqChargeId == null || reqChargeId == -1l) {
            return true;
        }
        SelectQuery sq = new SelectQueryImpl(Table.getTable("NoBillRequestCharges"));
        sq.addSelectColumn(Column.getColumn("NoBillRequestCharges", "*"));
        Criteria crit = new Criteria(new Column("NoBillRequestCharges","REQUESTCHARGEID"), reqChargeId, QueryConstants.EQUAL);
        crit = crit.and(new Criteria(Column.getColumn("NoBillRequestCharges", "ISBILLABLEWORKLOG"), false, QueryConstants.EQUAL));
        sq.setCriteria(crit);
        logger.log(Level.INFO, "DataBase connection is requested : isNonBillableRequestCharge");
        // The query runs through SDQueryExecutor and the result is whether at least one row
        // exists; no DataObject is built.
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
        UpdateQueryImpl upSql = new UpdateQueryImpl("NoBillRequestCharges");
        Criteria crit = new Criteria(new Column("NoBillRequestCharges", "REQUESTCHARGEID"), workLogId, QueryConstants.EQUAL);
        upSql.setCriteria(crit);
        upSql.setUpdateColumn("ISBILLABLEWORKLOG",markAsBillable);
        ResourcesUtil.getInstance().update(upSql);
        if(!markAsBillable){
            upSql = new UpdateQueryImpl("WorkLogCharges");
            crit = new Criteria(new Column("WorkLogCharges", "REQUESTCHARGEID"), workLogId, QueryConstants.EQUAL);
            upSql.setCriteria(crit);
            upSql.setUpdateColumn("TIMESPENT", 0l);
            ResourcesUtil.getInstance().update(upSql);
            // The operational breakdown is removed along with the billable time, so no operational
            // units remain to be deducted for this worklog.
            deleteDiffRequestCharges(workLogId);
        }
    }
    
    /**
     * delete associated operational hours
     * @param reqChargeId
     * @throws Exception 
     */
    public void deleteDiffRequestCharges(Long reqChargeId) throws Exception{
        // Deletes by criteria only, without reading the rows first.
        Criteria crit = new Criteria(new Column("DiffRequestCharges","REQUESTCHARGEID"),reqChargeId,QueryConstants.EQUAL);
        DataAccessUtil.getInstance().delete(crit);
    }
    /**
     * Lookup consumed units of the current bill cycle for a contract
     * @param contractId
     * @return
     * @throws Exception
     */
    public Long getConsumedUnits(Long contractId) throws Exception {

        // Returns 0 when the contract has no BillCycle row.
        SelectQuery sq = new SelectQueryImpl(Table.getTable("BillCycle"));
        sq.addSelectColumn(Column.getColumn("BillCycle", "*"));
        sq.setCriteria(new Criteria(Column.getColumn("BillCycle", "CONTRACTID"), contractId, QueryConstants.EQUAL));
        DataObject dobj = DataAccessUtil.getInstance().get(sq);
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
            // Returns 0 when the contract has no BillCycle row.
            SelectQuery sq = new SelectQueryImpl(Table.getTable("BillCycle"));
            sq.addSelectColumn(Column.getColumn("BillCycle", "*"));
            sq.setCriteria(new Criteria(Column.getColumn("BillCycle", "CONTRACTID"), contractId, QueryConstants.EQUAL));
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
        // Base query for billable worklogs, including WorkLogCharges billable time; callers add a
        // charge id criterion.
        SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("WorkOrderToCharge"));
        Join join = new Join("WorkOrderToCharge", "ChargesTable", new String[]{"CHARGEID"}, new String[]{"CHARGEID"}, Join.LEFT_JOIN );
        sq.addJoin(join);
        sq.addSelectColumn(new Column("ChargesTable", "*"));
        Join join1 = new Join("ChargesTable", "NoBillRequestCharges", new String[]{"CHARGEID"}, new String[]{"REQUESTCHARGEID"}, Join.INNER_JOIN );
        sq.addJoin(join1);
        sq.addSelectColumn(new Column("NoBillRequestCharges", "*"));

        sq.addJoin(new Join("ChargesTable", "WorkLogCharges", new String[] {"CHARGEID"}, new String[] {"REQUESTCHARGEID"}, Join.LEFT_JOIN));
        sq.addSelectColumn(new Column("WorkLogCharges", "REQUESTCHARGEID"));
        sq.addSelectColumn(new Column("WorkLogCharges", "TIMESPENT"));
        Criteria crit = new Criteria(new Column("NoBillRequestCharges", "ISBILLABLEWORKLOG"),true,QueryConstants.EQUAL);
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

        // Billable time of the worklog, or 0 when it is non-billable or has no WorkLogCharges row.
        SelectQueryImpl sq = getBillableWorkLogQuery();
        Criteria crit = sq.getCriteria().and(new Criteria(new Column("ChargesTable", "CHARGEID"), requestChargeId, QueryConstants.EQUAL));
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
        // Operational hours of a billable worklog, counted only when its breakdown has
        // OPERATIONALENABLE set; otherwise 0.
        SelectQueryImpl sq = getBillableWorkLogQuery();
        Criteria crit = sq.getCriteria().and(new Criteria(new Column("ChargesTable", "CHARGEID"), requestChargeId, QueryConstants.EQUAL));
        
        sq.setCriteria(crit);
        Join join = new Join("ChargesTable", "DiffRequestCharges", new String[]{"CHARGEID"}, new String[]{"REQUESTCHARGEID"}, Join.LEFT_JOIN );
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
        // Returns "NOCONTRACT" when the contract is not in the cache, for example for contract id
        // 0.
        ServicePlanDetails spDet=getServicePlanForContract(contractId);
        if(spDet==null)
            return "NOCONTRACT";
        return spDet.getPlanType();
    }
    /**
     * Method to identify whether the associated entity is associated to any contract
     * @param associatedEntityID Long
     */
    public boolean isAssociatedEntityInContract(Long associatedEntityID)throws Exception{
        // Takes a request id and checks whether a plan can be found through its contract.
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
        // Fixed at true in this class, so the "bill not paid" status 3 is never reached from here.
        return true;
    }

    /**
     * Method returns the Fixed Allowance for the contract
     * @param contractId
     * @return long value in milliseconds, or in units for incident based plans
     * @throws Exception
     */
    public Long getFixedAllowance(Long contractId) throws Exception {
        // Milliseconds for hourly plans, count for incident-based plans.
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
        // The stored allowance is in hours for non-incident plans. Multiplying by 3,600,000 gives
        // milliseconds, so 10 hours becomes 36,000,000. Incident-based plans keep their count, and
        // returnInUnits skips the conversion for any plan.
        AccountContractDetails accDet = getContractCostDetails(contractId);
        Long allowance = accDet.getFixedAllowence();
        if (!returnInUnits && !isIncidentBasedServicePlan(accDet.getPlanType())) {
            return allowance * 3600000;
        }
        return allowance;
    }
    /*
     * This method checks if an account contains contracts
     */
    public Boolean hasAccountContainsContracts(Long accountId) throws Exception{
        // Any contract of the account counts, active or not.
        Criteria crit = new Criteria(Column.getColumn("AccountContract", "ACCOUNTID"), accountId, QueryConstants.EQUAL);
        DataObject dataObject = DataAccessUtil.getInstance().get("AccountContract", crit);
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
        // Resolves the plan so that the right consumption counter can be chosen.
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
        // Uses the operational counter when the plan deducts only operational hours, and the total
        // counter otherwise. For example, an allowance of 36,000,000 with 40,000,000 consumed
        // gives -4,000,000, which is returned as 0.
        Long freeUnits = 0l;
        if (isDeductOnlyOperAllowance(servicePlanId)) {
            freeUnits = getAllowance(contractId) - getOperConsumedUnits(contractId);
        } else {
            freeUnits = getAllowance(contractId) - getConsumedUnits(contractId);
        }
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
        // Sum of the fixed allowance, the units carried forward from the last bill, and the
        // current top-up; for example 36,000,000 + 7,200,000 + 3,600,000 = 46,800,000. Contract 0
        // gives 0.
        if (contractId != 0) {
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
        // The stored top-up is in hours for non-incident plans and is converted to milliseconds,
        // so 2 becomes 7,200,000. Returns 0 when there is no BillCycle row.
        Long topUpAllowance = 0l;
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("BillCycle"));
        sql.addSelectColumn(Column.getColumn("BillCycle", "*"));
        Criteria crit = new Criteria(Column.getColumn("BillCycle", "CONTRACTID"), contractId,QueryConstants.EQUAL);
        sql.setCriteria(crit);
        DataObject dob = DataAccessUtil.getInstance().get(sql);
        Row row = null;
        if(!dob.isEmpty())
        {
            row = dob.getFirstRow("BillCycle");
            topUpAllowance = (Long)row.get("TOPUPALLOWANCE");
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
        // Only plans that roll over units carry anything forward. The value is the CLOSINGBALANCE
        // of the bill with the highest BILLID among those matching the BILLENDDATE condition
        // (comparison code 7) against startDate. Returns 0 otherwise.
        Long units = 0l;
        if(getServicePlanForContract(contractId).getRollOverUnits()){
            SelectQuery sq = new SelectQueryImpl(Table.getTable("BillHistory"));        
            Criteria cri = new Criteria(Column.getColumn("BillHistory", "CONTRACTID"),contractId, QueryConstants.EQUAL);
            cri = cri.and(new Criteria(Column.getColumn("BillHistory", "BILLENDDATE"), startDate, 7));
            sq.addSelectColumn(Column.getColumn("BillHistory", "*"));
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
        // A null billId means the current cycle. The current top-up is converted to milliseconds
        // for hourly plans, while TOPPEDUPALLOWANCE is returned as stored.
        Long topUpAllowance = 0l;
        if(billId == null){
            topUpAllowance = getCurrentTopUpAllowance(contractId);
        }else{
            SelectQuery sq = new SelectQueryImpl(Table.getTable("BillHistory"));
            Criteria cri = new Criteria(Column.getColumn("BillHistory", "CONTRACTID"),contractId, QueryConstants.EQUAL);
            cri = cri.and(new Criteria(Column.getColumn("BillHistory", "BILLID"), billId, QueryConstants.EQUAL));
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
        // An unknown contract gives false.
        DataObject contractDO = getContractDO(contractId);
        if (!contractDO.isEmpty()) {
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
		// Whole hours only. For example, 5,400,000 ms gives 1.
		return ((Long)(millies)) / 3600000;
	}
    /**
     * Converts to the minutes part of an hour
     * @param millies
     * @return
     */
    public Long convertToMinutes(Object millies) {
    	// Minutes left over after whole hours. For example, 5,400,000 ms is 90 minutes, which
    	// gives 30.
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
            // Flattens the charge's additional cost rows into three parallel strings, each item
            // followed by "#----#", so item i sits at the same position in all three. For example,
            // two items give "Parts#----#Labour#----#". The map is left unchanged when the charge
            // has no additional costs.
            DataObject dob =
                        DataAccessUtil.getInstance().get("AddRequestCharges",
                        new Criteria(Column.getColumn("AddRequestCharges",
                        "REQUESTCHARGEID"), chargeId, QueryConstants.EQUAL));
            if (!dob.isEmpty() && dob.containsTable("AddRequestCharges")) {
               StringBuffer descBuf = new StringBuffer();
               StringBuffer quantityBuf = new StringBuffer();
               StringBuffer priceBuf = new StringBuffer();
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
        // Turns on the operational time field for worklogs converted to Charge Per Hour, and turns
        // off the non-operational, weekend and holiday fields when the worklog excluded
        // non-operational hours. Does nothing when the previous plan was already Charge Per Hour
        // and the worklog did have a previous contract.
        DataObject dob = getChargesDO(chargeId);
        if(prevContPlanType.equals("Charge Per Hour") && !noPrevCont){
            return;
        }
        Row chargesRow = dob.getRow("ChargesTable");
        worklogJSON.put("enable_operational_time_spent", true);
        if(!(Boolean)chargesRow.get("INC_NONOPER_HOURS")){
            worklogJSON.put("enable_non_operational_time_spent", false);
            worklogJSON.put("enable_weekend_time_spent", false);
            worklogJSON.put("enable_holiday_time_spent", false);
        }
   }
    
    public boolean canAllowTaskWorklogBilling(Long contractId, Long worklogId) throws Exception {
        // False only when task worklog billing is off, no contract id is given, and the worklog
        // (if any) has no contract. Any one of those conditions allows it.
        boolean isEnabled = ServiceDeskUtil.getInstance().getGlobalConfigParamValueAsBooleanLiteral("WorkLog", "enableTaskWorklogBilling");
        if (!isEnabled && contractId == null && ( worklogId == null || getContractIdFromChargeId(worklogId) == null ) ) {
            return isEnabled;
        }
        isEnabled = true;
        return isEnabled;
    }
    
    public boolean allowContractHandlingForModule(String entityName, Long contractId, Long worklogId) throws Exception
    {
        // Request entities are always allowed; task entities are allowed only as decided by
        // canAllowTaskWorklogBilling.
        if("request".equals(entityName) || ("request_task".equals(entityName) && canAllowTaskWorklogBilling(contractId,worklogId))) {
            return true;
        }
        return false;
    }
    
    /**
     * Prepares a child request's worklogs for a merge into the parent and returns the worklog ids
     * the caller should convert to the parent's contract. Same-account Charge Per Hour merges,
     * where worklog-level contract changes are allowed, keep worklog contracts and only move units
     * and meta, returning an empty list. When neither request has a contract, only the meta moves.
     * Otherwise the child's units are released, worklogs are detached from their contracts, and
     * the ids to convert are returned.
     */
    public List<Long> handleWLConversionUnderMergeRequests(Long parentWoId, Long childWoId) throws Exception {
    	Long parentContId = getContractId(parentWoId);
    	Long childContId = getContractId(childWoId);
        // Read before any contract change, so the meta removal below uses the child's current
        // keys.
        DataObject chargesDO = getRequestChargesDO(childWoId ,true);	//chargesDO of child is taken before changing contract
        List<Long> worklogToBeConverted = new ArrayList<Long>();
        boolean mergeAcrossAcc = false;
        Long parentWoAccId = MSPDeskUtil.getInstance().getWOAccountId(parentWoId);
        Long childWoAccId = MSPDeskUtil.getInstance().getWOAccountId(childWoId);
        // A merge counts as cross-account when the accounts differ, including when only the child
        // has one.
        if((parentWoAccId != null && !parentWoAccId.equals(childWoAccId)) || (parentWoAccId == null && childWoAccId != null)) {
            mergeAcrossAcc = true;
        }
        ArrayList openTasksList = new ArrayList();
        // Filled with the child's still-open tasks; their worklogs are kept out of the meta
        // transfer and the conversion list.
        MSPWorkOrderUtil.getInstance().checkClosureForAssociatedTasks(childWoId.toString(),openTasksList);
        if(!mergeAcrossAcc && parentContId != 0 && childContId != 0 && getPlanType(parentContId).equals("Charge Per Hour") && getPlanType(childContId).equals("Charge Per Hour") && MSPDeskUtil.getInstance().canChangeContractAtWorklogLevel()) {
            // Closure differs between the two requests, so the units are released or consumed to
            // match the parent's state, which the merged worklogs take on.
            if(MSPWorkOrderUtil.getInstance().isWorkOrderClosed(childWoId) && !MSPWorkOrderUtil.getInstance().isWorkOrderClosed(parentWoId)) {
                removeConsumedUnitsForRequest(childWoId, ActionOnWorkOrder.REOPEN);
            }
            else if(!MSPWorkOrderUtil.getInstance().isWorkOrderClosed(childWoId) && MSPWorkOrderUtil.getInstance().isWorkOrderClosed(parentWoId)) {
                addConsumedUnitsforCPHPlanRequest(childWoId, null);
            }
            // Worklogs on contracts that bill unclosed requests had already consumed their units,
            // so those units are released on the child's side.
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
            // Every other case releases all of the child's units, whatever the plan type, before
            // its worklogs are detached.
            removeConsumedUnitsForRequest(childWoId, ActionOnWorkOrder.DELETE);
    		removeWorklogsMeta(childWoId, chargesDO);
        }
		// A plain read: it keeps task worklogs according to the task billing setting rather than
		// the meta restriction.
		chargesDO = getRequestChargesDO(childWoId);
		Iterator itr = chargesDO.getRows("WorkOrderToCharge");
		while(itr.hasNext()){
			Row chargeRow = (Row) itr.next();	
			Long chargeId = (Long) chargeRow.get("CHARGEID");
			Row taskTochargeRow = chargesDO.getRow("TaskToCharge", new Criteria(Column.getColumn("TaskToCharge", "CHARGEID"), chargeId, QueryConstants.EQUAL));
			Long taskID =null;
            if(taskTochargeRow != null) { 
                taskID = (Long) taskTochargeRow.get("TASKID");   
            }
			// With no child contract, every worklog is converted.
			if(childContId == 0L){
				worklogToBeConverted.add(chargeId);
			}else if(NOT_BILLED.equals(getWorkLogBillingStatus(chargeId)) || mergeAcrossAcc)  {
				// Not-billed worklogs, or every worklog in a cross-account merge, lose their
				// contract. Only those outside open tasks are converted, and only when the parent
				// has a contract.
				moveWorkLogToNoContract(chargeId);
				if(parentContId != 0L && !openTasksList.contains(taskID)) {
					worklogToBeConverted.add(chargeId);
				}
			}
		}
		// Re-read after the contract links were removed, so the meta is re-filed under the parent
		// with contract 0 where a link was dropped.
		chargesDO = getRequestChargesDO(childWoId, true);
		addOrUpdateWorklogsMeta(chargesDO, parentWoId, openTasksList);
		return worklogToBeConverted;
    }
    public void deleteWorkOrderToCostDetails(Long woId) throws Exception {
        // Deletes by criteria; rows for the request are removed without being read.
        Criteria crit = new Criteria(new Column("WorkOrderToCost", "WORKORDERID"), woId, QueryConstants.EQUAL);
        DataAccessUtil.getInstance().delete(crit);
    }
    public void deleteWorkOrderToContract(Long woId) throws Exception{
        // Removes the request's contract link; afterwards getContractId returns 0.
        Criteria crit = new Criteria(new Column("WorkorderToContract", "WORKORDERID"), woId, QueryConstants.EQUAL);
        DataAccessUtil.getInstance().delete(crit);
    }



    public void deleteWorkLogToContract(Long workOrderId) throws Exception {
        // Removes the contract link of every worklog of the request in one delete, with an IN
        // subquery over WorkOrderToCharge.
        SelectQuery subquery = new SelectQueryImpl(Table.getTable("WorkOrderToCharge"));
        subquery.addSelectColumn(Column.getColumn("WorkOrderToCharge", "CHARGEID"));
        Criteria subCrit = new Criteria(Column.getColumn("WorkOrderToCharge", "WORKORDERID"), workOrderId, QueryConstants.EQUAL);
        subquery.setCriteria(subCrit);
        DerivedColumn column = new DerivedColumn("CHARGEID", subquery);
        Criteria c2 = new Criteria(Column.getColumn("WorklogToContract", "CHARGEID"), column, QueryConstants.IN);
        DataAccessUtil.getInstance().delete(c2);
    }

    public void updateWorkLogBillingStatusForAccountChange(Long workOrderId) throws Exception {
        // Only worklogs billed through the Contract or Job Sheet modes are reset; statuses set
        // through any other mode stay as they are. BILLID is cleared as well, detaching them from
        // the old contract's bills.
        SelectQuery subquery = new SelectQueryImpl(Table.getTable("WorkOrderToCharge"));
        subquery.addSelectColumn(Column.getColumn("WorkOrderToCharge", "CHARGEID"));
        Criteria subCrit = new Criteria(Column.getColumn("WorkOrderToCharge", "WORKORDERID"), workOrderId, QueryConstants.EQUAL);
        subquery.setCriteria(subCrit);
        DerivedColumn column = new DerivedColumn("CHARGEID", subquery);
        Criteria c1 = new Criteria(Column.getColumn("WorklogBillingStatus", "BILLEDTHROUGH"), getworklogBillingMode("Contract"), QueryConstants.EQUAL);
        c1 = c1.or(new Criteria(Column.getColumn("WorklogBillingStatus", "BILLEDTHROUGH"), getworklogBillingMode("Job Sheet"), QueryConstants.EQUAL));
        Criteria c2 = c1.and(new Criteria(Column.getColumn("WorklogBillingStatus", "CHARGEID"), column, QueryConstants.IN));
        UpdateQuery update = new UpdateQueryImpl("WorklogBillingStatus");
        update.setCriteria(c2);
        update.setUpdateColumn("BILLINGSTATUS", NOT_BILLED);
        update.setUpdateColumn("BILLEDTHROUGH", null);
        update.setUpdateColumn("BILLID", null);
        update.setUpdateColumn("UPDATEDBY", ServiceDeskUtil.getInstance().getUserId());
        ResourcesUtil.getInstance().update(update);
    }

    public void moveWorkLogToNoContract(Long chargeId) throws Exception {
        // Detaches one worklog from its contract; getContractIdFromChargeId then returns null for
        // it.
        Criteria crit = new Criteria(new Column("WorklogToContract", "CHARGEID"), chargeId, QueryConstants.EQUAL);
        DataAccessUtil.getInstance().delete(crit);
    }


    public void associateContract(Long woId, AssociateContractForm f, DataObject chargesDO, boolean skipValidation) throws Exception {
        // Wraps associateContractWithoutTxn in a user transaction, rolling back and rethrowing on
        // any failure.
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
        // Links the request to the form's contract, writes the history, then converts worklogs
        // through changeContractForWorklogs. Validation is skipped when skipValidation is true;
        // when it fails, the method only logs and returns.
        if (!skipValidation && !this.canAssociateBillingContract(woId)) {
            logger.log(Level.INFO, "Billing Contract cannot be associated to Request ID: {0}", woId);
            return;
        }
        try {
            Long previousContractId = getContractId(woId);
            Long contractId = Long.valueOf(f.getContractId());

            DataObject operContDO = getWorkOrderToContractDO(new Long(woId));
            // Updates an existing mapping in place, so a request never gets a second
            // WorkorderToContract row from this path.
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

            // Generated values are filled in before HISTORYID is read, so the diff rows can point
            // to the history row within the same add.
            DataAccess.fillGeneratedValues(woHistoryDO);
            Object histId = woHistoryDO.getRow("WorkOrderHistory").get("HISTORYID");
            createWOHistoryDiffRow(woHistoryDO, histId, "Contract Associated", desc);

            // One diff row is written for each option chosen on the form.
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

            // A request that had no contract always has its worklogs converted, whatever the form
            // said.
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
    
    public void handleContractForV3API(MSPWorkOrder woNewBean, MSPWorkOrder woOldBean) throws Exception {
        
        // Applies a contract change made through the API beans. The request's worklogs are
        // gathered (limited as in getRequestChargesDO when task worklog billing is off), an
        // AssociateContractForm is built from the AssociateContract global settings, and
        // changeContractForWorklogs is called. Nothing happens when the request has no worklogs.
        Long workorderId = woNewBean.getWorkOrderID();
        Long newContractId = woNewBean.getAccountcontractID();
        Long oldContractId = woOldBean.getAccountcontractID();
        
        SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("WorkOrderToCharge"));
        sq.addJoin(new Join("WorkOrderToCharge","TaskToCharge",new String[]{"CHARGEID"},new String[]{"CHARGEID"},Join.LEFT_JOIN));        
        Criteria crit = new Criteria(Column.getColumn("WorkOrderToCharge","WORKORDERID"),workorderId,QueryConstants.EQUAL);        
        
        if(!ServiceDeskUtil.getInstance().getGlobalConfigParamValueAsBooleanLiteral("WorkLog", "enableTaskWorklogBilling")){
            sq.addJoin(new Join("WorkOrderToCharge","WorklogToContract",new String[]{"CHARGEID"},new String[]{"CHARGEID"},Join.LEFT_JOIN));
            sq.addJoin(new Join("WorkOrderToCharge","TaskToCharge",new String[]{"CHARGEID"},new String[]{"CHARGEID"},Join.LEFT_JOIN));
            
            Criteria taskWorklogUnderContract = new Criteria(Column.getColumn("TaskToCharge","TASKID"),null,QueryConstants.NOT_EQUAL);
            taskWorklogUnderContract = taskWorklogUnderContract.and(new Criteria(Column.getColumn("WorklogToContract","CHARGEID"),null,QueryConstants.NOT_EQUAL));//Task worklogs that are already under a contract.
            Criteria taskWorklog = taskWorklogUnderContract.or(new Criteria(Column.getColumn("TaskToCharge","TASKID"),null,QueryConstants.EQUAL));//Worklogs not added to tasks.
            
            crit = crit.and(taskWorklog);
        }
        
        sq.setCriteria(crit);
        
        sq.addSelectColumn(Column.getColumn("WorkOrderToCharge", "*"));
        sq.addSelectColumn(Column.getColumn("TaskToCharge", "*"));
        
        DataObject chargesDO = DataAccessUtil.getInstance().get(sq);
        
        if(!chargesDO.isEmpty()){
            AssociateContractForm f = new AssociateContractForm();
            f.setContractId(String.valueOf(newContractId));

            String prevPlanType = null;
            // A request without an old contract is passed on as 0, the "no previous contract"
            // value changeContractForWorklogs expects.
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

            // With worklog-level conversion off, an hour-to-hour change always converts worklogs.
            Boolean worklogLevelContConversion = Boolean.parseBoolean(GlobalConfigUtil.getInstance().getGlobalConfigValue("WorklogConversion", "Worklog"));

            if ("Charge Per Hour".equals(currPlanType) && "Charge Per Hour".equals(prevPlanType) && !worklogLevelContConversion) {
                f.setConvertWorklogs("on");
            }


            // Fixed Charge contracts never mark the request non-billable, whatever the global
            // setting says.
            if ("Fixed Charge".equals(currPlanType)) {
                f.setMarkRequestAsNonBillable(null);
            }

            MSPBillingUtil.getInstance().changeContractForWorklogs(oldContractId, f, workorderId, chargesDO);
               
        }
    }

    public void changeContractForWorklogs(Long previousContractId, AssociateContractForm f, Long woId, DataObject chargesDO) throws Exception {
        // Not a merge, so the request-level incident unit can move between contracts.
        changeContractForWorklogs(previousContractId,f,woId,chargesDO,false);
    }

    public void changeContractForWorklogs(Long previousContractId, AssociateContractForm f, Long woId, DataObject chargesDO, boolean isMerge) throws Exception {

        // Applies a contract change to a request and its worklogs. Unless merging, the
        // request-level incident unit moves first. Then the request's billable flag is set, and
        // finally the worklogs are pushed through one bulk API update.
        Long contractId = Long.valueOf(f.getContractId());
        String selectedContractPlanType = getServicePlanForContract(contractId).getPlanType();
        String previousContractPlanType = null;
        Boolean noPrevCont = false;

        // 0 means there was no previous contract, and the previous plan type stays null.
        if (previousContractId != 0) {
            previousContractPlanType = getServicePlanForContract(previousContractId).getPlanType();
        }

        // A closed, not yet billed, billable request counts as one incident; move that unit between contracts
        if (!isMerge && MSPWorkOrderUtil.getInstance().isWorkOrderClosed(woId) && MSPBillingUtil.NOT_BILLED.equals(getWorkOrderBillingStatus(woId)) && isBillable(woId)) {
            //release the unit consumed from the old contract
            if (previousContractId != 0 && "Charge Per Incident".equals(previousContractPlanType)) {
                // Releases the single incident unit from the old contract and drops its
                // per-request cost, computed under that contract.
                addConsumedUnits(previousContractId, Long.valueOf((new Long(0)) - 1), Long.valueOf(0), woId, null);
                deleteWorkOrderToCostDetails(woId);
            }
            //consume units from new contract
            if ("Charge Per Incident".equals(selectedContractPlanType) && f.getMarkRequestAsNonBillable() == null) {
                // Consumes one unit from the new contract and records the request's cost under it,
                // unless the form marks the request non-billable.
                addConsumedUnits(contractId, Long.valueOf(1), Long.valueOf(0), woId, null);
                CriteriaBasedBillingUtil.getInstance().addToWorkOrderToCostTable(woId, HdServiceDeskUtil.getInstance().getUserId());
            }
        }

        //Request moved from no contract
        if (previousContractId == 0) {
            // From here on, a request with no previous contract is treated as already being on the
            // new contract. The unit move above has already used the real value.
            previousContractId = contractId;
            previousContractPlanType = selectedContractPlanType;
            noPrevCont = true;

        }

        // The request flag changes without touching worklogs; their billability is set per worklog
        // below.
        if ((f.getMarkRequestAsNonBillable()) != null && !"Fixed Charge".equals(selectedContractPlanType)) {
            //Mark the request as non billable without changing its worklogs
            markRequestNonBillableWithoutChangingWorklogs(woId);
        }


        // Moving to Fixed Charge makes the request billable again.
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

        // Worklogs are touched when the form asks for conversion or non-billable marking, or when
        // either side is not Charge Per Hour. An hour-to-hour move without those options leaves
        // worklogs on their old contracts.
        if ((f.getNonBillable() != null || f.getConvertWorklogs() != null || !"Charge Per Hour".equals(selectedContractPlanType) || !"Charge Per Hour".equalsIgnoreCase(previousContractPlanType))) {
            while (itr.hasNext()) {
                Row chargeRow = (Row) itr.next();
                Long chargeId = (Long) chargeRow.get("CHARGEID");

                // Once set, noPrevCont stays true for the remaining worklogs in this loop, and
                // enablingDiffTimeSpent then enables their hour fields.
                if (getContractIdFromChargeId(chargeId) == null) {
                    //This worklog has no previous contract.
                    noPrevCont = true;
                }

                JSONObject worklogJSON = new JSONObject();
                worklogJSON.put("id", chargeId);

                // Frozen worklogs are sent with only their id, so the bulk update leaves their
                // contract and billability as they are.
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

                JSONObject accountContractJSON = new JSONObject();
                accountContractJSON.put("id", contractId);
                worklogJSON.put("accountcontract", accountContractJSON);

                // Conversions to Charge Per Hour enable the hour-type fields; non-billable
                // marking, when requested, is applied together with the conversion.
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
            // One bulk call updates every worklog, flagged as an internal API call and run as the
            // API-context user.
            SDPAPIUtil.invokeBulkUpdateAPI("request_worklog", navInfo, inputJSONArr, ServiceDeskUtil.getInstance().getUserIdFromAPIContext(), true, false, false, false, transObj, false, false);
        }
    }

    public void createWOHistoryDiffRow(DataObject dob, Object histId, String columnName, String value) throws Exception {
        // Adds the diff row to the given DataObject only; the caller persists it.
        Row woHistoryDiffRow = new Row("WorkOrderHistoryDiff");
        woHistoryDiffRow.set("HISTORYID", histId);
        woHistoryDiffRow.set("COLUMNNAME", columnName);
        woHistoryDiffRow.set("CURRENT_VALUE", value);
        dob.addRow(woHistoryDiffRow);
    }

    public Long getAccountForContract(Long contractId) throws Exception {
        // Returns null for an unknown contract.
        DataObject dob = getContractDO(contractId);

        if (!dob.isEmpty()) {
            return (Long) dob.getRow("AccountContract").get("ACCOUNTID");
        } else {
            return null;
        }
    }

    public Boolean isNonBillableRequestCharge(Long reqChargeId, Long woId) throws Exception {

        // False (billable) when the charge has no non-billable marking and either the charge id is
        // real or the request is billable. For example, a new worklog with id -1 on a non-billable
        // request counts as non-billable.
        Criteria crit = new Criteria(Column.getColumn("NoBillRequestCharges", "REQUESTCHARGEID"), reqChargeId, QueryConstants.EQUAL);
        crit = crit.and(new Criteria(Column.getColumn("NoBillRequestCharges", "ISBILLABLEWORKLOG"), Boolean.valueOf(false), QueryConstants.EQUAL));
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
        // Contract 0 gives "NOCONTRACT", so a request without a contract returns 0, the same code
        // as a usable contract.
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
        // Returns 4 when the plan blocks requests and the remaining allowance is used up.
        if (isFurtherUsageBlockedForCurrentBillCycle(contractId)) {
            return 4;
        }
        return 0;
    }

    public boolean isFurtherUsageBlockedForCurrentBillCycle(Long contractId) throws Exception {
        // True only for a plan with BLOCKREQUEST set and no remaining allowance; an unknown plan
        // gives false.
        ServicePlanDetails servicePlan = getServicePlan(getServicePlanIdFromContId(contractId));
        if (servicePlan != null && servicePlan.getBlockRequest() && getRemainingAllowance(contractId) <= 0) {
            return true;
        } else {
            return false;
        }
    }

    public DataObject getActiveContractDO(Long accountId) throws Exception {
        // Reads the database directly, not the cached AccountContract table.
        Criteria crit = new Criteria(Column.getColumn("AccountContract", "ACCOUNTID"), accountId, QueryConstants.EQUAL);
        crit = crit.and(new Criteria(Column.getColumn("AccountContract", "ISACTIVECONTRACT"), Boolean.valueOf(true), QueryConstants.EQUAL));
        return DataAccessUtil.getInstance().get("AccountContract", crit);
    }

    public String getBillFileInfo(Long billId) throws Exception {
        // Only users with the SDAdmin role get the bill file path; anyone else gets null.
        if (!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
            return null;
        }

        SelectQuery sql = new SelectQueryImpl(Table.getTable("BillHistory"));
        sql.addSelectColumn(new Column("BillHistory", "*"));
        sql.setCriteria(new Criteria(new Column("BillHistory", "BILLID"), billId, QueryConstants.EQUAL));
        DataObject dob = DataAccessUtil.getInstance().get(sql);
        if (dob.isEmpty()) {
            return null;
        }
        Row row = dob.getRow("BillHistory");
        return (String) row.get("BILLFILE");
    }

    private Column getSummationColumn(String tableName, String columnName, String summationAlias) {
        // Sum of the column, with an optional alias for the result set.
        Column summation = new Column(tableName, columnName).summation();
        if (summationAlias != null) {
            summation.setColumnAlias(summationAlias);
        }
        return summation;
    }
 
    public SelectQuery getReportQuery(Long startTime, Long time, Long accId, Long woContractId, Long billId, boolean considerBillingStatus, Long requestClosedStatusId) throws Exception {

        // Builds the per-request worklog summary for an hourly bill for one account and contract.
        // It sums actual time, billable time and cost, the non-billable markers, additional cost
        // and the four hour-type units and costs, grouped by request and sorted by completion
        // time. Inner joins keep only worklogs with a contract mapping and a billing status.
        // updateBillingStatus reuses this query's criteria to choose the worklogs it marks billed.
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("WorkOrder"));

        sql.addJoin(new Join("WorkOrder", "WorkOrderAccountMapping", new String[] {"WORKORDERID"}, new String[] {"WORKORDERID"}, Join.INNER_JOIN));

        sql.addJoin(new Join("WorkOrder", "WorkOrderStates", new String[] {"WORKORDERID"}, new String[] {"WORKORDERID"}, Join.INNER_JOIN));

        sql.addJoin(new Join("WorkOrder", "WorkOrderToCharge", new String[] {"WORKORDERID"}, new String[] {"WORKORDERID"}, Join.INNER_JOIN));

        sql.addJoin(new Join("WorkOrderToCharge", "ChargesTable", new String[] {"CHARGEID"}, new String[] {"CHARGEID"}, Join.INNER_JOIN));

        sql.addJoin(new Join("ChargesTable", "NoBillRequestCharges", new String[] {"CHARGEID"}, new String[] {"REQUESTCHARGEID"}, Join.INNER_JOIN));

        sql.addJoin(new Join("ChargesTable", "WorklogToContract", new String[] {"CHARGEID"}, new String[] {"CHARGEID"}, Join.INNER_JOIN));

        sql.addJoin(new Join("WorklogToContract", "WorklogBillingStatus", new String[] {"CHARGEID"}, new String[] {"CHARGEID"}, Join.INNER_JOIN));
        
        sql.addJoin(new Join("ChargesTable", "DiffRequestCharges", new String[]{"CHARGEID"}, new String[]{"REQUESTCHARGEID"}, Join.LEFT_JOIN));
        
        sql.addJoin(new Join("ChargesTable", "WorkLogCharges", new String[]{"CHARGEID"}, new String[]{"REQUESTCHARGEID"}, Join.LEFT_JOIN));

        Column requestId = new Column("WorkOrder", "WORKORDERID", "Request Id");
        sql.addSelectColumn(requestId);

        Column subject = new Column("WorkOrder", "TITLE", "Subject");
        sql.addSelectColumn(subject);

        Column completedTime = new Column("WorkOrder", "COMPLETEDTIME", "Completed Time").maximum();
        completedTime.setColumnAlias("Completed Time");
        sql.addSelectColumn(completedTime);

        // columns of actual time spent
        sql.addSelectColumn(getSummationColumn("ChargesTable", "TIMESPENT", "Time Spent"));
        
        // columns of billable and non billable session
        sql.addSelectColumn(getSummationColumn("WorkLogCharges", "TIMESPENT", "Acutal Time Spent"));
        
        sql.addSelectColumn(getSummationColumn("WorkLogCharges", "WORKLOGCOST", "Billable Time Spent Cost"));
        
        sql.addSelectColumn(getSummationColumn("NoBillRequestCharges", "REQUESTCHARGEID", "NonBillable"));

        sql.addSelectColumn(getSummationColumn ("ChargesTable", "OTHER_CHARGE", "Additional Cost"));
        
        // columns of type diff request charges - op, nonop, weekend and holiday hours and their costs
        
        sql.addSelectColumn(getSummationColumn("DiffRequestCharges", "OPERATIONALHOURS", "OperationalHour Units"));
        
        sql.addSelectColumn(getSummationColumn("DiffRequestCharges", "NONOPERATIONALHOURS", "NonOperationalHour Units"));
        
        sql.addSelectColumn(getSummationColumn("DiffRequestCharges", "WEEKENDHOURS", "WeekendHour Units"));
        
        sql.addSelectColumn(getSummationColumn("DiffRequestCharges", "HOLIDAYHOURS", "HolidayHour Units"));

        sql.addSelectColumn(getSummationColumn("DiffRequestCharges", "OPERATIONALHOURCOST", "OperationalHour Cost"));
        
        sql.addSelectColumn(getSummationColumn("DiffRequestCharges", "NONOPERATIONALHOURCOST", "NonOperationalHour Cost"));
        
        sql.addSelectColumn(getSummationColumn("DiffRequestCharges", "WEEKENDHOURCOST", "WeekendHour Cost"));
        
        sql.addSelectColumn(getSummationColumn("DiffRequestCharges", "HOLIDAYHOURCOST", "HolidayHour Cost"));

        Criteria crit = new Criteria(new Column("WorkOrderAccountMapping", "ACCOUNTID"), accId, QueryConstants.EQUAL);

        // For a contract that bills unclosed requests, worklogs are picked by their creation time
        // within the cycle, whether or not their request is closed.
        if (woContractId != null && billUnclosed(woContractId)) {
            // Consider request to be closed only at the time of bill generation when the worklogs were generated within the cycle, irrespective of when the request was closed.

            Criteria cri1 = new Criteria(new Column("ChargesTable", "CREATEDTIME"), time, 7);
            // Without considerBillingStatus, the lower bound of the cycle is added on creation
            // time too.
            if (!considerBillingStatus) {
                cri1 = cri1.and(new Criteria(new Column("ChargesTable", "CREATEDTIME"), startTime, 5));
            }

            cri1 = commonBillingCriteriaForHourBasedContracts(cri1, accId, woContractId, billId, considerBillingStatus);

            crit = crit.and(cri1);
            sql.setCriteria(crit);
        } else {
            // Consider request to be closed only if it was closed within the cycle
            Criteria cri1 = new Criteria(new Column("WorkOrder", "COMPLETEDTIME"), time, 7);
            // Otherwise the request's completion time and closed status decide membership, and the
            // same lower bound applies when billing status is not considered.
            if (!considerBillingStatus) {
                cri1 = cri1.and(new Criteria(new Column("WorkOrder", "COMPLETEDTIME"), startTime, 5));
            }
            cri1 = cri1.and(new Criteria(new Column("WorkOrderStates", "STATUSID"), requestClosedStatusId, QueryConstants.EQUAL));

            cri1 = commonBillingCriteriaForHourBasedContracts(cri1, accId, woContractId, billId, considerBillingStatus);

            crit = crit.and(cri1);
            sql.setCriteria(crit);
        }
        ArrayList<Column> grpByColumns = new ArrayList<Column>();
        grpByColumns.add(requestId);
        grpByColumns.add(subject);
        sql.addGroupByColumns(grpByColumns);
        sql.addSortColumn(new SortColumn(completedTime, true));
        MDHSettings.getInstance().updateHelpdeskCriteria(sql);
        return sql;
    }
    
    /**
     * Limits to worklogs on the contract and to parent requests compared, using code 5, with the
     * account's margin work order id. With considerBillingStatus, worklogs must be not billed or,
     * for a given billId, billed on that bill. Without it, worklogs billed through the Contract
     * mode are accepted too.
     */
    private Criteria commonBillingCriteriaForHourBasedContracts(Criteria cri1, Long accId, Long woContractId, Long billId, boolean considerBillingStatus) throws Exception{
        cri1 = cri1.and(new Criteria(new Column("WorklogToContract", "CONTRACTID"), woContractId, QueryConstants.EQUAL));

        Criteria billingStatusCrit = new Criteria(new Column("WorklogBillingStatus", "BILLINGSTATUS"), NOT_BILLED, QueryConstants.EQUAL);
        if (considerBillingStatus) {
            if (billId != null) {
                Criteria billIdCrit = new Criteria(new Column("WorklogBillingStatus", "BILLINGSTATUS"), BILLED, QueryConstants.EQUAL);
                billIdCrit = billIdCrit.and(new Criteria(new Column("WorklogBillingStatus", "BILLID"), billId, QueryConstants.EQUAL));
                billingStatusCrit = billingStatusCrit.or(billIdCrit);
            }
        } else {
            billingStatusCrit = billingStatusCrit.or(new Criteria(Column.getColumn("WorklogBillingStatus", "BILLEDTHROUGH"), getworklogBillingMode("Contract"), QueryConstants.EQUAL));
        }
        cri1 = cri1.and(billingStatusCrit);

        cri1 = cri1.and(new Criteria(new Column("WorkOrder", "ISPARENT"), Boolean.TRUE, QueryConstants.EQUAL));

        cri1 = cri1.and(new Criteria(new Column("WorkOrder", "WORKORDERID"), getLastAccountWorkOrderId(accId), 5));
        return cri1;
    }

    protected Column getColumn(String tableName, String columnname) throws MetaDataException {
        // Attaches the column's metadata definition when it is missing; getQuery uses the result
        // as the value of a CaseExpression.
        Column column = Column.getColumn(tableName, columnname);
        if (column.getDefinition() == null) {
            TableDefinition td = MetaDataUtil.getTableDefinitionByName(tableName);
            ColumnDefinition cd = td.getColumnDefinitionByName(column.getColumnName());
            column.setDefinition(cd);
        }
        return column;
    }

    public SelectQuery getQuery(Long startTime, Long time, Long accId, Long contractId, Long billId, boolean considerBillingStatus, Long requestClosedStatusId) throws Exception {

        // Builds the per-request summary for incident and fixed plans: closed parent requests of
        // the account on the contract, with the billable flag, fixed cost per request and summed
        // additional charges. Requests confirmed on a job sheet are excluded.
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("WorkOrder"));

        sql.addJoin(new Join("WorkOrder", "WorkOrderAccountMapping", new String[] {"WORKORDERID"}, new String[] {"WORKORDERID"},
            Join.INNER_JOIN));

        sql.addJoin(new Join("WorkOrder", "WorkorderToContract", new String[] {"WORKORDERID"}, new String[] {"WORKORDERID"},
            Join.INNER_JOIN));

        sql.addJoin(new Join("WorkOrder", "WorkOrderStates", new String[] {"WORKORDERID"}, new String[] {"WORKORDERID"},
            Join.INNER_JOIN));

        sql.addJoin(new Join("WorkOrder", "NonBillableRequests", new String[] {"WORKORDERID"}, new String[] {"REQUESTID"},
            Join.LEFT_JOIN));

        sql.addJoin(new Join("WorkOrder", "WorkOrderToCharge", new String[] {"WORKORDERID"}, new String[] {"WORKORDERID"},
            Join.LEFT_JOIN));

        sql.addJoin(new Join("WorkOrderToCharge", "ChargesTable", new String[] {"CHARGEID"}, new String[] {"CHARGEID"}, Join.LEFT_JOIN));

        sql.addJoin(new Join("WorkOrder", "WorkOrderToCost", new String[] {"WORKORDERID"}, new String[] {"WORKORDERID"}, Join.LEFT_JOIN));

        sql.addJoin(new Join("ChargesTable", "WorklogBillingStatus", new String[] {"CHARGEID"}, new String[] {"CHARGEID"}, Join.LEFT_JOIN));

        sql.addJoin(new Join("WorkOrder", "WOJobSheetConfirmation", new String[] {"WORKORDERID"},
            new String[] {"WORKORDERID"},
            Join.LEFT_JOIN));

        // The left join leaves WOJobSheetConfirmation null for unconfirmed requests, so this keeps
        // only requests without a job sheet confirmation.
        Criteria jobSheetCrit = new Criteria(Column.getColumn("WOJobSheetConfirmation", "WORKORDERID"), null, QueryConstants.EQUAL);

        Column requestId = new Column("WorkOrder", "WORKORDERID", "Request Id");
        sql.addSelectColumn(requestId);

        Column subject = new Column("WorkOrder", "TITLE", "Subject");
        sql.addSelectColumn(subject);

        Column nonBillable = new Column("NonBillableRequests", "ISBILLABLE", "NonBillable");
        nonBillable.setColumnAlias("NonBillable");
        sql.addSelectColumn(nonBillable);

        Column fixedCostPerRequest = new Column("WorkOrderToCost", "FIXEDCOST", "FixedCostPerRequest").maximum();
        fixedCostPerRequest.setColumnAlias("FixedCostPerRequest");
        sql.addSelectColumn(fixedCostPerRequest);

        // Additional charges count for worklogs not billed. For a given billId they also count for
        // worklogs billed through the Contract mode on that bill; without billing status, for any
        // billed through Contract.
        Criteria addCostCrit = new Criteria(Column.getColumn("WorklogBillingStatus", "BILLINGSTATUS"), NOT_BILLED, QueryConstants.EQUAL);

        if (considerBillingStatus) {
            if (billId != null) {
                Criteria billIdCrit = new Criteria(new Column("WorkorderToContract", "BILLINGSTATUS"), BILLED, QueryConstants.EQUAL);

                billIdCrit = billIdCrit.and(new Criteria(new Column("WorkorderToContract", "BILLID"), billId,
                    QueryConstants.EQUAL));
                
                billIdCrit = billIdCrit.and(new Criteria(Column.getColumn("WorklogBillingStatus", "BILLEDTHROUGH"), getworklogBillingMode("Contract"), QueryConstants.EQUAL));
                
                addCostCrit = addCostCrit.or(billIdCrit);
            }
        } else {
            addCostCrit = addCostCrit.or(new Criteria(Column.getColumn("WorklogBillingStatus", "BILLEDTHROUGH"), getworklogBillingMode("Contract"), QueryConstants.EQUAL));
        }

        // Sums OTHER_CHARGE only for worklogs that pass addCostCrit; other worklogs add nothing to
        // "Additional Cost".
        CaseExpression addCostExp = new CaseExpression("Additional Cost");
        addCostExp.setDataType("BIGINT");
        addCostExp.addWhen(addCostCrit, getColumn("ChargesTable", "OTHER_CHARGE"));

        Column addCostColumn = addCostExp.summation();
        addCostColumn.setColumnAlias("Additional Cost");
        sql.addSelectColumn(addCostColumn);

        Column completedTime = new Column("WorkOrder", "COMPLETEDTIME", "Completed Time").maximum();
        completedTime.setColumnAlias("Completed Time");
        sql.addSelectColumn(completedTime);

        Criteria crit = new Criteria(new Column("WorkOrderAccountMapping", "ACCOUNTID"), accId, QueryConstants.EQUAL);

        crit = crit.and(jobSheetCrit);

        Criteria cri1 = new Criteria(new Column("WorkOrder", "COMPLETEDTIME"), time, 7);

        cri1 = cri1.and(new Criteria(new Column("WorkorderToContract", "CONTRACTID"), contractId, QueryConstants.EQUAL));

        // With considerBillingStatus, requests must be not billed, or billed on the given bill.
        if (considerBillingStatus) {
            Criteria billingStatusCrit = new Criteria(new Column("WorkorderToContract", "BILLINGSTATUS"), NOT_BILLED,
                    QueryConstants.EQUAL);
            if (billId != null) {
                Criteria billIdCrit = new Criteria(new Column("WorkorderToContract", "BILLINGSTATUS"), BILLED,
                        QueryConstants.EQUAL);
                billIdCrit = billIdCrit.and(new Criteria(new Column("WorkorderToContract", "BILLID"), billId,
                        QueryConstants.EQUAL));
                billingStatusCrit = billingStatusCrit.or(billIdCrit);
            }
            cri1 = cri1.and(billingStatusCrit);
        } else {
            // Without billing status, the lower bound is added to the outer criteria; both are
            // ANDed, so it has the same effect as adding it to cri1.
            crit = crit.and(new Criteria(new Column("WorkOrder", "COMPLETEDTIME"), startTime, 5));
        }

        cri1 = cri1.and(new Criteria(new Column("WorkOrder", "WORKORDERID"), getLastAccountWorkOrderId(accId),
            5));

        cri1 = cri1.and(new Criteria(new Column("WorkOrder", "ISPARENT"), Boolean.TRUE, QueryConstants.EQUAL));

        cri1 = cri1.and(new Criteria(new Column("WorkOrderStates", "STATUSID"), requestClosedStatusId, QueryConstants.EQUAL));

        crit = crit.and(cri1);

        sql.setCriteria(crit);

        ArrayList<Column> grpByColumns = new ArrayList<Column>();
        grpByColumns.add(requestId);
        grpByColumns.add(subject);
        grpByColumns.add(nonBillable);
        sql.addGroupByColumns(grpByColumns);
        sql.addSortColumn(new SortColumn(completedTime, true));

        MDHSettings.getInstance().updateHelpdeskCriteria(sql);

        return sql;
    }
    
    /**
     * Checks whether the request was closed after the previous bill date, or after the contract start date when no bill exists yet.
     * 
     * @param contractId contract Id to get the last bill history.
     */
    public boolean checkReqInBillCycle(Long requestId, Long contractId) throws Exception {

      // True when the request was closed after the previous bill end, or after the contract start
      // when no bill exists yet. An inactive or unknown contract gives false.
      Long reqClosedTime = (Long)DBUtilities.getInstance().getResultObject("WorkOrder", new Criteria( Column.getColumn("WorkOrder" , "WORKORDERID") , requestId , QueryConstants.EQUAL) , "COMPLETEDTIME");

        SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("AccountContract"));
        sq.addSelectColumn( Column.getColumn("AccountContract" , "*") );
        Criteria cri = new Criteria( Column.getColumn("AccountContract" , "CONTRACTID") , contractId , QueryConstants.EQUAL );
        cri = cri.and( new Criteria( Column.getColumn("AccountContract" , "ISACTIVECONTRACT") , true , QueryConstants.EQUAL ) );
        sq.setCriteria(cri);
        DataObject contDo = DataAccessUtil.getInstance().get(sq);
        if(contDo.isEmpty()){
            return false;
        }
        Row row = contDo.getRow("AccountContract");
        Long startTime = getPreviousBillDate(contractId);
        if(startTime==0)
        {
        	startTime = (Long) row.get("STARTDATE");
        }
        if(startTime < reqClosedTime)
        {
        	return true;
        }
        return false; 
    }
    
    /**
     * To add bill cycle row for the contract
     * 
     * @param contId contract id to add bill row
     * @param accId account id to add bill row
     */
    
    public Row addBillCycleRow(Object contId , Long accId) throws Exception {
        // Returns a new BillCycle row with zeroed counters; the caller adds and persists it.
        Row billCycleRow = new Row("BillCycle");
        billCycleRow.set( "CONSUMEDUNITS",0 );
        billCycleRow.set( "BLOCKEDSTATE",0 );
        billCycleRow.set( "CONTRACTID",contId );
        billCycleRow.set( "ACCOUNTID",accId );
        billCycleRow.set( "OPERATIONALCONSUMEDUNITS" , 0 );
        return billCycleRow;
    }

    /**
     * To get the previous bill date from bill history table
     *
     * @param contractId contractId to get the last bill history.
     */
    public Long getPreviousBillDate(Long contractId) throws Exception {

        // Latest BILLENDDATE of the contract's bills, read with SDQueryExecutor. Returns 0 when
        // there are no bills, and callers then fall back to the contract start.
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("BillHistory"));
        Criteria crit = new Criteria(Column.getColumn("BillHistory", "CONTRACTID"), contractId, QueryConstants.EQUAL);
        Column col = new Column("BillHistory", "BILLENDDATE");
        col = col.maximum();
        col.setColumnAlias("BILLENDDATE");
        sql.addSelectColumn(col);
        sql.setCriteria(crit);

        Long prevBillDate = null;
        
        logger.log(Level.INFO, "Database connection is requested : getPreviousBillDate ");
        
        prevBillDate = (Long)SDQueryExecutor.execQuery(sql, new SDQueryExecutor.SDDataSetTransformer<Long>(){
       				@Override
       				public Long transform(DataSet ds) throws SQLException {
       					Long val = null;
       		        while(ds.next()){
       		        	val = (Long) ds.getValue("BILLENDDATE");
       		        	break;
       		        }
       		        return val;
       				}
       		});
        

        return prevBillDate == null ? 0L : prevBillDate;
    }

    /**
     * To get the next billing date for the given contractId
     * 
     * @param contractId
     */
    public Long getNextBillingDate(Long contractId) throws Exception {
        // Computes the end of the next bill cycle from the plan's time period and the previous
        // bill end. The result is the last millisecond of the chosen day, capped at the contract's
        // expiry. Returns null for an unknown contract.
        Criteria crit = new Criteria(Column.getColumn("AccountContract", "CONTRACTID"), contractId, QueryConstants.EQUAL);
        DataObject accContDO = DataAccessUtil.getInstance().get("AccountContract", crit);
        Long nextBillingDate = null;
        if(!accContDO.isEmpty()) {
            Row accContRow = accContDO.getRow("AccountContract");
            Long servicePlanId = (Long) accContRow.get("SERVICEPLANID");
            Long expiryDate = (Long) accContRow.get("EXPIRYDATE");
            int billDate = ((Long) accContRow.get("BILLINGDATE")).intValue();
            String spTimeType = getServicePlan(servicePlanId).getTimePeriod();
            Long startBillDate = getPreviousBillDate(contractId);
            Calendar cal = Calendar.getInstance();
            // Formatting a date and parsing it back with the same day pattern drops the time of
            // day, leaving local midnight.
            DateFormat formatter = new SimpleDateFormat("dd-MMM-yyyy");
            // Weekly: the first bill falls on the BILLINGDATE value's day, and each later bill
            // seven days after the previous bill end.
            if("Weekly".equals(spTimeType)) {
                Date date = null;
                if(startBillDate == 0L) {
                    startBillDate = (Long) accContRow.get("BILLINGDATE");
                    date = formatter.parse(DateTime.longdateToString(startBillDate, "dd-MMM-yyyy"));
                    cal.setTime(date);
                } else {
                    date = formatter.parse(DateTime.longdateToString(startBillDate, "dd-MMM-yyyy"));
                    cal.setTime(date);
                    cal.add(Calendar.DATE, 7);
                }
            } else if ("ContractLength".equals(spTimeType)){
            	Date date = formatter.parse(DateTime.longdateToString(expiryDate, "dd-MMM-yyyy"));
            	cal.setTime(date);
            }else {
                // Month-based periods start from the contract start, or from one millisecond after
                // the previous bill end. For example, an end of 31 Jan 23:59:59.999 moves to 1
                // Feb.
                if(startBillDate == 0L) {
                    startBillDate = (Long) accContRow.get("STARTDATE");
                } else {
                    startBillDate = startBillDate + 1;
                }
                Date date = formatter.parse(DateTime.longdateToString(startBillDate, "dd-MMM-yyyy"));
                cal.setTime(date);
                
                // if day of starting month is has already passed the bill date, we should make the bill date for next month
                if(billDate<cal.get(Calendar.DATE)){
                    // Moves to the next month when the start day is already past the billing day.
                    // For example, a start on the 20th with billing day 15 bills in the following
                    // month.
                    cal.add(Calendar.MONTH, 1);
                }
                
                // Quarterly, half-yearly and yearly cycles add 2, 5 or 11 more months on top of
                // the first monthly step.
                if("Quarterly".equals(spTimeType)) {
                    cal.add(Calendar.MONTH, 2);
                } else if("HalfYearly".equals(spTimeType)) {
                    cal.add(Calendar.MONTH, 5);
                } else if ("Yearly".equals(spTimeType)){
                    cal.add(Calendar.MONTH, 11);
                }
                // check the bill date greater than the last date of the month.
                int lastDate = cal.getActualMaximum(Calendar.DATE);
                // Clamps the billing day to the month's length. For example, billing day 31 in a
                // 28-day February becomes the 28th.
                if(billDate>lastDate){
                	billDate=lastDate;
                }
                cal.set(Calendar.DATE, billDate);
            }
            // The bill covers the whole of its final day.
            cal.set(Calendar.HOUR_OF_DAY, 23);
            cal.set(Calendar.MINUTE, 59);
            cal.set(Calendar.SECOND, 59);
            cal.set(Calendar.MILLISECOND, 999);
            nextBillingDate = cal.getTimeInMillis();
            // A cycle never runs past the contract's expiry date.
            if(nextBillingDate>expiryDate) {
            	nextBillingDate = expiryDate;
            }
        }
        return nextBillingDate;
    }
    
    public long[][] getContractsWithStartEndTime(Long startTime, Long endTime, Long accountId) throws Exception{
        // Returns rows of {contractId, start, closed} for the account's contracts that pass the
        // range criteria, or null when none do. When exactly one contract is found and it does not
        // cover the whole range, a second marker row is added. For example, range 100 to 200 with
        // one contract from 120 to 250 gives a marker of -1.
        SelectQuery sq=new SelectQueryImpl(Table.getTable("AccountContract"));
        sq.addSelectColumn(Column.getColumn("AccountContract", "*"));
        Column startDateCol=Column.getColumn("AccountContract", "STARTDATE");
        Column closeDateCol=Column.getColumn("AccountContract", "CLOSEDDATE");
        Criteria startTimeCrit=getInBetween(startDateCol,startTime,endTime);
        Criteria endTimeCrit=getInBetween(closeDateCol,startTime,endTime);
        Criteria stTimeLess=new Criteria(startDateCol,startTime,6);
        Criteria endTimeGrt=new Criteria(closeDateCol,startTime,4);
        Criteria finalCrit=(startTimeCrit.or(endTimeCrit)).or(stTimeLess.and(endTimeGrt));
        finalCrit=finalCrit.and( new Criteria(Column.getColumn("AccountContract", "ACCOUNTID"),accountId,QueryConstants.EQUAL));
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
        // Taken from the last row read, which in the single-contract case below is the only one.
        long startTimeRowVal=(Long)contractRow.get("STARTDATE");
        long endTimeRowVal=(Long)contractRow.get("CLOSEDDATE");
        long contractId=(Long)contractRow.get("CONTRACTID");
        // Several contracts, or a single one covering the range, are returned as read.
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
    
    public void checkLastAccountWorkorder(Long accId) throws Exception{
    	// Creates the account's margin row on first use, storing the id from
    	// MSPWorkOrderUtil.getLastWoId. isWorkOrderApplicableForBilling compares request ids with
    	// this margin. An existing row is left unchanged.
    	SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("LastAccountWorkorder"));
    	sq.addSelectColumn(Column.getColumn("LastAccountWorkorder", "ACCOUNTID"));
    	sq.addSelectColumn(Column.getColumn("LastAccountWorkorder", "HELPDESKID"));
    	
    	Criteria crit = new Criteria(Column.getColumn("LastAccountWorkorder", "ACCOUNTID"), accId, QueryConstants.EQUAL);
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
    
    public ServicePlanDetails getServicePlanForContract(Long contractId) throws Exception {
        // Returns null, after logging, when the contract is not in the cache.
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
    
    public HashMap getBillMailValues(Long billId) throws Exception{
    	// Builds the subject and body of a bill email. The body is a localised template filled in
    	// from the joined bill, contract, plan and account rows. The subject uses the account
    	// name, today's date and the contract name.
    	Locale locale=ResourcesUtil.getInstance().getLocale(ServiceDeskUtil.getInstance().getUserId());
    	SDResourceBundle bnd = new SDResourceBundle(locale);
    	SelectQuery sq= new SelectQueryImpl(Table.getTable("BillHistory"));
    	String[] joinCol1={"CONTRACTID"};
    	String[] joinCol2={"CONTRACTID"};
    	sq.addJoin(new Join("BillHistory","AccountContract",joinCol1, joinCol2,Join.INNER_JOIN));
    	sq.setCriteria(new Criteria(Column.getColumn("BillHistory", "BILLID"), billId,QueryConstants.EQUAL));
    	sq.addJoin(new Join("AccountContract","ServicePlan",new String[]{"SERVICEPLANID"},new String[]{"SERVICEPLANID"},Join.INNER_JOIN));
    	sq.addJoin(new Join("AccountContract","AccountDefinition",new String[]{"ACCOUNTID"},new String[]{"ORG_ID"},Join.INNER_JOIN));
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
        // Users with the SDAdmin role may always view it; others only when the BILLING
        // SHOW_TOTAL_CHARGE setting is on. Any exception gives false.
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
    
    public boolean showWLTotalCostInJobSheet() throws Exception{
        // Admins always see the total; other users see it unless the Jobsheet ShowWLTotalCost
        // setting, which defaults to "true", is set otherwise.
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
     * Joins door number, street, landmark, city, state, country and postal code, skipping empty
     * parts. sep goes before the city and country. For example, street "A", city "B" and sep "\n"
     * give "A\nB".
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
    	// Door number, street and landmark are escaped together; the later parts are escaped one
    	// by one as they are added.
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
    	// An address with none of the earlier parts becomes "-", and a postal code is then
    	// appended after it.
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
    	// null and -1 both mean "no contract" and give false without a cache lookup.
    	if ( contractID == null || contractID == -1 ) {
    		return false;
    	}
    	
    	HashMap billUnclosedMap = this.getBillUnclosedMap();
    	logger.log(Level.INFO, "Bill Unclosed Map::: " + billUnclosedMap);
    	Object billUnclosedVal = billUnclosedMap.get(contractID);
    	Boolean result;
    	// An unknown contract or a null BILLUNCLOSED value both count as false.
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
    	// Caches a map from contract id to its BILLUNCLOSED flag, built from every AccountContract
    	// row.
    	ArrayList tableNames = new ArrayList(1);
    	tableNames.add("AccountContract");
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
        // Active plans only.
        return getServicePlanNames(false);
    }
    
    public Hashtable getServicePlanNames(Boolean includeAllSp) throws Exception{
        return getServicePlanDetails("name",includeAllSp);
    }

    
    public Hashtable getServicePlanTypes() throws Exception {
        return getServicePlanDetails("type");
    }
    
    public Hashtable getServicePlanDetails(String column) throws Exception {
        // Inactive plans are included.
        return getServicePlanDetails(column, true);
    }
    
    public Hashtable getServicePlanDetails(String column, Boolean includeInactive) throws Exception{
        // Maps plan id to its name ("name") or type ("type"). Any other column value gives an
        // empty table, since no value is found. Inactive plans are included only when
        // includeInactive is true.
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
            if (value != null && (isActive || includeInactive)) {
                servicePlanDetails.put(key, value);
            }
        }
        return servicePlanDetails;
    }
    
    public Hashtable getBillingModes() throws Exception{
    	// Reads the billing modes from the database on every call; nothing is cached.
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

    public Hashtable getBillcycles() throws Exception{
    	// Keys are the stored period names used by getNextBillingDate; values are localised
    	// labels.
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
    
    public Hashtable getSPTypes() throws Exception{
    	// Keys are the stored plan type names; values are localised labels.
    	Locale locale=ResourcesUtil.getInstance().getLocale(ServiceDeskUtil.getInstance().getUserId());
    	SDResourceBundle bnd = new SDResourceBundle(locale);
    	Hashtable spTypes = new Hashtable();
    	spTypes.put("Charge Per Hour", bnd.getString("sdp.msp.admin.serviceplan.chargeperhour"));
    	spTypes.put("Charge Per Incident", bnd.getString("sdp.msp.admin.serviceplan.chargeperrequest"));
    	spTypes.put("Fixed Charge", bnd.getString("sdp.msp.admin.serviceplan.fixedcharge"));
    	return spTypes;
    }
    
    public Long getPayBeforeDays(Long contractId) throws Exception{
        // Returns null when the contract has no row or no value.
        Criteria crit = new Criteria(Column.getColumn("AccountContract", "CONTRACTID"), contractId, QueryConstants.EQUAL);
        return (Long) DBUtilities.getInstance().getResultObject("AccountContract",crit,"PAYBEFORE");
    }
    
    public boolean checkWorkLogInBillCycle(Long chargeID,Long contractID) throws Exception {
        // True when there is no previous bill, or when the worklog was created after the previous
        // bill end.
        Long workLogCreatedTime = MSPWorklogUtil.getInstance().getWorkLogCreationTime(chargeID);
        Long previousBillDate = getPreviousBillDate(contractID);
        if(previousBillDate == 0){
            return true;
        }
        if(workLogCreatedTime > previousBillDate){
            return true;
        }
        return false;
    }
    
    public boolean isWorkLogInBillCycle(Long createdTime,Long contractID) throws Exception {
        // Same test as checkWorkLogInBillCycle, with the creation time passed in.
        Long previousBillDate = getPreviousBillDate(contractID);
        if(previousBillDate == 0){
            return true;
        }
        if(createdTime > previousBillDate){
            return true;
        }
        return false;
    }

    
    public String getReportDateFormat(Long contractID) throws Exception {
        // Uses the contract's own report date format, then the global REPORT_DATE_FORMAT
        // DATE_FORMAT setting, then the GROUPDATEFORMAT of the first CustomReportSettings row.
        String dateFormat = null;
        DataObject dobj = DataAccessUtil.getInstance().get("AccountContract", new Criteria(Column.getColumn("AccountContract","CONTRACTID"),contractID,QueryConstants.EQUAL));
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
        // The contract's date format gets " hh:mm a" appended; for example, "dd-MM-yyyy" becomes
        // "dd-MM-yyyy hh:mm a". The fallbacks, the global TIME_FORMAT then CustomReportSettings
        // DATEFORMAT, are used unchanged.
        String timeFormat = null;
        DataObject dobj = DataAccessUtil.getInstance().get("AccountContract", new Criteria(Column.getColumn("AccountContract","CONTRACTID"),contractID,QueryConstants.EQUAL));
        Row contRow = dobj.getRow("AccountContract");
        timeFormat = (String)contRow.get("REPORTDATEFORMAT");
        if(timeFormat != null){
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
    public static boolean isBillableModule(String module){
        // Comparison is case-insensitive because the name is lowercased before the lookup; null
        // gives false.
        if (module == null) {
            return false;
        }
    	return billableModules.contains(module.toLowerCase());
    }
    
    public static boolean isFixedChargeServicePlan(ServicePlanDetails servicePlanDetails) {
    	// A null plan gives false.
    	if(servicePlanDetails != null && "Fixed Charge".equals(servicePlanDetails.getPlanType())) {
    		return true;
    	}
        return false;
    }
    
    public HashMap<Long,ServicePlanDetails> getRechargeableServicePlans() throws Exception{        
        // Non-fixed plans with billing mode 2, the value getBillingModeI18n labels prepaid and
        // PREPAID defines. The map is cached against ServicePlan and then read back, so the caller
        // receives the cached object.
        ArrayList<String> tableNames = new ArrayList<String>();
        tableNames.add("ServicePlan");
        HashMap<Long,ServicePlanDetails> rechargeableServicePlans = (HashMap)MSPCacheUtil.getFromCache("RECHARGEABLE_SERVICE_PLANS",tableNames,true);
        if(rechargeableServicePlans == null) {
            rechargeableServicePlans = new HashMap<Long,ServicePlanDetails>();
            HashMap<Long,ServicePlanDetails> allServicePlans = getServicePlanCache();
            for (Long key : allServicePlans.keySet()) {
                if(!isFixedChargeServicePlan(allServicePlans.get(key)) && allServicePlans.get(key).getBillingMode() == 2) {
                    rechargeableServicePlans.put(key, allServicePlans.get(key));
                }
            }
            MSPCacheUtil.addToCache("RECHARGEABLE_SERVICE_PLANS", rechargeableServicePlans, tableNames);
            rechargeableServicePlans = (HashMap)MSPCacheUtil.getFromCache("RECHARGEABLE_SERVICE_PLANS",tableNames,true);
        }
        return rechargeableServicePlans;
    }
    
    public boolean isRechargeableServicePlan(Long servicePlanId) throws Exception{
        // A plan that is not rechargeable is logged at SEVERE before false is returned.
        HashMap rechargeableServicePlans = getRechargeableServicePlans();
        if(rechargeableServicePlans.containsKey(servicePlanId)) {
            return true;
        }
        logger.log(Level.SEVERE,"Service Plan {0} is not a rechargeable plan",new Object[]{servicePlanId});
        return false;
    }
    
    public Boolean isDeductOnlyOperAllowance(Long servicePlanId) throws Exception {
        // false when the plan is unknown or the flag is not set.
        ServicePlanDetails spDet = this.getServicePlan(servicePlanId);
        if(spDet != null && spDet.getDeductOnlyOperhours() != null){
            return spDet.getDeductOnlyOperhours();
        }
        return false;
    }

    
    public JSONObject getServicePlanDetailsAsJson(Long servicePlanId) throws Exception{
    	// An empty ERRORMSG signals a plan that was found; an unknown plan gets only the error
    	// text.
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

	
	public boolean isTaxableServicePlan(Long servicePlanId) throws Exception {
		// Only a prepaid (mode 2) plan that disallows additional charges is non-taxable; unknown
		// plans count as taxable.
		ServicePlanDetails spDet = getServicePlan(servicePlanId);
		if (spDet != null && spDet.getBillingMode() == 2 && !spDet.getAllowAddCharges()) {
			return false;
		}
		return true;
	}
	
	public String getPlanTypeForRequest(Long workorderId) throws Exception {
		// Returns null for a request without a contract.
		ServicePlanDetails spDet = getServicePlanDetails(workorderId);
		if (spDet != null) {
			return spDet.getPlanType();
		}
		return null;
	}
	
	public void markRequestBillable(Object workorderId, String planType) throws Exception {
		// Fixed Charge requests are left alone. Charge Per Incident also marks its worklogs
		// billable, while Charge Per Hour worklogs keep their own flags.
		if (!"Fixed Charge".equals(planType)) {
			markRequestBillable(workorderId);
			if ("Charge Per Incident".equals(planType)) {
				markRequestWorkLogsBillable(workorderId);
			}
		}
	}
	private void markRequestBillable(Object workOrderId) throws Exception {
		// Updates an existing NonBillableRequests row only; a missing row is not created.
		logger.log(Level.FINE, "Marking Request {0} as Billable", workOrderId);
		Criteria crit = new Criteria(new Column("NonBillableRequests", "REQUESTID"), workOrderId, QueryConstants.EQUAL);
		UpdateQueryImpl updateSql = new UpdateQueryImpl("NonBillableRequests");
		updateSql.setUpdateColumn("ISBILLABLE", true);
		updateSql.setCriteria(crit);
		ResourcesUtil.getInstance().update(updateSql);
	}
	private void markRequestWorkLogsBillable(Object workOrderId) throws Exception {
		// Sends is_billable true through the internal worklog update API, one call per worklog of
		// the request that is not frozen. Task worklogs are included according to
		// enableTaskWorklogBilling, as in getQueryForWorkLogsOfWorkOrder.
		boolean includeTaskWorklogs = ServiceDeskUtil.getInstance().getGlobalConfigParamValueAsBooleanLiteral("WorkLog", "enableTaskWorklogBilling");
		SelectQueryImpl sql = getQueryForWorkLogsOfWorkOrder(workOrderId, includeTaskWorklogs);
		
		Join worklogBillingStatusJoin = new Join("WorkOrderToCharge", "WorklogBillingStatus", new String[]{"CHARGEID"}, new String[]{"CHARGEID"}, Join.LEFT_JOIN);
		Join billHistoryJoin = new Join("WorklogBillingStatus", "BillHistory", new String[]{"BILLID"}, new String[]{"BILLID"}, Join.LEFT_JOIN);
		sql.addJoin(worklogBillingStatusJoin);
		sql.addJoin(billHistoryJoin);
		sql.addSelectColumn(new Column("WorkOrderToCharge", "*"));
		sql.addSelectColumn(new Column("BillHistory", "BILLID"));
		// Skip worklogs that are already freezed
		Criteria crit = sql.getCriteria();
		// Frozen worklogs are excluded so billed, or billed and paid, entries keep their state.
		crit = crit.and(getFreezedWorkLogCriteria().negate());
		sql.setCriteria(crit);
		DataObject workLogs = ResourcesUtil.getInstance().get(sql);
		Iterator itr = workLogs.getRows("WorkOrderToCharge");
		JSONObject worklogJSON = new JSONObject();
		worklogJSON.put("is_billable", true);
		Map hm = null;
		Long workLogId = null;
		SDRequestWrapper wrapperReq = null;
		while (itr.hasNext()) {
			workLogId = (Long)(((Row) itr.next()).get("CHARGEID"));
			NavigationInfo navInfo = APIFrameworkUtil.getNavigationInfo("/requests/"+workOrderId+"/worklogs/"+workLogId);
			invokeInternalUpdateAPIForWorklog(workLogId, worklogJSON, navInfo, true, true);
		}
	}
	public void markRequestNonBillable(Object workorderId, String planType, boolean markWorklogs) throws Exception {
		// Fixed Charge requests are left alone. Worklogs are marked non-billable always for Charge
		// Per Incident, and for Charge Per Hour only when markWorklogs is set. The request flag
		// changes afterwards for every non-fixed plan.
		if (!"Fixed Charge".equals(planType)) {

			logger.log(Level.FINE, "Marking Request {0} as Non-Billable", workorderId);
			if (("Charge Per Hour".equals(planType) && markWorklogs) || "Charge Per Incident".equals(planType)) {
				markRequestWorklogsNonBillable(workorderId);
			}
			markRequestNonBillableWithoutChangingWorklogs(workorderId);
		}
	}
	
	
	private void markRequestWorklogsNonBillable(Object workorderId) throws Exception {
		// Sends is_billable false through the internal worklog API for each of the request's
		// currently billable, non-frozen worklogs.
		SelectQueryImpl sq = new SelectQueryImpl(new Table("WorkOrderToCharge"));
		sq.addSelectColumn(new Column("WorkOrderToCharge", "*"));
		Join join = new Join("WorkOrderToCharge", "NoBillRequestCharges", new String[]{"CHARGEID"}, new String[]{"REQUESTCHARGEID"}, Join.INNER_JOIN);
		sq.addJoin(join);
		Join join1 = new Join("WorkOrderToCharge", "ChargesTable", new String[]{"CHARGEID"}, new String[]{"CHARGEID"}, Join.LEFT_JOIN);
		sq.addJoin(join1);
		Join join2 = new Join("WorkOrderToCharge", "WorklogBillingStatus", new String[]{"CHARGEID"}, new String[]{"CHARGEID"}, Join.LEFT_JOIN);
		sq.addJoin(join2);
		Join join3 = new Join("WorklogBillingStatus", "BillHistory", new String[]{"BILLID"}, new String[]{"BILLID"}, Join.LEFT_JOIN);
		sq.addJoin(join3);
		sq.addSelectColumn(new Column("NoBillRequestCharges", "*"));
		sq.addSelectColumn(new Column("ChargesTable", "*"));
		sq.addSelectColumn(new Column("BillHistory", "BILLID"));

		Criteria crit = new Criteria(Column.getColumn("NoBillRequestCharges", "ISBILLABLEWORKLOG"), true, QueryConstants.EQUAL);

		Criteria workOrderCrit = new Criteria(new Column("WorkOrderToCharge", "WORKORDERID"), workorderId, QueryConstants.EQUAL);

		crit = crit.and(workOrderCrit);
		Criteria billStatusCrit = new Criteria(new Column("WorklogBillingStatus", "BILLINGSTATUS"), BILLED, QueryConstants.NOT_EQUAL);
			
		
		crit = crit.and(getFreezedWorkLogCriteria().negate());
		sq.setCriteria(crit);
		DataObject updDOJ = ResourcesUtil.getInstance().get(sq);
		Iterator itr = updDOJ.getRows("WorkOrderToCharge");
		JSONObject worklogJSON = new JSONObject();
		worklogJSON.put("is_billable", false);
		while (itr.hasNext()) {
			Long worklogId = (Long)(((Row) itr.next()).get("CHARGEID"));
			NavigationInfo navInfo = APIFrameworkUtil.getNavigationInfo("/requests/"+workorderId+"/worklogs/"+worklogId);
			invokeInternalUpdateAPIForWorklog(worklogId, worklogJSON, navInfo, true, true);
		}

	}
	

	private DataObject getAllActiveContractsDO() throws Exception {
		// Reads every active contract from the database, across all accounts.
		Criteria crit = new Criteria(Column.getColumn("AccountContract", "ISACTIVECONTRACT"), true, QueryConstants.EQUAL);
		return DataAccessUtil.getInstance().get("AccountContract", crit);
	}

	
	
	public HashMap<String, String> getActiveContractNamesHash() throws Exception {
		// Each active contract name maps to itself; duplicate names collapse into one entry.
		HashMap<String, String> hash = new HashMap<String, String>();
		DataObject dob = getAllActiveContractsDO();
		Iterator itr = dob.getRows("AccountContract");
		while (itr.hasNext()) {
			Row row = new Row("AccountContract");
			row = (Row) itr.next();
			hash.put((String) row.get("CONTRACTNAME"), (String) row.get("CONTRACTNAME"));
		}
		return hash;
	}
	
	// Update BILLPAID for the worklogs billed through contract under the given bill
	public void updateIsPaid(Long billId, boolean isPaid) throws Exception {
			// Only worklogs billed through the Contract mode on this bill change; job-sheet
			// billing is left as it is.
			UpdateQueryImpl updateSqlWLIsPaid = new UpdateQueryImpl("WorklogBillingStatus");
			Criteria updateWLIsPaidQueryCrit = new Criteria(Column.getColumn("WorklogBillingStatus", "BILLID"), billId, QueryConstants.EQUAL);
			updateWLIsPaidQueryCrit =  updateWLIsPaidQueryCrit.and(new Criteria(Column.getColumn("WorklogBillingStatus", "BILLEDTHROUGH"), getworklogBillingMode("Contract"), QueryConstants.EQUAL));
			updateSqlWLIsPaid.setCriteria(updateWLIsPaidQueryCrit);
			updateSqlWLIsPaid.setUpdateColumn("BILLPAID", isPaid);
			ResourcesUtil.getInstance().update(updateSqlWLIsPaid);
	}
	
	/**
	 * Marks everything covered by a newly generated bill. Billable worklogs chosen by
	 * getReportQuery get BILLED, the Contract mode and this billId. For plans other than Charge
	 * Per Hour, billable closed requests chosen by getQuery get BILLED and this billId on
	 * WorkorderToContract. The report queries are stripped of their select, group-by and sort
	 * columns and reused as IN subqueries, so the status update picks the same rows the bill was
	 * built from.
	 */
	public void updateBillingStatus(Long prevBillTime, Long currBillTime, Long contId, Long accId, Long billId) throws Exception {
		logger.log(Level.INFO, "Updating billing status for workorders/worklogs");
		String planType = getServicePlanForContract(contId).getPlanType();
		UpdateQueryImpl updateSql = null;
		UpdateQueryImpl updateSqlWLBillingStatus = null;
		Column derivedIdColumn = null;
		Column derivedWLIdColumn = null;
		Criteria updateQueryCrit = null;
		Criteria updateWLBillingStatusQueryCrit = null;
		// Billing status for closed workOrders only
		Long statusId = HdServiceDeskUtil.getInstance().getStatusID("Closed");
		
		// considerBillingStatus true with a null billId keeps only not-billed worklogs, so
		// worklogs already on a bill are not moved to this one.
		SelectQuery billingSelectWLQuery = getReportQuery(prevBillTime, currBillTime, accId, contId, null,true, statusId);
		//Remove all select columns so that only ChargeId is selected
		List<Column> selectedWLColumns = billingSelectWLQuery.getSelectColumns();
		for(Column selectedColumnTemp: selectedWLColumns)
			{
				billingSelectWLQuery.removeSelectColumn(selectedColumnTemp);
			}
		
			//Remove all group by columns
		List<Column> groupedByWLColumns = billingSelectWLQuery.getGroupByColumns();
		for(Column groupedByColumnTemp: groupedByWLColumns)
			{
				billingSelectWLQuery.removeGroupByColumn(groupedByColumnTemp);
			}
		
		//Remove default SortColumn
			List<SortColumn> sortedWLColumns = billingSelectWLQuery.getSortColumns();
			
			for(SortColumn sortedColumnTemp: sortedWLColumns)
				{
					billingSelectWLQuery.removeSortColumn(sortedColumnTemp);
				}
			
		//Appending criteria so as to get only billable worklogs
			Criteria cri1 = billingSelectWLQuery.getCriteria();
			//Only ChargeIds that are billable in NoBillRequestCharges table
			cri1 = cri1.and(new Criteria(com.adventnet.ds.query.Column.getColumn("NoBillRequestCharges", "ISBILLABLEWORKLOG"), true, QueryConstants.EQUAL));
			// Non-billable worklogs appear in the report but must not be marked billed.
			billingSelectWLQuery.setCriteria(cri1);
			
		//Adding select columns to the query after removing all default select columns in billingSelectWLQuery
			billingSelectWLQuery.addSelectColumn(Column.getColumn("WorklogToContract", "CHARGEID"));
		
		logger.log(Level.FINE, "Billing query for CPH: {0}", RelationalAPI.getInstance().getSelectSQL(billingSelectWLQuery));
	
	//Getting ChargeId as derived column for billingSelectWLQuery
		DerivedColumn column = new DerivedColumn("CHARGEID", billingSelectWLQuery);
		// The worklog update runs for every plan type, including incident-based ones.
		updateSqlWLBillingStatus = new UpdateQueryImpl("WorklogBillingStatus");
		updateWLBillingStatusQueryCrit = new Criteria(com.adventnet.ds.query.Column.getColumn("WorklogBillingStatus", "CHARGEID"), column, QueryConstants.IN);
		updateSqlWLBillingStatus.setCriteria(updateWLBillingStatusQueryCrit);
		updateSqlWLBillingStatus.setUpdateColumn("UPDATEDBY", ServiceDeskUtil.getInstance().getUserId());
		updateSqlWLBillingStatus.setUpdateColumn("BILLINGSTATUS", BILLED);
		updateSqlWLBillingStatus.setUpdateColumn("BILLEDTHROUGH", getworklogBillingMode("Contract"));
		updateSqlWLBillingStatus.setUpdateColumn("BILLID", billId);
		ResourcesUtil.getInstance().update(updateSqlWLBillingStatus);
		logger.log(Level.INFO, "Billing status update query for Worklogs: {0}", updateSqlWLBillingStatus);
		
		// Request-level status exists only for plans counted per request.
		if (!"Charge Per Hour".equals(planType)) {
			//For plan types other than Charge Per Hour
			SelectQuery billingSelectQuery = getQuery(prevBillTime, currBillTime, accId, contId, null,true, statusId);
			//Remove all select columns so that only WorkOrderId is selected
			List<Column> selectedColumns = billingSelectQuery.getSelectColumns();
			for(Column selectedColumnTemp: selectedColumns)
				{
				billingSelectQuery.removeSelectColumn(selectedColumnTemp);
				}
		
			List<SortColumn> sortedColumns = billingSelectQuery.getSortColumns();
			
			for(SortColumn sortedColumnTemp: sortedColumns)
				{
				billingSelectQuery.removeSortColumn(sortedColumnTemp);
				}
			
			//Appending criteria so as to get only billable requests
			Criteria cri2 = billingSelectQuery.getCriteria();
			// Requests without a NonBillableRequests row, or marked non-billable, are not marked
			// billed.
			cri2 = cri2.and(new Criteria(new Column("NonBillableRequests","ISBILLABLE"), true, QueryConstants.EQUAL));
			billingSelectQuery.setCriteria(cri2);
			
			//Adding select columns to the query after removing all default select columns in billingSelectQuery
			billingSelectQuery.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
			
			logger.log(Level.FINE, "Billing query for others: {0}", RelationalAPI.getInstance().getSelectSQL(billingSelectQuery));
			DerivedColumn column1 = new DerivedColumn("WORKORDERID", billingSelectQuery);
			updateSql = new UpdateQueryImpl("WorkorderToContract");
			updateSql.setUpdateColumn("BILLINGSTATUS", BILLED);
			updateQueryCrit = new Criteria(Column.getColumn("WorkorderToContract", "WORKORDERID"), column1, QueryConstants.IN);
			updateSql.setCriteria(updateQueryCrit);
			updateSql.setUpdateColumn("BILLID", billId);
			ResourcesUtil.getInstance().update(updateSql);
			logger.log(Level.INFO, "Billing status update query: {0}", updateSql);
		}
	}
	
	public String getBillingStatusString(Long billingStatusId) throws Exception {
		// Returns the English status name for the BILLED or NOT_BILLED id, and null for any other
		// id.
		Locale locale = ResourcesUtil.getInstance().getLocale(ServiceDeskUtil.getInstance().getUserId());
		SDResourceBundle bundle = new SDResourceBundle(locale);
		if (BILLED.equals(billingStatusId)) {
			return "Billed";
		} else if (NOT_BILLED.equals(billingStatusId)) {
			return "Not Billed";
		} else {
			return null;
		}
	}
	public String getBillModeString(Long billMode) throws Exception {
		// Returns null without the worklog billing permission or when the API call does not
		// succeed.
		String billModeString = null;
		if (!MSPDeskUtil.getInstance().hasPermissionToMarkAWorklogBilled()) {
			return null;
		}
		NavigationInfo navInfo = APIFrameworkUtil.getNavigationInfo("/worklog_billing_modes/" + billMode);
		
		APIRequest apiRequest = null;
		
		apiRequest = SDPAPIUtil.invokeAPICall("worklog_billing_mode", billMode, EntityOperation.GET,null, navInfo, null, null, Boolean.valueOf(true), Boolean.FALSE, Boolean.FALSE, MDHThreadLocal.getUserId(), Boolean.FALSE, null, Boolean.valueOf(true));
		JSONObject status = apiRequest.er.getResultJSON(EntityOperation.GET);
		if (apiRequest.er.getFinalStatus().equals(MessageType.SUCCESS)) {
			JSONObject billModeJSON = (JSONObject) status.opt("worklog_billing_mode");
			billModeString = (String)billModeJSON.optString("name");
		}
		
		return billModeString;
	}
	public boolean isWorkOrderBilled(Long workOrderId) throws Exception {
		// A request without a contract mapping gives false.
		Long billingStatus = getWorkOrderBillingStatus(workOrderId);
		if (BILLED.equals(billingStatus)) {
			return true;
		}
		return false;
	}
	public boolean canAssociateBillingContractWithRoleCheck(Long workOrderId) throws Exception {
		// Adds the user's permission check to canAssociateBillingContract.
		if (MSPDeskUtil.getInstance().hasPermissionToAssociateContract() && canAssociateBillingContract(workOrderId)) {
			return true;
		}
		return false;
	}
	public boolean canAssociateBillingContract(Long workOrderId) throws Exception {
		// Refused when an incident-based request is already billed or confirmed on a job sheet,
		// since its unit is settled, or when the request is not past its account's margin.
		if (isIncidentBasedRequest(workOrderId) && (isWorkOrderBilled(workOrderId) || JobSheetUtil.getInstance().isJobSheetConfirmedForRequest(workOrderId))|| !isWorkOrderApplicableForBilling(workOrderId)) {
			return false;
		}
		return true;
	}
	public boolean isWorkOrderApplicableForBilling(Long workOrderId) throws Exception {
		// Resolves the request's account and applies the margin check.
		Long accountId = MSPDeskUtil.getInstance().getWOAccountId(workOrderId);
		return isWorkOrderApplicableForBilling(workOrderId, accountId);
		
	}
	
	public boolean isWorkOrderApplicableForBilling(Long workOrderId, Long accountId) throws Exception {
		// A null account or no margin row (-1) gives false. Otherwise the request id must exceed
		// the margin; for example, a margin of 0 admits every positive id.
		Long marginWorkOrderId = getLastAccountWorkOrderId(accountId);
		if (accountId != null && marginWorkOrderId != -1 && workOrderId > marginWorkOrderId) {
			return true;
		}
		return false;
	}
	
	
	
	public Long getWorkLogStartTime(Long workLogId) throws Exception {
		// Returns null when the charge has no row.
		Criteria crit = new Criteria(Column.getColumn("ChargesTable", "CHARGEID"), workLogId, QueryConstants.EQUAL);
		return (Long)DBUtilities.getInstance().getResultObject("ChargesTable", crit, "TS_STARTTIME");
	}
	
	/**
	 * Returns the billable flag of the worklog in the given dataobject;
	 * true when the dataobject has no NoBillRequestCharges table.
	 */
	public boolean isBillableWorkLog(DataObject dob) throws Exception {
		// Returns the first NoBillRequestCharges flag in the DataObject, and true when it holds no
		// such table.
		boolean isBillableWorkLog = true;
		if(dob.containsTable("NoBillRequestCharges"))
		{
		isBillableWorkLog = (Boolean) dob.getFirstValue("NoBillRequestCharges", "ISBILLABLEWORKLOG");
		}
		return isBillableWorkLog;
	}
	
	/**
	 * Checks whether given workLog is freezed
	 * @param workLogId
	 * @return true if the workLog is freezed
	 * @throws Exception
	 */
	public boolean isWorkLogFreezed(Long workLogId) throws Exception {
		// Frozen means the worklog matches getFreezedWorkLogCriteria, which is "billed" or "billed
		// and paid" depending on the MarkAsFreezed setting.
		SelectQueryImpl sq = new SelectQueryImpl(new Table("WorklogBillingStatus"));
		Join join = new Join("WorklogBillingStatus", "BillHistory", new String[] {"BILLID"}, new String[] {"BILLID"}, Join.LEFT_JOIN);
		sq.addJoin(join);
		Criteria freezeCrit = getFreezedWorkLogCriteria();
		Criteria workLogCrit = new Criteria(Column.getColumn("WorklogBillingStatus", "CHARGEID"), workLogId,QueryConstants.EQUAL);
		workLogCrit = workLogCrit.and(freezeCrit);
		sq.setCriteria(workLogCrit);
		sq.addSelectColumn(new Column("WorklogBillingStatus", "*"));
		sq.addSelectColumn(new Column("BillHistory", "BILLID"));
		sq.addSelectColumn(new Column("BillHistory", "BILLPAID"));
		DataObject dob = ResourcesUtil.getInstance().get(sq);
		logger.log(Level.FINE, "DataObject to check is Work Log freezed: {0}", dob);
		if(!dob.isEmpty()){
			return true;
		}
		return false;
	}
	
	/**
	 * Gets the BillingMode for the InputString
	 * 
	 * @param 'String' worklogBillingMode
	 * @return Long
	 * @throws Exception
	 */
	public Long getworklogBillingMode(String worklogBillingMode) throws Exception {
		// Only "Job Sheet" and "Contract" are known; any other name gives null, as does a mode
		// missing for this helpdesk.
		HashMap<String, Long> billingmodes = getDefaultBillingModes();
		if(worklogBillingMode.equals("Job Sheet"))
			return billingmodes.get("Job Sheet");
		else if (worklogBillingMode.equals("Contract"))
			return billingmodes.get("Contract");
		else		
			return null;
	}


	/**
	 * Gets the Default BillingMode 
	 * 
	 * @return Long
	 * @throws Exception
	 */
	public Long getDefaultBillingMode() throws Exception {
		// Id of the first mode flagged ISDEFAULT.
		Long defaultBillId =0L;
		DataObject defaultBillModeDo = getDefaultBillingModeDO();
		Row billModeRow = defaultBillModeDo.getRow("WorklogBillingMode");
		defaultBillId = (Long)(billModeRow.getLong("BILLINGMODEID"));
		return defaultBillId;
	}


	/**
	 * Gets the DO for the Default BillingMode
	 * 
	 * @return DataObject
	 * @throws Exception
	 */
	public DataObject getDefaultBillingModeDO() throws Exception {
			// Reads the modes flagged as default.
			SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("WorklogBillingMode"));
			Criteria crit = new Criteria(Column.getColumn("WorklogBillingMode", "ISDEFAULT"), true, QueryConstants.EQUAL);
			sq.setCriteria(crit);
			sq.addSelectColumn(Column.getColumn("WorklogBillingMode", "*"));
			return DataAccessUtil.getInstance().get(sq);
	}

	/**
	 * Gets the DO for the BillingMode with the given id
	 * 
	 * @param 'Long' billId
	 * @return DataObject
	 * @throws Exception
	 */
	public DataObject getCurrentBillingModeDO(Long billId) throws Exception {
			// Reads one billing mode by its id.
			SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("WorklogBillingMode"));
			Criteria crit = new Criteria(Column.getColumn("WorklogBillingMode", "BILLINGMODEID"), billId, QueryConstants.EQUAL);
			sq.setCriteria(crit);
			sq.addSelectColumn(Column.getColumn("WorklogBillingMode", "*"));
			return DataAccessUtil.getInstance().get(sq);
	}
	
	/**
	 * Gets the criteria for freezed worklogs: billed, or billed and paid,
	 * depending on the MarkAsFreezed global config.
	 * @return Criteria
	 * @throws Exception
	 */
	private Criteria getFreezedWorkLogCriteria() throws Exception {	
		// "BILLED" (any case) freezes worklogs once billed; any other value, including unset,
		// freezes them only when billed and paid.
		String freezeUpon = GlobalConfigUtil.getInstance().getGlobalConfigValue("MarkAsFreezed", "WorkLog");
		logger.log(Level.FINE, "GlobalConfig freezeUpon: {0}", freezeUpon);
		Criteria freezeCrit = null;
		if("BILLED".equalsIgnoreCase(freezeUpon)) {
			freezeCrit = getWorkLogBilledCriteria();
		} else {
			freezeCrit = getWorkLogPaidCriteria();
		}
		logger.log(Level.FINE, "GlobalConfig freezeCrit: {0}",freezeCrit);
		return freezeCrit;
	}
	private Criteria getWorkLogBilledCriteria() {
		return new Criteria(Column.getColumn("WorklogBillingStatus", "BILLINGSTATUS"), BILLED, QueryConstants.EQUAL);
	}
	private Criteria getWorkLogPaidCriteria() throws Exception {
		Criteria billedCrit = getWorkLogBilledCriteria();
		Criteria billPaidCrit = new Criteria(Column.getColumn("WorklogBillingStatus", "BILLPAID"), true, QueryConstants.EQUAL);
		return billedCrit.and(billPaidCrit);
	}
	
	private Long getRoundOffBlockValueObject(Long contractId) throws Exception {
		Criteria crit = new Criteria(Column.getColumn("AccountContract", "CONTRACTID"), contractId, QueryConstants.EQUAL);
		// Raw ROUNDOFF_TS of the contract, or null.
		return (Long)DBUtilities.getInstance().getResultObject("AccountContract", crit, "ROUNDOFF_TS");
	}
	
	// Round off block value in milliseconds (stored in minutes)
	public Long getRoundOffBlockValue(Long contractId) throws Exception {
		// ROUNDOFF_TS is stored in minutes. For example, 15 becomes 900,000 ms. null or 0 gives 0.
		Long roundOffBlockValue = getRoundOffBlockValueObject(contractId);
		if(roundOffBlockValue != null && roundOffBlockValue != 0) {
			return roundOffBlockValue * 60 * 1000;
		}
		return 0L;
	}

	
	public boolean isRoundOffApplicable(Long contractId) throws Exception {
		if (contractId != null) {
			// Needs a plan that canRoundOff accepts and a non-null ROUNDOFF_TS on the contract.
			DataObject contractDO = getContractDO(contractId);
			if (contractDO != null && !contractDO.isEmpty()) {
				Long servicePlanId = (Long) contractDO.getFirstValue("AccountContract", "SERVICEPLANID");
				Long roundOffBlockValue = (Long) contractDO.getFirstValue("AccountContract", "ROUNDOFF_TS");
				if (canRoundOff(getServicePlan(servicePlanId)) && roundOffBlockValue != null) {
					return Boolean.TRUE;
				}
			}
		}
		return Boolean.FALSE;
	}

	public boolean canRoundOff(ServicePlanDetails spDet) throws Exception {

		// Only Charge Per Hour plans without differential pricing can round off time.
		if (spDet != null
				&&
				"Charge Per Hour".equals(spDet.getPlanType())
				&&
				spDet.getDiffrentialPricing() != true) {
			return Boolean.TRUE;
		}

		return Boolean.FALSE;
	}

	public boolean isUserRestrictedToViewOnlyBillableTime() throws Exception {
		// Delegates to MSPWorklogUtil.
		return MSPWorklogUtil.getInstance().isUserRestrictedToViewOnlyBillableTime();
	}

	/**
	 * Condition to check if account allows to create new Requests -
	 * <br> 1) No Active Service Plan for the account
	 * <br> 2) Service Plan out of allowence
	 * <br> 3) Unpaid Bill, Condition which will be marked as
	 *         not paid
	 */
	public int getAccountStatus(Long accountId) throws Exception {

		//No active contract for this account
		String contractStatus = this.getContractStatus(accountId);
		if (contractStatus == "NOCONTRACT") {
			return 0;
		} else if (contractStatus == "INACTIVE") {
			return 2;
		}

		//Check if bill was paid for the latest bill
		if (!hasBillPaid(accountId)) {
			//Bill was not paid for the latest bill
			return 3;
		}

		// check for service plan allowance
		// check if account is allowed to create new request even if
		// SP is exhausted
		ServicePlanDetails servicePlan = getServicePlanDetailsforAccount(accountId);
		// Only plans set to block further requests can return 4.
		if (servicePlan != null) {
			if (servicePlan.getBlockRequest()) {
				long remainingAllowance = getRemainingAllowance(accountId);
				if (remainingAllowance <= 0) {
					//Allowance value exhausted
					return 4;
				}
			}
		}

		return 0;
	}

	/**
	 * @return i18n planType
	 */
	public String getPlanTypeI18n(String planType) throws Exception {
		// Returns the localised label for a stored plan type, or null for any other value.
		Locale locale = ResourcesUtil.getInstance().getLocale(ServiceDeskUtil.getInstance().getUserId());
		SDResourceBundle bnd = new SDResourceBundle(locale);
		String i18nPlanType = null;
		if ("Charge Per Hour".equals(planType)) {
			i18nPlanType = bnd.getString("sdp.msp.admin.serviceplan.chargeperhour");
		} else if ("Charge Per Incident".equals(planType)) {
			i18nPlanType = bnd.getString("sdp.msp.admin.serviceplan.chargeperrequest");
		} else if ("Fixed Charge".equals(planType)) {
			i18nPlanType = bnd.getString("sdp.msp.admin.serviceplan.fixedcharge");
		}
		return i18nPlanType;
	}

	/**
	 * @return i18n billingMode
	 */
	public String getBillingModeI18n(int billingMode) throws Exception {
		// 1 is the postpaid mode and 2 the prepaid mode, as the POSTPAID and PREPAID constants
		// define.
		Locale locale = ResourcesUtil.getInstance().getLocale(ServiceDeskUtil.getInstance().getUserId());
		SDResourceBundle bnd = new SDResourceBundle(locale);
		String i18nBillingMode = null;
		if (1 == billingMode) {
			i18nBillingMode = bnd.getString("msp.billing.mode.postpaid");
		} else if (2 == billingMode) {
			i18nBillingMode = bnd.getString("msp.billing.mode.prepaid");
		}
		return i18nBillingMode;
	}

	/**
	 * @return i18n billCycle
	 */
	public String getBillCycleI18n(String billCycle) throws Exception {
		// Returns the localised label for a stored period name, or null for any other value.
		Locale locale = ResourcesUtil.getInstance().getLocale(ServiceDeskUtil.getInstance().getUserId());
		SDResourceBundle bnd = new SDResourceBundle(locale);
		String i18nBillCycle = null;
		if ("Weekly".equals(billCycle)) {
			i18nBillCycle = bnd.getString("sdp.msp.admin.serviceplan.weekly");
		} else if ("Monthly".equals(billCycle)) {
			i18nBillCycle = bnd.getString("sdp.msp.admin.serviceplan.monthly");
		} else if ("Quarterly".equals(billCycle)) {
			i18nBillCycle = bnd.getString("sdp.msp.admin.serviceplan.quarterly");
		} else if ("HalfYearly".equals(billCycle)) {
			i18nBillCycle = bnd.getString("sdp.msp.admin.serviceplan.halfyearly");
		} else if ("Yearly".equals(billCycle)) {
			i18nBillCycle = bnd.getString("sdp.msp.admin.serviceplan.yearly");
		} else if ("ContractLength".equals(billCycle)) {
			i18nBillCycle = bnd.getString("sdp.msp.admin.serviceplan.contract.length");
		}
		return i18nBillCycle;
	}

	/**
	 * @return i18n contractStatus
	 */
	public String getContractStatusI18n(String contractStatus) throws Exception {
		// "INACTIVE" is labelled as expired; "NOCONTRACT" and other values give null.
		Locale locale = ResourcesUtil.getInstance().getLocale(ServiceDeskUtil.getInstance().getUserId());
		SDResourceBundle bnd = new SDResourceBundle(locale);
		String i18nContractStatus = null;
		if ("ACTIVE".equals(contractStatus)) {
			i18nContractStatus = bnd.getString("msp.contract.status.active");
		} else if ("INACTIVE".equals(contractStatus)) {
			i18nContractStatus = bnd.getString("msp.contract.status.expired");
		} else if ("FUTURECONTRACT".equals(contractStatus)) {
			i18nContractStatus = bnd.getString("msp.contract.status.upcoming");
		}
		return i18nContractStatus;
	}

	/**
	 * Hook for subclasses; this class leaves the plan details unchanged.
	 */
	protected void updateServicePlanSlaMappingDetails(ServicePlanDetails spDet, DataObject dob) throws Exception {

	}

	/**
	 * This method is used to get the Details of the service plan of the given
	 * service id
	 */
	public DataObject getServicePlanDetailsDo(Long servicePlanId) throws Exception {

		// Reads the database directly rather than the plan cache.
		Criteria criteria = new Criteria(Column.getColumn("ServicePlan",
				"SERVICEPLANID"), servicePlanId, QueryConstants.EQUAL);
		Table tb = Table.getTable("ServicePlan");
		SelectQueryImpl sqImpl = new SelectQueryImpl(tb);
		sqImpl.addSelectColumn(Column.getColumn("ServicePlan", "*"));
		sqImpl.setCriteria(criteria);
		return DataAccessUtil.getInstance().get(sqImpl);
	}

	/**
	 * Not implemented here; always returns null.
	 */
	public Long getApplicableContractForWorkOrder(Long accountId, Long workOrderId) throws Exception {

		// Returns null in this class. Under an SCP license, handleRequestContractForAccountChange
		// therefore attaches no contract unless a subclass overrides this.
		return null;
	}

	/**
	 * Always allows changing the billing contract of a request.
	 */
	public boolean allowBillingContractChangeInRequest() throws Exception {

		// Always true in this class.
		return true;
	}

	/**
	 * Returns the contract, its bill cycle and service plan details as a JSONObject
	 */

	public JSONObject getContractAsJson(Long contractId) throws Exception
	{
		// Reads the contract with its BillCycle and ServicePlan rows into a JSON summary. Values
		// are turned into text with String.valueOf, so absent ones appear as "null", and consumed
		// stays null when there is no BillCycle row.
		JSONObject contractJson = new JSONObject();
		SelectQuery  sQuery = new SelectQueryImpl(Table.getTable("AccountContract"));
		Criteria crit = new Criteria(Column.getColumn("AccountContract", "CONTRACTID"), contractId , QueryConstants.EQUAL );
		sQuery.setCriteria(crit);
		Join join  = new Join("AccountContract","BillCycle", new String[] {"CONTRACTID"}, new String[] {"CONTRACTID"}, Join.LEFT_JOIN);
		sQuery.addJoin(join);
		Join join1  = new Join("AccountContract","ServicePlan", new String[] {"SERVICEPLANID"}, new String[] {"SERVICEPLANID"}, Join.LEFT_JOIN);
		sQuery.addJoin(join1);
		sQuery.addSelectColumn(new Column("AccountContract", "*"));		
		sQuery.addSelectColumn(new Column("BillCycle", "*"));
		sQuery.addSelectColumn(new Column("ServicePlan", "*"));
		DataObject contaractDO = (DataObject)DataAccessUtil.getInstance().get(sQuery);
		Row firstrow = contaractDO.getFirstRow("ServicePlan");
		String servicePlanName  = String.valueOf(firstrow.get("SERVICEPLANNAME"));
		String servicePlanType =  String.valueOf(firstrow.get("PLANTYPE"));
		String allowance = String.valueOf(firstrow.get("FIXEDMONTHLYUNITS"));
		firstrow = contaractDO.getFirstRow("BillCycle");
		String consumed = null;
		
		if(firstrow!=null){
		consumed = String.valueOf(firstrow.get("CONSUMEDUNITS"));
		}	
		firstrow = contaractDO.getFirstRow("AccountContract");
		String isActiveContract = String.valueOf(firstrow.get("ISACTIVECONTRACT"));
		String contractNumber = String.valueOf(firstrow.get("CONTRACTNO"));
		String contractName = String.valueOf(firstrow.get("CONTRACTNAME"));
		String description = String.valueOf(firstrow.get("DESCRIPTION"));
		String billunClosed =  String.valueOf(firstrow.get("BILLUNCLOSED"));
		contractJson.put("serviceplanname", servicePlanName);
		contractJson.put("serviceplantype", servicePlanType);
		contractJson.put("isactivecontract", isActiveContract);
		contractJson.put("contractnumber", contractNumber);
		contractJson.put("contractid", contractId);
		contractJson.put("contractname", contractName);
		contractJson.put("description", description);
		contractJson.put("billunclosed", billunClosed);
		contractJson.put("allowance", allowance);
		contractJson.put("consumed", consumed);
		return contractJson;
		
	}
	public void handleBillInvoiceAttachment(Long billID, String path) throws Exception
	{   
	
	     // Attaches the bill file to the bill history record through AttachmentUtil. On success it
	     // deletes the file and then its folder; File.delete removes the folder only if it is
	     // empty.
	     Long userId = ServiceDeskUtil.getInstance().getUserId();
		Entity entity = Entity.getByName("billhistory");
		Field attachmentField = EntityFields.getFieldByName(entity, "attachments");
		EntityOrRelationshipResponse er = AttachmentUtil.getInstance().handleAttachments(new File(path), null , null, entity, billID, attachmentField, userId, null);
		
		if(er.getFinalStatus().equals(MessageType.SUCCESS))
		{
			File deleteBillFile = new File(path);
			File parentFolder = deleteBillFile.getParentFile();
			deleteBillFile.delete();
			parentFolder.delete();

		}
	}

	/**
 	* Api to get all the timesheets views
 	*
 */
	public TreeMap getAllTimeEntryViews() throws Exception {
		// Keys are the view names; values are localised labels.
		TreeMap viewList = new TreeMap();
		Locale locale = ResourcesUtil.getInstance().getLocale(ServiceDeskUtil.getInstance().getUserId());
		SDResourceBundle bnd = new SDResourceBundle(locale);
		viewList.put("All Timesheets", bnd.getString("scp.timesheets.alltimesheets"));
		viewList.put("Billable Timesheets", bnd.getString("scp.timesheets.billable"));
		viewList.put("Non-Billable Timesheets", bnd.getString("scp.timesheets.nonbillable"));
		viewList.put("Billed Timesheets", bnd.getString("scp.timesheets.billed"));
		return viewList;
	}

	/**
	* Removes the contract from the request: consumed units, worklog meta and
	* contract mappings are cleared and a history entry is added.
	*/
	public void disAssociateContract(Long requestId, Long contractId) throws Exception {
		// Read before the mapping is deleted, for the history text.
		String contractName = getContractNameFromContractId(contractId);
		// Units are released while the contract link still exists, since the release finds the
		// contract through it.
		removeConsumedUnitsForRequest(requestId, MSPBillingUtilStub.ActionOnWorkOrder.CONVERT);
		DataObject chargesDO = getRequestChargesDO(requestId, Boolean.TRUE);
		// The meta is reduced under the old contract keys before the links are deleted, then
		// re-filed under contract 0.
		removeWorklogsMeta(requestId, chargesDO);
		deleteWorkOrderToContract(requestId);
		deleteWorkLogToContract(requestId);
		chargesDO = getRequestChargesDO(requestId, Boolean.TRUE);
		addOrUpdateWorklogsMeta(chargesDO, requestId);
		// Prepare History text and diff and add entry to the table.
		String desc = "WorkOrder Contract "+contractName+" disassociated";
		DataObject historyObj = MSPWorkOrderUtil.getInstance().addWOHistory(ServiceDeskUtil.getInstance().getUserIdFromAPIContext(), requestId, "Contract Disassociated");
		Long histId = (Long) historyObj.getRow("WorkOrderHistory").get("HISTORYID");
		MSPWorkOrderUtil.getInstance().addWOHistoryDiff(histId, "Contract Disassociated", desc);
	}

	public Long getContractStartLong(String startDate){
		return getContractStartLong(startDate, null);
	}

	// A start on the current day is moved to the current time.
	public Long getContractStartLong(String startDate, Long startMilliSeconds) {
		// A date string is parsed as yyyy-MM-dd at the start of its day, or the given milliseconds
		// are used. If that falls on today in the server's calendar, the current time is returned
		// instead, so a contract starting today begins now rather than at midnight.
		Calendar cal = Calendar.getInstance();
		if (startMilliSeconds == null) {
			cal.setTimeInMillis(DateTime.dateInLong(startDate, "yyyy-MM-dd"));
		} else {
			cal.setTimeInMillis(startMilliSeconds);
		}
		
		Calendar today = Calendar.getInstance();
		today.setTimeInMillis(System.currentTimeMillis());

		if (cal.get(Calendar.DATE) == today.get(Calendar.DATE)
				&&
				cal.get(Calendar.MONTH) == today.get(Calendar.MONTH)
				&&
				cal.get(Calendar.YEAR) == today.get(Calendar.YEAR)) {
			return today.getTimeInMillis();
		}

		return cal.getTimeInMillis();
	}

	/**
	* This section includes the functions thats need to specially executed
	* when work orders billability is changed
	**/
	
	public void handleBillabilityChange(MSPWorkOrder oldWoBean, MSPWorkOrder newWoBean) throws Exception
	{
		// Acts only when the request's billable flag actually changed and its old contract is not
		// Fixed Charge. Becoming billable: for Charge Per Incident, worklogs are marked billable,
		// and a closed, not-billed request on an active contract consumes one unit. Becoming
		// non-billable: for Charge Per Incident, or when MarkPrevWorklogsNonBillable is on,
		// worklogs are marked non-billable, and a closed per-incident request releases its unit.
		Boolean isBillableBefore = oldWoBean.getIsBillableRequest();
		Boolean isBillableAfter = newWoBean.getIsBillableRequest();
		if (!isBillableBefore.equals(isBillableAfter))
		{
			Long contractId = oldWoBean.getAccountcontractID();
			String planType = getPlanType(contractId);
			Long workorderId = oldWoBean.getWorkOrderID();
			Boolean woClosed = MSPWorkOrderUtil.getInstance().isWorkOrderClosed(workorderId);
			if ( !"Fixed Charge".equals(planType)){
				
				if (isBillableAfter) {
					if("Charge Per Incident".equals(planType))
					{
						markRequestWorkLogsBillable(workorderId); 	
						if (woClosed && isActiveContract(contractId) && NOT_BILLED.equals(getWorkOrderBillingStatus(workorderId)))
						{
							addConsumedUnits(contractId, 1L, 0L, workorderId, null);
						}	
					}
					
        			}
        			else
        			{
					getRequestChargesDO(workorderId, Boolean.TRUE);
					Boolean convertPrevWorklogs = ServiceDeskUtil.getInstance().getGlobalConfigParamValueAsBooleanLiteral("BusinessRule","MarkPrevWorklogsNonBillable");
					// Charge Per Hour worklogs keep their own billability unless the business rule
					// asks for them to be marked as well.
					if ("Charge Per Incident".equals(planType) || convertPrevWorklogs ){ 
						if ("Charge Per Incident".equals(planType) && woClosed	&& isActiveContract(contractId) && NOT_BILLED.equals(getWorkOrderBillingStatus(workorderId))){
							addConsumedUnits(contractId, -1L, 0L, workorderId, null);
						}
						markRequestWorklogsNonBillable(workorderId);
           					
        				}
        			}
			}
		}
	}
	
	public void addOrRemoveWorklogConsumedUnits(MSPWorklogBean bean, boolean isAdd, Long entityId, String module) throws Exception
	{
		// Moves units for one worklog bean. Only billable, not-billed worklogs on active Charge
		// Per Hour contracts count, and only when the contract bills unclosed requests or the
		// request is closed. For example, removing 2 hours billable with 1.5 hours operational
		// passes -7,200,000 and -5,400,000.
		Long contractId = bean.getContractID();
		Long requestId = bean.getRequestID();
		if(contractId != null){
			Long chargeId = bean.getId();
			String planType = getPlanType(contractId);
			Boolean isBillable = bean.isBillable();
			bean.getCreatedTimeValue();
	
			if("Charge Per Hour".equals(planType) && isBillable && NOT_BILLED.equals(bean.getBillingStatus())){
				if(isActiveContract(contractId) && (billUnclosed(contractId) || MSPWorkOrderUtil.getInstance().isWorkOrderClosed(requestId))){
					Long billableTime = bean.getBillableTime();
					Long operationalTime = 0L;
					if(bean.isOperationalTimeEnabled()){
						operationalTime = bean.getOperationalTimeInMilliSec();
					}
					if(isAdd){
						addConsumedUnits(contractId, billableTime, operationalTime, entityId, chargeId, module);
					} else {
						addConsumedUnits(contractId, (-1)*billableTime, (-1)*operationalTime, entityId, chargeId, module);
					}
				}
			}
		}
	}
	public boolean isAllowTechAddCharges(Long contractId) throws Exception{
		// false when no contract is given.
		boolean  allowTechAddCharges = false;
		if(null!=contractId){
			ServicePlanDetails spDetails = getInstance().getServicePlan(getInstance().getServicePlanIdFromContId(contractId));
			allowTechAddCharges = spDetails.getAllowAddCharges();
		}
		return allowTechAddCharges;
	}
	
	public boolean contractHasAttachment(Long contractId, boolean showRestricted) throws Exception {
		// Without showRestricted, only attachments whose VISIBILITY_STATUS is true are counted.
		SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("AccContAttachment"));
		sq.addJoin(new Join("AccContAttachment", "SDeskAttachment", new String[]{"ATTACHMENTID"}, new String[]{"ATTACHMENTID"}, Join.INNER_JOIN));
		Criteria crit = new Criteria(Column.getColumn("AccContAttachment", "CONTRACTID"), contractId, QueryConstants.EQUAL);
		if (!showRestricted) {
			crit = crit.and(new Criteria(Column.getColumn("SDeskAttachment", "VISIBILITY_STATUS"), Boolean.TRUE, QueryConstants.EQUAL));
		}
		sq.setCriteria(crit);
		sq.addSelectColumn(Column.getColumn("AccContAttachment", "*"));
		DataObject dobj = DataAccessUtil.getInstance().get(sq);
		if (dobj.isEmpty()) {
			return false;
		}
		return true;
	}
	
	public HashMap<Long, Boolean>  getNewAttachmentIdsForRenew(Long parentContractId, HashMap<Long, Boolean> attachmentsList) throws Exception{
		// Copies each attachment of the parent contract through the attachments API and maps the
		// new id to the original's flag. An id that fails validation or copying is kept under its
		// original id with its flag. A null input gives an empty map.
		logger.log(Level.INFO, "Inside getNewAttachmentIdsForRenew method");
		HashMap<Long, Boolean> newAttaList = new HashMap<>();
		Long loggedInUserID = ServiceDeskUtil.getInstance().getUserId();
        	
		String urlPath = "/accountcontracts/attachments";
        	NavigationInfo navInfo = SDPAPIUtil.getNavigationInfo(urlPath);
        	Entity contEntity =  Entity.getByName("accountcontract");
		if(attachmentsList != null){
		ArrayList failedist = new ArrayList();
		for(Long attachmentId : attachmentsList.keySet()){
			try{
				NavigationInfo validateNavInfo = APIFrameworkUtil.getNavigationInfo("/accountcontracts/"+parentContractId+"/attachments/"+attachmentId);
				APIFrameworkUtil.validateURL(validateNavInfo, Entity.getByName("attachment"),new Long[]{attachmentId});
				ArrayList<Long> copyAttachment = new ArrayList<Long>();
				copyAttachment.add(attachmentId);
				APIResult newAPIRequest = AttachmentUtil.getInstance().handleAttachments(copyAttachment, navInfo, contEntity, null, loggedInUserID, "attachments");
				JSONObject attachmentInfo = newAPIRequest.getResultJSON(EntityOperation.GET).getJSONObject("attachment");
				newAttaList.put(attachmentInfo.getLong("id"), attachmentsList.get(attachmentId));	
			} catch(Exception e){
				failedist.add(attachmentId);
				logger.log(Level.SEVERE, "Exception while validating attachment", e);
			}
		}
		// Attachments that could not be copied keep their original ids
		for(int i=0;i<failedist.size();i++){
			Long notFromParentAttachmentId = (Long) failedist.get(i);
			newAttaList.put(notFromParentAttachmentId, attachmentsList.get(notFromParentAttachmentId));
		}
		}
		return newAttaList;
	}
	public SelectQuery getTimeEntrySQL(String associatedEntity, Long[] accountIDs, String dates, String viewName, String groupcolumn) throws Exception {
		// Returns null in this class.
		return null;
	}

	public void invokeInternalUpdateAPIForWorklog(Long chargeId, JSONObject worklogJSON, NavigationInfo navInfo, boolean skipAuthorization, boolean skipValidation) throws Exception
	{
		// Runs a worklog UPDATE as the current user, flagged as an internal call. A failed update
		// is only logged with the first message's text; no exception reaches the caller.
		Long loggedInUserID = ServiceDeskUtil.getInstance().getUserId();
        	HashMap transObj = new HashMap();	
		transObj.put("isInternalAPICall", Boolean.TRUE);
		logger.log(Level.FINE, "Invoking Internal API Update call for worklog {0}", new Object[] { chargeId });
        	APIRequest newRequest = SDPAPIUtil.invokeAPICall("worklog", chargeId, EntityOperation.UPDATE, worklogJSON, navInfo, null, null, skipAuthorization, skipValidation, Boolean.FALSE, loggedInUserID, Boolean.FALSE, transObj, Boolean.FALSE);
		if(!newRequest.er.getFinalStatus().equals(MessageType.SUCCESS)){	
				logger.log(Level.INFO,"Error while Worklog Update :{0}", new Object[] { ((EntityMessages) newRequest.er.getMessages().get(0)).getMessagesJSON(null,false).optJSONArray("messages")});
		}
        	
	}	

	public void markRequestNonBillableWithoutChangingWorklogs(Object workorderId) throws Exception {
		// Sets ISBILLABLE false on the request's NonBillableRequests row. A UniqueValueHolder id
		// is not queried, and a missing row is not created, so in both cases nothing changes.
		logger.log(Level.FINE, "Marking Request {0} as Non-Billable", new Object[] { workorderId });
		DataObject reqNonBillableDO = null;
		if (!(workorderId instanceof UniqueValueHolder)) {
			SelectQueryImpl sq = new SelectQueryImpl(new Table("NonBillableRequests"));
			Criteria crit = new Criteria(new Column("NonBillableRequests", "REQUESTID"), workorderId, QueryConstants.EQUAL);
			sq.setCriteria(crit);
			sq.addSelectColumn(new Column("NonBillableRequests", "*"));
			reqNonBillableDO = (ResourcesUtil.getInstance().get(sq));
		}
		if (reqNonBillableDO != null && !reqNonBillableDO.isEmpty()) {
			Row row = reqNonBillableDO.getRow("NonBillableRequests");
			row.set("ISBILLABLE", false);
			reqNonBillableDO.updateRow(row);
			ResourcesUtil.getInstance().update(reqNonBillableDO);
		}

	}
	/**
	 * Writes the bill rule mappings of a service plan or contract form into dob, plus one default
	 * mapping with a null BILLRULEID that carries the plan-level costs. Per-rule rows are written
	 * only for postpaid (mode 1), non-blocking Charge Per Hour or Charge Per Incident plans. When
	 * editing, rules missing from the form are deactivated.
	 */
	public void setFormValuesInSPToBillruleRow(SetUpCommonForm form, DataObject dob, String module, Object moduleId, String planType, Boolean isDiffPricing, int billingMode, Boolean blockRequest, Boolean isAdd) throws Exception {
		Long[] billRuleList = null;
		Double[] operCostList = null;
		Double[] nonOperCostList = null;
		Double[] weekendCostList = null;
		Double[] holidayCostList = null;
		Double fixedCost = null;
		Double operationalHourCost = null;
		Double nonOperationalHourCost = null;
		Double weekendHourCost = null;
		Double holidayHourCost = null;
		if ("ServicePlan".equals(module)) {
			ServicePlanForm spForm = (ServicePlanForm) form;
			billRuleList = spForm.getBillRule();
			operCostList = spForm.getOperationalHourCostBR();
			nonOperCostList = spForm.getNonOperationalHourCostBR();
			weekendCostList = spForm.getWeekendHourCostBR();
			holidayCostList = spForm.getHolidayHourCostBR();
			fixedCost = spForm.getFixedCost();
			operationalHourCost = spForm.getOperationalHourCost();
			nonOperationalHourCost = spForm.getNonOperationalHourCost();
			weekendHourCost = spForm.getWeekendHourCost();
			holidayHourCost = spForm.getHolidayHourCost();
		}else{
			AccountContractForm accForm = (AccountContractForm) form;
			billRuleList = accForm.getBillRule();
			operCostList = accForm.getOperationalHourCostBR();
			nonOperCostList = accForm.getNonOperationalHourCostBR();
			weekendCostList = accForm.getWeekendHourCostBR();
			holidayCostList = accForm.getHolidayHourCostBR();
			fixedCost = accForm.getFixedCost();
			operationalHourCost = accForm.getOperationalHourCost();
			nonOperationalHourCost = accForm.getNonOperationalHourCost();
			weekendHourCost = accForm.getWeekendHourCost();
			holidayHourCost = accForm.getHolidayHourCost();
		}
		Double defaultDBValue = 0d;

		Criteria crit = null;
		Row spToBrRow = null;
		ArrayList activeSPBRList = new ArrayList();
		boolean newBrRow = false;
		if ((billRuleList != null) && ("Charge Per Hour".equals(planType) || "Charge Per Incident".equals(planType)) && billingMode == 1 && !blockRequest) {
			int totalBrSize = billRuleList.length;
			for (int i = 0; i < totalBrSize; i++) {
				Long brId = billRuleList[i];
				spToBrRow = null;
				newBrRow = false;
				// On edit, an existing mapping for the rule is reused and the rule is recorded as
				// still active.
				if (!isAdd) {
					crit = new Criteria(Column.getColumn("ServicePlanToBillRule", "BILLRULEID"), brId, QueryConstants.EQUAL);
					spToBrRow = dob.getRow("ServicePlanToBillRule", crit);
					activeSPBRList.add(brId);
				}
				if (spToBrRow == null) {
					newBrRow = true;
					spToBrRow = new Row("ServicePlanToBillRule");
					if ("ServicePlan".equals(module)) {
						spToBrRow.set("SERVICEPLANID", moduleId);
					}else{
						spToBrRow.set("CONTRACTID", moduleId);
					}
					spToBrRow.set("BILLRULEID", brId);
				}
				spToBrRow.set("ISACTIVEMAPPING", true);
				// Order follows the form; for example, rules [7, 3] get ORDERID 1 and 2.
				spToBrRow.set("ORDERID", i + 1L);
				// Differential pricing stores four hour costs and zeroes the fixed ones. Otherwise
				// the rule's first cost becomes a fixed per-hour or per-request cost.
				if (isDiffPricing) {
					spToBrRow.set("FIXEDCOSTPERHOUR", defaultDBValue);
					spToBrRow.set("FIXEDCOSTPERREQ", defaultDBValue);
					spToBrRow.set("OPHOURCOST", operCostList[i]);
					spToBrRow.set("NONOPHOURCOST", nonOperCostList[i]);
					spToBrRow.set("WEEKENDHOURCOST", weekendCostList[i]);
					spToBrRow.set("HOLIDAYHOURCOST", holidayCostList[i]);
				}else{
					if ("Charge Per Hour".equals(planType)) {
						spToBrRow.set("FIXEDCOSTPERHOUR", operCostList[i]);
					}else{
						spToBrRow.set("FIXEDCOSTPERREQ", operCostList[i]);
					}
					spToBrRow.set("OPHOURCOST", defaultDBValue);
					spToBrRow.set("NONOPHOURCOST", defaultDBValue);
					spToBrRow.set("WEEKENDHOURCOST", defaultDBValue);
					spToBrRow.set("HOLIDAYHOURCOST", defaultDBValue);
				}
				if (newBrRow) {
					dob.addRow(spToBrRow);
				}else{
					dob.updateRow(spToBrRow);
				}
			}
		}
		// Mappings whose rule is not in the form are kept but marked inactive with no order.
		if (!isAdd) {
			crit = new Criteria(new Column("ServicePlanToBillRule", "BILLRULEID"), activeSPBRList.toArray(), QueryConstants.NOT_IN);
			Iterator inactiveSPBRRows = dob.getRows("ServicePlanToBillRule", crit);
			while (inactiveSPBRRows.hasNext()) {
				spToBrRow = (Row) inactiveSPBRRows.next();
				spToBrRow.set("ISACTIVEMAPPING", false);
				spToBrRow.set("ORDERID", null);
				dob.updateRow(spToBrRow);
			}
		}
		Double fixedCostPerHourSP = defaultDBValue;
		Double fixedCostPerRequestSP = defaultDBValue;
		Double operationalHourCostSP = defaultDBValue;
		Double nonOperationalHourCostSP = defaultDBValue;
		Double weekendHourCostSP = defaultDBValue;
		Double holidayHourCostSP = defaultDBValue;
		// Plan-level costs go into the default row: the four hour costs with differential pricing,
		// or else one fixed cost by plan type. Fixed Charge plans keep zeros.
		if ("Charge Per Hour".equals(planType) || "Charge Per Incident".equals(planType)) {
			if (isDiffPricing) {
				operationalHourCostSP = operationalHourCost;
				nonOperationalHourCostSP = nonOperationalHourCost;
				weekendHourCostSP = weekendHourCost;
				holidayHourCostSP = holidayHourCost;
			}else{
				if ("Charge Per Hour".equals(planType)) {
					fixedCostPerHourSP = fixedCost;
				}else{
					fixedCostPerRequestSP = fixedCost;
				}
			}
		}
		Row defaultSPToBrRow = null;
		newBrRow = false;
		// The default mapping is the row with a null BILLRULEID; on edit it is updated rather than
		// added again.
		if (!isAdd) {
			crit = new Criteria(Column.getColumn("ServicePlanToBillRule", "BILLRULEID"), null, QueryConstants.EQUAL);
			defaultSPToBrRow = dob.getRow("ServicePlanToBillRule", crit);
		}
		if (defaultSPToBrRow == null) {
			defaultSPToBrRow = new Row("ServicePlanToBillRule");
			newBrRow = true;
		}
		if ("ServicePlan".equals(module)) {
			defaultSPToBrRow.set("SERVICEPLANID", moduleId);
		}else{
			defaultSPToBrRow.set("CONTRACTID", moduleId);
		}
		defaultSPToBrRow.set("FIXEDCOSTPERREQ", fixedCostPerRequestSP);
		defaultSPToBrRow.set("FIXEDCOSTPERHOUR", fixedCostPerHourSP);
		defaultSPToBrRow.set("OPHOURCOST", operationalHourCostSP);
		defaultSPToBrRow.set("NONOPHOURCOST", nonOperationalHourCostSP);
		defaultSPToBrRow.set("WEEKENDHOURCOST", weekendHourCostSP);
		defaultSPToBrRow.set("HOLIDAYHOURCOST", holidayHourCostSP);
		if (newBrRow) {
			dob.addRow(defaultSPToBrRow);
		}else{
			dob.updateRow(defaultSPToBrRow);
		}
	}

	/**
	 * For each not-billed, billable worklog on the contract, sends an empty update through the
	 * internal worklog API with validation on, so every such worklog goes through the update path
	 * again.
	 */
	public void recalculateCostForHourlyContract(Long contractId) throws Exception {
		// Condition to check worklog is not billed.If it is billed then don't recalculate worklog. 
		SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("WorklogToContract"));
		sq.addJoin(new Join("WorklogToContract", "NoBillRequestCharges", new String[] { "CHARGEID" }, new String[] { "REQUESTCHARGEID" }, Join.INNER_JOIN));
		sq.addJoin(new Join("WorklogToContract", "WorkOrderToCharge", new String[] { "CHARGEID" }, new String[] { "CHARGEID" }, Join.INNER_JOIN));
		Criteria crit = new Criteria(Column.getColumn("WorklogToContract", "CONTRACTID"), contractId, QueryConstants.EQUAL);
		crit = crit.and(new Criteria(Column.getColumn("WorklogToContract", "BILLINGSTATUS"), NOT_BILLED, QueryConstants.EQUAL));
		crit = crit.and(new Criteria(Column.getColumn("NoBillRequestCharges", "ISBILLABLEWORKLOG"), Boolean.TRUE, QueryConstants.EQUAL));
		sq.setCriteria(crit);
		sq.addSelectColumn(new Column("WorkOrderToCharge", "*"));
		DataObject recordsDO = ResourcesUtil.getInstance().get(sq);
		Iterator iter = recordsDO.getRows("WorkOrderToCharge");
		while (iter.hasNext()) {
			Row row = (Row) iter.next();
			Long worklogId = (Long) row.get("CHARGEID");
			Long requestId = (Long) row.get("WORKORDERID"); 
			NavigationInfo navInfo ;
			navInfo = APIFrameworkUtil.getNavigationInfo("/requests/" + requestId + "/worklogs" + "/"+worklogId);
			this.invokeInternalUpdateAPIForWorklog(worklogId, new JSONObject(), navInfo, true, false);
		}
	}

	/**
	 * Refreshes WorkOrderToCost, through CriteriaBasedBillingUtil, for each closed, not-billed
	 * request on the contract.
	 */
	public void recalculateCostForIncidentContract(Long contractId) throws Exception {
		SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("WorkorderToContract"));
		sq.addJoin(new Join("WorkorderToContract", "WorkOrderStates", new String[] { "WORKORDERID" }, new String[] { "WORKORDERID" }, Join.INNER_JOIN));
		Criteria crit = new Criteria(Column.getColumn("WorkorderToContract", "CONTRACTID"), contractId, QueryConstants.EQUAL);
		crit = crit.and(new Criteria(Column.getColumn("WorkorderToContract", "BILLINGSTATUS"), NOT_BILLED, QueryConstants.EQUAL));
		crit = crit.and(new Criteria(Column.getColumn("WorkOrderStates", "STATUSID"), HdServiceDeskUtil.getInstance().getStatusID("Closed"), QueryConstants.EQUAL));
		sq.setCriteria(crit);
		sq.addSelectColumn(new Column("WorkorderToContract", "*"));
		DataObject recordsDO = ResourcesUtil.getInstance().get(sq);
		Iterator iter = recordsDO.getRows("WorkorderToContract");
		while (iter.hasNext()) {
			Row row = (Row) iter.next();

			Long requestId = (Long) row.get("WORKORDERID");
			CriteriaBasedBillingUtil.getInstance().addToWorkOrderToCostTable(requestId);

		}
	}

	public boolean validateReqContractForAPI(Long woId, Long woAccID, Long contractId) throws Exception {
		// The contract must be active and belong to the account before the request-level check
		// runs.
		if (this.isValidContract(woAccID, contractId)) {
			return this.canAssociateBillingContract(woId);
		}
		return false;
	}

	/**
	 * Decides whether an AssociateContract option ends up on. convertworklogs is on for Charge Per
	 * Hour when asked or when worklog-level changes are not allowed. markrequestasnonbillable is
	 * on when asked and the plan is not Fixed Charge. markexistingworklogsnonbillable for Charge
	 * Per Hour follows the global setting when the user cannot edit billability, and the input
	 * otherwise.
	 */
	public boolean setParamValueOn(boolean inputValue, String param, String plantype) throws Exception {
		if (param.equals("convertworklogs") && "Charge Per Hour".equals(plantype) && (inputValue || !MSPDeskUtil.getInstance().canChangeContractAtWorklogLevel())) {
			return true;
		}else if (param.equals("markrequestasnonbillable") && !"Fixed Charge".equals(plantype) && inputValue) {
			return true;
		}else if (param.equals("markexistingworklogsnonbillable") && ("Charge Per Hour".equals(plantype))) {
			boolean canModify = MSPDeskUtil.getInstance().canModifyIsBillableWorkLogField();
			if ((!canModify && GlobalConfigUtil.getInstance().getGlobalConfigValue("MarkExistingWorklogsNonBillable", "AssociateContract").equalsIgnoreCase("on")) || (canModify && inputValue)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Adds a history row for a service plan or contract to historyDO only; the caller persists it.
	 */
	public void addEntityHistory(String entity, Object entityId, DataObject historyDO, String operation) throws Exception {
		String entityHistRow = null;
		String entityIdCol = null;
		if ("ServicePlan".equals(entity)) {
			entityHistRow = "ServicePlanHistory";
			entityIdCol = "SERVICEPLANID";
		}else if ("AccountContract".equals(entity)) {
			entityHistRow = "AccountContractHistory";
			entityIdCol = "CONTRACTID";
		}
		Long createdTime = Long.valueOf(System.currentTimeMillis());
		Long userId = ServiceDeskUtil.getInstance().getUserIdFromAPIContext();
		Row historyRow = new Row(entityHistRow);
		historyRow.set(entityIdCol, entityId);
		historyRow.set("OPERATIONOWNERID", userId);
		historyRow.set("OPERATIONTIME", createdTime);
		historyRow.set("OPERATION", operation);
		historyDO.addRow(historyRow);	
	}


	/**
	 * Turns each pending row operation in toBeUpdatedDO into diff rows, one per changed column,
	 * named "Table.COLUMN" with the previous and current values as text. ServicePlanToBillRule
	 * changes carry the bill rule id in DESCRIPTION. For contract history, changes on other tables
	 * are skipped.
	 */
	public void addEntityHistoryDiff(String entity, DataObject toBeUpdatedDO, DataObject historyDO) throws Exception {
		String entityHistRow = null;
		String entityHistDiffRow = null;
		if ("ServicePlan".equals(entity)) {
			entityHistRow = "ServicePlanHistory";
			entityHistDiffRow = "ServicePlanHistoryDiff";
		}else if ("AccountContract".equals(entity)) {
			entityHistRow = "AccountContractHistory";
			entityHistDiffRow = "AccountContractHistoryDiff";
		}
		List actionList = (List) toBeUpdatedDO.getOperations();
		int length = actionList.size();
		Row histRow = historyDO.getRow(entityHistRow);
		for (int i = 0; i < length; i++) {
			ActionInfo ai = (ActionInfo) actionList.get(i);
			Row modifiedRow = (Row) ai.getValue();
			List changedIndices = modifiedRow.getChangedColumnIndices();
			List columnList = modifiedRow.getColumns();
			if (changedIndices != null) {
				int indicesLength = changedIndices.size();
				for (int j = 0; j < indicesLength; j++) {
					Integer changedColumn = (Integer) changedIndices.get(j);
					Object currentValue = modifiedRow.get(changedColumn.intValue());
					Object oldValue = modifiedRow.getOriginalValue(changedColumn.intValue());

					// Changed indices here are 1-based, so the column name list is read at index
					// minus 1, while Row.get takes the index as it is.
					String colName = (String) columnList.get(changedColumn.intValue() - 1);
					Row updatedRow = new Row(entityHistDiffRow);
					String desc = null;
					if (modifiedRow.getTableName().equals("ServicePlanToBillRule")) {
						Long brId = (Long) modifiedRow.get("BILLRULEID");
						desc = "BrId: " + brId;
					}else{
						if (("AccountContract".equals(entity)) && !modifiedRow.getTableName().equals("AccountContract") && !modifiedRow.getTableName().equals("ServicePlanToBillRule")) {
							continue;
						}
					}
					colName = modifiedRow.getTableName() + "." + colName;
					updatedRow.set("DESCRIPTION", desc);
					updatedRow.set("HISTORYID", histRow.get("HISTORYID"));
					updatedRow.set("COLUMNNAME", colName);
					updatedRow.set("PREV_VALUE", oldValue == null ? null : oldValue.toString());
					updatedRow.set("CURRENT_VALUE", currentValue == null ? null : currentValue.toString());
					historyDO.addRow(updatedRow);
				}
			}
		}
	}

	/**
	 * Fills in cost fields the caller left out, using the bill rule's stored values, for the
	 * fields that apply to the plan. That means the four hour costs for differential Charge Per
	 * Hour, fixed_hour_cost for plain Charge Per Hour, and fixed_request_cost for Charge Per
	 * Incident. Fields the caller did send are kept.
	 */
	public void appendDefaultBillRuleValues(JSONObject billRuleDetails, Long billruleID, String planType, Boolean isDiff) throws Exception {
		JSONObject billRuleDetailsFromDB = SDPAPIUtil.getEntityBeanObject("billrule", billruleID);
		
		if ("Charge Per Hour".equals(planType) && isDiff) {
			if (! billRuleDetails.has("operational_hour_cost")) {
				billRuleDetails.put("operational_hour_cost", billRuleDetailsFromDB.getDouble("operational_hour_cost"));
			}
			if (! billRuleDetails.has("nonoperational_hour_cost")) {
				billRuleDetails.put("nonoperational_hour_cost", billRuleDetailsFromDB.getDouble("nonoperational_hour_cost"));
			}
			if (! billRuleDetails.has("weekend_hour_cost")) {
				billRuleDetails.put("weekend_hour_cost", billRuleDetailsFromDB.getDouble("weekend_hour_cost"));
			}
			if (! billRuleDetails.has("holiday_hour_cost")) {
				billRuleDetails.put("holiday_hour_cost", billRuleDetailsFromDB.getDouble("holiday_hour_cost"));
			}
		}else if("Charge Per Hour".equals(planType) && (! isDiff) && (! billRuleDetails.has("fixed_hour_cost"))) {
			billRuleDetails.put("fixed_hour_cost", billRuleDetailsFromDB.getDouble("fixed_hour_cost"));
		}else if("Charge Per Incident".equals(planType) && (! billRuleDetails.has("fixed_request_cost"))) {
			billRuleDetails.put("fixed_request_cost", billRuleDetailsFromDB.getDouble("fixed_request_cost"));
		}
	}
	
	/**
	 * Normalises associated_bill_rule in a plan or contract API bean before it is saved. Each
	 * entry gets an ORDERID from 1 in array order and is marked active. A default mapping,
	 * carrying the plan-level costs, is always appended.
	 */
	public void handleBillRule(EventType eventType , EntityBeanObject newBean ,EntityBeanObject oldbean, String columnName) throws Exception {
		new JSONArray();
		ArrayList<Long> newbeanIDs = new ArrayList<Long>();
 		HashMap<Long,Long> oldMap = new HashMap<Long,Long>();
		String planType = null;
		Boolean isDiff = false;
		// A plan bean carries its own type; a contract bean takes the type and pricing flag from
		// its service plan.
		if (newBean.has("plan_type")) {
			planType = newBean.getString("plan_type");
			isDiff = newBean.getBoolean("differential_pricing");
		} else {
			Long serviceplanId = newBean.getJSONObject("serviceplan").getLong("id");
			JSONObject serviceplanJson = SDPAPIUtil.getEntityBeanObject("serviceplan", serviceplanId);
			planType = serviceplanJson.getString("plan_type");
			isDiff = serviceplanJson.getBoolean("differential_pricing");
		}
		// On add, missing costs on each rule are filled in from the rule's own defaults.
		if(eventType.equals(EventType.ADD)) {
			JSONArray associatedNewBillRules = newBean.has("associated_bill_rule") && !newBean.isNull("associated_bill_rule") ?
					newBean.getJSONArray("associated_bill_rule") : new JSONArray();
					int j = 1;
					for (int i = 0; i < associatedNewBillRules.length(); i++) {
						JSONObject billRuleDetails = associatedNewBillRules.getJSONObject(i);
						Long billruleID = billRuleDetails.getJSONObject("billrule").getLong("id");
						billRuleDetails.put("orderid", j++);
						billRuleDetails.put("isactivemapping", true);
						
						appendDefaultBillRuleValues(billRuleDetails, billruleID, planType, isDiff);
						associatedNewBillRules.put(i,billRuleDetails);
					}
					addDefaultBillRule(newBean, associatedNewBillRules,null, planType, isDiff);
					newBean.put("associated_bill_rule", associatedNewBillRules);
		}
		// On update, old mappings are indexed by bill rule id so new entries naming the same rule
		// reuse the existing mapping id.
		if(eventType.equals(EventType.UPDATE)) {
			JSONArray associatedOldBillRules = oldbean.has("associated_bill_rule") && !oldbean.isNull("associated_bill_rule") ? 
					oldbean.getJSONArray("associated_bill_rule") : new JSONArray();
					for (Object obj : associatedOldBillRules) {
						JSONObject billRuleDetails = (JSONObject) obj;
						if (!billRuleDetails.isNull("billrule")) {
							Long billruleId = billRuleDetails.getJSONObject("billrule").getLong("id");
							oldMap.put(billruleId, billRuleDetails.getLong("id"));
						}
					}
					JSONArray associatedNewBillRules = newBean.has("associated_bill_rule") && !newBean.isNull("associated_bill_rule")
							? newBean.getJSONArray("associated_bill_rule") : new JSONArray();
							int j = 1;
							for (int i = 0; i < associatedNewBillRules.length(); i++) {
								JSONObject billRuleDetails = associatedNewBillRules.getJSONObject(i);
								billRuleDetails.put("orderid", j++);
								billRuleDetails.put("isactivemapping", true);
								// An entry that already carries a mapping id keeps it.
								if (billRuleDetails.has("id")) {
									newbeanIDs.add(billRuleDetails.getLong("id"));
								} else if (billRuleDetails.has("billrule") && !billRuleDetails.isNull("billrule")) {
									Long billRuleID = billRuleDetails.getJSONObject("billrule").getLong("id");
									if (oldMap.containsKey(billRuleID)) {
										billRuleDetails.put("id", oldMap.get(billRuleID));
										newbeanIDs.add(oldMap.get(billRuleID));
									}
								}
								associatedNewBillRules.put(i, billRuleDetails);
							}
							// Old mappings missing from the new list are appended as inactive with
							// no order, so they are kept rather than deleted.
							for (Map.Entry<Long, Long> entry : oldMap.entrySet()) {
								Long spBrId = entry.getValue();
								if (!newbeanIDs.contains(spBrId)) {
									JSONObject billRuleDetails = SDPAPIUtil.getEntityBeanObject("serviceplan_billrule_mapping", spBrId);
									billRuleDetails.put("isactivemapping", false);
									billRuleDetails.put("orderid", (Long) null);
									associatedNewBillRules.put(billRuleDetails);
								}
							}
							// columnName names the owner column used to find the existing default
							// mapping, whose id is reused.
							Long defID = getDefaultSPToBillRuleID(oldbean.getId(), columnName);

							addDefaultBillRule(newBean,associatedNewBillRules,defID, planType, isDiff);
							newBean.put("associated_bill_rule", associatedNewBillRules);
		}
	}





    // Adds the default (rule-less) bill rule mapping carrying the plan's own costs
    void addDefaultBillRule(EntityBeanObject newBean, JSONArray validatedAssociatedBillRule, Long defaultBillRuleID,
            String planType, Boolean isDiff) throws Exception {
        // The default mapping has no bill rule and no ORDERID and takes the plan-level costs from
        // the bean. With a known id, the existing mapping is loaded and updated instead of a new
        // one being created.
        JSONObject billRuleDetails;
        if (defaultBillRuleID == null) {
            billRuleDetails = EntityBeanObject.getNewBeanObject(Entity.getByName("serviceplan_billrule_mapping"));
        } else {
            billRuleDetails = SDPAPIUtil.getEntityBeanObject("serviceplan_billrule_mapping", defaultBillRuleID);
        }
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
        billRuleDetails.put("orderid", (Long) null);
        validatedAssociatedBillRule.put(billRuleDetails);
    }

    public void handleAssociatedBillRuleInResponse(EntityBeanObject bean, String planType, Boolean diffPrice, Long billmode,
            Boolean blockrequest) {
        // Prepaid (mode 2), blocking and Fixed Charge beans lose associated_bill_rule altogether,
        // as do beans without it.
        if (billmode.longValue() == 2L || blockrequest || "Fixed Charge".equals(planType) || !bean.has("associated_bill_rule")) {
            bean.remove("associated_bill_rule");
            return;
        }
        JSONArray billRules = bean.getJSONArray("associated_bill_rule");
        // Starts at the array length, an index with no entry, and is replaced only if a default
        // mapping is found.
        int defaultBillRullId = billRules.length();
        for (int i = 0; i < billRules.length(); i++) {
            JSONObject billRuleDetails = billRules.getJSONObject(i);
            // The default mapping (null billrule) is lifted into the bean's top-level cost fields.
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
                defaultBillRullId = i;
            }
            else {
                // Cost fields that do not apply to the plan type are removed from the other
                // mappings.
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
        // Drops the default mapping from the list. When none was found, the index equals the
        // length and org.json's remove leaves the array unchanged.
        billRules.remove(defaultBillRullId);
        bean.put("associated_bill_rule", billRules);
    }

    public Row getDefaultSPToBillRule(Long servicePlanId, String columnName) throws Exception{
        // Looks up the mapping with a null BILLRULEID whose columnName column equals the given id.
        SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("ServicePlanToBillRule"));
        Criteria crit = new Criteria(Column.getColumn("ServicePlanToBillRule", columnName), servicePlanId, QueryConstants.EQUAL);
        crit =  crit.and(new Criteria(Column.getColumn("ServicePlanToBillRule", "BILLRULEID"), null, QueryConstants.EQUAL));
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
        // Returns null when no default mapping row is found.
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
            
            // An empty or null list is valid. Prepaid, blocking and Fixed Charge plans may not
            // have bill rules at all. Each entry must carry a mapping id or a bill rule id, a bill
            // rule may appear once, and cost fields must fit the plan type. Each violation throws
            // SDPAPIException with code 4001.
            if(associatedBillRules == null || associatedBillRules.isEmpty()) {
                return true;
            }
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
                if (! (billRuleDetails.has("id")
                    || (!billRuleDetails.isNull("billrule") && billRuleDetails.getJSONObject("billrule").has("id")))
                    ) {
                        throw new SDPAPIException("sdp.msp.billing.no.billrule.serviceplan.error", 4001);
                }
                if (!billRuleDetails.isNull("billrule")) {
                    Long billruleid = billRuleDetails.getJSONObject("billrule").getLong("id");
                    if(!billRuleIds.add(billruleid)) {
                        throw new SDPAPIException("sdp.msp.billing.duplicate.billrule.serviceplan.error", 4001);
                    }
                    // Charge Per Hour rejects fixed_request_cost. With differential pricing it
                    // rejects fixed_hour_cost, and without it the four hour costs.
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
        // When hour fields are allowed, fixed_hour_cost fits only postpaid, non-blocking,
        // non-differential Charge Per Hour; fixed_request_cost only postpaid, non-blocking Charge
        // Per Incident; and the four hour costs only postpaid, non-blocking, differential Charge
        // Per Hour.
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
            // When hour fields are not allowed, any user-given bill rule, base charge, allowance
            // or cost field is rejected.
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

        // Terminates an active contract by setting CLOSEDDATE to now, running
        // AccountContractNotificationTask for it and writing a system log entry. Inactive
        // contracts get their own error and are left unchanged.
        String message = "msp.contract.terminate.failure.defaulterror";
        Boolean isError = true;

        try {
            // For API conversions, the contract is read again by id and the outcome is reported
            // through the entity messages. Otherwise it is reported on the servlet request.
            if (forConvOp) {
                SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("AccountContract"));
                sq.setCriteria(new Criteria(Column.getColumn("AccountContract", "CONTRACTID"), contractId, QueryConstants.EQUAL));
                sq.addSelectColumn(Column.getColumn("AccountContract", "CONTRACTID"));
                sq.addSelectColumn(Column.getColumn("AccountContract", "ISACTIVECONTRACT"));
                contractDo = DataAccessUtil.getInstance().get(sq);
            }
            Row row = contractDo.getRow("AccountContract");
            if (row != null) {
                Boolean isActive = (Boolean) row.get("ISACTIVECONTRACT");
                if(contractId == null) {
                    contractId = (Long)row.get("CONTRACTID");
                }
                // The update and notification run inside their own try block, so a failure rolls
                // back and reports the default error.
                if (isActive) {
                    try {
                        row.set("CLOSEDDATE", System.currentTimeMillis());
                        contractDo.updateRow(row);
                        ResourcesUtil.getInstance().update(contractDo);

                        AccountContractNotificationTask task = new AccountContractNotificationTask();
                        task.executeTask(null, contractId);
                        ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Account Contract", "User : " + userID + " Terminating Contract, Contract Id : " + contractId, "", 2, 2);
                        isError = false;
                        message = "msp.contract.terminate.success.message";
                    } catch (Exception e) {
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

    /**
     * Adds consumed, total and remaining allowance, the block flag and the default-contract flag
     * to the contract JSON. block_further_usage is true only when the plan blocks requests and
     * nothing remains.
     */
    @Override
    public void fillAllowanceAndServicePlanDetails(EntityBeanObject entityJson)
            throws Exception {
        Long contractId = entityJson.getLong("id");
        Long servicePlanId = null;
        ServicePlanDetails spDet = null;
        boolean blockfurtherusage = false;
        
        if(servicePlanId==null) {
            servicePlanId = getInstance().getServicePlanIdFromContId(contractId);
            spDet = getInstance().getServicePlan(servicePlanId);
        }
        
        entityJson.put("consumed_units",  getInstance().getConsumedUnits(contractId));
        Long remainingallowance = getInstance().getRemainingAllowance(contractId, servicePlanId);
        if(spDet.getBlockRequest() && (remainingallowance <= 0)){
            blockfurtherusage = true;
        }
        entityJson.put("total_allowance", getInstance().getAllowance(contractId));
        entityJson.put("remaining_allowance", remainingallowance);
        entityJson.put("block_further_usage", blockfurtherusage);
        entityJson.put("is_default", getInstance().isDefaultContract(contractId));
    }


    /**
     * Sets the shared static flag; every instance sees the change.
     */
    public void setIsRecalculateCostScheduleRunning(boolean isRecalculateCostScheduleRunning) {
        MSPBillingUtil.isRecalculateCostScheduleRunning = isRecalculateCostScheduleRunning;
    }

    public boolean getIsRecalculateCostScheduleRunning() {
        return isRecalculateCostScheduleRunning;
    }

    /**
     * These MSPBillingUtilStub hooks for the MSP API, through the end of the class, all delegate
     * to MSPWorklogUtil with the same arguments.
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
