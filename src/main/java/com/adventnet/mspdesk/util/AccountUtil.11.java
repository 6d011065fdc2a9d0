package com.adventnet.mspdesk.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.cmdb.util.MSPCMDBUtil;
import com.adventnet.servicedesk.setup.util.AdminOperationalUtil;
import com.adventnet.servicedesk.utils.AccountUtilStub;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mspdesk.mspapi.util.MSPAPIAdminUtil;
import com.calvodex.servicedesk.framework.util.SDRequestWrapper;
import com.calvodex.servicedesk.template.request_templates.RequestTemplateAPIHandler;
import com.calvodex.servicedesk.utils.MSPUserGroupUtil;
import com.calvodex.servicedesk.utils.TemplateAccountDetails;
import com.calvodex.servicedesk.utils.TemplateToGroupUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.collections.CollectionUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Account and site lookups for MSP mode. Several methods read per-request values from the
 * MSPThreadLocal map, and setDetailsInThreadLocal is what fills that map.
 */
public class AccountUtil implements AccountUtilStub {

    private static Logger logger = Logger.getLogger(AccountUtil.class.getName());

    /**
     * Wraps the mapping of one item into a single-element array, holding global flag, available
     * and selected ids and names.
     */
    public JSONArray getAccMappingList(String itemTable, String itemIdCol, String allAccountsColumn, String module, String id, boolean isGlobalSupported, String mappingTable, String mappingIdCol, String accountColumn) throws Exception {
        TemplateAccountDetails accDetails = new TemplateAccountDetails(itemTable, itemIdCol, allAccountsColumn, module, id, isGlobalSupported, mappingTable, mappingIdCol, accountColumn);
        JSONArray accountsArray = new JSONArray();
        JSONObject accountsJson = new JSONObject();
        accountsJson.put("isGlobal", accDetails.getIsGlobal());
        accountsJson.put("availableAccountIds", accDetails.getAvailableAccountIds());
        accountsJson.put("availableAccountNames", accDetails.getAvailableAccountNames());
        accountsJson.put("selectedAccountIds", accDetails.getSelectedAccountIds());
        accountsJson.put("selectedAccountNames", accDetails.getSelectedAccountNames());
        accountsArray.put(accountsJson);
        return accountsArray;
    }

