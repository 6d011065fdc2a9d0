/*
 * Adds account handling on top of the base work order utility: requests, tasks, SLAs,
 * notifications, views and permissions are resolved against the account that owns a request's
 * site. The shared instance comes from the lazy ObjectHolder. Most overrides call the superclass
 * first and then add or narrow by account. The owning account comes either from the
 * WorkOrderAccountMapping row in a request's DataObject or from AccountUtil lookups by site or
 * requester. Billing side effects (consumed units, worklog meta, contracts) go to MSPBillingUtil
 * after the base operation has run, in a fixed order.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.mspdesk.util.MSPAGMappingUtil;
import com.adventnet.mspdesk.util.MSPBillingUtil;
import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.CompareImpl;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.problem.ProblemManagementUtil;
import com.adventnet.servicedesk.setup.action.MSPDefaultConfigAction;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.workorder.form.WorkOrderForm;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.servicedesk.change.ChangeWorkorderAssociationUtil;
import com.calvodex.servicedesk.compliance.pii.PIIUtil;
import com.calvodex.servicedesk.purchase.core.PurchaseRequestFactory;
import com.calvodex.servicedesk.utils.MSPHdCMDBUtil;
import com.calvodex.servicedesk.utils.MSPServiceCatalogUtil;
import com.calvodex.servicedesk.utils.MSPWorkOrderToCIUtil;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.calvodex.servicedesk.workorder.util.WorkOrderAuthorizationUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class MSPWorkOrderUtil extends WorkOrderUtil{
	
	private static final Logger LOGGER = Logger.getLogger(MSPWorkOrderUtil.class.getName());
	public static final String STRING_NULL = "NULL";
	/**
	 * Table names handed to CacheUtil alongside a cache key. The static blocks run in textual
	 * order, so both lists are filled before initializeValues() runs.
	 */
	private static ArrayList<String> siteDefCacheList=new ArrayList<String>();
	static{
		siteDefCacheList.add("SiteDefinition");
	}
	private static ArrayList<String> groupTechCacheList=new ArrayList<String>();
	static{
		groupTechCacheList.add("PortalTechnicians");
		groupTechCacheList.add("Queue_Technician");
	}
	
	static{
		initializeValues();
	}
	
	public MSPWorkOrderUtil() throws Exception
	{
	}
	
	private static MSPWorkOrderUtil mspWorkOrderUtil = null;
	
	   /**
	    * Lazy-holder singleton: the JVM initialises this class once, on the first getInstance
	    * call, so creation is thread-safe without locking. It prefers the instance registered
	    * under "WORKORDER_UTIL" and constructs a plain one only when that lookup returns null. Any
	    * exception, including a failed cast, is only logged, which leaves instance null.
	    */
	   private static class ObjectHolder {
	        public static MSPWorkOrderUtil instance;

	        static {
	            try {
	                ServiceDeskUtil.getInstance();
	                instance = (MSPWorkOrderUtil) ServiceDeskUtil.getUtilClassInstance("WORKORDER_UTIL", null);
	                if( instance == null )
	                {
	                    instance = new MSPWorkOrderUtil();
	                }
	            } catch (Exception e) {
	                LOGGER.log(Level.SEVERE, "Unable to instantiate class for MSPWorkOrderUtil:",e);
	            }
	        }
	    }

    /**
     * Returns null if the holder's static initialiser failed, so callers that dereference the
     * result will fail there.
     */
    public static MSPWorkOrderUtil getInstance() {
        return ObjectHolder.instance;
    }
	
	/**
     * Returns the SLA configured for the service template in the account of the given site.
     * @param serviceTemplateId
     * @param siteID
     * @return
     * @throws Exception
     */
    protected Long getServiceSLA(Long serviceTemplateId , Long siteID) throws Exception{
        // Returns null when siteID is null or the site maps to no account, because the mapping
        // table is only queried once an account is known.
        Long slaId =null;
        Long accountId = null;
        ArrayList defaultTemplates = MSPServiceCatalogUtil.getInstance().getTemplatesWithDefaultWorkflow();

        if(siteID!=null){
            accountId = AccountUtil.getInstance().getAccountForSite(siteID);
        }

        if (accountId != null) {
            String tableName = "ServiceTempAccMapping";
            Criteria cri  = new Criteria(Column.getColumn(tableName, "TEMPLATEID"), serviceTemplateId , QueryConstants.EQUAL);
            // A template with the default workflow keeps a single global mapping row whose
            // ACCOUNTID is null. Any other template is looked up for this account's own row, so
            // one template can carry a different SLA per account.
            if (defaultTemplates != null && defaultTemplates.contains(serviceTemplateId)) {
            	cri = cri.and(new Criteria(Column.getColumn(tableName, "ACCOUNTID"), null, QueryConstants.EQUAL));
			} else {
				cri = cri.and(new Criteria(Column.getColumn(tableName, "ACCOUNTID"), accountId, QueryConstants.EQUAL));
			}

            slaId = (Long) DBUtilities.getInstance().getResultObject(tableName, cri, "SLAID");
        }
        return slaId;
    }
    
    /**
     * @return pending requests count for the account where status is pending
     * @throws Exception
     */
    public int getPendingRequestsCount(Long accountId) throws Exception {
    	// Counts requests through account, site mapping, work order, states and status. Only
    	// parent requests in a status flagged ISPENDING are counted.
    	SelectQuery query = (SelectQuery) new SelectQueryImpl(Table.getTable("AccountDefinition"));
    	query.addJoin(new Join("AccountDefinition", "AccountSiteMapping", new String[] { "ORG_ID" }, new String[] { "ACCOUNTID" },Join.INNER_JOIN));
    	query.addJoin(new Join("AccountSiteMapping", "WorkOrder", new String[] { "SITEID" }, new String[] { "SITEID" },Join.INNER_JOIN));
    	query.addJoin(new Join("WorkOrder", "WorkOrderStates", new String[] { "WORKORDERID" },new String[] { "WORKORDERID" }, Join.INNER_JOIN));
    	query.addJoin(new Join("WorkOrderStates", "StatusDefinition", new String[] { "STATUSID" }, new String[] { "STATUSID" }, Join.INNER_JOIN));

    	query.addSelectColumn(Column.getColumn("AccountDefinition", "*"));
    	query.addSelectColumn(Column.getColumn("AccountSiteMapping", "*"));
    	query.addSelectColumn(Column.getColumn("WorkOrder", "*"));
    	query.addSelectColumn(Column.getColumn("WorkOrderStates", "*"));
    	query.addSelectColumn(Column.getColumn("StatusDefinition", "*"));

    	// Adding the criteria
    	Criteria ct1 = new Criteria(Column.getColumn("StatusDefinition", "ISPENDING"), true, QueryConstants.EQUAL);
    	Criteria ct2 = new Criteria(Column.getColumn("AccountDefinition", "ORG_ID"), accountId, QueryConstants.EQUAL);
    	ct2 = ct2.and(new Criteria(Column.getColumn("WorkOrder", "ISPARENT"), true, QueryConstants.EQUAL));
    	ct1 = ct1.and(ct2);
    	query.setCriteria(ct1);

    	// Getting the dataobject
    	DataObject accountSiteDO = DataAccessUtil.getInstance().get(query);
    	// The result is the number of distinct WorkOrder rows in the DataObject, so join fan-out
    	// does not inflate the count.
    	return accountSiteDO.size("WorkOrder");
    }
    
    /**
     * @return pending problem count for the account where status is pending problem
     * @throws Exception
     */
    public int getPendingProblemCount(Long accountId) throws Exception {
    	// Creating the sql query for the count
    	SelectQuery query = (SelectQuery) new SelectQueryImpl(Table.getTable("AccountDefinition"));
    	// Works like getPendingRequestsCount, but problems join their status directly and there is
    	// no parent filter.
    	query.addJoin(new Join("AccountDefinition", "AccountSiteMapping", new String[] { "ORG_ID" }, new String[] { "ACCOUNTID" },Join.INNER_JOIN));
    	query.addJoin(new Join("AccountSiteMapping", "Problem", new String[] { "SITEID" }, new String[] { "SITEID" },Join.INNER_JOIN));
    	query.addJoin(new Join("Problem", "StatusDefinition", new String[] { "STATUSID" }, new String[] { "STATUSID" }, Join.INNER_JOIN));

    	query.addSelectColumn(Column.getColumn("AccountDefinition", "*"));
    	query.addSelectColumn(Column.getColumn("AccountSiteMapping", "*"));
    	query.addSelectColumn(Column.getColumn("Problem", "*"));
    	query.addSelectColumn(Column.getColumn("StatusDefinition", "*"));

    	// Adding the criteria
    	Criteria ct1 = new Criteria(Column.getColumn("StatusDefinition", "ISPENDING"), true, QueryConstants.EQUAL);
    	Criteria ct2 = new Criteria(Column.getColumn("AccountDefinition", "ORG_ID"), accountId, QueryConstants.EQUAL);
    	ct1 = ct1.and(ct2);
    	query.setCriteria(ct1);

    	// Getting the dataobject
    	DataObject accountSiteDO = DataAccessUtil.getInstance().get(query);
    	return accountSiteDO.size("Problem");
    }
    
    /**
     * @return open changes count for the account where stage is not stage 6
     * @throws Exception
     */
    public int getOpenChangesCount(Long accountId) throws Exception {
    	// Creating the sql query for the count
    	SelectQuery query = (SelectQuery) new SelectQueryImpl(Table.getTable("AccountDefinition"));
    	// Changes reach their stage through the status definition. Every change whose stage id is
    	// not 6 counts as open.
    	query.addJoin(new Join("AccountDefinition", "AccountSiteMapping", new String[] { "ORG_ID" }, new String[] { "ACCOUNTID" },Join.INNER_JOIN));
    	query.addJoin(new Join("AccountSiteMapping", "ChangeDetails", new String[] { "SITEID" }, new String[] { "SITEID" },Join.INNER_JOIN));
    	query.addJoin(new Join("ChangeDetails", "Change_StatusDefinition", new String[] { "WFSTATUSID" }, new String[] { "WFSTATUSID" }, Join.INNER_JOIN));
    	query.addJoin(new Join("Change_StatusDefinition", "Change_StageDefinition", new String[] { "WFSTAGEID" }, new String[] { "WFSTAGEID" }, Join.INNER_JOIN));

    	query.addSelectColumn(Column.getColumn("AccountDefinition", "*"));
    	query.addSelectColumn(Column.getColumn("AccountSiteMapping", "*"));
    	query.addSelectColumn(Column.getColumn("ChangeDetails", "*"));
    	query.addSelectColumn(Column.getColumn("Change_StatusDefinition", "*"));
    	query.addSelectColumn(Column.getColumn("Change_StageDefinition", "*"));

    	// Adding the criteria
    	Criteria ct1 = new Criteria(Column.getColumn("Change_StageDefinition", "WFSTAGEID"), 6, QueryConstants.NOT_EQUAL);
    	Criteria ct2 = new Criteria(Column.getColumn("AccountDefinition", "ORG_ID"), accountId, QueryConstants.EQUAL);
    	ct1 = ct1.and(ct2);
    	query.setCriteria(ct1);

    	// Getting the dataobject
    	DataObject accountSiteDO = DataAccessUtil.getInstance().get(query);
    	return accountSiteDO.size("ChangeDetails");
    }
    
    
    /**
     * Compose dataobject for request based notifications
     * @param woID
     * @param userID
     * @param notify
     * @return
     * @throws Exception
     */
    public DataObject getRequestNotificationDO(Long woID,Long userID, String notify)throws Exception{
    	
    	LOGGER.log(Level.FINE, " woid {0} ", woID);
		// The base request notification query is extended with account columns. The set chosen
		// depends on whether notify is an account-level notification key.
		SelectQuery sql = NotificationFactory.getInstance().getSelectQuery("Request",woID);
		// For keys outside NOTIFYLIST, a non-null notify adds only the account id and name, and a
		// null notify also adds POCID. Listed keys, bare or with the "_E-Mail" suffix, get every
		// account column.
		if(!MSPDefaultConfigAction.NOTIFYLIST.contains(notify) && !MSPDefaultConfigAction.NOTIFYLIST.contains(notify + "_E-Mail")){
			if(notify != null)
			{
				sql.addSelectColumn(Column.getColumn("AccountDefinition","ORG_ID"));
				sql.addSelectColumn(Column.getColumn("AccountDefinition","ORG_NAME"));
			}
			else
			{	
				sql.addSelectColumn(Column.getColumn("AccountDefinition","ORG_ID"));
				sql.addSelectColumn(Column.getColumn("AccountDefinition","ORG_NAME"));
				sql.addSelectColumn(Column.getColumn("AccountDefinition","POCID"));
			}
		}
		else{
			sql.addSelectColumn(Column.getColumn("AccountDefinition","*"));
		}
		
		
		DataObject dObject = DataAccessUtil.getInstance().get(sql);
		
		// Descriptions and resolutions may be stored as attachments. Only the first row of each
		// table is checked, and its text column is overwritten with the attachment content when
		// that content is non-empty, so the notification shows the full text.
		if(dObject.containsTable("WorkOrderToDescription")){
			Row tmpRow;
			Iterator tmpItr = dObject.getRows("WorkOrderToDescription");
			tmpRow = (Row)tmpItr.next();
			Long attachID = (Long)tmpRow.get("ATTACHMENTID");
			if(attachID != null){
				String content = AttachmentUtil.getInstance().readDescriptionAsAttachment(attachID);
				if(content.length() > 0){
					tmpRow.set("FULLDESCRIPTION", content);
					dObject.updateRow(tmpRow);
				}
			}
		}
		if(dObject.containsTable("RequestResolution")){
			Row tmpRow;
			Iterator tmpItr = dObject.getRows("RequestResolution");
			tmpRow = (Row)tmpItr.next();
			Long attachID = (Long)tmpRow.get("ATTACHMENTID");
			if(attachID != null){
				String content = AttachmentUtil.getInstance().readDescriptionAsAttachment(attachID);
				if(content.length() > 0){
					tmpRow.set("RESOLUTION", content);
					dObject.updateRow(tmpRow);
				}
			}
		}
		return dObject;
    }
        
    @Override
    public JSONObject getCSIModel() throws Exception {
        // The thread-local account context is cleared while the base model is built and then
        // restored in finally. The restore also happens when the base call throws, so later code
        // on the same thread sees the original map.
        HashMap hashMap = MSPThreadLocal.get();
        try {
            MSPThreadLocal.set(null);
            return super.getCSIModel();
        } finally {
            MSPThreadLocal.set(hashMap);
        }
    }
    
	@Override
	public JSONObject getTechID_NameModel() throws Exception {
	    // showSGTModel returns true, so the base model is returned unconditionally here.
	    if (!showSGTModel()){
	        return null;
	    }
	    
	    return super.getTechID_NameModel();
	}	
	
	@Override
	public JSONObject getGroupTechModel() throws Exception {
	    if (!showSGTModel()){
	        return null;
	    }
		// A cached model is returned when present. The cache is keyed by "GRP_TECH_MODEL" and tied
		// to the portal technician and queue technician tables. On a miss the base model is built,
		// and nothing here stores it back.
		JSONObject groupTechJSON = (JSONObject) CacheUtil.getFromCache("GRP_TECH_MODEL",groupTechCacheList, false);
		if(groupTechJSON!=null){
			return groupTechJSON;
		}
		return super.getGroupTechModel();	
	}
	
	private boolean showSGTModel() throws Exception{
        return true;	    
	}
	
	public Long getArcWOAccountId(Long woId) throws Exception {
		Long dbAccountId = null;
		// Archived requests are traced requester to department to site to account mapping. The
		// first mapping row's ACCOUNTID is returned, or null when the chain finds nothing.
		SelectQuery query = (SelectQuery) new SelectQueryImpl(Table.getTable("Arc_WorkOrder"));
		query.addJoin(new Join("Arc_WorkOrder", "UserDepartment",new String[] { "REQUESTERID" }, new String[] { "USERID" }, Join.INNER_JOIN));
		query.addJoin(new Join("UserDepartment", "DepartmentDefinition",new String[] { "DEPTID" }, new String[] {"DEPTID" }, Join.INNER_JOIN));
		query.addJoin(new Join("DepartmentDefinition", "AccountSiteMapping",new String[] { "SITEID" }, new String[] { "SITEID" }, Join.INNER_JOIN));

		query.setCriteria(new Criteria(Column.getColumn("Arc_WorkOrder", "WORKORDERID"), woId, QueryConstants.EQUAL));
		query.addSelectColumn(new Column("Arc_WorkOrder", "WORKORDERID"));
		query.addSelectColumn(new Column("AccountSiteMapping", "*"));

		DataObject dataObject = DataAccessUtil.getInstance().get(query);
		if (!dataObject.isEmpty()) {
			Row accountRow = dataObject.getRow("AccountSiteMapping");
			dbAccountId = (Long) accountRow.get("ACCOUNTID");
		}
		return dbAccountId;
	}	
	
	
	public Long getLastWoId() throws Exception {
		Long woId = null;
		SelectQuery query = (SelectQuery) new SelectQueryImpl(Table.getTable("WorkOrder"));
		// The MAX column is renamed and aliased back to WorkOrder.WORKORDERID so the aggregated
		// value can be read from the WorkOrder row like a normal column.
		Column col = Column.getColumn("WorkOrder", "WORKORDERID");
		col = col.maximum();
		col.setColumnName("WORKORDERID");
		col.setColumnAlias("WORKORDERID");
		col.setTableAlias("WorkOrder");
		
		query.addSelectColumn(col);

		DataObject dataObject = DataAccessUtil.getInstance().get(query);
		if (!dataObject.isEmpty()) {
			Row woRow = dataObject.getFirstRow("WorkOrder");
			woId = (Long) woRow.get("WORKORDERID");
		}
		return woId;
	}
	
	@Override
	public boolean checkNotifyEnabled(String notify,String mode,Long woID) throws Exception{
		// Any exception is logged and leaves the result false, so a failed check suppresses the
		// notification and does not propagate.
		boolean isNotificationEnabled =false;
		List mspNotificationList = MSPDefaultConfigAction.NOTIFYLIST;
		List scpNotificationList = MSPDefaultConfigAction.MSPNOTIFYLIST;
		try{
		//Piece of code to set to mspnotification list if the businesstype is msp
		    if(!ServiceDeskUtil.getInstance().isSCPLicense() && mode.equals("E-Mail") && (mspNotificationList.contains(notify + "_E-Mail") || mspNotificationList.contains(notify))) {
				final MSPDeskUtil mspUtil= MSPDeskUtil.getInstance();
				final Long woAccountId = mspUtil.getWOAccountId(woID);
				// The suffixed key is preferred when it is listed. For example, "ReqClosed"
				// becomes "ReqClosed_E-Mail" if only the latter is in the list.
				if(mspNotificationList.contains(notify + "_E-Mail")){
					notify = notify + "_E-Mail";
				}
				isNotificationEnabled= mspUtil.isNotificationEnabled(notify,woAccountId);
			}else{
				// In the base path the suffix is applied only for e-mail mode and only when
				// MSPNOTIFYLIST contains the suffixed key.
				if(scpNotificationList.contains(notify + "_E-Mail") && mode.equals("E-Mail")){
					notify = notify + "_E-Mail";
				}
				isNotificationEnabled =super.checkNotifyEnabled(notify,mode,woID);
			}
		} catch(Exception e) {
		    e.printStackTrace();
		    String msg = "Exception while trying to check whether to send notification"+notify+"to the requester.";
		    LOGGER.log(Level.SEVERE, msg, e);
		}
		return isNotificationEnabled;
	}

	/**
	 * Returns the given time in Milliseconds in hh:mm format
	 * @param timeInMillis
	 * @return
	 */
	public String getMillisInHHMM(Long timeInMillis)
	{
		// Milliseconds are turned into whole seconds, then hours are seconds/3600 and minutes are
		// (seconds/60)%60. For example, 5,400,000 ms gives 5400 s, so the result is "1:30". Hours
		// are not wrapped at 24, and a null argument throws on unboxing.
		Long time1 =new Long(timeInMillis)/1000;
        return (time1/3600)+":"+(time1/60)%60;
	}	
	
	/**
	 * Returns the value in Milliseconds
	 * @param hrs
	 * @param mins
	 * @return
	 */
	public Long getMilliSeconds(Long hrs, Long mins)
	{
	// A null hrs or mins counts as zero. For example, hrs=2 and mins=15 give 135 minutes, which is
	// 135*60*1000 = 8,100,000 ms.
	long tmins= 0;
	if (hrs!=null)
	{
		tmins= hrs*60;
	}
	if (mins!=null)
	{
		tmins+= mins;
	}
	return new Long(tmins*60*1000);
	}	
	
	/**
     * Returns the delivery time of the SLA configured for the service template. 'serviceTemplateId' should not be null
     * @param serviceTemplateId
     * @param siteID
     * @return
     */
    public String getDeliveryTime(Long serviceTemplateId, Long siteID) {
        if (serviceTemplateId == null)
            return null;

        try {
            // The global ShowSLATime setting under RequestFeatures can switch the delivery time
            // off. Only the value "false", in any case, suppresses it, and a missing row leaves it
            // on.
            DataObject globalConfigDO = ServiceDeskUtil.getInstance().getGlobalConfigCache();
            Criteria reqF = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "RequestFeatures", QueryConstants.EQUAL);
            Criteria param = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "ShowSLATime", QueryConstants.EQUAL);
            if (!globalConfigDO.isEmpty()) {
                Row globalConfigRow = globalConfigDO.getRow("GlobalConfig", reqF.and(param));
                if (globalConfigRow != null) {
                    String configuredValue = (String) globalConfigRow.get("PARAMVALUE");
                    if ((configuredValue != null) && (configuredValue.equalsIgnoreCase("false"))) {
                        return null;
                    }
                }
            }
            Long slaId = getServiceSLA(serviceTemplateId,siteID);

            if (slaId == null) {
                return null;
            }
            Criteria slaCr = new Criteria(Column.getColumn("SLADefinition", "SLAID"), slaId, QueryConstants.EQUAL);
            DataObject slaDo = DataAccessUtil.getInstance().get("SLADefinition", slaCr);

            if (slaDo.isEmpty())
                return null;

            Row slaRow = slaDo.getRow("SLADefinition");
            // Calling toString() on a null due-by column throws. That ends in the catch below, so
            // the method returns null instead of a partial text.
            String days = slaRow.get("DUEBYDAYS").toString();
            String hours = slaRow.get("DUEBYHOURS").toString();
            String minutes = slaRow.get("DUEBYMINUTES").toString();

            // The three due-by values fill the placeholders of the localised text in the current
            // user's locale. Any failure in this method yields null.
            Long userID = ServiceDeskUtil.getInstance().getUserId();
            String[] vals = { days, hours, minutes };
            Locale locale = ResourcesUtil.getInstance().getLocale(userID);
            SDResourceBundle bnd = new SDResourceBundle(locale);
            return bnd.getString("sdp.requests.newrequest.deliverytime", vals);
        } catch (Exception e) {
            return null;
        }
    }
    	
	public TreeMap getDefaultViews(HttpServletRequest request) throws Exception{		
		return getDefaultViews(request, false);
	}
    
	@Override
	public TreeMap getDefaultViews(HttpServletRequest request,
			boolean fromAPI) throws Exception {
		SDResourceBundle bnd = null;
		Long userID = HdServiceDeskUtil.getInstance().getUserId();
		// The base views are fetched first. The bundle comes from the HTTP request for UI calls
		// and from the user's stored locale for API calls or when there is no request.
		TreeMap viewList = super.getDefaultViews(request,fromAPI);
		if ((request != null) && !fromAPI){
			bnd = new SDResourceBundle(request);
		}else{
			try{
				Locale locale = ResourcesUtil.getInstance().getLocale(userID);
				bnd = new SDResourceBundle(locale);
			}catch(Exception ex){
				ex.printStackTrace();
			}
		}
		LOGGER.log(Level.FINE,"Going to get account level filters for the user::{0}",userID);
		// A sales-rep user gets only the account views, and the base list is discarded. A
		// requester gets the account views merged in only when their manager role qualifies. Other
		// users keep the base views unchanged.
		if(ServiceDeskUtil.getInstance().isSalesRepSDUserType()) {
		  //Salesrepuser
		    return getAccountDefaultViews(bnd, userID);
		} else if(UserAdminUtil.getInstance().isRequester(userID)) {
			Criteria userManagerCrit = new Criteria(Column.getColumn("UserManager", "USERID"), userID, QueryConstants.EQUAL);
			DataObject userManagerDO = DataAccessUtil.getInstance().get("UserManager", userManagerCrit);
			if(!userManagerDO.isEmpty())
			{
				Integer managerRole = (Integer) userManagerDO.getFirstValue("UserManager", "MANAGERROLE");
				if( canShowAccountFiltersForManagerRole(managerRole) )
				{
					//UserManager
					viewList.putAll(getAccountDefaultViews(bnd, userID));
				}
			}
		}
		
		return viewList;
	}
	
	private TreeMap getAccountDefaultViews(SDResourceBundle bnd, Long userID) throws Exception
	{
		// The TreeMap is ordered by CompareImpl. The "GROUPOPT3" entry holds a literal group
		// heading and is not resolved through the bundle.
		TreeMap viewList = new TreeMap(new CompareImpl());
		
		viewList.put("GROUPOPT3","Account Requests");
		viewList.put("Open_Account",bnd.getString("sdp.msp.requests.viewrequest.requester.accountopenrequests"));
		viewList.put("Onhold_Account", bnd.getString("sdp.msp.requests.viewrequest.requester.accountrequestsonhold"));
		viewList.put("Closed_Account", bnd.getString("sdp.msp.requests.viewrequest.requester.accountclosedrequests"));
		viewList.put("Pending_Account", bnd.getString("sdp.msp.requests.viewrequest.accountpendingrequests"));
		viewList.put("Completed_Account", bnd.getString("sdp.msp.requests.viewrequest.accountcompletedrequests"));
		viewList.put("All_Account", bnd.getString("sdp.msp.requests.viewrequest.requester.accountallrequests"));
		
		return viewList;
	}
	
	public void insertHistoryDiffRow(DataObject dobj, Object historyId,String column,String prevVal,String currVal) throws Exception{
		// A diff row is added only when the values differ, so identical values leave no history.
		// prevVal must not be null.
		if(!prevVal.equals(currVal)){
			dobj.addRow(createHistoryDiffRow(historyId,column,prevVal,currVal));
		}
	}
	
	public Long getUserIDFromWorkorder(Long requestId) throws Exception{
		Long userId=null;
		Criteria cri=new Criteria(Column.getColumn("WorkOrder","WORKORDERID"),requestId,QueryConstants.EQUAL);
		userId=(Long)DBUtilities.getInstance().getResultObject("WorkOrder",cri,"REQUESTERID");
		return userId;
	}
	
	/**
     * Returns the site group model timestamp
     *
     */
    public Long getSiteGroupModelTimestamp() throws Exception{
    	return MSPDeskUtil.getInstance().getSiteGroupModelTimestamp();
    }
    
	public void handleWorklogMetaForServiceChange(Long workorderId, Long oldServiceId, Long newServiceId)		throws Exception
	{
		// Passing null for both type flags means only a service change can trigger the update.
		handleWorklogMetaForServiceChange(workorderId, oldServiceId, newServiceId,null,null);
	}
	
    public void handleWorklogMetaForServiceChange(Long workorderId, Long oldServiceId, Long newServiceId, Boolean isServiceRequestBefore, Boolean isServiceRequestAfter)
    throws Exception
    {	
    	// The update runs when a non-null old service differs from the new one, or when both
    	// request-type flags are given and differ. A null old service together with missing flags
    	// does nothing.
    	if(((oldServiceId != null && !oldServiceId.equals(newServiceId)) || ((isServiceRequestBefore != null && isServiceRequestAfter != null) && ! isServiceRequestBefore.equals(isServiceRequestAfter)))){
    		// The same charges DataObject is passed to both calls, so the old service's worklog
    		// meta is removed before the meta is rebuilt for the request's current charges.
    		final DataObject chargesDO = MSPBillingUtil.getInstance().getRequestChargesDO(workorderId, true);
    		MSPBillingUtil.getInstance().removeWorklogsMeta(workorderId, chargesDO, oldServiceId, null, isServiceRequestBefore);
    		MSPBillingUtil.getInstance().addOrUpdateWorklogsMeta(chargesDO, workorderId);
    	}
    }
    public String getDepartmentId(String siteId)
    {
    	 try{
    			// Finds the department named "General" within the site. Any failure, including no
    			// matching department, ends in the catch and returns null.
    			SelectQuery getDeptId = new SelectQueryImpl(Table.getTable("DepartmentDefinition"));
    			Criteria cr = new Criteria(Column.getColumn("DepartmentDefinition","SITEID"),siteId, QueryConstants.EQUAL);
    			cr = cr.and(new Criteria(Column.getColumn("DepartmentDefinition","DEPTNAME"),"General", QueryConstants.EQUAL));
    			getDeptId.setCriteria(cr);
    			getDeptId.addSelectColumn(Column.getColumn("DepartmentDefinition","DEPTID"));
    			DataObject getDeptDob = DataAccessUtil.getInstance().get(getDeptId);
    			Row deptRow = getDeptDob.getFirstRow("DepartmentDefinition");
    			return deptRow.get("DEPTID").toString();
    		}
    		catch(Exception e)
    			{
    			LOGGER.log(Level.SEVERE,"Exception occured in obtaining department Id"+e);
    			return null;
    			}
    }
    
	@Override
    public boolean checkIfSystemMailId(String emailid) throws Exception{
        // An address is treated as a system address if the base check accepts it or if any account
        // uses it as its support e-mail id.
        if (super.checkIfSystemMailId(emailid)) {
            return true;
        }

        Long accountId = AccountUtil.getInstance().getAccountForSupportEmailId(emailid);
        if (accountId != null) {
            LOGGER.log(Level.INFO, "Email id is configured as support email id for account id {0} ", accountId);
            return true;
        }
        return false;
    }
    
    public Boolean isWorkOrderClosed(Long requestID) throws Exception {
    	// The request counts as closed only when its current STATUSID equals the id of the status
    	// named "Closed".
    	Long statClosed = HdServiceDeskUtil.getInstance().getStatusID("Closed");
    	SelectQuery sqImpl = new SelectQueryImpl(Table.getTable("WorkOrderStates"));
    	sqImpl.addSelectColumn(Column.getColumn("WorkOrderStates", "*"));
    	Criteria criteria = new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"),requestID, QueryConstants.EQUAL);
    	criteria =  criteria.and(new Criteria(Column.getColumn("WorkOrderStates", "STATUSID"),statClosed, QueryConstants.EQUAL));
    	sqImpl.setCriteria(criteria);
    	DataObject woDO = DataAccessUtil.getInstance().get(sqImpl);
    	if(woDO.isEmpty()) {
    		return false;
    	}
    	return true;
    }
    
    
    public void getVipIconForMSP( Hashtable woHash , Long userId) throws Exception{       
    	// Overwrites REQUESTERNAME in the given table with the name built from the ISVIPUSER flag,
    	// so the caller's hashtable is changed in place.
    	String reqstrName = UserAdminUtil.getInstance().getRequesterNameWithVIPIcon((String) woHash.get("REQUESTERNAME"), (Boolean) woHash.get("ISVIPUSER"));
		woHash.put("REQUESTERNAME",reqstrName);
    }
    
    @Override
    public void deleteToTrash(Long woID){
    	// The request is moved to trash first, then its consumed units and worklog meta are
    	// removed. Errors are only logged, so the request can already be in trash when the billing
    	// cleanup fails.
    	try {
			super.deleteToTrash(woID);
			MSPBillingUtil.getInstance().removeConsumedUnitsForRequest(woID,MSPBillingUtilStub.ActionOnWorkOrder.DELETE);
			final DataObject chargesDO = MSPBillingUtil.getInstance().getRequestChargesDO(woID, true);
			MSPBillingUtil.getInstance().removeWorklogsMeta(woID, chargesDO);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE,"Exception while removing consumed units on moving to trash"+e);
			e.printStackTrace();
		}
    }

    @Override
    public void restoreWorkorder(Long woID){
    	// Mirrors deleteToTrash: the request is restored, then its units are added back and its
    	// worklog meta is rebuilt from the current charges.
    	try {
			super.restoreWorkorder(woID);
			MSPBillingUtil.getInstance().addConsumedUnitsForRequest(woID,MSPBillingUtilStub.ActionOnWorkOrder.RESTORE);
			final DataObject chargesDO = MSPBillingUtil.getInstance().getRequestChargesDO(woID, true);
			MSPBillingUtil.getInstance().addOrUpdateWorklogsMeta(chargesDO, woID);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE,"Exception while adding consumed units on restoring from trash"+e);
			e.printStackTrace();
		}
    }
    
    /**
     * Returns the BR Contract ID for the Request
     * @param woDO
     * @param accountID
     * @return
     * @throws Exception
     */
    protected Long getContractIDToApplyForRequestInBR(DataObject woDO, Long accountID) throws Exception {
        // The contract is chosen from the account alone: the account's default contract, whatever
        // the request's data.
        return MSPBillingUtil.getInstance().getDefaultContId(accountID);
    }   
    
    @Override
    public boolean checkSharedList(Long woID, Long userID) {
        boolean checkShare = false;
        try {
            // The account test only narrows the base result. A requester keeps shared access only
            // when their account equals the request's account, with two nulls counting as equal.
            // For example, requester account 7 and request account 9 give false. Exceptions leave
            // the last value, which is false if the base call failed.
            checkShare = super.checkSharedList(woID, userID);
            if (checkShare && "Requester".equals(ServiceDeskUtil.getInstance().getUserType(userID))) { //No I18N
                Long reqAcc = AccountUtil.getInstance().getRequesterAccount(userID);
                Long woAcc = MSPDeskUtil.getInstance().getWOAccountId(woID);
                if(reqAcc == null ? woAcc != null : !reqAcc.equals(woAcc)) {
                    checkShare = false;
                }
            }
        } catch(Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while checking shared request list:", ex);
        }
        return checkShare;
    }
    
    @Override
    public Criteria getShareRequestCriteria(Long userID, String aliasTable, Boolean fromListView) {
        Criteria woCriteria = null;
        try {
            woCriteria = super.getShareRequestCriteria(userID, aliasTable, fromListView);
            // With a non-SCP license, a requester's share criteria are further limited to requests
            // whose SITEID lies among the sites of the requester's account. On an exception, the
            // base criteria or null is returned.
            if (!ServiceDeskUtil.isSCPLicense() && "Requester".equals(ServiceDeskUtil.getInstance().getUserType(userID))) { //No I18N
                Long reqAcc = AccountUtil.getInstance().getRequesterAccount(userID);
                Criteria siteCrit = new Criteria(Column.getColumn(aliasTable, "SITEID"), AccountUtil.getInstance().getSitesForAccount(reqAcc).keySet().toArray(), QueryConstants.IN);
                woCriteria = woCriteria.and(siteCrit);
            }
        } catch(Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while getting share request criteria:", ex);
        }
        return woCriteria;
    } 
    
    public Long getWOCompletedTime(Long woID)throws Exception{

		// Reads only the id and COMPLETEDTIME. The result is null when the request does not exist
		// or has no completed time.
		SelectQuery sq 		= new SelectQueryImpl(Table.getTable("WorkOrder"));
		sq.addSelectColumn(Column.getColumn("WorkOrder","WORKORDERID"));
		sq.addSelectColumn(Column.getColumn("WorkOrder","COMPLETEDTIME"));
		Criteria crit = new Criteria(new Column("WorkOrder", "WORKORDERID"),woID, QueryConstants.EQUAL);
		sq.setCriteria(crit);
		DataObject dobj = DataAccessUtil.getInstance().get(sq);
		Long completedTime=null;

		if(!dobj.isEmpty()){
			completedTime=(Long)dobj.getRow("WorkOrder").get("COMPLETEDTIME");
		}
		return completedTime;	   
    }



    @Override
    public String resolveColumnValue(SDResourceBundle bundle, String columnName, Object value, HttpServletRequest request)throws Exception{

	// ACCOUNTID values arrive as String and are cast directly. CONTRACTID values are parsed from
	// their toString(). A null value in either case gives the localised "none" text, and other
	// columns go to the base resolver.
	if(columnName.equals("ACCOUNTID")){
	    if (value != null) {
		return AccountUtil.getInstance().getAccountName(new Long((String)value));
	    } else {
		return bundle.getString("sdp.admin.requesterDef.none");
	    }
	} else if(columnName.equals("CONTRACTID")) {
        if (value != null) {
        	   Long contractId = Long.parseLong(value.toString());
               return MSPBillingUtil.getInstance().getContractNameFromContractId(contractId);
            } else {
                return bundle.getString("sdp.admin.requesterDef.none");
        }
	} else {
	    return super.resolveColumnValue(bundle, columnName, value, request);
	}
    }



    @Override
    public String resolveColumnName(SDResourceBundle bundle, String columnName,Long serviceTemplateId)throws Exception{
	
	String resultStr="";
	// Only the column name "AccountId" gets the account label, and the match is case-sensitive.
	if(columnName.equals("AccountId")){
	    resultStr = bundle.getString("sdp.admin.account.accountName");		
	} else {
	    resultStr = super.resolveColumnName(bundle,columnName,serviceTemplateId);
	}
	return resultStr;
    }

	
	@Override
	public Hashtable templateDefinition(Long tmplId) throws Exception {
		Hashtable hash = super.templateDefinition(tmplId);

		// The template's name is added only when the id is non-zero, not a catalog template, not
		// the default template, and not already in the map.
		if ((tmplId != null) && (tmplId != 0) && (!ServiceCatalogUtil.getInstance().isCatalogTemplate(tmplId)) && (hash.get(tmplId)==null) && (!tmplId.equals(WOTemplateUtil.getInstance().getDefaultTemplateID())) ) {
			hash.put(tmplId, MSPWOTemplateUtil.getInstance().getTemplateName(tmplId));
		}
		return hash;
	}
	
	@Override
	public boolean setRequestFormValues(Long woID, HttpServletRequest request,
			DataObject woDO) throws Exception {

		boolean result = super.setRequestFormValues(woID, request, woDO);

		// Account data is added only when the base call succeeded. woDO is loaded when the caller
		// gave none. The code expects the request attribute "WOProp" to already hold a Hashtable.
		if (result) {
			if (woDO==null) {
				woDO = getWorkOrderPersonality(new Long(woID));
			}

			Long accountId = null;
			if (woDO.containsTable("WorkOrderAccountMapping")) {
				Row woRow = woDO.getRow("WorkOrderAccountMapping");
				accountId = (Long) woRow.get("ACCOUNTID");
				if(accountId!=null){
					Hashtable woHash = (Hashtable) request.getAttribute("WOProp");
					woHash.put("ACCOUNTID", accountId);
					request.setAttribute("WOProp", woHash);
				}
			}
		}
		return result;
	}
    

	public DataObject addWorkOrderAccountMapping(WorkOrderForm form, DataObject woDO, String baseTableName, String mappingTableName, boolean isUpdate)throws Exception {
		LOGGER.log(Level.FINE,"inside addWorkOrderAccountMapping");
		// A null or zero account on the form means "not chosen". Under an SCP license the mapping
		// stores a null account. Otherwise the account is derived from SITEID on the base table
		// row, which must then be present.
		Long accountId = form.getAccountID();
		if ((accountId==null) || (accountId == 0)) {
			if(ServiceDeskUtil.isSCPLicense()){
				accountId=null;
			}else{
				Row woRow = woDO.getRow(baseTableName);
				Long siteId = (Long) woRow.get("SITEID");
				LOGGER.log(Level.FINE,"inside addWorkOrderAccountMapping {0}", siteId);
				accountId = AccountUtil.getInstance().getAccountForSite(siteId);
			}
		}

		Object woId = null;
		if (woDO.containsTable(baseTableName)) {
			Row woRow = woDO.getRow(baseTableName);
			woId = woRow.get("WORKORDERID");
		}
		return addWorkOrderAccountMapping(woId, accountId, woDO, baseTableName, mappingTableName, isUpdate);
	}

    public DataObject addWorkOrderAccountMapping(DataObject oldWODO,DataObject  newWODO) throws Exception {
	// Copies the account from the old request's mapping onto the new request's id. The account is
	// null when the old DataObject has no mapping row.
	Object woId = null;
	Long  accountId=null;
	if (oldWODO.containsTable("WorkOrderAccountMapping")) {
	    Row accRow = oldWODO.getRow("WorkOrderAccountMapping");
	    accountId=(Long)accRow.get("ACCOUNTID");
	}

	if (newWODO.containsTable("WorkOrder")) {
	    Row woRow = newWODO.getRow("WorkOrder");
	    woId = woRow.get("WORKORDERID");
	}
	addWorkOrderAccountMapping(woId, accountId, newWODO, "WorkOrder", "WorkOrderAccountMapping",false);
	return newWODO;
    }
    
    protected DataObject addWorkOrderAccountMapping(Object woId, Long accountId, DataObject woDO, String baseTableName,String mappingTableName, boolean isUpdate) 	throws Exception {
    	// Update versus add is decided only by whether woDO already holds a mapping row, whatever
    	// isUpdate the caller passed. Without this, a second add would duplicate the mapping.
    	Row woAccMapping = null;
    	woAccMapping = woDO.getRow(mappingTableName);
    	isUpdate = true;
    	if (woAccMapping == null) {
	    woAccMapping = new Row(mappingTableName);
	    isUpdate = false;
    	}
    	woAccMapping.set("WORKORDERID", woId);
    	woAccMapping.set("ACCOUNTID", accountId);
    	if (isUpdate) {
    		woDO.updateRow(woAccMapping);
    	} else {
    		woDO.addRow(woAccMapping);
    	}
    	LOGGER.log(Level.INFO, "The mapping added is: woid - {0}, accountid - {1} ",new Object[]{woId, accountId});
    	return woDO;
    }

    public String checkForUser(Long userID,String userName,WorkOrderForm form) throws Exception {
		Long accountId = null;
		// The account is resolved in order: form value, then the thread-local account, then the
		// account of the form's site when the first two give null or 0.
		if(form.getAccountID()!=null){
    		accountId=form.getAccountID();
    	}
		else {
    		try {
    			accountId = MSPThreadLocal.getAccountId();
    		}
     		catch (NumberFormatException nfe) {
     			LOGGER.log(Level.INFO,"Exception when trying to get Account ID from thread local",nfe);
    		}
    	}
		if(((accountId==null) || (accountId == 0)) && (form.getSiteID()!=null)){
			Long siteId = new Long(form.getSiteID());
    				accountId = AccountUtil.getInstance().getAccountForSite(siteId);
    	}
			LOGGER.info("ACCOUNTID:"+accountId);
    	
			// newUserID is dereferenced here, so a null from the lookup-or-create path would
			// throw.
			Long newUserID = checkForUser(userID,userName,(form.getSiteID()==null?	null:Long.valueOf(form.getSiteID())),accountId);;
    	return newUserID.toString();
    }
    
    public String checkForUser(Long userID, String userName,Long siteID) throws Exception {
    	// The account is derived from siteID before the lookup.
    	return checkForUser(userID, userName, siteID,AccountUtil.getInstance().getAccountForSite(siteID)).toString();
    }
    
    protected Long checkForUser(Long userID, String userName,Long siteID,Long accountId) throws Exception {
    	// An existing user matching name, site and account is reused. Otherwise an anonymised user
    	// id is kept as is, and only then is a new requester created.
    	Long newUserID = MSPDeskUtil.getInstance().getUserIdForUserNameSite(userID, userName, siteID, accountId);
		if (newUserID == null) {
			if(userID!=null){
				if(!PIIUtil.getInstance().getUserDeletionPropertiesDOForUser(userID).isEmpty()){
					LOGGER.info("Update request created by/for an Anonymized user");
					return userID;
				}
			}
			JSONObject userInputData = new JSONObject();
			// A real account is sent as {"id": accountId}. A non-SCP license also sends the
			// account's default department. A null or zero account sends an explicit JSON null for
			// account.
			if(!(accountId==null || accountId==0)){
				JSONObject accountJSON = new JSONObject();
				accountJSON.put("id", accountId);
				userInputData.put("account", accountJSON);
				if(!ServiceDeskUtil.isSCPLicense()){
					Long defaultDeptID = MSPDeskUtil.getInstance().getDefaultDepartmentForAccount(accountId);
					JSONObject deptJSON = new JSONObject();
					deptJSON.put("id", defaultDeptID);
					userInputData.put("department", deptJSON);
				}
			}else{
				userInputData.put("account", JSONObject.NULL);
			}
			newUserID = HdServiceDeskUtil.getInstance().addNewUser(userName, null, "request", siteID,userInputData);
			LOGGER.log(Level.INFO,"User created with User ID {0} and Account ID {1}",new Object[]{newUserID , accountId});
		}
		return newUserID;
	}

    @Override
    protected boolean isTableRowPresentForCriteria(DataObject dataObject, Criteria criteria, String tableName) throws Exception {
		// Only leaf criteria, with no left or right part, are intercepted. A POCID condition with
		// a null value on AccountDefinition becomes a test of whether the requester is the point
		// of contact. Any AccountAdditionalFields condition is checked against the request's
		// account.
		Criteria lc = criteria.getLeftCriteria();
		Criteria rc = criteria.getRightCriteria();
		if (lc==null && rc==null) {
			Object value = criteria.getValue();
			String columnName = criteria.getColumn().getColumnName();
			if (value==null && tableName.equals("AccountDefinition") && columnName.equals("POCID")) {
				return isRequesterPOC(dataObject,criteria);
			}
			if(tableName != null && tableName.equalsIgnoreCase("AccountAdditionalFields")){
				return isAccountUDFMatches(dataObject,criteria);
			}
		}
		return super.isTableRowPresentForCriteria(dataObject, criteria, tableName);
	}
    
    public boolean isRequesterPOC(DataObject dataObject, Criteria criteria) throws Exception {
		// The criteria's comparator is reused. When account rows are loaded, they are filtered by
		// POCID against the requester. Otherwise the requester's account and its point of contact
		// are looked up.
		Long requesterID = (Long) dataObject.getFirstValue("WorkOrder", "REQUESTERID");
		
		int comp = criteria.getComparator();
		if (dataObject.containsTable("AccountDefinition")) {
			Criteria crit = new Criteria(Column.getColumn("AccountDefinition", "POCID"), requesterID, comp);
			return (dataObject.getRow("AccountDefinition", crit) != null);
		} else {
			Long accId = MSPFactory.getAccountUtil().getRequesterAccount(requesterID);
			if (accId!=null) {
				Long pocId = AccountUtil.getInstance().getPointOfContactForAccount(accId);
				// Only EQUAL and NOT_EQUAL are honoured here. For example, requester 42 with POC
				// 42 and EQUAL gives true, and requester 42 with POC 50 and NOT_EQUAL also gives
				// true. Any other comparator gives false.
				if ((requesterID.equals(pocId) && comp == QueryConstants.EQUAL) || (!requesterID.equals(pocId) && comp == QueryConstants.NOT_EQUAL)) {
					return true;
				}
			}
		}
		return false;
	}
    
	private Long getWorkOrderCategory(Long workOrderId) throws Exception {
		Criteria crit = new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), workOrderId,
				QueryConstants.EQUAL);
		Long categoryId = (Long) DBUtilities.getInstance().getResultObject("WorkOrderStates", crit, "CATEGORYID");
		// A request with no category id gives 0, not null.
		return categoryId == null ? 0l : categoryId;
	}

	private void removeAssetsForWorkOrder(final Long requestId, final List<Long> assetIds) throws Exception {
		// A null or empty list does nothing. Otherwise the CI links are removed and each asset's
		// request count is decremented, before any history is written.
		if (assetIds != null && !assetIds.isEmpty()) {
			MSPWorkOrderToCIUtil.getInstance().removeAssetsForWorkOrder(requestId, assetIds);
			final Long[] assetIdsArr = assetIds.toArray(new Long[] {});
			MSPHdCMDBUtil.getInstance().decrementCount(assetIdsArr, "Request");

			// Logging all the assets removed at once in a single history
			try {
				DataObject historyDO = addWOHistory(ServiceDeskUtil.getInstance().getUserId(), requestId,
						"CI_DETACHED");
				if (historyDO != null && !historyDO.isEmpty()) {
					final Long historyId = (Long) historyDO.getFirstValue("WorkOrderHistory",
							"HISTORYID");
					// A single history entry records every detached id, comma-joined. For example,
					// assets [11, 12] are stored as "11,12". A history failure is logged and does
					// not undo the removal.
					final String historyDiffValue = StringUtils.join(assetIds, ',');
					addWOHistoryDiff(historyId, "CIID", historyDiffValue);
				}
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE,
						"Exception while trying to add history for removing the Assets of a Work Order", e);
			}
			LOGGER.log(Level.FINE, "Asset IDs {0} have been disassociated from the Request {1}",
					new Object[] { assetIdsArr, requestId });
		}
	}

	/**
	 * clear WO assoicated changes,problems,projects and purchases
	 * @param woId
	 * @param siteId
	 * @throws Exception
	 */
	public void clearWorkOrderAssociations(Long woId,Long siteId) throws Exception {
		// Each lookup returns one associated id as text. The request is then detached from it
		// through the owning module's utility, which is given this single-request array and the
		// current user.
		String workOrderIdStr = woId.toString();
		String IncidentId = null;
		String[] incidents = {workOrderIdStr};
		LOGGER.info("Work Order undergoing association clearance:"+workOrderIdStr);
		//Dissociate Changes from Request
		IncidentId = DBUtilities.getInstance().getSingleValueForField("IncidentToChangeMapping","WORKORDERID", workOrderIdStr, "CHANGEID");
		LOGGER.info("Changes associated to Incident requestId:"+IncidentId);
		if(IncidentId != null ){
			ChangeWorkorderAssociationUtil.getInstance().dissociateIncidentsFromChange(IncidentId, incidents, ServiceDeskUtil.getInstance().getUserId(),"change");
		}
		
		//Dissociate Request from the change that caused it
		IncidentId = DBUtilities.getInstance().getSingleValueForField("IncidentCausedByChange","WORKORDERID", workOrderIdStr, "CHANGEID");
		LOGGER.info("Incident caused by Change requestId:"+IncidentId);
		if(IncidentId != null ){
			ChangeWorkorderAssociationUtil.getInstance().dissociateIncidentsFromChange(IncidentId, incidents, ServiceDeskUtil.getInstance().getUserId(),"causedbychange");
		}
		
		//Dissociate Problems from Request
		IncidentId = DBUtilities.getInstance().getSingleValueForField("ProblemToIncidentMapping","WORKORDERID", workOrderIdStr, "PROBLEMID");
		LOGGER.info("Problems associated to Incident requestId:"+IncidentId);
		if(IncidentId != null ){
			ProblemManagementUtil.getInstance().dissociateIncidentsFromProblem(IncidentId, incidents, ServiceDeskUtil.getInstance().getUserId());
		}
		
		//Dissociate Project from WO
		String projectId = DBUtilities.getInstance().getSingleValueForField("WOToProjects","WORKORDERID", workOrderIdStr, "PROJECTID");
		LOGGER.info("Projects associated to Incident requestId:"+projectId);
		if(projectId != null){
				// The project is detached through the bulk API as a DELETE on the request's
				// projects path. The input holds the one project id read above.
				JSONArray inputData = new JSONArray().put( new JSONObject().put( "project" , new JSONObject().put( "id" , projectId ) ) );
				SDPAPIUtil.invokeBulkOperation("request_project_association", null, EntityOperation.DELETE, inputData, APIFrameworkUtil.getNavigationInfo("/requests/" + workOrderIdStr + "/projects"), null, null, true, false, null, null, ServiceDeskUtil.getInstance().getUserId(), true, false, null, false, false);
		}
		
		//Dissociate Purchaserequest from WO
		if (siteId != null) {
			// Purchase requests are detached only when a site id is given.
			new PurchaseRequestFactory().dissociatePRsFromSR(woId, siteId);
		}
		else
			LOGGER.info("Site ID is null whe trying to clear PurchaseRequest association and so not clearing it");
		
	}
	
	/**
	 * Move Tasks Associated to Request to account in which the request is moved
	 * @param workOrderId
	 * @param accountId
	 * @throws Exception
	 */
		public void updateWorkOrderAssociatedTaskAccount(Long workOrderId,
				Long accountId, Long oldAccountId) throws Exception {
			// The request's task ids are built once as a subquery and reused by the update and
			// delete branches.
			SelectQueryImpl taskListSql = new SelectQueryImpl(
					Table.getTable("WorkOrderToTaskDetails"));
			Criteria taskListCrit = new Criteria(Column.getColumn(
					"WorkOrderToTaskDetails", "WORKORDERID"), workOrderId,
					QueryConstants.EQUAL);
			taskListSql.setCriteria(taskListCrit);
			taskListSql
					.addSelectColumn(Column.getColumn("WorkOrderToTaskDetails",
							"TASKID"));
			// Three cases. When both accounts are known, existing task mappings are repointed in
			// one UPDATE. When the new account is null, the mappings are deleted. When only the
			// old account is null, the tasks had no mapping, so one TaskAccountMapping row is
			// inserted per task. For example, tasks 3 and 4 moving to account 8 give rows (3,8)
			// and (4,8).
			if (accountId != null && oldAccountId != null) {
				DerivedColumn column = new DerivedColumn("TASKID", taskListSql);
				UpdateQueryImpl upSql = new UpdateQueryImpl(
						"TaskAccountMapping");
				Criteria crit = new Criteria(Column.getColumn(
						"TaskAccountMapping", "TASKID"), column, QueryConstants.IN);
				upSql.setCriteria(crit);
				upSql.setUpdateColumn("ACCOUNTID", accountId);
				ResourcesUtil.getInstance().update(upSql);
			} else if (accountId == null) {
				DerivedColumn column = new DerivedColumn("TASKID", taskListSql);
				ResourcesUtil.getInstance().delete(
						new Criteria(Column.getColumn("TaskAccountMapping",
								"TASKID"), column, QueryConstants.IN));
			} else {
				taskListSql.addSelectColumn(Column.getColumn(
						"WorkOrderToTaskDetails", "WORKORDERID"));
				DataObject woToTaskObj = DataAccessUtil.getInstance().get(
						taskListSql);
				if (!woToTaskObj.isEmpty()) {
					DataObject taskAccMapDO = ResourcesUtil.getInstance()
							.constructDataObject();
					Row row;
					Long taskID;
					for (Iterator it = woToTaskObj
							.getRows("WorkOrderToTaskDetails"); it.hasNext();) {
						row = (Row) it.next();
						taskID = (Long) row.get("TASKID");
						Row taskAccRow = new Row("TaskAccountMapping");
						taskAccRow.set("TASKID", taskID);
						taskAccRow.set("ACCOUNTID", accountId);
						taskAccMapDO.addRow(taskAccRow);
					}
					ResourcesUtil.getInstance().add(taskAccMapDO);
				}
			}
			LOGGER.log(Level.INFO,"Tasks of work order ID {0} moved to Account ID {1}",new Object[]{workOrderId , accountId});
		}
		/**
		 * Deletes the user, department and site shares of the work order
		 * @param workOrderId
		 */
		public void handleSharedRequestForAccountChange(Long workOrderId)
				throws Exception {
			// Loads every share of the request, then collects SHAREIDs from the user, department
			// and site share tables. The shares are deleted from WO_Share_List by those ids, so a
			// request that moves account keeps none of its old shares.
			SelectQuery shareTablesSQL = getShareTablesSQL(false,false);
			Criteria woCrit = new Criteria(
					Column.getColumn("WO_Share_List", "WORKORDERID"),
					workOrderId, QueryConstants.EQUAL);
			shareTablesSQL.setCriteria(woCrit);
			DataObject shareTablesDO = DataAccessUtil.getInstance().get(
					shareTablesSQL);
			ArrayList shareIDsToDelete = new ArrayList();
			Row itrRow = null;
			Long shareId = null;
			for (Iterator itr = shareTablesDO.getRows("User_Share_List"); itr
					.hasNext();) {
				itrRow = (Row) itr.next();
				shareId = (Long) itrRow.get("SHAREID");
				shareIDsToDelete.add(shareId);
			}

			for (Iterator itr = shareTablesDO.getRows("Department_Share_List"); itr
					.hasNext();) {
				itrRow = (Row) itr.next();
				shareId = (Long) itrRow.get("SHAREID");
				shareIDsToDelete.add(shareId);
			}

			for (Iterator itr = shareTablesDO.getRows("Site_Share_List"); itr
					.hasNext();) {
				itrRow = (Row) itr.next();
				shareId = (Long) itrRow.get("SHAREID");
				shareIDsToDelete.add(shareId);
			}
			Criteria deleteShareCrit = new Criteria(
					Column.getColumn("WO_Share_List", "SHAREID"),
					shareIDsToDelete.toArray(), QueryConstants.IN);
			ResourcesUtil.getInstance().delete(deleteShareCrit);
		}	
		
	public void handleWOUponAccountChange(Long workOrderId,Long oldWoAccountId, Long newWoAccountId, Long newSiteId) throws Exception {
		handleWOUponAccountChange(workOrderId,oldWoAccountId,newWoAccountId,newSiteId,null);
	}
		
	public void handleWOUponAccountChange(Long workOrderId,Long oldWoAccountId, Long newWoAccountId, Long newSiteId,Long oldServiceId) throws Exception {
		LOGGER.log(Level.FINE,"Work Order ID {0} account changed from old Account:{1} to new Account:{2}",new Object[]{workOrderId , oldWoAccountId , newWoAccountId});
			// Steps run only when the account really changed, in this order: contract,
			// associations, tasks, shares. An exception in one step skips the later ones and is
			// logged, not thrown.
			if(isWorkOrderAccountChanged(oldWoAccountId,newWoAccountId)){
				try {
					MSPBillingUtil.getInstance().handleRequestContractForAccountChange(workOrderId,oldWoAccountId,newWoAccountId,oldServiceId);
					clearWorkOrderAssociations(workOrderId, newSiteId);
					updateWorkOrderAssociatedTaskAccount(workOrderId,newWoAccountId,oldWoAccountId);
					handleSharedRequestForAccountChange(workOrderId);
				} catch (Exception e) {
				LOGGER.log(Level.SEVERE,"Exception while trying to handle associations of a Work Order", e);
				}
			}
	}
	
	protected boolean isWorkOrderAccountChanged(Long oldWoAccountId, Long newWoAccountId) {
		// A null new account never counts as a change. For example, old 5 and new null give false,
		// old null and new 5 give true, and old 5 and new 5 give false.
		if (newWoAccountId != null) {
			if (!newWoAccountId.equals(oldWoAccountId)) {
				return true;
			}
		}
		return false;
	}
	
	public DataObject getSLADO(Long siteID, DataObject woDo) throws Exception {
		if (MSPDeskUtil.getInstance().isSLAbyServicePlanEnabled()) {
			LOGGER.log(Level.INFO, "Inside MSPWorkOrderUtil getSLADO::: serviceplan flow");
			// the SLAs of the service plan of the request's contract; without one, the default plan's
			Long contractId = woDo != null && woDo.containsTable("WorkorderToContract") ? (Long) woDo.getFirstValue("WorkorderToContract", "CONTRACTID") : 0L;
			return getSLADOForContract(contractId);
		} else {
			return getSLADO(siteID);
		}
	}
		public DataObject getSLADOForContract(Long contractId) throws Exception{
				SelectQueryImpl sql = createSLASelectQueryForContract(contractId);
				// Deleted SLAs and service-specific SLAs are filtered out, and the SLAs are
				// returned in ORDERID order.
				sql.setCriteria(sql.getCriteria().and(new Criteria(Column.getColumn("SLADefinition", "ISDELETED"), false, QueryConstants.EQUAL)));
				sql.setCriteria(sql.getCriteria().and(new Criteria(Column.getColumn("SLADefinition", "ISSERVICESLA"), false, QueryConstants.EQUAL)));
				SortColumn sc = new SortColumn(Column.getColumn("SLADefinition", "ORDERID"), true);
				sql.addSortColumn(sc);
				DataObject slaDO = DataAccessUtil.getInstance().get(sql);
				return slaDO;
	}
		
		private SelectQueryImpl createSLASelectQueryForContract(Long contractId) throws Exception {
			Long slaSiteID = null;
			// The contract's status picks the source. An "ACTIVE" contract is followed to its own
			// service plan through AccountContract. Any other status, including an unknown
			// contract, falls back to the plan flagged ISDEFAULT.
			String conStatus = MSPBillingUtil.getInstance().getContractStatus(contractId);	
			SelectQueryImpl sqi = createSLASelectQuery(slaSiteID);
			String[] joinCol11 = {"SLAID"};
			Join join1 = new Join("SLADefinition","SLAServicePlanMapping",joinCol11,joinCol11,Join.LEFT_JOIN);
			sqi.addJoin(join1);
			String[] joinCol12 = {"SERVICEPLANID"};
			Join join2 = new Join("SLAServicePlanMapping","ServicePlan",joinCol12,joinCol12,Join.LEFT_JOIN);
			sqi.addJoin(join2);
			
			Criteria crit = null;
			if ("ACTIVE".equals(conStatus)) {
				String[] joinCol13 = {"SERVICEPLANID"};	
				Join join3 = new Join("ServicePlan","AccountContract",joinCol13,joinCol13,Join.LEFT_JOIN);
				sqi.addJoin(join3);
				crit = new Criteria(Column.getColumn("AccountContract", "CONTRACTID"),contractId,QueryConstants.EQUAL);
			} else {
				crit = new Criteria(Column.getColumn("ServicePlan", "ISDEFAULT"),"true", QueryConstants.EQUAL);
			}

			// setCriteria installs the plan or contract condition as the query's criteria.
			// getSLADOForContract then ANDs its own filters onto it.
			sqi.setCriteria(crit);
			LOGGER.log(Level.INFO,"createSLASelectQuery >>> sql is {0}",sqi);
			return sqi;
		}

	public boolean isAccountUDFMatches(DataObject dataObject,Criteria criteria) throws Exception{
		// The field condition is narrowed to the account's own row, matched by INSTANCE_ID. A
		// request without an account mapping gives false.
		Long accId = (Long) dataObject.getFirstValue("WorkOrderAccountMapping", "ACCOUNTID");
		if(accId!=null){
			criteria = criteria.and(new Criteria(Column.getColumn("AccountAdditionalFields","INSTANCE_ID"), accId,QueryConstants.EQUAL));
			DataObject accDo = DataAccessUtil.getInstance().get("AccountAdditionalFields", criteria);
			return !accDo.isEmpty();
		}
		return false;
	}
	
	public Hashtable getOrgRoleUserIncludedMap( Long escToID, String mode, Long woID, Hashtable hash) throws Exception {
		Vector orgRoleUsers 	= DBUtilities.getInstance().getResultVector("EscalateToN", new Criteria(Column.getColumn("EscalateToN","ESCALATETOID"), escToID, QueryConstants.EQUAL), "ORGROLEID");

		// The point of contact is added only when the escalation's org roles include the POC role.
		// The map goes from the POC's user id to an e-mail address or an SMS target, depending on
		// mode.
		if ( orgRoleUsers.contains(MSPFactory.getMSPDeskUtil().getPointOfContactRoleId()) ) {
			final Long accId	= MSPDeskUtil.getInstance().getWOAccountId( woID );
			final Long pocId	= AccountUtil.getInstance().getPointOfContactForAccount(accId);
			if( mode.equals("E-Mail") ) {
				final String pocEmail = HdServiceDeskUtil.getInstance().getUserEMailID(pocId);
				// An e-mail address is used only when it is non-null and contains a dot.
				if( pocEmail != null && pocEmail != "" && pocEmail.contains(".") ) {
					hash.put( pocId, pocEmail );
				}
			}else {
			    DataObject userDO    = ServiceDeskUtil.getInstance().getUserFromLRUCache(pocId);
		        String temp 		 = (String) userDO.getFirstValue("SDUser", "SMSMAILID");
		        // The bridge is loaded by class name at run time. When an SMS gateway is
		        // configured, the mobile number replaces the SMS mail id.
		        AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
                if (sdpBridge.isSMSGatewayConfigured()) {
                    // Use the mobile number, stripped of separators, when an SMS gateway is configured
                    temp = (String) userDO.getFirstValue("AaaContactInfo", "MOBILE");
                    if (temp != null) {
                        // Brackets, plus, underscore, hyphen and whitespace are stripped. For
                        // example, "(12) 345-678" becomes "12345678". An empty result is not
                        // added.
                        temp = temp.replaceAll("[()+_-]", ""); // No I18N
                        temp = temp.replaceAll("\\s", ""); // No I18N
                    }
                }
		        if (temp != null && ! temp.equals("")) {
		            hash.put(pocId, temp);
		        }
			}
		}
		return hash;
	}
	
	public void associateWOToAccount(Long accountId, DataObject dobj, Long parentUserId) throws Exception {
		Criteria crit;
		Row woACMapRow;
		// Every WorkOrder row in the DataObject is pointed at accountId. An existing mapping row
		// for that id is updated in place, otherwise one is added, so there is at most one mapping
		// per request.
		for (Iterator itr = dobj.getRows("WorkOrder"); itr.hasNext();) {
			Row woRow = (Row) itr.next();
			Long woId = (Long) woRow.get("WORKORDERID");
    		crit = new Criteria(Column.getColumn("WorkOrderAccountMapping", "WORKORDERID"), woId,
    				QueryConstants.EQUAL);
			woACMapRow = dobj.getRow("WorkOrderAccountMapping", crit);
			if (woACMapRow == null) {
				woACMapRow = new Row("WorkOrderAccountMapping");
				woACMapRow.set("WORKORDERID", woId);
				woACMapRow.set("ACCOUNTID", accountId);
				dobj.addRow(woACMapRow);
			} else {
				woACMapRow.set("WORKORDERID", woId);
				woACMapRow.set("ACCOUNTID", accountId);
				dobj.updateRow(woACMapRow);
			}
		}
	}
	
	@Override
	public SelectQuery getRequestersWOSqi(Long[] requesterIds) throws Exception {
		SelectQuery sqi = super.getRequestersWOSqi(requesterIds);
		// A LEFT join keeps requests without an account mapping, whose ACCOUNTID reads as null.
		Join join = new Join("WorkOrder", "WorkOrderAccountMapping", new String[] { "WORKORDERID" },new String[] { "WORKORDERID" }, Join.LEFT_JOIN);
		sqi.addJoin(join);
		sqi.addSelectColumn(Column.getColumn("WorkOrderAccountMapping", "WORKORDERID"));
		sqi.addSelectColumn(Column.getColumn("WorkOrderAccountMapping", "ACCOUNTID"));
		return sqi;
	}
	
	@Override
	public JSONObject validateWOMerge(final APIRequest apiRequest, final ArrayList woIDs, final boolean fromMergeRequest) throws Exception {
		final JSONObject result = new JSONObject();
		// The cross-account check runs first. The base validation runs only if no "status" was
		// set, so a mixed-account merge stops before any base checks.
		validateCrossAccountWOMerge(result, woIDs);
		if (result.has("status")) {
			return result;
		}
		return super.validateWOMerge(apiRequest, woIDs, fromMergeRequest);
	}
	
	protected JSONObject validateCrossAccountWOMerge(final JSONObject result, final ArrayList woIDs) throws Exception {
		// The last id in the list is the parent and all earlier ids are children, so the list must
		// hold at least one id.
		final int childListSize = woIDs.size() - 1;
		final Long parentWoId = (Long) woIDs.get(childListSize);
		final Long parentAccId = MSPDeskUtil.getInstance().getWOAccountId(parentWoId);

		for (int i = 0; i < childListSize; i += 1) {
			final Long childWoId = (Long) woIDs.get(i);
			final Long childAccId = MSPDeskUtil.getInstance().getWOAccountId(childWoId);
			// Two nulls, or equal accounts, pass. For example, ids [101, 102, 200] with parent 200
			// on account 5 fail as soon as 101 or 102 is on another account or has none.
			if ((parentAccId != null || childAccId != null) && (parentAccId == null || !parentAccId.equals(childAccId))) {
				result.put("status", "failure");
				result.put("message", "Cannot merge across accounts");
				break;
			}
		}

		return result;
	}
	
	public void handleWorklogMetaForChangingRequestType(Long workorderId, Long oldServiceId, boolean isWoToSC) throws Exception {
		final DataObject chargesDO = MSPBillingUtil.getInstance().getRequestChargesDO(workorderId, true);
		// The flag describes the type before the change. Moving to a catalog request means the
		// request was not a service request. A null old service is passed as 0.
		Boolean isServiceRequest = true;
		if(isWoToSC) {
			isServiceRequest = false;
		}
		if(oldServiceId == null) {
			oldServiceId = 0l;
		}
		MSPBillingUtil.getInstance().removeWorklogsMeta(workorderId, chargesDO, oldServiceId, null, isServiceRequest);
		MSPBillingUtil.getInstance().addOrUpdateWorklogsMeta(chargesDO, workorderId);
	}
	
	
	public boolean canShowAccountFiltersForManagerRole(Integer managerRole) throws Exception {
		// True only for the account-request manager role. A null role gives false.
		return (UserAdminUtil.MANAGERROLE_ACCOUNT_REQUEST.equals(managerRole));
	}
	
	protected void updateValuesForAccountFilterInRequest(final Long userID, 
			final HashMap values) throws Exception {
		// Fills the values used by account filters. Sales-rep users also get every account they
		// cover in ACCOUNT_ID_ARRAY.
		final Long accountID = AccountUtil.getInstance().getRequesterAccount(userID);
		values.put("USER_ID", userID);
		values.put("ACCOUNT_ID", accountID);
		// AccountAndGroup
		if(ServiceDeskUtil.getInstance().isSalesRepSDUserType(userID)){
		    values.put("ACCOUNT_ID_ARRAY", AccountUtil.getInstance().getSalesRepAccounts(userID).keySet().toArray());
		}
	}
	
	
	public Criteria getWorkOrderCriteriaForManagerRole(HashMap requesterDetails, Integer managerRole) throws Exception {

		Criteria managerRoleCrit = null;

		// A missing requesterID defaults to the current user. The requester's account is also
		// written back into the caller's map under "requesterAccount".
		Long requesterID = (Long) requesterDetails.get("requesterID");
		if (requesterID == null) {
			requesterID = ServiceDeskUtil.getInstance().getUserId();
		}
		Long requesterAccount = AccountUtil.getInstance().getRequesterAccount(requesterID);
		requesterDetails.put("requesterAccount", requesterAccount);
		// Only the account-request role yields a criteria, which limits requests to the
		// requester's account. Any other role returns null.
		if(UserAdminUtil.MANAGERROLE_ACCOUNT_REQUEST.equals(managerRole)) {
			managerRoleCrit = new Criteria(Column.getColumn("WorkOrderAccountMapping", "ACCOUNTID"), requesterAccount, QueryConstants.EQUAL);
		} 

		return managerRoleCrit;
	}
	
	@Override
	public DataObject checkUserAccessPersmission( final Long woID,DataObject woDO, final String mode, Long userId,
			final boolean onlyForAuth ) throws Exception {
		if(userId == null){
			userId = HdServiceDeskUtil.getInstance().getUserIdFromAPIContext();
		}
		// Sales-rep users are checked only against account permission and skip the base checks. A
		// request whose mapping has a null account, or an account the user may not access, returns
		// null, which denies access.
		if(ServiceDeskUtil.getInstance().isSalesRepSDUserType(userId)){
			woDO = woDO == null ? WorkOrderAuthorizationUtil.getInstance().getMinimalWorkOrderDO( woID ) : woDO;
			Row wamRow = woDO.getFirstRow("WorkOrderAccountMapping");
			Long woAccountID = (Long) wamRow.get( "ACCOUNTID" );
			if(woAccountID!=null && AccountUtil.getInstance().isLoggedInUserPermittedForAccount(woAccountID.toString())){
				return woDO;
			}else{
				LOGGER.log(Level.WARNING,"UNAUTHORISED ACCESS.  Account Manager with id : "
	                    + ServiceDeskUtil.getInstance().getUserId() + " tried to view request "
	                    + woID + "" + ", but the request does not belong to his account, it belongs to account " + woAccountID + ".  Entry rejected.");
				return null;
			}
		}else{
			return super.checkUserAccessPersmission( woID, woDO, mode, userId, onlyForAuth);
		}
		
	}
	
	@Override
	public void modifyWODOForAdd( final DataObject woDO ) throws Exception {
		// Runs after the base preparation. An empty form makes the account come from the request's
		// site, or be null under an SCP license.
		super.modifyWODOForAdd( woDO );

		// Add WorkOrderAccountMapping

		addWorkOrderAccountMapping(new WorkOrderForm(), woDO, "WorkOrder", "WorkOrderAccountMapping", false);
	}
	
	@Override
	public boolean validateAssociatedAssetsForRequester(final Long userId)
			throws Exception {
		// For account managers, the requester's account must equal the logged-in user's account. A
		// requester without an account fails.
		if (ServiceDeskUtil.getInstance().isUserContainsRole("SDAccountManager")) {
			final Long requesterAccount = AccountUtil.getInstance()
					.getRequesterAccount(userId);
			if (requesterAccount != null) {
				return requesterAccount.equals(AccountUtil.getInstance()
						.getRequesterAccount(
								ServiceDeskUtil.getInstance().getUserId()));
			} else {
				return false;
			}
		}

		return super.validateAssociatedAssetsForRequester(userId);
	}
	
    public boolean getAssignTechIfApprovedValue(Long requestId, Long templateId, Long requesterID, Row templateRow) throws Exception {
        // The approval setting is resolved for the template in the context of the request's
        // account.
        final Long woAccId = MSPDeskUtil.getInstance().getWOAccountId(requestId);
        return MSPServiceCatalogUtil.getInstance().isAssignTechIfApprovedEnabled(templateId, requesterID, woAccId);
    }
	
	 protected void  modifyCategoryCacheTables( final List tableNames )
	    {
		 // The caller's list of table names is extended with three account-related tables.
		 tableNames.add( "CategoryAccountMapping" );
		 tableNames.add("CategoryAccountGroupMapping");
         tableNames.add("AccountGroupsAccountMapping");
	    }
	 
	 public Criteria getBaseCriteriaForWorkOrderTemplate(Criteria baseCriteria) throws Exception {
			// Non-admin, non-system API users see only request templates scoped to their own
			// accounts. Admins, system users and SCP licenses get the criteria unchanged.
			final boolean isViewAll = ServiceDeskUtil.getInstance().isUserContainsRoleInAPIContext("SDAdmin");
			
	        if (!ServiceDeskUtil.isSCPLicense()) { //MSP
	            if(!isViewAll && !(ServiceDeskUtil.getInstance().isSystemUserInAPI()) ){
	            	Set accountList = AccountUtil.getInstance().getUserAccounts_ReadOnly(ServiceDeskUtil.getInstance().getUserIdFromAPIContext());
	            	final MSPAGMappingUtil mspRequestTemplateUtil = MSPAGMappingUtil.getInstance("request_template");
	                baseCriteria = mspRequestTemplateUtil.mergeTemplateScopeCriteria(baseCriteria, accountList.toArray());
	            }
	        }
	        return baseCriteria;
	    }
	

	 /**
	  * Throws if the linked requests do not belong to the account of the parent request.
	  * @param parentId
	  * @param linkedRequestIDs
	  * @throws Exception
	  */
	 public void validateLinkRequestsForMSP(Long parentId, ArrayList<Long> linkedRequestIDs) throws Exception{
	     if(!isLinkRequestsAccountValid(parentId, linkedRequestIDs)){
	         // Fails with error code 4001 when any linked request sits in a different account from
	         // the parent.
	         throw new SDPAPIException("msp.request.merge.across.accounts",4001);
	     }
	 }
	 
	/**
	 * Validate if linked requests belong to same account or not.
	 * 
	 * @param parentId
	 *            Request id
	 * @param linkedRequestIDs
	 *            Linked requests ids
	 * @return boolean value, true or false
	 * @throws Exception
	 */
	public boolean isLinkRequestsAccountValid(final Long parentId, final ArrayList<Long> linkedRequestIDs)
			throws Exception {	
		// When the global setting allows links across accounts, every list passes. The default is
		// false. Otherwise each linked request must share the parent's account, with two nulls
		// counting as equal.
		if(!MSPDeskUtil.getInstance().getGlobalconfigBooleanValue("LinkRequests", "AllowAcrossAccount", false)) {
			final Long parentAccId = MSPDeskUtil.getInstance().getWOAccountId(parentId);
			for (int i = 0; i < linkedRequestIDs.size(); i += 1) {
				final Long childWoId = linkedRequestIDs.get(i);
				final Long childAccId = MSPDeskUtil.getInstance().getWOAccountId(childWoId);
				if ((parentAccId != null || childAccId != null) && (parentAccId == null || !parentAccId.equals(childAccId))) {
					return false;
				}
			}
		}
		return true;
	}
	
	@Override
	public DataObject getWorkOrderDO(Long woId, HashMap<String, List<String>> reqTablesList) throws Exception{
		// The account mapping is forced into every requested table set, so every request
		// DataObject loaded here carries its account. The caller's map is changed in place.
		reqTablesList.put("WorkOrderAccountMapping",Arrays.asList(new String[]{"*" })); 
		return super.getWorkOrderDO(woId, reqTablesList);
	}
	
	@Override
	protected DataObject getWorkOrderDO(Long woId, HashMap<String, List<String>> reqTablesList,Criteria criteria) throws Exception{
		reqTablesList.put("WorkOrderAccountMapping",Arrays.asList(new String[]{"*" })); 
		return super.getWorkOrderDO(woId, reqTablesList,criteria);
	}
	
	/**
	 * Method to verify whether the atachment is attached with the requets
	 * @param woId
	 * @param attachmentId
	 * @return True if attachment is attched with the given request, otherwise returns false
	 * @throws Exception
	 */
	public boolean isAttachmentValidForRequest(final Long woId, final Long attachmentId) throws Exception{
		// True only when a WorkOrderAttachment row links this attachment id to this request id.
		final SelectQuery addedAttachmentSQL = new SelectQueryImpl(Table.getTable("WorkOrderAttachment"));
		addedAttachmentSQL.addSelectColumn(Column.getColumn("WorkOrderAttachment", "*"));
		Criteria attachmentCriteria = new Criteria(Column.getColumn("WorkOrderAttachment", "ATTACHMENTID"), attachmentId, QueryConstants.EQUAL);
		attachmentCriteria = attachmentCriteria.and(new Criteria(Column.getColumn("WorkOrderAttachment", "WORKORDERID"), woId, QueryConstants.EQUAL));
		addedAttachmentSQL.setCriteria(attachmentCriteria);
		final DataObject dObject = DataAccessUtil.getInstance().get(addedAttachmentSQL);
		if(!dObject.isEmpty()){
			return true;
		}
		return false;
	}
}
