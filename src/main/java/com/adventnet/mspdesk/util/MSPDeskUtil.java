/*
 * Collects the account lookups used across the MSP code behind one shared instance returned by
 * getInstance. Most methods build a Criteria or SelectQuery and then do one of three things: read
 * a single value or a vector through DBUtilities, fetch a DataObject through DataAccess, or run
 * the query with SDQueryExecutor and turn the DataSet into a map, list or flag inside an anonymous
 * transformer. The private helpers tableExists and hasColumn let callers skip tables or columns
 * the schema lacks, and notTrue treats an unset flag like false. The object keeps no state of its
 * own; the thread's current account is kept in MSPThreadLocal.
 */
package com.adventnet.mspdesk.util;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

import javax.servlet.http.Cookie;

import org.json.JSONArray;

import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.internal.UniqueValueHolder;
import com.adventnet.servicedesk.common.MailUtilities;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.utils.SDQueryExecutor;

/**
 * Account lookups and settings the MSP code shares: the account of a request, purchase order,
 * problem or change; the accounts a template, rule or item is limited to; the outgoing mail servers
 * configured per account; the billing permissions of the current user; and the persistence handle
 * for direct deletes.
 */
public class MSPDeskUtil {

	/** Role that lets a technician associate a billing contract with a request or worklog. */
	private static final String ASSOCIATE_CONTRACT_ROLE = "AssociateBillingContract";

	/** Role that lets a technician change the billable flag of a worklog. */
	private static final String MODIFY_BILLABLE_ROLE = "ModifyWorklogBillable";

	/** Role that lets a technician mark worklogs as billed and paid. */
	private static final String MARK_WORKLOG_BILLED_ROLE = "MarkWorklogBilled";

	/** Role that lets a technician see the billing contract associated with a request. */
	private static final String VIEW_CONTRACT_ROLE = "ViewContract";

	/** Name of the department every site has for users placed in no department. */
	private static final String UNASSIGNED_DEPARTMENT = "Unassigned";

	/** Name of the organization role held by an account's point of contact. */
	private static final String POINT_OF_CONTACT_ORG_ROLE = "Point of Contact";

	/** Date formats offered on the contract form. */
	private static final String[] DEFAULT_DATE_FORMATS = { "dd/MM/yyyy", "MM/dd/yyyy", "yyyy/MM/dd", "dd-MM-yyyy", "MM-dd-yyyy", "yyyy-MM-dd", "dd MMM yyyy", "MMM dd, yyyy" };

	/**
	 * Created eagerly. The class has no instance fields, so every caller shares this one object.
	 */
	private static final MSPDeskUtil INSTANCE = new MSPDeskUtil();

	private MSPDeskUtil() {
	}

	public static MSPDeskUtil getInstance() {
		return INSTANCE;
	}

	/** A fresh generated-id holder for the column; rows that share it get the same new id. */
	public static UniqueValueHolder getUVHForColumn(String tableName, String columnName) {
		// Each call returns a distinct holder, so two calls for the same column lead to two
		// different generated ids.
		return new UniqueValueHolder(tableName, columnName);
	}

	/** The persistence handle used for direct deletes (delete(Criteria)). */
	public Persistence getMSPPersistenceRemote() {
		return DataAccess.getPersistence();
	}

	// ---------------------------------------------------------------- accounts of entities

	/** The account of a request (WorkOrderAccountMapping); null when the request has none. */
	public Long getWOAccountId(Long workOrderId) throws Exception {
		// getResultObject reads the ACCOUNTID column of the matching row. A request mapped to no
		// account matches no row, which is why the result is null.
		return (Long) DBUtilities.getInstance().getResultObject("WorkOrderAccountMapping", new Criteria(Column.getColumn("WorkOrderAccountMapping", "WORKORDERID"), workOrderId, QueryConstants.EQUAL), "ACCOUNTID");
	}

	/** The account of a purchase order (POAccMapping); null when it has none. */
	public Long getPOAccountId(Long purchaseOrderId) throws Exception {
		return (Long) DBUtilities.getInstance().getResultObject("POAccMapping", new Criteria(Column.getColumn("POAccMapping", "PURCHASEORDERID"), purchaseOrderId, QueryConstants.EQUAL), "ACCOUNTID");
	}

	/**
	 * The account of a problem (ProblemAccountMapping) or a change (ChangeAccountMapping); null for
	 * another module or an entity with no account.
	 */
	public Long getEntityAccountID(String module, Long entityId) throws Exception {
		// Module names are compared ignoring case, so "Problem" and "CHANGE" are both accepted.
		// Each branch only chooses the mapping table and its id column; the lookup after the
		// branches is shared.
		String table;
		String idColumn;
		if ("problem".equalsIgnoreCase(module)) {
			table = "ProblemAccountMapping";
			idColumn = "PROBLEMID";
		} else if ("change".equalsIgnoreCase(module)) {
			table = "ChangeAccountMapping";
			idColumn = "CHANGEID";
		} else {
			return null;
		}
		return (Long) DBUtilities.getInstance().getResultObject(table, new Criteria(Column.getColumn(table, idColumn), entityId, QueryConstants.EQUAL), "ACCOUNTID");
	}