        /**
         * Returns site id to display name in result order. Sites are limited to the user's sites
         * unless the user may view all. The other filters narrow that set further.
         */
        public Map getSiteAccountList(Long[] accountId, boolean isActiveSitesAlone, Integer  noOfSiteToBeFetched, String siteSearchText, boolean appendAccountName) throws Exception
        {
            SelectQuery query = new SelectQueryImpl(Table.getTable("AccountSiteMapping"));
            query.addJoin(new Join("AccountSiteMapping","SDOrganization", new String[]{"SITEID"},new String[]{"ORG_ID"},2));
            query.addJoin(new Join("AccountSiteMapping","AccountDefinition", new String[]{"ACCOUNTID"},new String[]{"ORG_ID"},2));
            query.addJoin(new Join("AccountSiteMapping", "SiteDefinition", new String[]{"SITEID"}, new String[]{"SITEID"}, 2));

            Map resources = (HashMap) MSPThreadLocal.get();
            Long userId = ServiceDeskUtil.getInstance().getUserId();

            // Entry "14" is put by setDetailsInThreadLocal. If the map is null, the entry is
            // absent or it is not a Boolean, the line throws, and the catch recomputes the flag
            // instead.
            boolean viewAll = false;
            try{
                viewAll = (Boolean) resources.get("14");
            }catch(Exception e){
                // In that fallback the user sees all sites only when holding none of the four
                // scoped-view roles. Holding any one of them limits the result to the user's own
                // sites.
                viewAll = true;
                String[] viewScope = {"ViewScopedReq", "ViewQueueReq", "ViewAssociatedAccountData", "ViewAssociatedSiteData"};
                for(int i=0; i < viewScope.length; i++) {
                    viewAll &= !ServiceDeskUtil.getInstance().isUserContainsRole(viewScope[i], userId);
                }
            }

            Vector siteList = null;

            if(!viewAll){
                siteList = new Vector(getUserSites(userId));
            }else{
                siteList =  new Vector(getAllSites().keySet());
            }

            Criteria criteria  = new Criteria(Column.getColumn("SiteDefinition", "SITEID") ,siteList.toArray(new Long[siteList.size()]) ,8   , false);



            // A null array or a first element of 0 means no account filter. Only the first element
            // is compared with 0, so {0, 5} also applies no account filter.
            if( accountId!=null &&  accountId[0] != 0){
                criteria = criteria.and(new Criteria(Column.getColumn("AccountDefinition", "ORG_ID") ,(Object[])accountId ,8   , false));
            }
            // Blank or whitespace-only text adds no filter. Otherwise the text is wrapped in '*'
            // on both sides and may match either the site name or the account name.
            if(siteSearchText != null && !"".equals(siteSearchText.trim())){
                Criteria c = new Criteria(Column.getColumn("SDOrganization", "NAME") ,"*"+siteSearchText+"*" ,2 ,false);
                c = c.or(new Criteria(Column.getColumn("AccountDefinition", "ORG_NAME") ,"*"+siteSearchText+"*" ,2 ,false));
                criteria = criteria.and(c);
            }
            if(isActiveSitesAlone){
                criteria = criteria.and(new Criteria(Column.getColumn("SiteDefinition", "ISDELETED"), Boolean.FALSE, 0));
            }

            query.setCriteria(criteria);
            query.addSelectColumn(Column.getColumn("AccountSiteMapping", "ACCOUNTID"));
            query.addSelectColumn(Column.getColumn("AccountSiteMapping", "SITEID"));
            query.addSelectColumn(Column.getColumn("SDOrganization", "NAME"));
            query.addSelectColumn(Column.getColumn("SDOrganization", "ORG_ID"));
            query.addSelectColumn(Column.getColumn("AccountDefinition", "ORG_NAME"));
            query.addSelectColumn(Column.getColumn("AccountDefinition", "ORG_ID"));
            DataObject accSiteListDO = DataAccessUtil.getInstance().get(query);
            Map allSite = new LinkedHashMap();

            if(accSiteListDO!=null) {
                // The count starts at 1, so a limit of 3 returns right after the third row is
                // stored. A limit of 0 or less returns after the first row. A repeated SITEID
                // overwrites its entry, so the map can hold fewer entries than rows read.
                int count = 1;
                String siteName = null;
                String accountName = null;
                Iterator it = accSiteListDO.getRows("AccountSiteMapping");
                while(it.hasNext()) {
                    Row row = (Row)it.next();
                    // Names are found by id within the same DataObject rather than taken from the
                    // joined row. A missing match here throws a NullPointerException.
                    siteName = (String)accSiteListDO.getRow("SDOrganization",new Criteria(Column.getColumn("SDOrganization","ORG_ID"), (Long)row.get("SITEID"),0)).get("NAME");
                    accountName = (String)accSiteListDO.getRow("AccountDefinition",new Criteria(Column.getColumn("AccountDefinition","ORG_ID"), (Long)row.get("ACCOUNTID"),0)).get("ORG_NAME");
                    // With appendAccountName the value reads "site, account", for example "Main,
                    // Retail".
                    if(appendAccountName){
                        allSite.put((Long)row.get("SITEID"), siteName +", "+accountName);
                    }else{
                        allSite.put((Long)row.get("SITEID"), siteName);
                    }

                    if(noOfSiteToBeFetched!= null && count >= noOfSiteToBeFetched){
                        return allSite;
                    }
                    count++;
                }
                return allSite;
            }
            return allSite;
        }
        
