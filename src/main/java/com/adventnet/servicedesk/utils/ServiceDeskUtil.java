/*
 * Gathers the help desk's shared lookups behind one instance and a set of static helpers. Most
 * reads build a SelectQuery or Criteria, run it through DataAccess or DBUtilities and turn the
 * rows into Strings, Hashtables or LinkedHashMaps, with toLong normalising id values. The current
 * user comes from thread-bound state, either MDHThreadLocal or the APIRequest in APIContext. Role,
 * site and restriction checks all start from getRoles for that user. Settings go through
 * getGlobalConfigParamValue, so an absent GlobalConfig row arrives as null and each caller picks
 * its own default. The util-class registry keeps the parsed properties and the made instances in
 * static fields shared by all threads.
 */
package com.adventnet.servicedesk.utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.internal.ThreadTransaction;
import com.calvodex.licence.LicenceStandIn;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.servicedesk.utils.TechSiteMappingUtil;

/**
 * The help desk's common services: the current user and their type and roles, users, sites and the
 * organisation, global settings (table GlobalConfig), the system log (table SystemLog), messages shown
 * on the next page, recent items, the util-class registry and the licence checks.
 * <p>
 * Messages: {@link #addSuccessMessage}, {@link #addFailureMessage} and {@link #addWarningMessage} add the
 * text to the request attribute lists {@code successMessages}, {@code failureMessages} and
 * {@code warningMessages} (each an {@code ArrayList<String>}); a success also sets the request attribute
 * {@code operation_success} to {@code "true"}, which callers remove when a later step fails. The views
 * show these lists.
 * <p>
 * User types are stored in SDUser.USERTYPE: "Technician", "Requester" or "SalesRep".
 * <p>
 * Licence checks are answered by the licence stand-in.
 */
public class ServiceDeskUtil {

	private static final Logger LOGGER = Logger.getLogger(ServiceDeskUtil.class.getName());

	/** SLA based contracts of the SCP edition; not part of this edition. */
	public static boolean IS_SLA_SCP = false;

	/** Timesheets are not part of this edition. */
	public static boolean IS_TIMESHEET_ENABLED = false;

	/** This is not the IT360 bundle. */
	public static boolean isIT360 = false;

	/** The user that internal calls act as (seed data, seed.sql). */
	public static final Long SYSTEM_USER_ID = Long.valueOf(2L);

	/**
	 * These are compared with SDUser.USERTYPE using String.equals, so the stored value must match
	 * exactly, case included.
	 */
	public static final String USER_TYPE_TECHNICIAN = "Technician";
	public static final String USER_TYPE_REQUESTER = "Requester";
	public static final String USER_TYPE_SALESREP = "SalesRep";

	/** Resource on the class path that maps util keys to class names. */
	private static final String UTIL_CLASSES_RESOURCE = "/utilclasses.properties";

	private static final ServiceDeskUtil INSTANCE = new ServiceDeskUtil();

	/**
	 * Stays null until the first registry lookup and is then kept for the life of the class. Later
	 * edits to the properties file are not seen.
	 */
	private static volatile Properties utilClasses;

	/**
	 * Maps a key to the instance made for it. Only instances that were made successfully are
	 * stored, so a class that fails to load is tried again on every call.
	 */
	private static final Map<String, Object> UTIL_INSTANCES = new ConcurrentHashMap<>();

	private ServiceDeskUtil() {
	}

	public static ServiceDeskUtil getInstance() {
		return INSTANCE;
	}

	// ------------------------------------------------------------------ licence

	public static boolean isMSPLicense() {
		// Every licence answer is read afresh from the licence class on each call; nothing is kept
		// here.
		return LicenceStandIn.isMSPLicense();
	}

	public static boolean isSCPLicense() {
		return LicenceStandIn.isSCPLicense();
	}

	public String getLicenseType() {
		return LicenceStandIn.getLicenseType();
	}

	/** The remote assistance service is a licensed feature. */
	public boolean isZohoAssistEnabled() {
		return LicenceStandIn.isRemoteAssistanceEnabled();
	}

	public static boolean isIT360() {
		return isIT360;
	}

	/** This is the full help desk, not the asset-only build. */
	public boolean isAssetBuild() {
		return false;
	}

	// ------------------------------------------------------------------ util-class registry

	/**
	 * The instance of the class registered under the key in utilclasses.properties (key = fully
	 * qualified class name), made once with its no-argument constructor and kept. Null when the key is
	 * unknown or the class can't be made; the callers then make their own. The args are not used.
	 */
	public static Object getUtilClassInstance(String key, Object args) {
		// ConcurrentHashMap rejects a null key, so null is answered before the lookup.
		if (key == null) {
			return null;
		}
		Object instance = UTIL_INSTANCES.get(key);
		if (instance != null) {
			return instance;
		}
		String className = getUtilClasses().getProperty(key);
		// A key whose value is blank counts as unregistered.
		if (className == null || className.trim().isEmpty()) {
			return null;
		}
		try {
			// getDeclaredConstructor with setAccessible also reaches private no-argument
			// constructors, like the private constructors of the singletons in this package.
			java.lang.reflect.Constructor<?> constructor = Class.forName(className.trim()).getDeclaredConstructor();
			constructor.setAccessible(true);
			instance = constructor.newInstance();
		} catch (Throwable e) {
			LOGGER.log(Level.SEVERE, "Unable to instantiate the class registered for " + key + ": " + className, e);
			return null;
		}
		// When two threads make the class at once, the constructor runs twice. putIfAbsent still
		// makes both threads return the instance stored first, and the other one is dropped.
		Object previous = UTIL_INSTANCES.putIfAbsent(key, instance);
		return previous != null ? previous : instance;
	}

