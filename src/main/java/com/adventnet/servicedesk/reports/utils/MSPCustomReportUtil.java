/*
 * Adapts the base custom-report utilities to account and site scoping and to the user's roles. At
 * startup, populateRestrictedReportCols fills static maps from module id to the COLUMN_IDs a role
 * may not see. At query time, getReportColumnScopingCriteria turns those maps into NOT IN
 * criteria, walking up the module hierarchy. parseReportQuery fills the $Account, $Site and
 * $LoggedInUser placeholders in report SQL from the per-user report properties. Those property
 * keys get a thread-id suffix during scheduled runs. The other overrides narrow folder, module,
 * report and filter-value queries by role before returning them.
 */
package com.adventnet.servicedesk.reports.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.MSPReportThreadLocal;
import com.adventnet.servicedesk.utils.MSPWorkOrderUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.reports.apifw.config.APIReportConfig;
import com.calvodex.servicedesk.reports.data.MSPReportDataUtil;
import com.calvodex.servicedesk.setup.util.MSPCSIUtil;
import com.calvodex.servicedesk.utils.FeatureConfigurator;
import com.calvodex.servicedesk.utils.MSPServiceCatalogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * One shared instance comes from getInstance. The hide-column maps are static, so every instance
 * reads the same data, and they must be filled by populateRestrictedReportCols before any scoping
 * criteria are built; until then the maps are empty and no column is hidden.
 */
public class MSPCustomReportUtil extends CustomReportUtil {

    private static Logger logger = Logger.getLogger(MSPCustomReportUtil.class.getName());
    /**
     * Created lazily on the first getInstance call and reused afterwards.
     */
    public static MSPCustomReportUtil mspCustomReportUtil = null; 
    /**
     * Maps MODULE_ID to COLUMN_IDs hidden from users who are not technicians;
     * getReportColumnScopingCriteria applies it.
     */
    public static HashMap<Long, List<Long>> accMngrHideColsMap = new HashMap<Long, List<Long>>();
    /**
     * Maps MODULE_ID to work log and time spent COLUMN_IDs, hidden when the user is neither a
     * technician nor holds ViewWorkLog.
     */
    public static HashMap<Long, List<Long>> workLogRoleHideColsMap = new HashMap<Long, List<Long>>();
    /**
     * Maps MODULE_ID to account detail COLUMN_IDs, hidden from users without the ViewAccountInfo
     * role.
     */
    public static HashMap<Long, List<Long>> accInfoRoleHideColsMap = new HashMap<Long, List<Long>>();
    /**
     * Maps MODULE_ID to contract COLUMN_IDs, hidden when MSPDeskUtil denies permission to view the
     * associated billing contract.
     */
    public static HashMap<Long, List<Long>> associateContractRoleHideColsMap = new HashMap<Long, List<Long>>();
    /**
     * Unlike the other maps, the values here are SUBMODULE_IDs (the account additional field
     * sub-modules of each module), not column ids.
     */
    public static HashMap<Long, List<Long>> accAdditionalFieldSubModuleIds = new HashMap<Long, List<Long>>();

    public static MSPCustomReportUtil getInstance(){
        if(mspCustomReportUtil == null){
            mspCustomReportUtil = new MSPCustomReportUtil();
        }
        return mspCustomReportUtil;
    }

    /**
     * Each populate step appends to the lists without clearing them, so calling this a second time
     * adds duplicate ids; NOT IN criteria built from them still give the same result.
     */
    public void populateRestrictedReportCols() throws Exception {
        populateModuleBasedRestrictedColsForAccMngrs();
        populateRoleBasedRestrictedCols();
        populateSubModIDsForAccountAdditionalFields();
    }

