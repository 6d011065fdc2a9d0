/*
 * Reads and updates requests and the data around them. Definition lookups go through DEFINITIONS,
 * a column-to-table map filled at class load and read under its own lock; getDefinition queries
 * it, and resolveColumnValue uses it to turn ids into names. Requester access is computed in two
 * matching forms: checkUserAccessPersmission tests one loaded request, and
 * getRequesterAccessCriteria builds query criteria for lists. Both combine ownership, the share
 * tables and the manager-role criteria. setSLADetails needs CREATEDTIME on the WorkOrder row,
 * which modifyWODOForAdd fills when it is unset.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Request (work order) helpers: definitions, history, notes, shares, SLA lookups and access checks.
 * getInstance() returns the class registered under WORKORDER_UTIL, so callers reach the MSP override.
 */
public class WorkOrderUtil {

	private static final Logger LOGGER = Logger.getLogger(WorkOrderUtil.class.getName());

	/**
	 * Filled on the first getInstance call and then shared; nothing resets it.
	 */
	private static WorkOrderUtil workOrderUtil = null;

	/** Definition tables by the WorkOrder/WorkOrderStates column that refers to them: {table, id column, name column}. */
	private static final Map<String, String[]> DEFINITIONS = new HashMap<String, String[]>();

	static {
		// Runs at class load, so definition lookups work before anyone calls initializeValues
		// explicitly.
		initializeValues();
	}

	public WorkOrderUtil() {
	}

	public static synchronized WorkOrderUtil getInstance() {
		if (workOrderUtil == null) {
			workOrderUtil = ServiceDeskUtil.getUtilClassInstance("WORKORDER_UTIL", WorkOrderUtil.class, WorkOrderUtil::new);
		}
		return workOrderUtil;
	}

	/**
	 * Fills the table of definition lookups used by the *Definition() methods and by
	 * resolveColumnValue.
	 */
	public static void initializeValues() {
		// Readers also lock DEFINITIONS, so none of them can see the map between the clear and the
		// puts.
		synchronized (DEFINITIONS) {
			// Clearing first makes a repeated call rebuild the map instead of adding to it.
			DEFINITIONS.clear();
			DEFINITIONS.put("CATEGORYID", new String[] { "CategoryDefinition", "CATEGORYID", "CATEGORYNAME" });
			DEFINITIONS.put("SUBCATEGORYID", new String[] { "SubCategoryDefinition", "SUBCATEGORYID", "NAME" });
			DEFINITIONS.put("ITEMID", new String[] { "ItemDefinition", "ITEMID", "NAME" });
			DEFINITIONS.put("PRIORITYID", new String[] { "PriorityDefinition", "PRIORITYID", "PRIORITYNAME" });
			DEFINITIONS.put("LEVELID", new String[] { "LevelDefinition", "LEVELID", "LEVELNAME" });
			DEFINITIONS.put("MODEID", new String[] { "ModeDefinition", "MODEID", "MODENAME" });
			DEFINITIONS.put("STATUSID", new String[] { "StatusDefinition", "STATUSID", "STATUSNAME" });
			DEFINITIONS.put("CLOSURECODEID", new String[] { "RequestClosureCode", "CLOSURECODEID", "CLOSURECODENAME" });
		}
	}

	/** id -> name of every row of the definition table referred to by the given column. */
	private Hashtable getDefinition(String refColumn) throws Exception {
		// refColumn must be a key of DEFINITIONS; otherwise def is null and the query below throws
		// NullPointerException.
		String[] def;
		synchronized (DEFINITIONS) {
			def = DEFINITIONS.get(refColumn);
		}
		Hashtable hash = new Hashtable();
		// Only the id and name columns are selected, and every row of the table is read on each
		// call.
		SelectQuery sq = new SelectQueryImpl(Table.getTable(def[0]));
		sq.addSelectColumn(Column.getColumn(def[0], def[1]));
		sq.addSelectColumn(Column.getColumn(def[0], def[2]));
		DataObject dobj = DataAccessUtil.getInstance().get(sq);
		for (Iterator it = dobj.getRows(def[0]); it.hasNext();) {
			Row row = (Row) it.next();
			Object name = row.get(def[2]);
			// Rows with a null id or name are skipped because Hashtable.put throws
			// NullPointerException on null keys or values.
			if (row.get(def[1]) != null && name != null) {
				hash.put(row.get(def[1]), name);
			}
		}
		return hash;
	}

	public Hashtable categoryDefinition() throws Exception {
		return getDefinition("CATEGORYID");
	}

	public Hashtable popupSubCategoryDefinition() throws Exception {
		return getDefinition("SUBCATEGORYID");
	}

	public Hashtable popupItemDefinition() throws Exception {
		return getDefinition("ITEMID");
	}

	public Hashtable priorityDefinition() throws Exception {
		return getDefinition("PRIORITYID");
	}

	public Hashtable levelDefinition() throws Exception {
		return getDefinition("LEVELID");
	}

	public Hashtable modeDefinition() throws Exception {
		return getDefinition("MODEID");
	}

	public Hashtable statusDefinition() throws Exception {
		return getDefinition("STATUSID");
	}

	public Hashtable requestClosureCodes() throws Exception {
		return getDefinition("CLOSURECODEID");
	}

