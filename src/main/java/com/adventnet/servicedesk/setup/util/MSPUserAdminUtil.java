/*
 * Extends the help-desk user administration so requesters are tied to accounts: adding or editing
 * a user first resolves the site and department, then writes or replaces a RequesterAccountMapping
 * row, and user searches can be narrowed to one account. Account-level roles are kept as
 * AaaAuthorizedRole rows built from the static permission vectors. Each grant first clears the
 * account's other roles, and naming a new point of contact demotes the previous one to account
 * manager. Blocking marks SDUser rows BLOCKED and removes logins, CAB membership, cached email
 * lookups and roles in one transaction. The email helpers drop blocked addresses from TO/CC/BCC
 * lists by querying the user API page by page, and callers reach the single instance through
 * getInstance.
 */
package com.adventnet.servicedesk.setup.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.asset.util.MSPAssetUtil;
import com.adventnet.servicedesk.orgroles.util.RoleUtils;
import com.adventnet.servicedesk.setup.form.MSPRequesterDefForm;
import com.adventnet.servicedesk.setup.form.RequesterDefForm;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.util.QueueUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.utils.MSPUserAPIUtil;
import com.calvodex.servicedesk.utils.AccountThreadLocal;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * User administration for MSP, where roles such as account manager and point of contact
 * are granted at account level.
 */
public class MSPUserAdminUtil extends HdUserAdminUtil {

    private static MSPUserAdminUtil mspUserAdminUtil = null;
    /**
     * Static, but assigned only by the constructor, so it is set once the holder below builds the
     * singleton; each later construction replaces it with a logger of the same name.
     */
    private static Logger logger = null;
    /**
     * Role names granted to a point of contact: the shared permissions followed by
     * SDPointOfContact, filled in the static block.
     */
    private static Vector pocPermissions = new Vector(8);
    /**
     * Role names granted to an account manager: the shared permissions followed by
     * SDAccountManager.
     */
    private static Vector accMgrPermissions = new Vector(8);
    /**
     * Permissions common to both roles; the initial capacities are only sizing hints and the
     * vectors grow as needed.
     */
    private static Vector permissions = new Vector(7);
    private static final int BUF_LEN = 1024;


