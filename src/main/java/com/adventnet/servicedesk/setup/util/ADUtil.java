/*
 * Reads a domain's directory over LDAP and copies what it finds into the database.
 * fetchOrganizationalUnits syncs the stored organizational units with the directory,
 * getDirectoryUsers lists the person entries under chosen units or the whole domain, and
 * importUsers turns each unknown login into a requester. Every directory read goes through
 * getDirContext, which builds the connection from the DomainInfo row, and each caller closes that
 * context in a finally block. Units are picked by their stored OUID and DISTINGUISHEDNAME, so
 * fetchOrganizationalUnits normally runs before users are read from chosen units. Subclasses can
 * narrow the unit query through addMSPCriteria and replace the connection or base name through the
 * protected methods.
 */
package com.adventnet.servicedesk.setup.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.setup.form.MSPRequesterDefForm;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.ads.fw.adsync.ADSyncConstants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

/**
 * Import of users from a directory domain over LDAP (JNDI). The directory server of a domain is
 * the setting DomainInfo.DOMAINCONTROLLER and PORT; the login used to read it is
 * ADAuthenticationInfo.USERNAME with its password in PasswordInfo (no login: anonymous read). The
 * domain's organizational units are kept in ADOrganizationalUnits. getInstance() returns the class
 * registered under AD_UTIL, so callers reach the MSP override.
 */
public class ADUtil {

	private static final Logger LOGGER = Logger.getLogger(ADUtil.class.getName());

	/**
	 * Cached instance, set once by getInstance and shared by all callers afterwards.
	 */
	private static ADUtil adUtil = null;

	public ADUtil() {
	}

	/**
	 * Synchronized so two first callers cannot build two instances; after the first call, the
	 * cached one is returned without asking the registry again.
	 */
	public static synchronized ADUtil getInstance() {
		if (adUtil == null) {
			adUtil = ServiceDeskUtil.getUtilClassInstance("AD_UTIL", ADUtil.class, ADUtil::new);
		}
		return adUtil;
	}

	/** The id of the domain with this name; null when there is none. */
	public Long getDomainID(String domainName) throws Exception {
		// fetchOrganizationalUnits turns a null result here into an exception, while the other
		// callers put the result straight into their criteria.
		return (Long) DBUtilities.getInstance().getResultObject("DomainInfo", new Criteria(Column.getColumn("DomainInfo", "DOMAINNAME"), domainName, QueryConstants.EQUAL), "DOMAINID");
	}

	/** Narrows the query of the domain's organizational units; the plain one leaves it unchanged. */
	protected SelectQuery addMSPCriteria(SelectQuery sq, String domainName) throws Exception {
		// Called last in getOrganizationalUnits, after the criteria and sort are set, so an
		// override sees the finished query.
		return sq;
	}

	/** The domain's organizational units still in the directory (ADOrganizationalUnits), by name. */
	public DataObject getOrganizationalUnits(String domainName) throws Exception {
		SelectQuery sq = new SelectQueryImpl(Table.getTable("ADOrganizationalUnits"));
		sq.addSelectColumn(Column.getColumn("ADOrganizationalUnits", "*"));
		Criteria criteria = new Criteria(Column.getColumn("ADOrganizationalUnits", "DOMAINID"), getDomainID(domainName), QueryConstants.EQUAL);
		// Deleted units stay in the table with IS_DELETED set, so they are filtered out here;
		// fetchOrganizationalUnits reads them unfiltered so they can be revived.
		criteria = criteria.and(new Criteria(Column.getColumn("ADOrganizationalUnits", "IS_DELETED"), ADSyncConstants.NOT_DELETED, QueryConstants.EQUAL));
		sq.setCriteria(criteria);
		sq.addSortColumn(new SortColumn(Column.getColumn("ADOrganizationalUnits", "OUNAME"), true));
		sq = addMSPCriteria(sq, domainName);
		return DataAccessUtil.getInstance().get(sq);
	}