	/**
	 * Adds a WorkOrderHistory row (operation by the user at the current time) and returns the
	 * stored DataObject, which carries the new HISTORYID.
	 */
	public DataObject addWOHistory(Long userId, Long woId, String operation) throws Exception {
		DataObject historyDO = DataAccessUtil.getInstance().constructDataObject();
		Row historyRow = new Row("WorkOrderHistory");
		historyRow.set("WORKORDERID", woId);
		historyRow.set("OPERATIONOWNERID", userId);
		// Stored as epoch milliseconds.
		historyRow.set("OPERATIONTIME", Long.valueOf(System.currentTimeMillis()));
		historyRow.set("OPERATION", operation);
		historyDO.addRow(historyRow);
		// The DataObject returned by add is passed back so callers can read the stored HISTORYID.
		return DataAccessUtil.getInstance().add(historyDO);
	}

	/** Stores one diff row (column and its new value) under the given history entry. */
	public void addWOHistoryDiff(Long historyId, String columnName, String value) throws Exception {
		DataObject diffDO = DataAccessUtil.getInstance().constructDataObject();
		// PREV_VALUE is always null here; only the new value is recorded.
		diffDO.addRow(createHistoryDiffRow(historyId, columnName, null, value));
		DataAccessUtil.getInstance().add(diffDO);
	}

	/**
	 * Only builds the row; the caller must add it to a DataObject and store it.
	 */
	public Row createHistoryDiffRow(Object historyId, String columnName, String prevValue, String currentValue) throws Exception {
		Row diffRow = new Row("WorkOrderHistoryDiff");
		diffRow.set("HISTORYID", historyId);
		diffRow.set("COLUMNNAME", columnName);
		diffRow.set("PREV_VALUE", prevValue);
		diffRow.set("CURRENT_VALUE", currentValue);
		return diffRow;
	}

	/**
	 * The notes of the request, keyed by NOTESID (so ascending key order is the order they were
	 * added). Each value is a Hashtable with NOTESTEXT, NOTESDATE, USERID and ISPUBLIC.
	 */
	public TreeMap getWONotes(Long woId, boolean publicOnly) throws Exception {
		// TreeMap keeps the notes sorted by NOTESID, so NOTESID values must be comparable with
		// each other.
		TreeMap notes = new TreeMap();
		Criteria crit = new Criteria(Column.getColumn("Notes", "WORKORDERID"), woId, QueryConstants.EQUAL);
		// With publicOnly, private notes are filtered out in the query rather than afterwards.
		if (publicOnly) {
			crit = crit.and(new Criteria(Column.getColumn("Notes", "ISPUBLIC"), Boolean.TRUE, QueryConstants.EQUAL));
		}
		DataObject notesDO = DataAccessUtil.getInstance().get("Notes", crit);
		for (Iterator it = notesDO.getRows("Notes"); it.hasNext();) {
			Row row = (Row) it.next();
			Hashtable note = new Hashtable();
			// Each column is put through putIfNotNull, so a null column is simply absent from the
			// note.
			putIfNotNull(note, "NOTESTEXT", row.get("NOTESTEXT"));
			putIfNotNull(note, "NOTESDATE", row.get("NOTESDATE"));
			putIfNotNull(note, "USERID", row.get("USERID"));
			putIfNotNull(note, "ISPUBLIC", row.get("ISPUBLIC"));
			notes.put(row.get("NOTESID"), note);
		}
		return notes;
	}

	/**
	 * Hashtable rejects null values with NullPointerException; this helper turns them into absent
	 * keys.
	 */
	private static void putIfNotNull(Hashtable hash, Object key, Object value) {
		if (value != null) {
			hash.put(key, value);
		}
	}

	/**
	 * Puts the requester sign-off of the request into woHash: SIGNEDBY, SIGNEDTIME and SIGNATURE
	 * (nothing when the request has not been signed off). The values do not depend on the flag.
	 */
	public void getSignoffDetails(Hashtable woHash, Long woId, boolean forPrint) throws Exception {
		Criteria crit = new Criteria(Column.getColumn("RequestSignOff", "WORKORDERID"), woId, QueryConstants.EQUAL);
		DataObject signDO = DataAccessUtil.getInstance().get("RequestSignOff", crit);
		// Only the first sign-off row is read when there are several.
		if (!signDO.isEmpty()) {
			Row signRow = signDO.getFirstRow("RequestSignOff");
			putIfNotNull(woHash, "SIGNEDBY", signRow.get("SIGNEDBY"));
			putIfNotNull(woHash, "SIGNEDTIME", signRow.get("SIGNEDTIME"));
			putIfNotNull(woHash, "SIGNATURE", signRow.get("SIGNATURE"));
		}
	}