    static {
        // Built once when the class loads; the copies into the two role vectors below take
        // whatever this vector holds at that moment, so it must be complete before them.
        permissions.add("ViewWorkLog");
        permissions.add("ViewProblems");
        try {
            // The change and asset permissions are added only when those modules are on at class
            // load; a failure in the module check is printed and skipped, so the report
            // permissions that follow are still added.
            if (ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule")) {
                permissions.add("ViewChanges");
            }
            if (ServiceDeskUtil.getInstance().isModuleEnabled("Assets")) {
                permissions.add("ViewInventoryWS");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        permissions.add("ModifyReports");
        permissions.add("CreateReports");
        permissions.add("ViewReports");

        // Both role vectors start with the shared list and then get their own role name, giving
        // for example ViewWorkLog, ViewProblems, ModifyReports, CreateReports, ViewReports,
        // SDAccountManager when neither optional module is enabled.
        accMgrPermissions.addAll(permissions);
        pocPermissions.addAll(permissions);

        accMgrPermissions.add("SDAccountManager");
        pocPermissions.add("SDPointOfContact");
    }

    public MSPUserAdminUtil() {
        logger = Logger.getLogger(MSPUserAdminUtil.class.getName());
    }

    /**
     * Lazy holder: the JVM runs this static block once, on the first getInstance call, and class
     * initialization happens only once even with concurrent callers, without explicit locks.
     */
    private static class ObjectHolder {

        public static MSPUserAdminUtil instance;

        static {
            try {
                // Asks for the class configured under USERADMIN_UTIL; a lookup error or a class
                // that is not a MSPUserAdminUtil (ClassCastException is an Exception) is logged,
                // and a null result falls back to a plain instance below.
                instance = (MSPUserAdminUtil) ServiceDeskUtil.getUtilClassInstance("USERADMIN_UTIL", null);
            } catch (Exception e) {
                Logger.getLogger(MSPUserAdminUtil.class.getName()).log(Level.SEVERE, "Unable to instantiate class for MSPUserAdminUtil:", e);
            }
            if (instance == null) {
                instance = new MSPUserAdminUtil();
            }

        }
    }

    /**
     * Returns the holder's single instance; the first call triggers its creation.
     */
    public static MSPUserAdminUtil getInstance() {
        return ObjectHolder.instance;
    }

    @Override
    public DataObject addUserDetails(RequesterDefForm form, String userType, boolean isAssetExplorer, String strDomainName, boolean isFromExporImort, boolean isLog) throws Exception {
		logger.log(Level.INFO, "addUserDetails userType: {0}, Site {1}", new Object[]{userType, form.getSite()});
        String siteIdString = form.getSite();
        // Only SDUser additions without a site look for one in the current request, stored in the
        // MSP thread-local map under key "15"; parameter siteID wins, then SITEID, then the siteID
        // request attribute.
        if("SDUser".equals(userType) && form.getSite() == null) {
            HashMap mspThreadLocalHM = MSPThreadLocal.get();
            if (mspThreadLocalHM != null && mspThreadLocalHM.size() > 0) {
                HttpServletRequest request = (HttpServletRequest) mspThreadLocalHM.get("15");
                if (request != null) {
                    siteIdString = request.getParameter("siteID");
                    if (siteIdString == null) {
                        siteIdString = request.getParameter("SITEID");
                    }
                    if (siteIdString == null) {
                        siteIdString = (String) request.getAttribute("siteID");
                    }
                }
            }
        }
        logger.log(Level.INFO, "addUserDetails siteIdString::" + siteIdString);
        // A known site but no department puts the user in that site's unassigned department,
        // stored as a string id; a non-numeric site string makes new Long throw
        // NumberFormatException.
        if (form.getDeptName() == null && siteIdString != null) {
	        String department = "" + MSPFactory.getMSPDeskUtil().getUnassignedDepartmentForSite(new Long(siteIdString));
            form.setSite(siteIdString);
            form.setDeptName(department);
        }
        // The base class writes the user first; the account mapping needs the USERID from the
        // SDUser row it returns.
        DataObject addedUserDetailsDO = super.addUserDetails(form, userType, isAssetExplorer, strDomainName, isFromExporImort, isLog);
        addRequesterAccountMapping(form, addedUserDetailsDO);
        return addedUserDetailsDO;
    }

    private void addRequesterAccountMapping(RequesterDefForm f, DataObject addedUserDetailsDO) throws Exception {
        // Only MSP forms carry account information; other forms get no mapping row.
        if (f instanceof MSPRequesterDefForm) {
            MSPRequesterDefForm form = (MSPRequesterDefForm) f;

            Long accountId = null;
            if (form.getAccountID() != null) {
                accountId = new Long(form.getAccountID().longValue());
            } else {
                accountId = MSPThreadLocal.getAccountId();
                // An account id of 0 is resolved through the user's department: DEPTID from the
                // form gives the SITEID, and the site gives its account. A null thread-local id
                // prints as "null", so it stays null instead.
                if ("0".equals(String.valueOf(accountId))) {
                    // deptName holds a department id here, as set by addUserDetails or the form; a
                    // non-numeric value throws NumberFormatException.
                    Long deptId = new Long(form.getDeptName());
                    Criteria crit = new Criteria(Column.getColumn("DepartmentDefinition", "DEPTID"), deptId, QueryConstants.EQUAL);
                    Long siteId = (Long) DBUtilities.getInstance().getResultObject("DepartmentDefinition", crit, "SITEID");
                    accountId = AccountUtil.getInstance().getAccountForSite(siteId);
                }
            }

            Row sdUserRow = addedUserDetailsDO.getRow("SDUser");
            // Because the data object is not null, the mapping row is only appended to it and no
            // separate database write happens here; the reassignment changes only the local
            // variable.
            addedUserDetailsDO = addRequesterAccountMapping(sdUserRow.get("USERID"), accountId, addedUserDetailsDO);
        }
    }

    public DataObject addRequesterAccountMapping(Object userId, Long accountId, DataObject addedUserDetailsDO) throws Exception {
        // With no data object to join, a fresh one is built and written at once; with one
        // supplied, the row is just added and the caller's object carries it.
        boolean addInDB = false;
        if (addedUserDetailsDO == null) {
            addedUserDetailsDO = ResourcesUtil.getInstance().constructDataObject();
            addInDB = true;
        }
        Row reqAccMapping = new Row("RequesterAccountMapping");
        reqAccMapping.set("USERID", userId);
        reqAccMapping.set("ACCOUNTID", accountId);
        addedUserDetailsDO.addRow(reqAccMapping);
        if (addInDB) {
            addedUserDetailsDO = ResourcesUtil.getInstance().add(addedUserDetailsDO);
        }
        return addedUserDetailsDO;
    }

    private void updateRequesterAccountMapping(RequesterDefForm f, DataObject editUserDetailsDO) throws Exception {
        if (f instanceof MSPRequesterDefForm) {
            // All existing mappings of the user are deleted before the mapping rebuilt from the
            // form or thread-local account is added, so the old account link does not survive an
            // edit.
            Criteria deleteCriteria = new Criteria(Column.getColumn("RequesterAccountMapping", "USERID"), f.getUserID(), QueryConstants.EQUAL);
            ResourcesUtil.getInstance().delete(deleteCriteria);
            addRequesterAccountMapping(f, editUserDetailsDO);
        }

    }

    @Override
    protected Long addDomainName(String strDomainName) throws Exception {
        // LDAP domains get no domain row; a null domain id is returned in place of the base class
        // creating one.
        if (MSPAssetUtil.getInstance().isLdapDomain(strDomainName)) {
            logger.log(Level.INFO, "addDomainName::" + "returning domainId as null, as it is LDAP Domain.");
            return null;
        }
        return super.addDomainName(strDomainName);
    }

    @Override
    public HashMap getQueuesforTechnician() throws Exception {
        // Removing the ids of the queues getAllQueues returns for a null argument from the key set
        // view also removes those entries from the returned map; for example keys {1, 2, 5} minus
        // {1, 2} leave only 5.
        HashMap allGroup = super.getQueuesforTechnician();
        Hashtable defaultGroup = QueueUtil.getInstance().getAllQueues(null);
        Set defaultSet = defaultGroup.keySet();
        Set allGroupSet = allGroup.keySet();
        allGroupSet.removeAll(defaultSet);
        logger.log(Level.FINE, "Group With Default: {0}", allGroup);
        return allGroup;
    }

    /**
     * Builds a label of account name, site name and group name joined by ", "; for example account
     * A1, site S1, group G1 gives "A1, S1, G1". The account is looked up from siteID.
     */
    protected String getGroupName(String groupName, String siteName, Long siteID) throws Exception {
        StringBuffer groupNameBuf = new StringBuffer();
        AccountUtil accUtil = AccountUtil.getInstance();
        groupNameBuf.append(accUtil.getAccountName(accUtil.getAccountForSite(siteID)));
        groupNameBuf.append(", ");
        groupNameBuf.append(siteName);
        groupNameBuf.append(", ");
        groupNameBuf.append(groupName);
        return groupNameBuf.toString();
    }

    @Override
    public Object[] getUserQueueIDs(Long technicianID) throws Exception {
        // Copies into a HashSet so the same queue-id subtraction as getQueuesforTechnician can
        // apply; the array order from the base class is not kept.
        Set allSet = new HashSet(Arrays.asList(super.getUserQueueIDs(technicianID)));
        Hashtable defaultGroup = QueueUtil.getInstance().getAllQueues(null);
        Set defaultSet = defaultGroup.keySet();
        allSet.removeAll(defaultSet);
        logger.log(Level.FINE, "Group With Default: {0}", allSet);
        return allSet.toArray();
    }
    
    public Vector<String> getReferGroupForTech(String technicianID) throws Exception {
         // Selects the queues the technician belongs to whose SITEID matches null, that is queues
         // not tied to a site; a non-numeric technicianID throws NumberFormatException.
         SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("QueueDefinition"));
        sql.addJoin(new Join("QueueDefinition", "Queue_Technician", new String[]{"QUEUEID"}, new String[]{"QUEUEID"}, Join.INNER_JOIN));
        
        Criteria techCrit = new Criteria(
                Column.getColumn("Queue_Technician", "TECHNICIANID"),
                new Long(technicianID), QueryConstants.EQUAL);
        techCrit = techCrit.and(new Criteria(Column.getColumn("QueueDefinition", "SITEID"), null, QueryConstants.EQUAL));
        sql.setCriteria(techCrit);
         sql.addSelectColumn(Column.getColumn("QueueDefinition", "QUEUEID"));
        DataObject defaultGroupDO = DataAccessUtil.getInstance().get(sql);

        // Stays null, not empty, when no queue matched, so callers must check for null.
        Vector<String> techReferSiteGroup = null;
        if (defaultGroupDO.containsTable("QueueDefinition")) {
            techReferSiteGroup = new Vector<String>();
            Iterator rows = defaultGroupDO.getRows("QueueDefinition");
            while (rows.hasNext()) {
                Row row = (Row) rows.next();
                techReferSiteGroup.add(((Long) row.get("QUEUEID")).toString());
            }
        }
        logger.log(Level.FINE, "Technician Default Setting Group: {0}", techReferSiteGroup);
        return techReferSiteGroup;
    }

    public void addAsAccManager(Long userId, Vector accManagerRoles) throws Exception {
        // Nothing happens when getAccountID gives no account for the user.
        Long accountID = this.getAccountID(userId);
        if (accountID != null) {
            // Existing roles other than SDGuest are deleted first, so the given list replaces the
            // previous set instead of adding to it.
            this.removeAccManagerRole(userId);
            DataObject associateRole = ResourcesUtil.getInstance().constructDataObject();
            Iterator it = accManagerRoles.iterator();
            while (it.hasNext()) {
                String roleName = (String) it.next();
                // One AaaAuthorizedRole row per role name, all written in a single add call.
                Long roleid = this.getRoleId(roleName);
                Row r_auth_role = new Row("AaaAuthorizedRole");
                r_auth_role.set("ACCOUNT_ID", accountID);
                r_auth_role.set("ROLE_ID", roleid);
                associateRole.addRow(r_auth_role);
            }
            ResourcesUtil.getInstance().add(associateRole);
            // MANAGERROLE marks the user as an account-level manager; removeAccManagerRole sets it
            // back to null.
            MSPDeskUtil.getInstance().changeColumn("UserManager", "MANAGERROLE", Column.getColumn("UserManager", "USERID"), UserAdminUtil.MANAGERROLE_ACCOUNT_REQUEST, userId);
            // A point-of-contact grant passes pocPermissions, which hold SDPointOfContact, and
            // addAsPointOfContact records its own history entry instead.
            if (!accManagerRoles.contains("SDPointOfContact")) {
                this.handleHistoryForPocandAccMgr(userId, "Account manager", "true", "false");
            }
        }
    }

    public void addAsPointOfContact(Long userId) throws Exception {
        try {
            // All steps, including demoting the old contact and granting roles, run in one user
            // transaction; any exception is printed and rolled back, not rethrown, so the caller
            // sees no failure.
            ResourcesUtil.getInstance().getUserTransaction().begin();
            Long accId = AccountUtil.getInstance().getRequesterAccount(userId);
            if (accId != null) {
                SelectQueryImpl sql = new SelectQueryImpl(new Table("AccountDefinition"));
                sql.addSelectColumn(Column.getColumn("AccountDefinition", "ORG_ID"));
                sql.addSelectColumn(Column.getColumn("AccountDefinition", "POCID"));
                Criteria crit = new Criteria(Column.getColumn("AccountDefinition", "ORG_ID"), accId, QueryConstants.EQUAL);
                sql.setCriteria(crit);
                DataObject dobj = ResourcesUtil.getInstance().get(sql);
                if (dobj.containsTable("AccountDefinition")) {
                    Row r = dobj.getFirstRow("AccountDefinition");
                    Long prevPOC = (Long) r.get("POCID");
                    // An existing contact is demoted to account manager before POCID is
                    // overwritten, so the previous contact keeps account-manager rights.
                    if (prevPOC != null) {
                        this.convertPointOfContactToAccMgr(prevPOC);
                    }
                    r.set("POCID", userId);
                    dobj.updateRow(r);
                    ResourcesUtil.getInstance().update(dobj);
                }
                // Runs even when no AccountDefinition row was found; it clears the user's other
                // roles and grants the shared permissions plus SDPointOfContact.
                this.addAsAccManager(userId, MSPUserAdminUtil.pocPermissions);
                this.handleHistoryForPocandAccMgr(userId, "Point of Contact", "true", "false");
            }
            ResourcesUtil.getInstance().getUserTransaction().commit();
        }
        catch (Exception e) {
            e.printStackTrace();
            ResourcesUtil.getInstance().getUserTransaction().rollback();
        }
    }

    /**
     * Deletes this account's authorized-role rows, matched against the SDGuest role id, clears
     * the manager role addAsAccManager set, and records an account-manager history entry.
     */
    public void removeAccManagerRole(Long userId) throws Exception {
        Long accountID = this.getAccountID(userId);
        if (accountID != null) {
            Long roleid = this.getRoleId("SDGuest");
            Criteria crit = new Criteria(Column.getColumn("AaaAuthorizedRole", "ACCOUNT_ID"), (Object) accountID, QueryConstants.EQUAL);
            // NOT_EQUAL keeps only the SDGuest row; every other role of the account, point of
            // contact included, is deleted.
            crit = crit.and(new Criteria(Column.getColumn("AaaAuthorizedRole", "ROLE_ID"), (Object) roleid, QueryConstants.NOT_EQUAL));
            ResourcesUtil.getInstance().delete(crit);
            MSPDeskUtil.getInstance().changeColumn("UserManager", "MANAGERROLE", Column.getColumn("UserManager", "USERID"), null, userId);
            this.handleHistoryForPocandAccMgr(userId, "Account manager", "false", "true");
        }
    }

    public void convertPointOfContactToAccMgr(Long userId) throws Exception {
        // The point-of-contact role is removed first; addAsAccManager then clears the rest and
        // grants accMgrPermissions. POCID in AccountDefinition is left as is here;
        // addAsPointOfContact overwrites it and removePOCFromDB clears it.
        this.removePointOfContactRole(userId);
        this.addAsAccManager(userId, MSPUserAdminUtil.accMgrPermissions);
    }

    public void removePointOfContact(Long userId) throws Exception {
        this.removePointOfContactRole(userId);
        // Role removal and clearing POCID are separate steps and open no transaction of their own.
        this.removePOCFromDB(new Long[]{userId});
    }

    public void removePOCFromDB(Long[] userId) throws Exception {
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("AccountDefinition"));
        sql.addSelectColumn(Column.getColumn("AccountDefinition", "ORG_ID"));
        sql.addSelectColumn(Column.getColumn("AccountDefinition", "POCID"));
        // IN matches every account whose POCID is one of the given users, so one call clears
        // several accounts.
        Criteria crit = new Criteria(Column.getColumn("AccountDefinition", "POCID"), (Object) userId, QueryConstants.IN);
        sql.setCriteria(crit);
        DataObject accDo = DataAccessUtil.getInstance().get(sql);
        if (accDo != null && accDo.containsTable("AccountDefinition")) {
            Iterator it = accDo.getRows("AccountDefinition");
            while (it.hasNext()) {
                Row row = (Row) it.next();
                row.set("POCID", null);
                accDo.updateRow(row);
            }
        }
        ResourcesUtil.getInstance().update(accDo);
    }

