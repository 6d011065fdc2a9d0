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
import com.adventnet.servicedesk.utils.AccountUtilStub;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mspdesk.mspapi.util.MSPAPIAdminUtil;
import com.calvodex.servicedesk.utils.TechSiteMappingUtil;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONException;

public class AccountUtil implements AccountUtilStub {

    // To specify this as thread safe
    private static class ObjectHolder {

        public static AccountUtil instance;
        static {
            try {
                ServiceDeskUtil.getInstance();
                // A class registered under ACCOUNT_UTIL takes precedence; a plain AccountUtil is
                // only the fallback.
                instance = (AccountUtil) ServiceDeskUtil.getUtilClassInstance("ACCOUNT_UTIL", null);
                if (instance == null) {
                    instance = new AccountUtil();
                }
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Unable to instantiate class for AccountUtil:", e);
            }
        }
    }

    public static AccountUtil getInstance() {
        return AccountUtil.ObjectHolder.instance;
    }

    private static Logger logger = Logger.getLogger(AccountUtil.class.getName());

    public static final List ACCOUNTATTAHCMENTSTABLES = new ArrayList(); //NO I18N

    private static final List ACCOUNTDETAILS_REQUEST_TABLES = new ArrayList();
    private static final List ACCOUNTTAB_CONFIGURED_FIELDS_TABLES = new ArrayList();

    private static final List<String> TECH_ACCOUNTS_TABLES = new ArrayList<>();

    private static final List<String> ACCOUNTDEF_TABLE = new ArrayList<>();
    private static final List<String> ACCOUNTPORTAL_TABLE = new ArrayList<>();

    private StringBuffer logMessage = new StringBuffer();
    private static SDResourceBundle bnd;