     /**
      * Sites of one account, sorted by site name ascending. Only SDOrganization rows are read into
      * the map.
      */
     public Map getAllMatchingSites (Long accId , boolean isActiveSitesAlone , Integer  noOfSiteToBeFetched , String siteSearchText) throws Exception{
		Map allSite = new LinkedHashMap();
        SelectQuery sq = new SelectQueryImpl(Table.getTable("SiteDefinition"));
        sq.addJoin(new Join("SiteDefinition","SDOrganization",new String[] {"SITEID"},new String[]{"ORG_ID"} ,2));
        sq.addJoin(new Join("SiteDefinition","AccountSiteMapping",new String[] {"SITEID"},new String[]{"SITEID"} ,2));

        sq.addSelectColumn(Column.getColumn("SiteDefinition" ,"*"));
        sq.addSelectColumn(Column.getColumn("SDOrganization" ,"*"));

        sq.addSortColumn(new SortColumn(Column.getColumn("SDOrganization" ,"NAME"),true));
        Criteria cri = new Criteria(Column.getColumn("AccountSiteMapping" ,"ACCOUNTID") ,accId ,0);

        if(isActiveSitesAlone){
            cri = cri.and(new Criteria(Column.getColumn("SiteDefinition", "ISDELETED"), Boolean.FALSE, 0));
        }
        if(siteSearchText != null && !"".equals(siteSearchText.trim())){
            cri = cri.and(new Criteria(Column.getColumn("SDOrganization", "NAME"), siteSearchText, 12, false));
        }

        sq.setCriteria(cri);
        if(noOfSiteToBeFetched!=null){
            sq.setRange(new Range(1, 3));
        }
        DataObject doWO = DataAccessUtil.getInstance().get(sq);
        Iterator it = doWO.getRows("SDOrganization");
        while(it.hasNext()){
                Row row = (Row)it.next();
                allSite.put((Long)row.get("ORG_ID"), (String)row.get("NAME"));
        }
        return allSite;

    }
    /**
     * Changes only entry "1" of the current map. The id is stored as a String because
     * getThreadLocalAccount parses it back. A null accountid throws a NullPointerException.
     */
    public void setThreadLocalAccount(Long accountid)
    {
        HashMap map = MSPThreadLocal.get();
        map.put("1",  accountid.toString());
        MSPThreadLocal.set(map);
    }
    