	/**
	 * Reads the domain's organizational units from its directory server: units not stored yet are
	 * added, stored units no longer found are marked deleted and found ones undeleted. Returns
	 * getOrganizationalUnits(domainName).
	 */
	public DataObject fetchOrganizationalUnits(String domainName) throws Exception {
		Long domainId = getDomainID(domainName);
		// Checked before connecting, because new unit rows need a DOMAINID.
		if (domainId == null) {
			throw new Exception("Unknown domain: " + domainName);
		}
		// lower-cased distinguished name -> {distinguished name, unit name}
		HashMap<String, String[]> found = new HashMap<>();
		DirContext context = getDirContext(domainName);
		// The whole search runs, and the connection is closed, before the database is touched. A
		// failing search therefore throws with no stored row changed.
		try {
			SearchControls controls = new SearchControls();
			// Subtree scope finds units nested at any depth below the domain root. Only ou is
			// requested, since the distinguished name comes from the search result itself.
			controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
			controls.setReturningAttributes(new String[]{"ou"});
			NamingEnumeration<SearchResult> results = context.search(getBaseDN(domainName), "(objectClass=organizationalUnit)", controls);
			while (results.hasMore()) {
				SearchResult result = results.next();
				String dn = result.getNameInNamespace();
				// Keyed in lower case, so OU=Sales,DC=example,DC=com and a stored
				// ou=sales,dc=example,dc=com count as the same unit. The value keeps the
				// directory's spelling for new rows, and an entry without ou gets a null unit
				// name.
				found.put(dn.toLowerCase(), new String[]{dn, getAttribute(result.getAttributes(), "ou")});
			}
		} finally {
			context.close();
		}
		// All of the domain's stored units, including deleted ones, so a unit that reappears in
		// the directory is undeleted instead of being added twice.
		DataObject stored = DataAccessUtil.getInstance().get("ADOrganizationalUnits", new Criteria(Column.getColumn("ADOrganizationalUnits", "DOMAINID"), domainId, QueryConstants.EQUAL));
		HashSet<String> known = new HashSet<>();
		Iterator rows = stored.getRows("ADOrganizationalUnits");
		while (rows.hasNext()) {
			Row row = (Row) rows.next();
			String dn = ((String) row.get("DISTINGUISHEDNAME")).toLowerCase();
			known.add(dn);
			// A stored unit is deleted exactly when its name is missing from the search. The row
			// is marked for update only when that flag changes, so unchanged units cause no write.
			Boolean deleted = !found.containsKey(dn);
			if (!deleted.equals(row.get("IS_DELETED"))) {
				row.set("IS_DELETED", deleted);
				stored.updateRow(row);
			}
		}
		// Units found in the directory but not among the stored names become new, undeleted rows.
		for (String dn : found.keySet()) {
			if (!known.contains(dn)) {
				Row row = new Row("ADOrganizationalUnits");
				row.set("DOMAINID", domainId);
				row.set("OUNAME", found.get(dn)[1]);
				row.set("DISTINGUISHEDNAME", found.get(dn)[0]);
				row.set("IS_DELETED", ADSyncConstants.NOT_DELETED);
				stored.addRow(row);
			}
		}
		// One update writes both the flag changes and the new rows.
		ResourcesUtil.getInstance().update(stored);
		// Read again rather than returning stored, so the result drops deleted units, is sorted by
		// name and passes through addMSPCriteria.
		return getOrganizationalUnits(domainName);
	}

