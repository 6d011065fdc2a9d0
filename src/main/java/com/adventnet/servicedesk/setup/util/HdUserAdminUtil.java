package com.adventnet.servicedesk.setup.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.setup.form.RequesterDefForm;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.adventnet.servicedesk.utils.ResourcesUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * Saving users (SDUser with its AaaUser and department rows), their login account and roles,
 * domains and technician groups.
 */
public class HdUserAdminUtil extends UserAdminUtil {

	private static final Logger LOGGER = Logger.getLogger(HdUserAdminUtil.class.getName());

	public HdUserAdminUtil() {
	}

	/** The login account (AaaAccount.ACCOUNT_ID) of the user, or null when he has no login. */
	public Long getAccountID(Long userId) throws Exception {
		SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("AaaLogin"));
		sq.addJoin(new Join("AaaLogin", "AaaAccount", new String[] { "LOGIN_ID" }, new String[] { "LOGIN_ID" }, Join.INNER_JOIN));
		sq.addSelectColumn(Column.getColumn("AaaLogin", "LOGIN_ID"));
		sq.addSelectColumn(Column.getColumn("AaaAccount", "ACCOUNT_ID"));
		sq.addSelectColumn(Column.getColumn("AaaAccount", "LOGIN_ID"));
		sq.setCriteria(new Criteria(Column.getColumn("AaaLogin", "USER_ID"), userId, QueryConstants.EQUAL));
		DataObject dobj = DataAccessUtil.getInstance().get(sq);
		return dobj.containsTable("AaaAccount") ? (Long) dobj.getFirstValue("AaaAccount", "ACCOUNT_ID") : null;
	}

	public Long getRoleId(String roleName) throws Exception {
		Criteria crit = new Criteria(Column.getColumn("AaaRole", "NAME"), roleName, QueryConstants.EQUAL);
		return (Long) DBUtilities.getInstance().getResultObject("AaaRole", crit, "ROLE_ID");
	}

	/** Users who report to any of the given users no longer report to anyone. */
	public void updateReportingto(Long[] userIds) throws Exception {
		UpdateQueryImpl uq = new UpdateQueryImpl("SDUser");
		uq.setUpdateColumn("REPORTINGTO", null);
		uq.setCriteria(new Criteria(Column.getColumn("SDUser", "REPORTINGTO"), userIds, QueryConstants.IN));
		ResourcesUtil.getInstance().update(uq);
	}

	/** The id of the domain of that name, added when it is not known yet; null for no name. */
	protected Long addDomainName(String strDomainName) throws Exception {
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
			domainDO = ResourcesUtil.getInstance().add(domainDO);
			domainId = (Long) domainDO.getFirstValue("DomainInfo", "DOMAINID");
		}
		return domainId;
	}

	/**
	 * The user name typed on the form page: the form bean carries none, so it is the "userName"
	 * parameter of the page request held in MSPThreadLocal (key "15"), or "" without one.
	 */
	private String getUserNameFromRequest() {
		HashMap threadLocal = MSPThreadLocal.get();
		Object request = threadLocal != null ? threadLocal.get("15") : null;
		String userName = request instanceof HttpServletRequest ? ((HttpServletRequest) request).getParameter("userName") : null;
		return userName != null ? userName.trim() : "";
	}

	/**
	 * Stores a new user: AaaUser (name), SDUser (type, description, status ACTIVE) and, when the form names a
	 * department, UserDepartment. Returns the stored DataObject (SDUser.USERID is the new id); rows
	 * the caller adds to it afterwards are written by the caller's update.
	 */
	public DataObject addUserDetails(RequesterDefForm form, String userType, boolean isAssetExplorer, String strDomainName, boolean isFromExporImort, boolean isLog) throws Exception {
		addDomainName(strDomainName);
		DataObject userDO = ResourcesUtil.getInstance().constructDataObject();
		Row aaaUserRow = new Row("AaaUser");
		aaaUserRow.set("FIRST_NAME", getUserNameFromRequest());
		userDO.addRow(aaaUserRow);
		Row sdUserRow = new Row("SDUser");
		sdUserRow.set("USERID", aaaUserRow.get("USER_ID"));
		sdUserRow.set("USERTYPE", "Technician".equals(userType) ? "Technician" : "Requester");
		sdUserRow.set("STATUS", "ACTIVE");
		sdUserRow.set("DESCRIPTION", form.getDescription());
		userDO.addRow(sdUserRow);
		if (form.getDeptName() != null && !form.getDeptName().trim().isEmpty()) {
			Row deptRow = new Row("UserDepartment");
			deptRow.set("USERID", aaaUserRow.get("USER_ID"));
			deptRow.set("DEPTID", Long.valueOf(form.getDeptName().trim()));
			userDO.addRow(deptRow);
		}
		userDO = ResourcesUtil.getInstance().add(userDO);
		if (isLog) {
			LOGGER.log(Level.INFO, "User {0} added", userDO.getFirstValue("SDUser", "USERID"));
		}
		return userDO;
	}

	/**
	 * Stores the form's description and department for the user. Returns the stored DataObject;
	 * rows the caller adds to it afterwards are written by the caller's update.
	 */
	public DataObject updateUserDetails(RequesterDefForm form, String userType, boolean isAssetExplorer, String strDomainName, boolean isFromExporImort, boolean isLog) throws Exception {
		addDomainName(strDomainName);
		Long userId = Long.valueOf(form.getUserID());
		DataObject userDO = ResourcesUtil.getInstance().get("SDUser", new Criteria(Column.getColumn("SDUser", "USERID"), userId, QueryConstants.EQUAL));
		DataObject deptDO = ResourcesUtil.getInstance().get("UserDepartment", new Criteria(Column.getColumn("UserDepartment", "USERID"), userId, QueryConstants.EQUAL));
		userDO.merge(deptDO);
		Row sdUserRow = userDO.getRow("SDUser");
		if (sdUserRow != null && form.getDescription() != null) {
			sdUserRow.set("DESCRIPTION", form.getDescription());
			userDO.updateRow(sdUserRow);
		}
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
			}
		}
		userDO = ResourcesUtil.getInstance().update(userDO);
		if (isLog) {
			LOGGER.log(Level.INFO, "User {0} updated", userId);
		}
		return userDO;
	}

	/** Every group (queue) that is not deleted: id -> name. */
	public HashMap getQueuesforTechnician() throws Exception {
		HashMap queues = new HashMap();
		Criteria crit = new Criteria(Column.getColumn("QueueDefinition", "ISDELETED"), Boolean.FALSE, QueryConstants.EQUAL);
		DataObject queueDO = DataAccessUtil.getInstance().get("QueueDefinition", crit);
		for (Iterator it = queueDO.getRows("QueueDefinition"); it.hasNext();) {
			Row row = (Row) it.next();
			queues.put(row.get("QUEUEID"), row.get("QUEUENAME"));
		}
		return queues;
	}

	/** The ids of the groups the technician belongs to. */
	public Object[] getUserQueueIDs(Long technicianID) throws Exception {
		Criteria crit = new Criteria(Column.getColumn("Queue_Technician", "TECHNICIANID"), technicianID, QueryConstants.EQUAL);
		DataObject qtDO = DataAccessUtil.getInstance().get("Queue_Technician", crit);
		ArrayList ids = new ArrayList();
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
		sq.setCriteria(crit);
		return sq;
	}

	/** Moves the users to the department. */
	public void updateDeptForUsers(String[] userIds, String deptId) throws Exception {
		Long[] ids = new Long[userIds.length];
		for (int i = 0; i < userIds.length; i++) {
			ids[i] = Long.valueOf(userIds[i]);
		}
		UpdateQueryImpl uq = new UpdateQueryImpl("UserDepartment");
		uq.setUpdateColumn("DEPTID", Long.valueOf(deptId));
		uq.setCriteria(new Criteria(Column.getColumn("UserDepartment", "USERID"), ids, QueryConstants.IN));
		ResourcesUtil.getInstance().update(uq);
	}

	public boolean isBlockedUser(Long userID) throws Exception {
		Criteria crit = new Criteria(Column.getColumn("SDUser", "USERID"), userID, QueryConstants.EQUAL);
		return "BLOCKED".equals(DBUtilities.getInstance().getResultObject("SDUser", crit, "STATUS"));
	}
}
