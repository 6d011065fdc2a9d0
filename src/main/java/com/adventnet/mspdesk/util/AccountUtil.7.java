package com.adventnet.mspdesk.util;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.mspdesk.cache.util.MSPCacheUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.AccountUtilStub;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.ads.fw.adsync.ADSyncConstants;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.mdh.MSPMDHSettings;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.utils.MSPUserGroupUtil;
import com.calvodex.servicedesk.utils.SDQueryExecutor;
import com.calvodex.servicedesk.utils.UserGroupUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.servlet.http.HttpServletRequest;
import org.json.JSONArray;
import org.json.JSONObject;

public class AccountUtil implements AccountUtilStub {

    private static Logger logger = Logger.getLogger(AccountUtil.class.getName());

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
        Criteria cri = new Criteria(Column.getColumn("UserGroupsAccMapping", "USERGROUPID"), userGrps.toArray(), 8);
        if(accountIds != null && !accountIds.isEmpty()) {
            cri =  cri.and(new Criteria(Column.getColumn("UserGroupsAccMapping", "ACCOUNTID"), accountIds.toArray(), 8));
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
        sq.addJoin(new Join("DefaultAccountTemplate", "AccountDefinition", new String[]{"ACCOUNTID"}, new String[]{"ORG_ID"}, 2));
        Criteria cr = new Criteria(Column.getColumn("DefaultAccountTemplate", "TEMPLATEID"), templateId, 0);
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
            "ANNOUNCEID"}, 2));
            sqImpl.addJoin(new Join("AnnouncementUGMapping", "UserGroupsAccMapping", new String[] {
            "USERGROUPID"}, new String[] {
            "USERGROUPID"}, 2));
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
                    cri = new Criteria(Column.getColumn("UserGroupsAccMapping", "ACCOUNTID"), accounts.toArray(), 8);
            }
            else
            {
                    cri = new Criteria(Column.getColumn("UserGroupsAccMapping", "ACCOUNTID"), accountId, 0);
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
        query.addJoin(new Join("UserDepartment","DepartmentDefinition",new String[] {"DEPTID"}, new String[] {"DEPTID"},2));
        query.addJoin(new Join("DepartmentDefinition","AccountSiteMapping",new String[] {"SITEID"}, new String[] {"SITEID"},2));
        query.addSelectColumn(Column.getColumn("UserDepartment","*"));
        query.addSelectColumn(Column.getColumn("DepartmentDefinition","*"));

        Criteria ct1= new Criteria(Column.getColumn("AccountSiteMapping","ACCOUNTID"),accountId,0);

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
        sq.addJoin(new Join("ADOrganizationalUnits","SharedDomainOUMapping",new String[] {"OUID"}, new String[] {"OUID"},2));
        sq.addSelectColumn(Column.getColumn("SharedDomainOUMapping", "*"));
        sq.addJoin(new Join("SharedDomainOUMapping","SharedDomainAccMapping",new String[] {"OUMAPPINGID"}, new String[] {"MAPPINGID"},2));
        Criteria criteria = new Criteria(Column.getColumn("SharedDomainAccMapping","ACCOUNTID"),accId,0);
        criteria = criteria.and(new Criteria(Column.getColumn("SharedDomainAccMapping","DOMAINID"),domId,0));
        criteria = criteria.and(new Criteria(Column.getColumn("ADOrganizationalUnits","DOMAINID"),domId,0));
        criteria = criteria.and(new Criteria(Column.getColumn("ADOrganizationalUnits","IS_DELETED"),ADSyncConstants.NOT_DELETED,0));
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
}
