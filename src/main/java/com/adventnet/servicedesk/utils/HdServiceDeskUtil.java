/*
 * Most methods forward to ServiceDeskUtil or read single values through dbUtils. addNewUser and
 * updateRecentItems2Call build rows and write them with DataAccess. getInstance fills the static
 * instance on its first call, choosing the registered SERVICEDESK_UTIL class when there is one,
 * and keeps it from then on; instance methods overridden there take effect for every caller of
 * getInstance. The static helpers run this class's code and call ServiceDeskUtil directly,
 * whatever class is registered.
 */
package com.adventnet.servicedesk.utils;

import java.util.ArrayList;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

/**
 * Help desk services that the MSP edition extends (MSPServiceDeskUtil): users by mail, users of a
 * role, new requesters, status ids, recent items, and the session messages shown after a redirect.
 * getInstance() returns the class registered under the util key SERVICEDESK_UTIL (the MSP class),
 * else a plain instance.
 */
public class HdServiceDeskUtil {

	/** Util key of the registered subclass. */
	public static final String UTIL_KEY = "SERVICEDESK_UTIL";

	/**
	 * Protected, so a subclass can use the same DBUtilities instance for its own lookups.
	 */
	protected DBUtilities dbUtils = DBUtilities.getInstance();

	/**
	 * Set once by getInstance and never reset, so the registered class is looked up only on the
	 * first call.
	 */
	private static HdServiceDeskUtil hdServiceDeskUtil = null;

	public HdServiceDeskUtil() {
	}

	/**
	 * synchronized stops two first callers from each creating and storing an instance.
	 */
	public static synchronized HdServiceDeskUtil getInstance() throws Exception {
		if (hdServiceDeskUtil == null) {
			// The registered class must extend this one for the cast to succeed; a null result
			// falls back to a plain instance.
			HdServiceDeskUtil registered = (HdServiceDeskUtil) ServiceDeskUtil.getUtilClassInstance(UTIL_KEY, null);
			hdServiceDeskUtil = registered != null ? registered : new HdServiceDeskUtil();
		}
		return hdServiceDeskUtil;
	}

	/**
	 * Static, so the registered subclass plays no part here; this always asks ServiceDeskUtil.
	 */
	public static boolean isSCPLicense() {
		return ServiceDeskUtil.isSCPLicense();
	}

	public Long getUserId() {
		return ServiceDeskUtil.getInstance().getUserId();
	}

	public Long getUserIdFromAPIContext() {
		return ServiceDeskUtil.getInstance().getUserIdFromAPIContext();
	}

	public Long getSystemUser() {
		return ServiceDeskUtil.getInstance().getSystemUser();
	}

	public String getScheme() throws Exception {
		return ServiceDeskUtil.getInstance().getScheme();
	}

	/** A telephony integration is configured (GlobalConfig CTI/Enabled). */
	public boolean isCTIEnabled() throws Exception {
		return ServiceDeskUtil.getInstance().getGlobalConfigParamValueAsBooleanLiteral("CTI", "Enabled");
	}

	/** A default configuration flag (GlobalConfig category DefaultConfig); false when unset. */
	public Object getDefaultConfigValue(String name) throws Exception {
		// The boolean is boxed and returned as an Object that holds a Boolean.
		return Boolean.valueOf(ServiceDeskUtil.getInstance().getGlobalConfigParamValueAsBooleanLiteral("DefaultConfig", name));
	}

	/** The id of the request status with this name (StatusDefinition.STATUSNAME); null when unknown. */
	public Long getStatusID(String statusName) throws Exception {
		// A single-column lookup on STATUSNAME; if names repeat, the first row the database
		// returns wins.
		return ServiceDeskUtil.toLong(dbUtils.getResultObject("StatusDefinition", new Criteria(Column.getColumn("StatusDefinition", "STATUSNAME"), statusName, QueryConstants.EQUAL), "STATUSID"));
	}

	/** The user's e-mail address (AaaUserContactInfo - AaaContactInfo.EMAILID); null when none. */
	public String getUserEMailID(Long userId) throws Exception {
		if (userId == null) {
			return null;
		}
		// Two steps: first the user's CONTACTINFO_ID, then the EMAILID of that contact. With
		// several contacts, the first row returned is used.
		Long contactId = ServiceDeskUtil.toLong(dbUtils.getResultObject("AaaUserContactInfo", new Criteria(Column.getColumn("AaaUserContactInfo", "USER_ID"), userId, QueryConstants.EQUAL), "CONTACTINFO_ID"));
		// With no contact row the second query is skipped.
		if (contactId == null) {
			return null;
		}
		Object mail = dbUtils.getResultObject("AaaContactInfo", new Criteria(Column.getColumn("AaaContactInfo", "CONTACTINFO_ID"), contactId, QueryConstants.EQUAL), "EMAILID");
		return mail == null ? null : mail.toString();
	}

