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
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.servicedesk.setup.util.MSPDCCommonUtil;
import com.adventnet.servicedesk.software.util.SoftwareUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.mdh.MDHThreadLocal;
import java.util.Collections;
import javax.servlet.http.HttpServletRequest;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Range;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.setup.form.AccountDefForm;
import com.calvodex.mdh.MSPMDHSettings;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import java.util.Collection;
import org.json.JSONObject;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.cmdb.util.MSPCMDBUtil;
import com.adventnet.servicedesk.setup.action.MSPDefaultConfigAction;
import com.adventnet.servicedesk.setup.form.MSPSiteDefForm;
import com.adventnet.servicedesk.setup.util.AdminOperationalUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.WOTemplateUtil;
import com.calvodex.servicedesk.security.SecurityUtil;
import java.io.File;
import org.apache.commons.io.FileUtils;
import com.adventnet.ds.query.DataSet;
import com.adventnet.servicedesk.common.StringUtil;
import com.calvodex.servicedesk.utils.SDQueryExecutor;
import java.io.FileInputStream;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Properties;
import com.adventnet.servicedesk.common.AlphabeticSortImpl;
import com.adventnet.servicedesk.setup.util.Organization;
import com.calvodex.servicedesk.utils.MSPTechSiteMappingUtil;
import java.util.TreeMap;
import java.util.stream.Collectors;
import com.adventnet.ds.query.GroupByClause;
import com.calvodex.ads.fw.adsync.ADSyncConstants;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.utils.MSPUserGroupUtil;
import com.calvodex.servicedesk.utils.UserGroupUtil;
import java.sql.Connection;
import com.adventnet.persistence.cache.CacheManager;
import com.calvodex.servicedesk.utils.CustomModuleUtil;
import com.calvodex.servicedesk.utils.FeatureConfigurator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.servicedesk.kbase.util.MSPAttachmentUtil;
import java.io.InputStream;
import java.util.Enumeration;
import org.devlib.schmidt.imageinfo.ImageInfo;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.calvodex.servicedesk.framework.util.SDRequestWrapper;
import com.calvodex.servicedesk.template.request_templates.RequestTemplateAPIHandler;
import com.calvodex.servicedesk.utils.TemplateAccountDetails;
import com.calvodex.servicedesk.utils.TemplateToGroupUtil;
import java.util.LinkedHashSet;
import org.apache.commons.collections.CollectionUtils;
import com.calvodex.servicedesk.utils.Layout;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.servicedesk.asset.util.MSPAssetUtil;
import com.adventnet.servicedesk.kbase.util.MSPSolutionUtil;
import com.adventnet.servicedesk.setup.util.MSPSiteUtil;
import com.calvodex.sdpod.v3api.util.MSPPMTaskUtil;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.account.AccountValidationUtil;
import com.calvodex.servicedesk.asset.util.MSPDCBundlingUtil;
import com.calvodex.servicedesk.utils.MSPServiceCatalogUtil;
import javax.servlet.http.HttpSession;
import javax.transaction.Transaction;
import com.adventnet.ds.query.Query;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.servicedesk.setup.util.MSPO365Util;
import com.adventnet.servicedesk.setup.util.MSPUserAdminUtil;
import com.calvodex.sdpod.v3api.APIResult;
import java.util.Calendar;
import com.calvodex.servicedesk.asset.dc.MSPDCAPIChannel;
import com.calvodex.servicedesk.asset.util.DCBundlingUtil;
import com.calvodex.servicedesk.security.XSSEncoder;
import com.calvodex.servicedesk.v3api.utils.InlineImageUtil;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.servicedesk.utils.SDTxHandler;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;
import com.adventnet.servicedesk.common.MSPMailUtilities;
import com.adventnet.servicedesk.common.MailUtilities;
import java.util.AbstractMap;

/**
 * Account-level cleanup: removes an account, its sites, and the records that hang off them.
 */
/**
 * Account lookups for the current helpdesk. Results are cached through MSPCacheUtil, and each
 * entry is registered with one of the table lists below.
 */
/**
 * Account and site lookups for MSP mode. Several methods read per-request values from the
 * MSPThreadLocal map, and setDetailsInThreadLocal is what fills that map.
 */
/**
 * Keeps MSP account state consistent: inactive-account filtering of queries, reactivation,
 * blocking of requesters, and removal of links between entities whose accounts became inactive.
 */
/**
 * Account helpers: duplicate-name checks, country and sales rep lookups with caching, per-helpdesk
 * sales rep updates, and logo and login cookie handling.
 */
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
    /**
     * Cache table list passed with the configured-fields cache entry.
     */
    private static final List ACCOUNTTAB_CONFIGURED_FIELDS_TABLES = new ArrayList();

    /**
     * These lists are passed to MSPCacheUtil with every entry stored under them: per-user account
     * maps, account definitions and portal accounts.
     */
    private static final List<String> TECH_ACCOUNTS_TABLES = new ArrayList<>();

    /**
     * Table list passed with every account-definition cache entry as its table dependency.
     */
    private static final List<String> ACCOUNTDEF_TABLE = new ArrayList<>();
    private static final List<String> ACCOUNTPORTAL_TABLE = new ArrayList<>();

    // audit log message, flushed by populateSystemLogsForAccount
    private StringBuffer logMessage = new StringBuffer();

    /**
     * Maps submitted field names to the internal names saved in AccountDetailsConf; names without
     * an entry are saved as given.
     */
    /**
     * The two maps are inverses, one from i18n key to internal field name and one back again. A
     * new field needs an entry in both.
     */
    private static final HashMap ACCOUNT_FIELDS_INTERNAL_NAME_MAP = new HashMap();
    /**
     * Maps saved field names to display names; names without an entry are shown as stored.
     */
    private static final HashMap ACCOUNT_FIELDS_DISPLAY_NAME_MAP = new HashMap();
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
        query.addJoin(new Join("AccountSiteMapping","SiteDefinition",new String[] {"SITEID"}, new String[] {"SITEID"}, Join.INNER_JOIN));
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
            query.setCriteria(new Criteria(Column.getColumn("SiteDefinition", "ISDELETED"), isDeleted, QueryConstants.EQUAL));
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
                MSPDeskUtil.getInstance().getMSPPersistenceRemote().delete(new Criteria(new Column("SDOrganization","ORG_ID"),accountID,QueryConstants.EQUAL));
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

    /*
     * To delete the dependencies of the account. Runs inside one transaction
     * unless called from the API.
     */
   public void deleteAccountDependencies (Long accId,Boolean fromAPI) throws Exception{
        try{
        // This flag lets the deletes below touch an account that may already be inactive. It is
        // removed in the finally block on every path, so it does not stay on this thread after the
        // call.
        MDHThreadLocal.setAdditionalInfo("BypassAccInactive", true); 
        // The site list is the account's current sites plus any recorded against it in the
        // deleted-account site map. For example, current sites 11 and 12 plus a map entry of [13]
        // gives [11, 12, 13].
        ArrayList siteList = new ArrayList(getSitesForAccount(accId).keySet());
        HashMap deletedAccSiteMap = getDeletedAccountSiteMap();
        if(deletedAccSiteMap != null && deletedAccSiteMap.containsKey(accId)){
            siteList.addAll(((ArrayList)deletedAccSiteMap.get(accId)));
        }
        
        // This snapshot of the site ids feeds every SITEID criterion below, including the final
        // site delete. It is taken once, before any row is removed.
        Object[] sites = siteList.toArray();
        // Departments and their users are read before the transaction starts and before anything
        // is deleted. The later user and department deletes work from these lists, not from rows
        // that may already be gone.
        Vector deptIds = getDepartmentsForSitesForAccountDeletion(siteList);
        Criteria crit = new Criteria(Column.getColumn("UserDepartment","DEPTID"), deptIds.toArray(), QueryConstants.IN);  
        Vector userIds = DBUtilities.getInstance().getResultVector("UserDepartment", crit, "USERID");  
       
           // When called from the API no transaction is begun here, so every delete below joins
           // whatever transaction the caller has open.
           if(!fromAPI)
           {
                ResourcesUtil.getInstance().getUserTransaction().begin();
            } 
            // The integrated-API cleanup runs only when the account has a customer id, and it runs
            // before any local row is deleted.
            Long customerId=getCustomerIdForRequiredAccount(accId);
            if(customerId!=null)
            {
               MSPDCCommonUtil.getMSPInstance().deleteAccountIntegratedApi(Collections.singletonList(customerId));
            }
        // The subquery is evaluated when the delete runs, not when it is built. It therefore sees
        // only the WorkOrderAccountMapping rows that still exist at that point. The same holds for
        // every DerivedColumn criterion below, which is why the site and account rows are removed
        // last.
        SelectQuery woSubquery = new SelectQueryImpl(Table.getTable("WorkOrderAccountMapping"));
        woSubquery.addSelectColumn(Column.getColumn("WorkOrderAccountMapping", "WORKORDERID"));
        Criteria woSubCriteria = new Criteria(Column.getColumn("WorkOrderAccountMapping","ACCOUNTID"), accId, QueryConstants.EQUAL);
        woSubquery.setCriteria(woSubCriteria);
        // The helpdesk id is read once and used for the portal-account delete and the attachment
        // delete near the end.
        Long helpdeskID = MDHThreadLocal.getHelpdesk();

        DerivedColumn column = new DerivedColumn("WORKORDERID",woSubquery);
        Criteria woCrit = new Criteria(Column.getColumn("WorkOrder","WORKORDERID"), column, QueryConstants.IN); 
        logger.log(Level.INFO,"Deleting workorder c1->"+woCrit);
        MSPDeskUtil.getInstance().getMSPPersistenceRemote().delete(woCrit);

        SelectQuery subquery1 = new SelectQueryImpl(Table.getTable("Arc_WorkOrderAccountMapping"));
        subquery1.addSelectColumn(Column.getColumn("Arc_WorkOrderAccountMapping", "WORKORDERID"));
        Criteria subCriteria = new Criteria(Column.getColumn("Arc_WorkOrderAccountMapping","ACCOUNTID"), accId, QueryConstants.EQUAL);
        subquery1.setCriteria(subCriteria);
        DerivedColumn column1 = new DerivedColumn("WORKORDERID",subquery1);
        Criteria crit1 = new Criteria(Column.getColumn("Arc_WorkOrder","WORKORDERID"), column1, QueryConstants.IN); 
        logger.log(Level.INFO,"Deleting arc_workorder");
        MSPDeskUtil.getInstance().getMSPPersistenceRemote().delete(crit1);


        crit = new Criteria(Column.getColumn("WorkLogMetaData","ACCOUNTID"), accId, QueryConstants.EQUAL);
        logger.log(Level.INFO,"Deleting WorkLogs");
        MSPDeskUtil.getInstance().getMSPPersistenceRemote().delete(crit);

        SelectQuery reqAccMapping = new SelectQueryImpl(Table.getTable("RequesterAccountMapping"));
        reqAccMapping.addSelectColumn(Column.getColumn("RequesterAccountMapping", "USERID"));
        Criteria reqAccCrit = new Criteria(Column.getColumn("RequesterAccountMapping","ACCOUNTID"), accId, QueryConstants.EQUAL);
        reqAccMapping.setCriteria(reqAccCrit);
        // This criterion selects the account's requesters. It is reused for both notifications and
        // archived approvals, matching them as either party: sender or recipient, approver or
        // approved-by.
        DerivedColumn column2 = new DerivedColumn("USERID",reqAccMapping);
        Criteria reqNotifyCrit = new Criteria(Column.getColumn("RequestNotification","SENDERID"), column2, QueryConstants.IN); 
        reqNotifyCrit = reqNotifyCrit.or(new Criteria(Column.getColumn("RequestNotification","RECIPIENTID"), column2, QueryConstants.IN)); 
        logger.log(Level.INFO,"Deleting REQUESTNOTIFICATION");
        MSPDeskUtil.getInstance().getMSPPersistenceRemote().delete(reqNotifyCrit);
        
        Criteria arcApprovalCrit = new Criteria(Column.getColumn("Arc_ApprovalDetails","APPROVERID"), column2, QueryConstants.IN); 
        arcApprovalCrit = arcApprovalCrit.or(new Criteria(Column.getColumn("Arc_ApprovalDetails","APPROVEDBY"), column2, QueryConstants.IN)); 
        logger.log(Level.INFO,"Deleting ARC_APPROVALDETAILS");
        MSPDeskUtil.getInstance().getMSPPersistenceRemote().delete(arcApprovalCrit);
        
        SelectQuery subquery = new SelectQueryImpl(Table.getTable("TaskAccountMapping"));
        subquery.addSelectColumn(Column.getColumn("TaskAccountMapping", "TASKID"));
        Criteria subCrit = new Criteria(Column.getColumn("TaskAccountMapping","ACCOUNTID"), accId, QueryConstants.EQUAL);
        subquery.setCriteria(subCrit);
        
        DerivedColumn column3 = new DerivedColumn("TASKID",subquery);
        Criteria c2 = new Criteria(Column.getColumn("TaskDetails","TASKID"), column3, QueryConstants.IN); 
        logger.log(Level.INFO,"Deleting task details ");
        MSPDeskUtil.getInstance().getMSPPersistenceRemote().delete(c2);
        
       crit = new Criteria(Column.getColumn("Problem","SITEID"), sites, QueryConstants.IN);
        logger.log(Level.INFO,"Deleting problem");
        MSPDeskUtil.getInstance().getMSPPersistenceRemote().delete(crit);

        crit = new Criteria(Column.getColumn("ChangeDetails","SITEID"), sites, QueryConstants.IN);
        logger.log(Level.INFO,"Deleting changedetails");
        MSPDeskUtil.getInstance().getMSPPersistenceRemote().delete(crit);

        crit = new Criteria(Column.getColumn("ReleaseDetails","SITEID"), sites, QueryConstants.IN);
        logger.log(Level.INFO,"Deleting releasedetails");
        MSPDeskUtil.getInstance().getMSPPersistenceRemote().delete(crit);

        // Here the ids are fetched first and the delete is skipped when the list is empty. The
        // same pattern is used for purchase orders, agreements, licenses, CABs, domains, networks,
        // LDAP and contracts.
        crit = new Criteria(Column.getColumn("ResourceAccountMapping","ACCOUNTID"), accId, QueryConstants.EQUAL);
        Vector resIds = DBUtilities.getInstance().getResultVector("ResourceAccountMapping", crit, "RESOURCEID");  
        if(!resIds.isEmpty()){
            Criteria c3 = new Criteria(Column.getColumn("Resources","RESOURCEID"), resIds.toArray(), QueryConstants.IN);
            logger.log(Level.INFO,"Deleting resources");
            MSPDeskUtil.getInstance().getMSPPersistenceRemote().delete(c3);
        }

        crit = new Criteria(Column.getColumn("ProjectDetails","SITEID"), sites, QueryConstants.IN);
        logger.log(Level.INFO,"Deleting projectdetails");
        MSPDeskUtil.getInstance().getMSPPersistenceRemote().delete(crit);
        
        crit = new Criteria(Column.getColumn("POAccMapping","ACCOUNTID"), accId, QueryConstants.EQUAL);
        Vector purchaseIds = DBUtilities.getInstance().getResultVector("POAccMapping", crit, "PURCHASEORDERID");  
        if(!purchaseIds.isEmpty()){
            Criteria c13 = new Criteria(Column.getColumn("PurchaseOrder","PURCHASEORDERID"), purchaseIds.toArray(), QueryConstants.IN);
            logger.log(Level.INFO,"Deleting purchaseorder");
            MSPDeskUtil.getInstance().getMSPPersistenceRemote().delete(c13);
        }

        Criteria c14 = new Criteria(Column.getColumn("PurchaseRequest","SITEID"), sites, QueryConstants.IN);
        logger.log(Level.INFO,"Deleting PURCHASEREQUEST");
        MSPDeskUtil.getInstance().getMSPPersistenceRemote().delete(c14);

        Criteria c20 = new Criteria(Column.getColumn("SWComplianceBySite","SITEID"), sites, QueryConstants.IN);
        logger.log(Level.INFO,"Deleting swcompliancebysite");
        MSPDeskUtil.getInstance().getMSPPersistenceRemote().delete(c20);
        
        crit = new Criteria(Column.getColumn("AgreementAccountMapping","ACCOUNTID"), accId, QueryConstants.EQUAL);
        Vector lagreeid  = DBUtilities.getInstance().getResultVector("AgreementAccountMapping", crit, "AGREEMENTID");  

        if(!lagreeid.isEmpty()){
            Criteria licAg = new Criteria(Column.getColumn("LicenseAgreement","AGREEMENTID"), lagreeid.toArray(), QueryConstants.IN);
            logger.log(Level.INFO,"Deleting LICENSEAGREEMENT");
            MSPDeskUtil.getInstance().getMSPPersistenceRemote().delete(licAg);
        }

        crit = new Criteria(Column.getColumn("SWLicenseAccountMapping","ACCOUNTID"), accId, QueryConstants.EQUAL);
        Vector swresIds  = DBUtilities.getInstance().getResultVector("SWLicenseAccountMapping", crit, "RESOURCEID");
        if(!swresIds.isEmpty()){

            // Installation ids are looked up by license before the license Resources rows are
            // deleted, because the lookup keys on those license ids. The installations are then
            // removed through handleRemoveLicense with the request taken from the thread-local
            // map.
            Vector installationIds = DBUtilities.getInstance().getResultVector("SoftwareInfo", new Criteria(Column.getColumn("SoftwareInfo","LICENSEID"), swresIds.toArray(), QueryConstants.IN),"SOFTWAREINFOID");
            HttpServletRequest mspReq = (HttpServletRequest) MSPThreadLocal.get().get("15");
            logger.log(Level.INFO,"Deleting swlicense");
            SoftwareUtil.getInstance().handleRemoveLicense((Long[])installationIds.toArray(new Long[0]),mspReq);
            Criteria c12 = new Criteria(Column.getColumn("Resources","RESOURCEID"), swresIds.toArray(), QueryConstants.IN);
            logger.log(Level.INFO,"Deleting resources for swlicense");
            MSPDeskUtil.getInstance().getMSPPersistenceRemote().delete(c12);
        }

        crit = new Criteria(Column.getColumn("CABAccountMapping","ORGID"), accId, QueryConstants.EQUAL);
        Vector cabIds = DBUtilities.getInstance().getResultVector("CABAccountMapping", crit, "CABID");  
        if(!cabIds.isEmpty()){
            Criteria c4 = new Criteria(Column.getColumn("CABDefinition","CABID"), cabIds.toArray(), QueryConstants.IN);
            logger.log(Level.INFO,"Deleting cabdefinition");
            MSPDeskUtil.getInstance().getMSPPersistenceRemote().delete(c4);
        }

        crit = new Criteria(Column.getColumn("DomainAccountMapping","ACCOUNTID"), accId, QueryConstants.EQUAL);
        Vector domainIds = DBUtilities.getInstance().getResultVector("DomainAccountMapping", crit, "DOMAINID");  
        if(!domainIds.isEmpty()){
            // Authentication info for the domains is deleted before the DomainInfo rows it is
            // keyed by.
            Criteria authInfo = new Criteria(Column.getColumn("ADAuthenticationInfo","DOMAIN_ID"), domainIds.toArray(), QueryConstants.IN);
            logger.log(Level.INFO,"Deleting ADAUTHENTICATIONINFO");
            MSPDeskUtil.getInstance().getMSPPersistenceRemote().delete(authInfo);
            Criteria c5 = new Criteria(Column.getColumn("DomainInfo","DOMAINID"), domainIds.toArray(), QueryConstants.IN);
            logger.log(Level.INFO,"Deleting domaininfo");
            MSPDeskUtil.getInstance().getMSPPersistenceRemote().delete(c5);
        }

        crit = new Criteria(Column.getColumn("DiscoveryConfigMapping","ACCOUNTID"), accId, QueryConstants.EQUAL);
        Vector networkIds = DBUtilities.getInstance().getResultVector("DiscoveryConfigMapping", crit, "NETWORKID");  
        if(!networkIds.isEmpty()){
            Criteria c6 = new Criteria(Column.getColumn("DiscoveryConfiguration","NETWORKID"), networkIds.toArray(), QueryConstants.IN);
            logger.log(Level.INFO,"Deleting discoveryconfiguration");
            MSPDeskUtil.getInstance().getMSPPersistenceRemote().delete(c6);
        }
        
        crit = new Criteria(Column.getColumn("LDAPAccountMapping","ACCOUNTID"), accId, QueryConstants.EQUAL);
        Vector ldapIds = DBUtilities.getInstance().getResultVector("LDAPAccountMapping", crit, "LDAPID");  
        if(!ldapIds.isEmpty()){
            Criteria c7 = new Criteria(Column.getColumn("LDAPAdapter","LDAP_ID"), ldapIds.toArray(), QueryConstants.IN);
            logger.log(Level.INFO,"Deleting LDAPAdapter");
            MSPDeskUtil.getInstance().getMSPPersistenceRemote().delete(c7);
        }

        crit = new Criteria(Column.getColumn("ContractAccountMapping","ACCOUNTID"), accId, QueryConstants.EQUAL);
        Vector contractIds = DBUtilities.getInstance().getResultVector("ContractAccountMapping", crit, "CONTRACTID");  
        if(!contractIds.isEmpty()){

            Criteria c8 = new Criteria(Column.getColumn("MaintenanceContract","CONTRACTID"), contractIds.toArray(), QueryConstants.IN);
            logger.log(Level.INFO,"Deleting MaintenanceContract");
            MSPDeskUtil.getInstance().getMSPPersistenceRemote().delete(c8);
        }

        // This maps the account's site schedules to scheduler ids. ScheduleSiteMapping joins to
        // ReportScheduleTask on TASKID, and then to Task_Input where INSTANCE_ID equals that
        // TASKID. Each Schedule row whose SCHEDULE_ID appears in the result is deleted.
        SelectQueryImpl reportSQL = new SelectQueryImpl(Table.getTable("ScheduleSiteMapping"));
        reportSQL.addJoin(new Join("ScheduleSiteMapping", "ReportScheduleTask", new String[]{"TASKID"}, new String[]{"TASKID"}, Join.INNER_JOIN));
        reportSQL.addJoin(new Join("ReportScheduleTask", "Task_Input", new String[]{"TASKID"}, new String[]{"INSTANCE_ID"}, Join.INNER_JOIN));
        reportSQL.addSelectColumn(Column.getColumn("Task_Input", "SCHEDULE_ID"));
        reportSQL.setCriteria(new Criteria(Column.getColumn("ScheduleSiteMapping", "ACCOUNTID"), accId, QueryConstants.EQUAL));
        DerivedColumn reportDerivedCol = new DerivedColumn("SCHEDULE_ID",reportSQL);
        Criteria c9 = new Criteria(Column.getColumn("Schedule","SCHEDULE_ID"), reportDerivedCol, QueryConstants.IN);
        logger.log(Level.INFO,"Deleting Scheduled Reports");
        MSPDeskUtil.getInstance().getMSPPersistenceRemote().delete(c9);
        
        // The user-scoped deletes run only when the account's departments have users. AaaUser is
        // deleted last in this block, after the approver, owner, notification, announcement and
        // property rows that name those users.
        if(!userIds.isEmpty()){
            Criteria c21 = new Criteria(Column.getColumn("POApproverDetails","APPROVER"), userIds.toArray(), QueryConstants.IN);
            logger.log(Level.INFO,"Deleting POAPPROVERDETAILS");
            MSPDeskUtil.getInstance().getMSPPersistenceRemote().delete(c21);

            Criteria c22 = new Criteria(Column.getColumn("PurchaseCostCenter","OWNERID"), userIds.toArray(), QueryConstants.IN);
            logger.log(Level.INFO,"Deleting PURCHASECOSTCENTER");
            MSPDeskUtil.getInstance().getMSPPersistenceRemote().delete(c22);

            Criteria c23 = new Criteria(Column.getColumn("SRApproverDetails","APPROVER"), userIds.toArray(), QueryConstants.IN);
            logger.log(Level.INFO,"Deleting SRAPPROVERDETAILS");
            MSPDeskUtil.getInstance().getMSPPersistenceRemote().delete(c23);

            Criteria c24 = new Criteria(Column.getColumn("Notification","RECIPIENTID"), userIds.toArray(), QueryConstants.IN);
            c24 = c24.or(new Criteria(Column.getColumn("Notification","SENDERID"), userIds.toArray(), QueryConstants.IN));
            logger.log(Level.INFO,"Deleting NOTIFICATION");
            MSPDeskUtil.getInstance().getMSPPersistenceRemote().delete(c24);

            Criteria c25 = new Criteria(Column.getColumn("Arc_Notification","RECIPIENTID"), userIds.toArray(), QueryConstants.IN);
            c25 = c25.or(new Criteria(Column.getColumn("Arc_Notification","SENDERID"), userIds.toArray(), QueryConstants.IN));
            logger.log(Level.INFO,"Deleting arc_notification");
            MSPDeskUtil.getInstance().getMSPPersistenceRemote().delete(c25);

            Criteria c31 = new Criteria(Column.getColumn("ApprovalStage","USERID"),userIds.toArray(),QueryConstants.IN);
            logger.log(Level.INFO,"Deleting APPROVALSTAGE");
            MSPDeskUtil.getInstance().getMSPPersistenceRemote().delete(c31);

            Criteria c32 = new Criteria(Column.getColumn("Announcement","USERID"),userIds.toArray(),QueryConstants.IN);
            logger.log(Level.INFO,"Deleting ANNOUNCEMENT");
            MSPDeskUtil.getInstance().getMSPPersistenceRemote().delete(c32);
            
            Criteria c33 = new Criteria(Column.getColumn("AccountAdvisory","USERID"),userIds.toArray(),QueryConstants.IN);
            logger.log(Level.INFO,"Deleting AccountAdvisory");
            MSPDeskUtil.getInstance().getMSPPersistenceRemote().delete(c33);

            Criteria c26 = new Criteria(Column.getColumn("ADUserProps","USERID"),userIds.toArray(),QueryConstants.IN);
            logger.log(Level.INFO,"Deleting ADUSERPROPS");
            MSPDeskUtil.getInstance().getMSPPersistenceRemote().delete(c26);
            
            Criteria c27 = new Criteria(Column.getColumn("URLEncryptionDetails","CREATEDBY"),userIds.toArray(),QueryConstants.IN);
            logger.log(Level.INFO,"Deleting URLENCRYPTIONDETAILS");
            MSPDeskUtil.getInstance().getMSPPersistenceRemote().delete(c27);
            
            Criteria c16 = new Criteria(Column.getColumn("AaaUser","USER_ID"),userIds.toArray(),QueryConstants.IN);
            logger.log(Level.INFO,"Deleting aaauser");
            MSPDeskUtil.getInstance().getMSPPersistenceRemote().delete(c16);
        }

        if(!deptIds.isEmpty()){
            Criteria c17 = new Criteria(Column.getColumn("PurchaseCCDepartment","DEPTID"),deptIds.toArray(),QueryConstants.IN);
            logger.log(Level.INFO,"Deleting PurchaseCCDepartment");
            MSPDeskUtil.getInstance().getMSPPersistenceRemote().delete(c17);
        }

        Criteria c28 = new Criteria(Column.getColumn("BillHistory","ACCOUNTID"), accId, QueryConstants.EQUAL);
        logger.log(Level.INFO,"Deleting BILLHISTORY");
        MSPDeskUtil.getInstance().getMSPPersistenceRemote().delete(c28);
        
        
        Criteria accContract = new Criteria(Column.getColumn("AccountContract","ACCOUNTID"), accId, QueryConstants.EQUAL);
        logger.log(Level.INFO,"Deleting ACCOUNTCONTRACT");
        MSPDeskUtil.getInstance().getMSPPersistenceRemote().delete(accContract);
        
        SelectQuery notifContentSubquery = new SelectQueryImpl(Table.getTable("NotifyRulesAccountMapping"));
        notifContentSubquery.addSelectColumn(Column.getColumn("NotifyRulesAccountMapping", "NOTIFICATIONID"));
        Criteria notifContentSubCriteria = new Criteria(Column.getColumn("NotifyRulesAccountMapping","ACCOUNTID"), accId, QueryConstants.EQUAL);
        notifContentSubquery.setCriteria(notifContentSubCriteria);
        DerivedColumn notifContentDervCol = new DerivedColumn("NOTIFICATIONID",notifContentSubquery);
        Criteria notifContentCrit = new Criteria(Column.getColumn("NotificationContent","NOTIFICATIONCONTENTID"), notifContentDervCol, QueryConstants.IN); 
        logger.log(Level.INFO,"Deleting NOTIFICATIONCONTENT");
        MSPDeskUtil.getInstance().getMSPPersistenceRemote().delete(notifContentCrit);
        
        
        SelectQuery ciSql = new SelectQueryImpl(Table.getTable("CIAccountMapping"));
        ciSql.addSelectColumn(Column.getColumn("CIAccountMapping", "CIID"));
        ciSql.setCriteria(new Criteria(Column.getColumn("CIAccountMapping", "ACCOUNTID"), accId, QueryConstants.EQUAL));
        DerivedColumn ciDerCol = new DerivedColumn("CIID",ciSql);
        Criteria ciDelCrit = new Criteria(Column.getColumn("CI","CIID"), ciDerCol, QueryConstants.IN); 
        logger.log(Level.INFO,"Deleting CI");
        MSPDeskUtil.getInstance().getMSPPersistenceRemote().delete(ciDelCrit);

        logger.log(Level.INFO,"updating default site as null");
        // The account's default site is cleared before the site rows are deleted at the end, so
        // the account no longer points at one of them.
        MSPDeskUtil.getInstance().changeColumn("AccountDefinition","DEFAULTSITEID", Column.getColumn("AccountDefinition","ORG_ID"), null, accId);
        
        // Any site configuration that refers to one of the sites being deleted has that reference
        // set to null. This covers sites outside this account too, and it happens before the
        // SDOrganization site rows are removed.
        UpdateQueryImpl query = new UpdateQueryImpl("SiteConfigSettings");
        Criteria referSiteCrit = new Criteria(Column.getColumn("SiteConfigSettings","REFER_TO_SITE_ID"),sites,QueryConstants.IN);
        query.setCriteria(referSiteCrit);
        query.setUpdateColumn("REFER_TO_SITE_ID", null);
        logger.log(Level.INFO,"updating site configureations");
        ResourcesUtil.getInstance().update(query);

        // Sites and the account itself both live in SDOrganization keyed by ORG_ID. Sites go first
        // and the account row last, after every lookup that joins through the account id.
        Criteria c18 = new Criteria(Column.getColumn("SDOrganization","ORG_ID"), sites, QueryConstants.IN);
        logger.log(Level.INFO,"Deleting sites");
        MSPDeskUtil.getInstance().getMSPPersistenceRemote().delete(c18);

        // The portal entry is matched on both the account and the helpdesk read from
        // MDHThreadLocal earlier in this call.
        Criteria c19= new Criteria(Column.getColumn("PortalAccounts","ACCOUNTID"), accId, QueryConstants.EQUAL);
        c19 = c19.and(new Criteria(Column.getColumn("PortalAccounts","HELPDESKID"), helpdeskID, QueryConstants.EQUAL));
        logger.log(Level.INFO,"Deleting account in portalaccounts");
        MSPDeskUtil.getInstance().getMSPPersistenceRemote().delete(c19);


        c19= new Criteria(Column.getColumn("SDOrganization","ORG_ID"), accId, QueryConstants.EQUAL);
        logger.log(Level.INFO,"Deleting account in sdorganization");
        MSPDeskUtil.getInstance().getMSPPersistenceRemote().delete(c19);
        
        logger.log(Level.INFO,"Deleting account attachments");
        // Attachments are removed after all table deletes but before the commit. If this step
        // throws, the catch block rolls back the table deletes when this method owns the
        // transaction.
        deleteAccountAttachments(accId, helpdeskID);
         
            // Commit happens only when this method began the transaction. With fromAPI the caller
            // owns the transaction and must commit it, so nothing here is final until then.
            if(!fromAPI)
            {
                ResourcesUtil.getInstance().getUserTransaction().commit();
            }
        }
      catch(Exception e){
            e.printStackTrace();
            // Rollback mirrors the begin above and is skipped for API calls. The exception is
            // rethrown either way, so an API caller sees the failure and decides whether to roll
            // back.
            if(!fromAPI)
            {
               ResourcesUtil.getInstance().getUserTransaction().rollback();
            }
            throw e;
      }
      finally{
        MDHThreadLocal.removeAdditionalInfo("BypassAccInactive");
      }
    }

    /**
     * Collects department ids for the given sites over all list pages, inactive departments
     * included, acting as the current user.
     */
    private Vector getDepartmentsForSitesForAccountDeletion(ArrayList siteList) throws Exception{
		Vector deptIds = new Vector();
		boolean has_more = false;
		int start_index = 0;

		JSONObject inputData = new JSONObject()
									.put("include_inactive_value", true)
									.put("list_info", new JSONObject()
															.put("row_count", 100)
															.put("search_criteria", new JSONArray().put(new JSONObject()
																											 .put("field", "site")
																											 .put("condition", "in")
																											 .put("value", siteList)
																											 .put("logical_operator", "and")

																								   )
																   )
									);
		do{
			// inputData is reused across pages, so start_index has to be reset on every pass
			// before the call.
			inputData.getJSONObject("list_info").put("start_index", start_index);
			APIRequest apiRequest = SDPAPIUtil.invokeListAPICall("department", inputData, null, null, null,ServiceDeskUtil.getInstance().getUserId(),false,false,null, null, null, false, false);
			JSONObject resObj = (JSONObject)apiRequest.result.er.getResultJSON(EntityOperation.GET);

			has_more = resObj.getJSONObject("list_info").getBoolean("has_more_rows");
			JSONArray deptArr = resObj.optJSONArray(apiRequest.entity.getPluralName());

			for(int i=0;i<deptArr.length();i++){
				JSONObject jsonObject = deptArr.getJSONObject(i);
				deptIds.add(jsonObject.get("id"));
			}
			// The step must equal row_count (100), or pages overlap or skip rows: starts run 0,
			// 100, 200 until has_more_rows is false.
			start_index = start_index + 100;
		}
		while(has_more);
		return deptIds;
	}
    /**
     * An account with a PortalAccounts row only loses the attachments of the given helpdesk,
     * deleted with flag false. Any other account loses all its attachments, deleted with flag
     * true.
     */
    public void deleteAccountAttachments(Long accountId,Long helpdeskID) throws Exception {
        //Check Portal or MSP
        Criteria portalAccountsCrit = new Criteria(Column.getColumn("PortalAccounts", "ACCOUNTID"),accountId, QueryConstants.EQUAL);
        DataObject dObj = MSPMDHSettings.getInstance().getAllHelpdeskData("PortalAccounts", portalAccountsCrit);
        if (dObj!=null && dObj.containsTable("PortalAccounts")) {  //Portal Delete Attachments Only in Portal Account
            deletePortalAttachments(accountId,helpdeskID);
        }
        else{
            deleteAllAttachments(accountId);
        }

    }
     /**
      * Removes every AccountAttachments row of the account regardless of HELPDESKID.
      */
     public void deleteAllAttachments(Long accountId) throws Exception {
        DataObject dObj = (DataObject)DataAccessUtil.getInstance().get("AccountAttachments", new Criteria(Column.getColumn("AccountAttachments", "ACCOUNTID"), accountId, QueryConstants.EQUAL));
        if (dObj != null && dObj.containsTable("AccountAttachments")) {
            Iterator itr = dObj.getRows("AccountAttachments");
            while(itr.hasNext()){
                Row row = (Row) itr.next();
                AttachmentUtil.getInstance().deleteAttachments((Long)row.get("ATTACHMENTID"),true);
            }
        }
    }


    /**
     * Both ACCOUNTID and HELPDESKID must match, so other helpdesks' attachments of the same
     * account are kept.
     */
    public void deletePortalAttachments(Long accountId,Long helpdeskID) throws Exception {
        Criteria crit = new Criteria(Column.getColumn("AccountAttachments", "ACCOUNTID"), accountId, QueryConstants.EQUAL);
        crit = crit.and(new Criteria(Column.getColumn("AccountAttachments", "HELPDESKID"), helpdeskID, QueryConstants.EQUAL));
        DataObject dObj = (DataObject)DataAccessUtil.getInstance().get("AccountAttachments", crit);
        if (dObj != null && dObj.containsTable("AccountAttachments")) {
            Iterator itr = dObj.getRows("AccountAttachments");
            while(itr.hasNext()){
                Row row = (Row) itr.next();
                AttachmentUtil.getInstance().deleteAttachments((Long)row.get("ATTACHMENTID"),false);
            }
        }
    }
    /**
     * The name match is exact and case-sensitive; an unknown name gives null.
     */
    public Long getMSPAccountId(String accountName) throws Exception{
        HashMap accountsMap = (HashMap) getValueKeyMap(getAllAccounts(false));
        return (Long) accountsMap.get(accountName);
    }
    /**
     * A null accountName throws NullPointerException from toLowerCase.
     */
    public Long getMSPAccountIdLowerCase(String accountName) throws Exception{
        HashMap accountsMap = (HashMap) getValueKeyMap(getAllAccountsLowerCase());
        return (Long) accountsMap.get(accountName.toLowerCase());
    }
    public Long getAccountIdAcrossPortalInLowerCase(String accountName) throws Exception{
        HashMap accountsMap = (HashMap) getValueKeyMapInLowerCase(getAllPortalAccounts());
        return (Long) accountsMap.get(accountName.toLowerCase());
    }

    @Override
    public String getAccountName(Long accountId) throws Exception{
        Map accountsMap = getAllAccounts(false);
        return (String) accountsMap.get(accountId);
    }

    @Override
    public String getAccountNameFromSite(Long siteId) throws Exception {
        // A site with no active account mapping falls back to the deleted-site lookup, so names
        // still resolve for removed sites.
        Long accId = getAccountForSite(siteId);
        if(accId == null){
            accId = getAccountForDeletedSite(siteId);
        }
        return getAccountName(accId);
    }

    public String getAccNameAcrossPortal(Long accountId) throws Exception{
        HashMap accountsMap = getAllPortalAccounts();
        return (String) accountsMap.get(accountId);
    }
    public String getRequesterAccountName(Long userId) throws Exception{
        Long accountId = getRequesterAccount(userId);
        return getAccountName(accountId);
    }
    public DataObject addAccountInfo(ActionForm form, Long userId) throws Exception{
        /**
         * Check whether the user is permitted to add new accounts.
        **/
        HashMap<String, Boolean>  resources = MSPThreadLocal.get();
        boolean fromInteg = false;
        // A missing FromInteg entry counts as false, so permission checks then apply.
        if(resources.containsKey("FromInteg")){
        	fromInteg = resources.get("FromInteg");
        }
        // Access is denied only when every clause holds, so any one of these grants it: an
        // integration call, SDOrgAdmin, SDAdmin, SDAccountAdmin with the CreateAccount setting on,
        // CreateAccounts without SDAccountAdmin, or no current user id. An SDAccountAdmin with
        // CreateAccounts but the setting off is denied.
        if (!fromInteg && !ServiceDeskUtil.getInstance().isUserContainsRole("SDOrgAdmin") && !ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") && (!ServiceDeskUtil.getInstance().isUserContainsRole("SDAccountAdmin") || (!ServiceDeskUtil.getInstance().getGlobalConfigParamValueAsBooleanLiteral("SDAccountAdmin", "CreateAccount"))) && (ServiceDeskUtil.getInstance().isUserContainsRole("SDAccountAdmin") || !(ServiceDeskUtil.getInstance().isUserContainsRole("CreateAccounts"))) && ServiceDeskUtil.getInstance().getUserId() != null){
            // Denial returns null instead of throwing, so callers must treat null as "not
            // permitted".
            return null;
        }        
        logger.log(Level.INFO, "Inside addAccountInfo() ...");

        AccountDefForm f = (AccountDefForm) form;
        String name = getAccountNameFromForm(f);
        String description = f.getDescription();
        DataObject addCatgDO = null;
               
        DataObject dobj1 = ResourcesUtil.getInstance().constructDataObject();
        Row r_org = new Row("SDOrganization");
        r_org.set("NAME", name);
        r_org.set("CREATEDTIME",new Long(System.currentTimeMillis()));
        r_org.set("DESCRIPTION",description);
        dobj1.addRow(r_org);
        // logMessage is an instance field, so each call on the same object appends after the text
        // of earlier calls.
        logMessage.append("--Account Details-- \nAccount Name: "+name+"\nDescription: "+description+"\n" );

        Row r_address = new Row("AaaPostalAddress");
        r_address.set("DOOR_NO", f.getDoorNumber());
        r_address.set("STREET" , f.getStreet());
        r_address.set("CITY" , f.getCity());
        r_address.set("LANDMARK" , f.getLandmark());
        r_address.set("POSTALCODE" , f.getPostalCode());
        r_address.set("STATE" , f.getState());
        String countryName = getCountryNameFromAccountForm(f);
        r_address.set("COUNTRY" , countryName);
        dobj1.addRow(r_address);
        logMessage.append("\n--Address--\nDoor_No: "+f.getDoorNumber()+"\nStreet: "+f.getStreet()+"\n");
        logMessage.append("City: "+f.getCity()+"\nLandmark: "+f.getLandmark()+"\nPostal_Code: "+f.getPostalCode()+"\n");
        logMessage.append("State: "+f.getState()+"\nCountry: "+countryName+"\n");

        Row r_org_address = new Row("SDOrgPostalAddr");
        // The link rows copy ORG_ID and POSTALADDR_ID from the new rows before anything is stored,
        // so all six rows must stay in the one DataObject passed to add below.
        r_org_address.set("ORG_ID", r_org.get("ORG_ID"));
        r_org_address.set("POSTALADDR_ID", r_address.get("POSTALADDR_ID"));
        dobj1.addRow(r_org_address);

        Row r_contact = new Row("AaaContactInfo");
        r_contact.set("EMAILID", f.getOrganizationEmail());
        r_contact.set("LANDLINE", f.getOrganizationPhone());
        r_contact.set("FAX", f.getOrganizationFax());
        r_contact.set("WEB_URL", f.getOrganizationUrl());
        dobj1.addRow(r_contact);
        logMessage.append("\n--Contact Info--\nEmail: "+f.getOrganizationEmail()+"\nLandline: "+f.getOrganizationPhone()+"\n");
        logMessage.append("Fax: "+f.getOrganizationFax()+"\nWeb URL: "+f.getOrganizationUrl()+"\n");

        Row r_org_contact = new Row("SDOrgContactInfo");
        r_org_contact.set("ORG_ID", r_org.get("ORG_ID"));
        r_org_contact.set("CONTACTINFO_ID", r_contact.get("CONTACTINFO_ID"));
        dobj1.addRow(r_org_contact);
       
        addCatgDO = ResourcesUtil.getInstance().add(dobj1);
        
           return addCatgDO;
    }

    private DataObject getAllAccountDetails(boolean additionalFields) throws Exception {
        return getAccountDetails((Criteria)null,additionalFields);
    }

    public DataObject getAllAccountDetails(Long userId, String searchString, int from, int limit, boolean additionalFields) throws Exception {
        // Search and paging apply only when the search text is non-blank, from is not 0, or limit
        // is not -1; -1 with 0 means the whole list.
        if ((searchString != null && !searchString.trim().equals("")) || from != 0 || limit != -1) {
            Criteria crit = null;
            if (searchString != null && !searchString.trim().equals("")) {
                crit = new Criteria(Column.getColumn("AccountDefinition", "ORG_NAME"), searchString, QueryConstants.LIKE);
            }
            HashMap<String, Boolean>  resources = MSPThreadLocal.get();
            boolean fromInteg = false;
            if(resources.containsKey("FromInteg")){
            	fromInteg = resources.get("FromInteg");
            }
            if(!fromInteg && !ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")){
                Map accountsMap = getAllAccounts(userId);
                // Non-admins are limited to the ids returned by getAllAccounts(userId), combined
                // with any name search.
                Criteria accountCrit = new Criteria(Column.getColumn("SDOrganization", "ORG_ID"), (Object[])accountsMap.keySet().toArray(), QueryConstants.IN);
                crit = (crit == null) ? accountCrit : crit.and(accountCrit);
            }
            return getAccountDetails(crit, from, limit, additionalFields);
        }
        // Without search or range, the shortcut for a single permitted account also applies.
        return getAllAccountDetails(userId, additionalFields);

    }

    public DataObject getAllAccountDetails(Long userId, boolean additionalFields) throws Exception {
        /*
         * Check whether user is SDAdmin. Otherwise the user can only view the permitted accounts.
         */
        HashMap<String, Boolean>  resources = MSPThreadLocal.get();
        boolean fromInteg = false;
        if(resources.containsKey("FromInteg")){
        	fromInteg = resources.get("FromInteg");
        }
        if(!fromInteg && !ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")){
            Map accountsMap = getAllAccounts(userId);
            // With exactly one permitted account, additionalFields is not passed on; the single-id
            // overload always asks for true.
            if(accountsMap.size() == 1){
                Long accountId = (Long)(accountsMap.keySet().iterator().next());
                return getAccountDetails(accountId);
            }
            Set accountSet = accountsMap.keySet();
            return getAccountDetails(accountSet,additionalFields);
        }
        return getAllAccountDetails(additionalFields);
    }
     public DataObject getAccountDetails(Long accountId) throws Exception {
         // Zero means no account and returns null without a query; a null id throws
         // NullPointerException on unboxing.
         if(accountId == 0l){
            return null;
        }
        return getAccountDetails(accountId,true);
    }
     public DataObject getAccountDetails(Collection accountIds, boolean additionalFields) throws Exception {
        Criteria criteria=new Criteria(Column.getColumn("SDOrganization", "ORG_ID"),(Object[])accountIds.toArray(),QueryConstants.IN);
        return getAccountDetails(criteria,additionalFields);
    }
     public DataObject getAccountDetails(Long[] accountIds, boolean additionalFields) throws Exception {
        Criteria criteria=new Criteria(Column.getColumn("SDOrganization", "ORG_ID"),accountIds,QueryConstants.IN);
        return getAccountDetails(criteria,additionalFields);
    }

    public DataObject getAccountDetails(Long accountID, boolean additionalFields) throws Exception {
        if(accountID == 0l){
            return null;
        }
        Criteria criteria=new Criteria(Column.getColumn("SDOrganization", "ORG_ID"),accountID,QueryConstants.EQUAL);
        return getAccountDetails(criteria,additionalFields);
    }

     private DataObject getAccountDetails(Criteria criteria, boolean additionalFields) throws Exception{
       return getAccountDetails(criteria,0,-1,additionalFields);
     }
     /**
      * Reads accounts with contact, address, advisory, service mapping, portal and sales rep data;
      * the same account can come back with several joined rows.
      */
     private DataObject getAccountDetails(Criteria criteria,int from, int limit, boolean additionalFields) throws Exception{
         Table tb = Table.getTable("AccountDefinition");
         SelectQueryImpl sqImpl = new SelectQueryImpl(tb);

         //tables' join
         String[] baseTableColumns3={"ORG_ID"};
         String[] referencedTableColumns3={"ORG_ID"};
         Join join3=new Join("AccountDefinition","SDOrganization",baseTableColumns3, referencedTableColumns3,Join.INNER_JOIN);
         sqImpl.addJoin(join3);

         Join j1 = new Join("SDOrganization", "SDOrgContactInfo",
                 new String[] {"ORG_ID"},
                 new String[] {"ORG_ID"}, Join.LEFT_JOIN);
         sqImpl.addJoin(j1);

         Join j2 = new Join("SDOrgContactInfo", "AaaContactInfo",
                 new String[] {"CONTACTINFO_ID"},
                 new String[] {"CONTACTINFO_ID"}, Join.LEFT_JOIN);
         sqImpl.addJoin(j2);

         Join j3 = new Join("SDOrganization", "SDOrgPostalAddr",
                 new String[] {"ORG_ID"},
                 new String[] {"ORG_ID"}, Join.LEFT_JOIN);
         sqImpl.addJoin(j3);

         Join j4 = new Join("SDOrgPostalAddr", "AaaPostalAddress",
                 new String[] {"POSTALADDR_ID"},
                 new String[] {"POSTALADDR_ID"}, Join.LEFT_JOIN);
         sqImpl.addJoin(j4);

         Join j5 = new Join("AccountDefinition", "AccountAdvisory",
                     baseTableColumns3,
                 new String[] {"ACCOUNTID"}, Join.LEFT_JOIN);
         sqImpl.addJoin(j5);

         Join j8 = new Join("AccountDefinition", "AccountServicesMapping",
                     baseTableColumns3,
                 new String[] {"ACCOUNTID"}, Join.LEFT_JOIN);
         sqImpl.addJoin(j8);



         sqImpl.addSelectColumn(Column.getColumn("AccountDefinition", "*"));
         sqImpl.addSelectColumn(Column.getColumn("SDOrganization", "*"));
         sqImpl.addSelectColumn(Column.getColumn("SDOrgContactInfo", "*"));
         sqImpl.addSelectColumn(Column.getColumn("AaaContactInfo", "*"));
         sqImpl.addSelectColumn(Column.getColumn("SDOrgPostalAddr", "*"));
         sqImpl.addSelectColumn(Column.getColumn("AaaPostalAddress", "*"));
         sqImpl.addSelectColumn(Column.getColumn("AccountAdvisory", "*"));
         sqImpl.addSelectColumn(Column.getColumn("AccountServicesMapping", "*"));
         
         Join j6 = new Join("AccountDefinition", "PortalAccounts",
                     baseTableColumns3,
                 new String[] {"ACCOUNTID"}, Join.LEFT_JOIN);
         sqImpl.addJoin(j6);
         // AaaUser is joined under the alias SalesRep, so its columns must be selected by that
         // alias.
         sqImpl.addJoin(new Join("PortalAccounts","AaaUser",new String[]{"SALESREP_ID"},new String[]{"USER_ID"}, "PortalAccounts", "SalesRep",  1));
         sqImpl.addSelectColumn(Column.getColumn("PortalAccounts", "*"));
         sqImpl.addSelectColumn(Column.getColumn("SalesRep", "*"));
         
         
         // The additional fields table is joined only when its definition exists in the metadata,
         // so the query also runs without it.
         TableDefinition accAddDef = MetaDataUtil.getTableDefinitionByName("AccountAdditionalFields");
    	 if(accAddDef != null){
    		 Join j7 = new Join("AccountDefinition", "AccountAdditionalFields",
                     baseTableColumns3, new String[] {"INSTANCE_ID"}, Join.LEFT_JOIN);
             sqImpl.addJoin(j7);
             sqImpl.addSelectColumn(Column.getColumn("AccountAdditionalFields", "*"));
    	 }
         if(criteria != null){
             sqImpl.setCriteria(criteria);
         }
         // A range is set only when paging was asked for; from 0 with limit -1 means no range.
         if(from != 0 || limit != -1){
             sqImpl.setRange(new Range(from,limit));
         }

         DataObject depDO = null;
         depDO = (DataObject) DataAccessUtil.getInstance().get(sqImpl);

         // An empty result raises ER_NO_DATA_EXISTS rather than returning an empty DataObject, so
         // every caller of the Criteria overloads gets an exception for no match.
         if(depDO.isEmpty() && !depDO.containsTable("SDOrganization")) {
             ServiceDeskException sde = new ServiceDeskException("Account does not exist.");
             sde.setErrorCode(ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_NO_DATA_EXISTS"));
             throw sde;
         }
         return depDO;

     }

    /**
     * Allowed for integration calls, SDAdmin, or a user with ModifyAccounts who is permitted for
     * this account; otherwise returns null.
     */
    public DataObject updateAccountInfo(ActionForm form, DataObject depDO, HttpServletRequest request) throws Exception{
        /**
         * Only SDAdmin, or a user with ModifyAccounts who is permitted for the account, may update it.
        **/
        HashMap<String, Boolean>  resources = MSPThreadLocal.get();
        boolean fromInteg = false;
        if(resources.containsKey("FromInteg")){
        	fromInteg = resources.get("FromInteg");
        }
        Row accountRow = null;        
        // depDO must hold an AccountDefinition row, since its ORG_ID is read before the permission
        // check.
        accountRow = (Row) depDO.getRow("AccountDefinition");   
        Long accountid = (Long) accountRow.get("ORG_ID");
        if(!fromInteg && !ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
        	if (!ServiceDeskUtil.getInstance().isUserContainsRole("ModifyAccounts") || !isUserPermittedForAccount(accountid, null)) {
        		return null;
        	}           
        }
        logger.log(Level.INFO, "updateAccountInfo with DataObject invoked...");
        DataObject dep_saved = saveAccountInfo(form,depDO);
            
         return dep_saved;
       
    }

	/**
	 * Changes are staged on the given DataObject and written in one update at the end, whose
	 * result is returned. Contact, address and mapping rows are touched only when an
	 * SDOrganization row is present.
	 */
	private DataObject saveAccountInfo(ActionForm form,DataObject depDObefore) throws Exception {

	    AccountDefForm f = (AccountDefForm) form;
	    String name = getAccountNameFromForm(f);
 		String description = f.getDescription();
 		String bulkUpdateButton = f.getBulkUpdateButton(); 
 		DataObject depDO_after = null;
 		if(depDObefore.containsTable("SDOrganization")) {
	 		Row r_org = depDObefore.getRow("SDOrganization");
	 		// In bulk edit the name is never overwritten, and blank address and contact fields are
	 		// skipped so existing values stay. Outside bulk edit a blank field clears the stored
	 		// value. The literal string "null" is always ignored.
	 		if(f.getBulkUpdateButton()==null) {
	 			r_org.set("NAME",name);
	 		}
	 		if(description!=null && !description.equals("")){
	 			r_org.set("DESCRIPTION",description);
	 		}
	 		depDObefore.updateRow(r_org);

	 		if(f.getBulkUpdateButton()!=null){
	 			Long accId = (Long) r_org.get("ORG_ID");
	 			// In bulk edit the name from the form is not the one saved, so the stored name is
	 			// read back for the log text.
	 			name = getAccountName(accId);
	 			logMessage.append("--Bulk Edit--\n");
	 		}
	 		logMessage.append("\n--Account Details--\n Account Name: "+name+"\nDescription: "+description+"\n");
	 		//Adding address details
	 		Row r_address = null;
	 		if(depDObefore.containsTable("AaaPostalAddress")) {
	 			r_address =depDObefore.getRow("AaaPostalAddress");
	 		}else{
	 			r_address = new Row("AaaPostalAddress");
	 		}
	 		
	 		if(f.getDoorNumber()!=null && !f.getDoorNumber().equals("null") && (bulkUpdateButton==null || !f.getDoorNumber().equals(""))){
	 			r_address.set("DOOR_NO",f.getDoorNumber());
	 		}
	 		if(f.getStreet()!=null && !f.getStreet().equals("null") && (bulkUpdateButton==null || !f.getStreet().equals(""))){
	 			r_address.set("STREET",f.getStreet());
	 		}
	 		if(f.getCity()!=null && !f.getCity().equals("null") && (bulkUpdateButton==null || !f.getCity().equals(""))){
	 			r_address.set("CITY",f.getCity());
	 		}
	 		if(f.getLandmark()!=null && !f.getLandmark().equals("null") && (bulkUpdateButton==null || !f.getLandmark().equals(""))){
	 			r_address.set("LANDMARK",f.getLandmark());
	 		}
	 		if(f.getPostalCode()!=null && !f.getPostalCode().equals("null") &&  (bulkUpdateButton==null || !f.getPostalCode().equals(""))){
	 			r_address.set("POSTALCODE",f.getPostalCode());
	 		}
	 		if(f.getState()!=null && !f.getState().equals("null") && (bulkUpdateButton==null || !f.getState().equals(""))){
	 			r_address.set("STATE",f.getState());
	 		}
	 		
	 		String countryName = null;
	 		// A country of "-1" leaves the stored country unchanged. In that case the log shows
	 		// null.
	 		if(!"-1".equals(f.getCountry()))
	 		{
	 			countryName=getCountryNameFromAccountForm(f);
				r_address.set("COUNTRY", countryName);
	 		}

	 		if(depDObefore.containsTable("AaaPostalAddress")) {
		 		depDObefore.updateRow(r_address);
	 		}else{
	 			depDObefore.addRow(r_address);
	 		}
	 			
	 		logMessage.append("\n--Address--\nDoor_No: "+f.getDoorNumber()+"\nStreet: "+f.getStreet()+"\n");
	 		logMessage.append("City: "+f.getCity()+"\nLandmark: "+f.getLandmark()+"\nPostal_Code: "+f.getPostalCode()+"\n");
	 		logMessage.append("State: "+f.getState()+"\nCountry: "+countryName+"\n");
	 		//mapping address with Account
	 		Row r_org_address = null;
	 		if(depDObefore.containsTable("SDOrgPostalAddr")) {
	 			r_org_address= depDObefore.getRow("SDOrgPostalAddr");
	 		}else{
	 			r_org_address= new Row("SDOrgPostalAddr");
	 		}
	 		// The mapping row copies ids from the organization and address rows, so those rows
	 		// must be fetched or created before this point.
	 		r_org_address.set("ORG_ID",r_org.get("ORG_ID"));
	 		r_org_address.set("POSTALADDR_ID",r_address.get("POSTALADDR_ID"));
	 		if(depDObefore.containsTable("SDOrgPostalAddr")) {
	 			depDObefore.updateRow(r_org_address);
	 		}else{
	 			depDObefore.addRow(r_org_address);
	 		}

	 		//adding Contact Info
	 		Row r_contact = null;
	 		if(depDObefore.containsTable("AaaContactInfo")) {
	 			r_contact = depDObefore.getRow("AaaContactInfo");
	 		}else{
	 			r_contact = new Row("AaaContactInfo");
	 		}
	 			
	 		if(f.getOrganizationEmail()!=null && !f.getOrganizationEmail().equals("null") && (bulkUpdateButton==null || !f.getOrganizationEmail().equals(""))){
	 			r_contact.set("EMAILID",f.getOrganizationEmail());
	 		}
	 		if(f.getOrganizationPhone()!=null && !f.getOrganizationPhone().equals("null") && (bulkUpdateButton==null || !f.getOrganizationPhone().equals(""))){
	 			r_contact.set("LANDLINE",f.getOrganizationPhone());
	 		}
	 		if(f.getOrganizationFax()!=null && !f.getOrganizationFax().equals("null") && (bulkUpdateButton==null || !f.getOrganizationFax().equals(""))){
	 			r_contact.set("FAX",f.getOrganizationFax());
	 		}
	 		if(f.getOrganizationUrl()!=null && !f.getOrganizationUrl().equals("null") && (bulkUpdateButton==null || !f.getOrganizationUrl().equals(""))){
	 			r_contact.set("WEB_URL",f.getOrganizationUrl());
	 		}
	 		if(depDObefore.containsTable("AaaContactInfo")) {
	 			depDObefore.updateRow(r_contact);
	 		}else{
	 			depDObefore.addRow(r_contact);
	 		}
	 			
	 		logMessage.append("\n--Contact Info--\nEmail: "+f.getOrganizationEmail()+"\nLandline: "+f.getOrganizationPhone()+"\n");
	 		logMessage.append("Fax: "+f.getOrganizationFax()+"\nWeb URL: "+f.getOrganizationUrl()+"\n");

	 		Row r_org_contact = null;
	 		if(depDObefore.containsTable("SDOrgContactInfo")) {
	 			r_org_contact = depDObefore.getRow("SDOrgContactInfo");
	 		}else{
	 			r_org_contact = new Row("SDOrgContactInfo");
	 		}
	 		r_org_contact.set("ORG_ID",r_org.get("ORG_ID"));
	 		r_org_contact.set("CONTACTINFO_ID",r_contact.get("CONTACTINFO_ID"));
	 		if(depDObefore.containsTable("SDOrgContactInfo")) {
	 			depDObefore.updateRow(r_org_contact);
	 		}else{
	 			depDObefore.addRow(r_org_contact);
	 		}

	 	}
 		Row accountRow = null;
 		if(depDObefore.containsTable("AccountDefinition")) {
 			accountRow = depDObefore.getRow("AccountDefinition");
 			accountRow.set("LASTUPDATEDTIME", System.currentTimeMillis());
 			depDObefore.updateRow(accountRow);
 		}
 		Row accountServicesRow = null;
 		if(depDObefore.containsTable("AccountServicesMapping")) {
 			accountServicesRow = depDObefore.getRow("AccountServicesMapping");
 			accountServicesRow.set("DCMSP", f.getDCServiceEnabled());
 			depDObefore.updateRow(accountServicesRow);
 		}
 		depDO_after = ResourcesUtil.getInstance().update(depDObefore);
 		return depDO_after;
	}
	public void loadImage(File file,String imgName,HttpServletRequest request) throws Exception
	{
		try
		{
			logger.log(Level.FINE," Inside Log Submit .......... ");
			// Traversal characters are stripped before the name is joined to the image folder
			// path. That path is relative to the process working directory.
			imgName = SecurityUtil.getInstance().removeDirectoryTraversalChars(imgName);
			String destFileName = ".."+File.separator+"custom"+File.separator+"customimages"+File.separator+imgName;
			File destFile = new File(destFileName);
			FileUtils.copyFile(file, destFile);
			
		}catch(Exception e)
		  {
			e.printStackTrace();
			logger.log(Level.INFO,"Exception while LOG LOGO settings ",e);
			ServiceDeskUtil.addFailureMessage(request,ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.SettingsAction.failure.loginLogo"),true);
		  }
			
	}
	/**
	 * A null or unmapped account falls back to the global default template.
	 */
	public Long getDefaultTemplateForAccount(Long accountId) throws Exception{
		if(accountId!=null)
		{
			HashMap defTemplatesAccountMap = getDefaultTemplatesAccountMap();
			if(defTemplatesAccountMap.containsKey(accountId))
			{
				return (Long)defTemplatesAccountMap.get(accountId);
			}
		}
		return WOTemplateUtil.getInstance().getDefaultTemplateID();
	}
	/**
	 * Results line up by index with the input ids. Any account without a default site gets one
	 * created along the way.
	 */
	public Long[] getDefaultSitesForAccounts(Long[]accountIds) throws Exception{
		int accountIdsLen=accountIds.length;
		Long[]  sites=new Long[accountIdsLen];
		for (int itr=0;itr<accountIdsLen;itr++)
		{
			sites[itr]=getDefaultSiteForAccount(accountIds[itr]);
		}
		return sites;
	}
	public Long getDefaultSiteForAccount(Long accountId) throws Exception{
		// Never returns null when creation succeeds: a missing default site is created and then
		// linked to the account. This means a read can insert a site row.
		Long dSiteId = getDefaultSiteForAccountFromDB(accountId);
		if (dSiteId != null) {
			return dSiteId;
		}

		dSiteId = createDefaultSiteForAccount(accountId);
		return dSiteId; // creates new row in the site table
	}
	public Long getDefaultSiteForAccountFromDB(Long accountId) throws Exception{
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("AccountDefinition"));
		sql.addSelectColumn(Column.getColumn("AccountDefinition", "*"));
		Criteria criteria = new Criteria( Column.getColumn("AccountDefinition", "ORG_ID"), accountId, QueryConstants.EQUAL);
		sql.setCriteria(criteria);
		DataObject siteDO = DataAccessUtil.getInstance().get(sql);
		if (logger.isLoggable(Level.FINE)) {
			logger.log(Level.FINE, "The select query result is" + RelationalAPI.getInstance().getSelectSQL(sql));
		}
		// Returns null when no AccountDefinition row matches, or when the row has no
		// DEFAULTSITEID.
		if (!siteDO.isEmpty()) {
			Row row = siteDO.getRow("AccountDefinition");
			return (Long) row.get("DEFAULTSITEID");
		}
		return null;
	}
	public Long createDefaultSiteForAccount(Long accountId) throws Exception {
		return createDefaultSiteForAccount(accountId, null);
	}

	public Long createDefaultSiteForAccount(Long accountId, String siteName) throws Exception {
		// A null name falls back to "Common Site".
		if (siteName == null) {
			siteName = "Common Site";
		}
		Long dSiteId = createSite(siteName, accountId);
		String dSite = dSiteId.toString();
		String accnt = accountId.toString();
		changeSite(dSite, accnt);
		return dSiteId;
	}
	/**
	 * Gives the account its own copy of every global notification template, meaning those with a
	 * null ACCOUNTID, whose type is in NOTIFYLIST. Each copy is mapped to the account.
	 */
	public void createNotificationsForAccount(Long accountId) throws Exception {
		String notificationType = null;
		String subject = null;
		String content = null;
		Boolean isEnabled = false;
		String module = null;
		String displayName = null;
		Object notificationID = null;
		DataObject notifyInsertDO = ResourcesUtil.getInstance().constructDataObject();
		DataObject mappingDO = ResourcesUtil.getInstance().constructDataObject();

		Object[] notificationName = MSPDefaultConfigAction.NOTIFYLIST.toArray();
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("NotificationContent"));
		sql.addSelectColumn(Column.getColumn("NotificationContent", "*"));
		sql.addJoin(new Join("NotificationContent", "NotifyRulesAccountMapping", new String []{"NOTIFICATIONCONTENTID"}, new String []{"NOTIFICATIONID"}, Join.INNER_JOIN));
		Criteria notifycrit = new Criteria(Column.getColumn("NotificationContent", "NOTIFICATIONTYPE"), notificationName, QueryConstants.IN);
		notifycrit = notifycrit.and(new Criteria(Column.getColumn("NotifyRulesAccountMapping", "ACCOUNTID"), null, QueryConstants.EQUAL));
		sql.setCriteria(notifycrit);
		DataObject notificationDO = DataAccessUtil.getInstance().get(sql);
		Iterator notifyRows = notificationDO.getRows("NotificationContent");
		Row notifyRow = null;
		while(notifyRows.hasNext())
		{
		Row notifyInsertRow = new Row("NotificationContent");
		Row mappingRow = new Row("NotifyRulesAccountMapping");
		notifyRow = (Row)notifyRows.next();
		notificationType = (String)notifyRow.get("NOTIFICATIONTYPE");
		notifyInsertRow.set("NOTIFICATIONTYPE", notificationType);
		subject = (String)notifyRow.get("SUBJECT");
		notifyInsertRow.set("SUBJECT", subject);
		content = (String)notifyRow.get("CONTENT");
		notifyInsertRow.set("CONTENT", content);
		isEnabled = (Boolean)notifyRow.get("ISENABLED");
		notifyInsertRow.set("ISENABLED", isEnabled);
		module =(String)notifyRow.get("MODULE");
		notifyInsertRow.set("MODULE", module);
		displayName = (String)notifyRow.get("DISPLAYNAME");
		notifyInsertRow.set("DISPLAYNAME", displayName);
		notifyInsertDO.addRow(notifyInsertRow);
		// The mapping row reads its id from the content row after that row is added. The content
		// rows are then stored before the mapping rows that point to them.
		notificationID = notifyInsertRow.get("NOTIFICATIONCONTENTID");
		mappingRow.set("NOTIFICATIONID", notificationID);
		mappingRow.set("ACCOUNTID", accountId);
		mappingDO.addRow(mappingRow);
		}
		ResourcesUtil.getInstance().add(notifyInsertDO);
		ResourcesUtil.getInstance().add(mappingDO);
	}

	public Long createSite(String siteName, Long accountId) throws Exception {
		// Under an SCP license no site is created, and callers get null instead of an id.
		if (ServiceDeskUtil.isSCPLicense()) {
			return null;
		}

		// Only a request with a user id is checked. Such a user may proceed with SDAdmin, or with
		// SDAccountAdmin plus permission for this account. An SDAccountAdmin may also proceed when
		// the account has no sites yet and the global SDAccountAdmin/CreateAccount flag is on.
		// Everyone else gets an exception.
		if ((ServiceDeskUtil.getInstance().getUserId() != null)
				/*Site can be added by a technician who is having SDAdmin role or a technician who is having SDAccountAdmin role and is permitted for the account*/
			&& (!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")
			&& (!ServiceDeskUtil.getInstance().isUserContainsRole("SDAccountAdmin") || !isUserPermittedForAccount(accountId, null)))
			/*Site can be added by a technician who is having SDAccountAdmin role and getSitesForAccount is empty and have permission to create site*/
			&& !(ServiceDeskUtil.getInstance().isUserContainsRole("SDAccountAdmin") && getSitesForAccount(accountId).isEmpty() && ServiceDeskUtil.getInstance().getGlobalConfigParamValueAsBooleanLiteral("SDAccountAdmin", "CreateAccount")))
		{
			 throw new Exception("User doesn't have permission to create Site.");
		}

		// The account held in the thread-local resources is switched for site creation and restored afterwards
		Map resources = MSPThreadLocal.get();
		String persistentAccountId = (String) resources.get("1");
		try {
			resources.put("1", "" + accountId);

			MSPSiteDefForm siteForm = new MSPSiteDefForm();
			siteForm.setSiteName(siteName);
			siteForm.setRegion("None");
			siteForm.setDescription("Default Site created during Account creation.");
			String setting = GlobalConfigUtil.getInstance().getGlobalConfigValue("DefaultSiteSettings", "SiteSettings");
			// With "referAccountsDefaultSite" and an account that already has sites, the
			// operational-hours and holiday references are taken from the account's default site.
			// Config id 1 feeds setSiteReferOper and config id 2 feeds setSiteReferHoli.
			if (setting != null && setting.equals("referAccountsDefaultSite") && !getSitesForAccount(accountId).isEmpty()) {
				HashMap referAccountsDefaultSiteSettings = getReferAccountsDefaultSiteSettings(accountId);
				if (referAccountsDefaultSiteSettings.get(1) != null) {
					siteForm.setSiteReferOper((Long) referAccountsDefaultSiteSettings.get(1));
				}
				if (referAccountsDefaultSiteSettings.get(2) != null) {
					siteForm.setSiteReferHoli((Long) referAccountsDefaultSiteSettings.get(2));
				}
			}
			// A missing setting and "referAccountsDefaultSite" both become "refer". Departments
			// cannot take "refer" and use "custom" in its place. For example, null gives "refer"
			// for every setting except departments, which get "custom".
			if (setting == null || setting.equals("referAccountsDefaultSite")) {
				setting = "refer";
			}
			siteForm.setOperationalHoursSetting(setting);
			siteForm.setDepartmentsSetting("refer".equals(setting) ? "custom" : setting);
			siteForm.setHolidaysSetting(setting);
			siteForm.setGroupsSetting(setting);
			siteForm.setSlaSetting(setting);
			siteForm.setAssocTechSetting(setting);
			siteForm.setRelatedSettings(setting);

			siteForm.setAccountName(accountId.toString());

			siteForm.setDoorNumber("");
			siteForm.setLandmark("");
			siteForm.setPostalCode("");
			siteForm.setStreet("");
			siteForm.setCity("");
			siteForm.setState("");
			siteForm.setCountry("");

			siteForm.setOrganizationEmail("");
			siteForm.setOrganizationFax("");
			siteForm.setOrganizationPhone("");
			siteForm.setOrganizationUrl("");

			DataObject siteDO = AdminOperationalUtil.getInstance().addSiteInfo(siteForm, null);

			if (!siteDO.containsTable("SiteDefinition")) {
				return null;
			}

			return (Long) siteDO.getFirstValue("SiteDefinition", "SITEID");
		} finally {
			resources.put("1", persistentAccountId);
		}

	}

	/**
	 * Returns config id to site id for config ids 1 and 2 of the account's default site. Looking
	 * up the default site may create one if the account has none.
	 */
	public HashMap getReferAccountsDefaultSiteSettings(Long accountId) throws Exception {
		HashMap referAccountsDefaultSiteSettings = new HashMap();
		Long defaultSiteIdforAcc = getDefaultSiteForAccount(accountId);
		SelectQuery query = new SelectQueryImpl(Table.getTable("SiteConfigSettings"));

		Criteria defaultSiteCriteria = new Criteria(Column.getColumn("SiteConfigSettings", "SITEID"), defaultSiteIdforAcc, QueryConstants.EQUAL);
		int[] configIds = {1, 2};
		Criteria configIdsCriteria = new Criteria(Column.getColumn("SiteConfigSettings", "CONFIGID"), configIds, QueryConstants.IN);
		query.setCriteria(defaultSiteCriteria.and(configIdsCriteria));

		query.addSelectColumn(Column.getColumn("SiteConfigSettings", "*"));
		DataObject dataObject = ResourcesUtil.getInstance().get(query);
		Iterator siteConfigRows = dataObject.getRows("SiteConfigSettings");
		Row siteConfigRow = null;
		while (siteConfigRows.hasNext()) {
			siteConfigRow = (Row) siteConfigRows.next();
			Integer configId = (Integer) siteConfigRow.get("CONFIGID");
			String setting = (String) siteConfigRow.get("SETTINGDETAIL");
			// For "copy" or "custom" the default site itself is the source. For "refer" the
			// referenced site is used only while it still shows up among the sites for that
			// config; otherwise the config id is left out of the map.
			if (setting.equals("copy") || setting.equals("custom")) {
				referAccountsDefaultSiteSettings.put(configId, defaultSiteIdforAcc);
			} else if (setting.equals("refer") && siteConfigRow.get("REFER_TO_SITE_ID") != null) {
				Long referToSiteId = (Long) siteConfigRow.get("REFER_TO_SITE_ID");
				if (AdminOperationalUtil.getInstance().getSitesForSiteConfig((Long) null, configId).containsKey(referToSiteId)) {
					referAccountsDefaultSiteSettings.put(configId, referToSiteId);
				}
			}
		}
		return referAccountsDefaultSiteSettings;
	}

	/**
	 * Moves the account's CI to the given site and records it as the default site. If no
	 * AccountDefinition row exists, only the CI is changed. The DC sync runs only for accounts
	 * with a DC association.
	 */
	public void changeSite(String deSite, String acId) throws Exception{
		Long defSite = new Long(deSite);
		Long accId = new Long(acId);
		Long ciId = MSPCMDBUtil.getInstance().getCIIDForAccount(accId);
		MSPDeskUtil.getInstance().changeColumn("CI", "SITEID", Column.getColumn("CI", "CIID"), defSite, ciId);

		DataObject accountDO = DataAccessUtil.getInstance().get("AccountDefinition", new Criteria(Column.getColumn("AccountDefinition", "ORG_ID"), accId, QueryConstants.EQUAL));
		if(accountDO.containsTable("AccountDefinition")) {
			Row accountRow = accountDO.getRow("AccountDefinition");
			accountRow.set("DEFAULTSITEID", defSite);
			accountRow.set("LASTUPDATEDTIME", System.currentTimeMillis());
			accountDO.updateRow(accountRow);
			ResourcesUtil.getInstance().update(accountDO);
			if(getDcAssocJsonFromAccountId(accId) != null) {
				MSPDCCommonUtil.getMSPInstance().synchronizeSiteToDC(accId);
			}
		}
	}

	public void changeDefTemplateForAccount(Long templateId,Long accountId) throws Exception
	{
		Long oldTemplateId = getDefaultTemplateForAccount(accountId);
		if(templateId !=oldTemplateId)
		{
			// Updates the account's DefaultAccountTemplate row, or creates one if the account has
			// none yet.
			DataObject defTempDO = DataAccessUtil.getInstance().get("DefaultAccountTemplate", new Criteria(Column.getColumn("DefaultAccountTemplate", "ACCOUNTID"), accountId, QueryConstants.EQUAL));
			if(defTempDO.containsTable("DefaultAccountTemplate")) {
				Row defTempRow = defTempDO.getRow("DefaultAccountTemplate");
				defTempRow.set("TEMPLATEID", templateId);
				defTempDO.updateRow(defTempRow);
			}else{
				Row defTempRow = new Row("DefaultAccountTemplate");
				defTempRow.set("TEMPLATEID", templateId);
				defTempRow.set("ACCOUNTID", accountId);
				defTempDO.addRow(defTempRow);
			}
			ResourcesUtil.getInstance().update(defTempDO);
		}
	}
	/**
	 * Inverts the map. If several keys share a value, whichever key is iterated last wins.
	 */
	public HashMap getValueKeyMap(Map keyValueMap)
	{
		HashMap valueKeyMap = new HashMap();
		Iterator keyIter = keyValueMap.keySet().iterator();
		Object key = null;
		Object value = null;
		while(keyIter.hasNext())
		{
			key = keyIter.next();
			value = keyValueMap.get(key);
			valueKeyMap.put(value,key);
		}
		return valueKeyMap;
	}


    /**
     * Inverts the map so the lowercased value points back to its key. If two values match after
     * lowercasing, the key iterated last wins. A null value throws NullPointerException.
     */
    public HashMap getValueKeyMapInLowerCase(Map keyValueMap) {
    HashMap valueKeyMap = new HashMap();
    Iterator keyIter = keyValueMap.keySet().iterator();
    Object key  = null;
    Object value  = null;
    while(keyIter.hasNext())
    {
        key = keyIter.next();
        value = keyValueMap.get(key);
        valueKeyMap.put(value.toString().toLowerCase(),key);
    }
    return valueKeyMap;
}

    /**
     * Get all Accounts available in the system
     *
     * @return The account list
     */
    public Map getAllAccounts_ReadOnly() throws Exception {
        return getAllAccounts_ReadOnly(true);
    }

    /**
     * Return a global list of all Accounts in the configuration.
     *
     * @param getOnlyActiveAccounts If true the global active accounts will be returned
     * else, the entire accounts will be returned.
     */
    public Map getAllAccounts_ReadOnly(boolean getOnlyActiveAccounts) throws Exception {
        HashMap allAccountsMap = getAllAccounts(getOnlyActiveAccounts, false);
        return (Collections.unmodifiableMap(allAccountsMap));
    }

    @Override
    public Map getAllAccounts() throws Exception {
        return getAllAccounts(true);
    }

    public Map getAllAccounts(boolean getOnlyActiveAccounts) throws Exception {
        return getAllAccounts_ReadOnly(getOnlyActiveAccounts);
    }

    /**
     * Similar to getAllAccounts_ReadOnly() except that it returns a modifiable Map.
     *
     * @param getOnlyActiveAccounts If true the global active accounts will be returned else, the entire
     * accounts will be returned.
     * @param clone if set true cache will be cloned
     */
    public HashMap getAllAccounts(boolean getOnlyActiveAccounts, boolean clone) throws Exception {
    HashMap allAccountsMap = new LinkedHashMap();
     // Under an SCP license both keys get the current helpdesk id as a suffix, so each helpdesk
     // has its own pair of entries.
     String activeCacheKey = "ALL_ACTIVE_ACCOUNTS_SYSTEM";
    String cacheKey = "ALL_ACCOUNTS_SYSTEM";
     if(ServiceDeskUtil.isSCPLicense()){
        activeCacheKey = "ALL_ACTIVE_ACCOUNTS_SYSTEM_"+MDHThreadLocal.getHelpdesk();
        cacheKey="ALL_ACCOUNTS_SYSTEM_"+MDHThreadLocal.getHelpdesk();
    }
    if (getOnlyActiveAccounts) {
        // The cast assumes the cached value is a LinkedHashMap, which keeps the name sort order
        // from the query.
        allAccountsMap = (LinkedHashMap) MSPCacheUtil.getFromCache(activeCacheKey, ACCOUNTDEF_TABLE, clone);
    } else {
        allAccountsMap = (LinkedHashMap) MSPCacheUtil.getFromCache(cacheKey, ACCOUNTDEF_TABLE, clone);
    }
    if (allAccountsMap == null) {
        // The cache is not checked again inside the lock, so a thread that waited here still runs
        // the query and stores both entries again.
        synchronized (this) {
            HashMap resources = MSPThreadLocal.get();
            boolean viewAll = false;
            // Saves key "14" from the thread-local resources and forces it to true while the lists
            // are built. A missing or non-Boolean value, including a null that fails to unbox, is
            // read as false.
            if (resources != null && resources.size() > 0) {
                try {
                    viewAll = (Boolean) resources.get("14");
                } catch (Exception ex) {
                    viewAll = false;
                }
                resources.put("14", true);
                MSPThreadLocal.set(resources);
            }
            HashMap allAccounts = new LinkedHashMap();
            HashMap allActiveAccounts = new LinkedHashMap();
            SelectQuery query = new SelectQueryImpl(Table.getTable("AccountDefinition"));
            query.addJoin(new Join("AccountDefinition", "PortalAccounts", new String[]{"ORG_ID"}, new String[]{"ACCOUNTID"}, Join.INNER_JOIN));
            query.addJoin(new Join("PortalAccounts", "AccountStatus", new String[]{"STATUSID"}, new String[]{"ID"}, Join.INNER_JOIN));
            query.addSelectColumn(Column.getColumn("AccountStatus", "*"));
            Column accountNameColumn = Column.getColumn("AccountDefinition", "ORG_NAME");
            query.addSelectColumn(Column.getColumn("AccountDefinition", "ORG_ID"));
            query.addSelectColumn(accountNameColumn);
            query.addSelectColumn(Column.getColumn("PortalAccounts", "*"));
            query.addSortColumn(new SortColumn(accountNameColumn, true));
            // Adds the helpdesk restriction to the query before it runs.
            MSPMDHSettings.getInstance().updateHelpdeskCriteria(query);
            long t1 = System.currentTimeMillis();
            logger.log(Level.INFO, "Database Connection is requested : getAllAccounts ");
            try{
                SDQueryExecutor.execQuery(query, new SDQueryExecutor.SDDataSetTransformer() {
                    @Override
                    public Object transform(DataSet dataSet) throws SQLException {
                        
                        while (dataSet.next()) {
                        long accountId = (dataSet.getAsLong("ORG_ID"));
                        String accountName = (dataSet.getAsString("ORG_NAME"));
                            allAccounts.put(accountId, accountName);
                            // One pass fills both maps, so the active map is always a subset of
                            // the full map, in the same name order.
                            if (AccountUtil.this.isAccountActiveForGetActiveAccountsCache(dataSet)) {
                                                                allActiveAccounts.put(accountId, accountName);
                            }
                        }
                        return null;
                    }
                });
            }
            catch(Exception ex){
                logger.log(Level.SEVERE,"Error while making connection ");
                ex.printStackTrace();
                throw ex;
            }
            logger.info("The time took for all account system is:" + (System.currentTimeMillis() - t1));
           
            // Both variants come from one query, so a miss on either key fills both entries.
            MSPCacheUtil.addToCache(cacheKey, allAccounts, ACCOUNTDEF_TABLE);
            MSPCacheUtil.addToCache(activeCacheKey, allActiveAccounts, ACCOUNTDEF_TABLE);
            // Reads back from the cache instead of returning the local map, so the clone flag
            // applies to the returned value as well.
            if (getOnlyActiveAccounts) 
                allAccountsMap = (LinkedHashMap) MSPCacheUtil.getFromCache(activeCacheKey, ACCOUNTDEF_TABLE, clone); 
            else  
                allAccountsMap = (LinkedHashMap) MSPCacheUtil.getFromCache(cacheKey, ACCOUNTDEF_TABLE, clone);
            

            // Puts back the saved "14" value. This is skipped if the query throws.
            if (resources != null && resources.size() > 0) {
                resources.put("14", viewAll);
                MSPThreadLocal.set(resources);
            }
        }
    }
    return allAccountsMap;
}

    //Function to get all accounts of the helpdesk data, cached by account id
    public HashMap getAllPortalAccounts() throws Exception {
      
         final String SYSTEM_PORTAL_ACCOUNTS_KEY = "ALL_PORTAL_ACCOUNTS";
         // Always read with cloning on, so callers may modify the returned map.
         HashMap allAccountsMap = (LinkedHashMap) MSPCacheUtil.getFromCache(SYSTEM_PORTAL_ACCOUNTS_KEY, ACCOUNTPORTAL_TABLE, true);
         if (allAccountsMap == null) {
         synchronized (this) {
          HashMap resources = MSPThreadLocal.get();
          boolean viewAll = false;
          if (resources != null && resources.size() > 0) {
              try {
                  viewAll = (Boolean) resources.get("14");
              } catch (Exception ex) {
                  viewAll = false;
              }
              resources.put("14", true);
              MSPThreadLocal.set(resources);
          }
          SelectQuery query = new SelectQueryImpl(Table.getTable("AccountDefinition"));
          Column accountNameColumn = Column.getColumn("AccountDefinition", "ORG_NAME");
          query.addSelectColumn(Column.getColumn("AccountDefinition", "*"));
              ServiceDeskUtil.getInstance();
              // Criteria for SCP license
              if(ServiceDeskUtil.isSCPLicense()){
   
                   SelectQuery subAccQuery = new SelectQueryImpl(Table.getTable("SubAccountToAccMapping"));
                   subAccQuery.addSelectColumn(Column.getColumn("SubAccountToAccMapping", "SUBACCOUNTID"));
                   DerivedColumn column  = new DerivedColumn("SUBACCOUNTID", subAccQuery);
                   // Under an SCP license, ORG_ID is limited by the SUBACCOUNTID subquery on
                   // SubAccountToAccMapping.
                   query.setCriteria(new Criteria(Column.getColumn("AccountDefinition","ORG_ID"),column,QueryConstants.NOT_IN));
          
              } 
              // End of criteria for scp license
          query.addSortColumn(new SortColumn(accountNameColumn, true));
          DataObject dObject = MSPMDHSettings.getInstance().getAllHelpdeskData(query);
          Iterator accountRows = dObject.getRows("AccountDefinition");
          allAccountsMap = new LinkedHashMap();
          while (accountRows.hasNext()) {
              Row accountRow = (Row) accountRows.next();
              Long accountId = (Long) accountRow.get("ORG_ID");
              String accountName = (String) accountRow.get("ORG_NAME");
                  
              allAccountsMap.put(accountId, accountName);
          }
          MSPCacheUtil.addToCache(SYSTEM_PORTAL_ACCOUNTS_KEY, allAccountsMap, ACCOUNTPORTAL_TABLE);

          if (resources != null && resources.size() > 0) {
              resources.put("14", viewAll);
              MSPThreadLocal.set(resources);
          }
         }
         }
         return allAccountsMap;
     }

    public HashMap getAllAccountsLowerCase() throws Exception {
    final String SYSTEM_ACCOUNTS_KEY = "ALL_ACCOUNTS_SYSTEM_LOWER_CASE";
    HashMap allAccountsLowerCaseMap = (HashMap) MSPCacheUtil.getFromCache(SYSTEM_ACCOUNTS_KEY, ACCOUNTDEF_TABLE, true);
    // An empty cached map counts as a miss and is rebuilt. The rebuild includes inactive accounts,
    // with the same keys and lowercased names.
    if (allAccountsLowerCaseMap == null || allAccountsLowerCaseMap.isEmpty()) {
        Map allAccountsMap = getAllAccounts(false);
        Set entrySet = allAccountsMap.entrySet();
        Iterator it = entrySet.iterator();
        allAccountsLowerCaseMap = new HashMap();
        while (it.hasNext()) {
            Map.Entry me = (Map.Entry) it.next();
            allAccountsLowerCaseMap.put(me.getKey(), me.getValue().toString().toLowerCase());
        }
        MSPCacheUtil.addToCache(SYSTEM_ACCOUNTS_KEY, allAccountsLowerCaseMap, ACCOUNTDEF_TABLE);
    }
    return allAccountsLowerCaseMap;
}
    /**
     * Returns the Accounts From HelpDesk With Account ID.
     * @param	accIDs Comma Seperated List of Account IDs.
     * @return <code>Hashtable</code> of ORG_ID to ORG_NAME.
     * @throws	Exception
     */
    public Hashtable getAccounts(String accIDs) throws Exception {
        // IDs stay as the strings split on commas. With an empty input the loop never runs and the
        // criteria stays null.
        Vector accIDVec = StringUtil.getInstance().makeVector(accIDs, ",");
        Criteria criteria = null;
        for (int i = 0; i < accIDVec.size(); i++) {
            if (i == 0) {
                criteria = new Criteria(Column.getColumn("AccountDefinition", "ORG_ID"), accIDVec.get(i), QueryConstants.EQUAL);
            } else {
                criteria = criteria.or(new Criteria(Column.getColumn("AccountDefinition", "ORG_ID"), accIDVec.get(i), QueryConstants.EQUAL));
            }
        }
        SelectQuery sq = new SelectQueryImpl(Table.getTable("AccountDefinition"));
        sq.addSelectColumn(Column.getColumn("AccountDefinition", "ORG_NAME"));
        sq.addSelectColumn(Column.getColumn("AccountDefinition", "ORG_ID"));
        sq.setCriteria(criteria);
        Hashtable accList = new Hashtable();
        DataObject dobj = DataAccessUtil.getInstance().get(sq);
        if (dobj != null) {
            Iterator it = dobj.getRows("AccountDefinition");
            while (it.hasNext()) {
                Row row = (Row) it.next();
                accList.put((Long) row.get("ORG_ID"), (String) row.get("ORG_NAME"));
            }
        }
        return accList;
    }

    /**
     * Returns the accounts visible to the given user.
     *
     * @return The AccountList
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
    public Map getAllAccounts(Long userId) throws Exception {
         // Sales reps get a cloned copy of the active accounts. The copy is required because
         // retainAll removes every account not returned by getSalesRepAccounts from the map it
         // runs on.
         if(ServiceDeskUtil.getInstance().isSalesRepSDUserType(userId)){                     
              Map accountsMap = getAllAccounts(true,true);  
              accountsMap.keySet().retainAll(new HashSet(getSalesRepAccounts(userId).keySet()));   
              return accountsMap;
        }
        // A requester always gets a single entry: their own account and its name.
        if(userId != null && ("Requester".equals(ServiceDeskUtil.getInstance().getUserType(userId)))){
         LinkedHashMap<Long, String> returnValue = new LinkedHashMap<Long, String>();  
            Long accountId = getRequesterAccount(userId);
            returnValue.put(accountId, getAccountName(accountId)); 
            return returnValue;
        }
        return getAllAccounts(userId, 0);
    }

    public Map getAllAccounts_ReadOnly(Long userId) throws Exception {
        return getAllAccounts_ReadOnly(userId, true);
    }

    /**
     * <p> If getOnlyActiveAccounts is passed as true this method will return a map object consisting of the active
     * accounts of the given user. Else it will return a map object consisting of all accounts of the user. </p>
     *
     * @param userId The user whom the values should be returned.
     * @param getOnlyActiveAccounts True to return the set of just Active Accounts else, False
     * @return
     * @throws java.lang.Exception
     */
    public Map getAllAccounts_ReadOnly(Long userId, boolean getOnlyActiveAccounts) throws Exception {
        // A null userId means the current user.
        if(userId==null){
            userId = ServiceDeskUtil.getInstance().getUserId();
        }
        // Sales reps and requesters skip the per-user cache below.
        if(ServiceDeskUtil.getInstance().isSalesRepSDUserType(userId)){                     
            Map accountsMap = getAllAccounts(true,true);  
            accountsMap.keySet().retainAll(new HashSet(getSalesRepAccounts(userId).keySet()));   
            return accountsMap;
        }
        if("Requester".equals(ServiceDeskUtil.getInstance().getUserType(userId))){
         HashMap<Long, String> returnValue = new HashMap<Long, String>();  
            Long accountId = getRequesterAccount(userId);
            returnValue.put(accountId, getAccountName(accountId));
            return returnValue;
        }
        // Active-only and all-accounts results are cached separately, each as a map from user key
        // to account map.
        String accountTechsCacheKey = getOnlyActiveAccounts ? "TECH_ACCOUNTS" : "TECH_ACCOUNTS_WITH_INACTIVE";
        Map techAccounts = (Map) MSPCacheUtil.getFromCache(accountTechsCacheKey, TECH_ACCOUNTS_TABLES, false);
        if (techAccounts == null) {
            // Access-ordered map that holds at most 100 users. When the 101st is added, the least
            // recently read user is evicted. It is read without cloning, so the one instance is
            // shared, hence the synchronized wrapper.
            techAccounts =  new LinkedHashMap(100, 0.99f, true)
            {
                @Override
                public boolean removeEldestEntry(Map.Entry eldest)
                {
                   return size() > 100;
                }
             };
            techAccounts = Collections.synchronizedMap(techAccounts);
        }
        
        // When "14" is true in the thread-local resources, every caller shares the entry under -1
        // whatever their user id. A missing or non-Boolean value keeps the user id as the key.
        Long dynamicKey = userId;
        boolean hasResources = false;
        HashMap resources = (HashMap) MSPThreadLocal.get();
        if (resources != null && resources.size()>0) {
            hasResources = true;
            try {
                boolean valueFromThreadLocal = (boolean)resources.get("14");
                if(valueFromThreadLocal)
                dynamicKey = (long) -1;
            }
            catch(Exception ex) {
                dynamicKey = userId;
            }
        }
        Map returnValue = (Map) techAccounts.get(dynamicKey);
        if (returnValue == null) {
            Object accId = null;
            // "1" is set to "0" while the map is built and restored in the finally block, even if
            // loading fails.
            if (hasResources) {
                accId = resources.get("1");
                resources.put("1", "0");
            }
            try {
                returnValue = getAllAccounts(userId, 0, getOnlyActiveAccounts);
                // Sorted by account name before caching, so readers get name order.
                returnValue = sortByValue(returnValue, true);
                techAccounts.put(dynamicKey, returnValue);
                // The whole per-user map is stored again after each new user is added.
                MSPCacheUtil.addToCache(accountTechsCacheKey, techAccounts, TECH_ACCOUNTS_TABLES);
            } finally {
                if (hasResources) {
                    resources.put("1", accId);
                }
            }
        }
        // Callers get a read-only view of the cached map.
        return Collections.unmodifiableMap(returnValue);
    }

    /**
     * Switches the helpdesk thread-local to portalId for the lookup and restores the previous
     * value in the finally block. Any failure, including a mapping value that is not a number, is
     * logged at FINE and returns null.
     */
    public Map getAllAccounts_Integration(String product, Long portalId) throws Exception {
        Long helpdeskId = null;
        try {
            try {
                Properties oldprops = getProdAccMappingProps(product);
                helpdeskId = MDHThreadLocal.getHelpdesk();
                MDHThreadLocal.setHelpdeskId(portalId);
                Map allAccounts = getAllAccounts_ReadOnly(null);
                HashMap<Long, String> allAccounts_copy = new HashMap(allAccounts);
                Long key;
                for (Iterator itr = oldprops.keySet().iterator(); itr.hasNext();) {
                    // Only the property values are used, each parsed as an account id. Keys are
                    // ignored.
                    key = Long.parseLong(oldprops.getProperty(itr.next().toString()));
                    // The result is the accounts not yet mapped for the product.
                    if (allAccounts_copy.containsKey(key)) {
                        allAccounts_copy.remove(key);
                    }

                }
                return allAccounts_copy;
            } catch (Exception e) {
                logger.log(Level.FINE, "Exception when getting accounts for Integration", e.getMessage());
                return null;
            }
        } finally {

            MDHThreadLocal.setHelpdeskId(helpdeskId);
        }
    }

    /**
     * Returns only the active accounts whose ids appear as values in the product mapping. A value
     * that is not a number throws NumberFormatException to the caller.
     */
    public HashMap getIntegratedAccounts(String productname) throws Exception {
        Properties props = getProdAccMappingProps(productname);
        Map allAccounts = getAllAccounts_ReadOnly();
        HashMap<Long, String> allAccounts_copy = new HashMap(allAccounts);
        HashMap<Long, String> integratedAccMap = new HashMap();
        Long key;
        for (Iterator itr = props.keySet().iterator(); itr.hasNext();) {
            key = Long.parseLong(props.getProperty(itr.next().toString()));
            if (allAccounts_copy.containsKey(key)) {
                integratedAccMap.put(key, allAccounts_copy.get(key));
            }
        }
        return integratedAccMap;
    }

    /**
     * For product "foo" the file read is
     * <pluginDir>/foo/Account/conf/uniquemapping_foo_MSP.properties. pluginDir falls back to
     * <user.dir>/../plugin. If the file is missing, the properties come back empty.
     */
    public Properties getProdAccMappingProps(String productname) throws Exception {
        String pluginDir = null;
        pluginDir = System.getProperty("plugin.dir");
        if (pluginDir == null) {
            pluginDir = System.getProperty("user.dir") + File.separator + ".." + File.separator + "plugin";
        }
        String filepath = pluginDir + File.separator + productname + File.separator + "Account" + File.separator + "conf" + File.separator;
        String fileName = filepath + "uniquemapping_" + productname + "_MSP.properties";
        File file = new File(fileName);
        Properties props = new Properties();
        if (file.exists()) {
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(fileName);
                props.load(fis);
            } finally {
                if (fis != null) {
                    fis.close();
                }
            }
        }
        return props;
    }
    
     public JSONArray getAccountsAsJSON() {
		return getAccountsAsJSON(false);
	}

	public JSONArray getAccountsAsJSON(boolean getJSONAsIdandText) {
		return getAccountsAsJSON(getJSONAsIdandText, false);
	}

	/**
	 * Failures are printed and an empty array is returned.
	 */
	public JSONArray getAccountsAsJSON(boolean getJSONAsIdandText, boolean showAllAccounts) {
		JSONArray accountJson = new JSONArray();
		try {
			Map map = null;
			if (showAllAccounts) {
				map = getAllAccounts_ReadOnly();
			} else {
				map = getAllAccounts_ReadOnly(ServiceDeskUtil.getInstance().getUserId());
			}
			accountJson = convertMapToJSON(map, "key", getJSONAsIdandText);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return accountJson;
	}

	/**
	 * Failures are printed and an empty array is returned.
	 */
	public JSONArray getAccountsAsJSON(String searchText, int perPage, int pagesToSkip, boolean getJSONAsIdandText) {
		JSONArray accountJson = new JSONArray();
		try {
			Map map = getUserAccounts(ServiceDeskUtil.getInstance().getUserId(), searchText, perPage, pagesToSkip);
			accountJson = convertMapToJSON(map, "key", getJSONAsIdandText);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return accountJson;
	}

	//fetch active accounts of the user, one page at a time, optionally filtered by name
    private Map getUserAccounts(Long userId, String searchText, int perPage, int pagesToSkip) throws Exception{
         logger.log(java.util.logging.Level.INFO,"Get user Accounts with pagination and search text");
         SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("AccountDefinition"));
          Join portalAccJoin = new Join("AccountDefinition", "PortalAccounts", new String[]{"ORG_ID"},new String[]{"ACCOUNTID"},Join.INNER_JOIN);  //NO I18N
          sq.addJoin(portalAccJoin);
         Join accountStatusJoin = new Join("PortalAccounts", "AccountStatus", new String[]{"STATUSID"},new String[]{"ID"},Join.INNER_JOIN);
         sq.addJoin(accountStatusJoin);
         sq.addSelectColumn(Column.getColumn("AccountDefinition", "ORG_ID"));   //NO I18N
         sq.addSelectColumn(Column.getColumn("AccountDefinition", "ORG_NAME"));   //NO I18N
		sq.addSelectColumn(Column.getColumn("PortalAccounts", "ACCOUNTID"));   //NO I18N
		Long defaultHelpDeskId = MDHThreadLocal.getHelpdesk();
		Criteria portalCriteria = new Criteria(Column.getColumn("PortalAccounts", "HELPDESKID"), defaultHelpDeskId, QueryConstants.EQUAL);  //NO I18N
		sq.addSortColumn(new SortColumn(Column.getColumn("AccountDefinition", "ORG_NAME"), true));//sort by name ascending //NO I18N
                
		Criteria criteria = this.getAccountActiveCriteria(true);
		// Technicians under an SCP license are not limited to their own account ids. Everyone else
		// is limited to the ids from getAllAccounts_ReadOnly.
		if (!ServiceDeskUtil.isSCPLicense() || !ServiceDeskUtil.getInstance().isTechnicianCheck(userId)) { // technicians under an SCP license are not limited to their own accounts
			Map userAccs = getAllAccounts_ReadOnly(userId);
			Set  accSet = userAccs.keySet();
			criteria = criteria.and(new Criteria(Column.getColumn("AccountDefinition", "ORG_ID"), accSet.toArray(), QueryConstants.IN)); //NO I18N
		}
		portalCriteria = portalCriteria.and(criteria);
                if (searchText != null && !searchText.isEmpty()) {
         // Backslash is escaped first so the escapes added for * and ? are not doubled. For
         // example, "A*b" becomes "a\*b" and is matched as "*a\*b*".
         searchText = searchText.toLowerCase().replace("\\", "\\\\").replace("*", "\\*").replace("?", "\\?");  //NO I18N
         Criteria searchCriteria = new Criteria(Column.getColumn("AccountDefinition", "ORG_NAME"), "*" + searchText + "*", QueryConstants.LIKE, false);  //NO I18N
         portalCriteria = portalCriteria.and(searchCriteria);
         }

           portalCriteria = addSCPCriteria(portalCriteria);
           sq.setCriteria(portalCriteria);
         // The range start is 1-based. pagesToSkip 2 and perPage 25 give offset 51, so rows 51 to
         // 75.
         int offset = ((pagesToSkip*perPage)+1);
         Range range = new Range(offset,perPage);
         sq.setRange(range);
         logger.log(java.util.logging.Level.INFO,"Database Connection is requested : getUserAccounts");
                    try{
         return (Map)SDQueryExecutor.execQuery(sq, new SDQueryExecutor.SDDataSetTransformer<LinkedHashMap>(){
            @Override
            public LinkedHashMap transform(DataSet dataSet) throws SQLException {
                LinkedHashMap userAccounts = new LinkedHashMap();
            try{
            Long accountID = null;
            String accountName = null;
            while(dataSet.next()){
                accountID = (Long) dataSet.getValue("ORG_ID");
                accountName = (String)dataSet.getValue("ORG_NAME");
                userAccounts.put(accountID,accountName);
            }
            }catch(Exception ex){
                AccountUtil.logger.log(java.util.logging.Level.SEVERE,"Error while Getting user Accounts with pagination and search text ");
                ex.printStackTrace();
            }
            return userAccounts;
            
            }
            
         });
        }catch(Exception e){
   logger.log(java.util.logging.Level.SEVERE,"Error occured when making a connection");
              e.printStackTrace();
              throw e;
        }
       
    }

          

    private Long mspAccountId = null;

    /**
     * A null map yields null. When the flag is false the field names are "key" and "text".
     * Example: {5:"North"} with jsonKey "key" and the flag set gives {"id":"5","text":"North"}.
     */
    public JSONArray convertMapToJSON(Map map, String jsonKey, boolean getJSONAsIdandText) throws Exception {
        if (map == null) {
            return null;
        }
        String key = "key";
        String value = "text";
        if (getJSONAsIdandText) {
            key = "id";
            value = "text";
        }
        return convertMapToJSON(map, jsonKey, key, value);
    }

    /**
     * jsonKey is compared to "key" ignoring case; any other value, null included, swaps the map's
     * keys and values between the two fields. Entries appear in the map's iteration order.
     */
    public JSONArray convertMapToJSON(Map map, String jsonKey, String key, String value) throws Exception {
        JSONArray data = new JSONArray();
        Iterator itr = map.keySet().iterator();
        boolean isKey = false;
        if ("key".equalsIgnoreCase(jsonKey)) {
            isKey = true;
        }
        while (itr.hasNext()) {
            JSONObject json = new JSONObject();
            Object mapKey = itr.next();
            Object mapValue = map.get(mapKey);
            if (isKey) {
                json.put(key, mapKey.toString());
                json.put(value, mapValue.toString());
            } else {
                json.put(key, mapValue.toString());
                json.put(value, mapKey.toString());
            }
            data.put(json);
        }
        return data;
    }

    /**
     * A null or empty cache entry is recomputed on every call. Because getReferSites returns null
     * when nothing matches, a config with no refer sites is queried each time.
     */
    private ArrayList getTechReferSites() throws Exception {
        List tables = new ArrayList();
        tables.add("SiteConfigSettings");
        ArrayList referSites = (ArrayList) MSPCacheUtil.getFromCache("TECH_REFER_SITES", tables, false);
        if (referSites == null || referSites.isEmpty()) {
            referSites = getReferSites(7);
            MSPCacheUtil.addToCache("TECH_REFER_SITES", referSites, tables);
        }
        return referSites;
    }

    @Override
    public Map getAllAccounts(Long userId, int referConfigId) throws Exception {
        return getAllAccounts(userId, referConfigId, true);
    }

    /**
     * The accounts map is narrowed to account ids present in the user's account-site map. The key
     * set is copied before retainAll.
     */
    public Map getAllAccounts(Long userId, int referConfigId, boolean getOnlyActiveAccounts) throws Exception {
        HashMap accountSiteMap = getAccountSiteMap(new Long[]{Long.valueOf(0L)}, userId, referConfigId, getOnlyActiveAccounts);
        HashMap accountsMap = getAllAccounts(getOnlyActiveAccounts, true);
        accountsMap.keySet().retainAll(new HashSet(accountSiteMap.keySet()));
        return accountsMap;
    }

    /**
     * Any failure is logged and yields an empty list.
     */
    public ArrayList getUserAccounts() {
        try {
            Long userId = ServiceDeskUtil.getInstance().getUserId();
            return getUserAccounts(userId);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while getting user accounts:", e);
        }
        return new ArrayList();
    }

    @Override
    public ArrayList getUserAccounts(Long userId) throws Exception {
        return new ArrayList(getAllAccounts(userId).keySet());
    }

    public Set getUserAccounts_ReadOnly(Long userId) throws Exception {
        return getUserAccounts_ReadOnly(userId, true);
    }

    public Set getUserAccounts_ReadOnly(Long userId, boolean getOnlyActiveAccounts) throws Exception {
        return getAllAccounts_ReadOnly(userId, getOnlyActiveAccounts).keySet();
    }

    public ArrayList getUserAccountNames(Long userId) throws Exception {
        return new ArrayList(getAllAccounts(userId).values());
    }

    @Override
    public Long getAccountForSite(Long siteId) throws Exception {
        if (siteId == null) {
            return null;
        }
        Map siteAccountMap = getSiteAccountMap();
        return (Long) siteAccountMap.get(siteId);
    }

    /**
     * Reads a separate cache built with the deleted-site flag, so sites missing from
     * getSiteAccountMap can still be resolved here.
     */
    public Long getAccountForDeletedSite(Long siteId) throws Exception {
        if (siteId == null) {
            return null;
        }
        Map siteAccountMap = getDeletedSiteAccountMap();
        return (Long) siteAccountMap.get(siteId);
    }

    /**
     * The site map is copied first because it is unmodifiable. Sites outside siteIds are removed,
     * then the accounts are cut down to those that own a remaining site.
     */
    public Map getAccountsForSites(ArrayList siteIds) throws Exception {
        Map siteAccountMap = new HashMap();
        siteAccountMap.putAll(getSiteAccountMap());
        siteAccountMap.keySet().retainAll(siteIds);
        Map allAccounts = getAllAccounts(true, true);
        allAccounts.keySet().retainAll(new ArrayList(siteAccountMap.values()));
        return allAccounts;
    }

    public Map getAccountsForSites(Long[] siteIds) throws Exception {
        Map siteAccountMap = new HashMap();
        siteAccountMap.putAll(getSiteAccountMap());
        siteAccountMap.keySet().retainAll(new ArrayList(Arrays.asList(siteIds)));
        Map allAccounts = getAllAccounts(true, true);
        allAccounts.keySet().retainAll(new ArrayList(siteAccountMap.values()));
        return allAccounts;
    }

    /**
     * A null or empty entry triggers a full rebuild and a second read. The map is returned
     * unmodifiable, so callers must copy it before filtering it.
     */
    public Map getSiteAccountMap() throws Exception {
        List tables = new ArrayList();
        tables.add("AccountSiteMapping");
        HashMap siteAccountMap = (HashMap) MSPCacheUtil.getFromCache("SITE_ACCOUNT_MAP", tables, false);
        if (siteAccountMap == null || siteAccountMap.size() == 0) {
            createAccountSiteCache();
            siteAccountMap = (HashMap) MSPCacheUtil.getFromCache("SITE_ACCOUNT_MAP", tables, false);
        }
        return Collections.unmodifiableMap(siteAccountMap);
    }

    public Map getDeletedSiteAccountMap() throws Exception {
        List tables = new ArrayList();
        tables.add("AccountSiteMapping");
        HashMap siteAccountMap = (HashMap) MSPCacheUtil.getFromCache("DELETEDSITE_ACCOUNT_MAP", tables, false);
        if (siteAccountMap == null || siteAccountMap.size() == 0) {
            createAccountSiteCache(Boolean.TRUE);
            siteAccountMap = (HashMap) MSPCacheUtil.getFromCache("DELETEDSITE_ACCOUNT_MAP", tables, false);
        }
        return Collections.unmodifiableMap(siteAccountMap);
    }

    /**
     * The cached user object is checked first. If it has no mapping, the database lookup runs with
     * no status filter.
     */
    @Override
    public Long getRequesterAccount(Long userId) throws Exception {
        DataObject userDO = ServiceDeskUtil.getInstance().getUserFromLRUCache(userId);
        if (!userDO.isEmpty() && userDO.containsTable("RequesterAccountMapping")) {
            Row row = userDO.getFirstRow("RequesterAccountMapping");
            return row.getLong("ACCOUNTID");
        }
        return getRequesterAccount(userId, (Criteria) null);
    }

    /**
     * Only one row is read from either table. A direct RequesterAccountMapping row wins. Otherwise
     * the account is derived from the user's department site. statusCrit narrows only that
     * department lookup.
     */
    public Long getRequesterAccount(Long userId, Criteria statusCrit) throws Exception {
        Long dbAccountId = null;
        SelectQuery query = new SelectQueryImpl(Table.getTable("RequesterAccountMapping"));
        query.setCriteria(new Criteria(Column.getColumn("RequesterAccountMapping", "USERID"), userId, QueryConstants.EQUAL));
        query.addSelectColumn(Column.getColumn("RequesterAccountMapping", "*"));
        DataObject dataObject = DataAccessUtil.getInstance().get(query);
        if (dataObject.containsTable("RequesterAccountMapping")) {
            Row row = dataObject.getRow("RequesterAccountMapping");
            dbAccountId = (Long) row.get("ACCOUNTID");
        } else {
            query = new SelectQueryImpl(Table.getTable("UserDepartment"));
            query.addJoin(new Join("UserDepartment", "DepartmentDefinition", new String[]{"DEPTID"}, new String[]{"DEPTID"}, Join.INNER_JOIN));
            query.addJoin(new Join("DepartmentDefinition", "AccountSiteMapping", new String[]{"SITEID"}, new String[]{"SITEID"}, Join.INNER_JOIN));
            query.addJoin(new Join("UserDepartment", "SDUser", new String[]{"USERID"}, new String[]{"USERID"}, Join.INNER_JOIN));
            Criteria crit = new Criteria(Column.getColumn("UserDepartment", "USERID"), userId, QueryConstants.EQUAL);
            if (statusCrit != null) {
                crit = crit.and(statusCrit);
            }
            query.setCriteria(crit);
            query.addSelectColumn(Column.getColumn("AccountSiteMapping", "*"));

            dataObject = DataAccessUtil.getInstance().get(query);
            if (dataObject.containsTable("AccountSiteMapping")) {
                Row row = dataObject.getRow("AccountSiteMapping");
                dbAccountId = (Long) row.get("ACCOUNTID");
            }
        }
        return dbAccountId;
    }

    public DataObject getSiteDO(String accountName, String siteName) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("AccountSiteMapping"));

        query.addJoin(new Join("AccountSiteMapping", "SDOrganization", new String[]{"SITEID"}, new String[]{"ORG_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("AccountSiteMapping", "AccountDefinition", new String[]{"ACCOUNTID"}, new String[]{"ORG_ID"}, Join.INNER_JOIN));

        Criteria criteria = new Criteria(Column.getColumn("AccountDefinition", "ORG_NAME"), accountName, QueryConstants.EQUAL, false);
        criteria = criteria.and(new Criteria(Column.getColumn("SDOrganization", "NAME"), siteName, QueryConstants.EQUAL, false));
        query.setCriteria(criteria);
        query.addSelectColumn(Column.getColumn("AccountSiteMapping", "ACCOUNTID"));
        query.addSelectColumn(Column.getColumn("AccountSiteMapping", "SITEID"));
        query.addSelectColumn(Column.getColumn("AccountDefinition", "ORG_ID"));
        return DataAccessUtil.getInstance().get(query);
    }

    public Long getSiteId(String accountName, String siteName) throws Exception {
        DataObject dataObject = getSiteDO(accountName, siteName);
        if (dataObject.containsTable("AccountSiteMapping")) {
            Row row = dataObject.getRow("AccountSiteMapping");
            return (Long) row.get("SITEID");
        }
        return null;
    }

    /**
     * Returns null when the account has no name or siteName is null.
     */
    public Long getSiteId(Long accountId, String siteName) throws Exception {
        String accountName = getAccountName(accountId);
        if (accountName != null && siteName != null) {
            return getSiteId(accountName, siteName);
        }
        return null;
    }

    /**
     * accountIds must be non-empty with a non-null first element; 0 there means all accounts. A
     * null userId is treated as unrestricted. An unrestricted request for all accounts is answered
     * from the full technician list without a query.
     */
    public List<Long> getAccountTechIds(Long[] accountIds, Long userId) throws Exception {
        ServiceDeskUtil serviceDeskUtil = ServiceDeskUtil.getInstance();
        boolean isRestrictedUser = userId != null && serviceDeskUtil.isRestrictedAccess("Assets", userId);
        boolean isAllAccounts = accountIds[0].equals(0L);
        if (!isRestrictedUser && isAllAccounts) {
            return new ArrayList<>(serviceDeskUtil.getAllTechnician().keySet());
        }
        SelectQuery selectQuery = getAccountTechsSql(accountIds, userId, isAllAccounts, isRestrictedUser);
        return (List<Long>) SDQueryExecutor.execQuery(selectQuery, dataSet -> dataSet.stream().map(techRow -> techRow.getLong(1)).collect(Collectors.toList()));
    }

    /**
     * A restricted user sees only technicians associated with their sites: all of their sites, or
     * the sites of the given accounts. Unrestricted with specific accounts filters by ACCOUNTID.
     * Unrestricted for all accounts leaves the criteria null, so every mapped technician id is
     * returned once.
     */
    public SelectQuery getAccountTechsSql(Long[] accountIds, Long userId, boolean isAllAccounts, boolean isRestrictedUser) throws Exception {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("TechnicianAccountMapping"));
        selectQuery.addSelectColumn(Column.getColumn("TechnicianAccountMapping", "TECHNICIANID", "TECHNICIANID").distinct());
        Criteria criteria = null;
        if (isRestrictedUser) {
            ArrayList userSiteList = null;
            if (isAllAccounts) {
                userSiteList = getUserSites(userId);
            } else {
                userSiteList = new ArrayList(getSitesForAccounts(accountIds, userId, false).keySet());
            }
            ArrayList techsList = MSPTechSiteMappingUtil.getInstance().getAssociatedTechs(userSiteList);
            criteria = new Criteria(Column.getColumn("TechnicianAccountMapping", "TECHNICIANID"), techsList.toArray(), QueryConstants.IN);
        } else if (!isAllAccounts) {
            criteria = new Criteria(Column.getColumn("TechnicianAccountMapping", "ACCOUNTID"), accountIds, QueryConstants.IN);
        }
        selectQuery.setCriteria(criteria);
        return selectQuery;
    }

    public Map<Long, String> getAccountTechs(Long[] accountIds, Long userId) throws Exception {
        return getAccountTechs(accountIds, userId, true);
    }

    /**
     * Names come from the full technician table, so an id missing there maps to null. Without
     * sorting, the LinkedHashMap keeps query order.
     */
    public Map<Long, String> getAccountTechs(Long[] accountIds, Long userId, boolean needsSorting) throws Exception {
        ServiceDeskUtil serviceDeskUtil = ServiceDeskUtil.getInstance();
        boolean isRestrictedUser = userId != null && serviceDeskUtil.isRestrictedAccess("Assets", userId);
        boolean isAllAccounts = accountIds[0].equals(0L);
        Hashtable<Long, String> techMap = serviceDeskUtil.getAllTechnician();
        if (!isRestrictedUser && isAllAccounts) {
            return techMap;
        }
        SelectQuery selectQuery = getAccountTechsSql(accountIds, userId, isAllAccounts, isRestrictedUser);
        return (Map<Long, String>) SDQueryExecutor.execQuery(selectQuery, dataSet -> {
            Map<Long, String> accountTechniciansMap = new LinkedHashMap<>();
            while (dataSet.next()) {
                Long techId = dataSet.getLong(1);
                accountTechniciansMap.put(techId, techMap.get(techId));
            }
            return needsSorting ? serviceDeskUtil.getSortedHash(accountTechniciansMap) : accountTechniciansMap;
        });
    }

    /**
     * Checks against the current session user's restrictions, not those of techId. Returns true
     * when techId is absent from the allowed list.
     */
    public boolean isTechRestrictedForAccount(Long accountId, Long techId) throws Exception {
        return !getAccountTechIds(new Long[]{accountId}, ServiceDeskUtil.getInstance().getUserId()).contains(techId);
    }

    public Vector getAllSiteDetails() throws Exception {
        Long userId = ServiceDeskUtil.getInstance().getUserId();
        Map sitesMap = getSitesForAllAccounts(userId, true);
        return getSiteDetails(sitesMap);
    }

    /**
     * Each entry becomes an Organization whose NAME is the combined account and site name string
     * and whose ORG_ID is the site id.
     */
    private Vector getSiteDetails(Map sitesMap) throws Exception {
        Vector data = new Vector();
        Map sortedSites = MSPDeskUtil.getInstance().sortAndSwapMap(sitesMap);
        Set keySet = sortedSites.keySet();
        Iterator iterator = keySet.iterator();
        while (iterator.hasNext()) {
            String accountAndsiteName = (String) iterator.next();
            Long siteId = (Long) sortedSites.get(accountAndsiteName);
            Organization org = new Organization();
            org.ORG_ID = siteId.toString();
            org.NAME = accountAndsiteName;
            org.DESCRIPTION = "";
            data.add(org);
        }
        return data;
    }

    /**
     * For the MSP account every site is listed. For any other account the MSP organization's sites
     * are included alongside its own.
     */
    public Vector getSiteDetails(Long account) throws Exception {
        if (getMSPOrganization().equals(account)) {
            return getAllSiteDetails();
        }
        Map sitesMap = getSitesForAccounts(new Long[]{getMSPOrganization(), account}, ServiceDeskUtil.getInstance().getUserId(), true, 0);
        return getSiteDetails(sitesMap);
    }

    private synchronized ArrayList getReferSites(int configId) throws Exception {
        return getReferSites(configId, null);
    }

    /**
     * Returns null, not an empty list, when configId is 0 or no rows match. The thread-local entry
     * "14" is forced to true for the query and the saved value is written back afterwards. A
     * missing or non-Boolean saved value fails unboxing in the try and is restored as false.
     */
    private synchronized ArrayList<String> getReferSites(int configId, Long accountId) throws Exception {
        ArrayList referSites = null;
        if (configId == 0) {
            return null;
        }
        HashMap resources = (HashMap) MSPThreadLocal.get();
        boolean viewAll = false;
        if (resources != null && resources.size() > 0) {
            try {
                viewAll = (Boolean) resources.get("14"); //No I18N
            } catch (Exception ex) {
                viewAll = false;
            }
            resources.put("14", true); //No I18N
            MSPThreadLocal.set(resources);
        }
        SelectQuery query = new SelectQueryImpl(Table.getTable("SiteConfigSettings")); //No I18N
        Criteria criteria = new Criteria(Column.getColumn("SiteConfigSettings", "SETTINGDETAIL"), "refer", QueryConstants.EQUAL);  //No I18N
        criteria = criteria.and(new Criteria(Column.getColumn("SiteConfigSettings", "CONFIGID"), configId, QueryConstants.EQUAL));  //No I18N

        // An accountId of null or 0 leaves out the join, so refer sites of every account are
        // returned.
        if (accountId != null && accountId != 0) {
            query.addJoin(new Join("SiteConfigSettings", "AccountSiteMapping", new String[]{"SITEID"}, new String[]{"SITEID"}, Join.INNER_JOIN)); //No I18N
            criteria = criteria.and(new Criteria(Column.getColumn("AccountSiteMapping", "ACCOUNTID"), accountId, QueryConstants.EQUAL)); //No I18N
        }
        query.setCriteria(criteria);
        query.addSelectColumn(Column.getColumn("SiteConfigSettings", "*")); //No I18N
        DataObject dataObject = ResourcesUtil.getInstance().get(query);
        if (!dataObject.isEmpty() && dataObject.containsTable("SiteConfigSettings")) { //No I18N
            Iterator siteRows = dataObject.getRows("SiteConfigSettings"); //No I18N
            Row siteRow = null;
            Long siteId = null;
            referSites = new ArrayList();
            while (siteRows.hasNext()) {
                siteRow = (Row) siteRows.next();
                siteId = (Long) siteRow.get("SITEID"); //No I18N
                referSites.add(siteId);
            }
        }
        if (resources != null && resources.size() > 0) {
            resources.put("14", viewAll); //No I18N
            MSPThreadLocal.set(resources);
        }
        return referSites;
    }

    private synchronized Map getAllSites() throws Exception {
        Map sitesMap = null;
        HashMap resources = (HashMap) MSPThreadLocal.get();
        try {
            // Clear the thread-local resources while reading all sites; they are restored afterwards.
            MSPThreadLocal.set(null);
            sitesMap = ServiceDeskUtil.getInstance().getAllSite();
        } finally {
            // Restoring in finally keeps the caller's thread-local map even when reading sites
            // throws.
            MSPThreadLocal.set(resources);
        }
        return sitesMap;
    }

    /**
     * Builds a name-to-id TreeMap, then flips it back, giving an id-to-name map ordered by name.
     * Null keys or values are dropped. Names the comparator treats as equal keep only the last id
     * read. Example: {3:"b", 4:"a", 5:"a"} read in order 3, 4, 5 gives {5:"a", 3:"b"}.
     */
    public Map sortByValue(Map keyValueMap, boolean ignoreCase) {
        TreeMap sortedMap = null;
        if (ignoreCase) {
            sortedMap = new TreeMap(new AlphabeticSortImpl());
        } else {
            sortedMap = new TreeMap();
        }

        Iterator keyIter = keyValueMap.keySet().iterator();
        Iterator valuesIter = keyValueMap.values().iterator();
        Long key = null;
        String value = null;
        // Pairs keys with values by walking both views in step, which matches because a map's
        // keySet and values iterate in the same order.
        while (keyIter.hasNext() && valuesIter.hasNext()) {
            key = (Long) keyIter.next();
            value = (String) valuesIter.next();
            if (value != null && key != null) {
                sortedMap.put(value, key);
            }
        }
        LinkedHashMap linkedMap = new LinkedHashMap();
        keyIter = sortedMap.keySet().iterator();
        valuesIter = sortedMap.values().iterator();
        String strKey = null;
        Long lValue = null;
        while (keyIter.hasNext() && valuesIter.hasNext()) {
            strKey = (String) keyIter.next();
            lValue = (Long) valuesIter.next();
            linkedMap.put(lValue, strKey);
        }
        return linkedMap;
    }

    /**
     * Returns null when the default site lookup fails.
     */
    public Long getMSPDefaultSite() {
        Long mspSiteId = null;
        try {
            mspSiteId = getDefaultSiteForAccount(getMSPOrganization());
        } catch (Exception e) {
            logger.log(Level.INFO, "Error while getting default site for MSP account {0}", e);
            e.printStackTrace();
        }
        return mspSiteId;
    }

    /**
     * The first result is kept in an instance field, so later calls on this object skip the query.
     * The lowest ORG_ID among the joined accounts is chosen through the ascending sort and first
     * row. If the lookup throws, the default 1 is returned and cached the same way.
     */
    @Override
    public Long getMSPOrganization() {
        if (mspAccountId != null) {
            return mspAccountId;
        }
        Long mspAccId = new Long(1L);
        HashMap threadMap = (HashMap) MSPThreadLocal.get();
        // The thread-local map is cleared for the query and put back at the end. The catch above
        // that line makes the restore run after any Exception.
        MSPThreadLocal.set(null);
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("AccountDefinition"));
            Column accountIdColumn = Column.getColumn("AccountDefinition", "ORG_ID");
            query.addSelectColumn(accountIdColumn);
            query.addSortColumn(new SortColumn(accountIdColumn, true));
            query.addJoin(new Join("AccountDefinition", "PortalAccounts", new String[]{"ORG_ID"}, new String[]{"ACCOUNTID"}, Join.LEFT_JOIN));
            logger.log(Level.INFO, "The query is:" + RelationalAPI.getInstance().getSelectSQL(query));
            DataObject dObject = DataAccessUtil.getInstance().get(query);
            Row accountRow = dObject.getFirstRow("AccountDefinition");
            mspAccId = (Long) accountRow.get("ORG_ID");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        MSPThreadLocal.set(threadMap);

        mspAccountId = mspAccId;

        return mspAccId;
    }

    /**
     * Lists deleted sites ordered by account id. A failure part way through returns whatever was
     * collected so far.
     */
    public ArrayList getGrayedOutSites() {
        ArrayList al = new ArrayList();
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("AccountSiteMapping"));
            query.addJoin(new Join("AccountSiteMapping", "SiteDefinition", new String[]{"SITEID"}, new String[]{"SITEID"}, Join.INNER_JOIN));
            query.addSelectColumn(Column.getColumn("SiteDefinition", "SITEID"));
            query.addSortColumn(new SortColumn(Column.getColumn("AccountSiteMapping", "ACCOUNTID"), true));
            query.setCriteria(new Criteria(Column.getColumn("SiteDefinition", "ISDELETED"), true, QueryConstants.EQUAL));
            DataObject deletedDO = DataAccessUtil.getInstance().get(query);
            if (!deletedDO.isEmpty() && deletedDO.containsTable("SiteDefinition")) {
                Iterator sdRows = deletedDO.getRows("SiteDefinition");
                while (sdRows.hasNext()) {
                    Row sdRow = (Row) sdRows.next();
                    Long siteId = (Long) sdRow.get("SITEID");
                    al.add(siteId);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return al;
    }


    @Override
    public Map getUsergroupsForAccounts(Long[] accountId) throws Exception {
        MSPUserGroupUtil ugUtil = (MSPUserGroupUtil) UserGroupUtil.getInstance();
        return ugUtil.getUsergroupsForAccounts(accountId);
    }

    public ArrayList getAccountsForTemplates(Long templateId, String module) throws Exception{
        return getAccountsForTemplates(templateId, module, false, null);
    }
    
    public ArrayList getAccountsForTemplates(Long templateId, String module, boolean returnAllAcc) throws Exception{
        return getAccountsForTemplates(templateId, module, returnAllAcc, null);
    }
    
    public ArrayList getAccountsForTemplates(Long templateId, String module, boolean returnAllAcc, List accountIds) throws Exception
    {
        Set userGrps = UserGroupUtil.getInstance().getSelectedUserGroupsList(templateId, module, "edit").keySet();        
        SelectQuery sq = new SelectQueryImpl(Table.getTable("UserGroupsAccMapping"));
        sq.addSelectColumn(Column.getColumn("UserGroupsAccMapping", "ACCOUNTID"));
        Column col = Column.getColumn("UserGroupsAccMapping", "USERGROUPID");
        col = col.maximum();
        col.setColumnAlias("USERGROUPID");
        sq.addSelectColumn(col);
        Criteria cri = new Criteria(Column.getColumn("UserGroupsAccMapping", "USERGROUPID"), userGrps.toArray(), QueryConstants.IN);
        if(accountIds != null && !accountIds.isEmpty()) {
            cri =  cri.and(new Criteria(Column.getColumn("UserGroupsAccMapping", "ACCOUNTID"), accountIds.toArray(), QueryConstants.IN));
        }
        sq.setCriteria(cri);
        sq.addGroupByColumn(Column.getColumn("UserGroupsAccMapping", "ACCOUNTID"));
        logger.log(Level.INFO, "Database connection Is Requested : getAccountsForTemplates");
        ArrayList list = new ArrayList();
        list = (ArrayList) SDQueryExecutor.execQuery(sq, new SDQueryExecutor.SDDataSetTransformer<ArrayList>() {
            @Override
            public ArrayList transform(DataSet ds) throws SQLException {
                    ArrayList tempList = new ArrayList();
                    Long accountId = null;
                    while (ds.next()) {
                        accountId = ds.getLong("ACCOUNTID");
                        tempList.add(accountId);
                    }
                    return tempList;
            }});
        if(!returnAllAcc){
            List accList = new ArrayList(getAllAccounts(ServiceDeskUtil.getInstance().getUserId()).keySet());
            list.retainAll(accList);
        }
        return list;
    }
    
    public HashMap getAccountsForDefaultTemplate(Long templateId) throws Exception{
        HashMap accountsMap = new HashMap();
        SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("DefaultAccountTemplate"));
        sq.addJoin(new Join("DefaultAccountTemplate", "AccountDefinition", new String[]{"ACCOUNTID"}, new String[]{"ORG_ID"}, Join.INNER_JOIN));
        Criteria cr = new Criteria(Column.getColumn("DefaultAccountTemplate", "TEMPLATEID"), templateId, QueryConstants.EQUAL);
        sq.setCriteria(cr);
        sq.addSelectColumn(Column.getColumn("AccountDefinition", "ORG_ID"));
        sq.addSelectColumn(Column.getColumn("AccountDefinition", "ORG_NAME"));
        DataObject dobj = DataAccessUtil.getInstance().get(sq);
        if(!dobj.isEmpty()){
            Iterator accRows = dobj.getRows("AccountDefinition");
            Long accId = null;
            String accName = null;
            Row accRow = null;
            while(accRows.hasNext()){
                accRow = (Row)accRows.next();
                accId = (Long)accRow.get("ORG_ID");
                accName = (String)accRow.get("ORG_NAME");
                accountsMap.put(accId, accName);
            }
        }
        return accountsMap;
    }

    public HashMap getDefaultTemplatesAccountMap() throws Exception{
        HashMap defAccountsMap = new HashMap();
        SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("DefaultAccountTemplate"));
        sq.addSelectColumn(Column.getColumn("DefaultAccountTemplate", "ACCOUNTID"));
        sq.addSelectColumn(Column.getColumn("DefaultAccountTemplate", "TEMPLATEID"));
        DataObject dobj = DataAccessUtil.getInstance().get(sq);
        if(!dobj.isEmpty()){
            Iterator accRows = dobj.getRows("DefaultAccountTemplate");
            Row accRow = null;
            while(accRows.hasNext()){
                accRow = (Row)accRows.next();
                defAccountsMap.put((Long)accRow.get("ACCOUNTID"), (Long)accRow.get("TEMPLATEID"));
            }
        }
        return defAccountsMap;
    }

    private static void safeClose(Connection conn) {
        try {
            if (conn != null) {
                conn.close();
            }
        } catch (Exception exc) {
            exc.printStackTrace();
        }
    }

    private static void safeClose(DataSet ds) {
        try {
            if (ds != null) {
                ds.close();
            }
        } catch (Exception exc) {
            logger.log(Level.FINEST, "Exception occured while closing DataSet {0}", ds);
            logger.log(Level.FINEST, "Exception Stack trace:", exc);
        }
    }
    
    public SelectQuery appendAccountInAnnouncementList(SelectQuery sqImpl,HttpServletRequest request)
                throws Exception
    {

            sqImpl.addJoin(new Join("Announcement", "AnnouncementUGMapping", new String[] {
            "ANNOUNCEID"}, new String[] {
            "ANNOUNCEID"}, Join.INNER_JOIN));
            sqImpl.addJoin(new Join("AnnouncementUGMapping", "UserGroupsAccMapping", new String[] {
            "USERGROUPID"}, new String[] {
            "USERGROUPID"}, Join.INNER_JOIN));
            Long userId = ServiceDeskUtil.getInstance().getUserId();
            String accId = request.getParameter("persistentAccountId");
            if(accId == null){
                accId = request.getSession().getAttribute("persistentAccountId").toString();
            }
            Long accountId = new Long(accId);
            Criteria cri = null;
            Criteria c = sqImpl.getCriteria();
            if(accountId==0)
            {
                    Set accounts = getAllAccounts(userId).keySet();
                    cri = new Criteria(Column.getColumn("UserGroupsAccMapping", "ACCOUNTID"), accounts.toArray(), QueryConstants.IN);
            }
            else
            {
                    cri = new Criteria(Column.getColumn("UserGroupsAccMapping", "ACCOUNTID"), accountId, QueryConstants.EQUAL);
            }
            if(c != null){
                cri = c.and( cri );
            }
            sqImpl.setCriteria( cri );
            ArrayList groupByColumns = new ArrayList();
            groupByColumns.add(Column.getColumn("Announcement", "ANNOUNCEID"));
            groupByColumns.add(Column.getColumn("Announcement", "CREATEDDATE"));
            groupByColumns.add(Column.getColumn("Announcement", "DATE_FROM"));
            groupByColumns.add(Column.getColumn("Announcement", "DATE_TO"));
            groupByColumns.add(Column.getColumn("Announcement", "HAS_USER_GROUP"));
            groupByColumns.add(Column.getColumn("Announcement", "ISPUBLIC"));
            groupByColumns.add(Column.getColumn("Announcement", "MESSAGE"));
            groupByColumns.add(Column.getColumn("Announcement", "TITLE"));
            groupByColumns.add(Column.getColumn("Announcement", "USERID"));
            sqImpl.setGroupByClause(new GroupByClause(groupByColumns));
            return sqImpl;
    }

    public String getSupportEmailIdForAccount(Long accountId) throws Exception{
        
        List tableName = new ArrayList();
        tableName.add("AccountDefinition");
        HashMap<Long, String> supportEmailIds = (HashMap)MSPCacheUtil.getFromCache("SUPPORT_EMAIL", tableName, false);
        
        if(supportEmailIds==null){
            supportEmailIds= new HashMap<Long,String>();
            SelectQuery query = new SelectQueryImpl(Table.getTable("AccountDefinition"));
            query.addSelectColumn(Column.getColumn("AccountDefinition", "ORG_ID"));
            query.addSelectColumn(Column.getColumn("AccountDefinition", "SUPPORT_EMAIL"));
            DataObject supportEmailDO = DataAccessUtil.getInstance().get(query);
            Iterator supportIter = supportEmailDO.getRows("AccountDefinition");
            while(supportIter.hasNext()){
                Row supportRow = (Row) supportIter.next();
                Long accId = (Long)supportRow.get("ORG_ID");
                String supportEmail = (String)supportRow.get("SUPPORT_EMAIL");
                supportEmailIds.put(accId, supportEmail);
            }
            
            MSPCacheUtil.addToCache("SUPPORT_EMAIL", supportEmailIds, tableName);
        }        
        return supportEmailIds.get(accountId);
    }
    
    public Long getAccountForSupportEmailId(String emailId) throws Exception{
        
        List tableName = new ArrayList();
        tableName.add("AccountDefinition");
        HashMap<String, Long> supportEmailIds = (HashMap)MSPCacheUtil.getFromCache("ACCOUNT_FOR_SUPPORT_EMAIL", tableName, false);
        
        if(supportEmailIds==null){
            supportEmailIds= new HashMap<String, Long>();
            SelectQuery query = new SelectQueryImpl(Table.getTable("AccountDefinition"));
            query.addSelectColumn(Column.getColumn("AccountDefinition", "ORG_ID"));
            query.addSelectColumn(Column.getColumn("AccountDefinition", "SUPPORT_EMAIL"));
            DataObject supportEmailDO = DataAccessUtil.getInstance().get(query);
            Iterator supportIter = supportEmailDO.getRows("AccountDefinition");
            while(supportIter.hasNext()){
                Row supportRow = (Row) supportIter.next();
                Long accId = (Long)supportRow.get("ORG_ID");
                String supportEmail = (String)supportRow.get("SUPPORT_EMAIL");
                supportEmailIds.put(supportEmail, accId);
            }
            
            MSPCacheUtil.addToCache("ACCOUNT_FOR_SUPPORT_EMAIL", supportEmailIds, tableName);
        }        
        return supportEmailIds.get(emailId);
    }
    
    public String getAccountNameFromDO(DataObject dataObject) throws Exception{
        String accountName = "";
        Long siteId = null;
        Long accId = null;
        if (!dataObject.isEmpty()) {
            if (dataObject.containsTable("AccountDefinition")) {
                accountName = (String) dataObject.getRow("AccountDefinition").get("ORG_NAME");
                accId = (Long) dataObject.getRow("AccountDefinition").get("ORG_ID");
            } else {
                if(dataObject.containsTable("SiteDefinition")){
                    siteId = (Long) dataObject.getRow("SiteDefinition").get("SITEID");
                }else if(dataObject.containsTable("SDOrganization")){
                    siteId = (Long) dataObject.getRow("SDOrganization").get("ORG_ID");
                }else if(dataObject.containsTable("WorkOrderAccountMapping")){
                    accId = (Long)dataObject.getRow("WorkOrderAccountMapping").get("ACCOUNTID");
                }
            }
            if ((accountName == null || "".equals(accountName)) && accId == null && siteId != null) {
                accId = getAccountForSite(siteId);
            }
            if ((accountName == null || "".equals(accountName)) && accId != null) {
                accountName = getAccountName(accId);
            }
        }
        return accountName;
    }
    
    public Long getAccountIdFromDO(DataObject dataObject) throws Exception{
        Long siteId = null;
        Long accId = null;
        if (!dataObject.isEmpty()) {
            if (dataObject.containsTable("AccountDefinition")) {
                accId = (Long) dataObject.getRow("AccountDefinition").get("ORG_ID");
            } else {
                if(dataObject.containsTable("SiteDefinition")){
                    siteId = (Long) dataObject.getRow("SiteDefinition").get("SITEID");
                }else if(dataObject.containsTable("SDOrganization")){
                    siteId = (Long) dataObject.getRow("SDOrganization").get("ORG_ID");
                }else if(dataObject.containsTable("WorkOrderAccountMapping")){
                    accId = (Long)dataObject.getRow("WorkOrderAccountMapping").get("ACCOUNTID");
                }
            }
            if (accId == null && siteId != null) {
                accId = getAccountForSite(siteId);
            }
        }
        return accId;
    }
    
    public int getRequestersCountForAccount(Long accountId) throws Exception{
        
        SelectQuery query = new SelectQueryImpl(Table.getTable("UserDepartment"));
        query.addJoin(new Join("UserDepartment","DepartmentDefinition",new String[] {"DEPTID"}, new String[] {"DEPTID"},Join.INNER_JOIN));
        query.addJoin(new Join("DepartmentDefinition","AccountSiteMapping",new String[] {"SITEID"}, new String[] {"SITEID"},Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("UserDepartment","*"));
        query.addSelectColumn(Column.getColumn("DepartmentDefinition","*"));

        Criteria ct1= new Criteria(Column.getColumn("AccountSiteMapping","ACCOUNTID"),accountId,QueryConstants.EQUAL);

        query.setCriteria(ct1);
        DataObject accountSiteDO= DataAccessUtil.getInstance().get(query);
        if(accountSiteDO.size("UserDepartment")>0){
            return accountSiteDO.size("UserDepartment");
        }
        return 0;
    }

    public Map getSiteNames(Long[] siteId, boolean appendAccountName) throws Exception {
        TreeMap siteNames = new TreeMap();
        Map siteAccountMap = null;
        if(appendAccountName){
            siteAccountMap = getAccountsForSites(siteId);
        }
        for (int i = 0; i < siteId.length; i++) {
            StringBuffer siteName = new StringBuffer();
            if(appendAccountName){
                siteName.append(getAccountName((Long)siteAccountMap.get(siteId[i])));
                siteName.append(", ");
            }
            siteName.append(ServiceDeskUtil.getInstance().getSiteName(siteId[i]));
            siteNames.put(siteName.toString(), siteId[i]);
        }
        LinkedHashMap returnMap = new LinkedHashMap();
        Set siteNameSet = siteNames.keySet();
        Iterator siteNameIter = siteNameSet.iterator();
        while (siteNameIter.hasNext()) {
            String iSiteName = (String) siteNameIter.next();
            Long iSiteId = (Long) siteNames.get(iSiteName);
            returnMap.put(iSiteId, iSiteName);
        }
        return returnMap;
    }

    /**
     * If the Account is not present, it is created. If Account is present, its id is returned.
     * @param accountName Name of the Account to be created or returned
     * @return Id of the Account
     * @throws Exception
     */
    public Long getOrCreateAccount(String accountName) throws Exception {
        return getOrCreateAccount(accountName, "Common Site");
    }
    
     public Long getOrCreateAccount(String accountName, String defaultSiteName) throws Exception {
         return getOrCreateAccount(accountName, defaultSiteName, new ArrayList());
     }
    
   /**
    * If the Account is not present, it is created. If Account is present, its id is returned.
    */
    public Long getOrCreateAccount(String accountName, String defaultSiteName, ArrayList domainNames) throws Exception {
        Long accountId = null;
        Long helpDeskID = MDHThreadLocal.getHelpdesk();
        if ((helpDeskID) == null) {
            Long defHelpDeskID = MSPMDHSettings.getInstance().getDefaultHelpdeskId();
            MDHThreadLocal.setHelpdeskId(defHelpDeskID);
        }
        
        try {
            if (accountName == null) {
                return -1L;
            }
            if ("".equals(accountName)) {
                return -1L;
            }
            accountId = getMSPAccountId(accountName);
            if (accountId != null) {
                return accountId;
            } 
            if (accountId == null) {
                accountId = getAccountIdAcrossPortalInLowerCase(accountName);
                if (accountId != null) {
                    if (isInactiveAccount(accountId)) {
                        return accountId;
                    } else {
                        copyAccToPortals(accountId);
                        return accountId;
                    }
                }
            }
            if (ServiceDeskUtil.getInstance().getUserId() != null && !ServiceDeskUtil.getInstance().isUserContainsRole("SDOrgAdmin") && !ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") && !ServiceDeskUtil.getInstance().isUserContainsRole("CreateAccounts")) {
                throw new Exception("User doesn't have permission to create Account.");
            }
            
            JSONObject inputData = new JSONObject();
            inputData.put("name", accountName);
            
            if (ServiceDeskUtil.isMSPLicense()) {
                JSONObject siteJson = new JSONObject();
                siteJson.put("name", defaultSiteName);
                inputData.put("default_site", siteJson);
            }
            if(!domainNames.isEmpty()) {
                JSONArray domainArr = new JSONArray();
                Iterator<Object> domainObj = domainNames.iterator();
                while(domainObj.hasNext()) {
                    String domainName = domainObj.next().toString();
                    domainArr.put(domainName);
                }
                inputData.put("domain_name", domainArr);
            }
            
            Long userId = ServiceDeskUtil.getInstance().getUserId();
            boolean validationNeeded = true;
            if (userId == null) {
                validationNeeded = false;
                userId = ServiceDeskUtil.getInstance().getSystemUser();
            }

            boolean skipAuthorization = false;
            HashMap<String, Boolean> resources = MSPThreadLocal.get();
            if (resources.containsKey("FromInteg")) {
                skipAuthorization = resources.get("FromInteg");
                validationNeeded = false;
            } 

            APIRequest apiRequest = SDPAPIUtil.invokeAddAPI("account", Entity.getByName("account").getPath(), inputData, userId, skipAuthorization, false, false, false, null, false, validationNeeded);
            if (SDPAPIUtil.isAPICallSuccessfull(apiRequest)) {
                JSONObject result = apiRequest.result.er.getResultJSON(EntityOperation.ADD).getJSONObject("account");
                if (result.has("id")) {
                    accountId = result.getLong("id");
                }
            }
            
            ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Account", "Account "+accountName+"added during import.", "", 2, 1);
            
        } catch (Exception e) {
            e.printStackTrace();
            throw new Exception("Unable to create Account");
        } finally {
            MDHThreadLocal.setHelpdeskId(helpDeskID);
        }
        return accountId;

    }

    public String getOusForAccount(String accId, Long domId) throws Exception {
        SelectQuery sq = new SelectQueryImpl(Table.getTable("ADOrganizationalUnits"));
        sq.addSelectColumn(Column.getColumn("ADOrganizationalUnits", "*"));
        sq.addJoin(new Join("ADOrganizationalUnits","SharedDomainOUMapping",new String[] {"OUID"}, new String[] {"OUID"},Join.INNER_JOIN));
        sq.addSelectColumn(Column.getColumn("SharedDomainOUMapping", "*"));
        sq.addJoin(new Join("SharedDomainOUMapping","SharedDomainAccMapping",new String[] {"OUMAPPINGID"}, new String[] {"MAPPINGID"},Join.INNER_JOIN));
        Criteria criteria = new Criteria(Column.getColumn("SharedDomainAccMapping","ACCOUNTID"),accId,QueryConstants.EQUAL);
        criteria = criteria.and(new Criteria(Column.getColumn("SharedDomainAccMapping","DOMAINID"),domId,QueryConstants.EQUAL));
        criteria = criteria.and(new Criteria(Column.getColumn("ADOrganizationalUnits","DOMAINID"),domId,QueryConstants.EQUAL));
        criteria = criteria.and(new Criteria(Column.getColumn("ADOrganizationalUnits","IS_DELETED"),ADSyncConstants.NOT_DELETED,QueryConstants.EQUAL));
        sq.setCriteria(criteria);
        DataObject doWO = DataAccessUtil.getInstance().get(sq);
        StringBuilder ouList = new StringBuilder();
        Iterator ouAcclist = doWO.getRows("SharedDomainOUMapping");
        String sep="";
        while (ouAcclist.hasNext())
        {
            Row ous = (Row) ouAcclist.next();
            Long ouId = (Long)ous.get("OUID");
            ouList.append(sep);
            ouList.append(ouId);
            sep=",";
        }
        return ouList.toString();
    }

	private Long accountCITypeID = null;

	/**
	 * Returns the comma-separated IDs of the OUs of the given domain that are
	 * shared with accounts other than the given one.
	 * 
	 * @param accId:
	 *            Account id to exclude
	 * @param domId:
	 *            Domain id of the OUs
	 */

	public String getSharedOusForAllOtherAccount(String accId,Long domId) throws Exception {
		
		// Returns the OUIDs as a comma-separated string, or an empty string when no row matches.
		// An OU is listed only if it belongs to domId, is not deleted, and is mapped to some
		// account other than accId in the same domain.
		SelectQuery sq = new SelectQueryImpl(Table.getTable("ADOrganizationalUnits"));
        sq.addSelectColumn(Column.getColumn("ADOrganizationalUnits", "*"));
        sq.addJoin(new Join("ADOrganizationalUnits", "SharedDomainOUMapping", new String[]{"OUID"},new String[]{"OUID"},Join.INNER_JOIN));
        sq.addSelectColumn(Column.getColumn("SharedDomainOUMapping", "*"));
        sq.addJoin(new Join("SharedDomainOUMapping", "SharedDomainAccMapping", new String[]{"OUMAPPINGID"},new String[]{"MAPPINGID"},Join.INNER_JOIN));
        sq.addSelectColumn(Column.getColumn("SharedDomainOUMapping", "*"));
        Criteria criteria = new Criteria(Column.getColumn("SharedDomainAccMapping", "ACCOUNTID"), accId, QueryConstants.NOT_EQUAL);
        criteria =criteria.and(new Criteria(Column.getColumn("SharedDomainAccMapping", "DOMAINID"), domId, QueryConstants.EQUAL));
        criteria =criteria.and(new Criteria(Column.getColumn("ADOrganizationalUnits", "DOMAINID"), domId, QueryConstants.EQUAL));
        criteria =criteria.and(new Criteria(Column.getColumn("ADOrganizationalUnits", "IS_DELETED"),ADSyncConstants.NOT_DELETED , QueryConstants.EQUAL));
        sq.setCriteria(criteria);
        DataObject doWO=DataAccessUtil.getInstance().get(sq);
        StringBuilder ouList = new StringBuilder();
        Iterator ouAcclist = doWO.getRows("SharedDomainOUMapping");
        // The separator stays empty until the first id is written, so there is no leading comma.
        // For example, ids 12 and 15 give "12,15".
        String sep = "";
        while (ouAcclist.hasNext())
        {
        	Row ous=(Row)ouAcclist.next();
        	Long ouId=(Long)ous.get("OUID");
        	ouList.append(sep);
        	ouList.append(ouId);
        	sep = ",";
        } 
                
		return ouList.toString();
		
	}
	/**
	 * Returns users holding the SDAccountManager role, keyed by USER_ID. Each value is a list of
	 * first name, department name and email. A null or zero accountId adds no account filter, so
	 * managers of every account are returned.
	 */
	public Hashtable getAccManagersForAccount (Long accountId) throws Exception{
		SelectQuery sql = new SelectQueryImpl(Table.getTable("AaaLogin"));

		sql.addJoin(new Join("AaaLogin", "AaaAccount", new String[] { "LOGIN_ID" }, new String[] { "LOGIN_ID" }, Join.INNER_JOIN));

		sql.addJoin(new Join("AaaAccount", "SDAuthorizedRole", new String[] { "ACCOUNT_ID" }, new String[] { "ACCOUNT_ID" }, Join.INNER_JOIN));
		sql.addJoin(new Join("SDAuthorizedRole", "AaaRole", new String[] { "ROLE_ID" }, new String[] { "ROLE_ID" }, Join.INNER_JOIN));
		sql.addJoin(new Join("AaaLogin", "AaaUser", new String[] { "USER_ID" }, new String[] { "USER_ID" }, Join.INNER_JOIN));

		sql.addJoin(new Join("AaaUser", "AaaUserContactInfo", new String[] { "USER_ID" }, new String[] { "USER_ID" }, Join.INNER_JOIN));

		sql.addJoin(new Join("AaaUserContactInfo", "AaaContactInfo", new String[] { "CONTACTINFO_ID" }, new String[] { "CONTACTINFO_ID" }, Join.INNER_JOIN));

		sql.addJoin(new Join("AaaLogin", "UserDepartment", new String[] { "USER_ID" }, new String[] { "USERID" }, Join.INNER_JOIN));

		sql.addJoin(new Join("UserDepartment", "DepartmentDefinition", new String[] { "DEPTID" }, new String[] { "DEPTID" }, Join.INNER_JOIN));

		Criteria criteria = new Criteria(Column.getColumn("AaaRole", "NAME"), "SDAccountManager", QueryConstants.EQUAL);
		sql.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));
		sql.addSelectColumn(Column.getColumn("DepartmentDefinition", "DEPTNAME"));
		sql.addSelectColumn(Column.getColumn("AaaContactInfo", "EMAILID"));
		sql.addSelectColumn(Column.getColumn("AaaLogin", "USER_ID"));
		// The AccountSiteMapping join is added only when filtering, so an unfiltered query still
		// returns managers whose department site has no account mapping.
		if (accountId != null && accountId != 0L) {
			sql.addJoin(new Join("DepartmentDefinition", "AccountSiteMapping", new String[] { "SITEID" }, new String[] { "SITEID" }, Join.INNER_JOIN));

			// This column is selected fifth, so the value indexes 1 to 4 read in transform() are
			// unaffected.
			sql.addSelectColumn(Column.getColumn("AccountSiteMapping", "ACCOUNTID"));
			Criteria accountCriteria = new Criteria(Column.getColumn("AccountSiteMapping", "ACCOUNTID"), accountId, QueryConstants.EQUAL);
			if (criteria != null) {
				criteria = criteria.and(accountCriteria);
			} else {
				criteria = accountCriteria;
			}

		}
		if (criteria != null) {
			sql.setCriteria(criteria);
		}

		logger.log(Level.INFO, new StringBuilder().append("Database connection Is Requested : ").append("getAccManagersForAccount").toString());
		return (Hashtable) SDQueryExecutor.execQuery(sql, new SDQueryExecutor.SDDataSetTransformer<Hashtable>() {

			@Override
			public Hashtable transform(DataSet userDetails) throws SQLException {
				Hashtable accManagers = new Hashtable();
				try {
					// A user matched through several departments or sites overwrites the earlier
					// entry, so the last row read wins. A read error is logged and the map built
					// so far is returned.
					while (userDetails.next()) {
						// DataSet indexes follow the order of the addSelectColumn calls above,
						// with USER_ID at 4. Reordering those calls changes what each index reads.
						Long userId = (Long) userDetails.getValue(4);
						ArrayList userDetail = new ArrayList(2);
						userDetail.add((String) userDetails.getValue(1));
						userDetail.add((String) userDetails.getValue(2));
						userDetail.add((String) userDetails.getValue(3));
						accManagers.put(userId, userDetail);
					}
					
					
				} catch (Exception e) {
					logger.log(Level.SEVERE, new StringBuilder().append("Account Managers - Execption when trying to get Account managers list for Account ---->").append(e.getMessage()).toString(), e);
				}
				return accManagers;
			}
		});
	}

	@Override
	public ArrayList getUserSites(Long userId) throws Exception {
		// Account managers get every site of their account. The result is null if the account has
		// no entry in the site map.
		if(ServiceDeskUtil.getInstance().isUserContainsRole("SDAccountManager",userId)) {
			HashMap accountSiteMap = getAccountSiteMap();
			Long accId = getRequesterAccount(userId);
			return (ArrayList)accountSiteMap.get(accId);
		}
		else if("Requester".equals(ServiceDeskUtil.getInstance().getUserType(userId))) {
			// A requester always gets a one-element list holding their own site.
			ArrayList siteIds = new ArrayList();
			siteIds.add(ServiceDeskUtil.getInstance().getRequesterSite(userId));
			return siteIds;
		}
		else {
			return TechSiteMappingUtil.getInstance().getAssociatedAndReferencedSites(userId);
		}
	}
	/**
	 * @return Returns the work log types that are not deleted, mapped from id to name
	 *  and sorted by name in ascending order.
	 * @throws Exception
	 */
	public HashMap getAllWorkLogTypes() throws Exception 
	{
		return getAllWorkLogTypes(null);
	}

	/**
	 * When chargeId is given, the work log type already set on that charge is included even if it
	 * has since been deleted. The map keeps insertion order, which is ascending by name.
	 */
	public HashMap getAllWorkLogTypes(Long chargeId) throws Exception 
	{
		Long workLogTypeId = null;
		if(chargeId!=null)
		{
			workLogTypeId = (Long) DBUtilities.getInstance().getResultObject("ChargesTable",new Criteria(Column.getColumn("ChargesTable", "CHARGEID"),chargeId,QueryConstants.EQUAL),"WORKLOGTYPEID");
		}
		SelectQuery query = new SelectQueryImpl(Table.getTable("WorkLogTypeDefinition"));
		Column nameColumn = Column.getColumn("WorkLogTypeDefinition", "NAME");
		query.addSelectColumn(Column.getColumn("WorkLogTypeDefinition", "WORKLOGTYPEID"));
		query.addSelectColumn(nameColumn);
		query.addSortColumn(new SortColumn(nameColumn, true));
		Criteria c = new Criteria(Column.getColumn("WorkLogTypeDefinition", "ISDELETED"),false,QueryConstants.EQUAL);
		if(workLogTypeId!=null)
		{
			c = c.or(new Criteria(Column.getColumn("WorkLogTypeDefinition", "WORKLOGTYPEID"),workLogTypeId,QueryConstants.EQUAL));
		}
		query.setCriteria(c);
		DataObject dObject = DataAccessUtil.getInstance().get(query);
		Iterator wLogTypeRows = dObject.getRows("WorkLogTypeDefinition");
		HashMap allTypesMap = new LinkedHashMap();
		Long typeId = null;
		String typeName = null;
		Row typeRow = null;
		while(wLogTypeRows.hasNext())
		{
			typeRow = (Row)wLogTypeRows.next();
			typeId = (Long) typeRow.get("WORKLOGTYPEID");
			typeName = (String) typeRow.get("NAME");
			allTypesMap.put(typeId,typeName);
		}
		return allTypesMap;
	}

	public Long getAccountCITypeID() throws Exception
	{
		// Looked up once per instance and reused afterwards.
		if(accountCITypeID==null)
		{
			accountCITypeID = CustomModuleUtil.getEntityID("account");
		}
		return accountCITypeID;
	}

	/**
	 * Creates the account and then its mail domains. Any failure rolls back and rethrows the
	 * original exception.
	 */
	public Long accountCIAddition(AccountDefForm accountForm) throws Exception {
		DataObject accountDo = null;
		Long accountId = null;
		try {
			accountDo = addAccount(accountForm, null, null, null, false);
			String itemID = accountDo.getRow("AccountDefinition").get("ORG_ID").toString();
			accountId = Long.parseLong(itemID);
			ArrayList domains = accountForm.getDomainNames();
			if (domains != null) {
				updateMailDomains(accountId, domains);
			}
			return accountId;
		} catch (Exception e) {
			ServiceDeskUtil.getInstance();
			ServiceDeskUtil.rollback("Exception adding account");
			e.printStackTrace();
			throw e;
		}
	}
	public DataObject saveChangesToDB(AccountDefForm f, Long itemID, boolean hasAttachments, DataObject mergeDO) throws Exception {
		
		String logLogo = f.getLogCheck();
		String headLogo = f.getHeadCheck();
		String orgName = getAccountNameFromForm(f);
		String uri = f.getLoginURL();
		f.getDCServiceEnabled();
		// The URI is lowercased before the reserved-key check, so that check ignores case.
		if(uri!=null){
			uri = uri.toLowerCase();
		}
		if(AccountUtil.isValueInJSONArray(MSP_RESERVED_KEY, uri)){
			throw new Exception("The Login uri given is reserved for SDP-MSP");
		}
		// Null or empty URIs skip this check. Anything else must be letters and digits only, so
		// "Acme1" passes and "acme-1" is rejected.
		if(uri!=null && !uri.isEmpty()){
			String regex = "^[a-zA-Z0-9]+$";
			Pattern pattern = Pattern.compile(regex);
			Matcher matcher = pattern.matcher(uri);
			if (!matcher.matches()){
				throw new Exception("The Login uri given contains non-alphanumeric characters");
			}
		}
		String supportMailAddress = f.getSupportMailAddress();
		String senderName = f.getSenderName();
		String salesRep = f.getSalesRep();
		Criteria crit = null;		
		String table = "AccountDefinition";
		Column orgID = Column.getColumn(table, "ORG_ID");
		crit = new Criteria(orgID, new Long(itemID), QueryConstants.EQUAL);		
		DataObject serverDO = MSPMDHSettings.getInstance().getAllHelpdeskData(table,crit);
		// Read before mergeDO is modified below, so the global sales rep update can see the
		// previous value.
		Long oldSalesRepID = null;
		if(mergeDO.containsTable("PortalAccounts")){
		    Criteria cri = null;
		    Row portalRow = mergeDO.getRow("PortalAccounts",cri);
		    if(portalRow.get("SALESREP_ID")!=null){
		        oldSalesRepID = (Long)portalRow.get("SALESREP_ID");
		    }
		}
		// No AccountDefinition row exists for itemID, so a new account is inserted. Otherwise the
		// existing row is updated.
		if(serverDO.isEmpty()) {			
			
			Row newRow = new Row(table);
			newRow.set("ORG_ID",new Long(itemID));			
			if( "UserDefined".equals(headLogo) ){
				newRow.set("HEAD_LOGO","UserDefined");
			}
			else{
				newRow.set("HEAD_LOGO","Default");

			}
			if( "UserDefined".equals(logLogo) ){
				newRow.set("LOG_LOGO","UserDefined");
			}
			else{
				newRow.set("LOG_LOGO","Default");
			}
			// A literal "null" string is treated the same as no URI and stored as null.
			if(uri!=null && !uri.equals("") && !uri.equals("null")) {	
				newRow.set("LOGIN_URI",uri);
			}
			else {
				newRow.set("LOGIN_URI",null);
			}		
			newRow.set("ORG_NAME",orgName); 

			newRow.set("HASATTACHMENT",(Boolean) hasAttachments);

			if(supportMailAddress!=null  && !supportMailAddress.trim().equals("") && !supportMailAddress.equals("null"))
			{
				supportMailAddress = supportMailAddress.toLowerCase(); 
				newRow.set("SUPPORT_EMAIL",supportMailAddress); 				
			}
			else
			{				
				newRow.set("SUPPORT_EMAIL",null);
			}
			if(senderName!=null && !senderName.trim().equals("") && !senderName.equals("null"))
			{				
				newRow.set("SENDERNAME",senderName);				
			}
			else
			{				
				newRow.set("SENDERNAME",null);
			}
			Long countryId = getCountryIdFromAccountForm(f);
			if(countryId != null)
			{
				newRow.set("COUNTRYID",countryId);
			}		
			newRow.set("LASTUPDATEDTIME",System.currentTimeMillis());
			serverDO.addRow(newRow);
			if(ServiceDeskUtil.isSCPLicense()){
			    serverDO = setSCPAccountDetails(f, serverDO);
			}

			Row r_services = new Row("AccountServicesMapping");
			r_services.set("ACCOUNTID", new Long(itemID));
			r_services.set("DCMSP",f.getDCServiceEnabled());
			serverDO.addRow(r_services);
			
			if(mergeDO.containsTable("PortalAccounts")){ 
				Criteria cri = null;  
				mergeDO.getRow("PortalAccounts",cri);
				// A salesRep of "-1", empty or "null" leaves SALESREP_ID as it came in mergeDO.
				if(salesRep!=null && !salesRep.equals("") && !salesRep.equals("null") && !salesRep.equals("-1")){
					mergeDO.set("PortalAccounts","SALESREP_ID",new Long(salesRep));
					
				}
			}
			serverDO.merge(mergeDO);			
			ResourcesUtil.getInstance().add(serverDO);
			if(!ServiceDeskUtil.isSCPLicense()){
			    String siteName = f.getDefaultSiteName();
			    // A blank default site name falls back to "Common Site".
			    if(siteName == null || siteName.equals("")){
			    	  siteName = "Common Site";
			    }
			    logMessage.append("Default Site Name: "+siteName+"\n");
			    AccountUtil.getInstance().createDefaultSiteForAccount(new Long(itemID), siteName);
			    AccountUtil.getInstance().createNotificationsForAccount(new Long(itemID));
			}
			// Checked after the merge, so a sub-account supplied through mergeDO gets no super
			// group of its own.
			if(!serverDO.containsTable("SubAccountToAccMapping"))
			{
				createSuperGroupForAccount(new Long(itemID),orgName);
			}
		}
		else {			
			serverDO.set(table,"ORG_ID",new Long(itemID));
						
			if( "UserDefined".equals(headLogo) ){
				serverDO.set(table,"HEAD_LOGO","UserDefined");
			}
			else{
				serverDO.set(table,"HEAD_LOGO","Default");
			}
			if( "UserDefined".equals(logLogo) ){
				serverDO.set(table,"LOG_LOGO","UserDefined");
			}
			else {
				serverDO.set(table,"LOG_LOGO","Default");
			}
			
			Row oldRow = serverDO.getRow(table,crit);
			String oldaccountName = (String)oldRow.get("ORG_NAME");			

			// During a bulk update, the account name is never changed.
			if(orgName!=null && !orgName.equals("") && !orgName.equals("null") && (f.getBulkUpdateButton() == null))
			{
				serverDO.set(table,"ORG_NAME",orgName);

			}
			if(uri!=null && !uri.equals("") && !uri.equals("null"))
			{
				serverDO.set(table,"LOGIN_URI",uri);
			}
			else if((uri == null || ((f.getBulkUpdateButton() == null) && uri.equals(""))) || uri.equals("null")){
				serverDO.set(table,"LOGIN_URI",null);
			}
			
			if(supportMailAddress!=null  && !supportMailAddress.trim().equals("") && !supportMailAddress.equals("null"))
			{
				supportMailAddress = supportMailAddress.toLowerCase(); 
				serverDO.set(table,"SUPPORT_EMAIL",supportMailAddress);
				
			}
			else if((supportMailAddress == null || ((f.getBulkUpdateButton() == null) && supportMailAddress.trim().equals(""))) || supportMailAddress.equals("null"))
			{
				serverDO.set(table,"SUPPORT_EMAIL",null);
			}
			boolean isSenderNameChanged = false;
			String oldSenderName = (String)serverDO.getFirstValue(table,"SENDERNAME");
			if(senderName!=null && !senderName.trim().equals("") && !senderName.equals("null"))
			{
				
				serverDO.set(table,"SENDERNAME",senderName);
				// Only a real change to the sender name triggers the outgoing mail server update
				// after the save.
				isSenderNameChanged = !senderName.equals(oldSenderName);

			}			
			else if((senderName == null || ((f.getBulkUpdateButton() == null) && senderName.trim().equals(""))) || senderName.equals("null"))
			{
				serverDO.set(table,"SENDERNAME",null);
				isSenderNameChanged = oldSenderName != null;
			}
			
			serverDO.set(table,"LASTUPDATEDTIME",System.currentTimeMillis());
			// "-1" means no country was chosen, so the stored country is left as is.
			if(!"-1".equals(f.getCountry()))
				serverDO.set(table,"COUNTRYID",getCountryIdFromAccountForm(f));

			if(ServiceDeskUtil.isSCPLicense()){
			    serverDO = updateSCPAccountDetails(serverDO, f);
			}
			if(mergeDO.containsTable("PortalAccounts")){
				Long newSalesRepID = null;
				if(salesRep!=null && !salesRep.equals("") && !salesRep.equals("null") && !salesRep.equals("-1")){
				    newSalesRepID = new Long(salesRep);
				    mergeDO.set("PortalAccounts","SALESREP_ID",newSalesRepID);					
				}
				else if((salesRep == null || "".equals(salesRep) || "null".equals(salesRep)) && !"-1".equals(salesRep)){					
					mergeDO.set("PortalAccounts","SALESREP_ID",null);
				}
				// When sales reps are global, the new value is applied across all portals, given
				// both the old and new ids. A null newSalesRepID means the value was cleared or
				// left unchanged.
				if(FeatureConfigurator.IS_SALES_REP_GLOBAL){
				    updateSalesRepForAllPortals(itemID, newSalesRepID, oldSalesRepID);
				}
			}
			serverDO.merge(mergeDO);
			ResourcesUtil.getInstance().update(serverDO);
			if(isSenderNameChanged){
			    // Runs only after the update has been written.
			    updateSenderInOutgoingMailServer(itemID, senderName);
			}
		}
		ServiceDeskUtil.getInstance();
		if(!ServiceDeskUtil.isSCPLicense()){
		    logMessage.append("Support Mail Address: "+supportMailAddress+"\nSender Name: "+senderName+"\n");
		}
		logMessage.append("Has Attachments: "+hasAttachments+"\n");
		if(serverDO.containsTable("PortalAccounts")){
			
		}		
		logger.log(Level.INFO, new StringBuilder().append("CHECK: Dropping Cache :").toString());
		ArrayList tables = new ArrayList();                
		tables.add("AccountSiteMapping");
		tables.add("AccountDefinition");
		tables.add("SiteDefinition");                     
		// Cached account, site and mapping data is dropped so that later reads see the new values.
		CacheManager.getCacheRepository().removeCachedData(tables);
		return serverDO;
	}

	/**
	 * Returns the DC association of the given account.
	 * @param accountId
	 * @return the first matching DC association, or null on failure
	 */
	public JSONObject getDcAssocJsonFromAccountId(Long accountId){
		try{
			JSONObject listInfo = new JSONObject().put("search_criteria",
					new JSONObject().put("field", "account.id").put("condition", "is").put("value", accountId));
			APIRequest apiRequest = SDPAPIUtil.invokeListAPICall("dcassociation", listInfo,null,null, true, true);

			return apiRequest.result.getResultJSON(EntityOperation.GET).optJSONArray(apiRequest.entity.getPluralName()).optJSONObject(0);
		}
		catch(Exception ex){
			logger.log(Level.INFO, "Exception when retrieving dc association json: ",ex);
			return null;
		}
	}

	public String getServiceTypeForAccount(Long accountId) {
		String serviceType = null;
		try {
			// A missing association leads to an exception here, caught below, so the method
			// returns null.
			Long serviceTypeID = getDcAssocJsonFromAccountId(accountId).getLong("service_type");
			logger.log(Level.INFO, "serviceType: {0}",serviceTypeID);
			// A service_type of 1 maps to "EC". Any other value maps to "SDP".
			serviceType = (serviceTypeID == 1l ? "EC" : "SDP");
		}
		catch (Exception ex) {
			logger.log(Level.INFO, "Error in getServiceTypeForAccount: ", ex);
		}
		return serviceType;
	}

	/**
	 * Collects the user-defined field values from the request and form, then saves them for
	 * itemID.
	 */
	private void addUpdateUDFFieldsData(Long itemID, HttpServletRequest request, AccountDefForm form) throws Exception {
		HashMap udfMap = getUDFMap(request, form);
		addOrUpdateUDFFieldsData(itemID, udfMap);
	}

    
    /**
     * Updates the UDF fields of the account (or sub account) through the update API
     * @param itemID ID of the Account which is updated
     * @param udfMap map of UDF api names to their values
     * @throws Exception
     */
    public void addOrUpdateUDFFieldsData(Long itemID,HashMap udfMap) throws Exception{
  	
		JSONObject accountData = new JSONObject();
		JSONObject accountUDFData = new JSONObject();
		Iterator udfIter = udfMap.entrySet().iterator();
		if (!udfMap.isEmpty()){
			logMessage.append("\n--Account UDF Fields-- \n");
			while (udfIter.hasNext()) {
			    Map.Entry<String, String> entry = (Map.Entry<String, String>) udfIter.next();
			    String api_name = entry.getKey();
			    Object addFieldValue = (Object) entry.getValue();
	            if(addFieldValue != null) {
	                accountData.put(api_name,addFieldValue);
	            }
	            else if(api_name.startsWith("udf_date_")) {
	                accountData.put(api_name, JSONObject.NULL);
	            }
			    logMessage.append(api_name + " : " + addFieldValue + "\n");
			}
	
			accountUDFData.put("accountudf_fields",accountData);
			
			
			String urlPath = "/accounts/"+itemID;
			String api_module = "account";
			// Sub accounts are updated through the nested path under their parent, with the
			// subaccount module.
			if (isSubAccount(itemID)) {
				urlPath = "/accounts/"+ getParentAccountID(itemID) +"/subaccounts/"+itemID;
				api_module = "subaccount";
			}
			HashMap<String, Boolean> resources = (HashMap<String, Boolean>) MSPThreadLocal
					.get();
			boolean skipAuthorization = false;

			// The FromInteg flag in the thread-local map decides whether authorization is skipped.
			// It defaults to false when absent.
			if (resources.containsKey("FromInteg")) {
				skipAuthorization = resources.get("FromInteg");
			}
			SDPAPIUtil.invokeUpdateAPI(api_module,itemID,urlPath, accountUDFData,
							ServiceDeskUtil.getInstance().getUserId(), skipAuthorization,
							false, false, false, null, false, false);
		}
	}
    
    
    /**
     * Gets the list of UDF fields which are available for account
     * @return  JSONArray of UDF fields 
     * @throws Exception
     */
    public JSONArray getAccountUDFFieldsInJsonArray() throws Exception{
		JSONObject inputData = new JSONObject();
		JSONObject list_info = new JSONObject();
		// Only the first 100 UDF definitions are requested, so fields beyond that are never read
		// or validated.
		list_info.put("row_count", 100);
		inputData.put("list_info", list_info);
		JSONObject category = new JSONObject();
		category.put("name", "account");
		inputData.put("module", category);
		APIRequest apiCFGetResponse = SDPAPIUtil.invokeListAPICall("udf_field", inputData, null, 
				"/udf_fields", null, MDHThreadLocal.getUserId(), true, false,
				null, null, null, true);
		JSONArray apiCFResultJSONArray = (JSONArray) apiCFGetResponse.result.getResultJSON(EntityOperation.GET).get("udf_fields");
		return apiCFResultJSONArray;
	}
    
    /**
     * Constructs UDF map from the UDF values in the request or the form's integration properties
     * @param request HTTP servlet request
     * @param form Form holding the integration properties
     * @return map of UDF api names to their values
     * @throws Exception
     */
    private HashMap getUDFMap(HttpServletRequest request,AccountDefForm form) throws Exception{
		JSONArray apiCFResultJSONArray = getAccountUDFFieldsInJsonArray();
		HashMap udfMap = new HashMap();
		Properties integProps = form.getAddFieldsProps();
		for (int i = 0; i < apiCFResultJSONArray.length(); i++) {
			JSONObject customField = (JSONObject) apiCFResultJSONArray.getJSONObject(i);
			String api_name = (String) customField.get("name");
			String addFieldValue = "";
			if(request !=null) {
				addFieldValue = request.getParameter(api_name);
			}

			// When integration properties are present, they replace the request value for every
			// field. A field missing from the properties then yields null, not an empty string.
			if (integProps != null && !integProps.isEmpty()) {
				addFieldValue = (String) integProps.get(api_name);
			}
			// In a bulk update, blank values are left out of the map, so fields the user left
			// blank are not sent.
			if((form.getBulkUpdateButton() != null)  && ("".equals(addFieldValue)))
			{
				continue;
			}
			if(customField.getString("field_type").equals("Date/Time")) {

				// A non-blank date goes out wrapped as {"value": ...}. A blank one is stored as
				// null, which addOrUpdateUDFFieldsData turns into JSON null for udf_date_ names.
				if (!"".equals(addFieldValue.trim())) {
					JSONObject dateObj = new JSONObject();
					dateObj.put("value", addFieldValue);
					udfMap.put(api_name, dateObj);
				}
				else {
					udfMap.put(api_name, null);
				}

			}
			else if(isValidAccountUDFFieldValue(addFieldValue, customField))
			{
				udfMap.put(api_name, addFieldValue);
			}
		}	
		return udfMap;
	}
    
	public boolean isValidAccountUDFFieldValue(String addFieldValue, JSONObject customField) throws Exception {
		boolean isValid = true;

		String fieldType = customField.getString("field_type");
		boolean only_numeric = customField.getBoolean("only_numeric");
		int fixed_length = customField.getInt("fixed_length");

		if (fieldType.equals("Pick List")) {
			String fieldId = customField.getString("id");

			if (!isAllowedValueForPickList(fieldId, addFieldValue)) {
				return false;
			}
		}
		// Long.parseLong rejects blanks, decimals and values beyond the long range. For example,
		// "12.5" and "" both make the value invalid.
		if (only_numeric) {
			try {
				Long.parseLong(addFieldValue);
			} catch (Exception e) {
				return false;
			}
		}
		// A fixed_length of -1 means no fixed length. With 5, "1234" is rejected and "12345"
		// passes, and an empty value is rejected too.
		if (fixed_length != -1 && addFieldValue.length() != fixed_length) {
			return false;
		}

		// The min/max length and numeric range checks apply only to non-blank values with
		// non-empty additional_attributes.
		if (!"".equals(addFieldValue.trim()) && customField.has("additional_attributes")
				&& !customField.isNull("additional_attributes")
				&& !customField.getJSONObject("additional_attributes").isEmpty()) {
			JSONObject addAttrObj = customField.getJSONObject("additional_attributes");
			if ("Single Line".equals(fieldType)) {
				if (addAttrObj.has("min-len") && !addAttrObj.isNull("min-len")) {
					int min_len = addAttrObj.getInt("min-len");
					if (addFieldValue.length() < min_len) {
						return false;
					}
				}
				if (addAttrObj.has("max-len") && !addAttrObj.isNull("max-len")) {
					int max_len = addAttrObj.getInt("max-len");
					if (addFieldValue.length() > max_len) {
						return false;
					}
				}
			} else if ("Numeric".equals(fieldType)) {
				if (addAttrObj.has("num_range") && !addAttrObj.isNull("num_range")) {
					// The range has the form "min:max" and either side may be empty. Java's split
					// drops trailing empty strings, so "10:" gives one element and only the
					// minimum is checked, while ":100" gives ["", "100"] and only the maximum is
					// checked. With "5:20", a value of 25 is rejected.
					String[] numRange = addAttrObj.getString("num_range").split(":");
					Long longVal = Long.parseLong(addFieldValue);
					if (!"".equals(numRange[0])) {
						Long minVal = Long.parseLong(numRange[0]);
						if (longVal < minVal)
							return false;
					}
					if (numRange.length == 2 && !"".equals(numRange[1])) {
						Long maxVal = Long.parseLong(numRange[1]);
						if (longVal > maxVal)
							return false;
					}
				}
			}
		}

		return isValid;
	}
	
    public boolean isAllowedValueForPickList(String fieldId,String fieldValue) throws Exception{
    	SelectQuery query = new SelectQueryImpl(Table.getTable("UDF_PickListValues"));
    	query.addSelectColumn(new com.adventnet.ds.query.Column("UDF_PickListValues", "*"));
    	Criteria crit = new Criteria(Column.getColumn("UDF_PickListValues", "FIELD_ID"),fieldId, QueryConstants.EQUAL);
    	crit = crit.and(new Criteria(Column.getColumn("UDF_PickListValues", "VALUE"),fieldValue, QueryConstants.EQUAL));
    	query.setCriteria(crit);
    	DataObject dataObject = DataAccessUtil.getInstance().get(query);
    	// The value is allowed when at least one pick list row matches both the field id and the
    	// exact value.
    	if(dataObject !=null && dataObject.containsTable("UDF_PickListValues")){
    		return true;
    	}
    	return false;
    }
    
    /**
     * Updates the account details in the DB
     * 
     * @param form AccountDefForm
     * @param accountID Account ID of the Account which is to be updated
     * @param ciTypeId
     * @param request
     * @param hasAttachments
     * @throws Exception
     */
    public DataObject updateAccount(AccountDefForm form, Long accountID, String ciTypeId, HttpServletRequest request,Boolean hasAttachments) throws Exception
    {
        addOrUpdatePortalAccountMapping(form, accountID, request, ciTypeId, "update");
        DataObject depDO = getAccountDetails(new Long(accountID.longValue()), true);

        logger.log(Level.FINE, "going to invoke AdminOperationalUtil to update the account..");

        DataObject dep_saved = updateAccountInfo(form, depDO, request);
        DataObject updtDO = DataAccessUtil.getInstance().constructDataObject();
        Long accountId = (Long) dep_saved.getRow("SDOrganization").get("ORG_ID");
        String table1 = "PortalAccounts";
        Column accID = Column.getColumn(table1, "ACCOUNTID");
        Criteria crit1 = new Criteria(accID, accountId, QueryConstants.EQUAL);
        DataObject portalDO = DataAccessUtil.getInstance().get(table1, crit1);
        logger.log(Level.INFO, "portalDO:" + portalDO);
        return handleAccount(form, accountId, request, updtDO, hasAttachments, "update");
    }

	private boolean isUserPermittedToAddAccount( HttpServletRequest request) throws Exception
	{
		// Either the SDAdmin or the SDAccountAdmin role is enough.
		return ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request,"SDAdmin") || ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request,"SDAccountAdmin");	
	}
	public DataObject addAccount(final String accountName, HttpServletRequest request) throws Exception {
		// This requires SDAdmin or SDAccountAdmin and a non-empty name, and returns null
		// otherwise. The new account gets the default site "Common Site".
		if (isUserPermittedToAddAccount(request) && accountName != null && !"".equals(accountName)) {
			AccountDefForm accountForm = getAccountDefForm();
			accountForm.setAccountName(accountName);
			accountForm.setDefaultSiteName("Common Site");
			Long ciTypeId = getAccountCITypeID();
			return addAccount(accountForm, ServiceDeskUtil.getInstance().getUserId(), ciTypeId.toString(), request, false);
		}
		return null;
	}
    
    /**
     * 
     * @param form
     * @param userID
     * @param ciTypeId
     * @param request
     * @param hasAttachments
     */
    public DataObject addAccount(AccountDefForm form, Long userID, String ciTypeId, HttpServletRequest request, Boolean hasAttachments) throws Exception {
        // CI details are taken only when there is a request to read them from.
        if (request != null) {
            setCIDetails(request, form, null, ciTypeId);
        }
        HashMap<String, Boolean> resources = (HashMap<String, Boolean>) MSPThreadLocal.get();
		boolean fromInteg = false;
		if (resources.containsKey("FromInteg")) {
			fromInteg = resources.get("FromInteg");
		}
        // The account row must be added first, because its generated ORG_ID keys the portal
        // mapping and everything handleAccount saves.
        DataObject addedCatg = addAccountInfo(form, userID);
        Long accountId = (Long) addedCatg.getRow("SDOrganization").get("ORG_ID");
        DataObject addDO = addOrUpdatePortalAccountMapping(form, accountId, request, ciTypeId,"add");
        addDO = handleAccount(form, accountId, request, addDO, hasAttachments, "add");
        
        // Topic group mappings are created only under an SCP license.
        if(ServiceDeskUtil.getInstance().isSCPLicense()) {
            DataObject tgDo = getTopicGroupsAccountMappingDO(accountId);
            ResourcesUtil.getInstance().add(tgDo);
        }
        return addDO;
    }
    
    
    
    
    /**
     * 
     * Returns the customerId for the given accountId
     * 
     * @param accountId
     * @return
     */
	public Long getCustomerIdForRequiredAccount(Long accountId) {
	    try {
	    	JSONObject dcAssocJson=  getDcAssocJsonFromAccountId(accountId);
            return dcAssocJson == null ? null : dcAssocJson.getLong("customer_id");
	    } catch(Exception e) {
            logger.log(Level.INFO, "Exception getCustomerIdForRequiredAccount : {0}", e);
        }
	    // The sentinels differ by path. No association returns null, while an exception returns 0,
	    // so callers can tell the two apart.
	    return 0l;
	}
	
	 /**
    * 
    * Returns the customer name for the given accountId
    * 
    * @param accountId
    * @return
    */
	public String getCustomerNameForGivenAccount(Long accountId) {
	    try {
	    	JSONObject dcAssocJson=  getDcAssocJsonFromAccountId(accountId);
            return dcAssocJson == null ? null : (String) dcAssocJson.getString("customer_name");
	    } catch(Exception e) {
            logger.log(Level.INFO, "Exception getCustomerNameForGivenAccount : {0}", e);
        }
	    return null;
	}
	
	
     /**
     * 
     * Returns the ScopeId for the given accountId
     * 
     * @param accountId
     * @return
     */
    public Long getScopeForRequiredAccount(Long accountId) {
        try {
        	JSONObject dcAssocJson=  getDcAssocJsonFromAccountId(accountId);
            return dcAssocJson == null ? null : dcAssocJson.getLong("service_type");
        } catch(Exception e) {
            logger.log(Level.INFO, "Exception getScopeForRequiredAccount : {0}", e);
        }
        // A failed lookup falls back to scope 1, while a missing association gives null.
        return 1l;
    }
    
    
	public Long getDefaultRoIdForCustomer(Long customerId) {
	    try {
	    	JSONObject dcAssocJson = getDcAssocJsonUsingAPI(customerId);
            return dcAssocJson == null ? null : dcAssocJson.getLong("default_roid");
	    } catch(Exception e) {
            logger.log(Level.INFO, "Exception getDefaultRoIdForCustomer : {0}", e);
        }
	    // A failed lookup falls back to role id 1, while a missing association gives null.
	    return 1l;
	}
    



    protected DataObject handleAccount(AccountDefForm f, Long accountID, HttpServletRequest request, DataObject updDO, Boolean hasAttachments, String mode) throws Exception {
 
        //get the accountName
        String accountName = getAccountNameFromForm(f);
        updDO = saveChangesToDB(f, accountID, hasAttachments, updDO);
        HashMap<String, Boolean> resources = (HashMap<String, Boolean>) MSPThreadLocal.get();
		boolean fromInteg = false;
		if (resources.containsKey("FromInteg")) {
			fromInteg = resources.get("FromInteg");
		}
        // Only for requests that are not bulk updates
        if (request != null && f.getBulkUpdateButton() == null) {
            // load Images
            loadImages(accountID, request, updDO);

            handleAccAttachments(accountID, request);

            // Set Domain Name
            setDomainNames(request, accountID, accountName);
        }
        // UDFs are applied for form requests, and for integration calls that arrive without a
        // request.
        if (request != null || fromInteg) {
            addUpdateUDFFieldsData(accountID, request, f);
        }
        //audit log
        logMessage.append("\nAccount ID: "+accountID+"\n");
        populateSystemLogsForAccount(f);
        return updDO;
    }   

    private void handleAccAttachments(Long accountID, HttpServletRequest request) throws Exception {

        HashMap transientObj = new HashMap();
        // Global attachment ids are used only with an SCP license and MDH set up. A non-numeric id
        // makes Long.valueOf throw and stops the save.
        if(ServiceDeskUtil.isSCPLicense() && MSPMDHSettings.getInstance().isMDHSetup() && request.getParameterValues("globalAttIds") != null){
            String[] globalAttIds = request.getParameterValues("globalAttIds");
            if(globalAttIds.length > 0){
                ArrayList<Long> globalAttIdList = new ArrayList<Long>();
                for (String globalAttId : globalAttIds) {
                    globalAttIdList.add(Long.valueOf(globalAttId));
                }
                transientObj.put("globalAttIdList",globalAttIdList);                
            }
        }
        // Sub account attachments are stored under their parent's path.
        MSPAttachmentUtil.getInstance().saveAttachments(isSubAccount(accountID) ? "accounts/"+ getParentAccountID(accountID) +"/subaccounts" : "accounts", accountID, request,null,transientObj);
   }
    
    public void populateSystemLogsForAccount(AccountDefForm f) throws Exception{
	    	
	    	// Action 0 remains when no button is set. If both add and update buttons are set,
	    	// update (2) wins because it is checked last.
	    	int action = 0;
	        if (f.getAddButton() != null || f.getAddAndAddNew() != null) {// ADD form
	            action = 1; // add
	        }
	        if (f.getUpdateButton() != null || f.getUpdateAndAddNew() != null || f.getBulkUpdateButton() != null) {// update form
	            action = 2; // modify
	        }
	        
	        String message = logMessage.toString();
	        // UDFs logged with a null value show as "-" in the system log.
	        message = message.replaceAll(": null","-");
	        ServiceDeskUtil.getInstance().populateSystemLog("Account", "Account", message, "", 2, action);
	        
	        //clean up
	        logMessage.delete(0, logMessage.length());
	    }
    
   /**
    * This method set the domain name to corresponding account ID. If any
    * duplicate mail domain is found, a DataAccessException is thrown. When this
     * exception is thrown, the mail domain attribute assigned back to the request
    * for the jsp to show it to users
    *
    * @param request <code>HttpServletRequest </code> object to get the mail domain
    * @param accountId <code>Long </code> account ID to which the mail domain
    * should be added
    * @exception Exception
    */
   public String setDomainNames(HttpServletRequest request, Long accountId)  throws Exception{
        return setDomainNames(request, accountId, null);
    }

    protected String setDomainNames(HttpServletRequest request, Long accountId, String accountName)  throws Exception{

		ArrayList domainsList = new ArrayList();

        Enumeration parameters = request.getParameterNames();
        if(accountName == null) {
            // The name is looked up only when the caller passes none. It is used only to refill
            // the request attributes on failure.
            accountName = getInstance().getAccountName(new Long(accountId.longValue()));
        }
        while (parameters.hasMoreElements()) {
            String paramName = (String) parameters.nextElement();
            // Every parameter whose name starts with mailDomain, such as mailDomain1 or
            // mailDomain2, contributes one domain.
            if (paramName.startsWith("mailDomain")) {
                domainsList.add(request.getParameter(paramName));
            }
        }
        try {
            updateMailDomains(accountId, domainsList);
        } catch (DataAccessException dae) {
            request.removeAttribute("operation_success");
            request.setAttribute("mailDomains", domainsList);
            request.setAttribute("accountID", ""+accountId);
            request.setAttribute("accountName", accountName);
            throw dae;
        } catch (Exception e) {
            request.setAttribute("accountID", ""+accountId);
            request.setAttribute("accountName", accountName);
            request.setAttribute("mailDomains", domainsList);
            request.setAttribute("accountID", ""+accountId);
            throw e;
        }
		
	// This always returns null. Failures are reported only by exception.
	return null;
    }

	   /**
	    * This method loads the uploaded head and login logo images of the request.
	    * Valid png, jpeg or gif images are stored as Custom_HeadLogo_accountID.gif for
	    * the head logo and Custom_LoginLogo_accountID.gif for the login logo; for
	    * invalid images the logo of the account is reset to "Default".
	    *
	    * @param itemID <code>Long</code> object giving the accountID
	    * @param request <code>HttpServletRequest</code> object which will be used to
	    * retrieve the file
	    * @param updDO <code>DataObject</code> holding the AccountDefinition row
	    * @throws Exception
	    */
	   public void loadImages(Long itemID, HttpServletRequest request, DataObject updDO) throws Exception {
	       // Logos are read only from multipart requests.
	       if ((request.getAttribute("MULTIPART_FORM_REQUEST") != null)) {
	           Iterator fileItems = ((ArrayList)request.getAttribute("MULTIPART_FORM_REQUEST")).iterator();
	           while (fileItems.hasNext()) {
	               com.adventnet.iam.security.UploadedFileItem fileItem = (com.adventnet.iam.security.UploadedFileItem) fileItems.next();
	               String fieldName = fileItem.getFieldName();
	               boolean invalidImage = false;
	               if (fieldName != null) {
	                   File file = fileItem.getUploadedFile();
	                   ImageInfo imageInfo = new ImageInfo();
	                   InputStream stream = fileItem.getDiskFileItem().getInputStream();
	                   imageInfo.setInput(stream);
	                   if (imageInfo.check()) {
	                       String format = imageInfo.getFormatName();
	                       if (format.equalsIgnoreCase("png") || format.equalsIgnoreCase("jpeg") || format.equalsIgnoreCase("gif")) {
	                           // The headBrowse field sets the head logo, and any other named file
	                           // field sets the login logo. The stored name always ends in .gif,
	                           // whatever the real format.
	                           getInstance().loadImage(file, ((fieldName).equals("headBrowse") ? "Custom_HeadLogo_" : "Custom_LoginLogo_") + itemID + ".gif", request);
	                       } else {
	                           invalidImage = true;
	                       }
	                   } else {
	                       invalidImage = true;
	                   }
	                   stream.close();
	                   // An unreadable or unsupported image resets the matching logo column to
	                   // "Default" instead of failing the save.
	                   if (invalidImage) {                        
	                        Row r = updDO.getRow("AccountDefinition", new Criteria(Column.getColumn("AccountDefinition", "ORG_ID"), itemID, QueryConstants.EQUAL));
                            if ("headBrowse".equals(fieldName)) {
                                r.set("HEAD_LOGO", "Default");
                            } else {
                                r.set("LOG_LOGO", "Default");
                            }
                            updDO.updateRow(r);                    
	                   }
	               }
	           }
	           // The database is written only when a logo reset was queued.
	           if (!updDO.getOperations().isEmpty()) {
	               DataAccessUtil.getInstance().update(updDO);
	           }
	       }
	   }
	    

	   /**
	    * This method updates the mail domains of the specified account. The domains
	    * no longer in the list are deleted and the new ones are added to the
	    * EMailDomainAccountMapping table for the corresponding accountID
	    *
	    * @param accountId <code> Long </code> object giving the accountID
	    * @param domainNames <code> ArrayList </code> list of mail domains to set for the
	    * given accID
	    * @throws Exception
	    */
	   public void updateMailDomains(Long accountId, ArrayList domainNames) throws Exception {
		ArrayList oldDomainNames = getMailDomains(accountId);
	        
	      //if mail domains are same duplication must not happen in DB
	        ArrayList addedDomainNames = getArrayMinus(domainNames, oldDomainNames);
	        // Domains that were present before but are missing now get deleted, and new ones get
	        // added. Unchanged domains are neither deleted nor re-added, which avoids duplicate
	        // rows.
	        ArrayList deletedDomainNames = getArrayMinus(oldDomainNames, domainNames);
	                
	        if (deletedDomainNames.size() > 0) {
	            DataAccessUtil.getInstance().delete(new Criteria(new Column("EMailDomainAccountMapping", "MAILDOMAIN"), deletedDomainNames.toArray(), QueryConstants.IN));
	        }
	        addMailDomains(accountId, addedDomainNames);
	        
	    }

	   /**
	    * Fetches the mail domains of the given account, sorted by domain name
	    *
	    * @param accountId <code>Long </code> to which the mail domains have to be
	    * fetched
	    * @return <code>ArrayList</code> of list of mail domains corresponding to the
	    * given account
	    * @exception Exception
	    */
	   public ArrayList getMailDomains(Long accountId) throws Exception {
	       ArrayList list = new ArrayList();
	       SelectQuery query =  new SelectQueryImpl(Table.getTable("EMailDomainAccountMapping"));
           query.addSelectColumn(new Column("EMailDomainAccountMapping", "*"));
           // Domains come back sorted ascending, and an account with none gives an empty list.
           query.addSortColumn(new SortColumn(new Column("EMailDomainAccountMapping", "MAILDOMAIN"), true));
           query.setCriteria(new Criteria(Column.getColumn("EMailDomainAccountMapping", "ACCOUNTID"), accountId, QueryConstants.EQUAL));
	       DataObject dataObject = DataAccessUtil.getInstance().get(query);
	       if (!dataObject.isEmpty()) {
	           Iterator iterator = dataObject.get("EMailDomainAccountMapping", "MAILDOMAIN");
	           while (iterator.hasNext()) {
	               list.add(iterator.next());
	           }
	       }
	       return list;
	   }

	   /**
	    * To get the difference between the two arrays i.e A - B. Both the input arrays
	    * are not modified during this process
	    * 
	    * @param aList <code>ArrayList</code> from which bList is subtracted
	    * @param bList <code>ArrayList</code> which is subtracted from aList
	    * @return ArrayList
	    */
	   private ArrayList getArrayMinus(ArrayList aList, ArrayList bList) {
	       ArrayList minusList = (ArrayList)aList.clone();        
	       
	       for (int i = 0; i < bList.size(); i++) {
	           // ArrayList.remove(Object) drops only the first equal element. So [a, a, b] minus
	           // [a] gives [a, b]. Removal works on a shallow clone, so neither input list
	           // changes.
	           minusList.remove(bList.get(i));
	       }
	       
	       return minusList;
	   }

	   /**
	    * This method adds the non-empty mail domains to the specified account in the
	    * EMailDomainAccountMapping table and updates the last updated time of the account
	    *
	    * @param accountId <code>Long</code> AccountID to which the domain names has
	    * to be added
	    * @param domainNames <code>ArrayList</code> list of domain list
	    * @throws DataAccessException
	    * @throws Exception
	    */
	   private void addMailDomains(Long accountId, ArrayList domainNames) throws Exception {
	       
	        DataObject accountDO = DataAccessUtil.getInstance().get("AccountDefinition", new Criteria(Column.getColumn("AccountDefinition", "ORG_ID"), accountId, QueryConstants.EQUAL));
            if(accountDO.containsTable("AccountDefinition")){
                Row accountRow = accountDO.getRow("AccountDefinition");
                // LASTUPDATEDTIME is bumped on every call, even when no domain was added or
                // removed.
                accountRow.set("LASTUPDATEDTIME",System.currentTimeMillis());
                accountDO.updateRow(accountRow);                
            }            
	       boolean flag = false;
	       DataObject dataObject = DataAccessUtil.getInstance().constructDataObject();
	       for (int i = 0; i < domainNames.size(); i++) {
	           
	           // Empty domain strings, such as blank mailDomain fields, are skipped.
	           if (!domainNames.get(i).toString().isEmpty()) {
	               Row domainNameRow = new Row("EMailDomainAccountMapping");
	               domainNameRow.set("ACCOUNTID", accountId);
	               domainNameRow.set("MAILDOMAIN", (String)domainNames.get(i));
	               dataObject.addRow(domainNameRow);
	               flag = true;
	           }
	       }
	       // The add runs only when at least one non-empty domain produced a row.
	       if(flag){
	           ResourcesUtil.getInstance().add(dataObject);
	       }
	       ResourcesUtil.getInstance().update(accountDO);
	       // The logged list includes any empty entries that were skipped above.
	       logMessage.append("Domain Names: " + domainNames + "\n");
	   }
	   
		public void setCIDetails(HttpServletRequest request, ActionForm f, Long ciId, String ciTypeId) throws Exception {
		}
		public void createSuperGroupForAccount(Long accountId,String accName) throws Exception {
			// Without the flag, the super group is created with false as the third argument.
			createSuperGroupForAccount(accountId, accName, false);
		}
		

    /**
     * Does nothing under an SCP license. Only DataAccessException is caught and logged; other
     * exceptions reach the caller. The group name joins account name, account ID and help desk ID.
     * For example, "Sales", 5 and 2 give "Super Group for Sales_5_2".
     */
    public void createSuperGroupForAccount(Long accountId, String accName, Boolean fromCopyAccountToOtherPortal) throws Exception {
        if (ServiceDeskUtil.isSCPLicense()) {
            return;
        } 
        try {
            Long helpDeskID = MDHThreadLocal.getHelpdesk();
            JSONObject ugData = new JSONObject();
            String name = "Super Group for " + accName + "_" + accountId + "_" + helpDeskID;
            ugData.put("name", name);
            JSONObject ugAccJson = new JSONObject();
            ugAccJson.put("id", accountId);
            ugData.put("account", ugAccJson);
            ugData.put("issupergroup", true);
            JSONObject inputData = new JSONObject();
            inputData.put("user_group", ugData);
            HashMap transientObj = new HashMap();
            transientObj.put("isSuperGroup", true);
            if(fromCopyAccountToOtherPortal && ServiceDeskUtil.isSCPLicense()) {    
                transientObj.put("fromCopyAccountToOtherPortal", true);    
            } 
            APIRequest apiRequest = SDPAPIUtil.invokeAddAPI("user_group", null, ugData, ServiceDeskUtil.getInstance().getUserId(), true, false, true, false, transientObj, false, false);
            JSONObject ugResp = apiRequest.er.getResultJSON(EntityOperation.ADD);
            // Reading the ID through toString accepts it whether the response holds a number or a
            // string.
            Long userGroupId = Long.valueOf((((JSONObject) ugResp.get("user_group")).get("id")).toString());
            if (!ServiceDeskUtil.isSCPLicense()) {
                DataObject dataobject = DataAccessUtil.getInstance().constructDataObject();
                SelectQuery query = new SelectQueryImpl(Table.getTable("RequestTemplate_List"));
                Criteria criteria = new Criteria(Column.getColumn("RequestTemplate_List", "SHOWTOREQUESTER"), Boolean.TRUE, QueryConstants.EQUAL);
                criteria = criteria.and(new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATENAME"), "Default Service Item", QueryConstants.NOT_EQUAL));
                MSPAGMappingUtil mspRequestTemplateUtil = MSPAGMappingUtil.getInstance("request_template");
                criteria = mspRequestTemplateUtil.mergeTemplateScopeCriteria(criteria, null);
                query.setCriteria(criteria);
                query.addSelectColumn(Column.getColumn("RequestTemplate_List", "*"));
                if (logger.isLoggable(Level.FINE)) {
                    logger.log(Level.FINE, "Templates associate query: {0}", RelationalAPI.getInstance().getSelectSQL(query));
                }
                // Each matching template gets one TemplateUGMapping row for the new group. With no
                // matches, an empty data object is added.
                DataObject templatesObj = DataAccessUtil.getInstance().get(query);
                Iterator templatesIter = templatesObj.getRows("RequestTemplate_List");
                while (templatesIter.hasNext()) {
                    Row templateRow = (Row) templatesIter.next();
                    Long templateId = (Long) templateRow.get("TEMPLATEID");
                    Row mappingRow = new Row("TemplateUGMapping");
                    mappingRow.set("TEMPLATEID", templateId);
                    mappingRow.set("USERGROUPID", userGroupId);
                    dataobject.addRow(mappingRow);
                }
                ResourcesUtil.getInstance().add(dataobject);
            }
            // The account ID under key "1" and the SUPERGROUP flag are put in the thread-local map
            // before createAssociationforAccount. This way they are present while it runs. They
            // are not cleared here.
            HashMap threadMap = MSPThreadLocal.get();
            threadMap.put("1", accountId.toString());
            threadMap.put("SUPERGROUP", Boolean.TRUE);
            MSPThreadLocal.set(threadMap);
            createAssociationforAccount(userGroupId, accountId);
        } catch (DataAccessException dae) {
            logger.log(Level.SEVERE, " Excpetion while trying to add new User Group.", dae);
        }
    }

    /**
     * The account update and the mail-domain update share one user transaction. Any exception
     * rolls both back and is rethrown. Null domains leave the existing mail domains unchanged.
     */
    public Long accountCIUpdation(com.adventnet.servicedesk.setup.form.AccountDefForm accountForm, Long updateaccid) throws Exception{
        MSPCMDBUtil.getInstance();
        try
        {
            ResourcesUtil.getInstance().getUserTransaction().begin();
            String ciTypeId = getAccountCITypeID().toString();
            updateAccount(accountForm, updateaccid, ciTypeId, null, false);
            ArrayList domains = accountForm.getDomainNames();
            if (domains != null) {
                updateMailDomains(updateaccid, domains);
            }
            ResourcesUtil.getInstance().getUserTransaction().commit();
            return updateaccid;
        }
        catch (Exception e) {
            ServiceDeskUtil.getInstance();
            ServiceDeskUtil.rollback("Exception updating account");
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * On a cache miss, all URL maps are loaded and the cache is read again. Accounts without a
     * non-blank web URL return null.
     */
    public String getLoginWebUrlForAccount(Long accountId) throws Exception {
        HashMap map = (HashMap) MSPCacheUtil.getFromCache("ACCOUNT_LOGINWEBURL_MAP", ACCOUNTDEF_TABLE, false);
        if (map == null) {
            loadUrlMap();
            map = (HashMap) MSPCacheUtil.getFromCache("ACCOUNT_LOGINWEBURL_MAP", ACCOUNTDEF_TABLE, false);
        }
        return (String) map.get(accountId);
    }

    public Long getAccountForLoginWebUrl(String loginWebUrl) throws Exception {
        HashMap map = (HashMap) MSPCacheUtil.getFromCache("LOGINWEBURL_ACCOUNT_MAP", ACCOUNTDEF_TABLE, false);
        if (map == null) {
            loadUrlMap();
            map = (HashMap) MSPCacheUtil.getFromCache("LOGINWEBURL_ACCOUNT_MAP", ACCOUNTDEF_TABLE, false);
        }
        return (Long) map.get(loginWebUrl);
    }

    /**
     * Returns account IDs as strings, not Longs, and caches the list under NON_REFERENCE_ACCOUNTS.
     * On an exception the list built so far is returned but not cached, so the next call rebuilds
     * it.
     */
    public ArrayList getAccountsWithoutLoginUrl() {
        ArrayList accountId = new ArrayList();
        accountId = (ArrayList) MSPCacheUtil.getFromCache("NON_REFERENCE_ACCOUNTS", ACCOUNTDEF_TABLE, false);
        if (accountId == null) {
            accountId = new ArrayList();
            try {
                HashMap loginUrlAccountMap = (HashMap) MSPCacheUtil.getFromCache("ACCOUNT_LOGINURL_MAP", ACCOUNTDEF_TABLE, false);
                if (loginUrlAccountMap == null) {
                    loadUrlMap();
                    loginUrlAccountMap = (HashMap) MSPCacheUtil.getFromCache("ACCOUNT_LOGINURL_MAP", ACCOUNTDEF_TABLE, false);
                }
                Long accId = null;
                for (Iterator accidItr = loginUrlAccountMap.keySet().iterator(); accidItr.hasNext();) {
                    accId = (Long) accidItr.next();
                    // Only null or exactly empty URIs count here. A URI of spaces is neither, so
                    // that account is left out. This works because ACCOUNT_LOGINURL_MAP keeps
                    // every account, including those with a null URI.
                    if (loginUrlAccountMap.get(accId) == null || "".equals(loginUrlAccountMap.get(accId))) {
                        accountId.add(accId.toString());
                    }
                }
                MSPCacheUtil.addToCache("NON_REFERENCE_ACCOUNTS", accountId, ACCOUNTDEF_TABLE);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        logger.log(Level.FINE, "Getting Account for login url... <NULL> :: {0}", accountId);
        return accountId;
    }

    @Override
    public Long getAccountForLoginUrl(String loginUrl) throws Exception {
        Long accountId = null;
        if (loginUrl != null) {
            // Lookup uses the lowercased URL, but loadUrlMap stores keys exactly as read from
            // AccountDefinition, so only login URIs stored in lowercase are ever found. A null
            // loginUrl returns null without touching the cache.
            loginUrl = loginUrl.toLowerCase();
            HashMap loginUrlAccountMap = (HashMap) MSPCacheUtil.getFromCache("LOGINURL_ACCOUNT_MAP", ACCOUNTDEF_TABLE, false);
            if (loginUrlAccountMap == null) {
                loadUrlMap();
                loginUrlAccountMap = (HashMap) MSPCacheUtil.getFromCache("LOGINURL_ACCOUNT_MAP", ACCOUNTDEF_TABLE, false);
            }
            accountId = (Long) loginUrlAccountMap.get(loginUrl);
        }
        return accountId;
    }

    public String getLoginUrlForAccount(Long accountId) throws Exception {
        String loginUrl = null;
        if (accountId != null) {
            HashMap accountLoginUrlMap = (HashMap) MSPCacheUtil.getFromCache("ACCOUNT_LOGINURL_MAP", ACCOUNTDEF_TABLE, false);
            if (accountLoginUrlMap == null) {
                loadUrlMap();
                accountLoginUrlMap = (HashMap) MSPCacheUtil.getFromCache("ACCOUNT_LOGINURL_MAP", ACCOUNTDEF_TABLE, false);
            }
            loginUrl = (String) accountLoginUrlMap.get(accountId);
        }
        if (logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE, "Getting login Url for Account..." + accountId + "::" + loginUrl);
        }
        return loginUrl;
    }

    /**
     * Builds all four URL maps from one pass over AccountDefinition and caches them together. The
     * web-URL maps get only accounts with a non-blank LOGIN_WEBURI. The account-to-URI map gets
     * every account, even with a null URI. The URI-to-account map gets only non-blank URIs. If two
     * accounts share a URL, the later row wins. Failures are logged and swallowed, so a caller's
     * second cache read can still come back null.
     */
    private void loadUrlMap() {
        try {
            logger.log(Level.INFO, "Loading login map!!");
            SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("AccountDefinition"));
            sq.addSelectColumn(Column.getColumn("AccountDefinition", "ORG_ID"));
            sq.addSelectColumn(Column.getColumn("AccountDefinition", "LOGIN_URI"));
            sq.addSelectColumn(Column.getColumn("AccountDefinition", "LOGIN_WEBURI"));
            logger.log(Level.INFO, "Database connection Is Requested : loadUrlMap");
            SDQueryExecutor.execQuery(sq, new SDQueryExecutor.SDDataSetTransformer<Object>() {

                @Override
                public Object transform(DataSet dataSet) {
                    try {
                        HashMap accountLoginWebUrlMap = new HashMap();
                        HashMap loginWebUrlAccountMap = new HashMap();
                        HashMap accountLoginUriMap = new HashMap();
                        HashMap loginUriAccountMap = new HashMap();
                        Long accountID = null;
                        String loginUrl = null;
                        String loginWebUrl = null;
                        while (dataSet.next()) {
                            accountID = (Long) dataSet.getValue("ORG_ID");
                            loginUrl = (String) dataSet.getValue("LOGIN_URI");
                            loginWebUrl = (String) dataSet.getValue("LOGIN_WEBURI");
                            if ((loginWebUrl != null) && (!"".equals(loginWebUrl.trim()))) {
                                loginWebUrlAccountMap.put(loginWebUrl, accountID);
                                accountLoginWebUrlMap.put(accountID, loginWebUrl);
                            }
                            accountLoginUriMap.put(accountID, loginUrl);
                            if ((loginUrl != null) && (!"".equals(loginUrl.trim()))) {
                                loginUriAccountMap.put(loginUrl, accountID);
                            }
                        }
                        MSPCacheUtil.addToCache("ACCOUNT_LOGINWEBURL_MAP", accountLoginWebUrlMap, ACCOUNTDEF_TABLE);
                        MSPCacheUtil.addToCache("LOGINWEBURL_ACCOUNT_MAP", loginWebUrlAccountMap, ACCOUNTDEF_TABLE);
                        MSPCacheUtil.addToCache("ACCOUNT_LOGINURL_MAP", accountLoginUriMap, ACCOUNTDEF_TABLE);
                        MSPCacheUtil.addToCache("LOGINURL_ACCOUNT_MAP", loginUriAccountMap, ACCOUNTDEF_TABLE);
                    } catch (Exception e) {
                        logger.log(Level.INFO, "Exception in AccountUtil#loadUrlMap: {0}", e.getMessage());
                    }
                    return null;
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String getAccountBasedUrl(String loginName, String domainName) throws Exception {
        Long accountId = getAccountIdForLoginName(loginName, domainName);
        return getAccountBasedUrlForAccountID(accountId);
    }

    public String getAccountBasedUrlForAccountID(Long accountId) throws Exception {
        return getAccountBasedUrlForAccountID(accountId, true);
    }
    
    public String getAccountBasedUrlForAccountID(Long accountId, Boolean addLoginUrl) throws Exception {
        String accountBasedURL = HdServiceDeskUtil.getInstance().getScheme() + "://";
        String loginWebUrl = getLoginWebUrlForAccount(accountId);
        if (loginWebUrl != null) {
            accountBasedURL = accountBasedURL + loginWebUrl;
        } else {
            accountBasedURL = accountBasedURL + ServiceDeskUtil.getInstance().getSDWebUrl();
            String loginUrl = getLoginUrlForAccount(accountId);
            if ((loginUrl != null) && (!loginUrl.equals("")) && addLoginUrl) {
                accountBasedURL = accountBasedURL + "/" + loginUrl;
            }
        }
        return accountBasedURL;
    }

    public String getAccountBasedUrlForUserId(Long userId, boolean addLoginUrl) throws Exception {
        Long accountId = getRequesterAccount(userId);
        return getAccountBasedUrlForAccountID(accountId, addLoginUrl);
    }

    /**
     * Returns "" when the login has no mapped account, whereas getAccountIdForLoginName returns
     * null in that case.
     */
    public String getLoginUrlForLoginName(String loginName, String domainName) throws Exception {
        DataObject dataObject = getAccountDOForLoginName(loginName, domainName);
        if ((!dataObject.isEmpty()) && (dataObject.containsTable("AccountDefinition"))) {
            Row row = dataObject.getRow("AccountDefinition");
            return ((String) row.get("LOGIN_URI"));
        } else {
            return "";
        }
    }

    public Long getAccountIdForLoginName(String loginName, String domainName) throws Exception {
        DataObject dataObject = getAccountDOForLoginName(loginName, domainName);
        if ((!dataObject.isEmpty()) && (dataObject.containsTable("AccountDefinition"))) {
            Row accountRow = dataObject.getRow("AccountDefinition");
            return (Long) accountRow.get("ORG_ID");
        } else {
            return null;
        }
    }

    /**
     * With a null domainName the login is matched by name alone, across all domains. When several
     * rows match, callers read only the first AccountDefinition row.
     */
    public DataObject getAccountDOForLoginName(String loginName, String domainName) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("AaaLogin"));
        query.addJoin(new Join("AaaLogin", "AaaUser", new String[]{"USER_ID"}, new String[]{"USER_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("AaaUser", "RequesterAccountMapping", new String[]{"USER_ID"}, new String[]{"USERID"}, Join.INNER_JOIN));
        query.addJoin(new Join("RequesterAccountMapping", "AccountDefinition", new String[]{"ACCOUNTID"}, new String[]{"ORG_ID"}, Join.INNER_JOIN));
        Criteria criteria = new Criteria(Column.getColumn("AaaLogin", "NAME"), loginName, QueryConstants.EQUAL);
        if (domainName != null) {
            criteria = criteria.and(new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), domainName, QueryConstants.EQUAL));
        }
        query.setCriteria(criteria);
        query.addSelectColumn(Column.getColumn("AaaLogin", "*"));
        query.addSelectColumn(Column.getColumn("AaaUser", "*"));
        query.addSelectColumn(Column.getColumn("RequesterAccountMapping", "*"));
        query.addSelectColumn(Column.getColumn("AccountDefinition", "*"));
        return DataAccessUtil.getInstance().get(query);
    }

    /**
     * Filters the cached definition object in memory rather than querying per account. It
     * therefore follows the same active-only switch as the no-argument overload.
     */
    public DataObject getAccountDefinitionDO(Long accountID) throws Exception {
        DataObject dObject = getAccountDefinitionDO();
        Criteria criteria = new Criteria(Column.getColumn("AccountDefinition", "ORG_ID"), accountID, QueryConstants.EQUAL);
        ArrayList tableNames = new ArrayList();
        tableNames.add("AccountDefinition");
        return dObject.getDataObject(tableNames, dObject.getRow("AccountDefinition", criteria));
    }

    public DataObject getAccountDefinitionDO() throws Exception {
        // The BypassAccInactive thread-local entry switches to the full account list. The two
        // lists use separate cache keys so neither overwrites the other.
        boolean fetchActiveOnly = (MDHThreadLocal.getAdditionalInfo("BypassAccInactive") == null);
        String cacheKey                 = fetchActiveOnly ? "ACTIVE_ACCOUNT_DEFINITION_DO" : "ACCOUNT_DEFINITION_DO";
        DataObject dObject              = (DataObject) MSPCacheUtil.getFromCache(cacheKey);
        if (dObject == null) {
            SelectQueryImpl sql         = new SelectQueryImpl(Table.getTable("AccountDefinition"));
            sql.addSelectColumn(Column.getColumn("AccountDefinition", "*"));
            if(fetchActiveOnly){
                appendAccountActiveCriteriaInSQLAndAddJoinIfNeeded(true, sql);
            }
            dObject                     = DataAccessUtil.getInstance().get(sql);
            MSPCacheUtil.addToCache(cacheKey, dObject, ACCOUNTDEF_TABLE);
        }
        return dObject;
    }

    public DataObject handleAdvisoryOperation(Long advisoryID,String advisory,boolean enabled,Long accID) throws Exception{
         // action codes: 1 = add, 2 = edit, 3 = delete
         int action=1;
         boolean isEmptyAdvisory = true;
         // A null, blank or bare "<br>" advisory counts as empty. An empty advisory deletes the
         // account's existing row. When there is no row, the empty object is returned with no
         // write and no log entry.
         if(advisory!=null&&!("".equals(advisory.trim()))&& !"<br>".equals(advisory)){
             isEmptyAdvisory =false;
             advisory=StringUtil.getInstance().getCleanHTML(advisory.trim());
         }
         Criteria c=new Criteria(new Column("AccountAdvisory","ACCOUNTID"),accID,QueryConstants.EQUAL);
          DataObject advisoryDO=DataAccessUtil.getInstance().get("AccountAdvisory",c);
          Row advisoryRow=null;
          if(isEmptyAdvisory){
              if(advisoryDO.isEmpty()){
                  return advisoryDO;
              }
              advisoryRow=advisoryDO.getFirstRow("AccountAdvisory");
              advisoryDO.deleteRow(advisoryRow);
              action=3;
          }else{
              boolean isAdd=true;
              if(advisoryDO.isEmpty()){
                  advisoryRow=new Row("AccountAdvisory");
                  action=1;
              }else{
                  advisoryRow=advisoryDO.getFirstRow("AccountAdvisory");
                  isAdd=false;
                  action=2;
              }
              // CREATEDTIME and USERID are overwritten on edits too, so they record the last
              // change, not the first.
              advisoryRow.set("ADVISORY",advisory);
              advisoryRow.set("ISENABLED",enabled);
              advisoryRow.set("ACCOUNTID",accID);
              advisoryRow.set("CREATEDTIME",System.currentTimeMillis());
              advisoryRow.set("USERID",ServiceDeskUtil.getInstance().getUserId());
              if(isAdd){
                  advisoryDO.addRow(advisoryRow);
              }else{
                  advisoryDO.updateRow(advisoryRow);
              }
          }
          // A single update call persists whichever of add, update or delete was staged above.
          ResourcesUtil.getInstance().update(advisoryDO);
          String logMessage="Advisory Details :: AdvisoryId = "+advisoryID+" , AccountId = "+accID;
          if(isEmptyAdvisory){
              logMessage += " , Advisory Description = "+advisory +" , isEnabled = "+enabled;
          }
          addAdvisoryLogEntry(logMessage,action);
        return advisoryDO;
    }

    private void addAdvisoryLogEntry(String message,int action) throws Exception{
        ServiceDeskUtil.getInstance().populateSystemLog("Account","Advisory",message, "",2, action);
    }

    public HashMap getAdvisoryForAccount(Long accId) throws Exception{
        List tableName=new ArrayList();
        tableName.add("AccountAdvisory");
        // Cached per account ID and holds only enabled advisories. The map is cached only when the
        // query returns AccountAdvisory rows. An account with no enabled advisory therefore gets
        // an empty map and queries the database again on every call.
        HashMap<Long,String> advisoryMap=(HashMap<Long,String>)MSPCacheUtil.getFromCache("ACCOUNT_ADVISORY_MAP",accId,tableName,false);
        if(advisoryMap==null){
           advisoryMap=new HashMap();
           SelectQueryImpl sql= new SelectQueryImpl(Table.getTable("AccountAdvisory"));
           Criteria cr=new Criteria(new Column("AccountAdvisory","ISENABLED"),true,QueryConstants.EQUAL);
           Criteria cr1=new Criteria(new Column("AccountAdvisory","ACCOUNTID"),accId,QueryConstants.EQUAL);
           sql.setCriteria(cr.and(cr1));
           sql.addSelectColumn(new Column("AccountAdvisory","*"));
           DataObject dbObj=DataAccessUtil.getInstance().get(sql);
           if(dbObj!=null&&dbObj.containsTable("AccountAdvisory")){
               for( Iterator it=dbObj.getRows("AccountAdvisory"); it.hasNext();){
                    Row r=(Row)it.next();
                    Long advId=(Long)r.get("ACCOUNTADVISORYID");
                    // Stored advisories are cleaned on write and cleaned again on read.
                    String adv=StringUtil.getInstance().getCleanHTML((String)r.get("ADVISORY"));
                    advisoryMap.put(advId, adv);
               }
                MSPCacheUtil.addToCache("ACCOUNT_ADVISORY_MAP",accId,advisoryMap, tableName);
           }
        }
        return advisoryMap;
    }

    public JSONArray getAccMappingList(String module, String id, boolean isGlobalSupported, String mappingTable, String itemColumn, String accountColumn) throws Exception {
        return getAccMappingList(null, null, null, module, id, isGlobalSupported, mappingTable, itemColumn, accountColumn);
    }    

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
            query.addJoin(new Join("AccountSiteMapping","SDOrganization", new String[]{"SITEID"},new String[]{"ORG_ID"},Join.INNER_JOIN));
            query.addJoin(new Join("AccountSiteMapping","AccountDefinition", new String[]{"ACCOUNTID"},new String[]{"ORG_ID"},Join.INNER_JOIN));
            query.addJoin(new Join("AccountSiteMapping", "SiteDefinition", new String[]{"SITEID"}, new String[]{"SITEID"}, Join.INNER_JOIN));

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

            Criteria criteria  = new Criteria(Column.getColumn("SiteDefinition", "SITEID") ,siteList.toArray(new Long[siteList.size()]) ,QueryConstants.IN   , false);



            // A null array or a first element of 0 means no account filter. Only the first element
            // is compared with 0, so {0, 5} also applies no account filter.
            if( accountId!=null &&  accountId[0] != 0){
                criteria = criteria.and(new Criteria(Column.getColumn("AccountDefinition", "ORG_ID") ,(Object[])accountId ,QueryConstants.IN   , false));
            }
            // Blank or whitespace-only text adds no filter. Otherwise the text is wrapped in '*'
            // on both sides and may match either the site name or the account name.
            if(siteSearchText != null && !"".equals(siteSearchText.trim())){
                Criteria c = new Criteria(Column.getColumn("SDOrganization", "NAME") ,"*"+siteSearchText+"*" ,QueryConstants.LIKE ,false);
                c = c.or(new Criteria(Column.getColumn("AccountDefinition", "ORG_NAME") ,"*"+siteSearchText+"*" ,QueryConstants.LIKE ,false));
                criteria = criteria.and(c);
            }
            if(isActiveSitesAlone){
                criteria = criteria.and(new Criteria(Column.getColumn("SiteDefinition", "ISDELETED"), Boolean.FALSE, QueryConstants.EQUAL));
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
                    siteName = (String)accSiteListDO.getRow("SDOrganization",new Criteria(Column.getColumn("SDOrganization","ORG_ID"), (Long)row.get("SITEID"),QueryConstants.EQUAL)).get("NAME");
                    accountName = (String)accSiteListDO.getRow("AccountDefinition",new Criteria(Column.getColumn("AccountDefinition","ORG_ID"), (Long)row.get("ACCOUNTID"),QueryConstants.EQUAL)).get("ORG_NAME");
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
        sq.addJoin(new Join("SiteDefinition","SDOrganization",new String[] {"SITEID"},new String[]{"ORG_ID"} ,Join.INNER_JOIN));
        sq.addJoin(new Join("SiteDefinition","AccountSiteMapping",new String[] {"SITEID"},new String[]{"SITEID"} ,Join.INNER_JOIN));

        sq.addSelectColumn(Column.getColumn("SiteDefinition" ,"*"));
        sq.addSelectColumn(Column.getColumn("SDOrganization" ,"*"));

        sq.addSortColumn(new SortColumn(Column.getColumn("SDOrganization" ,"NAME"),true));
        Criteria cri = new Criteria(Column.getColumn("AccountSiteMapping" ,"ACCOUNTID") ,accId ,QueryConstants.EQUAL);

        if(isActiveSitesAlone){
            cri = cri.and(new Criteria(Column.getColumn("SiteDefinition", "ISDELETED"), Boolean.FALSE, QueryConstants.EQUAL));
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
        Join accountJoin = new Join ("ChangeDetails", "AccountSiteMapping", new String [] {"SITEID"}, new String [] {"SITEID"}, Join.INNER_JOIN);
        sql.addSelectColumn(Column.getColumn("AccountSiteMapping", "*"));
        sql.addJoin(accountJoin);
        Criteria cri = new Criteria (Column.getColumn("ChangeDetails", "CHANGEID"), changeId, QueryConstants.EQUAL);      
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
        Criteria cri = new Criteria(Column.getColumn(tableName, siteIdColumn), siteIds.toArray(), QueryConstants.IN);
        if(siteReferingdefaultSettings)
            cri = cri.or(new Criteria(Column.getColumn(tableName, siteIdColumn), null, QueryConstants.EQUAL));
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


    /**
     * This Method will get the default fields of the Account
     * as well as the CI additional fields and the additional fields
     * results are returned as a <code>HashMap</code>
     *
     * @return <code>HashMap</code>
     * @throws Exception
     */
    public HashMap getAccountFieldsForRequest() throws Exception {
        logger.log(Level.INFO, "Inside getAccountFieldsForRequest()");
        HashSet<String> accountFields = new HashSet<String>();
        HashMap<String, HashSet> accFieldMap = new HashMap<String, HashSet>();
        logger.log(Level.INFO, "Inside getAccountFields()");

        // The license type decides which account-specific labels join the common ones below.
        if (!ServiceDeskUtil.isSCPLicense()) {
            accountFields.add("sdp.msp.admim.loginurl");
            accountFields.add("sdp.msp.admin.loginweburl");
            accountFields.add("sdp.msp.admin.account.supportMailAddress");
            accountFields.add("sdp.admin.surveysettings.surveydetails.sender");
            accountFields.add("sdp.admin.account.accmanager");
            accountFields.add("sdp.msp.account.pointofcontact");
            accountFields.add("ae.cmdb.base.businessImpact");
        } else {
            accountFields.add("sdp.msp.timezone");
            accountFields.add("scp.account.industry");
            accountFields.add("sdp.msp.annualrevenue");
            accountFields.add("accountmanager.label");
        }
        accountFields.add("sdp.common.attachments");
        accountFields.add("sdp.common.description");
        accountFields.add("sdp.msp.organization.address.door");
        accountFields.add("sdp.msp.organization.address.street");
        accountFields.add("sdp.admin.organization.address.city");
        accountFields.add("sdp.admin.organization.address.state");
        accountFields.add("sdp.admin.organization.address.country");
        accountFields.add("sdp.admin.organization.contactinfo.email");
        accountFields.add("sdp.admin.organization.contactinfo.phone");
        accountFields.add("sdp.admin.organization.contactinfo.fax");
        accountFields.add("sdp.admin.organization.address.postalcode");
        accountFields.add("sdp.admin.organization.contactinfo.weburl");
        accountFields.add("sdp.msp.landmark");

        HashSet<String> accountAdditionalFields = new HashSet<String>();
        HashSet<String> accountCIAdditionalFields = new HashSet<String>();
        MSPCMDBUtil cmdbUtil = MSPCMDBUtil.getInstance();
        // A null CI type id fails here before any lookup.
        String ciTypeId = getAccountCITypeID().toString();
        HashMap attributeMap = (HashMap) cmdbUtil.getAttributeMap(new Long(ciTypeId));

        if (attributeMap != null && !attributeMap.isEmpty()) {
            for (Iterator attrItr = attributeMap.keySet().iterator(); attrItr.hasNext();) {
                String att = attrItr.next().toString();
                // Attributes whose key contains "CI_" or equals "Business Impact" are left out;
                // the map value, not the key, is collected.
                if (!(att.contains("CI_") || att.equals("Business Impact"))) {
                    accountCIAdditionalFields.add((String) attributeMap.get(att));
                }
            }
        }
        // Callers read the three groups by the keys "Default", "CIAddntlFields" and "Additional".
        accFieldMap.put("Default", accountFields);
        accFieldMap.put("CIAddntlFields", accountCIAdditionalFields);

        Vector additionalFieldsVec = new Vector();
        Vector relationalMap = new Vector();

        additionalFieldsVec = getAccAddFieldForBR();
        if (additionalFieldsVec != null) {
            // Index 3 of the result holds the column names; if the result is null, "Additional"
            // maps to an empty set.
            relationalMap = (Vector) additionalFieldsVec.get(3);
            for (int iter = 0; iter < relationalMap.size(); iter++) {
                String colName = (String) relationalMap.get(iter);
                accountAdditionalFields.add(colName);
            }
        }
        accFieldMap.put("Additional", accountAdditionalFields);
        logger.log(Level.FINE, "Account Fields Map >>> {0}", accFieldMap);
        return accFieldMap;
    }//getAccountFieldsForRequest ends

    public Vector getDisplayNameForCIAddFields(HashSet accountAdditionalFields) throws Exception {
        Vector resultVec = new Vector();
        MSPCMDBUtil cmdbUtil = MSPCMDBUtil.getInstance();
        String ciTypeId = getAccountCITypeID().toString();
        HashMap attributeMap = (HashMap) cmdbUtil.getAttributeMap(new Long(ciTypeId));
        if (attributeMap != null && !attributeMap.isEmpty()) {
            // The set holds attribute-map values, as collected in getAccountFieldsForRequest, so
            // lookups go through the result of getValueKeyMap. A name with no entry adds null to
            // the vector, and the order follows HashSet iteration.
            attributeMap = getValueKeyMap(attributeMap);
            Iterator iter = accountAdditionalFields.iterator();
            while (iter.hasNext()) {
                resultVec.add(attributeMap.get(iter.next().toString()));
            }
        }
        return resultVec;
    }

    /**
     * This method gets the display name(Field label name) for the column names
     * of additional fields in Account and stores it in a vector
     *
     * @param accountAdditionalFields
     * @return Vector
     * @throws Exception
     */
    public Vector getDisplayNameForAddFields(HashSet accountAdditionalFields) throws Exception {
        // A null set returns null, and so does any exception, so callers cannot tell the two apart
        // from an empty result.
        try {
            if (accountAdditionalFields == null) {
                return null;
            }
            Vector resultVec = new Vector();
            Vector additionalFieldsVec = new Vector();
            Vector colVec = new Vector();
            Vector nameVec = new Vector();

            additionalFieldsVec = getAccAddFieldForBR();
            colVec = (Vector) additionalFieldsVec.get(3);//column names
            // Column names and labels are parallel by position, so the label for colVec[i] is
            // nameVec[i].
            nameVec = (Vector) additionalFieldsVec.get(1);//Field Label Names

            for (Iterator iter = accountAdditionalFields.iterator(); iter.hasNext();) {
                String colName = iter.next().toString();
                if (colName != null) {
                    if (colVec.contains(colName)) {
                        // The first matching column decides the label; names with no matching
                        // column are skipped silently.
                        String displayName = nameVec.elementAt(colVec.indexOf(colName)).toString();
                        resultVec.add(displayName);
                    }
                }
            }

            return resultVec;
        } catch (Exception e) {
            logger.log(Level.FINE, "Exception occurred when getting display names for Additional Fields");
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Names found in the map are replaced by their internal names and others pass through
     * unchanged; the output keeps the input's length and positions.
     */
    private String[] getinternalFieldsNameArray(String[] fields) throws Exception {
        String[] internalFields = new String[fields.length];
        for (int i = 0; i < fields.length; i++) {
            if (ACCOUNT_FIELDS_INTERNAL_NAME_MAP.containsKey(fields[i])) {
                internalFields[i] = ACCOUNT_FIELDS_INTERNAL_NAME_MAP.get(fields[i]).toString();
            } else {
                internalFields[i] = fields[i];
            }
        }
        return internalFields;
    }

    /**
     * This method saves the selected Fields of Account for Request to the
     * AccountDetailsConf table
     *
     * @param fields
     * @throws Exception
     */
    public void saveAccFieldsForRequest(String[] fields) throws Exception {

        logger.log(Level.INFO, "Inside saveAccFieldsForRequest");
        String[] internalFields = new String[fields.length];
        internalFields = getinternalFieldsNameArray(fields);
        Long helpDeskID = MDHThreadLocal.getHelpdesk();

        // 9: not in, 0: equal
        Criteria delCriteria = new Criteria(Column.getColumn("AccountDetailsConf", "FIELDNAME"), internalFields, QueryConstants.NOT_IN);
        delCriteria = delCriteria.and(new Criteria(Column.getColumn("AccountDetailsConf", "HELPDESKID"), helpDeskID, QueryConstants.EQUAL));
        ResourcesUtil.getInstance().delete(delCriteria);

        // Duplicate submitted fields collapse to one row, and empty names are skipped below.
        HashSet fieldSet = new HashSet(Arrays.asList(internalFields));
        // Fields already stored are removed so that only new rows are inserted and none is stored
        // twice.
        LinkedHashSet confFields = getConfiguredAccFieldsForRequest();

        fieldSet.removeAll(confFields);

        DataAccessUtil dau = DataAccessUtil.getInstance();
        DataObject addReqAccDetailsdO = dau.constructDataObject();

        for (Iterator itr = fieldSet.iterator(); itr.hasNext();) {
            String field = itr.next().toString();
            if (!field.isEmpty()) {
                Row field_row = new Row("AccountDetailsConf");
                field_row.set("FIELDNAME", field);
                field_row.set("HELPDESKID", helpDeskID);
                addReqAccDetailsdO.addRow(field_row);
            }
        }
        logger.log(Level.FINE, "New Fields to be saved {0}", addReqAccDetailsdO);
        ResourcesUtil.getInstance().add(addReqAccDetailsdO);
    }

    /**
     * This method deletes the saved UDF_ and CI_ACCOUNTCI field names in the
     * AccountDetailsConf table that are not in the given fields, e.g. when the
     * attributes are deleted or changed
     *
     * @param accountAdditionalFields
     * @throws Exception
     */
    public void deleteAttributes(HashSet accountAdditionalFields) throws Exception {
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("AccountDetailsConf"));
        sql.addSelectColumn(Column.getColumn("AccountDetailsConf", "*"));
        // 10: starts with, 9: not in, 0: equal
        Criteria cri = new Criteria(Column.getColumn("AccountDetailsConf", "FIELDNAME"), "UDF_", 10);
        cri = cri.or(new Criteria(Column.getColumn("AccountDetailsConf", "FIELDNAME"), "CI_ACCOUNTCI", 10));
        // Deletes only rows for the current helpdesk whose name starts with UDF_ or CI_ACCOUNTCI
        // and is not in the given set; default fields never match these prefixes and are kept. A
        // null set fails on toArray.
        cri = cri.and(new Criteria(Column.getColumn("AccountDetailsConf", "FIELDNAME"), accountAdditionalFields.toArray(), QueryConstants.NOT_IN));
        Long helpDeskID = MDHThreadLocal.getHelpdesk();
        cri = cri.and(new Criteria(Column.getColumn("AccountDetailsConf", "HELPDESKID"), helpDeskID, QueryConstants.EQUAL));
        ResourcesUtil.getInstance().delete(cri);
    }

    /**
     * This method gets the display names of the saved Account fields for Request
     * from the AccountDetailsConf table
     *
     * @param accountAdditionalFields
     * @return LinkedHashSet of Fields
     * @throws Exception
     */
    public LinkedHashSet getConfAccFldsDispNameForRequest(HashSet accountAdditionalFields) throws Exception {

        // This read method also deletes rows, so callers must pass every current additional field
        // name or valid saved fields are removed before the read below.
        deleteAttributes(accountAdditionalFields);

        LinkedHashSet<String> confFields = getConfiguredAccFieldsForRequest();
        LinkedHashSet<String> dispFieldName = new LinkedHashSet<String>();

        Iterator itr = confFields.iterator();
        String fieldName = null;

        while (itr.hasNext()) {
            fieldName = (String) itr.next();

            // Names without a display mapping are kept as stored; the LinkedHashSet keeps the
            // stored order and drops repeated display names.
            if (ACCOUNT_FIELDS_DISPLAY_NAME_MAP.containsKey(fieldName)) {
                fieldName = ACCOUNT_FIELDS_DISPLAY_NAME_MAP.get(fieldName).toString();
            }
            dispFieldName.add(fieldName);
        }
        return dispFieldName;
    }

    public LinkedHashSet getConfiguredAccFieldsForRequest() throws Exception {
        // On a cache miss the set returned is the same instance put into the cache, so callers
        // should only read it.
        LinkedHashSet<String> confFields = (LinkedHashSet) MSPCacheUtil.getFromCache("ACCOUNTTAB_CONFIGURED_FIELDS", ACCOUNTTAB_CONFIGURED_FIELDS_TABLES, false);

        // An empty result from the query is still cached, unlike the API field list, which reloads
        // when empty.
        if (confFields == null) {
            confFields = new LinkedHashSet<String>();
            Long helpDeskID = MDHThreadLocal.getHelpdesk();
            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("AccountDetailsConf"));
            sql.addSelectColumn(Column.getColumn("AccountDetailsConf", "*"));
            Criteria helpDeskCrit = new Criteria(Column.getColumn("AccountDetailsConf", "HELPDESKID"), helpDeskID, QueryConstants.EQUAL);
            sql.setCriteria(helpDeskCrit);
            DataObject accDetails = DataAccessUtil.getInstance().get(sql);

            Iterator fieldRows = accDetails.getRows("AccountDetailsConf");
            while (fieldRows.hasNext()) {
                final Row fieldRow = (Row) fieldRows.next();
                String fieldName = (String) fieldRow.get("FIELDNAME");
                confFields.add(fieldName);
            }
            MSPCacheUtil.addToCache("ACCOUNTTAB_CONFIGURED_FIELDS", confFields, ACCOUNTTAB_CONFIGURED_FIELDS_TABLES);
        }
        return confFields;
    }//getConfiguredAccFieldsForRequest ends

    public ArrayList<String> getConfiguredAccFieldsForAPI() throws Exception {
        List<String> tables = new ArrayList<String>();
        tables.add("TemplateDefinition");
        tables.add("EntityLayoutMapping");
        tables.add("LayoutConfig");
        tables.add("LayoutSectionMapping");
        tables.add("SectionConfig");

        // An empty cached list counts as a miss. The list is cached only after a successful API
        // call; on failure an empty list is returned and the next call tries again.
        ArrayList<String> fields = (ArrayList) MSPCacheUtil.getFromCache("ACCOUNT_INFO_FIELDS", tables, false);

        if (fields == null || fields.isEmpty()) {
            fields = new ArrayList<String>();

            APIRequest apiRequest = SDPAPIUtil.invokeGetAPI("account_template", getAccountTemplateId("account_info"), null, ServiceDeskUtil.getInstance().getUserId(), false, Boolean.FALSE, true, null);
            if (SDPAPIUtil.isAPICallSuccessfull(apiRequest)) {
                JSONObject resultObject = apiRequest.result.getResultJSON(EntityOperation.GET).getJSONObject("account_template");
                JSONArray layouts = resultObject.getJSONArray("layouts");
                // Field names from every layout are appended in layout order; the list keeps
                // duplicates.
                for (int i = 0; i < layouts.length(); i++) {
                    fields.addAll(Layout.parse(layouts.getJSONObject(i)).getFieldNames());
                }
                MSPCacheUtil.addToCache("ACCOUNT_INFO_FIELDS", fields, tables);
            }
        }
        return fields;
    }//getConfiguredAccFieldsForAPI ends

    /**
     * This method associates the announcements and solutions that are marked
     * for all accounts with the given user group.
     *
     * @param usergroupId
     * @param accountId
     * @throws Exception
     */
    public void createAssociationforAccount(Long usergroupId, Long accountId) throws Exception {
        // Announcement and solution mappings go into one DataObject that is added in a single
        // call, and only when it is non-empty.
        DataObject dob = DataAccessUtil.getInstance().constructDataObject();
        ArrayList<Long> announceIds = getAllAccountAssociationIds("announcement");
        if (!announceIds.isEmpty()) {
            for (Long annId : announceIds) {
                Row announceUgMapp_row = new Row("AnnouncementUGMapping");
                announceUgMapp_row.set("ANNOUNCEID", annId);
                announceUgMapp_row.set("USERGROUPID", usergroupId);
                dob.addRow(announceUgMapp_row);
            }
        }
        ArrayList<Long> solIds = getAllAccountAssociationIds("solution");
        if (!solIds.isEmpty()) {
            for (Long solId : solIds) {
                Row solUgMapp_row = new Row("SolutionUGMapping");
                solUgMapp_row.set("SOLUTIONID", solId);
                solUgMapp_row.set("USERGROUPID", usergroupId);
                dob.addRow(solUgMapp_row);
            }
        }
        if (!dob.isEmpty()) {
            DataAccessUtil.getInstance().add(dob);
        }
    }
    //method to get list of solution or announcement IDs which are marked as "All Accounts"

    private ArrayList<Long> getAllAccountAssociationIds(String module) throws Exception {
        ArrayList<Long> returnArr = new ArrayList<Long>();
        String tableName = "";
        String idColumn = "";
        // Only "solution" and "announcement" are handled, in any case.
        if ("solution".equalsIgnoreCase(module)) {
            tableName = "Solution";
            idColumn = "SOLUTIONID";
        } else if ("announcement".equalsIgnoreCase(module)) {
            tableName = "Announcement";
            idColumn = "ANNOUNCEID";
        }
        SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable(tableName));
        sqImpl.addSelectColumn(Column.getColumn(tableName, idColumn));
        sqImpl.addSelectColumn(Column.getColumn(tableName, "ALL_ACCOUNTS"));
        // Only rows with ALL_ACCOUNTS set to true are selected.
        Criteria cri = new Criteria(Column.getColumn(tableName, "ALL_ACCOUNTS"), true, QueryConstants.EQUAL);
        sqImpl.setCriteria(cri);
        DataObject dObj = DataAccessUtil.getInstance().get(sqImpl);
        if (dObj != null && dObj.containsTable(tableName)) {
            Iterator it = dObj.getRows(tableName);
            while (it.hasNext()) {
                Row r = (Row) it.next();
                Long id = r.getLong(idColumn);
                returnArr.add(id);
            }
        }
        return returnArr;
    }

    public void setCIInfoPropsInRequest(HttpServletRequest request, String ciTypeId, String accountID, Long ciId) throws Exception {
        Vector ciInfo = new Vector();
        // Without a CI id, the account's CI is looked up, so accountID must then parse as a long.
        if (ciId != null || ((accountID != null) && !"".equals(accountID))) {
            if (ciId == null) {
                ciId = MSPCMDBUtil.getInstance().getCIIDForAccount(new Long(accountID));
            }
            updateInstanceAttributes(request, ciId);
        }
        if (ciInfo.size() > 0) {
            request.setAttribute("CIInfoProp", ciInfo);
            HashMap formNameVsDBColumns = new HashMap();
            formNameVsDBColumns.put("CI_CIName", "fullName");

            HashMap formNameVsDBColumnsReq = new HashMap();
            Vector mainVec;
            for (int index = 0; index < ciInfo.size(); index++) {
                mainVec = (Vector) ciInfo.get(index);

            }//for loop ends

            request.setAttribute("formNameVsDBColumns", formNameVsDBColumnsReq);
        }

    }//setCIInfoPropsInRequest ends

    /**
     * All instance attributes of the CI are loaded and exposed on the request as
     * "CIInstanceAttrDO".
     */
    public void updateInstanceAttributes(HttpServletRequest request, Long ciId) throws Exception {
        SelectQueryImpl sqImpl = new SelectQueryImpl(new Table("InstanceAttributes"));
        sqImpl.addSelectColumn(Column.getColumn("InstanceAttributes", "*"));
        Criteria c = new Criteria(Column.getColumn("InstanceAttributes", "CIID"), ciId, QueryConstants.EQUAL);
        sqImpl.setCriteria(c);

        DataObject CIInstanceAttrDO = DataAccessUtil.getInstance().get(sqImpl);

        request.setAttribute("CIInstanceAttrDO", CIInstanceAttrDO);
    }//updateInstanceAttributes ends

    /**
     * Every id must parse as a long; the result holds one account per id, in input order.
     */
    public List getAccsforciids(String[] ciids) throws Exception {

        List selectedciids = Arrays.asList(ciids);
        List<Long> selectedaccounts = new ArrayList<Long>(selectedciids.size());

        for (int i = 0; i < selectedciids.size(); i++) {

            String tempciid = (String) (selectedciids.get(i));
            Long templongciid = new Long(tempciid);
            Long selaccId = MSPCMDBUtil.getInstance().getAccountForCI(templongciid);
            selectedaccounts.add(selaccId);
        }
        return selectedaccounts;
    }

    public boolean isUserPermittedForChangeTemplate(Long userId, String templateId) throws Exception {
        boolean isUserPermitted = true;
        // Access is allowed by default; a missing user, a missing template or the string "null"
        // skips the check, as does a template with no account list. Otherwise at least one account
        // must be shared.
        if ((userId != null) && (templateId != null) && !"null".equals(templateId)) {
            ArrayList accountsList = getUserAccounts(userId);
            ArrayList changeTempAccounts = MSPDeskUtil.getInstance().getAccountsForTemplate(Long.valueOf(Long.parseLong(templateId)), "CHANGE");
            if (changeTempAccounts != null) {
                // retainAll changes the list returned by getAccountsForTemplate in place.
                changeTempAccounts.retainAll(accountsList);
                if (changeTempAccounts.size() == 0) {
                    isUserPermitted = false;
                }
            }
        }
        return isUserPermitted;
    }

    public Long getPointOfContactForAccount(Long accountId) throws Exception {
        Long pocId = null;
        DataObject dobj = getAccountDefinitionDO(accountId);
        if (dobj != null && dobj.containsTable("AccountDefinition")) {
            Row r = dobj.getFirstRow("AccountDefinition");
            Object poc = r.get("POCID");
            if (poc != null) {
                // POCID is converted through its string form, so any stored numeric type works.
                pocId = new Long(poc.toString());
            }
        }
        return pocId;
    }

    public boolean isSiteInAccount(Long siteId, Long accountId) throws Exception {
        return getAccountForSite(siteId).equals(accountId);
    }

    public boolean isMSPOrganizationSite(Long siteId) throws Exception {
        return isSiteInAccount(siteId, getMSPOrganization());
    }

    public boolean isMSPOrganization(Long accountId) throws Exception {
        Long mspOrgID = getMSPOrganization();
        // Returns false when no MSP organization is found.
        if (mspOrgID != null && mspOrgID.equals(accountId)) {
            return true;
        }
        return false;
    }

    public boolean isMSPUser() {
        try {
            // Any exception, including a missing user id, yields false rather than propagating.
            return isMSPUser(ServiceDeskUtil.getInstance().getUserIdFromAPIContext());
        } catch (Exception e) {
            return false;
        }
    }

    public boolean isMSPUser(Long userId) {
        try {
            // A null MSP organization throws inside the try and yields false.
            return (getMSPOrganization().equals(getRequesterAccount(userId)));
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Returns whether the loggedIn user has access to the specified Account.
     *
     * @param accountID
     * @return true - If the loggedIn user has access to the accountID <br>
     * false - If the loggedIn user doesn't have access to given account
     */
    public boolean isLoggedInUserPermittedForAccount(String accountID) {
        try {
            // Technicians are checked through isUserAuthorizedForAccount, sales reps against the
            // account ids keyed in their map, and everyone else only against their own requester
            // account. A non-numeric id throws inside the try and ends as false.
            if (ServiceDeskUtil.getInstance().isTechnician()) {
                return isUserAuthorizedForAccount(accountID);
            } else if (ServiceDeskUtil.getInstance().isSalesRepSDUserType()) {
                HashMap salesRepAccounts = getSalesRepAccounts(ServiceDeskUtil.getInstance().getUserId());
                if (salesRepAccounts.keySet().contains(Long.valueOf(accountID))) {
                    return true;
                }
                return false;
            } else {
                Long requesterAccount = getRequesterAccount(ServiceDeskUtil.getInstance().getUserId());
                // The ids are compared as strings, so "007" does not match account 7.
                if (requesterAccount == null || !requesterAccount.toString().equals(accountID)) {
                    return false;
                } else {
                    return true;
                }
            }

        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception when trying to authorize user for the account:", e);
        }
        return false;
    }

    public List getInActiveAccountList() throws Exception {
        return new ArrayList(getInactiveAccountsMap().keySet());
    }

    public List getAccountCacheTables() {
        // The table list is filled on first use.
        if (accountCacheTables == null) {
            initializeAccountCacheTables();
        }
        return accountCacheTables;
    }


	/**
	 * Names of the tables whose cached data is evicted together when an account's status changes.
	 */
	private void initializeAccountCacheTables()
	{
		accountCacheTables = new ArrayList();
		accountCacheTables.add("AccountDefinition");
		accountCacheTables.add("PortalAccounts");
		accountCacheTables.add("SiteDefinition");
		accountCacheTables.add("AccountSiteMapping");
		accountCacheTables.add("POAccMapping");
		accountCacheTables.add("SharedDomainAccMapping");
		accountCacheTables.add("UserGroupsAccMapping");
		accountCacheTables.add("ServiceTempAccMapping");
		accountCacheTables.add("ProjectAccMapping");
		accountCacheTables.add("DomainAccountMapping");
		accountCacheTables.add("LDAPAccountMapping");
		accountCacheTables.add("SWLicenseAccountMapping");
		accountCacheTables.add("EMailDomainAccountMapping");
		accountCacheTables.add("ContractAccountMapping");
		accountCacheTables.add("AgreementAccountMapping");
		accountCacheTables.add("NotifyRulesAccountMapping");
		accountCacheTables.add("CredentialsAccountMapping");
		accountCacheTables.add("CategoryAccountMapping");
		accountCacheTables.add("AccountGroupsAccountMapping");
		accountCacheTables.add("ReqtempAccountMapping");
		accountCacheTables.add("SurveyAccMapping");
		accountCacheTables.add("SurveyTempAccMapping");
		accountCacheTables.add("ProjectTempAccountMapping");
		accountCacheTables.add("RuleAccountMapping");
		accountCacheTables.add("Rule_ActionsAccountMapping");
		accountCacheTables.add("CABAccountMapping");
		accountCacheTables.add("TaskAccountMapping");
		accountCacheTables.add("OrganizationRoleToUserMapping");
		accountCacheTables.add("RegionRoleToUserMapping");
		accountCacheTables.add("DeptRoleToUserMapping");
		accountCacheTables.add("SiteRoleToUserMapping");
		accountCacheTables.add("TemplateAccMapping");
		accountCacheTables.add("ChangeTempAccMapping");
		accountCacheTables.add("SC_TemplateSLAAssociationAcc_Mapping");
		accountCacheTables.add("AccountSPMapping");
	}

	public Long getAccountActiveStatusId()
	{
		return getAccountStatusId("active");
	}

	public Long getAccountArchivedStatusId()
	{
		return getAccountStatusId("archived");
	}

	public Long getAccountStatusId(String statusName)
	{
		try {
			JSONObject searchRule = new JSONObject()
					.put("field", "name")
					.put("condition", "is")
					.put("value", statusName);
			JSONObject listInfo = new JSONObject()
					.put("search_criteria", searchRule);
			APIRequest apiRequest =
					SDPAPIUtil.invokeListAPICall("account_status", listInfo, null, null, true, true);
			// Takes the first status whose name matches. If none matches, reading "id" fails, and
			// like any other failure it surfaces as an unchecked RuntimeException. Each call makes
			// one list API request.
			JSONObject resultJSON = apiRequest.result.getResultJSON(EntityOperation.GET)
					.optJSONArray("account_statuses").optJSONObject(0);
			return resultJSON.getLong("id");
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * 
	 * Adds Join and the criteria for account active condition in the select query
	 * @param selectQuery : SelectQuery which will be enriched by join and criteria
	 */
	public void appendAccountActiveCriteriaInSQLAndAddJoinIfNeeded(boolean isActive, SelectQuery selectQuery)
	{
		addJoinsForAccountActiveCriteria(selectQuery);
		appendAccountActiveCriteriaInSQL(isActive, selectQuery);
	}

	/**
	 * 
	 * Adds join for account active condition in the select query
	 * @param selectQuery : SelectQuery which will be enriched by join
	 */
	public void addJoinsForAccountActiveCriteria(SelectQuery selectQuery)
	{
		List<Table> queryTables = selectQuery.getTableList();
		// Both joins start from AccountDefinition when PortalAccounts is missing, so the query
		// must already contain AccountDefinition. If both tables are present, nothing is added.
		if (!queryTables.contains(Table.getTable("PortalAccounts"))) {
			selectQuery.addJoin(new Join("AccountDefinition", "PortalAccounts",
					new String[]{"ORG_ID"}, new String[]{"ACCOUNTID"}, Join.INNER_JOIN));
			selectQuery.addJoin(new Join("PortalAccounts", "AccountStatus",
					new String[]{"STATUSID"}, new String[]{"ID"}, Join.INNER_JOIN));
		} else if (!queryTables.contains(Table.getTable("AccountStatus"))) {
			selectQuery.addJoin(new Join("PortalAccounts", "AccountStatus",
					new String[]{"STATUSID"}, new String[]{"ID"}, Join.INNER_JOIN));
		}
	}

	/**
	 * 
	 * Adds the criteria for account active condition in the select query
	 * @param selectQuery : SelectQuery which will be enriched by criteria
	 */
	public void appendAccountActiveCriteriaInSQL(boolean isActive, SelectQuery selectQuery)
	{
		// The existing criteria are merged with the status filter, not replaced.
		selectQuery.setCriteria(mergeAccountActiveCriteria(isActive, selectQuery.getCriteria()));
	}

	/**
	 * 
	 * Merges account active criteria for given account status with the passed criteria
	 * @param isActive
	 * @param criteria
	 * @return merged criteria
	 */
	public Criteria mergeAccountActiveCriteria(boolean isActive, Criteria criteria)
	{
		return APIFrameworkUtil.mergeCriteria(getAccountActiveCriteria(isActive), criteria);
	}

	/**
	 * 
	 * @param isActive
	 * @return Criteria for account active status as per param
	 */
	public Criteria getAccountActiveCriteria(boolean isActive)
	{
		// Filters on AccountStatus, so the query needs the joins from
		// addJoinsForAccountActiveCriteria first.
		return new Criteria(Column.getColumn("AccountStatus", "IS_ACTIVE"), isActive, QueryConstants.EQUAL);
	}

	/**
	 * 
	 * @param dataSet : DataSet for Account table
	 * @return true if Account is not archived
	 * @throws SQLException
	 */
	protected boolean isAccountActiveForGetActiveAccountsCache(DataSet dataSet) throws SQLException
	{
		return dataSet.getAsBoolean("IS_ACTIVE");
	}

	/** 
	 * 
	 * Updates the status of the Account for UpdateQuery
	 * @param updateqry : UpdateQuery for Account table
	 * @param isActive
	 */
	protected void updateAccountActiveStatus(UpdateQuery updateqry, boolean isActive)
	{
		if (isActive) {
			// Reactivation clears ARCHIVEDTIME, so only archived accounts carry a timestamp.
			updateqry.setUpdateColumn("STATUSID", getAccountActiveStatusId());
			updateqry.setUpdateColumn("ARCHIVEDTIME", null);
		} else {
			updateqry.setUpdateColumn("STATUSID", getAccountArchivedStatusId());
			// The archive time is the current epoch milliseconds at the moment the query is built,
			// not when it executes.
			updateqry.setUpdateColumn("ARCHIVEDTIME", System.currentTimeMillis());
		}
	}

	/**
	 * 
	 * Sets the status of the Account for a new Row
	 * @param portalAccountsRow : Row of the PortalAccounts table
	 */
	public void setStatusForNewPortalAccountsRow(Row portalAccountsRow)
	{
		portalAccountsRow.set("STATUSID", getAccountActiveStatusId());
	}

	public void archiveAccounts(String[] accountIds) throws Exception
	{
		// Every id is parsed before any work starts, so a non-numeric entry throws
		// NumberFormatException with nothing changed.
		Long[] accIdLongArr = new Long[accountIds.length];
		for (int i = 0; i < accountIds.length; i++) {
			accIdLongArr[i] = new Long(accountIds[i]);
		}
		// Only this entry point passes isArchive as true. The Long[] overloads pass false.
		markAccountAsInactive(accIdLongArr, true);
	}

	public void markAccountAsInactive(Long accountID) throws Exception
	{
		markAccountAsInactive(new Long[] { accountID });
	}

	public void markAccountAsInactive(Long[] accountIds) throws Exception
	{
		markAccountAsInactive(accountIds, false);
	}

	public void markAccountAsInactive(Long[] accountIds, boolean isArchive) throws Exception
	{
		String accountStr = Arrays.toString(accountIds);
		logger.log(Level.INFO, "markAccountAsInactive method invoked for accounts : {0}, isArchive : {1}", new Object[] { accountStr, isArchive });

		// The MSP organization is rejected before validation or any transaction work. A null entry
		// in accountIds never matches here.
		if (Arrays.stream(accountIds).anyMatch(accountId -> getMSPOrganization().equals(accountId))) {
			logger.log(Level.INFO, "MSP account attempted to be deactivated!");
			throw new Exception("MSP Account cannot be deactivated/archived");
		}

		AccountValidationUtil.getInstance().validateAccountsForInactiveOperation(accountIds);

		// Any transaction already running on this thread is suspended, so the archive commits or
		// rolls back on its own. The suspended one is resumed in finally only if one existed.
		Transaction oldTxn = ResourcesUtil.getInstance().getUserTransaction().suspend();
		try {
			// Set before the new transaction begins and removed in finally, so the flag never
			// outlives this call on a pooled thread.
			MDHThreadLocal.setAdditionalInfo("BypassAccInactive", true);

			ResourcesUtil.getInstance().getUserTransaction().begin();
			Object[] siteIds = null;

			if (!ServiceDeskUtil.isSCPLicense()) {
				// Only the site ids (the map keys) are used. An empty result aborts the whole
				// archive and triggers the rollback.
				siteIds = getSitesForAccounts(accountIds, null, false).keySet().toArray();
				if (siteIds.length == 0) {
					logger.log(Level.INFO, "Sites not retrieved for accounts. Kindly analyse why.");
					throw new Exception("Sites not retrievable for account(s)");
				}

				// Dependent entities are handled before the sites and accounts are deactivated,
				// all inside the same transaction.
				handleEntitiesDuringAccountArchive(siteIds, accountIds, isArchive);

				logger.log(Level.INFO, "deactivateSitesForAccountArchive invoked");
				MSPSiteUtil.getInstance().deactivateSitesForAccountArchive(siteIds);
			}

			// Runs for every license type. Only the site and entity handling above is skipped
			// under SCP.
			deactivateAccounts(accountIds);

			addSysLogForAccountArchive("Accounts including " + accountStr + " are archived successfully.");
			ResourcesUtil.getInstance().getUserTransaction().commit();

			// Child entities are deleted only after the commit
			if (!ServiceDeskUtil.isSCPLicense()) {
				logger.log(Level.INFO, "deleteChildEntitiesForAccountArchive invoked");
				MSPSiteUtil.getInstance().deleteChildEntitiesForAccountArchive(siteIds);
				logger.log(Level.INFO, "setAccountInThreadlocalAndSession invoked");
				setAccountInThreadlocalAndSession("0");
			}

		} catch (Exception ex) {
			addSysLogForAccountArchive("Exception when archiving accounts including " + accountStr, ex.toString());
			logger.log(Level.SEVERE, "Exception when marking accounts as inactive. Rolling back the changes...");
			ResourcesUtil.getInstance().getUserTransaction().rollback();
			throw ex;
		} finally {
			MDHThreadLocal.removeAdditionalInfo("BypassAccInactive");
			// Runs on success and on failure, so account-related caches never keep rows from
			// before the archive attempt.
			CacheManager.getCacheRepository().removeCachedData(getAccountCacheTables());
			logger.log(Level.INFO, "markAccountAsInactive method executed.");
			if (oldTxn != null) {
				ResourcesUtil.getInstance().getUserTransaction().resume(oldTxn);
			}
		}
	}

	/**
	 * Session attribute names that hold the selected account id. All of them are overwritten
	 * together.
	 */
	public List<String> accountIdSessionAttributes = Arrays.asList(new String[] { "persistentAccountId", "WF_ACCOUNTID", "WF_PROJECTREQUEST_ACCOUNTID", "account_id", "accountId" });

	public void setAccountInThreadlocalAndSession(String accountIdStr)
	{
		try {
			// The request is read from the thread-local map under key "15". If it is absent, the
			// resulting exception is caught and logged, so this method never throws.
			HttpServletRequest request = (HttpServletRequest) MSPThreadLocal.get().get("15");
			setDetailsInThreadLocal(request, "0", AccountUtil.class.getName(), null,
					ServiceDeskUtil.getInstance().getUserId());
			HttpSession session = request.getSession();
			// Every listed attribute gets the same value. Passing "0" clears the selected account
			// from each of them.
			accountIdSessionAttributes.forEach(attrName -> session.setAttribute(attrName, accountIdStr));
		} catch (Exception ex) {
			logger.log(Level.INFO, "Exception in setAccountInThreadlocalAndSession, accountIdStr : {0}, ex : {1}", new Object[] { accountIdStr, ex });
		}
	}

	public void handleEntitiesDuringAccountArchive(Object[] siteIds, Long[] accountIds, boolean isArchive)
			throws Exception
	{
		blockRequesters(siteIds);
		// 4 is passed when archiving, while markAccountAsActive passes 3 for the reverse step.
		updateScheduledReportsStatus(4, accountIds);
		MSPPMTaskUtil.getInstance().deleteAccountMaintenance(accountIds);
		removeDomain(accountIds);
		removeOUsMapping(accountIds);
		removeLDAPDomains(accountIds);
		AccountMappingProps.markAccountActiveFlagsInAccountMappingTables(accountIds, false);
		MSPServiceCatalogUtil.getInstance().deleteWorkflow(null, accountIds);
		removeInactiveAccountAssociationsFromMSPEntities(accountIds);
		MSPSolutionUtil.getInstance().handleAccountInactiveForSolutions(accountIds);
		MSPAssetUtil.getInstance().handleMSPAssetsDuringAccountArchive(siteIds);
		removeAccountLoginURIAndEmail(accountIds);
		removeQueueTechFromArchivedAccountSites(siteIds);
		deleteECMSPServiceAndMappingForGivenAccounts(accountIds);
	}

	public void deleteECMSPServiceAndMappingForGivenAccounts(Long[] accountIds) throws Exception
	{
		if (MSPDCBundlingUtil.getInstance().isBundlingFeatureEnabledForMSP()) {
			// Accounts without a customer id are skipped. The integration call is made only if at
			// least one id was found.
			ArrayList<Long> customerIds = new ArrayList<>(accountIds.length);
			for (Long accountId : accountIds) {
				Long customerId = getCustomerIdForRequiredAccount(accountId);
				if (customerId != null) {
					customerIds.add(customerId);
				}
			}
			if (!customerIds.isEmpty()) {
				MSPDCCommonUtil.getMSPInstance().deleteAccountIntegratedApi(customerIds);
			}
			// The DCMSP flag and the DCAssociation rows are cleared for every given account, even
			// when no customer id was found.
			UpdateQuery updateQuery = new UpdateQueryImpl("AccountServicesMapping");
			updateQuery.setUpdateColumn("DCMSP", false);
			updateQuery.setCriteria(new Criteria(Column.getColumn("AccountServicesMapping", "ACCOUNTID"), accountIds, QueryConstants.IN));
			ResourcesUtil.getInstance().update(updateQuery);
			ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("DCAssociation", "ACCOUNTID"), accountIds, QueryConstants.IN));
		}
	}

	private void removeQueueTechFromArchivedAccountSites(Object[] siteIds) throws Exception
	{

		// Loads the queues of the archived sites together with their technician rows. Only the
		// Queue_Technician rows are deleted, and the queues themselves stay.
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("QueueDefinition"));
		selectQuery.addSelectColumn(Column.getColumn("QueueDefinition", "*"));
		selectQuery.addSelectColumn(Column.getColumn("Queue_Technician", "*"));
		selectQuery.addJoin(new Join("QueueDefinition", "Queue_Technician", new String[] { "QUEUEID" }, new String[] { "QUEUEID" }, Join.INNER_JOIN));
		selectQuery.setCriteria(new Criteria(Column.getColumn("QueueDefinition", "SITEID"), siteIds, QueryConstants.IN));

		DataAccessUtil dataAccessUtil = DataAccessUtil.getInstance();
		DataObject dataObject = dataAccessUtil.get(selectQuery);
		if (!dataObject.isEmpty()) {
			logger.log(Level.INFO, "Going to delete Queue_Technician rows present in below dataobject ::", dataObject);
			// A null criteria deletes every Queue_Technician row held in this data object, which
			// is limited to the sites above.
			dataObject.deleteRows("Queue_Technician", (Criteria) null);
			dataAccessUtil.update(dataObject);
		} else {
			logger.log(Level.INFO, "No Queue_Technician rows present for provided siteIds!");
		}
	}

	private void removeLDAPDomains(Long[] accountIds) throws Exception
	{
		logger.log(Level.INFO, "removeLDAPDomains invoked with AccountIds : {0}", Arrays.toString(accountIds));
		// Deletes the LDAP adapters mapped to these accounts through a subquery. The
		// LDAPAccountMapping rows themselves are left in place.
		SelectQuery subSql = new SelectQueryImpl(new Table("LDAPAccountMapping"));
		subSql.addSelectColumn(Column.getColumn("LDAPAccountMapping", "LDAPID"));
		Criteria criteria = new Criteria(Column.getColumn("LDAPAccountMapping", "ACCOUNTID"), accountIds,
				QueryConstants.IN);
		subSql.setCriteria(criteria);
		DerivedColumn derivedColumn = new DerivedColumn("LDAPID", subSql);
		Criteria delCriteria = new Criteria(Column.getColumn("LDAPAdapter", "LDAP_ID"), derivedColumn,
				QueryConstants.IN);
		ResourcesUtil.getInstance().delete(delCriteria);
	}

	private void removeDomain(Long[] accountIds) throws Exception
	{
		logger.log(Level.INFO, "removeDomain invoked with AccountIds : {0}", Arrays.toString(accountIds));
		Criteria crit = new Criteria(Column.getColumn("DomainAccountMapping", "ACCOUNTID"), accountIds, QueryConstants.IN);
		// Domain ids are read once, then rows are deleted from each domain table.
		// DomainAccountMapping rows are not removed here.
		Vector domainIds = DBUtilities.getInstance().getResultVector("DomainAccountMapping", crit, "DOMAINID");
		Criteria allDomain = new Criteria(Column.getColumn("AllDomainInfo", "ID"), domainIds.toArray(),
				QueryConstants.IN);
		ResourcesUtil.getInstance().delete(allDomain);
		Criteria adCrit0 = new Criteria(Column.getColumn("ADAuthenticationInfo", "DOMAIN_ID"), domainIds.toArray(),
				QueryConstants.IN);
		ResourcesUtil.getInstance().delete(adCrit0);
		Criteria syncCrit = new Criteria(Column.getColumn("ADSDomainConfiguration", "DOMAIN_ID"), domainIds.toArray(),
				QueryConstants.IN);
		ResourcesUtil.getInstance().delete(syncCrit);
		Criteria domainCrit = new Criteria(Column.getColumn("DomainInfo", "DOMAINID"), domainIds.toArray(),
				QueryConstants.IN);
		ResourcesUtil.getInstance().delete(domainCrit);
	}

	private void removeOUsMapping(Long[] accountIds) throws Exception
	{
		logger.log(Level.INFO, "removeOUsMapping invoked with AccountIds : {0}", Arrays.toString(accountIds));
		// Resets the import flags on OUs reachable through account → shared domain mapping → OU
		// mapping. No rows are deleted.
		UpdateQuery upd = new UpdateQueryImpl("ADOrganizationalUnits");
		upd.setUpdateColumn("ISUSERSIMPORTED", false);
		upd.setUpdateColumn("ISCOMPUTERSIMPORTED", false);
		SelectQuery domainAccSq = new SelectQueryImpl(Table.getTable("SharedDomainAccMapping"));
		SelectQuery domainOuSq = new SelectQueryImpl(Table.getTable("SharedDomainOUMapping"));
		domainAccSq.addSelectColumn(Column.getColumn("SharedDomainAccMapping", "MAPPINGID"));
		Criteria accSubCriteria = new Criteria(Column.getColumn("SharedDomainAccMapping", "ACCOUNTID"), accountIds, QueryConstants.IN);
		domainAccSq.setCriteria(accSubCriteria);
		DerivedColumn column = new DerivedColumn("MAPPINGID", domainAccSq);
		Criteria ouMappingCrit = new Criteria(Column.getColumn("SharedDomainOUMapping", "OUMAPPINGID"), column, QueryConstants.IN);
		domainOuSq.addSelectColumn(Column.getColumn("SharedDomainOUMapping", "OUID"));
		domainOuSq.setCriteria(ouMappingCrit);
		DerivedColumn column1 = new DerivedColumn("OUID", domainOuSq);
		Criteria adOUCrit = new Criteria(Column.getColumn("ADOrganizationalUnits", "OUID"), column1, QueryConstants.IN);
		upd.setCriteria(adOUCrit);
		DataAccessUtil.getInstance().update(upd);

	}

	private void removeAccountLoginURIAndEmail(Long[] accountIds) throws Exception
	{
		// Frees the login URIs and support email of archived accounts.
		UpdateQuery upd = new UpdateQueryImpl("AccountDefinition");
		Criteria criteria = new Criteria(Column.getColumn("AccountDefinition", "ORG_ID"), accountIds,
				QueryConstants.IN);
		upd.setCriteria(criteria);
		upd.setUpdateColumn("LOGIN_URI", null);
		upd.setUpdateColumn("SUPPORT_EMAIL", null);
		upd.setUpdateColumn("LOGIN_WEBURI", null);
		DataAccessUtil.getInstance().update(upd);
	}

	public void deactivateAccounts(Long[] accountIds) throws Exception
	{
		logger.log(Level.INFO, "deactivateAccounts called");
		UpdateQueryImpl updateqry = new UpdateQueryImpl("PortalAccounts");
		Criteria crit = new Criteria(Column.getColumn("PortalAccounts", "ACCOUNTID"), accountIds, QueryConstants.IN);
		updateqry.setCriteria(crit);
		// Sets the archived status id and stamps ARCHIVEDTIME.
		updateAccountActiveStatus(updateqry, false);
		logger.log(Level.INFO, "In deactivateAccounts, updateqry : {0}", updateqry.toString());
		ResourcesUtil.getInstance().update(updateqry);
		logger.log(Level.INFO, "deactivateAccounts executed");
	}

	public void markAccountAsActive(Long accountID) throws Exception
	{
		markAccountAsActive(new Long[] { accountID });
	}

	public void markAccountAsActive(Long[] accountIds) throws Exception
	{
		try {
			MDHThreadLocal.setAdditionalInfo("BypassAccInactive", true);

			// Unlike the archive path, no outer transaction is suspended here before beginning.
			ResourcesUtil.getInstance().getUserTransaction().begin();

			List accountCachetables = getAccountCacheTables();
			// The caches are cleared once, before the updates. There is no clearing in finally as
			// in the archive path.
			CacheManager.getCacheRepository().removeCachedData(accountCachetables);

			if (!ServiceDeskUtil.isSCPLicense()) {

				updateScheduledReportsStatus(3, accountIds);
				AccountMappingProps.markAccountActiveFlagsInAccountMappingTables(accountIds, true);
				activateDefaultSitesForAccounts(accountIds);
			}

			activateAccounts(accountIds);
			ResourcesUtil.getInstance().getUserTransaction().commit();

		} catch (Exception ex) {
			logger.log(Level.SEVERE, "Exception when marking accounts as active. Rolling back the changes...");
			ResourcesUtil.getInstance().getUserTransaction().rollback();
			throw ex;
		} finally {
			MDHThreadLocal.removeAdditionalInfo("BypassAccInactive");
		}
	}

    public boolean canAppendAccountInactiveCriteria(){
		// While BypassAccInactive is set, any nested call that reaches this method returns false,
		// so the checks below cannot recurse into it.
		if(ServiceDeskUtil.isMSPLicense() && MDHThreadLocal.getAdditionalInfo("BypassAccInactive") == null && MDHThreadLocal.getAdditionalInfo("BYPASS_INACTIVE_ENTITIES_HANDLING") == null) {
			try {
				// Bypass flag is held only while the checks below run
				MDHThreadLocal.setAdditionalInfo("BypassAccInactive", true);
				if(MDHSettings.getInstance().isMigrationOperationInvoked()) {
					logger.log(Level.FINE, "Ignoring account inactive criteria for migration");
					return false;
				}
				if(getInactiveAccountsMap().isEmpty()){
					logger.log(Level.FINE, "Ignoring account inactive criteria as there are no inactive accounts");
					return false;
				}
			} catch(Exception ex) {
				// This is reached when a check throws. The flag is still cleared in finally and
				// the method falls through to return true, so a failed check applies the criteria
				// instead of skipping it.
				logger.log(Level.FINE, "Exception when checking for PPM or 'no inactive accounts' case", ex);
			} finally {
				MDHThreadLocal.removeAdditionalInfo("BypassAccInactive");
			}
			logger.log(Level.FINER, "Need to add account inactive criteria.");
			return true;
		}
		logger.log(Level.FINE, "Ignoring account inactive criteria for non msp or since ignore flag is set");
		return false;
	}

    /**
     * The query is changed in place, and only when the criteria applies; otherwise it is left as
     * passed.
     */
    public void updateAccountInactiveCriteria(Query query){
        if(canAppendAccountInactiveCriteria()){
            AccountMappingProps.handleAccountInactiveCriteria(query);
        }
    }
    
	public void updateAccountActiveFlagManually(String baseTableName, Long[] accountIds, boolean isActive) throws Exception{
		logger.log(Level.FINE, "updateAccountActiveFlagManually invoked with baseTableName : {0}, isActive : {1}", new Object[] {baseTableName, isActive});

		// Only this table is handled; any other baseTableName leaves the data untouched and only
		// logs.
		if("Survey_Response_Main".equals(baseTableName)){
			SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Survey_Response_Main"));
			sql.addSelectColumn(Column.getColumn("Survey_Response_Main", "*"));
			sql.addJoin(new Join("Survey_Response_Main", "SurveyResponseRequestMapping", new String[]{"RESPONSEID"}, new String[]{"RESPONSEID"}, Join.LEFT_JOIN));
			sql.addJoin(new Join("SurveyResponseRequestMapping", "WorkOrderAccountMapping", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, Join.LEFT_JOIN));
			sql.addJoin(new Join("Survey_Response_Main", "RequesterAccountMapping", new String[]{"USERID"}, new String[]{"USERID"}, Join.LEFT_JOIN));
			// crit1 and crit2 test WORKORDERID against null with different comparators. A response
			// is therefore matched by the account of its linked request, or by its requester's
			// account.
			Criteria crit1 = new Criteria(Column.getColumn("WorkOrderAccountMapping", "WORKORDERID"), null, QueryConstants.NOT_EQUAL);
			crit1 = crit1.and(new Criteria(Column.getColumn("WorkOrderAccountMapping", "ACCOUNTID"), accountIds, QueryConstants.IN));
			Criteria crit2 = new Criteria(Column.getColumn("WorkOrderAccountMapping", "WORKORDERID"), null, QueryConstants.EQUAL);
			crit2 = crit2.and(new Criteria(Column.getColumn("RequesterAccountMapping", "ACCOUNTID"), accountIds, QueryConstants.IN));
			sql.setCriteria(crit1.or(crit2));
			// All matched responses are loaded into one DataObject and written back with a single
			// update.
			DataObject dObj = ResourcesUtil.getInstance().get(sql);
			Iterator itr = dObj.getRows("Survey_Response_Main");
			while(itr.hasNext()){
				Row row = (Row) itr.next();
				row.set("IS_ACCOUNT_ACTIVE", isActive);
				dObj.updateRow(row);
			}
			ResourcesUtil.getInstance().update(dObj);
		}
		logger.log(Level.FINE, "updateAccountActiveFlagManually executed");
	}
    
	public void addSysLogForAccountArchive(String message) throws Exception {
		addSysLogForAccountArchive(message, "Accounts are being archived");
	}
	
	/**
	 * Every archive log entry goes under the Accounts module with the same fixed trailing
	 * arguments; only the message and cause vary.
	 */
	public void addSysLogForAccountArchive(String message, String cause) throws Exception {
		ServiceDeskUtil.getInstance().populateSystemLog("Accounts", "Account Archive", message, cause, 2, 1);
	}
	
	public void activateDefaultSitesForAccounts(Long[] accountIds) throws Exception {
		UpdateQueryImpl query = new UpdateQueryImpl("SiteDefinition");
		// Only the sites returned as defaults for these accounts are restored; other sites of the
		// accounts keep their ISDELETED value.
		Criteria crit = new Criteria(Column.getColumn("SiteDefinition", "SITEID"),getDefaultSitesForAccounts(accountIds), QueryConstants.IN);
		query.setCriteria(crit);
		query.setUpdateColumn("ISDELETED", false);
		ResourcesUtil.getInstance().update(query);
	}
	public void activateAccounts(Long[] accountIds)throws Exception{
		UpdateQueryImpl updateqry = new UpdateQueryImpl("PortalAccounts");
		Criteria crit = new Criteria(Column.getColumn("PortalAccounts","ACCOUNTID"),accountIds,QueryConstants.IN);
		updateqry.setCriteria(crit);
		// The status columns have to be set on the query before it is executed on the next line.
		updateAccountActiveStatus(updateqry, true);
		ResourcesUtil.getInstance().update(updateqry);
	}
	
	public void updateScheduledReportsStatus(int status, Long[] accountIds) throws Exception{
		logger.log(Level.INFO, "updateScheduledReportsStatus called with status: {0}",status);
		Criteria crit = new Criteria(Column.getColumn("ScheduleSiteMapping", "ACCOUNTID"), accountIds, QueryConstants.IN);
	}
	
	public void blockRequesters(Object[] siteIds) throws Exception {
		logger.log(Level.INFO, "blockRequesters invoked with siteIds : {0}" , Arrays.toString(siteIds)); //No I18N
		Map<Long, String> requestersMap = ServiceDeskUtil.getInstance().getRequestersForSites(siteIds);
		// No requesters means no API call, no O365 deletion and no system log entry.
		if(requestersMap.size() == 0) {
			return;
		}
		Long[] userIDs = requestersMap.keySet().toArray(new Long[requestersMap.size()]);
		String userIdStr = Arrays.toString(userIDs);
		logger.log(Level.INFO, "going to block userIDs : {0}" , userIdStr); //No I18N
		
		JSONObject inputData = new JSONObject().put("status", "block"); //No I18N
		APIRequest apiRequest = SDPAPIUtil.invokeConvenienceOperation("user", userIDs, null, EntityOperation.UPDATE, inputData, ServiceDeskUtil.getInstance().getSystemUser(), true, true, "block_user", null, false, false, null, false); //No I18N
		JSONObject resultJSON = apiRequest.er.getResultJSON(EntityOperation.UPDATE);
		// Users are blocked before their O365 records are deleted and before the log entry is
		// written. If any response status fails, neither of those steps runs.
		if(!checkAPIResponse(resultJSON.getJSONArray("response_status"))) {
			logger.log(Level.INFO, "ResultJSON : {0}", resultJSON); //No I18N
			throw new Exception("User Login Removal operation failed"); //No I18N
		}
		
		MSPO365Util.getInstance().deleteO365User(userIDs);
		
		AccountUtil.getInstance().addSysLogForAccountArchive("Users including "+userIdStr+" are blocked.");
	}
	
	/**
	 * Live entities are detached through the API so its handling runs. Archived request tables are
	 * cleared directly and have their HAS* flags reset. Calls run in this order, and an exception
	 * from any one stops the ones after it.
	 */
	public void removeInactiveAccountAssociationsFromMSPEntities(Long[] accountIds) throws Exception{
		removeInactiveAccountAssociationsFromMSPEntitiesViaAPI("request", "request_caused_by_change", "change", "IncidentCausedByChange", "WORKORDERID", "CHANGEID", "WorkOrderAccountMapping", "WORKORDERID", "ACCOUNTID", "ChangeAccountMapping", "CHANGEID", "ACCOUNTID", accountIds);
		removeInactiveAccountAssociationsFromMSPEntitiesViaAPI("request", "request_initiated_change", "change", "IncidentToChangeMapping", "WORKORDERID", "CHANGEID", "WorkOrderAccountMapping", "WORKORDERID", "ACCOUNTID", "ChangeAccountMapping", "CHANGEID", "ACCOUNTID", accountIds);
		removeInactiveAccountAssociationsFromMSPEntitiesViaAPI("request", "problem", "problem", "ProblemToIncidentMapping", "WORKORDERID", "PROBLEMID", "WorkOrderAccountMapping", "WORKORDERID", "ACCOUNTID", "ProblemAccountMapping", "PROBLEMID", "ACCOUNTID", accountIds);
		removeInactiveAccountAssociationsFromMSPEntitiesViaAPI("request", "project", "project", "WOToProjects", "WORKORDERID", "PROJECTID", "WorkOrderAccountMapping", "WORKORDERID", "ACCOUNTID", "ProjectAccMapping", "PROJECTID", "ACCOUNTID", accountIds);
		removeInactiveAccountAssociationsFromMSPEntities("Arc_InciCausedByChange", "WORKORDERID", "CHANGEID", "Arc_WorkOrderAccountMapping", "WORKORDERID", "ACCOUNTID", "ChangeAccountMapping", "CHANGEID", "ACCOUNTID", accountIds, "Arc_WorkOrder", "WORKORDERID", "HASCAUSEDBYCHANGE", false);
		removeInactiveAccountAssociationsFromMSPEntities("Arc_InciToChangeMapping", "WORKORDERID", "CHANGEID", "Arc_WorkOrderAccountMapping", "WORKORDERID", "ACCOUNTID", "ChangeAccountMapping", "CHANGEID", "ACCOUNTID", accountIds, "Arc_WorkOrder", "WORKORDERID", "HASCHANGE", false);
		removeInactiveAccountAssociationsFromMSPEntities("Arc_ProbToIncidentMapping", "WORKORDERID", "PROBLEMID", "Arc_WorkOrderAccountMapping", "WORKORDERID", "ACCOUNTID", "ProblemAccountMapping", "PROBLEMID", "ACCOUNTID", accountIds, "Arc_WorkOrder", "WORKORDERID", "HASPROBLEM", false);
		removeInactiveAccountAssociationsFromMSPEntities("Arc_WOToProjects", "WORKORDERID", "PROJECTID", "Arc_WorkOrderAccountMapping", "WORKORDERID", "ACCOUNTID", "ProjectAccMapping", "PROJECTID", "ACCOUNTID", accountIds, "Arc_WorkOrder", "WORKORDERID", "HASPROJECT", false);
		
		removeInactiveAccountAssociationsFromMSPEntitiesViaAPI("problem", "associated_change", "change", "ProblemToChangeMapping", "PROBLEMID", "CHANGEID", "ProblemAccountMapping", "PROBLEMID", "ACCOUNTID", "ChangeAccountMapping", "CHANGEID", "ACCOUNTID", accountIds);
		
		removeInactiveAccountAssociationsWithIdFromMSPEntitiesViaAPI("change", "projects", "ChangeToProjects", "ASSOCIATIONID", "CHANGEID", "PROJECTID", "ChangeAccountMapping", "CHANGEID", "ACCOUNTID", "ProjectAccMapping", "PROJECTID", "ACCOUNTID", accountIds);//No I18N
		removeInactiveAccountAssociationsFromMSPEntitiesViaAPI("change", "releases", "release", "ReleaseToChanges", "CHANGEID", "RELEASEID", "ChangeAccountMapping", "CHANGEID", "ACCOUNTID", "ReleaseDetails", "RELEASEID", "ACCOUNTID", accountIds);//No I18N
		
		removeInactiveAccountAssociationsFromMSPEntitiesViaAPI("release", "projects", "project", "ReleaseToProjects", "RELEASEID", "PROJECTID", "ReleaseDetails", "RELEASEID", "ACCOUNTID", "ProjectAccMapping", "PROJECTID", "ACCOUNTID", accountIds);//No I18N
	}
	
	/**
	 * One DELETE call is sent per relationship row, under the path base entity / ID / relationship
	 * field. The first failed call throws, and the remaining rows are not processed.
	 */
	public void removeInactiveAccountAssociationsFromMSPEntitiesViaAPI(String baseEntityName, String baseEntityRelationshipFieldName, String assocEntityName, String relationshipTable, String baseEntityRelationTableIdCol, String assocEntityRelationTableIdCol, String baseEntityAccTable, String baseEntityAccTableIdCol, String baseEntityAccTableAccCol, String assocEntityAccTable, String assocEntityAccTableIdCol, String assocEntityAccTableAccCol, Long[] accountIds) throws Exception{
	    logger.log(Level.INFO, "removeInactiveAccountAssociationsFromMSPEntitiesViaAPI called for baseEntityName : {0}, assocEntityName : {1}" , new Object[] {baseEntityName, assocEntityName}); //No I18N
	    
	    DataObject dataObject = getMSPAssociationsWithGivenAccounts(relationshipTable, baseEntityRelationTableIdCol, assocEntityRelationTableIdCol, baseEntityAccTable, baseEntityAccTableIdCol, baseEntityAccTableAccCol, assocEntityAccTable, assocEntityAccTableIdCol, assocEntityAccTableAccCol, accountIds);
	    if(dataObject.containsTable(relationshipTable)) {
	        logger.log(Level.FINE, "Inactive account {0} table rows to be deleted include :\n{1}", new Object[] {relationshipTable,dataObject});
	        Entity baseEntity = Entity.getByName(baseEntityName);
    	    Iterator iterator = dataObject.getRows(relationshipTable);
            while(iterator.hasNext()){
                Row relationshipTableRow = (Row)iterator.next();
                Long baseEntityId = relationshipTableRow.getLong(baseEntityRelationTableIdCol);
                JSONObject assocEntityJSON = new JSONObject().put("id", relationshipTableRow.getLong(assocEntityRelationTableIdCol));
                JSONArray relationshipEntityArr = new JSONArray().put(new JSONObject().put(assocEntityName, assocEntityJSON));
                checkAndThrowErrorIfAPICallFailed(
                        SDPAPIUtil.invokeBulkOperation(
                                baseEntity.getFieldByName(baseEntityRelationshipFieldName).getRefEntityName(), null, EntityOperation.DELETE, relationshipEntityArr, APIFrameworkUtil.getNavigationInfo(baseEntity.getPath()+"/"+baseEntityId+"/"+baseEntityRelationshipFieldName), null, null, true, false, null, null, ServiceDeskUtil.getInstance().getSystemUser(), true, false, null, false, false));
            }   
    	}
        logger.log(Level.INFO, "removeInactiveAccountAssociationsFromMSPEntitiesViaAPI executed"); //No I18N
	}
	
	public void removeInactiveAccountAssociationsWithIdFromMSPEntitiesViaAPI(String baseEntityName, String baseEntityRelationshipFieldName, String relationshipTable, String relationshipTableIdCol, String baseEntityRelationTableIdCol, String assocEntityRelationTableIdCol, String baseEntityAccTable, String baseEntityAccTableIdCol, String baseEntityAccTableAccCol, String assocEntityAccTable, String assocEntityAccTableIdCol, String assocEntityAccTableAccCol, Long[] accountIds) throws Exception{
        logger.log(Level.INFO, "removeInactiveAccountAssociationsWithIdFromMSPEntitiesViaAPI called for relationshipTable : {0}" , relationshipTable); //No I18N
        
        DataObject dataObject = getMSPAssociationsWithGivenAccounts(relationshipTable, baseEntityRelationTableIdCol, assocEntityRelationTableIdCol, baseEntityAccTable, baseEntityAccTableIdCol, baseEntityAccTableAccCol, assocEntityAccTable, assocEntityAccTableIdCol, assocEntityAccTableAccCol, accountIds);
        if(dataObject.containsTable(relationshipTable)) {
            logger.log(Level.FINE, "Inactive account {0} table rows to be deleted include :\n{1}", new Object[] {relationshipTable,dataObject});
            Entity baseEntity = Entity.getByName(baseEntityName);
            
            // Consecutive rows of the same base entity are collected and deleted in one bulk call
            Iterator<Row> iterator = dataObject.getRows(relationshipTable);
            // Grouping works only for adjacent rows. For base IDs 5, 5, 7, 5 there are three
            // calls: [a1, a2] under 5, [a3] under 7, then [a4] under 5 again. Rows are deleted by
            // their own relationshipTableIdCol value, not by the associated entity's ID.
            Long previousBaseEntityId = null;
            ArrayList<Long> assocEntityIds = new ArrayList<>();
            while(iterator.hasNext()){
                Row relationshipTableRow = iterator.next();
                Long baseEntityId = relationshipTableRow.getLong(baseEntityRelationTableIdCol);
                if(previousBaseEntityId == null) {
                    previousBaseEntityId = baseEntityId;
                    assocEntityIds.add(relationshipTableRow.getLong(relationshipTableIdCol));
                }
                else if(previousBaseEntityId.equals(baseEntityId)) {
                    assocEntityIds.add(relationshipTableRow.getLong(relationshipTableIdCol));
                }
                else {
                    logger.log(Level.FINE, "Invoking Bulk Delete API for previousBaseEntityId : {0}, assocEntityIds : {1}" , new Object[] {previousBaseEntityId, assocEntityIds}); //No I18N
                    checkAndThrowErrorIfAPICallFailed(
                            SDPAPIUtil.invokeBulkDelete(
                                    baseEntity.getFieldByName(baseEntityRelationshipFieldName).getRefEntityName(), assocEntityIds.toArray(new Long[0]), baseEntity.getPath()+"/"+previousBaseEntityId+"/"+baseEntityRelationshipFieldName, ServiceDeskUtil.getInstance().getSystemUser(), true, false, false, null, false));     //No I18N
                    previousBaseEntityId = baseEntityId;
                    assocEntityIds.clear();
                    assocEntityIds.add(relationshipTableRow.getLong(relationshipTableIdCol));
                }
            }
            // The last group is never sent inside the loop, so this call sends it.
            logger.log(Level.FINE, "Invoking Bulk Delete API for previousBaseEntityId : {0}, assocEntityIds : {1}" , new Object[] {previousBaseEntityId, assocEntityIds}); //No I18N
            checkAndThrowErrorIfAPICallFailed(
                    SDPAPIUtil.invokeBulkDelete(baseEntity.getFieldByName(baseEntityRelationshipFieldName).getRefEntityName(), assocEntityIds.toArray(new Long[0]), baseEntity.getPath()+"/"+previousBaseEntityId+"/"+baseEntityRelationshipFieldName, ServiceDeskUtil.getInstance().getSystemUser(), true, false, false, null, false));                                                                                                                                                                                   //No I18N
        }
        logger.log(Level.INFO, "removeInactiveAccountAssociationsWithIdFromMSPEntitiesViaAPI executed"); //No I18N
    }
	
	private void checkAndThrowErrorIfAPICallFailed(APIRequest apiRequest) throws Exception {
		if(SDPAPIUtil.isAPICallSuccessfull(apiRequest)) {
			logger.log(Level.INFO, "Associations are removed through API successfully.");
		}
		else {
			String errorMessage = "Failure when disassociating MSP entities from inactive account entities";
			logger.log(Level.SEVERE, errorMessage);
			try {
				// Only the first message is logged. A failure while extracting it is ignored, so
				// the generic exception below is always what the caller receives.
				EntityMessages entityMessages = (EntityMessages) apiRequest.er.getMessages().get(0);
				JSONObject messagesJSON = entityMessages.getMessagesJSON(null, true);
				logger.log(Level.SEVERE, "Message JSON : {0}\nData : {1}", new Object[] {messagesJSON, apiRequest.er.getData()});
			} catch (Exception ex) {
			}
			throw new Exception(errorMessage);
		}
	}
	
	/**
	 * The delete matches on base entity ID alone, so every row an affected base entity has in
	 * relationshipTable is removed, not only the rows tied to the given accounts. This is what
	 * allows the flag below to be set to noAssocValue for those base entities.
	 */
	public void removeInactiveAccountAssociationsFromMSPEntities(String relationshipTable, String baseEntityRelationTableIdCol, String assocEntityRelationTableIdCol, String baseEntityAccTable, String baseEntityAccTableIdCol, String baseEntityAccTableAccCol, String assocEntityAccTable, String assocEntityAccTableIdCol, String assocEntityAccTableAccCol, Long[] accountIds, String baseEntityTable, String baseEntityTableIdCol, String hasAssocCol, Object noAssocValue) throws Exception{
	    logger.log(Level.INFO, "removeInactiveAccountAssociationsFromMSPEntities called for relationshipTable : {0}" , relationshipTable); //No I18N
	    
	    DataObject dataObject = getMSPAssociationsWithGivenAccounts(relationshipTable, baseEntityRelationTableIdCol, assocEntityRelationTableIdCol, baseEntityAccTable, baseEntityAccTableIdCol, baseEntityAccTableAccCol, assocEntityAccTable, assocEntityAccTableIdCol, assocEntityAccTableAccCol, accountIds);
	    if(dataObject.containsTable(relationshipTable)) {
	        logger.log(Level.FINE, "Inactive account {0} table rows to be deleted include :\n{1}", new Object[] {relationshipTable,dataObject});
	        // A base entity with several matched rows appears more than once. The IN criteria
	        // below treats the duplicates as one.
	        List<Long> baseEntityIds = dataObject.getRowsAsStream(relationshipTable).map(r -> r.getLong(baseEntityRelationTableIdCol)).collect(Collectors.toList());
	        ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn(relationshipTable, baseEntityRelationTableIdCol), baseEntityIds.toArray(), QueryConstants.IN));
    	    // Passing a null baseEntityTable deletes the associations only and leaves any flag
    	    // column unchanged.
    	    if(baseEntityTable != null) {
    	        UpdateQueryImpl updateQuery = new UpdateQueryImpl(baseEntityTable);
                updateQuery.setUpdateColumn(hasAssocCol, noAssocValue);
                updateQuery.setCriteria(new Criteria(Column.getColumn(baseEntityTable, baseEntityTableIdCol), baseEntityIds.toArray(), QueryConstants.IN));
                ResourcesUtil.getInstance().update(updateQuery);
    	    }
    	}
        logger.log(Level.INFO, "removeInactiveAccountAssociationsFromMSPEntities executed"); //No I18N
	}
    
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
        selectQuery.addJoin(new Join(relationshipTable, baseEntityAccTable, new String[]{baseEntityRelationTableIdCol}, new String[]{baseEntityAccTableIdCol}, Join.INNER_JOIN));
        selectQuery.addJoin(new Join(relationshipTable, assocEntityAccTable, new String[]{assocEntityRelationTableIdCol}, new String[]{assocEntityAccTableIdCol}, Join.INNER_JOIN));
        //Applied OR to cover both ways one side would be given account and the other(assocEntityAcc's Account Col) would be supportAccount OR baseEntity - given Account col and assocEntity - support account col.
        Column baseEntityAccTableAccColObj = Column.getColumn(baseEntityAccTable, baseEntityAccTableAccCol);
        Column assocEntityAccTableAccColObj = Column.getColumn(assocEntityAccTable, assocEntityAccTableAccCol);
        Criteria crit1 = new Criteria(assocEntityAccTableAccColObj, getMSPOrganization(), QueryConstants.EQUAL);
        crit1 = crit1.and(new Criteria(baseEntityAccTableAccColObj, accountIds, QueryConstants.IN));
        
        Criteria crit2 = new Criteria(baseEntityAccTableAccColObj, getMSPOrganization(), QueryConstants.EQUAL);
        crit2 = crit2.and(new Criteria(assocEntityAccTableAccColObj, accountIds, QueryConstants.IN));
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
					{ "ACCOUNTID" }, Join.INNER_JOIN));
			sq.addJoin(new Join("PortalAccounts","AccountStatus",
							new String[] { "STATUSID" },
							new String[] { "ID" }, Join.INNER_JOIN));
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
			Criteria criteria =  new Criteria(Column.getColumn("PortalAccounts","ACCOUNTID"), accountId, QueryConstants.EQUAL);
			criteria = criteria.and(new Criteria(Column.getColumn("PortalAccounts","HELPDESKID"), MDHThreadLocal.getHelpdesk(), QueryConstants.EQUAL));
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
        query.addJoin(new Join("AccountDefinition", "PortalAccounts", new String[]{"ORG_ID"}, new String[]{"ACCOUNTID"},Join.INNER_JOIN));
        query.addJoin(new Join("AccountDefinition","SDOrganization", new String[]{"DEFAULTSITEID"}, new String[]{"ORG_ID"}, Join.LEFT_JOIN));
        query.addJoin(new Join("PortalAccounts","AccountStatus", new String[]{"STATUSID"}, new String[]{"ID"}, Join.LEFT_JOIN));
        query.addJoin(new Join("AccountDefinition","SDOrgContactInfo", new String[]{"ORG_ID"}, new String[]{"ORG_ID"}, Join.LEFT_JOIN));
        query.addJoin(new Join("SDOrgContactInfo","AaaContactInfo",new String[]{"CONTACTINFO_ID"}, new String[]{"CONTACTINFO_ID"}, Join.LEFT_JOIN ));
        query.addJoin(new Join("AccountDefinition","SDOrgPostalAddr",new String[]{"ORG_ID"}, new String[]{"ORG_ID"}, Join.LEFT_JOIN));
        query.addJoin(new Join("SDOrgPostalAddr","AaaPostalAddress",new String[]{"POSTALADDR_ID"}, new String[]{"POSTALADDR_ID"}, Join.LEFT_JOIN ));
        query.addJoin(new Join("PortalAccounts","AaaUser",new String[]{"SALESREP_ID"},new String[]{"USER_ID"},Join.LEFT_JOIN ));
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
        Criteria criteria = new Criteria(Column.getColumn("AccountDefinition","ORG_NAME"), keyword, QueryConstants.LIKE, false);
        criteria = criteria.or(new Criteria(Column.getColumn("AccountDefinition","SUPPORT_EMAIL"),keyword,QueryConstants.LIKE, false));
        criteria = criteria.or(new Criteria(Column.getColumn("AccountDefinition","LOGIN_URI"),keyword, QueryConstants.LIKE, false));
        criteria = criteria.or(new Criteria(Column.getColumn("SDOrganization","NAME"),keyword, QueryConstants.LIKE, false));
        criteria = criteria.or(new Criteria(Column.getColumn("ImpactDefinition","NAME"),keyword, QueryConstants.LIKE, false));
        criteria = criteria.or(new Criteria(Column.getColumn("AccountDefinition","LOGIN_WEBURI"),keyword, QueryConstants.LIKE, false));
        criteria = criteria.or(new Criteria(Column.getColumn("AaaContactInfo","EMAILID"),keyword, QueryConstants.LIKE, false));
        criteria = criteria.or(new Criteria(Column.getColumn("AaaContactInfo","FAX"),keyword, QueryConstants.LIKE, false));
        criteria = criteria.or(new Criteria(Column.getColumn("AaaContactInfo","LANDLINE"),keyword, QueryConstants.LIKE, false));
        criteria = criteria.or(new Criteria(Column.getColumn("AaaContactInfo","WEB_URL"),keyword, QueryConstants.LIKE, false));
        criteria = criteria.or(new Criteria(Column.getColumn("AaaPostalAddress","DOOR_NO"),keyword, QueryConstants.LIKE, false));
        criteria = criteria.or(new Criteria(Column.getColumn("AaaPostalAddress","STREET"),keyword, QueryConstants.LIKE, false));
        criteria = criteria.or(new Criteria(Column.getColumn("AaaPostalAddress","CITY"),keyword, QueryConstants.LIKE, false));
        criteria = criteria.or(new Criteria(Column.getColumn("AaaPostalAddress","LANDMARK"),keyword, QueryConstants.LIKE, false));
        criteria = criteria.or(new Criteria(Column.getColumn("AaaPostalAddress","STATE"),keyword, QueryConstants.LIKE, false));
        criteria = criteria.or(new Criteria(Column.getColumn("AaaPostalAddress","COUNTRY"),keyword, QueryConstants.LIKE, false));
        criteria = criteria.or(new Criteria(Column.getColumn("AaaPostalAddress","POSTALCODE"),keyword, QueryConstants.LIKE, false));
        if (FeatureConfigurator.IS_SALESREP_ENABLED) {
        	criteria = criteria.or(new Criteria(Column.getColumn("AaaUser","FIRST_NAME"),keyword, QueryConstants.LIKE, false));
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
    
		
	protected DataObject updateSCPAccountDetails( DataObject serverDO, AccountDefForm f) throws java.lang.Exception {	
		return serverDO;		
	}
	
	public Long getRequesterSubAccount(Long userId) throws Exception {
		return null;
	}
	
	public AccountDefForm getAccountDefForm() throws Exception {
		return new AccountDefForm();		
	}
	
	public boolean checkDuplicateAccName(String accountName,String accID) throws Exception
	{
    	// accID must be numeric; null or text throws NumberFormatException before any lookup.
    	Long accountID=Long.valueOf(accID) ;
    	HashMap allAccountsLowerCase=getValueKeyMapInLowerCase(getAllAccounts(false));
    	boolean isDuplicate=false;
    	// Names are compared in lower case. "Acme" and "ACME" collide unless the match belongs to
    	// the account being edited.
    	if(allAccountsLowerCase.containsKey(accountName.toLowerCase()))
    	{
    		Long idFromMap=(Long)allAccountsLowerCase.get(accountName.toLowerCase());
    		if(!accountID.equals("0") && accountID.equals(idFromMap)){
    			isDuplicate=false;
    		}else{
    			isDuplicate=true;
    		}
    	}
    		
		return isDuplicate;
	}
	
	public void setAccAttrInRequest(HttpServletRequest request) throws java.lang.Exception {
		request.setAttribute("timeZoneArrayList", ServiceDeskUtil.getInstance().getAllTimeZones());
		request.setAttribute("AccAddFieldVector",getAccAddFieldForBR());
		request.setAttribute("countryArrayList",getAllCountries());
		
		HashMap<Long, String> unMappedCustomer = new HashMap<>();
		try{
			boolean isDCReachable = DCBundlingUtil.getInstance().isDCConfigured(true);
			if(isDCReachable) {
				unMappedCustomer = MSPDCAPIChannel.getInstance().getUnMappedCustomer();
			}
		}catch(Exception ex){
			logger.log(Level.INFO,"Exception while getting DC UnMappedCustomer",ex);
		}finally {
			// Set in finally so the attribute is always present. It is an empty map when DC is not
			// configured or the call fails.
			request.setAttribute("CustAssocArrayList",unMappedCustomer);
		}
		
		String subMode="";
		String accID=request.getParameter("accountID");
		// A missing or "0" parameter falls back to the accountID request attribute.
		if(accID == null || "0".equals(accID)){
			accID = String.valueOf((Long)request.getAttribute("accountID"));
		}
		if(request.getParameter("subMode")!=null){
			subMode = request.getParameter("subMode");
		}
		
		if(ServiceDeskUtil.isSCPLicense()){
			HashMap allAccMang = getAllSalesReps();
			if(subMode.equals("suggest") && accID!=null) {
				Vector salesRepVec=getSalesRepForAccount(new Long(accID));
				if(salesRepVec!=null && !salesRepVec.isEmpty()){
					// The suggested account's current rep is added so it shows even if the API
					// list lacks it.
					allAccMang.put(salesRepVec.get(0),salesRepVec.get(1));
				}
			}
			
			request.setAttribute("accManagerArrayList",allAccMang);
		}
	}
	
	public String fetchInvalidDomainNames(Long accId, String[] domainsList) throws Exception{

		// domains from the list that are already mapped to another account
		Criteria crit1=new Criteria(Column.getColumn("EMailDomainAccountMapping","ACCOUNTID"), accId, QueryConstants.NOT_EQUAL);
	    crit1 = crit1.and(new Criteria(Column.getColumn("EMailDomainAccountMapping","MAILDOMAIN"), domainsList, QueryConstants.IN));

	    Vector existingDomains = DBUtilities.getInstance().getResultVector("EMailDomainAccountMapping", crit1, "MAILDOMAIN");
	    // Returns the matches joined by commas, e.g. "a.com,b.com". When there are none it returns
	    // the literal "NoInvalidDomains" rather than null.
	    if(existingDomains != null && !existingDomains.isEmpty())
	    {
	    	String invalidDomains=null;
	    	Iterator iter = existingDomains.iterator();
	    	boolean isFirstEle = true;
	    	while (iter.hasNext()) 
	    	{
	    		if(isFirstEle)
	    		{
	    			isFirstEle = false;
	    			invalidDomains = (String) iter.next();
	    		}else
	    		{
	    			invalidDomains = invalidDomains+","+ (String) iter.next();
	    		}
			}
	    
	    return invalidDomains;
	    }
	    else{
	    return "NoInvalidDomains";
	    }
	}

	
	public String getAccountIDFromThread() {
		HttpServletRequest req = (HttpServletRequest)MSPThreadLocal.get().get("15");
		// With no request bound to the thread the account id is "0". Otherwise it is whatever the
		// session holds, which may be null.
		if(req == null){
			return "0";
		}
		return (String)req.getSession().getAttribute("persistentAccountId");
	}
	
    public HashMap getAllCountries() throws Exception{
    	List tables = new ArrayList();
		tables.add("CountryDefinition");
		HashMap<Long,String> allCountries = (HashMap)MSPCacheUtil.getFromCache("COUNTRY_LIST",tables,true);
		// An empty cached map is treated like a miss, so the countries are reloaded from the
		// table.
		if(allCountries==null || allCountries.isEmpty()){
			// A LinkedHashMap keeps the NAME sort order of a fresh load for callers that list
			// countries.
			allCountries=new LinkedHashMap<Long,String>();
	    	SelectQueryImpl sql=new SelectQueryImpl(Table.getTable("CountryDefinition"));
	    	sql.addSelectColumn(Column.getColumn("CountryDefinition","*"));
	    	SortColumn sc = new SortColumn(Column.getColumn("CountryDefinition", "NAME"), true);
	    	sql.addSortColumn(sc);
	    	DataObject CountryDO=DataAccessUtil.getInstance().get(sql);
	    	Iterator countryIte=CountryDO.getRows("CountryDefinition");
	    	while(countryIte.hasNext())
	    	{
	    		Row countryRow=(Row)countryIte.next();
	    		Long countryId=(Long)countryRow.get("COUNTRY_ID");
	    		String countryName=(String)countryRow.get("NAME");
	    		allCountries.put(countryId,countryName);
	    	}
	    	MSPCacheUtil.addToCache("COUNTRY_LIST",allCountries,tables);
		}
		return allCountries;
	}
    
    public HashMap getAllSalesReps() throws Exception {
    	HashMap<Long, String> allAccMang = new HashMap<Long, String>();
    	try {    		
    		String urlPath = "/account_managers/";
    		SDPAPIUtil.getNavigationInfo(urlPath);
    		long pagination = 0L;
    		JSONObject apiListJSONObj = null;
    		do {
    			JSONObject listInfo = new JSONObject();
    			listInfo.put("row_count", 10);
    			// The API index is 1-based in pages of 10: pagination 0 starts at 1, pagination 1
    			// at 11, pagination 2 at 21.
    			listInfo.put("start_index", pagination*10+1);
    			APIRequest apiCFGetResponse = SDPAPIUtil.invokeListAPICall("account_manager",listInfo, null, null, true, false);
    			JSONArray apiCFResultJSONArray = apiCFGetResponse.er.getResultJSON(EntityOperation.GET).getJSONArray("account_managers");
    			apiListJSONObj = apiCFGetResponse.er.getResultJSON(EntityOperation.GET).getJSONObject("list_info");
       	 		JSONObject customField = new JSONObject();
       	 		for(int i = 0; i<apiCFResultJSONArray.length(); i++) {            			
            			customField = apiCFResultJSONArray.getJSONObject(i);
            			String am_name = (String)customField.get("name");
            			// The API returns ids as strings, so they are parsed into Long keys.
            			Long am_id = new Long((String)customField.get("id"));
            			allAccMang.put(am_id, am_name);
            		}
       	 		pagination++;
    		}while(apiListJSONObj.getBoolean("has_more_rows"));   		
    	}
    	
    	catch(Exception e) {
    		logger.log(Level.SEVERE, "Exception while getting sales reps : {0}", e);
    	}
    	
    	return allAccMang;
     }
    
    private Vector getSalesRepForAccount(Long accID) throws Exception {
    	Vector salesRepDetails = new Vector();
    	
    	Criteria portalAccountsCrit=new Criteria(Column.getColumn("PortalAccounts","ACCOUNTID"),accID , QueryConstants.EQUAL);
    	DataObject dObj = MSPMDHSettings.getInstance().getAllHelpdeskData("PortalAccounts",portalAccountsCrit);
    	if ( dObj != null && dObj.containsTable("PortalAccounts")) {
    		Criteria cri =null;  
    		// With a null criteria this takes the first PortalAccounts row found.
    		Row portalRow = dObj.getRow("PortalAccounts",cri);
    		Long am_id = (Long)portalRow.get("SALESREP_ID");
    		// The result is empty or exactly [id, name]; callers read index 0 and 1.
    		if(am_id!= null) {
    			String am_name = ServiceDeskUtil.getInstance().getUserName(am_id);
    			salesRepDetails.add(am_id);
    			salesRepDetails.add(am_name);
    		}
    	}    	
    	return salesRepDetails;
    }
    
    private void updateSalesRepForAllPortals(Long accID,Long salesRepID,Long oldSalesRepID) throws Exception {
    	 	
        Long curr_HelpDeskID = MDHThreadLocal.getHelpdesk();
	    try{      	
	    	// Runs only when the rep actually changes, including clearing it to null. An unchanged
	    	// rep skips all per-portal work.
	    	if((salesRepID != null && !salesRepID.equals(oldSalesRepID)) || ((salesRepID == null) && (oldSalesRepID != null))) {
	    		Criteria portalAccountsCrit=new Criteria(Column.getColumn("PortalAccounts","ACCOUNTID"),accID , QueryConstants.EQUAL);
	    		DataObject dObj = MSPMDHSettings.getInstance().getAllHelpdeskData("PortalAccounts",portalAccountsCrit);
	    		Iterator it = (Iterator) dObj.getRows("PortalAccounts");
	    		while(it.hasNext())
	    		{
	    			Row row = (Row) it.next();
	    			Long helpdeskID = (Long) row.get("HELPDESKID");
	    			// Each PortalAccounts row switches the thread to its own helpdesk, so the rep
	    			// list and the update run in that helpdesk's context. The finally block
	    			// restores the caller's helpdesk even when a row fails.
	    			MDHThreadLocal.setHelpdeskId(helpdeskID);
	    			HashMap salesRepMap = getAllSalesReps();
	    			// A rep unknown in this helpdesk is associated to the instance first, before
	    			// PortalAccounts points at it.
	    			if(!salesRepMap.containsKey(salesRepID)) {
	    			    MSPUserAdminUtil.getInstance().associateAccountMangerToInstance(salesRepID);
	    			}
	    			UpdateQueryImpl query = new UpdateQueryImpl("PortalAccounts");
	    			Criteria portalAccCri=new Criteria(Column.getColumn("PortalAccounts","ACCOUNTID"),accID , QueryConstants.EQUAL);
	    			query.setCriteria(portalAccCri);
	    			query.setUpdateColumn("SALESREP_ID", salesRepID);
	    			ResourcesUtil.getInstance().update(query);
	    		}
	    	}			
	    }
	    catch(Exception e) {
	    	// Failures are logged and not rethrown, so callers cannot tell whether every portal
	    	// was updated.
	    	logger.log(Level.SEVERE, "Exception Occurred while associating sales rep to portals", e);
	    }
	    
	    finally {
	    	MDHThreadLocal.setHelpdeskId(curr_HelpDeskID); 
	    	
	    }
    }
    
    public HashMap getSalesRepAccounts(Long userId) throws Exception {
    	HashMap salesRepAccounts = new LinkedHashMap();
    	
    	APIResult result = SDPAPIUtil.invokeGetAPI("account_manager", userId, null, ServiceDeskUtil.getInstance().getSystemUser(), true, true, false, null).result;
        JSONArray accountsJSONArray = result.er.getResultJSON(EntityOperation.GET).getJSONObject("account_manager").getJSONArray("associated_accounts");
        for(int i = 0; i<accountsJSONArray.length(); i++) {            			
         	JSONObject accountJSON = accountsJSONArray.getJSONObject(i);
         	Long accId = new Long((String)accountJSON.get("id"));
         	String accName = (String)accountJSON.get("name");
         	salesRepAccounts.put(accId, accName);
        }
        // With no accounts, a -1 to "" placeholder is added so the map is never empty.
        if(salesRepAccounts.isEmpty()) {
        	salesRepAccounts.put(new Long("-1"),"");
        }

        return salesRepAccounts;
    }
    
    public Long  getSalesRepForAccountId(Long accountId) throws Exception{
    	if(accountId == null){
			return null;
		}
    	
    	// -1 is cached for accounts that have no sales rep
    	Long salesRepId = (Long)MSPCacheUtil.getFromLRUCommonCache("MSPCacheUtil.ACCOUNT2SALESREP", accountId);
    	if(salesRepId != null) {
    		// A cached -1 means the account was looked up and has no sales rep, so a null from the
    		// cache means only "not cached yet".
    		if(salesRepId == -1l) {
    			return null;
    		}else {
    			return salesRepId;
    		}
    	}
    	
    	salesRepId = getSalesRepForAccountFromDB(accountId);
    	
    	// A missing rep is stored as -1 so later calls hit the cache instead of the database.
    	if(salesRepId == null) {
    		salesRepId = -1l;
    	}
    	List tables = new ArrayList();
		tables.add("PortalAccounts");
    	MSPCacheUtil.addToLRUCache("MSPCacheUtil.ACCOUNT2SALESREP", accountId, (Long)salesRepId, tables);
    	return salesRepId;
    }
    
    private Long getSalesRepForAccountFromDB(Long accountId) throws Exception{
    	Long salesRepId = (Long)DBUtilities.getInstance().getResultObject("PortalAccounts", new Criteria(Column.getColumn("PortalAccounts", "ACCOUNTID"), accountId, QueryConstants.EQUAL), "SALESREP_ID");
    	logger.log(Level.FINE, "The salesRepId for AccountId {0} is {1}", new Object[]{accountId,salesRepId});
    	return salesRepId;
    }

	public void saveServicesStatus(Long accID, boolean isEnabled) throws Exception {
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("AccountServicesMapping"));
		sql.addSelectColumn(new Column("AccountServicesMapping","*"));
		Criteria c = new Criteria(new Column("AccountServicesMapping","ACCOUNTID"),accID,QueryConstants.EQUAL);
		sql.setCriteria(c);
		DataObject dObj = ResourcesUtil.getInstance().get(sql);
		// This assumes the account already has an AccountServicesMapping row.
		Row r = dObj.getRow("AccountServicesMapping");
		r.set("DCMSP", isEnabled);
		dObj.updateRow(r);
		ResourcesUtil.getInstance().update(dObj);
		
		Criteria crit = new Criteria(Column.getColumn("AccountDefinition","ORG_ID"),accID, QueryConstants.EQUAL);
		DataObject serverDO = DataAccessUtil.getInstance().get("AccountDefinition",crit);
		String  scope = getServiceTypeForAccount(accID);
		// Accounts with no service type are pushed to DC with scope "EC".
		if(scope ==null) {
			scope = "EC";
		}
		MSPDCCommonUtil.updateCustomerToDc(serverDO, isEnabled, scope);
	}
	
	public HashMap getDCMDMAssociatedAccounts() {
		// Stays null if fetching all accounts fails; otherwise the map holds every DCMSP-enabled
		// account. The name is null when the id is absent from the account map.
		HashMap associatedMap = null;
		try {
			Map accountMap = AccountUtil.getInstance().getAllAccounts();
			associatedMap = new HashMap();
			Criteria dcCri = new Criteria(Column.getColumn("AccountServicesMapping", "DCMSP"), true, QueryConstants.EQUAL);
			DataObject dObj = DataAccessUtil.getInstance().get("AccountServicesMapping", dcCri);
			if(!dObj.isEmpty()) {
				Iterator itr = dObj.getRows("AccountServicesMapping");
				Row accountServiceRow = null;
				Long accountId = null;
				while(itr.hasNext()) {
					accountServiceRow = (Row) itr.next();
					accountId = (Long) accountServiceRow.get("ACCOUNTID");
					associatedMap.put(accountId, accountMap.get(accountId));
				}
			}
		}
		catch(Exception e) {
			logger.log(Level.WARNING, "getDCAssociatedAccounts() Exception : ", e);
		}
		
		return associatedMap;
	}
	
    public HashSet getAccountCIConfFields(Set udfKeysCopy) throws Exception {
	    HashSet ciAddConfFields = new HashSet();
	    HashSet ciAddConfFieldsinDB = getConfiguredAccFieldsForRequest();
	    Iterator keysIter = ciAddConfFieldsinDB.iterator();
	    while (keysIter.hasNext()) {
		    String ciField = (String) keysIter.next();
		    // The prefix is stripped and the remainder matched as a suffix of the UDF keys. Only
		    // the first matching key per field is added.
		    if (((ciField.startsWith("CI_AccountCI_ATTRIBUTE")))) {
			    ciField = ciField.replaceAll("CI_AccountCI_ATTRIBUTE", "");
			    Iterator itr = udfKeysCopy.iterator();
			    while (itr.hasNext()) {
				    String field = (String) itr.next();
				    if (field.endsWith(ciField)) {
					    ciAddConfFields.add(field);
					    break;
				    }
			    }
		    }
	    }
	    return ciAddConfFields;
    }
    
    public String getCustomLogoUrl(HttpServletRequest request, HttpServletResponse response, Cookie logCookie,Cookie logImage,String logoUrl) throws Exception {
    	
    	String limg = (String) request.getSession().getAttribute("limg");
        String cli  =   (String)request.getSession().getAttribute("cli");
        // Session values win. Request attributes are used only when both session values are
        // absent.
        if(limg == null && cli == null) {
        	limg = (String) request.getAttribute("limg");
            cli  = (String)request.getAttribute("cli");
        }       
        String accId = null;
        
        // A session or request account choice takes precedence over the login cookies.
        if(cli!=null && limg!=null && limg.equalsIgnoreCase("userDefined")) {
        	accId = XSSEncoder.getInstance().encodeURL(cli);
        }else if(logCookie != null && logImage != null && logImage.getValue().equalsIgnoreCase("userDefined")) {
        	accId = XSSEncoder.getInstance().encodeURL(logCookie.getValue());
        }
        
        if(accId != null) {
        	Long logo_id = AccountUtil.getInstance().getAccountLogoId(Long.valueOf(accId),"log_logo");
            logoUrl = "/api/v3/accounts/"+accId+"/log_image/"+logo_id;            
            
            // Without a logged-in user the image URL needs a token key to be served.
            if(ServiceDeskUtil.getInstance().getUserId() == null) {
            	String key = InlineImageUtil.getInstance().getImageToken("account", Long.valueOf(accId), null);
            	logoUrl = logoUrl+"?key="+key;
            }                   
        }
                
        if(cli!=null) {
        	Hashtable loginMap = MSPDeskUtil.getInstance().getLoginCookies( Long.parseLong(cli));
        	request.getSession().setAttribute("head_img",loginMap.get("HEAD_IMG"));
        	Cookie acc_id = ((Cookie)loginMap.get("ACC_ID_C"));
        	Cookie log_img = ((Cookie)loginMap.get("LOG_IMG_C"));
        	Cookie head_img = ((Cookie)loginMap.get("HEAD_IMG_C"));
        	Cookie login_uri = ((Cookie)loginMap.get("Login_URI_C"));
        	// Cookies are re-issued with path "/" so they apply to every page, not just the
        	// current path.
        	acc_id.setPath("/");
        	log_img.setPath("/");
        	head_img.setPath("/");
        	login_uri.setPath("/");
        	response.addCookie(acc_id);
        	response.addCookie(log_img);
        	response.addCookie(head_img);
        	response.addCookie(login_uri);       	 
        }
        // Returns the caller's logoUrl unchanged when no user-defined logo applies.
        return logoUrl;
    }
    
    private String getCountryNameFromAccountForm(AccountDefForm form) throws Exception {
    	String countryName = "-";
    	// Empty, null and "USA" all map to "-".
    	if("".equals(form.getCountry()) || form.getCountry() == null || "USA".equals(form.getCountry())) {
    		return countryName;
    	}
    	
    	String countryStr = form.getCountry();
    	try {
    		if(countryName != null) {
    			// A numeric value is taken as a country id; an unknown id yields null.
    			Long countryId = Long.valueOf(countryStr);
        		countryName = (String)getAllCountries().get(countryId);
    		}
    		
    	}catch (NumberFormatException e) {
    		HashMap<Long, String> countries = getAllCountries();
    		// Non-numeric text is kept only if it exactly matches a known country name; otherwise
    		// the result stays "-".
    		if(countries.containsValue(countryStr)) {
    			countryName  = countryStr;
    		}
		}
    	
		return countryName;
    	
    }
    
    private Long getCountryIdFromAccountForm(AccountDefForm form) throws Exception {
    	Long countryId = null;
    	// Empty, "-1", null and "USA" give no country id.
    	if("".equals(form.getCountry()) || "-1".equals(form.getCountry()) || form.getCountry() == null || "USA".equals(form.getCountry())) {
    		return countryId;
    	}
    	
    	String countryStr = form.getCountry();
    	try {
    		 // A numeric value is returned as is, without checking that the country exists.
    		 countryId = Long.valueOf(countryStr);
    		
    	}catch (NumberFormatException e) {
    		HashMap<Long, String> countries = getAllCountries();
    		// Non-numeric text resolves to the first country with that exact name, else null.
    		for(Map.Entry<Long, String> country : countries.entrySet()) {
    			if(countryStr.equals(country.getValue())) {
    				countryId = country.getKey();
    				break;
    			}
    		}
		}
    	
		return countryId;
    	
    }
    
    public JSONObject getOutgoingMailSeverAccountConfigJSON() throws Exception {   
    	 HashMap<String, ArrayList<Long>> outgoingConfigAccounts = MSPDeskUtil.getInstance().getOutgoingMailCoinfiguredAccounts();
    	 ArrayList<Long> OutgoingConfiguredAccounts = null;
    	 if(outgoingConfigAccounts != null && !outgoingConfigAccounts.isEmpty()){
    		 ArrayList<Long> emailConfiguredAccounts = outgoingConfigAccounts.get("javamail");
    		 ArrayList<Long> ewsConfiguredAccounts = outgoingConfigAccounts.get("ews");
    		 ArrayList<Long> graphConfiguredAccounts = outgoingConfigAccounts.get("graph");
    		 OutgoingConfiguredAccounts = new ArrayList<>();
    		 // addAll throws NullPointerException on a null list, so all three mail types must be
    		 // present in the map.
    		 OutgoingConfiguredAccounts.addAll(emailConfiguredAccounts);
    		 OutgoingConfiguredAccounts.addAll(ewsConfiguredAccounts);
    		 OutgoingConfiguredAccounts.addAll(graphConfiguredAccounts);
    	 }
    			 
		JSONArray configuredAccounts = new JSONArray();
		JSONArray nonConfiguredAccounts = new JSONArray();
		
    	DataObject dob = getInstance().getAccountDefinitionDO();
		Iterator itr = dob.getRows("AccountDefinition");
		while(itr.hasNext()) {
			Row row =  (Row) itr.next();
			JSONObject account = new JSONObject();
			Long accountId = row.getLong("ORG_ID");
			account.put("id", accountId);
			account.put("name", row.getString("ORG_NAME"));
			account.put("supportmailaddress", row.getString("SUPPORT_EMAIL"));
			account.put("sendername", row.getString("SENDERNAME"));
			// An account counts as configured if any of javamail, ews or graph lists it.
			if(OutgoingConfiguredAccounts !=null && OutgoingConfiguredAccounts.contains(accountId)){
				configuredAccounts.put(account);
			}else{
				nonConfiguredAccounts.put(account);
			}
		}
		
		JSONObject result = new JSONObject();
		result.put("configured_accounts", configuredAccounts);
		result.put("non_configured_accounts", nonConfiguredAccounts);
		JSONObject responseStatus = new JSONObject();
		// Status 2000 is sent on every return; failures surface only as exceptions.
		responseStatus.put("status_code", 2000);
		responseStatus.put("status", "success");
		result.put("response_status", responseStatus);
		return result;
    }
    private static SDResourceBundle bnd = null;
    public static final JSONArray MSP_RESERVED_KEY = new JSONArray(Arrays.asList("accLogin","admin","analytics","api","app","approval","asset","attach","barcode","calendar","change","cmdb","com","common","components","contract","custom","dashboard","dc","debug","discoveryServlet","ember","event","exportimport","flexilistview","framework","help","home","i18n","images","inline","inlineimages","integration","jsp","kbase","lang","less","less_rtl","mickeyclient","orgroles","overview","popups","problem","project","purchase","reports","scripts","sdpapi","sdpapiv2","servlet","servlets","setup","software","style","survey","tasks","themes","toolkit","webremote","workorder","ze","ui"));
    //This List is used for caching Account Informations from different tables
	/**
	 * Shared by all instances. Each initializeAccountCacheTables call replaces the whole list.
	 */
	private static List accountCacheTables = null;
    private static AccountUtil accountUtil=null;
    private static final String NULL = "null";
    private static final String USERDEFINED = "UserDefined";
    private static final String DEFAULT = "Default";
    private static final String ATTACH = "attach";
    private static final String DEFAULT_MESSAGE = "Default_Message";
    private static final String DETVIEW = "detView";
    private static final String ACCOUNTID = "accountID";
    private static final String ACCOUNTNAME = "accountName";

    public static final String ACCOUNT = "Account";

    static {
        ACCOUNTATTAHCMENTSTABLES.add("AccountDefinition");
        ACCOUNTATTAHCMENTSTABLES.add("SDOrganization");
        ACCOUNTATTAHCMENTSTABLES.add("SDeskAttachment");
        ACCOUNTATTAHCMENTSTABLES.add("AccountAttachments");
        ACCOUNTDETAILS_REQUEST_TABLES.add("AccountDefinition");
        ACCOUNTDETAILS_REQUEST_TABLES.add("SDOrganization");
        ACCOUNTDETAILS_REQUEST_TABLES.add("SDOrgContactInfo");
        ACCOUNTDETAILS_REQUEST_TABLES.add("AaaContactInfo");
        ACCOUNTDETAILS_REQUEST_TABLES.add("AaaAuthorizedRole");
        ACCOUNTTAB_CONFIGURED_FIELDS_TABLES.add("AccountDetailsConf");
        TECH_ACCOUNTS_TABLES.add("UserSiteMapping");
        TECH_ACCOUNTS_TABLES.add("AccountDefinition");
        TECH_ACCOUNTS_TABLES.add("PortalAccounts");
        ACCOUNTDEF_TABLE.add("AccountDefinition");
        ACCOUNTDEF_TABLE.add("PortalAccounts");
        ACCOUNTPORTAL_TABLE.add("AccountDefinition");
        // i18n key -> internal field name
        ACCOUNT_FIELDS_INTERNAL_NAME_MAP.put("sdp.msp.admim.loginurl", "LoginURL");
        ACCOUNT_FIELDS_INTERNAL_NAME_MAP.put("sdp.msp.admin.loginweburl", "LoginWebURL");
        ACCOUNT_FIELDS_INTERNAL_NAME_MAP.put("sdp.admin.account.accmanagers", "AccountManagers");
        ACCOUNT_FIELDS_INTERNAL_NAME_MAP.put("sdp.msp.organization.address.door", "DoorNumber");
        ACCOUNT_FIELDS_INTERNAL_NAME_MAP.put("sdp.admin.organization.contactinfo.email", "EmailId");
        ACCOUNT_FIELDS_INTERNAL_NAME_MAP.put("sdp.admin.organization.address.postalcode", "PostalCode");
        ACCOUNT_FIELDS_INTERNAL_NAME_MAP.put("sdp.admin.organization.contactinfo.weburl", "WebURL");
        ACCOUNT_FIELDS_INTERNAL_NAME_MAP.put("sdp.msp.admin.account.supportMailAddress", "SupportMailAddress");
        ACCOUNT_FIELDS_INTERNAL_NAME_MAP.put("ae.cmdb.base.businessImpact", "BusinessImpact");
        ACCOUNT_FIELDS_INTERNAL_NAME_MAP.put("sdp.admin.organization.contactinfo.phone", "Landline");
        ACCOUNT_FIELDS_INTERNAL_NAME_MAP.put("sdp.admin.organization.contactinfo.fax", "Fax");
        ACCOUNT_FIELDS_INTERNAL_NAME_MAP.put("sdp.common.attachments", "Attachments");
        ACCOUNT_FIELDS_INTERNAL_NAME_MAP.put("sdp.msp.organization.address.street", "Street");
        ACCOUNT_FIELDS_INTERNAL_NAME_MAP.put("sdp.common.description", "Description");
        ACCOUNT_FIELDS_INTERNAL_NAME_MAP.put("sdp.admin.surveysettings.surveydetails.sender", "SenderName");
        ACCOUNT_FIELDS_INTERNAL_NAME_MAP.put("sdp.admin.organization.address.country", "Country");
        ACCOUNT_FIELDS_INTERNAL_NAME_MAP.put("sdp.admin.organization.address.city", "City");
        ACCOUNT_FIELDS_INTERNAL_NAME_MAP.put("sdp.msp.landmark", "Landmark");
        ACCOUNT_FIELDS_INTERNAL_NAME_MAP.put("sdp.admin.organization.address.state", "State");
        ACCOUNT_FIELDS_INTERNAL_NAME_MAP.put("sdp.msp.account.pointofcontact", "PointOfContact");
        ACCOUNT_FIELDS_INTERNAL_NAME_MAP.put("sdp.msp.timezone", "TimeZone");
        ACCOUNT_FIELDS_INTERNAL_NAME_MAP.put("sdp.msp.annualrevenue", "Annual_Revenue");
        ACCOUNT_FIELDS_INTERNAL_NAME_MAP.put("scp.account.industry", "Industry");
        ACCOUNT_FIELDS_INTERNAL_NAME_MAP.put("accountmanager.label", "Account_Manager");
        // internal field name -> i18n key
        ACCOUNT_FIELDS_DISPLAY_NAME_MAP.put("LoginURL", "sdp.msp.admim.loginurl");
        ACCOUNT_FIELDS_DISPLAY_NAME_MAP.put("LoginWebURL", "sdp.msp.admin.loginweburl");
        ACCOUNT_FIELDS_DISPLAY_NAME_MAP.put("AccountManagers", "sdp.admin.account.accmanagers");
        ACCOUNT_FIELDS_DISPLAY_NAME_MAP.put("DoorNumber", "sdp.msp.organization.address.door");
        ACCOUNT_FIELDS_DISPLAY_NAME_MAP.put("EmailId", "sdp.admin.organization.contactinfo.email");
        ACCOUNT_FIELDS_DISPLAY_NAME_MAP.put("PostalCode", "sdp.admin.organization.address.postalcode");
        ACCOUNT_FIELDS_DISPLAY_NAME_MAP.put("WebURL", "sdp.admin.organization.contactinfo.weburl");
        ACCOUNT_FIELDS_DISPLAY_NAME_MAP.put("SupportMailAddress", "sdp.msp.admin.account.supportMailAddress");
        ACCOUNT_FIELDS_DISPLAY_NAME_MAP.put("BusinessImpact", "ae.cmdb.base.businessImpact");
        ACCOUNT_FIELDS_DISPLAY_NAME_MAP.put("Landline", "sdp.admin.organization.contactinfo.phone");
        ACCOUNT_FIELDS_DISPLAY_NAME_MAP.put("Fax", "sdp.admin.organization.contactinfo.fax");
        ACCOUNT_FIELDS_DISPLAY_NAME_MAP.put("Attachments", "sdp.common.attachments");
        ACCOUNT_FIELDS_DISPLAY_NAME_MAP.put("Street", "sdp.msp.organization.address.street");
        ACCOUNT_FIELDS_DISPLAY_NAME_MAP.put("Description", "sdp.common.description");
        ACCOUNT_FIELDS_DISPLAY_NAME_MAP.put("SenderName", "sdp.admin.surveysettings.surveydetails.sender");
        ACCOUNT_FIELDS_DISPLAY_NAME_MAP.put("Country", "sdp.admin.organization.address.country");
        ACCOUNT_FIELDS_DISPLAY_NAME_MAP.put("City", "sdp.admin.organization.address.city");
        ACCOUNT_FIELDS_DISPLAY_NAME_MAP.put("Landmark", "sdp.msp.landmark");
        ACCOUNT_FIELDS_DISPLAY_NAME_MAP.put("State", "sdp.admin.organization.address.state");
        ACCOUNT_FIELDS_DISPLAY_NAME_MAP.put("PointOfContact", "sdp.msp.account.pointofcontact");
        ACCOUNT_FIELDS_DISPLAY_NAME_MAP.put("TimeZone", "sdp.msp.timezone");
        ACCOUNT_FIELDS_DISPLAY_NAME_MAP.put("Annual_Revenue", "sdp.msp.annualrevenue");
        ACCOUNT_FIELDS_DISPLAY_NAME_MAP.put("Industry", "scp.account.industry");
        ACCOUNT_FIELDS_DISPLAY_NAME_MAP.put("Account_Manager", "accountmanager.label");
        // The bundle is built once at class load, using the user id current at that moment. On
        // failure the trace is only printed and bnd stays null.
        try {
            bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

	public void updateSenderInOutgoingMailServer(Long accId, String senderName) throws Exception
	{
		HashMap<String, ArrayList<Long>> outgoingConfigAccounts = MSPDeskUtil.getInstance().getOutgoingMailCoinfiguredAccounts();
		// A null or empty map means no account has an outgoing configuration, and nothing is
		// updated.
		if(outgoingConfigAccounts != null && !outgoingConfigAccounts.isEmpty()) {
			ArrayList<Long> emailConfiguredAccounts = outgoingConfigAccounts.get("javamail");
			ArrayList<Long> ewsConfiguredAccounts = outgoingConfigAccounts.get("ews");
			// The javamail list is checked first, so an account in both lists gets only the
			// javamail server updated.
			if(emailConfiguredAccounts.contains(accId)) {																			
				DataObject dObject = MailUtilities.getInstance().getEnabledOutgoingJavaMailServer();
				// The sender name is written to the enabled outgoing server found by its server
				// id, not to a per-account record. The final flag is false for javamail and true
				// for EWS.
				Long serverId = (Long) dObject.getFirstValue("OutgoingMailServer", "SERVERID");
	            MSPMailUtilities.getInstance().updateSenderNameInOutgoingMailServer(serverId, senderName, false);
			}else if(ewsConfiguredAccounts.contains(accId)){
				DataObject dob = MailUtilities.getInstance().getEnabledOutgoingEWSMailServer();
				Long ewsServerId = (Long) dob.getFirstValue("OutgoingEWSServer", "ID");
				MSPMailUtilities.getInstance().updateSenderNameInOutgoingMailServer(ewsServerId, senderName, true);
			}
		}
	}
	
	public void updateSenderName(Long accId, String senderName) throws Exception
	{
		UpdateQueryImpl uql = new UpdateQueryImpl("AccountDefinition");				
		// Only AccountDefinition rows selected by ORG_ID against accId get the new SENDERNAME.
		Criteria crit = new Criteria(Column.getColumn("AccountDefinition", "ORG_ID"), accId, QueryConstants.EQUAL);
		uql.setCriteria(crit);
		uql.setUpdateColumn("SENDERNAME", senderName);
		ResourcesUtil.getInstance().update(uql);
	}
	
	@Override
	public String getAccAppendedName(String siteName, String siteId) throws Exception {
		try {
            // A name already holding "»" is treated as already prefixed and comes back unchanged,
            // so the account is never prepended twice. A null, empty, "-1" or "0" siteId also
            // returns the plain name.
            if(siteName.contains("»") || (siteId == null || siteId.isEmpty() || "-1".equals(siteId) || "0".equals(siteId))){
                return siteName;
            }
			Long accountId = getAccountForSite(Long.parseLong(siteId));
			if(accountId == null) {
				// When no account is found for the site, the lookup is retried against deleted
				// sites, so names of removed sites still get their account prefix.
				accountId = getAccountForDeletedSite(Long.parseLong(siteId));		
			}
			if(accountId != null) {
                String accountName = AccountUtil.getInstance().getAccountName(accountId);
                // For account "Acme" and site "Chennai", the result is "Acme » Chennai".
                siteName = accountName +" » "+ siteName;
				return siteName;
			}
		}catch(Exception e) {						
			logger.log(Level.INFO, "Exception occurred while getting Account for Site", e);
		}
		return siteName;
	}

	@Override
	public Criteria getAGCriteriaForAccs(String entityName, Object[] accIds) {
		return MSPAGMappingUtil.getInstance(entityName).getAGCriteria(accIds);
	}

	@Override
	public void loadAccIdsOfAccGroups(APIRequest request) throws Exception {
		MSPAGMappingUtil agUtil = MSPAGMappingUtil.getInstance(request.entity);
		agUtil.loadAccIdsOfAccGroupsInInputData(request);
	}
	
	/**
	 * The criteria is returned unchanged.
	 */
	public Criteria addSCPCriteria(Criteria crit) throws Exception {
		return crit;
	}
	

	@Override
	public Long getAccountTemplateId(String module) throws Exception {
		String key = "ACCOUNT_TEMPLATE_ID_CACHE";
		// In an MDH setup the cache key carries the current helpdesk, so each helpdesk caches its
		// own template ids.
		if(MDHSettings.getInstance().isMDHSetup()){
			key= key+"_"+MDHThreadLocal.getHelpdesk();
		}
		HashMap<String, Long> moduleVsTemplateIdMap  = (HashMap)MSPCacheUtil.getFromCache(key);
		if(moduleVsTemplateIdMap == null) {
			moduleVsTemplateIdMap = new HashMap();
			ArrayList<String> patterns = new ArrayList<>();
			patterns.add("TemplateDefinition:msp:account:template_id:1");
			patterns.add("TemplateDefinition:msp:account_info:template_id:1");
			if(ServiceDeskUtil.isSCPLicense()) {
				patterns.add("TemplateDefinition:scp:sub:account:template_id:1");
			}
			SelectQuery sql = new SelectQueryImpl(Table.getTable("UVHValues"));
			Criteria cr = new Criteria(Column.getColumn("UVHValues","PATTERN") ,patterns.toArray(),QueryConstants.IN);
			if(MDHSettings.getInstance().isMDHSetup()){
				// Each start/end pair of the allowed range adds its own condition joined with and,
				// so a row has to satisfy every pair.
				Map<Long,Long> range = MDHSettings.getInstance().getAllowedRange();
				for(Long start : range.keySet()){
					cr = cr.and(new Criteria(Column.getColumn("UVHValues","GENVALUES"),new Long[]{start,range.get(start)},14));
				}
			}
			sql.setCriteria(cr);
			sql.addSelectColumn(Column.getColumn("UVHValues","UVHID"));
			sql.addSelectColumn(Column.getColumn("UVHValues","GENVALUES"));
			sql.addSelectColumn(Column.getColumn("UVHValues","PATTERN"));
			DataObject dObj = DataAccessUtil.getInstance().get(sql);
			if(dObj != null && !dObj.isEmpty() && dObj.containsTable("UVHValues")) {
				Iterator it = dObj.getRows("UVHValues");
				while(it.hasNext()){
					Row r = (Row) it.next();
					String pattern = (String) r.getString("PATTERN");
					Long genValue = (Long) r.getLong("GENVALUES");
					if(pattern.equals("TemplateDefinition:msp:account:template_id:1")) {
						moduleVsTemplateIdMap.put("accounts",genValue);
					}else if(pattern.equals("TemplateDefinition:msp:account_info:template_id:1")) {
						moduleVsTemplateIdMap.put("account_info",genValue);
					}else if(ServiceDeskUtil.isSCPLicense() && pattern.equals("TemplateDefinition:scp:sub:account:template_id:1")) {
						moduleVsTemplateIdMap.put("subaccounts",genValue);
					}
				}
				// The map is cached only when rows were found. On an empty result the query runs
				// again on the next call, and this call returns null.
				MSPCacheUtil.addToCache(key, moduleVsTemplateIdMap,null);
			}
		} 
		// Only "accounts", "account_info" and "subaccounts" can be present, so any other module
		// gives null.
		return moduleVsTemplateIdMap.get(module);
	}
	public Long getAccountLogoId(Long accId, String field)throws Exception{
		List<String> tables = new ArrayList<String>();
		tables.add("AccountLogoImages");
		tables.add("AccountDefinition");
		// The same table list is passed when reading and when storing this cache.
		HashMap<Long,Map.Entry<Long,Long>> accLogoCache = (HashMap<Long,Map.Entry<Long,Long>>)MSPCacheUtil.getFromCache("ACCOUNT_LOGO_CACHE", tables,false);
		if(accLogoCache == null){
			accLogoCache = new HashMap<Long,Map.Entry<Long,Long>>();
			SelectQuery sql = new SelectQueryImpl(new Table("AccountLogoImages"));
			sql.addSelectColumn(Column.getColumn("AccountLogoImages", "*"));
			DataObject dob = DataAccessUtil.getInstance().get(sql);
			if(dob.containsTable("AccountLogoImages")){
				Iterator it = dob.getRows("AccountLogoImages");
				while(it.hasNext()){
					Row r = (Row) it.next();
					// Each entry holds HEADERID as the key and LOGINID as the value. A later row
					// for the same ACCOUNTID replaces an earlier one.
					Map.Entry<Long,Long> entry = new AbstractMap.SimpleEntry<Long,Long>((Long)r.getLong("HEADERID"),(Long)r.getLong("LOGINID"));
					accLogoCache.put((Long)r.getLong("ACCOUNTID"),entry);
				} 
				// The cache is stored only when the result contains the table. Otherwise the next
				// call queries again.
				MSPCacheUtil.addToCache("ACCOUNT_LOGO_CACHE",accLogoCache,tables);
			}
		}
		if(accLogoCache.containsKey(accId)){
			Map.Entry<Long,Long> entry = accLogoCache.get(accId);
			// "head_logo" and "head_image" select the header id, and "log_logo" and "log_image"
			// select the login id. Any other field, or an account without a logo row, gives null.
			if("head_logo".equals(field) || "head_image".equals(field)){
				return entry.getKey();
			} else if("log_logo".equals(field) || "log_image".equals(field)){
				return entry.getValue();
			}
		}
		return null;
	}
	@Override
	public Long getSiteForAccountNameAndSiteName(String accName,String siteName) throws Exception{
		if(accName != null && !accName.isEmpty() &&
			siteName != null && !siteName.isEmpty()){
			// The site id is looked up by site name in the value-to-key map of the account's
			// sites. A name not present gives null, and a null or empty account or site name gives
			// null without any lookup.
			Long accId = getMSPAccountId(accName);
			Map sitesMap = getValueKeyMap(getSitesForAccount(accId));
			Long siteId = (Long) sitesMap.get(siteName);
			return siteId;
		}
		return null;	
	}
	
	/**
	 * The account's CI, made by the account page and the account API alike: a CI of the account
	 * type in the account's default site, linked to the account as getCIIDForAccount reads it.
	 */
	public void addAccountCI(Long accountId, String accountName) throws Exception {
		Long ciTypeId = getAccountCITypeID();
		DataObject ciDO = ResourcesUtil.getInstance().constructDataObject();
		Row ciRow = new Row("CI");
		ciRow.set("ENTITY_ID", ciTypeId);
		ciRow.set("CINAME", accountName);
		ciRow.set("SITEID", getDefaultSiteForAccountFromDB(accountId));
		ciRow.set("CREATEDDATE", System.currentTimeMillis());
		ciRow.set("CREATED_BY", ServiceDeskUtil.getInstance().getUserId());
		ciDO.addRow(ciRow);
		Row linkRow = new Row("EntityInstanceAssociation");
		linkRow.set("INSTANCE_ID", ciRow.get("CIID"));
		linkRow.set("ASSOCIATED_ENTITY_ID", ciTypeId);
		linkRow.set("ASSOCIATED_INSTANCE_ID", accountId);
		ciDO.addRow(linkRow);
		ResourcesUtil.getInstance().add(ciDO);
	}

	/**
	 * The account delete of the account page and the account API: the MSP organisation is refused
	 * (4001); any other account goes with its sites and records (deleteAccountDependencies, which
	 * also removes its desktop-management customer) and its CI, in one transaction.
	 */
	public void deleteAccountWithDependencies(Long accountId) throws Exception {
		if (getMSPOrganization().equals(accountId)) {
			throw new SDPAPIException("MSP Account cannot be deleted", 4001, null);
		}
		String ciId = getCIIDForAccount(accountId.toString());
		SDTxHandler.runInTransaction(() -> {
			deleteAccountDependencies(accountId, Boolean.TRUE);
			if (ciId != null) {
				ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("CI", "CIID"), Long.valueOf(ciId), QueryConstants.EQUAL));
			}
		});
	}

}