	/** The instance registered under the key when it is a type, else (logged when it is another class) fallback's new one. */
	public static <T> T getUtilClassInstance(String key, Class<T> type, java.util.function.Supplier<T> fallback) {
		Object instance = getUtilClassInstance(key, null);
		try {
			if (instance != null) {
				// If the registered object is of another class, the cast fails and is logged, and
				// fallback.get() supplies a new object. That object is not stored, so every such
				// call makes one. A fallback that returns null makes the method return null.
				return type.cast(instance);
			}
		} catch (ClassCastException e) {
			LOGGER.log(Level.SEVERE, "Unable to instantiate class for " + key + ":", e);
		}
		return fallback.get();
	}

	private static Properties getUtilClasses() {
		// The volatile field is read once into a local, so the same Properties object is checked
		// and returned.
		Properties props = utilClasses;
		if (props == null) {
			props = new Properties();
			try (InputStream in = ServiceDeskUtil.class.getResourceAsStream(UTIL_CLASSES_RESOURCE)) {
				// A missing resource leaves the Properties empty, so every key reads as
				// unregistered.
				if (in != null) {
					props.load(in);
				}
			} catch (IOException e) {
				LOGGER.log(Level.SEVERE, "Unable to read " + UTIL_CLASSES_RESOURCE, e);
			}
			// The field is published only after loading finishes, so other threads see either null
			// or a full set. Two threads may both load it, and the last write wins.
			utilClasses = props;
		}
		return props;
	}

	// ------------------------------------------------------------------ current user

	/** The user signed in on this thread. */
	public Long getUserId() {
		return MDHThreadLocal.getUserId();
	}

	/** The user of the API call being served, else the signed-in user. */
	public Long getUserIdFromAPIContext() {
		APIRequest apiRequest = APIContext.getAPIRequest();
		// The API user takes precedence only when the API request carries one. Otherwise the
		// thread's signed-in user is used.
		if (apiRequest != null && apiRequest.userId != null) {
			return apiRequest.userId;
		}
		return getUserId();
	}

	/**
	 * The request is not read; the answer is the thread's user.
	 */
	public Long getLoggedInUserID(HttpServletRequest request) {
		return getUserId();
	}

	public Long getSystemUser() {
		return SYSTEM_USER_ID;
	}

	public boolean isSystemUserInAPI() {
		// Comparing from the constant side means a null API user simply gives false.
		return getSystemUser().equals(getUserIdFromAPIContext());
	}

	/** The login account (AaaAccount.ACCOUNT_ID) of the signed-in user; null when the user has none. */
	public Long getAccountId() throws Exception {
		Long userId = getUserId();
		if (userId == null) {
			return null;
		}
		SelectQuery query = new SelectQueryImpl(Table.getTable("AaaAccount"));
		query.addJoin(new Join("AaaAccount", "AaaLogin", new String[] { "LOGIN_ID" }, new String[] { "LOGIN_ID" }, Join.INNER_JOIN));
		query.addSelectColumn(Column.getColumn("AaaAccount", "*"));
		query.setCriteria(new Criteria(Column.getColumn("AaaLogin", "USER_ID"), userId, QueryConstants.EQUAL));
		// When the user has several logins or accounts, the ascending sort puts the lowest
		// ACCOUNT_ID first among the matching rows.
		query.addSortColumn(new SortColumn(Column.getColumn("AaaAccount", "ACCOUNT_ID"), true));
		DataObject dataObject = DataAccess.get(query);
		Row row = dataObject.getRow("AaaAccount");
		return row == null ? null : toLong(row.get("ACCOUNT_ID"));
	}

	/** A preference (UserPreference.PREFVALUE) of the given login account; null when unset. */
	public String getUserPreference(Long accountId, String name) throws Exception {
		// No account means no preference, and no query is run.
		if (accountId == null) {
			return null;
		}
		Criteria criteria = new Criteria(Column.getColumn("UserPreference", "ACCOUNT_ID"), accountId, QueryConstants.EQUAL);
		criteria = criteria.and(new Criteria(Column.getColumn("UserPreference", "PREFNAME"), name, QueryConstants.EQUAL));
		Object value = DBUtilities.getInstance().getResultObject("UserPreference", criteria, "PREFVALUE");
		return value == null ? null : value.toString();
	}

	// ------------------------------------------------------------------ user type

	public String getUserType() throws Exception {
		return getUserType(getUserId());
	}

	/** "Technician", "Requester" or "SalesRep" (SDUser.USERTYPE); null for an unknown user. */
	public String getUserType(Long userId) throws Exception {
		// The null guard gives null, so the type checks below answer false when there is no user.
		if (userId == null) {
			return null;
		}
		Object type = DBUtilities.getInstance().getResultObject("SDUser", new Criteria(Column.getColumn("SDUser", "USERID"), userId, QueryConstants.EQUAL), "USERTYPE");
		return type == null ? null : type.toString();
	}

	public boolean isTechnician() throws Exception {
		return isTechnicianCheck(getUserId());
	}

	public boolean isTechnicianCheck(Long userId) throws Exception {
		// The constant sits on the left so that a null type reads false instead of throwing.
		return USER_TYPE_TECHNICIAN.equals(getUserType(userId));
	}

	public boolean isLoggedInUserRequester() throws Exception {
		return USER_TYPE_REQUESTER.equals(getUserType());
	}

	public boolean isSalesRepSDUserType() throws Exception {
		return isSalesRepSDUserType(getUserId());
	}

	public boolean isSalesRepSDUserType(Long userId) throws Exception {
		return USER_TYPE_SALESREP.equals(getUserType(userId));
	}