	/** Adds to openTasks the id of each task of the request that is not closed. */
	public void checkClosureForAssociatedTasks(String woId, ArrayList openTasks) throws Exception {
		SelectQuery sq = new SelectQueryImpl(Table.getTable("WorkOrderToTaskDetails"));
		// The inner join keeps only tasks that have a TaskDetails row.
		sq.addJoin(new Join("WorkOrderToTaskDetails", "TaskDetails", new String[] { "TASKID" }, new String[] { "TASKID" }, Join.INNER_JOIN));
		sq.addSelectColumn(Column.getColumn("WorkOrderToTaskDetails", "*"));
		sq.addSelectColumn(Column.getColumn("TaskDetails", "TASKID"));
		sq.addSelectColumn(Column.getColumn("TaskDetails", "STATUSID"));
		// woId must be numeric; Long.valueOf throws otherwise.
		sq.setCriteria(new Criteria(Column.getColumn("WorkOrderToTaskDetails", "WORKORDERID"), Long.valueOf(woId), QueryConstants.EQUAL));
		DataObject taskDO = DataAccessUtil.getInstance().get(sq);
		// The Closed status id is looked up by name on every call.
		Long closedStatus = HdServiceDeskUtil.getInstance().getStatusID("Closed");
		for (Iterator it = taskDO.getRows("TaskDetails"); it.hasNext();) {
			Row taskRow = (Row) it.next();
			Object status = taskRow.get("STATUSID");
			// A null status counts as open. With Closed resolving to 3, tasks with STATUSID 3, 1
			// and null add the second and third task ids.
			if (status == null || !status.equals(closedStatus)) {
				openTasks.add(taskRow.get("TASKID"));
			}
		}
	}

	/** WO_Share_List with the user, department and site share rows of each share (left joins). */
	public SelectQuery getShareTablesSQL(boolean userShares, boolean groupShares) throws Exception {
		// Left joins keep a share row even when it has entries in only one of the user, department
		// or site tables.
		SelectQuery sq = new SelectQueryImpl(Table.getTable("WO_Share_List"));
		sq.addSelectColumn(Column.getColumn("WO_Share_List", "*"));
		sq.addJoin(new Join("WO_Share_List", "User_Share_List", new String[] { "SHAREID" }, new String[] { "SHAREID" }, Join.LEFT_JOIN));
		sq.addSelectColumn(Column.getColumn("User_Share_List", "*"));
		sq.addJoin(new Join("WO_Share_List", "Department_Share_List", new String[] { "SHAREID" }, new String[] { "SHAREID" }, Join.LEFT_JOIN));
		sq.addSelectColumn(Column.getColumn("Department_Share_List", "*"));
		sq.addJoin(new Join("WO_Share_List", "Site_Share_List", new String[] { "SHAREID" }, new String[] { "SHAREID" }, Join.LEFT_JOIN));
		sq.addSelectColumn(Column.getColumn("Site_Share_List", "*"));
		return sq;
	}

	/** Whether the request is shared with the user directly, through the user's department or site. */
	public boolean checkSharedList(Long woID, Long userID) throws Exception {
		SelectQuery sq = getShareTablesSQL(true, true);
		sq.setCriteria(new Criteria(Column.getColumn("WO_Share_List", "WORKORDERID"), woID, QueryConstants.EQUAL));
		DataObject shareDO = DataAccessUtil.getInstance().get(sq);
		// A request with no shares returns false before any department or site lookup.
		if (shareDO.isEmpty()) {
			return false;
		}
		// Direct shares are checked in memory against the fetched DataObject; department and site
		// checks follow only if that fails.
		if (shareDO.getRow("User_Share_List", new Criteria(Column.getColumn("User_Share_List", "USERID"), userID, QueryConstants.EQUAL)) != null) {
			return true;
		}
		// Every department of the user is tried, and the first matching department share ends the
		// search.
		Criteria deptCrit = new Criteria(Column.getColumn("UserDepartment", "USERID"), userID, QueryConstants.EQUAL);
		DataObject deptDO = DataAccessUtil.getInstance().get("UserDepartment", deptCrit);
		for (Iterator it = deptDO.getRows("UserDepartment"); it.hasNext();) {
			Object deptId = ((Row) it.next()).get("DEPTID");
			if (shareDO.getRow("Department_Share_List", new Criteria(Column.getColumn("Department_Share_List", "DEPTID"), deptId, QueryConstants.EQUAL)) != null) {
				return true;
			}
		}
		Long siteId = ServiceDeskUtil.getInstance().getUserSite(userID);
		// A user with no site cannot match a site share.
		return siteId != null && shareDO.getRow("Site_Share_List", new Criteria(Column.getColumn("Site_Share_List", "SITEID"), siteId, QueryConstants.EQUAL)) != null;
	}