    public void removePointOfContactRole(Long userId) throws Exception {
        Long accountID = this.getAccountID(userId);
        if (accountID != null) {
            // Only the SDPointOfContact row is deleted; the other granted permissions and
            // MANAGERROLE stay.
            Long roleid = this.getRoleId("SDPointOfContact");
            Criteria crit = new Criteria(Column.getColumn("AaaAuthorizedRole", "ACCOUNT_ID"), (Object) accountID, QueryConstants.EQUAL);
            crit = crit.and(new Criteria(Column.getColumn("AaaAuthorizedRole", "ROLE_ID"), (Object) roleid, QueryConstants.EQUAL));
            ResourcesUtil.getInstance().delete(crit);
            this.handleHistoryForPocandAccMgr(userId, "Point of Contact", "false", "true");
        }
    }

	@Override
	public DataObject updateUserDetails(RequesterDefForm form, String userType, boolean isAssetExplorer, String strDomainName, boolean isFromExporImort, boolean isLog) throws Exception {
		String siteIdString = form.getSite();
		logger.log(Level.INFO, "updateUserDetails siteIdString::" + siteIdString);
		// A new site with no department moves the user to that site's unassigned department; when
		// the site equals the user's current site the department is left to the base class.
		if (form.getDeptName() == null && siteIdString != null) {
			String userSiteId = ServiceDeskUtil.getInstance().getUserSite(Long.parseLong(form.getUserID())).toString();
			if (!(userSiteId.equals(siteIdString))) {
				   String department = ""+MSPFactory.getMSPDeskUtil().getUnassignedDepartmentForSite(new Long(siteIdString));
				   logger.log(Level.INFO, "UpdateUserDetails department: " + department);
				   form.setSite(siteIdString);
				   form.setDeptName(department);
			}
		}
		// Both sites are read before the base update so they reflect the stored state; ciSite is
		// the requester site and userSiteId the user's site.
		String ciSite = ServiceDeskUtil.getInstance().getRequesterSite(Long.valueOf(form.getUserID())).toString();
		String userSiteId = ServiceDeskUtil.getInstance().getUserSite(Long.parseLong(form.getUserID())).toString();
		DataObject updateUserDo = super.updateUserDetails(form, userType, isAssetExplorer, strDomainName, isFromExporImort, isLog);
		// Replaces the account mapping from the form or thread-local account.
		updateRequesterAccountMapping(form, updateUserDo);
		Long userID = new Long(form.getUserID());
		// When the two sites differ for a requester and belong to different accounts, a user who
		// is the old account's point of contact loses that POCID. For example sites 3 and 4 under
		// accounts 10 and 11, with this user as contact of 10, clear POCID on account 10.
		if (ciSite != null && !userSiteId.equals(ciSite)) {
			if ("Requester".equals(ServiceDeskUtil.getInstance().getUserType(userID))) {
				Long oldAccId = AccountUtil.getInstance().getAccountForSite(new Long(userSiteId));
				Long newAccId = AccountUtil.getInstance().getAccountForSite(new Long(ciSite));
				if (!Objects.equals(oldAccId, newAccId)) {
					Long pocId = AccountUtil.getInstance().getPointOfContactForAccount(oldAccId);
					if (pocId != null && pocId.equals(userID)) {
						this.removePOCFromDB(new Long[] { pocId });
					}
				}
			}
		}
		return updateUserDo;
	}
    public DataObject getVipDo() throws Exception {
        // Served from the LRU cache under VIPICON_DO when present; otherwise all VipIcon rows are
        // read and cached with the VipIcon table name, so later calls skip the query.
        Object object = CacheUtil.getFromLRUCache("VIPICON_DO", null);
        if (object != null) {
            return (DataObject) object;
        }
        SelectQuery sq = new SelectQueryImpl(new Table("VipIcon"));
        sq.addSelectColumn(Column.getColumn("VipIcon", "*"));
        DataObject dob = DataAccessUtil.getInstance().get(sq);
        ArrayList tableNames = new ArrayList();
        tableNames.add("VipIcon");
        CacheUtil.addToLRUCache("VIPICON_DO", null, dob, tableNames);
        return dob;
    }