	// ------------------------------------------------------------------ roles

	/** Whether the signed-in user holds the role. */
	public boolean isUserContainsRole(String roleName) throws Exception {
		return isUserContainsRole(roleName, getUserId());
	}

	/** Whether the user holds the role (AaaLogin - AaaAccount - AaaAuthorizedRole - AaaRole). */
	public boolean isUserContainsRole(String roleName, Long userId) throws Exception {
		// Either value being null answers false without querying.
		if (roleName == null || userId == null) {
			return false;
		}
		return getRoles(userId).contains(roleName);
	}

	/** With all true the user must hold every role, else any one of them. */
	public boolean isUserContainsRole(String[] roleNames, Long userId, boolean all) throws Exception {
		if (roleNames == null || userId == null) {
			return false;
		}
		// For example, with roles ["A","B"] and names ["A","C"], all=true stops at "C" and gives
		// false, while all=false stops at "A" and gives true.
		List<String> roles = getRoles(userId);
		for (String roleName : roleNames) {
			boolean has = roles.contains(roleName);
			if (all && !has) {
				return false;
			}
			if (!all && has) {
				return true;
			}
		}
		// Reaching here in all mode means every name matched, which gives true unless the array
		// was empty. In any mode nothing matched, which gives false. An empty array is false in
		// both modes.
		return all && roleNames.length > 0;
	}

	/** Role check for the user of the API call being served (else the signed-in user). */
	public boolean isUserContainsRoleInAPIContext(String roleName) throws Exception {
		return isUserContainsRole(roleName, getUserIdFromAPIContext());
	}

	/** Role names of the signed-in user. */
	public List getRole() throws Exception {
		return getRoles(getUserId());
	}

	/** Role names of the signed-in user. */
	public List getRolesForUser() throws Exception {
		return getRoles(getUserId());
	}

	/**
	 * Never returns null: without a user it returns an empty list and runs no query.
	 */
	private List<String> getRoles(Long userId) throws Exception {
		List<String> roles = new ArrayList<>();
		if (userId == null) {
			return roles;
		}
		// The joins run AaaRole → AaaAuthorizedRole → AaaAccount → AaaLogin, filtered on
		// AaaLogin.USER_ID, so a role granted to any of the user's accounts counts.
		SelectQuery query = new SelectQueryImpl(Table.getTable("AaaRole"));
		query.addJoin(new Join("AaaRole", "AaaAuthorizedRole", new String[] { "ROLE_ID" }, new String[] { "ROLE_ID" }, Join.INNER_JOIN));
		query.addJoin(new Join("AaaAuthorizedRole", "AaaAccount", new String[] { "ACCOUNT_ID" }, new String[] { "ACCOUNT_ID" }, Join.INNER_JOIN));
		query.addJoin(new Join("AaaAccount", "AaaLogin", new String[] { "LOGIN_ID" }, new String[] { "LOGIN_ID" }, Join.INNER_JOIN));
		query.addSelectColumn(Column.getColumn("AaaRole", "*"));
		query.setCriteria(new Criteria(Column.getColumn("AaaLogin", "USER_ID"), userId, QueryConstants.EQUAL));
		DataObject dataObject = DataAccess.get(query);
		Iterator rows = dataObject.getRows("AaaRole");
		while (rows.hasNext()) {
			Object name = ((Row) rows.next()).get("NAME");
			// A role reached through several accounts is listed once, in the order first met. Rows
			// with a null NAME are skipped.
			if (name != null && !roles.contains(name.toString())) {
				roles.add(name.toString());
			}
		}
		return roles;
	}

	/**
	 * A user is restricted when they are not SDAdmin and see only the data of their associated
	 * accounts or sites (role ViewAssociatedAccountData or ViewAssociatedSiteData). The same rule holds
	 * for every module.
	 */
	public boolean isRestrictedAccess(String module, Long userId) throws Exception {
		// Without a user there is nothing to restrict.
		if (userId == null) {
			return false;
		}
		List<String> roles = getRoles(userId);
		// The module is not used. For example, [ViewAssociatedSiteData] gives true, while
		// [SDAdmin, ViewAssociatedSiteData] gives false because SDAdmin overrides.
		return !roles.contains("SDAdmin") && (roles.contains("ViewAssociatedAccountData") || roles.contains("ViewAssociatedSiteData"));
	}

	/** The authorisation checks of the web pages. */
	public static SDAuthorizationUtil getSDAuthorizationUtil() {
		return SDAuthorizationUtil.INSTANCE;
	}

	/** Role checks for the user signed in on the request. */
	public static class SDAuthorizationUtil {

		private static final SDAuthorizationUtil INSTANCE = new SDAuthorizationUtil();

		private SDAuthorizationUtil() {
		}

		public boolean isUserPermitted(HttpServletRequest request, String roleName) throws Exception {
			ServiceDeskUtil util = ServiceDeskUtil.getInstance();
			// getLoggedInUserID ignores the request, so the check is made for the thread's
			// signed-in user.
			return util.isUserContainsRole(roleName, util.getLoggedInUserID(request));
		}
	}

	// ------------------------------------------------------------------ users

	/** AaaUser.FIRST_NAME of the user. */
	public String getUserName(Long userId) throws Exception {
		if (userId == null) {
			return null;
		}
		// Only FIRST_NAME is read; last names are not part of the result.
		Object name = DBUtilities.getInstance().getResultObject("AaaUser", new Criteria(Column.getColumn("AaaUser", "USER_ID"), userId, QueryConstants.EQUAL), "FIRST_NAME");
		return name == null ? null : name.toString();
	}