	/** aliasTable.WORKORDERID IN (requests shared with the user, his department or his site). */
	public Criteria getShareRequestCriteria(Long userID, String aliasTable, Boolean fromListView) throws Exception {
		SelectQuery sq = new SelectQueryImpl(Table.getTable("WO_Share_List"));
		sq.addJoin(new Join("WO_Share_List", "User_Share_List", new String[] { "SHAREID" }, new String[] { "SHAREID" }, Join.LEFT_JOIN));
		sq.addJoin(new Join("WO_Share_List", "Department_Share_List", new String[] { "SHAREID" }, new String[] { "SHAREID" }, Join.LEFT_JOIN));
		sq.addJoin(new Join("WO_Share_List", "Site_Share_List", new String[] { "SHAREID" }, new String[] { "SHAREID" }, Join.LEFT_JOIN));
		sq.addSelectColumn(Column.getColumn("WO_Share_List", "WORKORDERID"));
		// The criteria start with the direct user share and are widened by OR. For a user in
		// departments 4 and 9 at site 2 they become USERID = user OR DEPTID = 4 OR DEPTID = 9 OR
		// SITEID = 2.
		Criteria crit = new Criteria(Column.getColumn("User_Share_List", "USERID"), userID, QueryConstants.EQUAL);
		DataObject deptDO = DataAccessUtil.getInstance().get("UserDepartment", new Criteria(Column.getColumn("UserDepartment", "USERID"), userID, QueryConstants.EQUAL));
		for (Iterator it = deptDO.getRows("UserDepartment"); it.hasNext();) {
			crit = crit.or(new Criteria(Column.getColumn("Department_Share_List", "DEPTID"), ((Row) it.next()).get("DEPTID"), QueryConstants.EQUAL));
		}
		Long siteId = ServiceDeskUtil.getInstance().getUserSite(userID);
		if (siteId != null) {
			crit = crit.or(new Criteria(Column.getColumn("Site_Share_List", "SITEID"), siteId, QueryConstants.EQUAL));
		}
		sq.setCriteria(crit);
		// Returned as an IN subquery, so the outer query filters requests without loading shares.
		// aliasTable must name WorkOrder as it appears in that outer query.
		return new Criteria(Column.getColumn(aliasTable, "WORKORDERID"), new DerivedColumn("WORKORDERID", sq), QueryConstants.IN);
	}

	/** Non-deleted SLAs of the site (site null: the SLAs not tied to a site). */
	public SelectQueryImpl createSLASelectQuery(Long siteId) throws Exception {
		SelectQueryImpl sqi = new SelectQueryImpl(Table.getTable("SLADefinition"));
		sqi.addSelectColumn(Column.getColumn("SLADefinition", "*"));
		sqi.setCriteria(new Criteria(Column.getColumn("SLADefinition", "SITEID"), siteId, QueryConstants.EQUAL));
		return sqi;
	}

	public DataObject getSLADO(Long siteID) throws Exception {
		SelectQueryImpl sql = createSLASelectQuery(siteID);
		// The non-deleted filter is ANDed onto the site criteria from createSLASelectQuery.
		sql.setCriteria(sql.getCriteria().and(new Criteria(Column.getColumn("SLADefinition", "ISDELETED"), false, QueryConstants.EQUAL)));
		// Ascending ORDERID puts the lowest-ordered SLA first, and that is the row setSLADetails
		// takes.
		sql.addSortColumn(new SortColumn(Column.getColumn("SLADefinition", "ORDERID"), true));
		return DataAccessUtil.getInstance().get(sql);
	}

	/** The SLAs a new request may take, first the one it takes: those of its site. */
	public DataObject getSLADO(Long siteID, DataObject woDo) throws Exception {
		return getSLADO(siteID);
	}

	/** The SLA of a request of the service template at the site: the template's default workflow SLA. */
	protected Long getServiceSLA(Long serviceTemplateId, Long siteID) throws Exception {
		Criteria cri = new Criteria(Column.getColumn("ServiceTempAccMapping", "TEMPLATEID"), serviceTemplateId, QueryConstants.EQUAL);
		// Only the mapping whose ACCOUNTID is null is read.
		cri = cri.and(new Criteria(Column.getColumn("ServiceTempAccMapping", "ACCOUNTID"), null, QueryConstants.EQUAL));
		return (Long) DBUtilities.getInstance().getResultObject("ServiceTempAccMapping", cri, "SLAID");
	}

	/**
	 * Gives a new request its SLA, and its due-by time: the creation time plus the SLA's days, hours
	 * and minutes. A request of a service template takes the service's SLA (getServiceSLA); else, or
	 * when the service has none, the first SLA getSLADO chooses for it.
	 */
	public void setSLADetails(DataObject woDO) throws Exception {
		Row woRow = woDO.getRow("WorkOrder");
		Long templateId = (Long) woRow.get("TEMPLATEID");
		// Templates that are not catalog templates skip the service lookup entirely.
		Long serviceSLA = ServiceCatalogUtil.getInstance().isCatalogTemplate(templateId) ? getServiceSLA(templateId, (Long) woRow.get("SITEID")) : null;
		// A service SLA is fetched by id alone, so the site and ISDELETED filters of getSLADO do
		// not apply to it.
		DataObject slaDO = serviceSLA != null ? DataAccessUtil.getInstance().get("SLADefinition", new Criteria(Column.getColumn("SLADefinition", "SLAID"), serviceSLA, QueryConstants.EQUAL))
				: getSLADO((Long) woRow.get("SITEID"), woDO);
		// When no SLA is found, the request is left without SLAID or DUEBYTIME.
		if (!slaDO.containsTable("SLADefinition")) {
			return;
		}
		Row sla = slaDO.getFirstRow("SLADefinition");
		// All three duration columns must be non-null. For 1 day, 2 hours and 30 minutes:
		// 86,400,000 + 7,200,000 + 1,800,000 = 95,400,000 ms.
		long allowed = ((Number) sla.get("DUEBYDAYS")).longValue() * 86_400_000L + ((Number) sla.get("DUEBYHOURS")).longValue() * 3_600_000L
				+ ((Number) sla.get("DUEBYMINUTES")).longValue() * 60_000L;
		woRow.set("SLAID", sla.get("SLAID"));
		// CREATEDTIME must already be set; a null value fails on unboxing.
		woRow.set("DUEBYTIME", (Long) woRow.get("CREATEDTIME") + allowed);
		// Changes the row inside woDO only; nothing is written until the caller stores woDO.
		woDO.updateRow(woRow);
	}