	/** The user whose contact e-mail address is this one (ignoring case); null when none. */
	public Long getUserIdForMail(String emailId) throws Exception {
		if (emailId == null) {
			return null;
		}
		SelectQueryImpl query = new SelectQueryImpl(Table.getTable("AaaUserContactInfo"));
		query.addJoin(new Join("AaaUserContactInfo", "AaaContactInfo", new String[] { "CONTACTINFO_ID" }, new String[] { "CONTACTINFO_ID" }, Join.INNER_JOIN));
		query.addSelectColumn(Column.getColumn("AaaUserContactInfo", "*"));
		// The argument false makes the match ignore case, and only the input is trimmed, so a
		// padded input in capitals matches the stored lower-case text.
		query.setCriteria(new Criteria(Column.getColumn("AaaContactInfo", "EMAILID"), emailId.trim(), QueryConstants.EQUAL, false));
		// If several users share the address, the first AaaUserContactInfo row is used; with none,
		// null is returned.
		Row row = DataAccess.get(query).getRow("AaaUserContactInfo");
		return row == null ? null : ServiceDeskUtil.toLong(row.get("USER_ID"));
	}

	/**
	 * The users that hold the role: AaaUser joined through AaaLogin, AaaAccount and
	 * AaaAuthorizedRole, all AaaUser columns selected. The account id is used by the MSP edition.
	 */
	public SelectQueryImpl getUsersforRoleQuery(Long roleId, Long mspAccountId) throws Exception {
		// The query is returned without being run, so callers can add to it. The inner joins leave
		// out users that have no login, account or role row.
		SelectQueryImpl query = new SelectQueryImpl(Table.getTable("AaaUser"));
		query.addJoin(new Join("AaaUser", "AaaLogin", new String[] { "USER_ID" }, new String[] { "USER_ID" }, Join.INNER_JOIN));
		query.addJoin(new Join("AaaLogin", "AaaAccount", new String[] { "LOGIN_ID" }, new String[] { "LOGIN_ID" }, Join.INNER_JOIN));
		query.addJoin(new Join("AaaAccount", "AaaAuthorizedRole", new String[] { "ACCOUNT_ID" }, new String[] { "ACCOUNT_ID" }, Join.INNER_JOIN));
		query.addSelectColumn(Column.getColumn("AaaUser", "*"));
		query.setCriteria(new Criteria(Column.getColumn("AaaAuthorizedRole", "ROLE_ID"), roleId, QueryConstants.EQUAL));
		return query;
	}

	/**
	 * Adds a requester named userName (AaaUser, SDUser with type Requester) and, from the input, its
	 * department ({"department":{"id":..}}, UserDepartment) and account ({"account":{"id":..}},
	 * RequesterAccountMapping). A login name, when given, adds an AaaLogin row. The source ("request")
	 * and the site are not stored: the department carries the site. Returns the new user's id.
	 */
	public Long addNewUser(String userName, String loginName, String source, Long siteId, JSONObject input) throws Exception {
		// All rows go into one DataObject that is written by the single add at the end, so nothing
		// is written if the method throws before that.
		DataObject dataObject = DataAccess.constructDataObject();
		Row user = new Row("AaaUser");
		user.set("FIRST_NAME", userName);
		dataObject.addRow(user);
		Row sdUser = new Row("SDUser");
		// USER_ID is taken from the AaaUser row before it is written, so every dependent row
		// shares the id that the add assigns.
		sdUser.set("USERID", user.get("USER_ID"));
		sdUser.set("USERTYPE", ServiceDeskUtil.USER_TYPE_REQUESTER);
		sdUser.set("STATUS", "ACTIVE");
		dataObject.addRow(sdUser);
		if (loginName != null) {
			Row login = new Row("AaaLogin");
			login.set("USER_ID", user.get("USER_ID"));
			login.set("NAME", loginName);
			dataObject.addRow(login);
		}
		// Example: input {"department":{"id":7}} adds a UserDepartment row with DEPTID 7, while a
		// missing, null or non-object "department" adds no row.
		Long deptId = referredId(input, "department");
		if (deptId != null) {
			Row dept = new Row("UserDepartment");
			dept.set("USERID", user.get("USER_ID"));
			dept.set("DEPTID", deptId);
			dataObject.addRow(dept);
		}
		Long accountId = referredId(input, "account");
		if (accountId != null) {
			Row account = new Row("RequesterAccountMapping");
			account.set("USERID", user.get("USER_ID"));
			account.set("ACCOUNTID", accountId);
			dataObject.addRow(account);
		}
		DataAccess.add(dataObject);
		// Read after the add, once the generated id is in the row.
		return ServiceDeskUtil.toLong(user.get("USER_ID"));
	}

