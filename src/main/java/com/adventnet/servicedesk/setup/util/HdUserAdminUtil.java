/*
 * Writes and reads the desk's user records through the persistence layer. New and edited users are
 * built as one DataObject of linked rows (AaaUser, SDUser, UserManager, CI, UserDepartment, login
 * and e-mail rows) and stored with a single add or update, while the smaller helpers run direct
 * select, update and delete queries. addUserDetails and updateUserDetails both call addDomainName
 * first and saveLoginAndMail before storing, so login and address rows go out in the same write as
 * the user. Department changes are copied onto the site of the user's CI through MSPCMDBUtil.
 * getInstance returns the registered UserAdminUtil when it is of this type, so overrides of these
 * methods take effect.
 */
package com.adventnet.servicedesk.setup.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.cmdb.util.MSPCMDBUtil;
import com.adventnet.servicedesk.setup.form.MSPRequesterDefForm;
import com.adventnet.servicedesk.setup.form.RequesterDefForm;
import com.adventnet.servicedesk.setup.form.TechnicianDefForm;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.utils.CustomModuleUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Saving users (SDUser with its AaaUser and department rows), their login account and roles,
 * domains and technician groups.
 */
public class HdUserAdminUtil extends UserAdminUtil {

	private static final Logger LOGGER = Logger.getLogger(HdUserAdminUtil.class.getName());

	public HdUserAdminUtil() {
	}

	/** The registered user util when it saves users (the MSP one), else a plain saving util. */
	public static HdUserAdminUtil getInstance() {
		// A registered util of another type is not reused: each such call builds a fresh instance,
		// which keeps no state of its own.
		UserAdminUtil util = UserAdminUtil.getInstance();
		return util instanceof HdUserAdminUtil ? (HdUserAdminUtil) util : new HdUserAdminUtil();
	}