	/** The request with its states and account mapping. */
	public DataObject getWorkOrderPersonality(Long woId) throws Exception {
		// The "*" list asks for every column of both joined tables.
		HashMap<String, List<String>> tables = new HashMap<String, List<String>>();
		ArrayList<String> all = new ArrayList<String>();
		all.add("*");
		tables.put("WorkOrderStates", all);
		tables.put("WorkOrderAccountMapping", all);
		return getWorkOrderDO(woId, tables);
	}

	/** The WorkOrder row with the listed columns ("*" = all) of each table, left-joined on WORKORDERID. */
	public DataObject getWorkOrderDO(Long woId, HashMap<String, List<String>> reqTablesList) throws Exception {
		return getWorkOrderDO(woId, reqTablesList, null);
	}

	protected DataObject getWorkOrderDO(Long woId, HashMap<String, List<String>> reqTablesList, Criteria criteria) throws Exception {
		SelectQuery sq = new SelectQueryImpl(Table.getTable("WorkOrder"));
		sq.addSelectColumn(Column.getColumn("WorkOrder", "*"));
		if (reqTablesList != null) {
			for (Map.Entry<String, List<String>> entry : reqTablesList.entrySet()) {
				String table = entry.getKey();
				// WorkOrder is the base table and is already selected, so it is never joined to
				// itself.
				if ("WorkOrder".equals(table)) {
					continue;
				}
				// Left joins keep the request even when a joined table has no row for it.
				sq.addJoin(new Join("WorkOrder", table, new String[] { "WORKORDERID" }, new String[] { "WORKORDERID" }, Join.LEFT_JOIN));
				List<String> columns = entry.getValue();
				// A null or empty column list selects all columns of that table.
				if (columns == null || columns.isEmpty()) {
					sq.addSelectColumn(Column.getColumn(table, "*"));
				} else {
					for (String col : columns) {
						sq.addSelectColumn(Column.getColumn(table, col));
					}
				}
			}
		}
		Criteria woCrit = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), woId, QueryConstants.EQUAL);
		if (criteria != null) {
			// Extra criteria can only narrow the match on WORKORDERID.
			woCrit = woCrit.and(criteria);
		}
		sq.setCriteria(woCrit);
		return DataAccessUtil.getInstance().get(sq);
	}

	/** The request to the current user in view mode: null when the user may not see it. */
	public boolean checkUserAccessPersmission(Long woID) throws Exception {
		// Uses view mode with the current user and loads the request itself; any non-null result
		// means access.
		return checkUserAccessPersmission(woID, null, "view", ServiceDeskUtil.getInstance().getUserId(), false) != null;
	}

	/**
	 * Returns the request DataObject when the user may reach it, else null. Technicians reach
	 * every request; a requester reaches the requests raised by him, those shared with him and
	 * those his manager role (UserManager.MANAGERROLE) gives him (getWorkOrderCriteriaForManagerRole).
	 */
	public DataObject checkUserAccessPersmission(Long woID, DataObject woDO, String mode, Long userId, boolean onlyForAuth) throws Exception {
		if (userId == null) {
			// A null userId falls back to the logged-in user.
			userId = ServiceDeskUtil.getInstance().getUserId();
		}
		if (woDO == null) {
			// The request is loaded only when the caller did not supply it.
			woDO = getWorkOrderPersonality(woID);
		}
		if (woDO == null || woDO.isEmpty()) {
			return null;
		}
		// Only the Requester user type is restricted; every other type gets the DataObject back.
		if ("Requester".equals(ServiceDeskUtil.getInstance().getUserType(userId))) {
			Object requesterId = woDO.getFirstValue("WorkOrder", "REQUESTERID");
			// The checks short-circuit in order: own request, then share queries, then the
			// manager-role lookup.
			if (!userId.equals(requesterId) && !checkSharedList(woID, userId) && !isInManagerRoleScope(woDO, userId)) {
				// The arguments fill the {0}, {1} and {2} placeholders of the log message.
				LOGGER.log(Level.WARNING, "User {0} is not allowed to {1} request {2}", new Object[] { userId, mode, woID });
				return null;
			}
		}
		return woDO;
	}

	/**
	 * The requests checkUserAccessPersmission admits to a requester, as criteria on WorkOrder (its
	 * WorkOrderAccountMapping joined): his own, those shared with him (getShareRequestCriteria) and
	 * those of his manager role. Null for other users.
	 */
	public Criteria getRequesterAccessCriteria(Long userId) throws Exception {
		if (!"Requester".equals(ServiceDeskUtil.getInstance().getUserType(userId))) {
			return null;
		}
		// The requester's own requests come first, and the share and manager-role criteria are
		// ORed onto them.
		Criteria crit = new Criteria(Column.getColumn("WorkOrder", "REQUESTERID"), userId, QueryConstants.EQUAL);
		Criteria shareCrit = getShareRequestCriteria(userId, "WorkOrder", false);
		crit = shareCrit == null ? crit : crit.or(shareCrit);
		Criteria managerCrit = getManagerRoleCriteria(userId);
		return managerCrit == null ? crit : crit.or(managerCrit);
	}

	/** Whether the request (its DataObject) is one the requester's manager role gives him. */
	private boolean isInManagerRoleScope(DataObject woDO, Long userId) throws Exception {
		Criteria managerCrit = getManagerRoleCriteria(userId);
		// The table searched in woDO comes from the criteria's column alias, so criteria on a
		// table not loaded in woDO give false.
		return managerCrit != null && isTableRowPresentForCriteria(woDO, managerCrit, managerCrit.getColumn().getTableAlias());
	}

	/** The requests the requester's manager role (UserManager.MANAGERROLE) gives him; null without one. */
	private Criteria getManagerRoleCriteria(Long userId) throws Exception {
		// MANAGERROLE is cast to Integer, so the stored value must be an Integer.
		Object managerRole = DBUtilities.getInstance().getResultObject("UserManager", new Criteria(Column.getColumn("UserManager", "USERID"), userId, QueryConstants.EQUAL), "MANAGERROLE");
		if (managerRole == null) {
			return null;
		}
		HashMap requesterDetails = new HashMap();
		// Passed under the key requesterID for getWorkOrderCriteriaForManagerRole to read.
		requesterDetails.put("requesterID", userId);
		return getWorkOrderCriteriaForManagerRole(requesterDetails, (Integer) managerRole);
	}

	/** The requests a manager role gives a requester; the base knows no manager role that widens his scope. */
	public Criteria getWorkOrderCriteriaForManagerRole(HashMap requesterDetails, Integer managerRole) throws Exception {
		// Both isInManagerRoleScope and getRequesterAccessCriteria treat this null as no extra
		// requests.
		return null;
	}

	/** A requester may view only his own assets; technicians may view any requester's assets. */
	public boolean validateAssociatedAssetsForRequester(Long userId) throws Exception {
		Long loggedInUser = ServiceDeskUtil.getInstance().getUserId();
		if ("Requester".equals(ServiceDeskUtil.getInstance().getUserType(loggedInUser))) {
			// A null userId gives false for a requester.
			return loggedInUser.equals(userId);
		}
		return true;
	}

	/** Whether the rule criteria matches a row of the table in the request DataObject. */
	protected boolean isTableRowPresentForCriteria(DataObject dataObject, Criteria criteria, String tableName) throws Exception {
		// A null or missing table gives false instead of searching a table woDO does not hold.
		if (tableName == null || !dataObject.containsTable(tableName)) {
			return false;
		}
		return dataObject.getRow(tableName, criteria) != null;
	}

	/**
	 * Fills values the request needs before it is added: the creation time when unset, and its
	 * WorkOrderStates row, with the Open status when none is given.
	 */
	public void modifyWODOForAdd(DataObject woDO) throws Exception {
		Row woRow = woDO.getRow("WorkOrder");
		// Without a WorkOrder row nothing is changed.
		if (woRow == null) {
			return;
		}
		// A creation time the caller already set is kept.
		if (woRow.get("CREATEDTIME") == null) {
			woRow.set("CREATEDTIME", Long.valueOf(System.currentTimeMillis()));
			woDO.updateRow(woRow);
		}
		Row statesRow = woDO.getRow("WorkOrderStates");
		// A WorkOrderStates row is created only when woDO has none; it takes WORKORDERID from the
		// WorkOrder row.
		if (statesRow == null) {
			statesRow = new Row("WorkOrderStates");
			statesRow.set("WORKORDERID", woRow.get("WORKORDERID"));
			woDO.addRow(statesRow);
		}
		if (statesRow.get("STATUSID") == null) {
			// Open is looked up by name and used only when no status was given.
			statesRow.set("STATUSID", HdServiceDeskUtil.getInstance().getStatusID("Open"));
		}
	}

	/** The requests raised by the given requesters. */
	public SelectQuery getRequestersWOSqi(Long[] requesterIds) throws Exception {
		SelectQuery sq = new SelectQueryImpl(Table.getTable("WorkOrder"));
		sq.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
		sq.addSelectColumn(Column.getColumn("WorkOrder", "REQUESTERID"));
		// Only builds the query; the caller runs it.
		sq.setCriteria(new Criteria(Column.getColumn("WorkOrder", "REQUESTERID"), requesterIds, QueryConstants.IN));
		return sq;
	}

	/**
	 * Checks the requests to merge: at least two, and every one present. The result holds
	 * status "failure" and a message on a failed check, else status "success".
	 */
	public JSONObject validateWOMerge(APIRequest apiRequest, ArrayList woIDs, boolean fromMergeRequest) throws Exception {
		JSONObject result = new JSONObject();
		// Fewer than two ids, or a null list, fail before any query.
		if (woIDs == null || woIDs.size() < 2) {
			result.put("status", "failure");
			result.put("message", "Select at least two requests to merge");
			return result;
		}
		Criteria crit = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), woIDs.toArray(), QueryConstants.IN);
		DataObject woDO = DataAccessUtil.getInstance().get("WorkOrder", crit);
		// The row count must equal the number of ids given, so a repeated id also fails: [5, 5]
		// finds one row against a size of 2 and reports Request not found.
		if (woDO.size("WorkOrder") != woIDs.size()) {
			result.put("status", "failure");
			result.put("message", "Request not found");
			return result;
		}
		result.put("status", "success");
		return result;
	}

	/** The request is moved to the trash: it stays stored, marked deleted. */
	public void deleteToTrash(Long woID) throws Exception {
		setDeleted(woID, true);
	}

	public void restoreWorkorder(Long woID) throws Exception {
		setDeleted(woID, false);
	}

	private void setDeleted(Long woID, boolean deleted) throws Exception {
		// A single update on WORKORDERID, without loading the row; an unknown id updates nothing.
		UpdateQueryImpl uq = new UpdateQueryImpl("WorkOrder");
		uq.setUpdateColumn("ISDELETED", deleted);
		uq.setCriteria(new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), woID, QueryConstants.EQUAL));
		DataAccessUtil.getInstance().update(uq);
	}

	/** Whether the notification type is switched on (an enabled NotificationContent row of the type). */
	public boolean checkNotifyEnabled(String notify, String mode, Long woID) throws Exception {
		Criteria crit = new Criteria(Column.getColumn("NotificationContent", "NOTIFICATIONTYPE"), notify, QueryConstants.EQUAL);
		crit = crit.and(new Criteria(Column.getColumn("NotificationContent", "ISENABLED"), Boolean.TRUE, QueryConstants.EQUAL));
		// One enabled row of the type is enough for true.
		return !DataAccessUtil.getInstance().get("NotificationContent", crit).isEmpty();
	}

	/** Whether the address is the sender address of an outgoing mail server. */
	public boolean checkIfSystemMailId(String emailid) throws Exception {
		if (emailid == null) {
			return false;
		}
		// Every alias is read on each call.
		DataObject aliasDO = DataAccessUtil.getInstance().get("OutgoingMailAliases", (Criteria) null);
		for (Iterator it = aliasDO.getRows("OutgoingMailAliases"); it.hasNext();) {
			String from = (String) ((Row) it.next()).get("FROMEMAILID");
			// Surrounding spaces and letter case are ignored on both sides.
			if (from != null && from.trim().equalsIgnoreCase(emailid.trim())) {
				return true;
			}
		}
		return false;
	}

	/** Category -> subcategory -> item tree: {catId: {name, subcategories: {subId: {name, items: {itemId: name}}}}}. */
	public JSONObject getCSIModel() throws Exception {
		// The model is built in three passes (categories, then subcategories, then items), each
		// attached to the level above it.
		JSONObject model = new JSONObject();
		Hashtable categories = categoryDefinition();
		for (Object catId : categories.keySet()) {
			JSONObject cat = new JSONObject();
			cat.put("name", categories.get(catId));
			cat.put("subcategories", new JSONObject());
			model.put(catId.toString(), cat);
		}
		Map<Object, JSONObject> subCats = new HashMap<Object, JSONObject>();
		DataObject subDO = DataAccessUtil.getInstance().get("SubCategoryDefinition", (Criteria) null);
		for (Iterator it = subDO.getRows("SubCategoryDefinition"); it.hasNext();) {
			Row row = (Row) it.next();
			Object catId = row.get("CATEGORYID");
			// Subcategories with a null or unknown category are dropped, and their items are
			// dropped too, because they never enter subCats.
			if (catId == null || !model.has(catId.toString())) {
				continue;
			}
			JSONObject sub = new JSONObject();
			sub.put("name", row.get("NAME"));
			sub.put("items", new JSONObject());
			model.getJSONObject(catId.toString()).getJSONObject("subcategories").put(row.get("SUBCATEGORYID").toString(), sub);
			// subCats is keyed by the raw id object, so items are matched on the same id type
			// rather than its text.
			subCats.put(row.get("SUBCATEGORYID"), sub);
		}
		DataObject itemDO = DataAccessUtil.getInstance().get("ItemDefinition", (Criteria) null);
		for (Iterator it = itemDO.getRows("ItemDefinition"); it.hasNext();) {
			Row row = (Row) it.next();
			JSONObject sub = subCats.get(row.get("SUBCATEGORYID"));
			if (sub != null) {
				sub.getJSONObject("items").put(row.get("ITEMID").toString(), row.get("NAME"));
			}
		}
		return model;
	}

	/** Technician id -> name. */
	public JSONObject getTechID_NameModel() throws Exception {
		JSONObject model = new JSONObject();
		Map<Long, String> techs = ServiceDeskUtil.getInstance().getAllTechnician();
		for (Map.Entry<Long, String> entry : techs.entrySet()) {
			// Ids become strings because JSON object keys are strings.
			model.put(entry.getKey().toString(), entry.getValue());
		}
		return model;
	}

	/** Group (queue) id -> array of the ids of its technicians. */
	public JSONObject getGroupTechModel() throws Exception {
		JSONObject model = new JSONObject();
		DataObject qtDO = DataAccessUtil.getInstance().get("Queue_Technician", (Criteria) null);
		for (Iterator it = qtDO.getRows("Queue_Technician"); it.hasNext();) {
			Row row = (Row) it.next();
			String queueId = String.valueOf(row.get("QUEUEID"));
			// A queue's array is created the first time the queue is seen; a null QUEUEID is
			// grouped under the key "null".
			if (!model.has(queueId)) {
				model.put(queueId, new JSONArray());
			}
			model.getJSONArray(queueId).put(row.get("TECHNICIANID"));
		}
		return model;
	}

	/** The built-in request views: view name -> label. */
	public TreeMap getDefaultViews(HttpServletRequest request, boolean fromAPI) throws Exception {
		SDResourceBundle bnd;
		// Page calls use the request's bundle; API calls, or calls with no request, use the locale
		// stored for the current user.
		if (request != null && !fromAPI) {
			bnd = new SDResourceBundle(request);
		} else {
			Locale locale = ResourcesUtil.getInstance().getLocale(ServiceDeskUtil.getInstance().getUserId());
			bnd = new SDResourceBundle(locale);
		}
		// TreeMap sorts by view name, so the order is All_User, Closed_User, Onhold_User,
		// Open_User.
		TreeMap views = new TreeMap();
		views.put("Open_User", bnd.getString("sdp.requests.viewrequest.myopenrequests"));
		views.put("Onhold_User", bnd.getString("sdp.requests.viewrequest.myrequestsonhold"));
		views.put("Closed_User", bnd.getString("sdp.requests.viewrequest.myclosedrequests"));
		views.put("All_User", bnd.getString("sdp.requests.viewrequest.myallrequests"));
		return views;
	}

	/** Label of a request column: its bundle key sdp.requests.column.<column>, else the column name. */
	public String resolveColumnName(SDResourceBundle bundle, String columnName, Long serviceTemplateId) throws Exception {
		// Locale.ENGLISH keeps the lower-casing independent of the server locale.
		String key = "sdp.requests.column." + columnName.toLowerCase(Locale.ENGLISH);
		try {
			String label = bundle.getString(key);
			// A label equal to its key means the bundle only echoed the key back, so it is treated
			// as missing.
			if (label != null && !label.equals(key)) {
				return label;
			}
		} catch (Exception e) {
			LOGGER.log(Level.FINE, "No label for column {0}", columnName);
		}
		return columnName;
	}

	/** Display text of a request column value: names for definition ids, users and sites. */
	public String resolveColumnValue(SDResourceBundle bundle, String columnName, Object value, HttpServletRequest request) throws Exception {
		// Null or empty values show the bundle's none label.
		if (value == null || "".equals(value.toString())) {
			return bundle.getString("sdp.admin.requesterDef.none");
		}
		boolean isDefinition;
		synchronized (DEFINITIONS) {
			// The lock makes this read consistent with initializeValues.
			isDefinition = DEFINITIONS.containsKey(columnName);
		}
		if (isDefinition) {
			// The whole definition table is queried on each call. The value is parsed as a Long,
			// so a non-numeric value throws, and only Long keys in the table match.
			Object name = getDefinition(columnName).get(Long.valueOf(value.toString()));
			// An id with no definition row shows its raw value.
			return name != null ? name.toString() : value.toString();
		}
		if ("REQUESTERID".equals(columnName) || "OWNERID".equals(columnName) || "CREATEDBYID".equals(columnName)) {
			return ServiceDeskUtil.getInstance().getUserName(Long.valueOf(value.toString()));
		}
		if ("SITEID".equals(columnName)) {
			return ServiceDeskUtil.getInstance().getSiteName(Long.valueOf(value.toString()));
		}
		return value.toString();
	}

	/** Request templates (not catalog templates): id -> name. */
	public Hashtable templateDefinition(Long tmplId) throws Exception {
		Hashtable hash = new Hashtable();
		Criteria crit = new Criteria(Column.getColumn("RequestTemplate_List", "IS_CATALOG_TEMPLATE"), Boolean.FALSE, QueryConstants.EQUAL);
		DataObject tmplDO = DataAccessUtil.getInstance().get("RequestTemplate_List", crit);
		for (Iterator it = tmplDO.getRows("RequestTemplate_List"); it.hasNext();) {
			Row row = (Row) it.next();
			// Templates without a name are skipped, since Hashtable cannot hold a null value.
			if (row.get("TEMPLATENAME") != null) {
				hash.put(row.get("TEMPLATEID"), row.get("TEMPLATENAME"));
			}
		}
		return hash;
	}

	/**
	 * Puts the request's values (WorkOrder and WorkOrderStates columns) into the request attribute
	 * WOProp. Returns false when the request does not exist.
	 */
	public boolean setRequestFormValues(Long woID, HttpServletRequest request, DataObject woDO) throws Exception {
		if (woDO == null) {
			woDO = getWorkOrderPersonality(woID);
		}
		// Returns false without setting the attribute when there is nothing to show.
		if (woDO == null || woDO.isEmpty() || !woDO.containsTable("WorkOrder")) {
			return false;
		}
		Hashtable woHash = new Hashtable();
		// WorkOrderStates is read after WorkOrder, so a column present in both, such as
		// WORKORDERID, takes the WorkOrderStates value.
		String[] tables = { "WorkOrder", "WorkOrderStates" };
		for (String table : tables) {
			Row row = woDO.getRow(table);
			if (row == null) {
				continue;
			}
			for (Object col : row.getColumns()) {
				putIfNotNull(woHash, col, row.get((String) col));
			}
		}
		// The values are shared with the page through the request attribute WOProp, replacing any
		// earlier value.
		request.setAttribute("WOProp", woHash);
		return true;
	}
}