    @Override
    protected SelectQueryImpl getUserSelectQuery(String emailId, String userFirstName, Long accID) throws Exception {
        SelectQueryImpl userSQImpl = super.getUserSelectQuery(emailId, userFirstName, accID);
        // With an account id, the inner join keeps only users that have a RequesterAccountMapping
        // row for that account; the account condition is ANDed onto any criteria the base query
        // already has.
        if (accID != null) {
            Join requesterAccountJoin = new Join("AaaUser", "RequesterAccountMapping", new String[]{"USER_ID"}, new String[]{"USERID"}, Join.INNER_JOIN);
            userSQImpl.addJoin(requesterAccountJoin);

            Criteria userCriteria = new Criteria(Column.getColumn("RequesterAccountMapping", "ACCOUNTID"), accID, QueryConstants.EQUAL);
            Criteria userSQImplCriteria = userSQImpl.getCriteria();
            if (userSQImplCriteria != null) {
                userCriteria = userSQImplCriteria.and(userCriteria);
            }
            userSQImpl.setCriteria(userCriteria);
        }
        return userSQImpl;
    }

    public void blockUserDetails(Long userId, String userType) throws Exception {
        // Single-user form of the array version, which does all the work.
        Long userList[] = {userId};
        blockUserDetails(userList, userType);
    }