	/**
	 * The user's rows: AaaUser with SDUser, AaaLogin and AaaUserContactInfo (read each time; no cache
	 * is kept). An empty DataObject for an unknown user.
	 */
	public DataObject getUserFromLRUCache(Long userId) throws Exception {
		// Goes through the "SDUser" personality, so any member table without a definition is left
		// out of the result.
		return ResourcesUtil.getInstance().getForPersonality("SDUser", new Criteria(Column.getColumn("AaaUser", "USER_ID"), userId, QueryConstants.EQUAL));
	}

	/** Active technicians other than the system user: user id -> name. */
	public Hashtable<Long, String> getAllTechnician() throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable("AaaUser"));
		// The inner join leaves out AaaUser rows with no SDUser row, and so with no user type.
		query.addJoin(new Join("AaaUser", "SDUser", new String[] { "USER_ID" }, new String[] { "USERID" }, Join.INNER_JOIN));
		query.addSelectColumn(Column.getColumn("AaaUser", "*"));
		Criteria criteria = new Criteria(Column.getColumn("SDUser", "USERTYPE"), USER_TYPE_TECHNICIAN, QueryConstants.EQUAL);
		criteria = criteria.and(new Criteria(Column.getColumn("SDUser", "STATUS"), "ACTIVE", QueryConstants.EQUAL));
		// Besides the type, a technician must have STATUS "ACTIVE" and must not be the system
		// user. getAsHashtable then drops rows with a null FIRST_NAME.
		criteria = criteria.and(new Criteria(Column.getColumn("AaaUser", "USER_ID"), SYSTEM_USER_ID, QueryConstants.NOT_EQUAL));
		query.setCriteria(criteria);
		return getAsHashtable(DataAccess.get(query), "AaaUser", "USER_ID", "FIRST_NAME");
	}

	/** Requesters whose department lies in one of the sites: user id -> name. */
	public Map<Long, String> getRequestersForSites(Object[] siteIds) throws Exception {
		Map<Long, String> requesters = new LinkedHashMap<>();
		// Returns at once on no sites, which avoids an IN criteria with no values.
		if (siteIds == null || siteIds.length == 0) {
			return requesters;
		}
		SelectQuery query = new SelectQueryImpl(Table.getTable("AaaUser"));
		query.addJoin(new Join("AaaUser", "SDUser", new String[] { "USER_ID" }, new String[] { "USERID" }, Join.INNER_JOIN));
		// A requester without a department, or whose department has no site listed, is not
		// returned. One in several matching departments appears once because the result is keyed
		// by user id.
		query.addJoin(new Join("AaaUser", "UserDepartment", new String[] { "USER_ID" }, new String[] { "USERID" }, Join.INNER_JOIN));
		query.addJoin(new Join("UserDepartment", "DepartmentDefinition", new String[] { "DEPTID" }, new String[] { "DEPTID" }, Join.INNER_JOIN));
		query.addSelectColumn(Column.getColumn("AaaUser", "*"));
		Criteria criteria = new Criteria(Column.getColumn("SDUser", "USERTYPE"), USER_TYPE_REQUESTER, QueryConstants.EQUAL);
		criteria = criteria.and(new Criteria(Column.getColumn("DepartmentDefinition", "SITEID"), siteIds, QueryConstants.IN));
		query.setCriteria(criteria);
		query.addSortColumn(new SortColumn(Column.getColumn("AaaUser", "USER_ID"), true));
		requesters.putAll(getAsHashtable(DataAccess.get(query), "AaaUser", "USER_ID", "FIRST_NAME"));
		return requesters;
	}

	/** The department of the user (UserDepartment.DEPTID); null when none. */
	public Long getUserDeptID(Long userId) throws Exception {
		if (userId == null) {
			return null;
		}
		// toLong turns whatever numeric type the column returns into a Long.
		return toLong(DBUtilities.getInstance().getResultObject("UserDepartment", new Criteria(Column.getColumn("UserDepartment", "USERID"), userId, QueryConstants.EQUAL), "DEPTID"));
	}

	/** The site of the user's department; null when the user has no department or it has no site. */
	public Long getUserSite(Long userId) throws Exception {
		// The site comes through the department. For example, a user in department 5, whose SITEID
		// is 3, gets 3.
		Long deptId = getUserDeptID(userId);
		if (deptId == null) {
			return null;
		}
		return toLong(DBUtilities.getInstance().getResultObject("DepartmentDefinition", new Criteria(Column.getColumn("DepartmentDefinition", "DEPTID"), deptId, QueryConstants.EQUAL), "SITEID"));
	}

	/** The site of a requester: the site of their department. */
	public Long getRequesterSite(Long userId) throws Exception {
		return getUserSite(userId);
	}

	// ------------------------------------------------------------------ sites and organisation

	/** Sites that are not deleted: site id -> name. */
	public Map getAllSite() throws Exception {
		return getAllSite(false);
	}

	/** Sites: site id -> name (SDOrganization.NAME), deleted ones too when includeDeleted. */
	public Map getAllSite(boolean includeDeleted) throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable("SiteDefinition"));
		// A site's name lives in the SDOrganization row whose ORG_ID equals the
		// SiteDefinition.SITEID. The inner join therefore lists only organisations that are sites.
		query.addJoin(new Join("SiteDefinition", "SDOrganization", new String[] { "SITEID" }, new String[] { "ORG_ID" }, Join.INNER_JOIN));
		query.addSelectColumn(Column.getColumn("SDOrganization", "*"));
		if (!includeDeleted) {
			query.setCriteria(new Criteria(Column.getColumn("SiteDefinition", "ISDELETED"), Boolean.FALSE, QueryConstants.EQUAL));
		}
		query.addSortColumn(new SortColumn(Column.getColumn("SDOrganization", "NAME"), true));
		// The LinkedHashMap keeps the ascending NAME order of the query.
		Map<Long, String> sites = new LinkedHashMap<>();
		Iterator rows = DataAccess.get(query).getRows("SDOrganization");
		while (rows.hasNext()) {
			Row row = (Row) rows.next();
			sites.put(toLong(row.get("ORG_ID")), (String) row.get("NAME"));
		}
		return sites;
	}

	/** Sites exist. */
	public boolean isSiteEnabled() throws Exception {
		// Runs the full site query on every call.
		return !getAllSite().isEmpty();
	}

	/** The name of the site (SDOrganization.NAME); null when unknown. */
	public String getSiteName(Long siteId) throws Exception {
		if (siteId == null) {
			return null;
		}
		Object name = DBUtilities.getInstance().getResultObject("SDOrganization", new Criteria(Column.getColumn("SDOrganization", "ORG_ID"), siteId, QueryConstants.EQUAL), "NAME");
		return name == null ? null : name.toString();
	}

	/**
	 * The sites a user works in: every site for SDAdmin, the sites a technician serves (his site
	 * mappings and the sites referring to them, TechSiteMappingUtil), else the site of the user's
	 * department. A null user means the signed-in user. The purpose ("ForHeader", a module name)
	 * does not change the answer.
	 */
	public Map getSites(Long userId, String purpose) throws Exception {
		if (userId == null) {
			userId = getUserId();
		}
		// SDAdmin is checked first and gets every site that is not deleted, so SDAdmin never
		// reaches the per-user lookups.
		if (isUserContainsRole("SDAdmin", userId)) {
			return getAllSite();
		}
		Map<Long, String> sites = new LinkedHashMap<>();
		// For a non-technician the list holds one site, or null when the user has no department or
		// site. The null check below then leaves an empty map.
		List siteIds = isTechnicianCheck(userId) ? TechSiteMappingUtil.getInstance().getAssociatedAndReferencedSites(userId) : Arrays.asList(getUserSite(userId));
		for (Object siteId : siteIds) {
			if (siteId != null) {
				// Each name costs one more query, and an unknown site id maps to a null name.
				sites.put((Long) siteId, getSiteName((Long) siteId));
			}
		}
		return sites;
	}

	/** SDAdmin may work on every site; others on the sites of {@link #getSites}. */
	public boolean isUserPermittedForSite(String siteId, String module) throws Exception {
		if (isUserContainsRole("SDAdmin")) {
			return true;
		}
		Long site;
		// " 12 " gives 12. "abc" throws NumberFormatException and null throws
		// NullPointerException, and both are RuntimeExceptions that answer false.
		try {
			site = Long.valueOf(siteId.trim());
		} catch (RuntimeException e) {
			return false;
		}
		// Checks against the signed-in user's sites; the key lookup needs the Long parsed above.
		return getSites(null, module).containsKey(site);
	}

	/**
	 * Sites that refer to another site for the settings of the given kind (SiteConfigSettings rows
	 * with SETTINGDETAIL "refer"): site id -> referred site id (null when it refers to the default
	 * settings).
	 */
	public Map getPureReferedSites(int configId) throws Exception {
		Criteria criteria = new Criteria(Column.getColumn("SiteConfigSettings", "CONFIGID"), Integer.valueOf(configId), QueryConstants.EQUAL);
		criteria = criteria.and(new Criteria(Column.getColumn("SiteConfigSettings", "SETTINGDETAIL"), "refer", QueryConstants.EQUAL));
		Map<Long, Long> sites = new HashMap<>();
		Iterator rows = DataAccess.get("SiteConfigSettings", criteria).getRows("SiteConfigSettings");
		while (rows.hasNext()) {
			Row row = (Row) rows.next();
			// A HashMap is used because the referred site may be null, meaning the site refers to
			// the default settings.
			sites.put(toLong(row.get("SITEID")), toLong(row.get("REFER_TO_SITE_ID")));
		}
		return sites;
	}

	/** Regions: region id -> name (RegionDefinition). */
	public Hashtable getOrgRegion() throws Exception {
		// Goes through getAsHashtable, so regions with a null id or name are dropped.
		return getAsHashtable(DataAccess.get("RegionDefinition", (Criteria) null), "RegionDefinition", "REGIONID", "REGIONNAME");
	}

	/** The ids of the time zones Java knows, sorted. */
	public ArrayList getAllTimeZones() {
		ArrayList<String> zones = new ArrayList<>(Arrays.asList(TimeZone.getAvailableIDs()));
		// The sort is plain String order over the ids, for example "Africa/Abidjan" before
		// "America/Chicago".
		java.util.Collections.sort(zones);
		return zones;
	}

	/**
	 * The organisation that runs the help desk: the SDOrganization with the lowest id that is not a
	 * site (no SiteDefinition row).
	 */
	public Long getAvailableOrganization() throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable("SDOrganization"));
		// The left join with SiteDefinition.SITEID equal to null keeps only organisations that
		// have no site row.
		query.addJoin(new Join("SDOrganization", "SiteDefinition", new String[] { "ORG_ID" }, new String[] { "SITEID" }, Join.LEFT_JOIN));
		query.addSelectColumn(Column.getColumn("SDOrganization", "*"));
		query.setCriteria(new Criteria(Column.getColumn("SiteDefinition", "SITEID"), null, QueryConstants.EQUAL));
		query.addSortColumn(new SortColumn(Column.getColumn("SDOrganization", "ORG_ID"), true));
		Row row = DataAccess.get(query).getRow("SDOrganization");
		// With the ascending ORG_ID sort the lowest such id comes first. The answer is null when
		// every organisation is a site or there are none.
		return row == null ? null : toLong(row.get("ORG_ID"));
	}

	/** The organisation of {@link #getAvailableOrganization()}, see {@link #getOrganizationDO(Long)}. */
	public DataObject getOrganizationDO() throws Exception {
		return getOrganizationDO(getAvailableOrganization());
	}

	/**
	 * The SDOrganization row with its postal address (SDOrgPostalAddr, AaaPostalAddress) and contact
	 * info (SDOrgContactInfo, AaaContactInfo) where present.
	 */
	public DataObject getOrganizationDO(Long orgId) throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable("SDOrganization"));
		// Left joins keep the organisation even when it has no address or contact rows. The
		// address and contact tables are reached through SDOrgPostalAddr and SDOrgContactInfo.
		query.addJoin(new Join("SDOrganization", "SDOrgPostalAddr", new String[] { "ORG_ID" }, new String[] { "ORG_ID" }, Join.LEFT_JOIN));
		query.addJoin(new Join("SDOrgPostalAddr", "AaaPostalAddress", new String[] { "POSTALADDR_ID" }, new String[] { "POSTALADDR_ID" }, Join.LEFT_JOIN));
		query.addJoin(new Join("SDOrganization", "SDOrgContactInfo", new String[] { "ORG_ID" }, new String[] { "ORG_ID" }, Join.LEFT_JOIN));
		query.addJoin(new Join("SDOrgContactInfo", "AaaContactInfo", new String[] { "CONTACTINFO_ID" }, new String[] { "CONTACTINFO_ID" }, Join.LEFT_JOIN));
		query.addSelectColumn(Column.getColumn("SDOrganization", "*"));
		query.addSelectColumn(Column.getColumn("SDOrgPostalAddr", "*"));
		query.addSelectColumn(Column.getColumn("AaaPostalAddress", "*"));
		query.addSelectColumn(Column.getColumn("SDOrgContactInfo", "*"));
		query.addSelectColumn(Column.getColumn("AaaContactInfo", "*"));
		query.setCriteria(new Criteria(Column.getColumn("SDOrganization", "ORG_ID"), orgId, QueryConstants.EQUAL));
		return DataAccess.get(query);
	}

	/**
	 * The organisation's values by column name: NAME, DESCRIPTION, the address (DOOR_NO, STREET,
	 * LANDMARK, CITY, STATE, POSTALCODE, COUNTRY) and contact info (EMAILID, LANDLINE, MOBILE, FAX,
	 * WEB_URL). Null values are left out.
	 */
	public Hashtable getOrganizationDetails(Long orgId) throws Exception {
		Hashtable details = new Hashtable();
		DataObject dataObject = getOrganizationDO(orgId);
		// The table order matters: the first table that supplies a column name wins. A column
		// present in both SDOrganization and AaaPostalAddress keeps the SDOrganization value.
		for (String table : new String[] { "SDOrganization", "AaaPostalAddress", "AaaContactInfo" }) {
			Row row = dataObject.getRow(table);
			if (row == null) {
				continue;
			}
			for (String column : row.getColumns()) {
				Object value = row.get(column);
				// Hashtable rejects null values, so null columns are skipped, and a later table
				// may still fill that name.
				if (value != null && !details.containsKey(column)) {
					details.put(column, value);
				}
			}
		}
		return details;
	}

	// ------------------------------------------------------------------ global settings

	/** GlobalConfig.PARAMVALUE of the category and parameter; null when unset. */
	public String getGlobalConfigParamValue(String category, String parameter) throws Exception {
		Criteria criteria = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), category, QueryConstants.EQUAL);
		criteria = criteria.and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), parameter, QueryConstants.EQUAL));
		// Null both when no row exists and when PARAMVALUE is null.
		Object value = DBUtilities.getInstance().getResultObject("GlobalConfig", criteria, "PARAMVALUE");
		return value == null ? null : value.toString();
	}

	/** The setting read as a boolean: true only for "true" (any case). */
	public boolean getGlobalConfigParamValueAsBooleanLiteral(String category, String parameter) throws Exception {
		// Boolean.parseBoolean gives false for null and "yes", and true for "TRUE".
		return Boolean.parseBoolean(getGlobalConfigParamValue(category, parameter));
	}

	/** All GlobalConfig rows. */
	public DataObject getGlobalConfigCache() throws Exception {
		// Reads every row on each call; nothing is cached here.
		return DataAccess.get("GlobalConfig", (Criteria) null);
	}

	/** The logo setting (GlobalConfig value), e.g. showLogo("SetLoglogo", "LogLogo"); null when unset. */
	public String showLogo(String category, String parameter) throws Exception {
		return getGlobalConfigParamValue(category, parameter);
	}

	/** A module is on unless GlobalConfig category "Modules" says "false" for it. */
	public boolean isModuleEnabled(String moduleName) throws Exception {
		String value = getGlobalConfigParamValue("Modules", moduleName);
		// A missing row gives true, "False" gives false, and any text other than "true" in any
		// case, such as "on", gives false.
		return value == null || Boolean.parseBoolean(value);
	}

	/** The CMDB module is on (the roles do not change the answer). */
	public boolean isCMDBEnabled(List roles) throws Exception {
		// The roles argument is not used.
		return isModuleEnabled("CMDBModule");
	}

	public boolean isPurchaseRequestEnabled() throws Exception {
		return getGlobalConfigParamValueAsBooleanLiteral("Purchase", "EnablePurchaseRequest");
	}

	public boolean isSignoffEnabled() throws Exception {
		return getGlobalConfigParamValueAsBooleanLiteral("jobsheet", "SignOff");
	}

	/** Ids of the settings site admins may change: GlobalConfig SiteAdmin/PermittedSettings, comma separated. */
	public HashSet getSiteAdminPermittedSettings() throws Exception {
		HashSet<Integer> settings = new HashSet<>();
		String value = getGlobalConfigParamValue("SiteAdmin", "PermittedSettings");
		if (value != null) {
			// For example, " 3, 5,,7" gives {3, 5, 7}. Empty parts are skipped, and a non-numeric
			// part throws NumberFormatException to the caller.
			for (String id : value.split(",")) {
				if (!id.trim().isEmpty()) {
					settings.add(Integer.valueOf(id.trim()));
				}
			}
		}
		return settings;
	}

	/** The URL scheme of the help desk (GlobalConfig ServerSettings/Scheme, default "http"). */
	public String getScheme() throws Exception {
		String scheme = getGlobalConfigParamValue("ServerSettings", "Scheme");
		// The default applies only when the row is missing or null; an empty stored value is
		// returned as it is.
		return scheme == null ? "http" : scheme;
	}

	/** Host and port of the help desk (GlobalConfig ServerSettings/WebUrl, default "localhost:8080"). */
	public String getSDWebUrl() throws Exception {
		String url = getGlobalConfigParamValue("ServerSettings", "WebUrl");
		return url == null ? "localhost:8080" : url;
	}

	/**
	 * The additional fields of a table (ColumnAliases rows): API name -> {"column_name",
	 * "field_type", "alias_name"}.
	 */
	public Map getUserDefinedFieldsAsMap(String tableName) throws Exception {
		Map<String, Map<String, Object>> fields = new LinkedHashMap<>();
		Iterator rows = DataAccess.get("ColumnAliases", new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), tableName, QueryConstants.EQUAL)).getRows("ColumnAliases");
		while (rows.hasNext()) {
			Row row = (Row) rows.next();
			Map<String, Object> field = new HashMap<>();
			field.put("column_name", row.get("COLUMNNAME"));
			field.put("field_type", row.get("FIELD_TYPE"));
			field.put("alias_name", row.get("ALIASNAME"));
			// Entries follow the row order and are keyed by API_NAME, so with a duplicate API_NAME
			// the later row replaces the earlier one.
			fields.put((String) row.get("API_NAME"), field);
		}
		return fields;
	}

	// ------------------------------------------------------------------ system log and errors

	/**
	 * Writes a SystemLog row: module, sub module, message, cause, log type (1 error, 2 information)
	 * and operation (1 add, 2 update, 3 delete), with the acting user and the time. A failure to write
	 * is logged, not thrown.
	 */
	public void populateSystemLog(String module, String subModule, String message, String cause, int logType, int operation) {
		try {
			// The acting user is taken from the API context, so entries written during an API call
			// name the API user.
			ErrorLogUtil.getInstance().populateSystemLogRetID(module, subModule, message, cause, logType, operation, getUserIdFromAPIContext());
		} catch (Exception e) {
			// Every failure is logged and swallowed, so a logging problem never aborts the
			// caller's operation.
			LOGGER.log(Level.SEVERE, "Unable to write the system log entry: " + message, e);
		}
	}

	/** The error code for a data-access error name (the names are the codes, e.g. "ER_NO_DATA_EXISTS"). */
	public String getAdventNetErrorCode(String name) {
		// Returns the name unchanged.
		return name;
	}

	/**
	 * Adds the failure message that the table holds for the error code, or its "Default_Message" when
	 * the code has none.
	 */
	public void handleException(String errorCode, HttpServletRequest request, Hashtable messages) {
		// Hashtable.get(null) would throw, so a null code goes straight to the default message.
		Object message = errorCode == null ? null : messages.get(errorCode);
		if (message == null) {
			message = messages.get("Default_Message");
		}
		// When the table has neither the code nor "Default_Message", no message is added. The text
		// is added unescaped.
		if (message != null) {
			addFailureMessage(request, message.toString(), false);
		}
	}

	/** Rolls back the thread's transaction, if one is open, and logs why. */
	public static void rollback(String reason) {
		// The reason is logged before the attempt, so it is recorded even if the rollback fails.
		LOGGER.log(Level.WARNING, "Rolling back: {0}", reason);
		try {
			ThreadTransaction transaction = ResourcesUtil.getInstance().getUserTransaction();
			// Checking isActive makes a call with no open transaction do nothing.
			if (transaction.isActive()) {
				transaction.rollback();
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Unable to roll back the transaction", e);
		}
	}

	// ------------------------------------------------------------------ messages

	public static void addSuccessMessage(HttpServletRequest request, String message) {
		addMessage(request, "successMessages", message);
		// The flag is the String "true", not a Boolean.
		request.setAttribute("operation_success", "true");
	}

	/** With escape true the text is HTML-escaped before it is shown. */
	public static void addFailureMessage(HttpServletRequest request, String message, boolean escape) {
		// For example, "<b>" becomes "&lt;b&gt;" when escape is true.
		addMessage(request, "failureMessages", escape ? escapeHtml(message) : message);
	}

	public static void addWarningMessage(HttpServletRequest request, String message) {
		addMessage(request, "warningMessages", message);
	}

	private static void addMessage(HttpServletRequest request, String attribute, String message) {
		// A null request adds nothing.
		if (request == null) {
			return;
		}
		// The list is stored on the request when created and then changed in place, so every later
		// add for the same request goes to one list.
		ArrayList<String> messages = (ArrayList<String>) request.getAttribute(attribute);
		if (messages == null) {
			messages = new ArrayList<>();
			request.setAttribute(attribute, messages);
		}
		messages.add(message);
	}

	/** Session variant for redirects: the lists live in the session until a view shows them. */
	static void addMessageToSession(HttpServletRequest request, String attribute, String message) {
		if (request == null) {
			return;
		}
		// getSession(true) creates a session when none exists yet.
		HttpSession session = request.getSession(true);
		ArrayList<String> messages = (ArrayList<String>) session.getAttribute(attribute);
		if (messages == null) {
			messages = new ArrayList<>();
		}
		messages.add(message);
		// The list is set back every time, so a newly made list is stored and an existing one is
		// stored again after the add.
		session.setAttribute(attribute, messages);
	}

	/** The text with &, <, >, " and ' as character references; null stays null. */
	public static String escapeHtml(String text) {
		// "&" is replaced first: "a<b & c" gives "a&lt;b &amp; c". Replacing it later would turn
		// the "&lt;" already written into "&amp;lt;".
		return text == null ? null : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
	}

	// ------------------------------------------------------------------ lists for the views

	/**
	 * Puts the map on the request under the name as an ArrayList of two-element lists [key, value]
	 * (the views read item[0] and item[1]).
	 */
	public static void getAsArrayList(Map map, HttpServletRequest request, String attributeName) {
		// A null map puts an empty list on the request.
		request.setAttribute(attributeName, getAsArrayListWithDefault(map, null));
	}

	/**
	 * The map as an ArrayList of two-element lists [key, value], in the map's order, with the entry of
	 * the default key first when given.
	 */
	public static ArrayList getAsArrayListWithDefault(Map map, Long defaultKey) {
		ArrayList list = new ArrayList();
		if (map == null) {
			return list;
		}
		for (Object o : map.entrySet()) {
			Map.Entry entry = (Map.Entry) o;
			ArrayList pair = new ArrayList();
			pair.add(entry.getKey());
			pair.add(entry.getValue());
			// The default key must equal the map key as a Long, so an Integer key never matches.
			// For example, {1:"A", 2:"B", 3:"C"} with default 3 gives [[3,"C"], [1,"A"], [2,"B"]].
			if (defaultKey != null && defaultKey.equals(entry.getKey())) {
				list.add(0, pair);
			} else {
				list.add(pair);
			}
		}
		return list;
	}

	/** keyColumn -> valueColumn of the table's rows in the DataObject (rows with a null key or value are left out). */
	public Hashtable getAsHashtable(DataObject dataObject, String tableName, String keyColumn, String valueColumn) throws Exception {
		Hashtable table = new Hashtable();
		// A null DataObject gives an empty table.
		if (dataObject == null) {
			return table;
		}
		Iterator rows = dataObject.getRows(tableName);
		while (rows.hasNext()) {
			Row row = (Row) rows.next();
			Object key = row.get(keyColumn);
			Object value = row.get(valueColumn);
			// Hashtable rejects nulls, so such rows are skipped. When a key repeats, the later
			// row's value replaces the earlier one.
			if (key != null && value != null) {
				table.put(key, value);
			}
		}
		return table;
	}

	/** The map ordered by its values (ignoring case). */
	public Map<Long, String> getSortedHash(Map<Long, String> map) {
		List<Map.Entry<Long, String>> entries = new ArrayList<>(map.entrySet());
		// Null values compare as the text "null". For example, {1:"beta", 2:"Alpha"} gives
		// {2:"Alpha", 1:"beta"}. The sort is stable, so values equal apart from case keep their
		// input order.
		entries.sort((a, b) -> String.valueOf(a.getValue()).compareToIgnoreCase(String.valueOf(b.getValue())));
		Map<Long, String> sorted = new LinkedHashMap<>();
		for (Map.Entry<Long, String> entry : entries) {
			sorted.put(entry.getKey(), entry.getValue());
		}
		return sorted;
	}

	public Cookie getCookie(HttpServletRequest request, String name) {
		// A null request, or one without cookies, gives null. Names are compared case-sensitively,
		// and the first match is returned.
		Cookie[] cookies = request == null ? null : request.getCookies();
		if (cookies != null) {
			for (Cookie cookie : cookies) {
				if (cookie.getName().equals(name)) {
					return cookie;
				}
			}
		}
		return null;
	}

	// ------------------------------------------------------------------ recent items

	/** Records that the user viewed the item (see HdServiceDeskUtil.updateRecentItemsList). */
	public DataObject updateRecentItemsList(Long id, String module, Long userId) throws Exception {
		return HdServiceDeskUtil.getInstance().updateRecentItemsList(id, module, userId);
	}

	/** Removes the module's items with these ids from every user's recent items. */
	public void deleteRecentItems(String module, Long[] ids) throws Exception {
		// Returns early when there are no ids, so no IN criteria is built with nothing to match.
		if (ids == null || ids.length == 0) {
			return;
		}
		Criteria criteria = new Criteria(Column.getColumn("RecentItems", "MODULENAME"), module, QueryConstants.EQUAL);
		criteria = criteria.and(new Criteria(Column.getColumn("RecentItems", "DETAILID"), ids, QueryConstants.IN));
		// The criteria has no user column, so the items go from every user's list.
		DataAccess.delete(criteria);
	}

	// ------------------------------------------------------------------ helpers

	static Long toLong(Object value) {
		// A Long is returned as it is. Other Numbers are truncated, so 12.9 gives 12. Text is
		// trimmed and parsed, so " 7 " gives 7, while "x" throws NumberFormatException.
		if (value == null) {
			return null;
		}
		if (value instanceof Long) {
			return (Long) value;
		}
		if (value instanceof Number) {
			return Long.valueOf(((Number) value).longValue());
		}
		return Long.valueOf(value.toString().trim());
	}
}
