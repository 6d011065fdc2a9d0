package com.adventnet.mspdesk.util;

import com.adventnet.db.api.RelationalAPI;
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
import com.adventnet.servicedesk.common.AlphabeticSortImpl;
import com.adventnet.servicedesk.setup.util.Organization;
import com.adventnet.servicedesk.utils.AccountUtilStub;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.utils.MSPTechSiteMappingUtil;
import com.calvodex.servicedesk.utils.SDQueryExecutor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import org.json.JSONArray;
import org.json.JSONObject;

public class AccountUtil implements AccountUtilStub {

    private static Logger logger = Logger.getLogger(AccountUtil.class.getName());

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
        query.setCriteria(new Criteria(Column.getColumn("RequesterAccountMapping", "USERID"), userId, 0));
        query.addSelectColumn(Column.getColumn("RequesterAccountMapping", "*"));
        DataObject dataObject = DataAccessUtil.getInstance().get(query);
        if (dataObject.containsTable("RequesterAccountMapping")) {
            Row row = dataObject.getRow("RequesterAccountMapping");
            dbAccountId = (Long) row.get("ACCOUNTID");
        } else {
            query = new SelectQueryImpl(Table.getTable("UserDepartment"));
            query.addJoin(new Join("UserDepartment", "DepartmentDefinition", new String[]{"DEPTID"}, new String[]{"DEPTID"}, 2));
            query.addJoin(new Join("DepartmentDefinition", "AccountSiteMapping", new String[]{"SITEID"}, new String[]{"SITEID"}, 2));
            query.addJoin(new Join("UserDepartment", "SDUser", new String[]{"USERID"}, new String[]{"USERID"}, 2));
            Criteria crit = new Criteria(Column.getColumn("UserDepartment", "USERID"), userId, 0);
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

        query.addJoin(new Join("AccountSiteMapping", "SDOrganization", new String[]{"SITEID"}, new String[]{"ORG_ID"}, 2));
        query.addJoin(new Join("AccountSiteMapping", "AccountDefinition", new String[]{"ACCOUNTID"}, new String[]{"ORG_ID"}, 2));

        Criteria criteria = new Criteria(Column.getColumn("AccountDefinition", "ORG_NAME"), accountName, 0, false);
        criteria = criteria.and(new Criteria(Column.getColumn("SDOrganization", "NAME"), siteName, 0, false));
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
            criteria = new Criteria(Column.getColumn("TechnicianAccountMapping", "TECHNICIANID"), techsList.toArray(), 8);
        } else if (!isAllAccounts) {
            criteria = new Criteria(Column.getColumn("TechnicianAccountMapping", "ACCOUNTID"), accountIds, 8);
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
        Criteria criteria = new Criteria(Column.getColumn("SiteConfigSettings", "SETTINGDETAIL"), "refer", 0);  //No I18N
        criteria = criteria.and(new Criteria(Column.getColumn("SiteConfigSettings", "CONFIGID"), configId, 0));  //No I18N

        // An accountId of null or 0 leaves out the join, so refer sites of every account are
        // returned.
        if (accountId != null && accountId != 0) {
            query.addJoin(new Join("SiteConfigSettings", "AccountSiteMapping", new String[]{"SITEID"}, new String[]{"SITEID"}, 2)); //No I18N
            criteria = criteria.and(new Criteria(Column.getColumn("AccountSiteMapping", "ACCOUNTID"), accountId, 0)); //No I18N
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
            query.addJoin(new Join("AccountDefinition", "PortalAccounts", new String[]{"ORG_ID"}, new String[]{"ACCOUNTID"}, 1));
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
            query.addJoin(new Join("AccountSiteMapping", "SiteDefinition", new String[]{"SITEID"}, new String[]{"SITEID"}, 2));
            query.addSelectColumn(Column.getColumn("SiteDefinition", "SITEID"));
            query.addSortColumn(new SortColumn(Column.getColumn("AccountSiteMapping", "ACCOUNTID"), true));
            query.setCriteria(new Criteria(Column.getColumn("SiteDefinition", "ISDELETED"), true, 0));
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

}