    public void blockUserDetails(Long[] userID, String userType) throws Exception {
        try {
            // All blocking steps share one transaction; any exception, including the no-such-user
            // error below, is rolled back and logged but not rethrown.
            ResourcesUtil.getInstance().getUserTransaction().begin();
            for (int i = 0; i < userID.length; i++) {
            }
            Row blockUserRow = new Row("AaaUser");
            blockUserRow.set("USER_ID", userID);
            Criteria c = new Criteria(Column.getColumn("AaaUser", "USER_ID"), userID, QueryConstants.IN);
            // Loads the SDUser personality for the ids, which brings the related tables checked
            // below; an empty result means none of the users exist.
            DataObject blockDO = ResourcesUtil.getInstance().getForPersonality("SDUser", c);
            if (blockDO.isEmpty()) {
                ServiceDeskException sde = new ServiceDeskException("User does not exist.");
                sde.setErrorCode(ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_NO_DATA_EXISTS"));
                throw (sde);
            }
            if (blockDO != null) {
                //Removing User Id from AaaLogin table
                if (blockDO.containsTable("AaaLogin")) {
                    // Deleting the login rows is what stops the users from signing in.
                    Criteria delLoginRow = new Criteria(Column.getColumn("AaaLogin", "USER_ID"), userID, QueryConstants.IN);
                    ResourcesUtil.getInstance().delete(delLoginRow);
                }
                //Updating the user status to Blocked in SDUser table
                if (blockDO.containsTable("SDUser")) {
                    Criteria c1 = new Criteria(Column.getColumn("SDUser", "USERID"), userID, QueryConstants.IN);
                    DataObject updtUserState = DataAccessUtil.getInstance().get("SDUser", c1);
                    // The BLOCKED status is what isBlockedUser and getBlockedMailIds test for.
                    updtUserState.set("SDUser", "STATUS", "BLOCKED");
                    ResourcesUtil.getInstance().update(updtUserState);
                    logger.log(Level.INFO, "The user has been updated successfully with status as BLOCKED");
                }
                //Removing the userId from CABMembers table.
                if (ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule")) {
                    Criteria cabCrit = new Criteria(Column.getColumn("CABMembers", "USERID"), userID, QueryConstants.IN);
                    ResourcesUtil.getInstance().delete(cabCrit);
                }

                //Removing entry from email-userid cache
                if (blockDO.containsTable("AaaUserContactInfo")) {
                    Iterator contactItr = blockDO.getRows("AaaUserContactInfo");
                    // Collects CONTACTINFO_ID of the loaded contact rows, one slot per blocked
                    // user, to look up their addresses.
                    Long contIds[] = new Long[userID.length];
                    int count = 0;
                    while (contactItr.hasNext()) {
                        Row contRow = (Row) contactItr.next();
                        contIds[count] = (Long) contRow.get("CONTACTINFO_ID");
                        count++;
                    }

                    // get the user email addresses                           
                    SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("AaaContactInfo"));
                    sql.addSelectColumn(Column.getColumn("AaaContactInfo", "*"));
                    Criteria contCri = new Criteria(Column.getColumn("AaaContactInfo", "CONTACTINFO_ID"), contIds, QueryConstants.IN);
                    sql.setCriteria(contCri);
                    DataObject emailInfoDO = DataAccessUtil.getInstance().get(sql);
                    Iterator itr = emailInfoDO.getRows("AaaContactInfo");

                    while (itr.hasNext()) {
                        Row contactRow = (Row) itr.next();
                        String email = (String) contactRow.get("EMAILID");

                        if (email != null && !email.isEmpty()) {
                            // The email-to-user cache is keyed by lower-cased address, so the
                            // address is lower-cased before eviction; empty addresses are skipped.
                            CacheUtil.removeFromLRUCache("EMAIL_USERID_CACHE", email.toLowerCase());
                        }
                    }

                }
            }

            //Updating the reporting-to of users reporting to the blocked users
            if (userID != null) {
                // Users reporting to the blocked ones are updated before the blocked users' roles
                // are deleted and the transaction commits.
                updateReportingto(userID);
            }
            //Deleting user role records for the blocked users
            RoleUtils.getInstance().deleteUserRoles(userID);

            ResourcesUtil.getInstance().getUserTransaction().commit();
        } catch (Exception e) {
            ServiceDeskUtil.rollback("Exception while blocking requesters, so rolling back");
            logger.log(Level.SEVERE, " Exception while blocking requesters ", e);
        }
    }