    public void populateModuleBasedRestrictedColsForAccMngrs() throws Exception{
        // Live and archived requests get the same request-specific column list, each filed under
        // its own module id.
        populateRequestRestrictedColsForAccMngrs("sdp.home.summary.allRequestsTitle");
        populateRequestRestrictedColsForAccMngrs("sdp.archive.arcRequests");
        // With a null module id, these names are matched in every module, and each match is filed
        // under the MODULE_ID of its own sub-module. A name listed twice, such as
        // sla.violated.technician, only repeats a value in the IN list and adds nothing.
        populateColIdsForDisplayName(null, new String[]{ "sdp.inventory.detailAsset.currentCost", "sdp.inventory.detailAsset.operationalCost", 
        		"sdp.inventory.detailAsset.purchaseCost", "sdp.inventory.detailAsset.totalCost", "sdp.common.totalcost", "request.total.cost", "sdp.reports.tasks.additionalcost", 
        		"sdp.timeentry.totalcharges", "sdp.reports.timespent.totalcharge" , "sdp.reports.timespent.othercharge" , "sdp.reports.timespent.techcharge",
        		"msp.billing.is.billable" , "msp.worklog.billable.timespent" , "msp.req.contract.name" , "msp.contract.no" , "msp.req.contract.no" , "msp.worklog.contract.name" , "msp.worklog.contract.no" , 
        		"sdp.requests.respondedtime.worklog.worklogid" , "request.violation.age" , "request.age.response.violation" , "request.fr.overdue.status", 
        		"sdp.request.assessment.woSLA" , "request.sla.resolution.time" , "request.sla.response.time", "SLA.Resolution.Time", "SLA.Response.Time", "sla.violated.technician", "sla.violated.group",
        		"request.fr.due.time" , "request.ola.violation.status" , "ola.group" ,"ola.violated.time", "group.ola.violation.status","sdp.admin.sla.addsla.name", "sla.violated.technician", "sla.violated.group"}, accMngrHideColsMap);
        logger.log(Level.INFO, "accMngrHideColsMap = " + accMngrHideColsMap);
    }

    public void populateRequestRestrictedColsForAccMngrs(String reqModule) throws Exception{
        // The module name is first resolved to an id, so only columns of that module are matched;
        // a null id would widen the match to all modules, as in populateColIdsForDisplayName.
        populateColIdsForDisplayName(getModuleIdByName(reqModule),
           new String[]{"project.id", "projects.title",
           "request.changeinitiated", "requests.changetitle.initiated",
           "problem.id", "problem.title", "requests.changecaused",
           "requests.changetitle.causedby", "group.assigned.time",
           "group.completed.time", "group.timespent", "group.allowed.time"}, 
           accMngrHideColsMap);
    }

    public void populateRoleBasedRestrictedCols() throws Exception{
    	// Work log and time spent columns, matched in all modules.
    	populateColIdsForDisplayName(null, new String[]{ "sdp.requests.requestcost.costdetails", "Time Spent Start Date"
    			, "sdp.reports.timespent.technician", "sdp.requests.viewrequest.timespent" , "Time Spent End Date" , "sdp.requests.common.worklogtype" , "sdp.requests.respondedtime.worklog.worklogid" , "sdp.reports.timespent.timespent" , "sdp.reports.timespent.starttime","sdp.reports.timespent.endtime"}, 
             workLogRoleHideColsMap);
        logger.log(Level.INFO, "workLogRoleHideColsMap = " + workLogRoleHideColsMap);

        // Account address, contact and status columns, matched in all modules.
        populateColIdsForDisplayName(null, new String[]{"sdp.msp.admin.leftpanel.helpdesk.account", "msp.report.account.city"
        , "msp.report.account.door.no", "msp.report.account.street", "msp.report.account.state", "msp.report.account.country"
        , "msp.report.account.email", "msp.report.account.phone", "msp.report.account.fax", "msp.common.account.url"
        , "msp.report.domain.names", "msp.report.account.organization.address.postalcode", "msp.report.account.creation.date"
        , "account.report.inactive.status", "msp.report.account.inactive.status", "sdp.msp.account.timezone", "sdp.admin.account.accmanager", "msp.report.industry"}, 
             accInfoRoleHideColsMap);
        logger.log(Level.INFO, "accInfoRoleHideColsMap = " + accInfoRoleHideColsMap);

        // Contract name and billing status columns, matched in all modules.
        populateColIdsForDisplayName(null, new String[]{"msp.contract.name", "msp.billing.status"}, 
             associateContractRoleHideColsMap);
        logger.log(Level.INFO, "associateContractRoleHideColsMap = " + associateContractRoleHideColsMap);
    }

