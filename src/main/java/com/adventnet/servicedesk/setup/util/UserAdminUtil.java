/*
 * Shared user queries for requesters and technicians: loading a user with his related rows,
 * checking his type, rendering his name with a VIP marker, and listing the sites to choose from.
 * Site names come from ServiceDeskUtil's site map, which is narrowed to an account through
 * AccountSiteMapping. HdUserAdminUtil extends this class with the saving methods.
 */
package com.adventnet.servicedesk.setup.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

/**
 * Users (requesters and technicians). getInstance() returns the class registered under
 * USERADMIN_UTIL, so callers reach the MSP override.
 */
public class UserAdminUtil {

	/** UserManager.MANAGERROLE of a requester who manages the requests of his whole account. */
	public static final Integer MANAGERROLE_ACCOUNT_REQUEST = Integer.valueOf(3);

	/**
	 * Set by the first getInstance call and shared from then on.
	 */
	private static UserAdminUtil userAdminUtil = null;

	public UserAdminUtil() {
	}

	public static synchronized UserAdminUtil getInstance() {
		if (userAdminUtil == null) {
			userAdminUtil = ServiceDeskUtil.getUtilClassInstance("USERADMIN_UTIL", UserAdminUtil.class, UserAdminUtil::new);
		}
		return userAdminUtil;
	}

	/** The user with his login, contact and department rows. */
	public DataObject getUserDO(Long userId) throws Exception {
		return ResourcesUtil.getInstance().getForPersonality("SDUser", new Criteria(Column.getColumn("AaaUser", "USER_ID"), userId, QueryConstants.EQUAL));
	}

	public boolean isRequester(Long userId) throws Exception {
		// True only for the type exactly 'Requester'; any other type value gives false.
		return "Requester".equals(ServiceDeskUtil.getInstance().getUserType(userId));
	}

	/** The requester's name (HTML-escaped), followed by the VIP icon when he is a VIP user. */
	public String getRequesterNameWithVIPIcon(String requesterName, Boolean isVipUser) throws Exception {
		StringBuilder value = new StringBuilder();
		value.append("<span>").append(requesterName == null ? "" : ServiceDeskUtil.escapeHtml(requesterName)).append("</span>");
		// A null isVipUser counts as not VIP.
		if (isVipUser != null && isVipUser) {
			value.append("<span class=\"vip-icon\" title=\"VIP\"></span>");
		}
		return value.toString();
	}

	/**
	 * The sites to choose from, as {site id, site name} pairs: the sites of the given account, or
	 * every site when it is null.
	 */
	public ArrayList populateSite(Long accountId) throws Exception {
		ArrayList sites = new ArrayList();
		Map allSites = ServiceDeskUtil.getInstance().getAllSite();
		if (accountId == null) {
			for (Object entry : allSites.entrySet()) {
				Map.Entry site = (Map.Entry) entry;
				// Each pair is {String id, String name}, e.g. {'2', 'Chennai'}, in the site map's
				// iteration order.
				sites.add(new String[] { String.valueOf(site.getKey()), String.valueOf(site.getValue()) });
			}
			return sites;
		}
		Criteria crit = new Criteria(Column.getColumn("AccountSiteMapping", "ACCOUNTID"), accountId, QueryConstants.EQUAL);
		DataObject mappingDO = DataAccessUtil.getInstance().get("AccountSiteMapping", crit);
		for (Iterator it = mappingDO.getRows("AccountSiteMapping"); it.hasNext();) {
			Object siteId = ((Row) it.next()).get("SITEID");
			// Mapped sites missing from the site map are skipped. An account with no mapping rows
			// therefore gets an empty list, not every site.
			if (allSites.containsKey(siteId)) {
				sites.add(new String[] { String.valueOf(siteId), String.valueOf(allSites.get(siteId)) });
			}
		}
		return sites;
	}
}