    /**
     * Single-user form of the array version.
     */
    public void unBlockRequesters(Long userId) throws Exception {
        Long userList[] = {userId};
        this.unBlockRequesters(userList);
    }

    public void unBlockRequesters(Long[] userID) throws Exception {
        // Only STATUS returns to ACTIVE; logins, CAB membership and roles removed by
        // blockUserDetails are not recreated here, and no transaction is opened.
        Criteria c1 = new Criteria(Column.getColumn("SDUser", "USERID"), userID, QueryConstants.IN);
        DataObject updtUserState = DataAccessUtil.getInstance().get("SDUser", c1);
        updtUserState.set("SDUser", "STATUS", "ACTIVE");
        ResourcesUtil.getInstance().update(updtUserState);
        logger.log(Level.FINE, "The user has been updated successfully with status as ACTIVE");
    }

    public String getAccMgrNameWithIcon(String reqName, Long userId) throws Exception {

        ResourceBundle bnd = ResourcesUtil.getInstance().getResourceBundle();
        StringBuffer value = new StringBuffer();
        // Icons are shown only to a Technician viewer when the user holds SDAccountManager;
        // everyone else gets the escaped name in a plain span.
        Boolean isAccMgr = ServiceDeskUtil.getInstance().isUserContainsRole("SDAccountManager", userId);
        if (isAccMgr != null && isAccMgr && "Technician".equals(ServiceDeskUtil.getInstance().getUserType())) {
            Boolean isPOC = ServiceDeskUtil.getInstance().isUserContainsRole("SDPointOfContact", userId);
            // A user who is also point of contact gets the contact icon instead, if the
            // is_point_of_contact key is allowed; otherwise the account-manager icon needs the
            // is_account_manager key.
            if (isPOC && MSPUserAPIUtil.getInstance().getAllowedAPIKeys().contains("is_point_of_contact")) {
                return this.getPOCNameWithIcon(reqName);
            }
            if (MSPUserAPIUtil.getInstance().getAllowedAPIKeys().contains("is_account_manager")) {
                value.append("<span>");
                value.append("<span class=\"disp-c\">");
                value.append(escapeHtml(reqName));
                value.append("</span>");
                value.append("<span class=\"disp-c\">");
                value.append("<span class=\"disp-ib cspr icon-sm account-manager-icon ml5\" title=\" " + bnd.getString("sdp.admin.account.accmanager") + " \"></span>");
                value.append("</span>");
                value.append("</span>");
                return value.toString();
            }
        }
        value.append("<span>");
        value.append(escapeHtml(reqName));
        value.append("</span>");
        return value.toString();

    }

    /**
     * Same markup shape as the account-manager branch, with the user-md icon and the
     * point-of-contact label from the resource bundle.
     */
    private String getPOCNameWithIcon(String reqName) throws Exception {

        ResourceBundle bnd = ResourcesUtil.getInstance().getResourceBundle();
        StringBuffer value = new StringBuffer();
        value.append("<span>");
        value.append("<span class=\"disp-c\">");
        value.append(escapeHtml(reqName));
        value.append("</span>");
        value.append("<span class=\"disp-c\">");
        value.append("<span class=\"disp-ib cspr icon-sm user-md ml5\" title=\"" + bnd.getString("sdp.msp.account.pointofcontact") + "\"></span>");
        value.append("</span>");
        value.append("</span>");

        return value.toString();
    }