    /**
     * Replaces the whole thread-local map, so anything set earlier on this thread is dropped,
     * including "1" from setThreadLocalAccount. Entry "12" is present only when paramsMap is
     * non-null.
     */
    public void setDetailsInThreadLocal(HttpServletRequest request, String persistentAccountId, String className, Map paramsMap, Long userId) throws Exception{
        HashMap map = new HashMap();
        map.put("15", request);
        map.put("17", new SDRequestWrapper(request));
        map.put(  "1",  persistentAccountId);
        map.put( "10", className);
        map.put("11", ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin", userId));
        if(paramsMap != null) {
            map.put("12", paramsMap);
        }
        map.put("13", getUserAccounts(userId));
        map.put("14", MSPAPIAdminUtil.getInstance().canUserViewAll(userId));
        MSPThreadLocal.set(map);
    }

    /**
     * Returns the ACCOUNTID of the site the change belongs to, or null when the DataObject is
     * null.
     */
    public Long getAccountForChange(Long changeId) throws Exception{
        Long accountId = null;
        
        SelectQuery sql = new SelectQueryImpl (Table.getTable("ChangeDetails"));
        Join accountJoin = new Join ("ChangeDetails", "AccountSiteMapping", new String [] {"SITEID"}, new String [] {"SITEID"}, 2);
        sql.addSelectColumn(Column.getColumn("AccountSiteMapping", "*"));
        sql.addJoin(accountJoin);
        Criteria cri = new Criteria (Column.getColumn("ChangeDetails", "CHANGEID"), changeId, 0);      
        sql.setCriteria(cri);
        logger.log(Level.FINE, "Query to be executed for retrieving account id for change:{0}", RelationalAPI.getInstance().getSelectSQL(sql));
        DataObject accChangeDO = DataAccessUtil.getInstance().get(sql); 
        
        if(accChangeDO != null){
            Row row  = accChangeDO.getFirstRow("AccountSiteMapping");
            accountId=(Long)row.get("ACCOUNTID");
        }
        return accountId;
    }

    
    /*
     * Checks whether the category is mapped to the given account, either because
     * it is global to all the accounts (-1) or because the account is in its list
     * of associated accounts.
     * 
     * @accountId - the account id to be checked for association with category
     * @catId - the category Id which is needs to be checked if there is an association with the account
     * @return - "true" if the account and categoy is mapped otherwise "false" 
     */
    public boolean checkCategoryAccountAssociation(Long accountId, Long catId) throws Exception {
        MSPAGMappingUtil mspCategoryUtil = MSPAGMappingUtil.getInstance("category");
        ArrayList<Long> categoryAccounts = mspCategoryUtil.getAccountsForTemplate(catId);
        
        // -1L is boxed to Long, so it matches the Long elements. An int literal would box to
        // Integer and never match. -1 marks a category mapped to all accounts.
        return categoryAccounts.contains(-1L) || categoryAccounts.contains(accountId);
	}

    /**
     * The site is looked up again after getOrCreateAccount, because that call also receives
     * siteName. The site is created only if both lookups return null.
     */
    public Long getOrCreateSite(String siteName,String accountName) throws Exception
    {
        Long siteId = getSiteId(accountName , siteName);
        if(siteId == null){
            Long accountID = getOrCreateAccount(accountName, siteName);
            siteId = getSiteId(accountName , siteName);
            if(siteId == null){
                siteId = createSite(siteName, accountID);
            }
        }
        return siteId;
    }

        @Override
    public Long getThreadLocalAccount()
    {
      // Throws NumberFormatException when entry "1" is absent, and a NullPointerException when no
      // map is set on this thread.
      return Long.valueOf((String)MSPThreadLocal.get().get("1"));
    }
    
    /**
     * Returns false for a non-numeric string, an unknown account, a refused account or any
     * exception. Every false path logs the user's permitted accounts.
     */
    public boolean isUserAuthorizedForAccount(String account) {
        try {
            Long accountId = Long.valueOf(account);
            if(getAccountName(accountId) == null  ){
                logger.info("Invalid account id");
                return false;
            }
            if (isUserPermittedForAccount(accountId, null, false)) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        try {
            logger.log(Level.INFO, "User is authorized only for these accounts {0}", getUserAccounts(ServiceDeskUtil.getInstance().getUserId()));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    private HashMap<String, HashSet> fieldMap = new HashMap<>();

    /**
     * The base field list is kept per product name in fieldMap on this instance. The two named
     * products are excluded from the extra fields and from CI attributes.
     */
    public HashSet getAccountFields(String productName) throws Exception {
        logger.log(Level.INFO, "Inside getAccountFields()");
        boolean isIncluded = true;
        if("ZohoInvoice".equals(productName) || "ZohoBooks".equals(productName)){
            isIncluded = false;
        }
        LinkedHashSet<String> accountFields = new LinkedHashSet();
        if(fieldMap.containsKey(productName)){
            accountFields = (LinkedHashSet) fieldMap.get(productName);
        } else {
        	accountFields.add("Account Name");
            accountFields.add("Description");
            accountFields.add("DoorNumber");
            accountFields.add("Street");
            accountFields.add("City");
            accountFields.add("State");
            accountFields.add("Country");
            accountFields.add("EmailId");
            accountFields.add("Landline");
            accountFields.add("Fax");
            accountFields.add("PostalCode");
            accountFields.add("WebUrl");
            if (!ServiceDeskUtil.isSCPLicense() && isIncluded) {
                accountFields.add("SupportMailAddress");
                accountFields.add("DefaultSiteName");
                accountFields.add("BusinessImpact");
                accountFields.add("Landmark");
            }
            fieldMap.put(productName, accountFields);
        }
        if(isIncluded){
            MSPCMDBUtil.getInstance();
            String ciTypeId = getAccountCITypeID().toString();

            HashMap attributeMap = (HashMap) MSPCMDBUtil.getInstance().getAttributeMap(new Long(ciTypeId));
            if(attributeMap != null && !attributeMap.isEmpty()){
                Iterator attrItr = attributeMap.keySet().iterator();
            while(attrItr.hasNext()){
                String att = attrItr.next().toString();
                // Attribute names containing "CI_" are left out of the returned set.
                if(!att.contains("CI_")){
                accountFields.add(att);
                }
              }
            }
        }
        return accountFields;
    }

    private static List accountCacheTables;

    /**
     * Returns null for a null id. The name comes from the read-only account cache. When that gives
     * null, an empty string or the text "null", every account row is scanned for the id. The name
     * stays null if no row matches.
     */
    public JSONObject getAccountJSON(Long accId) throws Exception {
        JSONObject accJSON = null;
        if(accId != null){
            accJSON = new JSONObject();
            String accName = (String)getAllAccounts_ReadOnly().get(accId);
             if(accName == null || ("").equals(accName) || "null".equals(accName)){
                  SelectQueryImpl query = new SelectQueryImpl(Table.getTable("AccountDefinition"));
                  query.addSelectColumn(Column.getColumn("AccountDefinition", "ORG_ID"));                  
                  query.addSelectColumn(Column.getColumn("AccountDefinition", "ORG_NAME"));                
                  DataObject dObject = (DataObject) DataAccessUtil.getInstance().get(query);
                  
                  Iterator accountRows = dObject.getRows("AccountDefinition");
                  Long accountId;
                  Row accountRow = null;
                  
                  while(accountRows.hasNext()){
                      accountRow = (Row)accountRows.next();
                      accountId = (Long)accountRow.get("ORG_ID");
                      
                      if(accId.equals(accountId)){
                     accName = (String)accountRow.get("ORG_NAME");
                      break;
                      }
                      
                  }
             }
            accJSON.put("id", accId);
            accJSON.put("name", accName);
        }
        return accJSON;
    }

        /**
         * Same as the two-argument form with inactive sites included.
         */
        public JSONArray getSiteJSONForAccount(Long accId) throws Exception{
            return getSiteJSONForAccount(accId, false);
        }


  public JSONArray getSiteJSONForAccount(Long accId, boolean isActiveSitesAlone) throws Exception {
        JSONArray siteJSON = null;
        siteJSON = getSiteJSONForAccount(new Long[]{accId}, isActiveSitesAlone, null, null, false);
        return siteJSON;
    }

    public JSONArray getSiteJSONForAccount(Long[] accId, boolean isActiveSitesAlone) throws Exception {
        JSONArray siteJSON = null;
        siteJSON = getSiteJSONForAccount(accId, isActiveSitesAlone, null, null, false);
        return siteJSON;
    }

    /**
     * Ids are written as strings. Entries follow the order of getSiteAccountList, including its
     * limit and search filter.
     */
    public JSONArray getSiteJSONForAccount(Long[] accId, boolean isActiveSitesAlone, Integer  noOfSiteToBeFetched,String siteSearchText, boolean appendAccountName) throws Exception {
        JSONArray siteJSON = new JSONArray();
        Map siteMap = getSiteAccountList(accId, isActiveSitesAlone, noOfSiteToBeFetched, siteSearchText, appendAccountName);
        Iterator siteIter = siteMap.keySet().iterator();

        while(siteIter.hasNext()) {
            Long siteId = (Long) siteIter.next();
            String siteName = (String)siteMap.get(siteId);
            JSONObject json = new JSONObject();

            json.put("id",siteId.toString());
            json.put("name",siteName);
            siteJSON.put(json);
        }

        return siteJSON;
    }

    /**
     * When isGlobal is true or the array is null, cri stays null here and only the base group
     * query's own criteria are kept.
     */
    public JSONArray getSupportGroupForAccount(Long[] accIdsLong,boolean isGlobal) throws Exception {
        JSONArray groupJsonArray = new JSONArray();
        Criteria cri = null;

        if((accIdsLong!=null &&  accIdsLong.length >= 0) && !(isGlobal)){
            cri = getAccountBasedCriteriaForSupportGroups(accIdsLong);
        }
        SelectQueryImpl sql = (SelectQueryImpl) TemplateToGroupUtil.getInstance().getGroupsListToRequestQuery();
        cri = sql.getCriteria().and(cri);
        sql.setCriteria(cri);
        DataObject allQueueDO = (DataObject)ResourcesUtil.getInstance().get(sql);
        TreeMap groupMap = TemplateToGroupUtil.getInstance().getGFromDO(allQueueDO);
        groupJsonArray = RequestTemplateAPIHandler.getInstance().convertTreeMapToJSONArray(groupMap);

        return groupJsonArray;
    }

/**
     * To get criteria of account based support groups, based on the sites present in the account
     * @param accIdsLong the account ids whose sites are considered
     * @return criteria on the site of the support groups
     */
    public Criteria getAccountBasedCriteriaForSupportGroups(Long[] accIdsLong) throws Exception {
        String tableName = "QueueDefinition";
        String queueIDColumn = "QUEUEID";
        String queueNameColumn = "QUEUENAME";
        String siteIdColumn = "SITEID";

        // Sites that refer to another site's settings pull in that site, so its groups match as
        // well. Example: account sites {10, 11}, where 11 refers to 20, give an IN list of {10,
        // 11, 20}.
        Set grpReferSiteIds = ServiceDeskUtil.getInstance().getPureReferedSites(4).keySet();//get all valid referSite Ids.
        Map sitesMap = AccountUtil.getInstance().getSitesForAccounts(accIdsLong, ServiceDeskUtil.getInstance().getUserId(), false);
        Set siteIds = new HashSet(sitesMap.keySet());//get sites of account.
        // CollectionUtils.intersection returns an ArrayList, which makes this cast hold. An empty
        // intersection skips the refer handling.
        ArrayList referSiteIds = (ArrayList) CollectionUtils.intersection(siteIds, grpReferSiteIds);//get site which refers the valid settingsSiteId.
        boolean siteReferingdefaultSettings = false;

        if(!referSiteIds.isEmpty()){
            Iterator referSiteIdsItr = referSiteIds.iterator();
            while(referSiteIdsItr.hasNext()){
                Long referSiteId = (Long) referSiteIdsItr.next();
                Long referedSiteId = AdminOperationalUtil.getInstance().getReferedSiteID(referSiteId, 4);
                if(referedSiteId != null){
                    if(!siteIds.contains(referedSiteId)){
                        siteIds.add(referedSiteId); //add its refer siteId to the sites of "siteIds",so that it's default queues can be considered.
                    }
                }else{
                    // A referring site with no referred id uses default settings, so groups with a
                    // null SITEID are added through the OR below.
                    siteReferingdefaultSettings = true; //if there is any site with default settings, then its default queues also should be considered.
                }
            }
        }
        Criteria cri = new Criteria(Column.getColumn(tableName, siteIdColumn), siteIds.toArray(), 8);
        if(siteReferingdefaultSettings)
            cri = cri.or(new Criteria(Column.getColumn(tableName, siteIdColumn), null, 0));
        return cri;

    }
    public  JSONArray getUserGroupsForAccount(Long[] accountId) throws Exception
    {
           DataObject ugDobj = MSPUserGroupUtil.getInstance().getUsergroupsDOForAccounts(accountId,null);
           TreeMap ugMap = MSPUserGroupUtil.getInstance().getUGFromDO(ugDobj);
           return RequestTemplateAPIHandler.getInstance().convertTreeMapToJSONArray(ugMap);
           
    }
    
    public JSONArray getCategoriesForAccount(Long[] accountId)throws Exception
    {
        DataObject catDobj = MSPDeskUtil.getInstance().getCategoryDO(accountId, true, true);
        return getAsJSONArray(catDobj, null, "CategoryDefinition", "CATEGORYID", "CATEGORYNAME");
    }

    /**
     * Each matching row becomes {"id": string, "name": name}. A null id in a row throws a
     * NullPointerException.
     */
    public JSONArray getAsJSONArray(DataObject dObj, Criteria criteria,String tableName,String idColumn,String nameColumn) throws Exception
    {
        JSONArray returnJSONArray = new JSONArray();
        JSONObject idnameJSON = new JSONObject();
        Iterator iter=dObj.getRows(tableName, criteria);
        while(iter.hasNext())
        {
            Row row = (Row)iter.next();
            Long id = (Long)row.get(idColumn);
            String name = (String)row.get(nameColumn);
            idnameJSON = new JSONObject();
            idnameJSON.put("id", id.toString());
            idnameJSON.put("name", name);
            returnJSONArray.put(idnameJSON);
        }
        return returnJSONArray;

    }

}