	/**
	 * The users (objects of class person) directly in the given organizational units (OUID values),
	 * or in the whole domain when none are given, read from the directory server. Each is a map:
	 * loginName (sAMAccountName, else uid), firstName (givenName, else displayName, else cn), email
	 * (mail) and distinguishedName. Users without a login name are left out.
	 */
	public ArrayList<HashMap<String, String>> getDirectoryUsers(String domainName, String[] ouIds) throws Exception {
		ArrayList<String> bases = new ArrayList<>();
		int scope = SearchControls.SUBTREE_SCOPE;
		// With unit ids, each chosen unit's stored distinguished name becomes a search base;
		// otherwise the domain root is the single base.
		if (ouIds != null && ouIds.length > 0) {
			Long[] ids = new Long[ouIds.length];
			for (int i = 0; i < ouIds.length; i++) {
				// Ids are parsed before any query or connection, so a non-numeric id throws
				// NumberFormatException and nothing is read.
				ids[i] = Long.valueOf(ouIds[i].trim());
			}
			Criteria criteria = new Criteria(Column.getColumn("ADOrganizationalUnits", "OUID"), ids, QueryConstants.IN);
			// Limits the ids to this domain, so ids of another domain's units are dropped
			// silently. If none match, bases stays empty and the result is an empty list.
			criteria = criteria.and(new Criteria(Column.getColumn("ADOrganizationalUnits", "DOMAINID"), getDomainID(domainName), QueryConstants.EQUAL));
			Iterator dns = DataAccessUtil.getInstance().get("ADOrganizationalUnits", criteria).get("ADOrganizationalUnits", "DISTINGUISHEDNAME");
			while (dns.hasNext()) {
				bases.add((String) dns.next());
			}
			// One-level scope searches only the entries directly below each unit. Users of a
			// nested unit come back only if that unit is chosen too, and choosing both a parent
			// and its child lists nobody twice.
			scope = SearchControls.ONELEVEL_SCOPE;
		} else {
			bases.add(getBaseDN(domainName));
		}
		ArrayList<HashMap<String, String>> users = new ArrayList<>();
		DirContext context = getDirContext(domainName);
		try {
			SearchControls controls = new SearchControls();
			controls.setSearchScope(scope);
			controls.setReturningAttributes(new String[]{"sAMAccountName", "uid", "givenName", "displayName", "cn", "mail"});
			for (String base : bases) {
				// Computer accounts also carry the person class in Active Directory, so the filter
				// excludes them explicitly.
				NamingEnumeration<SearchResult> results = context.search(base, "(&(objectClass=person)(!(objectClass=computer)))", controls);
				while (results.hasMore()) {
					SearchResult result = results.next();
					Attributes attributes = result.getAttributes();
					// For example, an entry with uid u1, cn "User One" and no sAMAccountName or
					// givenName gives loginName u1 and firstName "User One". An entry with neither
					// login attribute is skipped.
					String loginName = firstOf(attributes, "sAMAccountName", "uid");
					if (loginName == null) {
						continue;
					}
					HashMap<String, String> user = new HashMap<>();
					user.put("loginName", loginName);
					String firstName = firstOf(attributes, "givenName", "displayName", "cn");
					// Falls back to the login name, so firstName is never null; email may be null
					// when mail is absent.
					user.put("firstName", firstName != null ? firstName : loginName);
					user.put("email", getAttribute(attributes, "mail"));
					user.put("distinguishedName", result.getNameInNamespace());
					users.add(user);
				}
			}
		} finally {
			context.close();
		}
		return users;
	}