    /**
     * Escapes the five HTML-special characters, for example a<"b" becomes a&lt;&quot;b&quot;. A
     * null input gives null.
     */
    private static String escapeHtml(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(text.length());
        // Works character by character; the builder starts at the input length and grows as
        // escapes lengthen the text.
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    @Override
    public boolean isBlockedUser(Long userID) throws Exception {
        if (userID != null) {
            // Reads the cached user data object; false is returned when the id is null, nothing is
            // cached or it has no SDUser table, and only an exact BLOCKED status counts.
            DataObject dob = ServiceDeskUtil.getInstance().getUserFromLRUCache(userID);
            if (dob != null && dob.containsTable("SDUser")) {
                return "BLOCKED".equals(dob.getFirstValue("SDUser", "STATUS"));
            }
        }
        return false;
    }

    @Override
    public void updateDeptForUsers(String[] userIds1, String deptId) throws Exception {
        // The base class moves the users first; then every moved point of contact is demoted to
        // account manager and its POCID cleared.
        super.updateDeptForUsers(userIds1, deptId);
        Long[] userIds = new Long[userIds1.length];
        int count = 0;
        for (int i = 0; i < userIds1.length; i++) {
            Long userId = new Long(userIds1[i]);
            if (ServiceDeskUtil.getInstance().isUserContainsRole("SDPointOfContact", userId)) {
                this.convertPointOfContactToAccMgr(userId);
                // count packs the converted ids at the front of userIds.
                userIds[count++] = userId;
            }
        }
        if (userIds.length > 0) {
            this.removePOCFromDB(userIds);
        }
    }

    public void handleHistoryForPocandAccMgr(Long userId, String role, String newValue, String oldValue) throws Exception {
    }

    private  void convertJSONArrayEmailDsToString(JSONArray emailIDsArray,ArrayList emailsList){ // collects the email ids of the JSON objects into the list
	    // getString throws a JSONException if an entry has no email_id, and a null array fails, so
	    // the JSON path needs TO, CC and BCC all present.
	    for (int i=0;i<emailIDsArray.length();i++) {
		    JSONObject emailIDObj = emailIDsArray.getJSONObject(i);
		    emailsList.add(emailIDObj.getString("email_id"));
	    }
    }   
    private void removeBlockedMailIDs(JSONArray emailIDsArray,ArrayList blockedMails) {
	   for(int i=0;i<emailIDsArray.length();i++) {
		    JSONObject emailIDObj = emailIDsArray.getJSONObject(i);
		    // After a removal the next element shifts into slot i, so i is stepped back to check
		    // it. For example [a, b, b, c] with b blocked: i=1 removes b, i returns to 1 and
		    // removes the second b, leaving [a, c].
		    if(blockedMails.contains(emailIDObj.getString("email_id"))) {
			    emailIDsArray.remove(i);
			    i--;
		    }
	   }
    }

    private String removeBlockedMailIDs(String emailIDsString,ArrayList blockedMails) {
	    // Splits on commas with no trimming, removes each blocked address, and joins with commas;
	    // "a,b,c" with b blocked gives "a,c".
	    ArrayList emailsStringList = new ArrayList(Arrays.asList(emailIDsString.split(",")));
	    for (int i=0;i<blockedMails.size();i++){
		if(emailsStringList.contains(blockedMails.get(i))) {
		    emailsStringList.remove(blockedMails.get(i));
		}
	    }
	    emailIDsString = String.join(",",emailsStringList);
	    return emailIDsString;
    }
    
    public HashMap getNonBlockedEmailIdsOnly(HashMap<String, Object> emailIds) throws Exception {
		StringBuffer orgUserList = new StringBuffer();
		ArrayList blockedMails = new ArrayList();
		String emailString = null;
		String emailsArray[] = null;
		
		// JSON input gathers TO, CC and BCC; string input uses TO plus CC when present, joined by
		// a comma, and BCC is not read.
		if( emailIds.get("TO") instanceof  JSONArray ){
			ArrayList<String> emailList = new ArrayList();
			convertJSONArrayEmailDsToString((JSONArray)emailIds.get("TO"),emailList);
			convertJSONArrayEmailDsToString((JSONArray)emailIds.get("CC"),emailList);
			convertJSONArrayEmailDsToString((JSONArray)emailIds.get("BCC"),emailList);
			emailsArray = emailList.toArray(new String[0]);
		}else {
			emailString = (String) emailIds.get("TO");
			emailString = emailIds.get("CC") != null ? emailString + "," + emailIds.get("CC") : emailString;
			emailsArray = emailString.split(",");
		}
		
		// Pages 100 users per call: start_index runs 1, 101, 201 and so on while has_more_rows is
		// true.
		boolean hasMoreRows = true;
		int start_index = 1;
		
		if (emailsArray != null && emailsArray.length > 0) 
		{
			while(hasMoreRows)
			{
				JSONObject inputData = new JSONObject();
				JSONObject listInfoData = new JSONObject();
				JSONArray childCriterialArray = new JSONArray();
				
				listInfoData.put("row_count", "100");
				listInfoData.put("start_index",start_index);
			
				JSONObject childSearchCriteriaData = new JSONObject();
				childSearchCriteriaData.put("field", "email_id");
				childSearchCriteriaData.put("values", emailsArray);
				childSearchCriteriaData.put("condition", "in");
				childSearchCriteriaData.put("logical_operator", "AND");
				childCriterialArray.put(childSearchCriteriaData);

				JSONObject searchCriteriaData = new JSONObject();
				// Searches users whose org_user_status is BLOCKED and whose email_id is in the
				// collected list, combined by AND.
				searchCriteriaData.put("field", "org_user_status");
				searchCriteriaData.put("value", "BLOCKED");
				searchCriteriaData.put("condition", "is");
				searchCriteriaData.put("children", childCriterialArray);
				listInfoData.put("search_criteria", searchCriteriaData);

				inputData.put("list_info", listInfoData);

				APIRequest userApiRequest = null;
				// The user API is called with the account thread-local set to 0, and the caller's
				// account id is restored in finally whatever the outcome.
				Long accountId = AccountThreadLocal.getAccountId();
				try 
				{
					AccountThreadLocal.setAccountId(0L);
					userApiRequest = SDPAPIUtil.invokeAPICall("user", null, EntityOperation.GET, inputData, null, null, true, ServiceDeskUtil.getInstance().getUserIdFromAPIContext(), false, null);
				} 
				catch(Exception e) 
				{
					logger.log(Level.SEVERE,"Exception occured while getting blocked users {0}", e);
				} 
				finally
				{
					AccountThreadLocal.setAccountId(accountId);
				}

				JSONArray usersArray = userApiRequest.result.getResultJSON(EntityOperation.GET).getJSONArray("users");

				//page through the results when there are more blocked users than the row count
				hasMoreRows = userApiRequest.result.getResultJSON(EntityOperation.GET).getJSONObject("list_info").optBoolean("has_more_rows");
				if(hasMoreRows){		
					start_index = start_index+100;
				}

				Iterator usersIter = usersArray.iterator();
				while(usersIter.hasNext())
				{
					JSONObject emailIdObj = (JSONObject)usersIter.next();
					String blockedMailId = emailIdObj.optString("email_id");
					if(blockedMailId != null && !blockedMailId.isEmpty()){
						blockedMails.add(blockedMailId);
					}
					
				}	
			}
			
		}
		
		// removing the ids from main email lists
		if (blockedMails.size() > 0) 
		{ 
			// The lists are rewritten inside emailIds: the string form replaces TO and CC with
			// filtered strings, the JSON form removes entries from the arrays themselves.
			if( emailIds.get("TO") instanceof String ){
				emailIds.put("TO", removeBlockedMailIDs((String)emailIds.get("TO"), blockedMails));
				if(emailIds.get("CC")!=null)
					emailIds.put("CC", removeBlockedMailIDs((String)emailIds.get("CC"), blockedMails));
				}else{
					removeBlockedMailIDs((JSONArray)emailIds.get("TO"), blockedMails);
					removeBlockedMailIDs((JSONArray)emailIds.get("CC"), blockedMails);
					removeBlockedMailIDs((JSONArray)emailIds.get("BCC"), blockedMails);
					}
		}
		return emailIds;
    }
    
    /**
     * Joins SDUser to its contact rows and returns all columns of users whose STATUS is BLOCKED
     * and whose address is one of mailIDsArray.
     */
    public DataObject getBlockedMailIds(String[] mailIDsArray) throws Exception {
        SelectQueryImpl blockedMailQuery = new SelectQueryImpl(Table.getTable("SDUser"));
        blockedMailQuery.addJoin(new Join("SDUser", "AaaUserContactInfo", new String[]{"USERID"}, new String[]{"USER_ID"}, Join.INNER_JOIN));
        blockedMailQuery.addJoin(new Join("AaaUserContactInfo", "AaaContactInfo", new String[]{"CONTACTINFO_ID"}, new String[]{"CONTACTINFO_ID"}, Join.INNER_JOIN));
        blockedMailQuery.addSelectColumn(Column.getColumn("SDUser", "*"));
        blockedMailQuery.addSelectColumn(Column.getColumn("AaaUserContactInfo", "*"));
        blockedMailQuery.addSelectColumn(Column.getColumn("AaaContactInfo", "*"));
        Criteria c = new Criteria(Column.getColumn("SDUser", "STATUS"), "BLOCKED", QueryConstants.EQUAL);
        c = c.and(new Criteria(Column.getColumn("AaaContactInfo", "EMAILID"), mailIDsArray, QueryConstants.IN));
        blockedMailQuery.setCriteria(c);
        DataObject blockedMailDO = DataAccessUtil.getInstance().get(blockedMailQuery);
       	return blockedMailDO;
    }
    
    public Long associateAccountMangerToInstance(Long userID) throws Exception {
		Long toReturn = null;
		// Calls the account_manager API with the associate_to_instance action for this user.
		APIResult result = SDPAPIUtil.invokeAPICall("account_manager", userID, EntityOperation.ADD, null, null, "associate_to_instance", false, null, false, null).result;
		JSONObject statusObj = result.er.getResultJSON(EntityOperation.ADD);
		// A non-success status is logged with the portal and user and thrown; success returns
		// userID, and a response without the associate_to_instance key returns null.
		if(statusObj.has("associate_to_instance")) {
			JSONObject resStatus = statusObj.getJSONObject("associate_to_instance").getJSONObject("response_status");
			if(!"success".equals(resStatus.getString("status"))) {
				logger.log(Level.INFO, "PORTALID : "+ MDHThreadLocal.getHelpdesk());
				logger.log(Level.INFO, "USERID : "+ userID);
				logger.log(Level.INFO, "Exception while trying to import users into the instance : "+resStatus.getString("message"));
				throw new Exception("Exception while trying to import account managers into the instance");
				}
			else {
				toReturn = userID;
				}
			}
		return toReturn;
    }

}