    private static final HashMap ACCOUNT_FIELDS_INTERNAL_NAME_MAP = new HashMap();
    private static final HashMap ACCOUNT_FIELDS_DISPLAY_NAME_MAP = new HashMap();
    public static final JSONArray MSP_RESERVED_KEY;
    public static boolean isValueInJSONArray(JSONArray array, String value) {
        int i, len = array.length();
        for (i = 0; i < len; i++) {
            try {
                // A non-string element throws JSONException, which is printed and skipped. A null
                // value never matches.
                if (!array.getString(i).equals(value))
                    continue;
                return true;
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }
        return false;
    }
    public boolean isUserPermittedForAccount(Long accountId,String module) throws Exception {
        return isUserPermittedForAccount(accountId, module, true);
    }

    public boolean isUserPermittedForAccount(Long accountId,String module,boolean forAllSites) throws Exception {
        ServiceDeskUtil sd = ServiceDeskUtil.getInstance();
        if(sd.isUserContainsRole("SDAdmin")) {
            return true;
        } else {
            if(sd.isUserContainsRole("ViewScopedReq") || sd.isUserContainsRole("ViewQueueReq") || sd.isUserContainsRole("ViewAssociatedAccountData") || sd.isUserContainsRole("ViewAssociatedSiteData")){
                // referConfigId 3 is passed so that the refer-site exclusion in getAccountSiteMap
                // applies to this check.
                Map sites = getSitesForAccounts(new Long[] {accountId},sd.getUserId(),false,3);
                // SDAccountAdmin is always checked as "any site", whatever the caller asked for.
                if(sd.isUserContainsRole("SDAccountAdmin")){
                    forAllSites = false;
                }
                if(sites != null && sites.size() > 0) {
                    boolean result = true;
                    // forAllSites requires permission on every site of the account, and stops at
                    // the first refusal. Otherwise one permitted site is enough.
                    if(forAllSites){
                        Iterator siteItr = sites.keySet().iterator();
                        while(siteItr.hasNext()){
                            Long siteId = (Long) siteItr.next();
                            result = ServiceDeskUtil.getInstance().isUserPermittedForSite(siteId.toString(), module);
                            if(!result){
                                break;
                            }
                        }
                        return result;
                    } else {
                        Iterator siteItr = sites.keySet().iterator();
                        while(siteItr.hasNext()){
                            Long siteId = (Long) siteItr.next();
                            result = ServiceDeskUtil.getInstance().isUserPermittedForSite(siteId.toString(), module);
                            if(result){
                                break;
                            }
                        }
                        return result;
                    }
                } else {
                	
                	// With no visible sites, a null entry among the associated sites grants
                	// access, and so does HelpdeskConfig.
                	if(TechSiteMappingUtil.getInstance().getAssociatedSites().contains(null)){
                		return true;
                	}
                    if(sd.isUserContainsRole("HelpdeskConfig")){
                        return true;
                    }
                    return false;
                }
            } else {
                // Users with none of the scoped-view roles are not limited by account.
                return true;
            }
        }
    }
    
    public Map getSitesForAccount(Long accountId) throws Exception {
        return getSitesForAccount(accountId,null,false);
    }

    public Map getSitesForAccount(Long accountId,boolean appendAccountName) throws Exception {
        return getSitesForAccount(accountId,null,appendAccountName);
    }

    public Map getSitesForAccount(Long accountId,Long userId) throws Exception {
        return getSitesForAccount(accountId,userId,false);
    }

    public Map getSitesForAccount(Long accountId,Long userId,boolean appendAccountName) throws Exception {
        return getSitesForAccounts(new Long[] {accountId},userId,appendAccountName);
    }
    @Override
    public Map getSitesForAccounts(Long[] accountId, Long userId, boolean appendAccountName) throws Exception {
         return getSitesForAccounts(accountId,userId,appendAccountName,0);
    }
    
    public Map getSitesForAccounts(Long[] accountId,Long userId,boolean appendAccountName,int referConfigId) throws Exception {
        // An empty array returns an empty map before accountId[0] is read.
        if(accountId.length == 0) {
            return new HashMap();
        }
        HashMap accountSiteMap = getAccountSiteMap(accountId,userId,referConfigId);
        Map allSitesMap = getAllSites();
        Map allAccountsMap = null;
        if(appendAccountName) {
            allAccountsMap = getAllAccounts();
        }

        HashMap sitesMap = new HashMap();
        ArrayList sitesList = null;
        Iterator sitesIter = null;
        Long siteId = null;
        String siteName = null;
        String accountName = null;
        ArrayList accountsList = null;
        // Account id 0 selects all accounts. HelpdeskConfig without SDSiteAdmin always gets every
        // account. HelpdeskConfig with SDSiteAdmin gets every account only when referConfigId is
        // 0. Anyone else gets getUserAccounts.
        if(accountId[0].longValue() == 0) {
        	boolean isHelpDeskConfigRole = ServiceDeskUtil.getInstance().isUserContainsRole("HelpdeskConfig", userId);
        	if(isHelpDeskConfigRole && !ServiceDeskUtil.getInstance().isUserContainsRole("SDSiteAdmin", userId)) {
        	    accountsList = new ArrayList<>(getAllAccounts().keySet());
            } else if(isHelpDeskConfigRole && referConfigId == 0){
        		accountsList = new ArrayList<>(getAllAccounts().keySet());
        	} else {
                accountsList = getUserAccounts(userId);
            }
        } else {
            accountsList = new ArrayList(Arrays.asList(accountId));    
        }
        for(int i = 0;i < accountsList.size();i++) {
            if(appendAccountName) {
                accountName = (String) allAccountsMap.get(accountsList.get(i));
            }
            sitesList = (ArrayList) accountSiteMap.get(accountsList.get(i));
            if(sitesList != null) {
                sitesIter = sitesList.iterator();
                while(sitesIter.hasNext()) {
                    siteId = (Long) sitesIter.next();
                    siteName = (String) allSitesMap.get(siteId);
                    if(appendAccountName) {
                        // With appendAccountName, a value reads "AccountA, SiteB".
                        siteName = accountName + ", " + siteName; //NO I18N
                    }
                    sitesMap.put(siteId,siteName);
                }
            }
        }
        return sortByValue(sitesMap, true);
    }

    public Vector getSiteVectorWithAccountName(Vector siteVec) throws Exception {
        Map siteAccountMap = getSiteAccountMap();
        Map allAccountsMap = getAllAccounts();
        String siteName = null;
        String accountName = null;
        Vector accVector = new Vector();
        if(siteVec != null && siteVec.size() > 0) {
            // Only element 0 is read, and it must be a Long[]. Sites with no account mapping are
            // skipped.
            Long[] siteId =  (Long[]) siteVec.elementAt(0);
            for(int i = 0;i < siteId.length;i++) {
                if(siteAccountMap.containsKey(siteId[i])){
                    accountName = (String) allAccountsMap.get(siteAccountMap.get(siteId[i]));
                    siteName = ServiceDeskUtil.getInstance().getSiteName(siteId[i]);
                    siteName = accountName + ", " + siteName;
                    accVector.add(siteName);
                }
            }
        }
        return accVector;
    }

    public Map getSiteHashWithAccountName(Map siteHash) throws Exception {
        Map siteAccountMap = getSiteAccountMap();
        Map allAccountsMap = getAllAccounts();
        Long siteId = null;
        String siteName = null;
        String accountName = null;
        if(siteHash != null) {
            Iterator sitesIter = siteHash.keySet().iterator();
            while(sitesIter.hasNext()) {
                siteId = (Long) sitesIter.next();
                accountName = (String) allAccountsMap.get(siteAccountMap.get(siteId));
                siteName = (String) siteHash.get(siteId);
                siteName = accountName + ", " + siteName;
                // Replacing the value of an existing key is not a structural change, so this is
                // allowed during keySet iteration. The caller's map is changed in place.
                siteHash.put(siteId, siteName);
            }
        }
        return sortByValue(siteHash,true);
    }


    
    public Map getSiteIDWithAccountSiteName() throws Exception {
    	List tables = new ArrayList();
        tables.add("AccountDefinition");
        tables.add("AccountSiteMapping");
        tables.add("SiteDefinition");
        tables.add("SDOrganization");
    	Map accSite = (HashMap) MSPCacheUtil.getFromCache("ALL_SITEID_ACCOUNTSITE",tables,true);
    	// An empty cached map counts as a miss and is rebuilt on every call.
    	if(accSite == null || accSite.size() == 0){
        	accSite = new HashMap();
        	Map siteHash = ServiceDeskUtil.getInstance().getAllSite(true);
            Map siteAccountMap = getSiteAccountMap();
            Map allAccountsMap = getAllAccounts();
            Long siteId = null;
            String siteName = null;
            String accountName = null;
            if(siteHash != null) {
                Iterator sitesIter = siteHash.keySet().iterator();
                while(sitesIter.hasNext()) {
                    siteId = (Long) sitesIter.next();
                    accountName = (String) allAccountsMap.get(siteAccountMap.get(siteId));
                    siteName = (String) siteHash.get(siteId);
                    siteName = accountName + ", " + siteName;
                    // The key is the "Account, Site" text, so two sites with the same combined
                    // text keep only the last site id.
                    accSite.put(siteName, siteId);
                }
            }
    		MSPCacheUtil.addToCache("ALL_SITEID_ACCOUNTSITE", accSite, tables);
    	}
    	return accSite;
    }

    private synchronized void createAccountSiteCache() throws Exception {
        createAccountSiteCache(Boolean.FALSE);
    }
    private synchronized void createAccountSiteCache(Boolean isDeleted) throws Exception {
    	HashMap resources = MSPThreadLocal.get();
    	boolean viewAll = false;
        // For this query resource "14" is forced to true, and the old value is put back below. A
        // missing or non-Boolean old value fails the unboxing or the cast and counts as false.
        // When the thread-local map is null or empty, nothing is set or restored.
        if(resources!=null && resources.size() > 0){
        	try{
        		viewAll = (Boolean) resources.get("14"); //NO I18N
        	} catch(Exception ex){
        		viewAll = false;	
        	}
            resources.put("14", true); //NO I18N
            MSPThreadLocal.set(resources);
        }
        List tables = new ArrayList();
        tables.add("AccountSiteMapping");
        tables.add("SiteDefinition");
        SelectQuery query = new SelectQueryImpl(Table.getTable("AccountSiteMapping"));
        query.addJoin(new Join("AccountSiteMapping","SiteDefinition",new String[] {"SITEID"}, new String[] {"SITEID"}, 2));
        query.addSelectColumn(Column.getColumn("AccountSiteMapping", "*"));
        query.addSelectColumn(Column.getColumn("SiteDefinition", "*"));
        // The grouping loop below depends on this ascending sort: it starts a new site list
        // whenever ACCOUNTID changes, so rows of one account must be adjacent or a later group
        // would replace an earlier one in accountSiteMap.
        query.addSortColumn(new SortColumn(Column.getColumn("AccountSiteMapping", "ACCOUNTID"), true));
        // isDeleted null adds no filter, so deleted and active sites both load. TRUE loads only
        // deleted sites and FALSE only active ones. Each mode has its own pair of cache names
        // below.
        if(isDeleted != null) {
            query.setCriteria(new Criteria(Column.getColumn("SiteDefinition", "ISDELETED"), isDeleted, 0));
        }
        
        DataObject accountSiteDO = DataAccessUtil.getInstance().get(query);
        HashMap accountSiteMap = new HashMap();
        HashMap siteAccountMap = new HashMap();
        if(!accountSiteDO.isEmpty() && accountSiteDO.containsTable("AccountSiteMapping")) {
            ArrayList sitesList = new ArrayList();
            Long accountId =  null;
            Long prevAccountId = null;
            Long siteId = null;
            Row accountSiteRow = null;
            Iterator accountSiteRows = accountSiteDO.getRows("AccountSiteMapping");
            while(accountSiteRows.hasNext()) {
                accountSiteRow = (Row) accountSiteRows.next();
                accountId = (Long) accountSiteRow.get("ACCOUNTID");
                siteId = (Long) accountSiteRow.get("SITEID");
                if(prevAccountId == null){
                    prevAccountId = accountId;
                }
                // Account changed, so the finished list goes under the previous account id.
                // Example: rows (1,10),(1,11),(2,20) give 1→[10,11] and 2→[20].
                if(accountId.longValue() != prevAccountId.longValue()) {
                    accountSiteMap.put(prevAccountId,sitesList);
                    sitesList = new ArrayList();
                }
                sitesList.add(siteId);
                siteAccountMap.put(siteId, accountId);
                prevAccountId = accountId;
            }
            // Stores the last group, which no account change follows. On an empty result the maps
            // stay empty, but they are still cached.
            accountSiteMap.put(prevAccountId,sitesList);
            
        }

    	if(isDeleted == null){
            MSPCacheUtil.addToCache("ACCOUNT_INCLUDE_DELETEDSITE_MAP", accountSiteMap, tables);
            MSPCacheUtil.addToCache("INCLUDE_DELETEDSITE_ACCOUNT_MAP", siteAccountMap, tables);
    	}
    	else if(isDeleted){
            MSPCacheUtil.addToCache("ACCOUNT_DELETEDSITE_MAP", accountSiteMap, tables);
            MSPCacheUtil.addToCache("DELETEDSITE_ACCOUNT_MAP", siteAccountMap, tables);
    	}
    	else{
            MSPCacheUtil.addToCache("ACCOUNT_SITE_MAP", accountSiteMap, tables);
            MSPCacheUtil.addToCache("SITE_ACCOUNT_MAP", siteAccountMap, tables);    		
    	}
        if(resources!=null && resources.size() > 0){
        	resources.put("14", viewAll); //NO I18N
            MSPThreadLocal.set(resources);
        }
    }
    
    private HashMap getAccountSiteMap() throws Exception {
        return getAccountSiteMap(false);
    }
    
    private HashMap getAccountSiteMap(boolean includeDeletedSites) throws Exception {
        String accountSiteMapCacheName = (includeDeletedSites) ? "ACCOUNT_INCLUDE_DELETEDSITE_MAP" : "ACCOUNT_SITE_MAP";
        List tables = new ArrayList();
        tables.add("AccountSiteMapping");
        HashMap accountSiteMap = (HashMap) MSPCacheUtil.getFromCache(accountSiteMapCacheName,tables,true);
        if(accountSiteMap == null) {
            // true maps to null, which loads sites including deleted ones. false maps to FALSE,
            // which loads active sites only.
            createAccountSiteCache((includeDeletedSites) ? null : Boolean.FALSE);
            accountSiteMap = (HashMap) MSPCacheUtil.getFromCache(accountSiteMapCacheName,tables,true);
        }
        return accountSiteMap;
    }

    private HashMap getDeletedAccountSiteMap() throws Exception {
        List tables = new ArrayList();
        tables.add("AccountSiteMapping");
        HashMap accountSiteMap = (HashMap) MSPCacheUtil.getFromCache("ACCOUNT_DELETEDSITE_MAP",tables,true);
        if(accountSiteMap == null) {
            createAccountSiteCache(Boolean.TRUE);
            accountSiteMap = (HashMap) MSPCacheUtil.getFromCache("ACCOUNT_DELETEDSITE_MAP",tables,true);
        }
        return accountSiteMap;
    }

    private HashMap removeSitesFromASMMap(HashMap asmMap,ArrayList removeSites) {
        // Returns the same map when there is nothing to remove, otherwise a new map. Accounts left
        // with no sites are dropped. Site order inside a list is not kept, and duplicate sites
        // collapse, because of the HashSet.
        if(removeSites == null || removeSites.isEmpty()) {
            return asmMap;
        }
        HashMap accountSiteMap = new HashMap();
        Long accountId = null;
        for(Object iterator : asmMap.entrySet()){
            Map.Entry<Long, ArrayList> entry = (Map.Entry<Long, ArrayList>) iterator;
            accountId = entry.getKey();
            HashSet accountSites = new HashSet(entry.getValue());
            accountSites.removeAll(removeSites);
            if(accountSites.size() > 0) {
                accountSiteMap.put(accountId, new ArrayList(accountSites));
            }
        }
        return accountSiteMap;
    }
    
    public HashMap getAccountSiteMap(Long[] accountId,Long userId,int referConfigId) throws Exception{
        return getAccountSiteMap(accountId,userId,referConfigId,true); // By default only will be showing active accounts alone.
    }

    public HashMap getAccountSiteMap(Long[] accountId,Long userId,int referConfigId,boolean getOnlyActiveAccounts) throws Exception{
        HashMap accountSiteMap = getAccountSiteMap(!getOnlyActiveAccounts); // If get only active accounts , then we will not fetch deleted site to accounts
        // A first element of 0 means all accounts, and the other elements are ignored. Otherwise
        // only the listed accounts keep their entries.
        if(accountId != null && accountId[0].longValue() != 0){
            accountSiteMap.keySet().retainAll(new HashSet(Arrays.asList(accountId)));
        }

        // Sites outside the user's own sites are dropped unless the user can view all. Exception:
        // referConfigId 5 or 6 with the HelpdeskConfig role skips this filter.
        if(userId != null && !MSPAPIAdminUtil.getInstance().canUserViewAll(userId) && (referConfigId <= 4  || referConfigId >= 7 || !ServiceDeskUtil.getInstance().isUserContainsRole("HelpdeskConfig", userId))) {
            Set allSites = getAllSites().keySet();
            allSites.removeAll(getUserSites(userId));
            accountSiteMap = removeSitesFromASMMap(accountSiteMap, new ArrayList(allSites));
        }

        ArrayList referSites = null;
        // referConfigId 7 takes its excluded sites from getTechReferSites; any other non-zero id
        // uses getReferSites.
        if(referConfigId != 0) {
            if(referConfigId == 7) {
                referSites = getTechReferSites();
            } else {
                referSites = getReferSites(referConfigId);
            }
            accountSiteMap =  removeSitesFromASMMap(accountSiteMap, referSites);
        }

        return accountSiteMap;
    }

    public Map getSitesForAllAccounts (Long userId,boolean appendAccountName) throws Exception {
        // Id 0 is the all-accounts marker used by getSitesForAccounts.
        return getSitesForAccount(new Long(0),userId,appendAccountName);
    }

    public Map getSitesForAllAccounts (boolean appendAccountName) throws Exception {
        return getSitesForAccount(new Long(0),appendAccountName);
    }

    public void deleteAccount(Long accountID,Long userId) throws Exception {
        // Only SDAdmin may delete.
        if(ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
            try {
                logger.log(Level.INFO, "Deleting account {0}", accountID);
                // The name is read before the delete so the system log can still show it.
                String accountName = getAccountName(accountID);
                MSPDeskUtil.getInstance().getMSPPersistenceRemote().delete(new Criteria(new Column("SDOrganization","ORG_ID"),accountID,0));
                ServiceDeskUtil.getInstance().populateSystemLog("Admin","Account","User : " + userId + " Deleted the Account "+accountName+" - Account ID : "+accountID,"",2,3); //No I18N
            } catch(Exception e) {
                throw new Exception("Account cannot be deleted as it is used by some other module");
            }
        } else {
            throw new Exception("Account cannot be deleted as the user does not have SDadmin previlege");
        }
    }

    public void deleteAccountDependencies(Long accId) throws Exception {
        deleteAccountDependencies(accId, Boolean.valueOf(false));
    }
}
