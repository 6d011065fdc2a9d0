package com.adventnet.mspdesk.util;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.mspdesk.cache.util.MSPCacheUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.cmdb.util.MSPCMDBUtil;
import com.adventnet.servicedesk.setup.form.AccountDefForm;
import com.adventnet.servicedesk.setup.util.MSPUserAdminUtil;
import com.adventnet.servicedesk.utils.AccountUtilStub;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.servicedesk.utils.FeatureConfigurator;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.servlet.http.HttpServletRequest;
import org.json.JSONArray;
import org.json.JSONObject;

public class AccountUtil implements AccountUtilStub {

    private static Logger logger = Logger.getLogger(AccountUtil.class.getName());
    
    /**
     * Returns the relationship rows linking an entity under one of the given accounts to an entity
     * under the MSP organization, whichever side holds which. Both account tables are joined on
     * the relationship table's id columns, so a relationship missing either account row is left
     * out.
     */
    private DataObject getMSPAssociationsWithGivenAccounts(String relationshipTable, String baseEntityRelationTableIdCol, String assocEntityRelationTableIdCol,
                                    String baseEntityAccTable, String baseEntityAccTableIdCol, String baseEntityAccTableAccCol,
                                    String assocEntityAccTable, String assocEntityAccTableIdCol, String assocEntityAccTableAccCol,
                                    Long[] accountIds) throws Exception {
        SelectQueryImpl selectQuery = new SelectQueryImpl(Table.getTable(relationshipTable));
        selectQuery.addSelectColumn(Column.getColumn(relationshipTable, "*"));
        selectQuery.addJoin(new Join(relationshipTable, baseEntityAccTable, new String[]{baseEntityRelationTableIdCol}, new String[]{baseEntityAccTableIdCol}, 2));
        selectQuery.addJoin(new Join(relationshipTable, assocEntityAccTable, new String[]{assocEntityRelationTableIdCol}, new String[]{assocEntityAccTableIdCol}, 2));
        //Applied OR to cover both ways one side would be given account and the other(assocEntityAcc's Account Col) would be supportAccount OR baseEntity - given Account col and assocEntity - support account col.
        Column baseEntityAccTableAccColObj = Column.getColumn(baseEntityAccTable, baseEntityAccTableAccCol);
        Column assocEntityAccTableAccColObj = Column.getColumn(assocEntityAccTable, assocEntityAccTableAccCol);
        Criteria crit1 = new Criteria(assocEntityAccTableAccColObj, getMSPOrganization(), 0);
        crit1 = crit1.and(new Criteria(baseEntityAccTableAccColObj, accountIds, 8));
        
        Criteria crit2 = new Criteria(baseEntityAccTableAccColObj, getMSPOrganization(), 0);
        crit2 = crit2.and(new Criteria(assocEntityAccTableAccColObj, accountIds, 8));
        selectQuery.setCriteria(crit1.or(crit2));
        
        // Sorting by base id and then associated id returns rows grouped per base entity in a
        // stable order.
        selectQuery.addSortColumn(new SortColumn(Column.getColumn(relationshipTable, baseEntityRelationTableIdCol), true));
        selectQuery.addSortColumn(new SortColumn(Column.getColumn(relationshipTable, assocEntityRelationTableIdCol), true));
        
        return ResourcesUtil.getInstance().get(selectQuery);
    }
    
    /**
     * Returns false at the first entry whose status is not "success". A missing status reads as ""
     * and counts as a failure. An empty array returns true.
     */
    private boolean checkAPIResponse(JSONArray response) throws Exception {
        for(int i=0;i<response.length();i++) {
            JSONObject temp = response.getJSONObject(i);
            if (!"success".equals(temp.optString("status"))) {
                return false;
            }
        }
        return true;
    }
    
    public boolean isInactiveAccount(Long accountId) throws Exception
    {
		return getInActiveAccountList().contains(accountId);
    }
    public JSONObject getDcAssocJsonUsingAPI(Long customerId) {
        return getEntityJsonUsingAPI("dcassociation",customerId);
    }
    
    public JSONObject getAccountJsonUsingAPI(Long accountId) {
        return getEntityJsonUsingAPI("account",accountId);
    }

