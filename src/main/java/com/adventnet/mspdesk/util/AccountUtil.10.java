package com.adventnet.mspdesk.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.mspdesk.cache.util.MSPCacheUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.cmdb.util.MSPCMDBUtil;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.setup.form.AccountDefForm;
import com.adventnet.servicedesk.utils.AccountUtilStub;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.servicedesk.utils.SDQueryExecutor;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class AccountUtil implements AccountUtilStub {

    private static Logger logger = Logger.getLogger(AccountUtil.class.getName());
    /**
     * Table list passed with every account-definition cache entry as its table dependency.
     */
    private static final List<String> ACCOUNTDEF_TABLE = new ArrayList<String>();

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
                Criteria criteria = new Criteria(Column.getColumn("RequestTemplate_List", "SHOWTOREQUESTER"), Boolean.TRUE, 0);
                criteria = criteria.and(new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATENAME"), "Default Service Item", 1));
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
        query.addJoin(new Join("AaaLogin", "AaaUser", new String[]{"USER_ID"}, new String[]{"USER_ID"}, 2));
        query.addJoin(new Join("AaaUser", "RequesterAccountMapping", new String[]{"USER_ID"}, new String[]{"USERID"}, 2));
        query.addJoin(new Join("RequesterAccountMapping", "AccountDefinition", new String[]{"ACCOUNTID"}, new String[]{"ORG_ID"}, 2));
        Criteria criteria = new Criteria(Column.getColumn("AaaLogin", "NAME"), loginName, 0);
        if (domainName != null) {
            criteria = criteria.and(new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), domainName, 0));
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
        Criteria criteria = new Criteria(Column.getColumn("AccountDefinition", "ORG_ID"), accountID, 0);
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
         Criteria c=new Criteria(new Column("AccountAdvisory","ACCOUNTID"),accID,0);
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
           Criteria cr=new Criteria(new Column("AccountAdvisory","ISENABLED"),true,0);
           Criteria cr1=new Criteria(new Column("AccountAdvisory","ACCOUNTID"),accId,0);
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
}
