/*
 * Answers two questions before a site is added or changed: whether the user's roles allow it, and
 * whether the name clashes with another site. The permission check reads roles through
 * ServiceDeskUtil and the user's sites through MSPDeskUtil. The duplicate check queries
 * SiteDefinition joined to SDOrganization, and also to AccountSiteMapping when an account is
 * given. The shared instance is made lazily under the class lock and keeps no state.
 */
package com.calvodex.sdpod.v3api.utils.site;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.Iterator;

/**
 * Checks before a site is added or changed: who may do it, and whether the name is already used
 * by another site of the account.
 */
public class MSPSiteValidationUtil {

	private static MSPSiteValidationUtil instance = null;

	/**
	 * synchronized makes the first concurrent calls agree on one instance; every later call still
	 * takes the lock.
	 */
	public static synchronized MSPSiteValidationUtil getInstance() {
		if (instance == null) {
			instance = new MSPSiteValidationUtil();
		}
		return instance;
	}

	/**
	 * SDAdmin may add and change every site. An SDAccountAdmin may add sites; an SDAccountAdmin
	 * or SDSiteAdmin may change the sites he works in (MSPDeskUtil.getUserSites). Nobody else
	 * may.
	 */
	public boolean isUserPermittedForSiteCRUD(String itemID, Long userId, boolean isAdd) throws Exception {
		ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
		if (sdUtil.isUserContainsRole("SDAdmin", userId)) {
			return true;
		}
		// For an add there is no existing site to match, so the account admin role alone decides.
		if (isAdd) {
			return sdUtil.isUserContainsRole("SDAccountAdmin", userId);
		}
		// SDSiteAdmin may change sites but never add them. Every role is checked for the given
		// userId, not for the logged-in user.
		if (!sdUtil.isUserContainsRole("SDAccountAdmin", userId) && !sdUtil.isUserContainsRole("SDSiteAdmin", userId)) {
			return false;
		}
		// itemID must be digits only after trimming: " 42 " passes, while "42a" and "" fail.
		// Ordinary non-numeric ids are therefore refused before Long.valueOf.
		if (itemID == null || !itemID.trim().matches("\\d+")) {
			return false;
		}
		// The user's site map is keyed by site id, and being in it is what grants the change.
		return MSPDeskUtil.getInstance().getUserSites(userId).containsKey(Long.valueOf(itemID.trim()));
	}

	/**
	 * Another site (not the one of itemID) of the account has the name, ignoring case and
	 * surrounding blanks. Account 0 or null means every site.
	 */
	public boolean isDuplicateSiteName(String itemID, String siteName, Long accountId) throws Exception {
		// A blank name cannot clash, so no query runs.
		if (siteName == null || siteName.trim().isEmpty()) {
			return false;
		}
		SelectQuery query = new SelectQueryImpl(Table.getTable("SiteDefinition"));
		// A site's name is kept in its SDOrganization row, which is joined on SITEID = ORG_ID.
		query.addJoin(new Join("SiteDefinition", "SDOrganization", new String[] { "SITEID" }, new String[] { "ORG_ID" }, Join.INNER_JOIN));
		query.addSelectColumn(Column.getColumn("SDOrganization", "*"));
		// Only the input is trimmed, so "North " is looked for as "North", in any case.
		Criteria crit = new Criteria(Column.getColumn("SDOrganization", "NAME"), siteName.trim(), QueryConstants.EQUAL, false);
		if (accountId != null && accountId.longValue() != 0L) {
			// The join is an inner join, so when an account is given, sites not mapped to that
			// account drop out.
			query.addJoin(new Join("SiteDefinition", "AccountSiteMapping", new String[] { "SITEID" }, new String[] { "SITEID" }, Join.INNER_JOIN));
			crit = crit.and(new Criteria(Column.getColumn("AccountSiteMapping", "ACCOUNTID"), accountId, QueryConstants.EQUAL));
		}
		query.setCriteria(crit);
		DataObject sites = DataAccessUtil.getInstance().get(query);
		Iterator rows = sites.getRows("SDOrganization");
		while (rows.hasNext()) {
			Row row = (Row) rows.next();
			// A matching row is a clash unless its ORG_ID equals the trimmed itemID as text, and
			// with a null itemID every match is a clash. For example, when editing site 5, a match
			// on site 5 alone is fine, but a match on site 8 returns true.
			if (itemID == null || !itemID.trim().equals(String.valueOf(row.get("ORG_ID")))) {
				return true;
			}
		}
		return false;
	}
}