	/**
	 * Returns null at each step that fails: no input, the key absent or JSON null, the value not
	 * an object, or its id absent or null.
	 */
	private static Long referredId(JSONObject input, String key) {
		if (input == null || !input.has(key) || input.isNull(key)) {
			return null;
		}
		JSONObject ref = input.optJSONObject(key);
		if (ref == null || !ref.has("id") || ref.isNull("id")) {
			return null;
		}
		// The id is converted through its text, so both 7 and "7" give 7L; text that is not a
		// number throws NumberFormatException.
		return Long.valueOf(ref.get("id").toString());
	}

	/**
	 * Records that the user viewed the item: the page URL is "&lt;module&gt;.do?id=&lt;id&gt;" and the label
	 * "&lt;module&gt; &lt;id&gt;". The MSP edition gives accounts their own URL and name.
	 */
	public DataObject updateRecentItemsList(Object id, String module, Long userId) throws Exception {
		// Example: id 12 in module "Problems" gives the URL "Problems.do?id=12" and the label
		// "Problems 12", with no image.
		return updateRecentItems2Call(id, module, userId, module + ".do?id=" + id, module + " " + id, null);
	}

	/**
	 * Adds or refreshes the user's RecentItems row for the module's item with the URL, label, image
	 * and the time of access. Returns the written rows.
	 */
	public DataObject updateRecentItems2Call(Object id, String module, Long userId, String urlStr, String disStr, String image) throws Exception {
		// The item id may arrive as any type; it is made a Long both for the DETAILID match and
		// for what is stored.
		Long detailId = ServiceDeskUtil.toLong(id);
		// The lookup covers user, module and item together, so viewing the same item again
		// refreshes its row instead of adding another.
		Criteria criteria = new Criteria(Column.getColumn("RecentItems", "USERID"), userId, QueryConstants.EQUAL);
		criteria = criteria.and(new Criteria(Column.getColumn("RecentItems", "MODULENAME"), module, QueryConstants.EQUAL));
		criteria = criteria.and(new Criteria(Column.getColumn("RecentItems", "DETAILID"), detailId, QueryConstants.EQUAL));
		DataObject dataObject = DataAccess.get("RecentItems", criteria);
		Row row = dataObject.getRow("RecentItems");
		boolean isNew = row == null;
		if (isNew) {
			row = new Row("RecentItems");
			row.set("USERID", userId);
			row.set("MODULENAME", module);
			row.set("DETAILID", detailId);
		}
		// These columns are set on both paths, so a revisit replaces URL, label and image, and
		// IMAGE becomes null when none is given.
		row.set("URL", urlStr);
		row.set("DISPLAYNAME", disStr);
		row.set("IMAGE", image);
		row.set("ACCESSEDTIME", Long.valueOf(System.currentTimeMillis()));
		// A new row has to be added and written with add; a found row is marked as changed and
		// written with update.
		if (isNew) {
			dataObject.addRow(row);
			return DataAccess.add(dataObject);
		}
		dataObject.updateRow(row);
		return DataAccess.update(dataObject);
	}

	// ------------------------------------------------------------------ lists and session messages

	/** The map as an ArrayList of [key, value] pairs (see ServiceDeskUtil.getAsArrayListWithDefault). */
	public static ArrayList getAsArrayList(Map map) {
		return ServiceDeskUtil.getAsArrayListWithDefault(map, null);
	}

	/** The map as an ArrayList of [key, value] pairs with the default key's pair first. */
	public static ArrayList getAsArrayListWithDefault(Map map, Long defaultKey) {
		return ServiceDeskUtil.getAsArrayListWithDefault(map, defaultKey);
	}

	/** Adds to the session list "successMessages", shown by the page after a redirect. */
	public static void addSuccessMessageToSession(HttpServletRequest request, String message) {
		ServiceDeskUtil.addMessageToSession(request, "successMessages", message);
	}

	/** Adds to the session list "failureMessages"; with escape true the text is HTML-escaped. */
	public static void addFailureMessageToSession(HttpServletRequest request, String message, Boolean escape) {
		// Only Boolean.TRUE escapes the text; false or null leaves it as it is.
		ServiceDeskUtil.addMessageToSession(request, "failureMessages", Boolean.TRUE.equals(escape) ? ServiceDeskUtil.escapeHtml(message) : message);
	}
}