    /**
     * Any failure, including a response without the entityName key, is logged at INFO and yields
     * null, so callers must handle null.
     */
    public JSONObject getEntityJsonUsingAPI(String entityName,Long entityId) {
        try {
            APIResult result = SDPAPIUtil.invokeGetAPI(entityName, entityId, null,
                ServiceDeskUtil.getInstance().getUserIdFromAPIContext(), false, false, false, null).result;
            return result.er.getResultJSON(EntityOperation.GET).getJSONObject(entityName);
        } catch (Exception ex) {
            logger.log(Level.INFO, "Exception when retrieving data via api for entityName: {0}, entityId: {1}", new Object[] {entityName, entityId});
        }
        return null;
    }

    
    /**
     * Unlike getEntityJsonUsingAPI, failures propagate. A response without status or status name
     * throws.
     */
    public boolean isArchivedAccount(Long accountId) throws Exception
    {
    	APIResult result = SDPAPIUtil.invokeGetAPI("account", accountId, null, 
				ServiceDeskUtil.getInstance().getUserIdFromAPIContext(), false, false, false, null).result;
    	
    	return "archived".equals(result.er.getResultJSON(EntityOperation.GET).getJSONObject("account").getJSONObject("status").getString("name"));
    }
	public boolean isInactiveAccountContract(Long contractId) throws Exception
	{
		// Under an MSP license no contract counts as inactive, and no lookup is made.
		if (ServiceDeskUtil.isMSPLicense())
		{
			return false;
		}
		List inactiveAccList = getInActiveAccountList();
		if (inactiveAccList.isEmpty() || inactiveAccList == null)
		{
			return false;
		}
		// The contract's account is looked up only when some account is inactive.
		Long accId = MSPBillingUtil.getInstance().getAccountIdFromContId(
				contractId);
		if (inactiveAccList.contains(accId))
		{
			return true;
		}
		return false;
	}

	public String getInactiveAccountName(Long accountId) throws Exception
	{
		HashMap accountsMap = getInactiveAccountsMap();
		return (String) accountsMap.get(accountId);
	}

	public HashMap getInactiveAccountsMap() throws Exception
	{
		List tables = new ArrayList();
		tables.add("AccountDefinition");
		tables.add("PortalAccounts");
		HashMap inactiveAccMap = (HashMap) MSPCacheUtil.getFromCache("INACTIVE_ACCOUNT_LIST", tables, true);
		if (inactiveAccMap == null)
		{
			inactiveAccMap = new HashMap();
			Row inactiveRow = null;
			DataObject inactiveDO = null;
			SelectQuery sq = new SelectQueryImpl(Table
					.getTable("AccountDefinition"));
			sq.addJoin(new Join("AccountDefinition",
					"PortalAccounts", new String[]
					{ "ORG_ID" }, new String[]
					{ "ACCOUNTID" }, 2));
			sq.addJoin(new Join("PortalAccounts","AccountStatus",
							new String[] { "STATUSID" },
							new String[] { "ID" }, 2));
			sq.addSelectColumn(Column.getColumn("AccountDefinition", "*"));
			sq.addSelectColumn(Column.getColumn("PortalAccounts", "*"));
			sq.setCriteria(getAccountActiveCriteria(false));
			// The query selects inactive accounts, so the BypassAccInactive marker is set on the
			// thread while it runs. The marker is removed only if this call set it, so a caller
			// that set it earlier keeps it after nesting.
			boolean isBypassAlreadySet = false;
			try
			{
				isBypassAlreadySet = MDHThreadLocal.getAdditionalInfo("BypassAccInactive") != null;
				MDHThreadLocal.setAdditionalInfo("BypassAccInactive", true);
				inactiveDO = DataAccessUtil.getInstance().get(sq);
			}
			finally
			{
				if(!isBypassAlreadySet)
				{
					MDHThreadLocal.removeAdditionalInfo("BypassAccInactive");
				}
			}
			Iterator inactiveRows = inactiveDO.getRows("AccountDefinition");
			while (inactiveRows.hasNext())
			{
				inactiveRow = (Row) inactiveRows.next();
				Long accountId =(Long) inactiveRow.get("ORG_ID");
				String accountName = (String) inactiveRow.get("ORG_NAME");
				inactiveAccMap.put(accountId, accountName);
			}
			// An empty map is cached as well, so later calls return it without querying again.
			// Entries are keyed by ORG_ID and map to ORG_NAME, and the cache entry is tied to the
			// AccountDefinition and PortalAccounts tables.
			MSPCacheUtil.addToCache("INACTIVE_ACCOUNT_LIST",inactiveAccMap, tables);
		}
		return inactiveAccMap;
	}