	/** The login account (AaaAccount.ACCOUNT_ID) of the user, or null when he has no login. */
	public Long getAccountID(Long userId) throws Exception {
		SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("AaaLogin"));
		// The inner join drops logins that have no AaaAccount row, so such a user also gets null.
		sq.addJoin(new Join("AaaLogin", "AaaAccount", new String[] { "LOGIN_ID" }, new String[] { "LOGIN_ID" }, Join.INNER_JOIN));
		sq.addSelectColumn(Column.getColumn("AaaLogin", "LOGIN_ID"));
		sq.addSelectColumn(Column.getColumn("AaaAccount", "ACCOUNT_ID"));
		sq.addSelectColumn(Column.getColumn("AaaAccount", "LOGIN_ID"));
		sq.setCriteria(new Criteria(Column.getColumn("AaaLogin", "USER_ID"), userId, QueryConstants.EQUAL));
		DataObject dobj = DataAccessUtil.getInstance().get(sq);
		// When the login has several accounts, getFirstValue picks one of them.
		return dobj.containsTable("AaaAccount") ? (Long) dobj.getFirstValue("AaaAccount", "ACCOUNT_ID") : null;
	}

	public Long getRoleId(String roleName) throws Exception {
		Criteria crit = new Criteria(Column.getColumn("AaaRole", "NAME"), roleName, QueryConstants.EQUAL);
		// Reads ROLE_ID from the AaaRole row whose NAME equals roleName exactly.
		return (Long) DBUtilities.getInstance().getResultObject("AaaRole", crit, "ROLE_ID");
	}

	/** Users who report to any of the given users no longer report to anyone. */
	public void updateReportingto(Long[] userIds) throws Exception {
		// One bulk UPDATE on SDUser: the users in userIds are not changed themselves, and only the
		// users who report to them lose the link.
		UpdateQueryImpl uq = new UpdateQueryImpl("SDUser");
		uq.setUpdateColumn("REPORTINGTO", null);
		uq.setCriteria(new Criteria(Column.getColumn("SDUser", "REPORTINGTO"), userIds, QueryConstants.IN));
		ResourcesUtil.getInstance().update(uq);
	}

	/** The id of the domain of that name, added when it is not known yet; null for no name. */
	protected Long addDomainName(String strDomainName) throws Exception {
		// Null, empty and blank names store nothing. The name is trimmed before both the lookup
		// and the insert, so ' corp ' and 'corp' share one row.
		if (strDomainName == null || strDomainName.trim().isEmpty()) {
			return null;
		}
		Criteria crit = new Criteria(Column.getColumn("DomainInfo", "DOMAINNAME"), strDomainName.trim(), QueryConstants.EQUAL);
		Long domainId = (Long) DBUtilities.getInstance().getResultObject("DomainInfo", crit, "DOMAINID");
		if (domainId == null) {
			DataObject domainDO = ResourcesUtil.getInstance().constructDataObject();
			Row domainRow = new Row("DomainInfo");
			domainRow.set("DOMAINNAME", strDomainName.trim());
			domainDO.addRow(domainRow);
			// DOMAINID is generated on add, so it is read from the DataObject that the add
			// returns.
			domainDO = ResourcesUtil.getInstance().add(domainDO);
			domainId = (Long) domainDO.getFirstValue("DomainInfo", "DOMAINID");
		}
		return domainId;
	}

	/**
	 * Stores a new user: AaaUser (the form's name), SDUser (type, description, status ACTIVE), UserManager, the
	 * user's CI (of type requester or technician, in the site of his department; SDUser.CIID), his
	 * UserDepartment (the form's department; none named: the Unassigned department of the
	 * organisation's default site, set on the form), and the form's login name and e-mail addresses (see
	 * saveLoginAndMail). Returns the stored DataObject (SDUser.USERID is the new id); rows the caller
	 * adds to it afterwards are written by the caller's update.
	 */
	public DataObject addUserDetails(RequesterDefForm form, String userType, boolean isAssetExplorer, String strDomainName, boolean isFromExporImort, boolean isLog) throws Exception {
		// Makes sure the domain exists before the login row names it; the returned id is not
		// needed here.
		addDomainName(strDomainName);
		DataObject userDO = ResourcesUtil.getInstance().constructDataObject();
		Row aaaUserRow = new Row("AaaUser");
		// A missing user name stores an empty FIRST_NAME, which also becomes the CI name below.
		aaaUserRow.set("FIRST_NAME", form.getUserName() == null ? "" : form.getUserName().trim());
		userDO.addRow(aaaUserRow);
		Row sdUserRow = new Row("SDUser");
		// The USER_ID of the unsaved AaaUser row links SDUser and the rows below to it. The real
		// id is known only after the add at the end, which is why the log reads it from the
		// returned DataObject.
		sdUserRow.set("USERID", aaaUserRow.get("USER_ID"));
		// Any userType other than exactly 'Technician' stores a requester.
		sdUserRow.set("USERTYPE", "Technician".equals(userType) ? "Technician" : "Requester");
		sdUserRow.set("STATUS", "ACTIVE");
		sdUserRow.set("DESCRIPTION", form.getDescription());
		userDO.addRow(sdUserRow);
		// his manager role (none yet), which granting the account manager role sets
		Row managerRow = new Row("UserManager");
		managerRow.set("USERID", aaaUserRow.get("USER_ID"));
		userDO.addRow(managerRow);
		Row ciRow = new Row("CI");
		// The CI entity follows the same rule: the technician entity for 'Technician' and the
		// requester entity for everything else.
		ciRow.set("ENTITY_ID", CustomModuleUtil.getEntityID("Technician".equals(userType) ? "technician" : "requester"));
		ciRow.set("CINAME", aaaUserRow.get("FIRST_NAME"));
		userDO.addRow(ciRow);
		sdUserRow.set("CIID", ciRow.get("CIID"));
		// A blank department field is replaced on the caller's form by the id of the MSP
		// organization's default department. When there is no default, the field becomes null and
		// no UserDepartment row is written.
		if (form.getDeptName() == null || form.getDeptName().trim().isEmpty()) {
			Long deptId = MSPFactory.getMSPDeskUtil().getDefaultDepartmentForAccount(AccountUtil.getInstance().getMSPOrganization());
			form.setDeptName(deptId == null ? null : deptId.toString());
		}
		if (form.getDeptName() != null && !form.getDeptName().trim().isEmpty()) {
			Row deptRow = new Row("UserDepartment");
			deptRow.set("USERID", aaaUserRow.get("USER_ID"));
			// The department field holds the department id as text, so a non-numeric value throws
			// NumberFormatException before anything is stored.
			deptRow.set("DEPTID", Long.valueOf(form.getDeptName().trim()));
			userDO.addRow(deptRow);
			// The CI's SITEID is the department's SITEID from DepartmentDefinition; without a
			// department the CI gets no site.
			ciRow.set("SITEID", DBUtilities.getInstance().getResultObject("DepartmentDefinition", new Criteria(Column.getColumn("DepartmentDefinition", "DEPTID"), deptRow.get("DEPTID"), QueryConstants.EQUAL), "SITEID"));
		}
		// Login and address rows are added to userDO here so that the single add below writes the
		// user, his login and his addresses together.
		saveLoginAndMail(form, aaaUserRow.get("USER_ID"), userDO, strDomainName, true);
		userDO = ResourcesUtil.getInstance().add(userDO);
		if (isLog) {
			LOGGER.log(Level.INFO, "User {0} added", userDO.getFirstValue("SDUser", "USERID"));
		}
		return userDO;
	}

	/**
	 * Stores the form's name (when given), description, department (the user's CI moves to the site of
	 * a new department), login name and e-mail addresses for the user. Returns the stored DataObject;
	 * rows the caller adds to it afterwards are written by the caller's update.
	 */
	public DataObject updateUserDetails(RequesterDefForm form, String userType, boolean isAssetExplorer, String strDomainName, boolean isFromExporImort, boolean isLog) throws Exception {
		addDomainName(strDomainName);
		// form.getUserID() must hold the numeric id of an existing user.
		Long userId = Long.valueOf(form.getUserID());
		DataObject userDO = ResourcesUtil.getInstance().get("SDUser", new Criteria(Column.getColumn("SDUser", "USERID"), userId, QueryConstants.EQUAL));
		DataObject deptDO = ResourcesUtil.getInstance().get("UserDepartment", new Criteria(Column.getColumn("UserDepartment", "USERID"), userId, QueryConstants.EQUAL));
		// The user's department row is merged into the SDUser data so that one update writes both.
		userDO.merge(deptDO);
		// A blank name leaves the stored FIRST_NAME as it is.
		if (form.getUserName() != null && !form.getUserName().trim().isEmpty()) {
			DataObject nameDO = ResourcesUtil.getInstance().get("AaaUser", new Criteria(Column.getColumn("AaaUser", "USER_ID"), userId, QueryConstants.EQUAL));
			nameDO.set("AaaUser", "FIRST_NAME", form.getUserName().trim());
			userDO.merge(nameDO);
		}
		// For an existing user, saveLoginAndMail deletes his old addresses at once, before the
		// update below writes the new ones.
		saveLoginAndMail(form, userId, userDO, strDomainName, false);
		Row sdUserRow = userDO.getRow("SDUser");
		// A null description keeps the stored one, while an empty string clears it.
		if (sdUserRow != null && form.getDescription() != null) {
			sdUserRow.set("DESCRIPTION", form.getDescription());
			userDO.updateRow(sdUserRow);
		}
		// A blank department field leaves the department unchanged.
		if (form.getDeptName() != null && !form.getDeptName().trim().isEmpty()) {
			Long deptId = Long.valueOf(form.getDeptName().trim());
			Row deptRow = userDO.getRow("UserDepartment");
			if (deptRow == null) {
				deptRow = new Row("UserDepartment");
				deptRow.set("USERID", userId);
				deptRow.set("DEPTID", deptId);
				userDO.addRow(deptRow);
			} else if (!deptId.equals(deptRow.get("DEPTID"))) {
				deptRow.set("DEPTID", deptId);
				userDO.updateRow(deptRow);
				MSPCMDBUtil.getInstance().updateCITablesSiteIdForUserDeptChange(new Object[] { userId }, deptId.toString());
			}
		}
		// Writes every change gathered in userDO in one update: name, description, department, a
		// login rename or a new login.
		userDO = ResourcesUtil.getInstance().update(userDO);
		if (isLog) {
			LOGGER.log(Level.INFO, "User {0} updated", userId);
		}
		return userDO;
	}

	/**
	 * Adds to userDO the rows for the form's login name and e-mail addresses of the user: a login
	 * name gives AaaLogin (in the directory domain when one is given; renamed when he has one) with
	 * its AaaAccount, which holds his roles; of the requester or technician form's comma-separated
	 * e-mail list the first address is his contact address (AaaContactInfo, replaced on each save) and
	 * the others are further addresses (RequesterEMailIDs).
	 */
	private void saveLoginAndMail(RequesterDefForm form, Object userId, DataObject userDO, String strDomainName, boolean isAdd) throws Exception {
		// A blank login name leaves any existing login untouched, because no login is removed
		// here.
		String loginName = form.getLoginName() == null ? "" : form.getLoginName().trim();
		if (!loginName.isEmpty()) {
			// On add there is no stored login to look for, so a new one is always built.
			DataObject loginDO = isAdd ? null : ResourcesUtil.getInstance().get("AaaLogin", new Criteria(Column.getColumn("AaaLogin", "USER_ID"), userId, QueryConstants.EQUAL));
			if (loginDO != null && loginDO.containsTable("AaaLogin")) {
				// An existing login is only renamed: its DOMAINNAME and account stay as they are,
				// even when strDomainName differs.
				loginDO.set("AaaLogin", "NAME", loginName);
				userDO.merge(loginDO);
			} else {
				Row loginRow = new Row("AaaLogin");
				loginRow.set("USER_ID", userId);
				loginRow.set("NAME", loginName);
				if (strDomainName != null && !strDomainName.trim().isEmpty()) {
					loginRow.set("DOMAINNAME", strDomainName.trim());
				}
				userDO.addRow(loginRow);
				Row accountRow = new Row("AaaAccount");
				// The account is tied to the login through the LOGIN_ID of the unsaved login row.
				accountRow.set("LOGIN_ID", loginRow.get("LOGIN_ID"));
				userDO.addRow(accountRow);
			}
		}
		// Only the MSP requester form and the technician form carry an address list; any other
		// form gives null.
		String emailList = form instanceof MSPRequesterDefForm ? ((MSPRequesterDefForm) form).getEmailList()
				: form instanceof TechnicianDefForm ? ((TechnicianDefForm) form).getEmailList() : null;
		// A null list leaves the stored addresses alone. An empty string is not null, so on update
		// it clears every address and adds none.
		if (emailList == null) {
			return;
		}
		if (!isAdd) {
			Criteria userCrit = new Criteria(Column.getColumn("AaaUserContactInfo", "USER_ID"), userId, QueryConstants.EQUAL);
			Object[] contactIds = DBUtilities.getInstance().getResultVector("AaaUserContactInfo", userCrit, "CONTACTINFO_ID").toArray();
			if (contactIds.length > 0) {
				// Contact rows are found through the CONTACTINFO_ID values of the link table; when
				// there are none, no delete is issued.
				ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("AaaContactInfo", "CONTACTINFO_ID"), contactIds, QueryConstants.IN));
			}
			ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("RequesterEMailIDs", "USERID"), userId, QueryConstants.EQUAL));
		}
		boolean first = true;
		for (String address : emailList.split(",")) {
			if (address.trim().isEmpty()) {
				continue;
			}
			if (first) {
				Row contactRow = new Row("AaaContactInfo");
				contactRow.set("EMAILID", address.trim());
				userDO.addRow(contactRow);
				Row userContactRow = new Row("AaaUserContactInfo");
				userContactRow.set("USER_ID", userId);
				userContactRow.set("CONTACTINFO_ID", contactRow.get("CONTACTINFO_ID"));
				userDO.addRow(userContactRow);
				first = false;
			} else {
				Row mailRow = new Row("RequesterEMailIDs");
				mailRow.set("USERID", userId);
				mailRow.set("EMAILID", address.trim());
				userDO.addRow(mailRow);
			}
		}
	}

	/** Every group (queue) that is not deleted: id -> name (a site's group named by getGroupName). */
	public HashMap getQueuesforTechnician() throws Exception {
		HashMap queues = new HashMap();
		Criteria crit = new Criteria(Column.getColumn("QueueDefinition", "ISDELETED"), Boolean.FALSE, QueryConstants.EQUAL);
		DataObject queueDO = DataAccessUtil.getInstance().get("QueueDefinition", crit);
		// Keys are QUEUEID values, and a group with no site keeps its plain name.
		for (Iterator it = queueDO.getRows("QueueDefinition"); it.hasNext();) {
			Row row = (Row) it.next();
			Long siteId = (Long) row.get("SITEID");
			String name = (String) row.get("QUEUENAME");
			// Site groups get getGroupName's label, e.g. site 'Chennai' and group 'Network' give
			// 'Chennai, Network'. The site name is looked up once per row.
			queues.put(row.get("QUEUEID"), siteId == null ? name : getGroupName(name, ServiceDeskUtil.getInstance().getSiteName(siteId), siteId));
		}
		return queues;
	}

	/** The name a site's group is shown with. */
	protected String getGroupName(String groupName, String siteName, Long siteID) throws Exception {
		return siteName + ", " + groupName;
	}

	/** The ids of the technician's groups that belong to no site; null: none (the plain desk has site groups only). */
	public Vector<String> getReferGroupForTech(String technicianID) throws Exception {
		return null;
	}

	/** The VIP icon settings (VipIcon). */
	public DataObject getVipDo() throws Exception {
		// A null criteria reads every VipIcon row.
		return DataAccessUtil.getInstance().get("VipIcon", (Criteria) null);
	}

	/** The user's name, HTML-escaped, as shown in the user lists. */
	public String getAccMgrNameWithIcon(String reqName, Long userId) throws Exception {
		// The name is escaped so it shows as text, and a null name gives an empty span.
		return "<span>" + (reqName == null ? "" : ServiceDeskUtil.escapeHtml(reqName)) + "</span>";
	}

	/**
	 * The requesters (AaaUser with SDUser) of the requester list: those with the e-mail address and
	 * of the account (getUserSelectQuery; null: any), whose name contains the search text (ignoring
	 * case; null: any).
	 */
	public DataObject getRequesters(String emailId, String searchText, Long accID) throws Exception {
		// No first-name condition is passed. accID goes on to getUserSelectQuery, whose version in
		// this class builds no condition from it.
		SelectQueryImpl sq = getUserSelectQuery(emailId, null, accID);
		// The inner join keeps only AaaUser rows that have an SDUser row.
		sq.addJoin(new Join("AaaUser", "SDUser", new String[] { "USER_ID" }, new String[] { "USERID" }, Join.INNER_JOIN));
		sq.addSelectColumn(Column.getColumn("SDUser", "*"));
		Criteria crit = new Criteria(Column.getColumn("SDUser", "USERTYPE"), "Requester", QueryConstants.EQUAL);
		if (searchText != null) {
			crit = crit.and(new Criteria(Column.getColumn("AaaUser", "FIRST_NAME"), searchText, 12, false));
		}
		// getUserSelectQuery leaves the criteria null when no e-mail is given, so the requester
		// condition then stands alone; otherwise the two are ANDed.
		sq.setCriteria(sq.getCriteria() == null ? crit : sq.getCriteria().and(crit));
		return DataAccessUtil.getInstance().get(sq);
	}

	/** The ids of the groups the technician belongs to. */
	public Object[] getUserQueueIDs(Long technicianID) throws Exception {
		Criteria crit = new Criteria(Column.getColumn("Queue_Technician", "TECHNICIANID"), technicianID, QueryConstants.EQUAL);
		DataObject qtDO = DataAccessUtil.getInstance().get("Queue_Technician", crit);
		ArrayList ids = new ArrayList();
		// A technician who is in no group gets an empty array, not null.
		for (Iterator it = qtDO.getRows("Queue_Technician"); it.hasNext();) {
			ids.add(((Row) it.next()).get("QUEUEID"));
		}
		return ids.toArray();
	}

	/** Users by e-mail address and/or first name (a null value is not a condition). */
	protected SelectQueryImpl getUserSelectQuery(String emailId, String userFirstName, Long accID) throws Exception {
		SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("AaaUser"));
		sq.addSelectColumn(Column.getColumn("AaaUser", "*"));
		Criteria crit = null;
		if (emailId != null) {
			// Matching on e-mail needs inner joins through AaaUserContactInfo to AaaContactInfo,
			// so users without contact info drop out of the result.
			sq.addJoin(new Join("AaaUser", "AaaUserContactInfo", new String[] { "USER_ID" }, new String[] { "USER_ID" }, Join.INNER_JOIN));
			sq.addJoin(new Join("AaaUserContactInfo", "AaaContactInfo", new String[] { "CONTACTINFO_ID" }, new String[] { "CONTACTINFO_ID" }, Join.INNER_JOIN));
			sq.addSelectColumn(Column.getColumn("AaaUserContactInfo", "*"));
			sq.addSelectColumn(Column.getColumn("AaaContactInfo", "*"));
			crit = new Criteria(Column.getColumn("AaaContactInfo", "EMAILID"), emailId, QueryConstants.EQUAL, false);
		}
		if (userFirstName != null) {
			Criteria nameCrit = new Criteria(Column.getColumn("AaaUser", "FIRST_NAME"), userFirstName, QueryConstants.EQUAL, false);
			crit = crit == null ? nameCrit : crit.and(nameCrit);
		}
		// With both values null the query has no criteria and selects every AaaUser row.
		sq.setCriteria(crit);
		return sq;
	}

	/** Moves the users to the department; their CIs move to its site. */
	public void updateDeptForUsers(String[] userIds, String deptId) throws Exception {
		Long[] ids = new Long[userIds.length];
		// Each id must be numeric; a bad one throws NumberFormatException before any update runs.
		for (int i = 0; i < userIds.length; i++) {
			ids[i] = Long.valueOf(userIds[i]);
		}
		UpdateQueryImpl uq = new UpdateQueryImpl("UserDepartment");
		uq.setUpdateColumn("DEPTID", Long.valueOf(deptId));
		// The bulk update changes only existing UserDepartment rows, so a user without one does
		// not get one.
		uq.setCriteria(new Criteria(Column.getColumn("UserDepartment", "USERID"), ids, QueryConstants.IN));
		ResourcesUtil.getInstance().update(uq);
		// Runs after the department update, so the CI tables of the same users move to the new
		// department's site.
		MSPCMDBUtil.getInstance().updateCITablesSiteIdForUserDeptChange(ids, deptId);
	}

	public boolean isBlockedUser(Long userID) throws Exception {
		Criteria crit = new Criteria(Column.getColumn("SDUser", "USERID"), userID, QueryConstants.EQUAL);
		// Only the exact status 'BLOCKED' counts; any other status value gives false.
		return "BLOCKED".equals(DBUtilities.getInstance().getResultObject("SDUser", crit, "STATUS"));
	}
}