	/** The account's name (AccountDefinition.ORG_NAME); null for an unknown account. */
	public String getAccountName(Long accountId) throws Exception {
		// Looks up the account by ORG_ID, the key column of AccountDefinition that the other
		// account queries in this class also use.
		return (String) DBUtilities.getInstance().getResultObject("AccountDefinition", new Criteria(Column.getColumn("AccountDefinition", "ORG_ID"), accountId, QueryConstants.EQUAL), "ORG_NAME");
	}

	/**
	 * The active users of an account (RequesterAccountMapping, SDUser.STATUS "ACTIVE"), as user id
	 * to name, sorted by name.
	 */
	public Map getAccountActiveUsers(long accountId) throws Exception {
		// Starts from the account mapping and inner-joins both user tables, so a user missing from
		// AaaUser or SDUser is dropped.
		SelectQuery query = new SelectQueryImpl(Table.getTable("RequesterAccountMapping"));
		query.addJoin(new Join("RequesterAccountMapping", "AaaUser", new String[] { "USERID" }, new String[] { "USER_ID" }, Join.INNER_JOIN));
		query.addJoin(new Join("RequesterAccountMapping", "SDUser", new String[] { "USERID" }, new String[] { "USERID" }, Join.INNER_JOIN));
		query.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
		query.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));
		Criteria criteria = new Criteria(Column.getColumn("RequesterAccountMapping", "ACCOUNTID"), Long.valueOf(accountId), QueryConstants.EQUAL);
		criteria = criteria.and(new Criteria(Column.getColumn("SDUser", "STATUS"), "ACTIVE", QueryConstants.EQUAL, false));
		query.setCriteria(criteria);
		query.addSortColumn(new SortColumn(Column.getColumn("AaaUser", "FIRST_NAME"), true));
		// Column 1 is USER_ID and column 2 is FIRST_NAME, in the order they were added as select
		// columns. A LinkedHashMap keeps insertion order, so the query's sort by name survives
		// into the returned map.
		return SDQueryExecutor.execQuery(query, new SDQueryExecutor.SDDataSetTransformer<Map>() {
			@Override
			public Map transform(DataSet ds) throws SQLException {
				Map users = new LinkedHashMap();
				while (ds.next()) {
					users.put(ds.getValue(1), ds.getValue(2));
				}
				return users;
			}
		});
	}

	/**
	 * The user matched by name in the account: the given user when its name is userName, else the
	 * first user of the account with that name; null when there is none. A user is in an account
	 * through RequesterAccountMapping or through the site of its department (AccountSiteMapping).
	 * The site only narrows the search when the account is unknown.
	 */
	public Long getUserIdForUserNameSite(Long userId, String userName, Long siteId, Long accountId) throws Exception {
		if (userName == null) {
			return null;
		}
		SelectQuery query = new SelectQueryImpl(Table.getTable("AaaUser"));
		query.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
		// The left joins keep users who have no department, so a name match is still found when
		// neither an account nor a site narrows the query.
		query.addJoin(new Join("AaaUser", "UserDepartment", new String[] { "USER_ID" }, new String[] { "USERID" }, Join.LEFT_JOIN));
		query.addJoin(new Join("UserDepartment", "DepartmentDefinition", new String[] { "DEPTID" }, new String[] { "DEPTID" }, Join.LEFT_JOIN));
		Criteria criteria = new Criteria(Column.getColumn("AaaUser", "FIRST_NAME"), userName, QueryConstants.EQUAL, false);
		// With an account given, a user qualifies either through a direct RequesterAccountMapping
		// row or because the site of the user's department belongs to the account. The two
		// conditions are joined with OR, so either path is enough.
		if (accountId != null) {
			query.addJoin(new Join("AaaUser", "RequesterAccountMapping", new String[] { "USER_ID" }, new String[] { "USERID" }, Join.LEFT_JOIN));
			query.addJoin(new Join("DepartmentDefinition", "AccountSiteMapping", new String[] { "SITEID" }, new String[] { "SITEID" }, Join.LEFT_JOIN));
			Criteria inAccount = new Criteria(Column.getColumn("RequesterAccountMapping", "ACCOUNTID"), accountId, QueryConstants.EQUAL);
			inAccount = inAccount.or(new Criteria(Column.getColumn("AccountSiteMapping", "ACCOUNTID"), accountId, QueryConstants.EQUAL));
			criteria = criteria.and(inAccount);
		} else if (siteId != null) {
			criteria = criteria.and(new Criteria(Column.getColumn("DepartmentDefinition", "SITEID"), siteId, QueryConstants.EQUAL));
		}
		query.setCriteria(criteria);
		// Sorting by USER_ID makes the fallback predictable. For example, with matches 12, 30 and
		// 41, a userId of 30 is returned as given, while a userId of 99 gives the lowest id, 12.
		query.addSortColumn(new SortColumn(Column.getColumn("AaaUser", "USER_ID"), true));
		List<Long> users = SDQueryExecutor.execQuery(query, new SDQueryExecutor.SDDataSetTransformer<List<Long>>() {
			@Override
			public List<Long> transform(DataSet ds) throws SQLException {
				List<Long> ids = new ArrayList<>();
				while (ds.next()) {
					ids.add((Long) ds.getValue(1));
				}
				return ids;
			}
		});
		if (users.isEmpty()) {
			return null;
		}
		if (userId != null && users.contains(userId)) {
			return userId;
		}
		return users.get(0);
	}

	// ---------------------------------------------------------------- sites and departments

	/** The sites the user works with (the sites of the user's accounts), as site id to name. */
	public Map getUserSites(Long userId) throws Exception {
		// The account utility's map is copied into a new LinkedHashMap, and a null answer becomes
		// an empty map. This lets getSupportgroupForUserCrit call keySet without a null check.
		Map sites = MSPFactory.getAccountUtil().getSitesForAccounts(new Long[] { 0L }, userId, false);
		return sites == null ? new LinkedHashMap() : new LinkedHashMap(sites);
	}

	/** The sites among the ids that are not deleted (SiteDefinition rows). */
	public DataObject getNotDeletedSites(Long[] siteIds) throws Exception {
		Criteria criteria = new Criteria(Column.getColumn("SiteDefinition", "SITEID"), siteIds, QueryConstants.IN);
		// notTrue keeps sites whose ISDELETED is false or null, so a site whose flag was never set
		// counts as not deleted.
		criteria = criteria.and(notTrue("SiteDefinition", "ISDELETED"));
		return DataAccess.get("SiteDefinition", criteria);
	}

	/** The site's department for users placed in no department ("Unassigned"); null if none. */
	public Long getUnassignedDepartmentForSite(Long siteId) throws Exception {
		Criteria criteria = new Criteria(Column.getColumn("DepartmentDefinition", "SITEID"), siteId, QueryConstants.EQUAL);
		criteria = criteria.and(new Criteria(Column.getColumn("DepartmentDefinition", "DEPTNAME"), UNASSIGNED_DEPARTMENT, QueryConstants.EQUAL, false));
		return (Long) DBUtilities.getInstance().getResultObject("DepartmentDefinition", criteria, "DEPTID");
	}

	/** The unassigned department of the account's default site; null when there is none. */
	public Long getDefaultDepartmentForAccount(Long accountId) throws Exception {
		Long siteId = (Long) DBUtilities.getInstance().getResultObject("AccountDefinition", new Criteria(Column.getColumn("AccountDefinition", "ORG_ID"), accountId, QueryConstants.EQUAL), "DEFAULTSITEID");
		// A null DEFAULTSITEID, or an unknown account, returns null here instead of querying
		// departments with a null site.
		return siteId == null ? null : getUnassignedDepartmentForSite(siteId);
	}

	/**
	 * Keeps the technician-account mappings in step with a site change. When a site is deleted
	 * ("delete") and its account keeps no other site that is not deleted, the technicians lose
	 * their mapping to that account. The old site settings and the new referred site (-1: none)
	 * only matter for a change of referral, which a delete is not.
	 */
	public void handleTechAccMappings(Long siteId, DataObject oldSiteConfSettingDO, Long newReferSiteId, String operation, boolean isSiteDelete) throws Exception {
		// Only a delete acts; any other operation returns at once, whatever isSiteDelete says.
		if (!"delete".equalsIgnoreCase(operation)) {
			return;
		}
		// The site's account is found before anything is removed. A site mapped to no account
		// leaves the technician mappings untouched.
		Long accountId = (Long) DBUtilities.getInstance().getResultObject("AccountSiteMapping", new Criteria(Column.getColumn("AccountSiteMapping", "SITEID"), siteId, QueryConstants.EQUAL), "ACCOUNTID");
		if (accountId == null) {
			return;
		}
		SelectQuery query = new SelectQueryImpl(Table.getTable("AccountSiteMapping"));
		query.addJoin(new Join("AccountSiteMapping", "SiteDefinition", new String[] { "SITEID" }, new String[] { "SITEID" }, Join.INNER_JOIN));
		query.addSelectColumn(Column.getColumn("AccountSiteMapping", "SITEID"));
		Criteria criteria = new Criteria(Column.getColumn("AccountSiteMapping", "ACCOUNTID"), accountId, QueryConstants.EQUAL);
		// Both the site being deleted and sites already flagged as deleted are excluded, so the
		// query asks whether the account keeps any other site that is not deleted.
		criteria = criteria.and(new Criteria(Column.getColumn("AccountSiteMapping", "SITEID"), siteId, QueryConstants.NOT_EQUAL));
		criteria = criteria.and(notTrue("SiteDefinition", "ISDELETED"));
		query.setCriteria(criteria);
		Boolean otherSites = SDQueryExecutor.execQuery(query, new SDQueryExecutor.SDDataSetTransformer<Boolean>() {
			@Override
			public Boolean transform(DataSet ds) throws SQLException {
				// A single call to next() is enough to tell whether any such site exists.
				return ds.next();
			}
		});
		if (!otherSites) {
			// Removes the account's mapping for every technician in one criteria delete. For
			// example, when account 8 loses its last remaining site, every
			// TechnicianAccountMapping row with ACCOUNTID 8 is deleted.
			DataAccess.delete(new Criteria(Column.getColumn("TechnicianAccountMapping", "ACCOUNTID"), accountId, QueryConstants.EQUAL));
		}
	}

	/** Sets one column on the rows whose key column equals the id. */
	public void changeColumn(String tableName, String columnName, Column keyColumn, Object value, Long id) throws Exception {
		// One UPDATE sets the column on every matching row without reading the rows first, so
		// zero, one or many rows may change.
		UpdateQueryImpl query = new UpdateQueryImpl(tableName);
		query.setUpdateColumn(columnName, value);
		query.setCriteria(new Criteria(keyColumn, id, QueryConstants.EQUAL));
		DataAccess.update(query);
	}

	/** The organization role of an account's point of contact (OrgRoles); null when not defined. */
	public Long getPointOfContactRoleId() throws Exception {
		// The schema check comes first, so an install without the OrgRoles table returns null
		// instead of querying a table that is not defined.
		if (!tableExists("OrgRoles")) {
			return null;
		}
		return (Long) DBUtilities.getInstance().getResultObject("OrgRoles", new Criteria(Column.getColumn("OrgRoles", "ORGROLENAME"), POINT_OF_CONTACT_ORG_ROLE, QueryConstants.EQUAL, false), "ORGROLEID");
	}

	// ---------------------------------------------------------------- accounts of templates, rules, items

	/**
	 * The accounts an item is limited to: every account when the item's allAccountsColumn is true,
	 * else the accounts mapped to it; null when it has none.
	 */
	public ArrayList<Long> getAccountsForItem(String itemTable, String itemIdColumn, String allAccountsColumn, String itemId, String mappingTable, String mappingItemColumn, String mappingAccountColumn) throws Exception {
		// The flag is read first. When it is TRUE the mapping table is not consulted and every
		// AccountDefinition id is returned, even if the item also has mapping rows.
		Object allAccounts = DBUtilities.getInstance().getResultObject(itemTable, new Criteria(Column.getColumn(itemTable, itemIdColumn), itemId, QueryConstants.EQUAL), allAccountsColumn);
		Vector accounts;
		if (Boolean.TRUE.equals(allAccounts)) {
			accounts = DBUtilities.getInstance().getResultVector("AccountDefinition", null, "ORG_ID");
		} else {
			accounts = DBUtilities.getInstance().getResultVector(mappingTable, new Criteria(Column.getColumn(mappingTable, mappingItemColumn), itemId, QueryConstants.EQUAL), mappingAccountColumn);
		}
		// An empty vector becomes null. So an unflagged item without mapping rows, and a flagged
		// item when no accounts are defined, both give null.
		return accounts.isEmpty() ? null : new ArrayList<Long>(accounts);
	}

	/**
	 * The accounts a template is limited to: change templates (ChangeTempAccMapping), release
	 * templates (ReleaseTempAccMapping), request templates (ReqtempAccountMapping). Null when the
	 * template has no account list, which means every account may use it.
	 */
	public ArrayList getAccountsForTemplate(Long templateId, String module) throws Exception {
		String table;
		// Any module other than CHANGE or RELEASE, null included, falls back to the
		// request-template table.
		if ("CHANGE".equalsIgnoreCase(module)) {
			table = "ChangeTempAccMapping";
		} else if ("RELEASE".equalsIgnoreCase(module)) {
			table = "ReleaseTempAccMapping";
		} else {
			table = "ReqtempAccountMapping";
		}
		// The schema check makes an install without the chosen mapping table answer null, which is
		// the same answer as "every account".
		if (templateId == null || !tableExists(table)) {
			return null;
		}
		Vector accounts = DBUtilities.getInstance().getResultVector(table, new Criteria(Column.getColumn(table, "TEMPLATEID"), templateId, QueryConstants.EQUAL), "ACCOUNTID");
		// An empty vector also becomes null, so "no rows" and "no table" look the same to callers.
		return accounts.isEmpty() ? null : new ArrayList(accounts);
	}

	/** The accounts a rule is limited to (RuleAccountMapping), as comma separated ids; "" for none. */
	public String getAccountsForRule(String ruleId) throws Exception {
		StringBuilder ids = new StringBuilder();
		for (Object accountId : getRuleAccounts(ruleId)) {
			// A comma goes before every id except the first. For example, accounts 3 and 9 give
			// "3,9".
			if (ids.length() > 0) {
				ids.append(',');
			}
			ids.append(accountId);
		}
		return ids.toString();
	}

	/** The accounts a rule is limited to (RuleAccountMapping), as a JSON array of ids. */
	public JSONArray getAccountsForRuleJSONArray(String ruleId) throws Exception {
		JSONArray ids = new JSONArray();
		for (Object accountId : getRuleAccounts(ruleId)) {
			ids.put(accountId);
		}
		return ids;
	}

	/**
	 * Both rule formats are built from this one lookup, so they list the same ACCOUNTID values in
	 * the same order.
	 */
	private Vector getRuleAccounts(String ruleId) throws Exception {
		return DBUtilities.getInstance().getResultVector("RuleAccountMapping", new Criteria(Column.getColumn("RuleAccountMapping", "RULEID"), ruleId, QueryConstants.EQUAL), "ACCOUNTID");
	}

	/**
	 * The categories (CategoryDefinition) the accounts may use: those mapped to one of the accounts
	 * (CategoryAccountMapping), with those open to all accounts (ALL_ACCOUNTS) when
	 * includeAllAccounts is set; deleted ones left out when excludeDeleted is set and the table
	 * marks them (ISDELETED). No accounts, or account 0, means every category.
	 */
	public DataObject getCategoryDO(Long[] accountIds, boolean includeAllAccounts, boolean excludeDeleted) throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable("CategoryDefinition"));
		query.addSelectColumn(Column.getColumn("CategoryDefinition", "*"));
		Criteria criteria = null;
		// A null array, an empty array, or an array holding only 0 means no account filter. A 0
		// among other ids goes into the IN list like any other id. The null check before the
		// comparison keeps a lone null entry from throwing during unboxing.
		boolean allCategories = accountIds == null || accountIds.length == 0 || (accountIds.length == 1 && accountIds[0] != null && accountIds[0] == 0L);
		if (!allCategories) {
			SelectQuery mapped = new SelectQueryImpl(Table.getTable("CategoryAccountMapping"));
			mapped.addSelectColumn(Column.getColumn("CategoryAccountMapping", "CATEGORYID"));
			mapped.setCriteria(new Criteria(Column.getColumn("CategoryAccountMapping", "ACCOUNTID"), accountIds, QueryConstants.IN));
			// Mapping is checked through an IN subquery over CategoryAccountMapping, so a category
			// mapped to several of the accounts still appears only once.
			criteria = new Criteria(Column.getColumn("CategoryDefinition", "CATEGORYID"), new DerivedColumn("accountCategories", mapped), QueryConstants.IN);
			if (includeAllAccounts) {
				// Flagged categories are added with OR. For example, accountIds {4} gives the
				// categories mapped to account 4 plus every ALL_ACCOUNTS category.
				criteria = criteria.or(new Criteria(Column.getColumn("CategoryDefinition", "ALL_ACCOUNTS"), Boolean.TRUE, QueryConstants.EQUAL));
			}
		}
		// hasColumn covers schemas without ISDELETED. The deleted filter is combined with the
		// account filter using AND, or stands alone when every category was asked for.
		if (excludeDeleted && hasColumn("CategoryDefinition", "ISDELETED")) {
			Criteria notDeleted = notTrue("CategoryDefinition", "ISDELETED");
			criteria = criteria == null ? notDeleted : criteria.and(notDeleted);
		}
		query.setCriteria(criteria);
		query.addSortColumn(new SortColumn(Column.getColumn("CategoryDefinition", "CATEGORYNAME"), true));
		return DataAccess.get(query);
	}

	/** The categories of getCategoryDO for one account, as category id to name. */
	public Hashtable getCategoryHash(Long accountId, boolean includeAllAccounts, boolean excludeDeleted) throws Exception {
		// Goes through getCategoryDO with a single account, so the same flag, deletion and sorting
		// rules apply. The Hashtable does not keep the name order.
		DataObject categories = getCategoryDO(new Long[] { accountId }, includeAllAccounts, excludeDeleted);
		Hashtable hash = new Hashtable();
		Iterator rows = categories.getRows("CategoryDefinition");
		while (rows.hasNext()) {
			Row row = (Row) rows.next();
			hash.put(row.get("CATEGORYID"), row.get("CATEGORYNAME"));
		}
		return hash;
	}

	/**
	 * The custom fields of a module (ColumnAliases rows of table module + "AdditionalFields", e.g.
	 * AccountAdditionalFields), as four parallel vectors: 0 field ids, 1 labels, 2 field types,
	 * 3 column names.
	 */
	public Vector getCustomModuleFieldsForTemplate(String module) throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable("ColumnAliases"));
		query.addSelectColumn(Column.getColumn("ColumnAliases", "*"));
		query.setCriteria(new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), module + "AdditionalFields", QueryConstants.EQUAL, false));
		// Sorting by COLUMNALIASESID gives a stable field order. Filling all four vectors from the
		// same row keeps index i of each vector describing the same field.
		query.addSortColumn(new SortColumn(Column.getColumn("ColumnAliases", "COLUMNALIASESID"), true));
		DataObject fields = DataAccess.get(query);
		Vector ids = new Vector();
		Vector labels = new Vector();
		Vector types = new Vector();
		Vector columns = new Vector();
		Iterator rows = fields.getRows("ColumnAliases");
		while (rows.hasNext()) {
			Row row = (Row) rows.next();
			ids.add(row.get("COLUMNALIASESID"));
			labels.add(row.get("ALIASNAME"));
			types.add(row.get("FIELD_TYPE"));
			columns.add(row.get("COLUMNNAME"));
		}
		// Callers read the result by position 0 to 3, so the order of these adds must not change.
		Vector result = new Vector();
		result.add(ids);
		result.add(labels);
		result.add(types);
		result.add(columns);
		return result;
	}

	// ---------------------------------------------------------------- criteria

	/** Assets of the table shared with the account (ShareAssetsToAccountMapping). */
	public Criteria getShareAssetCriteria(Long accountId, String tableName) throws Exception {
		SelectQuery shared = new SelectQueryImpl(Table.getTable("ShareAssetsToAccountMapping"));
		shared.addSelectColumn(Column.getColumn("ShareAssetsToAccountMapping", "RESOURCEID"));
		shared.setCriteria(new Criteria(Column.getColumn("ShareAssetsToAccountMapping", "ACCOUNTID"), accountId, QueryConstants.EQUAL));
		// The given table must have a RESOURCEID column. An account with nothing shared gives an
		// empty subquery, so no asset matches.
		return new Criteria(Column.getColumn(tableName, "RESOURCEID"), new DerivedColumn("sharedAssets", shared), QueryConstants.IN);
	}

	/**
	 * Limits support groups (QueueDefinition) to those of the user's sites and those of no site,
	 * added to the given criteria.
	 */
	public Criteria getSupportgroupForUserCrit(Criteria criteria, Long userId, String module) throws Exception {
		// Support groups with no site are always kept. The user's sites are added with OR only
		// when the user has at least one site.
		Criteria groups = new Criteria(Column.getColumn("QueueDefinition", "SITEID"), null, QueryConstants.EQUAL);
		Object[] sites = getUserSites(userId).keySet().toArray();
		if (sites.length > 0) {
			groups = groups.or(new Criteria(Column.getColumn("QueueDefinition", "SITEID"), sites, QueryConstants.IN));
		}
		return criteria == null ? groups : criteria.and(groups);
	}

	// ---------------------------------------------------------------- mail

	/**
	 * The accounts with their own outgoing mail server, per kind: "javamail"
	 * (OutgoingMailAccountMapping), "ews" (OutgoingEWSAccountMapping), "graph"
	 * (GraphMailServerAccountMapping). A kind whose table is not there is left out.
	 */
	public HashMap<String, ArrayList<Long>> getOutgoingMailCoinfiguredAccounts() throws Exception {
		// Each pair is the output key followed by its mapping table. A new mail-server kind added
		// here is also picked up by isAccountBasedOugoingConfigured.
		String[][] kinds = { { "javamail", "OutgoingMailAccountMapping" }, { "ews", "OutgoingEWSAccountMapping" }, { "graph", "GraphMailServerAccountMapping" } };
		HashMap<String, ArrayList<Long>> accounts = new HashMap<>();
		for (String[] kind : kinds) {
			if (tableExists(kind[1])) {
				// Rows with a null ACCOUNTID are skipped, so only servers tied to an account are
				// listed.
				Vector ids = DBUtilities.getInstance().getResultVector(kind[1], new Criteria(Column.getColumn(kind[1], "ACCOUNTID"), null, QueryConstants.NOT_EQUAL), "ACCOUNTID");
				accounts.put(kind[0], new ArrayList<Long>(ids));
			}
		}
		return accounts;
	}

	/** Whether the account has its own outgoing mail server of any kind. */
	public boolean isAccountBasedOugoingConfigured(Long accountId) throws Exception {
		if (accountId == null) {
			return false;
		}
		// Every call runs all the table lookups, then stops at the first kind whose list holds the
		// account.
		for (ArrayList<Long> ids : getOutgoingMailCoinfiguredAccounts().values()) {
			if (ids.contains(accountId)) {
				return true;
			}
		}
		return false;
	}

	/** Whether the incoming mail server fetches the mailbox of the address (ignoring case). */
	public boolean isConfiguredInIncomingMailServer(String address) throws Exception {
		Object mailbox = MailUtilities.getInstance().getIncomingMailServer().getFirstValue("IncomingMailServer", "EMAILID");
		// Only the first configured mailbox is compared. The given address is trimmed, but the
		// stored one is not.
		return mailbox != null && address != null && mailbox.toString().equalsIgnoreCase(address.trim());
	}

	/**
	 * Whether the notification (NotificationContent.NOTIFICATIONTYPE) is enabled for the account:
	 * the account's own copy when it has one (NotifyRulesAccountMapping), else the default copy
	 * (mapped to no account); false when neither exists.
	 */
	public boolean isNotificationEnabled(String notificationType, Long accountId) throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable("NotificationContent"));
		query.addJoin(new Join("NotificationContent", "NotifyRulesAccountMapping", new String[] { "NOTIFICATIONCONTENTID" }, new String[] { "NOTIFICATIONID" }, Join.LEFT_JOIN));
		query.addSelectColumn(Column.getColumn("NotificationContent", "ISENABLED"));
		query.addSelectColumn(Column.getColumn("NotifyRulesAccountMapping", "ACCOUNTID"));
		Criteria criteria = new Criteria(Column.getColumn("NotificationContent", "NOTIFICATIONTYPE"), notificationType, QueryConstants.EQUAL);
		// The owner filter keeps the default copy, whose ACCOUNTID is null after the left join
		// because it has no mapping row. When an account is given, it also keeps that account's
		// copy; copies of other accounts are dropped.
		Criteria owner = new Criteria(Column.getColumn("NotifyRulesAccountMapping", "ACCOUNTID"), null, QueryConstants.EQUAL);
		if (accountId != null) {
			owner = owner.or(new Criteria(Column.getColumn("NotifyRulesAccountMapping", "ACCOUNTID"), accountId, QueryConstants.EQUAL));
		}
		query.setCriteria(criteria.and(owner));
		Boolean[] enabled = SDQueryExecutor.execQuery(query, new SDQueryExecutor.SDDataSetTransformer<Boolean[]>() {
			@Override
			public Boolean[] transform(DataSet ds) throws SQLException {
				Boolean[] found = new Boolean[2];
				while (ds.next()) {
					Boolean value = Boolean.TRUE.equals(ds.getValue(1));
					// Slot 0 holds the account's copy and slot 1 the default copy. If several rows
					// fall into the same slot, the last row read wins.
					found[ds.getValue(2) == null ? 1 : 0] = value;
				}
				return found;
			}
		});
		// The account's copy wins whenever it exists: an account copy that is disabled with a
		// default that is enabled gives false. Only without an account copy does the default
		// decide, and a missing default gives false.
		if (enabled[0] != null) {
			return enabled[0];
		}
		return Boolean.TRUE.equals(enabled[1]);
	}

	// ---------------------------------------------------------------- settings and permissions

	/** A global setting read as a flag ("true" or "on"); false when not set. */
	public boolean getGlobalconfigBooleanValue(String category, String parameter) throws Exception {
		return getGlobalconfigBooleanValue(category, parameter, false);
	}

	/** A global setting read as a flag ("true" or "on"); the default when not set. */
	public boolean getGlobalconfigBooleanValue(String category, String parameter, boolean defaultValue) throws Exception {
		Object value = ServiceDeskUtil.getInstance().getGlobalConfigParamValue(category, parameter);
		// Blank or whitespace-only values count as unset and give the default. Any other text
		// except "true" or "on", in any case, gives false; for example, "yes" gives false.
		if (value == null || "".equals(value.toString().trim())) {
			return defaultValue;
		}
		String text = value.toString().trim();
		return "true".equalsIgnoreCase(text) || "on".equalsIgnoreCase(text);
	}

	/** Whether a worklog may carry a contract other than its request's (AssociateContract setting). */
	public boolean canChangeContractAtWorklogLevel() throws Exception {
		return getGlobalconfigBooleanValue("AssociateContract", "ChangeContractAtWorklogLevel");
	}

	/** Whether SLAs come from the service plan of the account's contract (SLA setting). */
	public boolean isSLAbyServicePlanEnabled() throws Exception {
		return getGlobalconfigBooleanValue("SLA", "SLAByServicePlan");
	}

	/** When the sites were last regrouped (SiteGroupModel setting); null when never. */
	public Long getSiteGroupModelTimestamp() throws Exception {
		Object value = ServiceDeskUtil.getInstance().getGlobalConfigParamValue("SiteGroupModel", "Timestamp");
		// Surrounding spaces are trimmed first; text that is not a number makes Long.valueOf throw
		// NumberFormatException.
		return value == null || "".equals(value.toString().trim()) ? null : Long.valueOf(value.toString().trim());
	}

	public boolean hasPermissionToAssociateContract() throws Exception {
		return hasRole(ASSOCIATE_CONTRACT_ROLE);
	}

	public boolean canModifyIsBillableWorkLogField() throws Exception {
		return hasRole(MODIFY_BILLABLE_ROLE);
	}

	public boolean hasPermissionToMarkAWorklogBilled() throws Exception {
		return hasRole(MARK_WORKLOG_BILLED_ROLE);
	}

	public boolean hasPermissionToViewAssociatedBillingContract() throws Exception {
		return hasRole(VIEW_CONTRACT_ROLE);
	}

	/** The administrator holds every permission; others need the role. */
	private boolean hasRole(String role) throws Exception {
		ServiceDeskUtil util = ServiceDeskUtil.getInstance();
		// SDAdmin is checked first, so an administrator passes all four billing checks without
		// holding the specific role.
		return util.isUserContainsRole("SDAdmin") || util.isUserContainsRole(role);
	}

	/** Accounts that use the endpoint-management service (AccountServicesMapping.DCMSP). */
	public ArrayList<Long> getECMSPEnabledAccountIds(Long userId) throws Exception {
		// Only accounts with DCMSP equal to TRUE are returned; false and null are left out.
		Vector ids = DBUtilities.getInstance().getResultVector("AccountServicesMapping", new Criteria(Column.getColumn("AccountServicesMapping", "DCMSP"), Boolean.TRUE, QueryConstants.EQUAL), "ACCOUNTID");
		return new ArrayList<Long>(ids);
	}

	// ---------------------------------------------------------------- request context and helpers

	/**
	 * Makes the account the thread's current one (MSPThreadLocal key "1"; null means none, "0")
	 * and returns the previous value, so the caller can put it back.
	 */
	public String setAccountInThreadLocal(String accountId) {
		// The thread's map is created and registered on first use, so the first call on a thread
		// still stores the account.
		HashMap details = MSPThreadLocal.get();
		if (details == null) {
			details = new HashMap();
			MSPThreadLocal.set(details);
		}
		Object previous = details.put("1", accountId == null ? "0" : accountId);
		// A null result means the key was not set before. Passing that null back to this method
		// stores "0"; it does not remove the key.
		return previous == null ? null : previous.toString();
	}

	/**
	 * The login-page cookies of an account: account id ("cli"), login logo ("limg"), header logo
	 * ("himg") and login address ("loginuri"); HEAD_IMG holds the header logo for the session.
	 */
	public Hashtable getLoginCookies(long accountId) throws Exception {
		DataObject account = DataAccess.get("AccountDefinition", new Criteria(Column.getColumn("AccountDefinition", "ORG_ID"), Long.valueOf(accountId), QueryConstants.EQUAL));
		Row row = account.getRow("AccountDefinition");
		// An unknown account gives no row, and every value then falls back: the logos to "Default"
		// and the login address to an empty string.
		String logLogo = row == null ? null : (String) row.get("LOG_LOGO");
		String headLogo = row == null ? null : (String) row.get("HEAD_LOGO");
		String loginUri = row == null ? null : (String) row.get("LOGIN_URI");
		Hashtable cookies = new Hashtable();
		// HEAD_IMG holds a plain String, not a Cookie, so callers cannot cast every value in the
		// table to Cookie.
		cookies.put("HEAD_IMG", headLogo == null ? "Default" : headLogo);
		cookies.put("ACC_ID_C", new Cookie("cli", String.valueOf(accountId)));
		cookies.put("LOG_IMG_C", new Cookie("limg", logLogo == null ? "Default" : logLogo));
		cookies.put("HEAD_IMG_C", new Cookie("himg", headLogo == null ? "Default" : headLogo));
		cookies.put("Login_URI_C", new Cookie("loginuri", loginUri == null ? "" : loginUri));
		return cookies;
	}

	/** The date formats offered on the contract form. */
	public ArrayList getDefaultDateFormatsList() {
		// Returns a new, changeable copy on each call, so callers may edit it without changing
		// DEFAULT_DATE_FORMATS.
		return new ArrayList(Arrays.asList(DEFAULT_DATE_FORMATS));
	}

	/** The items of the first list that are not in the second (the lists are left unchanged). */
	public ArrayList getArrayMinus(ArrayList list, ArrayList minus) {
		ArrayList result = new ArrayList(list);
		if (minus != null) {
			// removeAll drops every occurrence: for example, [a, b, a, c] minus [a] gives [b, c].
			// A null second list returns a plain copy, while a null first list throws in the
			// ArrayList constructor.
			result.removeAll(minus);
		}
		return result;
	}

	/** Turns id -> name into name -> id, sorted by name. */
	public Map sortAndSwapMap(Map map) {
		Map swapped = new TreeMap();
		for (Object o : map.entrySet()) {
			Map.Entry entry = (Map.Entry) o;
			// Repeated names collide in the TreeMap and only the id read last survives; for
			// example, {1: Bob, 2: Bob} gives {Bob: 2} when entry 2 is visited last. The values
			// must be comparable with each other for the TreeMap to sort them.
			swapped.put(entry.getValue(), entry.getKey());
		}
		return swapped;
	}

	/** The flag column is false or not set. */
	private static Criteria notTrue(String tableName, String columnName) {
		Criteria isFalse = new Criteria(Column.getColumn(tableName, columnName), Boolean.FALSE, QueryConstants.EQUAL);
		// Null is tested separately because an SQL comparison with FALSE does not match rows where
		// the column is unset.
		return isFalse.or(new Criteria(Column.getColumn(tableName, columnName), null, QueryConstants.EQUAL));
	}

	private static boolean tableExists(String tableName) throws Exception {
		// Checks the schema metadata for a table definition; null means the table is not defined.
		return MetaDataUtil.getTableDefinitionByName(tableName) != null;
	}

	private static boolean hasColumn(String tableName, String columnName) throws Exception {
		TableDefinition table = MetaDataUtil.getTableDefinitionByName(tableName);
		// A table that is not defined counts as lacking the column, so the method returns false
		// instead of throwing.
		return table != null && table.getColumnDefinitionByName(columnName) != null;
	}
}