	/**
	 * Exact, case-sensitive match against the names from getAllAccounts(false).
	 */
	public boolean isAccountAvailableInName(String searchName) throws Exception{
		Map accountsMap = getAllAccounts(false);
		Set<String> accNames = new HashSet<String>(accountsMap.values());
		if(accNames.contains(searchName)){
	        return true;
		} else {
			return false;
		}
	}

	/**
	 * Null or empty input returns null. A non-numeric id throws NumberFormatException.
	 */
	public String getCIIDForAccount(String accID) throws Exception{
		if(accID != null && !accID.isEmpty()){
			Long ciid = MSPCMDBUtil.getInstance().getCIIDForAccount(Long.valueOf(accID));
			if(ciid != null){
				return ciid.toString();
			}else{
	     		 return null;
	     	 }
		} else {
			return null;
		}	 
	}
	
	/**
	 * When the account already has a CI, returns this helpdesk's PortalAccounts rows for it.
	 * Otherwise a new PortalAccounts row is built. It is stored, together with the account's super
	 * group and topic group rows, only when mode is "update". In any other mode the unsaved
	 * DataObject is returned for the caller to add. mode must be non-null in that branch.
	 */
	public DataObject addOrUpdatePortalAccountMapping(AccountDefForm form, Long accountId, HttpServletRequest request, String ciTypeId, String mode) throws Exception {
		String ciID = getCIIDForAccount(accountId.toString());
		DataObject addDO = null;
		if(ciID != null && !ciID.isEmpty()){
			SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("PortalAccounts"));
			sqImpl.addSelectColumn(Column.getColumn("PortalAccounts", "*"));
			Criteria criteria =  new Criteria(Column.getColumn("PortalAccounts","ACCOUNTID"), accountId, 0);
			criteria = criteria.and(new Criteria(Column.getColumn("PortalAccounts","HELPDESKID"), MDHThreadLocal.getHelpdesk(), 0));
			sqImpl.setCriteria(criteria);
			DataObject portalAccDO = DataAccessUtil.getInstance().get(sqImpl);
			if(portalAccDO != null){
				return portalAccDO;
			}
		}else {	
			addDO = DataAccessUtil.getInstance().constructDataObject();
			Long helpdeskID = MDHThreadLocal.getHelpdesk();
			Row portalRow = new Row("PortalAccounts");
			portalRow.set("ACCOUNTID", accountId);
			portalRow.set("HELPDESKID", helpdeskID);
			setStatusForNewPortalAccountsRow(portalRow);
			addDO.addRow(portalRow);
			if(mode.equals("update")){
				createSuperGroupForAccount(accountId,getAccNameAcrossPortal(accountId),Boolean.TRUE);
				if(ServiceDeskUtil.isSCPLicense()){
					addDO.merge(getTopicGroupsAccountMappingDO(accountId));
				}
				ResourcesUtil.getInstance().add(addDO);
			}
		}
		return addDO;
	}
	
	public DataObject getTopicGroupsAccountMappingDO(Long accId) throws Exception {
		return getTopicGroupsAccountMappingDO(accId, false);
	}
	
	/**
	 * Maps the account to every topic group marked for all accounts. If the list call fails or
	 * finds none, a single row with TOPICGROUPID -1 is added instead, so the result always holds
	 * at least one row.
	 */
	public DataObject getTopicGroupsAccountMappingDO(Long accId, boolean isAdd) throws Exception {
		DataObject topicGroupMappingDO = ResourcesUtil.getInstance().constructDataObject();
		JSONArray result = new JSONArray();
		JSONObject list_info= new JSONObject();
		JSONObject search_criteria= new JSONObject();
		search_criteria.put("field", "is_allaccounts");
		search_criteria.put("condition", "is");
		search_criteria.put("value", true);
		list_info.put("search_criteria", search_criteria);
		APIRequest apiRequest = SDPAPIUtil.invokeListAPICall("topic_group", list_info, null, ServiceDeskUtil.getInstance().getUserId(), true, false);
		if(SDPAPIUtil.isAPICallSuccessfull(apiRequest)) {
			result = apiRequest.result.getResultJSON(EntityOperation.GET).getJSONArray("topic_groups");
		}
		else{
			// Only the first error message is logged.
			logger.log(Level.INFO, "Error while getting topic group list : {0}",(Object) apiRequest.er.getMessages().get(0));
		}
		if(result != null && !result.isEmpty()){
			for(int i=0; i<result.length();i++){
				JSONObject tgJson = result.getJSONObject(i);
				Long tGrpId = tgJson.getLong("id");
				Row accMappingRow = new Row("TopicGroupAccountMapping");
				accMappingRow.set("TOPICGROUPID", tGrpId);
				accMappingRow.set("ACCOUNTID", accId);
				topicGroupMappingDO.addRow(accMappingRow);
			}
		}else{
			Row accMappingRow = new Row("TopicGroupAccountMapping");
			accMappingRow.set("TOPICGROUPID", -1);
			accMappingRow.set("ACCOUNTID", accId);
			topicGroupMappingDO.addRow(accMappingRow);
		}
		return topicGroupMappingDO;
	}
	
	public Vector getAccAddFieldForBR() throws Exception {
		Vector vec = new Vector();
		vec = MSPDeskUtil.getInstance().getCustomModuleFieldsForTemplate("Account");
		return vec;
	}

    public void copyAccToPortals(Long accountID) throws Exception {
		copyAccToPortals(new String[] {accountID.toString()}, MDHThreadLocal.getHelpdesk());	
	}
	
	/**
	 * Switches the thread's helpdesk to portalID for the whole copy and restores the previous one
	 * in finally, even on failure. Accounts already in the target portal are skipped. Each account
	 * is added separately, so those copied before a failure stay copied, and any failure is
	 * rethrown as one generic exception.
	 */
	public void copyAccToPortals(String[] accountIDs, Long portalID) throws Exception {
		Long defaultHelpDeskId = MDHThreadLocal.getHelpdesk();
		try {
			MDHThreadLocal.setHelpdeskId(portalID);
			// The portal's accounts are read once before the loop, so an id repeated in accountIDs
			// is processed twice.
			Map portalAccounts = AccountUtil.getInstance().getAllAccounts(false);
			for (String accountID : accountIDs) {
				Long accID = Long.valueOf(accountID);
				if(!portalAccounts.containsKey(accID)) {
					Long salesRepID = null;
					Vector salesRepVec = getSalesRepForAccount(Long.valueOf(accID.longValue()));
					if((salesRepVec != null) && (!salesRepVec.isEmpty())) {
						salesRepID = (Long)salesRepVec.get(0);
					}
					HashMap salesRepMap = getAllSalesReps();
					// Only the first sales rep is used, and it is associated with the instance
					// when this portal does not list it yet.
					if((salesRepID != null) && (!salesRepMap.containsKey(salesRepID))) {
						MSPUserAdminUtil.getInstance().associateAccountMangerToInstance(salesRepID);
					}
					DataObject addDO = DataAccessUtil.getInstance().constructDataObject();
					Row portalRow = new Row("PortalAccounts");
					portalRow.set("ACCOUNTID", accID);
					portalRow.set("HELPDESKID", portalID);
					portalRow.set("SALESREP_ID", salesRepID);
					setStatusForNewPortalAccountsRow(portalRow);
					addDO.addRow(portalRow);
					// A missing name fails with a NullPointerException here, which ends up as the
					// generic exception.
					String accName = getAllPortalAccounts().get(accID).toString();
					createSuperGroupForAccount(accID,accName,Boolean.TRUE);
					if(ServiceDeskUtil.isSCPLicense()){
						addDO.merge(getTopicGroupsAccountMappingDO(accID));
					}
					ResourcesUtil.getInstance().add(addDO);					
				}			
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			throw new Exception("Unable to copy Accounts To Portals");
		}
		finally {
			MDHThreadLocal.setHelpdeskId(defaultHelpDeskId);	
		}
	}
	
	/**
	 * Counts organizations created between midnight (days - 1) days ago and now. For days = 1 the
	 * window starts at today 00:00, and for days = 7 at midnight six days ago. A lenient Calendar
	 * rolls a day of month below 1 into the previous month, so day 3 with days = 7 gives the 27th,
	 * 28th, 29th or 30th of the month before. For days = 0 the start is tomorrow's midnight, so
	 * nothing matches.
	 */
	public int getRecentAccountsCount(int days) throws Exception{
		SelectQuery sq = new SelectQueryImpl(Table.getTable("SDOrganization"));
		sq.addSelectColumn(Column.getColumn("SDOrganization", "*"));
		Join j1 = new Join("SDOrganization", "PortalAccounts", new String[]{"ORG_ID"} ,new String[]{"ACCOUNTID"}, "SDOrganization", "PortalAccounts", 2);
		sq.addJoin(j1);
		Calendar cal = Calendar.getInstance();
		Long to = cal.getTimeInMillis();
		cal.set(Calendar.DAY_OF_MONTH, (cal.get(Calendar.DAY_OF_MONTH))-(days-1));
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		Long from = cal.getTimeInMillis();
		Column dateColumn = Column.getColumn("SDOrganization", "CREATEDTIME");
		Criteria crit = new Criteria(dateColumn, from, 4);
		crit = crit.and(new Criteria(dateColumn, to, 6));
		sq.setCriteria(crit);		
		DataObject dObj = DataAccessUtil.getInstance().get(sq);
		int count = dObj.size("SDOrganization");
		if(count < 0) {
			count = 0;
		}
		return count;
	}
	
	/**
	 * The account manager column is selected only when sales reps are enabled, matching the
	 * AaaUser condition in getAccountsListViewSearchCriteria.
	 */
	public SelectQuery getAccountsListViewSelectQuery() throws Exception {
        SelectQuery query = new SelectQueryImpl(new Table("AccountDefinition"));
        query.addJoin(new Join("AccountDefinition", "PortalAccounts", new String[]{"ORG_ID"}, new String[]{"ACCOUNTID"},2));
        query.addJoin(new Join("AccountDefinition","SDOrganization", new String[]{"DEFAULTSITEID"}, new String[]{"ORG_ID"}, 1));
        query.addJoin(new Join("PortalAccounts","AccountStatus", new String[]{"STATUSID"}, new String[]{"ID"}, 1));
        query.addJoin(new Join("AccountDefinition","SDOrgContactInfo", new String[]{"ORG_ID"}, new String[]{"ORG_ID"}, 1));
        query.addJoin(new Join("SDOrgContactInfo","AaaContactInfo",new String[]{"CONTACTINFO_ID"}, new String[]{"CONTACTINFO_ID"}, 1 ));
        query.addJoin(new Join("AccountDefinition","SDOrgPostalAddr",new String[]{"ORG_ID"}, new String[]{"ORG_ID"}, 1));
        query.addJoin(new Join("SDOrgPostalAddr","AaaPostalAddress",new String[]{"POSTALADDR_ID"}, new String[]{"POSTALADDR_ID"}, 1 ));
        query.addJoin(new Join("PortalAccounts","AaaUser",new String[]{"SALESREP_ID"},new String[]{"USER_ID"},1 ));
        query.addSelectColumn(Column.getColumn("AccountDefinition","*"));
        query.addSelectColumn(Column.getColumn("ImpactDefinition","NAME", "BUSINESS_IMPACT"));       
        query.addSelectColumn(Column.getColumn("PortalAccounts","*"));
        query.addSelectColumn(Column.getColumn("SDOrganization", "NAME","NAME"));
        query.addSelectColumn(Column.getColumn("AaaContactInfo","*"));
        query.addSelectColumn(Column.getColumn("AaaPostalAddress","*"));
        query.addSelectColumn(Column.getColumn("PortalAccounts","*"));
        query.addSelectColumn(Column.getColumn("AccountDefinition","ORG_ID","ORG_ID"));
        query.addSelectColumn(Column.getColumn("AaaPostalAddress","POSTALCODE", "POSTAL_CODE"));
        if (FeatureConfigurator.IS_SALESREP_ENABLED) {
        	query.addSelectColumn(Column.getColumn("AaaUser","FIRST_NAME", "ACCOUNT_MANAGER"));
        }
        return query;
	}
	
	/**
	 * Any one column matching the keyword is enough. The columns come from the tables joined in
	 * getAccountsListViewSelectQuery, so this criteria is meant for that query.
	 */
	public Criteria getAccountsListViewSearchCriteria(String keyword) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("AccountDefinition","ORG_NAME"), keyword, 2, false);
        criteria = criteria.or(new Criteria(Column.getColumn("AccountDefinition","SUPPORT_EMAIL"),keyword,2, false));
        criteria = criteria.or(new Criteria(Column.getColumn("AccountDefinition","LOGIN_URI"),keyword, 2, false));
        criteria = criteria.or(new Criteria(Column.getColumn("SDOrganization","NAME"),keyword, 2, false));
        criteria = criteria.or(new Criteria(Column.getColumn("ImpactDefinition","NAME"),keyword, 2, false));
        criteria = criteria.or(new Criteria(Column.getColumn("AccountDefinition","LOGIN_WEBURI"),keyword, 2, false));
        criteria = criteria.or(new Criteria(Column.getColumn("AaaContactInfo","EMAILID"),keyword, 2, false));
        criteria = criteria.or(new Criteria(Column.getColumn("AaaContactInfo","FAX"),keyword, 2, false));
        criteria = criteria.or(new Criteria(Column.getColumn("AaaContactInfo","LANDLINE"),keyword, 2, false));
        criteria = criteria.or(new Criteria(Column.getColumn("AaaContactInfo","WEB_URL"),keyword, 2, false));
        criteria = criteria.or(new Criteria(Column.getColumn("AaaPostalAddress","DOOR_NO"),keyword, 2, false));
        criteria = criteria.or(new Criteria(Column.getColumn("AaaPostalAddress","STREET"),keyword, 2, false));
        criteria = criteria.or(new Criteria(Column.getColumn("AaaPostalAddress","CITY"),keyword, 2, false));
        criteria = criteria.or(new Criteria(Column.getColumn("AaaPostalAddress","LANDMARK"),keyword, 2, false));
        criteria = criteria.or(new Criteria(Column.getColumn("AaaPostalAddress","STATE"),keyword, 2, false));
        criteria = criteria.or(new Criteria(Column.getColumn("AaaPostalAddress","COUNTRY"),keyword, 2, false));
        criteria = criteria.or(new Criteria(Column.getColumn("AaaPostalAddress","POSTALCODE"),keyword, 2, false));
        if (FeatureConfigurator.IS_SALESREP_ENABLED) {
        	criteria = criteria.or(new Criteria(Column.getColumn("AaaUser","FIRST_NAME"),keyword, 2, false));
        }
		return criteria;
	}
	
    /**
     * These defaults report no sub-accounts and no parent accounts. The SCP helpers return empty
     * details or the given DataObject unchanged.
     */
    public boolean isSubAccount(Long accountID) throws Exception {
    	return false;
    }

    public Long getSubAccID(String name) throws Exception {
    	return null;
    }

    public String getSubAccountName(Long accountID) throws Exception {
    	return null;
    }

    public String getParentAccountName(Long subaccountID) throws Exception {
    	return null;
    }

    public HashMap getAllSubAccounts() throws Exception {
    	return new HashMap();
    }

    public LinkedHashMap setSCPDefaultDetails(Long accountID, DataObject accDO) throws Exception {
    	LinkedHashMap defDetails = new LinkedHashMap();
    	return defDetails; 
    }

    public Long getParentAccountID(Long subaccountID) throws Exception {
    	return null;
    }
    
    protected String getAccountNameFromForm(AccountDefForm f) throws Exception {
    	return f.getAccountName();
    }
    
    protected DataObject setSCPAccountDetails(AccountDefForm f, DataObject serverDO) throws Exception {
    	return serverDO;
    }
    
}