    /**
     * Collects, for each MODULE_ID, the SUBMODULE_IDs of sub-modules named "Account Additional
     * Field details"; when no row matches, the map is left as it was.
     */
    public void populateSubModIDsForAccountAdditionalFields() throws Exception {
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ReportSubModules"));
        sql.addSelectColumn(Column.getColumn("ReportSubModules", "*"));
        sql.setCriteria(new Criteria(Column.getColumn("ReportSubModules", "SUBMODULE_NAME"), "Account Additional Field details", QueryConstants.EQUAL));
        Iterator iterator = DataAccessUtil.getInstance().get(sql).getRows("ReportSubModules");

        while(iterator.hasNext()){
            Row row = (Row)iterator.next();
            Long modID = row.getLong("MODULE_ID");
            List<Long> colIds = accAdditionalFieldSubModuleIds.get(modID);
            // The list for a module is created on the first sub-module found for it and then
            // reused.
            if(colIds == null){
                colIds = new ArrayList<Long>();
                accAdditionalFieldSubModuleIds.put(modID, colIds);
            }
            colIds.add(row.getLong("SUBMODULE_ID"));
        }
        logger.log(Level.INFO, "accAdditionalFieldSubModuleIds list = " + accAdditionalFieldSubModuleIds);
    }

    /**
     * Appends to map the COLUMN_IDs of visible columns (DISPLAY_STATUS true) that do not point to
     * another sub-module (MAP2SUBMODULE -1) and whose DISPLAY_NAME is in dispNames, optionally
     * limited to one module.
     */
    public void populateColIdsForDisplayName(Long moduleID, String []dispNames, HashMap<Long, List<Long>> map) throws Exception {
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ReportColumnDetails"));
        sql.addSelectColumn(Column.getColumn("ReportColumnDetails", "*"));
        sql.addSelectColumn(Column.getColumn("ReportSubModules", "*"));
        // The LEFT JOIN puts each column's sub-module row into the data object; the MODULE_ID
        // filter and the grouping below both depend on that row.
        sql.addJoin(new Join("ReportColumnDetails", "ReportSubModules", new String[]{"SUBMODULE_ID"}, new String[]{"SUBMODULE_ID"}, Join.LEFT_JOIN));
        Criteria crit = new Criteria(Column.getColumn("ReportColumnDetails", "DISPLAY_NAME"), (Object [])dispNames, QueryConstants.IN);
        if(moduleID != null){
            crit = crit.and(new Criteria(Column.getColumn("ReportSubModules", "MODULE_ID"), moduleID, QueryConstants.EQUAL));
        }
        crit = crit.and(new Criteria(Column.getColumn("ReportColumnDetails", "MAP2SUBMODULE"), -1, QueryConstants.EQUAL));
        crit = crit.and(new Criteria(Column.getColumn("ReportColumnDetails", "DISPLAY_STATUS"), true, QueryConstants.EQUAL));
        sql.setCriteria(crit);
        DataObject dataObject = DataAccessUtil.getInstance().get(sql);
        // Rows are walked from the sub-module side, so only columns reachable from a sub-module
        // row are collected.
        Iterator iterator = dataObject.getRows("ReportSubModules");

        while(iterator.hasNext()){
            Row modRow = (Row)iterator.next();
            // With a module id given, every match goes under it; otherwise under the sub-module's
            // own MODULE_ID, e.g. a column whose sub-module has MODULE_ID 5 lands in map[5].
            Long modID = (moduleID == null) ? modRow.getLong("MODULE_ID") : moduleID;
            List<Long> colIds = map.get(modID);
            if(colIds == null){
                colIds = new ArrayList<Long>();
                map.put(modID, colIds);
            }
            // The column rows joined to this sub-module row; their ids are appended, so ids
            // already in the list stay.
            Iterator colItr = dataObject.getRows("ReportColumnDetails", modRow);
            while(colItr.hasNext()){
                colIds.add(((Row) colItr.next()).getLong("COLUMN_ID"));
            }
        }
    }

