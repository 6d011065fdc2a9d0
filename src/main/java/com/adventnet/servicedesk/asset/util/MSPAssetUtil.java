/*
 * Answers account questions about assets and domains with single-row reads, and marks the CIs of
 * archived sites inactive with one bulk update. getAssetAccountID delegates to getResourceAccount,
 * which tries the direct mapping first and falls back through the asset's site. The remaining
 * methods are independent checks. One eagerly built instance is shared.
 */
package com.adventnet.servicedesk.asset.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Assets of accounts: an asset (Resources row, CI row) belongs to an account (ResourceAccountMapping,
 * else the account of its site).
 * A domain (DomainInfo) is shared when SharedDomainAccMapping gives it to accounts; LDAP
 * directories are LDAPAdapter rows named by their DOMAINNAME.
 */
public class MSPAssetUtil {

	private static final Logger LOGGER = Logger.getLogger(MSPAssetUtil.class.getName());

	private static final MSPAssetUtil INSTANCE = new MSPAssetUtil();

	private MSPAssetUtil() {
	}

	public static MSPAssetUtil getInstance() {
		return INSTANCE;
	}

	/**
	 * The account of the asset: its ResourceAccountMapping row, else the account of the asset's
	 * site; null when neither is known.
	 */
	public Long getResourceAccount(Long resourceId) throws Exception {
		// The direct ResourceAccountMapping row wins over the site's account when both exist.
		Object mapped = DBUtilities.getInstance().getResultObject("ResourceAccountMapping", new Criteria(Column.getColumn("ResourceAccountMapping", "RESOURCEID"), resourceId, QueryConstants.EQUAL), "ACCOUNTID");
		if (mapped != null) {
			return (Long) mapped;
		}
		// The fallback goes from resource to site to account. Example: resource 10 has no mapping
		// and sits on site 4, which AccountSiteMapping gives to account 2, so 2 is returned.
		Object siteId = DBUtilities.getInstance().getResultObject("Resources", new Criteria(Column.getColumn("Resources", "RESOURCEID"), resourceId, QueryConstants.EQUAL), "SITEID");
		if (siteId == null) {
			return null;
		}
		return (Long) DBUtilities.getInstance().getResultObject("AccountSiteMapping", new Criteria(Column.getColumn("AccountSiteMapping", "SITEID"), siteId, QueryConstants.EQUAL), "ACCOUNTID");
	}

	/** The account of the workstation (see getResourceAccount). */
	public Object getAssetAccountID(Long workstationId) throws Exception {
		return getResourceAccount(workstationId);
	}

	/** The CIs of the archived accounts' sites are marked as belonging to an inactive account. */
	public void handleMSPAssetsDuringAccountArchive(Object[] siteIds) throws Exception {
		// A null or empty array returns before any query is built, so no update runs.
		if (siteIds == null || siteIds.length == 0) {
			return;
		}
		UpdateQueryImpl uq = new UpdateQueryImpl("CI");
		// Only IS_ACCOUNT_ACTIVE changes; the CI rows remain, matched by SITEID IN the given ids.
		uq.setUpdateColumn("IS_ACCOUNT_ACTIVE", Boolean.FALSE);
		uq.setCriteria(new Criteria(Column.getColumn("CI", "SITEID"), siteIds, QueryConstants.IN));
		// The number of updated rows is only logged, not returned.
		int count = DataAccessUtil.getInstance().update(uq);
		LOGGER.log(Level.INFO, "{0} CIs of archived account sites marked inactive", count);
	}

	/** Whether the name is the domain of an LDAP directory. */
	public boolean isLdapDomain(String domainName) throws Exception {
		if (domainName == null || domainName.trim().isEmpty()) {
			return false;
		}
		// The name is trimmed before matching, so surrounding spaces do not matter; any matching
		// LDAPAdapter row makes it an LDAP domain.
		Criteria crit = new Criteria(Column.getColumn("LDAPAdapter", "DOMAINNAME"), domainName.trim(), QueryConstants.EQUAL, false);
		return !DataAccessUtil.getInstance().get("LDAPAdapter", crit).isEmpty();
	}

	/** Whether the domain is shared with accounts (it has SharedDomainAccMapping rows). */
	public boolean isSharedDomain(Long domainId) throws Exception {
		// A null id answers false without a query.
		if (domainId == null) {
			return false;
		}
		Criteria crit = new Criteria(Column.getColumn("SharedDomainAccMapping", "DOMAINID"), domainId, QueryConstants.EQUAL);
		// One mapping row is enough to make the domain shared.
		return !DataAccessUtil.getInstance().get("SharedDomainAccMapping", crit).isEmpty();
	}
}