	/**
	 * Adds a requester for each directory user of getDirectoryUsers whose login is not stored yet
	 * for the domain, saved the way the requester form saves one (UserAdminUtil.addUserDetails): his
	 * name, login in the domain, e-mail address, the given account (null: the account chosen in the
	 * header) and the department of its default site, else of one of its live sites. Returns the
	 * number of users added; ServiceDeskException, importing nobody, when the account has no live site.
	 */
	public int importUsers(String domainName, String[] ouIds, Long accountId) throws Exception {
		// An explicit account takes precedence over the one bound to the current thread.
		if (accountId == null) {
			accountId = MSPThreadLocal.getAccountId();
		}
		Long siteId = null;
		// Only a positive account id picks a site; for null, zero or negative ids, no account or
		// site is set on the users.
		if (accountId != null && accountId > 0) {
			siteId = (Long) DBUtilities.getInstance().getResultObject("AccountDefinition", new Criteria(Column.getColumn("AccountDefinition", "ORG_ID"), accountId, QueryConstants.EQUAL), "DEFAULTSITEID");
			if (siteId == null) {
				// Without a default site, the first key of getSitesForAccount is used, and which
				// one that is depends on that map's order.
				Iterator sites = AccountUtil.getInstance().getSitesForAccount(accountId).keySet().iterator();
				if (!sites.hasNext()) {
					// Raised before the directory is contacted.
					throw new ServiceDeskException("The account " + accountId + " has no site to import users into");
				}
				siteId = (Long) sites.next();
			}
		}
		HdUserAdminUtil saveUtil = HdUserAdminUtil.getInstance();
		int added = 0;
		for (HashMap<String, String> user : getDirectoryUsers(domainName, ouIds)) {
			// Skips users whose login already exists for this domain, so running the import again
			// adds only new directory users.
			Criteria loginCriteria = new Criteria(Column.getColumn("AaaLogin", "NAME"), user.get("loginName"), QueryConstants.EQUAL, false);
			loginCriteria = loginCriteria.and(new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), domainName, QueryConstants.EQUAL, false));
			if (DBUtilities.getInstance().getResultObject("AaaLogin", loginCriteria, "LOGIN_ID") != null) {
				continue;
			}
			// Each user is filled into a requester form so the same save path as the requester
			// page applies; the e-mail may be null.
			MSPRequesterDefForm form = new MSPRequesterDefForm();
			form.setUserName(user.get("firstName"));
			form.setLoginName(user.get("loginName"));
			form.setEmailList(user.get("email"));
			if (accountId != null && accountId > 0) {
				form.setAccountID(accountId);
			}
			if (siteId != null) {
				form.setSite(siteId.toString());
			}
			// Each user is saved on its own. If one save fails, the exception ends the loop, users
			// saved before it stay saved, and no count is returned.
			DataObject userDO = saveUtil.addUserDetails(form, "SDUser", false, domainName, true, false);
			// the rows added after the user's own save (the account mapping)
			ResourcesUtil.getInstance().update(userDO);
			added++;
		}
		LOGGER.log(Level.INFO, "{0} users imported from domain {1}", new Object[]{added, domainName});
		return added;
	}

	/**
	 * A connection to the domain's directory server (ldap://DOMAINCONTROLLER:PORT), signed in with
	 * the domain's login: a name without "=" or "@" is taken as name@domain.
	 */
	protected DirContext getDirContext(String domainName) throws Exception {
		Criteria domainCriteria = new Criteria(Column.getColumn("DomainInfo", "DOMAINNAME"), domainName, QueryConstants.EQUAL);
		DataObject domainDO = DataAccessUtil.getInstance().get("DomainInfo", domainCriteria);
		// An unknown name throws here rather than yielding a connection with no server.
		if (!domainDO.containsTable("DomainInfo")) {
			throw new Exception("Unknown domain: " + domainName);
		}
		Row domain = domainDO.getFirstRow("DomainInfo");
		String server = (String) domain.get("DOMAINCONTROLLER");
		if (server == null || server.trim().isEmpty()) {
			throw new Exception("No directory server is set for domain " + domainName);
		}
		Object port = domain.get("PORT");
		Hashtable<String, String> env = new Hashtable<>();
		env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
		env.put(Context.PROVIDER_URL, "ldap://" + server.trim() + ":" + (port != null ? port : 389));
		DataObject authDO = DataAccessUtil.getInstance().get("ADAuthenticationInfo", new Criteria(Column.getColumn("ADAuthenticationInfo", "DOMAIN_ID"), domain.get("DOMAINID"), QueryConstants.EQUAL));
		String userName = (String) authDO.getFirstValue("ADAuthenticationInfo", "USERNAME");
		// A blank or missing login name falls through to anonymous binding in the else branch.
		if (userName != null && !userName.trim().isEmpty()) {
			userName = userName.trim();
			String password = null;
			Object passwordId = authDO.getFirstValue("ADAuthenticationInfo", "PASSWORDID");
			if (passwordId != null) {
				// The password is read from PasswordInfo only when a PASSWORDID is set; otherwise
				// an empty credential is sent.
				password = (String) DBUtilities.getInstance().getResultObject("PasswordInfo", new Criteria(Column.getColumn("PasswordInfo", "PASSWORDID"), passwordId, QueryConstants.EQUAL), "DOMAINPASSWORD");
			}
			env.put(Context.SECURITY_AUTHENTICATION, "simple");
			env.put(Context.SECURITY_PRINCIPAL, userName.contains("=") || userName.contains("@") ? userName : userName + "@" + domainName);
			env.put(Context.SECURITY_CREDENTIALS, password != null ? password : "");
		} else {
			env.put(Context.SECURITY_AUTHENTICATION, "none");
		}
		// The caller owns the returned context and must close it; both callers in this class do so
		// in finally.
		return new InitialDirContext(env);
	}

	/** dc=part,... of the domain name, e.g. example.com gives dc=example,dc=com. */
	protected String getBaseDN(String domainName) {
		StringBuilder dn = new StringBuilder();
		for (String part : domainName.trim().split("\\.")) {
			if (dn.length() > 0) {
				dn.append(',');
			}
			dn.append("dc=").append(part);
		}
		return dn.toString();
	}

	/**
	 * Attributes with an empty value count as missing, so an empty givenName, for example, falls
	 * through to displayName.
	 */
	private static String firstOf(Attributes attributes, String... names) throws NamingException {
		for (String name : names) {
			String value = getAttribute(attributes, name);
			if (value != null && !value.isEmpty()) {
				return value;
			}
		}
		return null;
	}

	private static String getAttribute(Attributes attributes, String name) throws NamingException {
		Attribute attribute = attributes.get(name);
		// Only the first value of a multi-valued attribute is read, turned into text with
		// toString.
		return attribute == null || attribute.get() == null ? null : attribute.get().toString();
	}
}