    /**
     * Replaces every occurrence of each placeholder using the user's stored report properties. Any
     * exception prints its stack trace and the query is returned with whatever replacements were
     * already made.
     */
    public String parseReportQuery(Long userId, String query) {
        try {
            String accountTemplate = "$Account";
            String siteTemplate = "$Site";
            String loggedInUserTemplate = "$LoggedInUser";
            // Keys have the form "<userId>_accountId"; getUserReportProperties adds the thread
            // suffix during scheduled runs.
            String accountId = (String)getUserReportProperties(userId + "_accountId");
            String siteId = (String) getUserReportProperties(userId + "_siteId");
            showUserReportProperties();
            boolean appendAccountName = false;
            // A non-numeric account id throws here, before any replacement, so the query comes
            // back unchanged.
            Long long_accountId = (accountId != null) ? new Long(accountId) : null;
            // An account id of "0" is handled like a missing one: the user's full account list is
            // substituted, and appendAccountName is passed on to the site lookup.
            if ("0".equals(accountId)) {
                appendAccountName = true;
            }
            if ((query.indexOf(accountTemplate) > 0)) {
                if (accountId != null && !accountId.equalsIgnoreCase("0")) {
                    query = query.replace(accountTemplate, accountId);
                    logger.log(Level.INFO, "query modified for site {0}", siteId);
                } else {
                    ArrayList accList = MSPFactory.getAccountUtil().getUserAccounts(userId);
                    // The list is rendered without brackets, e.g. [3, 7] becomes "3, 7"; an empty
                    // list gives an empty string.
                    String strList = accList.toString().replace("[", "").replace("]", "");
                    query = query.replace(accountTemplate, strList);
                    logger.log(Level.INFO, "query modified for accountList {0}", strList);
                }
            }
            if ((query.indexOf(siteTemplate) > 0)) {
                // A site of "-1", the text "null" or no site at all falls back to every site of
                // the account.
                if (siteId != null && (!"-1".equalsIgnoreCase(siteId)) && (!"null".equalsIgnoreCase(siteId))) {
                    // Parsing and printing the id back means only a plain number is inserted;
                    // non-numeric text throws, and the catch returns the query with the account
                    // replacement already made.
                    query = query.replace(siteTemplate, String.valueOf(Long.parseLong(siteId.trim())));
                    logger.log(Level.INFO, "query modified for site {0}", siteId);
                } else {
                    // The site ids are the keys of the returned map; long_accountId is null when
                    // no account id was stored.
                    ArrayList siteList = new ArrayList(AccountUtil.getInstance().getSitesForAccount(long_accountId, userId, appendAccountName).keySet());
                    String strList = siteList.toString().replace("[", "").replace("]", "");
                    query = query.replace(siteTemplate, strList);
                    logger.log(Level.INFO, "query modified for siteList {0}", strList);
                }
            }
            if ((query.indexOf(loggedInUserTemplate) > 0)) {
                String userName = ServiceDeskUtil.getInstance().getUserName(userId);
                // Escape quotes so the name stays a single SQL string literal
                if (userName != null) {
                    userName = userName.replace("'", "''");
                }
                // Wraps the name as one SQL string literal, e.g. O'Neil becomes 'O''Neil'.
                userName = "'"+userName+"'";
                query = query.replace(loggedInUserTemplate, userName);
                logger.log(Level.FINE, "query modified for userId {0} ", new Object[]{userId});
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return query;
    }
    
    /**
     * Fills account_id and site_id on the user's designer object. Scheduled runs copy them from
     * the stored report properties, calls without a request keep the existing properties, and
     * interactive calls read them from the request and the session.
     */
    public CoreReportDesigner getDesignerObject(Long userId, HttpServletRequest req) throws Exception {
        Object designerObject = DesignerObject.getDesignerObject(userId);
        Properties reqProp = ((CoreReportDesigner)designerObject).getProperties();
        if (reqProp == null) {
            reqProp = new Properties();
        }
        if (ReportUtil.getInstance().getScheduleReportRunningStatus()) {
            // The "" + concatenation turns a missing property into the text "null".
            reqProp.setProperty("account_id",""+ReportUtil.getInstance().getUserReportProperties(userId+"_accountId"));
            reqProp.setProperty("site_id",""+ReportUtil.getInstance().getUserReportProperties(userId+"_siteId"));
            ((CoreReportDesigner)designerObject).setProperties(reqProp);
            return (CoreReportDesigner)designerObject;
        }
        if (req == null) {
            ((CoreReportDesigner)designerObject).setProperties(reqProp);
            return (CoreReportDesigner)designerObject;
        }
        // The advanced filter picker gets a new ADVReportDesigner, but the properties read from
        // the cached designer are still applied to it.
        if("datapickerADVFilter".equals(req.getParameter("module"))) {
        	designerObject = new ADVReportDesigner();
        }
        String accountId = req.getParameter("persistentAccountId");
        // A missing persistentAccountId parameter, or the text "null", falls back to the session
        // attribute of the same name.
        if(("null".equals(accountId) || accountId == null) && (req.getSession().getAttribute("persistentAccountId") != null)){
            accountId = req.getSession().getAttribute("persistentAccountId").toString();
        }
        reqProp.put("account_id", "null".equals(accountId) ? null : accountId);
        if(req.getParameter("site") != null){
            reqProp.put("site_id", req.getParameter("site"));
        }
        // Set after the site parameter, so the widget preference wins when both are present.
        if(req.getParameter("USER_SITE_PREFERENCE_FOR_WIDGET") != null){
            reqProp.put("site_id", req.getParameter("USER_SITE_PREFERENCE_FOR_WIDGET"));
        }
        ((CoreReportDesigner)designerObject).setProperties(reqProp);
        return (CoreReportDesigner)designerObject;
    }

    @Override
    public List<String> getRejectFilesListBasedOnPermission() throws Exception {
        List<String> rFilesList;
        rFilesList = super.getRejectFilesListBasedOnPermission();
        rFilesList.add("sdp.folder.cihistoryreport");
        if(!ServiceDeskUtil.getInstance().isUserContainsRole("ViewProblems")){
            rFilesList.add("sdp.folder.allproblems");
            rFilesList.add("sdp.folder.pendingproblems");
            rFilesList.add("sdp.folder.completedproblems");
        }
        if(!ServiceDeskUtil.getInstance().isUserContainsRole("ViewChanges")){
            rFilesList.add("sdp.folder.allchanges");
            rFilesList.add("sdp.folder.pendingchanges");
            rFilesList.add("sdp.folder.completedchanges");
        }
        if(!ServiceDeskUtil.getInstance().isUserContainsRole("ViewInventoryWS")){
            rFilesList.add("sdp.inventory.assets.all");
        }
        if(ServiceDeskUtil.getInstance().isUserContainsRole("SDAccountManager")){
            if(!ServiceDeskUtil.getInstance().isUserContainsRole("ViewWorkLog")){
                rFilesList.add("sdp.folder.timespentreports");
            }
            rFilesList.add("sdp.folder.projects");
        }
        return rFilesList;
    }

    @Override
    public SelectQueryImpl constructSQL(String table,String column_name,String subModId) throws Exception {
        SelectQueryImpl sql = super.constructSQL(table,column_name,subModId);
        try {
            if(ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")){
                if("ORG_NAME".equals(column_name)){
                    AccountUtil.getInstance().appendAccountActiveCriteriaInSQLAndAddJoinIfNeeded(true, sql);
                }
                return sql;
            }
            Long loggedUserID = ServiceDeskUtil.getInstance().getUserId();
            ArrayList userAccounts = AccountUtil.getInstance().getUserAccounts(loggedUserID);
            // The base criteria are kept aside so they can be ANDed onto the scoping condition at
            // the end.
            Criteria sdpCriteria = sql.getCriteria();
            Criteria mspCriteria = null;

            if ("CATEGORYNAME".equals(column_name)) {
                mspCriteria = MSPCSIUtil.getInstance().getUsersAssociatedCategory(mspCriteria, loggedUserID, (long) 0);
            } else if ("SubCategoryDefinition".equals(table)) {
                mspCriteria = MSPCSIUtil.getInstance().getUsersAssociatedSubCategory(mspCriteria, loggedUserID, (long) 0);
            } else if ("ItemDefinition".equals(table)) {
                mspCriteria = MSPCSIUtil.getInstance().getUsersAssociatedItems(mspCriteria, loggedUserID, (long) 0);
            } else if ("ORG_NAME".equals(column_name)) {
                // Only accounts linked to the logged-in user are offered.
                mspCriteria = new Criteria(Column.getColumn("AccountDefinition", "ORG_ID"), userAccounts.toArray(), QueryConstants.IN);
            } else if ("QueueDefinition".equals(table)) {
            		mspCriteria = MSPDeskUtil.getInstance().getSupportgroupForUserCrit(mspCriteria, loggedUserID,"SDP_REQUEST");
            } else if ("DOMAINNAME".equals(column_name) && "DomainInfo".equals(table)) {
                // A domain is kept if it belongs to, or is shared with, one of the user's
                // accounts; the shared mapping uses a LEFT JOIN so unshared domains are not
                // dropped.
                String []  domainId = {"DOMAINID"};
                sql.addJoin(new Join("DomainInfo", "DomainAccountMapping", domainId, domainId, Join.INNER_JOIN));
                sql.addJoin(new Join("DomainInfo", "SharedDomainAccMapping", domainId, domainId, Join.LEFT_JOIN));
                mspCriteria = new Criteria(Column.getColumn("DomainAccountMapping", "ACCOUNTID"), userAccounts.toArray(), QueryConstants.IN);
                mspCriteria = mspCriteria.or(new Criteria(Column.getColumn("SharedDomainAccMapping", "ACCOUNTID"), userAccounts.toArray(), QueryConstants.IN));
            } else if ("NAME".equals(column_name) && "ServiceDefinition".equals(table)) {
                mspCriteria = MSPServiceCatalogUtil.getInstance().getCriteriaForAccountBasedServiceCategories((long) 0, ServiceDeskUtil.getInstance().getUserId());
            } else if("TEMPLATENAME".equals(column_name)){
                mspCriteria = MSPWorkOrderUtil.getInstance().getBaseCriteriaForWorkOrderTemplate(null);
            } else if("NAME".equals(column_name) && "ChangeTemplate".equals(table)){
                String []templateId = {"TEMPLATEID"};
                sql.addJoin(new Join("ChangeTemplate", "ChangeTempAccMapping", templateId, templateId,Join.LEFT_JOIN));
                mspCriteria = new Criteria(Column.getColumn("ChangeTempAccMapping", "ACCOUNTID"), userAccounts.toArray(), QueryConstants.IN);
                // Templates with no account mapping come through the LEFT JOIN with a null
                // ACCOUNTID, and they are kept alongside the user's own.
                mspCriteria = mspCriteria.or(new Criteria(Column.getColumn("ChangeTempAccMapping", "ACCOUNTID"), null, QueryConstants.EQUAL));
            } else if("SLANAME".equals(column_name)){
                String []siteId = {"SITEID"};
                sql.addJoin(new Join("SLADefinition", "AccountSiteMapping", siteId, siteId,Join.LEFT_JOIN));
                mspCriteria = new Criteria(Column.getColumn("AccountSiteMapping", "ACCOUNTID"), userAccounts.toArray(), QueryConstants.IN);
                // SLAs whose site has no account mapping are kept in the same way.
                mspCriteria = mspCriteria.or(new Criteria(Column.getColumn("AccountSiteMapping", "ACCOUNTID"), null, QueryConstants.EQUAL));
            }
            if (sdpCriteria != null) {
                mspCriteria = mspCriteria.and(sdpCriteria);
            }
            sql.setCriteria(mspCriteria);
        } catch (Exception e) {
            logger.log(Level.FINE, "Exception while contructing MSP Query for filter");
        }
        return sql;
    }

    @Override
    public DataObject getModuleNames() throws Exception {
        DataObject modulesDO = super.getModuleNames();
        if (ServiceDeskUtil.getInstance().getUserId() != null && ServiceDeskUtil.getInstance().isUserContainsRole("SDAccountManager")) {
            Criteria crit = new Criteria(Column.getColumn("Report_Modules", "MODULE_NAME"), new String[]{"sdp.reports.tasks", "change.tasks", "problem.tasks", "release.tasks", "sdp.reports.projects", "sdp.header.survey"}, QueryConstants.IN);
            if(!ServiceDeskUtil.getInstance().isUserContainsRole("ViewWorkLog")){
            	crit = crit.or(new Criteria(Column.getColumn("Report_Modules", "MODULE_NAME"), "sdp.header.timespent", QueryConstants.EQUAL));
            }
            crit = crit.or(new Criteria(Column.getColumn("Report_Modules", "MODULE_NAME"), "sdp.requests.common.worklog", QueryConstants.EQUAL));
            modulesDO.deleteRows("Report_Modules", crit);
        }
        return modulesDO;
    }

    @Override
    public Vector getAvailableModules(String reportTypeId) throws Exception{
        return super.getAvailableModules(reportTypeId);
    }

    @Override
    public SelectQueryImpl getReportItemsQuery(String reportType,Long folderID,Long userId) throws Exception{
        SelectQueryImpl sqi = super.getReportItemsQuery(reportType,folderID,userId);
        if(!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")){
            Criteria cri = sqi.getCriteria();
            cri = cri.and(Column.getColumn("CustomReport_Folder", "FOLDER_NAME"), "sdp.folder.cihistoryreport", QueryConstants.NOT_EQUAL);
            sqi.setCriteria(cri);
        }
        if (ServiceDeskUtil.getInstance().getUserId() != null && ServiceDeskUtil.getInstance().isUserContainsRole("SDAccountManager")) {
            Criteria crit1 = sqi.getCriteria();
            crit1 = crit1.and(Column.getColumn("CustomReport_Details","REPORTTYPE_ID"), new Long(2),QueryConstants.NOT_EQUAL);

            Criteria crit2 = new Criteria(Column.getColumn("CustomReport_Details", "OWNERID"), userId, QueryConstants.EQUAL);
            crit2 = crit2.or(Column.getColumn("CustomReport_Details", "OWNERID"), "-1", QueryConstants.EQUAL);
            crit1 = crit1.and(crit2);

            crit1 = crit1.and(Column.getColumn("CustomReport_Folder","FOLDER_NAME"), new String[]{
                "sdp.folder.surveyreports",
                "sdp.folder.task",
                "sdp.folder.worklog",
                "sdp.folder.projects",
                "sdp.folder.sla",
                "ola.reports.folder",
                "sdp.folder.timespentreports",
                "sdp.folder.overduerequests"
            }, QueryConstants.NOT_IN);
            
            crit1 = crit1.and(Column.getColumn("CustomReport_Details","REPORT_NAME"), new String[]{
                "sdp.folder.completedproblems.bycost",
                "sdp.folder.completedchanges.bycost",
                "sdp.folder.allchanges.bytimespent",
                "sdp.reports.reportHome.ODRByCategory",
                "sdp.reports.reportHome.ODRByPriority",
                "sdp.reports.reportHome.ODRByTech",
                "sdp.reports.reportHome.ODRByRequestDate",
                "sdp.reports.reportHome.ODRByDueDate",
                "sdp.reports.reportHome.ODRByGroup"
            }, QueryConstants.NOT_IN);
            sqi.setCriteria(crit1);
        }
        if(!FeatureConfigurator.IS_SGT_BASED_REPORTS_ENABLED){
            Criteria cri = sqi.getCriteria();
            cri = cri.and(Column.getColumn("CustomReport_Details", "REPORT_NAME"), "sdp.reports.login7", QueryConstants.NOT_EQUAL);
            sqi.setCriteria(cri);
        }
        return sqi;
    }

    /**
     * Sites come from the user's account mappings.
     */
    protected ArrayList getAssociatedSites(Long userId) throws Exception {
        return MSPFactory.getAccountUtil().getUserSites(userId);
    }

    @Override
    public void setUserReportProperties(String key,Object obj) throws Exception{
        // set, get and remove all map the key the same way, so a property stored during a
        // scheduled run is found only through these overrides and only on the same thread.
        key = getModifiedKey(key);
        super.setUserReportProperties(key,obj);
    }

    @Override
    public Object getUserReportProperties(String key){
        key = getModifiedKey(key);
        return super.getUserReportProperties(key);
    }

    @Override
    public void removeUserProperty(String key){
        key = getModifiedKey(key);
        super.removeUserProperty(key);
    }

    // Scheduled reports keep their properties per thread
    private String getModifiedKey(String key){
        // Example: key "12_accountId" on thread 57 becomes "12_accountId_57" while the
        // IsScheduledReport thread-local is set.
        if(MSPReportThreadLocal.get("IsScheduledReport")!= null){
            key = key + "_" + Thread.currentThread().getId();
        }
        return key;
    }

    @Override
    public Criteria getReportColumnScopingCriteria(Long moduleId, Criteria criteria) throws Exception {
        criteria = super.getReportColumnScopingCriteria(moduleId, criteria);
        if(!(MSPDeskUtil.getInstance().hasPermissionToViewAssociatedBillingContract())){
            criteria = getRestrictedColumnsCriteria(moduleId, associateContractRoleHideColsMap, criteria, "COLUMN_ID");
        }
        if(!ServiceDeskUtil.getInstance().isTechnician()){
            criteria = getRestrictedColumnsCriteria(moduleId, accMngrHideColsMap, criteria, "COLUMN_ID");
        }
        if(!ServiceDeskUtil.getInstance().isTechnician() && !ServiceDeskUtil.getInstance().isUserContainsRole("ViewWorkLog")){
            criteria = getRestrictedColumnsCriteria(moduleId, workLogRoleHideColsMap, criteria, "COLUMN_ID");
        }
        criteria = getViewAccountInfoRoleCriteria(moduleId, criteria);
        return criteria;
    }

    /**
     * Adds the account-info exclusion only for users without ViewAccountInfo.
     */
    public Criteria getViewAccountInfoRoleCriteria(Long moduleId, Criteria criteria) throws Exception{
        if(!(ServiceDeskUtil.getInstance().isUserContainsRole("ViewAccountInfo"))){
            criteria = getRestrictedColumnsCriteria(moduleId, accInfoRoleHideColsMap, criteria, "COLUMN_ID");
        }
        return criteria;
    }

    /**
     * Ends when getParentModuleId returns null. Example: module 10, whose parent is 3, with only 3
     * in the map gives one NOT IN on 3's ids. If criteria is null, the first exclusion becomes the
     * whole criteria.
     */
    public Criteria getRestrictedColumnsCriteria(Long moduleId, HashMap<Long, List<Long>> map, Criteria criteria, String colName) throws Exception{
        // Walk up the module hierarchy, excluding the hidden columns of each level
        while(moduleId != null){
            if(map.containsKey(moduleId)){
                Criteria colsCri = new Criteria(Column.getColumn("ReportColumnDetails", colName), map.get(moduleId).toArray(), QueryConstants.NOT_IN);
                criteria = (criteria != null) ? criteria.and(colsCri) : colsCri;
            }
            // The parent lookup goes through the current user's designer object on every level.
            moduleId = DesignerObject.getDesignerObject(ServiceDeskUtil.getInstance().getUserId()).getParentModuleId(moduleId);
        }
        return criteria;
    }

    /**
     * Non-technicians lose the technician cost info sub-report; the condition is ANDed with any
     * existing criteria, or used alone.
     */
    public void getSubReportScopingCriteria(SelectQueryImpl sql) throws Exception {
        if(!ServiceDeskUtil.getInstance().isTechnician()){
            Criteria cri = sql.getCriteria();
            Criteria restrictCostCri = new Criteria(Column.getColumn("SubReportMapping", "REPORT_TITLE"), "sdp.admin.technician.addtechnician.costinfo", QueryConstants.NOT_EQUAL);
            if(cri != null){
                restrictCostCri = cri.and(restrictCostCri);
            }
            sql.setCriteria(restrictCostCri);
        }
    }
    
    @Override
    protected SelectQueryImpl getSubReportsSQLForModuleId(Long moduleId) throws Exception {
        // Every sub-report list for a module passes through the same cost-info restriction.
        SelectQueryImpl sql = super.getSubReportsSQLForModuleId(moduleId);
        getSubReportScopingCriteria(sql);
        return sql;
    }

    /**
     * Puts the ${LOGGEDINUSER} token first in the caller's value list, only for the FIRST_NAME
     * column.
     */
    public void addLoggedInUsertoDisplayColumns(ArrayList col_data,String column_name) throws Exception{
        if("FIRST_NAME".equals(column_name)){
            col_data.add(0, "${LOGGEDINUSER}");
        }
    }

    @Override
    public ArrayList<String> getRestrictedModules(Boolean isProduct, DataObject dObj) throws Exception{
        ArrayList<String> al = super.getRestrictedModules(isProduct, dObj);
            
        al.add("sdp.purchase.addNew.Pview.contact");
        al.add("sdp.contract.addNew.head");
        
        if(!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")){
        	al.add("common.account");
        }

        if(!ServiceDeskUtil.getInstance().isTechnician()){
            al.add("sdp.common.notes");
            al.add("sdp.requests.viewrequest.conversations");
            al.add("request.reports.notes");
            al.add("request.reports.conversation");
            al.add("sdp.requests.common.worklog");
            if(!ServiceDeskUtil.getInstance().isUserContainsRole("ViewWorkLog")){
                al.add("sdp.header.timespent");
            }
        }
        if(ServiceDeskUtil.isSCPLicense()){
            al.add("sdp.inventory.user.history");
        }
        return al;
    }

    @Override
    public Properties getProperties(HttpServletRequest req) throws Exception {
        APIReportConfig apiReportConfig = APIReportConfig.getInstance().getAPIReportConfig();
        if(apiReportConfig != null){
            MSPReportDataUtil.getInstance().updateAccountSiteInAPIReportConfig(apiReportConfig, req.getParameter("site"), (String)req.getSession().getAttribute("persistentAccountId"));    
        }
        return super.getProperties(req);   
    }

    @Override
    protected HashMap<String, HashMap<String, String>> initAPINames() throws Exception {
        HashMap<String, HashMap<String, String>> columnAPINames = super.initAPINames();
        MSPReportDataUtil.getInstance().modifyAPINamesForMSP(columnAPINames);
        return columnAPINames;
    }    
}
