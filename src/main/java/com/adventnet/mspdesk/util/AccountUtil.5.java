package com.adventnet.mspdesk.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.mspdesk.cache.util.MSPCacheUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.utils.AccountUtilStub;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.mdh.MSPMDHSettings;
import com.calvodex.servicedesk.utils.SDQueryExecutor;

import java.io.File;
import java.io.FileInputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;

/**
 * Account lookups for the current helpdesk. Results are cached through MSPCacheUtil, and each
 * entry is registered with one of the table lists below.
 */
public class AccountUtil implements AccountUtilStub
    {
    private static Logger logger = Logger.getLogger(AccountUtil.class.getName());
    /**
     * These lists are passed to MSPCacheUtil with every entry stored under them: per-user account
     * maps, account definitions and portal accounts.
     */
    private static final List<String> TECH_ACCOUNTS_TABLES = new ArrayList<String>();
    private static final List<String> ACCOUNTDEF_TABLE = new ArrayList<String>();
    private static final List<String> ACCOUNTPORTAL_TABLE = new ArrayList<String>();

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
            query.addJoin(new Join("AccountDefinition", "PortalAccounts", new String[]{"ORG_ID"}, new String[]{"ACCOUNTID"}, 2));
            query.addJoin(new Join("PortalAccounts", "AccountStatus", new String[]{"STATUSID"}, new String[]{"ID"}, 2));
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
                   query.setCriteria(new Criteria(Column.getColumn("AccountDefinition","ORG_ID"),column,9));
          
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
                criteria = new Criteria(Column.getColumn("AccountDefinition", "ORG_ID"), accIDVec.get(i), 0);
            } else {
                criteria = criteria.or(new Criteria(Column.getColumn("AccountDefinition", "ORG_ID"), accIDVec.get(i), 0));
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
          Join portalAccJoin = new Join("AccountDefinition", "PortalAccounts", new String[]{"ORG_ID"},new String[]{"ACCOUNTID"},2);  //NO I18N
          sq.addJoin(portalAccJoin);
         Join accountStatusJoin = new Join("PortalAccounts", "AccountStatus", new String[]{"STATUSID"},new String[]{"ID"},2);
         sq.addJoin(accountStatusJoin);
         sq.addSelectColumn(Column.getColumn("AccountDefinition", "ORG_ID"));   //NO I18N
         sq.addSelectColumn(Column.getColumn("AccountDefinition", "ORG_NAME"));   //NO I18N
		sq.addSelectColumn(Column.getColumn("PortalAccounts", "ACCOUNTID"));   //NO I18N
		Long defaultHelpDeskId = MDHThreadLocal.getHelpdesk();
		Criteria portalCriteria = new Criteria(Column.getColumn("PortalAccounts", "HELPDESKID"), defaultHelpDeskId, 0);  //NO I18N
		sq.addSortColumn(new SortColumn(Column.getColumn("AccountDefinition", "ORG_NAME"), true));//sort by name ascending //NO I18N
                
		Criteria criteria = this.getAccountActiveCriteria(true);
		// Technicians under an SCP license are not limited to their own account ids. Everyone else
		// is limited to the ids from getAllAccounts_ReadOnly.
		if (!ServiceDeskUtil.isSCPLicense() || !ServiceDeskUtil.getInstance().isTechnicianCheck(userId)) { // technicians under an SCP license are not limited to their own accounts
			Map userAccs = getAllAccounts_ReadOnly(userId);
			Set  accSet = userAccs.keySet();
			criteria = criteria.and(new Criteria(Column.getColumn("AccountDefinition", "ORG_ID"), accSet.toArray(), 8)); //NO I18N
		}
		portalCriteria = portalCriteria.and(criteria);
                if (searchText != null && !searchText.isEmpty()) {
         // Backslash is escaped first so the escapes added for * and ? are not doubled. For
         // example, "A*b" becomes "a\*b" and is matched as "*a\*b*".
         searchText = searchText.toLowerCase().replace("\\", "\\\\").replace("*", "\\*").replace("?", "\\?");  //NO I18N
         Criteria searchCriteria = new Criteria(Column.getColumn("AccountDefinition", "ORG_NAME"), "*" + searchText + "*", 2, false);  //NO I18N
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

          
}
